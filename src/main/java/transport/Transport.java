package transport;

/**
 * The event transport; its name is the name of the transport's logger.
 */
public final class Transport {
    private Transport() {
    }
}
