package com.velnovel.android.mdm.service.engine.persistentStore.legacy;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.common.util.Logger;
import com.velnovel.android.mdm.service.engine.persistentStore.entities.LegacyUsageItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads the legacy data_usage table (timestamp, operator_id, package_id, location_id, wifi_id,
 * rx_bytes, tx_bytes, time_zone_offset) and turns its legacy ids into this database's ids through
 * the upgrade mappings written by the synchronous import.
 */
final class LegacyUsageReader extends LegacyController {
    private static final String TAG = "LegacyUsageReader";

    /**
     * Rows with from <= timestamp < to, oldest first. A failure is logged and the rows read before
     * it are still returned.
     */
    static List<LegacyUsageItem> readUsageBetween(SQLiteDatabase database, long from, long to, Map<String, Integer> mappings) {
        List<LegacyUsageItem> items = new ArrayList<LegacyUsageItem>();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT * FROM data_usage WHERE timestamp >= ? AND timestamp < ? ORDER BY timestamp ASC",
                    new String[]{String.valueOf(from), String.valueOf(to)});
            if (cursor != null && cursor.moveToFirst()) {
                Map<String, Integer> columns = buildColumnIndex(cursor);
                do {
                    items.add(readUsage(cursor, columns, mappings));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.logFault(TAG, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return items;
    }

    /**
     * Long.MAX_VALUE when the table is empty or cannot be read, so it sorts after any real
     * timestamp.
     */
    static long readEarliestDataUsage(SQLiteDatabase database) {
        long earliest = Long.MAX_VALUE;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT MIN(timestamp) FROM data_usage", null);
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                earliest = cursor.getLong(0);
            }
        } catch (Exception e) {
            Logger.logFault(TAG, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return earliest;
    }

    private static LegacyUsageItem readUsage(Cursor cursor, Map<String, Integer> columns, Map<String, Integer> mappings) {
        LegacyUsageItem item = new LegacyUsageItem();
        Integer operatorId = readId(cursor, columns, "operator_id");
        if (operatorId != null) {
            // An operator maps twice: to its mobile network, and through its legacy plan to the
            // new plan config. Without a plan mapping the plan stays unset.
            item.setMobileNetworkId(mappings.get(mappingKey("operator_id_mobile_network_id", operatorId)));
            Integer legacyPlanId = mappings.get(mappingKey("operator_id_legacy_plan_id", operatorId));
            if (legacyPlanId != null) {
                item.setPlanConfigId(mappings.get(mappingKey("plan_id", legacyPlanId)));
            }
        }
        item.setAppVersionId(lookup(cursor, columns, "package_id", mappings));
        item.setLocationId(lookup(cursor, columns, "location_id", mappings));
        item.setWifiNetworkId(lookup(cursor, columns, "wifi_id", mappings));
        // Every legacy row counts as data usage.
        item.setUsageCategory(UsageCategoryEnum.Data.ordinal());
        item.setTimestamp(cursor.getLong(columns.get("timestamp")));
        item.setTimeZoneOffset(cursor.getInt(columns.get("time_zone_offset")));
        item.setIngressUsage(cursor.getLong(columns.get("rx_bytes")));
        item.setEgressUsage(cursor.getLong(columns.get("tx_bytes")));
        return item;
    }

    /**
     * The column name is also the key prefix: package_id 12 is looked up as "package_id:12". A
     * NULL or unmapped id gives null.
     */
    private static Integer lookup(Cursor cursor, Map<String, Integer> columns, String column, Map<String, Integer> mappings) {
        Integer legacyId = readId(cursor, columns, column);
        return legacyId == null ? null : mappings.get(mappingKey(column, legacyId));
    }

    private static Integer readId(Cursor cursor, Map<String, Integer> columns, String column) {
        // A column missing from the row throws here on unboxing; the caller's catch logs it and
        // ends the read.
        int index = columns.get(column);
        return cursor.isNull(index) ? null : cursor.getInt(index);
    }
}
