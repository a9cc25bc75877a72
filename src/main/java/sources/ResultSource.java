/*
 * Source of fetched results that notifies registered listeners and fetches asynchronously.
 */
package sources;

import async.ResultFuture;
import results.FetchedResult;

public interface ResultSource {

    void addListener(ResultListener listener);

    ResultFuture<FetchedResult> fetchResult(boolean lookAhead);

}
