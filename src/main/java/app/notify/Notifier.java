/*
 * Keeps the SettingsRepository it was given and has no behaviour beyond holding it.
 */
package app.notify;

import app.settings.SettingsRepository;

/**
 * Holds the settings it notifies by.
 */
public final class Notifier {

    private final SettingsRepository settings;

    public Notifier(SettingsRepository settings) {
        this.settings = settings;
    }
}
