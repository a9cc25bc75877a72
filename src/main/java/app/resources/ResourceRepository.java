/*
 * A Repository implementation that holds an AppContextSource and declares no methods of its own.
 */
package app.resources;

import data.Repository;

/**
 * A Repository over an AppContextSource.
 */
public final class ResourceRepository implements Repository {

    private final AppContextSource source;

    public ResourceRepository(AppContextSource source) {
        this.source = source;
    }
}
