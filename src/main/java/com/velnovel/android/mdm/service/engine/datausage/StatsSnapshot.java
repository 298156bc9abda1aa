package com.velnovel.android.mdm.service.engine.datausage;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A collection of StatsRecord entries, keyed by their record key, together with a snapshot id.
 */
public final class StatsSnapshot implements Serializable
{
    private final int snapshotId;
    private final Map<String, StatsRecord> records;

    /**
     * Records are keyed by StatsRecord.buildKey(), so at most one record is kept per key.
     */
    public StatsSnapshot(int snapshotId)
    {
        this.snapshotId = snapshotId;

        this.records = new HashMap<>();
    }

    /**
     * @param statsRecord statsRecord to add
     * @return true if statsRecord has more total bytes than the one existing in the map with the same key, false otherwise
     */
    public final boolean addIfNewer(final StatsRecord statsRecord)
    {
        StatsRecord oldStatsRecord = records.get(statsRecord.buildKey());

        //  Only replace the old statsRecord with the new one if it has more total bytes
        if (oldStatsRecord == null || statsRecord.getTotalBytes() > oldStatsRecord.getTotalBytes()) {
            records.put(statsRecord.buildKey(), statsRecord);

            return true;
        }

        return false;
    }

    /**
     * Replaces any record with the same key without comparing byte counts.
     */
    public final void put(StatsRecord statsRecord)
    {
        records.put(statsRecord.buildKey(), statsRecord);
    }

    /**
     * Adds bytes into the existing record in place. Only rx and tx bytes are summed, and other
     * fields of the incoming record are ignored. An unseen key stores the incoming object itself.
     */
    public final void merge(StatsRecord statsRecord)
    {
        StatsRecord oldRecord = records.get(statsRecord.buildKey());

        //  Merge wouldn't be necessary if record didn't already exist
        if (oldRecord == null) {
            records.put(statsRecord.buildKey(), statsRecord);
            return;
        }

        //  Update RX and TX bytes for the old record
        oldRecord.addRxBytes(statsRecord.getRxBytes());
        oldRecord.addTxBytes(statsRecord.getTxBytes());
    }

    /**
     * This is a live view of the map, so changes to the snapshot show up in it.
     */
    public final Collection<StatsRecord> getRecords()
    {
        return records.values();
    }

    public final StatsRecord getRecord(String key)
    {
        return records.get(key);
    }

    /**
     * Searches for a {@link StatsRecord} using its name.
     * Use this if you expect to match a name to a unique record.
     *
     * @param name can be {@code null}.
     * @return the first {@link StatsRecord} whose name matches or null if none match.
     */
    public final StatsRecord findByName(final String name)
    {
        // HashMap iteration order is unspecified, so when several records share a name, "first"
        // means any one of them.
        for (final StatsRecord r : records.values())
        {
            if (r.getName() == null ? name == null : r.getName().equals(name))
            {
                return r;
            }
        }
        return null;
    }

    public final int getSnapshotId()
    {
        return snapshotId;
    }
}
