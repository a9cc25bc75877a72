/*
 * Accepts events through send and does the work on the executor: it looks up the backend named by
 * the context, encodes the event and hands storing and queueing to the scheduler. The callback
 * receives null right after that hand-off, so success means the store step was submitted, not
 * finished. Lookup, encoding or submission failures reach the callback as the exception.
 */
package dispatch;

import transport.Event;
import transport.EventContext;
import transport.Transport;

import backend.BackendRegistry;
import backend.TransportBackend;

import callback.TransportCallback;

import queue.EventQueue;

import store.EventStore;

import scheduling.Scheduler;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

public class TransportEventDispatcher implements TransportEventSink {

    private static final Logger logger = Logger.getLogger(Transport.class.getName());

    private final Executor executor;

    private final BackendRegistry backends;

    private final EventQueue queue;

    private final EventStore eventStore;

    private final Scheduler scheduler;

    public TransportEventDispatcher(
            Executor executor,
            BackendRegistry backends,
            EventQueue queue,
            EventStore eventStore,
            Scheduler scheduler) {
        this.executor = executor;
        this.backends = backends;
        this.queue = queue;
        this.eventStore = eventStore;
        this.scheduler = scheduler;
    }

    @Override
    public void send(final EventContext context, final Event event, final TransportCallback callback) {
        executor.execute(() -> scheduleEvent(context, callback, event));
    }

    /**
     * The event is stored before its context is scheduled on the queue with 1 as the second
     * argument.
     */
    private Object persistEvent(EventContext context, Event event) {
        eventStore.persist(context, event);
        queue.schedule(context, 1);
        return null;
    }

    private void scheduleEvent(final EventContext context, final TransportCallback callback, final Event event) {
        try {
            TransportBackend backend = this.backends.get(context.backendName());
            // An unknown backend yields an IllegalArgumentException in the callback, and nothing
            // is encoded or stored.
            if (backend == null) {
                String message = String.format("Transport backend '%s' is not registered", context.backendName());
                logger.warning(message);
                callback.onResult(new IllegalArgumentException(message));
                return;
            }
            Event encoded = backend.encode(event);
            scheduler.execute(() -> persistEvent(context, encoded));
            callback.onResult(null);
        } catch (Exception e) {
            logger.warning("Error scheduling event " + e.getMessage());
            callback.onResult(e);
        }
    }
}
