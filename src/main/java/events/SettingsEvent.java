/*
 * Carries a mutable Settings object, which has no fields of its own.
 */
package events;

/**
 * New settings for the automated audio test, posted on the EventBus.
 */
public class SettingsEvent {

    public static class Settings {
    }

    public Settings settings;
}
