/*
 * Keeps this handset's shared data-plan state (its device, user, group, plan config and per-device
 * usage) in the local store and syncs it with the server through four remote handlers for groups,
 * devices, users and stats. The host starts the engine with execute, which wires monitors and
 * timers, and stops it with perform. Server calls are posted to the engine handler and finish in
 * nested callbacks that update the store, clear requestInProgress and forward codes to callers and
 * registered listeners. Timer ticks, plan-mode changes and screen-on events arrive as handler
 * messages 1 to 4 and decide when to push local hourly usage and pull group stats, gated by
 * one-minute, hourly and daily checks on persisted report and sync times. The current device, plan
 * config cache, subscriber and GUID are loaded lazily and shared; clearing them forces a reload.
 */
package com.velnovel.android.mdm.service.engine.manager.sharedPlan;

import android.content.Context;
import android.os.Build;
import android.os.Message;

import com.j256.ormlite.stmt.UpdateBuilder;
import com.velnovel.android.mdm.common.util.CommonUtils;
import com.velnovel.android.mdm.common.util.DateUtils;
import com.velnovel.android.mdm.common.util.IntParseUtils;
import com.velnovel.android.mdm.common.util.Logger;
import com.velnovel.android.mdm.common.util.PeriodBoundary;
import com.velnovel.android.mdm.common.util.SharedPlanUtil;
import com.velnovel.android.mdm.common.util.StringFormatUtil;
import com.lorsatia.tbird.core.common.util.StringUtils;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.MobileNetwork;
import com.velnovel.android.mdm.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.ServerResponseCodeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanDevice;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanGroup;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanPinRequestTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanQuotaTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanUsage;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanUser;
import com.velnovel.android.mdm.common.sdk.entities.Usage;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.mdm.service.controller.PlanResetController;
import com.velnovel.android.mdm.service.engine.BaseEngine;
import com.velnovel.android.mdm.service.engine.datausage.DataUsageCollector;
import com.velnovel.android.mdm.service.engine.datausage.PlanModeListener;
import com.velnovel.android.mdm.service.engine.common.exception.ImportException;
import com.velnovel.android.mdm.service.engine.common.types.CollectorType;
import com.velnovel.android.mdm.service.engine.common.types.EventType;
import com.velnovel.android.mdm.service.engine.common.types.MonitorType;
import com.velnovel.android.mdm.service.engine.common.interfaces.EngineContext;
import com.velnovel.android.mdm.service.engine.common.interfaces.Marker;
import com.velnovel.android.mdm.service.engine.common.interfaces.ResponseCallback;
import com.velnovel.android.mdm.service.engine.common.interfaces.SharedPlanRepository;
import com.velnovel.android.mdm.service.engine.common.interfaces.TimingPolicy;
import com.velnovel.android.mdm.service.engine.common.interfaces.dao.AlertRuleStore;
import com.velnovel.android.mdm.service.engine.common.event.ListenerAware;
import com.velnovel.android.mdm.service.engine.common.event.ListenerCollection;
import com.velnovel.android.mdm.service.engine.manager.timer.TimerManager;
import com.velnovel.android.mdm.service.engine.manager.timer.TimerTask;
import com.velnovel.android.mdm.service.engine.manager.sharedPlan.remote.DeviceHandler;
import com.velnovel.android.mdm.service.engine.manager.sharedPlan.remote.GroupHandler;
import com.velnovel.android.mdm.service.engine.manager.sharedPlan.remote.StatsHandler;
import com.velnovel.android.mdm.service.engine.manager.sharedPlan.remote.UserHandler;
import com.velnovel.android.mdm.service.engine.monitor.networkContext.NetworkContextListener;
import com.velnovel.android.mdm.service.engine.monitor.networkContext.NetworkContextMonitor;
import com.velnovel.android.mdm.service.engine.monitor.screenState.ScreenStateListener;
import com.velnovel.android.mdm.service.engine.monitor.screenState.ScreenStateMonitor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Manages all shared plan functionality
 */
public class SharedPlanManager extends BaseEngine implements
        com.velnovel.android.mdm.service.engine.common.interfaces.SharedPlanManager,
        SharedPlanRepository,
        Marker, NetworkContextListener {
    private static final String TAG = "SharedPlanManager";

    /**
     * The singleton instance of this class
     */
    private static SharedPlanManager instance;

    /**
     * Strongly typed reference to the persistent store
     */
    private AlertRuleStore dbHelper;

    /**
     * Strongly typed reference to the network context monitor
     */
    private NetworkContextMonitor networkContextMonitor;

    /**
     * Strongly typed reference to the usage collector monitor
     */
    private DataUsageCollector usageCollectorMonitor;

    /**
     * Strongly typed reference to the screen state monitor
     */
    private ScreenStateMonitor screenStateMonitor;

    /**
     * The manager that supports group configuration stuff
     */
    private GroupHandler groupApi;

    /**
     * The manager that supports device configuration stuff
     */
    private DeviceHandler deviceApi;

    /**
     * The manager that supports usage reporting stuff
     */
    private StatsHandler usageApi;

    /**
     * The manager that supports stuff relevant to users
     */
    private UserHandler userApi;

    /**
     * True while we are talking to the server to change the group config
     */
    private boolean requestInProgress = false;

    /**
     * The subscriber associated with this device
     */
    private MobileSubscriber subscriber;

    /**
     * Our GUID
     */
    private String guid;

    /**
     * The device associate with the current handset in our SQL store
     */
    private SharedPlanDevice currentDevice;

    /**
     * Our plan config cache
     */
    private Map<PlanModeTypeEnum, SharedPlanPlanConfig> planConfigCache;

    /**
     * True when the enabled status has to be reported after the group is created
     */
    private boolean pendingPlanChange;

    /**
     * The timer that triggers a usage push
     */
    private TimerTask dailyTimer;

    /**
     * The timing policy that keeps track of the usage push job
     */
    private TimingPolicy dailyPushJob;

    /**
     * The timer that triggers the hourly group sync check
     */
    private TimerTask hourlyTimer;

    /**
     * The timing policy that keeps track of the job that runs every hour
     */
    private TimingPolicy hourlyPushJob;

    /**
     * The last time we pulled the usage from the server
     */
    private long lastUsagePullTime;

    /**
     * The last time we started pushing our usage to the server
     */
    private long lastUsagePushTime;

    /**
     * Collection with all of the shared plan listeners/callbacks
     */
    private final ListenerCollection<ListenerAware> listeners = new ListenerCollection<>();

    /**
     * Listeners data usage collection changed events
     */
    private final PlanModeListener usageListener = new PlanModeListener() {

        @Override
        public final void onStop() {

        }

        @Override
        public final void onStart() {

        }

        @Override
        public final void onPlanModeChanged(PlanModeTypeEnum planModeType) {
            // Only a switch to Mobile mode posts message 3, which onMessage routes to
            // scheduleHourlyPush. Other plan modes are ignored.
            if (planModeType == PlanModeTypeEnum.Mobile) {
                postEmptyMessage(3);
            }
        }
    };

    /**
     * Listens for screen state change events
     */
    private final ScreenStateListener screenListener = new ScreenStateListener() {

        @Override
        public final void onScreenOn() {
            // Message 4 goes to checkSyncDue, so each screen-on can start a sync once the last
            // usage pull is at least an hour old.
            postEmptyMessage(4);
        }

        @Override
        public final void onScreenOff() {
        }
    };

    /**
     * The constructor is private, so getInstance is the only way to get the engine.
     */
    private SharedPlanManager() {
    }

    /**
     * Creates the single instance lazily. The null check is repeated inside the class lock so that
     * two threads racing past the first check still build only one instance.
     */
    public static SharedPlanManager getInstance() {
        if (instance == null) {
            synchronized (SharedPlanManager.class) {
                if (instance == null) {
                    instance = new SharedPlanManager();
                }
            }
        }

        return instance;
    }

    /**
     * The order matters. The store and monitors must be assigned before registerListeners uses
     * them. The timer tasks must exist before the jobs that wrap them. The hourly job starts after
     * a random delay; the daily job is only created here.
     */
    @Override
    public final synchronized void execute(final EngineContext host)
            throws ImportException {
        super.execute(host);

        // Obtain the common monitors
        dbHelper = host.getPersistentStore();
        networkContextMonitor = (NetworkContextMonitor) host
                .getMonitor(MonitorType.NetworkContextMonitor);
        usageCollectorMonitor = (DataUsageCollector) host
                .getCollector(CollectorType.DataUsageCollector);
        screenStateMonitor = (ScreenStateMonitor) getHost().getMonitor(
                MonitorType.ScreenStateMonitor);

        // Register for callbacks from our monitors
        registerListeners();

        // Create our managers
        createSubManagers();

        // Preload the timers
        hourlyTimer = new TimerTask(getHandler(), 1);
        // The codes 1 and 2 given to the timer tasks are the same what values that onMessage sends
        // to checkGroupSync and refreshAndPushUsage.
        dailyTimer = new TimerTask(getHandler(), 2);

        // createHourlyJob and createDailyJob read hourlyTimer and dailyTimer, so they have to run
        // after the two assignments above. The daily job is started later by scheduleHourlyPush,
        // not here.
        hourlyPushJob = createHourlyJob();
        dailyPushJob = createDailyJob();

        // Start the hourly job after a delay
        TimerManager.startTimer(hourlyPushJob, CommonUtils.randomDelay());
    }

    /**
     * Tears down in roughly the reverse order of execute. Timers are removed and monitor listeners
     * unregistered only while the engine still reports running. The cached device, plans and GUID
     * are dropped so that a later execute reloads them from the store.
     */
    @Override
    public final synchronized void perform() {
        // Cancel our timers
        if (isRunning()) {
            TimerManager.removeTimer(hourlyPushJob);
            TimerManager.removeTimer(dailyPushJob);

            hourlyPushJob = null;
            dailyPushJob = null;
        }

        hourlyTimer = null;
        dailyTimer = null;

        // Remove our sub managers
        clearSubManagers();

        // Removing our listeners from the monitors
        if (isRunning()) {
            unregisterListeners();
        }

        // Clear out some rubbish
        currentDevice = null;
        // A null cache means "not loaded", so the next getPlanConfig rebuilds it from the store.
        planConfigCache = null;
        guid = null;

        // The base teardown runs last because the steps above still need isRunning and the host.
        super.perform();
    }

    @Override
    public final Context getContext() {
        return getHost().getContext();
    }

    /**
     * Asks the host for the store on every call, while most other methods use the dbHelper field
     * that execute cached.
     */
    public final AlertRuleStore getDbHelper() {
        return getHost().getPersistentStore();
    }

    /**
     * Copies the server's group fields into the locally stored current group and persists it. It
     * returns the updated entity, or null when the store update fails.
     */
    @Override
    public final SharedPlanGroup saveGroup(SharedPlanGroup group) {
        SharedPlanGroup current = getCurrentGroup();

        String oldGroupServerId = current.getServerGroupId();
        // If this handset was already tied to another server group, the old group is deleted (flag
        // true) before the new id is written. An empty stored id is treated as "no previous
        // group", so nothing is deleted.
        if (!StringUtils.isEmpty(oldGroupServerId)
                && !oldGroupServerId.equals(group.getServerGroupId())) {
            dbHelper.deleteSharedPlanGroup(current, true);
        }

        current.setServerGroupId(group.getServerGroupId());
        current.setGroupPin(group.getGroupPin());
        current.setHashedAdminPassword(group.getHashedAdminPassword());
        current.setServerGroupDetailsLastModifiedTime(group
                .getServerGroupDetailsLastModifiedTime());
        current.setPinExpiryTimestamp(group.getPinExpiryTimestamp());
        current.setAmGroupOwner(group.getAmGroupOwner());
        current.setQuotaType(group.getQuotaType());

        if (getDbHelper().updateSharedPlanGroup(current)) {
            return current;
        } else {
            return null;
        }
    }

    /**
     * Upserts a user of the current group, matched by display name, and sets its server id.
     * Example: stored users "A" and "B", incoming "B" with server id 7; "B" is updated to 7. An
     * empty stored name never matches, so such users are never reused.
     */
    @Override
    public final SharedPlanUser saveUser(SharedPlanUser user) {
        AlertRuleStore dbHelper = getDbHelper();
        SharedPlanGroup sharedPlanGroup = getCurrentGroup();
        SharedPlanUser result = null;

        // Attempt to find an existing entity to update
        List<SharedPlanUser> users = dbHelper.fetchSharedPlanUsers(sharedPlanGroup);
        for (int i = 0; i < users.size() && result == null; ++i) {
            SharedPlanUser existing = users.get(i);

            String existingDisplayName = existing.getDisplayName();
            if (!StringUtils.isEmpty(existingDisplayName)
                    && existingDisplayName.equals(user.getDisplayName())) {
                result = existing;
            }
        }

        // If we didn't find an existing user for [displayName], create a new
        // one
        if (result == null) {
            // A new user takes only the display name and the current group from the input. The
            // server id is set below for both new and found users.
            result = new SharedPlanUser();
            result.setDisplayName(user.getDisplayName());
            result.setSharedPlanGroup(sharedPlanGroup);
        }

        // Regardless of found or new, update [serverUserId] and save in the DB
        result.setServerUserId(user.getServerUserId());

        boolean saved;
        // An id of 0 means the entity has never been persisted, so it is created rather than
        // updated.
        if (result.getId() == 0) {
            saved = dbHelper.createSharedPlanUser(result);
        } else {
            saved = dbHelper.updateSharedPlanUser(result);
        }

        // We may need to update the current user reference too...
        String currentDisplayName = getCurrentUser().getDisplayName();
        // If the saved user has the same name as the current user, the cached current device is
        // pointed at the saved entity. This change is in memory only and is not written to the
        // store here.
        if (!StringUtils.isEmpty(currentDisplayName)
                && currentDisplayName.equals(result.getDisplayName())) {
            getCurrentDevice().setSharedPlanUser(result);
        }

        if (saved) {
            return result;
        } else {
            return null;
        }
    }

    /**
     * Saves the incoming plan settings into the stored plan of the same mode. When the start date
     * or interval type changes, the old period's shared usage is wiped and all sync state is reset
     * first.
     */
    @Override
    public final SharedPlanPlanConfig savePlanConfig(SharedPlanPlanConfig planConfig) {
        SharedPlanPlanConfig current = fetchPlanConfig(planConfig
                .getPlanModeType());

        // A plan is considered updated if the date changes or the interval is
        // changed
        if ((planConfig.getStartDate().compareTo(current.getStartDate()) != 0)
                || (current.getIntervalType() != planConfig.getIntervalType())) {

            // Blow away all persisted data for this plan
            dbHelper.deleteSharedPlanUsageForPlan(current);

            // Reset the stats modification time of the group
            deleteGroup("0");

            // Reset the sync times
            setLastGroupSyncTime("-1");
            // Both sync times go back to the "-1" sentinel, so the getters return -1 and the daily
            // checks in checkGroupSync fire. The negative pull time set next fails the "> 0" test
            // in pushUsage and makes the one-minute skip impossible.
            setLastStatsReportTime("-1");

            // Will trigger a usage pull
            lastUsagePullTime = -DateUtils.MILLISECONDS_IN_HOUR;
        }

        // These fields are copied whether or not the plan was reset, and the plan is always
        // re-linked to the current group.
        current.setStartDate(planConfig.getStartDate());
        current.setSharedPlanGroup(getCurrentGroup());
        current.setIsRecurring(planConfig.getIsRecurring());
        current.setIntervalCount(planConfig.getIntervalCount());
        current.setIntervalType(planConfig.getIntervalType());
        current.setUsageLimit(planConfig.getUsageLimit());
        current.setUsageLimitAdjustment(planConfig.getUsageLimitAdjustment());
        current.setUsageLimitAdjustmentDate(planConfig
                .getUsageLimitAdjustmentDate());

        if (dbHelper.updateSharedPlanPlanConfig(current)) {
            return current;
        }

        return null;
    }

    /**
     * Upserts a device of the current group, matched by server device id. Every matched or new
     * device is marked registered, and the current-device cache is repointed when the ids match.
     * It returns null if the store write fails.
     */
    @Override
    public final SharedPlanDevice saveDevice(SharedPlanDevice device) {
        AlertRuleStore dbHelper = getDbHelper();
        SharedPlanGroup group = this.getCurrentGroup();
        SharedPlanDevice target = null;

        Logger.format("Looking for [%s]", device.getServerDeviceId());

        List<SharedPlanDevice> devices = dbHelper.fetchSharedPlanDevices(group);
        for (int i = 0; i < devices.size() && target == null; ++i) {
            SharedPlanDevice current = devices.get(i);

            String serverDeviceId = current.getServerDeviceId();

            Logger.format("Existing [%s]", serverDeviceId);

            // The first stored device whose server id equals the incoming one wins. The loop
            // condition stops the search after a match.
            if (serverDeviceId.equals(device.getServerDeviceId())) {
                target = current;
            }
        }

        if (target == null) {
            target = new SharedPlanDevice();
        }

        target.setServerDeviceId(device.getServerDeviceId());
        target.setSharedPlanUser(device.getSharedPlanUser());
        target.setDisplayName(device.getDisplayName());
        target.setLastUpdateTimestamp(device.getLastUpdateTimestamp());
        // Any device saved through here counts as registered, including one just reported by the
        // server.
        target.setIsRegistered(true);
        target.setQuota(device.getQuota());
        target.setIsAdmin(target.getIsAdmin());

        // Keep the current device reference in sync with the saved entity
        if (currentDevice.getServerDeviceId().equals(target.getServerDeviceId())) {
            // The cached current device is replaced by the saved entity, so later getCurrentDevice
            // calls see the new quota and user.
            currentDevice = target;
        }

        boolean saved;
        if (target.getId() == 0) {
            saved = dbHelper.createSharedPlanDevice(target);
        } else {
            saved = dbHelper.updateSharedPlanDevice(target);
        }

        if (saved) {
            return target;
        } else {
            return null;
        }
    }

    /**
     * Stores one usage sample reported by the server. The sample is keyed by its timestamp and by
     * the device found for its server id under the current subscriber. An existing sample only has
     * its usage value overwritten.
     */
    @Override
    public final SharedPlanUsage saveUsage(SharedPlanUsage sharedPlanUsage) {
        AlertRuleStore dbHelper = getDbHelper();

        // The local device is looked up by server id plus subscriber, so a device id from another
        // subscriber resolves to null.
        SharedPlanDevice targetDevice = dbHelper.fetchSharedPlanDeviceForMobileSubscriber(sharedPlanUsage.getSharedPlanDevice().getServerDeviceId(), getSubscriber());
        Date targetDeviceLastUpdateTimestamp = sharedPlanUsage.getSharedPlanDevice().getLastUpdateTimestamp();

        // The device's last-update time is taken from the incoming sample only when both the local
        // device and that time exist.
        if (targetDevice != null && targetDeviceLastUpdateTimestamp != null) {
            targetDevice.setLastUpdateTimestamp(targetDeviceLastUpdateTimestamp);
        }

        // The existing row is found by exact timestamp in milliseconds and device. Re-sending the
        // same hour therefore updates the row instead of adding another.
        SharedPlanUsage target = dbHelper.fetchSharedPlanUsage(sharedPlanUsage.getTimestamp().getTime(), targetDevice);

        // Flags, plan link and timestamp are set only on a new row. An existing row keeps its
        // original flags and plan.
        if (target == null) {
            target = new SharedPlanUsage();
            target.setSharedPlanDevice(targetDevice);
            target.setFlags(sharedPlanUsage.getFlags());
            target.setSharedPlanPlanConfig(getPlanConfig(PlanModeTypeEnum.Mobile));
            target.setTimestamp(sharedPlanUsage.getTimestamp());
        }

        target.setUsage(sharedPlanUsage.getUsage());

        boolean saved;
        if (target.getId() == 0) {
            saved = dbHelper.createSharedPlanUsage(target);
        } else {
            saved = dbHelper.updateSharedPlanUsage(target);
        }
        
        // The device row is written after the usage so that the copied last-update timestamp is
        // persisted too.
        if (targetDevice != null) {
        	dbHelper.updateSharedPlanDevice(targetDevice);
        }

        if (saved) {
            return target;
        } else {
            return null;
        }
    }

    /**
     * Writes the current group-device count, which reload later compares against.
     */
    @Override
    public final void flush() {
        saveLastDeviceCount();
    }

    /**
     * Records now as the last group sync. It then compares the group's device count with the count
     * stored last time, to detect a device that joined.
     */
    @Override
    public final void reload() {
        setLastGroupSyncTime(DateUtils.formatTimestamp(new Date()));

        // Get the current group
        List<SharedPlanDevice> groupDevices = getGroupDevices();

        // The stored count defaults to the current size, so without a stored count nothing is
        // marked as added.
        int prevNumDevices = getHost().getPersistentStore().getIntValue("last_number_shared_plan_devices", groupDevices.size());

        // Example: stored count 2, now 3 devices, this handset owns the group and some device has
        // a quota. The "device added" flag is set and 3 is stored. If this handset is not the
        // owner, the count is not updated.
        if (groupDevices.size() > prevNumDevices
                && getCurrentGroup().getAmGroupOwner()
                && SharedPlanUtil.hasAnyQuota(groupDevices)) {
            // Mark the fact that a new device has been added
            markDeviceAdded();
            // Save the last updated device count
            saveLastDeviceCount();
        }
    }

    /**
     * Despite its name, this does not delete anything. It stores the given value as the group's
     * stats last-modified time and saves the group. savePlanConfig passes "0" to reset it.
     */
    @Override
    public final void deleteGroup(String reason) {
        SharedPlanGroup group = getCurrentGroup();
        group.setServerGroupStatsLastModifiedTime(reason);
        dbHelper.updateSharedPlanGroup(group);
    }

    /**
     * The notify methods cast every entry to SharedPlanResponseListener, so only listeners of that
     * type should be added.
     */
    public final void addListener(ListenerAware listener) {
        listeners.addListener(listener);
    }

    public final void removeListener(ListenerAware listener) {
        listeners.removeListener(listener);
    }

    /**
     * Stores the value under the "remote_shared_plan_server_id" persistent key, and stores an
     * empty value when the value is null.
     */
    @Override
    public final void deleteUser(String query) {
        dbHelper.updatePersistentContext("remote_shared_plan_server_id",
                (query == null ? "" : query));
    }

    /**
     * Reconciles the stored group devices with the server's list. Stored devices missing from the
     * new list are either deleted locally or, if one is this handset, trigger the
     * removed-from-plan path.
     */
    @Override
    public final void replaceDevices(List<SharedPlanDevice> sharedPlanDevices) {
        List<SharedPlanDevice> oldDevices = getDbHelper().fetchSharedPlanDevices(getCurrentGroup());

        // removeAll returns true only if at least one stored device equals one in the new list (by
        // SharedPlanDevice.equals). Only then are the leftovers processed. If nothing matched, no
        // device is deleted.
        if (oldDevices.removeAll(sharedPlanDevices)) {
            // When the leftover is this registered handset, reportEnabledStatus runs isEnabled,
            // which deletes the local group state, and a DeviceRemoved notification is sent. Any
            // other leftover has its usage and then its device row deleted.
            for (SharedPlanDevice obj : oldDevices) {

                // Skip device objects with no server device id
                if (StringUtils.isEmpty(obj.getServerDeviceId())) {
                    continue;
                }

                // If we have been removed from a plan, clear the shared plan
                // state
                if (StringUtils.equalsNullSafe(obj.getServerDeviceId(), getCurrentDevice().getServerDeviceId())
                        && getCurrentDevice().getIsRegistered()) {
                    // Report our enable status
                    reportEnabledStatus(new ResponseCallback() {

                        @Override
                        public final void onResponse(ServerResponseCodeEnum responseCode) {
                            new StringBuilder("responseCode: ").append(responseCode);
                        }
                    });

                    // Broadcast an event
                    this.getHost().getNotifier().submitNotification(EventType.DeviceRemoved);
                } else {
                    new StringBuilder("The device: ").append(obj.getServerDeviceId())
                            .append(" was removed from the group.");

                    // Remove the device's data and the device itself
                    getDbHelper().deleteSharedPlanUsageForDevice(obj);
                    // Try to delete the shared plan device object from the db
                    if (!getDbHelper().deleteSharedPlanDevice(obj)) {
                        // A failed delete is only logged; the loop goes on with the next leftover.
                        Logger.logFault(TAG, "Failed to delete a shared plan device object: " + obj.toString());
                    }
                }
            }
        }
    }

    /**
     * Walks every stored group and sets is_admin on each device whose server id matches the
     * group's hashed admin password (checked by SharedPlanUtil with the group id). SQL errors are
     * caught and the method returns normally.
     */
    @Override
    public final void close() {
        List<SharedPlanGroup> privateGroups = getDbHelper().fetchAllSharedPlanGroups();
        try {
            // One update builder is shared for all matches. Each match sets its where clause and
            // runs update before the loop moves on.
            UpdateBuilder<SharedPlanDevice, Integer> updateBuilder = getDbHelper().getHelper().getSharedPlanDeviceDao().updateBuilder();
            updateBuilder.updateColumnValue("is_admin", Boolean.TRUE);

            // Mark the admin devices of each group
            for (int i = 0; i < privateGroups.size(); i++) {
                SharedPlanGroup tempGroup = privateGroups.get(i);
                List<SharedPlanDevice> privateDevices = getDbHelper().fetchSharedPlanDevices(tempGroup);


                for (int j = 0; j < privateDevices.size(); j++) {
                    SharedPlanDevice tempDevice = privateDevices.get(j);

                    // Only the device matching the admin password hash is
                    // updated
                    if (SharedPlanUtil
                            .matchesHashedValue(tempGroup.getHashedAdminPassword(),
                                    tempGroup.getServerGroupId(),
                                    tempDevice.getServerDeviceId())) {

                        // A cached current device that matches but is not yet marked admin is
                        // dropped, so the next getCurrentDevice reloads it from the store with the
                        // new flag.
                        if (currentDevice != null && !currentDevice.getIsAdmin() && currentDevice.getServerDeviceId().equals(tempDevice.getServerDeviceId())) {
                            currentDevice = null;
                        }

                        updateBuilder.where().eq("", privateDevices.get(j).getId());
                        updateBuilder.update();
                    }
                }
            }
        } catch (SQLException e) {
            e.getMessage();
        }
    }

    /**
     * The GUID is read once from the "guid" persistent key and cached until perform clears it.
     */
    private String getGuid() {
        if (guid == null) {
            guid = dbHelper.getPersistentValue("guid", "");
        }

        return guid;
    }

    /**
     * The subscriber is cached until onWifiStateChanged or onDatabaseImported clears it, and is
     * then read again from the network monitor.
     */
    private MobileSubscriber getSubscriber() {
        if (subscriber == null) {
            subscriber = networkContextMonitor.getMobileSubscriber();
        }
        return subscriber;
    }

    /**
     * Obtains or initializes a plan
     *
     * @param planMode Plan mode type
     * @return Plan
     */
    private synchronized SharedPlanPlanConfig getPlanConfig(PlanModeTypeEnum planMode) {
        // On the first call, every stored plan for the subscriber is loaded into the cache keyed
        // by mode. A missing mode gets a new default plan that is persisted and cached. If two
        // stored plans share a mode, the later one in the list wins.
        SharedPlanPlanConfig result = null;

        Logger.format("<--> getPlanConfig(%s)", planMode);

        // Create our cache if it doesn't yet exist
        if (planConfigCache == null) {
            // The cache is rebuilt only when it is null, which happens at start and after any of
            // the methods that reset it.
            planConfigCache = new HashMap<>();
            List<SharedPlanPlanConfig> planConfigs = dbHelper
                    .fetchSharedPlanPlansForMobileSubscriber(getSubscriber());

            // Preload the cache
            for (SharedPlanPlanConfig current : planConfigs) {
                if (current.getPlanModeType() == planMode) {
                    result = current;
                }

                planConfigCache.put(current.getPlanModeType(), current);
            }
        }

        // Try to find the entity in the cache as this may be the first time it
        // is requested post-load
        if (result == null) {
            // This covers calls after the first, and a first call whose mode was not in the loaded
            // list.
            result = planConfigCache.get(planMode);
        }

        // If it is not in our cache, then it means that it does not exist
        if (result == null) {
            // Missing modes are created on demand, so this method never returns null.
            result = createDefaultPlanConfig(planMode);
            planConfigCache.put(planMode, result);
        }

        return result;
    }

    /**
     * @return the currentDevice
     */
    public final synchronized SharedPlanDevice getCurrentDevice() {
        // Lazily loads or creates this handset's device. Group and user access go through it, so
        // the device, its user and its group must all be set for the getters below.
        if (currentDevice == null) {
            currentDevice = loadOrCreateDevice();
        }

        return currentDevice;
    }

    /**
     * Reads the user through the cached device, so it changes whenever currentDevice is reset or
     * replaced.
     */
    private SharedPlanUser getCurrentUser() {
        return getCurrentDevice().getSharedPlanUser();
    }

    /**
     * The current group is always reached through device then user, never from its own cache.
     */
    private SharedPlanGroup getCurrentGroup() {
        return getCurrentDevice().getSharedPlanUser().getSharedPlanGroup();
    }

    /**
     * Message codes: 1 comes from the hourly timer, 2 from the daily push timer, 3 from a switch
     * to Mobile plan mode and 4 from screen-on. Other codes are ignored after the base handling.
     */
    @Override
    protected final void onMessage(final Message msg) {
        super.onMessage(msg);
        switch (msg.what) {
            case 1:
                checkGroupSync();
                break;
            case 2:
                refreshAndPushUsage();
                break;
            case 3:
                scheduleHourlyPush();
                break;
            case 4:
                checkSyncDue();
                break;
        }
    }

    @Override
    public final void onNetworkContextChanged() {

    }

    @Override
    public final void onMobileStateChanged() {

    }

    /**
     * Only tick 1 is handled, and it only gathers diagnostics.
     */
    public final void onTimerTick(int which) {
        if (which == 1) {
            dumpDebugInfo();
        }
    }

    /**
     * Collects candidate metrics/fields for debugging/diagnostics purposes
     */
    private void dumpDebugInfo() {
        // Gathers diagnostics: the group, the mobile plan, the current period bounds, per-device
        // usage, total plan usage, the pull and push times and the time until the next push.
        new StringBuilder("Group: ").append(getCurrentGroup());
        SharedPlanPlanConfig plan = getPlanConfig(PlanModeTypeEnum.Mobile);
        new StringBuilder("Plan: ").append(plan);

        Date now = new Date();
        // Period bounds are computed at now, so usage figures cover the current plan period only.
        Date start = plan.clampToPeriodBoundary(now, PeriodBoundary.StartBoundary);
        Date end = plan.clampToPeriodBoundary(now, PeriodBoundary.EndBoundary);

        List<SharedPlanDevice> devices = getGroupDevices();
        for (SharedPlanDevice device : devices) {
            // Output plan metric
            new StringBuilder("User - ").append(device.getSharedPlanUser().getDisplayName())
                    .append("(Device - ").append(device.getDisplayName()).append("): ")
                    .append(getDeviceUsage(device, start.getTime(), end.getTime()));
        }

        // Usage total metric
        List<PlanConfig> plans = Arrays.asList(new PlanConfig[]{getMobilePlanConfig()});
        dbHelper.fetchTotalUsage(start.getTime(),
                end.getTime(), plans,
                UsageFilterEnum.All, UsageCategoryEnum.Data
        );

        new StringBuilder("Last usage pull time: ").append(new Date(lastUsagePullTime));

        new StringBuilder("Last usage push time(context): ").append(new Date(getLastStatsReportTime()));

        new StringBuilder("Last usage push time(memory): ").append(new Date(lastUsagePushTime));

        new StringBuilder("Last push total plan usage: ").append(
                dbHelper.getPersistentValue("last_push_total_plan_usage", "")
        );

        // Next push interval
        if (dailyTimer.isScheduled()) {
            // While the daily job is scheduled, the remaining delay comes from its future.
            new StringBuilder("Next push will start in: ")
                    .append(dailyTimer.getFuture().getDelay(TimeUnit.MILLISECONDS))
                    .append(" millis.");
        } else {
            // Otherwise the next push is a day after the last report. Example: last report 6 hours
            // ago gives 86,400,000 − 21,600,000 = 64,800,000 ms, or 18 hours.
            long delay = (DateUtils.MILLISECONDS_IN_DAY - (now.getTime() - getLastStatsReportTime()));
            new StringBuilder("Next daily push will start in: ").append(delay).append(" millis.");
        }
    }

    /**
     * Instantiates the [sub]managers
     */
    private void createSubManagers() {
        // Each handler is given this manager. The handlers are discarded in perform and rebuilt on
        // every execute.
        groupApi = new GroupHandler(this);
        userApi = new UserHandler(this);
        deviceApi = new DeviceHandler(this);
        usageApi = new StatsHandler(this);
    }

    /**
     * Removes the [sub]managers
     */
    private void clearSubManagers() {
        groupApi = null;
        userApi = null;
        deviceApi = null;
        usageApi = null;
    }

    /**
     * Registers for callbacks from the monitors
     */
    private void registerListeners() {
        // This manager registers itself for network context callbacks, so onWifiStateChanged can
        // clear the caches.
        networkContextMonitor.addListener(this);
        usageCollectorMonitor.addListener(usageListener);
        screenStateMonitor.addListener(screenListener);
    }

    /**
     * Unregisters for callbacks from our monitors
     */
    private void unregisterListeners() {
        // Removes the listeners in the reverse order of registerListeners.
        screenStateMonitor.removeListener(screenListener);
        usageCollectorMonitor.removeListener(usageListener);
        networkContextMonitor.removeListener(this);
    }

    /**
     * @param planModeType The plan mode type
     * @return Returns a re-usable default shared plan config
     */
    private SharedPlanPlanConfig createDefaultPlanConfig(PlanModeTypeEnum planModeType) {
        // Builds an unconfigured, recurring, one-month data plan that starts at the current
        // month's start, with no roaming. It is linked to the current group and persisted.
        SharedPlanPlanConfig result = new SharedPlanPlanConfig();

        Date date = DateUtils.getCurrentMonthStart();

        result.setSharedPlanGroup(getCurrentGroup());
        result.setPlanModeType(planModeType);
        result.setUsageCategory(UsageCategoryEnum.Data);
        result.setIntervalType(IntervalTypeEnum.Monthly);
        result.setIntervalCount(1);
        result.setIsRecurring(true);
        result.setStartDate(date);
        result.setUsageLimitAdjustmentDate(date);
        result.setIsConfigured(false);
        result.setIsRoaming(false);

        // A failed insert is only logged. The unsaved object is still returned and cached by
        // getPlanConfig.
        if (!dbHelper.createSharedPlanPlanConfig(result)) {
            Logger.logFault(TAG, "Failed to create a shared plan config: " + result.toString());
        }

        return result;
    }

    /**
     * Loads an existing device from the SQL store or creates a new instance
     *
     * @return SharedPlanDevice
     */
    private SharedPlanDevice loadOrCreateDevice() {
        // Looks the device up by the id that buildDeviceId derives from GUID, home network and
        // hashed IMSI. A different SIM can therefore yield a different device.
        String deviceId = buildDeviceId();
        SharedPlanDevice result = dbHelper.fetchSharedPlanDevice(deviceId);

        if (result == null) {
            // A new device gets a new user and a new group tied to the subscriber, with quota type
            // Unknown. It starts unregistered, so isReady is false until
            // DeviceRegistrationCallback marks it.
            result = new SharedPlanDevice();

            SharedPlanUser user = new SharedPlanUser();

            SharedPlanGroup group = new SharedPlanGroup();
            group.setMobileSubscriber(getSubscriber());
            group.setQuotaType(SharedPlanQuotaTypeEnum.Unknown);
            user.setSharedPlanGroup(group);

            result.setSharedPlanUser(user);
            result.setServerDeviceId(deviceId);
            result.setDisplayName(getManufacturer());
            result.setIsRegistered(false);

            // The result of the insert is not checked; the in-memory device is returned either
            // way.
            dbHelper.createSharedPlanDevice(result);
        }

        return result;
    }

    /**
     * Returns friendly manufacturer value
     *
     * @return String
     */
    private static String getManufacturer() {
        String value = Build.MANUFACTURER;
        return value;
    }

    /**
     * Builds a unique value for the current device
     *
     * @return String
     */
    private String buildDeviceId() {
        // Combines the GUID, the home MCC and MNC, and the hashed IMSI into one formatted value.
        String guid = getGuid();
        MobileSubscriber subscriber = getSubscriber();

        MobileNetwork homeNetwork = subscriber.getHomeNetwork();

        // "-01" is used when there is no home network, the same value formatCodePart returns for
        // bad input.
        String mcc = "-01";
        String mnc = "-01";

        String md5 = subscriber.getMD5HashedIMSI();

        if (homeNetwork != null) {
            mcc = formatCodePart((homeNetwork.getMcc()));
            mnc = formatCodePart((homeNetwork.getMnc()));
        }

        // A missing hash, or "-1", is replaced by an empty value before formatting.
        if (StringUtils.isEmpty(md5) || md5.equals("-1")) {
            // No hashed IMSI available
            md5 = "";
        }

        String formatted = String.format("", guid, mcc, mnc, md5);
        return formatted;
    }

    /**
     * Cleans up a code part value and applies restrictions
     *
     * @param original The original value
     * @return String
     */
    private static String formatCodePart(String original) {
        // Only integers in 0..999 are formatted; anything else becomes "-01". Examples: "310" is
        // formatted, "1000" and "abc" both give "-01".
        if (IntParseUtils.isInteger(original)) {
            int tmp = IntParseUtils.parseOrZero(original);

            // Must be inside allowed range
            if (tmp >= 0 && tmp < 1000) {
                return StringFormatUtil.format("", tmp);
            }
        }

        return "-01";
    }

    private boolean isRoaming() {
        return networkContextMonitor.isRoaming();
    }

    /**
     * Every server call is posted through here. They all run one after another on the engine
     * handler, and shared fields such as requestInProgress are changed on that thread.
     */
    private void runOnHandler(Runnable r) {
        getHandler().post(r);
    }

    /**
     * Periodic timer for task 1, with both timing arguments set to one hour. execute starts it
     * after a random delay.
     */
    private TimingPolicy createHourlyJob() {
        return TimerManager.createPeriodicTimer(hourlyTimer, DateUtils.MILLISECONDS_IN_HOUR, DateUtils.MILLISECONDS_IN_HOUR);
    }

    /**
     * One-shot timer for task 2. scheduleHourlyPush starts it, and refreshUsage may stop it.
     */
    private TimingPolicy createDailyJob() {
        return TimerManager.createOneShotTimer(dailyTimer);
    }

    /**
     * Returns -1 when the stored value is the "-1" sentinel. It returns the stored time when that
     * time parses and lies in the past. An unparsable or future value gives the current time.
     */
    private long getLastGroupSyncTime() {
        long result = System.currentTimeMillis();
        long now = result;

        String dateString = dbHelper.getPersistentValue("last_shared_plan_group_sync_time", "-1");
        if (!dateString.equals("-1")) {
            Date date = DateUtils.parseTimestamp(dateString);

            if (date != null) {
                if (date.getTime() < now) {
                    result = date.getTime();
                }
            }
        } else {
            result = -1L;
        }

        return result;
    }

    /**
     * Same rules as getLastGroupSyncTime, for the last successful stats report. Example: stored
     * "-1" gives -1, so curTime minus it is at least a day and checkGroupSync pushes.
     */
    private long getLastStatsReportTime() {
        long result = System.currentTimeMillis();
        long now = result;

        String dateString = dbHelper.getPersistentValue("last_shared_plan_stats_report_time", "-1");
        if (!dateString.equals("-1")) {
            Date date = DateUtils.parseTimestamp(dateString);

            if (date != null) {
                if (date.getTime() < now) {
                    result = date.getTime();
                }
            }
        } else {
            result = -1L;
        }

        return result;
    }

    /**
     * "-1" is the sentinel meaning "never synced", which the getter turns into -1.
     */
    private void setLastGroupSyncTime(String value) {
        getHost().getPersistentStore().updatePersistentContext("last_shared_plan_group_sync_time", value);
    }

    private void setLastStatsReportTime(String value) {
        getHost().getPersistentStore().updatePersistentContext("last_shared_plan_stats_report_time", value);
    }

    /**
     * Store the current group device count in the persistent store
     */
    private void saveLastDeviceCount() {
        // Stores the count as a string. reload reads it back as an int, with the current size as
        // default.
        getHost().getPersistentStore().updatePersistentContext("last_number_shared_plan_devices",
                Integer.toString(getGroupDevices().size())
        );
    }

    /**
     * Adds flag to persistent store saying a device has been added to the group.
     */
    private void markDeviceAdded() {
        // Sets the persistent "device added" flag to "1"; nothing in this class clears it.
        getHost().getPersistentStore().updatePersistentContext("shared_plan_device_added", "1");
    }

    /**
     * Drops the cached device, plans and subscriber so that they are rebuilt from the store and
     * network monitor on next use. The GUID is kept.
     */
    @Override
    public final void onWifiStateChanged() {
        // Clear for re-creation
        currentDevice = null;
        planConfigCache = null;
        subscriber = null;
    }

    /** Drops the cached device, plans and subscriber so that they reload from the imported database. */
    public final void onDatabaseImported() {
        currentDevice = null;
        planConfigCache = null;
        subscriber = null;
    }

    /**
     * Delegates to getPlanConfig, so it creates and persists a default plan if none exists for the
     * mode.
     */
    @Override
    public final SharedPlanPlanConfig fetchPlanConfig(PlanModeTypeEnum planModeType) {
        Logger.format("<--> fetchSharedPlanConfigForPlanModeType(%s)", planModeType.name());
        return getPlanConfig(planModeType);
    }

    /**
     * Replaces the cached plan for the mode with the given object and persists it. This happens
     * only when the group has no PIN or the configured flag differs from the cached plan.
     * Otherwise it returns true without writing.
     */
    @Override
    public final boolean updatePlanConfig(SharedPlanPlanConfig planConfig) {
        SharedPlanPlanConfig cachedPlan = getPlanConfig(planConfig.getPlanModeType());

        // Nothing to persist if the group has a PIN and the configured state
        // is unchanged
        boolean saved = true;

        // Example: the group has a PIN and the cached and new configured flags are both true; the
        // cache and store stay as they are.
        if (StringUtils.isEmpty(planConfig.getGroup().getGroupPin()) || (cachedPlan.getIsConfigured() != planConfig.getIsConfigured())) {
            planConfigCache.put(planConfig.getPlanModeType(), planConfig);
            saved = dbHelper.updateSharedPlanPlanConfig(planConfig);
        }

        // If the plan configuration was [re-]enabled, reset the plan
        if (planConfig.getIsConfigured()) {
            // When the given plan is configured, the subscriber's Mobile PlanConfig is reset
            // through PlanResetController if that plan is also configured.
            PlanConfig mobilePlanToReset = getMobilePlanConfig();
            if (mobilePlanToReset.getIsConfigured()) {
                PlanResetController.resetPlan(mobilePlanToReset);
            }
        }

        return saved;
    }

    @Override
    public final SharedPlanDevice getDevice() {
        return getCurrentDevice();
    }

    /**
     * Ready means the engine is running, the device is registered, the user and group both have
     * server ids, and the mobile plan is configured. The timer-driven checks and refreshUsage do
     * nothing until this holds.
     */
    @Override
    public final boolean isReady() {
        if (!isRunning()) {
            // Not until our engine has started up..
            return false;
        }

        SharedPlanPlanConfig planConfig = getPlanConfig(PlanModeTypeEnum.Mobile);

        // A plan is ready if we have a device registered, a user and a group
        // known to the server, and the plan configuration enabled
        return (getCurrentDevice().getIsRegistered()
                && !StringUtils.isEmpty(getCurrentDevice().getSharedPlanUser().getServerUserId())
                && !StringUtils.isEmpty(getCurrentDevice().getSharedPlanUser().getSharedPlanGroup().getServerGroupId())
                && planConfig.getIsConfigured());
    }

    /**
     * Renames this handset. If no user in the group has the new name, it renames the device and
     * the user, the user only while unknown to the server. If such a user exists, it moves the
     * device to that user and deletes the group's nameless user.
     */
    @Override
    public final boolean updateDisplayName(String name) {
        AlertRuleStore dbHelper = getDbHelper();
        SharedPlanGroup currentGroup = getCurrentGroup();
        SharedPlanUser currentUser = getCurrentUser();
        SharedPlanUser newUser = dbHelper.fetchSharedPlanUserByGroupAndName(currentGroup, name);
        boolean saved;

        // Branch for a new name.
        if (newUser == null) {
            // No user with this name exists in the group
            SharedPlanDevice currentDevice = getCurrentDevice();
            currentDevice.setDisplayName(name);

            // When the device's user has another name, the group's nameless user (looked up with a
            // null name) is used instead, if there is one. Otherwise the current user is kept.
            if (currentDevice.getSharedPlanUser().getDisplayName() != null && !(currentDevice.getSharedPlanUser().getDisplayName().equals(name))) {

                SharedPlanUser user = dbHelper.fetchSharedPlanUserByGroupAndName(getCurrentGroup(), null);

                if (user != null) {
                    currentUser = user;
                }

                currentDevice.setSharedPlanUser(currentUser);
            }

            // The cached device is replaced only if the store update succeeds.
            if (this.dbHelper.updateSharedPlanDevice(currentDevice)) {
                this.currentDevice = currentDevice;
            }

            // Rename the user only while it is not known to the server
            String serverId = currentUser.getServerUserId();
            // The return value reflects only the user save. A user with a server id returns false
            // even though the device may have been renamed.
            if (StringUtils.isEmpty(serverId)) {
                currentUser.setDisplayName(name);
                saved = this.dbHelper.updateSharedPlanUser(currentUser);
            } else {
                saved = false;
            }
        } else {
            // The user with this name exists...
            SharedPlanDevice currentDevice = getCurrentDevice();
            // Branch for an existing name: the device joins that user, and the result is the
            // device save.
            currentDevice.setSharedPlanUser(newUser);
            currentDevice.setDisplayName(name);

            saved = dbHelper.updateSharedPlanDevice(currentDevice);

            // The nameless placeholder user is removed once the device is linked to the named
            // user.
            SharedPlanUser nullUser = dbHelper.fetchSharedPlanUserByGroupAndName(getCurrentGroup(), null);

            if (nullUser != null) {
                this.dbHelper.deleteSharedPlanUser(nullUser);
            }
        }

        return saved;
    }

    /**
     * Reads the group's devices from the store each time, with no caching.
     */
    @Override
    public final List<SharedPlanDevice> getGroupDevices() {
        AlertRuleStore dbHelper = getDbHelper();
        SharedPlanGroup currentGroup = getCurrentGroup();
        return dbHelper.fetchSharedPlanDevices(currentGroup);
    }

    /**
     * Does nothing until isReady. It then either pushes local usage before pulling group stats, or
     * pulls only, depending on the daily timer and on whether the last push was reported.
     */
    @Override
    public final void refreshUsage(boolean includeUserPatterns) {
        if (!isReady()) {
            return;
        }

        if (dailyTimer.isScheduled()) {
            // Skip this pull, the current push will refresh our group anyways.
            TimerManager.stopTimer(dailyPushJob);
            // A pending daily push is cancelled and done now, with a pull after it.
            refreshGroupFromServer();
        } else {
            // UsagePushCallback stores lastUsagePushTime as the report time, so after a successful
            // push the two are about equal and only a pull runs. If a push started more than a
            // minute after the last successful report, or none has run since start, push again
            // first.
            if (lastUsagePushTime == 0 || (lastUsagePushTime > (getLastStatsReportTime() + DateUtils.MILLISECONDS_IN_MINUTE))) {
                refreshGroupFromServer();
            } else {
                pullUsage(includeUserPatterns);
            }
        }
    }

    /**
     * Pushes local usage, then pulls. On Ok it pulls directly. On BadRequest or NotFound it first
     * sets the cached group's details-modified time to "0" in memory. Other codes stop the chain.
     */
    private void refreshGroupFromServer() {
        pushMobileUsage(new ResponseCallback() {

            @Override
            public final void onResponse(ServerResponseCodeEnum responseCode) {
                new StringBuilder("responseCode: ").append(responseCode);

                if (responseCode == ServerResponseCodeEnum.Ok) {
                    pullUsage(false);
                } else if (responseCode == ServerResponseCodeEnum.BadRequest || responseCode == ServerResponseCodeEnum.NotFound) {
                    getCurrentGroup().setServerGroupDetailsLastModifiedTime("0");
                    pullUsage(false);
                }
            }
        });
    }

    /**
     * Clearing the group sync time makes the one-minute guard in requestGroupDetails fall through,
     * so a forced fetch always reaches the server. A successful fetch is followed by
     * pushUsageAfterSync.
     */
    private void pullUsage(final boolean includeUserPatterns) {
        // Force group details sync to happen
        setLastGroupSyncTime("-1");

        // fetch group by GUID and pushUsage after a successful sync
        requestGroupDetails(getGuid(), new ResponseCallback() {

            @Override
            public final void onResponse(ServerResponseCodeEnum responseCode) {
                new StringBuilder("responseCode: ").append(responseCode);

                if (responseCode == ServerResponseCodeEnum.Ok) {
                    pushUsageAfterSync();
                }
            }
        }, true, includeUserPatterns);
    }

    /**
     * Moving the pull time back 60000 ms lets pushUsage's one-minute skip pass. Example: pulled 10
     * s ago becomes 70 s ago, so stats are requested again.
     */
    private void pushUsageAfterSync() {
        // Move the last usage pull time back by a minute before pulling
        lastUsagePullTime -= 60000;
        pushUsage(-1, -1, new ResponseCallback() {

            @Override
            public final void onResponse(ServerResponseCodeEnum responseCode) {
                new StringBuilder("responseCode: ").append(responseCode);
                getHost().refreshAlertsAndWidgets();
            }
        });
    }

    /**
     * The public form never forces a fetch and never ignores roaming. The caller receives
     * PendingServerResponse, not the server result.
     */
    @Override
    public final void requestGroupDetails(final String guid, final ResponseCallback callback) {
        requestGroupDetails(guid, callback, false, false);
    }

    /**
     * The limit is computed by SharedPlanUtil from the device, the current group, the mobile plan
     * and all group devices.
     */
    @Override
    public final long getUsageLimitForDevice(SharedPlanDevice device) {
        new StringBuilder("getUsageLimitForDevice: ").append(device);

        SharedPlanGroup group = getCurrentGroup();
        SharedPlanPlanConfig plan = fetchPlanConfig(PlanModeTypeEnum.Mobile);
        List<SharedPlanDevice> groupDevices = getGroupDevices();

        return SharedPlanUtil.calculateDeviceLimit(device, group, plan,
                groupDevices);
    }

    /**
     * includeUserPatterns only lifts the roaming block here.
     */
    private void requestGroupDetails(final String guid, final ResponseCallback callback, final boolean forceFetch, boolean includeUserPatterns) {
        final SharedPlanGroup group = getCurrentGroup();
        long now = System.currentTimeMillis();

        // Roaming stops the request unless includeUserPatterns is set, and the caller gets
        // DataIsRoamingOnly at once.
        if (isRoaming() && !includeUserPatterns) {
            // Can't do it while roaming
            callback.onResponse(ServerResponseCodeEnum.DataIsRoamingOnly);
            return;
        }

        // Exit immediately if our group details were already pulled within the
        // last minute.
        if (((now - getLastGroupSyncTime()) <= 60000)
                && (now - getLastGroupSyncTime()) >= 0) {
            // If the last sync is between 0 and 60000 ms old, Ok is reported without contacting
            // the server. A future sync time does not take this path.
            callback.onResponse(ServerResponseCodeEnum.Ok);
            return;
        }

        runOnHandler(new Runnable() {

            @Override
            public final void run() {
                // A non-forced request tells the caller PendingServerResponse right away, and the
                // server result reaches only the listeners. A forced request hands the caller to
                // GroupDetailsCallback, which calls it before the listeners.
                if (forceFetch == false) {
                    groupApi
                            .fetchGroup(guid, group, new GroupDetailsCallback(null));

                    // Queued...
                    callback.onResponse(ServerResponseCodeEnum.PendingServerResponse);
                } else {
                    groupApi
                            .fetchGroup(guid, group, new GroupDetailsCallback(callback));
                }
            }
        });
    }

    /**
     * Each listener is cast to SharedPlanResponseListener. A listener of another ListenerAware
     * type would raise ClassCastException here.
     */
    private void notifyGroupDetailsUpdated(ServerResponseCodeEnum responseCode) {
        new StringBuilder("notifyGroupDetailsUpdated. responseCode: ").append(responseCode);

        for (ListenerAware n : listeners) {
            SharedPlanResponseListener f = (SharedPlanResponseListener) n;
            f.onResponseCode(responseCode);
        }
    }

    /**
     * Sets requestInProgress on the handler thread. ForwardingCallback clears it after the caller
     * has the result.
     */
    @Override
    public final void fetchGroupByPin(final String guid, final String pin, final ResponseCallback callback) {

        runOnHandler(new Runnable() {
            @Override
            public final void run() {
                requestInProgress = true;

                SharedPlanGroup group = getCurrentGroup();
                // The PIN is set on the cached group only, to be sent with the fetch; it is not
                // persisted here.
                group.setGroupPin(pin);

                groupApi
                        .fetchGroup(guid, group, new ForwardingCallback(callback));
            }
        });
    }

    /**
     * The flag is set by fetchGroupByPin, createGroup and createUser. It is cleared by their
     * callbacks, or by createUserThenSendUpdate when user creation fails.
     */
    @Override
    public final boolean isNotInProgress() {
        return !requestInProgress;
    }

    /**
     * Posted to the handler like the other group calls; the caller receives the handler's response
     * directly.
     */
    @Override
    public final void lookupGroupByPin(final String pin, final ResponseCallback callback) {
        runOnHandler(new Runnable() {

            @Override
            public final void run() {
                    groupApi.lookupGroupByPin(pin, callback);
            }
        });
    }

    /**
     * The current group is read when the runnable runs, not when the call is made.
     */
    @Override
    public final void updateGroup(final String groupName, final String pin, final SharedPlanPlanConfig plan, final boolean configurationEnabled, final List<SharedPlanDevice> groupDevices, final ResponseCallback callback) {

        runOnHandler(new Runnable() {

            @Override
            public final void run() {
                SharedPlanGroup group = getCurrentGroup();
                groupApi.updateGroup(group, plan, groupName, pin, configurationEnabled, groupDevices, callback);
            }
        });
    }

    /**
     * With includeDevices false, the device list passed on is null; otherwise the stored group
     * devices are read on the handler.
     */
    @Override
    public final void updateGroupWithOptionalDevices(final String groupName, final String pin, final SharedPlanPlanConfig plan, final boolean configurationEnabled, final boolean includeDevices, final ResponseCallback callback) {

        runOnHandler(new Runnable() {

            @Override
            public final void run() {
                SharedPlanGroup group = getCurrentGroup();
                List<SharedPlanDevice> groupDevices = includeDevices ? getGroupDevices() : null;
                groupApi.updateGroup(group, plan, groupName, pin, configurationEnabled, groupDevices, callback);
            }
        });
    }

    /**
     * Unlike deleteGroup(String), this one goes to the server through the group handler.
     */
    @Override
    public final void deleteGroup(final String guid, final ResponseCallback callback) {

        runOnHandler(new Runnable() {

            @Override
            public final void run() {
                SharedPlanGroup group = getCurrentGroup();
                groupApi.deleteGroup(guid, group, callback);
            }
        });
    }

    /**
     * The old subscriber mobile plan and its usage are deleted before the new group is created.
     * PlanSyncCallback clears requestInProgress and may report the enabled status.
     */
    @Override
    public final void createGroup(final String name, final ResponseCallback callback) {
        runOnHandler(new Runnable() {
            @Override
            public final void run() {
                requestInProgress = true;

                deleteMobilePlanConfig(); //Cleanup the old plan

                // The flag is cleared on the handler just before the request. A
                // markPendingPlanChange call only takes effect if it lands after this runnable has
                // run.
                pendingPlanChange = false;
                groupApi.createGroup(name, getCurrentDevice(), getPlanConfig(PlanModeTypeEnum.Mobile), new PlanSyncCallback(callback));
            }
        });
    }

    /**
     * Makes PlanSyncCallback call reportEnabledStatus after the next successful group creation.
     */
    @Override
    public final void markPendingPlanChange() {
        pendingPlanChange = true;
    }

    /**
     * Runs on the handler and forwards the server response straight to the caller.
     */
    @Override
    public final void changeGroupPin(final String guid, final SharedPlanPinRequestTypeEnum pinRequestType,
                               final ResponseCallback callback) {

        runOnHandler(new Runnable() {

            @Override
            public final void run() {
                SharedPlanGroup group = getCurrentGroup();
                groupApi.changeGroupPin(guid, group, pinRequestType, callback);
            }
        });
    }

    /**
     * Sets requestInProgress but passes the caller's callback unwrapped, so this path does not
     * clear the flag. createUserThenSendUpdate clears it through its own chain.
     */
    @Override
    public final void createUser(final ResponseCallback callback) {

        runOnHandler(new Runnable() {

            @Override
            public final void run() {
                requestInProgress = true;
                SharedPlanGroup group = getCurrentGroup();
                SharedPlanUser user = getCurrentUser();
                userApi.createUser(group, user, callback);
            }
        });
    }

    /**
     * Reports synchronously: Ok when isEnabled succeeded, otherwise InternalError.
     */
    @Override
    public final void reportEnabledStatus(ResponseCallback callback) {
        callback.onResponse(isEnabled() ? ServerResponseCodeEnum.Ok : ServerResponseCodeEnum.InternalError);
    }

    /**
     * Asks the store to delete the current group with flag false and uses the boolean result. On
     * success the cached device and plans are dropped. Both sync times are reset to "-1" whatever
     * the result.
     */
    @Override
    public final boolean isEnabled() {
        SharedPlanGroup group = getCurrentGroup();

        boolean enabled = getDbHelper().deleteSharedPlanGroup(group, false);

        if (enabled) {
            currentDevice = null;
            planConfigCache = null;
        }

        setLastGroupSyncTime("-1");
        setLastStatsReportTime("-1");

        return enabled;
    }

    /**
     * Runs isEnabled, then returns the mobile plan from a possibly rebuilt cache. On success the
     * plan is linked in memory to the group of the newly loaded or created device; this link is
     * not saved.
     */
    @Override
    public final SharedPlanPlanConfig leaveGroupAndGetConfig() {
        boolean enabled = isEnabled();

        SharedPlanPlanConfig mobilePlanConfig = getPlanConfig(PlanModeTypeEnum.Mobile);

        if (enabled) {
            SharedPlanDevice device = loadOrCreateDevice();
            SharedPlanUser user = device.getSharedPlanUser();
            SharedPlanGroup group = user.getSharedPlanGroup();

            mobilePlanConfig.setSharedPlanGroup(group);
        }

        return mobilePlanConfig;
    }

    /**
     * Requests group stats for a time range. -1 for either bound means "use the mobile plan's
     * period", which also requires a configured, active plan with a server group. It skips when
     * roaming or when stats were pulled within the last minute.
     */
    @Override
    public final void pushUsage(long lowerMillis, long upperMillis, final ResponseCallback callback) {
        Date now = new Date();

        long lowerBoundaryMillis = 0;

        // If an adjustment subset does not exist, use the plan boundaries
        if (lowerMillis == -1 || upperMillis == -1) {
            // The period is judged at the last pull time if it is positive and not in the future,
            // else at now. A negative reset value therefore means "now".
            SharedPlanPlanConfig plan = getPlanConfig(PlanModeTypeEnum.Mobile);

            SharedPlanGroup group = plan.getSharedPlanGroup();

            Date candidate = now;

            if (lastUsagePullTime > 0 && lastUsagePullTime <= now.getTime()) {
                candidate = new Date(lastUsagePullTime);
            }

            // If validation failed, exit immediately
            if (group == null || group.getServerGroupId() == null || !plan.getIsConfigured() || !plan.isActiveAtTime(candidate)) {
                // Missing group, missing server id, an unconfigured plan or one inactive at the
                // candidate time all give BadRequest with no request sent.
                Logger.logFault(TAG, "Did not find a shared plan.");
                callback.onResponse(ServerResponseCodeEnum.BadRequest);
                return;
            }

            // A non-zero usage limit adjustment with a date makes that date a candidate start for
            // the request.
            if (plan.getUsageLimitAdjustmentDate() != null &&
                    plan.getUsageLimitAdjustment() != 0) {
                lowerBoundaryMillis = plan.getUsageLimitAdjustmentDate().getTime();
            }

            lowerMillis = plan.clampToPeriodBoundary(candidate, PeriodBoundary.StartBoundary).getTime();
            upperMillis = plan.clampToPeriodBoundary(candidate, PeriodBoundary.EndBoundary).getTime();
        }

        // The usage adjustment date may lie outside of the period range
        if (lowerBoundaryMillis <= lowerMillis || lowerBoundaryMillis >= upperMillis) {
            // The adjustment date is kept only if it lies strictly inside the range. Example:
            // range 1000..5000 with adjustment 3000 starts at 3000; adjustment 0 or 6000 falls
            // back to 1000. Explicit bounds always start at lowerMillis when lowerMillis is
            // positive.
            lowerBoundaryMillis = lowerMillis;
        }

        final Date lowerBoundary = new Date(lowerBoundaryMillis);
        final Date upperBoundary = new Date(upperMillis);

        new StringBuilder("lowerBoundary: ").append(lowerBoundary).append(". upperBoundary: ").append(upperBoundary);

        // Roaming is checked after the bounds, so an invalid plan reports BadRequest even while
        // roaming.
        if (isRoaming()) {
            callback.onResponse(ServerResponseCodeEnum.DataIsRoamingOnly);
            return;
        }

        // Exit immediately if our usage was already pulled within the last
        // minute.
        if (((now.getTime() - lastUsagePullTime) <= DateUtils.MILLISECONDS_IN_MINUTE)
                && (now.getTime() - lastUsagePullTime) >= 0) {
            // Example: pulled 30 s ago, so Ok returns with no request. The savePlanConfig reset
            // value keeps now − pull time above 60000, so this skip never fires after it.
            callback.onResponse(ServerResponseCodeEnum.Ok);
            return;
        }

        runOnHandler(new Runnable() {

            @Override
            public final void run() {
                SharedPlanGroup group = getCurrentGroup();

                // UsageUpdateCallback sends the server result only to listeners. The caller gets
                // PendingServerResponse right after the request is handed over.
                usageApi.requestGroupStats(group, lowerBoundary, upperBoundary,
                        new UsageUpdateCallback());

                callback.onResponse(ServerResponseCodeEnum.PendingServerResponse);

                // The pull time is stamped on the handler after the request is issued, which
                // starts the next one-minute window.
                lastUsagePullTime = System.currentTimeMillis();
            }
        });
    }

    /**
     * The same listener cast rule applies, and the result is always reported for Mobile plan mode.
     */
    private void notifyUsageUpdated(ServerResponseCodeEnum responseCode) {
        new StringBuilder("notifyUsageUpdated. responseCode: ").append(responseCode);

        for (ListenerAware n : listeners) {
            SharedPlanResponseListener f = (SharedPlanResponseListener) n;
            f.onResponseCodeForPlanMode(responseCode, PlanModeTypeEnum.Mobile);
        }
    }

    /**
     * Sends this handset's hourly mobile usage since the last successful report to the server,
     * tagged with flags 2. The range starts at the hour of the last report, or at the plan period
     * start if there is none, and ends at the end of the current hour.
     */
    @Override
    public final void pushMobileUsage(final ResponseCallback callback) {
        final Date now = new Date();
        Date startDate = null;

        long lastReportTime = getLastStatsReportTime();
        // The push start time is recorded before any server call. UsagePushCallback stores this
        // value, not the response time, as the report time.
        lastUsagePushTime = now.getTime();

        // A report time of -1 (never, or reset) falls back to the plan period start, so the whole
        // period is sent.
        if (lastReportTime <= 0) {
            SharedPlanPlanConfig plan = getPlanConfig(PlanModeTypeEnum.Mobile);
            startDate = plan.clampToPeriodBoundary(now, PeriodBoundary.StartBoundary);
        } else {
            startDate = DateUtils.clampToIntervalBoundary(new Date(lastReportTime), IntervalTypeEnum.Hourly, 1, null, PeriodBoundary.StartBoundary);
        }

        long lowerBoundary = startDate.getTime();
        // Example: pushing at 14:20 gives an upper bound at the end of the 14:00 hour. A last
        // report at 09:05 gives a lower bound at 09:00.
        long upperBoundary = DateUtils.clampToIntervalBoundary(new Date(lastUsagePushTime), IntervalTypeEnum.Hourly, 1, null, PeriodBoundary.EndBoundary).getTime();

        // The lower boundary must not lie after the upper boundary
        if (upperBoundary < lowerBoundary) {
            // If the report time's hour lies after the current hour's end, the range collapses to
            // a single point.
            lowerBoundary = upperBoundary;
        }

        final List<SharedPlanUsage> toReport = new ArrayList<>();
        List<PlanConfig> plans = Arrays.asList(new PlanConfig[] { getMobilePlanConfig() });

        // Adjust our reporting period to pick up the latest [available] entries
        List<Usage> usages = getDbHelper().fetchBucketedUsage(lowerBoundary, upperBoundary, plans, IntervalTypeEnum.Hourly, 1, UsageFilterEnum.All);

        // Debug builds only: total plan usage for the period is stored under the key that
        // dumpDebugInfo prints.
        if (CommonUtils.isDebuggable(getContext())) {
            SharedPlanPlanConfig plan = getPlanConfig(PlanModeTypeEnum.Mobile);
            Date lowerBoundaryDate = plan.clampToPeriodBoundary(now, PeriodBoundary.StartBoundary);
            Date upperBoundaryDate = DateUtils.clampToIntervalBoundary(new Date(lastUsagePushTime),
                    IntervalTypeEnum.Hourly, 1, null, PeriodBoundary.EndBoundary);


            long planUsage = dbHelper.fetchTotalUsage(lowerBoundaryDate.getTime(),
                    upperBoundaryDate.getTime(),
                    plans,
                    UsageFilterEnum.All,
                    UsageCategoryEnum.Data
            );
            dbHelper.updatePersistentContext("last_push_total_plan_usage", Long.toString(planUsage));
        }

        for (Usage usage : usages) {
            SharedPlanUsage usageSharedPlanUsage = new SharedPlanUsage();
            usageSharedPlanUsage.setTimestamp(usage.getUsageTimestamp());
            usageSharedPlanUsage.setSharedPlanDevice(getCurrentDevice());
            usageSharedPlanUsage.setSharedPlanPlanConfig(getPlanConfig(PlanModeTypeEnum.Mobile));
            usageSharedPlanUsage.setUsage(usage.getTotalUsage());
            // Every row is attributed to the current device and the mobile plan, with flags 2.
            usageSharedPlanUsage.setFlags(2);

            toReport.add(usageSharedPlanUsage);
        }

        runOnHandler(new Runnable() {

            @Override
            public final void run() {
                // Roaming is checked again on the handler, since it may change between queueing
                // and running.
                if (isRoaming()) {
                    callback.onResponse(ServerResponseCodeEnum.DataIsRoamingOnly);
                } else {
                    // After the send, the pull time moves back a minute so that a pushUsage right
                    // after this push is not skipped by its one-minute check.
                    usageApi.sendStatsReport(getCurrentDevice(), toReport, new UsagePushCallback(callback));

                    // Set the usage pull time back a minute
                    lastUsagePullTime = lastUsagePullTime - 60000;
                }
            }
        });
    }

    /**
     * Deletes the old subscriber mobile plan and its usage, then registers this device with the
     * server. DeviceRegistrationCallback marks it registered and clears requestInProgress.
     */
    @Override
    public final void sendGroupUpdate(final ResponseCallback callback) {
        runOnHandler(new Runnable() {

            @Override
            public final void run() {
                deleteMobilePlanConfig();
                deviceApi.registerDevice(getCurrentDevice(), new DeviceRegistrationCallback(callback));
            }
        });
    }

    /**
     * Local data for the device is deleted only after the server confirms, in
     * DeviceDeleteCallback.
     */
    @Override
    public final void removeDevice(final String groupId, final SharedPlanDevice device, final ResponseCallback callback) {
        runOnHandler(new Runnable() {
            @Override
            public final void run() {
                deviceApi.removeDevice(groupId, device, new DeviceDeleteCallback(callback, device));
            }
        });
    }

    /**
     * Chains user creation and device registration. On failure it clears requestInProgress itself,
     * since createUser's callback does not.
     */
    @Override
    public final void createUserThenSendUpdate(final ResponseCallback callback) {
        createUser(new ResponseCallback() {
            @Override
            public final void onResponse(ServerResponseCodeEnum responseCode) {
                if (responseCode == ServerResponseCodeEnum.Ok) {
                    sendGroupUpdate(callback);
                } else {
                    requestInProgress = false;
                    callback.onResponse(responseCode);
                }
            }
        });
    }

    /**
     * The three usage getters total stored shared-plan usage between the given millisecond bounds,
     * for one user, one device or one group.
     */
    @Override
    public final long getUserUsage(SharedPlanUser user, long lowerMillis, long upperMillis) {
        return getDbHelper().fetchTotalSharedPlanUsageForUser(lowerMillis, upperMillis, user);
    }

    @Override
    public final long getDeviceUsage(SharedPlanDevice device, long lowerMillis, long upperMillis) {
        return getDbHelper().fetchTotalSharedPlanUsageForDevice(lowerMillis, upperMillis, device);
    }

    @Override
    public final long getGroupUsage(SharedPlanGroup group, long lowerMillis, long upperMillis) {
        return getDbHelper().fetchTotalSharedPlanUsageForGroup(lowerMillis, upperMillis, group);
    }

    /**
     * Scales each device's quota by toQuota/fromQuota and saves it. It returns false, with no
     * changes, when no device has a quota. Otherwise it returns the result of the last save only.
     */
    @Override
    public final boolean isQuotaRescaled(long fromQuota, long toQuota) {
        boolean result = false;
        List<SharedPlanDevice> devices = getGroupDevices();

        if (SharedPlanUtil.hasAnyQuota(devices)) {
            result = false;

            for (SharedPlanDevice currentDevice : devices) {
                long quota = currentDevice.getQuota();
                // Example: quota 500, from 1000, to 2000 gives a ratio of 0.5 and a quota of 1000.
                // With fromQuota 0 the float division gives Infinity or NaN, which casts to
                // Long.MAX_VALUE or 0.
                float ratio = ((float) quota) / ((float) fromQuota);
                quota = (long) (((double) ratio) * toQuota);
                currentDevice.setQuota(quota);
                result = saveDevice(currentDevice) != null;
            }
        }

        return result;
    }

    /**
     * Usage rows are deleted before the plan itself. When the subscriber has no mobile plan,
     * nothing happens.
     */
    private void deleteMobilePlanConfig() {
        PlanConfig mobilePlanToReset = getMobilePlanConfig();
        if (mobilePlanToReset != null) {
            // Delete the usage data for the plan
            dbHelper.deletePlanConfigUsage(mobilePlanToReset);

            // Delete the plan
            dbHelper.deletePlanConfig(mobilePlanToReset);
        }
    }

    /**
     * Retrieves the plan config corresponding to the mobile plan, if it exists.
     *
     * @return The mobile plan if it exists, else null
     */
    private PlanConfig getMobilePlanConfig() {
        // Returns the first Mobile-mode plan in the store's list order, or null.
        Iterator<PlanConfig> plans = dbHelper.fetchPlansForMobileSubscriber(getSubscriber()).iterator();
        PlanConfig result = null;
        while (plans.hasNext() && result == null) {
            PlanConfig current = plans.next();
            if (current.getPlanModeType() == PlanModeTypeEnum.Mobile) {
                result = current;
            }
        }

        return result;
    }

    /**
     * Used for stats pulls. The server result goes only to the listeners.
     */
    final class UsageUpdateCallback implements ResponseCallback {

        @Override
        public final void onResponse(ServerResponseCodeEnum responseCode) {
            notifyUsageUpdated(responseCode);
        }
    }

    /******************************************************************************************************************
     *                                NESTED CALLBACKS
     ******************************************************************************************************************/

    final class UsagePushCallback implements ResponseCallback {

        private final ResponseCallback callback;

        UsagePushCallback(ResponseCallback callback) {
            this.callback = callback;
        }

        @Override
        public final void onResponse(ServerResponseCodeEnum responseCode) {
            if (responseCode == ServerResponseCodeEnum.Ok) {
                // Only a successful push moves the report time, and it moves to the push's start
                // time. A failed push leaves the old time, so the next push resends from that
                // hour.
                setLastStatsReportTime(DateUtils.formatTimestamp(new Date(lastUsagePushTime)));
            }

            callback.onResponse(responseCode);
        }
    }

    /**
     * Finishes group creation. On success with a pending plan change, it reports the enabled
     * status and clears the flag. It always clears requestInProgress before forwarding the code.
     */
    final class PlanSyncCallback implements ResponseCallback {

        private final ResponseCallback callback;

        PlanSyncCallback(ResponseCallback callback) {
            this.callback = callback;
        }

        @Override
        public final void onResponse(ServerResponseCodeEnum responseCode) {
            if (responseCode == ServerResponseCodeEnum.Ok) {
                if (pendingPlanChange) {
                    // Reports our new enable status
                    reportEnabledStatus(new ResponseCallback() {

                        @Override
                        public final void onResponse(ServerResponseCodeEnum responseCode) {
                            new StringBuilder("responseCode: ").append(responseCode);
                        }
                    });

                    pendingPlanChange = false;
                }
            }

            requestInProgress = false;
            callback.onResponse(responseCode);
        }
    }

    /**
     * After a successful registration, the cached current device is marked registered and saved,
     * which is one of the isReady conditions.
     */
    final class DeviceRegistrationCallback implements ResponseCallback {

        private final ResponseCallback callback;

        DeviceRegistrationCallback(ResponseCallback callback) {
            this.callback = callback;
        }

        @Override
        public final void onResponse(ServerResponseCodeEnum responseCode) {
            if (responseCode == ServerResponseCodeEnum.Ok) {
                // Make sure the current device [.isRegistered]
                SharedPlanDevice current = getCurrentDevice();
                if (current != null) {
                    current.setIsRegistered(true);
                    getDbHelper().updateSharedPlanDevice(current);
                }
            }

            callback.onResponse(responseCode);
            // The flag is cleared after the caller runs, so the caller still sees a request in
            // progress.
            requestInProgress = false;
        }
    }

    /**
     * Forwards the code unchanged, then clears requestInProgress, in the same order as
     * DeviceRegistrationCallback.
     */
    final class ForwardingCallback implements ResponseCallback {

        private final ResponseCallback callback;

        ForwardingCallback(ResponseCallback callback) {
            this.callback = callback;
        }

        @Override
        public final void onResponse(ServerResponseCodeEnum responseCode) {
            callback.onResponse(responseCode);
            requestInProgress = false;
        }
    }

    /**
     * The caller may be null for non-forced fetches. Listeners are always notified afterwards.
     */
    final class GroupDetailsCallback implements ResponseCallback {

        private final ResponseCallback callback;

        GroupDetailsCallback(ResponseCallback callback) {
            this.callback = callback;
        }

        @Override
        public final void onResponse(ServerResponseCodeEnum responseCode) {
            if (callback != null) {
                callback.onResponse(responseCode);
            }

            notifyGroupDetailsUpdated(responseCode);
        }
    }

    /**
     * Deletes the device's usage and then the device, only on Ok; the caller always gets the code.
     */
    final class DeviceDeleteCallback implements ResponseCallback {

        private final ResponseCallback callback;
        private final SharedPlanDevice device;

        DeviceDeleteCallback(ResponseCallback callback, SharedPlanDevice device) {
            this.callback = callback;
            this.device = device;
        }

        @Override
        public final void onResponse(ServerResponseCodeEnum responseCode) {
            if (responseCode == ServerResponseCodeEnum.Ok) {
                if (device != null) {
                    // Remove the device's data and the device itself
                    getDbHelper().deleteSharedPlanUsageForDevice(device);
                    getDbHelper().deleteSharedPlanDevice(device);
                }
            }
            callback.onResponse(responseCode);
        }
    }

    /**
     * Hourly check, gated by isReady. It syncs group details if the last sync is a day old, pushes
     * usage if the last report is a day old, and pulls stats if the last pull is old enough or in
     * the future.
     */
    private void checkGroupSync() {
        if (isReady()) {
            long curTime = System.currentTimeMillis();

            // Perform a group sync at least daily
            if ((curTime - getLastGroupSyncTime()) >= (24 * 3600000)) {
                syncGroupDetails();
            }

            // Perform a stats report at least daily
            if ((curTime - getLastStatsReportTime()) >= (24 * 3600000)) {
                refreshAndPushUsage();
            }

            // Pull the usage if the last pull is about an hour old or lies in
            // the future
            long timeSinceSync = curTime - lastUsagePullTime + 60000;
            // The added 60000 ms pulls the threshold in to 59 minutes. Example: a pull 59 min ago
            // gives 3,540,000 + 60,000 = 3,600,000, so stats are pulled. At start the pull time is
            // 0, so the first ready check pulls.
            if ((timeSinceSync >= 3600000) || curTime - lastUsagePullTime < 0) {
                pushUsage(-1, -1, new ResponseCallback() {
                    @Override
                    public final void onResponse(ServerResponseCodeEnum responseCode) {
                        new StringBuilder("responseCode: ").append(responseCode);
                    }
                });
            }
        }
    }

    /**
     * Screen-on check that needs a full hour since the last pull, or a pull time in the future,
     * before running checkGroupSync.
     */
    private void checkSyncDue() {
        long timeSinceSync = System.currentTimeMillis() - lastUsagePullTime;
        if ((timeSinceSync >= 3600000) || timeSinceSync < 0) {
            checkGroupSync();
        }
    }

    /**
     * Pushes local usage and, only if the push is Ok, pulls group stats for the plan period.
     */
    private void refreshAndPushUsage() {
        pushMobileUsage(new ResponseCallback() {
            @Override
            public final void onResponse(ServerResponseCodeEnum responseCode) {
                new StringBuilder("responseCode: ").append(responseCode);

                if (responseCode == ServerResponseCodeEnum.Ok) {
                    pushUsage(-1, -1, new ResponseCallback() {
                        @Override
                        public final void onResponse(ServerResponseCodeEnum responseCode) {
                            new StringBuilder("responseCode: ").append(responseCode);
                        }
                    });
                }
            }
        });
    }

    /**
     * Despite the name, this starts the one-shot daily push job. It does so only when ready and
     * the job is not already scheduled, and it spaces pushes at least five minutes after the last
     * report.
     */
    private void scheduleHourlyPush() {
        // Only interested in usage events when a plan is active & the push
        // timer is not running
        if (isReady() && !dailyTimer.isScheduled()) {
            long timeSinceSync = (System.currentTimeMillis() - getLastStatsReportTime());
            final int callbackDelay = 5 * 60 * 1000;
            long interval;

            // The time interval between refresh updates
            if ((timeSinceSync < callbackDelay) && timeSinceSync >= 0) {
                // Example: last report 2 minutes ago gives 300,000 − 120,000 = 180,000 ms. A
                // report older than 5 minutes, in the future, or -1 gives 1000 ms.
                interval = callbackDelay - timeSinceSync;
            } else {
                interval = 1000L;
            }

            // When the job fires, onMessage gets code 2 and runs refreshAndPushUsage.
            TimerManager.startTimer(dailyPushJob, interval);
        }
    }

    /**
     * Non-forced fetch, so the server result reaches only the listeners; the callback here just
     * receives Pending, Ok or DataIsRoamingOnly.
     */
    private void syncGroupDetails() {
        requestGroupDetails(getGuid(), new ResponseCallback() {
            @Override
            public final void onResponse(ServerResponseCodeEnum responseCode) {
                new StringBuilder("responseCode: ").append(responseCode);
            }
        });
    }
}
