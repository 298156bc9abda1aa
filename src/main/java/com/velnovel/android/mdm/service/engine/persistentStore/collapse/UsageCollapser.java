package com.velnovel.android.mdm.service.engine.persistentStore.collapse;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.mdm.common.util.Logger;
import com.velnovel.android.mdm.service.engine.persistentStore.PersistentStoreHelper;

/**
 * Merges old usage rows into hourly (level 1) or daily (level 2) rows, one day of rows per batch,
 * and deletes usage that is older than the kept history.
 */
final class UsageCollapser {
    private static final long DAY_MILLIS = 86400000L;
    private static final String GROUP_COLUMNS = "plan_config_id, app_version_id, location_id, mobile_network_id, "
            + "wifi_network_id, usage_category, radio_access_technology, flags, time_zone_offset";

    /**
     * Volatile so a value written on one thread is seen on another without locking.
     */
    private static volatile boolean running;
    private static volatile boolean stopRequested;

    private UsageCollapser() {
    }

    static boolean isRunning() {
        return running;
    }

    static void setStopRequested(boolean stop) {
        stopRequested = stop;
    }

    static boolean collapseUsage(PersistentStoreHelper helper, int level, long before) {
        // Any level other than 1 collapses into day buckets.
        final long bucket = level == 1 ? 3600000L : DAY_MILLIS;
        final String key = level == 1 ? "next_hourly_collapse_start_time" : "next_daily_collapse_start_time";
        SQLiteDatabase db = helper.getWritableDatabase();
        boolean changed = false;
        running = true;
        // Cleared at each start, so a stop requested before this call does not cancel it.
        stopRequested = false;
        try {
            // Resumes from the saved next start time, but never earlier than the oldest usage row;
            // a missing value reads as 0.
            long start = Math.max(readLong(db, "SELECT value FROM persistent_context WHERE key = ?", new String[]{key}),
                    readLong(db, "SELECT MIN(timestamp) FROM usage", null));
            // One day per batch, each in its own transaction, so a stop leaves every finished day
            // saved and the next run resumes after it.
            while (start < before && !stopRequested) {
                // With start 0 and before at 36 h, the batches are [0, 24 h) and [24 h, 36 h).
                long end = Math.min(start + DAY_MILLIS, before);
                changed |= collapseBatch(db, bucket, start, end, key);
                start = end;
            }
        } finally {
            running = false;
        }
        Logger.format("<--> collapseUsage(%d, %d => %s)", level, before, String.valueOf(changed));
        return changed;
    }

    private static boolean collapseBatch(SQLiteDatabase db, long bucket, long start, long end, String key) {
        String[] range = {String.valueOf(start), String.valueOf(end)};
        db.beginTransaction();
        try {
            // Taken before the insert: the delete removes only ids up to this, so merged rows
            // added to the same range stay if they get larger ids.
            long maxId = readLong(db, "SELECT MAX(id) FROM usage WHERE timestamp >= ? AND timestamp < ?", range);
            long rows = readLong(db, "SELECT COUNT(*) FROM usage WHERE timestamp >= ? AND timestamp < ?", range);
            // Collapses only when grouping would leave fewer rows; when every row is already alone
            // in its group, re-inserting changes nothing.
            boolean collapse = rows > readLong(db, "SELECT COUNT(*) FROM (SELECT 1 FROM usage WHERE timestamp >= ? AND timestamp < ? GROUP BY "
                    + GROUP_COLUMNS + ", timestamp - ((timestamp + time_zone_offset * 1000) % " + bucket + "))", range);
            if (collapse) {
                // Bucket start in local time, offset in seconds: with +3600 s and hourly buckets,
                // 7,200,500 ms becomes 7,200,500 - (10,800,500 % 3,600,000) = 7,200,000.
                db.execSQL("INSERT INTO usage (" + GROUP_COLUMNS + ", timestamp, ingress_usage, egress_usage, backfill_period) "
                        + "SELECT " + GROUP_COLUMNS + ", timestamp - ((timestamp + time_zone_offset * 1000) % " + bucket + ") AS bucket_start, "
                        + "SUM(ingress_usage), SUM(egress_usage), MAX(backfill_period) FROM usage "
                        + "WHERE timestamp >= ? AND timestamp < ? GROUP BY " + GROUP_COLUMNS + ", bucket_start", new Object[]{start, end});
                db.execSQL("DELETE FROM usage WHERE timestamp >= ? AND timestamp < ? AND id <= ?", new Object[]{start, end, maxId});
            }
            // Saved in the same transaction even when nothing collapsed, so the day is not scanned
            // again.
            db.execSQL("INSERT OR REPLACE INTO persistent_context(key, value) VALUES(?, ?)", new Object[]{key, String.valueOf(end)});
            db.setTransactionSuccessful();
            return collapse;
        } finally {
            db.endTransaction();
        }
    }

    static boolean trimHistoricalUsage(PersistentStoreHelper helper, long before) {
        return delete(helper, "usage", "timestamp", before);
    }

    /**
     * Deletes usage_stat rows by end_time; true only when at least one row went.
     */
    static boolean trimUsageBefore(PersistentStoreHelper helper, long before) {
        return delete(helper, "usage_stat", "end_time", before);
    }

    private static boolean delete(PersistentStoreHelper helper, String table, String column, long before) {
        // Set during trims too, so isRunning also reports a trim in progress.
        running = true;
        try {
            int deleted = helper.getWritableDatabase().delete(table, column + " < ?", new String[]{String.valueOf(before)});
            Logger.format("<--> trim(%s, %d => %d)", table, before, deleted);
            return deleted > 0;
        } finally {
            running = false;
        }
    }

    /**
     * 0 for no row or a NULL value, as MIN over an empty table gives; the value is parsed from its
     * string form.
     */
    private static long readLong(SQLiteDatabase db, String sql, String[] args) {
        Cursor cursor = db.rawQuery(sql, args);
        try {
            return cursor.moveToFirst() && !cursor.isNull(0) ? Long.parseLong(cursor.getString(0)) : 0L;
        } finally {
            cursor.close();
        }
    }
}
