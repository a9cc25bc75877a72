package app.usecase;

/**
 * Marker of the app's use cases.
 */
public interface UseCase {
}
