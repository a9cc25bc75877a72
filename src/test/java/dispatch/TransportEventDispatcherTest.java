/*
 * Builds a TransportEventDispatcher from test doubles: an executor that parks work in a list, a
 * backend lookup over a map, two steps that append to one shared list, and a Scheduler that counts
 * the sections it runs. Each send first checks that nothing was stored on the calling thread, then
 * runs the parked task so assertions see the finished work. The tests check the order of storing
 * and queueing for a registered backend. They also check that lookup and encoding failures reach
 * the callback with nothing stored and no section entered.
 */
package dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import backend.TransportBackend;
import transport.Event;
import transport.EventContext;

import org.junit.Test;

import scheduling.Scheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransportEventDispatcherTest {

    private final Map<String, TransportBackend> backends = new HashMap<>();
    private final List<Object> stored = new ArrayList<>();
    private final List<Runnable> later = new ArrayList<>();
    /**
     * Starts as a sentinel so a callback that never fires leaves a non-null value; a successful
     * send sets it to null.
     */
    private final Exception[] outcome = {new Exception("no callback")};
    private int sections;

    private final TransportEventDispatcher dispatcher = new TransportEventDispatcher(
            later::add,
            backends::get,
            (context, attempt) -> stored.add("queued " + context.backendName() + " #" + attempt),
            (context, event) -> stored.add(event),
            new Scheduler() {
                // Runs the section inline on the caller and counts it, so a test can tell whether
                // the dispatcher entered a critical section at all.
                @Override
                public <T> T execute(CriticalSection<T> section) {
                    sections++;
                    return section.execute();
                }
            });

    private void send(String backend, Event event) {
        EventContext context = () -> backend;
        dispatcher.send(context, event, error -> outcome[0] = error);
        // Nothing happens on the calling thread; the executor runs the work.
        assertTrue(stored.isEmpty());
        // Runs the oldest parked task; since each send posts one task and runs it at once, that is
        // the task this send posted.
        later.remove(0).run();
    }

    @Test
    public void eventIsEncodedStoredAndQueuedForItsBackend() {
        Event encoded = new Event() {
        };
        backends.put("cct", event -> encoded);

        send("cct", new Event() {
        });

        assertNull(outcome[0]);
        assertEquals(1, sections);
        // The encoded event is stored before the backend entry is written, and the attempt number
        // starts at 1.
        assertEquals(List.of(encoded, "queued cct #1"), stored);
    }

    @Test
    public void unknownBackendOrFailingEncoderIsReportedToTheCallback() {
        send("missing", new Event() {
        });
        assertTrue(outcome[0] instanceof IllegalArgumentException);
        assertEquals("Transport backend 'missing' is not registered", outcome[0].getMessage());

        IllegalStateException failure = new IllegalStateException("cannot encode");
        backends.put("broken", event -> {
            throw failure;
        });
        send("broken", new Event() {
        });
        assertEquals(failure, outcome[0]);
        assertTrue(stored.isEmpty());
        // Neither failed send entered a critical section.
        assertEquals(0, sections);
    }
}
