/*
 * Takes each event together with the context naming its destination backend.
 */
package store;

import transport.Event;
import transport.EventContext;

/**
 * Keeps events until they are uploaded.
 */
public interface EventStore {
    void persist(EventContext context, Event event);
}
