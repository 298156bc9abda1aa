package com.velnovel.android.mdm.service.engine.datausage;

public interface StatsSource
{
    /**
     * Takes the time bounds of the range to load.
     */
    StatsSnapshot loadSnapshotRange(final long beginTime, final long endTime);

    StatsSnapshot loadSnapshot(final int lowTag, final long beginTime, final long endTime);

    String mapInterfaceType(final String interfaceName);

    /** Reads NetworkStatsManager even where another source would be preferred. */
    void setForceNetworkStatsPolling(boolean forcePolling);
}
