package com.lorsatia.tbird.core.engine.persistentStore.trimming;

import android.database.Cursor;

import com.lorsatia.tbird.core.common.entities.ConfigurationException;
import com.lorsatia.tbird.core.common.util.LocaleFormat;
import com.lorsatia.tbird.core.engine.contract.Interruptible;
import com.lorsatia.tbird.core.engine.persistentStore.PersistentStoreManager;
import com.lorsatia.tbird.core.engine.persistentStore.SqlDatabase;
import com.lorsatia.tbird.core.engine.platform.util.DateUtils;
import com.lorsatia.tbird.core.engine.platform.util.DebugLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This class tries to trim the Usage, ReporterCheckIn tables so that they do not
 * grow beyond control.
 */
public final class UsageTableTrimmer {
    private static final String LOG_TAG = "UsageTableTrim";

    private static boolean sTrimming;

    /**
     * Deletes at most 100000 rows per pass for each plan config and once more for rows with a null
     * plan config. Only usage_category 0 rows older than end are removed.
     */
    private static void deleteUsageRows(final SqlDatabase db,
                                        final Interruptible reporter,
                                        final long end) throws ConfigurationException {
        DebugLog.debug(LOG_TAG, "--> deleteUsageRows()");

        // Every delete step checks for interruption first; the exception unwinds trimTables so the
        // rest of the work is skipped.
        if (reporter.isInterrupted()) throw new ConfigurationException("Cancelled mid-trimming");

        // Usage table has a (plan_config_id) column so we delete old rows differently based on that.
        // Delete rows for which plan_config_id is not null.

        final String deleteSql = "plan_config_id = ? and usage_category = 0 and timestamp < ? and id in (select id from usage limit ?)";

        // An empty list still lets the null plan config pass run below.
        for (Long planConfigId : fetchAllPlanConfigIds(db)) {
            String[] whereArgs = new String[]{planConfigId.toString(), String.valueOf(end), "100000"};
            int rowsDeleted = db.delete("usage", deleteSql, whereArgs);
            String logMsg = LocaleFormat.format("Deleted %d rows for plan config %d", rowsDeleted, planConfigId);
            DebugLog.debug(LOG_TAG, logMsg);
        }

        // Delete usage rows without plan config ids.
        String noPlanConfigSql = "plan_config_id is null and usage_category = 0 and timestamp < ? and id in (select id from usage limit ?)";
        String[] noPlanConfigArgs = new String[]{String.valueOf(end), "100000"};
        int rowsWithoutPlanConfig = db.delete("usage", noPlanConfigSql, noPlanConfigArgs);
        String logNoPlanConfig = LocaleFormat.format("Deleted %d rows for the NULL plan config", rowsWithoutPlanConfig);
        DebugLog.debug(LOG_TAG, logNoPlanConfig);

        DebugLog.debug(LOG_TAG, "<-- deleteUsageRows()");
    }

    private static void deleteCheckinRows(SqlDatabase db, Interruptible reporter, long end) throws ConfigurationException {
        DebugLog.debug(LOG_TAG, "--> deleteCheckinRows()");

        if (reporter.isInterrupted()) throw new ConfigurationException("Cancelled mid-trimming");

        // ReporterCheckIn table has a (timestamp) column so we delete old rows differently based on that.
        // This is a lot simpler.
        db.execSql(LocaleFormat.format("delete from reporter_check_in where status = 'Sent' and timestamp < %d and timestamp > (select MIN(timestamp) from reporter_check_in) and id in (select id from reporter_check_in limit %d)", end, 100000));

        DebugLog.debug(LOG_TAG, "<-- deleteCheckinRows()");
    }

    private static void deleteUsageStatRows(final SqlDatabase db,
                                            final Interruptible reporter,
                                            final long end) throws ConfigurationException {
        DebugLog.debug(LOG_TAG, "--> deleteUsageStatRows()");

        if (reporter.isInterrupted()) throw new ConfigurationException("Cancelled mid-trimming");

        db.execSql(LocaleFormat.format("delete from usage_stat where end_time < %d and id in (select id from usage_stat limit %d)", end, 100000));

        DebugLog.debug(LOG_TAG, "<-- deleteUsageStatRows()");

    }

    private static void deleteLocationRows(final SqlDatabase db,
                                           final Interruptible reporter,
                                           final long end) throws ConfigurationException {
        DebugLog.debug(LOG_TAG, "--> deleteLocationRows()");

        if (reporter.isInterrupted()) throw new ConfigurationException("Cancelled mid-trimming");

        final String sql = LocaleFormat.format("DELETE FROM %s WHERE %s < %d and id in (select id from %s limit %d)",
                "location", "start_time", end, "location", 100000);
        db.execSql(sql);

        DebugLog.debug(LOG_TAG, "<-- deleteLocationRows()");

    }

    /**
     * Returns an empty list rather than failing if the query throws, so usage trimming then only
     * covers the null plan config rows.
     */
    private static List<Long> fetchAllPlanConfigIds(final SqlDatabase db) {
        DebugLog.debug(LOG_TAG, "--> fetchAllPlanConfigIds()");

        List<Long> result = new ArrayList<Long>();
        Cursor cursor = null;
        try {
            final String selectPlanConfigIdSql = "select distinct(id) from plan_config";
            cursor = db.rawQuery(selectPlanConfigIdSql, null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    result.add(cursor.getLong(0));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            DebugLog.reportError(LOG_TAG, e.toString());
        } finally {
            if (cursor != null) cursor.close();
            String logDebug = LocaleFormat.format("<-- fetchAllPlanConfigIds(count = %d)", result.size());
            DebugLog.debug(LOG_TAG, logDebug);
        }
        return result;
    }

    /**
     * Falls back to defValue when the key is missing, the query fails, the value does not parse,
     * or the date lies in the future. The key is matched with LIKE, so % and _ in it act as
     * wildcards.
     */
    private static Date fetchContextValueAsDate(SqlDatabase db, String key, Date defValue) {
        DebugLog.debug(LOG_TAG, "--> fetchContextValueAsDate()");

        Cursor cursor = null;
        Date result = null;
        try {
            cursor = db.rawQuery(LocaleFormat.format("select value from persistent_context where key like '%s' ", key), null);
            if (cursor != null && cursor.moveToFirst()) {
                result = DateUtils.parseUtc(cursor.getString(0));
            }
        } catch (Exception e) {
            DebugLog.reportError(LOG_TAG, e.toString());
        } finally {
            if (cursor != null) cursor.close();
            DebugLog.debug(LOG_TAG, "<-- fetchContextValueAsDate()");
        }

        // A future date is not trusted, so it is replaced by defValue.
        return result == null || result.getTime() > System.currentTimeMillis() ? defValue : result;
    }

    /**
     * Tries to trim tables where old data is stored (Usage, ReporterCheckIn)
     *
     * @param dbLifecycle the store
     * @return true if the trimming succeeded, false otherwise
     */
    public static boolean trimTables(final PersistentStoreManager dbLifecycle, final Interruptible reporter) {
        DebugLog.debug(LOG_TAG, "--> trimTables(). Start time: " + new Date());

        boolean result = true;
        SqlDatabase db = null;

        boolean abnormalTermination = false;

        try {
            db = dbLifecycle.getDatabase().getWritableDatabaseWrapper();

            // 1. Keep the last 7 days worth of stuff.
            // 2. Never delete Usage rows that have a greater time than last_usage_report_time.
            long end = DateUtils.startOfDay(new Date()).getTime() - 604800000L; // 7 days ago
            // The default makes the cutoff fall back to the 7 day limit when no report time is
            // stored.
            Date lastUsageReportTime = fetchContextValueAsDate(db, "last_usage_report_time", new Date(end));
            // Usage rows are kept back to whichever is earlier. For example, a report time of 3 days
            // ago against a limit of 7 days ago sets the cutoff at 7 days ago.
            long cutoff = Math.min(lastUsageReportTime.getTime(), end);

            // Each group of deletes runs in its own transaction, so an interruption after the
            // first group leaves its deletes in place.
            db.beginTransaction();
            abnormalTermination = true;
            deleteUsageRows(db, reporter, cutoff);
            db.setTransactionSuccessful();
            abnormalTermination = false;
            db.endTransaction();

            db.beginTransaction();
            abnormalTermination = true;
            deleteCheckinRows(db, reporter, end);
            deleteLocationRows(db, reporter, end);
            db.setTransactionSuccessful();
            abnormalTermination = false;
            db.endTransaction();

            db.beginTransaction();
            abnormalTermination = true;
            deleteUsageStatRows(db, reporter, end);
            db.setTransactionSuccessful();
            abnormalTermination = false;
            db.endTransaction();

        } catch (Exception e) {
            DebugLog.reportError(LOG_TAG, DebugLog.format("Error [%s]", new Object[]{e.getMessage()}));
            result = false;
        } finally {
            // Only when an exception left a transaction open: end it without marking it
            // successful, so its deletes are rolled back.
            if (abnormalTermination) {
                db.endTransaction();
            }
            DebugLog.debug(LOG_TAG, "<-- trimTables(). End time: " + new Date());
        }
        setTrimming(false);
        return result;
    }

    /**
     * Returns the previous value, so a caller can set true and learn from false that no trim was
     * running.
     */
    public static synchronized boolean setTrimming(boolean value) {
        boolean old = sTrimming;
        sTrimming = value;
        return old;
    }
}
