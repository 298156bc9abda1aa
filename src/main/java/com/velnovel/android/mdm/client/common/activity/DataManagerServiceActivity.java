/*
 * Bridges every derived screen to the engine's two bound services, a dialog queue and a delayed
 * loading spinner. The sync wrappers call the sync service directly and turn a RemoteException
 * into a default value. The async wrappers hand the shared Callback to the async service and, for
 * usage queries, return a request id made locally. Shared plan requests pass canSendRequest, which
 * blocks them when offline and turns loading on; their answers come back through
 * onSharedPlanResponse to the subclass hooks or to a queued error dialog. Each resume unpauses
 * AsyncHandler and runs onEngineConnected once the engine answers.
 */
package com.velnovel.android.mdm.client.common.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.fragment.app.FragmentTransaction;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.application.MyDataManagerApplication;
import com.velnovel.android.mdm.client.common.dialog.ServerErrorDialog;
import com.velnovel.android.mdm.client.common.dialog.BaseDialog;
import com.velnovel.android.mdm.client.common.dialog.DialogType;
import com.velnovel.android.mdm.client.common.dialog.LoadingSpinnerDialogFragment;
import com.velnovel.android.mdm.client.common.interfaces.IDialogListener;
import com.velnovel.android.mdm.client.common.report.Report;
import com.velnovel.android.mdm.client.common.report.ReportFactory;
import com.velnovel.android.mdm.client.common.report.ReportType;
import com.velnovel.android.mdm.client.common.utils.LeanplumEventsEnum;
import com.velnovel.android.mdm.client.common.utils.RemoteConfigManager;
import com.velnovel.android.mdm.common.sdk.IAsyncService;
import com.velnovel.android.mdm.common.sdk.ICallback;
import com.velnovel.android.mdm.common.sdk.IEngineEventListener;
import com.velnovel.android.mdm.common.sdk.ISyncService;
import com.velnovel.android.mdm.common.sdk.entities.AlertRule;
import com.velnovel.android.mdm.common.sdk.entities.AppVersion;
import com.velnovel.android.mdm.common.sdk.entities.AutomationTaskEnum;
import com.velnovel.android.mdm.common.sdk.entities.GeoRegion;
import com.velnovel.android.mdm.common.sdk.entities.ImportExportResponse;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.MdmDate;
import com.velnovel.android.mdm.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.mdm.common.sdk.entities.PersistentNotificationComponentEnum;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.ServerResponseCodeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanAlertRule;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanDevice;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanGroup;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanPinRequestTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanRequestTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanResponse;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanTriggeredAlert;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanUser;
import com.velnovel.android.mdm.common.sdk.entities.TimestampResponse;
import com.velnovel.android.mdm.common.sdk.entities.TriggeredAlert;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageResponse;
import com.velnovel.android.mdm.common.sdk.entities.ZeroRatedAppRule;
import com.velnovel.android.mdm.common.sdk.entities.ZeroRatedTimeSlot;
import com.velnovel.android.mdm.common.sdk.implementation.AsyncHandler;
import com.velnovel.android.mdm.common.sdk.implementation.Callback;
import com.velnovel.android.mdm.common.sdk.interfaces.IDataManagerServiceActivity;
import com.velnovel.android.mdm.common.util.AnalyticsUtil;
import com.velnovel.android.mdm.common.util.AppVersionUtils;
import com.velnovel.android.mdm.common.util.CommonUtils;
import com.velnovel.android.mdm.common.util.CrashReporter;
import com.velnovel.android.mdm.common.util.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Subclasses must supply onEngineConnected, onSharedPlanSuccess and onSharedPlanFailure. The
 * engine callbacks that are left empty further down can be overridden by them as needed.
 */
public abstract class DataManagerServiceActivity extends BaseActivity implements IDialogListener, IDataManagerServiceActivity
{
    /**
     * Holds the dialogs waiting to be shown, in order. The entry at index 0 is the one on screen
     * while dialogShowing is true, and it stays in the list until onDialogDismissed takes it off.
     */
    private List<BaseDialog> dialogQueue = new ArrayList<>();
    /**
     * True from a successful show of the head dialog until its onDialogDismissed callback. While
     * it is true, enqueueDialog only appends to the queue and shows nothing new.
     */
    private boolean dialogShowing = false;
    /**
     * Set once onEngineConnected has run in the current resume. onResume clears it, so every
     * resume can call the hook once more.
     */
    private boolean engineCheckStarted = false;
    /**
     * Holds the requested spinner state, not whether the spinner is on screen. The spinner appears
     * only if this is still true one second after it was set.
     */
    private boolean loadingVisible = false;
    /**
     * Created in onCreate. All delayed spinner work is posted here, so onPause can cancel every
     * pending show and hide in one call.
     */
    private Handler handler;
    /**
     * Records when the spinner was queued by the delayed show. A normal hide reads it to keep the
     * spinner up for at least one second.
     */
    private long loadingShownAt;

    /**
     * Gates AlarmDialog entries in enqueueDialog. suppressAlarmDialog turns it off, and nothing in
     * this class turns it back on.
     */
    private boolean alarmDialogAllowed = true;
    /**
     * Read by both onSharedPlanResponse and handleSharedPlanResponse. It is cleared only after the
     * next shared plan response has been handled.
     */
    private boolean suppressErrorDialogs = false;

    /**
     * Static, so a single value is shared by every activity derived from this class.
     * updateLastActivityFlag rewrites it on each resume.
     */
    private static boolean lastActivityChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must exist before onResume or onPause run, because onPause and setLoadingVisible post to
        // it and clear it without checking for null.
        handler = new Handler();
    }

    @Override
    protected void onResume()
    {
        Logger.format("onResume(%s)", getClass().getSimpleName());

        super.onResume();

        // reset engine check flag each time the activity resumes
        engineCheckStarted = false;

        try
        {
            // AsyncHandler is pointed at this activity and unpaused before the engine check runs.
            // checkEngineConnection returns false without checking anything while isAsyncPaused()
            // is true, and onPause leaves that flag set.
            AsyncHandler.getInstance().setActivity(this);
            AsyncHandler.getInstance().setPaused(false);
            // Runs on every resume, so lastActivityChanged compares this activity with the stored
            // last_activity name each time the screen comes back.
            updateLastActivityFlag();
            checkIsConnectedToEngine();
        }
        catch (SecurityException e)
        {
            // The resume still completes after a SecurityException, but no engine check has run
            // and onEngineConnected is not called from here.
            Logger.logWarning("DataManagerActivity", "Application does not have permission to access services");
        }

    }

    @Override
    protected void onPause()
    {
        Logger.format("onPause(%s)", getClass().getSimpleName());
        super.onPause();

        // Pausing AsyncHandler and clearing its activity makes checkEngineConnection skip all of
        // its checks until the next onResume.
        AsyncHandler.getInstance().setPaused(true);
        AsyncHandler.getInstance().setActivity(null);
        // Clears loadingVisible with force. The hide runnable it posts is removed by the next line
        // together with any pending delayed show, so a spinner already on screen is left to the
        // dismiss below.
        setLoadingVisible(false, true);
        handler.removeCallbacksAndMessages(null);

        // Only the head of the queue can be on screen, so dismissing it is enough before the whole
        // queue is dropped.
        if (dialogShowing && getCurrentDialog() != null)
        {
            getCurrentDialog().dismiss();
        }

        // Queued dialogs do not survive a pause. Any dialog that had not yet been shown is
        // discarded here.
        dialogQueue.clear();
    }

    /**
     * Reflects the paused flag that onPause sets and onResume clears on AsyncHandler.
     */
    public static boolean isAsyncPaused()
    {
        return AsyncHandler.getInstance().getIsPaused();
    }

    public static void setLastActivityChanged(boolean active)
    {
        lastActivityChanged = active;
    }

    public static boolean isLastActivityChanged()
    {
        return lastActivityChanged;
    }

    /**
     * Ready here means only that the sync service is bound. checkEngineConnection adds the async
     * binding and the pause state on top of this.
     */
    protected static boolean isApplicationReady()
    {
        return MyDataManagerApplication.isSyncServiceBound();
    }

    private static boolean isAsyncServiceBound()
    {
        return MyDataManagerApplication.isAsyncServiceBound();
    }

    protected static ISyncService getSyncService()
    {
        return MyDataManagerApplication.getSyncService();
    }

    private static IAsyncService getAsyncService()
    {
        return MyDataManagerApplication.getAsyncService();
    }

    /**
     * **********************************
     * START SYNC Interface Methods
     * **********************************
     */
    @Override
    public boolean syncCheckDatabaseConnection()
    {
        // Stays false when the service throws RemoteException. checkEngineConnection then falls
        // back to the asynchronous database check.
        boolean returnVal = false;

        try
        {
            returnVal = getSyncService().checkDatabaseConnection();
        }
        catch (RemoteException e)
        {
        }
        finally
        {
            String.format("<-- syncCheckDatabaseConnection(%s)", String.valueOf(returnVal));
        }

        return returnVal;
    }

    @Override
    public MobileSubscriber syncFetchActiveSubscriber()
    {
        // Null when the service throws RemoteException, so callers have to handle a missing
        // subscriber.
        MobileSubscriber returnVal = null;

        try
        {
            returnVal = getSyncService().fetchActiveSubscriber();
        }
        catch (RemoteException e)
        {
        }

        return returnVal;
    }

    @Override
    public PlanConfig syncFetchActivePlan()
    {
        // Null when the service throws RemoteException.
        PlanConfig returnVal = null;

        try
        {
            returnVal = getSyncService().fetchActivePlan();
        }
        catch (RemoteException e)
        {
        }

        return returnVal;
    }

    @Override
    public List<PlanConfig> syncFetchAllPlans()
    {
        List<PlanConfig> returnVal;

        try
        {
            returnVal = getSyncService().fetchAllPlans();
        }
        catch (RemoteException e)
        {
            // A failed call gives an empty list rather than null. The other list wrappers below
            // follow the same rule, so callers can iterate without a null check.
            returnVal = new ArrayList<PlanConfig>();
        }

        return returnVal;
    }

    @Override
    public List<PlanConfig> syncFetchPlanByType(PlanModeTypeEnum planModeType)
    {
        List<PlanConfig> returnVal;

        try
        {
            returnVal = getSyncService().fetchPlanByType(planModeType);
        }
        catch (RemoteException e)
        {
            returnVal = new ArrayList<PlanConfig>();
        }

        return returnVal;
    }

    @Override
    public boolean syncUpdatePlan(PlanConfig aPlan)
    {
        // false when the service throws RemoteException; otherwise the service's own answer is
        // passed through.
        boolean returnVal = false;

        try
        {
            returnVal = getSyncService().updatePlan(aPlan);
        }
        catch (RemoteException e)
        {
        }

        return returnVal;
    }

    @Override
    public PlanConfig syncResetPlan(PlanConfig aPlan)
    {
        // Null when the call fails, so a caller cannot tell a failed reset apart from a null
        // answer by the service.
        PlanConfig returnVal = null;

        try
        {
            returnVal = getSyncService().resetPlan(aPlan);
        }
        catch (RemoteException e)
        {
        }

        return returnVal;
    }

    @Override
    public boolean syncAddAlertRuleToPlan(AlertRule aAlertRule)
    {
        boolean returnVal = false;

        try
        {
            returnVal = getSyncService().addAlertRuleToPlan(aAlertRule);
        }
        catch (RemoteException e)
        {
        }

        return returnVal;
    }

    @Override
    public boolean syncRemoveAlertRuleFromPlan(AlertRule aAlertRule)
    {
        boolean returnVal = false;

        try
        {
            returnVal = getSyncService().removeAlertRuleFromPlan(aAlertRule);
        }
        catch (RemoteException e)
        {
        }

        return returnVal;
    }

    @Override
    public boolean syncUpdateAlertRuleForPlan(AlertRule aAlertRule)
    {
        boolean returnVal = false;

        try
        {
            returnVal = getSyncService().updateAlertRuleForPlan(aAlertRule);
        }
        catch (RemoteException e)
        {
        }

        return returnVal;
    }

    @Override
    public boolean syncEnableOrDisableAlerts(boolean isEnabled)
    {
        boolean returnVal = false;

        try
        {
            returnVal = getSyncService().enableOrDisableAlerts(isEnabled);
        }
        catch (RemoteException e)
        {
        }

        return returnVal;
    }

    @Override
    public boolean syncEnableOrDisableNotifications(boolean isEnabled)
    {
        // Unlike every other boolean wrapper here, this one starts at true, so a RemoteException
        // makes the method return true.
        boolean returnVal = true;

        try
        {
            returnVal = getSyncService().enableOrDisableNotifications(isEnabled);
        }
        catch (RemoteException e)
        {
        }

        return returnVal;
    }

    @Override
    public List<AlertRule> syncFetchAlertRulesForPlan(PlanConfig aPlan)
    {
        List<AlertRule> returnVal;

        try
        {
            returnVal = getSyncService().fetchAlertRulesForPlan(aPlan);
        }
        catch (RemoteException e)
        {
            returnVal = new ArrayList<AlertRule>();
        }

        return returnVal;
    }

    @Override
    public AlertRule syncFetchAlertRuleForPlanByName(PlanConfig aPlan, String aRuleName, boolean isSystemAlert)
    {
        // Null when the service throws RemoteException.
        AlertRule returnVal = null;

        try
        {
            returnVal = getSyncService().fetchAlertRuleForPlanByName(aPlan, aRuleName, isSystemAlert);

        }
        catch (RemoteException e)
        {
        }

        return returnVal;
    }

    @Override
    public boolean syncUpdateTriggeredAlert(TriggeredAlert aTriggeredAlert)
    {
        boolean returnVal = false;

        try
        {
            returnVal = getSyncService().updateTriggeredAlert(aTriggeredAlert);
        }
        catch (RemoteException e)
        {
        }

        return returnVal;
    }

    /**
     * Marks a shared plan device removal as acknowledged.
     */
    @Override
    public void syncAcknowledgeDeviceRemoved()
    {
        try
        {
            getSyncService().acknowledgeDeviceRemoved();
        }
        catch (RemoteException e)
        {
        }
    }

    @Override
    public String syncFetchPreference(String key, String defaultValue)
    {
        // the default value is returned when the service cannot be reached
        String value = defaultValue;

        try
        {
            value = getSyncService().fetchPreference(key, defaultValue);
        }
        catch (RemoteException ex)
        {
        }
        catch (NullPointerException n)
        {
            // Reached when getSyncService() gives null. Only this wrapper catches that case, so a
            // missing service yields defaultValue plus a crash report instead of an exception
            // reaching getGuid or hasVersionChanged.
            CrashReporter.logExceptionWithPrefix(n, "getSyncService() returned null");
        }

        return value;
    }

    @Override
    public boolean syncUpdatePreference(String key, String value)
    {
        // false when the service throws RemoteException, leaving the stored value as it was before
        // the call.
        boolean returnVal = false;

        try
        {
            returnVal = getSyncService().updatePreference(key, value);
        }
        catch (RemoteException e)
        {
        }

        return returnVal;
    }

    @Override
    public boolean syncCancelRequest(String aExpressionId)
    {
        boolean returnVal = false;
        try
        {
            returnVal = getSyncService().cancelRequest(aExpressionId);
        }
        catch (RemoteException e)
        {
        }

        return returnVal;
    }

    @Override
    public boolean syncCancelRequests(List<String> aExpressionIds)
    {
        boolean returnVal = false;
        try
        {
            returnVal = getSyncService().cancelRequests(aExpressionIds);
        }
        catch (RemoteException e)
        {
        }

        return returnVal;
    }

    @Override
    public void syncAcceptTermsOfService(boolean isAccepted)
    {
        new StringBuilder("--> syncAcceptTermsOfService(").append(isAccepted ? "true" : "false").append(")");

        try
        {
            // The event is tracked only after the service call returns without a RemoteException
            // and only for an acceptance, so a refusal or a failed call records nothing.
            getSyncService().acceptTermsOfService(isAccepted);
            if (isAccepted)
            {
                logLeanplumEvent(LeanplumEventsEnum.EVENT_ACCEPT_TOS);
                AnalyticsUtil.trackEvent(getApplicationContext(), LeanplumEventsEnum.EVENT_ACCEPT_TOS.getEventName(), String.valueOf(isAccepted));
            }
        }
        catch (RemoteException e)
        {
        }
    }

    @Override
    public long syncGetTosAcceptedTimestamp()
    {
        // Returns 0 when the service throws RemoteException.
        long returnVal = 0;

        try
        {
            returnVal = getSyncService().getTosAcceptedTimestamp();
        }
        catch (RemoteException e)
        {
        }

        return returnVal;
    }

    @Override
    public void syncSetLocationMonitoringEnabled(boolean locationMonitoringEnabled)
    {
        try
        {
            getSyncService().setLocationMonitoringEnabled(locationMonitoringEnabled);
        }
        catch (RemoteException e)
        {
        }
    }

    @Override
    public void syncSetPersistentNotificationState(PersistentNotificationComponentEnum component, boolean isEnabled)
    {
        try
        {
            getSyncService().setPersistentNotificationState(component, isEnabled);
        }
        catch (RemoteException e)
        {
        }
    }

    @Override
    public void syncRegisterEventListener(IEngineEventListener iEngineEventListener)
    {
        try
        {
            // The listener goes to the service as given. A RemoteException is swallowed, so the
            // caller cannot tell whether the registration reached the service.
            getSyncService().registerEventListener(iEngineEventListener);
        }
        catch (RemoteException e)
        {
        }
    }

    @Override
    public void syncUnregisterEventListener(IEngineEventListener iEngineEventListener)
    {
        try
        {
            getSyncService().unregisterEventListener(iEngineEventListener);
        }
        catch (RemoteException e)
        {
        }
    }

    @Override
    public SharedPlanPlanConfig syncFetchSharedPlanConfigForPlanModeType(PlanModeTypeEnum aPlanModeType)
    {
        SharedPlanPlanConfig returnVal = null;

        try
        {
            returnVal = getSyncService().fetchSharedPlanConfigForPlanModeType(aPlanModeType);
        }
        catch (RemoteException e)
        {
        }

        return returnVal;
    }

    @Override
    public boolean syncUpdateSharedPlanConfig(SharedPlanPlanConfig aPlanConfig)
    {
        boolean returnVal = false;

        try
        {
            returnVal = getSyncService().updateSharedPlanConfig(aPlanConfig);
        }
        catch (RemoteException e)
        {
        }

        return returnVal;
    }

    @Override
    public SharedPlanDevice syncFetchSharedPlanDevice()
    {
        SharedPlanDevice returnVal = null;

        try
        {
            returnVal = getSyncService().fetchSharedPlanDevice();
        }
        catch (RemoteException e)
        {
        }

        return returnVal;
    }

    @Override
    public boolean syncUpdateSharedPlanDeviceAndUserDisplayName(String aDisplayName)
    {
        boolean returnVal = false;

        try
        {
            returnVal = getSyncService().updateSharedPlanDeviceAndUserDisplayName(aDisplayName);
        }
        catch (RemoteException e)
        {
        }

        return returnVal;
    }

    @Override
    public List<SharedPlanDevice> syncFetchAllSharedPlanDevices()
    {
        List<SharedPlanDevice> returnVal;

        try
        {
            returnVal = getSyncService().fetchAllSharedPlanDevices();
        }
        catch (RemoteException e)
        {
            returnVal = new ArrayList<SharedPlanDevice>();
        }

        return returnVal;
    }

    @Override
    public boolean syncUpdateSharedPlanAlertRuleForSharedPlan(SharedPlanAlertRule sharedPlanAlertRule)
    {
        boolean returnVal = false;

        try
        {
            returnVal = getSyncService().updateSharedPlanAlertRuleForSharedPlan(sharedPlanAlertRule);
        }
        catch (RemoteException e)
        {
        }

        return returnVal;
    }

    @Override
    public List<SharedPlanAlertRule> syncFetchSharedPlanAlertRulesForSharedPlan(SharedPlanPlanConfig aSharedPlanPlanConfig)
    {
        List<SharedPlanAlertRule> returnVal;

        try
        {
            returnVal = getSyncService().fetchSharedPlanAlertRulesForSharedPlan(aSharedPlanPlanConfig);
        }
        catch (RemoteException e)
        {
            returnVal = new ArrayList<SharedPlanAlertRule>();
        }

        return returnVal;
    }

    @Override
    public SharedPlanAlertRule syncFetchSharedPlanAlertRuleForSharedPlanByName(SharedPlanPlanConfig aSharedPlanPlanConfig, String aAlertRuleName, boolean isAlert)
    {
        SharedPlanAlertRule returnVal = null;

        try
        {
            returnVal = getSyncService().fetchSharedPlanAlertRuleForSharedPlanByName(aSharedPlanPlanConfig, aAlertRuleName, isAlert);
        }
        catch (RemoteException e)
        {
        }

        return returnVal;
    }

    @Override
    public boolean syncUpdateSharedPlanTriggeredAlert(SharedPlanTriggeredAlert aSharedPlanTriggeredAlert)
    {
        boolean returnVal = false;

        try
        {
            returnVal = getSyncService().updateSharedPlanTriggeredAlert(aSharedPlanTriggeredAlert);
        }
        catch (RemoteException e)
        {
        }

        return returnVal;
    }

    @Override
    public boolean syncGetIsSharedPlanActive()
    {
        boolean returnVal = false;

        try
        {
            returnVal = getSyncService().getIsSharedPlanActive();
        }
        catch (RemoteException e)
        {
        }

        return returnVal;
    }

    @Override
    public boolean updateSharedPlanAllocations(long startTime, long endTime)
    {
        boolean returnVal = false;

        try
        {
            // Calls the sync service like the wrappers around it, despite lacking the sync prefix,
            // and returns false when the call fails.
            returnVal = getSyncService().updateSharedPlanAllocations(startTime, endTime);
        }
        catch (RemoteException e)
        {
        }

        return returnVal;
    }

    @Override
    public void syncForceUpdateWidgets()
    {
        try
        {
            getSyncService().forceUpdateWidgets();
        }
        catch (RemoteException e)
        {
        }

    }

    @Override
    public long syncFetchEarliestUsageDate(List<PlanConfig> aPlanConfigList)
    {
        long returnVal = 0;

        try
        {
            // The usage category is fixed to Data here, while asyncFetchEarliestUsageDate takes
            // the category from its caller.
            returnVal = getSyncService().fetchEarliestUsageDate(aPlanConfigList, UsageCategoryEnum.Data);
        }
        catch (RemoteException e)
        {
        }

        return returnVal;
    }

    @Override
    public long syncFetchEarliestLocationUsageDate(List<PlanConfig> aPlanConfigList)
    {
        long returnVal = 0;

        try
        {
            returnVal = getSyncService().fetchEarliestLocationUsageDate(aPlanConfigList);
        }
        catch (RemoteException e)
        {
        }

        return returnVal;
    }

    @Override
    public long syncFetchTotalUsage(long startTime, long endTime, List<PlanConfig> plans, UsageCategoryEnum category, UsageFilterEnum filter)
    {
        long returnVal = 0;

        try
        {
            returnVal = getSyncService().fetchTotalUsage(startTime, endTime, plans, category, filter);
        }
        catch (RemoteException e)
        {
        }

        return returnVal;
    }

    @Override
    public List<AppVersion> syncFetchAllAppVersions()
    {
        List<AppVersion> returnVal;

        try
        {
            returnVal = getSyncService().fetchAllAppVersions();
        }
        catch (RemoteException e)
        {
            returnVal = new ArrayList<AppVersion>();
        }

        return returnVal;
    }

    @Override
    public List<ZeroRatedAppRule> syncFetchZeroRatedAppRulesForPlanConfig(PlanConfig aPlan)
    {
        List<ZeroRatedAppRule> returnVal;

        try
        {
            returnVal = getSyncService().fetchZeroRatedAppRulesForPlanConfig(aPlan);
        }
        catch (RemoteException e)
        {
            returnVal = new ArrayList<ZeroRatedAppRule>();
        }

        return returnVal;
    }

    @Override
    public boolean syncCreateOrUpdateZeroRatedAppRule(ZeroRatedAppRule zeroRatedAppRule, boolean isSharedPlanUpdate)
    {
        boolean returnVal = false;

        try
        {
            returnVal = getSyncService().createOrUpdateZeroRatedAppRule(zeroRatedAppRule, isSharedPlanUpdate);
        }
        catch (RemoteException e)
        {
        }

        return returnVal;
    }

    @Override
    public List<ZeroRatedTimeSlot> syncFetchZeroRatedTimeSlotsForPlanConfig(PlanConfig aPlan)
    {
        List<ZeroRatedTimeSlot> returnVal;

        try
        {
            returnVal = getSyncService().fetchZeroRatedTimeSlotsForPlanConfig(aPlan);
        }
        catch (RemoteException e)
        {
            returnVal = new ArrayList<ZeroRatedTimeSlot>();
        }

        return returnVal;
    }

    @Override
    public int syncCreateZeroRatedTimeSlot(ZeroRatedTimeSlot zeroRatedTimeSlot)
    {
        // -1 marks a failed call; otherwise the service's own return value is passed through
        // unchanged.
        int returnVal = -1;
        try
        {
            returnVal = getSyncService().createZeroRatedTimeSlot(zeroRatedTimeSlot);
        }
        catch (RemoteException e)
        {
        }

        return returnVal;
    }

    @Override
    public boolean syncCreateOrUpdateZeroRatedTimeSlot(ZeroRatedTimeSlot zeroRatedTimeSlot, boolean isSharedPlanUpdate)
    {
        boolean returnVal = false;

        try
        {
            returnVal = getSyncService().createOrUpdateZeroRatedTimeSlot(zeroRatedTimeSlot, isSharedPlanUpdate);
        }
        catch (RemoteException e)
        {
        }

        return returnVal;
    }

    @Override
    public boolean syncIsPhoneInRoamingOnly()
    {
        boolean returnVal = false;

        try
        {
            returnVal = getSyncService().isPhoneInRoamingOnly();
        }
        catch (RemoteException e)
        {
        }

        return returnVal;
    }

    @Override
    public void syncToggleIgnoreUsageInWidgets(boolean ignoreUsageInWidgets)
    {
        String.format(Locale.CANADA, "--> syncToggleIgnoreUsageInWidgets(ignore: %s)", ignoreUsageInWidgets);

        try
        {
            getSyncService().toggleIgnoreUsageInWidgets(ignoreUsageInWidgets);
        }
        catch (RemoteException remoteException)
        {
            // Unlike most wrappers here, a failure is logged rather than silently swallowed.
            Logger.logError("DataManagerActivity", "Failed to communicate with service");
        }
    }

    /**
     * --- END Service Sync Interface Methods---
     */
    /**
     * **********************************
     * START ASYNC Interface Methods
     * **********************************
     */
    @Override
    public void asyncFetchDatabaseExtract(long startTime, long endTime)
    {
        try
        {
            // The result arrives later through the shared Callback instance. A RemoteException
            // drops the request with no notice to the caller.
            getAsyncService().fetchDatabaseExtract(startTime, endTime, Callback.getInstance());
        }
        catch (RemoteException e)
        {
        }
    }

    @Override
    public void asyncFetchDebugPackage(long startTime, long endTime)
    {
        try
        {
            getAsyncService().fetchDebugPackage(startTime, endTime, Callback.getInstance());
        }
        catch (RemoteException e)
        {
        }
    }

    @Override
    public void asyncCheckDatabaseConnection()
    {
        try
        {
            getAsyncService().checkDatabaseConnection(Callback.getInstance());
        }
        catch (RemoteException e)
        {
        }
    }

    @Override
    public void asyncFetchAllTriggeredAlerts()
    {
        try
        {
            getAsyncService().fetchAllTriggeredAlerts(Callback.getInstance());
        }
        catch (RemoteException e)
        {
        }
    }

    @Override
    public void asyncFetchTriggeredAlertsForPlan(PlanConfig aPlanConfig)
    {
        try
        {
            getAsyncService().fetchTriggeredAlertsForPlan(aPlanConfig, Callback.getInstance());
        }
        catch (RemoteException e)
        {
        }
    }

    @Override
    public String asyncFetchRawUsage(long aStartTime, long aEndTime, List<PlanConfig> aPlanConfigs, UsageCategoryEnum aUsageCategory, UsageFilterEnum aUsageFilter)
    {
        // The id is made locally before the call and returned even when the call fails. The caller
        // uses it to match the later usage response to this request.
        String returnedUuid = CommonUtils.generateUuid();

        try
        {
            getAsyncService().fetchRawUsage(returnedUuid, aStartTime, aEndTime, aPlanConfigs, aUsageCategory, aUsageFilter, Callback.getInstance());
        }
        catch (RemoteException e)
        {
        }
        return returnedUuid;
    }

    @Override
    public String asyncFetchUsage(long aStartTime, long aEndTime, List<PlanConfig> aPlanConfigs, UsageCategoryEnum aUsageCategory, UsageFilterEnum aUsageFilter, boolean aIncludeLocation, boolean aIncludeZeroRatedAsBaseUsage, IntervalTypeEnum aIntervalType, int aIntervalAmount,
                                     Date aIntervalStartDate)
    {
        String returnedUuid = CommonUtils.generateUuid();

        try
        {
            // The interval start Date is converted to MdmDate before being handed to the service.
            getAsyncService().fetchUsage(returnedUuid, aStartTime, aEndTime, aPlanConfigs, aUsageCategory, aUsageFilter, aIncludeLocation, aIncludeZeroRatedAsBaseUsage, aIntervalType, aIntervalAmount, MdmDate.fromDate(aIntervalStartDate),
                                         Callback.getInstance());
        }
        catch (RemoteException e)
        {
        }
        return returnedUuid;
    }

    @Override
    public String asyncFetchUsageInRegion(long aStartTime, long aEndTime, GeoRegion aGeoRegion, List<PlanConfig> aPlanConfigs, UsageCategoryEnum aUsageCategory, UsageFilterEnum aUsageFilter, boolean aIncludeZeroRatedAsBaseUsage)
    {
        String returnedUuid = CommonUtils.generateUuid();
        try
        {
            getAsyncService().fetchUsageInRegion(returnedUuid, aStartTime, aEndTime, aGeoRegion, aPlanConfigs, aUsageCategory, aUsageFilter, aIncludeZeroRatedAsBaseUsage, Callback.getInstance());
        }
        catch (RemoteException e)
        {
        }
        return returnedUuid;
    }

    @Override
    public String asyncFetchTotalUsage(long aStartTime, long aEndTime, List<PlanConfig> aPlanConfigs, UsageCategoryEnum aUsageCategory, UsageFilterEnum aUsageFilter)
    {
        String returnedUuid = CommonUtils.generateUuid();

        try
        {
            getAsyncService().fetchTotalUsage(returnedUuid, aStartTime, aEndTime, aPlanConfigs, aUsageCategory, aUsageFilter, Callback.getInstance());
        }
        catch (RemoteException e)
        {
        }
        return returnedUuid;
    }

    @Override
    public String asyncFetchEarliestUsageDate(List<PlanConfig> aPlanConfigs, UsageCategoryEnum aUsageCategory)
    {
        String returnedUuid = CommonUtils.generateUuid();

        try
        {
            getAsyncService().fetchEarliestUsageDate(returnedUuid, aPlanConfigs, aUsageCategory, Callback.getInstance());
        }
        catch (RemoteException e)
        {
        }
        return returnedUuid;
    }

    @Override
    public String asyncFetchEarliestLocationUsageDate(List<PlanConfig> aPlanConfigs)
    {
        String returnedUuid = CommonUtils.generateUuid();

        try
        {
            getAsyncService().fetchEarliestLocationUsageDate(returnedUuid, aPlanConfigs, Callback.getInstance());
        }
        catch (RemoteException e)
        {
        }
        return returnedUuid;
    }

    @Override
    public void asyncSendGenericSyncRequest()
    {
        // Delegates with shouldApplySettings set to false.
        asyncSendGenericSyncRequest(false);
    }

    @Override
    public void asyncSendGenericSyncRequest(boolean shouldApplySettings)
    {
        try
        {
            getAsyncService().sendGenericSyncRequest(shouldApplySettings);
        }
        catch (RemoteException e)
        {
        }
    }

    @Override
    public void asyncSendGroupSyncRequest()
    {
        try
        {
            // canSendRequest either queues the no-internet dialog and stops the request here, or
            // turns loading on. If the service call then throws, the catch turns loading off
            // again.
            if (canSendRequest(SharedPlanRequestTypeEnum.SendGroupSyncRequest))
            {
                // getGuid reads the stored guid preference and gives an empty string when none is
                // stored or the service cannot be reached.
                getAsyncService().sendGroupSyncRequest(getGuid(), Callback.getInstance());
            }
        }
        catch (RemoteException e)
        {
            // Undoes the loading state that canSendRequest turned on before the call failed.
            setNotificationsEnabled(false);
        }
    }

    @Override
    public void asyncSendGroupFetchRequestWithPin(String aPin)
    {
        try
        {
            if (canSendRequest(SharedPlanRequestTypeEnum.SendGroupFetchRequestWithPin))
            {
                getAsyncService().sendGroupFetchRequestWithPin(getGuid(), aPin, Callback.getInstance());
            }
        }
        catch (RemoteException e)
        {
            setNotificationsEnabled(false);
        }
    }

    @Override
    public void asyncSendGroupFetchServerIdOnlyRequestWithPin(String aPin)
    {
        try
        {
            if (canSendRequest(SharedPlanRequestTypeEnum.SendGroupFetchServerIdOnlyRequestWithPin))
            {
                // Clear the stored server id
                syncUpdatePreference("remote_shared_plan_server_id", "");

                // The stored id was emptied through the sync service just above, so a read of that
                // preference gives an empty string until a new id is stored.
                getAsyncService().sendGroupFetchServerIdOnlyRequestWithPin(aPin, Callback.getInstance());
            }
        }
        catch (RemoteException e)
        {
            setNotificationsEnabled(false);
        }
    }

    @Override
    public void asyncSendGroupUpdateRequest(String aBillingCycleType, String aBillingCycleDateStr, SharedPlanPlanConfig aSharedPlanPlanConfig, boolean aIsZeroRatingEnabled, List<SharedPlanDevice> aRemoteDevices, boolean suppressErrorDialogs)
    {
        // Set before delegating to the list overload. onSharedPlanResponse clears it once the next
        // shared plan response has been handled.
        this.suppressErrorDialogs = suppressErrorDialogs;
        asyncSendGroupUpdateRequest(aBillingCycleType, aBillingCycleDateStr, aSharedPlanPlanConfig, aIsZeroRatingEnabled, aRemoteDevices);
    }

    @Override
    public void asyncSendGroupUpdateRequest(String aBillingCycleType, String aBillingCycleDateStr, SharedPlanPlanConfig aSharedPlanPlanConfig, boolean aIsZeroRatingEnabled, boolean shouldRemoveRemoteDevices)
    {
        try
        {
            if (canSendRequest(SharedPlanRequestTypeEnum.SendGroupUpdateRequest))
            {
                // Sends only the local devices, plus a flag saying whether remote devices should
                // be removed. The list overload below sends the given remote devices instead.
                getAsyncService().sendGroupUpdateRequestWithLocalDevices(aBillingCycleType, aBillingCycleDateStr, aSharedPlanPlanConfig, aIsZeroRatingEnabled, shouldRemoveRemoteDevices, Callback.getInstance());
            }
        }
        catch (RemoteException e)
        {
            setNotificationsEnabled(false);
        }
    }

    @Override
    public void asyncSendGroupUpdateRequest(String aBillingCycleType, String aBillingCycleDateStr, SharedPlanPlanConfig aSharedPlanPlanConfig, boolean aIsZeroRatingEnabled, List<SharedPlanDevice> aRemotetDevices)
    {
        try
        {
            if (canSendRequest(SharedPlanRequestTypeEnum.SendGroupUpdateRequest))
            {
                getAsyncService().sendGroupUpdateRequest(aBillingCycleType, aBillingCycleDateStr, aSharedPlanPlanConfig, aIsZeroRatingEnabled, aRemotetDevices, Callback.getInstance());
            }
        }
        catch (RemoteException e)
        {
            setNotificationsEnabled(false);
        }
    }

    @Override
    public void asyncSendGroupDeleteRequest(String aGuid)
    {
        try
        {
            if (canSendRequest(SharedPlanRequestTypeEnum.SendGroupDeleteRequest))
            {
                // The group id is passed in by the caller, whereas the sync and fetch requests
                // read the stored guid themselves.
                getAsyncService().sendGroupDeleteRequest(aGuid, Callback.getInstance());
            }
        }
        catch (RemoteException e)
        {
            setNotificationsEnabled(false);
        }
    }

    @Override
    public void asyncSendGroupCreateRequest(String aName)
    {
        try
        {
            if (canSendRequest(SharedPlanRequestTypeEnum.SendGroupCreateRequest))
            {
                getAsyncService().sendGroupCreateRequest(aName, Callback.getInstance());
            }
        }
        catch (RemoteException e)
        {
            setNotificationsEnabled(false);
        }
    }

    @Override
    public void asyncSendGroupPinUpdateRequest(String aGuid, SharedPlanPinRequestTypeEnum pinRequestType)
    {
        try
        {
            if (canSendRequest(SharedPlanRequestTypeEnum.SendGroupPinUpdateRequest))
            {
                getAsyncService().sendGroupPinUpdateRequest(aGuid, pinRequestType, Callback.getInstance());
            }
        }
        catch (RemoteException e)
        {
            setNotificationsEnabled(false);
        }
    }

    @Override
    public void asyncSendGroupJoinRequest()
    {
        try
        {
            if (canSendRequest(SharedPlanRequestTypeEnum.SendGroupJoinRequest))
            {
                getAsyncService().sendGroupJoinRequest(Callback.getInstance());
            }
        }
        catch (RemoteException e)
        {
            setNotificationsEnabled(false);
        }
    }

    @Override
    public void asyncSendDeviceRegisterRequest()
    {
        try
        {
            if (canSendRequest(SharedPlanRequestTypeEnum.SendDeviceRegisterRequest))
            {
                getAsyncService().sendDeviceRegisterRequest(Callback.getInstance());
            }
        }
        catch (RemoteException e)
        {
            setNotificationsEnabled(false);
        }
    }

    @Override
    public void asyncSendDeviceDeletionRequest(String aGroupId, SharedPlanDevice aDevice)
    {
        try
        {
            if (canSendRequest(SharedPlanRequestTypeEnum.SendDeviceDeletionRequest))
            {
                getAsyncService().sendDeviceDeletionRequest(aGroupId, aDevice, Callback.getInstance());
            }
        }
        catch (RemoteException e)
        {
            setNotificationsEnabled(false);
        }
    }

    @Override
    public void asyncSendCombinedJoinAndRegisterRequest()
    {
        try
        {
            if (canSendRequest(SharedPlanRequestTypeEnum.SendCombinedJoinAndRegisterRequest))
            {
                getAsyncService().sendCombinedJoinAndRegisterRequest(Callback.getInstance());
            }
        }
        catch (RemoteException e)
        {
            setNotificationsEnabled(false);
        }
    }

    @Override
    public void asyncSendGroupLeaveRequest(String aGuid)
    {
        try
        {
            // canSendRequest lets a leave request through with no connectivity check and no
            // loading state. When no other request has turned loading on, the catch below does
            // nothing, because setLoadingVisible returns early.
            if (canSendRequest(SharedPlanRequestTypeEnum.SendGroupLeaveRequest))
            {
                getAsyncService().sendGroupLeaveRequest(aGuid, Callback.getInstance());
            }
        }
        catch (RemoteException e)
        {
            setNotificationsEnabled(false);
        }
    }

    @Override
    public void asyncSendStatsFetchRequest(long earliestLocalUsageDate, long actualBillingCycleDate)
    {
        try
        {
            if (canSendRequest(SharedPlanRequestTypeEnum.SendStatsFetchRequest))
            {
                // Stats requests may first get a PendingServerResponse. onSharedPlanResponse then
                // keeps loading on and does not handle that response.
                getAsyncService().sendStatsFetchRequest(earliestLocalUsageDate, actualBillingCycleDate, Callback.getInstance());
            }
        }
        catch (RemoteException e)
        {
            setNotificationsEnabled(false);
        }
    }

    @Override
    public void asyncSendStatsDetailFetchRequest(SharedPlanDevice aRemoteDevice, long earliestLocalUsageDate, long actualBillingCycleDate)
    {
        try
        {
            if (canSendRequest(SharedPlanRequestTypeEnum.SendStatsDetailFetchRequest))
            {
                getAsyncService().sendStatsDetailFetchRequest(aRemoteDevice, earliestLocalUsageDate, actualBillingCycleDate, Callback.getInstance());
            }
        }
        catch (RemoteException e)
        {
            setNotificationsEnabled(false);
        }
    }

    @Override
    public void asyncSendStatsReportRequest()
    {
        try
        {
            if (canSendRequest(SharedPlanRequestTypeEnum.SendStatsReportRequest))
            {
                getAsyncService().sendStatsReportRequest(Callback.getInstance());
            }
        }
        catch (RemoteException e)
        {
            setNotificationsEnabled(false);
        }
    }

    @Override
    public String asyncFetchUsageForSharedPlanUser(SharedPlanUser aRemoteUser, long aStartTime, long aEndTime)
    {
        // Unlike the group requests, these usage fetches skip canSendRequest, so there is no
        // connectivity check and no loading spinner for them.
        String returnedUuid = CommonUtils.generateUuid();

        try
        {
            getAsyncService().fetchUsageForSharedPlanUser(returnedUuid, aRemoteUser, aStartTime, aEndTime, Callback.getInstance());
        }
        catch (RemoteException e)
        {
        }

        return returnedUuid;
    }

    @Override
    public String asyncFetchUsageForSharedPlanDevice(SharedPlanDevice aRemoteDevice, long aStartTime, long aEndTime)
    {
        String returnedUuid = CommonUtils.generateUuid();

        try
        {
            getAsyncService().fetchUsageForSharedPlanDevice(returnedUuid, aRemoteDevice, aStartTime, aEndTime, Callback.getInstance());
        }
        catch (RemoteException e)
        {
        }

        return returnedUuid;
    }

    @Override
    public String asyncFetchUsageForSharedPlanGroup(SharedPlanGroup aRemoteGroup, long aStartTime, long aEndTime)
    {
        String returnedUuid = CommonUtils.generateUuid();

        try
        {
            getAsyncService().fetchUsageForSharedPlanGroup(returnedUuid, aRemoteGroup, aStartTime, aEndTime, Callback.getInstance());
        }
        catch (RemoteException e)
        {
        }

        return returnedUuid;
    }

    @Override
    public void asyncFetchAllSharedPlanTriggeredAlerts()
    {
        try
        {
            getAsyncService().fetchAllSharedPlanTriggeredAlerts(Callback.getInstance());
        }
        catch (RemoteException e)
        {
        }
    }

    @Override
    public void asyncStartDebugDataGeneration(long aStartTime, long aEndTime, int aMin, int aMax, String[] aPackageNames, int aSignalStrengthForZeroRating, boolean aIsSharedPlan, ICallback iCallback)
    {
        try
        {
            // This request uses the caller's own callback instead of the shared Callback instance.
            getAsyncService().debugGenerateData(aStartTime, aEndTime, aMin, aMax, aPackageNames, aSignalStrengthForZeroRating, aIsSharedPlan, iCallback);
        }
        catch (RemoteException e)
        {
            Logger.logFault("DataManagerActivity", "syncUpdateAvailablePlanPricesIfNecessary()");
        }
    }

    @Override
    public void asyncHandlePermissionsChange(String[] aPreviouslyGrantedPermissions, int[] aNewlyGrantedPermissions)
    {
        try
        {
            // Both permission arrays are forwarded unchanged; a failure is only logged.
            getAsyncService().handlePermissionStateChange(aPreviouslyGrantedPermissions, aNewlyGrantedPermissions);
        }
        catch (RemoteException re)
        {
            Logger.logError("DataManagerActivity", "Failed to communicate with service");
        }
    }

    /**
     * --- END Service Async Interface Methods ---
     */

    @Override
    public boolean syncResetSharedPlanConfig()
    {
        boolean isSuccessful = false;

        try
        {
            // Logs a failure and returns false.
            isSuccessful = getSyncService().resetSharedPlanConfig();
        }
        catch (RemoteException re)
        {
            Logger.logError("DataManagerActivity", "Failed to communicate with service");
        }

        return isSuccessful;
    }

    @Override
    public SharedPlanPlanConfig syncClearSharedPlanConfig()
    {
        SharedPlanPlanConfig spPlanConfig = null;

        try
        {
            // Null when the call fails.
            spPlanConfig = getSyncService().clearSharedPlanConfig();
        }
        catch (RemoteException re)
        {
            Logger.logError("DataManagerActivity", "Failed to communicate with service");
        }

        return spPlanConfig;
    }

    @Override
    public boolean syncGetRemoteRequestComplete()
    {
        boolean isSyncComplete = false;

        try
        {
            isSyncComplete = getSyncService().getRemoteRequestComplete();
        }
        catch (RemoteException re)
        {
        }

        return isSyncComplete;
    }

    @Override
    public final void onCheckedDatabaseConnection(boolean databaseExists)
    {
        // Handles the result of a database connection check. A true result re-enters
        // checkIsConnectedToEngine, which runs the sync check again before calling
        // onEngineConnected. A false result sends another async check, so the check repeats until
        // the database reports ready.
        boolean engineReady = databaseExists;

        String.format("--- onCheckedDatabaseConnection(%s)", String.valueOf(databaseExists));

        if (engineReady)
        {
            checkIsConnectedToEngine();
        }
        else
        {
            asyncCheckDatabaseConnection();
        }
    }

    @Override
    public final void onSharedPlanResponse(SharedPlanResponse sharedPlanResponse)
    {
        // While suppressErrorDialogs is set, the next response hides the loading state, goes
        // straight to handling and then clears the flag. Only the six-argument
        // asyncSendGroupUpdateRequest sets the flag.
        if (suppressErrorDialogs)
        {
            setNotificationsEnabled(false);
            handleSharedPlanResponse(sharedPlanResponse);
            // Cleared only after handling, because handleSharedPlanResponse reads the flag to
            // route a failure straight to onSharedPlanFailure instead of queueing an error dialog.
            suppressErrorDialogs = false;
            return;
        }

        // By default loading is hidden and the response is handled. The switch below narrows this
        // per request type.
        boolean hideLoading = true;
        boolean shouldHandle = true;

        switch (sharedPlanResponse.getRequestType())
        {
            // These fetches never pass canSendRequest, so loading is left as it is, but the
            // response is still handled.
            case FetchUsageForSharedPlanDevice:
            case FetchUsageForSharedPlanUser:
            case FetchUsageForSharedPlanGroup:
            case FetchAllSharedPlanTriggeredAlerts:
                hideLoading = false;
                shouldHandle = true;
                break;
            case SendGroupSyncRequest:
            case SendStatsFetchRequest:
            case SendStatsDetailFetchRequest:
            case SendStatsReportRequest:
                // A pending answer is dropped and loading stays on. For example,
                // SendStatsFetchRequest with PendingServerResponse changes nothing, while the same
                // request type with any other code hides loading and reaches
                // handleSharedPlanResponse.
                if (sharedPlanResponse.getServerResponseCode() == ServerResponseCodeEnum.PendingServerResponse)
                {
                    hideLoading = false;
                    shouldHandle = false;
                }
                break;
            default:
                break;
        }

        if (hideLoading)
        {
            setNotificationsEnabled(false);
        }

        if (shouldHandle)
        {
            handleSharedPlanResponse(sharedPlanResponse);
        }

        // A null response code is logged as the text null.
        Logger.format("<--> onSharedPlanResponse(%s => %s)", sharedPlanResponse.getRequestType().name(), sharedPlanResponse.getServerResponseCode() != null ? sharedPlanResponse.getServerResponseCode()
                .name() : "null");
    }

    @Override
    public void onSharedPlanUsageUpdated(ServerResponseCodeEnum responseCode) throws RemoteException
    {
        // Hides the loading state whatever the response code is.
        setNotificationsEnabled(false);
    }

    @Override
    public void onSharedPlanGroupDetailsUpdated(ServerResponseCodeEnum responseCode) throws RemoteException
    {
        setNotificationsEnabled(false);
    }

    @Override
    public void onAutomationHelper(AutomationTaskEnum taskEnum) throws RemoteException
    {
        Report reporter = null;
        // Any task value not matched below leaves reporter null, and then nothing is backed up.
        switch (taskEnum)
        {
            case BuildConfiguration:
                reporter = ReportFactory.create(ReportType.BuildConfiguration, this);
                break;
            case AppsFlyer:
                reporter = ReportFactory.create(ReportType.AppsFlyer, this);
                break;
            case Leanplum:
                reporter = ReportFactory.create(ReportType.Leanplum, this);
                break;
            case Network:
                reporter = ReportFactory.create(ReportType.Network, this);
                break;
        }

        if (reporter != null)
        {
            reporter.backup();
        }
    }

    private void handleSharedPlanResponse(SharedPlanResponse response)
    {
        // A success goes straight to the subclass, with no dialog.
        if (response.getWasSuccessful())
        {
            onSharedPlanSuccess(response);
            return;
        }

        // While dialogs are suppressed, every failure goes to the subclass at once.
        if (suppressErrorDialogs)
        {
            onSharedPlanFailure(response);
            return;
        }

        Resources resources = this.getResources();
        String dialogMessage = null;
        switch (response.getRequestType())
        {
            // For the two PIN requests, Gone or NotFound gives the PIN-not-recognized message. Any
            // other code falls through into default, because the break sits inside the if. For
            // example, SendGroupFetchRequestWithPin with DataIsRoamingOnly reaches
            // onSharedPlanFailure with no dialog.
            case SendGroupFetchRequestWithPin:
            case SendGroupFetchServerIdOnlyRequestWithPin:
            {
                if (response.getServerResponseCode() == ServerResponseCodeEnum.Gone || response.getServerResponseCode() == ServerResponseCodeEnum.NotFound)
                {
                    dialogMessage = resources.getString(R.string.OnBoarding_Shared_PinNotRecognized);
                    break;
                }
            }
            default:
            {
                // A roaming-only failure skips the dialog and leaves dialogMessage null.
                if (response.getServerResponseCode() == ServerResponseCodeEnum.DataIsRoamingOnly)
                {
                    onSharedPlanFailure(response);
                    break;
                }

                // Every other failure gets the generic message; for example,
                // SendGroupCreateRequest with Gone ends up here.
                dialogMessage = resources.getString(R.string.Notification_Error_SomethingWentWrongMessage);
            }
        }

        if (dialogMessage != null)
        {
            // The request type and the response travel with the dialog. When a dismissed dialog
            // has type SharedPlanServerErrorDialog, onDialogDismissed reads them back and calls
            // onSharedPlanFailure.
            queueDialog(ServerErrorDialog.newInstance(dialogMessage, response.getRequestType(), response));
        }
    }

    /**
     * Called for each successful shared plan response that reaches handleSharedPlanResponse.
     */
    protected abstract void onSharedPlanSuccess(SharedPlanResponse sharedPlanResponse);

    /**
     * Called directly when error dialogs are suppressed or the failure is roaming-only, and
     * otherwise after a shared plan error dialog is dismissed.
     */
    protected abstract void onSharedPlanFailure(SharedPlanResponse sharedPlanResponse);

    @Override
    public IBinder asBinder()
    {
        return null;
    }

    /**
     * The engine callbacks from here down do nothing by default; subclasses override the ones they
     * need.
     */
    @Override
    public void onPersistentStoreReady()
    {
    }

    @Override
    public void onExportedDatabase(ImportExportResponse importExportResponse)
    {
    }

    @Override
    public void onImportedDatabase(ImportExportResponse importExportResponse)
    {
    }

    @Override
    public void onDebugGenerateDataComplete(AutomationTaskEnum automationTask)
    {
    }

    @Override
    public void onFetchedDebugPackage(String debugPackage)
    {
    }

    @Override
    public void onFetchedDatabaseExtract(String dbExtractFileName)
    {
    }

    @Override
    public void onFetchedAllTriggeredAlerts(List<TriggeredAlert> aTriggeredAlerts)
    {
    }

    @Override
    public void onFetchedTotalUsage(UsageResponse aUsageResponse)
    {
    }

    @Override
    public void onFetchedAllTriggeredAlertsForPlan(List<TriggeredAlert> aTriggeredAlerts)
    {
    }

    @Override
    public void onFetchedEarliestUsageDate(TimestampResponse aTimestampResponse)
    {
    }

    @Override
    public void onFetchedRawUsage(UsageResponse aUsageResponse)
    {
    }

    @Override
    public void onFetchedUsage(UsageResponse aUsageResponse)
    {
    }

    @Override
    public void onFetchedUsageInRegion(UsageResponse aUsageResponse)
    {
    }

    /**
     * Subclass hook for work that needs a reachable engine. checkIsConnectedToEngine decides when
     * it runs.
     */
    protected abstract void onEngineConnected();

    /**
     * Verify that the engine is still responsive from the app's point of view
     *
     * @return {@link Boolean} Responsiveness status.
     */
    protected final boolean checkEngineConnection()
    {
        // Stays false, with no retry scheduled, when either service is unbound or AsyncHandler is
        // paused. Only a sync check that runs and answers false falls back to the async check.
        boolean engineReady = false;

        if (isApplicationReady() && isAsyncServiceBound() && !isAsyncPaused())
        {
            try
            {
                engineReady = syncCheckDatabaseConnection();
            }
            catch (Exception e)
            {
                // Any exception here is reported and treated as not ready, which then sends the
                // async check below.
                CrashReporter.logException(new Exception("Caught exception when checking engine availability at app resume.", e));
                Logger.logError("DataManagerActivity", "Caught exception when checking engine availability at app resume.");
            }

            if (!engineReady)
            {
                asyncCheckDatabaseConnection();
            }
        }

        return engineReady;
    }

    /**
     * Calls {@link #onEngineConnected()} once the engine is reachable, at most once per resume.
     */
    @Override
    public void checkIsConnectedToEngine()
    {
        // After the hook has run, engineCheckStarted is true, engineReady becomes true without a
        // check, and the if below is skipped. Before that, checkEngineConnection decides: true
        // runs the hook now, while false leaves it to onCheckedDatabaseConnection to call back
        // here later.
        boolean engineReady = engineCheckStarted ? engineCheckStarted : checkEngineConnection();
        if (!engineCheckStarted && engineReady)
        {
            engineCheckStarted = true;
            onEngineConnected();
        }
    }

    /**
     * Show a dialog about not having an internet connection, if necessary
     */
    public final boolean showNoInternetDialogIfNeeded()
    {
        boolean isInternetDisconnected = isNetworkDisconnected();
        if (isInternetDisconnected)
        {
            // The IfAbsent form keeps a single no-internet dialog in the queue, however many
            // requests are refused. A true return tells canSendRequest to stop the request.
            showDialogIfAbsent(DialogType.NoInternetDialog);
        }
        return isInternetDisconnected;
    }

    public static void logLeanplumEvent(final LeanplumEventsEnum leanplumEventEnum)
    {
        // Forwards the event to RemoteConfigManager; syncAcceptTermsOfService calls it when the
        // terms are accepted.
        RemoteConfigManager.trackEvent(leanplumEventEnum);
    }

    private void updateLastActivityFlag()
    {
        // The stored name is compared with this class's full name. The flag becomes true only when
        // a name is stored and it names a different class; nothing stored gives false.
        String lastActivity = getSharedPreferences("mdm_preferences", MODE_PRIVATE).getString("last_activity", null);
        if (lastActivity == null || lastActivity.equals(getClass().getName()))
        {
            setLastActivityChanged(false);
        }
        else
        {
            setLastActivityChanged(true);
        }
    }

    protected final boolean hasVersionChanged()
    {
        // The current version name is the default, so when nothing is stored or the service
        // throws, the current version itself is passed to isVersionChanged.
        String existingVersionStr = syncFetchPreference("last_mdmversion", AppVersionUtils.getVersionName(this));
        return AppVersionUtils.isVersionChanged(this, existingVersionStr);
    }

    protected final String getGuid()
    {
        // An empty string is the fallback when no guid is stored or the service cannot be reached.
        return syncFetchPreference("guid", "");
    }

    private boolean canSendRequest(SharedPlanRequestTypeEnum requestType)
    {
        // The request to leave a group skips the internet check and the loading spinner
        if (requestType == SharedPlanRequestTypeEnum.SendGroupLeaveRequest)
        {
            return true;
        }

        // When offline, the no-internet dialog is queued and the request is not sent.
        if (showNoInternetDialogIfNeeded())
        {
            return false;
        }

        // When online, loading turns on, and the spinner appears only if the response takes longer
        // than a second.
        setNotificationsEnabled(true);
        return true;
    }

    private boolean hasDialogOfType(DialogType type)
    {
        // Scans the whole queue, including the dialog on screen at index 0.
        for (BaseDialog dialog : dialogQueue)
        {
            if (dialog.getDialogType() == type)
            {
                return true;
            }
        }

        return false;
    }

    protected final boolean hasQueuedDialogs()
    {
        return dialogQueue.size() > 0;
    }

    protected final void showDialog(DialogType type)
    {
        // Allows several dialogs of the same type; the loading spinner is shown through this path.
        enqueueDialog(BaseDialog.create(type), true);
    }

    protected final void showDialogIfAbsent(DialogType type)
    {
        // Drops the new dialog if one of the same type is already queued or on screen.
        enqueueDialog(BaseDialog.create(type), false);
    }

    protected final void queueDialog(BaseDialog dialog)
    {
        // A null dialog adds nothing but still shows the queue head when no dialog is on screen;
        // onDialogDismissed uses queueDialog(null) for exactly this.
        enqueueDialog(dialog, true);
    }

    protected final void enqueueDialog(BaseDialog dialog, boolean allowMultipleInstancesPerType)
    {
        if (dialog != null)
        {
            DialogType typeOfDialog = dialog.getDialogType();
            // A dialog is dropped when it duplicates a queued type and duplicates are not allowed,
            // or when it is an AlarmDialog after suppressAlarmDialog. For example,
            // showDialogIfAbsent(NoInternetDialog) while one is already queued adds nothing.
            boolean isDuplicate = hasDialogOfType(typeOfDialog) && !allowMultipleInstancesPerType;
            boolean shouldShow = true;
            if (!isDuplicate)
            {
                if (DialogType.AlarmDialog.equals(typeOfDialog) && !isAlarmDialogAllowed())
                {
                    shouldShow = false;
                }
            }
            else
            {
                shouldShow = false;
            }

            if (shouldShow)
            {
                Logger.format("showDialog(allowMultipleInstancesPerType [%s], dialogClass [%s], queueLength [%d]", String.valueOf(allowMultipleInstancesPerType), dialog.getClass()
                        .getSimpleName(), dialogQueue.size());
                dialogQueue.add(dialog);
            }
        }

        // Runs even when nothing was added, so this call also starts the queue head after a
        // dismissal or after an earlier show failed.
        if (!dialogShowing && !dialogQueue.isEmpty())
        {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            try
            {
                // dialogShowing is set only after show returns, so a failed show leaves the head
                // queued and a later enqueueDialog call tries again.
                getCurrentDialog().show(transaction, "dialog");
                dialogShowing = true;
            }
            catch (IllegalStateException ignored)
            {
                // the dialog stays queued but is not shown
            }
        }
    }

    protected final BaseDialog getCurrentDialog()
    {
        // Returns null on an empty queue. The spinner runnables test the result with instanceof,
        // which is false for null.
        return !dialogQueue.isEmpty() ? dialogQueue.get(0) : null;
    }

    protected final void dismissDialogsOfType(DialogType type)
    {
        // Walks backwards so that removing an entry does not shift the entries still to be
        // visited. For example, queue [A on screen, B, A] with type A removes index 2, skips B,
        // and dismisses index 0, which stays queued until onDialogDismissed takes it off.
        for (int i = dialogQueue.size() - 1; i >= 0; i--)
        {
            BaseDialog dialog = dialogQueue.get(i);
            if (dialog.getDialogType() == type)
            {
                if (i == 0 && dialogShowing)
                {
                    // this dialog is currently being displayed
                    dialog.dismiss();
                }
                else
                {
                    // Entries not on screen, including a head that was never shown, are simply
                    // removed.
                    dialogQueue.remove(i);
                }
            }
        }
    }

    private boolean isAlarmDialogAllowed()
    {
        return alarmDialogAllowed;
    }

    public final void suppressAlarmDialog()
    {
        // One-way: only AlarmDialog entries added afterwards are affected, and one that is already
        // queued stays.
        alarmDialogAllowed = false;
    }

    @Override
    public void onDialogDismissed(BaseDialog dialog)
    {
        // Cleared first so the posted queueDialog(null) below is able to start the next dialog.
        dialogShowing = false;

        // Remove the current dialog from the queue
        if (dialogQueue.isEmpty())
        {
            Logger.logWarning("DataManagerActivity", "Empty dialog queue");
        }
        else
        {
            // The head is removed only when it is the dialog that was dismissed; on a mismatch the
            // queue is left unchanged apart from the warning.
            if (getCurrentDialog() == dialog)
            {
                dialogQueue.remove(0);
            }
            else
            {
                Logger.logWarning("DataManagerActivity", "Dialog queue mismatch");
            }

            // A new Handler is used rather than the field, so the removeCallbacksAndMessages call
            // in onPause does not cancel this post.
            if (!dialogQueue.isEmpty())
            {
                // Show the next dialog outside the current call stack
                new Handler().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        queueDialog(null);
                    }
                });
            }
        }

        // Runs whether or not the queue matched, so every dismissed shared plan error dialog
        // reports its failure to the subclass.
        if (dialog.getDialogType() == DialogType.SharedPlanServerErrorDialog)
        {
            Bundle args = dialog.getArguments();
            SharedPlanRequestTypeEnum requestType = args.getParcelable("ARG_REQUEST_TYPE");
            SharedPlanResponse response = args.getParcelable("ARG_RESPONSE");

            // Without a stored response, a failed response is built from the request type alone,
            // so the subclass still learns which request failed.
            if (response == null)
            {
                response = new SharedPlanResponse(null, requestType);
                response.setWasSuccessful(false);
            }

            onSharedPlanFailure(response);
        }
    }

    /**
     * A bit set that starts with the bit of value 2 set. setDialogFlag sets or clears given bits
     * without touching the others.
     */
    private int dialogFlags = 2;

    public final int getDialogFlags()
    {
        return dialogFlags;
    }

    public final void setDialogFlag(int dialogFlag, boolean enabled)
    {
        if (enabled)
        {
            dialogFlags |= dialogFlag;
        }
        else
        {
            // Clears just the given bits: the AND keeps those bits of dialogFlag that are set, and
            // the XOR removes them. For example, flags 6 with flag 2 gives 6 & 2 = 2 and 6 ^ 2 =
            // 4, while flags 4 with flag 2 gives 4 & 2 = 0, so flags stay 4.
            dialogFlags ^= dialogFlags & dialogFlag;
        }
    }

    /**
     * Despite the name, this only requests or cancels the loading spinner, through
     * setLoadingVisible without force.
     */
    private void setNotificationsEnabled(boolean enabled)
    {
        setLoadingVisible(enabled, false);
    }

    private void setLoadingVisible(boolean visible, boolean force)
    {
        // A repeated request for the same state does nothing, so overlapping requests share one
        // spinner and the first hide ends it.
        if (loadingVisible == visible)
        {
            return;
        }

        loadingVisible = visible;
        if (visible)
        {
            int TIMEOUT_TO_SHOW_DIALOG = 1000;
            // Only show the LoadingSpinner after a delay
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // Checked again when the timer fires, so a hide within the first second means
                    // no spinner at all. For example, loading on at 0 ms and off at 400 ms leaves
                    // loadingVisible false at 1000 ms, so nothing is shown.
                    if (loadingVisible)
                    {
                        showDialog(DialogType.LoadingSpinner);
                        // Set when the spinner is queued; if another dialog is at the head, the
                        // spinner appears later but this time is not updated.
                        loadingShownAt = System.currentTimeMillis();
                    }
                }
            }, TIMEOUT_TO_SHOW_DIALOG);
        }
        else
        {
            // Dismisses only if the spinner is still the dialog at the head when it runs.
            final Runnable dismissRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    BaseDialog currentDialog = getCurrentDialog();
                    if (currentDialog instanceof LoadingSpinnerDialogFragment)
                    {
                        currentDialog.dismiss();
                    }
                }
            };

            int TIMEOUT_TO_HIDE_DIALOG = 1000;
            // No wait when the spinner is already at the head; otherwise the head is checked again
            // after one second.
            long delay = (getCurrentDialog() instanceof LoadingSpinnerDialogFragment) ? 0 : TIMEOUT_TO_HIDE_DIALOG;
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (getCurrentDialog() instanceof LoadingSpinnerDialogFragment)
                    {
                        if (force)
                        {
                            // Dismiss right away
                            dismissRunnable.run();
                        }
                        else
                        {
                            // Keeps the spinner up for at least one second after loadingShownAt.
                            // For example, shown at 1000 ms and hidden at 1300 ms gives
                            // loadingDuration 300 and a further wait of 700, so it closes at about
                            // 2000 ms; after 1500 ms on screen the wait is max(0, -500) = 0.
                            long remainingTime = TIMEOUT_TO_HIDE_DIALOG;
                            long loadingDuration = System.currentTimeMillis() - loadingShownAt;
                            long delay = Math.max(0, remainingTime - loadingDuration);
                            handler.postDelayed(dismissRunnable, delay);
                        }
                    }
                }
            }, delay);
        }
    }
}
