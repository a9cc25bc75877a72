package async;

import java.util.concurrent.Future;

/**
 * A result that arrives later.
 */
public interface ResultFuture<T> extends Future<T> {
}
