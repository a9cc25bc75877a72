/*
 * Wraps a FileStorage, given once at construction, in a final field.
 */
package app.analytics;

import app.scheduler.FileStorage;

/**
 * Holds a FileStorage.
 */
public final class ResultRepository {

    private final FileStorage storage;

    public ResultRepository(FileStorage storage) {
        this.storage = storage;
    }
}
