package com.lorsatia.tbird.core.engine.platform.timer;

import java.util.concurrent.ScheduledFuture;

/** A periodic timer: its task, first delay and period; the future while it runs. */
public final class TimerConfig {
    final HandlerTask task;
    final long initialDelay;
    final long period;
    ScheduledFuture<?> future;

    TimerConfig(HandlerTask task, long initialDelay, long period) {
        this.task = task;
        this.initialDelay = initialDelay;
        this.period = period;
    }
}
