/*
 * Base of all test items. The result is not held in the object: getters and setters go through the
 * app-wide Results by the item key, so two items with the same key share one result. Every
 * setResult path ends in setResult(Result), which stores the result and then tells the single
 * listener. The lifecycle methods are empty or default hooks for subclasses, and stop forwards to
 * onStop.
 */
package app.testing;

import com.obdadex.nsystest.App;
import com.obdadex.nsystest.model.Result;
import com.obdadex.nsystest.model.eResult;

/**
 * Base of every test item. Its result is kept in the app's Results under the item key, which the
 * constructor registers under its area and group with the display name.
 */
public abstract class TestItem {

    public interface Listener {
        void onTestChanged(TestItem item);
    }

    private final String key;
    private final String title;
    /**
     * There is only one listener. setListener replaces any earlier listener, and null stops
     * notifications.
     */
    private Listener listener;

    protected TestItem(String area, String group, String item, String title) {
        // Only the item name forms the key; area and group do not, so items are told apart by item
        // alone.
        this.key = item;
        this.title = title;
        // Every constructor registers the item here, so App.getInstance and its Results must be
        // ready before any item is built.
        App.getInstance().getResults().associate(area, group, item, title);
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    protected Listener getListener() {
        return listener;
    }

    /**
     * Unknown until a result is set.
     */
    public eResult getResult() {
        return App.getInstance().getResults().get(key, eResult.Unknown);
    }

    /**
     * The stored result with its extras, or null.
     */
    public Result getResultData() {
        return App.getInstance().getResults().get(key);
    }

    public void setResult(eResult result) {
        setResult(new Result(result));
    }

    public void setResult(Result result) {
        // The result is stored before the listener runs, so the listener sees the new value
        // through getResult.
        App.getInstance().getResults().set(key, result);
        if (listener != null) {
            listener.onTestChanged(this);
        }
    }

    public void setPassed(boolean passed) {
        // false records Failed, not Missing.
        setResult(passed ? eResult.Passed : eResult.Failed);
    }

    /**
     * Called when the page starts its tests.
     */
    public boolean start() {
        // The default is true. SensorListenerTest and LocationTest return false when their
        // hardware is absent.
        return true;
    }

    /**
     * Runs the test now. Null when the item has nothing to run.
     */
    public Boolean execute() {
        return null;
    }

    /**
     * Runs an interactive item now, as the page that shows it asks.
     */
    public void startTest() {
    }

    public void stop() {
        // SensorListenerTest, LocationTest and NfcTest call super.stop first, which keeps onStop
        // running for them.
        onStop();
    }

    protected void onStop() {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void abort() {
    }

    public void release() {
    }

    public boolean isManual() {
        return false;
    }

    public Boolean isMandatory() {
        return Boolean.FALSE;
    }

    public boolean isInteractive() {
        return false;
    }
}
