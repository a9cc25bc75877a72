/*
 * Generic, so a section's result of type T comes back from execute.
 */
package scheduling;

/**
 * Runs a critical section under the guard of the event store and returns its result.
 */
public interface Scheduler {
    <T> T execute(CriticalSection<T> section);

    interface CriticalSection<T> {
        T execute();
    }
}
