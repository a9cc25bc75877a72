/*
 * Stores the SettingsSource it is given and declares no methods.
 */
package app.settings;

/**
 * Holds a SettingsSource.
 */
public final class SettingsRepository {

    private final SettingsSource source;

    public SettingsRepository(SettingsSource source) {
        this.source = source;
    }
}
