/*
 * Keeps the Scheduler it was given and has no other behaviour.
 */
package app.network;

import app.scheduler.Scheduler;

/**
 * Holds the scheduler.
 */
public final class AuthStore {

    private final Scheduler scheduler;

    public AuthStore(Scheduler scheduler) {
        this.scheduler = scheduler;
    }
}
