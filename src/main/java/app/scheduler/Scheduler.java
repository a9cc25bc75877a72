/*
 * Stores the StateRepository and the untyped handler object as they are passed. It declares no
 * methods that use either one.
 */
package app.scheduler;

/**
 * Holds the state repository and an optional handler (null from App).
 */
public final class Scheduler {

    private final StateRepository stateRepository;
    private final Object handler;

    public Scheduler(StateRepository stateRepository, Object handler) {
        this.stateRepository = stateRepository;
        this.handler = handler;
    }
}
