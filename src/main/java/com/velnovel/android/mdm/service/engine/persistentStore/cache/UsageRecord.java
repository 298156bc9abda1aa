/*
 * Holds one usage sample: a span from start time to end time, a count, and whether the usage is
 * zero-rated. Note the constructor's argument order is start, count, end. Values are set only in
 * the constructor and read through getters.
 */
package com.velnovel.android.mdm.service.engine.persistentStore.cache;

public final class UsageRecord {

    private long startTime;
    private int count;
    private long endTime;
    private boolean zeroRated;

    public UsageRecord(long startTime, int count, long endTime, boolean zeroRated) {
        this.startTime = startTime;
        this.count = count;
        this.endTime = endTime;
        this.zeroRated = zeroRated;
    }

    public final long getStartTime() {
        return startTime;
    }

    public final int getCount() {
        return count;
    }

    public final long getEndTime() {
        return endTime;
    }

    public final boolean isZeroRated() {
        return zeroRated;
    }

}
