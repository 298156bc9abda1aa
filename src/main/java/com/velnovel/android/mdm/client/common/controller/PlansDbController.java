/*
 * Connects a client screen to a bound plans service, so it can load, save and reset mobile data
 * plans and shared-plan groups, fetch usage totals, and send group and roaming requests.
 * Synchronous calls go through getSyncService() and return a default (null, false or an empty
 * list) when a RemoteException is thrown. Asynchronous calls go through getAsyncService() with
 * Callback.getInstance() as the reply target, and their results come back through
 * onSharedPlanResponse and onFetchedTotalUsage. Usage refreshes store their request id in
 * pendingRequests, and a result reaches the listener only if its id is still there.
 * pauseAsyncHandler cancels those ids and detaches the AsyncHandler, and resumeAsyncHandler
 * attaches it again.
 */
package com.velnovel.android.mdm.client.common.controller;

import android.os.RemoteException;

import com.velnovel.android.mdm.common.sdk.entities.AutomationTaskEnum;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.MdmDate;
import com.velnovel.android.mdm.common.sdk.entities.MobileNetwork;
import com.velnovel.android.mdm.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.ServerResponseCodeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanDevice;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanGroup;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanRequestTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanResponse;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageResponse;
import com.velnovel.android.mdm.common.sdk.implementation.AsyncHandler;
import com.velnovel.android.mdm.common.sdk.implementation.Callback;
import com.velnovel.android.mdm.common.sdk.interfaces.IPlanConfig;
import com.velnovel.android.mdm.common.util.CommonUtils;
import com.velnovel.android.mdm.common.util.Logger;
import com.velnovel.android.mdm.common.util.PeriodBoundary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each instance keeps its own pending-request map and plan mode, so a result is matched only
 * against the requests this instance started.
 */
public final class PlansDbController extends BasePhoenixController
{
    // Interfaces
    public interface PlanEventListener extends BasePhoenixController.EngineReadyListener
    {
        /**
         * Called from onAutomationHelper with the task passed on unchanged.
         */
        void onAutomationTask(AutomationTaskEnum automationTask);
        /**
         * Called for failed group create, stats, PIN fetch, join-and-register, device deletion and
         * group update responses, and with SendGroupSyncRequest when group details come back with
         * any code other than Ok.
         */
        void onSharedPlanRequestFailed(SharedPlanRequestTypeEnum requestType);
        /**
         * Called for the same request types as the failure callback, when the response reports
         * success or the group-details code is Ok.
         */
        void onSharedPlanRequestSucceeded(SharedPlanRequestTypeEnum requestType);
        /**
         * Receives the usage total of a successful response whose request id was still pending;
         * responses for cancelled or unknown ids never reach it.
         */
        void onUsageUpdated(long total);
        /**
         * Called only by loadPlan, and only when a config was found.
         */
        void onPlanConfigLoaded(IPlanConfig config);
    }

    // Data
    private PlanModeTypeEnum  planModeType;
    /**
     * Stays null when the EngineReadyListener constructor is used, so every callback below checks
     * it first and drops the event when it is null.
     */
    private PlanEventListener listener;
    /**
     * Maps each usage request id to the plan config it was started for. An entry is removed when a
     * successful result for it arrives, and all entries are cleared by cancelPendingRequests.
     * Failed results leave their entry in place.
     */
    private Map<String, IPlanConfig> pendingRequests;

    // PlansDbController
    public PlansDbController(PlanEventListener listener)
    {
        super(listener);
        this.listener = listener;
        pendingRequests = new HashMap<String, IPlanConfig>();
    }

    /**
     * Java picks the PlanEventListener constructor whenever the argument's static type is
     * PlanEventListener, because that overload is more specific. This one keeps only the
     * engine-ready callback and leaves listener null.
     */
    public PlansDbController(EngineReadyListener listener)
    {
        super(listener);
        this.listener = null;
        this.pendingRequests = new HashMap<String, IPlanConfig>();
    }

    /**
     * loadPlan reads this value. Until it is set, null is what gets passed to the service.
     */
    public final void setPlanModeType(PlanModeTypeEnum planModeType)
    {
        this.planModeType = planModeType;
    }

    public final void pauseAsyncHandler()
    {
        // Pending ids are cancelled and the map cleared first. A result that arrives after the
        // pause then finds no entry and is only logged.
        cancelPendingRequests();

        // Pausing happens before the activity is detached, the reverse of the order in
        // resumeAsyncHandler.
        AsyncHandler.getInstance().setPaused(true);
        AsyncHandler.getInstance().setActivity(null);

        resetConnectionFlag();
    }

    public final void resumeAsyncHandler()
    {
        try
        {
            // Connect the engine proxy
            AsyncHandler.getInstance().setActivity(this);
            // The controller is attached as the activity before the handler is unpaused.
            AsyncHandler.getInstance().setPaused(false);
            // This runs inside the try, so a SecurityException here is logged as a warning and not
            // thrown to the caller.
            checkIsConnectedToEngine();
        }
        catch (SecurityException se)
        {
            // Application does not have permission to access services
            Logger.logWarning(PlansDbController.class.getSimpleName(), "Application does not have permission to access services");
        }
    }

    /**
     * The local plan path takes the first plan for the stored mode type; with an empty list, which
     * is also what a failed service call returns, the listener is not called.
     */
    public final void loadPlan(boolean isSharedPlan)
    {
        // The shared path gives a null config when the service call fails; the listener is not
        // called then either.
        List<PlanConfig> planList = isSharedPlan ? null : syncFetchPlanByType(planModeType);
        // Example: loadPlan(false) when the service returns two plans for the stored mode passes
        // the first plan to onPlanConfigLoaded. If it returns an empty list, nothing is passed on.
        IPlanConfig planConfig = isSharedPlan ? syncFetchSharedPlanConfigForPlanModeType(planModeType)
                                              : (planList.isEmpty() ? null : planList.get(0));
        
        if (null != listener && null != planConfig)
        {
            listener.onPlanConfigLoaded(planConfig);
        }
    }

    public final boolean savePlanConfig(IPlanConfig planConfig)
    {
        // The cast is picked by getIsShared(), so the config's flag must match its class. A shared
        // flag on a plain PlanConfig throws ClassCastException. The result is the service's
        // success flag, or false on a RemoteException.
        return planConfig.getIsShared() ? syncUpdateSharedPlanConfig((SharedPlanPlanConfig)planConfig)
                                        : syncUpdatePlan((PlanConfig)planConfig);
    }

    public final void refreshUsage(IPlanConfig planConfig)
    {
        Date now  = new Date();
        // Both boundaries come from the same "now", so start and end bracket the period that
        // contains the current time, as epoch milliseconds.
        long start = planConfig.clampToPeriodBoundary(now, PeriodBoundary.StartBoundary, true).getTime();
        long end   = planConfig.clampToPeriodBoundary(now, PeriodBoundary.EndBoundary,   true).getTime();

        String guid = null;
        if (planConfig.getIsShared())
        {
            List<SharedPlanDevice> devices = syncFetchAllSharedPlanDevices();

            // Any device count other than one, zero included, takes the group path. Example: with
            // three devices, one FetchUsageForSharedPlanGroup request covers the whole group. With
            // exactly one device, the usage is fetched for the local plan instead. A
            // RemoteException while listing devices gives an empty list, which also takes the
            // group path.
            if (devices.size() != 1)
            {
                // The group comes from the config itself, which getIsShared() has just marked as a
                // shared-plan config.
                SharedPlanGroup group = (SharedPlanGroup)planConfig.getGroup();
                guid = asyncFetchUsageForSharedPlanGroup(group, start, end);
            }
            else
            {
                // Only one device in the shared group: fetch the plan again and work out the usage locally.
                planConfig = syncFetchPlanByType(planConfig.getPlanModeType()).get(0);
                
                // planConfig now holds the refetched local plan, and that plan is what gets stored
                // against the request id below.
                guid = asyncFetchTotalUsage(start, end, Arrays.asList((PlanConfig)planConfig),
                                            UsageCategoryEnum.Data,
                                            UsageFilterEnum.NonZeroRatedOnly);
            }
        }
        else
        {
            // Non-shared plans always ask for a data total over non-zero-rated traffic for this
            // one plan.
            guid = asyncFetchTotalUsage(start, end, Arrays.asList((PlanConfig)planConfig),
                                        UsageCategoryEnum.Data,
                                        UsageFilterEnum.NonZeroRatedOnly);
        }

        // The id is generated before the service call, so an id is stored even when the call
        // threw. Such an entry stays until it is cancelled.
        pendingRequests.put(guid, planConfig);
    }

    private void handleSharedPlanResult(SharedPlanResponse result)
    {
        // The success flag is passed on as given, so a failed group-usage response leaves its
        // request pending.
        completeRequest(result.getWasSuccessful(), result.getGuid(), result.getUsage());
    }

    private void handleUsageResponse(UsageResponse result)
    {
        // A usage response has no success flag here, so it is always treated as successful.
        completeRequest(true, result.getGuid(), result.getTotalUsage());
    }

    /**
     * A duplicate response for the same id finds the entry already removed and is only logged, so
     * the listener gets each total at most once.
     */
    private void completeRequest(boolean wasSuccessful, String guid, long total)
    {
        // Failed requests are ignored
        if (wasSuccessful)
        {
            if (!pendingRequests.containsKey(guid))
            {
                Logger.format("Request [%s] no longer required", guid);
            }
            else
            {
                pendingRequests.remove(guid);

                if (null != listener)
                {
                    listener.onUsageUpdated(total);
                }
            }
        }
    }

    /**
     * Only the success flag decides which callback fires, and the response's own request type is
     * passed on.
     */
    private void handleSharedPlanRequestResult(SharedPlanResponse result)
    {
        if (null != listener)
        {
            if (result.getWasSuccessful())
            {
                listener.onSharedPlanRequestSucceeded(result.getRequestType());
            }
            else
            {
                listener.onSharedPlanRequestFailed(result.getRequestType());
            }
        }
    }

    private void cancelPendingRequests()
    {
        // Cancel all requests that are still pending
        if (!pendingRequests.isEmpty())
        {
            // The keys are copied into a new list before the map is cleared below, so the clear
            // does not change the list sent to the service.
            List<String> guidList = new ArrayList<String>(pendingRequests.keySet());
            syncCancelRequests(guidList);
            // The map is cleared whatever syncCancelRequests returns, including false after a
            // RemoteException.
            pendingRequests.clear();
        }
    }

    @Override
    public final void onSharedPlanGroupDetailsUpdated(ServerResponseCodeEnum responseCode)
    throws RemoteException
    {
        if (null != listener)
        {
            // We have received the updated group details
            if (responseCode.equals(ServerResponseCodeEnum.Ok))
            {
                listener.onSharedPlanRequestSucceeded(SharedPlanRequestTypeEnum.SendGroupSyncRequest);
            }
            else
            {
                listener.onSharedPlanRequestFailed(SharedPlanRequestTypeEnum.SendGroupSyncRequest);
            }
        }
    }

    @Override
    public final void onAutomationHelper(AutomationTaskEnum task)
    throws RemoteException
    {
        if (null != listener)
        {
            listener.onAutomationTask(task);
        }
    }

    @Override
    public final SharedPlanPlanConfig syncFetchSharedPlanConfigForPlanModeType(PlanModeTypeEnum planModeType)
    {
        SharedPlanPlanConfig planConfig = null;

        try
        {
            // Returns null when the service call throws. loadPlan then skips the listener.
            planConfig = getSyncService().fetchSharedPlanConfigForPlanModeType(planModeType);
        }
        catch (RemoteException re)
        {
            Logger.logFault(PlansDbController.class.getSimpleName(), "Failed to communicate with service");
        }

        return planConfig;
    }

    @Override
    public final boolean syncUpdateSharedPlanConfig(SharedPlanPlanConfig planConfig)
    {
        boolean isSuccess = false;

        try
        {
            // A RemoteException leaves the result false, so a caller cannot tell a refused update
            // from a failed call.
            isSuccess = getSyncService().updateSharedPlanConfig(planConfig);
        }
        catch (RemoteException re)
        {

        }

        return isSuccess;
    }

    @Override
    public final SharedPlanDevice syncFetchSharedPlanDevice()
    {
        SharedPlanDevice planDevice = null;

        try
        {
            // Returns null when the service call throws.
            planDevice = getSyncService().fetchSharedPlanDevice();
        }
        catch (RemoteException re)
        {

        }

        return planDevice;
    }

    @Override
    public final boolean syncUpdateSharedPlanDeviceAndUserDisplayName(String displayName)
    {
        boolean isSuccess = false;

        try
        {
            isSuccess = getSyncService().updateSharedPlanDeviceAndUserDisplayName(displayName);
        }
        catch (RemoteException re)
        {

        }

        return isSuccess;
    }

    @Override
    public final List<SharedPlanDevice> syncFetchAllSharedPlanDevices()
    {
        List<SharedPlanDevice> planDevices = null;

        try
        {
            // If the service returns normally, its list is passed through as is.
            planDevices = getSyncService().fetchAllSharedPlanDevices();
        }
        catch (RemoteException re)
        {
            // On a RemoteException an empty list is returned instead of null, so callers can read
            // size() safely.
            planDevices = new ArrayList<SharedPlanDevice>();
        }

        return planDevices;
    }

    @Override
    public final boolean syncGetIsSharedPlanActive()
    {
        boolean isSuccess = false;

        try
        {
            // A failed call reports the shared plan as not active.
            isSuccess = getSyncService().getIsSharedPlanActive();
        }
        catch (RemoteException re)
        {
            Logger.logFault(PlansDbController.class.getSimpleName(), "Failed to communicate with service");
        }

        return isSuccess;
    }

    @Override
    public final boolean syncResetSharedPlanConfig()
    {
        boolean isSuccess = false;

        try
        {
            isSuccess = getSyncService().resetSharedPlanConfig();
        }
        catch (RemoteException re)
        {
            Logger.logError(PlansDbController.class.getSimpleName(), "Failed to communicate with service");
        }

        return isSuccess;
    }

    @Override
    public final SharedPlanPlanConfig syncClearSharedPlanConfig()
    {
        SharedPlanPlanConfig planConfig = null;

        try
        {
            // Returns null when the service call throws.
            planConfig = getSyncService().clearSharedPlanConfig();
        }
        catch (RemoteException re)
        {
            Logger.logError(PlansDbController.class.getSimpleName(), "Failed to communicate with service");
        }

        return planConfig;
    }

    @Override
    public final boolean syncGetRemoteRequestComplete()
    {
        boolean isSuccess = false;

        try
        {
            isSuccess = getSyncService().getRemoteRequestComplete();
        }
        catch (RemoteException re)
        {

        }

        return isSuccess;
    }

    @Override
    public final boolean syncIsPhoneInRoamingOnly()
    {
        boolean isSuccess = false;

        try
        {
            // A failed call reports false.
            isSuccess = getSyncService().isPhoneInRoamingOnly();
        }
        catch (RemoteException re)
        {

        }

        return isSuccess;
    }

    @Override
    public final boolean updateSharedPlanAllocations(long wifiAllocation, long cellularAllocation)
    {
        boolean isSuccess = false;

        try
        {
            // Both allocations go to the service in one call, and the method reports only its
            // overall success flag.
            isSuccess = getSyncService().updateSharedPlanAllocations(wifiAllocation, cellularAllocation);
        }
        catch (RemoteException re)
        {

        }

        return isSuccess;
    }

    /**
     * Because this static method calls getSyncService(), that accessor must itself be static.
     */
    public static boolean checkIsEuRoamingNetwork(MobileNetwork mobileNetwork)
    {
        boolean isSuccess = false;

        // A null network returns false without calling the service.
        if (null != mobileNetwork)
        {
            try
            {
                isSuccess = getSyncService().isEuRoamingNetwork(mobileNetwork);
            }
            catch (RemoteException re)
            {
                Logger.logError(PlansDbController.class.getSimpleName(), "Failed to communicate with service");
            }
        }

        return isSuccess;
    }

    public static boolean fetchEuRoamingEnabled(MobileSubscriber mobileSubscriber)
    {
        boolean isSuccess = false;

        try
        {
            // A failed call reads as roaming disabled, the same as a real false.
            isSuccess = getSyncService().isEuRoamingEnabled(mobileSubscriber);
        }
        catch (RemoteException re)
        {
            Logger.logError(PlansDbController.class.getSimpleName(), "Failed to communicate with service");
        }

        return isSuccess;
    }

    public static void storeEuRoamingEnabled(MobileSubscriber mobileSubscriber, boolean isEnabled)
    {
        try
        {
            // The outcome is not reported; a RemoteException is only logged.
            getSyncService().setEuRoamingEnabled(mobileSubscriber, isEnabled);
        }
        catch (RemoteException re)
        {
            Logger.logError(PlansDbController.class.getSimpleName(), "Failed to communicate with service");
        }
    }

    @Override
    public final void asyncSendGenericSyncRequest(boolean syncFlag)
    {
        try
        {
            // Nothing is passed as the reply target, unlike the group requests below.
            getAsyncService().sendGenericSyncRequest(syncFlag);
        }
        catch (RemoteException re)
        {

        }
    }

    @Override
    public final void asyncSendGroupFetchRequestWithPin(String accessPin)
    {
        try
        {
            getAsyncService().sendGroupFetchRequestWithPin("", accessPin, Callback.getInstance());
        }
        catch (RemoteException re)
        {

        }
    }

    @Override
    public final void asyncSendGroupUpdateRequest(String groupId, String groupName, SharedPlanPlanConfig planConfig, boolean isAdmin, List<SharedPlanDevice> devices, boolean localDeviceLeft)
    {
        // Forwards to the five-argument overload, so the device list is sent through
        // sendGroupUpdateRequest.
        asyncSendGroupUpdateRequest(groupId, groupName, planConfig, isAdmin, devices);
    }

    @Override
    public final void asyncSendGroupUpdateRequest(String groupId, String groupName, SharedPlanPlanConfig planConfig, boolean isAdmin, List<SharedPlanDevice> devices)
    {
        try
        {
            getAsyncService().sendGroupUpdateRequest(groupId, groupName, planConfig, isAdmin, devices, Callback.getInstance());
        }
        catch (RemoteException re)
        {
            Logger.logError(PlansDbController.class.getSimpleName(), "Failed to communicate with service");
        }
    }

    @Override
    public final void asyncSendGroupUpdateRequest(String groupId, String groupName, SharedPlanPlanConfig planConfig, boolean isAdmin, boolean localDeviceLeft)
    {
        try
        {
            // This overload sends no device list and uses the service's local-devices variant,
            // passing localDeviceLeft on.
            getAsyncService().sendGroupUpdateRequestWithLocalDevices(groupId, groupName, planConfig, isAdmin, localDeviceLeft, Callback.getInstance());
        }
        catch (RemoteException re)
        {
            Logger.logError(PlansDbController.class.getSimpleName(), "Failed to communicate with service");
        }
    }

    @Override
    public final void asyncSendGroupCreateRequest(String groupName)
    {
        try
        {
            getAsyncService().sendGroupCreateRequest(groupName, Callback.getInstance());
        }
        catch (RemoteException re)
        {
            Logger.logFault(PlansDbController.class.getSimpleName(), "Failed to communicate with service");
        }
    }

    @Override
    public final void asyncSendDeviceDeletionRequest(String guid, SharedPlanDevice planDevice)
    {
        try
        {
            // The caller supplies the id here, not the controller.
            getAsyncService().sendDeviceDeletionRequest(guid, planDevice, Callback.getInstance());
        }
        catch (RemoteException re)
        {

        }
    }

    @Override
    public final void asyncSendCombinedJoinAndRegisterRequest()
    {
        try
        {
            getAsyncService().sendCombinedJoinAndRegisterRequest(Callback.getInstance());
        }
        catch (RemoteException re)
        {
            Logger.logFault(PlansDbController.class.getSimpleName(), "Failed to communicate with service");
        }
    }

    @Override
    public final void asyncSendGroupLeaveRequest(String guid)
    {
        try
        {
            // The caller supplies the id, and the call is not added to pendingRequests.
            getAsyncService().sendGroupLeaveRequest(guid, Callback.getInstance());
        }
        catch (RemoteException re)
        {

        }
    }

    @Override
    public final void asyncSendStatsReportRequest()
    {
        try
        {
            getAsyncService().sendStatsReportRequest(Callback.getInstance());
        }
        catch (RemoteException re)
        {
            Logger.logError(PlansDbController.class.getSimpleName(), "Failed to communicate with service");
        }
    }

    @Override
    public final String asyncFetchUsageForSharedPlanGroup(SharedPlanGroup planGroup, long start, long end)
    {
        // The id is created before the call and returned even when the call throws. refreshUsage
        // relies on always getting a non-null key.
        String requestId = CommonUtils.generateUuid();

        try
        {
            getAsyncService().fetchUsageForSharedPlanGroup(requestId, planGroup, start, end, Callback.getInstance());
        }
        catch (RemoteException re)
        {
            Logger.logFault(PlansDbController.class.getSimpleName(), "Failed to communicate with service");
        }

        return requestId;
    }

    @Override
    public final void onSharedPlanResponse(SharedPlanResponse response)
    {
        // Java matches case labels whatever their order, so a default written first still catches
        // only the types not listed. Those responses are ignored.
        switch (response.getRequestType())
        {
            default:
            {
                break;
            }
            case SendGroupCreateRequest:
            case SendStatsReportRequest:
            case SendGroupFetchRequestWithPin:
            case SendCombinedJoinAndRegisterRequest:
            case SendDeviceDeletionRequest:
            case SendGroupUpdateRequest:
            {
                handleSharedPlanRequestResult(response);
                break;
            }
            // Group usage results go to the pending-request path, not to the success and failure
            // callbacks.
            case FetchUsageForSharedPlanGroup:
            {
                handleSharedPlanResult(response);
                break;
            }
        }
    }

    @Override
    public final List<PlanConfig> syncFetchPlanByType(PlanModeTypeEnum planModeType)
    {
        List<PlanConfig> planList = null;

        try
        {
            // If the service returns normally, its list is returned as is.
            planList = getSyncService().fetchPlanByType(planModeType);
        }
        catch (RemoteException re)
        {
            Logger.logFault(PlansDbController.class.getSimpleName(), "Failed to communicate with service");
            // An empty list here makes loadPlan skip the listener.
            planList = new ArrayList<PlanConfig>();
        }
        finally
        {
        }

        return planList;
    }

    @Override
    public final boolean syncUpdatePlan(PlanConfig planConfig)
    {
        boolean isSuccess = false;

        try
        {
            isSuccess = getSyncService().updatePlan(planConfig);
        }
        catch (RemoteException re)
        {
            Logger.logFault(PlansDbController.class.getSimpleName(), "Failed to communicate with service");
        }
        finally
        {
        }

        return isSuccess;
    }

    @Override
    public final PlanConfig syncResetPlan(PlanConfig planConfig)
    {

        PlanConfig newPlanConfig = null;
        try
        {
            // Returns the service's replacement config, or null when the call throws.
            newPlanConfig = getSyncService().resetPlan(planConfig);
        }
        catch (RemoteException re)
        {
            Logger.logError(PlansDbController.class.getSimpleName(), "Failed to communicate with service");
        }
        finally
        {
        }
        return newPlanConfig;

    }

    @Override
    public final void syncDiscardSharedPlan(SharedPlanPlanConfig planConfig)
    {
        try
        {
            // The outcome is not reported; a RemoteException is only logged.
            getSyncService().discardSharedPlan(planConfig);
        }
        catch (RemoteException e)
        {
            Logger.logError(PlansDbController.class.getSimpleName(), "Failed to communicate with service");
        }
        finally
        {

        }
    }

    @Override
    public final boolean syncCancelRequests(List<String> requestIdList)
    {
        boolean isSuccess = false;

        try
        {
            // Returns false when the call throws. cancelPendingRequests clears its map either way.
            isSuccess = getSyncService().cancelRequests(requestIdList);
        }
        catch (RemoteException re)
        {

        }
        finally
        {
        }

        return isSuccess;
    }

    @Override
    public final String asyncFetchUsage(long start, long end, List<PlanConfig> configList, UsageCategoryEnum usageCategory, UsageFilterEnum usageFilter, boolean useClamping, boolean extraFlag, IntervalTypeEnum intervalType, int intervalMultiplier, Date sunday)
    {
        // The id is generated before the call so it can be returned even when the call fails.
        String requestId = CommonUtils.generateUuid();

        try
        {
            // The Date is converted with MdmDate.fromDate before it is sent, and results come back
            // through Callback.getInstance().
            getAsyncService().fetchUsage(requestId, start, end, configList, usageCategory, usageFilter, useClamping, extraFlag, intervalType, intervalMultiplier, MdmDate.fromDate(sunday), Callback.getInstance());
        }
        catch (RemoteException re)
        {
            Logger.logFault(PlansDbController.class.getSimpleName(), "Failed to communicate with service");
        }
        finally
        {
        }

        return requestId;
    }

    @Override
    public final String asyncFetchTotalUsage(long start, long end, List<PlanConfig> planConfigs, UsageCategoryEnum usageCategory, UsageFilterEnum usageType)
    {
        // refreshUsage uses this id as the key in pendingRequests.
        String requestId = CommonUtils.generateUuid();

        try
        {
            getAsyncService().fetchTotalUsage(requestId, start, end, planConfigs, usageCategory, usageType, Callback.getInstance());
        }
        catch (RemoteException re)
        {
            Logger.logFault(PlansDbController.class.getSimpleName(), "Failed to communicate with service");
        }
        finally
        {
        }

        return requestId;
    }

    @Override
    public final void onFetchedTotalUsage(UsageResponse result)
    {
        // Every total-usage result goes through the same id check as a group usage result.
        handleUsageResponse(result);
    }


}
