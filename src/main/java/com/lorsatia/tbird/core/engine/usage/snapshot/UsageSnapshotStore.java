package com.lorsatia.tbird.core.engine.usage.snapshot;

import com.lorsatia.tbird.core.engine.datausage.network.DataUsageCollector;
import com.lorsatia.tbird.core.engine.datausage.network.UntrackedUsage;
import com.lorsatia.tbird.core.engine.persistentStore.DataStore;
import com.lorsatia.tbird.core.engine.platform.util.DebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps the collector's last usage snapshot in a file of the app's data directory, so the next run
 * computes its deltas from it.
 */
public final class UsageSnapshotStore {
    private static final String TAG = "UsageSnapshotStore";
    private final DataUsageCollector collector;

    public UsageSnapshotStore(DataUsageCollector collector) {
        this.collector = collector;
    }

    private File file() {
        File dir = new File(collector.getContext().getFilesDir(), "tbsnapshot");
        // The mkdirs result is ignored; a failure shows up later as a missing file or a logged
        // write error.
        dir.mkdirs();
        return new File(dir, "stored_stats");
    }

    /** The stored snapshot, or null when there is none or it cannot be read. */
    public UntrackedUsage readSnapshot(DataStore store) {
        File file = file();
        if (!file.exists()) {
            return null;
        }
        // Any failure, including a changed class that no longer deserializes, reads as no
        // snapshot.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (UntrackedUsage) in.readObject();
        } catch (Exception e) {
            DebugLog.reportError(TAG, "Could not read the stored snapshot: " + e);
            return null;
        }
    }

    public void writeSnapshot(UntrackedUsage snapshot) {
        File file = file();
        // The old file goes first, so a null snapshot or a failed write leaves no snapshot rather
        // than the previous one.
        file.delete();
        if (snapshot == null) {
            return;
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(snapshot);
        } catch (Exception e) {
            DebugLog.reportError(TAG, "Could not store the snapshot: " + e);
        }
    }
}
