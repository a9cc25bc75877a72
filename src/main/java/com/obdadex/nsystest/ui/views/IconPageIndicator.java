/*
 * Rebuilds one ImageView per pager page from the IconAdapter's resource ids, dimming every icon
 * but the current item's to 40% alpha.
 */
package com.obdadex.nsystest.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

/**
 * A row of icons, one per page of a pager; the current page's icon is shown in full.
 */
public class IconPageIndicator extends LinearLayout {

    public interface IconAdapter {
        int getIconResId(int position);
    }

    private ViewPager pager;
    private IconAdapter icons;

    public IconPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
    }

    public void setIconAdapter(IconAdapter icons) {
        this.icons = icons;
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        removeAllViews();
        // setViewPager must run before setIconAdapter or this rebuild, because the pager and its
        // adapter are read here.
        int count = pager.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            ImageView icon = new ImageView(getContext());
            icon.setImageResource(icons.getIconResId(i));
            // The highlight reflects the current item at rebuild time; calling this again
            // refreshes both icons and highlight.
            icon.setAlpha(i == pager.getCurrentItem() ? 1f : 0.4f);
            addView(icon);
        }
    }
}
