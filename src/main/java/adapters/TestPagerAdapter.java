/*
 * Lets a ViewPager page through the views already inside it: the count is the pager's child count
 * and each page object is the child view itself, so isViewFromObject matches by identity.
 */
package adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Serves a pager's own child views as its pages: the child at each index is the page at that
 * position. The children stay in the pager, so nothing is added or removed here.
 */
public class TestPagerAdapter extends PagerAdapter {
    private final ViewPager pager;

    public TestPagerAdapter(ViewPager pager) {
        this.pager = pager;
    }

    @Override
    public int getCount() {
        return pager.getChildCount();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return pager.getChildAt(position);
    }

    /**
     * Left empty because instantiateItem adds nothing to the container, so there is nothing to
     * take out.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
