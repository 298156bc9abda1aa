package com.velnovel.android.mdm.service.engine.manager.timer;

import com.velnovel.android.mdm.common.util.DateUtils;
import com.velnovel.android.mdm.common.util.Logger;
import com.velnovel.android.mdm.service.engine.common.types.TimerType;
import com.velnovel.android.mdm.service.engine.common.interfaces.Action;
import com.velnovel.android.mdm.service.engine.common.interfaces.EngineContext;
import com.velnovel.android.mdm.service.engine.common.interfaces.EngineTask;
import com.velnovel.android.mdm.service.engine.common.interfaces.TimingPolicy;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Manages the timers of the engine
 */
public class TimerManager implements EngineTask, Action {

    /**
     * Singleton instance of TimerManager
     */
    private static volatile TimerManager instance;

    /**
     * Instance lock (used for synchronization purposes) *
     */
    private final static Object lock = new Object();

    /**
     * Pool of threads
     */
    private static ScheduledThreadPoolExecutor executor;

    /**
     * System timers
     */
    private static HashMap<TimingPolicy, TimerTask> timers;

    /**
     * Indicates whether the TimerManager is running
     */
    private static boolean running = false;

    /**
     * Private ctor
     */
    private TimerManager() {
    }

    /**
     * @return singleton instance
     */
    public static TimerManager getInstance() {
        // This uses double-checked locking, which depends on the instance field being volatile.
        if (instance == null) {
            synchronized (TimerManager.class) {
                if (instance == null) {
                    instance = new TimerManager();
                }
            }
        }
        return instance;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void execute(EngineContext context) {
        // Calling this more than once has no further effect while the manager is running. After
        // perform, a new executor and an empty map replace the old ones.
        synchronized (lock) {
            if (!running) {
                // create pool of threads of a given size
                int maxPoolSize = 20;
                // The pool starts with one core thread. A ScheduledThreadPoolExecutor grows only
                // up to its core size, so the maximum of 20 does not add threads.
                executor = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(1);
                executor.setMaximumPoolSize(maxPoolSize);

                // instantiate timers map
                timers = new HashMap<TimingPolicy, TimerTask>();

                running = true;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void perform() {
        // stopTimer takes the same lock again, which works because Java monitors are reentrant.
        // The map itself is not changed while it is being iterated.
        synchronized (lock) {
            if (running) {
                // stop all active timers
                for (Map.Entry<TimingPolicy, TimerTask> task : timers.entrySet()) {
                    if (task.getValue().isScheduled()) {
                        stopTimer(task.getKey());
                    }
                }

                // destroy running threads
                executor.shutdown();

                running = false;
            }
        }
    }

    /**
     * Gets a TimingPolicy for periodic timer settings
     * @param task The task to associate with the timer
     * @param initialDelayMillis The initial delay (in milliseconds)
     * @param periodMillis The period (in milliseconds)
     * @return a TimingPolicy for periodic timer settings
     */
    public static TimingPolicy createPeriodicTimer(final TimerTask task, long initialDelayMillis, long periodMillis) {
        // This returns null when the task is null. The map is written here while holding the
        // lock, and execute must have run first or timers is null.
        TimingPolicy timer = null;
        if (null != task) {
            timer = new PeriodicTimerSettings(initialDelayMillis, periodMillis, TimeUnit.MILLISECONDS);
            // Each call makes a new policy object. Since the settings do not override equals,
            // every call adds its own map entry, keyed by object identity.
            synchronized (lock) {
                timers.put(timer, task);
            }
        }
        return timer;
    }

    /**
     * Gets a TimingPolicy for one-shot timer settings
     * @param task . The task to associate with the timer
     * @return a TimingPolicy for one-shot timer settings
     */
    public static TimingPolicy createOneShotTimer(final TimerTask task) {
        TimingPolicy timer = null;
        if (null != task) {
            timer = new OneShotTimerSettings(TimeUnit.MILLISECONDS);
            synchronized (lock) {
                timers.put(timer, task);
            }
        }
        return timer;
    }

    /**
     * Removes and disposes the given timer
     * @param timerSettings The timer to remove
     */
    public static void removeTimer(final TimingPolicy timerSettings) {
        // The timer is stopped before it is removed, so its future is cancelled while the task can
        // still be looked up.
        stopTimer(timerSettings);

        synchronized (lock) {
            timers.remove(timerSettings);
        }
    }

    /**
     * Starts the given timer
     * @param timerSettings The settings of the timer to start
     * @param delayMillis The initial delay (in milliseconds)
     */
    public static void startTimer(final TimingPolicy timerSettings, long delayMillis) {
        synchronized (lock) {
            TimerTask task = timers.get(timerSettings);

            ScheduledFuture<?> scheduledFuture = null;

            // if delay is less than 1 second, reset it to 1 second
            if (delayMillis < 1000) {
                delayMillis = 1000;
            }

            // An unknown policy or a task that is already scheduled is ignored, so starting twice
            // never creates a second future.
            if (null != task && !task.isScheduled()) {
                switch (timerSettings.getRetryStrategy()) {
                    case PeriodicTimer:
                        scheduledFuture = executor.scheduleAtFixedRate(task, delayMillis, timerSettings.getPeriod(), timerSettings.getTimeUnit());
                        task.setOneShot(false);
                        break;

                    case OneShotTimer:
                        scheduledFuture = executor.schedule(task, delayMillis, timerSettings.getTimeUnit());
                        task.setOneShot(true);
                        break;

                    default:
                        Logger.logFault("TimerManager", "We shouldn't be here! Incorrect timer type.");
                        break;
                }

                if (null != scheduledFuture) {
                    task.setScheduled(true);
                    task.setFuture(scheduledFuture);
                } else {
                    Logger.logFault("TimerManager", "Failed to start timer. schedule/scheduleAtFixedRate returned null.");
                }
            }
        }
    }

    /**
     * Starts the given timer
     * @param timerSettings The settings of the timer to start
     * @param alignWithPeriod Whether to align the start of the timer with period round about (relative to midnight)
     */
    public static void startTimer(final TimingPolicy timerSettings, boolean alignWithPeriod) {
        long roundDelay = timerSettings.getInitialDelay();
        if (alignWithPeriod == true){
            // The aligned delay replaces the policy's initial delay, for example 45 s before the
            // next 15-minute boundary.
            roundDelay = computeAlignedDelay(timerSettings);
        }
        startTimer(timerSettings, roundDelay);
    }


    /**
     * Starts the given timer
     * @param timerSettings The settings of the timer to start
     */
    public static void startTimer(final TimingPolicy timerSettings) {
        startTimer(timerSettings, false);
    }

    /**
     * Stops the given timer
     * @param timerSettings The settings of the timer to stop
     */
    public static void stopTimer(final TimingPolicy timerSettings) {
        synchronized (lock) {
            TimerTask task = timers.get(timerSettings);

            // if task's "scheduled" flag is set to true
            if (null != task && task.isScheduled()) {
                ScheduledFuture<?> future = task.getFuture();
                if (null != future) {
                    // removes the task from internal processing queue
                    future.cancel(false);
                    task.setScheduled(false);
                    task.setFuture(null);
                } else {
                    Logger.logFault("TimerManager", "Failed to stop timer. scheduledFuture is null.");
                }
            }
        }
    }

    /**
     * Computes the arbitrary value (rounded about the period) in which the requested delay that would align with (relative to midnight)
     * @param timer is the timer whose period determines the aligned delay that is returned
     * @return calculated delay that would align with the next period roundabout for example. Rounding the current time to the next 15 minute period relative to midnight
     * means the returned delay would tick off at exactly 1:15, 1:30.
     */
    private static long computeAlignedDelay(TimingPolicy timer){
        Date nowDate = new Date();
        Date startOfDayDate = DateUtils.getDayStart(nowDate);

        // Example: at 01:14:15 this is 4455 s. With a 900 s period, ((4454 / 900) + 1) * 900 =
        // 4500, so the delay is 45 s, or 45000 ms. A period under 1000 ms truncates to 0 and
        // causes a division by zero. Exactly on a boundary the result is 0.
        long secondsInDayUntilNow = (nowDate.getTime() - startOfDayDate.getTime()) / 1000;
        long timeIntervalPeriodInSeconds = timer.getPeriod() / 1000;
        long remainingTimeBeforePeriodicEvent = (((secondsInDayUntilNow - 1) / timeIntervalPeriodInSeconds) + 1) * timeIntervalPeriodInSeconds;
        remainingTimeBeforePeriodicEvent-=secondsInDayUntilNow;
        return (remainingTimeBeforePeriodicEvent*1000);
    }
}
