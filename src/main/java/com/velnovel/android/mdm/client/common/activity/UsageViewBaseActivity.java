/*
 * Base activity that loads per-plan usage for one date period, tracks which usage series are
 * visible, and runs the dialogs, redirects and bookkeeping that follow an engine connection. The
 * period is kept as lazily computed startDate and endDate, derived from the aligned plan, the
 * selected interval type and the current time, and is moved by the anchor methods through
 * setPlanDate. fetchData cancels earlier requests, clears the series map and sends one usage
 * request per non-shared plan, keyed by request guid in pendingRequests; each response is merged
 * into its series, and once no request is pending onAllSeriesReturned recomputes totals and units.
 * setActiveState starts this cycle and onPause stops it, while onEngineConnected restores the
 * stored plan and interval type and registers the observers that re-anchor or reset the cached
 * period.
 */
package com.velnovel.android.mdm.client.common.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.lorsatia.tbird.core.common.entities.DataConsentState;
import com.lorsatia.tbird.core.common.util.DataConsentHelper;
import com.lorsatia.tbird.sdk.TweetyBird;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.PlanModeHelper;
import com.velnovel.android.mdm.client.common.application.MyDataManagerApplication;
import com.velnovel.android.mdm.client.common.battery.BatteryNotificationScheduler;
import com.velnovel.android.mdm.client.common.data.BasePeriod;
import com.velnovel.android.mdm.client.common.data.UsagePeriod;
import com.velnovel.android.mdm.client.common.data.UsageSeries;
import com.velnovel.android.mdm.client.common.data.UsageStat;
import com.velnovel.android.mdm.client.common.dialog.AlarmDialog;
import com.velnovel.android.mdm.client.common.dialog.BaseDialog;
import com.velnovel.android.mdm.client.common.dialog.DatabaseMigrationProgressDialog;
import com.velnovel.android.mdm.client.common.dialog.DialogType;
import com.velnovel.android.mdm.client.common.dialog.SimpleHeaderDialog;
import com.velnovel.android.mdm.client.common.dialog.SurveyDialog;
import com.velnovel.android.mdm.client.common.events.SystemEvents;
import com.velnovel.android.mdm.client.common.fragments.DateHeaderFragment;
import com.velnovel.android.mdm.client.common.fragments.LegendSelectorFragment;
import com.velnovel.android.mdm.client.common.interfaces.IDialogListener;
import com.velnovel.android.mdm.client.common.interfaces.IIntervalSelector;
import com.velnovel.android.mdm.client.common.interfaces.IScreenState;
import com.velnovel.android.mdm.client.common.interfaces.IUsageSeries;
import com.velnovel.android.mdm.client.common.interfaces.IUsageSeriesProvider;
import com.velnovel.android.mdm.client.common.utils.AppOpenTracker;
import com.velnovel.android.mdm.client.common.utils.AppUtils;
import com.velnovel.android.mdm.client.common.utils.CallbackRegistry;
import com.velnovel.android.mdm.client.common.utils.ConsentRecord;
import com.velnovel.android.mdm.client.common.utils.DateFormatCache;
import com.velnovel.android.mdm.client.common.utils.LeanplumEventsEnum;
import com.velnovel.android.mdm.client.common.utils.RemoteConfig;
import com.velnovel.android.mdm.client.common.utils.RemoteConfigManager;
import com.velnovel.android.mdm.client.common.utils.ZendeskInitializer;
import com.velnovel.android.mdm.client.common.view.IntervalMenuController;
import com.velnovel.android.mdm.common.invitation.InvitationConstants;
import com.velnovel.android.mdm.common.sdk.ISyncService;
import com.velnovel.android.mdm.common.sdk.entities.AppPermission;
import com.velnovel.android.mdm.common.sdk.entities.AppPermissionStates;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.ServerResponseCodeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanRequestTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanResponse;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanTriggeredAlert;
import com.velnovel.android.mdm.common.sdk.entities.TriggeredAlert;
import com.velnovel.android.mdm.common.sdk.entities.Usage;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageResponse;
import com.velnovel.android.mdm.common.sdk.entities.UsageResponseTypeEnum;
import com.velnovel.android.mdm.common.sdk.interfaces.IPlanConfig;
import com.velnovel.android.mdm.common.sdk.interfaces.ITriggeredAlert;
import com.velnovel.android.mdm.common.util.AnalyticsUtil;
import com.velnovel.android.mdm.common.util.AppPermissionUtil;
import com.velnovel.android.mdm.common.util.AppVersionUtils;
import com.velnovel.android.mdm.common.util.BinaryUnit;
import com.velnovel.android.mdm.common.util.CommonUtils;
import com.velnovel.android.mdm.common.util.CrashReporter;
import com.velnovel.android.mdm.common.util.DataRolloverUtil;
import com.velnovel.android.mdm.common.util.DateUtils;
import com.velnovel.android.mdm.common.util.InstallSource;
import com.velnovel.android.mdm.common.util.Logger;
import com.velnovel.android.mdm.common.util.PeriodBoundary;
import com.velnovel.android.mdm.common.util.PlanRule;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Base class for the MDM usage views.
 */
public class UsageViewBaseActivity extends DataManagerServiceActivity implements IDialogListener, IScreenState, IUsageSeriesProvider, IIntervalSelector {
    /**
     * Keys passed to getPreference, setPreference and their typed variants, which prefix them with
     * the concrete class name, so each subclass stores its own interval type, aligned plan and
     * series visibility.
     */
    private final static String                 INTERVAL_TYPE_KEY             = "Time Scale";
    private final static String                 ALIGNED_PLAN_ID_KEY           = "Aligned Plan Id";
    private final static String                 USAGE_SERIES_VISIBLE_KEY      = "Usage Series Visible";
    /**
     * Unlike the keys above, this one is written straight into the local mdm_preferences file
     * without a class-name prefix.
     */
    private final static String                 ORIENTATION_CHANGE_START_DATE = "OrientationChangeStartDate";
    private final static String                 TAG                           = "UsageViewBaseActivity";

    /**
     * Series keyed by getSeriesKey, which uses only the plan mode name, so two plans of the same
     * mode share one entry. Cleared by fetchData before new requests go out.
     */
    protected HashMap<String, IUsageSeries>      usageSeriesByKey              = null;
    /**
     * Sorted snapshot of usageSeriesByKey built on demand by getSeriesList; it is set back to null
     * whenever the map changes so the next call re-sorts.
     */
    protected List<IUsageSeries>                 sortedUsageSeries             = null;
    /**
     * Both period bounds are computed on first read by getStartDate and getEndDate and replaced
     * together by setPlanDate; endDate is an exclusive boundary, which is why labels and titles
     * subtract one millisecond from it.
     */
    protected Date                               startDate                     = null;
    protected Date                               endDate                       = null;
    /**
     * Set only through setAlignedPlan, which leaves it null unless the plan is found in
     * getPlanList.
     */
    protected PlanConfig                         alignedPlan                   = null;
    /**
     * Filtered plan cache; null forces getPlanList to refetch and re-filter, which onResume and
     * resetPeriodCache rely on.
     */
    protected List<PlanConfig>                   planList                      = null;
    protected Date                               intervalEndDate               = null;
    /**
     * Cache for getEarliestStartDate, cleared by resetPeriodCache so the next read queries the
     * engine again.
     */
    protected Date                               earliestUsageDate             = null;
    protected boolean                            legendPending;
    protected boolean                            legendVisible                 = false;
    /**
     * Read in addSeries and onAllSeriesReturned: while true, tapping a series toggles it alone;
     * when false, the tapped series becomes the only visible one.
     */
    protected boolean                            singleSeriesMode              = true;
    protected boolean                            intervalMenuReady;
    protected boolean                            showAllSeries;
    protected boolean                            pendingTimeScale;
    protected boolean                            hasDateHeader;
    protected boolean                            secondaryViewEnabled;
    protected boolean                            rebuildPending;
    protected DateHeaderFragment                 dateHeaderFragment;
    protected LegendSelectorFragment             legendFragment;
    protected IntervalMenuController             planPickerView;
    /**
     * Interval type used when no plan is aligned; changed through setIntervalType, which also
     * persists it.
     */
    protected IntervalTypeEnum                   intervalType;
    protected boolean                            activeState;
    protected boolean                            progressEnabled;
    protected SmoothProgressBar                  progressBar;
    /**
     * Observers registered by registerObservers and removed in onPause; they are final fields so
     * that deleteObserver receives the same instances that were added.
     */
    private final NoOpObserver                   dataChangeObserver            = new NoOpObserver();
    private final UsageRefreshObserver           resumeObserver                = new UsageRefreshObserver();
    private final PeriodResetObserver            periodResetObserver           = new PeriodResetObserver();

    /**
     * Time at which the last fetchData call started.
     */
    protected Date                               refreshTime;

    /**
     * An observer to handle time-relative updates.
     */
    private final class UsageRefreshObserver implements Observer {
        /**
         * Re-anchors the period on a time-change event.
         */
        @Override
        public final void update(Observable observable, Object arg) {
            onPeriodChanged();
        }
    }

    /**
     * An observer to handle date boundary events.
     */
    private final class PeriodResetObserver implements Observer {
        /**
         * Drops the cached plans and dates on the event it is registered for.
         */
        @Override
        public final void update(Observable observable, Object arg) {
            resetPeriodCache();
        }
    }

    /**
     * An observer that ignores its events.
     */
    private final class NoOpObserver implements Observer {
        @Override
        public final void update(Observable observable, Object arg) {
        }
    }

    /**
     * Created on first use by getSeriesComparator and reused afterwards.
     */
    private Comparator<IUsageSeries>             usageSeriesComparator         = null;

    protected DataConsentState                   dataConsentState;
    protected ConsentRecord                      consentHelper;
    protected String                             guid;

    /**
     * Flag to indicate if there's a missing shared plan
     */
    protected boolean                            sharedPlanDialogPending       = false;

    /**
     * -1 means not yet read; initTbirdSdk retries the read while it is still -1.
     */
    protected int                                versionCode                   = -1;

    // Map< REQUEST_GUID, PlanConfig belongs to user >
    protected Map<String, IPlanConfig>           pendingRequests               = new HashMap<String, IPlanConfig>();

    // Usage settings
    protected boolean                            perAppMode;
    /**
     * Chosen again in onAllSeriesReturned from the largest series total, so this is only the value
     * used before the first result arrives.
     */
    protected BinaryUnit                         usageUnit                     = BinaryUnit.Mebibyte;
    protected UsageCategoryEnum                  usageCategory                 = UsageCategoryEnum.Data;
    protected UsageFilterEnum                    usageFilter                   = UsageFilterEnum.NonZeroRatedOnly;
    protected boolean                            useLocationUsage;
    /**
     * Sum over all series of their filtered totals, recomputed in onAllSeriesReturned.
     */
    protected long                               totalUsage                    = 0L;

    protected BatteryNotificationScheduler       batteryMonitor;

    /**
     * Refreshed from the engine preference in onAllSeriesReturned; while true,
     * showRoamingWarningIfNeeded writes nothing.
     */
    private boolean                              googleServicesSuppressed      = false;

    /**
     * Static, so it is shared by every instance in the process and the crash-report values are set
     * until one instance has a guid other than "-1".
     */
    private static boolean                       guidLogged;

    /**
     * The orientation date is read from local preferences here, before any engine connection, so
     * that restoreOrientationPeriod can reuse the period saved by storeOrientationStartDate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.format("<--> %s::onCreate()", getClass().getName());

        orientationStartDate = loadOrientationStartDate();

        initSupportDesk();

        // Created here because onStart calls recordFirstLaunch on it and would otherwise find it
        // null.
        batteryMonitor = new BatteryNotificationScheduler(this);
    }

    /**
     * Stores a code for the current mobile network state and, when the code differs from the one
     * stored last time, also stores it as the summary page to show. Codes: 0 connected and not
     * roaming, 1 disconnected, 2 roaming, 3 roaming with a configured mobile shared plan.
     */
    @SuppressLint("CommitPrefEdits")
    private void updatePlanNetworkState() {
        if (this.getConnectivityManager() != null) {
            final NetworkInfo networkInfo = this.getMobileNetworkInfo();
            final SharedPreferences.Editor prefs = this.getSharedPreferences("mdm_preferences", Context.MODE_PRIVATE).edit();
            // Read before any write so the comparison below sees the value stored by the previous
            // call; -1 on first run guarantees the page index is written then.
            int lastPlanNetwork = this.getSharedPreferences("mdm_preferences", Context.MODE_PRIVATE).getInt("LastPlanNetwork", -1);
            int planNetwork = 0;

            if (this.isConnected(networkInfo)) {
                if (this.isRoaming(networkInfo)) {
                    // Network is roaming
                    // Apply plan network as 2
                    planNetwork = 2;

                    // Add 1 if the shared mobile plan is configured
                    SharedPlanPlanConfig roamingPlan = syncFetchSharedPlanConfigForPlanModeType(PlanModeTypeEnum.Mobile);
                    planNetwork += roamingPlan.getIsConfigured() ? 1 : 0;
                }
                else {
                    // Network is not roaming - set plan network as 0
                    planNetwork = 0;
                }
            }
            else {
                // Network disconnected - set plan network as 1
                planNetwork = 1;
            }

            prefs.putInt("LastPlanNetwork", planNetwork);
            // commit writes synchronously, so the value is on disk before the page index is
            // compared and written below.
            prefs.commit();

            // The page index is reset only on a change of network state, which keeps the user's
            // page choice while the state stays the same.
            if (lastPlanNetwork != planNetwork) {
                prefs.putInt("SummaryLastPageViewed", planNetwork);
                prefs.commit();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        batteryMonitor.recordFirstLaunch();
        AppUtils.refreshPowerStates(this);
    }

    /**
     * Records that the roaming warning was shown when the active network is a roaming mobile one
     * and services are not suppressed; nothing is displayed from here.
     */
    public final void showRoamingWarningIfNeeded() {
        if (isOnRoamingNetwork()) {
            if (!googleServicesSuppressed) {
                markRoamingWarningShown();
            }
        }
    }

    @Override
    protected void onResume() {
        // Called before super.onResume, which shows the progress bar early when progress is
        // enabled.
        setNotificationsEnabled(true);
        super.onResume();
        // Forces getPlanList to reload, since plans may have changed while the screen was in the
        // background.
        planList = null;
        // Sends the user back to LauncherActivity, unless this is one of the consent, web view or
        // gate screens themselves, when the remote gate status equals 2 and usage access is
        // missing, or when usage access is granted but phone-state access is not.
        if (!(this instanceof ConsentActivity) && !(this instanceof WebViewActivity) && !(this instanceof UapGateActivity) && //
            ((RemoteConfigManager.getCachedRemoteConfig().getUapGateStatus() == 2 && !AppPermissionUtil.isPermissionGranted(this, AppPermission.UsageAccess)) ||//
            (AppPermissionUtil.isPermissionGranted(this, AppPermission.UsageAccess) && !AppPermissionUtil.isPermissionGranted(this, AppPermission.ReadPhoneState)))) {
            startActivity(new Intent(this, LauncherActivity.class));
            // finish removes this screen so back does not return to it.
            finish();
        }
        // Runs even when a redirect was just started above.
        resetDarkThemeIfNeeded();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Order matters: the progress bar is hidden and outstanding requests cancelled before the
        // fetch key is cleared.
        setNotificationsEnabled(false);
        cancelRequests();
        // Clearing the snapshot makes hasFetchKeyChanged return false, so the
        // setActiveState(false) call below only deactivates and does not start a new fetch through
        // refreshUsage.
        lastFetchDataSet = null;
        setActiveState(false);
        // Observers are registered again in onEngineConnected, so events arriving while paused are
        // not handled.
        unregisterObservers();
        // Clears both the field and the stored value, so a later onCreate finds no saved period.
        clearOrientationStartDate();
    }

    /**
     * Handle a usage response if its request is still pending.
     */
    @Override
    public void onFetchedUsage(UsageResponse usageResponse) {
        // Responses whose guid is no longer in pendingRequests were cancelled by cancelRequests or
        // superseded by a later fetchData, and are dropped so stale data never reaches the series
        // map.
        final String guid = usageResponse.getGuid();
        if (!pendingRequests.containsKey(guid)) {
            Logger.format("Request [%s] no longer required", guid);
            return;
        }

        final IPlanConfig planConfig = pendingRequests.get(usageResponse.getGuid());
        // FIRST, handle the usage response
        handleUsageResponse(planConfig, usageResponse);
    }

    /**
     * Shows an alarm dialog only for the first fetched alert and only while async work is not
     * paused.
     */
    @Override
    public void onFetchedAllTriggeredAlerts(final List<TriggeredAlert> fetchedAlerts) {
        if (!isAsyncPaused()) {
            if (fetchedAlerts.size() > 0) {
                enqueueDialog(AlarmDialog.newInstance(fetchedAlerts.get(0)), false);
            }
        }
        // The flag is set even when the screen is paused or there were no alerts, so the survey
        // check below still runs.
        setDialogFlag(4, true);
        maybeShowOnboardingSurvey();
    }

    /**
     * Applies the plan and interval chosen in the picker, then re-anchors the period and starts a
     * fetch. Does nothing until the engine is connected, because getPlanList needs it.
     */
    @Override
    public final void clearSelection() {
        if (!checkEngineConnection())
            return;

        final int selectedIndex = getPlanPickerView().getCustomIndex();
        // An index outside the plan list, such as -1 for the built-in intervals, means no plan is
        // aligned.
        if ((selectedIndex < 0) || (selectedIndex >= getPlanList().size())) {
            setAlignedPlan((PlanConfig)null);
        }
        else {
            setAlignedPlan(getPlanList().get(selectedIndex));
        }

        // The interval type is taken from the picker after the plan, so getEffectiveIntervalType
        // sees both when anchorBeforeEnd recomputes the period.
        setIntervalType(getPlanPickerView().getIntervalType());
        rebuildPending = true;
        // Anchoring on the last millisecond of the current period keeps the same point in time
        // while the bounds are recalculated for the new plan or interval.
        anchorBeforeEnd();
        setActiveState(true);
    }

    @Override
    public final void showPreviousPeriod() {
        // Moves to the period just before the current one by anchoring on startDate minus one
        // millisecond.
        anchorBeforeStart();
    }

    @Override
    public final void onScreenHidden() {
        // Moves to the next period; computeEndBoundary stops it at the interval containing the
        // current time.
        anchorAfterEnd();
    }

    /**
     * Handle selection of a particular series for the widget.
     */
    @Override
    public final void addSeries(final IUsageSeries series) {
        // In this mode isPrimary is treated as the visibility flag. With two primary series,
        // tapping one gives a count of 2, so it is hidden; with only one primary, tapping it keeps
        // it visible, nothing changes and no refresh is made, so the last visible series cannot be
        // hidden this way.
        if (singleSeriesMode) {
            final boolean preVisibility = series.isPrimary();
            setSeriesVisible(series, (onQuestionReady() < 2) || !series.isPrimary());

            // Only a real change of visibility triggers a recalculation.
            if (series.isPrimary() != preVisibility) {
                refreshSeriesIfReady();
            }
        }
        else {
            // Outside single-series mode the tapped series becomes the only visible one, and the
            // totals are refreshed if no request is pending.
            setOnlySeriesVisible(series);
            refreshSeriesIfReady();
        }
    }

    /**
     * Applies the visibility through setSeriesVisible, which also persists it per series key.
     */
    private void setOnlySeriesVisible(final IUsageSeries series) {
        for (final IUsageSeries otherSeries : getSeriesList()) {
            setSeriesVisible(otherSeries, (otherSeries == series));
        }
    }

    /**
     * Negative button handling. For alarm dialogs it marks the alert as handled and opens the
     * alarms screen; for the promotional dialogs it only records that they were shown; for the
     * survey dialog it opens the survey with the alternative end-page text.
     */
    @Override
    public void onDialogNegative(BaseDialog which) {
        switch (which.getDialogType()) {
        case AlarmDialog:
            navigate(which.getArguments(), true);
            break;
        case UpgradeWidgetDialog:
            // commit is used so the shown flag is stored before any further dialog check reads it.
            prefsEditor.putBoolean("UPGRADE_WIDGET_DIALOG_SHOWN", true).commit();
            break;
        case SharedPlansAvailableDialog:
            prefsEditor.putBoolean("SharedPlanDialogShown", true).commit();
            break;
        case ZeroRatingAvailableDialog:
            prefsEditor.putBoolean("ZeroRatingAvailableDialogShown", true).commit();
            break;
        case ShowSurveyDialog: {
            syncUpdatePreference("on_boarding_survey_presented", "true");
            final Intent surveyIntent = new Intent(this, SurveyActivity.class);
            surveyIntent.putExtra("survey.show.no.thanks", false);
            surveyIntent.putExtra("survey.end.page.text", getString(R.string.Survey_EndPage_Text_Alternative));
            startActivity(surveyIntent);
            break;
        }
        case SharedPlanNoLongerInGroupDialog:
            // The removal is acknowledged to the engine before the plan screen opens.
            syncAcknowledgeDeviceRemoved();
            launchPlanActivity();
            sharedPlanDialogPending = false;
            break;
        default:
            Logger.format("Unexpected dialog type [%s]", which.getDialogType().name());
            break;
        }
    }

    /**
     * Positive button handling. For alarm dialogs it marks the alert as handled and refetches
     * alerts without leaving this screen; the promotional dialogs record their flag and then open
     * the plan screen.
     */
    @Override
    public void onDialogConfirmed(BaseDialog which) {
        switch (which.getDialogType()) {
        case AlarmDialog:
            navigate(which.getArguments(), false);
            break;
        case UpgradeWidgetDialog:
            prefsEditor.putBoolean("UPGRADE_WIDGET_DIALOG_SHOWN", true).commit();
            launchPlanActivity();
            break;
        case SharedPlansAvailableDialog:
            prefsEditor.putBoolean("SharedPlanDialogShown", true).commit();
            launchPlanActivity();
            break;
        case ZeroRatingAvailableDialog:
            prefsEditor.putBoolean("ZeroRatingAvailableDialogShown", true).commit();
            launchPlanActivity();
            break;
        case ShowSurveyDialog:
            syncUpdatePreference("on_boarding_survey_presented", "true");
            // Confirming the survey dialog counts as skipping: the survey is recorded as presented
            // and a skip event is logged.
            logLeanplumEvent(LeanplumEventsEnum.EVENT_ON_BOARDING_SURVEY_SKIP);
            break;
        case SharedPlanNoLongerInGroupDialog:
            syncAcknowledgeDeviceRemoved();
            // The plan screen restarts itself here; other screens clear the pending flag and
            // restart loading in place.
            if (this instanceof PlanActivity) {
                launchPlanActivity();
                sharedPlanDialogPending = false;
            }
            else {
                sharedPlanDialogPending = false;
                setActiveState(true);
            }

            break;
        default:
            Logger.format("Unexpected dialog type [%s]", which.getDialogType().name());
            break;
        }
    }

    /**
     * Only the shared-plan removal dialog reacts to dismissal: the pending flag is cleared and
     * loading restarts, matching the confirm path for screens other than the plan screen.
     */
    @Override
    public void onDialogDismissed(BaseDialog which) {
        super.onDialogDismissed(which);
        switch (which.getDialogType()) {
        case SharedPlanNoLongerInGroupDialog:
            sharedPlanDialogPending = false;
            setActiveState(true);
            break;
        default:
            new StringBuilder("Ignored dismiss event for ").append(which.getDialogType().name());
            break;
        }
    }

    /**
     * Runs the survey check only when the whole dialog flag value equals 6; any other combination
     * of flags skips it.
     */
    final protected void maybeShowOnboardingSurvey() {
        if (getDialogFlags() == 6) {
            showOnboardingSurveyIfDue();
        }
    }

    /* Time period selection -------------------------------------------------------------------------------- */

    final protected HashMap<String, IUsageSeries> getUsageSeriesMap() {
        // Lazily creates the map, so callers never receive null.
        return (usageSeriesByKey != null) ? usageSeriesByKey : (usageSeriesByKey = new HashMap<String, IUsageSeries>());
    }

    /**
     * Build the start date for the plan report.
     */
    final protected Date getStartDate() {
        // Depends on getEndDate, so the end bound is computed first when both are missing.
        return ((startDate != null) ? startDate : (startDate = computeStartBoundary(getEndDate())));
    }

    /**
     * Build the end date for the plan report.
     */
    final protected Date getEndDate() {
        // A null anchor makes computeEndBoundary use the current time.
        return ((endDate != null) ? endDate : (endDate = computeEndBoundary(null)));
    }

    /**
     * Returns null when no plan is aligned; the result is passed as the plan start to every
     * interval clamp.
     */
    final protected Date getPlanStartDate() {
        PlanConfig planConfig = getAlignedPlan();
        if (planConfig == null)
            return null;
        else
            return planConfig.getStartDate();
    }

    /**
     * Count the visible series for the purposes of flipping single series mode.
     */
    private int onQuestionReady() {
        // Counts series whose isPrimary flag is set; addSeries and onAllSeriesReturned use the
        // count to decide whether a series may be hidden or only one shown.
        int total = 0;

        for (final IUsageSeries series : getUsageSeriesMap().values()) {
            if (series.isPrimary()) {
                total++;
            }
        }

        return total;
    }

    /* Public UsageViewInterface ---------------------------------------------------------------------------- */

    @Override
    public final boolean isScreenLoading() {
        // Check plans
        if (getPlanIfNotRecurring() != null)
            return false;

        // Check plan start date
        return getStartDate().getTime() > getEarliestStartDate().getTime();
    }

    /**
     * Returns true when the end of the current interval, or of the non-recurring plan, is later
     * than the end of the displayed period, i.e. when a later period exists; an aligned
     * non-recurring plan makes the method return false straight away.
     */
    @Override
    public final boolean isScreenEmpty() {
        // Check plans
        if (getPlanIfNotRecurring() != null)
            return false;

        // Check date
        final Date loadedDate = updateIntervalEndDate();
        return (loadedDate.getTime() > getEndDate().getTime());
    }

    /**
     * Returns the number of selectable plans once the engine is connected, and 0 before, since
     * getPlanList cannot be built without the engine.
     */
    @Override
    public final int getSelectedIndex() {
        return (checkEngineConnection() ? getPlanList().size() : 0);
    }

    /**
     * Gives a picker label for a plan index. With one plan the label depends only on recurring
     * versus prepaid; with two plans it also names the mode. Any other plan count, or a two-plan
     * mode other than Mobile or Roaming, yields null.
     */
    @Override
    public final String getIntervalLabel(final int item) {
        final List<PlanConfig> planList = getPlanList();

        if ((item >= 0) && (item < planList.size())) {
            final PlanConfig planConfig = planList.get(item);

            if (planList.size() == 1) {
                return planConfig.getIsRecurring() ? getString(R.string.DateTimeScale_Plan) : getString(R.string.DateTimeScale_PrePaid);
            }
            else if (planList.size() == 2) {
                switch (planConfig.getPlanModeType()) {
                case Mobile:
                    return planConfig.getIsRecurring() ? getString(R.string.DateTimeScale_MobilePlan) : getString(R.string.DateTimeScale_MobilePrePaid);

                case Roaming:
                    return planConfig.getIsRecurring() ? getString(R.string.DateTimeScale_RoamingPlan) : getString(R.string.DateTimeScale_RoaminPrePaid);
                }
            }
        }

        return null;
    }

    /**
     * One millisecond is subtracted because endDate is exclusive; formatting endDate itself would
     * fall in the next period.
     */
    @Override
    public final String getScreenTitle() {
        return formatDateLabel(minusOneMillisecond(getEndDate()));
    }

    /**
     * The sorted list is cached; any code that changes the map must set sortedUsageSeries to null
     * so this rebuilds it.
     */
    @Override
    public final List<IUsageSeries> getSeriesList() {
        if (sortedUsageSeries == null) {
            sortedUsageSeries = new ArrayList<IUsageSeries>(getUsageSeriesMap().values());
            Collections.sort(sortedUsageSeries, getSeriesComparator());
        }

        return sortedUsageSeries;
    }

    @Override
    public final UsageFilterEnum getFilter() {
        return usageFilter;
    }

    /**
     * Lazily creates the shared comparator.
     */
    private Comparator<IUsageSeries> getSeriesComparator() {
        if (usageSeriesComparator == null) {
            usageSeriesComparator = new UsageSeriesComparator();
        }

        return usageSeriesComparator;
    }

    /**
     * Generate a key suitable for unique identify of a series.
     */
    protected String getSeriesKey(final IPlanConfig planConfig, final UsageCategoryEnum category) {
        // The category argument is ignored, so each plan mode has exactly one series key, for
        // example "Mobile" for every mobile plan.
        return planConfig.getPlanModeType().name();
    }

    /**
     * Request the usage of a non-shared plan and remember the pending request.
     */
    protected void fetchUsageFor(final IPlanConfig planConfig) {
        // Shared plans get no request and therefore no series from this path.
        if (!(planConfig.getIsShared())) {
            // Each request covers the current period and one plan; the returned guid is the key
            // used to match the response in onFetchedUsage.
            final String guid = asyncFetchUsage(getStartDate().getTime(), getEndDate().getTime(), Arrays.asList((PlanConfig)planConfig), usageCategory, usageFilter, perAppMode, false,
                                                getFetchIntervalType(), 1, getPlanStartDate());
            // Must be stored before the response can be handled, otherwise the response would be
            // discarded as no longer required.
            pendingRequests.put(guid, planConfig);
        }
    }

    /**
     * Process a usage response for a particular plan.
     *
     * @param usagePlanConfig
     *            the plan the usage belongs to
     * @param response
     *            the fetched usage
     */
    protected void handleUsageResponse(final IPlanConfig usagePlanConfig, final UsageResponse response) {
        // The series is created or fetched before parsing, so a plan whose response is empty or
        // fails still ends up in the map with no stats.
        final IUsageSeries followerRawSeries = getOrCreateSeries(usagePlanConfig, UsageCategoryEnum.Data);

        // Add data to raw series
        try {
            final List<Usage> usageList;
            // Empty responses add nothing but still clear their request below.
            if (response.getContentType() != UsageResponseTypeEnum.Empty) {
                if (!perAppMode) {
                    // Without per-app mode only the first entry of the app usage map is read; any
                    // further entries are ignored.
                    if (response.getAppUsage().getUsage().entrySet().iterator().hasNext()) {
                        usageList = response.getAppUsage().getUsage().entrySet().iterator().next().getValue();
                        for (Usage usage : usageList) {
                            followerRawSeries.addStat(new UsageStat(usage), response.getFilterType());
                        }
                    }
                }
                else {
                    // In per-app mode every value of the usage map is added as a stat.
                    for (Usage usage : response.getUsage().getUsage().values()) {
                        followerRawSeries.addStat(new UsageStat(usage), response.getFilterType());
                    }
                }
            }
        }
        catch (Exception e) {
            // Parsing errors are only logged, so the request is still removed and the refresh
            // below still runs.
            Logger.logFault(TAG, Logger.format("Error [%s]", e.getMessage()));
        }

        // Removal comes after merging, so onAllSeriesReturned, reached when the last response
        // arrives, sees every series complete.
        pendingRequests.remove(response.getGuid());
        refreshSeriesIfReady();
    }

    /**
     * Snapshot of the parameters used for the last fetch.
     */
    protected BasePeriod lastFetchDataSet;

    /**
     * Builds the fetch key from the current period, category, per-app mode, fetch interval and
     * plan start. hasFetchKeyChanged compares two of these by equals.
     */
    protected BasePeriod updateLastActivityFlag() {
        return new UsagePeriod(getStartDate(), getEndDate(), usageCategory, perAppMode, getFetchIntervalType(), getPlanStartDate());
    }

    /**
     * Refresh the usage stats if all series have returned.
     */
    final protected void refreshSeriesIfReady() {
        // Runs the recalculation only when the last pending request has been handled, or at once
        // when none was sent.
        if (pendingRequests.isEmpty()) {
            onAllSeriesReturned();
        }
    }

    /**
     * Get the start of a non-recurring plan, or else the earliest date with usage.
     */
    private Date getEarliestStartDate() {
        // A non-recurring plan starts the usable range at its own start date, so no engine query
        // is needed.
        final PlanConfig plan = getAlignedPlan();
        if ((plan != null) && (!plan.getIsRecurring())) {
            return plan.getStartDate();
        }
        else {
            if (earliestUsageDate == null) {
                long earliestUsage;

                // The source of the earliest date depends on whether location usage is used.
                if (useLocationUsage) {
                    earliestUsage = syncFetchEarliestLocationUsageDate(null);
                }
                else {
                    earliestUsage = syncFetchEarliestUsageDate(null);
                }

                // An engine result of 0 means no usage was found, so the start of the current hour
                // is cached instead.
                if( earliestUsage == 0 ) {
                  earliestUsageDate = DateUtils.getCurrentHourStart();
                } else {
                  earliestUsageDate = new Date( earliestUsage );
                }
            }

            return earliestUsageDate;
        }
    }

    /**
     * Update the report end. Non-recurring plans run to the end of the plan, all others to the end
     * of the current interval.
     */
    private Date updateIntervalEndDate() {
        // Computes and caches the exclusive end of the reachable range: the plan end for a
        // non-recurring plan, otherwise the end of the interval containing now.
        final PlanConfig selectedPlan = getPlanIfNotRecurring();

        if (selectedPlan != null) {
            // Use plan end date
            final Calendar calendarDate = Calendar.getInstance();
            // Lenient mode lets the add below roll over into the next month or year.
            calendarDate.setLenient(true);

            // Use hour-level precision
            calendarDate.setTime(DateUtils.getHourStart(selectedPlan.getStartDate()));

            // Calculate plan end date
            calendarDate.add(DateUtils.getIntervalCode(selectedPlan.getIntervalType()), selectedPlan.getIntervalCount());
            // Example: a plan starting at 10:30 with a Monthly interval and a count of 1 is
            // truncated to 10:00 and ends at 10:00 one month later.
            intervalEndDate = calendarDate.getTime();
        }
        else {
            // For recurring plans and the built-in intervals the end boundary of the interval
            // containing now is used, aligned to the plan start when a plan is aligned.
            intervalEndDate = DateUtils.clampToIntervalBoundary(new Date(), this.getEffectiveIntervalType(), getAlignedIntervalCount(), getPlanStartDate(), PeriodBoundary.EndBoundary);
        }

        return intervalEndDate;
    }

    /**
     * Interval multiple for the clamps: the aligned plan's count, or 1 without a plan.
     */
    private int getAlignedIntervalCount() {
        PlanConfig plan = getAlignedPlan();
        return (plan == null) ? 1 : plan.getIntervalCount();
    }

    /**
     * Adjust the plan period to contain the given date.
     *
     * @param loadedDate
     *            the date to anchor the period to, or null for now
     */
    private void setPlanDate(final Date loadedDate) {
        // The end is computed first because the start is derived from it; the header is refreshed
        // afterwards so it shows the new bounds.
        endDate = computeEndBoundary(loadedDate);
        startDate = computeStartBoundary(endDate);
        refreshDateHeader();
    }

    /**
     * Compute the end boundary of the plan.
     *
     * @param loadedDate
     *            the date to anchor the period to, or null for now
     */
    private Date computeEndBoundary(final Date loadedDate) {
        // Check if we're displaying a plan
        final PlanConfig selectedPlan = getPlanIfNotRecurring();

        // Last millisecond of the reachable range; anchors at or past it are pulled back to it.
        final Date initialDate = minusOneMillisecond(updateIntervalEndDate());
        // A null anchor means the current time.
        Date result = (loadedDate != null) ? loadedDate : new Date();
        Date earliestDate;

        // Keep the anchor within the range that has usage when no plan is selected
        if ((selectedPlan == null) && (initialDate.getTime() >= result.getTime())
                && (earliestDate = DateUtils.clampToIntervalBoundary(getEarliestStartDate(), this.getEffectiveIntervalType(), getAlignedIntervalCount(), getPlanStartDate(), PeriodBoundary.StartBoundary))
                        .getTime() <= initialDate.getTime()) {
            // Keeps the user from moving to periods before the first recorded usage.
            if (earliestDate.getTime() > result.getTime()) {
                result = earliestDate;
            }
        }
        else {
            // For non-recurring plans this branch is always taken, so they always show the whole
            // plan up to its end.
            result = initialDate;
        }

        // The chosen anchor is converted into the end boundary of its interval, which is the value
        // stored in endDate.
        return DateUtils.clampToIntervalBoundary(result, this.getEffectiveIntervalType(), getAlignedIntervalCount(), getPlanStartDate(), PeriodBoundary.EndBoundary);
    }

    /**
     * Compute the start boundary of the plan.
     *
     * @param endDate
     *            the end boundary of the period
     */
    private Date computeStartBoundary(final Date endDate) {
        // Without a non-recurring plan the start is the start of the interval containing the last
        // millisecond before the end; with one, the plan's own start date is clamped instead, so
        // the period covers the whole plan.
        final PlanConfig selectedPlan = getPlanIfNotRecurring();

        // Calculate start date - if no plan is selected then use the minimal date
        return DateUtils.clampToIntervalBoundary(((selectedPlan == null) ? new Date(endDate.getTime() - 1) : selectedPlan.getStartDate()), this.getEffectiveIntervalType(), getAlignedIntervalCount(),
                getPlanStartDate(), PeriodBoundary.StartBoundary);
    }

    /* Interaction -------------------------------------------------------------------------------------------- */

    /**
     * Restore the period saved across an orientation change.
     */
    private void restoreOrientationPeriod() {
        // A null saved date makes computeEndBoundary anchor on the current time.
        setPlanDate(orientationStartDate);
    }

    /**
     * Reset the screen to the currently specified interval type.
     */
    private void anchorBeforeEnd() {
        // Anchors inside the current period so it is recomputed in place, for example after a plan
        // or interval change or a time change.
        setPlanDate(new Date(getEndDate().getTime() - 1));
    }

    /**
     * Modify the plan selection to include the selected start date.
     */
    private void anchorBeforeStart() {
        // Anchoring one millisecond before the start selects the previous interval.
        setPlanDate(new Date(getStartDate().getTime() - 1));
    }

    /**
     * Modify the plan selection to move to the next interval.
     */
    private void anchorAfterEnd() {
        // Anchoring one millisecond past the end selects the next interval, subject to the cap in
        // computeEndBoundary.
        setPlanDate(new Date(getEndDate().getTime() + 1));
    }

    /**
     * Refreshing the header also restarts loading, since the period has changed; screens without a
     * date header do neither.
     */
    private void refreshDateHeader() {
        if (hasDateHeader) {
            getDateHeaderFragment().refreshDate();
            setActiveState(true);
        }
    }

    /* Choice of fetch interval type -------------------------------------------------------------------------- */

    private IntervalTypeEnum getEffectiveIntervalType() {
        // A non recurring plan is always going to be fetched by day
        return (getPlanIfNotRecurring() != null) ? IntervalTypeEnum.Daily : ((getAlignedPlan() != null) ? getAlignedPlan().getIntervalType() : getDefaultIntervalType());
    }

    /**
     * Package-visible wrapper so the fetch and the fetch key both use the effective interval type.
     */
    IntervalTypeEnum getFetchIntervalType() {
        return getEffectiveIntervalType();
    }

    /**
     * Check the viability of a selected plan.
     */
    private boolean setPlanConfig(final PlanConfig planConfig) {
        // Must be an active, non-Wifi plan
        if ((planConfig.getPlanModeType() == PlanModeTypeEnum.Wifi) || (!planConfig.isActive()))
            return false;

        // Discard plans aligned with calendar months or days
        if (planConfig.getIsRecurring()) {
            // Recurring plans are checked for alignment with plain calendar days or months, which
            // the built-in intervals already cover.
            final Calendar calendarDate = Calendar.getInstance();
            calendarDate.setTime(planConfig.getStartDate());
            final int dayOfMonth = calendarDate.get(Calendar.DATE);
            final int hour = calendarDate.get(Calendar.HOUR_OF_DAY);

            switch (planConfig.getIntervalType()) {
            case Daily:
                // Confirm start boundary
                if ((planConfig.getIntervalCount() == 1) && (hour == 0)) {
                    // A one-day plan starting at midnight matches the plain daily interval and is
                    // rejected.
                    return false;
                }
                break;

            case Monthly:
                // Confirm start boundary
                if ((planConfig.getIntervalCount() == 1) && (dayOfMonth == 1) && (hour == 0)) {
                    // A one-month plan starting at midnight on the first of the month matches the
                    // plain monthly interval and is rejected.
                    return false;
                }
                break;
            }
        }

        // Reject overlap
        for (final PlanConfig existingPlanConfig : planList) {
            // planList is the list being filled by getPlanList, so a plan equivalent to an earlier
            // accepted one is dropped and the first one kept.
            if (existingPlanConfig.isBillingPeriodEquivalentTo(planConfig)) {
                return false;
            }
        }

        // Accepted plans are active, not Wifi, not calendar-aligned and not equivalent to a plan
        // already in the list.
        return true;
    }

    // Aligned plan building -------------------------------------------------------------------------------------

    /**
     * Get the plan list.
     */
    private List<PlanConfig> getPlanList() {
        // planList is assigned before the loop because setPlanConfig compares each candidate
        // against the plans already added.
        if (planList == null) {
            planList = new ArrayList<PlanConfig>();

            // Requires the engine; callers check checkEngineConnection first or run after the
            // engine connects.
            for (final PlanConfig planConfig : syncFetchAllPlans()) {
                if (setPlanConfig(planConfig)) {
                    planList.add(planConfig);
                }
            }
        }

        return planList;
    }

    /**
     * Get the plan picker view, creating it if required.
     */
    final IntervalMenuController getPlanPickerView() {
        // Lazily creates the picker with this activity as both its context and its listener.
        return ((planPickerView != null) ? planPickerView : (planPickerView = new IntervalMenuController(this, this)));
    }

    final IntervalTypeEnum getDefaultIntervalType() {
        return intervalType;
    }

    /**
     * Adjust the currently selected interval type.
     */
    private void setIntervalType(final IntervalTypeEnum type) {
        // The preference is written only on a real change, but the picker is updated whenever it
        // is ready so it stays in step with the field.
        if (intervalType != type) {
            intervalType = type;
            // Stored by enum name and read back in onEngineConnected through valueOf.
            setPreference(INTERVAL_TYPE_KEY, type.name());
        }

        if (intervalMenuReady) {
            getPlanPickerView().setIntervalType(type);
        }
    }

    final PlanConfig getAlignedPlan() {
        return alignedPlan;
    }

    /**
     * Adjust the currently selected plan. We have to validate against the plan list here
     * to ensure that the user can't chose a predetermined pre-paid plan that conflicts with
     * a recurring one.
     *
     * @param planConfig
     *            the plan to select, or null
     */
    private void setAlignedPlan(final PlanConfig planConfig) {
        // A plan that is already aligned, including null when none is, makes the call a no-op.
        if (alignedPlan != planConfig) {
            alignedPlan = planConfig;

            int selectedIndex = -1;

            if (planConfig == null) {
                // -1 is stored when nothing is aligned and is tested for in onEngineConnected.
                setIntPreference(ALIGNED_PLAN_ID_KEY, -1);
            }
            else {
                // The id is stored even if the plan is then found not to be in the list, in which
                // case onEngineConnected later treats it as deleted.
                setIntPreference(ALIGNED_PLAN_ID_KEY, planConfig.getId());
                // indexOf compares by equals, so an equal plan object from a fresh list also
                // matches.
                selectedIndex = getPlanList().indexOf(alignedPlan);
            }

            if (intervalMenuReady) {
                getPlanPickerView().setCustomIndex(selectedIndex);
            }

            // A plan that is not in the filtered list is not kept, so alignedPlan only ever holds
            // a selectable plan or null. Example: a Wifi plan gives index -1 and alignedPlan ends
            // up null.
            alignedPlan = ((selectedIndex >= 0) ? planConfig : null);
        }
    }

    /* Date header ---------------------------------------------------- */

    /**
     * Adjust the date header fragment.
     */
    private void setDateHeaderFragment(final DateHeaderFragment newDateHeaderFragment) {
        // Swaps the header fragment in one transaction: the old fragment is detached from this
        // listener and removed, and the new one is attached and put in date_header_frame.
        if (dateHeaderFragment != newDateHeaderFragment) {
            final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

            if (dateHeaderFragment != null) {
                dateHeaderFragment.setNavigationListener(null);
                fragmentTransaction.remove(dateHeaderFragment);
            }

            dateHeaderFragment = newDateHeaderFragment;

            if (dateHeaderFragment != null) {
                dateHeaderFragment.setNavigationListener(this);
                fragmentTransaction.replace(R.id.date_header_frame, dateHeaderFragment);
            }

            // One commit covers both the removal and the replacement.
            fragmentTransaction.commit();
        }
    }

    /**
     * Get the date header fragment, creating it if required.
     */
    final private DateHeaderFragment getDateHeaderFragment() {
        // Creates the header only for screens that have one; screens without a header get null.
        if (hasDateHeader && (dateHeaderFragment == null)) {
            setDateHeaderFragment(new DateHeaderFragment());
        }

        return dateHeaderFragment;
    }

    /* Legend Selector -------------------------------------------------------------------------------------------- */

    /**
     * Adjust the legend fragment.
     */
    private void setLegendFragment(final LegendSelectorFragment newLegendFragment) {
        // Same swap pattern as the date header, for the legend frame.
        if (legendFragment != newLegendFragment) {
            final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

            if (legendFragment != null) {
                legendFragment.setListener(null);
                fragmentTransaction.remove(legendFragment);
            }

            legendFragment = newLegendFragment;

            if (legendFragment != null) {
                legendFragment.setListener(this);
                fragmentTransaction.replace(R.id.legend_frame, legendFragment);
            }

            fragmentTransaction.commit();
        }
    }

    /**
     * Get the legend fragment.
     */
    final LegendSelectorFragment getLegendFragment() {
        // Creates the legend first if it is pending, so the result can still be null when no
        // legend is pending.
        ensureLegendFragment();
        return legendFragment;
    }

    /* Implementation --------------------------------------------------------------------------------------------- */

    final private PlanConfig getPlanIfNotRecurring() {
        // Returns the aligned plan only when it is non-recurring; most period calculations use a
        // non-null result here to switch to whole-plan mode.
        final PlanConfig plan = getAlignedPlan();
        return ((plan != null) && (plan.getIsRecurring() == false)) ? plan : null;
    }

    /**
     * Get the correct date formatting string for the current scale.
     */
    private String getDateFormatPattern() {
        // Monthly periods show only the month and year without a plan, but plan-aligned months
        // need the day because they can start mid-month.
        switch (getEffectiveIntervalType()) {
        case Monthly:
            return ((getAlignedPlan() == null) ? "MMMMy" : "MMMdy");

        case Hourly:
            return "MMMMdh";

        default:
            return "MMMdy";
        }
    }

    /**
     * Format a readable date label.
     */
    @SuppressLint("DefaultLocale")
    private String formatDateLabel(final Date formatDate) {
        // The label is built from the period containing the given date, not from the stored
        // startDate and endDate, so any date can be labelled.
        final Date endDate = computeEndBoundary(formatDate);
        final Date startDate = computeStartBoundary(endDate);

        final String dateFormatPattern = getDateFormatPattern();
        final Format dateFormat = DateFormatCache.getFormat(dateFormatPattern);

        boolean isToday = false;
        boolean isYesterday = false;

        String startDateBuffer = dateFormat.format(startDate);
        String endDateBuffer = dateFormat.format(minusOneMillisecond(endDate));

        // Equal formatted bounds mean the period fits in one formatted unit, such as one day, so a
        // single label is used instead of a range.
        if (startDateBuffer.equals(endDateBuffer)) {
            // Start of today, used to tell whether the date is today or yesterday.
            final Date nowDate = DateUtils.clampToIntervalBoundary(new Date(), IntervalTypeEnum.Daily, 1, null, PeriodBoundary.StartBoundary);

            // Attempt to generate today and yesterday strings
            if ((formatDate.getTime() - nowDate.getTime()) > 0) {
                isToday = true;
            }
            else {
                // One millisecond before today's start lies in yesterday, so clamping it gives
                // yesterday's start.
                final Date yesterdayDate = DateUtils.clampToIntervalBoundary(minusOneMillisecond(nowDate), IntervalTypeEnum.Daily, 1, null, PeriodBoundary.StartBoundary);

                if ((formatDate.getTime() - yesterdayDate.getTime()) > 0) {
                    isYesterday = true;
                }
            }

            // Daily periods show Today or Yesterday in words, and older days as a full weekday and
            // date.
            if (getEffectiveIntervalType() == IntervalTypeEnum.Daily) {
                if (isToday) {
                    return getString(R.string.DateTimeScale_Today);
                }
                else if (isYesterday) {
                    return getString(R.string.DateTimeScale_Yesterday);
                }
                else {
                    startDateBuffer = DateFormatCache.getFormat("EEEEdMMMy").format(startDate);
                }

            }
            else if (getEffectiveIntervalType() == IntervalTypeEnum.Hourly) {
                // Hourly periods keep the hour and put Today or Yesterday in front when they
                // apply; older hours use the default pattern.
                String timePart = DateFormatCache.getFormat("h").format(startDate);
                if (isToday) {
                    startDateBuffer = String.format("%s %s", getString(R.string.DateTimeScale_Today), timePart);
                }
                else if (isYesterday) {
                    startDateBuffer = String.format("%s %s", getString(R.string.DateTimeScale_Yesterday), timePart);
                }
            }

            // Both branches return upper-case text, matching the range label below.
            return startDateBuffer.toUpperCase();
        }
        else {
            // The years are compared using the exclusive end; the end label itself uses the last
            // millisecond.
            final Calendar calendarDate = Calendar.getInstance();
            calendarDate.setTime(endDate);
            final int endYear = calendarDate.get(Calendar.YEAR);

            calendarDate.setTime(startDate);
            final int startYear = calendarDate.get(Calendar.YEAR);

            if (startYear == endYear) {
                // Within one year the year is dropped from the start label, so it appears only
                // once, on the end part of the range.
                startDateBuffer = DateFormatCache.getFormat(dateFormatPattern.replace("y", "")).format(startDate);
            }

            return String.format("%s - %s", startDateBuffer, endDateBuffer).toUpperCase();
        }
    }

    /**
     * Converts an exclusive end boundary into the last instant inside the period.
     */
    private static Date minusOneMillisecond(final Date date) {
        return new Date(date.getTime() + -1L);
    }

    /* Preferences --------------------------------------------------------------------------------------- */

    final protected boolean isSeriesVisible(final IUsageSeries series) {
        // Defaults to visible when nothing is stored. The key is the series key of the first plan
        // of the series, then scoped by class name in getPreference.
        return getBooleanPreference(String.format("%s %s", USAGE_SERIES_VISIBLE_KEY, getSeriesKey(series.getPlanConfigs().get(0), UsageCategoryEnum.Data)), true);
    }

    /**
     * Visibility is written to the series and stored only when it differs from the current
     * isPrimary flag, so repeated calls cost no engine writes.
     */
    private void setSeriesVisible(final IUsageSeries series, final boolean visible) {
        if (series.isPrimary() != visible) {
            final String seriesKey = getSeriesKey(series.getPlanConfigs().get(0), UsageCategoryEnum.Data);
            series.setVisible(visible);
            setBooleanPreference(String.format("%s %s", USAGE_SERIES_VISIBLE_KEY, seriesKey), visible);
        }
    }

    /**
     * Hook for subclasses that need a different series type.
     */
    protected IUsageSeries createUsageSeries(final IPlanConfig planConfig) {
        return new UsageSeries(planConfig);
    }

    /**
     * Reads the engine preference; "1" means suppressed, and any other value, or a disconnected
     * engine, gives false.
     */
    protected boolean isGoogleServicesSuppressed() {
        // if the engine isn't ready yet, return false as the most optimistic answer
        String suppressed = checkEngineConnection() ? syncFetchPreference("are_google_services_suppressed", "0") : "0";
        return suppressed.equals("1");
    }

    /**
     * Return or create the matching usage entity.
     */
    protected IUsageSeries getOrCreateSeries(final IPlanConfig planConfig, final UsageCategoryEnum usageCategory) {
        // A null plan yields null and nothing is added to the map.
        if (planConfig != null) {
            final String key = getSeriesKey(planConfig, usageCategory);
            IUsageSeries result = getUsageSeriesMap().get(key);

            if (result == null) {
                result = createUsageSeries(planConfig);

                // New series take their stored visibility before being added, so a user's choice
                // survives refetches.
                result.setVisible(isSeriesVisible(result));
                getUsageSeriesMap().put(key, result);
            }
            else {
                // An existing series under the same mode key gets the newer plan config, so the
                // last plan handled for a mode wins.
                result.setPlanConfig(planConfig);
            }

            return result;
        }
        else {
            return null;
        }
    }

    /**
     * Activates or deactivates loading. Activating fetches data. Deactivating while the fetch key
     * has changed triggers refreshUsage, which activates again and refetches.
     */
    final protected void setActiveState(final boolean state) {
        // Activation needs the engine; without it the call returns early and leaves rebuildPending
        // unchanged.
        if (state && !checkEngineConnection())
            return;

        // Allow retrigger if any key element of key changed while async
        if (activeState != state || (state && hasFetchKeyChanged())) {
            activeState = state;
            setNotificationsEnabled(state);

            if (state) {
                fetchData();
            }
            else if (hasFetchKeyChanged()) {
                // refreshUsage calls back into this method with true; since activeState is now
                // false, that nested call fetches.
                refreshUsage();
            }
        }

        // A pending rebuild is cleared only on deactivation.
        if (rebuildPending && !state) {
            rebuildPending = false;
        }

    }

    /**
     * The progress bar is only touched when progress is enabled, so screens without one never look
     * it up.
     */
    private void setNotificationsEnabled(final boolean enable) {
        if (isProgressEnabled()) {
            if (enable) {
                getProgressBar().setVisibility(View.VISIBLE);
                getProgressBar().progressiveStart();
            }
            else {
                getProgressBar().setVisibility(View.GONE);
                getProgressBar().progressiveStop();
            }
        }
    }

    final boolean isActiveState() {
        return activeState;
    }

    private boolean isProgressEnabled() {
        return progressEnabled;
    }

    /**
     * Looked up on first use and cached.
     */
    private SmoothProgressBar getProgressBar() {
        return ((progressBar != null) ? progressBar : (progressBar = (SmoothProgressBar)findViewById(R.id.progress_bar)));
    }

    /**
     * Copies the engine's plans into a new list of the interface type; fetchData requests usage
     * for each of them.
     */
    protected List<IPlanConfig> getAllPlans() {
        final List<IPlanConfig> aPlanConfigs = new ArrayList<IPlanConfig>();
        aPlanConfigs.addAll(syncFetchAllPlans());
        return aPlanConfigs;
    }

    /**
     * Activates loading; when already active it refetches only if the fetch key has changed.
     */
    public final void refreshUsage() {
        setActiveState(true);
    }

    /**
     * Cancel any pending server requests.
     */
    protected void cancelRequests() {
        // Outstanding guids are sent to the engine for cancellation and then forgotten, so late
        // responses for them are dropped by onFetchedUsage.
        if (!pendingRequests.isEmpty()) {
            syncCancelRequests(new ArrayList<String>(pendingRequests.keySet()));
            pendingRequests.clear();
        }
    }

    private void snapshotFetchKey() {
        lastFetchDataSet = updateLastActivityFlag();
    }

    /**
     * With no snapshot, as after onPause, nothing counts as changed.
     */
    private boolean hasFetchKeyChanged() {
        if (lastFetchDataSet == null)
            return false;

        return (!lastFetchDataSet.equals(updateLastActivityFlag()));
    }

    /**
     * Get data for everything configured in Settings.
     */
    protected void fetchData() {
        // The key is stored before any request goes out, so a later setActiveState call can tell
        // whether these requests still match the screen.
        refreshTime = new Date();
        snapshotFetchKey();
        cancelRequests();

        // Series are rebuilt from scratch for each fetch; the sorted cache is cleared with them.
        getUsageSeriesMap().clear();
        sortedUsageSeries = null;

        for (final IPlanConfig planConfig : getAllPlans()) {
            fetchUsageFor(planConfig);
        }

        // Covers the case where no request was sent, for example when every plan is shared, so the
        // totals are still recalculated.
        refreshSeriesIfReady();
    }

    /**
     * Recalculate totals and units once all series have returned.
     */
    protected void onAllSeriesReturned() {
        // Recomputes totals, chooses a unit from the largest single series, and, outside
        // single-series mode, leaves only the first sorted series visible unless exactly one is
        // already visible.
        final IUsageSeries topSeries;

        // Reset the sorted series list
        sortedUsageSeries = null;

        // Calculate totals
        long maxUsage = 0;
        // Totals are reset first because this runs after every completed fetch.
        totalUsage = 0;

        for (final IUsageSeries usageSeries : getUsageSeriesMap().values()) {
            final long seriesUsage = usageSeries.getTotal(usageFilter);
            totalUsage += seriesUsage;
            // The largest series total, not the grand total, decides the unit.
            maxUsage = Math.max(maxUsage, seriesUsage);
        }

        // Determine the best units
        usageUnit = BinaryUnit.unitFor(maxUsage);

        // Determine single series mode
        if (!(singleSeriesMode || (onQuestionReady() == 1)) && !getSeriesList().isEmpty()) {
            // The first series in legend order stays visible and all others are hidden.
            topSeries = getSeriesList().get(0);
            setOnlySeriesVisible(topSeries);
        }

        // find out if were suppressing google services
        googleServicesSuppressed = isGoogleServicesSuppressed();
    }

    /**
     * Called on a time change: the period is recomputed around its current end, and screens with a
     * date header also restart loading.
     */
    final void onPeriodChanged() {
        anchorBeforeEnd();
        if (hasDateHeader) {
            setActiveState(true);
        }
    }

    /**
     * Reset the cached plans and dates.
     */
    protected void resetPeriodCache() {
        // The plan list and picker are only touched once the interval menu is ready; the date
        // caches below are cleared in every case.
        if (intervalMenuReady) {
            PlanConfig currentPlanConfig = null;
            if (planList != null) {
                // The aligned plan is captured before the list is dropped, because the rebuilt
                // list is needed to check whether it still exists.
                currentPlanConfig = getAlignedPlan();
                planList = null;
            }

            if (currentPlanConfig != null) {
                // contains uses equals on the freshly fetched plans; a plan that is gone, or no
                // longer passes setPlanConfig, is unaligned and the picker selection cleared.
                if (!getPlanList().contains(currentPlanConfig)) {
                    setAlignedPlan(null);
                    getPlanPickerView().clearCustomIndex();
                }

                // The period is recomputed around the saved orientation date, or now when none is
                // saved, so it matches the new plan state.
                restoreOrientationPeriod();
            }

            getPlanPickerView().rebuildMenu();
        }

        // Cleared so the next period calculation queries the engine and recomputes the interval
        // end.
        earliestUsageDate = null;
        intervalEndDate = null;
    }

    // Preference handling --------------------------------------------------------------------------

    private String getPreference(final String name, final String defaultValue) {
        // Every key is prefixed with the class name and a space, for example a subclass named
        // PlanActivity reads "<package>.PlanActivity Time Scale".
        return syncFetchPreference(getClass().getName() + " " + name, defaultValue);
    }

    private void setPreference(final String key, final String value) {
        syncUpdatePreference(getClass().getName() + " " + key, value);
    }

    int getIntPreference(final String key, final int defaultValue) {
        // Integer.parseInt throws NumberFormatException if the stored value is not a whole number.
        return Integer.parseInt(getPreference(key, String.valueOf(defaultValue)));
    }

    void setIntPreference(final String key, final int value) {
        setPreference(key, String.valueOf(value));
    }

    final boolean getBooleanPreference(final String key, final boolean defaultValue) {
        // Boolean.parseBoolean returns false for anything other than "true", ignoring case.
        return Boolean.parseBoolean(getPreference(key, String.valueOf(defaultValue)));
    }

    final void setBooleanPreference(final String key, final boolean value) {
        setPreference(key, String.valueOf(value));
    }

    /**
     * Reads the key exactly as given, defaulting to true.
     */
    final boolean getBooleanPreferenceDefaultTrue(final String key) {
        // Unlike getBooleanPreference, the key is not scoped to the activity class
        return Boolean.parseBoolean(syncFetchPreference(key, "true"));
    }

    /**
     * Runs once the engine is reachable: first consent and analytics setup, then the stored plan
     * and interval type are restored, then the period is set and loading starts, then the legend,
     * observers, referrer and alerts are handled.
     */
    @Override
    protected void onEngineConnected() {
        initTbirdSdk();
        recordLastActivity();
        updatePlanNetworkState();
        logGuidAndLocale();

        // Get the stored plan ID
        int alignedPlanId = getIntPreference(ALIGNED_PLAN_ID_KEY, -1);
        boolean alignedPlanSet = false;

        // Restore the stored plan
        setAlignedPlan(null);

        // The first plan in the filtered list with the stored id is aligned.
        for (final PlanConfig planConfig : getPlanList()) {
            if (planConfig.getId() == alignedPlanId) {
                setAlignedPlan(planConfig);
                alignedPlanSet = true;
                break;
            }
        }

        // A stored id that matches no selectable plan means the plan is gone, so the screen falls
        // back to the plain daily interval.
        if (alignedPlanId != -1 && alignedPlanSet == false) {
            // The plan has been deleted
            setIntervalType(IntervalTypeEnum.Daily);
            setAlignedPlan(null);
        }
        else {
            // No plan stored or the plan still exists
            setIntervalType(IntervalTypeEnum.valueOf(getPreference(INTERVAL_TYPE_KEY, IntervalTypeEnum.Daily.toString())));
        }

        // Validate current period
        if (hasDateHeader) {
            // Screens with a date header start loading through refreshDateHeader inside
            // setPlanDate; others start it directly.
            restoreOrientationPeriod();
        }
        else {
            refreshUsage();
        }

        // Finally, initialise the legend
        ensureLegendFragment();
        // Paired with unregisterObservers in onPause; Observable ignores an observer that is
        // already registered, so repeated connections add no duplicates.
        registerObservers();
        updateReferrerInfo();

        // When alerts are not fetched, the alert flag is set at once so the survey check can still
        // be satisfied.
        if (shouldFetchAlerts()) {
            asyncFetchAllTriggeredAlerts();
            asyncFetchAllSharedPlanTriggeredAlerts();
        }
        else {
            // This is the same flag that onFetchedAllTriggeredAlerts sets after the alert fetch.
            setDialogFlag(4, true);
        }

        syncWidgetsIfNeeded();
    }

    /**
     * Sends each retention cohort event that has become due since the last send, and stops
     * checking once the longest cohort has been sent.
     */
    private void recordRetentionEvents() {
        if (!AnalyticsUtil.isInitialized()) {
            AnalyticsUtil.initialize(getApplication(), guid);
        }

        // Stores the largest cohort day count already sent; 0 when none was sent.
        int latestRetentionEvent = Integer.parseInt(syncFetchPreference("latest_retention_event", "0"));
        long tosAcceptedTimestamp = syncGetTosAcceptedTimestamp();
        // Skipped when the terms were never accepted, which is signalled by a timestamp of 0.
        if (latestRetentionEvent < AnalyticsUtil.UserRetentionCohort.longestCohort.getDays() && tosAcceptedTimestamp > 0) {
            final long nowTimestamp = System.currentTimeMillis();
            long previouslySentTimestamp = Long.parseLong(syncFetchPreference("last_retention_event_sent_timestamp", "0"));
            List<AnalyticsUtil.UserRetentionCohort> retentionCohorts = AnalyticsUtil.getEligibleCohorts(tosAcceptedTimestamp, previouslySentTimestamp, nowTimestamp);
            for (AnalyticsUtil.UserRetentionCohort cohort : retentionCohorts) {
                AnalyticsUtil.trackEvent(this, cohort.name(), cohort.name());
                // The largest day count among the cohorts sent is kept, so an older cohort never
                // lowers the stored value.
                latestRetentionEvent = Math.max(latestRetentionEvent, cohort.getDays());
            }

            // Both values are written only when at least one event was sent.
            if (!retentionCohorts.isEmpty()) {
                // Don't write to provider more than necessary.
                syncUpdatePreference("last_retention_event_sent_timestamp", String.valueOf(nowTimestamp));
                syncUpdatePreference("latest_retention_event", String.valueOf(latestRetentionEvent));
            }
        }
    }

    /**
     * Below 100 the migration dialog is shown once and its progress updated; at 100 or more the
     * dialog is dismissed and the connection rechecked.
     */
    @Override
    public void onDatabaseMigrationProgress(int percentComplete) throws RemoteException {
        Logger.format("onDatabaseMigrationProgress(%d)", percentComplete);
        if (percentComplete < 100) {
            /* Engine is migrating. Show Dialog. Also update the percentage of migration completed */
            showDialogIfAbsent(DialogType.DatabaseMigrationProgressDialog);
            // After dialog is created, we know that "current" dialog will be DatabaseMigrationProgressDialog.
            BaseDialog currentDialog = getCurrentDialog();
            // The progress is set only once the dialog's underlying Dialog exists.
            if ((currentDialog instanceof DatabaseMigrationProgressDialog) && currentDialog.getDialog() != null) {
                ((DatabaseMigrationProgressDialog)currentDialog).setProgress(percentComplete);
            }
        }
        else {
            /* Engine migration completed. Dismiss Dialog if shown and check the engine connection. */
            dismissDialogsOfType(DialogType.DatabaseMigrationProgressDialog);
            // Connection is rechecked only after migration ends.
            checkIsConnectedToEngine();
        }
    }

    /**
     * Refetches both normal and shared-plan alerts when the engine reports new ones, unless async
     * work is paused or the screen does not fetch alerts.
     */
    @Override
    public void onAlertsTriggered() throws RemoteException {
        if (!isAsyncPaused() && shouldFetchAlerts()) {
            asyncFetchAllTriggeredAlerts();
            asyncFetchAllSharedPlanTriggeredAlerts();
        }
    }

    /**
     * Drops cached rollover data when the engine reports a configuration change.
     */
    @Override
    public void onConfigurationChanged() throws RemoteException {
        DataRolloverUtil.clearCache();
    }

    /**
     * Only logs the new usage-access, phone-state and coarse-location states.
     */
    @Override
    public void onAppOpsModeChanged(AppPermissionStates appOps) throws RemoteException {
        Logger.format("<--> onAppOpsModeChanged(%s, %s, %s)", appOps.getPermissionState(AppPermission.UsageAccess).name(), appOps.getPermissionState(AppPermission.ReadPhoneState).name(),
                       appOps.getPermissionState(AppPermission.CoarseLocation).name());
    }

    @Override
    public void onSharedPlanGroupDetailsUpdated(ServerResponseCodeEnum serverResponseCode) throws RemoteException {
        // The removal dialog is shown only for a successful response that reports the shared plan
        // as no longer active.
        if (serverResponseCode == ServerResponseCodeEnum.Ok) {
            if (!syncGetIsSharedPlanActive()) {
                showDialog(DialogType.SharedPlanNoLongerInGroupDialog);
                maybeShowOnboardingSurvey();
            }
        }
    }

    /**
     * Refreshes usage on engine updates; subclasses can block this by overriding onComplete.
     */
    @Override
    public void onUsageUpdated() throws RemoteException {
        if (onComplete()) {
            refreshUsage();
        }
    }

    @Override
    protected void onSharedPlanSuccess(SharedPlanResponse taskResult) {
        // Only the shared-plan alert fetch is handled; just its first alert is shown, and only
        // while not paused.
        if (taskResult.getRequestType() == SharedPlanRequestTypeEnum.FetchAllSharedPlanTriggeredAlerts) {
            final List<SharedPlanTriggeredAlert> triggeredAlerts = taskResult.getTriggeredAlerts();
            if (!isAsyncPaused() && triggeredAlerts.size() > 0) {
                enqueueDialog(AlarmDialog.newInstance(triggeredAlerts.get(0)), false);
            }
        }
    }

    /**
     * Default hooks: usage updates always refresh, every interval is supported, no empty state is
     * shown and alerts are fetched.
     */
    protected boolean onComplete() {
        return true;
    }

    @Override
    public boolean isIntervalSupported(IntervalTypeEnum intervalType) {
        return true;
    }

    protected boolean shouldShowEmptyState() {
        return false;
    }

    @Override
    public void syncCancelAcceptTosNotification() {
        // no-op
    }

    @Override
    public void syncDiscardSharedPlan(SharedPlanPlanConfig sharedPlanConfig) {
        // no-op
    }

    @Override
    protected void onSharedPlanFailure(SharedPlanResponse taskResult) {
        // no-op

    }

    protected boolean shouldFetchAlerts() {
        return true;
    }

    @Override
    public void onDatabaseAvailable() throws RemoteException {
        // no-op
    }

    @Override
    public void onEngineStateChanged(boolean state) throws RemoteException {
        // no-op
    }

    @Override
    public void onLocationSettingsChanged(boolean isLocationEnabled) throws RemoteException {
        // no-op
    }

    /**
     * Orders series by their legend index, which depends on plan mode and on whether the plan is
     * shared.
     */
    private final class UsageSeriesComparator implements Comparator<IUsageSeries> {
        @Override
        public final int compare(final IUsageSeries seriesA, final IUsageSeries seriesB) {
            final int comparison1;
            final int comparison2;

            // Order by legend order
            comparison1 = PlanModeHelper.getLegendIndex(seriesA.getPlanMode(), seriesA.getPlanConfig().getIsShared());
            comparison2 = PlanModeHelper.getLegendIndex(seriesB.getPlanMode(), seriesB.getPlanConfig().getIsShared());

            // Equal indexes compare as 0; Collections.sort is stable, so such series keep the
            // order of the map's values.
            return (comparison1 < comparison2) ? -1 : ((comparison1 > comparison2) ? 1 : 0);
        }
    }

    /**
     * Locale changes are observed with a handler that does nothing; time changes re-anchor the
     * period and the remaining signal resets the cached plans and dates.
     */
    private final void registerObservers() {
        SystemEvents.localeChanged.addObserver(dataChangeObserver);
        SystemEvents.timeChanged.addObserver(resumeObserver);
        SystemEvents.spareSignal.addObserver(periodResetObserver);
    }

    private final void unregisterObservers() {
        SystemEvents.localeChanged.deleteObserver(dataChangeObserver);
        SystemEvents.timeChanged.deleteObserver(resumeObserver);
        SystemEvents.spareSignal.deleteObserver(periodResetObserver);
    }

    /**
     * Passes a stored install referrer to the engine once, then overwrites it with a marker value
     * so later connections skip it.
     */
    private void updateReferrerInfo() {
        SharedPreferences sharedPreferences = getSharedPreferences("mdm_preferences", Context.MODE_PRIVATE);
        String referrer = sharedPreferences.getString("install_referrer", null);
        if (referrer != null && !referrer.equals("mdm_passed_to_engine")) {
            Logger.format("<--> updateReferrerInstallInformationIfRequired(%s)", referrer);
            syncUpdatePreference("referrer_install", referrer);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("install_referrer", "mdm_passed_to_engine");
            editor.apply();
        }
    }

    /**
     * Marks the alert from the dialog arguments as handled through the shared or normal update
     * call, chosen by the alert's plan, then either opens an alarms screen or refetches alerts so
     * the next one can be shown.
     */
    private void navigate(final Bundle arguments, final boolean showAlarmScreen) {
        ITriggeredAlert triggeredAlert = arguments.getParcelable("BundledTriggerAlert");

        if (triggeredAlert.getAlertRule().getPlanConfig().getIsShared()) {
            syncUpdateSharedPlanTriggeredAlert((SharedPlanTriggeredAlert)triggeredAlert);
        }
        else {
            syncUpdateTriggeredAlert((TriggeredAlert)triggeredAlert);
        }

        if (showAlarmScreen) {
            // Automatic rules open the alarms-only screen; other rules open the alarms screen for
            // the alert plan's mode and shared flag.
            if (PlanRule.isAutomaticRule(triggeredAlert.getAlertRule().getRuleName())) {
                launchAlarmsOnly();
            }
            else {
                IPlanConfig planConfig = triggeredAlert.getAlertRule().getPlanConfig();
                launchAlarms(planConfig.getPlanModeType(), planConfig.getIsShared());
            }
        }
        else {
            asyncFetchAllTriggeredAlerts();
            asyncFetchAllSharedPlanTriggeredAlerts();
        }

    }

    protected final void launchAlarms(final PlanModeTypeEnum planMode, boolean isShared) {
        Intent startIntent = new Intent(this, AlarmsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("PlanType", planMode);
        bundle.putBoolean("Shared", isShared);
        startIntent.putExtras(bundle);
        startActivity(startIntent);
    }

    private void launchAlarmsOnly() {
        Intent startIntent = new Intent(this, AlarmsOnlyActivity.class);
        startActivity(startIntent);
    }

    private void launchPlanActivity() {
        Intent startIntent = new Intent(this, PlanActivity.class);
        startActivity(startIntent);
    }

    /**
     * Maps the onboarding choice to a setup type: 2 for roaming, 3 for shared, and 1 for any other
     * choice.
     */
    protected final void launchSetPlan(WelcomeActivity.PlanChoice choice) {
        int intentSetupType;
        if (choice == WelcomeActivity.PlanChoice.SetRoamingPlan) {
            intentSetupType = 2;
        }
        else if (choice == WelcomeActivity.PlanChoice.SetSharedPlan) {
            intentSetupType = 3;
        }
        else {
            intentSetupType = 1;
        }

        Intent startIntent = new Intent(this, SetPlanActivity.class);
        Bundle bundle = new Bundle();
        startIntent.putExtra("intent.setup.type", intentSetupType);
        startIntent.putExtra("extra.from.onboarding", true);
        startIntent.putExtras(bundle);
        startActivity(startIntent);
    }

    /**
     * @return True if the current active network info is of type TYPE_MOBILE and this connection is in a roaming state
     */
    protected final boolean isOnRoamingNetwork() {
        // Only an active mobile network can count as roaming; no connectivity service or no active
        // network gives false.
        final ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if ((networkInfo != null) && (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)) {
                return networkInfo.isRoaming();
            }
        }
        return false;
    }

    /**
     * Anchor date kept across an orientation change; loaded in onCreate and cleared in onPause.
     */
    protected Date orientationStartDate;

    /**
     * Saves the start of the displayed period so the next onCreate can restore it. Does nothing
     * when the period was never computed.
     */
    @SuppressLint("CommitPrefEdits")
    protected final void storeOrientationStartDate() {
        if (startDate != null) {
            orientationStartDate = getStartDate();
            // The formatted date is used only in the log line.
            SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
            Logger.format("<--> %s::storeOrientationStartDate(%s)", getClass().getName(), fmt.format(getStartDate()));
            final SharedPreferences.Editor sharedPreferencesEditor = getSharedPreferences("mdm_preferences", Context.MODE_PRIVATE).edit();
            sharedPreferencesEditor.putLong(ORIENTATION_CHANGE_START_DATE, orientationStartDate.getTime());
            // commit writes synchronously, so the value is stored before the activity is
            // recreated.
            sharedPreferencesEditor.commit();
        }
    }

    @SuppressLint("CommitPrefEdits")
    private void clearOrientationStartDate() {
        orientationStartDate = null;
        final SharedPreferences.Editor sharedPreferencesEditor = getSharedPreferences("mdm_preferences", Context.MODE_PRIVATE).edit();
        sharedPreferencesEditor.remove(ORIENTATION_CHANGE_START_DATE);
        sharedPreferencesEditor.commit();
    }

    /**
     * The contains check keeps a missing value as null instead of turning the default 0 into a
     * date.
     */
    private Date loadOrientationStartDate() {
        final SharedPreferences preferences = getSharedPreferences("mdm_preferences", Context.MODE_PRIVATE);

        return preferences.contains(ORIENTATION_CHANGE_START_DATE) ? new Date(preferences.getLong(ORIENTATION_CHANGE_START_DATE, 0)) : null;
    }

    /**
     * May show the rate-the-app dialog. The check runs only with a sync service, when exactly one
     * activity is open and the install source is the store or a side-load.
     */
    private void maybeRateApp() {
        final long currentDate = System.currentTimeMillis();
        final ISyncService service = getSyncService();

        final String packageName = context.getPackageName();

        if ((service != null) && (MyDataManagerApplication.getOpenActivityCount() == 1)) {
            final InstallSource installSource = CommonUtils.getInstallerSource(context, packageName);
            if ((installSource == InstallSource.PLAY_STORE) || (installSource == InstallSource.SIDE_LOADED)) {
                final int rateAppUserPreference = Integer.parseInt(syncFetchPreference("rate_app_user_preference", String.valueOf(InvitationConstants.InvitationResponse.UNKNOWN.ordinal())));
                // A stored never, ok or don't-enjoy response stops all further prompts.
                if ((rateAppUserPreference == InvitationConstants.InvitationResponse.NEVER.ordinal()) || (rateAppUserPreference == InvitationConstants.InvitationResponse.OK.ordinal())
                        || (rateAppUserPreference == InvitationConstants.InvitationResponse.DONTENJOYAPP.ordinal())) {
                    // RateTheApp disabled for these preferences.
                    return;
                }

                final long epochTime = Long.parseLong(syncFetchPreference("rate_app_epoch_time", "0"));
                final long testIntervalInMs = currentDate - epochTime;

                // A missing start time, or one in the future, is reset to now, which restarts the
                // wait.
                if ((epochTime == 0) || (epochTime > currentDate)) {
                    // Epoch time is not initialized or is out of bounds for
                    // some reason. Initialize it to current time.
                    syncUpdatePreference("rate_app_epoch_time", String.valueOf(currentDate));
                }
                else if (testIntervalInMs > 604800000L) {
                    // Query usage events in last 4 weeks and check for 4 app
                    // opens.
                    int numOfOpens = 0;
                    // 2419200000 ms is 28 days, the four-week window in which at least 4 opens are
                    // needed.
                    long startTimeInMs = currentDate - 2419200000L;
                    long endTimeInMs = currentDate;

                    try {
                        numOfOpens = AppOpenTracker.getInstance().countOpensBetween(startTimeInMs, endTimeInMs);

                        if (numOfOpens >= 4) {
                            // Rate the app
                            showDialog(DialogType.RateTheAppDialog);
                        }
                    }
                    catch (NullPointerException e) {
                        // A null pointer from the open tracker is logged and no dialog is shown.
                        Logger.logFault(TAG, "Caught an Exception: " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Queues the onboarding survey once the user has finished onboarding and more than a minute
     * has passed since this check first ran, provided the survey was never presented and no dialog
     * is queued.
     */
    private void showOnboardingSurveyIfDue() {
        final boolean isSurveyPresented = Boolean.valueOf(syncFetchPreference("on_boarding_survey_presented", "false"));
        final String mdmVersionAccepted = syncFetchPreference("terms_of_use_accepted", "0");
        final boolean isLimitedOnboarding = !"1".equals(syncFetchPreference("ONBOARDING_COMPLETE", "0"));
        final boolean isDialogQueued = hasQueuedDialogs();

        // An empty or unsupported accepted terms version, a presented survey, a queued dialog or
        // incomplete onboarding all end the check.
        if (isSurveyPresented || isDialogQueued || mdmVersionAccepted.isEmpty() || !AppVersionUtils.isVersionSupported(mdmVersionAccepted) || isLimitedOnboarding) {
            return;
        }

        final long currentDate = System.currentTimeMillis();
        final long epochTime = Long.parseLong(syncFetchPreference("on_boarding_survey_epoch_time", "0"));
        final long timeFromEpoch = currentDate - epochTime;

        // The first run only records the start time; a later run after more than a minute may
        // queue the survey.
        if ((epochTime == 0) || (epochTime > currentDate)) {
            // If epoch time not initialized.
            syncUpdatePreference("on_boarding_survey_epoch_time", String.valueOf(currentDate));
        }
        else if (timeFromEpoch > DateUtils.MILLISECONDS_IN_MINUTE) {
            final RemoteConfig remoteConfig = RemoteConfigManager.getCachedRemoteConfig();
            // Requires both a survey in the remote configuration and data consent.
            if (remoteConfig.hasExistingUserSurvey() && hasDataConsent()) {
                final int autoTriggerSurveyID = remoteConfig.getOnboardingQuestionnaireExistingUserSurveyID();
                // The survey id is stored before the dialog is queued, so the survey screen can
                // read it.
                prefsEditor.putInt("OnboardingQuestionnaireSurveyID", autoTriggerSurveyID).commit();
                logLeanplumEvent(LeanplumEventsEnum.EVENT_ON_BOARDING_SURVEY_NOTIFY);
                queueDialog(SurveyDialog.newInstance(getString(R.string.AutoTriggeredNotification_Title_Survey), getString(R.string.Survey_StartPage_Text)));
            }
        }
    }

    /**
     * Opens the consent screen in a fresh task when remote configuration has started and the
     * consent record reports isValid. If the configuration has not started yet, a one-time
     * listener repeats this check later and removes itself, and false is returned in the meantime.
     */
    private boolean checkConsentRedirect() {
        if (!(this instanceof ConsentActivity) && !(this instanceof WebViewActivity)) {
            if (RemoteConfigManager.isStarted()) {
                if (consentHelper.isValid()) {
                    Intent consentIntent = new Intent(this, ConsentActivity.class);
                    // Clearing the task means back cannot return to this screen.
                    consentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    consentIntent.putExtra("is.new.user", !consentHelper.hasConsent(this));
                    startActivity(consentIntent);
                    return true;
                }
            }
            else {
                RemoteConfigManager.addListener(new CallbackRegistry.Listener() {
                	@Override
                	public final void onUpdate() {
                		// The result of the delayed check is ignored, so the rate-app check
                		// skipped in initTbirdSdk is not repeated.
                		checkConsentRedirect();
                		RemoteConfigManager.removeListener(this);
                	}
                });
            }
        }
        return false;
    }

    /**
     * Both consent checks read dataConsentState, which initTbirdSdk sets; before that they receive
     * null.
     */
    final boolean hasDataConsent() {
        return DataConsentHelper.isIntelligenceAllowed(dataConsentState);
    }

    final boolean hasAppConsent() {
        return DataConsentHelper.isAppAllowed(dataConsentState);
    }

    /**
     * Forces a widget update once, then sets the flag so later connections skip it until it is
     * cleared.
     */
    private void syncWidgetsIfNeeded() {
        if (!isLastActivityChanged()) {
            syncForceUpdateWidgets();
            setLastActivityChanged(true);
        }
    }

    private void markRoamingWarningShown() {
        SharedPreferences sharedPrefs = getSharedPreferences("mdm_preferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean("display_roaming_warning", true);
        editor.apply();
    }

    /**
     * Enabling alerts also stops widgets from ignoring usage, and disabling does the reverse; the
     * widgets are then updated at once.
     */
    final public void setAlertsEnabled(boolean enabled) {
        syncEnableOrDisableAlerts(enabled);
        syncToggleIgnoreUsageInWidgets(!enabled);
        syncForceUpdateWidgets();
    }

    /**
     * Creates the legend only when one is pending and none exists, with its initial visibility
     * taken from legendVisible.
     */
    private void ensureLegendFragment() {
        if ((legendFragment == null) && legendPending) {
            setLegendFragment(LegendSelectorFragment.newInstance(legendVisible));
        }
    }

    /**
     * Saves the class name of this screen as the last activity, except that the plan screen
     * removes the entry when a shared plan is active or any non-Wifi plan is configured.
     */
    @SuppressLint("CommitPrefEdits")
    final protected void recordLastActivity() {
        final SharedPreferences.Editor editor = getSharedPreferences("mdm_preferences", Context.MODE_PRIVATE).edit();

        if (this instanceof PlanActivity) {
            boolean hasActivePlan = syncGetIsSharedPlanActive();

            // Every plan is checked; one configured non-Wifi plan is enough.
            for (PlanConfig planConfig : syncFetchAllPlans()) {
                if (planConfig.getIsConfigured() && (planConfig.getPlanModeType() != PlanModeTypeEnum.Wifi)) {
                    hasActivePlan = true;
                }
            }

            if (hasActivePlan) {
                // A plan screen with an active or configured non-Wifi plan removes the
                // last-activity entry.
                editor.remove("last_activity").apply();
                return;
            }
        }

        editor.putString("last_activity", this.getClass().getName());
        editor.apply();
    }

    /**
     * Screens that lock the back key call setBackAllowed(false); others keep the default true.
     */
    private boolean backAllowed = true;

    /**
     * Screens that must not be left with the back key return false.
     */
    protected boolean allowsBack() {
        return backAllowed;
    }

    protected final void setBackAllowed(boolean allowed) {
        backAllowed = allowed;
    }

    /**
     * When back is not allowed the press is swallowed.
     */
    @Override
    public void onBackPressed() {
        if (allowsBack()) {
            super.onBackPressed();
        }
    }

    /**
     * Any stored theme index other than 0 is reset to 0 and the user is told with a dialog.
     */
    private void resetDarkThemeIfNeeded() {
        SharedPreferences sharedPreferences = getSharedPreferences("mdm_preferences", Context.MODE_PRIVATE);
        int appThemeSelected = sharedPreferences.getInt("ThemeIndex", 0);
        if (appThemeSelected != 0) {
            // Reset to the default theme
            sharedPreferences.edit().putInt("ThemeIndex", 0).apply();
            queueDialog(SimpleHeaderDialog.newInstance(getString(R.string.DarkTheme_Removed_Title), getString(R.string.DarkTheme_Removed_Body)));
        }
    }

    /**
     * Sets the guid and locale on the crash reporter; the static flag is set only once a guid
     * other than "-1" has been recorded, so a "-1" guid is reported again on the next connection.
     */
    private void logGuidAndLocale() {
        if (!guidLogged) {
            String guid = this.guid;
            CrashReporter.setCustomValue("guid", guid);
            CrashReporter.setCustomValue("Locale", Locale.getDefault().toString());
            if (!"-1".equals(guid)) {
                guidLogged = true;
            }
        }
    }

    /**
     * Fills the consent state, version code, guid and consent record only when each is still
     * unset, so later connections reuse them, then records consent and retention events and
     * decides between the consent redirect and the rate-app check.
     */
    private void initTbirdSdk() {
        if (this.dataConsentState == null) {
            this.dataConsentState = TweetyBird.getDataConsent(this);
        }

        if (this.versionCode == -1) {
            try {
                // A value that cannot be parsed as an integer leaves the field at -1, so the parse
                // is retried on the next connection.
                this.versionCode = Integer.valueOf(TweetyBird.getDeviceId(this));
            }
            catch (NumberFormatException err) {
            }
        }

        if (this.guid == null || this.guid.isEmpty()) {
            this.guid = TweetyBird.getGuid(this);
        }

        if (consentHelper == null) {
            // The consent record is built from the consent state, the version code and the stored
            // last version name, falling back to the current version name.
            consentHelper = new ConsentRecord(dataConsentState, versionCode, syncFetchPreference("last_mdmversion", AppVersionUtils.getVersionName(this)));
        }

        trackEvent(consentHelper.hasConsent(this), versionCode, hasAppConsent(), hasDataConsent(), this.guid);

        // Retention events need the guid loaded above to initialise analytics.
        recordRetentionEvents();
        // The rate-app check is skipped when the consent screen is being opened.
        if (!checkConsentRedirect() ) {
        	maybeRateApp();
        }
    }

    private void initSupportDesk() {
        if (!"https://support.example".isEmpty()) {
            ZendeskInitializer.initZendesk(getBaseContext());
        }
    }
}
