/*
 * Keeps the Context given at construction in a final field.
 */
package app.data;

import android.content.Context;

/**
 * Holds the application Context.
 */
public final class DataSource {

    private final Context context;

    public DataSource(Context context) {
        this.context = context;
    }
}
