package com.velnovel.android.mdm.common.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.velnovel.android.mdm.common.sdk.entities.AlertRule;
import com.velnovel.android.mdm.common.sdk.entities.AppVersion;
import com.velnovel.android.mdm.common.sdk.entities.MobileNetwork;
import com.velnovel.android.mdm.common.sdk.entities.MobileSubscriber;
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

import java.util.List;

/**
 * The synchronous binder interface between the screens and the service: every call blocks until the
 * service has answered. IAsyncService is its one-way sibling. SyncService implements it.
 */
public interface ISyncService extends IInterface
{
    /**
     * The order of these declarations does not matter on the wire. Each call is identified by its
     * TRANSACTION_ constant in Stub.
     */
    boolean checkDatabaseConnection() throws RemoteException;
    boolean checkPersistentStoreAvailable() throws RemoteException;
    MobileSubscriber fetchActiveSubscriber() throws RemoteException;
    PlanConfig fetchActivePlan() throws RemoteException;
    List<PlanConfig> fetchAllPlans() throws RemoteException;
    List<PlanConfig> fetchPlanByType(PlanModeTypeEnum planModeType) throws RemoteException;
    boolean updatePlan(PlanConfig planToUpdate) throws RemoteException;
    PlanConfig resetPlan(PlanConfig planConfig) throws RemoteException;
    void discardSharedPlan(SharedPlanPlanConfig sharedPlanPlanConfig) throws RemoteException;
    boolean addAlertRuleToPlan(AlertRule alertRule) throws RemoteException;
    boolean removeAlertRuleFromPlan(AlertRule alertRule) throws RemoteException;
    boolean updateAlertRuleForPlan(AlertRule alertRule) throws RemoteException;
    boolean enableOrDisableAlerts(boolean enabled) throws RemoteException;
    boolean enableOrDisableNotifications(boolean enabled) throws RemoteException;
    List<AlertRule> fetchAlertRulesForPlan(PlanConfig planConfig) throws RemoteException;
    AlertRule fetchAlertRuleForPlanByName(PlanConfig planConfig, String ruleName, boolean autoCreate) throws RemoteException;
    boolean updateTriggeredAlert(TriggeredAlert triggeredAlert) throws RemoteException;
    void acknowledgeDeviceRemoved() throws RemoteException;
    void cancelAcceptTosNotification() throws RemoteException;
    String fetchPreference(String preferenceName, String defaultValue) throws RemoteException;
    boolean updatePreference(String preferenceName, String preferenceValue) throws RemoteException;
    boolean checkIfDataIsEnabled() throws RemoteException;
    boolean cancelRequest(String requestId) throws RemoteException;
    boolean cancelRequests(List<String> requestIds) throws RemoteException;
    void acceptTermsOfService(boolean isAccepted) throws RemoteException;
    long getTosAcceptedTimestamp() throws RemoteException;
    void setLocationMonitoringEnabled(boolean enabled) throws RemoteException;
    void setPersistentNotificationState(PersistentNotificationComponentEnum component, boolean state) throws RemoteException;
    /**
     * The callback crosses as a binder. The service calls back into the caller's process through
     * it.
     */
    void registerEventListener(IEngineEventListener callback) throws RemoteException;
    void unregisterEventListener(IEngineEventListener callback) throws RemoteException;
    SharedPlanPlanConfig fetchSharedPlanConfigForPlanModeType(PlanModeTypeEnum planModeType) throws RemoteException;
    boolean updateSharedPlanConfig(SharedPlanPlanConfig sharedPlanPlanConfig) throws RemoteException;
    SharedPlanDevice fetchSharedPlanDevice() throws RemoteException;
    boolean updateSharedPlanDeviceAndUserDisplayName(String displayName) throws RemoteException;
    List<SharedPlanDevice> fetchAllSharedPlanDevices() throws RemoteException;
    boolean updateSharedPlanAlertRuleForSharedPlan(SharedPlanAlertRule alertRule) throws RemoteException;
    List<SharedPlanAlertRule> fetchSharedPlanAlertRulesForSharedPlan(SharedPlanPlanConfig planConfig) throws RemoteException;
    SharedPlanAlertRule fetchSharedPlanAlertRuleForSharedPlanByName(SharedPlanPlanConfig planConfig, String ruleName, boolean autoCreate) throws RemoteException;
    boolean updateSharedPlanTriggeredAlert(SharedPlanTriggeredAlert triggeredAlert) throws RemoteException;
    boolean getIsSharedPlanActive() throws RemoteException;
    /**
     * Both arguments are longs, so a swap on one side would pass every type check. Proxy and Stub
     * must keep the limit first and the cap second.
     */
    boolean updateSharedPlanAllocations(long allocationUsageLimit, long allocationDailyUsageCap) throws RemoteException;
    void forceUpdateWidgets() throws RemoteException;
    boolean resetSharedPlanConfig() throws RemoteException;
    SharedPlanPlanConfig clearSharedPlanConfig() throws RemoteException;
    boolean getRemoteRequestComplete() throws RemoteException;
    long fetchEarliestUsageDate(List<PlanConfig> plans, UsageCategoryEnum usageCategoryEnum) throws RemoteException;
    long fetchEarliestLocationUsageDate(List<PlanConfig> plans) throws RemoteException;
    long fetchTotalUsage(long startTimestamp, long endTimestamp, List<PlanConfig> plans, UsageCategoryEnum usageCategory, UsageFilterEnum usageFilter) throws RemoteException;
    List<AppVersion> fetchAllAppVersions() throws RemoteException;
    List<ZeroRatedAppRule> fetchZeroRatedAppRulesForPlanConfig(PlanConfig planConfig) throws RemoteException;
    boolean createOrUpdateZeroRatedAppRule(ZeroRatedAppRule zeroRatedAppRule, boolean createNew) throws RemoteException;
    List<ZeroRatedTimeSlot> fetchZeroRatedTimeSlotsForPlanConfig(PlanConfig planConfig) throws RemoteException;
    boolean createOrUpdateZeroRatedTimeSlot(ZeroRatedTimeSlot zeroRatedTimeSlot, boolean createNew) throws RemoteException;
    /**
     * Unlike createOrUpdateZeroRatedTimeSlot, this returns a plain int written as-is, not a 0/1
     * flag.
     */
    int createZeroRatedTimeSlot(ZeroRatedTimeSlot zeroRatedTimeSlot) throws RemoteException;
    boolean isPhoneInRoamingOnly() throws RemoteException;
    MobileSubscriber getMobileSubscriber() throws RemoteException;
    MobileNetwork getServingMobileNetwork() throws RemoteException;
    boolean addWidgetConfig(WidgetConfig widgetConfig) throws RemoteException;
    void setIgnoreCurrentVersionUpdate() throws RemoteException;
    boolean isEuRoamingNetwork(MobileNetwork mobileNetwork) throws RemoteException;
    boolean isEuRoamingEnabled(MobileSubscriber mobileSubscriber) throws RemoteException;
    void setEuRoamingEnabled(MobileSubscriber mobileSubscriber, boolean setEnabled) throws RemoteException;
    void toggleIgnoreUsageInWidgets(boolean ignoreUsage) throws RemoteException;

    /**
     * Service-side base. A subclass supplies the ISyncService methods, and onTransact turns each
     * incoming transaction into one of those calls.
     */
    public static abstract class Stub extends Binder implements ISyncService
    {
        /**
         * The interface token. Every Proxy call writes it first and enforceInterface checks it. If
         * the two processes use different strings, every call fails with a SecurityException.
         */
        private static final String DESCRIPTOR = "com.velnovel.android.mdm.common.sdk.ISyncService";

        /**
         * These numbers are the wire contract, and both processes must agree on every one. Insert
         * nothing in the middle and append new methods after the last code. A shifted number makes
         * an older peer run a different method and misread its arguments.
         */
        static final int TRANSACTION_checkDatabaseConnection = Binder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_checkPersistentStoreAvailable = Binder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_fetchActiveSubscriber = Binder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_fetchActivePlan = Binder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_fetchAllPlans = Binder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_fetchPlanByType = Binder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_updatePlan = Binder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_resetPlan = Binder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_discardSharedPlan = Binder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_addAlertRuleToPlan = Binder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_removeAlertRuleFromPlan = Binder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_updateAlertRuleForPlan = Binder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_enableOrDisableAlerts = Binder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_enableOrDisableNotifications = Binder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_fetchAlertRulesForPlan = Binder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_fetchAlertRuleForPlanByName = Binder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_updateTriggeredAlert = Binder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_acknowledgeDeviceRemoved = Binder.FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_cancelAcceptTosNotification = Binder.FIRST_CALL_TRANSACTION + 18;
        static final int TRANSACTION_fetchPreference = Binder.FIRST_CALL_TRANSACTION + 19;
        static final int TRANSACTION_updatePreference = Binder.FIRST_CALL_TRANSACTION + 20;
        static final int TRANSACTION_checkIfDataIsEnabled = Binder.FIRST_CALL_TRANSACTION + 21;
        static final int TRANSACTION_cancelRequest = Binder.FIRST_CALL_TRANSACTION + 22;
        static final int TRANSACTION_cancelRequests = Binder.FIRST_CALL_TRANSACTION + 23;
        static final int TRANSACTION_acceptTermsOfService = Binder.FIRST_CALL_TRANSACTION + 24;
        static final int TRANSACTION_getTosAcceptedTimestamp = Binder.FIRST_CALL_TRANSACTION + 25;
        static final int TRANSACTION_setLocationMonitoringEnabled = Binder.FIRST_CALL_TRANSACTION + 26;
        static final int TRANSACTION_setPersistentNotificationState = Binder.FIRST_CALL_TRANSACTION + 27;
        static final int TRANSACTION_registerEventListener = Binder.FIRST_CALL_TRANSACTION + 28;
        static final int TRANSACTION_unregisterEventListener = Binder.FIRST_CALL_TRANSACTION + 29;
        static final int TRANSACTION_fetchSharedPlanConfigForPlanModeType = Binder.FIRST_CALL_TRANSACTION + 30;
        static final int TRANSACTION_updateSharedPlanConfig = Binder.FIRST_CALL_TRANSACTION + 31;
        static final int TRANSACTION_fetchSharedPlanDevice = Binder.FIRST_CALL_TRANSACTION + 32;
        static final int TRANSACTION_updateSharedPlanDeviceAndUserDisplayName = Binder.FIRST_CALL_TRANSACTION + 33;
        static final int TRANSACTION_fetchAllSharedPlanDevices = Binder.FIRST_CALL_TRANSACTION + 34;
        static final int TRANSACTION_updateSharedPlanAlertRuleForSharedPlan = Binder.FIRST_CALL_TRANSACTION + 35;
        static final int TRANSACTION_fetchSharedPlanAlertRulesForSharedPlan = Binder.FIRST_CALL_TRANSACTION + 36;
        static final int TRANSACTION_fetchSharedPlanAlertRuleForSharedPlanByName = Binder.FIRST_CALL_TRANSACTION + 37;
        static final int TRANSACTION_updateSharedPlanTriggeredAlert = Binder.FIRST_CALL_TRANSACTION + 38;
        static final int TRANSACTION_getIsSharedPlanActive = Binder.FIRST_CALL_TRANSACTION + 39;
        static final int TRANSACTION_updateSharedPlanAllocations = Binder.FIRST_CALL_TRANSACTION + 40;
        static final int TRANSACTION_forceUpdateWidgets = Binder.FIRST_CALL_TRANSACTION + 41;
        static final int TRANSACTION_resetSharedPlanConfig = Binder.FIRST_CALL_TRANSACTION + 42;
        static final int TRANSACTION_clearSharedPlanConfig = Binder.FIRST_CALL_TRANSACTION + 43;
        static final int TRANSACTION_getRemoteRequestComplete = Binder.FIRST_CALL_TRANSACTION + 44;
        static final int TRANSACTION_fetchEarliestUsageDate = Binder.FIRST_CALL_TRANSACTION + 45;
        static final int TRANSACTION_fetchEarliestLocationUsageDate = Binder.FIRST_CALL_TRANSACTION + 46;
        static final int TRANSACTION_fetchTotalUsage = Binder.FIRST_CALL_TRANSACTION + 47;
        static final int TRANSACTION_fetchAllAppVersions = Binder.FIRST_CALL_TRANSACTION + 48;
        static final int TRANSACTION_fetchZeroRatedAppRulesForPlanConfig = Binder.FIRST_CALL_TRANSACTION + 49;
        static final int TRANSACTION_createOrUpdateZeroRatedAppRule = Binder.FIRST_CALL_TRANSACTION + 50;
        static final int TRANSACTION_fetchZeroRatedTimeSlotsForPlanConfig = Binder.FIRST_CALL_TRANSACTION + 51;
        static final int TRANSACTION_createOrUpdateZeroRatedTimeSlot = Binder.FIRST_CALL_TRANSACTION + 52;
        static final int TRANSACTION_createZeroRatedTimeSlot = Binder.FIRST_CALL_TRANSACTION + 53;
        static final int TRANSACTION_isPhoneInRoamingOnly = Binder.FIRST_CALL_TRANSACTION + 54;
        static final int TRANSACTION_getMobileSubscriber = Binder.FIRST_CALL_TRANSACTION + 55;
        static final int TRANSACTION_getServingMobileNetwork = Binder.FIRST_CALL_TRANSACTION + 56;
        static final int TRANSACTION_addWidgetConfig = Binder.FIRST_CALL_TRANSACTION + 57;
        static final int TRANSACTION_setIgnoreCurrentVersionUpdate = Binder.FIRST_CALL_TRANSACTION + 58;
        static final int TRANSACTION_isEuRoamingNetwork = Binder.FIRST_CALL_TRANSACTION + 59;
        static final int TRANSACTION_isEuRoamingEnabled = Binder.FIRST_CALL_TRANSACTION + 60;
        static final int TRANSACTION_setEuRoamingEnabled = Binder.FIRST_CALL_TRANSACTION + 61;
        /**
         * The last code also bounds the range check in onTransact. A method appended after it
         * needs that check moved to the new last code, or its calls fall through to Binder's
         * default handling.
         */
        static final int TRANSACTION_toggleIgnoreUsageInWidgets = Binder.FIRST_CALL_TRANSACTION + 62;

        public Stub()
        {
            // Registers this object under DESCRIPTOR, so that queryLocalInterface finds it from
            // the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /** The local Stub when the caller shares its process, else a Proxy; null for null. */
        public static ISyncService asInterface(IBinder obj)
        {
            if (obj == null)
            {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ISyncService)
            {
                // A same-process caller gets the object itself. Its calls are direct Java calls:
                // nothing is parceled, and arguments and results are the same objects on both
                // sides.
                return (ISyncService) iin;
            }
            // A new Proxy is built on every call. Two proxies for one binder are different
            // objects, so compare asBinder() when identity matters.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder()
        {
            // On the local side the Stub is its own binder.
            return this;
        }

        /** A Parcelable goes as a 0/1 null flag followed by its fields. */
        static void writeParcelable(Parcel parcel, Parcelable value)
        {
            if (value == null)
            {
                parcel.writeInt(0);
            }
            else
            {
                parcel.writeInt(1);
                // Flags 0 means the value is written as a plain argument. The same form is used on
                // the request path and on the reply path.
                value.writeToParcel(parcel, 0);
            }
        }

        /**
         * This mirrors writeParcelable. A 0 flag gives null without touching the creator; any
         * other value reads the object, whose fields must follow in the order writeToParcel wrote
         * them.
         */
        static <T> T readParcelable(Parcel parcel, Parcelable.Creator<T> creator)
        {
            return parcel.readInt() != 0 ? creator.createFromParcel(parcel) : null;
        }

        /** Reads the arguments in the order the Proxy wrote them, calls, and writes the result. */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            // Answers the framework's descriptor query before the token check, because that
            // transaction carries no interface token.
            if (code == INTERFACE_TRANSACTION)
            {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside this interface, such as the framework's ping and dump, go to Binder's
            // default handling without a token check.
            if (code < FIRST_CALL_TRANSACTION || code > TRANSACTION_toggleIgnoreUsageInWidgets)
            {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws a SecurityException if the caller wrote a different token, before any
            // argument is read.
            data.enforceInterface(DESCRIPTOR);
            switch (code)
            {
                case TRANSACTION_checkDatabaseConnection:
                {
                    boolean _result = checkDatabaseConnection();
                    // The no-exception header must come before the result, because the Proxy calls
                    // readException before it reads the value.
                    reply.writeNoException();
                    // Booleans travel as int 1 or 0, and the reader treats any non-zero value as
                    // true.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_checkPersistentStoreAvailable:
                {
                    boolean _result = checkPersistentStoreAvailable();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_fetchActiveSubscriber:
                {
                    MobileSubscriber _result = fetchActiveSubscriber();
                    reply.writeNoException();
                    // A null result goes as a 0 flag, and the Proxy then returns null.
                    writeParcelable(reply, _result);
                    return true;
                }
                case TRANSACTION_fetchActivePlan:
                {
                    PlanConfig _result = fetchActivePlan();
                    reply.writeNoException();
                    writeParcelable(reply, _result);
                    return true;
                }
                case TRANSACTION_fetchAllPlans:
                {
                    List<PlanConfig> _result = fetchAllPlans();
                    reply.writeNoException();
                    // writeTypedList writes -1 for a null list and a count for an empty one. The
                    // Proxy therefore gets null back for the first and an empty list for the
                    // second.
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_fetchPlanByType:
                {
                    // Enum arguments travel as Parcelables through their CREATOR, with the same
                    // null flag as any other object.
                    PlanModeTypeEnum planModeType = readParcelable(data, PlanModeTypeEnum.CREATOR);
                    List<PlanConfig> _result = fetchPlanByType(planModeType);
                    reply.writeNoException();
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_updatePlan:
                {
                    PlanConfig planToUpdate = readParcelable(data, PlanConfig.CREATOR);
                    boolean _result = updatePlan(planToUpdate);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_resetPlan:
                {
                    PlanConfig planConfig = readParcelable(data, PlanConfig.CREATOR);
                    PlanConfig _result = resetPlan(planConfig);
                    reply.writeNoException();
                    writeParcelable(reply, _result);
                    return true;
                }
                case TRANSACTION_discardSharedPlan:
                {
                    SharedPlanPlanConfig sharedPlanPlanConfig = readParcelable(data, SharedPlanPlanConfig.CREATOR);
                    // A void method writes nothing after the header, so the Proxy reads only the
                    // exception.
                    discardSharedPlan(sharedPlanPlanConfig);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_addAlertRuleToPlan:
                {
                    AlertRule alertRule = readParcelable(data, AlertRule.CREATOR);
                    boolean _result = addAlertRuleToPlan(alertRule);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_removeAlertRuleFromPlan:
                {
                    AlertRule alertRule = readParcelable(data, AlertRule.CREATOR);
                    boolean _result = removeAlertRuleFromPlan(alertRule);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_updateAlertRuleForPlan:
                {
                    AlertRule alertRule = readParcelable(data, AlertRule.CREATOR);
                    boolean _result = updateAlertRuleForPlan(alertRule);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_enableOrDisableAlerts:
                {
                    boolean enabled = data.readInt() != 0;
                    boolean _result = enableOrDisableAlerts(enabled);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_enableOrDisableNotifications:
                {
                    boolean enabled = data.readInt() != 0;
                    boolean _result = enableOrDisableNotifications(enabled);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_fetchAlertRulesForPlan:
                {
                    PlanConfig planConfig = readParcelable(data, PlanConfig.CREATOR);
                    List<AlertRule> _result = fetchAlertRulesForPlan(planConfig);
                    reply.writeNoException();
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_fetchAlertRuleForPlanByName:
                {
                    PlanConfig planConfig = readParcelable(data, PlanConfig.CREATOR);
                    // Read in the order the Proxy wrote them: plan, then name, then flag. Changing
                    // the order on one side only shifts every later field.
                    String ruleName = data.readString();
                    boolean autoCreate = data.readInt() != 0;
                    AlertRule _result = fetchAlertRuleForPlanByName(planConfig, ruleName, autoCreate);
                    reply.writeNoException();
                    writeParcelable(reply, _result);
                    return true;
                }
                case TRANSACTION_updateTriggeredAlert:
                {
                    TriggeredAlert triggeredAlert = readParcelable(data, TriggeredAlert.CREATOR);
                    boolean _result = updateTriggeredAlert(triggeredAlert);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_acknowledgeDeviceRemoved:
                {
                    acknowledgeDeviceRemoved();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_cancelAcceptTosNotification:
                {
                    cancelAcceptTosNotification();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_fetchPreference:
                {
                    String preferenceName = data.readString();
                    String defaultValue = data.readString();
                    String _result = fetchPreference(preferenceName, defaultValue);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_updatePreference:
                {
                    String preferenceName = data.readString();
                    String preferenceValue = data.readString();
                    boolean _result = updatePreference(preferenceName, preferenceValue);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_checkIfDataIsEnabled:
                {
                    boolean _result = checkIfDataIsEnabled();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_cancelRequest:
                {
                    String requestId = data.readString();
                    boolean _result = cancelRequest(requestId);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_cancelRequests:
                {
                    // A null list sent by the Proxy arrives here as null, not as an empty list.
                    List<String> requestIds = data.createStringArrayList();
                    boolean _result = cancelRequests(requestIds);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_acceptTermsOfService:
                {
                    boolean isAccepted = data.readInt() != 0;
                    acceptTermsOfService(isAccepted);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getTosAcceptedTimestamp:
                {
                    long _result = getTosAcceptedTimestamp();
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_setLocationMonitoringEnabled:
                {
                    boolean enabled = data.readInt() != 0;
                    setLocationMonitoringEnabled(enabled);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setPersistentNotificationState:
                {
                    PersistentNotificationComponentEnum component = readParcelable(data, PersistentNotificationComponentEnum.CREATOR);
                    boolean state = data.readInt() != 0;
                    setPersistentNotificationState(component, state);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerEventListener:
                {
                    // The listener arrives as a strong binder, so the service side holds a live
                    // reference into the caller's process for as long as it keeps this object.
                    IEngineEventListener callback = IEngineEventListener.Stub.asInterface(data.readStrongBinder());
                    registerEventListener(callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterEventListener:
                {
                    IEngineEventListener callback = IEngineEventListener.Stub.asInterface(data.readStrongBinder());
                    unregisterEventListener(callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_fetchSharedPlanConfigForPlanModeType:
                {
                    PlanModeTypeEnum planModeType = readParcelable(data, PlanModeTypeEnum.CREATOR);
                    SharedPlanPlanConfig _result = fetchSharedPlanConfigForPlanModeType(planModeType);
                    reply.writeNoException();
                    writeParcelable(reply, _result);
                    return true;
                }
                case TRANSACTION_updateSharedPlanConfig:
                {
                    SharedPlanPlanConfig sharedPlanPlanConfig = readParcelable(data, SharedPlanPlanConfig.CREATOR);
                    boolean _result = updateSharedPlanConfig(sharedPlanPlanConfig);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_fetchSharedPlanDevice:
                {
                    SharedPlanDevice _result = fetchSharedPlanDevice();
                    reply.writeNoException();
                    writeParcelable(reply, _result);
                    return true;
                }
                case TRANSACTION_updateSharedPlanDeviceAndUserDisplayName:
                {
                    String displayName = data.readString();
                    boolean _result = updateSharedPlanDeviceAndUserDisplayName(displayName);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_fetchAllSharedPlanDevices:
                {
                    List<SharedPlanDevice> _result = fetchAllSharedPlanDevices();
                    reply.writeNoException();
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_updateSharedPlanAlertRuleForSharedPlan:
                {
                    SharedPlanAlertRule alertRule = readParcelable(data, SharedPlanAlertRule.CREATOR);
                    boolean _result = updateSharedPlanAlertRuleForSharedPlan(alertRule);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_fetchSharedPlanAlertRulesForSharedPlan:
                {
                    SharedPlanPlanConfig planConfig = readParcelable(data, SharedPlanPlanConfig.CREATOR);
                    List<SharedPlanAlertRule> _result = fetchSharedPlanAlertRulesForSharedPlan(planConfig);
                    reply.writeNoException();
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_fetchSharedPlanAlertRuleForSharedPlanByName:
                {
                    SharedPlanPlanConfig planConfig = readParcelable(data, SharedPlanPlanConfig.CREATOR);
                    String ruleName = data.readString();
                    boolean autoCreate = data.readInt() != 0;
                    SharedPlanAlertRule _result = fetchSharedPlanAlertRuleForSharedPlanByName(planConfig, ruleName, autoCreate);
                    reply.writeNoException();
                    writeParcelable(reply, _result);
                    return true;
                }
                case TRANSACTION_updateSharedPlanTriggeredAlert:
                {
                    SharedPlanTriggeredAlert triggeredAlert = readParcelable(data, SharedPlanTriggeredAlert.CREATOR);
                    boolean _result = updateSharedPlanTriggeredAlert(triggeredAlert);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getIsSharedPlanActive:
                {
                    boolean _result = getIsSharedPlanActive();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_updateSharedPlanAllocations:
                {
                    // Same order as the Proxy: the limit first, then the cap.
                    long allocationUsageLimit = data.readLong();
                    long allocationDailyUsageCap = data.readLong();
                    boolean _result = updateSharedPlanAllocations(allocationUsageLimit, allocationDailyUsageCap);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_forceUpdateWidgets:
                {
                    forceUpdateWidgets();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_resetSharedPlanConfig:
                {
                    boolean _result = resetSharedPlanConfig();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_clearSharedPlanConfig:
                {
                    SharedPlanPlanConfig _result = clearSharedPlanConfig();
                    reply.writeNoException();
                    writeParcelable(reply, _result);
                    return true;
                }
                case TRANSACTION_getRemoteRequestComplete:
                {
                    boolean _result = getRemoteRequestComplete();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_fetchEarliestUsageDate:
                {
                    // The typed list comes before the enum, matching the Proxy. A null list
                    // arrives as null.
                    List<PlanConfig> plans = data.createTypedArrayList(PlanConfig.CREATOR);
                    UsageCategoryEnum usageCategoryEnum = readParcelable(data, UsageCategoryEnum.CREATOR);
                    long _result = fetchEarliestUsageDate(plans, usageCategoryEnum);
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_fetchEarliestLocationUsageDate:
                {
                    List<PlanConfig> plans = data.createTypedArrayList(PlanConfig.CREATOR);
                    long _result = fetchEarliestLocationUsageDate(plans);
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_fetchTotalUsage:
                {
                    // Wire order is start, end, plans, category, filter. The two longs and the two
                    // enums could each be swapped without any type error, so both sides must stay
                    // in step.
                    long startTimestamp = data.readLong();
                    long endTimestamp = data.readLong();
                    List<PlanConfig> plans = data.createTypedArrayList(PlanConfig.CREATOR);
                    UsageCategoryEnum usageCategory = readParcelable(data, UsageCategoryEnum.CREATOR);
                    UsageFilterEnum usageFilter = readParcelable(data, UsageFilterEnum.CREATOR);
                    long _result = fetchTotalUsage(startTimestamp, endTimestamp, plans, usageCategory, usageFilter);
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_fetchAllAppVersions:
                {
                    List<AppVersion> _result = fetchAllAppVersions();
                    reply.writeNoException();
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_fetchZeroRatedAppRulesForPlanConfig:
                {
                    PlanConfig planConfig = readParcelable(data, PlanConfig.CREATOR);
                    List<ZeroRatedAppRule> _result = fetchZeroRatedAppRulesForPlanConfig(planConfig);
                    reply.writeNoException();
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_createOrUpdateZeroRatedAppRule:
                {
                    ZeroRatedAppRule zeroRatedAppRule = readParcelable(data, ZeroRatedAppRule.CREATOR);
                    boolean createNew = data.readInt() != 0;
                    boolean _result = createOrUpdateZeroRatedAppRule(zeroRatedAppRule, createNew);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_fetchZeroRatedTimeSlotsForPlanConfig:
                {
                    PlanConfig planConfig = readParcelable(data, PlanConfig.CREATOR);
                    List<ZeroRatedTimeSlot> _result = fetchZeroRatedTimeSlotsForPlanConfig(planConfig);
                    reply.writeNoException();
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_createOrUpdateZeroRatedTimeSlot:
                {
                    ZeroRatedTimeSlot zeroRatedTimeSlot = readParcelable(data, ZeroRatedTimeSlot.CREATOR);
                    boolean createNew = data.readInt() != 0;
                    boolean _result = createOrUpdateZeroRatedTimeSlot(zeroRatedTimeSlot, createNew);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_createZeroRatedTimeSlot:
                {
                    ZeroRatedTimeSlot zeroRatedTimeSlot = readParcelable(data, ZeroRatedTimeSlot.CREATOR);
                    int _result = createZeroRatedTimeSlot(zeroRatedTimeSlot);
                    reply.writeNoException();
                    // Written as-is, so any int the service returns, negative values included,
                    // reaches the caller unchanged.
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_isPhoneInRoamingOnly:
                {
                    boolean _result = isPhoneInRoamingOnly();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getMobileSubscriber:
                {
                    MobileSubscriber _result = getMobileSubscriber();
                    reply.writeNoException();
                    writeParcelable(reply, _result);
                    return true;
                }
                case TRANSACTION_getServingMobileNetwork:
                {
                    MobileNetwork _result = getServingMobileNetwork();
                    reply.writeNoException();
                    writeParcelable(reply, _result);
                    return true;
                }
                case TRANSACTION_addWidgetConfig:
                {
                    WidgetConfig widgetConfig = readParcelable(data, WidgetConfig.CREATOR);
                    boolean _result = addWidgetConfig(widgetConfig);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setIgnoreCurrentVersionUpdate:
                {
                    setIgnoreCurrentVersionUpdate();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isEuRoamingNetwork:
                {
                    MobileNetwork mobileNetwork = readParcelable(data, MobileNetwork.CREATOR);
                    boolean _result = isEuRoamingNetwork(mobileNetwork);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isEuRoamingEnabled:
                {
                    MobileSubscriber mobileSubscriber = readParcelable(data, MobileSubscriber.CREATOR);
                    boolean _result = isEuRoamingEnabled(mobileSubscriber);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setEuRoamingEnabled:
                {
                    MobileSubscriber mobileSubscriber = readParcelable(data, MobileSubscriber.CREATOR);
                    boolean setEnabled = data.readInt() != 0;
                    setEuRoamingEnabled(mobileSubscriber, setEnabled);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_toggleIgnoreUsageInWidgets:
                {
                    boolean ignoreUsage = data.readInt() != 0;
                    toggleIgnoreUsageInWidgets(ignoreUsage);
                    reply.writeNoException();
                    return true;
                }
            }
            // Every code in the checked range has a case above. This line is reached only if a
            // constant is added inside the range without a matching case.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side for another process. Each call writes the token and arguments into a pooled
         * Parcel, blocks in transact, then reads the exception header and the result from the
         * reply.
         */
        private static final class Proxy implements ISyncService
        {
            private final IBinder mRemote;

            Proxy(IBinder remote)
            {
                // The remote binder. If its process has died, transact throws DeadObjectException,
                // which is a RemoteException.
                mRemote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                // Returns the remote binder, so comparing asBinder() tells whether two proxies
                // reach the same service.
                return mRemote;
            }

            /**
             * Takes no arguments. The reply is the header followed by one int flag.
             */
            @Override
            public boolean checkDatabaseConnection() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_checkDatabaseConnection, _data, _reply, 0);
                    // Rethrows an exception that the service side reported in the reply header,
                    // before any result is read.
                    _reply.readException();
                    // The return value is read before the finally block recycles the reply, so
                    // nothing read from the reply outlives it.
                    return _reply.readInt() != 0;
                }
                finally
                {
                    // Both parcels go back to the pool even when transact or readException throws.
                    // Neither may be used after this point.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Same layout as checkDatabaseConnection: no arguments, one int flag back.
             */
            @Override
            public boolean checkPersistentStoreAvailable() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_checkPersistentStoreAvailable, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The reply is the header, then a null flag and the subscriber's fields. Returns null
             * when the service returned null.
             */
            @Override
            public MobileSubscriber fetchActiveSubscriber() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_fetchActiveSubscriber, _data, _reply, 0);
                    _reply.readException();
                    return readParcelable(_reply, MobileSubscriber.CREATOR);
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Same layout as fetchActiveSubscriber, for the active plan. Returns null when the
             * service returned none.
             */
            @Override
            public PlanConfig fetchActivePlan() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_fetchActivePlan, _data, _reply, 0);
                    _reply.readException();
                    return readParcelable(_reply, PlanConfig.CREATOR);
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The reply is a typed list. Returns null when the service returned null; otherwise
             * the list is built from the reply before the reply is recycled.
             */
            @Override
            public List<PlanConfig> fetchAllPlans() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_fetchAllPlans, _data, _reply, 0);
                    _reply.readException();
                    return _reply.createTypedArrayList(PlanConfig.CREATOR);
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Sends one enum with a null flag, so a null type reaches the service as null. The
             * reply is read as in fetchAllPlans.
             */
            @Override
            public List<PlanConfig> fetchPlanByType(PlanModeTypeEnum planModeType) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    writeParcelable(_data, planModeType);
                    mRemote.transact(Stub.TRANSACTION_fetchPlanByType, _data, _reply, 0);
                    _reply.readException();
                    return _reply.createTypedArrayList(PlanConfig.CREATOR);
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The plan is sent as a copy of its fields. Changes the service makes to its copy do
             * not come back to this object; only the boolean result does.
             */
            @Override
            public boolean updatePlan(PlanConfig planToUpdate) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    writeParcelable(_data, planToUpdate);
                    mRemote.transact(Stub.TRANSACTION_updatePlan, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The reset plan comes back as a new object. The Proxy does not change the argument
             * passed in.
             */
            @Override
            public PlanConfig resetPlan(PlanConfig planConfig) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    writeParcelable(_data, planConfig);
                    mRemote.transact(Stub.TRANSACTION_resetPlan, _data, _reply, 0);
                    _reply.readException();
                    return readParcelable(_reply, PlanConfig.CREATOR);
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * A void call, but the caller still waits for a reply that carries only the exception
             * header.
             */
            @Override
            public void discardSharedPlan(SharedPlanPlanConfig sharedPlanPlanConfig) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    writeParcelable(_data, sharedPlanPlanConfig);
                    mRemote.transact(Stub.TRANSACTION_discardSharedPlan, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Sends the alert rule with a null flag. The result is the service's boolean, carried
             * as a 0/1 int.
             */
            @Override
            public boolean addAlertRuleToPlan(AlertRule alertRule) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    writeParcelable(_data, alertRule);
                    mRemote.transact(Stub.TRANSACTION_addAlertRuleToPlan, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Same wire layout as addAlertRuleToPlan, under its own code.
             */
            @Override
            public boolean removeAlertRuleFromPlan(AlertRule alertRule) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    writeParcelable(_data, alertRule);
                    mRemote.transact(Stub.TRANSACTION_removeAlertRuleFromPlan, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Same wire layout as addAlertRuleToPlan, under its own code.
             */
            @Override
            public boolean updateAlertRuleForPlan(AlertRule alertRule) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    writeParcelable(_data, alertRule);
                    mRemote.transact(Stub.TRANSACTION_updateAlertRuleForPlan, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The flag goes as int 1 or 0, and the Stub reads any non-zero value as true.
             */
            @Override
            public boolean enableOrDisableAlerts(boolean enabled) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(enabled ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_enableOrDisableAlerts, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Same layout as enableOrDisableAlerts, under its own code.
             */
            @Override
            public boolean enableOrDisableNotifications(boolean enabled) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(enabled ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_enableOrDisableNotifications, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Sends the plan with a null flag. The list reply behaves as in fetchAllPlans, null
             * included.
             */
            @Override
            public List<AlertRule> fetchAlertRulesForPlan(PlanConfig planConfig) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    writeParcelable(_data, planConfig);
                    mRemote.transact(Stub.TRANSACTION_fetchAlertRulesForPlan, _data, _reply, 0);
                    _reply.readException();
                    return _reply.createTypedArrayList(AlertRule.CREATOR);
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes the plan, then the rule name, then autoCreate; the Stub reads them in that
             * order. A null name is sent as a null string, and a 0 flag in the reply gives null.
             */
            @Override
            public AlertRule fetchAlertRuleForPlanByName(PlanConfig planConfig, String ruleName, boolean autoCreate) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    writeParcelable(_data, planConfig);
                    _data.writeString(ruleName);
                    _data.writeInt(autoCreate ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_fetchAlertRuleForPlanByName, _data, _reply, 0);
                    _reply.readException();
                    return readParcelable(_reply, AlertRule.CREATOR);
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Sends the triggered alert with a null flag and reads back one boolean.
             */
            @Override
            public boolean updateTriggeredAlert(TriggeredAlert triggeredAlert) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    writeParcelable(_data, triggeredAlert);
                    mRemote.transact(Stub.TRANSACTION_updateTriggeredAlert, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Takes no arguments and returns no result, yet the call still waits for the reply
             * header.
             */
            @Override
            public void acknowledgeDeviceRemoved() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_acknowledgeDeviceRemoved, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Same layout as acknowledgeDeviceRemoved, under its own code.
             */
            @Override
            public void cancelAcceptTosNotification() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_cancelAcceptTosNotification, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The name goes before the default value. Both are strings, so a swap on one side
             * would go unnoticed. The returned string may be null.
             */
            @Override
            public String fetchPreference(String preferenceName, String defaultValue) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(preferenceName);
                    _data.writeString(defaultValue);
                    mRemote.transact(Stub.TRANSACTION_fetchPreference, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The name goes before the value, under the same ordering rule as fetchPreference.
             */
            @Override
            public boolean updatePreference(String preferenceName, String preferenceValue) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(preferenceName);
                    _data.writeString(preferenceValue);
                    mRemote.transact(Stub.TRANSACTION_updatePreference, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Takes no arguments. One int flag comes back.
             */
            @Override
            public boolean checkIfDataIsEnabled() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_checkIfDataIsEnabled, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Sends one string, which may be null, and reads back one boolean.
             */
            @Override
            public boolean cancelRequest(String requestId) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(requestId);
                    mRemote.transact(Stub.TRANSACTION_cancelRequest, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * writeStringList sends a null list as null, so the Stub's createStringArrayList also
             * yields null, not an empty list.
             */
            @Override
            public boolean cancelRequests(List<String> requestIds) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStringList(requestIds);
                    mRemote.transact(Stub.TRANSACTION_cancelRequests, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Sends one int flag and reads no result.
             */
            @Override
            public void acceptTermsOfService(boolean isAccepted) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(isAccepted ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_acceptTermsOfService, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The result is read as a long to match the Stub's writeLong. A width mismatch on
             * either side would misread the reply.
             */
            @Override
            public long getTosAcceptedTimestamp() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getTosAcceptedTimestamp, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readLong();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Same layout as acceptTermsOfService, under its own code.
             */
            @Override
            public void setLocationMonitoringEnabled(boolean enabled) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(enabled ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setLocationMonitoringEnabled, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes the enum with its null flag first, then the state flag.
             */
            @Override
            public void setPersistentNotificationState(PersistentNotificationComponentEnum component, boolean state) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    writeParcelable(_data, component);
                    _data.writeInt(state ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setPersistentNotificationState, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The service side receives only the callback's binder, never the Java object.
             */
            @Override
            public void registerEventListener(IEngineEventListener callback) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is written as a null binder instead of failing here.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_registerEventListener, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes the callback's binder in the same way as registerEventListener. The service
             * side sees only that binder.
             */
            @Override
            public void unregisterEventListener(IEngineEventListener callback) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_unregisterEventListener, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Sends one enum with a null flag. A 0 flag in the reply gives null.
             */
            @Override
            public SharedPlanPlanConfig fetchSharedPlanConfigForPlanModeType(PlanModeTypeEnum planModeType) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    writeParcelable(_data, planModeType);
                    mRemote.transact(Stub.TRANSACTION_fetchSharedPlanConfigForPlanModeType, _data, _reply, 0);
                    _reply.readException();
                    return readParcelable(_reply, SharedPlanPlanConfig.CREATOR);
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The config is sent as a copy of its fields. Only the boolean result comes back.
             */
            @Override
            public boolean updateSharedPlanConfig(SharedPlanPlanConfig sharedPlanPlanConfig) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    writeParcelable(_data, sharedPlanPlanConfig);
                    mRemote.transact(Stub.TRANSACTION_updateSharedPlanConfig, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Takes no arguments. Returns null when the reply carries a 0 flag.
             */
            @Override
            public SharedPlanDevice fetchSharedPlanDevice() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_fetchSharedPlanDevice, _data, _reply, 0);
                    _reply.readException();
                    return readParcelable(_reply, SharedPlanDevice.CREATOR);
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Sends one string and reads back one boolean.
             */
            @Override
            public boolean updateSharedPlanDeviceAndUserDisplayName(String displayName) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(displayName);
                    mRemote.transact(Stub.TRANSACTION_updateSharedPlanDeviceAndUserDisplayName, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The list reply behaves as in fetchAllPlans: null stays null, and an empty list stays
             * empty.
             */
            @Override
            public List<SharedPlanDevice> fetchAllSharedPlanDevices() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_fetchAllSharedPlanDevices, _data, _reply, 0);
                    _reply.readException();
                    return _reply.createTypedArrayList(SharedPlanDevice.CREATOR);
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Sends the rule with a null flag and reads back one boolean.
             */
            @Override
            public boolean updateSharedPlanAlertRuleForSharedPlan(SharedPlanAlertRule alertRule) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    writeParcelable(_data, alertRule);
                    mRemote.transact(Stub.TRANSACTION_updateSharedPlanAlertRuleForSharedPlan, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Sends the config with a null flag. The typed list reply may be null.
             */
            @Override
            public List<SharedPlanAlertRule> fetchSharedPlanAlertRulesForSharedPlan(SharedPlanPlanConfig planConfig) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    writeParcelable(_data, planConfig);
                    mRemote.transact(Stub.TRANSACTION_fetchSharedPlanAlertRulesForSharedPlan, _data, _reply, 0);
                    _reply.readException();
                    return _reply.createTypedArrayList(SharedPlanAlertRule.CREATOR);
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes the config, then the rule name, then autoCreate, in the same order as
             * fetchAlertRuleForPlanByName. The result may be null.
             */
            @Override
            public SharedPlanAlertRule fetchSharedPlanAlertRuleForSharedPlanByName(SharedPlanPlanConfig planConfig, String ruleName, boolean autoCreate) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    writeParcelable(_data, planConfig);
                    _data.writeString(ruleName);
                    _data.writeInt(autoCreate ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_fetchSharedPlanAlertRuleForSharedPlanByName, _data, _reply, 0);
                    _reply.readException();
                    return readParcelable(_reply, SharedPlanAlertRule.CREATOR);
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Sends the triggered alert with a null flag and reads back one boolean.
             */
            @Override
            public boolean updateSharedPlanTriggeredAlert(SharedPlanTriggeredAlert triggeredAlert) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    writeParcelable(_data, triggeredAlert);
                    mRemote.transact(Stub.TRANSACTION_updateSharedPlanTriggeredAlert, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Takes no arguments. One int flag comes back.
             */
            @Override
            public boolean getIsSharedPlanActive() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getIsSharedPlanActive, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes the limit, then the cap, as two longs; the matching case in onTransact reads
             * them in that order.
             */
            @Override
            public boolean updateSharedPlanAllocations(long allocationUsageLimit, long allocationDailyUsageCap) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(allocationUsageLimit);
                    _data.writeLong(allocationDailyUsageCap);
                    mRemote.transact(Stub.TRANSACTION_updateSharedPlanAllocations, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Takes no arguments and returns no result, but still waits for the reply header.
             */
            @Override
            public void forceUpdateWidgets() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_forceUpdateWidgets, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Takes no arguments. One int flag comes back.
             */
            @Override
            public boolean resetSharedPlanConfig() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_resetSharedPlanConfig, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Takes no arguments. A 0 flag in the reply gives null.
             */
            @Override
            public SharedPlanPlanConfig clearSharedPlanConfig() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_clearSharedPlanConfig, _data, _reply, 0);
                    _reply.readException();
                    return readParcelable(_reply, SharedPlanPlanConfig.CREATOR);
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Takes no arguments. One int flag comes back.
             */
            @Override
            public boolean getRemoteRequestComplete() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getRemoteRequestComplete, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes the plans as a typed list, where null is allowed, then the category with a
             * null flag. The reply is one long.
             */
            @Override
            public long fetchEarliestUsageDate(List<PlanConfig> plans, UsageCategoryEnum usageCategoryEnum) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeTypedList(plans);
                    writeParcelable(_data, usageCategoryEnum);
                    mRemote.transact(Stub.TRANSACTION_fetchEarliestUsageDate, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readLong();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes the plans as a typed list, where null is allowed. The reply is one long.
             */
            @Override
            public long fetchEarliestLocationUsageDate(List<PlanConfig> plans) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeTypedList(plans);
                    mRemote.transact(Stub.TRANSACTION_fetchEarliestLocationUsageDate, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readLong();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Five arguments go in a fixed order: start, end, plans, category, filter. The Stub
             * reads them in exactly this order.
             */
            @Override
            public long fetchTotalUsage(long startTimestamp, long endTimestamp, List<PlanConfig> plans, UsageCategoryEnum usageCategory, UsageFilterEnum usageFilter) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(startTimestamp);
                    _data.writeLong(endTimestamp);
                    _data.writeTypedList(plans);
                    writeParcelable(_data, usageCategory);
                    writeParcelable(_data, usageFilter);
                    mRemote.transact(Stub.TRANSACTION_fetchTotalUsage, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readLong();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Takes no arguments. The list reply may be null.
             */
            @Override
            public List<AppVersion> fetchAllAppVersions() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_fetchAllAppVersions, _data, _reply, 0);
                    _reply.readException();
                    return _reply.createTypedArrayList(AppVersion.CREATOR);
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Sends the plan with a null flag. The list reply may be null.
             */
            @Override
            public List<ZeroRatedAppRule> fetchZeroRatedAppRulesForPlanConfig(PlanConfig planConfig) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    writeParcelable(_data, planConfig);
                    mRemote.transact(Stub.TRANSACTION_fetchZeroRatedAppRulesForPlanConfig, _data, _reply, 0);
                    _reply.readException();
                    return _reply.createTypedArrayList(ZeroRatedAppRule.CREATOR);
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes the rule with its null flag, then the createNew flag as int 1 or 0.
             */
            @Override
            public boolean createOrUpdateZeroRatedAppRule(ZeroRatedAppRule zeroRatedAppRule, boolean createNew) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    writeParcelable(_data, zeroRatedAppRule);
                    _data.writeInt(createNew ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_createOrUpdateZeroRatedAppRule, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Sends the plan with a null flag. The list reply may be null.
             */
            @Override
            public List<ZeroRatedTimeSlot> fetchZeroRatedTimeSlotsForPlanConfig(PlanConfig planConfig) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    writeParcelable(_data, planConfig);
                    mRemote.transact(Stub.TRANSACTION_fetchZeroRatedTimeSlotsForPlanConfig, _data, _reply, 0);
                    _reply.readException();
                    return _reply.createTypedArrayList(ZeroRatedTimeSlot.CREATOR);
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes the slot with its null flag, then the createNew flag.
             */
            @Override
            public boolean createOrUpdateZeroRatedTimeSlot(ZeroRatedTimeSlot zeroRatedTimeSlot, boolean createNew) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    writeParcelable(_data, zeroRatedTimeSlot);
                    _data.writeInt(createNew ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_createOrUpdateZeroRatedTimeSlot, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The int result is returned as-is, not treated as a flag.
             */
            @Override
            public int createZeroRatedTimeSlot(ZeroRatedTimeSlot zeroRatedTimeSlot) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    writeParcelable(_data, zeroRatedTimeSlot);
                    mRemote.transact(Stub.TRANSACTION_createZeroRatedTimeSlot, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Takes no arguments. One int flag comes back.
             */
            @Override
            public boolean isPhoneInRoamingOnly() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isPhoneInRoamingOnly, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Same layout as fetchActiveSubscriber, under its own code. The result may be null.
             */
            @Override
            public MobileSubscriber getMobileSubscriber() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getMobileSubscriber, _data, _reply, 0);
                    _reply.readException();
                    return readParcelable(_reply, MobileSubscriber.CREATOR);
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Takes no arguments. A 0 flag in the reply gives null.
             */
            @Override
            public MobileNetwork getServingMobileNetwork() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getServingMobileNetwork, _data, _reply, 0);
                    _reply.readException();
                    return readParcelable(_reply, MobileNetwork.CREATOR);
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Sends the widget config with a null flag and reads back one boolean.
             */
            @Override
            public boolean addWidgetConfig(WidgetConfig widgetConfig) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    writeParcelable(_data, widgetConfig);
                    mRemote.transact(Stub.TRANSACTION_addWidgetConfig, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Takes no arguments and returns no result.
             */
            @Override
            public void setIgnoreCurrentVersionUpdate() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_setIgnoreCurrentVersionUpdate, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Sends the network with a null flag and reads back one boolean.
             */
            @Override
            public boolean isEuRoamingNetwork(MobileNetwork mobileNetwork) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    writeParcelable(_data, mobileNetwork);
                    mRemote.transact(Stub.TRANSACTION_isEuRoamingNetwork, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Sends the subscriber with a null flag and reads back one boolean.
             */
            @Override
            public boolean isEuRoamingEnabled(MobileSubscriber mobileSubscriber) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    writeParcelable(_data, mobileSubscriber);
                    mRemote.transact(Stub.TRANSACTION_isEuRoamingEnabled, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes the subscriber with its null flag, then the enabled flag. Returns no result.
             */
            @Override
            public void setEuRoamingEnabled(MobileSubscriber mobileSubscriber, boolean setEnabled) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    writeParcelable(_data, mobileSubscriber);
                    _data.writeInt(setEnabled ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setEuRoamingEnabled, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Sends one int flag and returns no result.
             */
            @Override
            public void toggleIgnoreUsageInWidgets(boolean ignoreUsage) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(ignoreUsage ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_toggleIgnoreUsageInWidgets, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
