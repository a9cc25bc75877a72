/*
 * Stores the FileStorage it is given and declares no methods.
 */
package app.scheduler;

/**
 * Holds a FileStorage.
 */
public final class StateRepository {

    private final FileStorage storage;

    public StateRepository(FileStorage storage) {
        this.storage = storage;
    }
}
