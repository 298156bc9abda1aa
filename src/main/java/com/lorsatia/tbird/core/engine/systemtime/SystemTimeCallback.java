package com.lorsatia.tbird.core.engine.systemtime;

/** Told when the clock, date or time zone was changed. */
public interface SystemTimeCallback {
    /**
     * Called once per broadcast; which change it was is not passed on.
     */
    void onTimeChanged();
}
