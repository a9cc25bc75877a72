/*
 * Keeps the Notifier and Scheduler it was built with. It declares no methods of its own.
 */
package app.network;

import app.notify.Notifier;
import app.scheduler.Scheduler;

/**
 * Holds the notifier and scheduler.
 */
public final class HttpClient {

    private final Notifier notifier;
    private final Scheduler scheduler;

    public HttpClient(Notifier notifier, Scheduler scheduler) {
        this.notifier = notifier;
        this.scheduler = scheduler;
    }
}
