package com.velnovel.android.mdm.service.engine.persistentStore.legacy;

/**
 * Tracks usage against a limit to report the percentage used, clamped to the range 0 to 100.
 */
public final class UsagePercentageTracker {

    private long startUsage, startLimit, currentUsage, peakUsage, currentLimit, baseUsage;

    public final long getStartUsage() {
        return startUsage;
    }

    public final void setStartUsage(long value) {
        startUsage = value;
    }

    public final void setStartLimit(long value) {
        startLimit = value;
    }

    public final long getCurrentUsage() {
        return currentUsage;
    }

    /**
     * The peak only ever rises, so a drop in current usage is kept as the gap between peak and
     * current.
     */
    public final void setCurrentUsage(long value) {
        currentUsage = value;
        peakUsage = Math.max(value, peakUsage);
    }

    public final int getPercentUsed() {
        // Calculate usage delta. The import walks back from the peak position towards
        // startUsage, so the part done is the gap between peak and current.
        long currentDelta = peakUsage - currentUsage;
        long initialDelta = peakUsage - startUsage;

        // Calculate percent used
        int percentUsed = (int) Math.round(((double) currentDelta / initialDelta) * 100.0);

        // Clamp value between 0 and 100
        int capPercentUsed = Math.max(percentUsed, 0);
        capPercentUsed = Math.min(capPercentUsed, 100);
        return capPercentUsed;
    }
}
