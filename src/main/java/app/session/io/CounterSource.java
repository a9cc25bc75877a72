/*
 * An empty final class. It has no state and no methods, so an instance carries no data.
 */
package app.session.io;

public final class CounterSource {
}
