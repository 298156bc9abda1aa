package com.velnovel.android.mdm.service.engine.persistentStore.legacy;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.mdm.common.sdk.entities.Location;
import com.velnovel.android.mdm.common.util.Logger;
import com.lorsatia.tbird.core.common.util.StringUtils;
import com.velnovel.android.mdm.service.engine.persistentStore.entities.UpgradeMapping;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads Location objects from a legacy MBM database and creates UpgradeMapping
 * objects for future reference.
 * 
 */
final class LegacyLocationController extends LegacyController {
	// Constants
	private static final String TAG = StringUtils.left("LegacyLocationController", 23);

	/**
	 * Read historic locations.
	 * 
	 * @param legacyDatabase
	 *            Opened legacy mbm.db database
	 * @return Collections of restored Location objects grouped with their
	 *         UpgradeMapping object
	 */
	public static List<LegacyImportItem> readLegacyLocations(SQLiteDatabase legacyDatabase) {
		// Variables
		Map<String, Integer> columnMap = null;

		// The list is returned even after a read error, so callers get the rows read before the
		// failure, or an empty list.
		List<LegacyImportItem> result = new ArrayList<LegacyImportItem>();
		UpgradeMapping upgradeMapping = null;
		Cursor locationCursor = null;

		try {
			// Retrieve the location data.
			locationCursor = legacyDatabase.rawQuery("SELECT * FROM location ORDER BY id ASC", null);

			// Build the list of location objects with their mappings.
			if (locationCursor != null && locationCursor.moveToFirst()) {
				columnMap = LegacyController.buildColumnIndex(locationCursor);
				do {
					Location restoredLocation = readLocation(locationCursor, columnMap);
					// This pairs the legacy "id" column with "location_id" so the new id can be
					// filled in once the location is matched or inserted.
					upgradeMapping = LegacyController.readUpgradeMapping(locationCursor, columnMap, "location_id", "id", null);
					LegacyImportItem importItem = new LegacyImportItem();
					importItem.setEntity(restoredLocation);
					importItem.setMapping(upgradeMapping);
					result.add(importItem);
				} while (locationCursor.moveToNext());
			}
		} catch (Exception e) {
			// Errors are logged and swallowed, so a broken location table does not stop the rest
			// of the import.
			Logger.logFault(TAG, e.toString());
		} finally {
			if (locationCursor != null) {
				locationCursor.close();
			}
		}

		return result;
	}

	/**
	 * Builds a Location from the cursor's current row.
	 */
	private static Location readLocation(Cursor cursor, Map<String, Integer> columns) {
		Location restoredLocation = new Location();
		// Coordinates are read as integers, matching how the legacy table stores them; no scaling
		// is done here.
		restoredLocation.setLatitude(cursor.getInt(columns.get("latitude")));
		restoredLocation.setLongitude(cursor.getInt(columns.get("longitude")));
		restoredLocation.setGranularity(cursor.getInt(columns.get("granularity")));
		return restoredLocation;
	}
}
