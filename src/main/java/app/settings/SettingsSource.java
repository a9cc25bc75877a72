/*
 * Stores a Context as passed in. Nothing here reads settings through it.
 */
package app.settings;

import android.content.Context;

/**
 * Holds the application Context.
 */
public final class SettingsSource {

    private final Context context;

    public SettingsSource(Context context) {
        this.context = context;
    }
}
