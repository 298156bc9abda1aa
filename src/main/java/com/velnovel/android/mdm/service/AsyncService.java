/*
 * Answers client requests that arrive over the IAsyncService binder interface. It gathers data
 * from the service host, its engine and the persistent store, and hands results back through the
 * caller's ICallback rather than a return value. The bucketed and regional usage queries build a
 * UsageResponse and fall back to an empty one when the category is unsupported or the hasRequest
 * token check fails. Shared-plan requests are passed to the engine's SharedPlanManager, each
 * wrapped in a SharedPlanCallback that is tagged with a request type. Alert queries read triggered
 * alerts from the engine's alarm manager via AlertController, and the version check reads and
 * updates flags kept in the persistent store.
 */
package com.velnovel.android.mdm.service;

import android.os.RemoteException;

import com.velnovel.android.mdm.common.sdk.IAsyncService;
import com.velnovel.android.mdm.common.sdk.ICallback;
import com.velnovel.android.mdm.common.sdk.entities.GeoRegion;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.MdmDate;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.ServerResponseCodeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanDevice;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanGroup;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanPinRequestTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanRequestTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanResponse;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanTriggeredAlert;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanUser;
import com.velnovel.android.mdm.common.sdk.entities.TimestampResponse;
import com.velnovel.android.mdm.common.sdk.entities.TimestampResponseTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.TriggeredAlert;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageResponse;
import com.velnovel.android.mdm.common.sdk.entities.UsageResponseTypeEnum;
import com.velnovel.android.mdm.common.sdk.interfaces.ITriggeredAlert;
import com.velnovel.android.mdm.common.util.Logger;
import com.velnovel.android.mdm.service.controller.AlertController;
import com.velnovel.android.mdm.service.controller.PermissionController;
import com.velnovel.android.mdm.service.engine.common.debug.DebugHelper;
import com.velnovel.android.mdm.service.engine.common.interfaces.SharedPlanManager;
import com.velnovel.android.mdm.service.engine.persistentStore.PersistentStoreManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Extends the generated AIDL stub, so each method answers by invoking the supplied callback. A
 * RemoteException thrown by that callback propagates back out of the method to the binder layer.
 */
public class AsyncService extends IAsyncService.Stub {
    /*************************************************************************
     * ---------------------------- ATTRIBUTES ----------------------------
     *************************************************************************/
    private final ServiceHost serviceContext;

    /**
     * Serves the bucketed and location Data usage queries; it is built once in the constructor
     * around the same service host.
     */
    private final UsageService   usageProvider;
    /**
     * Supplies the full plan list when a caller passes null plans to either earliest-date query.
     */
    private final PlanProvider planConfigProvider;
    
    /*************************************************************************
     * ---------------------------- CONSTRUCTORS --------------------------
     *************************************************************************/
    public AsyncService(ServiceHost serviceContext) {
        this.serviceContext = serviceContext;

        // SDK interface classes
        this.usageProvider = new UsageServiceImpl(serviceContext);
        this.planConfigProvider = new DefaultPlanProvider(serviceContext);
    }
    
    /*************************************************************************
     * ------------------------ INTERFACE CALLS --------------------------
     *************************************************************************/

    @Override
    public void checkDatabaseConnection(ICallback iCallback) throws RemoteException {
        // The callback fires only after the host's connection check returns, and it receives that
        // result unchanged.
        iCallback.onCheckedDatabaseConnection(this.serviceContext.checkDatabaseConnection(15000));
    }
    
    @Override
    public void fetchAllTriggeredAlerts(ICallback callback) throws RemoteException {
        List<TriggeredAlert> triggeredAlertList = new ArrayList<TriggeredAlert>();
        // Every alert returned must be a TriggeredAlert: the cast in the loop throws
        // ClassCastException for any other ITriggeredAlert implementation, and then no callback is
        // made.
        Collection<ITriggeredAlert> rules = AlertController.getTriggeredAlerts(serviceContext.getEngine().getAlarmManager());
        for (ITriggeredAlert rule : rules) {
            triggeredAlertList.add((TriggeredAlert) rule);
        }

        callback.onFetchedAllTriggeredAlerts(triggeredAlertList);
    }

    @Override
    public void fetchTriggeredAlertsForPlan(PlanConfig planConfig, ICallback callback) throws RemoteException {
        List<TriggeredAlert> triggeredAlertList = new ArrayList<TriggeredAlert>();
        // Uses the same copy-and-cast as fetchAllTriggeredAlerts, but only for the alerts
        // AlertController matches to the given plan; the result goes to the plan-specific callback
        // method.
        Collection<ITriggeredAlert> rules = AlertController.getTriggeredAlertsForPlan(
                serviceContext.getEngine().getAlarmManager(), planConfig);
        for (ITriggeredAlert rule : rules) {
            triggeredAlertList.add((TriggeredAlert) rule);
        }

        callback.onFetchedAllTriggeredAlertsForPlan(triggeredAlertList);
    }
   
    @Override
    public void fetchRawUsage(String userId, long timeStart, long timeEnd, List<PlanConfig> plans,
            UsageCategoryEnum usageCategory, UsageFilterEnum filter, ICallback callback) throws RemoteException {
        UsageResponse usageResponse = new UsageResponse();

        usageResponse.setGuid(userId);
        // The return value of hasRequest is not used here, so the same empty response is sent
        // whether or not the request token is accepted.
        serviceContext.hasRequest(userId);
        // Raw usage is not supported; the response is always empty
        usageResponse.setContentType(UsageResponseTypeEnum.Empty);
        usageResponse.setFilterType(filter);
        usageResponse.setUsageCategory(usageCategory);
        // Records the requesting user on the host, as fetchUsage and fetchUsageInRegion also do
        // after building their responses.
        serviceContext.setUserId(userId);
        callback.onFetchedUsage(usageResponse);
    }

    @Override
    public void fetchUsage(String userId, long timeStart, long timeEnd, List<PlanConfig> plans,
            UsageCategoryEnum usageCategory, UsageFilterEnum filter, boolean where, boolean carrier,
            IntervalTypeEnum bucketInterval, int bucketCount, MdmDate bucketTypeDate, ICallback callback)
            throws RemoteException {
        UsageResponse response = null;

        // Reject requests coming with invalid request token
        if (serviceContext.hasRequest(userId)) {
            // Only the Data category reaches the usage provider; Voice, Message or any other
            // category takes the default branch and leaves response null. A null usageCategory
            // makes the switch itself throw NullPointerException.
            switch (usageCategory) {
                case Data:
                    /*************************************************************************
                     * Fetch Bucketed Data usage
                     *************************************************************************/
                    response = usageProvider.getBucketedUsage(timeStart, timeEnd, plans, where, carrier,
                            bucketInterval, bucketCount, bucketTypeDate, filter);
                    break;
                default:
                    break;
            }
        }
        // In case the bucketed usage call was not sucessful, create empty
        // response
        if (response == null) {
            // Example: Voice with a valid token still ends here and yields an Empty response. So
            // does Data when the token check fails or getBucketedUsage returns null.
            response = new UsageResponse();
            response.setContentType(UsageResponseTypeEnum.Empty);
        }

        // These fields are written after the branch so that both the provider's response and the
        // empty fallback carry the caller's id, filter and category. Any values the provider set
        // for them are overwritten.
        response.setGuid(userId);
        response.setFilterType(filter);
        response.setUsageCategory(usageCategory);

        serviceContext.setUserId(userId);
        callback.onFetchedUsage(response);
    }

    @Override
    public void fetchUsageInRegion(String userId, long timeStart, long timeEnd, GeoRegion region,
            List<PlanConfig> plans, UsageCategoryEnum usageCategory, UsageFilterEnum filter, boolean where,
            ICallback callback) throws RemoteException {
        UsageResponse response = null;

        // Reject requests coming with invalid request token
        if (serviceContext.hasRequest(userId)) {
            // As in fetchUsage, only Data with an accepted token calls the provider; every other
            // path is filled in by the empty fallback below.
            switch (usageCategory) {
                case Data:
                    /*************************************************************************
                     * Fetch Data usage for location
                     *************************************************************************/
                    response = usageProvider.getLocationUsage(timeStart, timeEnd, region, plans, where, filter);
                    break;
                default:
                    break;
            }
        }
        // In case the requested usage call was not sucessful, create empty
        // response
        if (response == null) {
            response = new UsageResponse();
            response.setContentType(UsageResponseTypeEnum.Empty);
        }

        response.setGuid(userId);
        response.setFilterType(filter);
        response.setUsageCategory(usageCategory);

        serviceContext.setUserId(userId);
        // The result goes to onFetchedUsageInRegion rather than onFetchedUsage, so the client can
        // tell regional results apart from bucketed ones.
        callback.onFetchedUsageInRegion(response);
    }

    @Override
    public void fetchTotalUsage(String userId, long timeStart, long timeEnd, List<PlanConfig> plans,
            UsageCategoryEnum usageCategory, UsageFilterEnum filter, ICallback callback) throws RemoteException {
        UsageResponse usageResponse = new UsageResponse();

        usageResponse.setGuid(userId);
        usageResponse.setFilterType(filter);
        usageResponse.setUsageCategory(usageCategory);

        // This query neither checks the hasRequest token nor records the user id. Data, Voice and
        // Message totals are read from the persistent store; any other category gets an Empty
        // response plus a logged warning.
        switch (usageCategory) {
            case Data:
            case Voice:
            case Message:
                // Parcel content into UsageResponse
                usageResponse.setContentType(UsageResponseTypeEnum.TotalUsage);
                usageResponse.setTotalUsage(PersistentStoreManager.getInstance().fetchTotalUsage(timeStart, timeEnd,
                        plans, filter, usageCategory));
                break;
            default:
                // Parcel content into UsageResponse
                usageResponse.setContentType(UsageResponseTypeEnum.Empty);
                Logger.logWarning("AsyncService", "SDK currently only supports Data, voice and message.");
                break;
        }

        callback.onFetchedTotalUsage(usageResponse);
    }
    
    @Override
    public void fetchEarliestUsageDate(String userId, List<PlanConfig> plans, UsageCategoryEnum usageCategory,
            ICallback callback) throws RemoteException {
        TimestampResponse response = new TimestampResponse();
        response.setGuid(userId);
        List<PlanConfig> plansArray = plans;
        // Only null triggers the fallback; an empty list is passed to the store as it is.
        if (plansArray == null) {
            // no plans given, use all plans
            plansArray = planConfigProvider.getAllPlans();
        }

        // Parcel content into TimestampResponse
        response.setTimestamp(PersistentStoreManager.getInstance().fetchEarliestUsageDate(plansArray, usageCategory, false).getTime());
        // The timestamp set above is the long from getTime() on the store's result. The third
        // store argument is false here and true in fetchEarliestLocationUsageDate, and that
        // argument is what separates the two queries.
        response.setUsageCategory(usageCategory);
        response.setContentType(TimestampResponseTypeEnum.EarliestUsageDate);

        callback.onFetchedEarliestUsageDate(response);
    }
    
    @Override
    public void fetchEarliestLocationUsageDate(String userId, List<PlanConfig> plans, ICallback callback)
            throws RemoteException {
        TimestampResponse response = new TimestampResponse();
        response.setGuid(userId);
        List<PlanConfig> plansArray = plans;
        if (plansArray == null) {
            // no plans given, use all plans
            plansArray = planConfigProvider.getAllPlans();

        }

        // Parcel content into TimestampResponse
        response.setTimestamp(PersistentStoreManager.getInstance().fetchEarliestUsageDate(plansArray,
                UsageCategoryEnum.Data, true).getTime());
        // The store query is fixed to Data, but no usage category is set on this response. The
        // content type and callback method are the same ones fetchEarliestUsageDate uses.
        response.setContentType(TimestampResponseTypeEnum.EarliestUsageDate);

        callback.onFetchedEarliestUsageDate(response);
    }

    @Override
    public void fetchDatabaseExtract(long timeStart, long timeEnd, ICallback callback) throws RemoteException {

        // The store builds the extract for the given time range and returns a path string, which
        // the client receives unchanged.
        String path = PersistentStoreManager.getInstance().extractDatabase(timeStart, timeEnd);

        callback.onFetchedDatabaseExtract(path);
    }
    
    @Override
    public void fetchDebugPackage(long timeStart, long timeEnd, ICallback callback) throws RemoteException {
        // The engine's formatPeriod result for the range is delivered to the client as the debug
        // package path.
        String path = serviceContext.getEngine().formatPeriod(timeStart, timeEnd);
        callback.onFetchedDebugPackage(path);
    }
    
    @Override
    public void sendGenericSyncRequest(boolean forceShareByAll) {
        // Takes no callback, so the caller gets no completion or error signal for the refresh.
        getSharedPlanEngine().refreshUsage(forceShareByAll);
    }
    
    @Override
    public void sendGroupSyncRequest(String userId, ICallback cb) {
        // Each shared-plan request from here on wraps the client callback in a SharedPlanCallback
        // tagged with its own request type. The manager receives that wrapper, and the tag
        // identifies which request an outcome belongs to.
        getSharedPlanEngine().requestGroupDetails(userId, new SharedPlanCallback(SharedPlanRequestTypeEnum.SendGroupSyncRequest, cb));
    }

    @Override
    public void sendGroupFetchRequestWithPin(String userId, String pin, ICallback cb) {
        getSharedPlanEngine().fetchGroupByPin(userId, pin,
                new SharedPlanCallback(SharedPlanRequestTypeEnum.SendGroupFetchRequestWithPin, cb));
    }

    @Override
    public void sendGroupFetchServerIdOnlyRequestWithPin(String userId, ICallback cb) {
        getSharedPlanEngine().lookupGroupByPin(userId,
                new SharedPlanCallback(SharedPlanRequestTypeEnum.SendGroupFetchServerIdOnlyRequestWithPin, cb));
    }

    @Override
    public void sendGroupUpdateRequest(String userId, String pin, SharedPlanPlanConfig plan, boolean defaultNewUsers, List<SharedPlanDevice> devices, ICallback cb) {
    	getSharedPlanEngine().updateGroup(userId, pin, plan, defaultNewUsers, devices, new SharedPlanCallback(SharedPlanRequestTypeEnum.SendGroupUpdateRequest, cb));
    }
    
    @Override
    public void sendGroupUpdateRequestWithLocalDevices(String userId, String pin, SharedPlanPlanConfig plan, boolean defaultNewUsers, boolean updatePlanDetails, ICallback cb) {
                // Tagged with the same SendGroupUpdateRequest type as sendGroupUpdateRequest, so a
                // response handler sees both variants as one request type.
                getSharedPlanEngine().updateGroupWithOptionalDevices(userId, pin, plan, defaultNewUsers, updatePlanDetails, new SharedPlanCallback(SharedPlanRequestTypeEnum.SendGroupUpdateRequest, cb));        
    }

    @Override
    public void sendGroupDeleteRequest(String userId, ICallback cb) {
        getSharedPlanEngine().deleteGroup(userId,
                new SharedPlanCallback(SharedPlanRequestTypeEnum.SendGroupDeleteRequest, cb));
    }
    
    @Override
    public void sendGroupCreateRequest(String userId, ICallback cb) {
        getSharedPlanEngine().createGroup(userId,
                new SharedPlanCallback(SharedPlanRequestTypeEnum.SendGroupCreateRequest, cb));
    }
    
    @Override
    public void sendGroupPinUpdateRequest(String userId, SharedPlanPinRequestTypeEnum pinType, ICallback cb) {
        getSharedPlanEngine().changeGroupPin(userId, pinType,
                new SharedPlanCallback(SharedPlanRequestTypeEnum.SendGroupPinUpdateRequest, cb));
    }

    @Override
    public void sendGroupJoinRequest(ICallback cb) {
        getSharedPlanEngine().createUser(
                new SharedPlanCallback(SharedPlanRequestTypeEnum.SendGroupJoinRequest, cb));
    }
    
    @Override
    public void sendDeviceRegisterRequest(ICallback cb) {
        getSharedPlanEngine().sendGroupUpdate(
                new SharedPlanCallback(SharedPlanRequestTypeEnum.SendDeviceRegisterRequest, cb));
    }
    
    @Override
    public void sendDeviceDeletionRequest(String userId, SharedPlanDevice device, ICallback cb) {
        // withDevice attaches the device being removed to the callback. No other request in this
        // class adds extra context to its callback this way.
        getSharedPlanEngine().removeDevice(userId, device,
                new SharedPlanCallback(SharedPlanRequestTypeEnum.SendDeviceDeletionRequest, cb).withDevice(device));
    }
    
    @Override
    public void sendCombinedJoinAndRegisterRequest(ICallback cb) {
        getSharedPlanEngine().createUserThenSendUpdate(
                new SharedPlanCallback(SharedPlanRequestTypeEnum.SendCombinedJoinAndRegisterRequest, cb));
    }
    
    @Override
    public void sendGroupLeaveRequest(String userId, ICallback cb) {
        // The userId argument is not passed on; reportEnabledStatus receives only the tagged
        // callback.
        getSharedPlanEngine().reportEnabledStatus(
                new SharedPlanCallback(SharedPlanRequestTypeEnum.SendGroupLeaveRequest, cb));
    }
    
    @Override
    public void sendStatsFetchRequest(long timeStart, long timeEnd, ICallback cb) {
        getSharedPlanEngine().pushUsage(timeStart, timeEnd,
                new SharedPlanCallback(SharedPlanRequestTypeEnum.SendStatsFetchRequest, cb));
    }
    
    @Override
    public void sendStatsReportRequest(ICallback cb) {
        getSharedPlanEngine().pushMobileUsage(
                new SharedPlanCallback(SharedPlanRequestTypeEnum.SendStatsReportRequest, cb));
    }

    @Override
    public void sendStatsDetailFetchRequest(SharedPlanDevice device, long timeStart, long timeEnd, ICallback cb) {
        new SharedPlanCallback(SharedPlanRequestTypeEnum.SendStatsDetailFetchRequest, cb);
    }
    
    @Override
    public void fetchUsageForSharedPlanUser(String userId, SharedPlanUser sharedPlanUser, long timeStart, long timeEnd,
            ICallback callback) throws RemoteException {
        SharedPlanResponse response = new SharedPlanResponse(userId, SharedPlanRequestTypeEnum.FetchUsageForSharedPlanUser);
        // Usage comes back directly from getUserUsage within this call. The response is marked
        // successful with server code Unknown whatever value it holds.
        Long usage = getSharedPlanEngine().getUserUsage(sharedPlanUser, timeStart, timeEnd);
        response.setUsage(usage);
        response.setSharedPlanUser(sharedPlanUser);
        response.setWasSuccessful(true);
        response.setServerResponseCode(ServerResponseCodeEnum.Unknown);
        callback.onSharedPlanResponse(response);
    }

    @Override
    public void fetchUsageForSharedPlanDevice(String userId, SharedPlanDevice sharedPlanDevice, long timeStart, long timeEnd,
            ICallback callback) throws RemoteException {
        SharedPlanResponse response = new SharedPlanResponse(userId, SharedPlanRequestTypeEnum.FetchUsageForSharedPlanDevice);
        // Follows the same pattern as the user variant but is keyed by device, and the device
        // object is echoed back on the response.
        Long usage = getSharedPlanEngine().getDeviceUsage(sharedPlanDevice, timeStart, timeEnd);
        response.setUsage(usage);
        response.setSharedPlanDevice(sharedPlanDevice);
        response.setWasSuccessful(true);
        response.setServerResponseCode(ServerResponseCodeEnum.Unknown);
        callback.onSharedPlanResponse(response);
    }

    @Override
    public void fetchUsageForSharedPlanGroup(String userId, SharedPlanGroup sharedPlanGroup, long timeStart, long timeEnd,
            ICallback callback) throws RemoteException {
        SharedPlanResponse response = new SharedPlanResponse(userId, SharedPlanRequestTypeEnum.FetchUsageForSharedPlanGroup);
        // Follows the same pattern again for a whole group; the group is echoed back alongside its
        // usage for the range.
        Long usage = getSharedPlanEngine().getGroupUsage(sharedPlanGroup, timeStart, timeEnd);
        response.setUsage(usage);
        response.setSharedPlanGroup(sharedPlanGroup);
        response.setWasSuccessful(true);
        response.setServerResponseCode(ServerResponseCodeEnum.Unknown);
        callback.onSharedPlanResponse(response);
    }

    @Override
    public void fetchAllSharedPlanTriggeredAlerts(ICallback callback) throws RemoteException {
        List<SharedPlanTriggeredAlert> triggeredAlertList = new ArrayList<SharedPlanTriggeredAlert>();
        Collection<ITriggeredAlert> rules = AlertController.getTriggeredAlerts(serviceContext.getEngine().getAlarmManager());
        for (ITriggeredAlert rule : rules) {
            // Unlike fetchAllTriggeredAlerts, which casts every alert, this filters with
            // instanceof and drops alerts of other types, so a mixed collection cannot make it
            // throw.
            if (rule instanceof SharedPlanTriggeredAlert) {
                triggeredAlertList.add((SharedPlanTriggeredAlert) rule);
            }
        }

        // No user id is associated with this request, so the response is built with an empty guid
        // and reports success with server code Unknown.
        SharedPlanResponse response = new SharedPlanResponse("", SharedPlanRequestTypeEnum.FetchAllSharedPlanTriggeredAlerts);
        response.setWasSuccessful(true);
        response.setServerResponseCode(ServerResponseCodeEnum.Unknown);
        response.setTriggeredAlerts(triggeredAlertList);

        callback.onSharedPlanResponse(response);
    }
    
    @Override
    public void debugGenerateData(long startDateTimeInHours, long incrementInMins, int minloops, int incloops, String[] packageNames, int insertRate, boolean stopSource, ICallback cb) {
        // The helper receives the client callback and the package names, and generateData receives
        // the remaining arguments unchanged.
        DebugHelper helper = new DebugHelper(cb, packageNames);
        helper.generateData(startDateTimeInHours, incrementInMins, minloops, incloops, insertRate, stopSource);
    }

    @Override
    public void handlePermissionStateChange(String[] permissions, int[] grantResults) {
        // A new PermissionController is built over the engine on each call. Nothing is kept
        // between permission changes, and no result is sent back to the caller.
        PermissionController helper = new PermissionController(this.serviceContext.getEngine());
        helper.handlePermissionChange(permissions,grantResults);
    }

    @Override
    public void checkNewVersionNotification(ICallback callback) throws RemoteException {
        // 604800000 ms is 7 × 24 × 60 × 60 × 1000, one week between notifications.
        long timeFromLastUpdateInMillis = 604800000; // time period between notifications = 1 week
        long lastUpdateNotificationTime = PersistentStoreManager.getInstance().getLongValue(
                "last_app_update_app_notification_time", 0L);
        long millisNow = System.currentTimeMillis();
        // When the key was never stored, the default 0 makes the difference roughly the current
        // epoch milliseconds. That is far above one week, so the first check is not blocked by the
        // time window.
        long timeSincelastUpdate = millisNow - lastUpdateNotificationTime;

        // time increment between notifications is 1 week, use this calculation for simplicity
        boolean bShownWithinTimePeriod = (timeSincelastUpdate < timeFromLastUpdateInMillis && timeSincelastUpdate >= 0);

        // Example: last shown at T and now T + 3 days gives 259200000, below 604800000, so the
        // notification is suppressed. A negative difference, from a stored time ahead of the
        // clock, counts as outside the window.
        boolean ignoreVersionUpdate = PersistentStoreManager.getInstance().getBooleanValue(
                "ignore_version_update", false);
        
        boolean updateAvailable = PersistentStoreManager.getInstance().getBooleanValue(
                "app_update_available", false);

        // The notification is shown only when an update is flagged, the ignore flag is false, and
        // the last showing falls outside the week window.
        boolean showAppUpdateNotification = updateAvailable && !bShownWithinTimePeriod && !ignoreVersionUpdate;

        if (showAppUpdateNotification) {
            // The time is written only when the notification is shown, which restarts the week
            // window. It is stored as a string under the same key that getLongValue reads above.
            PersistentStoreManager.getInstance().updatePersistentContext(
                    "last_app_update_app_notification_time", String.valueOf(millisNow));
        }

        callback.onCheckedNewVersionNotification(showAppUpdateNotification);
    }
    
    /*************************************************************************
     * ------------------------ UTILITIES -----------------------------
     *************************************************************************/

    private SharedPlanManager getSharedPlanEngine() {
        // Looked up through the engine on every call rather than cached, so each request uses
        // whatever manager the host's engine holds at that moment.
        return serviceContext.getEngine().getSharedPlanManager();
    }
    

}
