package com.velnovel.android.mdm.client.common.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnovel.android.mdm.client.common.activity.UsageViewBaseActivity;
import com.velnovel.android.mdm.client.common.data.SummarySeries;
import com.velnovel.android.mdm.client.common.interfaces.IRefreshable;
import com.velnovel.android.mdm.client.common.interfaces.IUsageReport;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.Usage;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.common.sdk.interfaces.IPlanConfig;
import com.velnovel.android.mdm.common.util.BinaryUnit;
import com.velnovel.android.mdm.common.util.ForecastUtil;

import java.util.Date;
import java.util.List;

/**
 * One page of the summary pager: the data series of one plan mode, read from the hosting
 * {@link IUsageReport}, and the figures the pages show from it.
 */
public abstract class BaseSummaryFragment extends BaseFragment implements IRefreshable {

    private static final String ARG_PLAN_TYPE = "summary.plan.type";

    protected LayoutInflater inflater;
    protected PlanModeTypeEnum planType;
    protected IPlanConfig planConfig;
    protected SummarySeries dataSeries;
    protected IUsageReport summaryHost;
    /**
     * 0 not started, 1 expired, 2 in cycle, 3 over the limit, 4 in cycle without a limit, 5 no plan.
     */
    protected int planStatus;
    /** Used this period, with the plan's adjustment. */
    protected long dataCycleUsage;
    /** The plan's limit, -1 when unlimited. */
    protected long dataLimit;
    /** Used today (the pages show it in their "today" views). */
    protected long dataTimeRemaining;
    /** Use projected to the end of the period. */
    protected long dataForecast;
    /** Used today, as the pages report it to their usage stats. */
    protected long totalUsage;
    /** The projected use that the pages show in their forecast views. */
    protected long usageLimit;
    protected UsageData usageData;

    public static Bundle createBundle(PlanModeTypeEnum planType) {
        Bundle bundle = new Bundle();
        // onCreate reads this back, so pages must be created with these arguments or
        // getArguments() is null there.
        bundle.putSerializable(ARG_PLAN_TYPE, planType);
        return bundle;
    }

    protected abstract int getLayoutId();

    /**
     * @return whether this page shows the shared-plan series of its mode
     */
    protected abstract boolean isPlanUsageTracked();

    /**
     * Looks up the page's views in a newly inflated tree.
     */
    protected abstract void clearViewTree(View rootView);

    protected abstract void updateViews();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement IUsageReport, or this cast throws ClassCastException.
        summaryHost = (IUsageReport) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        planType = (PlanModeTypeEnum) getArguments().getSerializable(ARG_PLAN_TYPE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View rootView = inflater.inflate(getLayoutId(), container, false);
        // Views are looked up before the first refresh because updateViews writes into them.
        clearViewTree(rootView);
        refresh();
        return rootView;
    }

    @Override
    public void refresh() {
        // Before onCreateView sets the inflater, or while the page is detached, refresh does
        // nothing.
        if (isAdded() && inflater != null) {
            loadPlanData();
            // Views are updated only once a series has loaded at least once.
            if (dataSeries != null) {
                updateViews();
            }
        }
    }

    protected void loadPlanData() {
        SummarySeries series = summaryHost.getSummarySeries(planType, UsageCategoryEnum.Data, isPlanUsageTracked());
        // A null series keeps every figure from the last load.
        if (series == null) {
            return;
        }
        dataSeries = series;
        planConfig = series.getPlanConfig();
        // The series' start date is the reference time for the forecast.
        Date now = series.getStartDate();
        dataCycleUsage = series.getAdjustedUsage();
        dataLimit = planConfig.getUsageLimit();
        totalUsage = series.getExtraUsage();
        // Both fields hold the series' extra usage.
        dataTimeRemaining = totalUsage;
        // An average above 0 drives the forecast. With 0 or less, it is projected from the
        // period's use alone.
        dataForecast = series.getAverageUsage() > 0
                ? ForecastUtil.forecastWithAverage(planConfig, now, dataCycleUsage, series.getAverageUsage())
                : ForecastUtil.projectUsage(planConfig, now, dataCycleUsage);
        usageLimit = dataForecast;
        usageData = new UsageData(series, planType);

        // The order matters: unconfigured wins over dates, and an unlimited plan (-1) is never
        // over. With a limit of 1000, a usage of 1000 is 2 and 1001 is 3.
        if (!planConfig.getIsConfigured()) {
            planStatus = 5;
        } else if (new Date().before(planConfig.getStartDate())) {
            planStatus = 0;
        } else if (!planConfig.isActiveAtTime(null)) {
            planStatus = 1;
        } else if (dataLimit == -1) {
            planStatus = 4;
        } else if (dataCycleUsage > dataLimit) {
            planStatus = 3;
        } else {
            planStatus = 2;
        }
    }

    /**
     * Shows a byte count as a number and its unit in two views.
     */
    protected void showSplitValue(long bytes, TextView value, TextView unit) {
        // The unit is chosen from the byte count, and the number is formatted in that unit so the
        // two views agree.
        BinaryUnit binaryUnit = BinaryUnit.unitFor(bytes);
        value.setText(BinaryUnit.formatBytesIn(getContext(), bytes, binaryUnit, false));
        unit.setText(BinaryUnit.unitLabel(getContext(), binaryUnit));
    }

    /**
     * @return whether the page sits in a usage screen (the summary) rather than a setup screen
     */
    protected boolean isUsageViewActivity() {
        return getActivity() instanceof UsageViewBaseActivity;
    }

    /**
     * The current period of a page's series.
     */
    public static final class UsageData {

        private final SummarySeries series;
        private final PlanModeTypeEnum detailsTarget;

        /**
         * Built only by loadPlanData, once per loaded series.
         */
        UsageData(SummarySeries series, PlanModeTypeEnum detailsTarget) {
            this.series = series;
            this.detailsTarget = detailsTarget;
        }

        /** Time from now to the end of the period. */
        public long getTimeLeftMillis() {
            return series.getElapsedDuration();
        }

        public Date getStartDate() {
            return series.getStartBoundary();
        }

        public Date getEndDate() {
            return series.getEndBoundary();
        }

        public long getUsage() {
            return series.getAdjustedUsage();
        }

        /** The time the figures were taken at, never before the plan's start. */
        public Date getPlanStartDate() {
            return series.getStartDate();
        }

        public PlanModeTypeEnum getDetailsTarget() {
            return detailsTarget;
        }

        /** The period's most used apps, as the engine answered them. */
        public List<Usage> getRecentApps() {
            return series.getUsages();
        }
    }
}
