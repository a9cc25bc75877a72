/*
 * A single-method callback type, so it can be given as a lambda.
 */
package callback;

/**
 * Told the outcome of sending one event: null when it was scheduled, else the failure.
 */
public interface TransportCallback {
    void onResult(Exception error);
}
