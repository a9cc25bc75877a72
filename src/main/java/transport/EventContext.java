package transport;

/**
 * Where an event goes: the name of its registered backend.
 */
public interface EventContext {
    String backendName();
}
