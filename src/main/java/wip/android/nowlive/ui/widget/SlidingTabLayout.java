/*
 * Builds one TextView tab per adapter page inside a horizontally scrolling strip and keeps it in
 * step with a ViewPager. A tap on a tab sets the pager's current item, and the pager's
 * page-selected callback marks and scrolls to the matching tab. The other pager callbacks are only
 * forwarded to the listener set here. The tabs are built once from the adapter in setViewPager, so
 * later changes to the adapter's pages don't reach the strip.
 */
package wip.android.nowlive.ui.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Row of tabs titled from the pager adapter's page titles. Tapping a tab selects its page, and the
 * selected page's tab is highlighted.
 */
public class SlidingTabLayout extends HorizontalScrollView implements View.OnClickListener,
        ViewPager.OnPageChangeListener {

    private static final float UNSELECTED_ALPHA = 0.6f;
    private static final int TAB_PADDING_DP = 12;

    private final LinearLayout mTabStrip;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mOnPageChangeListener;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill viewport stretches the strip to the full width when the tabs are narrower, so the
        // weighted tabs share the spare room.
        setFillViewport(true);
        mTabStrip = new LinearLayout(context);
        addView(mTabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mOnPageChangeListener = listener;
    }

    /**
     * Call after the pager has its adapter.
     */
    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        // Clearing first keeps a repeated setViewPager from leaving the old tabs in the strip.
        mTabStrip.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        int padding = (int) (TAB_PADDING_DP * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            tab.setOnClickListener(this);
            // Wrap content with weight 1 gives each tab its text width plus an equal share of any
            // spare width.
            mTabStrip.addView(tab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }
        viewPager.addOnPageChangeListener(this);
        // Marks the pager's current page right away, since onPageSelected fires only on later
        // changes.
        selectTab(viewPager.getCurrentItem());
    }

    private void selectTab(int position) {
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            View tab = mTabStrip.getChildAt(i);
            tab.setSelected(i == position);
            tab.setAlpha(i == position ? 1f : UNSELECTED_ALPHA);
            if (i == position) {
                // Scrolls so the selected tab's left edge meets the view's left edge; before
                // layout getLeft is 0, so the first call scrolls to the start.
                smoothScrollTo(tab.getLeft(), 0);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // A tab's index among the strip's children is its page number, because tabs were added in
        // page order.
        mViewPager.setCurrentItem(mTabStrip.indexOfChild(v));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Highlights the tab before passing the event on, so the listener sees the strip already
        // updated.
        selectTab(position);
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageScrollStateChanged(state);
        }
    }
}
