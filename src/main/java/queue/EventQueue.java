/*
 * schedule takes the event context and an attempt number, and returns nothing.
 */
package queue;

import transport.EventContext;

/**
 * Schedules the upload of the stored events of a context.
 */
public interface EventQueue {
    void schedule(EventContext context, int attempt);
}
