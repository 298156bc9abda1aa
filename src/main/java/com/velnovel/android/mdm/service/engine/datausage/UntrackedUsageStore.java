/*
 * Saves one usage snapshot to a single file in the app's data directory with Java serialization,
 * and reads it back. persist deletes the old file first, converts the snapshot to an
 * InterfaceState record and writes it; load deserializes the record and rebuilds a snapshot,
 * looking the network and subscriber up again through an AlertRuleStore. Both use the same path
 * from getStoragePath, which depends on the collector's context. I/O errors are logged rather than
 * thrown, and load returns null whenever reading fails.
 */
package com.velnovel.android.mdm.service.engine.datausage;

import com.velnovel.android.mdm.common.sdk.entities.MobileNetwork;
import com.velnovel.android.mdm.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.mdm.common.util.CommonUtils;
import com.velnovel.android.mdm.common.util.Logger;
import com.lorsatia.tbird.core.common.util.StringUtils;
import com.velnovel.android.mdm.service.engine.common.interfaces.dao.AlertRuleStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Handles the persistence (save and restore) of the untracked usage snapshot on disk
 */
public final class UntrackedUsageStore {
	
	private static final String TAG = "UntrackedUsageHelper";
	

    private final DataUsageCollector mDataUsageCollector;

    public UntrackedUsageStore(DataUsageCollector dataUsageCollector) {
        mDataUsageCollector = dataUsageCollector;
    }

    public void persist(UntrackedUsageSnapshot untrackedUsageSnapshot) {

		// Deleting first means that if the path turns out null or the file cannot be opened, no
		// stale snapshot from an earlier save remains for load to read.
		deleteStoredFile();

		// When no data directory is available the path is null and nothing is written.
		String path = getStoragePath();
		if (path == null) {
            Logger.logFault(TAG, "No data directory available, stats not persisted.");
			return;
		}
		InterfaceState state = toRecord(untrackedUsageSnapshot);

		// The two streams are tracked separately so the file stream is still closed when the
		// object stream constructor fails.
		ObjectOutputStream objectOutputStream = null;
		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(path);
			objectOutputStream = new ObjectOutputStream(fileOutputStream);

			objectOutputStream.writeObject(state);
		} catch (IOException e) {
            Logger.logFault(TAG, "Caught exception while persisting stats. ex: " + e.getMessage());
		} finally {
			try {
				if (objectOutputStream != null) {
					// Flushing before close pushes any buffered serialized bytes through to the
					// file stream.
					objectOutputStream.flush();
					objectOutputStream.close();
				}
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
			} catch (IOException e) {
                Logger.logFault(TAG, "Failed to close oos/fos while persisting stats. ex: " + e.getMessage());
			}
		}
	}

	/**
	 * Attempts to retrieve the last {@link UntrackedUsageSnapshot} from disk
	 * @return	the {@code UntrackedUsageSnapshot} or null
	 */
	public UntrackedUsageSnapshot load(AlertRuleStore store) {
		// A null path, a missing file, a wrong record type or a corrupt stream all end in the
		// catch below, so load then returns null.
		final String path = getStoragePath();
		
		// Streams for reading the stored object
		FileInputStream fileInputStream = null;
		ObjectInputStream objectInputStream = null;

		// The retrieved state could be null
		UntrackedUsageSnapshot retrievedState = null;

		try {				
			// Open the streams
			fileInputStream = new FileInputStream(path);
			objectInputStream =  new ObjectInputStream(fileInputStream);

			// Retrieve the snapshot
			InterfaceState interfaceState = (InterfaceState)objectInputStream.readObject();
			
			// Check if something was retrieved
			if (interfaceState != null) {
				// We retrieved something from disk
				retrievedState = fromRecord(interfaceState, store);
			}
		} catch (Exception e) {
            Logger.logFault(TAG, "Caught exception while reading stats. ex:: " + e.getMessage());
		} finally {
			// Clean up
			try {
				if (objectInputStream != null) {
					objectInputStream.close();
				}
				if (fileInputStream != null) {
					fileInputStream.close();
				}
			} catch (IOException e) {
                Logger.logFault(TAG, "Failed to close ois/fis while reading stats. ex: " + e.getMessage());
			}
		}

		return retrievedState;
	}

	/**
	 * Remove the previously stored state file
	 */
	private void deleteStoredFile() {
		String path = getStoragePath();
		try {
			// With a null path the File constructor throws NullPointerException, caught below; a
			// missing file just makes delete return false, which is ignored.
			new File(path).delete();
		} catch (NullPointerException e) {
            Logger.logFault(TAG, "Caught an NPE while deleting the stored stats file. ex: " + e.getMessage());
		}

	}

	/**
	 * Returns the path of the stored state file, or null when no data directory is available
	 */
	private String getStoragePath() {

		String path = null;	
		String dataDir = CommonUtils.getDataDir(mDataUsageCollector.getContext());
		if (StringUtils.isNotEmpty(dataDir)) {
			// mkdirs runs on every call so the folder exists before FileOutputStream opens the
			// file; for example data dir /data/app gives /data/app/phxsnapshot/stored_stats_v2.
			File dir = new File(dataDir + "/phxsnapshot/");
			dir.mkdirs();
			path = dataDir + "/phxsnapshot/" + "stored_stats_v2";
		}        

		return path;
	}
	
	/**
	 * Copies only the two stats snapshots, the active flag, the network's MCC and MNC, the
	 * subscriber's hashed IMSI, the timestamp and the time-zone offset; location, plan config,
	 * roaming and the other fields are not saved. A null network or subscriber stores null keys.
	 */
	private static InterfaceState toRecord(UntrackedUsageSnapshot model) {

		InterfaceState record = new InterfaceState();
		record.setCurrentStats(model.getConnection());
		record.setPreviousStats(model.getUsageCounters());
		
		record.setActive(model.isActive());
		
		MobileNetwork network = model.getMobileNetwork();
		record.setInterfaceName(network == null ? null : network.getMcc());
		record.setInterfaceKey(network == null ? null : network.getMnc());	
		MobileSubscriber subscriber = model.getMobileSubscriber();
		record.setInterfaceDisplay(subscriber == null ? null : subscriber.getHashedIMSI());

		record.setLastUpdate(model.getTimestamp());
		// The time-zone offset is kept in the record's priority slot, and fromRecord reads it back
		// from there.
		record.setPriority(model.getTimeZoneOffset());

		return record;
	}
	
	/**
	 * Network and subscriber are not stored whole but fetched from the store by the saved MCC/MNC
	 * and hashed IMSI, so the rebuilt values are whatever the store returns for those keys,
	 * including null keys.
	 */
	private static UntrackedUsageSnapshot fromRecord(InterfaceState record, AlertRuleStore store) {

		UntrackedUsageSnapshot model = new UntrackedUsageSnapshot();
		model.setActive(record.isActive());
		
		MobileNetwork network = store.fetchMobileNetwork(record.getInterfaceName(), record.getInterfaceKey());
		model.setMobileNetwork(network);
		MobileSubscriber subscriber = store.fetchMobileSubscriber(record.getInterfaceDisplay());
		model.setMobileSubscriber(subscriber);
		
		model.setTimestamp(record.getLastUpdate());
		model.setTimeZoneOffset(record.getPriority());
		
		model.setConnection(record.getCurrentStats());
		model.setUsageCounters(record.getPreviousStats());

        StringBuilder sb = new StringBuilder()
                .append("mIsRoaming: ").append(model.isActive())
                .append(". mobileNetwork: ").append(network == null ? null : network.getId())
                .append(". mobileSubscriber: ").append(subscriber == null ? null : subscriber.getId())
                .append(". mTimeStamp: ").append(model.getTimestampDate())
                .append(". mTimeZoneOffset: ").append(model.getTimeZoneOffset());

		return model;
	}
}
