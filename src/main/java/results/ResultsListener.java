/*
 * Callers trigger sending with sendResults, then read isResultsSent for the outcome.
 */
package results;

/**
 * Hands the collected results on to the server and tells whether that succeeded.
 */
public interface ResultsListener {
    void sendResults();

    boolean isResultsSent();
}
