/*
 * Measures network traffic per app and per interface, turns the difference between two counter
 * snapshots into Usage rows, and writes them to the persistent store. One instance at a time is
 * reached through getInstance and driven by messages. The collect-usage message loads the stored
 * snapshot, runs the first update, then starts the periodic timer and the screen, network and time
 * callbacks. Those callbacks post codes that handleMessage routes into
 * performUsageUpdateIfNecessary, which diffs a fresh snapshot against lastSnapshot. Rows gather in
 * appUsageRecords until a commit writes the snapshot through UsageSnapshotStore and clears the
 * map.
 */
package com.lorsatia.tbird.core.engine.datausage.network;

import android.os.Build;
import android.os.Message;
import android.os.SystemClock;

import com.lorsatia.tbird.core.common.entities.ConfigurationException;
import com.lorsatia.tbird.core.common.util.LocaleFormat;
import com.lorsatia.tbird.core.engine.EngineContext;
import com.lorsatia.tbird.core.engine.ListeningEngine;
import com.lorsatia.tbird.core.engine.contract.Tag;
import com.lorsatia.tbird.core.engine.tracking.install.AppVersionProvider;
import com.lorsatia.tbird.core.engine.usage.snapshot.UsageSnapshotStore;
import com.lorsatia.tbird.core.engine.networkcontext.CollectorListener;
import com.lorsatia.tbird.core.engine.networkcontext.CollectorStore;
import com.lorsatia.tbird.core.engine.screen.ScreenStateCallback;
import com.lorsatia.tbird.core.engine.screen.ScreenStateProvider;
import com.lorsatia.tbird.core.engine.systemtime.SystemTimeCallback;
import com.lorsatia.tbird.core.engine.systemtime.SystemTimeProvider;
import com.lorsatia.tbird.core.engine.persistentStore.DataStore;
import com.lorsatia.tbird.core.engine.persistentStore.entities.AppVersion;
import com.lorsatia.tbird.core.engine.persistentStore.entities.PlanConfig;
import com.lorsatia.tbird.core.engine.persistentStore.entities.RadioAccessTechnology;
import com.lorsatia.tbird.core.engine.persistentStore.entities.UsageCategory;
import com.lorsatia.tbird.core.engine.persistentStore.entities.Usage;
import com.lorsatia.tbird.core.engine.service.ServiceIds;
import com.velnovel.android.mdm.service.engine.manager.timer.TimerTask;
import com.velnovel.android.mdm.service.engine.common.interfaces.TimingPolicy;
import com.velnovel.android.mdm.service.engine.manager.timer.TimerManager;
import com.lorsatia.tbird.core.engine.platform.util.DateUtils;
import com.lorsatia.tbird.core.engine.platform.util.DebugLog;

import com.velnovel.android.mdm.service.engine.datausage.StatsRecord;
import com.velnovel.android.mdm.service.engine.datausage.StatsSnapshot;
import com.velnovel.android.mdm.service.engine.datausage.StatsSource;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class DataUsageCollector extends ListeningEngine {
    private static final String LOG_TAG = "DataUsageCollector";
    /**
     * Provider type codes are matched against the snapshot id that the stats source reports, and
     * are mapped to and from attribution reason strings in the persistent store; -1 means no type
     * is known yet.
     */
    private static final int PROVIDER_TYPE_UNDEFINED = -1;
    private static final int PROVIDER_TYPE_PREPHOENIX = 2;
    private static final int PROVIDER_TYPE_NATIVE = 3;
    private static final int PROVIDER_TYPE_PHOENIX = 4;

    /**
     * Slot indices passed to getComponent; every use casts the result to a fixed type, so each
     * slot must hold the matching component.
     */
    private static final int COMPONENT_SCREEN_STATE = 0;
    private static final int COMPONENT_NETWORK_STATE = 1;
    private static final int COMPONENT_APP_VERSIONS = 2;
    private static final int COMPONENT_SYSTEM_TIME = 3;

    /**
     * The timer task posts MSG_REGULAR_UPDATE, the listeners below post the state-change codes,
     * and handleMessage maps each code to a handler.
     */
    private static final int MSG_REGULAR_UPDATE = 1;
    private static final int MSG_SCREEN_STATE_CHANGED = 2;
    private static final int MSG_NETWORK_STATE_CHANGED = 3;
    private static final int MSG_NETWORK_ACTIVE_CHANGED = 5;
    private static final int MSG_TETHER_STATE_CHANGED = 6;
    private static final int MSG_DATE_TIME_CHANGED = 7;
    private static final int MSG_COLLECT_USAGE = 1337;
    private static final int MSG_APPLY_DEBUG_SETTINGS = 2006;

    /**
     * Cleared in stop, so the next getInstance call builds a fresh collector with default field
     * values.
     */
    private static DataUsageCollector instance;
    /**
     * Screen state that the current timer interval was built for; comparing it with the live
     * screen state decides whether the timer has to be rebuilt.
     */
    private int lastUpdateType;
    /**
     * elapsedRealtime at the end of the last reporting update; 0 means none yet, which turns off
     * the plausibility bound in adjustInterfaceCountersIfResetDetected.
     */
    private long lastElapsedTime;
    /**
     * False after start, which sends the first update down the initial-baseline path.
     */
    private boolean initialUpdateDone;
    private UsageSnapshotStore usageSnapshotStore;
    /**
     * Baseline for every delta; null when the store held no snapshot, which forces the initial
     * path.
     */
    private UntrackedUsage lastSnapshot = new UntrackedUsage();
    /**
     * Usage rows of the period that is still open, keyed by formatCounterKey; each commit clears
     * the map, so the next delta for a key starts a new row.
     */
    private Map<String, Usage> appUsageRecords = new HashMap<>();
    private TimingPolicy regularUpdateTimer;
    private StatsSource usageCounterReader;
    private TimerTask timerScheduler;
    /**
     * Cache for getProviderType, so the store is read only while the type is still unknown.
     */
    private int providerType = PROVIDER_TYPE_UNDEFINED;
    private AppVersionProvider appVersionRepository;
    /**
     * Both events post only when the live screen state differs from lastUpdateType, so repeated
     * events with an unchanged state cause no work.
     */
    private final ScreenStateCallback connectionListener = new ScreenStateCallback() {
        @Override
        public void onScreenOn() {
            if (getLastUpdateType() != lastUpdateType) {
                postEmptyMessage(MSG_SCREEN_STATE_CHANGED);
            }
        }

        @Override
        public void onScreenOff() {
            if (getLastUpdateType() != lastUpdateType) {
                postEmptyMessage(MSG_SCREEN_STATE_CHANGED);
            }
        }
    };

    /**
     * Each event posts a code that handleMessage routes to onNetworkContextChanged, which forces a
     * committing update.
     */
    private final CollectorListener networkListener = new CollectorListener() {
        @Override
        public void pause() {
            postEmptyMessage(MSG_NETWORK_STATE_CHANGED);
        }

        @Override
        public void setActive(boolean connected) {
            postEmptyMessage(MSG_NETWORK_ACTIVE_CHANGED);
        }

        @Override
        public void resume() {
            DebugLog.debug("DUCNetworkListener", "onTetherStateChanged");
            postEmptyMessage(MSG_TETHER_STATE_CHANGED);

            // Log state changes.
            CollectorStore store = (CollectorStore) getEngineContext().getComponent(COMPONENT_NETWORK_STATE);
            DebugLog.verbose("DUCNetworkListener", "USB tether enabled: " + store.isConnected() + ". Interface: " + store.getUserId());
            DebugLog.verbose("DUCNetworkListener", "Wifi tether enabled: " + store.isSyncing() + ". Interface: " + store.getApiKey());
        }
    };

    /**
     * A clock or date change posts MSG_DATE_TIME_CHANGED, which resets the timer and, for the
     * native provider, the baseline.
     */
    private final SystemTimeCallback dateTimeListener = new SystemTimeCallback() {
        @Override
        public void onTimeChanged() {
            postEmptyMessage(MSG_DATE_TIME_CHANGED);
        }
    };

    /**
     * Private, so instances come only from getInstance.
     */
    private DataUsageCollector() {
    }

    /**
     * Synchronized on the class, the same lock stop uses to clear the instance, so creating and
     * clearing cannot interleave.
     */
    public static synchronized DataUsageCollector getInstance() {
        if (instance == null) {
            DebugLog.debug(LOG_TAG, "<--> getInstance(++ CREATED ++)");
            instance = new DataUsageCollector();
        }

        return instance;
    }

    /**
     * Builds a separate provider on the given context, loads snapshot type 1 with zero range
     * arguments, and returns each record's name in order, duplicates included. No state of the
     * singleton is used or changed.
     */
    public static List<String> getInterfaceNames(EngineContext ctx) {
        List<String> result = new ArrayList<>();
        StatsSource usageProvider = new AndroidDataUsageProvider(ctx);
        StatsSnapshot wifiCounters = usageProvider.loadSnapshot(1, 0, 0);
        for (StatsRecord usageCounter : wifiCounters.getRecords())
            result.add(usageCounter.getName());
        return result;
    }

    @Override
    public final synchronized void start(EngineContext ctx) throws ConfigurationException {
        DebugLog.debug(LOG_TAG, "--> start()");
        super.start(ctx);
        // Reset values
        usageCounterReader = null;
        appUsageRecords = new HashMap<>();
        // Seeds the timer's screen state, so the first screen event posts only if the state has
        // changed since start.
        lastUpdateType = ((ScreenStateProvider) getComponent(COMPONENT_SCREEN_STATE)).getScreenState();
        usageSnapshotStore = null;
        initialUpdateDone = false;
        DebugLog.debug(LOG_TAG, "<-- start()");
    }

    @Override
    public final void stop() {
        DebugLog.debug(LOG_TAG, "--> stop()");
        synchronized (this) {
            if (isRunning()) {
                unregisterListeners();
                // The health-check time stored here is compared with boot time and the clock by
                // isStoredSnapshotValid on a later start.
                storeHealthCheckTime();
                if (regularUpdateTimer != null)
                    TimerManager.removeTimer(regularUpdateTimer);
                regularUpdateTimer = null;
                timerScheduler = null;
            }
        }

        super.stop();
        synchronized (DataUsageCollector.class) {
            instance = null;
        }
        DebugLog.debug(LOG_TAG, "<-- stop()");
    }

    @Override
    protected final boolean handleMessage(Message msg) {
        boolean result = super.handleMessage(msg);

        if (!result) {
            result = true;
            switch (msg.what) {
                case MSG_COLLECT_USAGE:
                    collectUsage();
                    break;
                case MSG_REGULAR_UPDATE:
                    onRegularUpdate();
                    break;
                // Code 4 shares this path, so every network-context code leads to a committing
                // update.
                case MSG_NETWORK_STATE_CHANGED:
                case 4:
                case MSG_NETWORK_ACTIVE_CHANGED:
                case MSG_TETHER_STATE_CHANGED:
                    onNetworkContextChanged();
                    break;
                case MSG_SCREEN_STATE_CHANGED:
                    resetRegularUpdateTimerIfNecessary();
                    break;
                case MSG_DATE_TIME_CHANGED:
                // Code 8 is handled the same way as a date or time change.
                case 8:
                    onDateOrTimeChanged();
                    break;
                case MSG_APPLY_DEBUG_SETTINGS:
                    applyPollingDebugSetting();
                    break;
                default:
                    result = false;
                    DebugLog.reportError(LOG_TAG, "We shouldn't be here! Unexpected message: " + msg.what);
                    break;
            }
        }

        return result;
    }

    /**
     * Each tick runs a non-committing update, notifies the listeners and refreshes the
     * health-check time that a later start compares with boot time.
     */
    private void onRegularUpdate() {
        DebugLog.debug(LOG_TAG, "onTimerRegularUpdate");
        performUsageUpdateIfNecessary(false);
        notifyRegularUpdate();
        storeHealthCheckTime();
    }

    /**
     * Forcing a commit closes the running period under the network context it was collected in,
     * before the new context applies.
     */
    private void onNetworkContextChanged() {
        DebugLog.debug(LOG_TAG, "onNetworkContextChanged");
        performUsageUpdateIfNecessary(true);
    }

    /**
     * Both times are cut to the start of their hour and compared, so any hour boundary counts:
     * 10:59 and 11:01 give true, 11:01 and 11:58 give false. With no baseline, boot time is
     * compared instead.
     */
    private boolean isNewDay(UntrackedUsage latest) {
        long currentHour = DateUtils.startOfHour(latest.getTimestampDate()).getTime();
        long lastHour = DateUtils.startOfHour(new Date(getLastSnapshotTime())).getTime();
        return currentHour != lastHour;
    }

    /**
     * The first update after start, or one with a missing baseline or a changed provider type,
     * rebuilds the baseline. Otherwise a delta is recorded only when a commit is due or a plan
     * config exists. Example: a regular tick inside the same hour, with no reset and no plan
     * config, does nothing, so its traffic stays in the counters and is counted by the next
     * update.
     */
    private void performUsageUpdateIfNecessary(boolean isCommit) {
        DebugLog.info(LOG_TAG, "--> performUsageUpdateIfNecessary()");
        long ts = System.currentTimeMillis();

        // Also resets the network state when no plan config is found.
        boolean currPlanConfigIsNull = updateNetworkStatesIfNecessary();

        // Querying app counters here may update the cached provider type, which isSnapshotStale
        // then compares.
        UntrackedUsage latestSnapshot = generateUsageSnapshot();

        // Determine whether this is an initial snapshot or not.
        boolean isStoredSnapshotOutdated = isSnapshotStale(latestSnapshot);
        if (initialUpdateDone && !isStoredSnapshotOutdated) {
            // Handle network interface counters reset.
            boolean interfaceResetDetected = adjustInterfaceCountersIfResetDetected(latestSnapshot.getInterfaceCounters());
            boolean isNewDay = isNewDay(latestSnapshot);

            // A commit is requested for a screen state change, a network state change, an interface reset or an hour rollover.
            boolean commit = isCommit || interfaceResetDetected || isNewDay;
            // Without a commit, the update only runs while a plan config is available.
            if (commit || !currPlanConfigIsNull) {
                if (interfaceResetDetected)
                    DebugLog.debug(LOG_TAG, "Possible interface reset detected and processed.");

                // Calculate the data usage delta between the current and last snapshot.
                performUsageUpdate(latestSnapshot, commit);

                if (isNewDay) {
                    DebugLog.debug(LOG_TAG, "Hour rollover happened.");
                    notifyHourRollover();
                }
            }
        } else {
            // Reset the last snapshot's values to the current status.
            performInitialUsageUpdate(latestSnapshot);
            initialUpdateDone = true;
        }

        ts = System.currentTimeMillis() - ts;
        DebugLog.info(LOG_TAG, DebugLog.format("<-- performUsageUpdateIfNecessary(%d ms)", ts));
    }

    /**
     * Allows 100 MiB for each whole second that has passed; a negative span counts as 0. Example:
     * 2,500 ms gives 2 s and 209,715,200 bytes. The constant product 104,857,600 fits in an int
     * and is widened when multiplied by the long.
     */
    private static long getTheoreticalMaxTotalBytes(long currentSnapshotTs, long lastSnapshotTs) {
        long secondsSinceLastSnapshot = Math.max(0, currentSnapshotTs - lastSnapshotTs) / 1000;
        long theoreticalMaxTotal = 100 * 1024 * 1024 * secondsSinceLastSnapshot;
        DebugLog.debug(LOG_TAG, LocaleFormat.format("getTheoreticalMaxTotalBytes - secondsSinceLastSnapshot: %d. Theoretical maximum data transmission: %d.", secondsSinceLastSnapshot, theoreticalMaxTotal));
        return theoreticalMaxTotal;
    }

    /**
     * Determine whether the stored snapshot is out-of-date or not.
     * When a snapshot is outdated, it cannot be reused and must be replaced by a new one.
     * <p>
     * A snapshot is considered outdated when:
     * a) It doesn't exist,
     * b) the snapshot type is not the same as the new one.
     *
     * @param latestSnapshot
     *         the latest snapshot
     *
     * @return true if the stored snapshot is outdated, false otherwise
     */
    private boolean isSnapshotStale(UntrackedUsage latestSnapshot) {
        // Only nullness and provider type are compared; counters, timestamps and plan config play
        // no part.
        UntrackedUsage currentSnapshot = getLastSnapshot();
        return currentSnapshot == null || currentSnapshot.getProviderType() != latestSnapshot.getProviderType();
    }

    /**
     * Returns true when no plan config applies to the current network state, and resets the
     * network state in that case.
     */
    private boolean updateNetworkStatesIfNecessary() {
        CollectorStore networkState = (CollectorStore) getComponent(COMPONENT_NETWORK_STATE);

        PlanConfig newPlanConfig = resolvePlanConfig(networkState);

        boolean newPlanConfigIsNull;
        if (newPlanConfig == null) {
            newPlanConfigIsNull = true;
            networkState.reset();
        } else {
            newPlanConfigIsNull = false;
        }
        DebugLog.debug(LOG_TAG, "updateNetworkStatesIfNecessary. currPlanConfigIsNull: " + newPlanConfigIsNull);
        return newPlanConfigIsNull;
    }

    /**
     * Clears the baseline before taking a new one, so getLastSnapshotTime falls back to boot time
     * and the app counter range starts there.
     */
    private void onDateOrTimeChanged() {
        DebugLog.debug(LOG_TAG, "onDateOrTimeChanged");
        // Reset baseline values only for the native provider.
        if (getProviderType() == PROVIDER_TYPE_NATIVE)
            resetLastUsageSnapshot();
        resetRegularUpdateTimerIfNecessary();
    }

    /**
     * Does nothing without a timer manager or when the screen state is unchanged. lastUpdateType
     * is updated even if no new timer was created.
     */
    private void resetRegularUpdateTimerIfNecessary() {
        DebugLog.debug(LOG_TAG, "resetRegularUpdateTimerIfNecessary");
        if (getTimerManager() == null)
            return;
        int updateType = getLastUpdateType();
        if (updateType != lastUpdateType) {
            if (regularUpdateTimer != null)
                TimerManager.removeTimer(regularUpdateTimer);
            regularUpdateTimer = createRegularUpdateTimer(updateType);
            if (regularUpdateTimer != null)
                TimerManager.startTimer(regularUpdateTimer, true);
            lastUpdateType = updateType;
        }
    }

    /**
     * Nothing is written to the snapshot store here, and clearing the row map means later deltas
     * start new Usage rows instead of adding to open ones.
     */
    private void resetLastUsageSnapshot() {
        DebugLog.debug(LOG_TAG, "<-> resetLastUsageSnapshot()");
        // Store new baseline values.
        lastSnapshot = null;
        setLastSnapshot(generateUsageSnapshot());
        clearAppUsageRecords();
    }

    /**
     * Any non-zero stored value turns forced polling on; 0 or a missing setting turns it off.
     */
    private void applyPollingDebugSetting() {
        DataStore ps = getPersistentStore();
        boolean usePolling = ps.getInt("debug_force_network_stats_polling", 0) != 0;

        getUsageCounterReader().setForceNetworkStatsPolling(usePolling);
    }

    /**
     * timerScheduler must exist before createRegularUpdateTimer, because the periodic timer is
     * built around it; each tick posts MSG_REGULAR_UPDATE to this engine's handler.
     */
    private void startTimers() {
        // Create the handler task for interrupting timers and start them.
        timerScheduler = new TimerTask(getMessageHandler(), MSG_REGULAR_UPDATE);
        regularUpdateTimer = createRegularUpdateTimer(getLastUpdateType());
        if (regularUpdateTimer != null)
            TimerManager.startTimer(regularUpdateTimer, true);
    }

    /**
     * First fire after 1 s, then every interval. Returns null without a timer manager, and every
     * caller checks for that.
     */
    private TimingPolicy createRegularUpdateTimer(int updateType) {
        if (getTimerManager() == null)
            return null;
        // 15 seconds while the screen state is 1, one hour otherwise.
        long interval = updateType == 1 ? 15000L : 3600000L;
        DebugLog.debug(LOG_TAG, "createRegularUpdateTimer with interval: " + interval);
        return TimerManager.createPeriodicTimer(timerScheduler, 1000L, interval);
    }

    /**
     * Each component is optional, and a missing one is skipped without error.
     */
    private void registerListeners() {
        ScreenStateProvider screenState = (ScreenStateProvider) getComponent(COMPONENT_SCREEN_STATE);
        CollectorStore mobileNetworkState = (CollectorStore) getComponent(COMPONENT_NETWORK_STATE);
        SystemTimeProvider systemTime = (SystemTimeProvider) getComponent(COMPONENT_SYSTEM_TIME);

        if (screenState != null)
            screenState.addCallback(connectionListener);
        if (mobileNetworkState != null)
            mobileNetworkState.addListener(networkListener);
        if (systemTime != null)
            systemTime.addCallback(dateTimeListener);
    }

    /**
     * Same components as registerListeners; a missing one is skipped.
     */
    private void unregisterListeners() {
        ScreenStateProvider screenState = (ScreenStateProvider) getComponent(COMPONENT_SCREEN_STATE);
        CollectorStore mobileNetworkState = (CollectorStore) getComponent(COMPONENT_NETWORK_STATE);
        SystemTimeProvider systemTime = (SystemTimeProvider) getComponent(COMPONENT_SYSTEM_TIME);

        if (systemTime != null)
            systemTime.removeCallback(dateTimeListener);
        if (screenState != null)
            screenState.removeCallback(connectionListener);
        if (mobileNetworkState != null)
            mobileNetworkState.removeListener(networkListener);
    }

    /**
     * Returns 0 when there is no screen component, which selects the hourly interval.
     */
    private int getLastUpdateType() {
        ScreenStateProvider screenState = (ScreenStateProvider) getComponent(COMPONENT_SCREEN_STATE);
        return  screenState != null ? screenState.getScreenState() : 0;
    }

    private synchronized UntrackedUsage getLastSnapshot() {
        return lastSnapshot;
    }

    private synchronized void setLastSnapshot(UntrackedUsage value) {
        lastSnapshot = value;
    }

    private synchronized void clearAppUsageRecords() {
        appUsageRecords.clear();
    }

    /**
     * Start of the app counter range and the reference for the hour comparison; boot time when
     * there is no baseline.
     */
    private synchronized long getLastSnapshotTime() {
        if (lastSnapshot == null)
            return DateUtils.bootTimeMillis();
        else
            return lastSnapshot.getTimestamp();
    }

    /**
     * Queries from the baseline time up to now, then records the snapshot id as the provider type,
     * which may queue a check-in.
     */
    private StatsSnapshot queryAppCounters(long currentSnapshotTs) {
        StatsSource usageProvider = getUsageCounterReader();
        StatsSnapshot appDataUsageCounters = usageProvider.loadSnapshotRange(getLastSnapshotTime(), currentSnapshotTs);
        updateLastKnownProviderType(appDataUsageCounters.getSnapshotId());
        DebugLog.debug(LOG_TAG, "queryAppCounters. appDataUsageCounters: " + appDataUsageCounters);
        return appDataUsageCounters;
    }

    /**
     * Get the last known data usage provider type.
     *
     * @return provider type or -1 if undefined.
     */
    private int getProviderType() {
        if (providerType != PROVIDER_TYPE_UNDEFINED)
            return providerType;

        String attributionReason = getPersistentStore().getLatestAttributionReason();
        if (attributionReason == null)
            return PROVIDER_TYPE_UNDEFINED;

        switch (attributionReason) {
            case "PhoenixAppStatsAttribution":
                providerType = PROVIDER_TYPE_PHOENIX;
                break;
            case "PrePhoenixAppStatsAttribution":
                providerType = PROVIDER_TYPE_PREPHOENIX;
                break;
            case "NetworkStatsAttribution":
                providerType = PROVIDER_TYPE_NATIVE;
                break;
        }

        return providerType;
    }

    private void setProviderType(int newType) {
        providerType = newType;
    }

    /**
     * Updates the last known data usage provider type if it changed.
     *
     * @param snapshotProviderType
     *         provider type of the current snapshot
     */
    private void updateLastKnownProviderType(final int snapshotProviderType) {
        // On a change, the reason string queued here matches the mapping in getProviderType, so
        // the type can be rebuilt from the store after a restart. Types other than 2, 3 and 4
        // queue nothing but are still cached.
        int lastKnownProviderType = getProviderType();
        if (lastKnownProviderType == snapshotProviderType)
            return;
        DebugLog.info(LOG_TAG, DebugLog.format("<--> updateLastKnownDataUsageProviderTypeIfNecessary(lastKnown [%s], snapshot [%s]", lastKnownProviderType, snapshotProviderType));

        switch (snapshotProviderType) {
            case PROVIDER_TYPE_PREPHOENIX:
                // Pre-Phoenix provider
                getPersistentStore().queueCheckIn(getEngineContext().getMobileSubscriber(), "PrePhoenixAppStatsAttribution");
                break;
            case PROVIDER_TYPE_NATIVE:
                // Native provider.
                getPersistentStore().queueCheckIn(getEngineContext().getMobileSubscriber(), "NetworkStatsAttribution");
                break;
            case PROVIDER_TYPE_PHOENIX:
                // Phoenix provider
                getPersistentStore().queueCheckIn(getEngineContext().getMobileSubscriber(), "PhoenixAppStatsAttribution");
                break;
        }
        setProviderType(snapshotProviderType);
    }

    /**
     * Uses zero range arguments; only the snapshot type depends on the Android version.
     */
    private StatsSnapshot queryInterfaceCounters() {
        // Interface counters are queried with type 0 on Android 9+ and type 1 below.
        int snapshotType = isAndroid9OrLater() ? 0 : 1;
        StatsSource usageProvider = getUsageCounterReader();
        StatsSnapshot mobileCounters = usageProvider.loadSnapshot(snapshotType, 0, 0);
        DebugLog.debug(LOG_TAG, "queryInterfaceCounters. interfaceDataUsageCounters: " + mobileCounters);
        return mobileCounters;
    }

    /**
     * For each Mobile or Wifi interface whose previous total exceeds the current one, there are
     * three cases. Current total 0 or missing: the current value is set to the baseline's, giving
     * a zero delta. Current total within the bound: the baseline is zeroed, so all current bytes
     * count. Above the bound: the baseline is set to the current values, giving a zero delta. Only
     * the last two return true. The loop stops early if the thread is interrupted.
     */
    private boolean adjustInterfaceCountersIfResetDetected(StatsSnapshot interfaceDataUsage) {
        DebugLog.debug(LOG_TAG, "adjustInterfaceCountersIfResetDetected");

        UntrackedUsage prevSnapshot = getLastSnapshot();
        StatsSnapshot lastInterfaceDataUsageCounters = (prevSnapshot == null) ? null : prevSnapshot.getInterfaceCounters();

        long currentElapsedTimeMillis = SystemClock.elapsedRealtime();
        long lastElapsedTimeMillis = getLastElapsedTime();
        // With no earlier elapsed time the bound is unlimited, so any non-zero smaller total is
        // treated as a counter restart and counted in full.
        long theoreticalMaxTotal = lastElapsedTimeMillis == 0 ? Long.MAX_VALUE : DataUsageCollector.getTheoreticalMaxTotalBytes(currentElapsedTimeMillis, lastElapsedTimeMillis);

        boolean lastInterfaceDataUsageCountersAdjusted = false;

        if (lastInterfaceDataUsageCounters != null
                && interfaceDataUsage != null
                && lastInterfaceDataUsageCounters.getRecords() != null) {
            for (StatsRecord lastInterfaceDataUsageCounter : lastInterfaceDataUsageCounters.getRecords()) {
                if (isInterrupted())
                    break;

                String interfaceType = getUsageCounterReader().mapInterfaceType(lastInterfaceDataUsageCounter.getName());

                if (interfaceType.equals("Mobile")
                        || interfaceType.equals("Wifi")) {
                    
                    StatsRecord interfaceDataUsageCounter = interfaceDataUsage.getRecord(lastInterfaceDataUsageCounter.buildKey());

                    long lastTotal = lastInterfaceDataUsageCounter.getTotalBytes();
                    // A missing current record counts as 0 and takes the copy branch below.
                    long currTotal = interfaceDataUsageCounter == null ? 0 : interfaceDataUsageCounter.getTotalBytes();

                    if (lastTotal > currTotal) {
                        // Example: the baseline holds 5,000,000 bytes and 10 s have passed, giving
                        // a bound of 1,048,576,000. A current total of 3,000 is within the bound;
                        // 2,000,000,000 is not.
                        if (currTotal == 0) {
                            interfaceDataUsage.put(new StatsRecord(lastInterfaceDataUsageCounter));
                            DebugLog.debug(LOG_TAG, "Current total is 0 or missing. Set current usage counter to the last usage counter's values.");
                        } else if (currTotal <= theoreticalMaxTotal) {
                            lastInterfaceDataUsageCounter.setRxBytes(0);
                            lastInterfaceDataUsageCounter.setTxBytes(0);
                            lastInterfaceDataUsageCountersAdjusted = true;
                            DebugLog.debug(LOG_TAG, "Current total is less than the theoretical max total. Set last usage counters to 0.");
                        } else {
                            lastInterfaceDataUsageCounter.setRxBytes(interfaceDataUsageCounter.getRxBytes());
                            lastInterfaceDataUsageCounter.setTxBytes(interfaceDataUsageCounter.getTxBytes());
                            lastInterfaceDataUsageCountersAdjusted = true;
                            DebugLog.debug(LOG_TAG, "Current total is greater than the theoretical max total. Set last usage counter to the current usage counter's values.");
                        }
                    }

                }
            }
        }

        DebugLog.debug(LOG_TAG, "adjustInterfaceCountersIfResetDetected(). lastInterfaceDataUsageCountersAdjusted: " + lastInterfaceDataUsageCountersAdjusted);
        return lastInterfaceDataUsageCountersAdjusted;
    }

    /**
     * Runs on the app counters before computeUsageDelta, so whatever addIfNewer does to them feeds
     * the delta.
     */
    private void warnOnHigherPreviousCounters(StatsSnapshot currentSnapshotCounters) {
        // Logs every counter whose value in the previous snapshot was higher than the current one.
        UntrackedUsage prevSnapshot = getLastSnapshot();
        if (prevSnapshot == null || currentSnapshotCounters.getSnapshotId() != prevSnapshot.getProviderType())
            return;

        for (StatsRecord previousCounter : prevSnapshot.getAppCounters().getRecords()) {
            if (currentSnapshotCounters.addIfNewer(previousCounter))
                DebugLog.warn(LOG_TAG, DebugLog.format("Unexpected DataUsageCounter adjustment. Higher value in previous snapshot detected for %d: %d", previousCounter.getUid(), previousCounter.getTotalBytes()));
        }
    }

    /**
     * Requires a non-null baseline. App deltas are computed first. Interface deltas are then split
     * into tethered entries, which are added to the result, and device totals, which are only
     * summed. For providers other than native, the totals then scale the app entries and add an
     * offset entry.
     */
    private StatsSnapshot computeUsageDelta(UntrackedUsage currentSnapshot) {
        UntrackedUsage lastSnapshot = getLastSnapshot();
        StatsSnapshot currentAppCounters = currentSnapshot.getAppCounters();
        StatsSnapshot lastAppCounters = lastSnapshot.getAppCounters();
        StatsSnapshot currentInterfaceCounters = currentSnapshot.getInterfaceCounters();
        StatsSnapshot lastInterfaceCounters = lastSnapshot.getInterfaceCounters();

        // Initialize the delta container. Use the provider type of the current snapshot.
        StatsSnapshot result = new StatsSnapshot(currentAppCounters.getSnapshotId());

        // Return an empty delta if the previous snapshot has no plan config.
        if (lastSnapshot.getPlanConfig() == null)
            return result;

        // Wifi only when the baseline's plan mode type is Wifi; any other mode maps to Mobile.
        String defaultInterfaceType = lastSnapshot.getPlanConfig().getPlanModeType().equals("Wifi") ? "Wifi" : "Mobile";
        long totalAppDataUsageDeltaRx = 0L;
        long totalAppDataUsageDeltaTx = 0L;

        // Default application counters delta.
        for (StatsRecord currentCounter : currentAppCounters.getRecords()) {
            // Counters without an interface name get the default interface type.
            if (currentCounter.getName() == null) {
                // Changes the current counter object itself, so the snapshot that later becomes
                // the baseline carries this type too.
                currentCounter.setInterfaceType(defaultInterfaceType);
            }

            // Calculate the usage delta.
            StatsRecord appDataUsageCounterDelta = computeInterfaceDelta(currentCounter, lastAppCounters == null ? null : lastAppCounters.getRecord(currentCounter.buildKey()));
            // Store delta if valid. Ignore negative or 0 delta.
            if (appDataUsageCounterDelta.getRxBytes() > 0 || appDataUsageCounterDelta.getTxBytes() > 0) {
                result.addIfNewer(appDataUsageCounterDelta);
                totalAppDataUsageDeltaTx += appDataUsageCounterDelta.getTxBytes();
                totalAppDataUsageDeltaRx += appDataUsageCounterDelta.getRxBytes();
                DebugLog.debug(LOG_TAG, "appDataUsageCounterDelta: interfaceName: " + appDataUsageCounterDelta.getName() + ". interfacetype: " + appDataUsageCounterDelta.getInterfaceType() + ". Rx: " + appDataUsageCounterDelta.getRxBytes() + ". Tx: " + appDataUsageCounterDelta.getTxBytes());
            }
        }

        // Interface tethering mapping.
        long totalTetheredDataUsageDeltaRx = 0L;
        long totalTetheredDataUsageDeltaTx = 0L;
        long totalInterfaceDataUsageDeltaRx = 0L;
        long totalInterfaceDataUsageDeltaTx = 0L;
        // Without interface counters in both snapshots there are no tethered entries and no device
        // totals, so the offset step below sees zero interface totals.
        if (currentInterfaceCounters != null && lastInterfaceCounters != null) {
            // Retrieve the tethering interface names and states of the last snapshot.
            String mobileWifiInterfaceName = lastSnapshot.getWifiInterfaceName();
            String mobileSimInterfaceName = lastSnapshot.getMobileInterfaceName();
            boolean isMobileWifiConnected = lastSnapshot.isWifiConnected();
            boolean isMobileSimConnected = lastSnapshot.isMobileConnected();
            // Map the new interface delta to either tethered hotspot or device internal usage.
            for (StatsRecord interfaceDataUsageCounter : currentInterfaceCounters.getRecords()) {
                // The previous counter of the same interface is the baseline for the delta.
                StatsRecord lastInterfaceDataUsageCounter = lastInterfaceCounters.findByName(interfaceDataUsageCounter.getName());
                StatsRecord interfaceDataUsageCounterDelta = computeInterfaceDelta(interfaceDataUsageCounter, lastInterfaceDataUsageCounter);
                DebugLog.verbose(LOG_TAG, "interfaceName: " + interfaceDataUsageCounter.getName() + ". interfacetype: " + interfaceDataUsageCounter.getInterfaceType());
                DebugLog.verbose(LOG_TAG, lastInterfaceDataUsageCounter == null ? "lastInterfaceDataUsageCounter = null" : "lastInterfaceDataUsageCounter: Rx: " + lastInterfaceDataUsageCounter.getRxBytes() + ". Tx: " + lastInterfaceDataUsageCounter.getTxBytes());
                DebugLog.verbose(LOG_TAG, "interfaceDataUsageCounter: Rx: " + interfaceDataUsageCounter.getRxBytes() + ". Tx: " + interfaceDataUsageCounter.getTxBytes());
                // The interface named as the snapshot's wifi interface gets the usbTethering id,
                // and the one named as its mobile interface gets the wifiTethering id; each
                // requires the matching connected flag.
                if (isMobileWifiConnected && interfaceDataUsageCounter.getName().equals(mobileWifiInterfaceName)) {
                    interfaceDataUsageCounterDelta.setUid(ServiceIds.ServiceType.usbTethering.getId());
                } else if (isMobileSimConnected && interfaceDataUsageCounter.getName().equals(mobileSimInterfaceName)) {
                    interfaceDataUsageCounterDelta.setUid(ServiceIds.ServiceType.wifiTethering.getId());
                }

                // A uid other than -1, whether set above or carried from the interface record by
                // computeInterfaceDelta, sends the delta down the tethered path.
                if (interfaceDataUsageCounterDelta.getUid() != -1) {
                    // Reverse Tx & Rx.
                    long Tx = interfaceDataUsageCounterDelta.getRxBytes();
                    interfaceDataUsageCounterDelta.setRxBytes(interfaceDataUsageCounterDelta.getTxBytes());
                    interfaceDataUsageCounterDelta.setTxBytes(Tx);

                    // Replace interface type.
                    interfaceDataUsageCounterDelta.setInterfaceType(defaultInterfaceType);

                    DebugLog.verbose(LOG_TAG, "hasTethering. Rx: " + interfaceDataUsageCounterDelta.getRxBytes() + ". Tx: " + interfaceDataUsageCounterDelta.getTxBytes());

                    // Tethered delta counters.
                    if (interfaceDataUsageCounterDelta.getRxBytes() > 0 || interfaceDataUsageCounterDelta.getTxBytes() > 0) {
                        result.addIfNewer(interfaceDataUsageCounterDelta);
                        totalTetheredDataUsageDeltaRx += interfaceDataUsageCounterDelta.getRxBytes();
                        totalTetheredDataUsageDeltaTx += interfaceDataUsageCounterDelta.getTxBytes();
                    }
                } else {
                    // Interface (device internal) delta counters.
                    // Below Android 9 only the current interface type is counted.
                    boolean keepValue = interfaceDataUsageCounterDelta.getInterfaceType().equals(defaultInterfaceType) || isAndroid9OrLater();
                    if (keepValue && (interfaceDataUsageCounterDelta.getRxBytes() > 0 || interfaceDataUsageCounterDelta.getTxBytes() > 0)) {
                        totalInterfaceDataUsageDeltaRx += interfaceDataUsageCounterDelta.getRxBytes();
                        totalInterfaceDataUsageDeltaTx += interfaceDataUsageCounterDelta.getTxBytes();
                    }
                }
            }
        }

        // Debug logs to make understanding of other logs easier
        DebugLog.debug(LOG_TAG, "totalAppDataUsageDeltaRx: " + totalAppDataUsageDeltaRx + ". totalAppDataUsageDeltaTx:" + totalAppDataUsageDeltaTx);
        DebugLog.debug(LOG_TAG, "totalTetheredDataUsageDeltaRx: " + totalTetheredDataUsageDeltaRx + ". totalTetheredDataUsageDeltaTx:" + totalTetheredDataUsageDeltaTx);
        DebugLog.debug(LOG_TAG, "totalInterfaceDataUsageDeltaRx: " + totalInterfaceDataUsageDeltaRx + ". totalInterfaceDataUsageDeltaTx:" + totalInterfaceDataUsageDeltaTx);

        // Both sums passed on are taken before any scaling. Scaling happens in a direction only
        // when app plus tethered exceeds the interface total, and then the offset for that
        // direction is negative and is clamped to 0.
        if (getProviderType() != PROVIDER_TYPE_NATIVE) {
            if (!isAndroid9OrLater())
                result = scaleTetheredCounters(result, totalInterfaceDataUsageDeltaRx, totalInterfaceDataUsageDeltaTx, totalAppDataUsageDeltaRx + totalTetheredDataUsageDeltaRx, totalAppDataUsageDeltaTx + totalTetheredDataUsageDeltaTx, defaultInterfaceType);

            result = addTetheringOffset(result, totalInterfaceDataUsageDeltaRx, totalInterfaceDataUsageDeltaTx, totalAppDataUsageDeltaRx + totalTetheredDataUsageDeltaRx, totalAppDataUsageDeltaTx + totalTetheredDataUsageDeltaTx, defaultInterfaceType);
        }

        return result;
    }

    /**
     * Method to adjust current snapshot compared to last one.
     *
     * @param counters
     *            Delta
     * @param interfaceDeltaRx
     *            Interface Delta Rx
     * @param interfaceDeltaTx
     *            Interface Delta Tx
     * @param appPlusTetheringDeltaRx
     *            App usage delta + tethering
     * @param appPlusTetheringDeltaTx
     *            App usage delta + tethering
     * @param rxIdentifier
     *            Interface type of the counters to scale
     * @return Scaled counters
     */
    private static StatsSnapshot scaleTetheredCounters(StatsSnapshot counters, long interfaceDeltaRx, long interfaceDeltaTx, long appPlusTetheringDeltaRx, long appPlusTetheringDeltaTx, String rxIdentifier) {
        // Example: interface Rx 800 and app plus tethered Rx 1,000 give scaleRx 0.8, so a
        // counter's Rx of 500 becomes 400; the cast to long truncates. When the sum is at most the
        // interface total, the scale stays 1.
        double scaleRx = 1;
        double scaleTx = 1;

        // Calculate scale.
        if (appPlusTetheringDeltaRx > 0 && appPlusTetheringDeltaRx > interfaceDeltaRx)
            scaleRx = ((double) interfaceDeltaRx / appPlusTetheringDeltaRx);
        if (appPlusTetheringDeltaTx > 0 && appPlusTetheringDeltaTx > interfaceDeltaTx)
            scaleTx = ((double) interfaceDeltaTx / appPlusTetheringDeltaTx);

        DebugLog.debug(LOG_TAG, "scale - interfaceDelta [Rx: " + interfaceDeltaRx + ", Tx: " + interfaceDeltaTx + "]");
        DebugLog.debug(LOG_TAG, "scale - appPlusTetheringDelta [Rx: " + appPlusTetheringDeltaRx + ", Tx: " + appPlusTetheringDeltaTx + "]");
        DebugLog.debug(LOG_TAG, "scale - scaleRx: " + scaleRx + ", scaleTx: " + scaleTx);

        // Scale the counters of the given interface type.
        if (scaleRx < 1 || scaleTx < 1)
            for (StatsRecord counter : counters.getRecords())
                if (counter.getInterfaceType().equals(rxIdentifier)) {
                    counter.setRxBytes((long) (counter.getRxBytes() * scaleRx));
                    counter.setTxBytes((long) (counter.getTxBytes() * scaleTx));
                }

        return counters;
    }

    /**
     * Method to add tethering offset to current snapshot compared to last one.
     *
     * @param counters
     *            Delta
     * @param interfaceDeltaRx
     *            Interface Delta Rx
     * @param interfaceDeltaTx
     *            Interface Delta Tx
     * @param appPlusTetheringDeltaRx
     *            App usage delta + tethering
     * @param appPlusTetheringDeltaTx
     *            App usage delta + tethering
     * @param rxIdentifier
     *            Interface type of the offset counter below Android 9
     * @return Adjusted result
     */
    private static StatsSnapshot addTetheringOffset(StatsSnapshot counters, long interfaceDeltaRx, long interfaceDeltaTx, long appPlusTetheringDeltaRx, long appPlusTetheringDeltaTx, String rxIdentifier) {
        // Example: interface Rx 1,500 and app plus tethered Rx 1,000 give an Rx offset of 500,
        // recorded under the osServices uid. Negative parts are stored as 0, and no entry is added
        // unless one direction is positive.
        long offsetDeltaRx = interfaceDeltaRx - appPlusTetheringDeltaRx;
        long offsetDeltaTx = interfaceDeltaTx - appPlusTetheringDeltaTx;

        // The offset record carries the current day number only for native snapshots, and 0 for
        // others.
        int day = counters.getSnapshotId() == PROVIDER_TYPE_NATIVE ? DateUtils.currentDayNumber() : 0;

        // Make adjustments.
        DebugLog.debug(LOG_TAG, "rxOffset: " + offsetDeltaRx + ". txOffset:" + offsetDeltaTx);
        if (offsetDeltaRx > 0 || offsetDeltaTx > 0) {
            StatsRecord offsetCounters = new StatsRecord(day);
            // Android 9+ - Set default to StatsRecord.OTHER_INTERFACE.
            if (isAndroid9OrLater())
                offsetCounters.setInterfaceType(StatsRecord.OTHER_INTERFACE);
            else
                offsetCounters.setInterfaceType(rxIdentifier);

            offsetCounters.setUid(ServiceIds.ServiceType.osServices.getId());
            offsetCounters.setTxBytes(offsetDeltaTx > 0 ? offsetDeltaTx : 0);
            offsetCounters.setRxBytes(offsetDeltaRx > 0 ? offsetDeltaRx : 0);
            counters.addIfNewer(offsetCounters);
        }

        return counters;
    }

    /**
     * Subtract baseline counter value from a current value and creates a
     * delta counter object.
     *
     * @param current
     *            Current value.
     * @param last
     *            Baseline value.
     * @return Delta counter.
     *
     */
    private static StatsRecord computeInterfaceDelta(StatsRecord current, StatsRecord last) {
        // Name, app type, uid and interface type are copied from the current record. The Rx value
        // set from the offset is replaced in both branches below.
        StatsRecord values = new StatsRecord(current.getDaysSinceEpoch());
        values.setName(current.getName());
        values.setAppType(current.getAppType());
        values.setRxBytes(current.getRxOffset());
        values.setUid(current.getUid());
        values.setInterfaceType(current.getInterfaceType());

        // Example: current Rx 1,000 against a baseline of 1,200 gives 0 plus a warning; with no
        // baseline the full 1,000 is the delta.
        if (last == null) {
            // Initial
            values.setRxBytes(current.getRxBytes());
            values.setTxBytes(current.getTxBytes());
        } else {
            long deltaRx = current.getRxBytes() - last.getRxBytes();
            long deltaTx = current.getTxBytes() - last.getTxBytes();
            // The diff must not be negative, so it is clamped to zero.
            values.setRxBytes(deltaRx > 0 ? deltaRx : 0);
            values.setTxBytes(deltaTx > 0 ? deltaTx : 0);
            if (deltaRx < 0)
                DebugLog.warn(LOG_TAG, "Calculated delta rx is lower than 0 bytes! Reset it to 0. ");
            if (deltaTx < 0)
                DebugLog.warn(LOG_TAG, "Calculated delta tx is lower than 0 bytes! Reset it to 0. ");
        }
        return values;
    }

    /**
     * With no plan config or an empty delta, nothing is reported: the baseline moves only on a
     * commit, otherwise traffic keeps adding up against the old baseline. Otherwise each delta is
     * added to the open row for its key and inserted or updated in the store, then the latest
     * snapshot becomes the baseline.
     */
    private void performUsageUpdate(UntrackedUsage latestSnapshot, boolean save) {
        DebugLog.debug(LOG_TAG, "--> performUsageUpdate()");
        UntrackedUsage lastSnapshot = getLastSnapshot();
        // There are two applicable counters: appDataUsageCounters and interfaceDataUsageCounters
        // appDataUsageCounters: data usage delta in last app counters and new app counters.
        // interfaceDataUsageCounters: data usage delta in last interface counters and new interface counters.
        warnOnHigherPreviousCounters(latestSnapshot.getAppCounters());
        // Handle app & tethered counter delta.
        StatsSnapshot usageDelta = computeUsageDelta(latestSnapshot);
        // Is there any data usage to report?
        if (lastSnapshot.getPlanConfig() == null || usageDelta.getRecords().size() == 0) {
            if (save) {
                if (lastSnapshot.getPlanConfig() == null)
                    DebugLog.warn(LOG_TAG, "<-- performUsageUpdate(" + "No PlanConfig detected.. ignoring usages)");

                commitSnapshot(latestSnapshot);
            }
            return;
        }

        // Must run before the backfill period is read below, because it stores the day count on
        // the baseline.
        Date eventTs = computeSnapshotDate(latestSnapshot);

        // Retrieve a database instance and insert new data.
        DataStore ps = getPersistentStore();

        // Calculate any early backfill applicable values.
        int lastBackfillPeriod = lastSnapshot.getBackfillPeriod() - 2;
        boolean isBackFillEnabled = lastBackfillPeriod >= 0;

        // Save the usage deltas.
        for (StatsRecord newDeltaCounter : usageDelta.getRecords()) {
            long rx1 = newDeltaCounter.getRxBytes();
            long rx2 = newDeltaCounter.getTxBytes();

            // Ignore any 0 value.
            if (rx1 + rx2 <= 0)
                continue;

            PlanConfig adjustedPlanConfig = null;

            // Resolve the plan config based on the interface type.
            if (newDeltaCounter.getInterfaceType() != null) {
                switch (newDeltaCounter.getInterfaceType()) {
                    case "Wifi":
                    case "Mobile":
                        adjustedPlanConfig = resolvePlanConfigByType(newDeltaCounter.getInterfaceType());
                        // Fall back to the plan config of the last snapshot.
                        if (adjustedPlanConfig == null)
                            adjustedPlanConfig = lastSnapshot.getPlanConfig();
                        break;
                    // The continue inside the switch skips the whole record, not just the switch.
                    default:
                        DebugLog.debug(LOG_TAG, "Unused InterfaceType: " + newDeltaCounter.getInterfaceType());
                        continue;
                }
            }

            // Resolve the app version.
            int uid = newDeltaCounter.getUid();
            AppVersion appVersion = getAppVersion(uid);

            // Null only when getAppVersion's fallback id has no record either.
            if (appVersion == null) {
                DebugLog.debug(LOG_TAG, LocaleFormat.format("No app version record found for uid %d", uid));
                continue;
            }

            // Create a composite key for the usage entity.
            long flags = getAppUsageFlags(newDeltaCounter.getAppType(), isBackFillEnabled);
            String flagKey = formatCounterKey(newDeltaCounter.buildKey(), flags);

            Usage usage = appUsageRecords.get(flagKey);

            DebugLog.debug(LOG_TAG, "uid: " + uid + ". key: " + newDeltaCounter.buildKey());
            // Initialize a usage object if necessary.
            if (usage == null) {
                usage = new Usage();
                usage.setUsageCategory(UsageCategory.Data);
                usage.setFlags(flags);
                appUsageRecords.put(flagKey, usage);
            }

            // Add Rx and Tx usages.
            usage.addIngressUsage(rx1);
            usage.addEgressUsage(rx2);

            // Update the rest of values.
            usage.setMobileNetwork(lastSnapshot.getMobileNetwork());
            usage.setScreenSession(lastSnapshot.getScreenSession());
            usage.setWifiNetwork(lastSnapshot.getWifiNetwork());
            usage.setTimestamp(eventTs);
            usage.setPlanConfig(adjustedPlanConfig);
            usage.setTimeZoneOffset(lastSnapshot.getTimeZoneOffset());
            usage.setRadioAccessTechnology(lastSnapshot.getRadioAccessTechnology());
            usage.setAppVersion(appVersion);

            if (isBackFillEnabled)
                usage.setBackfillPeriod(lastBackfillPeriod);

            // An id of 0 marks a usage row that has not been stored yet. Every later delta for the
            // same key updates the stored row.
            if (usage.getId() == 0) {
                ps.insertUsage(usage);
                DebugLog.debug(LOG_TAG, DebugLog.format("Created a new record. Usage(app: %s, tx: %d, rx: %d, at: %s)", usage.getAppVersion().getApp().getDisplayName(), usage.getEgressUsage(), usage.getIngressUsage(), usage.getTimestamp()));
            } else {
                ps.updateUsage(usage);
                DebugLog.debug(LOG_TAG, DebugLog.format("Found an existing record. Usage(app: %s, tx: %d, rx: %d, at: %s)", usage.getAppVersion().getApp().getDisplayName(), usage.getEgressUsage(), usage.getIngressUsage(), usage.getTimestamp()));
            }
        }

        // Save current snapshot's elapsed time.
        setLastElapsedTime(SystemClock.elapsedRealtime());

        // Native snapshots drop app records from earlier days before they become the baseline.
        if (latestSnapshot.getProviderType() == PROVIDER_TYPE_NATIVE)
            pruneOldRecords(latestSnapshot);

        if (save)
            // A commit also clears the usage records map.
            commitSnapshot(latestSnapshot);
        else
            setLastSnapshot(latestSnapshot);

        DebugLog.debug(LOG_TAG, "<-- performUsageUpdate()");
    }

    /**
     * Days are whole UTC days since the epoch (timestamp divided by 86,400,000). A record whose
     * day number is below the snapshot's is removed from the snapshot in place.
     */
    private static void pruneOldRecords(UntrackedUsage snapshot) {
        StatsSnapshot appCounters = snapshot.getAppCounters();
        long currentDay = snapshot.getTimestamp() / (1000 * 60 * 60 * 24);

        Iterator<StatsRecord> iterator = appCounters.getRecords().iterator();
        while (iterator.hasNext()) {
            StatsRecord counter = iterator.next();
            if (counter.getDaysSinceEpoch() < currentDay)
                iterator.remove();
        }
    }

    /**
     * The uid's own record is tried first, then the record for the matching tethering service id,
     * and otherwise the osServices id.
     */
    private AppVersion getAppVersion(int uid) {
        AppVersionProvider repo = getAppVersionRepository();
        AppVersion result = repo.findAppVersionById(uid);
        if (result == null) {
            if (ServiceIds.isUsbTethering(uid))
                result = repo.findAppVersionById(ServiceIds.ServiceType.usbTethering.getId());
            else if (ServiceIds.isWifiTethering(uid))
                result = repo.findAppVersionById(ServiceIds.ServiceType.wifiTethering.getId());
            else if (ServiceIds.isAnyTethering(uid))
                result = repo.findAppVersionById(ServiceIds.ServiceType.anyTethering.getId());
            else
                result = repo.findAppVersionById(ServiceIds.ServiceType.osServices.getId());
        }
        return result;
    }

    /**
     * A null result leaves no baseline, which forces the initial path on the next update.
     */
    private void loadLastSnapshot() {
        UntrackedUsage snapshot = getSnapshotStore().readSnapshot(getPersistentStore());
        setLastSnapshot(snapshot);
    }

    /**
     * The row map is cleared after the write, so later deltas start new rows.
     */
    private void commitSnapshot(UntrackedUsage value) {
        setLastSnapshot(value);
        getSnapshotStore().writeSnapshot(value);
        clearAppUsageRecords();
    }

    private synchronized long getLastElapsedTime() {
        return lastElapsedTime;
    }

    private synchronized void setLastElapsedTime(long value) {
        lastElapsedTime = value;
    }

    /**
     * Joins the counter key and decimal flags with a pipe; flags 132 give "key|132".
     */
    private static String formatCounterKey(String key, long flags) {
        return LocaleFormat.format("%s|%d", key, flags);
    }

    /**
     * When roaming, Wifi uses ("Wifi", true) and Mobile uses ("Roaming", true). Any other type
     * gives null, and the caller then falls back to the baseline's plan config.
     */
    private PlanConfig resolvePlanConfigByType(String interfaceType) {
        CollectorStore networkState = (CollectorStore) getComponent(COMPONENT_NETWORK_STATE);
        switch (interfaceType) {
            case "Wifi":
                return (networkState.isRoaming()) ? getEngineContext().getPlanConfig("Wifi", true)
                    : getEngineContext().getPlanConfig("Wifi", false);
            case "Mobile":
                return (networkState.isRoaming()) ? getEngineContext().getPlanConfig("Roaming", true)
                    : getEngineContext().getPlanConfig("Mobile", false);
        }
        return null;
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    /**
     * App counters are queried before interface counters, and that query may update the provider
     * type. A connected flag needs both the state flag and a non-empty interface name. The
     * snapshot is only built here, not stored.
     */
    private UntrackedUsage generateUsageSnapshot() {
        DebugLog.debug(LOG_TAG, "generateUsageSnapshot");

        long currentTimestamp = now();
        CollectorStore networkState = (CollectorStore) getComponent(COMPONENT_NETWORK_STATE);
        ScreenStateProvider screenState = (ScreenStateProvider) getComponent(COMPONENT_SCREEN_STATE);

        String mobileWifiInterfaceName = networkState.getUserId();
        String mobileSimInterfaceName = networkState.getApiKey();
        boolean isMobileWifiConnected = networkState.isConnected() && mobileWifiInterfaceName != null && !mobileWifiInterfaceName.isEmpty();
        boolean isMobileSimConnected = networkState.isSyncing() && mobileSimInterfaceName != null && !mobileSimInterfaceName.isEmpty();

        UntrackedUsage snapshot = new UntrackedUsage();
        snapshot.setAppCounters(queryAppCounters(currentTimestamp));
        snapshot.setInterfaceCounters(queryInterfaceCounters());
        snapshot.setMobileNetwork(networkState.getPrimaryStore());
        snapshot.setRadioAccessTechnology(networkState.getProviderStateRecord());
        snapshot.setTimestamp(currentTimestamp);
        snapshot.setWifiNetwork(networkState.getConfig());
        snapshot.setTimeZoneOffset(DateUtils.currentUtcOffsetSeconds());
        snapshot.setScreenSession(screenState.getCurrentRecord());
        snapshot.setPaused(networkState.isRoaming());
        snapshot.setSettings(networkState.getMobileSubscriber());
        snapshot.setWifiConnected(isMobileWifiConnected);
        snapshot.setMobileConnected(isMobileSimConnected);
        snapshot.setWifiInterfaceName(mobileWifiInterfaceName);
        snapshot.setMobileInterfaceName(mobileSimInterfaceName);
        snapshot.setPlanConfig(resolvePlanConfig(networkState));

        DebugLog.debug(LOG_TAG, "snapshot.PlanConfig: " + snapshot.getPlanConfig());

        return snapshot;
    }

    /**
     * isTracking is checked before isUploading, so it wins when both are true; when neither is
     * true the result is null and a warning is logged.
     */
    private PlanConfig resolvePlanConfig(CollectorStore networkState) {
        PlanConfig mobilePlanConfig;
        if (networkState.isTracking()) {
            if (networkState.isRoaming())
                mobilePlanConfig = getEngineContext().getPlanConfig("Wifi", true);
            else
                mobilePlanConfig = getEngineContext().getPlanConfig("Wifi", false);
        } else if (networkState.isUploading()) {
            if (networkState.isRoaming())
                mobilePlanConfig = getEngineContext().getPlanConfig("Roaming", true);
            else
                mobilePlanConfig = getEngineContext().getPlanConfig("Mobile", false);
        } else
            mobilePlanConfig = null;
        if (mobilePlanConfig == null)
            DebugLog.warn(LOG_TAG, "planConfig == null. getIsWifiConnected: " + networkState.isTracking() + ". getIsMobileConnected: " + networkState.isUploading());

        return mobilePlanConfig;
    }

    private void notifyHourRollover() {
        // Callbacks run while the listeners lock is held.
        synchronized (listeners) {
            for (Tag x : listeners) {
                x.onHourRollover();
            }
        }
    }

    private void notifyRegularUpdate() {
        synchronized (listeners) {
            for (Tag x : listeners) {
                x.onRegularUpdate();
            }
        }
    }

    /**
     * True when any baseline interface record is missing from the current counters or has a higher
     * Rx or Tx. With no baseline or no baseline interface counters, the result is false.
     */
    private boolean hasCounterRegression(StatsSnapshot interfaceDataUsage) {
        UntrackedUsage lastSnapshot = getLastSnapshot();
        if (lastSnapshot == null)
            return false;

        StatsSnapshot lastPersistedSnapshotInterfaceDataUsageCounters = lastSnapshot.getInterfaceCounters();
        if (lastPersistedSnapshotInterfaceDataUsageCounters == null)
            return false;
        for (StatsRecord baseline : lastPersistedSnapshotInterfaceDataUsageCounters.getRecords()) {
            StatsRecord current = interfaceDataUsage.getRecord(baseline.buildKey());
            if (current == null || (current.getRxBytes() < baseline.getRxBytes() || current.getTxBytes() < baseline.getTxBytes()))
                return true;
        }

        return false;
    }

    /**
     * Valid needs both counter sets in the baseline, the same provider type, and a health-check
     * time not later than now. A regression is tolerated only after a reboot. Example: a health
     * check before boot time means a restart, so reset counters are accepted.
     */
    private boolean isStoredSnapshotValid(boolean hasCounterRegression, UntrackedUsage latestSnapshot) {
        UntrackedUsage lastSnapshot = getLastSnapshot();
        long currentTimestamp = latestSnapshot.getTimestamp();
        long lastHealthCheckTime = getLastHealthCheckTime();
        boolean deviceRestarted = lastHealthCheckTime < DateUtils.bootTimeMillis();
        boolean snapshotExpired = lastHealthCheckTime > currentTimestamp;
        boolean isInterfaceCountersAvailable = (lastSnapshot != null && lastSnapshot.getInterfaceCounters() != null);
        boolean isAppCountersAvailable = isInterfaceCountersAvailable && lastSnapshot.getAppCounters() != null;
        boolean handleSnapshot = isAppCountersAvailable && lastSnapshot.getProviderType() == latestSnapshot.getProviderType() && !snapshotExpired && (!hasCounterRegression || deviceRestarted);
        return handleSnapshot;
    }

    /**
     * A valid stored snapshot is patched and used as the baseline for a committing update;
     * otherwise the latest snapshot is committed as the baseline with nothing reported.
     */
    private void performInitialUsageUpdate(UntrackedUsage latestSnapshot) {
        DebugLog.debug(LOG_TAG, "--> performInitialUsageUpdate()");
        boolean hasCounterRegression = hasCounterRegression(latestSnapshot.getInterfaceCounters());
        if (isStoredSnapshotValid(hasCounterRegression, latestSnapshot)) {
            DebugLog.debug(LOG_TAG, "--- performInitialUsageUpdate(" + "Valid stored snapshot found)");
            CollectorStore networkState = (CollectorStore) getComponent(COMPONENT_NETWORK_STATE);
            PlanConfig planConfig = resolvePlanConfig(networkState);
            // Returns with the loaded baseline unchanged, and the caller still marks the initial
            // update done, so later updates diff against it.
            if (planConfig == null && getEngineContext().isActive()) {
                DebugLog.debug(LOG_TAG, "<-- performInitialUsageUpdate(" + "No current PlanConfig - ignoring this snapshot)");
                return;
            }

            UntrackedUsage lastSnapshot = getLastSnapshot();
            if (hasCounterRegression) {
                DebugLog.debug(LOG_TAG, "--- performInitialUsageUpdate(" + "InterfaceCounters reset detected)");
                // Reset the app counters unless the native provider is used.
                if (lastSnapshot.getProviderType() != PROVIDER_TYPE_NATIVE) {
                    // Emptying the app counters and moving the timestamp to boot time counts all
                    // app traffic since boot. Native baselines keep their counters.
                    lastSnapshot.setAppCounters(new StatsSnapshot(lastSnapshot.getProviderType()));
                    lastSnapshot.setTimestamp(DateUtils.bootTimeMillis());
                }

                // Reset the interface counters.
                int adjustedTransitionType = isAndroid9OrLater() ? 0 : 1;
                // An empty interface baseline makes all current interface traffic count as delta.
                lastSnapshot.setInterfaceCounters(new StatsSnapshot(adjustedTransitionType));
            }

            // Update snapshot baselines.
            lastSnapshot.setPlanConfig(planConfig);
            lastSnapshot.setRadioAccessTechnology(RadioAccessTechnology.UNKNOWN);

            // Use the latest available snapshot.
            performUsageUpdate(latestSnapshot, true);
        } else {
            commitSnapshot(latestSnapshot);
        }
        DebugLog.debug(LOG_TAG, "<--- performInitialUsageUpdate()");
    }

    /**
     * A day count of 1 uses the current time. A count of 2 uses DateUtils.closerTo over both times
     * and the start of the current day. Any other count takes one second before the start of the
     * current day, then that day's start. Example: at 10:20 on day D with a count of 4, this gives
     * 00:00 of day D-1. Every result is cut to the start of its hour.
     */
    private Date computeSnapshotDate(UntrackedUsage currentSnapshot) {
        UntrackedUsage lastSnapshot = getLastSnapshot();
        Date eventTs = DateUtils.startOfDay(currentSnapshot.getTimestampDate());
        int dayCount = DateUtils.inclusiveDayCount(currentSnapshot.getTimestampDate(), lastSnapshot.getTimestampDate(), TimeZone.getDefault());
        switch (dayCount) {
            case 1:
                eventTs = currentSnapshot.getTimestampDate();
                break;
            case 2:
                eventTs = DateUtils.closerTo(currentSnapshot.getTimestampDate(), lastSnapshot.getTimestampDate(), eventTs);
                break;
            default:
                eventTs = DateUtils.startOfDay(new Date(eventTs.getTime() - 1000));
        }
        // The day count is stored as the last snapshot's backfill period; from two days on,
        // performUsageUpdate marks the usage events as backfill.
        lastSnapshot.setBackfillPeriod(dayCount);
        return DateUtils.startOfHour(eventTs);
    }

    /**
     * Looked up once and cached until the next stop discards the instance.
     */
    private AppVersionProvider getAppVersionRepository() {
        if (appVersionRepository == null)
            appVersionRepository = (AppVersionProvider) getComponent(COMPONENT_APP_VERSIONS);
        return appVersionRepository;
    }

    /**
     * collectUsage is the function that handles an initial data usage counter processing.
     */
    private void collectUsage() {
        DebugLog.info(LOG_TAG, "--> collectUsage()");
        long ts = System.currentTimeMillis();

        // Load the last snapshot and treat the request as a commit.
        loadLastSnapshot();

        performUsageUpdateIfNecessary(true);

        // Store the engine start time.
        storeEngineStartTime();

        // Schedule timers and register listeners if the engine is not ready yet.
        if (!getEngineContext().isActive()) {
            startTimers();
            registerListeners();
        }

        // Update the engine state.
        getEngineContext().setState((byte) 4);

        ts = System.currentTimeMillis() - ts;
        DebugLog.info(LOG_TAG, DebugLog.format("<-- collectUsage(%d ms)", ts));
    }

    private void storeEngineStartTime() {
        // Stores the engine context's elapsed time as text.
        getPersistentStore().updateSetting("engine_start_time", String.valueOf(getEngineContext().getElapsedTime()));
    }

    private void storeHealthCheckTime() {
        DataStore dataStore = getPersistentStore();
        // Skipped when no store is available.
        if (dataStore != null)
            dataStore.updateSetting("engine_health_check_time", String.valueOf(System.currentTimeMillis()));
    }

    private long getLastHealthCheckTime() {
        // Read by isStoredSnapshotValid to detect a reboot or a clock moved back.
        return getPersistentStore().getLong("engine_health_check_time");
    }

    private static boolean isAndroid9OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * Writes the in-memory baseline without clearing the row map, unlike commitSnapshot.
     */
    public final void saveLastSnapshot() {
        getSnapshotStore().writeSnapshot(getLastSnapshot());
    }

    public final void persistUsageRecords() {
        UsageSnapshotStore usageSnapshotStore = getSnapshotStore();
        DataStore ps = getPersistentStore();
        usageSnapshotStore.readSnapshot(ps);
    }

    /**
     * Built lazily on the engine context and reset to null by start.
     */
    private StatsSource getUsageCounterReader() {
        if (usageCounterReader == null)
            usageCounterReader = new AndroidDataUsageProvider(getEngineContext());
        return usageCounterReader;
    }

    private UsageSnapshotStore getSnapshotStore() {
        if (usageSnapshotStore == null)
            usageSnapshotStore = new UsageSnapshotStore(this);
        return usageSnapshotStore;
    }

    /**
     * App type 1 sets bit 4 and backfill sets bit 128; both together give 132.
     */
    private static long getAppUsageFlags(int appType, boolean isEarlyBackfillEnabled) {
        long flags = 0L;
        flags |= appType == 1 ? 4L : 0L;
        flags |= isEarlyBackfillEnabled ? 128L : 0L;
        return flags;
    }
}
