/*
 * Carries a test key and its result; the no-argument form leaves both null, so subscribers must
 * check key before using it.
 */
package app.events;

import com.obdadex.nsystest.model.eResult;

/**
 * A test's result, posted on the EventBus; without arguments it says the results were sent.
 */
public class ResultEvent {
    public final String key;
    public final eResult result;

    public ResultEvent() {
        this(null, null);
    }

    public ResultEvent(String key, eResult result) {
        this.key = key;
        this.result = result;
    }
}
