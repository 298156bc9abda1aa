/*
 * Timing policy for a timer that fires once; TimerManager.startTimer schedules it with
 * executor.schedule, using the fixed delay below and the unit given to the constructor.
 */
package com.velnovel.android.mdm.service.engine.manager.timer;

import com.velnovel.android.mdm.service.engine.common.types.TimerType;
import com.velnovel.android.mdm.service.engine.common.interfaces.TimingPolicy;

import java.util.concurrent.TimeUnit;

/**
 * Timer settings for a one-shot timer
 */
public final class OneShotTimerSettings implements TimingPolicy {

    /**
     * In the unit from getTimeUnit; createOneShotTimer passes milliseconds, which makes this five
     * minutes.
     */
    private final long delayMillis = 300000;
    /**
     * Zero because startTimer reads the period only for periodic timers.
     */
    private final long periodMillis = 0;
    private final TimeUnit timeUnit;

    public OneShotTimerSettings(TimeUnit timeUnit) {
        this.timeUnit = timeUnit;
    }

    @Override
    public TimerType getRetryStrategy() {
        return TimerType.OneShotTimer;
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
