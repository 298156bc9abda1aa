/*
 * Serves the ISyncService interface that other components call over IPC. Nearly every method
 * forwards to one collaborator: the plan provider for plan queries, the persistent store manager
 * for stored data, the alert controller for alert rules, or the engine's notifier, alarm manager,
 * monitors and shared plan manager. Engine collaborators are looked up through the host on each
 * call. The only cached collaborator is the installed package monitor, filled in on first use.
 * Because plan reads go through DefaultPlanProvider, Mobile plans reported here already carry
 * shared plan overrides whenever the shared plan manager is ready.
 */
package com.velnovel.android.mdm.service;

import com.velnovel.android.mdm.common.sdk.IEngineEventListener;
import com.velnovel.android.mdm.common.sdk.ISyncService;
import com.velnovel.android.mdm.common.sdk.entities.AlertRule;
import com.velnovel.android.mdm.common.sdk.entities.AppVersion;
import com.velnovel.android.mdm.common.sdk.entities.MobileNetwork;
import com.velnovel.android.mdm.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.mdm.common.sdk.entities.PersistentContext;
import com.velnovel.android.mdm.common.sdk.entities.PersistentNotificationComponentEnum;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanAlertRule;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanDevice;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanTriggeredAlert;
import com.velnovel.android.mdm.common.sdk.entities.TriggeredAlert;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.mdm.common.sdk.entities.WidgetConfig;
import com.velnovel.android.mdm.common.sdk.entities.ZeroRatedAppRule;
import com.velnovel.android.mdm.common.sdk.entities.ZeroRatedTimeSlot;
import com.velnovel.android.mdm.common.sdk.interfaces.IAlertRule;
import com.velnovel.android.mdm.common.util.AppVersionUtils;
import com.velnovel.android.mdm.common.util.Logger;
import com.velnovel.android.mdm.service.controller.AlertController;
import com.velnovel.android.mdm.service.controller.PlanResetController;
import com.velnovel.android.mdm.service.engine.common.types.EventType;
import com.velnovel.android.mdm.service.engine.common.types.MonitorType;
import com.velnovel.android.mdm.service.engine.common.interfaces.EngineContext;
import com.velnovel.android.mdm.service.engine.common.interfaces.SharedPlanManager;
import com.velnovel.android.mdm.service.engine.common.debug.EuRoamingRules;
import com.velnovel.android.mdm.service.engine.manager.alarm.AlarmManager;
import com.velnovel.android.mdm.service.engine.monitor.listener.InstalledPackageMonitor;
import com.velnovel.android.mdm.service.engine.monitor.location.LocationMonitor;
import com.velnovel.android.mdm.service.engine.monitor.networkContext.NetworkContextMonitor;
import com.velnovel.android.mdm.service.engine.persistentStore.PersistentStoreManager;

import java.util.Date;
import java.util.ArrayList;
import java.util.List;

/**
 * The interprocess communication service enables other components to query data from the service sync
 */
public class SyncService extends ISyncService.Stub {
    /**
     * Built from the same host in the constructor and used for every plan query, including the
     * plan lists used by the earliest-usage lookups.
     */
    private final PlanProvider planProvider;

    private final ServiceHost context;

    /**
     * Stays null until the first call to fetchAllAppVersions, then holds the engine's monitor for
     * the life of this object.
     */
    private InstalledPackageMonitor installedPackageMonitor;

    public SyncService(final ServiceHost context) {
        this.context = context;
        this.planProvider = new DefaultPlanProvider(this.context);
    }

    /**
     * Checks the database connection.
     */
    @Override
    public boolean checkDatabaseConnection() {
        // Hands a time argument of 0 to the host's check, so the result is whatever the host
        // reports for that value.
        return context.checkDatabaseConnection(0);
    }

    @Override
    public boolean checkPersistentStoreAvailable() {
        return context.isPersistentStoreAvailable();
    }

    @Override
    public MobileSubscriber fetchActiveSubscriber() {
        MobileSubscriber mobileSubscriber;

        // Reads the subscriber record from the store by the host's subscriber id, unlike
        // getMobileSubscriber, which asks the network context monitor.
        mobileSubscriber = PersistentStoreManager.getInstance().fetchMobileSubscriber(context.getSubscriberId());

        return mobileSubscriber;
    }

    /**
     * Gets the active plan
     */
    @Override
    public PlanConfig fetchActivePlan() {
        // Null when no plan exists for the mode that the current network maps to.
        return this.planProvider.getActivePlan();
    }

    @Override
    public List<PlanConfig> fetchAllPlans() {
        return this.planProvider.getAllPlans();
    }

    @Override
    public List<PlanConfig> fetchPlanByType(PlanModeTypeEnum planModeType) {
        return this.planProvider.getPlansByType(planModeType);
    }

    @Override
    public boolean updatePlan(PlanConfig planToUpdate) {
        // Returns the store's success flag unchanged.
        return PersistentStoreManager.getInstance().updatePlanConfig(planToUpdate);
    }

    @Override
    public PlanConfig resetPlan(PlanConfig planConfig) {
        // The plan is reset in place and the same instance is returned, so a remote caller
        // receives the reset values back.
        PlanResetController.resetPlan(planConfig);
        return planConfig;
    }
    
	@Override
	public void discardSharedPlan(SharedPlanPlanConfig sharedPlanPlanConfig) {
		// The discard is carried out only as a pending plan change flagged on the shared plan
		// manager.
		sharedPlanManager().markPendingPlanChange();
		
	}

    /* Alert rules */
    @Override
    public boolean addAlertRuleToPlan(AlertRule alertRule) {
        // Adding, removing and updating rules all return the alert controller's result as is.
        return AlertController.addRule(alertRule);
    }

    @Override
    public boolean removeAlertRuleFromPlan(AlertRule alertRule) {
        return AlertController.removeRule(alertRule);
    }

    @Override
    public boolean updateAlertRuleForPlan(AlertRule alertRule) {
        return AlertController.updateRule(alertRule);
    }

    /**
     * Enables or disables alerts and returns the previous state
     */
    @Override
    public boolean enableOrDisableAlerts(boolean enabled) {
        // The previous state is read before the new one is written; for example, with alerts on,
        // enableOrDisableAlerts(false) turns them off and returns true.
        boolean wasEnabled = getAlertManager().isAlertsEnabled();
        getAlertManager().setAlertsEnabled(enabled);
        return wasEnabled;
    }

    /**
     * Enables or disables notifications and returns the previous state
     */
    @Override
    public boolean enableOrDisableNotifications(boolean enabled) {
        // Uses the same read-then-write order as the alerts toggle, on the notification flag of
        // the same alarm manager.
        boolean wasEnabled = getAlertManager().isNotificationsEnabled();
        getAlertManager().setNotificationsEnabled(enabled);
        return wasEnabled;
    }

    @Override
    public List<AlertRule> fetchAlertRulesForPlan(PlanConfig planConfig) {
        // Each rule the controller returns for a plan config must be an AlertRule, because every
        // element is cast while it is copied into the new list.
        List<AlertRule> l = new ArrayList<AlertRule>();
        for (IAlertRule iar: AlertController.getRules(planConfig)) {
            l.add((AlertRule)iar);
        }
        return l;
    }

    @Override
    public AlertRule fetchAlertRuleForPlanByName(PlanConfig planConfig, String ruleName, boolean autoCreate) {
        // When autoCreate is false and no rule has that name, the result is whatever the
        // controller returns, cast to AlertRule.
        return (AlertRule) AlertController.getOrCreateRule(planConfig, ruleName, autoCreate);
    }

    /* Triggered alerts */
    @Override
    public boolean updateTriggeredAlert(TriggeredAlert triggeredAlert) {
        // Triggered alerts are updated through the engine's alarm manager, which also serves as the
        // alert manager.
        return AlertController.acknowledgeAlert(context.getEngine().getAlarmManager(), triggeredAlert);
    }

    /**
     * Cancels the device removed notification
     */
    @Override
    public void acknowledgeDeviceRemoved() {
        // Handing the DeviceRemoved event to the notifier is how that notification is cancelled.
        context.getEngine().getNotifier().handleEvent(EventType.DeviceRemoved);
    }

    /**
     * Cancels the Accepted TOS notification
     */
    @Override
    public void cancelAcceptTosNotification() {
        context.getEngine().getNotifier().handleEvent(EventType.AcceptTos);
    }

    /**
     * Fetches a value for one of the service preferences persisted in the service
     */
    @Override
    public String fetchPreference(final String preferenceName, final String defaultValue) {
        // The default value is passed through to the store together with the preference name.
        return PersistentStoreManager.getInstance().getPersistentValue(preferenceName, defaultValue);
    }

    /**
     * Updates the value of one of the service preferences
     */
    @Override
    public boolean updatePreference(final String preferenceName, final String preferenceValue) {
        // The value is written before the key check below, so the Wifi realignment runs after the
        // new value is stored.
        final PersistentContext updatePersistentContext = PersistentStoreManager.getInstance().updatePersistentContext(preferenceName,
                preferenceValue);

        // Only the wifi_alignment key triggers a realignment, and it runs whether or not the store
        // update succeeded.
        if (preferenceName.equals("wifi_alignment")) {
            context.realignWifiSchedule();
        }

        // Success needs a stored context with a non-zero id; a null result or an id of 0 both give
        // false.
        return ((updatePersistentContext != null) && (updatePersistentContext.getId() != 0));
    }

    /**
     * Queries whether data is enabled
     */
    @Override
    public boolean checkIfDataIsEnabled() {
        return context.isDataEnabled();
    }

    /**
     * Cancels a specific request by ID
     */
    @Override
    public boolean cancelRequest(final String requestId) {
        return context.cancelRequest(requestId);
    }

    /**
     * Cancels requests with the specified IDs
     */
    @Override
    public boolean cancelRequests(List<String> requestIds) {
        // Every id is tried, with no early exit, and the result is true if at least one cancel
        // succeeded; for example, ["a", "b"] with only "b" cancelled returns true.
        boolean isCancelled = false;

        for (String s : requestIds) {
            if (context.cancelRequest(s)) {
                isCancelled = true;
            }
        }

        // Logs the calling thread, the requested ids and the combined result.
        Logger.format("Thread %s cancelled (%s), and returned %s", Thread.currentThread().getName(), requestIds.toString(),
                String.valueOf(isCancelled));

        return isCancelled;
    }

    /**
     * Allows the user to accept the Terms of Service
     */
    @Override
    public void acceptTermsOfService(boolean isAccepted) {
        // The flag string is stored only when the terms are declined, giving "0"; acceptance
        // stores the app's version name instead.
        String acceptedFlag = toFlagString(isAccepted);

        PersistentStoreManager.getInstance().updatePersistentContext("terms_of_use_accepted",
                isAccepted ? AppVersionUtils.getVersionName(context.getContext()) : acceptedFlag);

        // The permission notification is refreshed after the persisted key is written and before
        // setTermsAccepted records the decision.
        context.getEngine().getNotifier().updatePermissionNotification();

        PersistentStoreManager.getInstance().setTermsAccepted(isAccepted);
    }

    /**
     * Retrieves the epoch timestamp when the Terms of Use were accepted
     */
    @Override
    public long getTosAcceptedTimestamp() {
        // The timestamp is read from the store using the host's Android context.
        return PersistentStoreManager.getInstance().getTermsAcceptedTimestamp(context.getContext());
    }

    /**
     * Starts or stops location updates in the location monitor
     */
    @Override
    public void setLocationMonitoringEnabled(boolean enabled) {
        ((LocationMonitor) context.getEngine().getMonitor(MonitorType.LocationMonitor))
                .setMapLocationEnabled(enabled);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPersistentNotificationState(PersistentNotificationComponentEnum component, boolean state) {
        // The component's visibility is set on the engine's notifier.
        context.getEngine().getNotifier().setPersistentComponentVisible(component, state);
    }

    @Override
    public void registerEventListener(IEngineEventListener callback) {
        // The host may have no engine; the listener is then not registered, and the caller gets no
        // error.
        final EngineContext engine = context.getEngine();

        if (engine != null) {
            engine.addEventListener(callback);
        }
    }

    /**
     * Unregisters an existing event listener callback
     */
    @Override
    public void unregisterEventListener(IEngineEventListener callback) {
        final EngineContext engine = context.getEngine();

        // Unregistration is skipped when there is no engine, matching registerEventListener.
        if (engine != null) {
            engine.removeEventListener(callback);
        }
    }

    @Override
    public SharedPlanPlanConfig fetchSharedPlanConfigForPlanModeType(PlanModeTypeEnum planModeType) {
        // The shared plan manager is looked up from the engine again on every call through
        // sharedPlanManager.
        return sharedPlanManager().fetchPlanConfig(planModeType);
    }

    @Override
    public boolean updateSharedPlanConfig(SharedPlanPlanConfig sharedPlanPlanConfig) {
        return sharedPlanManager().updatePlanConfig(sharedPlanPlanConfig);
    }

    @Override
    public SharedPlanDevice fetchSharedPlanDevice() {
        return sharedPlanManager().getDevice();
    }

    @Override
    public boolean updateSharedPlanDeviceAndUserDisplayName(String displayName) {
        // Returns the manager's success flag for the display name update.
        return sharedPlanManager().updateDisplayName(displayName);
    }

    @Override
    public List<SharedPlanDevice> fetchAllSharedPlanDevices() {
        return this.sharedPlanManager().getGroupDevices();
    }

    /* Shared Plan Alert Rules */
    @Override
    public boolean updateSharedPlanAlertRuleForSharedPlan(SharedPlanAlertRule alertRule) {
        // Shared plan rules go through the same controller update as ordinary plan rules.
        return AlertController.updateRule(alertRule);
    }

    @Override
    public List<SharedPlanAlertRule> fetchSharedPlanAlertRulesForSharedPlan(SharedPlanPlanConfig planConfig) {
        // Each rule returned for a shared plan config must be a SharedPlanAlertRule, because every
        // element is cast.
        List<SharedPlanAlertRule> l = new ArrayList<SharedPlanAlertRule>();

        for (IAlertRule iar: AlertController.getRules(planConfig)) {
            l.add((SharedPlanAlertRule)iar);
        }

        return l;
    }

    @Override
    public SharedPlanAlertRule fetchSharedPlanAlertRuleForSharedPlanByName(SharedPlanPlanConfig planConfig, String ruleName, boolean autoCreate) {
        return  (SharedPlanAlertRule) AlertController.getOrCreateRule(planConfig, ruleName, autoCreate);
    }

    /* Triggered alerts */
    @Override
    public boolean updateSharedPlanTriggeredAlert(SharedPlanTriggeredAlert triggeredAlert) {
        // Like ordinary triggered alerts, shared plan alerts are acknowledged through the engine's
        // alarm manager.
        return AlertController.acknowledgeAlert(context.getEngine().getAlarmManager(), triggeredAlert);
    }

    @Override
    public boolean getIsSharedPlanActive() {
        // The same ready check decides in DefaultPlanProvider whether Mobile plans get the shared
        // settings.
        return sharedPlanManager().isReady();
    }

    @Override
    public boolean updateSharedPlanAllocations(long allocationUsageLimit, long allocationDailyUsageCap) {
        // Reports whatever the manager's isQuotaRescaled returns for the given limit and daily
        // cap.
        return sharedPlanManager().isQuotaRescaled(allocationUsageLimit, allocationDailyUsageCap);
    }

    @Override
    public void forceUpdateWidgets() {
        // Refreshes alerts and widgets through the engine.
        this.context.getEngine().refreshAlertsAndWidgets();
    }

    @Override
    public boolean resetSharedPlanConfig() {
        // Returns the shared plan manager's enabled state.
        return this.sharedPlanManager().isEnabled();
    }

    @Override
    public SharedPlanPlanConfig clearSharedPlanConfig() {
        // Leaves the group and returns the config that the manager hands back.
        return this.sharedPlanManager().leaveGroupAndGetConfig();
    }

    @Override
    public boolean getRemoteRequestComplete() {
        // True when the manager reports no remote request in progress.
        return this.sharedPlanManager().isNotInProgress();
    }

    /**
     * Returns the earliest date that usage can be retrieved for
     *
     * @param plans plans to search, or null for all plans
     * @param usageCategoryEnum
     *            usage category to search
     */
    @Override
    public long fetchEarliestUsageDate(List<PlanConfig> plans, UsageCategoryEnum usageCategoryEnum) {
        // A null list means all plans from the provider; an empty list is passed on as is.
        List<PlanConfig> targetPlans = plans == null ? planProvider.getAllPlans() : plans;

        // pass false for the location-only param
        Date oldest = PersistentStoreManager.getInstance().fetchEarliestUsageDate(targetPlans, usageCategoryEnum, false);

        // The store must return a non-null date; the result is its epoch time in milliseconds.
        return oldest.getTime();
    }

    /**
     * Returns the earliest date that location usage can be retrieved for
     *
     * @param plans plans to search, or null for all plans
     */
    @Override
    public long fetchEarliestLocationUsageDate(List<PlanConfig> plans) {
        List<PlanConfig> targetPlans = plans == null ? planProvider.getAllPlans() : plans;

        // location usage is searched in the data category
        Date oldest = PersistentStoreManager.getInstance().fetchEarliestUsageDate(targetPlans, UsageCategoryEnum.Data, true);

        return oldest.getTime();
    }

    @Override
    public long fetchTotalUsage(long startTimestamp, long endTimestamp, List<PlanConfig> plans, UsageCategoryEnum usageCategory,
            UsageFilterEnum usageFilter) {
        // Stays 0 for every category except Data; any other category logs a warning and returns 0.
        long result = 0;

        switch (usageCategory) {
        case Data:
            // Only the Data category reaches the store, with the plans and filter passed through
            // unchanged.
            result = PersistentStoreManager.getInstance().fetchTotalUsage(startTimestamp, endTimestamp, plans, usageFilter, usageCategory);
            break;
        default:
            Logger.logWarning("SyncService", "SDK currently only supports Data");
        }

        return result;
    }

    @Override
    public List<AppVersion> fetchAllAppVersions() {
        // Goes through the lazy getter, so the first call looks the monitor up from the engine.
        return getInstalledPackageMonitor().getAllAppVersions();
    }

    @Override
    public List<ZeroRatedAppRule> fetchZeroRatedAppRulesForPlanConfig(PlanConfig planConfig) {
        // Returns the store's zero-rated app rules for the given plan config.
        return PersistentStoreManager.getInstance().fetchZeroRatedAppRules(planConfig);
    }

    @Override
    public boolean createOrUpdateZeroRatedAppRule(ZeroRatedAppRule zeroRatedAppRule, boolean createNew) {
        // createNew true creates the rule when its id is 0 and updates it otherwise; createNew
        // false deletes it whatever its id. For example, an id of 0 with createNew false still
        // calls the delete.
        boolean result = false;

        if (createNew) {
            /*
             * Create or update zero rated app rule
             */
            if (zeroRatedAppRule.getId() == 0) {
                result = PersistentStoreManager.getInstance().createZeroRatedApp(zeroRatedAppRule);
            } else {
                result = PersistentStoreManager.getInstance().updateZeroRatedApp(zeroRatedAppRule);
            }
        } else {
            /*
             * Delete zero rated app rule
             */
            result = PersistentStoreManager.getInstance().deleteZeroRatedApp(zeroRatedAppRule);
        }

        return result;
    }

    @Override
    public List<ZeroRatedTimeSlot> fetchZeroRatedTimeSlotsForPlanConfig(PlanConfig planConfig) {
        // Returns the store's zero-rated time slots for the given plan config.
        return PersistentStoreManager.getInstance().fetchZeroRatedTimeSlots(planConfig);
    }

    @Override
    public boolean createOrUpdateZeroRatedTimeSlot(ZeroRatedTimeSlot zeroRatedTimeSlot, boolean createNew) {
        // Uses the same create, update and delete choice as the zero-rated app rules, keyed on the
        // id and createNew.
        boolean result = false;

        if (createNew) {
            /*
             * Create or update zero rated time slot
             */
            if (zeroRatedTimeSlot.getId() == 0) {
                result = PersistentStoreManager.getInstance().createZeroRatedTimeSlot(zeroRatedTimeSlot);
            } else {
                result = PersistentStoreManager.getInstance().updateZeroRatedTimeSlot(zeroRatedTimeSlot);
            }
        } else {
            /*
             * Delete zero rated time slot
             */
            result = PersistentStoreManager.getInstance().deleteZeroRatedTimeSlot(zeroRatedTimeSlot);
        }

        return result;
    }

    @Override
    public int createZeroRatedTimeSlot(ZeroRatedTimeSlot zeroRatedTimeSlot) {
        // Gives -1 when the slot already has a non-zero id, in which case nothing is created, or
        // when the create fails.
        int timeSlotId = -1;
        boolean result = false;

        if (zeroRatedTimeSlot.getId() == 0) {
            result = PersistentStoreManager.getInstance().createZeroRatedTimeSlot(zeroRatedTimeSlot);
        }

        if (result) {
            // The id is read back from the same object after a successful create, so it is
            // whatever value the store left on it.
            timeSlotId = zeroRatedTimeSlot.getId();
        }

        return timeSlotId;
    }

    /**
     * Returns a boolean indicating if phone is on Cellular roaming.
     */
    @Override
    public boolean isPhoneInRoamingOnly() {
        // The network context monitor must be registered, because its result is used without a
        // null check.
        final NetworkContextMonitor monitor = (NetworkContextMonitor) context.getEngine().getMonitor(MonitorType.NetworkContextMonitor);

        return monitor.isCellularRoaming();
    }

    @Override
    public MobileSubscriber getMobileSubscriber() {
        // Returns null when the engine has no network context monitor.
        MobileSubscriber mobileSubscriber = null;

        final NetworkContextMonitor monitor = (NetworkContextMonitor) context.getEngine().getMonitor(MonitorType.NetworkContextMonitor);

        if (monitor != null) {
            mobileSubscriber = monitor.getMobileSubscriber();
        }

        return mobileSubscriber;
    }

    @Override
    public MobileNetwork getServingMobileNetwork() {
        // Returns null when there is no network context monitor, just like getMobileSubscriber.
        MobileNetwork mobileNetwork = null;

        final NetworkContextMonitor monitor = (NetworkContextMonitor) context.getEngine().getMonitor(MonitorType.NetworkContextMonitor);

        if (monitor != null) {
            mobileNetwork = monitor.getMobileNetwork();
        }

        return mobileNetwork;
    }

    @Override
    public boolean addWidgetConfig(WidgetConfig widgetConfig) {

        // The widget broadcast runs only after a successful add, using the id the config carries
        // after the store call.
        boolean result = PersistentStoreManager.getInstance().addWidgetConfig(widgetConfig);

        if (result) {
            context.getEngine().getNotifier().broadcastWidgetConfig(widgetConfig.getId());
        }

        return result;
    }

    @Override
    public void setIgnoreCurrentVersionUpdate() {
        // Stored as the string "true" in the engine's persistent store.
        context.getEngine().getPersistentStore().updatePersistentContext("ignore_version_update", "true");
    }

    @Override
    public boolean isEuRoamingNetwork(MobileNetwork mobileNetwork) {

        // A null network is treated as not an EU roaming network.
        if (mobileNetwork == null) {
            return false;
        }

        // The network's MCC is turned into an int and checked against the EU rules.
        return EuRoamingRules.isEuCountryId(Integer.valueOf(mobileNetwork.getMcc()).intValue());
    }

    @Override
    public boolean isEuRoamingEnabled(MobileSubscriber mobileSubscriber) {
        // Reads the subscriber's EU roaming setting from the store.
        return EuRoamingRules.isSubscriberEuRoaming(PersistentStoreManager.getInstance(), mobileSubscriber);
    }

    @Override
    public void setEuRoamingEnabled(MobileSubscriber mobileSubscriber, boolean setEnabled) {
        // The setting is stored first, so the monitor is notified only after the new value is in
        // place.
        EuRoamingRules.setSubscriberEuRoaming(PersistentStoreManager.getInstance(), mobileSubscriber, setEnabled);

        final NetworkContextMonitor monitor = (NetworkContextMonitor) context.getEngine().getMonitor(MonitorType.NetworkContextMonitor);

        // The monitor is not null-checked here, so it must be registered.
        monitor.postEmptyMessage(4);
    }

    @Override
    public void toggleIgnoreUsageInWidgets(boolean ignoreUsage) {

        // Whether usage is suppressed in widgets is set on the engine's notifier.
        context.getEngine().getNotifier().setUsageSuppressed(ignoreUsage);
    }

    private SharedPlanManager sharedPlanManager() {
        // No caching here, so each shared plan call sees the engine's current manager.
        return this.context.getEngine().getSharedPlanManager();
    }

    private InstalledPackageMonitor getInstalledPackageMonitor() {
        // Lazy lookup: the engine is asked only while the field is null.
        if (installedPackageMonitor == null) {
            this.installedPackageMonitor = (InstalledPackageMonitor) context.getEngine().getMonitor(MonitorType.InstalledPackageMonitor);
        }

        return this.installedPackageMonitor;
    }

    private AlarmManager getAlertManager() {
        // The engine's alarm manager also holds the alert and notification enabled flags.
        return this.context.getEngine().getAlarmManager();
    }

    /**
     * Converts a boolean value into its 1/0 string counterpart
     *
     * @param flag
     *            Boolean flag
     * @return String containing "1" or "0" where 1 is True, 0 is False
     */
    private static String toFlagString(final boolean flag) {
        // Used only when the terms are declined, which stores "0".
        return flag ? "1" : "0";
    }
}
