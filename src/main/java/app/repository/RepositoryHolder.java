/*
 * Stores the Repository given at construction as a RepositoryAccess implementation, adding no
 * methods of its own.
 */
package app.repository;

import app.usecase.RepositoryAccess;
import data.Repository;

public final class RepositoryHolder implements RepositoryAccess {

    private final Repository repository;

    public RepositoryHolder(Repository repository) {
        this.repository = repository;
    }
}
