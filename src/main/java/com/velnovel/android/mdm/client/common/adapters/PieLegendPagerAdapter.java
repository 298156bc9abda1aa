/*
 * Pages PieLegendView legends in a ViewPager over a list of UsageSummary items. With two or more
 * items it reports Integer.MAX_VALUE pages and maps each page to its position modulo the list
 * size, so paging appears to have no end. Views are pooled: destroyItem returns them to
 * recycledViews, and instantiateItem takes from that pool, inflating only when it is empty. Each
 * newly inflated legend receives this adapter through bindLegend, and the adapter also holds the
 * PageScrollState listener behind the IKeyedValueHolder accessors.
 */
package com.velnovel.android.mdm.client.common.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.data.UsageSummary;
import com.velnovel.android.mdm.client.common.interfaces.ICountProvider;
import com.velnovel.android.mdm.client.common.interfaces.IKeyedValueHolder;
import com.velnovel.android.mdm.client.common.utils.PageScrollState;
import com.velnovel.android.mdm.client.common.view.PieLegendView;
import com.velnovel.android.mdm.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

public final class PieLegendPagerAdapter extends PagerAdapter implements ICountProvider, IKeyedValueHolder {
    
    private LayoutInflater inflater;
    private List<UsageSummary> items;
    private List<PieLegendView> recycledViews;
    private PageScrollState listener;
    
    public PieLegendPagerAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
        this.recycledViews = new ArrayList<PieLegendView>();
    }
    
    /**
     * Set the list items and refresh the views
     * @param newItems The data that this adapter should handle
     */
    public void setItems(List<UsageSummary> newItems) {
        this.items = newItems;
        // getItemPosition returns POSITION_NONE, so this notification makes the pager destroy and
        // recreate its pages, which refills them from the new list.
        notifyDataSetChanged();
    }

    /**
     * Get the total number of items (this is implemented such that it looks like a ring without an end)
     */
    @Override
    public int getCount() {
        if(items == null || items.size() == 0) {
            return 0;
        }
        if(items.size() == 1) {
            return 1;
        }
        // For example, three items report 2147483647 pages, and page position 7 maps to index 7 %
        // 3 = 1.
        return Integer.MAX_VALUE;
    }

    /**
     * Always answers POSITION_NONE
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object returnObj;
        if(items == null || items.size() == 0) {
            // With no items, nothing is added to the container and a plain Object that no view
            // matches is returned.
            returnObj = new Object();
        } else {
            int index = position % items.size();
            // A view is inflated only when the pool is empty, so the number of views created stays
            // near the number of live pages.
            if (recycledViews.size() == 0) {
                PieLegendView view = (PieLegendView)inflater.inflate(R.layout.apps_pie_title, container, false);
                view.bindLegend(this);
                recycledViews.add(view);
            }
            // Removing the view from the pool keeps it from being handed out again until
            // destroyItem adds it back.
            PieLegendView view = recycledViews.remove(0);
            view.setPagerIndex(position);
            UsageSummary current = getItemAt(index);
            // Neighbours wrap around. With three items, index 0 takes its previous from
            // getItemAt(-1), which is item 2, and its next is item 1. With one item, all three are
            // the same summary.
            UsageSummary previous = getItemAt(index-1);
            UsageSummary next = getItemAt(index+1);
            view.setSlices(current, previous, next);
            container.addView(view, 0);
            returnObj = view;
        }
        return returnObj;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object item) {
        Logger.logFormat("destroyItem [%d]", position);
        container.removeView((View)item);
        recycledViews.add((PieLegendView)item);
    }

    @Override
    public boolean isViewFromObject(View view, Object item) {
        return view.equals(item);
    }

    /**
     * Get the actual list size
     */
    @Override
    public int getRealCount() {
        // Unlike getCount, this gives the true size, for example 3 rather than Integer.MAX_VALUE
        // for three items, and it is 0 when no list has been set.
        int size = 0;
        if(items != null) {
            size = items.size();
        }
        Logger.logFormat("getRealCount [%d]", size);
        return size;
    }
    
    /**
     * Wraps by a single step only: -1 maps to the last item, and any index at or past the size
     * maps to the first. That is enough because the callers pass index-1 and index+1, where index
     * is already reduced modulo the size.
     */
    private UsageSummary getItemAt(int index) {
        UsageSummary item;
        if(index < 0) {
            item = items.get(items.size() - 1);
        } else if(index >= items.size()){
            item = items.get(0);
        } else {
            item = items.get(index);
        }
        return item;
    }

    @Override
    public void setValue(PageScrollState obj) {
        this.listener = obj;
    }

    @Override
    public PageScrollState getValue() {
        return this.listener;
    }
}
