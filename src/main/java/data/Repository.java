package data;

/**
 * Marker of the app's repositories.
 */
public interface Repository {
}
