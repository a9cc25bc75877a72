/*
 * Returns nothing; the caller learns the outcome only through the TransportCallback.
 */
package dispatch;

import callback.TransportCallback;
import transport.Event;
import transport.EventContext;

/**
 * Takes an event for the backend that its context names; the outcome goes to the callback.
 */
public interface TransportEventSink {
    void send(EventContext context, Event event, TransportCallback callback);
}
