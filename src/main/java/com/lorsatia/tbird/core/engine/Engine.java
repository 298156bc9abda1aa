package com.lorsatia.tbird.core.engine;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.lorsatia.tbird.core.JobCallback;
import com.lorsatia.tbird.core.common.entities.Configuration;
import com.lorsatia.tbird.core.common.entities.ConfigurationException;
import com.lorsatia.tbird.core.engine.constants.EngineConstants;
import com.lorsatia.tbird.core.engine.contract.CancellableTask;
import com.lorsatia.tbird.core.engine.contract.ListenerHost;
import com.lorsatia.tbird.core.engine.datausage.network.DataUsageCollector;
import com.lorsatia.tbird.core.engine.networkcontext.NetworkContextMonitor;
import com.lorsatia.tbird.core.engine.persistentStore.DataStore;
import com.lorsatia.tbird.core.engine.persistentStore.PersistentStoreManager;
import com.lorsatia.tbird.core.engine.persistentStore.entities.MobileSubscriber;
import com.lorsatia.tbird.core.engine.persistentStore.entities.PlanConfig;
import com.lorsatia.tbird.core.engine.persistentStore.trimming.UsageTableTrimmer;
import com.lorsatia.tbird.core.engine.platform.util.DebugLog;
import com.lorsatia.tbird.core.engine.report.ReportRunner;
import com.lorsatia.tbird.core.engine.screen.ScreenStateProvider;
import com.lorsatia.tbird.core.engine.systemtime.SystemTimeProvider;
import com.lorsatia.tbird.core.engine.tracking.install.AppVersionProvider;
import com.velnovel.android.mdm.service.engine.manager.timer.TimerManager;

/**
 * The SDK's engine: runs one collection job at a time on its own thread. It starts the components
 * (0 screen state, 1 network context, 2 app versions, 3 system time) and the data usage collector,
 * has the collector read the byte counters and store usage rows (state 4 = ready), sends the
 * reports that are due, trims the tables and tells the job it is done.
 */
public final class Engine implements EngineContext {
    private static final String TAG = "TBEngine";
    /**
     * How long runJob waits for the collector to set state 4 before it gives up on the reports and
     * the trimming. The job then ends with success false.
     */
    private static final long COLLECT_TIMEOUT_MS = 60000L;
    private static Engine instance;

    /**
     * Indexed by component type: 0 screen state, 1 network context, 2 app versions, 3 system time.
     * getComponent, handleIntent and NetworkContextReceiver rely on these slots.
     */
    private final ListenerHost[] components = new ListenerHost[4];
    private DataUsageCollector collector;
    private Context context;
    private Configuration configuration;
    private volatile byte state;
    private volatile int mode;
    private volatile boolean running;
    private volatile boolean stopRequested;
    private long startElapsed;

    public static synchronized Engine getInstance() {
        if (instance == null) {
            instance = new Engine();
        }
        return instance;
    }

    /** Starts a job on the engine's thread; false while another job runs. */
    public synchronized boolean scheduleJob(final JobCallback job, Configuration config, boolean manual, int id) {
        // A call while a job runs is refused, not queued. running is cleared only in runJob's
        // finally block.
        if (running || job == null || config == null) {
            return false;
        }
        running = true;
        // Reset before the thread starts, so a flush from an earlier job does not end this one at
        // once.
        stopRequested = false;
        state = 0;
        mode = id;
        context = job.getContext().getApplicationContext();
        configuration = config;
        // The store is opened on the caller's thread, before any component that reads it is
        // started.
        PersistentStoreManager.getInstance().start(context, "tb.db", EngineConstants.storeVersion);
        new Thread(new Runnable() {
            @Override
            public void run() {
                runJob(job);
            }
        }, "TweetyBirdEngine").start();
        return true;
    }

    private void runJob(JobCallback job) {
        boolean success = false;
        try {
            // Holding the lock keeps flush from clearing the collector between startComponents and
            // the post.
            synchronized (this) {
                startComponents();
                collector.postEmptyMessage(1337);
            }
            long deadline = SystemClock.elapsedRealtime() + COLLECT_TIMEOUT_MS;
            // Polls every 20 ms. The loop ends when the collector reports state 4, when flush asks
            // to stop, or after 60 s.
            while (!isActive() && !stopRequested && SystemClock.elapsedRealtime() < deadline) {
                Thread.sleep(20);
            }
            if (isActive()) {
                new ReportRunner(this).run();
                UsageTableTrimmer.setTrimming(true);
                success = UsageTableTrimmer.trimTables(PersistentStoreManager.getInstance(), this);
            }
        } catch (ConfigurationException | InterruptedException e) {
            DebugLog.reportError(TAG, "Job stopped: " + e.getMessage());
        } finally {
            // running is cleared before onJobDone, so the callback can schedule the next job at
            // once.
            synchronized (this) {
                running = false;
            }
            // Reached on every path, including timeout, a stop request and exceptions, so the job
            // always hears the outcome.
            job.onJobDone(success);
        }
    }

    private synchronized void startComponents() throws ConfigurationException {
        startElapsed = SystemClock.elapsedRealtime();
        TimerManager.getInstance().execute(null);
        // Components are created only once. Later jobs reuse them until flush empties the slots.
        if (components[0] == null) {
            components[0] = new ScreenStateProvider();
            components[1] = NetworkContextMonitor.getInstance();
            components[2] = new AppVersionProvider();
            components[3] = new SystemTimeProvider();
            // Started in slot order; flush stops them in reverse order.
            for (ListenerHost component : components) {
                ((BaseEngine) component).start(this);
            }
            collector = DataUsageCollector.getInstance();
            collector.start(this);
        }
    }

    /** Runs the jobs a service-mode host asks for: a collection without a job to report to. */
    public void runJobs() {
        // collector is null before the first job and after flush; the request is then dropped.
        if (collector != null) {
            collector.postEmptyMessage(1337);
        }
    }

    public void handleIntent(Intent intent) {
        ListenerHost network = components[1];
        if (network != null) {
            network.getHandler().handleIntent(intent);
        }
    }

    public boolean isRunning() {
        return running;
    }

    /** Saves the collector's snapshot and stops the collector and the components. */
    public synchronized void flush() {
        // Makes a waiting runJob leave its loop. When no job runs, this stays false.
        stopRequested = running;
        if (collector != null) {
            if (collector.isRunning()) {
                // The snapshot is saved before stop, while the collector still holds it.
                collector.saveLastSnapshot();
            }
            collector.stop();
            collector = null;
        }
        // Stops the components in the reverse of their start order and empties each slot.
        for (int i = components.length - 1; i >= 0; i--) {
            if (components[i] != null) {
                ((BaseEngine) components[i]).stop();
                components[i] = null;
            }
        }
        // Back to 0, so isActive stays false until the collector reports ready again.
        state = 0;
    }

    @Override
    public PlanConfig getPlanConfig(String planName, boolean roaming) {
        return PersistentStoreManager.getInstance().findPlanConfig(getMobileSubscriber(), planName, roaming);
    }

    @Override
    public void setState(byte state) {
        this.state = state;
    }

    @Override
    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public void startService(Intent intent) {
        // context is null until the first scheduleJob.
        context.startService(intent);
    }

    @Override
    public ListenerHost getComponent(int componentType) {
        return componentType >= 0 && componentType < components.length ? components[componentType] : null;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public Context getApplicationContext() {
        return context;
    }

    @Override
    public boolean isActive() {
        // State 4 is the ready state that the collector sets through setState.
        return state == 4;
    }

    @Override
    public CancellableTask getCollector() {
        return collector;
    }

    @Override
    public DataStore getPersistentStore() {
        return PersistentStoreManager.getInstance();
    }

    @Override
    public TimerManager getTimerManager() {
        return TimerManager.getInstance();
    }

    @Override
    public PlanConfig getMobilePlanConfig() {
        return getPlanConfig("Mobile", false);
    }

    @Override
    public MobileSubscriber getMobileSubscriber() {
        NetworkContextMonitor network = (NetworkContextMonitor) components[1];
        return network == null ? null : network.getMobileSubscriber();
    }

    @Override
    public long getElapsedTime() {
        // The elapsedRealtime at which the components were last started; this is a point in time,
        // not a duration.
        return startElapsed;
    }

    @Override
    public void refresh() {
        runJobs();
    }

    @Override
    public Configuration getConfiguration() {
        return configuration;
    }

    @Override
    public boolean isStopRequested() {
        return stopRequested;
    }

    @Override
    public boolean isPaused() {
        return false;
    }

    @Override
    public boolean isOnline() {
        NetworkContextMonitor network = (NetworkContextMonitor) components[1];
        // True when any connection is up, as reported by the monitor's isRetrying.
        return network != null && network.isRetrying();
    }

    @Override
    public boolean isEnabled() {
        return isActive();
    }

    @Override
    public boolean isInterrupted() {
        return stopRequested;
    }
}
