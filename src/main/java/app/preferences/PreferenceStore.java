/*
 * Wraps a SharedPreferences instance as given, with no methods that read or write it.
 */
package app.preferences;

import android.content.SharedPreferences;

/**
 * Holds the SharedPreferences it is given.
 */
public final class PreferenceStore {

    private final SharedPreferences preferences;

    public PreferenceStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }
}
