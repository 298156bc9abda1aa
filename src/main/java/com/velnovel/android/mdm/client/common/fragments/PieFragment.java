package com.velnovel.android.mdm.client.common.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.adapters.PieLegendPagerAdapter;
import com.velnovel.android.mdm.client.common.data.UsageSummary;
import com.velnovel.android.mdm.client.common.interfaces.IUsageStat;
import com.velnovel.android.mdm.client.common.view.InfiniteViewPager;
import com.velnovel.android.mdm.client.common.view.PieChartDrawable;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * The apps screen's pie: one slice per app (apps past the colours share the last slice) and a
 * paged legend of the apps below it.
 */
public final class PieFragment extends BaseFragment {

    private PieChartDrawable pie;
    private InfiniteViewPager legendPager;
    private PieLegendPagerAdapter legendAdapter;
    private boolean pagingEnabled = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        ImageView pieView = new ImageView(inflater.getContext());
        pie = new PieChartDrawable();
        pie.setStrokeWidth(resources.getDimensionPixelSize(R.dimen.summary_wifi_pie_stroke_width));
        pie.setCenterColor(resolveThemeAttribute(R.attr.activity_background));
        List<Integer> colors = new ArrayList<>();
        // Slice colours in order; per the class comment, apps past the sixth colour share the last
        // slice.
        for (int attr : new int[]{R.attr.color_primary_1, R.attr.mobile, R.attr.wifi, R.attr.roaming, R.attr.zero_rated, R.attr.color_disabled})
            colors.add(resolveThemeAttribute(attr));
        pie.setColors(colors);
        pieView.setImageDrawable(pie);
        // Weights 2 to 1: the pie takes two thirds of the height and the legend one third.
        root.addView(pieView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 2));
        legendPager = new InfiniteViewPager(inflater.getContext(), null);
        // A ViewPager needs a view id to save and restore its page.
        legendPager.setId(View.generateViewId());
        legendPager.setParent(root);
        legendAdapter = new PieLegendPagerAdapter(inflater);
        legendPager.setAdapter(legendAdapter);
        // Applies a setPagingEnabled call made before the view existed.
        legendPager.setPagingEnabled(pagingEnabled);
        root.addView(legendPager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return root;
    }

    public void updateUsage(List<IUsageStat> apps, long total) {
        // Calls made before the view exists are dropped, not queued.
        if (pie == null) {
            return;
        }
        List<Double> values = new ArrayList<>();
        List<UsageSummary> legend = new ArrayList<>();
        for (IUsageStat app : apps) {
            values.add((double) app.getBytesTotal());
            UsageSummary summary = new UsageSummary();
            summary.setLabel(app.getApp().getDisplayName());
            summary.setTotalBytes(app.getBytesTotal());
            // Percentage of the total: 300 of 1200 bytes gives 25.0. A zero total gives 0 instead
            // of NaN.
            summary.setAverageRate(total > 0 ? app.getBytesTotal() * 100.0 / total : 0);
            summary.setCategory(UsageCategoryEnum.Data);
            legend.add(summary);
        }
        pie.setValues(values);
        legendAdapter.setItems(legend);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
        if (legendPager != null) {
            legendPager.setPagingEnabled(enabled);
        }
    }
}
