package results;

/**
 * A result fetched by a ResultSource.
 */
public interface FetchedResult {
}
