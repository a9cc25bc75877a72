/*
 * Stores the Scheduler passed to it and does nothing else.
 */
package app.network;

import app.scheduler.Scheduler;

/**
 * Holds the scheduler.
 */
public final class TokenStore {

    private final Scheduler scheduler;

    public TokenStore(Scheduler scheduler) {
        this.scheduler = scheduler;
    }
}
