/*
 * Stores the LogRepository it is handed. No method here reads or writes through it.
 */
package app.session;

import app.logging.LogRepository;

/**
 * Holds the log repository sessions are stored through.
 */
public final class SessionStore {

    private final LogRepository repository;

    public SessionStore(LogRepository repository) {
        this.repository = repository;
    }
}
