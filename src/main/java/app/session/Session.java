/*
 * Groups a SessionRecorder and a SessionStore as they are given. The class declares no methods.
 */
package app.session;

/**
 * Holds the session's recorder and store.
 */
public final class Session {

    private final SessionRecorder recorder;
    private final SessionStore store;

    public Session(SessionRecorder recorder, SessionStore store) {
        this.recorder = recorder;
        this.store = store;
    }
}
