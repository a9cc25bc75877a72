/*
 * A Repository implementation that holds a PreferenceStore and adds no methods.
 */
package app.preferences;

import data.Repository;

/**
 * A Repository over a PreferenceStore.
 */
public final class PreferenceRepository implements Repository {

    private final PreferenceStore store;

    public PreferenceRepository(PreferenceStore store) {
        this.store = store;
    }
}
