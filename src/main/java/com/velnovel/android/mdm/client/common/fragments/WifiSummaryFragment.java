/*
 * Summarises Wi-Fi data usage beside Mobile and Roaming usage: split usage figures, a caption for
 * cycle or calendar reporting, and a pie chart with the Wi-Fi share as a percentage. refresh picks
 * the Wi-Fi Data series as dataSeries and records the adjusted usage of the Mobile and Roaming
 * Data series before delegating to the base refresh. clearViewTree resolves the pie colors and
 * binds the views; updateViews fills the text and calls loadPlanType, which builds the pie
 * drawable on first use and then only updates its values.
 */
package com.velnovel.android.mdm.client.common.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.data.SummarySeries;
import com.velnovel.android.mdm.client.common.interfaces.IUsageSeries;
import com.velnovel.android.mdm.client.common.view.PieChartDrawable;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides summary view of existing user Wifi usage data.
 *
 */
public final class WifiSummaryFragment
        extends BaseSummaryFragment {

    /**
     * Adjusted Data usage of the Mobile and Roaming series, set in refresh; each keeps its
     * previous value (0 at first) when no matching series is reported.
     */
    protected long mobileUsage;
    protected long roamingUsage;

    private TextView currentUsage;
    private TextView currentUsageUnits;

    private TextView cycleUsageDescription;
    private ImageView wifiPie;

    private TextView todaysUsage;
    private TextView todaysUsageUnits;
    private TextView forecastUsage;
    private TextView forecastUsageUnits;

    private TextView wifiPercentage;

    // Is the report cycle-based... else report is calendar based.
    private boolean cycleBased;
    /**
     * Created on the first loadPlanType and reused afterwards; only its values change.
     */
    private PieChartDrawable pieDrawable;
    /**
     * Filled by updatePlanStatus in clearViewTree, before the drawable exists, so setColors
     * receives a populated list.
     */
    private List<Integer> pieColors;

    /**
     * Required no-arg constructor
     */
    public WifiSummaryFragment() {
    }

    // Constructor and Inflation

    @Override
    protected final int getLayoutId() {
        return R.layout.summary_wifi;
    }

    @Override
    protected final boolean isPlanUsageTracked() {
        return false;
    }

    /**
     * Instantiates a new WifiSummaryFragment
     *
     * @param aPlanMode
     *         The current plan mode
     *
     * @return A new instance of WifiSummaryFragment, with the appropriate arguments
     */
    public static WifiSummaryFragment newInstance(final PlanModeTypeEnum aPlanMode) {
        WifiSummaryFragment f = new WifiSummaryFragment();
        f.setArguments(BaseSummaryFragment.createBundle(aPlanMode));
        return f;
    }

    private void loadPlanType() {

        // Values go in the order Wi-Fi, Mobile, Roaming to line up with the three entries in
        // pieColors.
        List<Double> usageCategories = new ArrayList<Double>();

        usageCategories.add((double)dataSeries.getAdjustedUsage());

        usageCategories.add((double)mobileUsage);
        usageCategories.add((double)roamingUsage);

        if (pieDrawable == null) {
            pieDrawable = new PieChartDrawable();

            pieDrawable.setStrokeWidth((float)resources.getDimensionPixelSize(R.dimen.summary_wifi_pie_stroke_width));
            pieDrawable.setColors(pieColors);
            pieDrawable.setCenterColor(this.resolveThemeAttribute(R.attr.activity_background));

            wifiPie.setImageDrawable(pieDrawable);
        }

        // Example: Wi-Fi 600, Mobile 300, Roaming 100 gives 0.6 and "60%"; 2/3 is truncated to
        // "66%". With all three at zero, 0/0 is NaN, and casting NaN to int gives "0%".
        float wifiPercent =
                (float)dataSeries.getAdjustedUsage()
                        / (dataSeries.getAdjustedUsage() + mobileUsage + roamingUsage);
        wifiPercentage.setText((int)(wifiPercent * 100) + "%");
        pieDrawable.setValues(usageCategories);
        invalidatePie(pieDrawable.getSliceMidAngle(0), wifiPie);
    }

    /**
     * Builds the list of pie segment colors from the current theme
     *
     * @return The list of pie segment colors
     */
    private List<Integer> updatePlanStatus() {
        this.pieColors = new ArrayList<Integer>();

        // Wi-Fi gets color_correct while Mobile and Roaming share wifi_pie_background_color, so
        // only the Wi-Fi slice stands out.
        this.pieColors.add(this.resolveThemeAttribute(R.attr.color_correct));
        this.pieColors.add(this.resolveThemeAttribute(R.attr.wifi_pie_background_color));
        this.pieColors.add(this.resolveThemeAttribute(R.attr.wifi_pie_background_color));

        return this.pieColors;
    }

    /**
     * Redraws only when the first slice's mid angle is non-zero.
     */
    private void invalidatePie(double aAngleEnd, ImageView aPie) {
        if (aAngleEnd != 0) {
            pieDrawable.invalidateSelf();
            aPie.invalidateDrawable(pieDrawable);
        }
    }

    @Override
    public final void refresh() {

        // Series are gathered only while the fragment is added; super.refresh() runs in either
        // case.
        if (this.isAdded()) {

            List<IUsageSeries> reportSeries = summaryHost.getAllSeries();
            // Decides between the this-cycle and this-month captions in updateViews.
            cycleBased = summaryHost.shouldShowWifiAlignmentWarning();

            for (IUsageSeries aSeries : reportSeries) {
                final IUsageSeries series = aSeries;
                final SummarySeries seriesData = (SummarySeries)series;
                // Only Data series count: the Wi-Fi one becomes dataSeries and the Mobile and
                // Roaming ones supply only their adjusted usage. When several series share a mode,
                // the last one in the list wins.
                if (seriesData.getCategory() == UsageCategoryEnum.Data) {
                    switch (series.getPlanMode()) {
                        case Wifi:
                            this.dataSeries = seriesData;
                            break;
                        case Mobile:
                            this.mobileUsage = seriesData.getAdjustedUsage();
                            break;
                        case Roaming:
                            this.roamingUsage = seriesData.getAdjustedUsage();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // Runs after the fields above are assigned, so the base refresh works with the chosen
        // dataSeries.
        super.refresh();
    }

    @Override
    protected final void updateViews() {

        this.showSplitValue(this.dataCycleUsage, currentUsage, currentUsageUnits);
        // dataTimeRemaining is shown in the todaysUsage views.
        this.showSplitValue(this.dataTimeRemaining, todaysUsage, todaysUsageUnits);
        this.showSplitValue(this.dataForecast, forecastUsage, forecastUsageUnits);

        if (cycleBased) {
            cycleUsageDescription.setText(R.string.Summary_Usage_UsedThisCycle_Lowercase);
        }
        else {
            cycleUsageDescription.setText(R.string.Summary_Usage_UsedThisMonth_Lowercase);
        }

        loadPlanType();
    }

    @Override
    protected final void clearViewTree(View rootView) {
        // Colors are resolved before the views are bound, so they exist before loadPlanType first
        // creates the drawable.
        this.updatePlanStatus();

        this.currentUsage = (TextView)rootView.findViewById(R.id.currentUsage);
        this.currentUsageUnits = (TextView)rootView.findViewById(R.id.currentUsageUnits);

        this.cycleUsageDescription = (TextView)rootView.findViewById(R.id.cycleUsageDescription);
        this.wifiPercentage = (TextView)rootView.findViewById(R.id.wifi_percentage);

        this.todaysUsage = (TextView)rootView.findViewById(R.id.todaysUsage);
        this.todaysUsageUnits = (TextView)rootView.findViewById(R.id.todaysUsageUnits);

        this.forecastUsage = (TextView)rootView.findViewById(R.id.forecastUsage);
        this.forecastUsageUnits = (TextView)rootView.findViewById(R.id.forecastUsageUnits);

        this.wifiPie = (ImageView)rootView.findViewById(R.id.wifi_pie);
    }
}
