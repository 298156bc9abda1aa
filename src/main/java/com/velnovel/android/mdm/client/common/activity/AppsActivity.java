/*
 * Shows per-app usage for the current period either as a list or as a pie chart, toggled from the
 * toolbar and remembered in the "Show Apps as Pie Chart" preference. When the engine connects, the
 * saved mode and the zero-rated info target are restored and the base class drives fetching. For
 * each non-shared plan, fetchUsageFor issues two Data requests, one for zero-rated usage and one
 * for the rest. onAllSeriesReturned then folds the primary series into the two UsageTotals and
 * feeds the visible fragment. The usageSetupNeeded state decides which fragments and legend parts
 * exist, and a change in that state restarts the screen.
 */
package com.velnovel.android.mdm.client.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;

import com.lorsatia.appsupport.permission.UsageStatsWatcher;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.adapters.UsageStatAdapter;
import com.velnovel.android.mdm.client.common.data.AppSeries;
import com.velnovel.android.mdm.client.common.data.UsageStat;
import com.velnovel.android.mdm.client.common.fragments.NoPermissionFragment;
import com.velnovel.android.mdm.client.common.fragments.PieFragment;
import com.velnovel.android.mdm.client.common.fragments.UsageListFragment;
import com.velnovel.android.mdm.client.common.interfaces.IUsageSeries;
import com.velnovel.android.mdm.client.common.interfaces.IUsageStat;
import com.velnovel.android.mdm.client.common.utils.AppUtils;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.mdm.common.sdk.entities.ZeroRatedAppRule;
import com.velnovel.android.mdm.common.sdk.entities.ZeroRatedTimeSlot;
import com.velnovel.android.mdm.common.sdk.interfaces.IPlanConfig;
import com.velnovel.android.mdm.common.util.ResourceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AppsActivity extends DrawerActivity implements UsageStatAdapter.InfoClickListener {
    /**
     * Static because the constructor hands them to super(), where instance fields cannot yet be
     * read; the static block sets both to true.
     */
    private static boolean isDrawerEnabled;
    private static boolean isToolbarEnabled;
    /**
     * Per-package totals for usage that is not zero-rated, or for all usage when the category is
     * not Data; rebuilt from scratch by rebuildUsageTotals().
     */
    UsageTotals appTotals;
    /**
     * Fragment used in list mode; updateUsageList feeds it both the regular and the zero-rated
     * lists with their totals.
     */
    private UsageListFragment usageListFragment;
    /**
     * Fragment used in pie mode; it receives only the regular list and its total.
     */
    private PieFragment pieChartFragment;
    /**
     * Created only when usage access setup is still needed at creation time.
     */
    private NoPermissionFragment infoFragment;
    /**
     * Regular per-package stats taken from appTotals and sorted in reverse natural order after
     * each rebuild; null until the first series return.
     */
    private List<IUsageStat> appStats;
    /**
     * Zero-rated per-package stats taken from zeroRatedTotals and sorted the same way; empty when
     * the category is not Data.
     */
    private List<IUsageStat> zeroRatedStats;
    /**
     * Mirrors the stored pie chart preference once onEngineConnected has run; false before that.
     */
    private boolean pieChartMode;
    /**
     * Becomes true after the first completed fetch and is never cleared; it is passed to
     * updateAppsViewToggle together with the mode.
     */
    private boolean dataLoaded;
    /**
     * Target of onInfoClick, chosen once per engine connection by getZeroRatedPlanIntent.
     */
    private Intent planIntent;
    /**
     * Keyed by this class name; started on every resume and stopped only when the activity
     * finishes.
     */
    private UsageStatsWatcher appTracker;
    /**
     * Copied into usageCategory when the pie chart is brought into view; onEngineConnected sets it
     * to Data before restoring the mode.
     */
    private UsageCategoryEnum pendingCategory;
    /**
     * Per-package totals of zero-rated usage; filled only when the category is Data.
     */
    UsageTotals zeroRatedTotals;

    static {
        isDrawerEnabled = true;
        isToolbarEnabled = true;
    }

    public AppsActivity() {
        // Passes the title, the two static flags and the standard phone layout to DrawerActivity.
        super(R.string.Title_Apps, isDrawerEnabled, isToolbarEnabled, R.layout.phone_layout_standard, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.hasDateHeader = true;
        this.legendPending = true;
        this.intervalMenuReady = true;
        // the pie/list toggle in the toolbar (onAppsSelected) is this screen's own
        this.hasAppsToggle = true;
        this.legendVisible = true;
        this.progressEnabled = true;
        this.perAppMode = false;
        this.dataLoaded = false;
        this.singleSeriesMode = true;
        this.usageCategory = UsageCategoryEnum.Data;
        this.usageListFragment = new UsageListFragment();
        this.pieChartFragment = new PieFragment();
        this.addFragment(this.usageListFragment);
        this.addFragment(this.pieChartFragment);
        // Both fragments are added and hidden here; updateFragmentVisibility() later shows the one the pie
        // chart preference calls for.
        this.showFragment(this.usageListFragment);
        this.showFragment(this.pieChartFragment);
        this.appTotals = new UsageTotals();
        this.zeroRatedTotals = new UsageTotals();
        // Without usage access, NoPermissionFragment is added on top and the legend and date
        // header are switched off for the life of this instance; onResume relaunches the activity
        // if that state changes.
        if (this.usageSetupNeeded) {
            this.infoFragment = NoPermissionFragment.newInstance();
            this.addFragment(this.infoFragment);
            this.legendPending = false;
            this.hasDateHeader = false;
        }
        this.appTracker = new UsageStatsWatcher(this.getClass().getName(), this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.isFinishing()) {
            // Stopping only when finishing leaves the watcher registered across ordinary pauses;
            // onResume starts it again each time.
            this.appTracker.stopWatching();
        }
    }

    @Override
    protected void onResume() {
        // Read before super.onResume() and compared after it; a change means the fragments added
        // in onCreate no longer fit, so the activity relaunches itself with its own intent and
        // finishes.
        boolean wasUsageSetupNeeded = this.usageSetupNeeded;
        super.onResume();
        if (wasUsageSetupNeeded != this.usageSetupNeeded) {
            startActivity(this.getIntent());
            this.finish();
        }
        this.appTracker.startWatching();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing() is false here when the system destroys the activity without the user
        // leaving it, such as on a configuration change, and only then is the orientation start
        // date stored.
        if (!this.isFinishing()) {
            this.storeOrientationStartDate();
        }
    }

    @Override
    protected final void onAppsSelected() {
        // Ignored while a fetch is active or usage access is missing; otherwise the mode flips,
        // the preference is saved and usage is fetched again.
        if (!this.isActiveState() && !this.usageSetupNeeded) {
            this.setPieChartMode(!this.pieChartMode);
            this.refreshUsage();
        }
    }

    @Override
    protected final void onEngineConnected() {
        // Must be set before setPieChartMode, because updateFragmentVisibility copies it into
        // usageCategory when the pie chart comes into view.
        this.pendingCategory = UsageCategoryEnum.Data;
        this.setPieChartMode(this.getBooleanPreference("Show Apps as Pie Chart", false));
        // Queries all plans and their zero-rated rules synchronously, once per connection.
        this.planIntent = this.getZeroRatedPlanIntent();
        super.onEngineConnected();
    }

    @Override
    protected final void fetchData() {
        // Disables pie paging and legend selection while data loads; onAllSeriesReturned enables
        // them again.
        this.setProgressVisible(false);
        super.fetchData();
    }

    @Override
    protected final void fetchUsageFor(IPlanConfig plan) {
        // Shared plans get no requests, and only the Data category is fetched; other categories
        // leave pendingRequests untouched.
        if (!plan.getIsShared()) {
            switch (usageCategory) {
                case Data:
                    // Hold the start and end of the period in milliseconds, the same bounds the
                    // second request reads directly.
                    long zeroRateRequest = getStartDate().getTime();
                    long nonZeroRateRequest = getEndDate().getTime();
                    // The first request returns zero-rated usage only and the second returns the
                    // rest; rebuildUsageTotals keeps them in separate totals.
                    String requestId1 = this.asyncFetchUsage(zeroRateRequest,
                            nonZeroRateRequest,
                            Arrays.asList((PlanConfig) plan),
                            usageCategory, UsageFilterEnum.ZeroRatedOnly,
                            perAppMode,
                            false,
                            getFetchIntervalType(),
                            1,
                            getPlanStartDate());
                    String requestId2 = this.asyncFetchUsage(
                            this.getStartDate().getTime(),
                            this.getEndDate().getTime(),
                            Arrays.asList((PlanConfig) plan),
                            usageCategory,
                            UsageFilterEnum.NonZeroRatedWithUsagePermission,
                            perAppMode,
                            false,
                            getFetchIntervalType(),
                            1,
                            getPlanStartDate());
                    this.pendingRequests.put(requestId1, plan);
                    this.pendingRequests.put(requestId2, plan);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected final IUsageSeries createUsageSeries(IPlanConfig plan) {
        // Each series is bound to the category that is current when it is created.
        return new AppSeries(plan, usageCategory);
    }

    @Override
    protected final void onAllSeriesReturned() {
        // When the engine is gone the views stay as they were, but the active state and paging are
        // still reset below so that onAppsSelected accepts the toggle again.
        if (checkEngineConnection()) {
            super.onAllSeriesReturned();
            this.dataLoaded = true;
            this.updateAppsViewToggle(this.pieChartMode, this.dataLoaded);
            if (this.legendPending) {
                // The legend colours usage types only in list mode.
                this.getLegendFragment().setColoredUsageType(!this.pieChartMode);
                this.getLegendFragment().refreshLegend();
            }
            // Must run before both update calls, which read appStats and the totals; each update
            // returns early unless its mode is the current one.
            this.rebuildUsageTotals();
            this.updateUsageList();
            this.updatePieChart();
        }
        this.setActiveState(false);
        this.setProgressVisible(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The base onResume invalidates the menu, so the toggle state is reapplied to the freshly
        // built menu on every resume.
        this.updateAppsViewToggle(this.pieChartMode, this.dataLoaded);
        return true;
    }

    /**
     * Rebuilds both totals from the primary series only, then sorts each list by usage, largest
     * first.
     */
    private void rebuildUsageTotals() {
        this.appTotals.reset();
        this.zeroRatedTotals.reset();
        List seriesList = this.getSeriesList();
        Iterator seriesIterator = seriesList.iterator();

        while (seriesIterator.hasNext()) {
            IUsageSeries series = (IUsageSeries) seriesIterator.next();
            // Non-primary series contribute nothing to either total.
            if (series.isPrimary()) {
                // For Data the two filters fill separate totals; for any other category all usage
                // goes to appTotals and zeroRatedTotals stays empty.
                if (this.usageCategory == UsageCategoryEnum.Data) {
                    this.accumulateUsage(series.getStats(UsageFilterEnum.NonZeroRatedWithUsagePermission), this.appTotals, series.getPlanMode());
                    this.accumulateUsage(series.getStats(UsageFilterEnum.ZeroRatedOnly), this.zeroRatedTotals, series.getPlanMode());
                } else {
                    this.accumulateUsage(series.getStats(UsageFilterEnum.All), this.appTotals, series.getPlanMode());
                }
            }
        }
        this.appStats = new ArrayList(this.appTotals.getStatsByPackage().values());
        this.zeroRatedStats = new ArrayList(this.zeroRatedTotals.getStatsByPackage().values());
        // reverseOrder uses the stats' natural order, reversed, so both lists come out in
        // descending order.
        Collections.sort(this.appStats, Collections.reverseOrder());
        Collections.sort(this.zeroRatedStats, Collections.reverseOrder());
    }

    /**
     * Merges each stat into usageTotals by package name: the first stat for a package becomes a
     * new UsageStat built from it, and later stats add their received and sent bytes to that
     * entry. Example: two stats of 100 and 40 received bytes for one package leave a single entry
     * with 140 received.
     */
    private void accumulateUsage(List<IUsageStat> stats, UsageTotals usageTotals, PlanModeTypeEnum planModeType) {
        Iterator statsIterator = stats.iterator();

        while (statsIterator.hasNext()) {
            IUsageStat stat = (IUsageStat) statsIterator.next();
            String pkgName = stat.getApp().getPackageName();
            // Untracked system usage is relabelled "OS Services" with a localized display name, so
            // it all collects under that one key.
            if ("Android Untracked Usages".equals(pkgName)) {
                pkgName = "OS Services";
                stat.getApp().setPackageName("OS Services");
                stat.getApp().setDisplayName(ResourceUtils.getString(this.context, "AppName_OSServices"));
            }

            Map statsByPackage = usageTotals.getStatsByPackage();
            IUsageStat seriesStat = (IUsageStat) statsByPackage.get(pkgName);
            if (seriesStat == null) {
                seriesStat = new UsageStat(stat);
                statsByPackage.put(pkgName, seriesStat);
            } else {
                long currentBytesReceived = seriesStat.getBytesReceived();
                seriesStat.setBytesReceived(currentBytesReceived + stat.getBytesReceived());
                long currentBytesSent = seriesStat.getBytesSent();
                seriesStat.setBytesSent(currentBytesSent + stat.getBytesSent());
            }

            seriesStat.setUsage(planModeType, stat.getBytesReceived() + stat.getBytesSent());
            // The total grows by every incoming stat, while the maximum is compared against the
            // merged entry, so it tracks the largest per-package total; packages summing to 300
            // and 120 bytes give a total of 420 and a max of 300.
            usageTotals.setTotalUsage(usageTotals.getTotalUsage() + stat.getBytesTotal());
            usageTotals.setMaxUsage(Math.max(usageTotals.getMaxUsage(), seriesStat.getBytesTotal()));
        }
    }

    private void updateUsageList() {
        // Refreshes only the list view; pie mode and missing usage access leave it untouched.
        if (!this.pieChartMode && !this.usageSetupNeeded) {
            boolean isShared = this.syncGetIsSharedPlanActive();
            boolean isNotConfigured = false;
            if (!isShared) {
                // The first Mobile plan returned decides the flag; if it is unconfigured, the flag
                // is set just as for a shared plan.
                List plans = this.syncFetchPlanByType(PlanModeTypeEnum.Mobile);
                PlanConfig config = (PlanConfig) plans.get(0);
                boolean isMobilePlanConfigured = config.getIsConfigured();
                if (!isMobilePlanConfigured) {
                    isNotConfigured = true;
                }
            }
            // The first argument is true when the plan is shared or the mobile plan is not
            // configured.
            this.usageListFragment.updateUsage(isShared || isNotConfigured, this.appStats, this.appTotals.getTotalUsage(), this.appTotals.getMaxUsage(), this.zeroRatedStats, this.zeroRatedTotals.getTotalUsage(), this.zeroRatedTotals.getMaxUsage());
        }
    }

    private void updatePieChart() {
        if (this.pieChartMode && !this.usageSetupNeeded) {
            // The pie gets only the regular list and its total; zero-rated usage is not charted.
            this.pieChartFragment.updateUsage(this.appStats, this.appTotals.getTotalUsage());
        }
    }

    private void setPieChartMode(boolean enable) {
        // The preference is written only when the mode changes, but the toggle and fragment
        // visibility are refreshed on every call, including the first restore from
        // onEngineConnected.
        if (this.pieChartMode != enable) {
            this.pieChartMode = enable;
            this.setBooleanPreference("Show Apps as Pie Chart", enable);
        }
        this.updateAppsViewToggle(this.pieChartMode, this.dataLoaded);
        this.updateFragmentVisibility();
    }

    /**
     * With pie mode on and access granted, the pie chart comes into view with the pending category
     * applied and the list is hidden; otherwise the pie chart is hidden and the list is shown with
     * the category reset to Data. Example: on the first restore with pie mode off, both fragments
     * start hidden, so the first check is skipped and the second brings the list into view.
     */
    private void updateFragmentVisibility() {
        if (this.pieChartMode != this.pieChartFragment.isVisible()) {
            if (this.pieChartMode && !this.usageSetupNeeded) {
                this.hideFragment(this.pieChartFragment);
                this.usageCategory = this.pendingCategory;
            } else {
                this.showFragment(this.pieChartFragment);
            }
        }

        if (this.pieChartMode == this.usageListFragment.isVisible()) {
            if (this.pieChartMode || this.usageSetupNeeded) {
                this.showFragment(this.usageListFragment);
            } else {
                this.hideFragment(this.usageListFragment);
                this.usageCategory = UsageCategoryEnum.Data;
            }
        }

    }

    private void setProgressVisible(boolean isVisible) {
        // false disables pie paging and, when the legend is in use, legend selection; true enables
        // both again.
        this.pieChartFragment.setPagingEnabled(isVisible);
        if (this.legendPending) {
            this.getLegendFragment().setSelectable(isVisible);
        }
    }

    @Override
    public final void onInfoClick() {
        // Nothing is started while planIntent is null, which is the case before the engine has
        // connected.
        if (this.planIntent != null) {
            this.context.startActivity(this.planIntent);
        }
    }

    // Picks the screen to open for the single mobile/roaming plan that has zero-rated rules or time slots
    private Intent getZeroRatedPlanIntent() {
        Intent intent = null;
        List plans = this.syncFetchAllPlans();
        // A null or empty plan list falls through to the PlanActivity default below with no plan
        // mode extra.
        if (plans != null && plans.size() > 0) {
            int validePlans = 0;
            int appRatePlan = 0;
            int timeBasePlan = 0;
            PlanModeTypeEnum planModeType = null;

            PlanConfig plan;
            for (Iterator planIterator = plans.iterator(); planIterator.hasNext(); ) {
                plan = (PlanConfig) planIterator.next();
                // Only Mobile and Roaming plans are counted; other plan types pass through the
                // switch untouched.
                switch (plan.getPlanModeType()) {
                    case Mobile:
                    case Roaming:
                        boolean isValidAppRatePlan = false;
                        boolean isValidtimeBasePlan = false;
                        List zeroRatedAppRules = this.syncFetchZeroRatedAppRulesForPlanConfig(plan);
                        List zeroRatedTimeSlots = this.syncFetchZeroRatedTimeSlotsForPlanConfig(plan);
                        if (zeroRatedAppRules != null && zeroRatedAppRules.size() > 0) {
                            isValidAppRatePlan = true;
                        }

                        if (zeroRatedTimeSlots != null && zeroRatedTimeSlots.size() > 0) {
                            isValidtimeBasePlan = true;
                        }

                        if (isValidAppRatePlan) {
                            ++appRatePlan;
                        }

                        if (isValidtimeBasePlan) {
                            ++timeBasePlan;
                        }

                        // A plan with both rules and time slots counts once here but in both type
                        // counters; planModeType ends up as the type of the last valid plan.
                        if (isValidAppRatePlan || isValidtimeBasePlan) {
                            ++validePlans;
                            planModeType = plan.getPlanModeType();
                        }
                }
            }

            // With exactly one valid plan, both kinds of zero rating open PlanActivity, and app
            // rules alone open ZeroRateAppActivity when usage access is set up. Every other case
            // opens ZeroRatedTimeActivity, including app rules without access. Example: one Mobile
            // plan with two app rules, no slots and access granted gives counts 1, 1 and 0, which
            // opens ZeroRateAppActivity.
            if (validePlans == 1) {
                boolean hasAllowedOSReporting = false;
                if (!AppUtils.needsUsageSetup(this.context)) {
                    hasAllowedOSReporting = true;
                }

                if (appRatePlan > 0 && timeBasePlan > 0) {
                    intent = new Intent(this.context, PlanActivity.class);
                } else if (appRatePlan > 0 && hasAllowedOSReporting) {
                    intent = new Intent(this.context, ZeroRateAppActivity.class);
                } else {
                    intent = new Intent(this.context, ZeroRatedTimeActivity.class);
                }

                intent.putExtra("ARG_PLAN_MODE_TYPE", (Parcelable) planModeType);
            }
        }

        // Zero valid plans, or more than one, open PlanActivity without the extra.
        if (intent == null) {
            intent = new Intent(this.context, PlanActivity.class);
        }

        return intent;
    }

    /**
     * Running totals for one filter: per-package stats keyed by package name, the sum of all bytes
     * added, and the largest per-package total; reset() clears all three before each rebuild.
     */
    final class UsageTotals {
        public Map<String, IUsageStat> statsByPackage = new HashMap();
        long maxUsage = 0L;
        long totalUsage = 0L;

        UsageTotals() {
        }

        public final Map<String, IUsageStat> getStatsByPackage() {
            return this.statsByPackage;
        }

        public final long getMaxUsage() {
            return this.maxUsage;
        }

        public final void setMaxUsage(long value) {
            this.maxUsage = value;
        }

        public final long getTotalUsage() {
            return this.totalUsage;
        }

        public final void setTotalUsage(long value) {
            this.totalUsage = value;
        }

        public final void reset() {
            this.getStatsByPackage().clear();
            this.setMaxUsage(0L);
            this.setTotalUsage(0L);
        }
    }

    @Override
    protected final boolean onComplete() {
        // Returns false unconditionally.
        return false;
    }
}
