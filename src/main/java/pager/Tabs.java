/*
 * Adapter, page listener and icon source for one pager. getItem creates each page from its
 * PageTabs.Tab once and caches it; instantiateItem overwrites the cache with the fragment the
 * manager actually returned, so setActive reaches the live instance. onPageSelected swaps the
 * active page and passes the position to the app's results.
 */
package pager;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obdadex.nsystest.App;
import com.obdadex.nsystest.provision.R;
import com.obdadex.nsystest.ui.views.IconPageIndicator;

import java.util.List;

import app.tabs.PageTabs;
import app.ui.tests.BaseTestFragment2;

/**
 * The main pager's pages. It activates the page shown, deactivates the one left, and records the
 * furthest page reached.
 */
public class Tabs extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener, IconPageIndicator.IconAdapter {
    private final List<PageTabs.Tab> tabs;
    /**
     * The live page at each position: after a restore the fragment manager's own instance.
     */
    private final SparseArray<Fragment> pages = new SparseArray<>();
    /**
     * The position last selected, starting at 0.
     */
    private int current;

    public Tabs(FragmentManager fragmentManager, List<PageTabs.Tab> tabs) {
        // With this behaviour all pages are resumed, and the current page also gets
        // setUserVisibleHint.
        super(fragmentManager, BEHAVIOR_SET_USER_VISIBLE_HINT);
        this.tabs = tabs;
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public Fragment getItem(int position) {
        Fragment page = pages.get(position);
        if (page == null) {
            // Created once per position; later calls return the cached page.
            page = tabs.get(position).create();
            pages.put(position, page);
        }
        return page;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // After a restore the manager may return an existing fragment without calling getItem.
        Fragment page = (Fragment) super.instantiateItem(container, position);
        pages.put(position, page);
        return page;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabs.get(position).title;
    }

    public void attachIndicator(IconPageIndicator indicator) {
        // setIconAdapter rebuilds the icons at once, so the indicator's pager must already be set.
        indicator.setIconAdapter(this);
    }

    /**
     * A test area's icon tells whether it has failed, passed or has no result yet.
     */
    @Override
    public int getIconResId(int position) {
        String area = tabs.get(position).area;
        // A null area marks a tab with no test, shown grey like a test with no result yet.
        Boolean failed = area == null ? null : App.getInstance().getResults().hasFailed(area);
        if (failed == null) {
            return R.drawable.ic_check_grey;
        }
        return failed ? R.drawable.ic_check_failed : R.drawable.ic_check_passed;
    }

    private void setActive(int position, boolean active) {
        Fragment page = pages.get(position);
        if (page instanceof BaseTestFragment2) {
            ((BaseTestFragment2) page).setActive(active);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The page being left is deactivated before the new one is activated; selecting the same
        // page turns it off and then on again.
        setActive(current, false);
        current = position;
        setActive(position, true);
        // setLastPage receives every selected position.
        App.getInstance().getResults().setLastPage(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
