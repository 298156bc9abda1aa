package com.lorsatia.tbird.core.engine.platform.timer;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The SDK engine's periodic timers, run on one scheduler thread.
 */
public final class TimerManager {
    private static final TimerManager instance = new TimerManager();
    private static ScheduledExecutorService executor;

    public static TimerManager getInstance() {
        return instance;
    }

    private static synchronized ScheduledExecutorService executor() {
        if (executor == null) {
            executor = Executors.newSingleThreadScheduledExecutor();
        }
        return executor;
    }

    public static TimerConfig createTimer(HandlerTask task, long initialDelayMillis, long periodMillis) {
        return new TimerConfig(task, initialDelayMillis, periodMillis);
    }

    /** Starts the timer; aligned, its first run falls on the next multiple of its period. */
    public static synchronized void startTimerAdjusted(TimerConfig timer, boolean alignWithPeriod) {
        removeTimer(timer);
        long delay = alignWithPeriod ? timer.period - System.currentTimeMillis() % timer.period : timer.initialDelay;
        timer.future = executor().scheduleAtFixedRate(timer.task, delay, timer.period, TimeUnit.MILLISECONDS);
    }

    public static synchronized void removeTimer(TimerConfig timer) {
        if (timer != null && timer.future != null) {
            timer.future.cancel(false);
            timer.future = null;
        }
    }
}
