/*
 * An empty final class. It has no fields or methods, so it supplies no time.
 */
package app.session.io;

public final class TimeSource {
}
