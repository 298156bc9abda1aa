package com.lorsatia.tbird.core.engine.contract;

/** Listener of the data usage collector's updates. */
public interface Tag {
    /**
     * Called when the collector's readings reach a new hour.
     */
    void onHourRollover();

    void onRegularUpdate();
}
