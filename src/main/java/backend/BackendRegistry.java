package backend;

/**
 * The transport backends by name.
 */
public interface BackendRegistry {
    /** Returns the backend registered under the name, or null. */
    TransportBackend get(String name);
}
