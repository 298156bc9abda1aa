package com.velnovel.android.mdm.client.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velnovel.android.mdm.client.common.interfaces.ICountProvider;
import com.velnovel.android.mdm.client.common.interfaces.IKeyedValueHolder;
import com.velnovel.android.mdm.client.common.utils.PageScrollState;
import com.velnovel.android.mdm.common.util.Logger;

/**
 * A pager that starts far into the adapter's range so the user can swipe backwards from page 0;
 * callers use logical page indexes.
 */
public class InfiniteViewPager extends ViewPager {

    // -----------------------------------------------------------------------
    // Private Members
    // -----------------------------------------------------------------------
    private static final String LOG_TAG = "InfiniteViewPager";

    private IKeyedValueHolder scrollListener;
    private ViewGroup parentView = null;
    private ICountProvider infinitePageAdapter;
    private boolean pagingEnabled = true;

    // -----------------------------------------------------------------------
    // Constructor
    // -----------------------------------------------------------------------
    public InfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // -----------------------------------------------------------------------
    // Public Methods
    // -----------------------------------------------------------------------
    /**
     * Set the parent viewGroup of the ViewPager.
     */
    public void setParent(ViewGroup parent) {
        parentView = parent;
    }

    /**
     * Set the page adapter to use for this ViewPager.
     */
    @Override
    public final void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);

        try {
            // A failed first cast leaves both fields unset, so the pager then behaves as a plain
            // ViewPager.
            infinitePageAdapter = (ICountProvider) adapter;
            scrollListener = (IKeyedValueHolder) adapter;
        } catch (ClassCastException ex) {
            Logger.logWarning(LOG_TAG, "Adapter does not support IInfinitePageAdapter");
        }

        // Set the starting offset
        setCurrentItem(0);
    }

    /**
     * Set the current page to the specified item.
     *
     * @param item the item to switch to.
     * @param smoothScroll whether to scroll smoothly to the item.
     */
    @Override
    public final void setCurrentItem(int item, boolean smoothScroll) {
        if (infinitePageAdapter != null) {
            // Logical index 2 with 4 pages becomes raw item 40002, which reads back as 40002 % 4 =
            // 2.
            item += getOffsetAmount();
        }

        super.setCurrentItem(item, smoothScroll);
    }

    @Override
    public void setCurrentItem(int item) {
        if (infinitePageAdapter != null) {
            item += getOffsetAmount();
        }

        super.setCurrentItem(item);
    }

    /**
     * Get the currently selected page.
     *
     * @return the item currently selected.
     */
    @Override
    public int getCurrentItem() {
        if (infinitePageAdapter != null) {
            int pages = infinitePageAdapter.getRealCount();

            // Guards the modulo below against a division by zero on an empty adapter.
            if (pages == 0) {
                return 0;
            }

            return (super.getCurrentItem() % pages);
        } else {
            return super.getCurrentItem();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getPagingEnabled()) {
          // Touch exceptions from the base pager are logged and the event reported as unhandled.
          try{
            return super.onTouchEvent(event);
          }
          catch(Exception ex) {
            Logger.logFault(LOG_TAG, Logger.format("Caught a touch event handler exception: %s", new Object[]{ex.getMessage()}));
          }
        }
        return false;
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (getPagingEnabled()) {
            return super.onInterceptTouchEvent(ev);
        }
        return false;
    }

    /**
     * Enable or disable paging.
     * @param enabled true to enable paging of tabs, otherwise false
     */
    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    /**
     * If paging has been enabled.
     * @return true if paging of tabs is enabled, otherwise false
     */
    public boolean getPagingEnabled() {
        return pagingEnabled;
    }

    /**
     * Scroll to the next page in the pager.
     */
    public final void nextPage() {
        // Uses raw positions so the step is one page and no offset is added again.
        super.setCurrentItem(super.getCurrentItem() + 1, false);
    }

    /**
     * Scroll to the previous page in the pager.
     */
    public final void previousPage() {
        super.setCurrentItem(super.getCurrentItem() - 1, false);
    }

    // -----------------------------------------------------------------------
    // Event Listeners
    // -----------------------------------------------------------------------

    @Override
    protected final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);

        if (scrollListener != null) {
            PageScrollState state = new PageScrollState(position, positionOffset, positionOffsetPixels);
            scrollListener.setValue(state);

            // Assumes the pager sits directly in a LinearLayout; another parent type throws a
            // ClassCastException here.
            LinearLayout parent = (LinearLayout) getParent();
            parent.invalidate();
        }
    }

    // -----------------------------------------------------------------------
    // Private Methods
    // -----------------------------------------------------------------------

    private int getOffsetAmount() {
        if (infinitePageAdapter != null) {
            int pages = infinitePageAdapter.getRealCount();

            // Offset as a large multiple of the page count
            return pages * 10000;

        } else {
            return 0;
        }
    }

}
