/*
 * Drawer screen that shows the mobile and roaming plans in a MyPlansFragment and keeps their usage
 * totals current. Once the engine connects it attaches the fragment a single time. getAllPlans and
 * fetchUsageFor are the overridden hooks that load the two plans and send usage requests, each
 * tracked by a guid in pendingRequests. Replies arrive through onFetchedTotalUsage, or through
 * onSharedPlanSuccess for shared-plan devices, and both go into handleUsageResponse.
 * onAllSeriesReturned then recomputes the totals and device count, refreshes the fragment, and for
 * a configured shared plan either shows the roaming warning or syncs. The pinRequestActive flag
 * locks the drawer and home navigation.
 */
package com.velnovel.android.mdm.client.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.data.OnBoardingSeries;
import com.velnovel.android.mdm.client.common.dialog.BaseDialog;
import com.velnovel.android.mdm.client.common.dialog.DialogType;
import com.velnovel.android.mdm.client.common.dialog.SharedPlanWarningDialog;
import com.velnovel.android.mdm.client.common.dialog.SimpleDialog;
import com.velnovel.android.mdm.client.common.fragments.MyPlansFragment;
import com.velnovel.android.mdm.client.common.interfaces.IPlanConfigHolder;
import com.velnovel.android.mdm.client.common.interfaces.IUsageSeries;
import com.velnovel.android.mdm.common.sdk.entities.AlertRule;
import com.velnovel.android.mdm.common.sdk.entities.AutomationTaskEnum;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanDevice;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanPinRequestTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanResponse;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageResponse;
import com.velnovel.android.mdm.common.sdk.entities.UsageResponseTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.ZeroRatedAppRule;
import com.velnovel.android.mdm.common.sdk.interfaces.IPlanConfig;
import com.velnovel.android.mdm.common.util.Logger;
import com.velnovel.android.mdm.common.util.PeriodBoundary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class PlanActivity extends DrawerActivity implements IPlanConfigHolder
{
    // Usage that is relevant to Mobile Plans
    private long                                        mobileUsage;

    // Usage that is relevant to Roaming Plans
    private long                                        roamingUsage;

    // Current active Mobile Plan
    private IPlanConfig                                 mobilePlan;

    // Current active Roaming Plan
    private IPlanConfig                                 roamingPlan;

    /**
     * Set to true only when the roaming warning is confirmed. While it is true, getSlots returns
     * false, so the warning stops blocking the shared-plan sync for the rest of this activity's
     * life.
     */
    private boolean                                     roamingWarningAccepted  = false;

    /**
     * Set when the roaming warning is answered either way. onAllSeriesReturned checks it so the
     * warning is not queued again after each reload.
     */
    private boolean                                     roamingWarningShown     = false;

    /**
     * Device count of the shared mobile plan, or 0 when the plan is not shared.
     * updateSharedDeviceCount recomputes it after every reload, and getPlanDay returns it.
     */
    private int                                         sharedDeviceCount;

    // Views
    private MyPlansFragment                             planFragment;

    /**
     * Set through setPlanSynced. While it is true, drawer swipe and the drawer indicator are off,
     * navigation clicks only close the fragment's popup, the home item returns false, and
     * automation may pick popup items.
     */
    private boolean                                     pinRequestActive;

    /**
     * Read once from the launch intent. It makes the first fragment auto-open and is reset to
     * false once that fragment is created.
     */
    private boolean                                     newPlanRequested;

    /**
     * Persisted flag that defaults to true. It is written as false the first time a plan fragment
     * is created, so auto-open happens once per install unless a new plan is requested.
     */
    private boolean                                     firstTimeAutoOpen;

    /**
     * Keeps attachPlanFragment to one call, so later engine reconnects do not replace the fragment
     * and lose its state.
     */
    private boolean                                     fragmentAttached;

    /**
     * Unshared plan waiting for the user to confirm clearing it. replacePlanConfig sets it, and
     * the confirm handler consumes it and resets it to null.
     */
    private IPlanConfig                                 pendingClearPlan;

    public PlanActivity()
    {
        super(R.string.Title_MyPlans, true, true, R.layout.phone_layout_empty, true);
    }

    /* --------------------------Activity Life Cycle Handling---------------------------------- */

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent newIntent = getIntent();

        if (newIntent != null)
        {
            // The extra is removed after reading, so later reads of getIntent in this activity do
            // not see the request again.
            newPlanRequested = newIntent.getBooleanExtra("intent.new.plan", false);
            // Remove the parameter
            newIntent.removeExtra("intent.new.plan");
        }
        firstTimeAutoOpen = preferences.getBoolean("first_time_auto_open_fab", true);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

    }

    @Override
    public void onBackPressed()
    {
        // Back first closes the fragment's menu. Navigation goes back only when there is no
        // fragment or no menu was open.
        if (planFragment == null || !planFragment.closeMenuIfOpen())
        {
            super.onBackPressed();
        }
    }

    @Override
    protected final void onNavigationClicked(boolean drawerOpen)
    {
        // During a pin request the navigation button only closes the popup and never toggles the
        // drawer.
        if (pinRequestActive && planFragment != null)
        {
            planFragment.closePopupMenu();
            return;
        }
        super.onNavigationClicked(drawerOpen);
    }

    @Override
    protected final void onEngineConnected()
    {
        // Auto disable sliding in case the pin request is active
        setDrawerSwipeEnabled(!pinRequestActive);

        super.onEngineConnected();

        // onEngineConnected can run more than once; the flag makes sure only the first call builds
        // the fragment.
        if (!fragmentAttached)
        {
            attachPlanFragment();
        }
    }

    @Override
    protected final void onAllSeriesReturned()
    {
        super.onAllSeriesReturned();
        // Totals and device count are updated before refreshAll, so the fragment reads fresh
        // values through getPlanLimit and getPlanDay.
        updatePlanUsage();

        updateSharedDeviceCount();

        setLoadingVisible(false);
        if (planFragment != null && planFragment.isAdded())
        {
            planFragment.refreshAll();
        }

        // Relies on getAllPlans having already set mobilePlan.
        if (mobilePlan.getIsShared() && mobilePlan.getIsConfigured())
        {
            // Warn about roaming before syncing the shared plan
            if (getSlots())
            {
                // The warning is shown only once, and only after the fragment exists, because the
                // answer is forwarded to planFragment.handlePendingAction.
                if (!roamingWarningShown && planFragment != null)
                {
                    showDialogIfAbsent(DialogType.MyPlansRoamingWarningDialog);
                }
            }
            else
            {
                // The phone is not roaming-only, or the warning was already accepted, so the
                // shared plan is synced right away.
                asyncSendGenericSyncRequest();
            }
        }
        // Clearing activeState lets the next getAllPlans reuse the cached plans instead of
        // fetching them again.
        setActiveState(false);
    }

    @Override
    protected final List<IPlanConfig> getAllPlans()
    {
        List<IPlanConfig> planList = new ArrayList<IPlanConfig>();

        // Plans are fetched from the engine only when nothing is cached yet or activeState asks
        // for a refresh.
        final boolean planNeedsRefresh = mobilePlan == null || activeState;

        if (planNeedsRefresh)
        {
            final boolean sharedActive = syncGetIsSharedPlanActive();
            // Takes the first mobile plan from the list, so at least one must exist. It is fetched
            // even when the shared plan ends up being used.
            final IPlanConfig firstPlan = syncFetchPlanByType(PlanModeTypeEnum.Mobile).get(0);
            mobilePlan = sharedActive ? fetchSharedPlanConfig() : firstPlan;
        }

        final boolean roamingNeedsRefresh = roamingPlan == null || activeState;

        if (roamingNeedsRefresh)
        {
            roamingPlan = syncFetchPlanByType(PlanModeTypeEnum.Roaming).get(0);
        }

        // The list is always mobile first, then roaming.
        planList.add(mobilePlan);
        planList.add(roamingPlan);


        return planList;
    }

    @Override
    protected final void fetchUsageFor(IPlanConfig plan)
    {
        // Both kinds of plan use fetchUsageForPlan, which itself splits shared plans into one
        // request per device.
        if (!plan.getIsShared())
        {
            fetchUsageForPlan(plan);
        }
        else
        {
            fetchUsageForPlan(plan);
        }
    }

    @Override
    protected final void handleUsageResponse(IPlanConfig planConfig, UsageResponse usageResponse)
    {
        final String requestGuid = usageResponse.getGuid();
        final IUsageSeries usageSeries = getOrCreateSeries(planConfig, usageResponse.getUsageCategory());

        // The cast holds because createUsageSeries only builds OnBoardingSeries.
        final OnBoardingSeries series = (OnBoardingSeries) usageSeries;

        // For a shared plan with several devices, each device reply adds into the same series. For
        // example, replies of 300 and 200 give a total of 500.
        series.addTotalUsage(usageFilter, usageResponse.getTotalUsage());

        // Remove the request
        pendingRequests.remove(requestGuid);

        // The guid is removed before this call, so pendingRequests already counts this reply as
        // done.
        refreshSeriesIfReady();
    }

    @Override
    public void onFetchedTotalUsage(UsageResponse usageResponse)
    {
        final String requestGuid = usageResponse.getGuid();
        // Replies whose guid is no longer tracked are stale and are dropped without touching any
        // series.
        if (pendingRequests.containsKey(requestGuid) == false)
        {
            Logger.logFormat("Request [%s] no longer required", requestGuid);
            return;
        }

        final IPlanConfig planConfig = pendingRequests.get(usageResponse.getGuid());
        handleUsageResponse(planConfig, usageResponse);
    }

    /**
     * Each series is stamped with the current refreshTime. handleUsageResponse casts to
     * OnBoardingSeries, so this must keep returning that type.
     */
    @Override
    protected final IUsageSeries createUsageSeries(IPlanConfig plan)
    {
        // Create a series based on the plan
        return new OnBoardingSeries(plan, refreshTime);
    }

    private void attachPlanFragment()
    {
        final Fragment contentFragment = createPlanFragment();
        // The fragment replaces whatever occupies content_frame, and the flag is set right after
        // so onEngineConnected skips any later attach.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, contentFragment).commit();
        fragmentAttached = true;
    }

    private Fragment createPlanFragment()
    {
        Fragment contentFragment;
        // The fragment auto-opens when this is the first run or a new plan was requested by the
        // intent.
        planFragment = MyPlansFragment.newInstance(firstTimeAutoOpen || newPlanRequested, this);
        contentFragment = planFragment;
        // The request is consumed here, so a fragment built later will not auto-open for it.
        newPlanRequested = false;
        if (firstTimeAutoOpen == true)
        {
            // Uses commit rather than apply, so the flag is written before continuing.
            prefsEditor.putBoolean("first_time_auto_open_fab", false).commit();
        }
        return contentFragment;
    }

    private void updatePlanUsage()
    {
        // Update the usage of each plan from its series
        for (IUsageSeries series : getSeriesList())
        {
            switch (series.getPlanMode())
            {
                case Mobile:
                    // Total = plan adjustment + series total. For example, an adjustment of 100
                    // and a series total of 400 gives 500. If several series share a mode, the
                    // last one in the list wins.
                    mobileUsage = getPlanAdjustment(mobilePlan) + series.getTotal(usageFilter);
                    break;
                case Roaming:
                    roamingUsage = getPlanAdjustment(roamingPlan) + series.getTotal(usageFilter);
                    break;
                default:
                    Logger.logFormat("Unexpected plan mode type in list [%s]", series.getPlanMode().name());
            }
        }
    }

    private void updateSharedDeviceCount()
    {
        // Only a shared mobile plan asks the engine for its device list.
        if (mobilePlan.getIsShared())
        {
            List<SharedPlanDevice> deviceList = syncFetchAllSharedPlanDevices();
            sharedDeviceCount = deviceList.size();
        }
        else
        {
            sharedDeviceCount = 0;
        }
    }

    private SharedPlanPlanConfig fetchSharedPlanConfig()
    {
        // Checks syncGetIsSharedPlanActive again after loading. A config still marked configured
        // while the shared plan is inactive is marked unconfigured and saved back, so the UI sees
        // it as not set up.
        SharedPlanPlanConfig planConfig = syncFetchSharedPlanConfigForPlanModeType(PlanModeTypeEnum.Mobile);
        // If the shared plan is no longer active, mark it as not configured
        if (planConfig.getIsConfigured() && !syncGetIsSharedPlanActive())
        {
            planConfig.setIsConfigured(false);
            syncUpdateSharedPlanConfig(planConfig);
        }

        return planConfig;
    }

    private static long getPlanAdjustment(IPlanConfig plan)
    {
        // Passes null as the time to the plan's adjustment lookup.
        return plan.getPlanAdjustmentValueAtTime(null);
    }

    private void fetchUsageForPlan(IPlanConfig plan)
    {
        // Both dates come from clamping refreshTime to the boundaries of the plan's period, giving
        // the request window.
        final Date refreshedStartDate = plan.clampToPeriodBoundary(refreshTime, PeriodBoundary.StartBoundary);
        final Date refreshedEndDate = plan.clampToPeriodBoundary(refreshTime, PeriodBoundary.EndBoundary);

        if (plan.getIsShared())
        {
            final List<SharedPlanDevice> deviceList = syncFetchAllSharedPlanDevices();

            // A shared plan with exactly one device is swapped for the local plan of the same mode
            // and fetched as a simple plan.
            if (deviceList.size() == 1)
            {
                // A single device is handled like a simple plan
                plan = syncFetchPlanByType(plan.getPlanModeType()).get(0);
            }
            else
            {
                // With several devices, one request is sent per device, and every guid maps to the
                // shared plan so all replies land in one series. With zero devices no request is
                // sent at all.
                for (SharedPlanDevice planDevice : deviceList)
                {
                    // Push out a request for each device, and get ready to track the request
                    Logger.logFormat("Fetching usage for [%d] [%s]", planDevice.getId(), planDevice.getServerDeviceId());
                    final String requestGuid = asyncFetchUsageForSharedPlanDevice(planDevice, refreshedStartDate.getTime(), refreshedEndDate.getTime());
                    pendingRequests.put(requestGuid, plan);
                }

                // Returning here skips the local total request, because the device replies come
                // back through onSharedPlanSuccess.
                return;
            }
        }

        // At this point the plan is unshared or has been replaced by the local plan, so the cast
        // to PlanConfig holds.
        PlanConfig localPlan = (PlanConfig) plan;
        requestTotalUsage(refreshedStartDate.getTime(), refreshedEndDate.getTime(),  localPlan);
    }

    private void requestTotalUsage(long planStart, long planEnd, PlanConfig localPlan)
    {
        // Asks for data usage only, excluding zero-rated traffic, for this one plan.
        final String requestGuid = asyncFetchTotalUsage(planStart, planEnd, Arrays.asList(localPlan), UsageCategoryEnum.Data, UsageFilterEnum.NonZeroRatedOnly);
        pendingRequests.put(requestGuid, localPlan);
    }

    @Override
    public final void onDialogNegative(BaseDialog dialog)
    {
        switch (dialog.getDialogType())
        {
            // A declined warning counts as shown but not accepted. The fragment's pending action
            // is rejected, no sync is sent, and getSlots keeps returning true while roaming-only.
            case MyPlansRoamingWarningDialog:
                {
                    roamingWarningShown = true;
                    roamingWarningAccepted = false;
                    if (planFragment != null)
                    {
                        planFragment.handlePendingAction(false);
                    }
                }
                break;
            default:
                super.onDialogNegative(dialog);
        }

        // Every dialog is dismissed here, including those passed to the base class.
        dialog.dismiss();
    }

    @Override
    public final void onDialogConfirmed(BaseDialog dialog)
    {
        switch (dialog.getDialogType())
        {
            case AbandonSharePlan:
                // Leaves the shared group; the reply is handled in onSharedPlanSuccess under
                // SendGroupLeaveRequest.
                asyncSendGroupLeaveRequest(null);
                break;
            case ClearPlanConfirmationDialog:
                if (pendingClearPlan != null)
                {
                    syncResetPlan((PlanConfig) pendingClearPlan);
                    // Show loading while the plan is reset
                    setLoadingVisible(true);
                    // Cleared after the reset so a repeated confirm does nothing.
                    pendingClearPlan = null;
                }
                break;
            case MyPlansRoamingWarningDialog:
                // Accepting the warning makes getSlots return false from now on, and the forced
                // sync reloads the shared data.
                roamingWarningShown = true;
                roamingWarningAccepted = true;
                if (planFragment != null)
                {
                    planFragment.handlePendingAction(true);
                }

                // Force a sync request to reload the data
                asyncSendGenericSyncRequest();
                break;
            case SharedPlanWarningDialog:
                // Warnings accepted, so the new plan opens the same way setPlanConfig opens it
                // when there is nothing to warn about.
                planFragment.openNewPlan();
                break;
            default:
                super.onDialogConfirmed(dialog);
        }
    }

    @Override
    public final IPlanConfig getPlanConfigForMode(PlanModeTypeEnum planModeType)
    {
        // Returns the cached plans, which are null before getAllPlans has run. Any other mode logs
        // a fault and returns null.
        switch (planModeType)
        {
            case Mobile:
                return mobilePlan;
            case Roaming:
                return roamingPlan;
            default:
                Logger.logFault("PlanActivity", "Unexpected PlanConfig requested");
                return null;
        }
    }

    @Override
    public final long getPlanLimit(PlanModeTypeEnum type)
    {
        switch (type)
        {
            // Returns the usage totals worked out in updatePlanUsage; any other mode gives 0.
            case Roaming:
                return roamingUsage;
            case Mobile:
                return mobileUsage;
        }

        return 0;
    }

    @Override
    public final int getPlanDay()
    {
        return sharedDeviceCount;
    }

    @Override
    public final boolean isPlanLoaded()
    {
        // True only after getAllPlans has cached both plans.
        return mobilePlan != null && roamingPlan != null;
    }

    @Override
    public final void setNotificationsEnabled(boolean newOnState)
    {
        // Turning it on sends a pin reset request for this device's guid. Turning it off only
        // queues an informational dialog.
        if (newOnState)
        {
            asyncSendGroupPinUpdateRequest(getGuid(), SharedPlanPinRequestTypeEnum.reset);
        }
        else
        {
            SimpleDialog dialog = SimpleDialog.newInstance(getResources().getString(
                            R.string.OnBoarding_Shared_NotifyAdminForNewPin_Description));
            queueDialog(dialog);
        }
    }

    @Override
    public final void setPlanSynced(boolean pinRequestActive)
    {
        // Stores the pin-request flag and locks or unlocks both drawer swipe and the drawer
        // indicator to match.
        this.pinRequestActive = pinRequestActive;
        setDrawerSwipeEnabled(!this.pinRequestActive);
        drawerToggle.setDrawerIndicatorEnabled(!this.pinRequestActive);
    }

    @Override
    public final void replacePlanConfig(IPlanConfig plan)
    {
        // A shared plan is abandoned instead of cleared
        if (plan.getIsShared())
        {
            showDialog(DialogType.AbandonSharePlan);
        }
        else
        {
            // The plan is kept until the clear dialog is confirmed.
            pendingClearPlan = plan;
            showDialog(DialogType.ClearPlanConfirmationDialog);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the home item is passed to the base class, and only while no pin request is active.
        // Every other item returns false.
        if (item.getItemId() != android.R.id.home || pinRequestActive)
        {
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void setPlanConfig(PlanConfig planConfig)
    {
        boolean hasZeroRated = false;
        boolean hasAlert = false;

        List<ZeroRatedAppRule> zeroRatedRules = syncFetchZeroRatedAppRulesForPlanConfig(planConfig);
        // Any zero-rated app rule at all triggers the warning.
        if (zeroRatedRules != null && zeroRatedRules.size() != 0)
        {
            hasZeroRated = true;
        }

        List<AlertRule> alerts = syncFetchAlertRulesForPlan(planConfig);
        if (alerts != null && alerts.size() != 0)
        {
            for (AlertRule rule : alerts)
            {
                // Only an enabled daily alert counts. For example, one disabled daily alert and no
                // zero-rated rules opens the new plan directly.
                if (rule.getEnabled() && rule.getIntervalType() == IntervalTypeEnum.Daily)
                {
                    hasAlert = true;
                    break;
                }
            }
        }

        if (hasAlert || hasZeroRated)
        {
            enqueueDialog(SharedPlanWarningDialog.newInstance(hasZeroRated, hasAlert), false);
        }
        else
        {
            planFragment.openNewPlan();
        }
    }

    @Override
    public final boolean getSlots()
    {
        // True only when the phone is roaming-only and the roaming warning has not been accepted.
        return  !roamingWarningAccepted && syncIsPhoneInRoamingOnly();
    }

    @Override
    public final void clearPlans()
    {
        showDialogIfAbsent(DialogType.MyPlansRoamingWarningDialog);
    }

    @Override
    public final void reloadPlans()
    {
        // Stores the string "true" under this preference key through the engine.
        syncUpdatePreference("plan_config_to_shared_plan", "true");
    }

    @Override
    protected final void onSharedPlanFailure(SharedPlanResponse sharedPlanResponse)
    {
        new StringBuilder("Request failed... Type: ").append(sharedPlanResponse.getRequestType().name());

        super.onSharedPlanFailure(sharedPlanResponse);
    }

    @Override
    public final void onSharedPlanSuccess(SharedPlanResponse sharedPlanResponse)
    {
        new StringBuilder("Request success! Type: ").append(sharedPlanResponse.getRequestType().name());

        super.onSharedPlanSuccess(sharedPlanResponse);

        switch (sharedPlanResponse.getRequestType())
        {
            case SendGroupPinUpdateRequest:
                buildDrawerItems();
                break;
            case FetchUsageForSharedPlanDevice:
                // A device usage reply is wrapped in a data-category UsageResponse so it follows
                // the same handleUsageResponse path as local totals, after the same stale-guid
                // check.
                final String requestGuid = sharedPlanResponse.getGuid();
                if (pendingRequests.containsKey(requestGuid) == false)
                {
                    Logger.logFormat("Request [%s] no longer required", requestGuid);
                    return;
                }

                final IPlanConfig planConfig = pendingRequests.get(requestGuid);

                UsageResponse usageResponse = new UsageResponse();
                usageResponse.setGuid(requestGuid);
                usageResponse.setContentType(UsageResponseTypeEnum.TotalUsage);
                usageResponse.setTotalUsage(sharedPlanResponse.getUsage());
                usageResponse.setDevice(sharedPlanResponse.getSharedPlanDevice());
                usageResponse.setUsageCategory(UsageCategoryEnum.Data);
                handleUsageResponse(planConfig, usageResponse);
                break;
            case SendGroupLeaveRequest:
                onGroupLeft();
                break;
            case SendGroupSyncRequest:
                // Shows loading after a sync; onAllSeriesReturned hides it again once the series
                // return.
                setLoadingVisible(true);
                break;
            default:
                Logger.logFormat("Unexpected response type [%s]", sharedPlanResponse.getRequestType().name());
        }
    }

    private void onGroupLeft()
    {
        setLoadingVisible(true);
    }

    private void buildDrawerItems()
    {
        setLoadingVisible(true);
    }

    @Override
    public void onAutomationHelper(AutomationTaskEnum automationTask) throws RemoteException
    {
        super.onAutomationHelper(automationTask);


        switch (automationTask)
        {
            case ClickPlanOfType:
                // Clicks a popup item only when the fragment is added, a pin request is active and
                // the task carries an argument.
                if (planFragment != null && planFragment.isAdded() && pinRequestActive && automationTask.getDebugStringArgument() != null)
                {
                    planFragment.selectPopupItem(automationTask.getDebugStringArgument());
                }
                break;
            default:
                String.format("Not interested in AutomationTask %s", automationTask.name());
                break;
        }

    }
}
