/*
 * Collects per-app mobile and Wi-Fi data usage by comparing successive counter snapshots and
 * storing the positive differences as Usage rows. A message from execute starts the first
 * collection on the engine handler thread. That collection loads the persisted baseline snapshot,
 * records once, then starts a periodic timer and registers monitor listeners. Each later timer
 * tick or monitor event posts a message that onMessage turns into an update. An update builds a
 * new snapshot, repairs counters that went backwards, computes deltas against the stored snapshot,
 * scales and offsets them against interface totals, and either persists the new snapshot as the
 * baseline or keeps it in memory only.
 */
package com.velnovel.android.mdm.service.engine.datausage;

import android.os.Build;
import android.os.Message;
import android.os.SystemClock;

import com.velnovel.android.mdm.common.sdk.SuperApps;
import com.velnovel.android.mdm.common.sdk.entities.AppPermission;
import com.velnovel.android.mdm.common.sdk.entities.AppVersion;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.RatEnum;
import com.velnovel.android.mdm.common.sdk.entities.Usage;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.common.util.AppPermissionUtil;
import com.velnovel.android.mdm.common.util.DateUtils;
import com.velnovel.android.mdm.common.util.Logger;
import com.velnovel.android.mdm.service.engine.datausage2.ListeningEngine;
import com.velnovel.android.mdm.service.engine.common.exception.ImportException;
import com.velnovel.android.mdm.service.engine.common.types.MonitorType;
import com.velnovel.android.mdm.service.engine.common.types.ToggleState;
import com.velnovel.android.mdm.service.engine.common.interfaces.EngineContext;
import com.velnovel.android.mdm.service.engine.common.interfaces.TimingPolicy;
import com.velnovel.android.mdm.service.engine.common.interfaces.dao.AlertRuleStore;
import com.velnovel.android.mdm.service.engine.common.debug.ZeroRatedCache;
import com.velnovel.android.mdm.service.engine.common.event.ObserverListener;
import com.velnovel.android.mdm.service.engine.manager.timer.TimerManager;
import com.velnovel.android.mdm.service.engine.manager.timer.TimerTask;
import com.velnovel.android.mdm.service.engine.monitor.listener.InstalledPackageMonitor;
import com.velnovel.android.mdm.service.engine.monitor.location.LocationMonitorListener;
import com.velnovel.android.mdm.service.engine.monitor.location.LocationMonitor;
import com.velnovel.android.mdm.service.engine.monitor.networkContext.NetworkContextListener;
import com.velnovel.android.mdm.service.engine.monitor.networkContext.NetworkContextMonitor;
import com.velnovel.android.mdm.service.engine.monitor.screenState.ScreenStateListener;
import com.velnovel.android.mdm.service.engine.monitor.screenState.ScreenStateMonitor;
import com.velnovel.android.mdm.service.engine.monitor.time.SystemTimeListener;
import com.velnovel.android.mdm.service.engine.monitor.time.SystemTimeMonitor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
*
* {@link DataUsageCollector} records per-app data usage. Usage is collected
* periodically and when one of the following monitors reports a change:<br>
* <br>
* <li>Mobile, Wifi and tethering state changes - The {@link NetworkContextMonitor} triggers updates on these events<br>
* <li>Location changes - The {@link LocationMonitor} triggers updates on this event<br>
* <li>System time changes - The {@link SystemTimeMonitor} triggers updates on this event<br>
* <li>Screen state changes - The {@link ScreenStateMonitor} changes the collection interval<br>
*
*/
public class DataUsageCollector extends ListeningEngine
{
    /** Tag to identify the component if needed */
    private static final String TAG = "DataUsageCollector";
    /**
     * Singleton reference, guarded by the class lock; perform clears it so the next getInstance
     * builds a fresh collector.
     */
    private static DataUsageCollector instance;
    /**
     * Periodic timer from scheduleTimer; it is replaced whenever the screen power state changes
     * and is stopped in perform.
     */
    private TimingPolicy scheduledTask;
    /**
     * Timer task that posts message 1 to the engine handler; it is created in startTimer and
     * reused whenever updateCollectionTimer reschedules.
     */
    private TimerTask scheduler;
    /**
     * Screen state that the current timer interval was chosen for; updateCollectionTimer and the
     * screen listener compare against it to skip redundant reschedules.
     */
    private ToggleState lastPowerState;
    /**
     * Usage objects keyed by buildUsageKey. Repeated recordings between two baseline saves add to
     * the same Usage and therefore update the same stored row. Clearing the map makes the next
     * recording create new rows.
     */
    private Map<String,Usage> usageMap;
    private UntrackedUsageStore usageStore;
    private StatsSource counterQuery;
    /**
     * Baseline snapshot that every delta is measured against; access goes through the synchronized
     * getSnapshot and setSnapshot.
     */
    private UntrackedUsageSnapshot snapshot = new UntrackedUsageSnapshot();
    /**
     * SystemClock.elapsedRealtime of the last recording that had deltas; 0 means none yet, and
     * adjustCounters then applies no theoretical maximum.
     */
    private long lastUpdateTime;
    /**
     * False until the first update has run handleStaleSnapshot; execute resets it so a restart
     * revalidates the stored baseline.
     */
    private boolean initialized;
    /**
     * Cached provider type; -1 means unknown, and getLastProviderType then rereads the persisted
     * value.
     */
    private int lastProviderType = -1;
    private InstalledPackageMonitor installedPackageMonitor;

    /**
     * Bytes recorded since the last significant-usage notification, one slot per PlanModeTypeEnum
     * ordinal.
     */
    private final long[] significantDeltas = new long[PlanModeTypeEnum.values().length];

    private DataUsageCollector()
    {
        //initialise variables here
        usageMap = new HashMap<>();
    }

    /**
     * Lazy singleton creation; the method is synchronized so concurrent callers share one
     * instance.
     */
    public static synchronized DataUsageCollector getInstance()
    {
        if (null == instance)
        {
            instance = new DataUsageCollector();
        }
        return instance;
    }
    
    /**
     * Lists the names of all interface records from a type-1 snapshot loaded with a fresh
     * DataUsageProvider. Unlike queryInterfaceCounters, it uses type 1 whatever the API level.
     */
    public static List<String> getInterfaceNames(EngineContext context) {

        List<String> interfaceNames = new ArrayList<>();

        DataUsageProvider dataUsageProvider = new DataUsageProvider(context);
        StatsSnapshot interfaceDataUsageCounters = dataUsageProvider.loadSnapshot(1, 0, 0);

        for (StatsRecord statsRecord : interfaceDataUsageCounters.getRecords()) {
            interfaceNames.add(statsRecord.getName());
        }
        return interfaceNames;

    }

    /**
     * Engine start. Cached state is reset so that counters, stored snapshot and usage rows are
     * rebuilt against the new context.
     */
    @Override
    public final synchronized void execute(EngineContext context) throws ImportException
    {
        super.execute(context);

        //  Reset the cached state so that it is rebuilt on start
        counterQuery = null;
        usageMap = new HashMap<>();
        // Seeding lastPowerState with the current screen state means updateCollectionTimer
        // reschedules only after the state really changes; startTimer sets the initial interval.
        lastPowerState = ((ScreenStateMonitor) getComponent(MonitorType.ScreenStateMonitor)).getScreenState();
        usageStore = null;
        initialized = false;

        // The actual collection runs later on the handler thread through message 9
        // (performCollection), not inside this synchronized call.
        postEmptyMessage(9);
    }

    /**
     * Engine stop. Only a running collector removes its listeners, records a final health-check
     * time and stops its timer. The singleton is cleared afterwards under the class lock,
     * separately from the instance lock.
     */
    @Override
    public final void perform()
    {
        synchronized (this)
        {
            if (isRunning())
            {
                unregisterListeners();
                saveHealthCheckTime();
                TimerManager.stopTimer(scheduledTask);
                scheduledTask = null;
                scheduler = null;
            }
        }
        super.perform();
        synchronized (DataUsageCollector.class)
        {
            instance = null;
        }
    }


    /**
     * Dispatches handler messages posted by execute, the timer and the listeners, so all
     * collection work runs on the handler thread. Codes: 9 first collection, 1 timer tick, 2
     * screen change, 3 to 6 network or location events that force a recording, and 7 or 8 time
     * changes.
     */
    @Override
    protected final void onMessage(Message msg)
    {
        super.onMessage(msg);
        switch (msg.what)
        {
            case 9: // collect usage
                performCollection();
                break;
            case 1: // periodic timer
                performUpdate();
                break;
            case 2: // screen state changed
                updateCollectionTimer();
                break;

            case 3: // mobile state
            case 4: // location
            case 5: // wifi state
            case 6: // tethering state
                performForcedUpdate();
                break;

            case 7: // system time changed
            case 8:
                handleStateChange();
                break;

            default:
                Logger.logFault(TAG, "We shouldn't be here! Unexpected message: " + msg.what);
                break;
        }
    }

    /**
     * Handler for the periodic collection timer.
     */
    private void performUpdate()
    {
        // A timer tick records only if something justifies it; listeners then receive onStop, and
        // the health-check time is refreshed for shouldRecalculate.
        performUsageUpdateIfNecessary(false);
        notifyUsageReset();
        saveHealthCheckTime();
    }

    /**
     * Network and location events always record, so usage before the change is attributed to the
     * plan and network context of the previous snapshot.
     */
    private void performForcedUpdate() {
        performUsageUpdateIfNecessary(true);
    }

    /**
     * Compares the hour start of the new snapshot with that of the stored snapshot, or with boot
     * time when none is stored; a different hour forces a recording.
     */
    private boolean isDifferentHour(UntrackedUsageSnapshot snapshot) {
        Date snapshotDate = DateUtils.getHourStart(snapshot.getTimestampDate());
        Date snapshotOldDate = DateUtils.getHourStart(new Date(getSnapshotTime()));
        return snapshotDate.getTime() != snapshotOldDate.getTime();
    }

    /**
     * Central update step. On the first run, or when the counter provider changed, the stored
     * baseline is revalidated by handleStaleSnapshot. Otherwise backwards-moving counters are
     * repaired, and a recording with baseline save (isPrune true) happens when forced, adjusted or
     * in a new hour. Without any of these, usage is still recorded in memory only (isPrune false),
     * but only when a plan config is available.
     */
    private void performUsageUpdateIfNecessary(boolean isForced) {
        long start = System.currentTimeMillis();

        // True means no plan config exists for the current network; a monitor update has already
        // been requested.
        boolean hasError = ensureNetworkContext();

        // Built before any comparison, because queryAppCounters reads counters over the range from
        // the stored snapshot's time to now.
        final UntrackedUsageSnapshot snapshot = buildSnapshot();

        boolean shouldRecord;

        if (!initialized || isProviderChanged(snapshot)) {
            handleStaleSnapshot(snapshot);
            initialized = true;
        } else {
            boolean isAdjusted = adjustCounters(snapshot.getUsageCounters());
            boolean isNewHour = isDifferentHour(snapshot);
            if ((isForced || isAdjusted || isNewHour)) {
                shouldRecord = true;
            } else {
                shouldRecord = false;
            }

            // With a missing plan config and no other reason, nothing is recorded and the stored
            // snapshot stays, so the deltas carry into the next successful update.
            if (shouldRecord || !hasError) { // If there's no network error.
                recordUsage(snapshot, shouldRecord);
                // Listeners get onStart once per hour boundary crossed by a recording.
                if (isNewHour) {
                    notifyUsageRecorded();
                }
            }
        }

        Logger.format("<-- performUsageUpdateIfNecessary(%d ms)", (System.currentTimeMillis() - start));
    }

    /**
     * Upper bound for bytes plausibly transferred since the last recording, at 104857600 bytes per
     * whole second. Example: 10500 ms elapsed gives 10 s and 1048576000 bytes. A negative elapsed
     * time, for example after a clock anomaly, gives 0.
     */
    private static long getTheoreticalMaxTotalBytes(long now, long last) {
        long secondsSinceLastSnapshot = Math.max(0, (now - last)) / 1000L;
        // 100 MB per second
        long theoreticalMaxTotalBytes = secondsSinceLastSnapshot *
                104857600L;
        Logger.format(
                "getTheoreticalMaxTotalBytes - secondsSinceLastSnapshot: %d. Theoretical maximum data transmission: %d.",
                secondsSinceLastSnapshot, theoreticalMaxTotalBytes);
        return theoreticalMaxTotalBytes;
    }

    /**
     * True when no snapshot is stored or when the connection id of the stored snapshot differs
     * from the new one; either case makes deltas meaningless and sends the update to
     * handleStaleSnapshot.
     */
    private boolean isProviderChanged(UntrackedUsageSnapshot stale) {
        UntrackedUsageSnapshot snapshot = getSnapshot();
        return (snapshot == null || snapshot.getConnectionId() != stale.getConnectionId());
    }

    /**
     * Returns true when no plan config matches the current network, and asks the monitor to
     * refresh its network context so a later update may find one.
     */
    private boolean ensureNetworkContext() {
        boolean hasError = false;
        final NetworkContextMonitor networkContextMonitor = (NetworkContextMonitor) getComponent(
                MonitorType.NetworkContextMonitor);
        PlanConfig planConfig = getPlanConfigForNetwork(networkContextMonitor);
        if (planConfig == null) {
            networkContextMonitor.requestUpdate();
            hasError = true;
        }
        return hasError;
    }

    /**
     * For provider type 3, a time change resets the baseline, so deltas are not spread across the
     * jump. The timer is then rechecked for the current screen state.
     */
    private void handleStateChange() {
        if (getLastProviderType() == 3) {
            resetSnapshot();
        }
        updateCollectionTimer();
    }

    /**
     * The snapshot is nulled first so that buildSnapshot queries app counters from boot time
     * rather than from the old snapshot's time. The usage map is cleared so that new rows start.
     */
    private void resetSnapshot() {
        snapshot = null;
        setSnapshot(buildSnapshot());
        clearUsageMap();
    }

    /**
     * Reschedules the timer only when the screen state differs from the one the current interval
     * was chosen for. Without a timer manager on the host, nothing happens.
     */
    private void updateCollectionTimer() {
        if (getHost().getTimerManager() == null) {
            return;
        }

        ToggleState powerState = getPowerState();
        if (powerState != lastPowerState) {
            if (scheduledTask != null) {
                TimerManager.stopTimer(scheduledTask);
            }

            scheduledTask = scheduleTimer(powerState);
            if (scheduledTask != null) {
                TimerManager.startTimer(scheduledTask, true);
            }

            lastPowerState = powerState;
        }
    }

    /**
     * Creates the shared timer task that posts message 1 and starts the timer at the interval for
     * the current screen state.
     */
    private void startTimer() {
        scheduler = new TimerTask(getHandler(), 1);
        scheduledTask = scheduleTimer(getPowerState());
        if (scheduledTask != null) {
            TimerManager.startTimer(scheduledTask, true);
        }
    }

    /**
     * Screen On gives 15000 ms; Off and Unknown give one hour. The 1000 ms value is passed to
     * createPeriodicTimer alongside the interval.
     */
    private TimingPolicy scheduleTimer(ToggleState powerState) {
        // 15 seconds while the screen is on, one hour otherwise
        long collectionInterval = powerState == ToggleState.On ? 15000L
                : DateUtils.MILLISECONDS_IN_HOUR;
        return TimerManager.createPeriodicTimer(scheduler,
                1000L, collectionInterval);
    }

    /**
     * Each monitor is optional: a missing component simply gets no listener. Registration happens
     * only after the first collection, in performCollection.
     */
    private void registerListeners()
    {
        ScreenStateMonitor screenStateMonitor = (ScreenStateMonitor) getComponent(MonitorType.ScreenStateMonitor);
        NetworkContextMonitor networkContextMonitor = (NetworkContextMonitor) getComponent(MonitorType.NetworkContextMonitor);
        SystemTimeMonitor systemTimeMonitor = (SystemTimeMonitor) getComponent(MonitorType.SystemTimeMonitor);
        LocationMonitor locationMonitor = (LocationMonitor) getComponent(MonitorType.LocationMonitor);

        if (screenStateMonitor != null)
        {
            screenStateMonitor.addListener(screenStateListener);
        }

        if (networkContextMonitor != null)
        {
            networkContextMonitor.addListener(networkContextListener);
        }

        if (systemTimeMonitor != null)
        {
            systemTimeMonitor.addListener(systemTimeListener);
        }

        if(locationMonitor != null) {
            locationMonitor.addListener(locationListener);
        }
    }

    /**
     * Mirror of registerListeners, tolerating absent monitors; it is called from perform under the
     * instance lock.
     */
    private void unregisterListeners()
    {
        ScreenStateMonitor screenStateMonitor = (ScreenStateMonitor) getComponent(MonitorType.ScreenStateMonitor);
        NetworkContextMonitor networkContextMonitor = (NetworkContextMonitor) getComponent(MonitorType.NetworkContextMonitor);
        SystemTimeMonitor systemTimeMonitor = (SystemTimeMonitor) getComponent(MonitorType.SystemTimeMonitor);
        LocationMonitor locationMonitor = (LocationMonitor) getComponent(MonitorType.LocationMonitor);

        if (systemTimeMonitor != null) {
            systemTimeMonitor.removeListener(systemTimeListener);
        }

        if (screenStateMonitor != null ) {
            screenStateMonitor.removeListener(screenStateListener);
        }
        if (networkContextMonitor != null)
        {
            networkContextMonitor.removeListener(networkContextListener);
        }

        if (locationMonitor != null) {
            locationMonitor.removeListener(locationListener);
        }

    }

    /**
     * The {@link ScreenStateListener} handler interface
     */
    private final ScreenStateListener screenStateListener = new ScreenStateListener()
    {
        @Override
        public final void onScreenOff()
        {
            if (getPowerState() != lastPowerState) {
                postEmptyMessage(2);
            } else {
                // nothing to do.
            }
        }

        @Override
        public final void onScreenOn()
        {
            if (getPowerState() != lastPowerState) {
                postEmptyMessage(2);
            } else {
                // nothing to do.
            }
        }
    };

    /**
     * The {@link NetworkContextListener} handler interface
     */
    private final NetworkContextListener networkContextListener = new NetworkContextListener()
    {
        // Each network callback posts its own message code; onMessage treats 3, 5 and 6 alike as
        // forced updates.
        @Override
        public final void onMobileStateChanged()
        {
            postEmptyMessage(3);
        }

        @Override
        public final void onWifiStateChanged()
        {
            postEmptyMessage(5);
        }

        @Override
        public final void onNetworkContextChanged()
        {
            // Message 6 forces an update; the builders below read the monitor's tethering state
            // but their text is not passed anywhere.
            postEmptyMessage(6);


            NetworkContextMonitor networkContextMonitor = (NetworkContextMonitor) getHost().getMonitor(MonitorType.NetworkContextMonitor);

            StringBuilder sb = new StringBuilder();
            sb.append("USB tether enabled: ")
                    .append(networkContextMonitor.isTetheringUsb())
                    .append(".")
                    .append(" Interface: ")
                    .append(networkContextMonitor.getUsbInterface());


            sb = new StringBuilder();


            sb.append("Wifi tether enabled: ")
                    .append(networkContextMonitor.isTetheringWifi())
                    .append(".")
                    .append(" Interface: ")
                    .append(networkContextMonitor.getWifiInterface());
        }
    };

    /**
     * The {@link SystemTimeListener} handler interface
     */
    private final SystemTimeListener systemTimeListener = new SystemTimeListener()
    {
        @Override
        public final void onTimeChanged()
        {
            // Message 7 leads to handleStateChange, which may reset the baseline before
            // rescheduling the timer.
            postEmptyMessage(7);
        }
    };

    /**
     * The {@link LocationMonitorListener} handler interface
     */
    private final LocationMonitorListener locationListener = new LocationMonitorListener() {
        @Override
        public final void start() {
            // Location changes force a recording through message 4, so usage up to now keeps the
            // previous location.
            postEmptyMessage(4);
        }
    };

    /**
     * Falls back to Unknown when no screen monitor is present; scheduleTimer then picks the
     * one-hour interval.
     */
    private ToggleState getPowerState()
    {
        ToggleState state = ToggleState.Unknown;

        ScreenStateMonitor screenStateMonitor = (ScreenStateMonitor) getComponent(MonitorType.ScreenStateMonitor);
        if (screenStateMonitor != null) {
            state =screenStateMonitor.getScreenState();
        }
        return state;
    }

    private synchronized UntrackedUsageSnapshot getSnapshot() {
        return snapshot;
    }

    private synchronized void setSnapshot(UntrackedUsageSnapshot newSnapshot) {
        snapshot = newSnapshot;
    }

    private synchronized void clearUsageMap() {
        usageMap.clear();
    }

    /**
     * Start of the app-counter query range: the stored snapshot's timestamp, or boot time when
     * none exists, so a fresh baseline covers all usage since boot.
     */
    private synchronized long getSnapshotTime() {
        return (snapshot == null)? DateUtils.getBootTimeMillis() : snapshot.getTimestamp();
    }

    /**
     * Loads app counters from the stored snapshot time up to snapshotTime and records the snapshot
     * id of the result as the current provider type.
     */
    private StatsSnapshot queryAppCounters(final long snapshotTime) {
        final StatsSnapshot dataUsageCounters =
                getCounterQuery().loadSnapshotRange(getSnapshotTime(), snapshotTime);
        updateLastProviderType(dataUsageCounters.getSnapshotId());

        {
            final StringBuilder sb = new StringBuilder();
            sb.append("queryAppCounters. appDataUsageCounters: ")
            .append(dataUsageCounters);
        }
        return dataUsageCounters;
    }

    /**
     * Reads the persisted type once. Only 2, 3 and 4 are accepted; anything else, including a
     * missing value, leaves -1, so the settings are read again on the next call.
     */
    private int getLastProviderType() {
        if (lastProviderType == -1) {
            lastProviderType  = getSettings().getIntValue(
                    "last_data_usage_provider_type", -1);

            if (lastProviderType != -1) {
                switch (lastProviderType) {
                    case 2:
                    case 3:
                    case 4:
                        // Valid.
                        break;
                    default:
                        lastProviderType = -1;
                        break;
                }
            }
        }

        return lastProviderType;
    }

    private void setLastProviderType(int lastProviderType) {
        this.lastProviderType = lastProviderType;
    }

    /**
     * When the snapshot type differs from the known one, types 2, 3 and 4 are persisted. Every new
     * type is cached in memory, including types that are not persisted.
     */
    private void updateLastProviderType(int snapshotType) {
        final int lastKnownSnapshotType = getLastProviderType();
        if (lastKnownSnapshotType != snapshotType) {
            // Provider has changed.
            Logger.format("<--> updateLastKnownDataUsageProviderTypeIfNecessary(lastKnown [%s], snapshot [%s]",
                    lastKnownSnapshotType, snapshotType);
            switch (snapshotType) {
                case 2:
                    getSettings().updatePersistentContext(
                            "last_data_usage_provider_type",
                            "2");
                    break;
                case 3:
                    getSettings().updatePersistentContext(
                            "last_data_usage_provider_type",
                            "3");
                    break;

                case 4:
                    getSettings().updatePersistentContext(
                            "last_data_usage_provider_type",
                            "4");
                    break;
            }
            setLastProviderType(snapshotType);
        }
    }

    /**
     * API 28 and later query snapshot type 0; earlier releases use type 1. handleStaleSnapshot
     * uses the same choice for empty baselines.
     */
    private StatsSnapshot queryInterfaceCounters() {

        final int snapshotType = isApi28OrLater() ? 0 : 1;
        final StatsSnapshot interfaceDataUsageCounters =
                getCounterQuery().loadSnapshot(snapshotType, 0, 0);
        {
            final StringBuilder sb = new StringBuilder();
            sb.append("queryInterfaceCounters. interfaceDataUsageCounters: ")
                    .append(interfaceDataUsageCounters);
        }
        return interfaceDataUsageCounters;
    }

    /**
     * Repairs stored interface counters that are higher than the new ones, as happens when a
     * counter resets. Only Mobile and Wi-Fi records are examined, and the loop stops once the host
     * is stopped. Returns true when any stored record was overwritten, which makes the caller
     * record and save the baseline.
     */
    private boolean adjustCounters(final StatsSnapshot update) {
        boolean isAdjusted = false;
        final UntrackedUsageSnapshot snapshot = getSnapshot();
        final StatsSnapshot dataUsageCounters = snapshot == null?
                null : snapshot.getUsageCounters();
        final long now = SystemClock.elapsedRealtime();
        final long lastUpdateTime = getLastUpdateTime();
        // With no previous recording, the cap is Long.MAX_VALUE, so a nonzero lower update always
        // takes the zeroing branch below.
        final long theoreticalMaxTotalBytes = (lastUpdateTime == 0)? Long.MAX_VALUE :
                getTheoreticalMaxTotalBytes(now, lastUpdateTime);
        if (dataUsageCounters != null && update != null && dataUsageCounters.getRecords() != null)
        for (StatsRecord record : dataUsageCounters.getRecords()) {
            // The loop adjusts only while the host is not stopped; once it is stopped no further
            // record is adjusted.
            if (!getHost().isStopped()) {
                String interfaceName;
                if (record.getName() != null) {
                    // Named records take their type from the provider's mapping of the interface
                    // name; unnamed records keep their own interface type.
                    interfaceName = getCounterQuery().mapInterfaceType((record).getName());
                } else {
                    interfaceName = record.getInterfaceType();
                }
                if ((interfaceName.equals("Mobile") ||
                        interfaceName.equals("Wifi"))) {
                    final StatsRecord updateRecord = update.getRecord(record.buildKey());
                    final long recordTotalBytes = record.getTotalBytes();
                    final long updateTotalBytes = updateRecord == null? 0  : updateRecord.getTotalBytes();
                    // Example: stored 5 GB, new 1073741824 bytes, 10 s since the last recording.
                    // The cap is 1048576000 bytes, the update exceeds it, and the stored record
                    // takes the new rx and tx. Below the cap, the stored record is zeroed instead,
                    // so the new total counts fully as delta.
                    if (recordTotalBytes > updateTotalBytes) {
                        // Anomaly detected - counter adjustment!

                        if (updateTotalBytes != 0) {
                            if (updateTotalBytes > theoreticalMaxTotalBytes) {
                                // The update is above the theoretical maximum since the last
                                // update: take over its counters.
                                record.setRxBytes(updateRecord.getRxBytes());
                                record.setTxBytes(updateRecord.getTxBytes());
                            } else {
                                // update value is below theoretical maxima.
                                record.setRxBytes(0);
                                record.setTxBytes(0);
                            }
                            isAdjusted = true;
                        } else {
                            // A missing or zero update record gets a copy of the stored record, so
                            // the delta for that interface comes out as zero instead of negative.
                            update.put(new StatsRecord(record));
                        }
                    }
                }
            } else {
                break;
            }
        }
        return isAdjusted;
    }

    /**
     * Each record of the stored app counters is passed to addIfNewer on the update; a true result
     * is logged as an unexpected counter adjustment. This only happens when both come from the
     * same snapshot id.
     */
    private void logCounterAdjustments(final StatsSnapshot update) {
        final UntrackedUsageSnapshot snapshot = getSnapshot();
        if (snapshot != null && update.getSnapshotId() == snapshot.getConnectionId()) {
            for (StatsRecord record : snapshot.getConnection().getRecords()) {
                if (update.addIfNewer(record)) {
                    Logger.logWarning(TAG, Logger.format(
                            "Unexpected DataUsageCounter adjustment. Higher value in previous snapshot detected for %d: %d",
                            record.getUid(), record.getTotalBytes()));
                }
            }
        }
    }

    /**
     * Turns two snapshots into the records to store. First come per-app deltas. Then, when both
     * interface snapshots exist, tethering deltas and totals for the active interface type are
     * added. Last, for provider types other than 3, app deltas are scaled down to the interface
     * total (before API 28), and any surplus becomes an OS-services record.
     */
    private StatsSnapshot computeDelta(UntrackedUsageSnapshot newestSnapshot) {


        final UntrackedUsageSnapshot lastSnapshot = getSnapshot();
        final StatsSnapshot updatedAppDataUsageCounters = newestSnapshot.getConnection();
        final StatsSnapshot lastAppDataUsageCounters = lastSnapshot.getConnection();
        final StatsSnapshot newInterfaceDataUsageCounters = newestSnapshot.getUsageCounters();
        final StatsSnapshot lastInterfaceDataUsageCounters = lastSnapshot.getUsageCounters();

        long totalInterfaceDataUsageDeltaRx = 0;
        long totalInterfaceDataUsageDeltaTx = 0;
        long totalAppDataUsageDeltaRx = 0;
        long totalAppDataUsageDeltaTx = 0;
        long totalTetheredDataUsageDeltaRx = 0;
        long totalTetheredDataUsageDeltaTx = 0;

        // The result keeps the snapshot id of the new app counters; addOffsetCounter reads it to
        // decide the offset record's tag.
        StatsSnapshot totalAppDataUsageCounterDeltas = new StatsSnapshot(updatedAppDataUsageCounters.getSnapshotId());

        // Without a plan config on the baseline, nothing can be attributed, so an empty result is
        // returned; recordUsage then treats it as no usage.
        if (lastSnapshot.getPlanConfig() == null) {
            return totalAppDataUsageCounterDeltas;
        }

        PlanModeTypeEnum planModeType = lastSnapshot.getPlanConfig().getPlanModeType();
        // Only a Wi-Fi plan mode maps to "Wifi"; every other mode, including roaming, maps to
        // "Mobile".
        String defaultInterfaceType = planModeType.equals(PlanModeTypeEnum.Wifi)?
                "Wifi" :
                "Mobile";

        // First, iterate through each app and get a sum of
        //  the delta changes over the last sync interval.
        // Accumulate the total deltas as we go

        for (final StatsRecord nextUpdatedAppDataUsageCounter : updatedAppDataUsageCounters.getRecords()) {
            if (nextUpdatedAppDataUsageCounter.getName() == null) {
                // Records with no interface name are attributed to the active interface type of
                // the baseline's plan.
                nextUpdatedAppDataUsageCounter.setInterfaceType(defaultInterfaceType);
            }

            final StatsRecord lastAppDataUsageCounter = lastAppDataUsageCounters == null? null
                    : lastAppDataUsageCounters.getRecord(nextUpdatedAppDataUsageCounter.buildKey());
            StatsRecord appDataUsageCounterDelta =
                    computeCounterDelta(nextUpdatedAppDataUsageCounter, lastAppDataUsageCounter);
            // Only positive deltas enter the result and the app totals; computeCounterDelta
            // already clamps negatives to zero.
            if (appDataUsageCounterDelta.getRxBytes() > 0
                    || appDataUsageCounterDelta.getTxBytes() > 0) {

                totalAppDataUsageCounterDeltas.merge(appDataUsageCounterDelta);

                totalAppDataUsageDeltaRx += appDataUsageCounterDelta.getRxBytes();
                totalAppDataUsageDeltaTx += appDataUsageCounterDelta.getTxBytes();

                {
                    final StringBuilder sb = new StringBuilder();
                    sb.append("appDataUsageCounterDelta: interfaceName: ")
                            .append(appDataUsageCounterDelta.getName())
                            .append(". interfacetype: ")
                            .append(appDataUsageCounterDelta.getInterfaceType())
                            .append(". Rx: ").append(appDataUsageCounterDelta.getRxBytes())
                            .append(". Tx: ").append(appDataUsageCounterDelta.getTxBytes());
                }
            }
        }

        // Moving onto the interface total usage for the active network:

        final boolean isTethering = lastInterfaceDataUsageCounters != null
                && newInterfaceDataUsageCounters != null;

        if (isTethering) {
            // Calculate the difference in interface counters between the two snapshots

            String usbInterface = lastSnapshot.getTextOne();
            String wifiInterface = lastSnapshot.getTextTwo();
            boolean tetherUsb = lastSnapshot.isRoaming();
            boolean tetherWifi = lastSnapshot.getFlagSecond();

            for (final StatsRecord statsRecord : newInterfaceDataUsageCounters.getRecords()) {
                final StatsRecord lastCumulativeInterfaceRecord = lastInterfaceDataUsageCounters.findByName(statsRecord.getName());
                final StatsRecord cumulativeInterfaceRecordDelta =
                        computeCounterDelta(statsRecord, lastCumulativeInterfaceRecord);
                {
                    final StringBuilder sb = new StringBuilder();
                    sb.append("interfaceName: ").append(statsRecord.getName())
                            .append(". interfacetype: ").append(statsRecord.getInterfaceType());
                    if (lastCumulativeInterfaceRecord != null) {
                        sb.append("lastInterfaceDataUsageCounter: Rx: ")
                                .append(lastCumulativeInterfaceRecord.getRxBytes())
                                .append(". Tx: ")
                                .append(lastCumulativeInterfaceRecord.getTxBytes());
                    }

                    sb.append("interfaceDataUsageCounter: Rx: ")
                            .append(statsRecord.getRxBytes())
                            .append(". Tx: ")
                            .append(statsRecord.getTxBytes());
                }

                // A USB match takes precedence; the Wi-Fi tethering uid is assigned only when the
                // USB check fails.
                if ((tetherUsb == true)&& statsRecord.getName().equals(usbInterface)) {
                    // Usage of a tethering interface is assigned to the
                    //  matching tethering app.
                    cumulativeInterfaceRecordDelta.setUid(SuperApps.SuperAppEnum.USB_TETHERING.getUid());
                } else {
                    if ((tetherWifi == true) && statsRecord.getName().equals(wifiInterface)) {
                        cumulativeInterfaceRecordDelta.setUid(SuperApps.SuperAppEnum.WIFI_TETHERING.getUid());
                    }
                }

                // Records with a uid other than -1, such as the tethering ones just assigned, are
                // treated as tethered traffic. They get rx and tx swapped, take the active
                // interface type and are added to the result. All other records only add to the
                // interface totals when their type is the active one.
                if (cumulativeInterfaceRecordDelta.getUid() != -1) {
                    // Tethered counters have rx and tx swapped.

                    final long swap = cumulativeInterfaceRecordDelta.getRxBytes();
                    cumulativeInterfaceRecordDelta.setRxBytes(cumulativeInterfaceRecordDelta.getTxBytes());
                    cumulativeInterfaceRecordDelta.setTxBytes(swap);
                    cumulativeInterfaceRecordDelta.setInterfaceType(defaultInterfaceType);
                    {
                        final StringBuilder sb = new StringBuilder();
                        sb.append("hasTethering. Rx: ")
                                .append(cumulativeInterfaceRecordDelta.getRxBytes())
                                .append(". Tx: ")
                                .append(cumulativeInterfaceRecordDelta.getTxBytes());
                    }

                    if (cumulativeInterfaceRecordDelta.getRxBytes() > 0
                            || cumulativeInterfaceRecordDelta.getTxBytes() > 0) {
                        totalAppDataUsageCounterDeltas.addIfNewer(cumulativeInterfaceRecordDelta);

                        totalTetheredDataUsageDeltaRx += cumulativeInterfaceRecordDelta.getRxBytes();
                        totalTetheredDataUsageDeltaTx += cumulativeInterfaceRecordDelta.getTxBytes();
                    }
                } else {

                    // Normal handling here:
                    if (cumulativeInterfaceRecordDelta.getInterfaceType().equals(defaultInterfaceType)) {
                        if (cumulativeInterfaceRecordDelta.getRxBytes() > 0 || cumulativeInterfaceRecordDelta.getTxBytes() > 0) {
                            totalInterfaceDataUsageDeltaRx += cumulativeInterfaceRecordDelta.getRxBytes();
                            totalInterfaceDataUsageDeltaTx += cumulativeInterfaceRecordDelta.getTxBytes();
                        }
                    }
                }
            }
        }

        {
            final StringBuilder sb = new StringBuilder();
            sb.append("totalAppDataUsageDeltaRx: ").append(totalAppDataUsageDeltaRx)
                    .append(". ").append("totalAppDataUsageDeltaTx:").append(totalAppDataUsageDeltaTx);
        }

        {
            final StringBuilder sb = new StringBuilder();
            sb.append("totalTetheredDataUsageDeltaRx: ").append(totalTetheredDataUsageDeltaRx)
                    .append(". ").append("totalTetheredDataUsageDeltaTx:").append(totalTetheredDataUsageDeltaTx);
        }

        {
            final StringBuilder sb = new StringBuilder();
            sb.append("totalInterfaceDataUsageDeltaRx: ").append(totalInterfaceDataUsageDeltaRx)
                    .append(". ").append("totalInterfaceDataUsageDeltaTx:")
                    .append(totalInterfaceDataUsageDeltaTx);
        }

        // Check if interface counter scaling for system services is necessary:
        // When the overall interface delta differs from the total app delta,
        //  the app deltas are scaled down and the missing data is added as an
        //  artificial delta.

        if (getLastProviderType() != 3) {
            if (!isApi28OrLater()) {
                totalAppDataUsageCounterDeltas = scaleCounters(totalAppDataUsageCounterDeltas,
                        totalInterfaceDataUsageDeltaRx,
                        totalInterfaceDataUsageDeltaTx,
                        totalAppDataUsageDeltaRx + totalTetheredDataUsageDeltaRx,
                        totalAppDataUsageDeltaTx + totalTetheredDataUsageDeltaTx,
                        defaultInterfaceType);
            }
            totalAppDataUsageCounterDeltas = addOffsetCounter(totalAppDataUsageCounterDeltas,
                    totalInterfaceDataUsageDeltaRx,
                    totalInterfaceDataUsageDeltaTx,
                    totalAppDataUsageDeltaRx + totalTetheredDataUsageDeltaRx,
                    totalAppDataUsageDeltaTx + totalTetheredDataUsageDeltaTx,
                    defaultInterfaceType);
        }
        return totalAppDataUsageCounterDeltas;
    }

    private static boolean isApi28OrLater() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * Scales records of the given interface type when app plus tethering deltas exceed the
     * interface delta. Example: interface rx 800 and app rx 1000 give scaleRx 0.8, so a record
     * with 500 rx becomes 400. A nonpositive or smaller app total gives a factor of 1. When either
     * factor is below 1, both are applied to every matching record.
     */
    private static StatsSnapshot scaleCounters(StatsSnapshot snapshot,
                                               long interfaceDeltaRx,
                                               long interfaceDeltaTx,
                                               long appPlusTetheringDeltaRx,
                                               long appPlusTetheringDeltaTx,
                                               String interfaceType) {
        // Divide the interface delta by the total app delta

        // These values are 0-1 (<=1)
        double scaleRx = appPlusTetheringDeltaRx <= 0 || appPlusTetheringDeltaRx <= interfaceDeltaRx ? 1 :
                interfaceDeltaRx/((double) appPlusTetheringDeltaRx);
        double scaleTx = appPlusTetheringDeltaTx <= 0 || appPlusTetheringDeltaTx <= interfaceDeltaTx ? 1 :
                interfaceDeltaTx/((double) appPlusTetheringDeltaTx);
        {
            final StringBuilder sb = new StringBuilder();
            sb.append("scale - interfaceDelta [Rx: ").append(interfaceDeltaRx).append(", Tx: ").append(interfaceDeltaTx).append("]");
        }
        {
            final StringBuilder sb = new StringBuilder();
            sb.append("scale - appPlusTetheringDelta [Rx: ").append(appPlusTetheringDeltaRx).append(", Tx: ").append(appPlusTetheringDeltaTx).append("]");
        }
        {
            final StringBuilder sb = new StringBuilder();
            sb.append("scale - scaleRx: ").append(scaleRx).append(", scaleTx: ").append(scaleTx);
        }
        if (scaleRx < 1 || scaleTx < 1) {
            for (final StatsRecord record : snapshot.getRecords()) {
                if (record.getInterfaceType().equals(interfaceType)) {
                    // Scale BOTH tethered and non-tethered
                    //  data.
                    record.setRxBytes((long) (record.getRxBytes() * scaleRx));
                    record.setTxBytes((long) (record.getTxBytes() * scaleTx));
                }
            }
        }
        return snapshot;
    }

    /**
     * Records any surplus of interface delta over app plus tethering delta as OS-services usage on
     * the given interface type. Example: interface rx 1500 against app rx 1000 gives 500 rx;
     * interface tx 200 against app tx 300 gives -100, stored as 0. With both offsets at zero or
     * below, no record is added.
     */
    private static StatsSnapshot addOffsetCounter(StatsSnapshot snapshot,
                                                  long interfaceDeltaRx,
                                                  long interfaceDeltaTx,
                                                  long appPlusTetheringDeltaRx,
                                                  long appPlusTetheringDeltaTx,
                                                  String interfaceType) {
        // The difference between the interface delta and the app delta
        //  is recorded as OS services usage.
        long rxOffset = interfaceDeltaRx - appPlusTetheringDeltaRx;
        long txOffset = interfaceDeltaTx - appPlusTetheringDeltaTx;
        int counterType = snapshot.getSnapshotId();
        // For snapshot id 3, the new record is constructed with the current epoch day; otherwise
        // with 0. computeCounterDelta fills the same constructor argument from getDaysSinceEpoch.
        int tag = counterType == 3?
                DateUtils.getEpochDay() : 0;
        {
            final StringBuilder sb = new StringBuilder();
            sb.append("rxOffset: ").append(rxOffset).append(". txOffset:").append(txOffset);
        }
        if (rxOffset > 0 || txOffset > 0) {
            final StatsRecord statsRecord = new StatsRecord(tag);
            statsRecord.setInterfaceType(interfaceType);
            statsRecord.setUid(SuperApps.SuperAppEnum.OS_SERVICES.getUid());
            statsRecord.setTxBytes(txOffset <= 0 ? 0 : txOffset);
            statsRecord.setRxBytes(rxOffset <= 0 ? 0 : rxOffset);

            snapshot.merge(statsRecord);
        }
        return snapshot;
    }

    /**
     * Copies the key fields of the new record and sets rx and tx to the increase over the old
     * record, or to the full counters when there is no old record. Example: new rx 1000 against
     * old rx 1200 gives -200, stored as 0 with a warning.
     */
    private static StatsRecord computeCounterDelta(final StatsRecord updatedAppDataUsageCounter,
                                                   final StatsRecord lastDataUsageCounter) {
        StatsRecord result = new StatsRecord(updatedAppDataUsageCounter.getDaysSinceEpoch());
        result.setName(updatedAppDataUsageCounter.getName());
        result.setSet(updatedAppDataUsageCounter.getSet());
        result.setTag(updatedAppDataUsageCounter.getTag());
        result.setUid(updatedAppDataUsageCounter.getUid());
        result.setInterfaceType(updatedAppDataUsageCounter.getInterfaceType());
        if (lastDataUsageCounter == null) {
            result.setRxBytes(updatedAppDataUsageCounter.getRxBytes());
            result.setTxBytes(updatedAppDataUsageCounter.getTxBytes());
        } else {
            long deltaRx = (updatedAppDataUsageCounter.getRxBytes() - lastDataUsageCounter.getRxBytes());
            long deltaTx = (updatedAppDataUsageCounter.getTxBytes() - lastDataUsageCounter.getTxBytes());
            result.setRxBytes(deltaRx > 0? deltaRx : 0);
            result.setTxBytes(deltaTx > 0? deltaTx : 0);
            if (deltaRx < 0) {
                Logger.logWarning(TAG, "Calculated delta rx is lower than 0 bytes! Reset it to 0. ");
            }
            if (deltaTx < 0) {
                Logger.logWarning(TAG, "Calculated delta tx is lower than 0 bytes! Reset it to 0. ");
            }
        }
        return result;
    }

    /**
     * Stores the deltas between the baseline and the updated snapshot as Usage rows and advances
     * the baseline. With isPrune true, the updated snapshot is persisted and the usage map
     * cleared, so later deltas start new rows. With isPrune false, the updated snapshot replaces
     * the baseline only in memory, and later deltas add to the same cached rows.
     */
    private void recordUsage(final UntrackedUsageSnapshot updated, final boolean isPrune) {
        final UntrackedUsageSnapshot last = getSnapshot();
        logCounterAdjustments(updated.getConnection());
        StatsSnapshot totalAppDataUsageCounterDeltas = computeDelta(updated);
        final boolean isSignificantUsage;
        // Without a plan config or any delta, nothing is stored. When not pruning, the old
        // baseline is kept so that deltas keep accumulating against it.
        if (last.getPlanConfig() == null || totalAppDataUsageCounterDeltas.getRecords().size() == 0) {
            // Nothing to record without a plan config or usage deltas.
            if (isPrune) {
                if (last.getPlanConfig() == null) {
                    // No plan config loaded yet.
                    Logger.logWarning(TAG, "<-- performUsageUpdate(No PlanConfig detected.. ignoring usages)");
                }
                saveSnapshotAndClear(updated);
            }
            return;
        } else {
            final PlanModeTypeEnum planModeType = last.getPlanConfig().getPlanModeType();
            Usage usage;
            final Date now = new Date();
            ZeroRatedCache.clearCaches();
            final boolean isUsageAlertUsageAccessGranted = AppPermissionUtil.isPermissionGranted(getContext(), AppPermission.UsageAccess);
            final boolean isAndroidPackageUsageEnabled = !AppPermissionUtil.isUsageAccessSettingsMissing(getHost().getContext().getPackageManager());
            // Must run before the retry count is read two lines below, because
            // computeUsageTimestamp stores this call's day difference there.
            final Date timestamp = computeUsageTimestamp(updated);
            AlertRuleStore store = getSettings();
            // Example: a day difference of 4 gives a backfill period of 2. Differences below 2
            // give a negative value, and no backfill flag is set.
            final int backfillingPeriod = last.getRetryCount() - 2;
            final boolean isBackfill = backfillingPeriod >= 0;

            for (StatsRecord record : totalAppDataUsageCounterDeltas.getRecords()) {
                final long rxDelta = record.getRxBytes();
                final long txDelta = record.getTxBytes();

                if (rxDelta + txDelta > 0) {

                    String interfaceType = record.getInterfaceType();
                    // Tethered and OS-services records carry the active type, so they pass; any
                    // other interface type is skipped.
                    if (!(interfaceType.equals("Wifi") ||
                        interfaceType.equals("Mobile"))) {

                        // Only Wifi and Mobile usage is recorded.
                        continue;
                    }

                    // derived from the app data usage counter
                    int uid = record.getUid();

                    AppVersion appVersion = findAppVersion(uid);

                    // Check for a valid app.
                    if (appVersion == null) {
                        Logger.format("No app version record found for uid %d", uid);
                        continue;
                    }

                    // Used for recorded usages based on NETWORK TYPE
                    PlanConfig planConfig = getPlanConfigForType(record.getInterfaceType());
                    // The plan follows the record's interface type; when none matches, the
                    // baseline's plan is used.
                    if (planConfig == null) {
                        planConfig = last.getPlanConfig();
                    }
                    final boolean isZeroRatedApp = ZeroRatedCache.isZeroRatedApp(store, planConfig, appVersion.getApp());
                    final boolean isZeroRatedTime = ZeroRatedCache.isZeroRatedAtTime(store, planConfig, now);
                    final long flags = buildUsageFlags(record.getSet(), isZeroRatedApp, isZeroRatedTime,
                            !isUsageAlertUsageAccessGranted, isAndroidPackageUsageEnabled, isBackfill);
                    // One row per plan: a row of a replaced (deleted) plan is left, not updated.
                    final String key = buildUsageKey(record.buildKey() + planConfig.getId(), flags);

                    usage = usageMap.get(key);

                    {
                        StringBuilder sb = new StringBuilder();
                        sb.append("uid: ").append(uid).append(". key: ").append(record.buildKey());
                    }

                    // check if the usage delta needs to be added to an existing usage (false) or it is the first recording (true)
                    if (usage == null) {
                        usage = new Usage();
                        usage.setUsageCategory(UsageCategoryEnum.Data);
                        usage.setFlags(flags);
                        usageMap.put(key, usage);
                    }

                    usage.addIngressUsage(rxDelta);
                    usage.addEgressUsage(txDelta);

                    // add any cached values based on existing values
                    usage.setMobileNetwork(last.getMobileNetwork());
                    usage.setLocation(last.getLocation());
                    usage.setRadioAccessTechnology(last.getRat());
                    usage.setWifiNetwork(last.getWifiNetwork());

                    // timestamp usage
                    usage.setUsageTimestamp(timestamp);

                    // assign engine specific settings
                    usage.setPlanConfig(planConfig);
                    usage.setTimeZoneOffset(last.getTimeZoneOffset());

                    // Assign AppVersion based upon the usage data usage counter record
                    usage.setAppVersion(appVersion);

                    // backfilling period (if applicable)
                    if (isBackfill) {
                        usage.setBackfillPeriod(backfillingPeriod);
                    }

                    // A cached Usage with a non-zero id is updated in the store; otherwise it is
                    // created.
                    if (usage.getId() == 0) {
                        // Add usage to usage store
                        store.createUsage(usage);
                        Logger.format("Created a new record. Usage(app: %s, tx: %d, rx: %d, at: %s)",
                                usage.getAppVersion().getApp().getPackageName(), usage.getEgressUsage(),
                                usage.getIngressUsage(), usage.getUsageTimestamp());
                    } else {
                        store.updateUsage(usage);
                        Logger.format("Found an existing record. Usage(app: %s, tx: %d, rx: %d, at: %s)",
                                usage.getAppVersion().getApp().getPackageName(), usage.getEgressUsage(),
                                usage.getIngressUsage(), usage.getUsageTimestamp());
                    }

                    // Check for a total usage update
                    significantDeltas[planModeType.ordinal()] += usage.getTotalDeltaUsage();
                }
            }

            isSignificantUsage = isUsageSignificant(planModeType);
            if (isSignificantUsage) {
                notifySignificantUsage(planModeType);
            }
            // Elapsed-realtime stamp used by adjustCounters to bound plausible counter jumps.
            setLastUpdateTime(SystemClock.elapsedRealtime());

            // Only snapshots with connection id 3 have old day records pruned.
            if (updated.getConnectionId() == 3) {
                pruneOldCounters(updated);
            }

            // Clean up tasks

            if (isPrune) {
                saveSnapshotAndClear(updated);
            } else {
                setSnapshot(updated);
            }
        }
    }

    /**
     * Removes app-counter records whose day number is before the day of the snapshot timestamp,
     * counted as whole days since the epoch. Example: a timestamp of 1.5 days in milliseconds
     * gives day 1, so day-0 records go.
     */
    private static void pruneOldCounters(final UntrackedUsageSnapshot updated) {
        final StatsSnapshot updatedCounter = updated.getConnection();
        final long now = updated.getTimestamp();
        long minPruneDaysSinceEpoch = now/DateUtils.MILLISECONDS_IN_DAY;
            Iterator<StatsRecord> iterator = updatedCounter.getRecords().iterator();
            while (iterator.hasNext()) {
                final StatsRecord nextRecord = iterator.next();
                if (nextRecord.getDaysSinceEpoch() < minPruneDaysSinceEpoch) {
                    iterator.remove();
                }
        }
    }

    /**
     * Falls back, in order, to the USB tethering, Wi-Fi tethering, any-tethering or OS-services
     * app for uids with no installed package. The result can still be null, and recordUsage then
     * skips the record.
     */
    private AppVersion findAppVersion(int uid) {
        InstalledPackageMonitor installedPackageMonitor = getInstalledPackageMonitor();
        AppVersion appVersion = installedPackageMonitor.getAppVersion(uid);
        if (appVersion == null) {
            if (SuperApps.getIsAppUsbTethering(uid)) {
                appVersion = installedPackageMonitor.getAppVersion(SuperApps.SuperAppEnum.USB_TETHERING.getUid());
            } else {
                if (SuperApps.getIsAppWifiTethering(uid)) {
                    appVersion = installedPackageMonitor.getAppVersion(SuperApps.SuperAppEnum.WIFI_TETHERING.getUid());
                } else {
                    if (SuperApps.getIsAppAnyTethering(uid)) {
                        appVersion = installedPackageMonitor.getAppVersion(SuperApps.SuperAppEnum.ANY_TETHERING.getUid());
                    } else {
                        appVersion = installedPackageMonitor.getAppVersion(SuperApps.SuperAppEnum.OS_SERVICES.getUid());
                    }
                }
            }
        }
        return appVersion;
    }

    /**
     * Loads the persisted snapshot and makes it the baseline; performCollection calls it first so
     * the first update measures against it.
     */
    private void saveUsageStore() {
        setSnapshot(getUsageStore().load(getSettings()));
    }

    /**
     * Makes the updated snapshot the baseline, persists it and clears the usage map, so the next
     * recording creates new rows.
     */
    private void saveSnapshotAndClear(UntrackedUsageSnapshot updated) {

        setSnapshot(updated);
        getUsageStore().persist(updated);
        clearUsageMap();
    }


    private synchronized long getLastUpdateTime() {
        return lastUpdateTime;
    }

    private synchronized void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    /**
     * Locale.CANADA keeps the number formatting fixed regardless of the device locale.
     */
    private static String buildUsageKey(String usageKey, long flags) {
        return String.format(Locale.CANADA, "%s|%d", usageKey, flags);
    }

    /**
     * Maps "Mobile" to the roaming plan (flag true) when roaming and the mobile plan (flag false)
     * otherwise. Maps "Wifi" to the Wi-Fi plan with the roaming flag. Any other type gives null.
     */
    private PlanConfig getPlanConfigForType(String interfaceType) {
        PlanConfig planConfig = null;
        final NetworkContextMonitor networkContextMonitor = (NetworkContextMonitor)
                getComponent(MonitorType.NetworkContextMonitor);
        switch (interfaceType) {
            case "Mobile":
                planConfig = networkContextMonitor.isRoaming()?
                        getHost().getPlanConfig(PlanModeTypeEnum.Roaming, true) :
                        getHost().getPlanConfig(PlanModeTypeEnum.Mobile, false);
                break;
            case "Wifi":
                planConfig = networkContextMonitor.isRoaming()?
                        getHost().getPlanConfig(PlanModeTypeEnum.Wifi, true) :
                        getHost().getPlanConfig(PlanModeTypeEnum.Wifi, false);
                break;
        }

        return planConfig;
    }

    private static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Captures counters and network context at one instant. App counters are queried from the
     * stored snapshot's time up to now, so this must run before the result replaces the baseline.
     * Tethering counts as enabled only when the monitor reports it and the interface name is
     * non-empty.
     */
    private UntrackedUsageSnapshot buildSnapshot() {
        PlanConfig planConfig;
        UntrackedUsageSnapshot snapshot = new UntrackedUsageSnapshot();


        final long now = currentTimeMillis();
        final NetworkContextMonitor networkContextMonitor = (NetworkContextMonitor)
                getComponent(MonitorType.NetworkContextMonitor);
        final LocationMonitor locationMonitor = (LocationMonitor) getComponent(
                MonitorType.LocationMonitor);

        String usbInterface = networkContextMonitor.getUsbInterface();

        String wifiInterface = networkContextMonitor.getWifiInterface();

        boolean tetherUsb = networkContextMonitor.isTetheringUsb() == true && (usbInterface != null&& usbInterface.isEmpty() == false);

        boolean tetherWifi =networkContextMonitor.isTetheringWifi() == true && (wifiInterface != null&& wifiInterface.isEmpty() == false);

        snapshot.setConnection(queryAppCounters(now));
        snapshot.setUsageCounters(queryInterfaceCounters());
        snapshot.setMobileNetwork(networkContextMonitor.getMobileNetwork());
        snapshot.setLocation(locationMonitor.getLastKnownLocation());
        snapshot.setRat(networkContextMonitor.getRatType());
        snapshot.setTimestamp(now);
        snapshot.setWifiNetwork(networkContextMonitor.getWifiNetwork());
        snapshot.setTimeZoneOffset(DateUtils.getTimeZoneOffsetSeconds());
        // setActive holds the monitor's roaming flag, while setRoaming and setFlagSecond hold the
        // USB and Wi-Fi tethering flags that computeDelta reads back.
        snapshot.setActive(networkContextMonitor.isRoaming());
        snapshot.setMobileSubscriber(networkContextMonitor.getMobileSubscriber());
        snapshot.setRoaming(tetherUsb);
        snapshot.setFlagSecond(tetherWifi);
        snapshot.setTextOne(usbInterface);
        snapshot.setTextTwo(wifiInterface);

        planConfig = getPlanConfigForNetwork(networkContextMonitor);
        snapshot.setPlanConfig(planConfig);
        {
            StringBuilder sb = new StringBuilder();
            sb.append("snapshot.PlanConfig: ")
                    .append(snapshot.getPlanConfig());
        }
        return snapshot;
    }

    /**
     * Wi-Fi takes precedence over mobile; with neither connected, or no matching plan, null is
     * returned and a warning logged.
     */
    private PlanConfig getPlanConfigForNetwork(NetworkContextMonitor networkContextMonitor) {
        PlanConfig planConfig = null;

        if (networkContextMonitor.isWifiConnected()) {
            planConfig = networkContextMonitor.isRoaming()?
                    getHost().getPlanConfig(PlanModeTypeEnum.Wifi, true) :
                    getHost().getPlanConfig(PlanModeTypeEnum.Wifi, false);
        } else if (networkContextMonitor.isMobileConnected()){
            planConfig = networkContextMonitor.isRoaming()?
                    getHost().getPlanConfig(PlanModeTypeEnum.Roaming, true) :
                    getHost().getPlanConfig(PlanModeTypeEnum.Mobile, false);
        }

        if (planConfig == null) {

            final StringBuilder sb = new StringBuilder();
            sb.append("planConfig == null. getIsWifiConnected: ")
                    .append(networkContextMonitor.isWifiConnected())
                    .append(". ")
                    .append("getIsMobileConnected: ")
                    .append(networkContextMonitor.isMobileConnected());
            Logger.logWarning(TAG, sb.toString());
        }
        return planConfig;
    }

    /**
     * Example: 1048577 accumulated bytes is significant and resets the counter to 0; exactly
     * 1048576 is not and keeps accumulating.
     */
    private boolean isUsageSignificant(PlanModeTypeEnum type)
    {
        //  Significant is defined by more than
        //  1 MB of accumulated usage.
        boolean result;
        if (significantDeltas[type.ordinal()] > 0x100000)
        {
            significantDeltas[type.ordinal()] = 0;
            result = true;
        } else
        {
            result = false;
        }

        final StringBuilder sb = new StringBuilder();
        sb.append("checkIfUsageDeltaSignificant. planModeType: ")
                .append(type.name())
                .append(", delta: ").append(significantDeltas[type.ordinal()])
                .append(". ")
                .append("isSignificant:").append(result);
        return result;
    }

    /**
     * Every registered listener is cast to PlanModeListener, so any other listener type would
     * throw ClassCastException; the same holds in the two methods below.
     */
    private void notifySignificantUsage(final PlanModeTypeEnum type)
    {
        synchronized (listeners)
        {
            for (ObserverListener listener : listeners)
            {
                final PlanModeListener planModeListener = (PlanModeListener) listener;
                planModeListener.onPlanModeChanged(type);
            }
        }
    }

    private void notifyUsageRecorded() {
        synchronized (listeners)
        {
            for (ObserverListener listener : listeners)
            {
                final PlanModeListener planModeListener =
                        (PlanModeListener) listener;
                planModeListener.onStart();
            }
        }
    }

    private void notifyUsageReset() {
        synchronized (listeners)
        {
            for (ObserverListener listener : listeners)
            {
                final PlanModeListener planModeListener =
                        (PlanModeListener) listener;
                planModeListener.onStop();
            }
        }
    }


    /**
     * Returns true when any stored interface record has no match in the given counters or a lower
     * rx or tx there, meaning a counter went backwards or vanished. A missing baseline gives
     * false.
     */
    private boolean hasCounterIncrease(StatsSnapshot activeNetworkAppCounters) {
        final UntrackedUsageSnapshot snapshot = getSnapshot();
        if (snapshot != null) {
            final StatsSnapshot cumulativeData = snapshot.getUsageCounters();
            if (cumulativeData != null) {
                for (StatsRecord previous : cumulativeData.getRecords()) {
                    final StatsRecord updated = activeNetworkAppCounters.getRecord(previous.buildKey());
                    if (updated == null
                    || updated.getRxBytes() < previous.getRxBytes()
                            || updated.getTxBytes() < previous.getTxBytes()) {
                        // No corresponding counter or a lower counter
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * Allows reusing the stored snapshot only when it has both counter sets and the same
     * connection id as the new one, and the stored health-check time is not after the new snapshot
     * time. In addition, either the health check predates boot time or no counter went backwards.
     * A missing health-check time reads as 0 and so counts as before boot.
     */
    private boolean shouldRecalculate(final boolean isAcceptError,
                                      final UntrackedUsageSnapshot newSnapshot) {
        // The previous snapshot is reused only if it holds counters of the same
        //  type and the last health check is not later than the new snapshot.

        final UntrackedUsageSnapshot previous = getSnapshot();
        final long now = newSnapshot.getTimestamp();
        final long healthCheckEngineStartTime = getHealthCheckTime();
        final boolean isBaseline
                = healthCheckEngineStartTime
                < DateUtils.getBootTimeMillis();
        final boolean isHealthCheckFromFuture = healthCheckEngineStartTime > now;
        final boolean result
                = (previous != null && previous.getUsageCounters() != null)
                && previous.getConnection() != null
                ?
                previous.getConnectionId() == newSnapshot.getConnectionId()
                :
                false;
        return true
                && result && !isHealthCheckFromFuture
                && (isBaseline || !isAcceptError);
    }

    /**
     * Decides whether usage since the stored snapshot can still be recorded after a start or a
     * provider change. If not, the new snapshot simply becomes the baseline and nothing is
     * recorded.
     */
    private void handleStaleSnapshot(UntrackedUsageSnapshot snapshot) {
        boolean isAcceptError = hasCounterIncrease(snapshot.getUsageCounters());
        if (shouldRecalculate(isAcceptError, snapshot)) {
            final NetworkContextMonitor networkContextMonitor = (NetworkContextMonitor)
                    getComponent(MonitorType.NetworkContextMonitor);
            PlanConfig planConfig = getPlanConfigForNetwork(networkContextMonitor);
            final UntrackedUsageSnapshot previous = getSnapshot();

            // After a counter drop, the baseline is emptied so that every new counter counts fully
            // as usage since boot. For connection id 3, the app counters and timestamp are kept
            // and only the interface counters are emptied.
            if (isAcceptError) {
                // Reset the previous snapshot to empty baseline counters.
                if (previous.getConnectionId() != 3) {
                    previous.setConnection(new StatsSnapshot(previous.getConnectionId()));
                    previous.setTimestamp(DateUtils.getBootTimeMillis());
                }

                int baselineType = isApi28OrLater() ? 0 : 1;

                previous.setUsageCounters(new StatsSnapshot(baselineType));
            }
            // The baseline takes the current network's plan and an unknown RAT before recording,
            // so these usages carry the present plan.
            previous.setPlanConfig(planConfig);
            previous.setRat(RatEnum.UNKNOWN);
            recordUsage(snapshot, true);
            return;
        }
        saveSnapshotAndClear(snapshot);
    }

    /*
     * Chooses the timestamp for the usage recorded between the previous and
     * the given snapshot, depending on the number of days between them. The
     * number of days is kept as the retry count of the previous snapshot.
     */
    private Date computeUsageTimestamp(UntrackedUsageSnapshot snapshot) {
        UntrackedUsageSnapshot previous = getSnapshot();

        Date currentMidnight = DateUtils.getDayStart(snapshot.getTimestampDate());
        Date timestamp;
        int daysDiff = DateUtils.daysBetween(snapshot.getTimestampDate(), previous.getTimestampDate(),
                TimeZone.getDefault());
        // One day apart keeps the new snapshot's time; two days apart lets DateUtils.closerTo
        // choose between the two snapshot times against the new day's start. Any other count takes
        // the start of the day before the new snapshot's day, found from one second before
        // midnight.
        switch (daysDiff) {
            case 1:
                timestamp = snapshot.getTimestampDate();

                break;
            case 2:

                final Date previousMidnightVote = snapshot.getTimestampDate();
                final Date nextMidnightVote = previous.getTimestampDate();

                timestamp = DateUtils.closerTo(previousMidnightVote, nextMidnightVote, currentMidnight);

                break;
            default:

                final Date previousDayEnd = DateUtils.getDayStart(new Date(currentMidnight.getTime() -1000));
                timestamp = previousDayEnd;
                break;

        }

        previous.setRetryCount(daysDiff);

        // Adjust all timestamps to hour start.
        return DateUtils.getHourStart(timestamp);
    }

    private InstalledPackageMonitor getInstalledPackageMonitor() {
        if (installedPackageMonitor == null) {
            installedPackageMonitor = (InstalledPackageMonitor)
                    getComponent(MonitorType.InstalledPackageMonitor);
        }
        return installedPackageMonitor;
    }

    public final void forceSnapshotUpdate() {
        getUsageStore().persist(getSnapshot());
    }

    public final void forceUpdateFromStore() {
        getUsageStore().load(getSettings());
    }

    /**
     * Created lazily; execute nulls it so that a restarted engine queries through the new host.
     */
    private StatsSource getCounterQuery() {
        if (counterQuery == null) {
            counterQuery = new DataUsageProvider(getHost());
        }
        return counterQuery;
    }

    private UntrackedUsageStore getUsageStore() {
        if (usageStore == null) {
            usageStore = new UntrackedUsageStore(this);
        }
        return usageStore;
    }

    /**
     * The first collection runs in this order: load the persisted baseline, record against it,
     * save the engine start time, start the timer, then register listeners, so events only arrive
     * once a baseline exists.
     */
    private void performCollection() {
        long start = System.currentTimeMillis();
        saveUsageStore();
        performUsageUpdateIfNecessary(true);
        saveEngineStartTime();
        startTimer();
        registerListeners();
        Logger.format("<-- collectUsage(%d ms)", (System.currentTimeMillis() - start));
    }



    private void saveEngineStartTime()
    {
        getSettings().updatePersistentContext("engine_start_time",
                String.valueOf(getHost().getCurrentTime()));
    }

    /**
     * Wall-clock time written on each periodic update and on stop; shouldRecalculate compares it
     * with boot time and the new snapshot time.
     */
    private void saveHealthCheckTime()
    {
        AlertRuleStore store = getSettings();
        if (store != null)
        {
            store.updatePersistentContext("engine_health_check_time", String.valueOf(System.currentTimeMillis()));
        }
    }

    private long getHealthCheckTime()
    {
        return getSettings().getLongValue("engine_health_check_time", 0L);
    }

    /**
     * Packs the conditions into bits: 4 for set 1, 8 for a zero-rated app, 16 for denied usage
     * access, 32 for zero-rated time, 64 for enabled package usage and 128 for backfill.
     */
    private static long buildUsageFlags(int set, boolean isZeroRatedApp, boolean isZeroRatedTime,
                                        boolean isUsageAccessDenied, boolean isPackageUsageEnabled,
                                        boolean isBackfill) {
        return (isZeroRatedApp ? 8L : 0L)
                | (set == 1 ? 4L : 0L)
                | (isZeroRatedTime ? 32L : 0L)
                | (isUsageAccessDenied ? 16L : 0L)
                | (isPackageUsageEnabled ? 64L : 0L)
                | (isBackfill ? 128L : 0L);
    }

}
