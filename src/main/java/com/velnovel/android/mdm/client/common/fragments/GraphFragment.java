/*
 * Shows a single ImageView whose drawable is a BarChartDrawable built for the hosting
 * GraphActivity. The public methods forward range, series, reset and cache clearing to that
 * drawable. graphView is null until onViewCreated runs, so those methods need the view to exist
 * first.
 */
package com.velnovel.android.mdm.client.common.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.activity.GraphActivity;
import com.velnovel.android.mdm.client.common.data.BarGraphSeries;
import com.velnovel.android.mdm.client.common.view.BarChartDrawable;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;

import java.util.Date;

/**
 * Class representing the Graph Fragment in an application.
 */
public final class GraphFragment extends BaseFragment {
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Member Variable Region
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private View rootView;
    private BarChartDrawable graphView;

    ///////////////////////////////////////////////////////////////////////////////////
    // Fragment Lifecycle Events
    ///////////////////////////////////////////////////////////////////////////////////
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.graph, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImageView imageView = rootView.findViewById(R.id.graph);
        // The cast throws ClassCastException when the fragment sits in any activity other than
        // GraphActivity.
        graphView = new BarChartDrawable((GraphActivity)getActivity());
        imageView.setImageDrawable(graphView);
    }

    ///////////////////////
    // Redrawing
    ///////////////////////
    public void setInterval(Date start, Date end, IntervalTypeEnum intervalType, Date dateAnchor) {
        graphView.setRange(start, end, intervalType, dateAnchor);
    }

    public void reloadGraph() {
        graphView.reset();
    }

    /**
     * Each call adds one more series to the drawable. clearGraph only clears the drawable's bitmap
     * cache.
     */
    public void setSeries(BarGraphSeries series) {
        graphView.addSeries(series);
    }

    public void clearGraph() {
        graphView.clearBitmapCache();
    }
}
