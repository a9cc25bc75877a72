package sources;

/**
 * Registered with a ResultSource to hear of its results.
 */
public interface ResultListener {
}
