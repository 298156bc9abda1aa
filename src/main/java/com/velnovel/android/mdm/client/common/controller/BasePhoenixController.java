/*
 * Connects a UI-side controller to a data engine that it reaches through sync and async service
 * handles held by MyDataManagerApplication, and tells an EngineReadyListener once the engine's
 * database can be reached. isEngineAvailableOnResume needs both services bound and the
 * AsyncHandler not paused; it then runs a blocking database check and, if that fails, starts an
 * async check. onCheckedDatabaseConnection handles the async result: on success it calls
 * checkIsConnectedToEngine, whose connectedToEngine flag lets onEngineReady fire once until
 * resetConnectionFlag clears it, and on failure it asks again. Six interface methods (preferences,
 * active subscriber, the two database checks, permission changes) forward to a service. The rest
 * return a fixed false, null or 0, or do nothing, and a subclass can override them.
 */
package com.velnovel.android.mdm.client.common.controller;

import android.os.IBinder;
import android.os.RemoteException;

import com.velnovel.android.mdm.client.common.application.MyDataManagerApplication;
import com.velnovel.android.mdm.common.sdk.IAsyncService;
import com.velnovel.android.mdm.common.sdk.ICallback;
import com.velnovel.android.mdm.common.sdk.IEngineEventListener;
import com.velnovel.android.mdm.common.sdk.ISyncService;
import com.velnovel.android.mdm.common.sdk.entities.AlertRule;
import com.velnovel.android.mdm.common.sdk.entities.AppPermissionStates;
import com.velnovel.android.mdm.common.sdk.entities.AppVersion;
import com.velnovel.android.mdm.common.sdk.entities.AutomationTaskEnum;
import com.velnovel.android.mdm.common.sdk.entities.GeoRegion;
import com.velnovel.android.mdm.common.sdk.entities.ImportExportResponse;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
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
import com.velnovel.android.mdm.common.util.CrashReporter;
import com.velnovel.android.mdm.common.util.Logger;

import java.util.Date;
import java.util.List;

/**
 * Implements the whole IDataManagerServiceActivity interface, so a subclass only overrides the
 * calls it uses; the default methods below never throw and never reach a service.
 */
public class BasePhoenixController implements IDataManagerServiceActivity {
    /**
     * Called only from checkIsConnectedToEngine, at most once between calls to
     * resetConnectionFlag.
     */
    public interface EngineReadyListener {
        void onEngineReady();
    }

    /**
     * Not null-checked; a null listener makes checkIsConnectedToEngine throw a
     * NullPointerException when the engine first reports ready.
     */
    private EngineReadyListener engineListener;
    /**
     * Volatile so that a write made on one thread, such as the one delivering
     * onCheckedDatabaseConnection, is seen by a later checkIsConnectedToEngine on another thread.
     */
    private volatile boolean connectedToEngine = false;

    public BasePhoenixController(final EngineReadyListener listener) {
        engineListener = listener;
    }

    /**
     * Returns true only when both services are bound, the handler is not paused and the blocking
     * check reports a connection. If any precondition fails it returns false at once and starts no
     * async check, so nothing retries until the next call.
     */
    public final boolean isEngineAvailableOnResume() {
        boolean hasConnected = false;
        // isApplicationReady tests the sync binding and isServiceBound tests the async binding;
        // all three must hold before any service is called.
        if (isApplicationReady() && isServiceBound() && !isAsyncHandlerPaused()) {
            try {
                // syncCheckDatabaseConnection catches only RemoteException, so a null sync service
                // or any other runtime exception lands in the catch below and leaves hasConnected
                // false.
                hasConnected = syncCheckDatabaseConnection();
            } catch (Exception e) {
                CrashReporter.logException(new Exception("Caught exception when checking engine availability at app resume.", e));
                Logger.logFault("BasePhoenixController", "Caught exception when checking engine availability at app resume.");
            }

            // Reached when the blocking check returned false or threw. The async request passes
            // the shared Callback instance, and onCheckedDatabaseConnection handles the reported
            // answer.
            if (!hasConnected) {
                asyncCheckDatabaseConnection();
            }
        }

        return hasConnected;
    }

    /**
     * Clearing the flag lets the next successful checkIsConnectedToEngine call onEngineReady
     * again; without it, later checks skip the engine query entirely.
     */
    public final void resetConnectionFlag() {
        connectedToEngine = false;
    }

    /**
     * While the handler reports paused, isEngineAvailableOnResume neither queries the engine nor
     * starts the async check.
     */
    private static boolean isAsyncHandlerPaused() {
        return AsyncHandler.getInstance().getIsPaused();
    }

    private static boolean isApplicationReady() {
        return MyDataManagerApplication.isSyncServiceBound();
    }

    private static boolean isServiceBound() {
        return MyDataManagerApplication.isAsyncServiceBound();
    }

    /**
     * If this returns null, only syncFetchPreference catches the resulting NullPointerException.
     * The other sync forwarding methods let it reach their caller, except
     * syncCheckDatabaseConnection, whose exception is caught in isEngineAvailableOnResume.
     */
    protected static ISyncService getSyncService() {
        return MyDataManagerApplication.getSyncService();
    }

    /**
     * Used by asyncCheckDatabaseConnection and asyncHandlePermissionsChange; both catch only
     * RemoteException.
     */
    protected static IAsyncService getAsyncService() {
        return MyDataManagerApplication.getAsyncService();
    }

    @Override
    public void checkIsConnectedToEngine() {
        // Once connected, the short-circuit skips the service calls. For example, a first call
        // with the engine up sets the flag and notifies, and a second call returns without
        // querying. The flag is set before the listener runs, so a call from inside onEngineReady
        // does not notify twice.
        if (connectedToEngine == false && isEngineAvailableOnResume()) {
            connectedToEngine = true;
            engineListener.onEngineReady();
        }
    }

    @Override
    public String syncFetchPreference(String key, String defValue) {
        // defValue doubles as the result. On RemoteException or a null service the caller's
        // default comes back unchanged; for example, a failing call with default "x" returns "x".
        // On success the service's value replaces it, even if that value is null.
        try {
            defValue = getSyncService().fetchPreference(key, defValue);
        } catch (RemoteException e) {
            Logger.logFault("BasePhoenixController", "Failed to communicate with service");
        } catch (NullPointerException e) {
            CrashReporter.logExceptionWithPrefix(e, "getSyncService() returned null");
        }

        return defValue;
    }

    /**
     * Returns false both when the service refuses the update and when the call fails with
     * RemoteException, which is swallowed without logging.
     */
    @Override
    public boolean syncUpdatePreference(String key, String value) {
        boolean didUpdate = false;
        try {
            didUpdate = getSyncService().updatePreference(key, value);
        } catch (RemoteException e) {
        }

        return didUpdate;
    }

    /**
     * A RemoteException is logged and reported as not connected, so isEngineAvailableOnResume
     * treats it like a closed database and falls back to the async check.
     */
    @Override
    public boolean syncCheckDatabaseConnection() {
        boolean isConnected = false;
        try {
            isConnected = getSyncService().checkDatabaseConnection();
        } catch (RemoteException e) {
            Logger.logFault("BasePhoenixController", "Failed to communicate with service");
        }

        return isConnected;
    }

    /**
     * Null means either that the service had no subscriber or that the call failed with
     * RemoteException; the caller cannot tell the two apart.
     */
    @Override
    public MobileSubscriber syncFetchActiveSubscriber() {
        MobileSubscriber activeSubscriber = null;
        try {
            activeSubscriber = getSyncService().fetchActiveSubscriber();
        } catch (RemoteException e) {
        }

        return activeSubscriber;
    }

    /**
     * Returns before the check finishes. If the request itself fails, the failure is only logged
     * and no retry is scheduled here.
     */
    @Override
    public void asyncCheckDatabaseConnection() {
        try {
            getAsyncService().checkDatabaseConnection(Callback.getInstance());
        } catch (RemoteException e) {
            Logger.logFault("BasePhoenixController", "Failed to communicate with service");
        }
    }

    /**
     * Success runs checkIsConnectedToEngine, which repeats the blocking check unless the flag is
     * already set. If that repeat fails or the handler is paused, the repeat starts a fresh async
     * check when its preconditions still hold, and otherwise nothing further happens. Failure
     * requests another async check at once. The cycle ends on a success or when the request throws
     * RemoteException.
     */
    @Override
    public void onCheckedDatabaseConnection(boolean success) {
        if (success) {
            checkIsConnectedToEngine();
        } else {
            asyncCheckDatabaseConnection();
        }
    }

    /**
     * Passes both arrays to the async service unchanged and returns without waiting; a
     * RemoteException is logged and dropped.
     */
    @Override
    public void asyncHandlePermissionsChange(String[] packageNames, int[] modes) {
        try {
            getAsyncService().handlePermissionStateChange(packageNames, modes);
        } catch (RemoteException e) {
            Logger.logFault("BasePhoenixController", "Failed to communicate with service");
        }
    }

    /**
     * From here on, each method returns a fixed value or does nothing without touching either
     * service or the connection flag.
     */
    @Override
    public boolean syncGetRemoteRequestComplete() {
        return false;
    }

    @Override
    public boolean syncUpdateTriggeredAlert(TriggeredAlert triggeredAlertToUpdate) {
        return false;
    }

    @Override
    public boolean syncUpdateSharedPlanTriggeredAlert(SharedPlanTriggeredAlert triggeredAlertToUpdate) {
        return false;
    }

    /**
     * Returns null rather than a binder; anything that asks this object for its binder gets null.
     */
    @Override
    public IBinder asBinder() {
        return null;
    }

    @Override
    public boolean syncEnableOrDisableAlerts(boolean enable) {
        return false;
    }

    @Override
    public boolean syncEnableOrDisableNotifications(boolean enable) {
        return false;
    }

    @Override
    public boolean syncAddAlertRuleToPlan(AlertRule alertRuleToAdd) {
        return false;
    }

    @Override
    public boolean syncUpdateAlertRuleForPlan(AlertRule alertRuleToUpdate) {
        return false;
    }

    @Override
    public boolean syncRemoveAlertRuleFromPlan(AlertRule alertRuleToRemove) {
        return false;
    }

    /**
     * Starts no usage query and returns null for every argument combination; onFetchedUsage is
     * empty as well, so no usage data flows through this class.
     */
    @Override
    public String asyncFetchUsage(long nTimeStart, long nTimeStop, List<PlanConfig> planConfigs,
            UsageCategoryEnum eUsageType, UsageFilterEnum eUsageFilter, boolean includeSharedUsage,
            boolean waitForPlanUpdate, IntervalTypeEnum intervalType, int dayOfMonth, Date localTimeOfQuery) {
        return null;
    }

    @Override
    public String asyncFetchTotalUsage(long nTimeStart, long nTimeStop, List<PlanConfig> planConfigs,
            UsageCategoryEnum eUsageType, UsageFilterEnum eUsageFilter) {
        return null;
    }

    @Override
    public String asyncFetchRawUsage(long nTimeStart, long nTimeStop, List<PlanConfig> planConfigs,
            UsageCategoryEnum eUsageType, UsageFilterEnum eUsageFilter) {
        return null;
    }

    @Override
    public String asyncFetchEarliestUsageDate(List<PlanConfig> planConfigs, UsageCategoryEnum eUsageType) {
        return null;
    }

    @Override
    public List<ZeroRatedAppRule> syncFetchZeroRatedAppRulesForPlanConfig(PlanConfig planConfig) {
        return null;
    }

    @Override
    public boolean syncCreateOrUpdateZeroRatedAppRule(ZeroRatedAppRule rule, boolean isNew) {
        return false;
    }

    @Override
    public List<ZeroRatedTimeSlot> syncFetchZeroRatedTimeSlotsForPlanConfig(PlanConfig planConfig) {
        return null;
    }

    @Override
    public boolean syncCreateOrUpdateZeroRatedTimeSlot(ZeroRatedTimeSlot timeSlot, boolean isNew) {
        return false;
    }

    /**
     * Returns 0 without creating a time slot.
     */
    @Override
    public int syncCreateZeroRatedTimeSlot(ZeroRatedTimeSlot timeSlot) {
        return 0;
    }

    @Override
    public boolean syncCancelRequest(String requestCookie) {
        return false;
    }

    @Override
    public boolean syncCancelRequests(List<String> requestCookies) {
        return false;
    }

    /**
     * Responses delivered to this and the other empty on-callbacks are dropped unless a subclass
     * overrides them.
     */
    @Override
    public void onSharedPlanResponse(SharedPlanResponse response) {

    }

    @Override
    public String asyncFetchUsageForSharedPlanUser(SharedPlanUser user, long nTimeStart, long nTimeStop) {
        return null;
    }

    @Override
    public void onFetchedTotalUsage(UsageResponse response) {

    }

    @Override
    public void onFetchedUsage(UsageResponse response) {

    }

    @Override
    public void onFetchedRawUsage(UsageResponse response) {

    }

    @Override
    public void syncForceUpdateWidgets() {

    }

    @Override
    public void onImportedDatabase(ImportExportResponse response) {

    }

    @Override
    public void onExportedDatabase(ImportExportResponse response) {

    }

    @Override
    public PlanConfig syncResetPlan(PlanConfig planConfig) {
        return null;
    }

    @Override
    public void syncToggleIgnoreUsageInWidgets(boolean ignore) {

    }

    @Override
    public SharedPlanPlanConfig syncClearSharedPlanConfig() {
        return null;
    }

    @Override
    public PlanConfig syncFetchActivePlan() {
        return null;
    }

    @Override
    public List<PlanConfig> syncFetchAllPlans() {
        return null;
    }

    @Override
    public List<PlanConfig> syncFetchPlanByType(PlanModeTypeEnum planModeType) {
        return null;
    }

    @Override
    public List<AlertRule> syncFetchAlertRulesForPlan(PlanConfig planConfig) {
        return null;
    }

    @Override
    public void syncDiscardSharedPlan(SharedPlanPlanConfig sharedPlanConfig) {

    }

    @Override
    public boolean syncIsPhoneInRoamingOnly() {
        return false;
    }

    @Override
    public AlertRule syncFetchAlertRuleForPlanByName(PlanConfig planConfig, String name, boolean isPlanned) {
        return null;
    }

    @Override
    public void syncRegisterEventListener(IEngineEventListener eventListener) {

    }

    @Override
    public void syncUnregisterEventListener(IEngineEventListener eventListener) {

    }

    @Override
    public void asyncStartDebugDataGeneration(long nTimeStart, long nTimeStop, int nTotalSecondsBetweenDebugData,
            int nCurrentSecondsBetweenDebugData, String packageNames[], int nSecondsPerPackage, boolean modePerPackage, ICallback callback) {
        return;
    }

    /**
     * Does nothing here; in this class readiness is tracked only through
     * onCheckedDatabaseConnection and checkIsConnectedToEngine.
     */
    @Override
    public void onDatabaseAvailable() throws RemoteException {
        return;
    }

    /**
     * Returns 0 regardless of any terms acceptance made through syncAcceptTermsOfService, which is
     * also empty.
     */
    @Override
    public long syncGetTosAcceptedTimestamp() {
        return 0;
    }

    @Override
    public void syncAcceptTermsOfService(boolean applicationWideTos) {
        return;
    }

    @Override
    public boolean syncUpdatePlan(PlanConfig config) {
        return false;
    }

    @Override
    public void syncSetPersistentNotificationState(PersistentNotificationComponentEnum component, boolean isEnabled) {
        return;
    }

    @Override
    public boolean updateSharedPlanAllocations(long billingCycle, long nextBillingCycle) {
        return false;
    }

    @Override
    public SharedPlanDevice syncFetchSharedPlanDevice() {
        return null;
    }

    @Override
    public List<SharedPlanDevice> syncFetchAllSharedPlanDevices() {
        return null;
    }

    @Override
    public boolean syncUpdateSharedPlanDeviceAndUserDisplayName(String newDisplayName) {
        return false;
    }

    @Override
    public SharedPlanPlanConfig syncFetchSharedPlanConfigForPlanModeType(PlanModeTypeEnum planModeType) {
        return null;
    }

    @Override
    public boolean syncUpdateSharedPlanConfig(SharedPlanPlanConfig config) {
        return false;
    }

    @Override
    public boolean syncResetSharedPlanConfig() {
        return false;
    }

    @Override
    public List<SharedPlanAlertRule> syncFetchSharedPlanAlertRulesForSharedPlan(SharedPlanPlanConfig sharedPlanConfig) {
        return null;
    }

    @Override
    public SharedPlanAlertRule syncFetchSharedPlanAlertRuleForSharedPlanByName(SharedPlanPlanConfig planConfig, String name,
            boolean isPlanned) {
        return null;
    }

    @Override
    public boolean syncUpdateSharedPlanAlertRuleForSharedPlan(SharedPlanAlertRule alertRule) {
        return false;
    }

    /**
     * Both overloads, with and without the retry flag, send nothing.
     */
    @Override
    public void asyncSendGenericSyncRequest() {

    }

    @Override
    public void asyncSendGenericSyncRequest(boolean isRetry) {

    }

    @Override
    public void asyncSendGroupCreateRequest(String palName) {

    }

    @Override
    public void asyncSendDeviceRegisterRequest() {

    }

    @Override
    public void asyncSendGroupJoinRequest() {

    }

    @Override
    public void asyncSendCombinedJoinAndRegisterRequest() {

    }

    @Override
    public void asyncSendGroupLeaveRequest(String deviceOrUserIdentifier) {

    }

    @Override
    public void asyncSendDeviceDeletionRequest(String pin, SharedPlanDevice deviceToDelete) {

    }

    @Override
    public void asyncSendGroupDeleteRequest(String pin) {

    }

    @Override
    public void asyncSendGroupFetchRequestWithPin(String pin) {

    }

    @Override
    public void asyncSendGroupFetchServerIdOnlyRequestWithPin(String pin) {

    }

    @Override
    public void asyncSendGroupSyncRequest() {

    }

    /**
     * All three overloads send nothing, whatever the update flags or device lists.
     */
    @Override
    public void asyncSendGroupUpdateRequest(String pin, String newPalName,
            SharedPlanPlanConfig sharedPlanConfig, boolean palNameUpdate, boolean palConfigUpdate) {

    }

    @Override
    public void asyncSendGroupUpdateRequest(String pin, String newPalName,
            SharedPlanPlanConfig sharedPlanConfig, boolean palNameUpdate, List<SharedPlanDevice> devices, boolean removeDevices) {

    }

    @Override
    public void asyncSendGroupUpdateRequest(String pin, String newPalName,
            SharedPlanPlanConfig updatedPlanConfig, boolean palNameUpdate, List<SharedPlanDevice> devices) {

    }

    @Override
    public void asyncSendGroupPinUpdateRequest(String palName, SharedPlanPinRequestTypeEnum pinRequestType) {

    }

    @Override
    public void asyncSendStatsFetchRequest(long statsPeriodStart, long statsPeriodEnd) {

    }

    @Override
    public void asyncSendStatsDetailFetchRequest(SharedPlanDevice deviceToResetAndFetch, long statsPeriodStart, long statsPeriodEnd) {

    }

    @Override
    public void asyncSendStatsReportRequest() {

    }

    /**
     * Always reports that no shared plan is active.
     */
    @Override
    public boolean syncGetIsSharedPlanActive() {
        return false;
    }

    @Override
    public void syncCancelAcceptTosNotification() {
        return;
    }

    @Override
    public void onSharedPlanGroupDetailsUpdated(ServerResponseCodeEnum serverResponse) throws RemoteException {
    }

    @Override
    public void onSharedPlanUsageUpdated(ServerResponseCodeEnum serverResponse) throws RemoteException {
    }

    @Override
    public void onLocationSettingsChanged(boolean enabled) throws RemoteException {
    }

    @Override
    public void onAutomationHelper(AutomationTaskEnum automationTask) throws RemoteException {
    }

    @Override
    public void syncSetLocationMonitoringEnabled(boolean enable) {
    }

    @Override
    public void onAppOpsModeChanged(AppPermissionStates permissionStates) throws RemoteException {
    }

    @Override
    public List<AppVersion> syncFetchAllAppVersions() {
        return null;
    }

    @Override
    public void onPersistentStoreReady() {
    }

    /**
     * Leaves connectedToEngine unchanged even when active is false; only resetConnectionFlag
     * clears it.
     */
    @Override
    public void onEngineStateChanged(boolean active) throws RemoteException {
    }

    /**
     * Returns 0 without querying, so a caller cannot tell it apart from a real zero result.
     */
    @Override
    public long syncFetchEarliestUsageDate(List<PlanConfig> planConfigs) {
        return 0;
    }

    @Override
    public long syncFetchTotalUsage(long nTimeStart, long nTimeStop,
            List<PlanConfig> planConfigs, UsageCategoryEnum searchType, UsageFilterEnum filterType) {
        return 0;
    }

    @Override
    public long syncFetchEarliestLocationUsageDate(List<PlanConfig> planConfigs) {
        return 0;
    }

    @Override
    public String asyncFetchUsageInRegion(long startTime, long endTime, GeoRegion region, List<PlanConfig> planConfigs,
            UsageCategoryEnum usageCategory, UsageFilterEnum usageFilter, boolean waitForPlanUpdate) {
        return null;
    }

    @Override
    public void onUsageUpdated() throws RemoteException {
    }

    @Override
    public void onFetchedUsageInRegion(UsageResponse usageResponse) {
    }

    @Override
    public String asyncFetchUsageForSharedPlanGroup(SharedPlanGroup planGroup, long startTime, long endTime) {
        return null;
    }

    @Override
    public String asyncFetchUsageForSharedPlanDevice(SharedPlanDevice planDevice, long startTime, long endTime) {
        return null;
    }

    /**
     * Progress values are ignored; nothing here tracks migration state.
     */
    @Override
    public void onDatabaseMigrationProgress(int percentComplete) throws RemoteException {
    }
    
    @Override
    public void onConfigurationChanged() throws RemoteException {
    }

    @Override
    public void onAlertsTriggered() throws RemoteException {
    }

    @Override
    public void asyncFetchDebugPackage(long startDate, long endDate) {
    }

    @Override
    public void onFetchedDebugPackage(String pathToPackage) {
    }

    @Override
    public void syncAcknowledgeDeviceRemoved() {
    }

    @Override
    public void asyncFetchDatabaseExtract(long startDate, long endDate) {
    }

    @Override
    public void onFetchedDatabaseExtract(String pathToExtract) {
    }

    @Override
    public void onFetchedEarliestUsageDate(TimestampResponse earliestDate) {
    }

    @Override
    public void onDebugGenerateDataComplete(AutomationTaskEnum type) {
    }

    @Override
    public void onFetchedAllTriggeredAlertsForPlan(List<TriggeredAlert> triggeredAlerts) {
    }

    @Override
    public void asyncFetchTriggeredAlertsForPlan(PlanConfig planConfig) {
    }

    @Override
    public void onFetchedAllTriggeredAlerts(List<TriggeredAlert> triggeredAlerts) {
    }

    @Override
    public void asyncFetchAllTriggeredAlerts() {
    }

    @Override
    public String asyncFetchEarliestLocationUsageDate(List<PlanConfig> planConfigs) {
        return null;
    }

    /**
     * Starts no fetch, and no matching on-callback for shared plan alerts is declared in this
     * class.
     */
    @Override
    public void asyncFetchAllSharedPlanTriggeredAlerts() {
    }

}
