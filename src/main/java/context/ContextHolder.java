/*
 * Keeps an Android Context given at construction in a private final field.
 */
package context;

import android.content.Context;

import app.usecase.UseCase;

public final class ContextHolder implements UseCase {
    private final Context context;

    public ContextHolder(Context context) {
        this.context = context;
    }
}
