/*
 * Keeps the Analytics instance it was given and does nothing more.
 */
package app.reporting;

import app.analytics.Analytics;

/**
 * Holds the Analytics it reports through.
 */
public final class Reporter {

    private final Analytics analytics;

    public Reporter(Analytics analytics) {
        this.analytics = analytics;
    }
}
