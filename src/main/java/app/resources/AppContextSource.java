/*
 * Keeps a Context exactly as passed in. The class offers no accessor for it.
 */
package app.resources;

import android.content.Context;

/**
 * Holds the application Context.
 */
public final class AppContextSource {

    private final Context context;

    public AppContextSource(Context context) {
        this.context = context;
    }
}
