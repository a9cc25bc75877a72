package app.usecase;

/**
 * Marker of holders that give access to a repository.
 */
public interface RepositoryAccess {
}
