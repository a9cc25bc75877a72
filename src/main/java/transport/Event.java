package transport;

/**
 * An event on its way to a transport backend, which may encode it into another event.
 */
public interface Event {
}
