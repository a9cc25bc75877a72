package app.ui.tests;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.obdadex.nsystest.ui.MainActivity;

/**
 * Base fragment for the test screens. Binds to the host activity and passes the navigation,
 * key and activation callbacks to the subclasses.
 */
public class BaseTestFragment2 extends Fragment
{
    /**
     * Null means setActive() was never applied, so the first call always runs onActivate() or
     * onDeactivate(), even for false.
     */
    private Boolean active;

    /**
     * Set by markPendingStart() when activation is requested before the view exists.
     * onViewCreated() applies it once.
     */
    private boolean pendingStart;

    public interface ActivityHost
    {
        interface Ticker
        {
            boolean isRunning();

            void start();

            void stop();
        }

        void showPage(int maxProgress);

        boolean bindFragment(BaseTestFragment fragment);

        void showResults();

        void setPrevEnabled(boolean enabled);

        void setNextEnabled(boolean enabled);

        void setBackEnabled(boolean enabled);

        void hideBar();

        void setKeepScreenOn(boolean enabled);

        void setSwipeEnabled(boolean enabled);

        void hideKeyboard();

        void goBack();

        void setTitleVisible(boolean enabled);

        void setTimeout(int timeout);

        void setSystemUi(boolean show);

        boolean isLocked();

        boolean isInTest();

        void startTests();

        void reset();

        void finishTests();

        boolean isTestRunning();

        boolean isFinished();
    }
    protected ActivityHost host;

    public void showToast(String text) {

        Toast.makeText(getActivity(), text,
            Toast.LENGTH_LONG).show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context must implement ActivityHost. onHostReady() runs here, before onCreateView().
        if (context instanceof ActivityHost) {
            host = (ActivityHost)context;
            onHostReady(host);
        } else {
            throw new RuntimeException(context.toString() + " must implement IMainActivity");
        }
    }

    /**
     * Switches the fullscreen mode: when enabled, the navigation buttons and the title are
     * disabled and the system UI is hidden; otherwise they are restored.
     *
     * @param enabled true to enter the fullscreen mode
     */
    public void setFullscreenMode(boolean enabled)
    {
        // Without a host this does nothing.
        final ActivityHost main = getActivityHost();
        if (main == null) {
            return;
        }
        main.setNextEnabled(!enabled);
        main.setPrevEnabled(!enabled);
        main.setTitleVisible(!enabled);
        if (enabled) {
            hideSystemUi();
        } else {
            showSystemUi();
        }
    }

    /**
     * Called once the host activity is attached to the Fragment.
     *
     * @param main reference to the parent Activity
     */
    protected void onHostReady(ActivityHost main)
    {
    }

    /**
     * Provides the key events to the active test fragment.
     *
     * @param keyPress identifies the key event
     */
    public void onKeyEvent(MainActivity.KeyPress keyPress) {
        // Do nothing
    }

    /**
     * Callback to execute the "next" navigation function.
     *
     * @return false if the current tab is the last one and it can't be switched further
     */
    public boolean tryNext() {
        return false;
    }

    /**
     * Callback to execute the "prev" navigation function.
     *
     * @return false if the current tab is the first one and it can't be switched
     */
    public boolean tryPrevious() {
        return false;
    }

    /**
     * Callback about a key being pressed.
     *
     * @param keyCode the code of the pressed key
     */
    public void onKeyPressed(int keyCode) {
        // no action by default
    }

    /**
     * Callback about a key being released.
     *
     * @param keyCode the code of the released key
     */
    public void onKeyReleased(int keyCode) {
        // no action by default
    }

    /**
     * Callback to initialize the fragment as Active.
     */
    protected void onActivate() {
        // no action by default
    }

    /**
     * Callback to initialize the fragment as Inactive.
     */
    protected void onDeactivate() {
        // no action by default
    }

    /**
     * False until setActive(true) has been applied.
     */
    protected boolean isActive()
    {
        return active != null && active;
    }

    protected ActivityHost getActivityHost()
    {
        return host;
    }

    /**
     * Requires an attached host. The immersive flags apply only from KitKat, but the host is told
     * about the hidden system UI on every version.
     */
    protected void hideSystemUi() {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)) {
            final View decorView = getView();
            if (decorView != null) {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        }
        host.setSystemUi(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        if (pendingStart) {
            pendingStart = false;
            setActive(true);
        }
    }

    protected void showSystemUi() {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)) {
            final View decorView = getView();
            if (decorView != null) {
                // SYSTEM_UI_FLAG_VISIBLE clears all the flags set by hideSystemUi().
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }
        host.setSystemUi(true);
    }

    public void markPendingStart()
    {
        pendingStart = true;
    }

    public void setHostKeepScreenOn(boolean set) {
        if (host != null) {
            host.setKeepScreenOn(set);
        }
    }

    /**
     * The method invoked when the fragment has to be activated. It does nothing
     * until the host is attached.
     *
     * @param active true to set fragment active, false to set it inactive
     */
    public void setActive(boolean active)
    {
        // Before attach the request is dropped, not queued. Use markPendingStart() to defer it.
        if (host == null) {
            return;
        }
        // A repeated value does not call the callbacks again.
        if ((this.active != null) && this.active == active) {
            return;
        }
        this.active = active;
        if (active) {
            onActivate();
        } else {
            onDeactivate();
        }
    }

    public void showToastRes(int id) {

        Toast.makeText(getActivity(), id,
            Toast.LENGTH_LONG).show();
    }
}
