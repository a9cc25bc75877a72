/*
 * Runs one LCD pixel test as a ViewPager of pages, each tagged with a test name; onCreateView
 * removes pages whose tag the "LCD"/"LCDPixels" group lacks. onStartTests shows the pager
 * fullscreen with either the stored result or a fading hint, and every page change shows the hint
 * again and, with auto-advance, posts tryNext after 3 seconds. Only on the last page are the
 * navigation buttons enabled and the volume keys answered; the yes and no buttons or volume up and
 * down record Passed or Failed on the single LcdItem and open the results. A drag by the user
 * turns auto-advance off for the rest of the run.
 */
package app.ui.tests;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.obdadex.nsystest.App;
import com.obdadex.nsystest.model.Configuration;
import com.obdadex.nsystest.model.eResult;
import com.obdadex.nsystest.provision.R;
import com.obdadex.nsystest.ui.MainActivity;
import com.obdadex.nsystest.ui.views.TintableRelativeLayout;

import app.sysinfo.ViewUtils;

import adapters.TestPagerAdapter;

import app.testing.TestItem;

import app.ui.widget.ButtonBar;

import lcd.LcdItem;

import java.util.Collections;
import java.util.List;

/**
 * The fragment implementing the LCD pixel tests.
 */
public class LcdTestFragment extends BaseTestFragment implements
    ViewPager.OnPageChangeListener
{
    private ViewPager pager;

    private ButtonBar buttonBar;
    private TintableRelativeLayout hintView;
    private TestPagerAdapter pagerAdapter;
    private boolean autoAdvance;
    /**
     * Created only when autoAdvance is set at view creation and null otherwise, hence the null
     * checks before each post.
     */
    private Handler handler;
    /**
     * The single LcdItem, created in onHostReady before the views exist so onCreateView can read
     * its result.
     */
    private TestItem item;

    private void showHint()
    {
        hintView.setVisibility(View.VISIBLE);
        hintView.setAlpha(1.0f);
        // Shown fully opaque, then faded out over 1000 ms.
        hintView.animate().alpha(0.0f).setDuration(1000);
    }

    public static LcdTestFragment newInstance()
    {
        return new LcdTestFragment();
    }

    private final View.OnClickListener answerListener =
        v -> onAnswerClick(v);

    /**
     * One shared instance, so removeCallbacks cancels exactly the advance that was posted.
     */
    private final Runnable advanceRunnable = this::tryNext;

    private void recordResult(eResult result)
    {
        item.setResult(result);
        getActivityHost().showResults();
    }

    /**
     * Retry hides the result buttons and restarts the hint and timed advance; the pager stays on
     * its current page.
     */
    private void restartHintCycle()
    {
        buttonBar.hide();
        showHint();
        if (autoAdvance && handler != null) {
            handler.postDelayed(advanceRunnable, 3000);
        }
    }

    private void showResult()
    {
        hintView.setVisibility(View.GONE);
        buttonBar.showResult(item);
    }

    private void finishScreen()
    {
        final BaseTestFragment2.ActivityHost main = getActivityHost();
        main.showResults();
    }

    private void onAnswerClick(View v)
    {
        final eResult result;
        // Every view other than btn_yes counts as a "no" answer.
        if (v.getId() == R.id.btn_yes) {
            result = eResult.Passed;
        } else {
            result = eResult.Failed;
        }
        recordResult(result);
    }

    private void onRetryClick(View v)
    {
        restartHintCycle();
    }

    private void onContinueClick(View v)
    {
        finishScreen();
    }

    /**
     * Load the animation for the main page
     *
     * @return animation id
     */
    @Override
    protected int getAnimationRes()
    {
        return R.raw.ani_lcd;
    }

    @Override
    public List<TestItem> getTests()
    {
        return Collections.singletonList(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * Get the string resource id to the hint content, to be shown along with the animation.
     *
     * @return string id
     */
    @Override
    protected int getHintRes()
    {
        return R.string.lbl_hint_lcd;
    }

    /**
     * Notification about the test execution started.
     */
    @Override
    protected void onStartTests()
    {
        final BaseTestFragment2.ActivityHost main = getActivityHost();

        main.setNextEnabled(false);
        main.setKeepScreenOn(true);
        main.setSwipeEnabled(true);
        main.setPrevEnabled(false);
        main.setTitleVisible(false);
        main.setBackEnabled(false);

        pager.setVisibility(View.VISIBLE);
        pager.setCurrentItem(0, false);
        main.setTimeout(120);
        // The cutout and hidden system UI set here are undone in onDeactivate.
        setFullscreenCutout(true);
        hideSystemUi();

        // A result already recorded is shown with the system UI; otherwise the hint and timed
        // advance start for the first page.
        if (eResult.Unknown != item.getResult()) {
            main.setSystemUi(true);
            showResult();
        } else {
            main.setSystemUi(false);
            showHint();
            if (autoAdvance && (null != handler)) {
                handler.postDelayed(advanceRunnable, 3000);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_lcd, null);

        pager = v.findViewById(R.id.lcd_pager);
        pager.setVisibility(View.GONE);

        // Filter tests according to the configuration
        final Configuration.Group group = getConfiguration().getGroup(
            "LCD", "LCDPixels");

        if (group != null) {

            // Pages are matched by their String tag against the group; untagged pages stay, and
            // "Auto" is read from kept pages until one sets it true.
            for (View child : ViewUtils.getChildViews(pager)) {

                final Object tag = child.getTag();
                if (!(tag instanceof String)) {
                    continue;
                }
                final String test = (String)tag;
                if (!group.hasTest(test)) {

                    pager.removeView(child);

                } else if (!autoAdvance) {

                    final Configuration.Test instance =
                        group.getTest(test);
                    if (instance.options != null) {
                        autoAdvance = instance.options.optBoolean("Auto", autoAdvance);
                    }
                }
            }
        }
        // Handler() binds to the looper of the calling thread, here the UI thread that creates the
        // view.
        if (autoAdvance) {
            handler = new Handler();
        }
        pager.addOnPageChangeListener(this);
        // The adapter is built after filtering, so its count matches the pages left.
        pagerAdapter = new TestPagerAdapter(pager);
        pager.setAdapter(pagerAdapter);

        hintView = v.findViewById(R.id.lcd_hint);

        v.findViewById(R.id.btn_yes).setOnClickListener(answerListener);
        v.findViewById(R.id.btn_no).setOnClickListener(answerListener);

        buttonBar = new ButtonBar(v.findViewById(R.id.cnt_passed),
            b -> onRetryClick(b), b -> onContinueClick(b));

        // Returning to a screen whose item already has a result shows that result instead of the
        // hint.
        if (eResult.Unknown != item.getResult()) {
            showResult();
        }

        return v;
    }

    /**
     * Initialization callback, the views are not created yet.
     *
     * @param main reference to the parent Activity
     */
    @Override protected void onHostReady(BaseTestFragment2.ActivityHost main)
    {
        super.onHostReady(main);
        item = new LcdItem();
    }

    /**
     * Callback to be notified about the page on top of the pager changed, to enable concrete
     * navigation buttons in the {@link MainActivity}.
     *
     * @param tab the position of the new selected tab
     */
    @Override
    public void onPageSelected(int tab)
    {
        final BaseTestFragment2.ActivityHost main = getActivityHost();
        if (main == null) {
            return;
        }
        if (!isActive()) {
            return;
        }
        // The hint is inverted on a page tagged "Black".
        final View page = pager.getChildAt(tab);
        hintView.setInvert("Black".equals(page.getTag()));
        // Example: with 4 pages only tab 3 is last; there next and previous are enabled, on tabs 0
        // to 2 both are disabled.
        final boolean lastPage = tab + 1 == pagerAdapter.getCount();

        main.setNextEnabled(lastPage);
        main.setPrevEnabled(lastPage);
        if (!lastPage) {

            showHint();
            if (autoAdvance && (null != handler)) {

                handler.postDelayed(advanceRunnable, 3000);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        // Every scroll step sets the host timeout again, to the same value used in onStartTests.
        getActivityHost().setTimeout(120);
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
        if (!autoAdvance) {
            return;
        }
        // only a drag by the user disables auto-advance
        if (ViewPager.SCROLL_STATE_DRAGGING != state) {
            return;
        }
        // Once off it stays off for this instance, so restartHintCycle and onPageSelected post
        // nothing more.
        autoAdvance = false;
        if (handler != null) {

            handler.removeCallbacks(advanceRunnable);
        }
        Toast.makeText(getActivity(), R.string.toast_msg_autoadvance_disabled,
            Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDeactivate()
    {
        super.onDeactivate();
        if (handler != null) {

            handler.removeCallbacks(advanceRunnable);
        }
        // Rewinding to the first page makes the next activation start over.
        pager.setCurrentItem(0, false);
        setFullscreenCutout(false);
        showSystemUi();
        // The pager is hidden again only while the app reports a run in progress.
        if (App.getInstance().isRunning()) {
            pager.setVisibility(View.GONE);
        }
    }

    @Override
    public void onKeyEvent(MainActivity.KeyPress keyPress) {

        super.onKeyEvent(keyPress);
        // Volume keys answer only on the last page; on earlier pages they are ignored.
        if ((pager.getCurrentItem() + 1) != pagerAdapter.getCount()) {
            return;
        }
        final eResult result;
        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyPress.keyCode) {
            result = eResult.Failed;
        } else if (KeyEvent.KEYCODE_VOLUME_UP == keyPress.keyCode) {
            result = eResult.Passed;
        } else {
            return;
        }
        recordResult(result);
    }

    /**
     * Callback to execute the "next" navigation function.
     *
     * @return false if the current tab is the last one and it can't be switched further
     */
    @Override public boolean tryNext()
    {
        // A smooth scroll to the next page fires onPageSelected, which shows the hint and posts
        // the next advance; on the last page this returns false, ending the auto-advance chain.
        final int nextTab = pager.getCurrentItem() + 1;
        if (nextTab >= pagerAdapter.getCount()) {
            return false;
        }
        pager.setCurrentItem(nextTab, true);
        return true;
    }

    /**
     * Callback to execute the "prev" navigation function.
     *
     * @return false if the current tab is the first one and it can't be switched
     */
    @Override public boolean tryPrevious()
    {
        final int prevTab = pager.getCurrentItem() - 1;
        if (prevTab < 0) {
            return false;
        }
        pager.setCurrentItem(prevTab, true);
        return true;
    }

    @Override
    protected void onActivate()
    {
        super.onActivate();
        if (App.getInstance().isRunning()) {
            pager.setVisibility(View.GONE);
        }
    }
}
