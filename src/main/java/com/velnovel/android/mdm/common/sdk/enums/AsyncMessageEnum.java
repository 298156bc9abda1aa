/*
 * Lists the kinds of asynchronous message that the callback and event-listener binders post to the
 * handler, and converts each kind to and from the integer stored in Message.what. Codes are the
 * ordinal plus one, so zero never names a message, and inserting or reordering constants shifts
 * every later code.
 */
package com.velnovel.android.mdm.common.sdk.enums;

public enum AsyncMessageEnum {
    //--------------------------------------------------------
    // DataManager Service Interface Messages
    //--------------------------------------------------------
    FetchedAllTriggeredAlerts,
    FetchedAllTriggeredAlertsForPlan,
    FetchedRawUsage,
    FetchedUsage,
    FetchedUsageInRegion,
    FetchedTotalUsage,
    FetchedEarliestUsageDate,
    FetchedActiveSubscriber,
    CheckedDatabaseConnection,
    ExportedDatabase,
    ImportedDatabase,
    EngineStateChanged,
    DatabaseAvailable,
    DatabaseMigrationProgress,
    AlertsTriggered,
    UsageUpdated,
    ConfigurationChanged,
    SharedPlanResponse,
    SharedPlanGroupDetailsUpdated,
    SharedPlanUsageUpdated,
    FetchedDatabaseExtract,
    FetchedDebugPackage,
    LocationSettingsChanged,
    FetchedLeanplumRetentionCheckIns,
    AppOpsModeChanged,
    AutomationHelper,
    DataGenerationComplete,
    PersistentStoreReady,
    CheckVersionUpdateNotification;

    /**
     * For example FetchedAllTriggeredAlerts gives 1, and CheckVersionUpdateNotification, the 29th
     * constant, gives 29.
     */
    public final int toMessageCode() {
        return this.ordinal() + 1;
    }

    public static AsyncMessageEnum fromMessageCode(int pMessageCode) {
        // Reads a cached values() array. Codes below 1 or above 29 return null, and the handler
        // ignores any message with such a code.
        return ((pMessageCode > 0) && (pMessageCode <= _values.length))
                ? _values[pMessageCode - 1]
                : null;
    }

    //---------------------------------------------
    // Private Interface
    //---------------------------------------------
    private static final AsyncMessageEnum[] _values = values();
}
