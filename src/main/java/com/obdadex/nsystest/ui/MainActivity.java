/*
 * Hosts the test pages in a lockable ViewPager and turns the Back and Done buttons, horizontal
 * flings and volume keys into page moves through a PagerNavigator, whose start steps forward and
 * stop steps back. Volume presses are gathered in onKeyDown into a pending KeyPress. When
 * fragmentHandlesKeys is true, onKeyUp sorts them into long, repeated, short or delayed presses.
 * showPage begins a test run on one page, and finishTestingMode ends it on the last page;
 * testRunning changes how navigation behaves in between. Time spent resumed is added to the shared
 * Results through onResume, onPause, recordTestingTime and reset.
 */
package com.obdadex.nsystest.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.obdadex.nsystest.App;
import com.obdadex.nsystest.model.Results;
import com.obdadex.nsystest.model.eResult;
import com.obdadex.nsystest.provision.R;
import com.obdadex.nsystest.ui.debug.LogActivity;
import com.obdadex.nsystest.ui.views.IconPageIndicator;
import com.obdadex.nsystest.ui.views.LockableViewPager;

import pager.Tabs;

import app.ui.tests.BaseTestFragment;
import app.ui.tests.BaseTestFragment2;

import app.sysinfo.MiscUtils;
import app.sysinfo.ViewUtils;

import app.device.AccountUtil;

import events.NfcEvent;
import org.greenrobot.eventbus.EventBus;
import results.ResultsListener;

public class MainActivity extends MainActivityBase implements ViewPager.OnPageChangeListener {

    private Handler handler;
    /**
     * Posted by bindFragment rather than called directly, so the advance runs after the current
     * call returns; removing it before posting keeps at most one advance queued.
     */
    private final Runnable nextPageRunnable = this::showResults;
    private Tabs pagerAdapter;

    private TextView titleLabel;
    private long lastResumeTime;

    private View topBar;
    private LockableViewPager pager;
    private IconPageIndicator pageIndicator;
    private View pagerBar;
    private View backButton;
    private View doneButton;
    private boolean testRunning;
    private boolean logoVisible;

    /**
     * PagerNavigator always reports running, so setKeepScreenOn takes the applyLockState branch.
     */
    private BaseTestFragment2.ActivityHost.Ticker navigator;
    /**
     * Volume press awaiting classification; it is cleared when handled, when the navigator moves,
     * or when setSwipeEnabled runs.
     */
    private KeyPress pendingKey;
    /**
     * When false, key events go to the current fragment's onKeyPressed and onKeyReleased; when
     * true, onKeyUp classifies volume presses here.
     */
    private boolean fragmentHandlesKeys = false;
    private boolean gestureEnabled = false;
    private final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent downEvent, MotionEvent moveEvent, float velocityX, float velocityY) {
            float distanceY = moveEvent.getY() - downEvent.getY();
            float distanceX = moveEvent.getX() - downEvent.getX();
            // A fling counts only when it is mostly horizontal and both its distance and velocity
            // exceed 200 (pixels, pixels per second): dx -300, dy 50, vx -800 advances, while dx
            // 150 is ignored.
            if (Math.abs(distanceX) > Math.abs(distanceY) && Math.abs(distanceX) > 200.f && Math.abs(velocityX) > 200.f) {
                if (distanceX > 0) MainActivity.this.goPrevious();
                else MainActivity.this.showResults();
                return true;
            }
            return false;
        }
    });

    public MainActivity(){
        handler = new Handler(Looper.getMainLooper());

        navigator = new PagerNavigator();
    }

    private void cancelPendingKey() {
        handler.removeCallbacks(pendingKeyRunnable);
    }

    /**
     * Each control receives the negation of locked; on the last page, for example index 4 of 5,
     * the current item is set again to itself without animation.
     */
    private void applyLockState(boolean locked) {
        pager.setSwipeLocked(!locked);
        pageIndicator.setClickable(!locked);
        pageIndicator.setFocusable(!locked);
        pageIndicator.setEnabled(!locked);

        int count = pagerAdapter.getCount();
        int current = getCurrentPageIndex();
        if (current + 1 == count)
            pager.setCurrentItem(current, false);

    }

    /**
     * testRunning is cleared before jumping to the last page, so the following
     * setKeepScreenOn(true) computes lock = true.
     */
    private void finishTestingMode() {
        backButton.setVisibility(View.GONE);
        testRunning = false;
        pager.setCurrentItem(pagerAdapter.getCount()-1, false);
        setKeepScreenOn(true);
    }

    private Results getResults() {
        return App.getInstance().getResults();
    }

    /**
     * Cancels the queued delayed check so the same press is not handled twice; volume down asks
     * the fragment's tryNext first, and volume up asks its tryPrevious.
     */
    private void handleShortPress(KeyPress press) {
        pendingKey = null;
        cancelPendingKey();

        int code = press.keyCode;
        if (KeyEvent.KEYCODE_VOLUME_DOWN == code) {
            nextPageUnlessBlocked();
        }
        else if (KeyEvent.KEYCODE_VOLUME_UP == code) {
            previousPageUnlessBlocked();
        }
    }

    /**
     * Bypasses the fragment and calls the navigator directly, moving one page forward or back.
     */
    private void handleDoublePress(KeyPress keyPress) {
        pendingKey = null;
        cancelPendingKey();

        int code = keyPress.keyCode;
        if (KeyEvent.KEYCODE_VOLUME_DOWN == code) {
            skipToNextPage();
        }
        else if (KeyEvent.KEYCODE_VOLUME_UP == code) {
            skipToPreviousPage();
        }
    }

    /**
     * Gives the whole KeyPress to the current BaseTestFragment2, if there is one, and moves no
     * page.
     */
    private void handleLongPress(KeyPress keyPress) {
        pendingKey = null;
        cancelPendingKey();

        BaseTestFragment2 fragment = getCurrentFragment();
        if(fragment != null){
            fragment.onKeyEvent(keyPress);
        }
    }

    private void skipToNextPage() {
        showResults();
    }

    private void skipToPreviousPage() {
        goPrevious();
    }

    private boolean isOnLastPage() {
        return getCurrentPageIndex()+1 == pagerAdapter.getCount();
    }

    private void onBackClicked(View v) {
        finishTestingMode();
    }

    private void onDoneClicked(View v) {
        showResults();
    }

    /**
     * Runs 600 ms after a quick release; a later release reschedules it or handles the press
     * first, and a null pendingKey makes it do nothing.
     */
    private final Runnable pendingKeyRunnable = new Runnable() {
        @Override
        public void run() {
            if(pendingKey != null)
                handleShortPress(pendingKey);
        }
    };

    private boolean onLogoLongClicked(View view) {
        LogActivity.start(this);
        return true;
    }

    private void schedulePendingKey() {
        cancelPendingKey();
        handler.postDelayed(pendingKeyRunnable, 600L);
    }

    private void goPrevious() {
        navigator.stop();
    }

    /**
     * Adds the span since lastResumeTime and restarts the clock so onPause does not count that
     * span again, then persists the total.
     */
    private void recordTestingTime() {
        Results results = getResults();
        long time= MiscUtils.getElapsedRealtime() - lastResumeTime;
        results.increaseTestingTime(time);
        lastResumeTime = MiscUtils.getElapsedRealtime();

        results.storeTestTime();
    }

    /**
     * repeatCount starts at 1, and onKeyDown raises it for each further down of the same key,
     * including auto-repeat downs while the key is held.
     */
    static public class KeyPress {
        public int keyCode;
        public long downTime;
        public int repeatCount;
        public KeyPress(int keyCode, long time) {
            this.keyCode = keyCode;
            downTime = time;
            repeatCount = 1;
        }
    }



    /**
     * Opens SimpleWipeActivity only when AccountUtil finds no Google account; otherwise shows a
     * cancelable notice whose OK button just closes it.
     */
    @Override
    public void hideBar() {
        final Activity activity = this;
        if(!AccountUtil.hasGoogleAccount(activity)){
            Intent wipe = new Intent(activity, SimpleWipeActivity.class);
            startActivity(wipe);
        }
        else{
            AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(getString(R.string.title_activity_wipe))
                .setMessage(getString(R.string.msg_accounts_found))
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        }
    }

    @Override
    public void setTitleVisible(boolean visible) {
        pagerBar.setVisibility(visible? View.VISIBLE : View.GONE);
    }

    @Override
    public void setKeepScreenOn(boolean keepOn) {
        // lock is true only outside a test run with keepOn true: after showPage it is false, after
        // finishTestingMode it is true.
        boolean lock = !testRunning && keepOn;
        if(navigator.isRunning()) applyLockState(lock);
        else setSystemUi(lock);
    }

    @Override
    public void setNextEnabled(boolean enabled) {
        topBar.setVisibility(enabled? View.VISIBLE : View.GONE);
        int color = getResources().getColor(enabled? android.R.color.black : android.R.color.white);
        titleLabel.setTextColor(color);
    }

    @Override
    public void finishTests() {
        recordTestingTime();
    }

    @Override
    public void setPrevEnabled(boolean enabled) {
        // The title shows only when the layout has no visible logo; the status label also needs
        // non-empty text.
        titleLabel.setVisibility(!logoVisible && enabled? View.VISIBLE : View.GONE);
        statusLabel.setVisibility(enabled&&statusLabel.getText().length()>0? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean bindFragment(BaseTestFragment fragment) {
        // Auto-advance after a pass is refused during a test run, when the current page is not the
        // last page stored in Results, or when the fragment has not all passed; true means an
        // advance was queued.
        if(isTesting()) return false;
        if(!isTestRunning())return false;
        if(!fragment.allPassed())return false;

        ViewUtils.makeResultToast(this, eResult.Passed);

        handler.removeCallbacks(nextPageRunnable);
        handler.post(nextPageRunnable);


        return true;
    }

    @Override
    public void showPage(int currentItem) {
        // testRunning is set before setKeepScreenOn so that lock comes out false.
        testRunning = true;
        doneButton.setVisibility(View.GONE);
        backButton.setVisibility(View.VISIBLE);
        pager.setCurrentItem(currentItem, false);
        setKeepScreenOn(true);
    }

    public BaseTestFragment2 getCurrentFragment(){
        int idx = getCurrentPageIndex();
        // Returns null when the index is past the adapter's count or the item is not a
        // BaseTestFragment2.
        if(idx >= pagerAdapter.getCount()) return null;
        Fragment fragment = pagerAdapter.getItem(idx);
        if(fragment instanceof BaseTestFragment2)
            return (BaseTestFragment2)fragment;
        else return null;
    }

    public int getCurrentPageIndex(){
        return pager.getCurrentItem();
    }

    public boolean isTesting() {
        return testRunning;
    }

    protected void nextPageUnlessBlocked() {
        BaseTestFragment2 fragment = getCurrentFragment();
        // tryNext returning true means the fragment consumed the move, so the page stays.
        if(fragment != null && fragment.tryNext()) return;
        showResults();
    }

    @Override
    public void setSwipeEnabled(boolean enabled) {
        fragmentHandlesKeys = enabled;
        // Dropping pendingKey makes any queued delayed check do nothing, so a half-collected press
        // does not carry across the mode change.
        pendingKey = null;
    }

    protected void previousPageUnlessBlocked() {
        BaseTestFragment2 fragment = getCurrentFragment();
        if(fragment != null && fragment.tryPrevious()) return;

        goPrevious();
    }

    @Override
    public void setTimeout(int seconds) {
    }

    @Override
    public void setBackEnabled(boolean enabled) {
        doneButton.setVisibility(!isTesting() && enabled? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (gestureEnabled) {
            gestureDetector.onTouchEvent(event);
        }
        // The detector only observes; every event still reaches the views through super.
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean isTestRunning() {
        int idx = getCurrentPageIndex();
        return getResults().getLastPage()==idx;
    }

    @Override
    public void showResults() {
        navigator.start();
    }

    /**
     * start steps forward and stop steps back; each clears the pending key once it reaches a move
     * attempt.
     */
    private class PagerNavigator implements BaseTestFragment2.ActivityHost.Ticker {
        @Override public boolean isRunning(){
            return true;
        }

        @Override public void start() {
            // During a test run, advancing ends the run and jumps to the last page instead.
            if(testRunning) {
                finishTestingMode();
                return;
            }

            if(isOnLastPage()) return;



            // From index 2 of 5 this moves to 3; the bound check keeps the index inside the
            // adapter.
            int currentItem = getCurrentPageIndex()+1;
            if(currentItem < pagerAdapter.getCount())
                pager.setCurrentItem(currentItem, false);
            pendingKey = null;
            cancelPendingKey();
        }

        @Override
        public void stop() {
            // Going back does nothing during a test run or on the last page; at index 0 the target
            // -1 fails the bound check, but the pending key is still cleared.
            if(testRunning) return;

            if(isOnLastPage()) return;
            int currentItem = getCurrentPageIndex()-1;
            if(currentItem+2 == pagerAdapter.getCount())
                return;

            if (currentItem >= 0)
                pager.setCurrentItem(currentItem, false);
            pendingKey = null;
            cancelPendingKey();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void setSystemUi(boolean enabled) {
        if (!navigator.isRunning())
            gestureEnabled = enabled;
    }

    @Override
    public void goBack() {
        recordTestingTime();
        ResultsListener listener = getResultsListener();
        if (listener != null) listener.sendResults();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);

        lastResumeTime = MiscUtils.getElapsedRealtime();
        pagerAdapter = createAdapter();

        pager = findViewById(R.id.cnt_pager);
        pager.setAdapter(pagerAdapter);
        // The adapter is registered first, so it hears page changes before this activity does.
        pager.addOnPageChangeListener(pagerAdapter);
        pager.addOnPageChangeListener(this);
        pager.setOffscreenPageLimit(1);

        pageIndicator = findViewById(R.id.indicator);
        pageIndicator.setViewPager(pager);
        pagerAdapter.attachIndicator(pageIndicator);

        pagerBar = findViewById(R.id.pager_bar);

        backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(this::onBackClicked);
        doneButton = findViewById(R.id.btn_done);
        doneButton.setOnClickListener(this::onDoneClicked);

        topBar = findViewById(R.id.top_bar);
        titleLabel = findViewById(R.id.lbl_title);

        // Logo visibility is read once from the layout; setPrevEnabled later uses it to keep the
        // title hidden.
        logoVisible = topBar.findViewById(R.id.img_logo).getVisibility() == View.VISIBLE;
        if(logoVisible) titleLabel.setVisibility(View.GONE);
        int currentPage = getResults().getLastPage();

        Intent intent = getIntent();
        // The START_PAGE extra, when present, overrides the last page stored in Results.
        if(intent != null)
            currentPage = intent.getIntExtra("START_PAGE", currentPage);
        titleLabel.setText(pagerAdapter.getPageTitle(currentPage));
        pager.setCurrentItem(currentPage, false);

        statusLabel = findViewById(R.id.lbl_id);

        // isRunning is true here, so the lock is applied; setKeepScreenOn then computes it again
        // with testRunning still false.
        applyLockState(navigator.isRunning());
        setKeepScreenOn(true);

        View logo = findViewById(R.id.img_logo);
        if(logo != null) {
            logo.setOnLongClickListener(this::onLogoLongClicked);
        }

        // The app's default night mode follows the night bits of the system's uiMode.
        boolean nightMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        AppCompatDelegate.setDefaultNightMode(nightMode ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);

        BaseTestFragment2 fragment = getCurrentFragment();
        fragment.markPendingStart();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Without a current fragment, the event falls back to default handling before pendingKey
        // is touched.
        if (!fragmentHandlesKeys) {
            BaseTestFragment2 fragment = getCurrentFragment();
            if (fragment == null) return super.onKeyDown(keyCode, event);
            fragment.onKeyPressed(keyCode);
        }

        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            // A further down of the same volume key raises repeatCount and refreshes downTime; a
            // different key replaces the pending press, and volume keys are consumed here.
            if (pendingKey != null && pendingKey.keyCode == keyCode) {
                pendingKey.repeatCount++;
                pendingKey.downTime = event.getDownTime();
            } else
                pendingKey = new KeyPress(keyCode, event.getDownTime());
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (!fragmentHandlesKeys) {
            BaseTestFragment2 fragment = getCurrentFragment();
            if (fragment == null) return super.onKeyUp(keyCode, event);
            fragment.onKeyReleased(keyCode);
        } else {
            // Only volume keys are classified; other keys get default handling.
            if (KeyEvent.KEYCODE_VOLUME_DOWN != keyCode && KeyEvent.KEYCODE_VOLUME_UP != keyCode)
                return super.onKeyUp(keyCode, event);
            if (pendingKey != null) {
                // long hold, repeated presses, a short hold, or wait for a possible repeat
                long duration = event.getEventTime() - event.getDownTime();
                KeyPress keyPress = pendingKey;
                // The order matters: over 1000 ms is a long press whatever the count, then more
                // than two downs, then over 300 ms; a 200 ms tap with count 1 waits 600 ms, while
                // a 500 ms hold is handled at once.
                if (duration > 1000)
                    handleLongPress(keyPress);
                else if (keyPress.repeatCount > 2)
                    handleDoublePress(keyPress);
                else if (duration > 300)
                    handleShortPress(keyPress);
                else
                    schedulePendingKey();
            }
        }
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        final String action = intent.getAction();
        // Any of the three NFC discovery actions posts an NfcEvent on the default EventBus; other
        // intents are ignored here.
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) ||
                NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) ||
                NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
            EventBus.getDefault().post(new NfcEvent());
        }
    }

    @Override
    protected void onPause() {
        // Adds the resumed span without persisting it, unlike recordTestingTime, and restarts the
        // clock so no span is counted twice.
        if (lastResumeTime > 0) {
            getResults().increaseTestingTime(MiscUtils.getElapsedRealtime() - lastResumeTime);
            lastResumeTime = MiscUtils.getElapsedRealtime();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Restarting the clock here leaves paused time out of the total.
        lastResumeTime = MiscUtils.getElapsedRealtime();
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("START_PAGE", getCurrentPageIndex());
    }

    @Override
    public void onPageSelected(int position) {
        pageIndicator.notifyDataSetChanged();

        titleLabel.setText(pagerAdapter.getPageTitle(position));
    }

    @Override
    public void hideKeyboard() {
        ViewUtils.hideKeyboard(this);
    }

    @Override
    public void reset() {
        // Restarting the clock after the reset keeps time from before it out of the new total.
        getResults().reset();
        pager.setCurrentItem(0, false);
        lastResumeTime = MiscUtils.getElapsedRealtime();
    }

    @Override public boolean isInTest() {
        return true;
    }

    @Override public boolean isFinished() {
        ResultsListener listener = getResultsListener();
        // With no listener the session counts as finished; otherwise it is finished once the
        // results were sent.
        if(listener == null) return true;
        return listener.isResultsSent();
    }
}
