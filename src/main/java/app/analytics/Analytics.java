/*
 * Keeps a ResultRepository and a tracker object, which may be null, in final fields set once by
 * the constructor.
 */
package app.analytics;

/**
 * Holds the result repository and an optional tracker (null from App).
 */
public final class Analytics {

    private final ResultRepository repository;
    private final Object tracker;

    public Analytics(ResultRepository repository, Object tracker) {
        this.repository = repository;
        this.tracker = tracker;
    }
}
