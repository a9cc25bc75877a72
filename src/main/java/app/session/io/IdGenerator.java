/*
 * An empty final class. It declares nothing, so it produces no ids itself.
 */
package app.session.io;

public final class IdGenerator {
}
