package com.velnovel.android.mdm.service.engine.manager.timer;

import com.velnovel.android.mdm.service.engine.common.types.TimerType;
import com.velnovel.android.mdm.service.engine.common.interfaces.TimingPolicy;

import java.util.concurrent.TimeUnit;

/**
 * Class representing the timer settings for a periodic timer
 */
public final class PeriodicTimerSettings implements TimingPolicy {

    /**
     * Initial delay before the first run
     */
    private final long delayMillis;

    /**
     * Timer period (in milliseconds)
     */
    private final long periodMillis;

    /**
     * Timer period time unit
     */
    private final TimeUnit timeUnit;

    /**
     * Creates a new instance of PeriodicTimerSettings
     * @param delayMillis The delay (in milliseconds)
     * @param periodMillis The period (in milliseconds)
     * @param timeUnit The time unit
     */
    public PeriodicTimerSettings(long delayMillis, long periodMillis, TimeUnit timeUnit) {
        // The delay is stored as given, and startTimer raises any delay under 1000 to 1000 before
        // scheduling.
        this.delayMillis = delayMillis;
        // This must be positive, because scheduleAtFixedRate rejects a period of zero or less.
        this.periodMillis = periodMillis;
        // The executor interprets both the delay and the period in this unit.
        this.timeUnit = timeUnit;
    }

    @Override
    public TimerType getRetryStrategy() {
        return TimerType.PeriodicTimer;
    }

    @Override
    public long getInitialDelay() {
        return this.delayMillis;
    }

    @Override
    public long getPeriod() {
        return this.periodMillis;
    }

    @Override
    public TimeUnit getTimeUnit() {
        return this.timeUnit;
    }
}
