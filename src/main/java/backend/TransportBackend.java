/*
 * A single-method interface, so a backend can be written as a lambda that takes an Event and
 * returns one.
 */
package backend;

import transport.Event;

/**
 * A destination for events; it encodes each event into the form it sends.
 */
public interface TransportBackend {
    Event encode(Event event);
}
