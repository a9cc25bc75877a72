/*
 * Defines the lifecycle and input hooks that a scanner screen forwards to its presenter.
 */
package app.scanner;

import com.obdadex.nsystest.ui.MainActivity;

public interface ScannerLifecycle {
    void start();
    void pause();
    void onAction(MainActivity.KeyPress action);
    void resume();
    boolean onKeyEvent(boolean positive);
}
