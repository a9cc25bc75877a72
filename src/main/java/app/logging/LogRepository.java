/*
 * Holds the LogDataSource passed in by its creator.
 */
package app.logging;

public final class LogRepository {

    private final LogDataSource dataSource;

    public LogRepository (LogDataSource dataSource) {
        this.dataSource = dataSource;
    }
}
