package com.velnovel.android.mdm.service.engine.persistentStore.migrations;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.velnovel.android.mdm.common.util.DateUtils;
import com.velnovel.android.mdm.common.util.Logger;
import com.velnovel.android.mdm.common.util.StringFormatUtil;
import com.lorsatia.tbird.core.common.util.StringUtils;
import com.velnovel.android.mdm.service.engine.persistentStore.PersistentStoreHelper;
import com.velnovel.android.mdm.service.engine.persistentStore.entities.ReportStatusEnum;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The V68 to V72 Async Migration performs data upgrades...
 * <ul>
 * <li>Localized display names for application version</li>
 * <li>Marks recent reporter check-ins as pending and resets the last usage report time</li>
 * </ul>
 */
public final class V68ToV72Migration extends MigrationHelper {

    /** Last reported upgrade progress **/
    private static int progress;

    /** Store notified of the upgrade progress **/
    private static PersistentStoreHelper persistentStore;

    /**
     * Make a marker of pending work.
     *
     * @param db
     *            SQLite database
     */
    public static void runAsyncUpgradeMarker(SQLiteDatabase db) {
        // Only writes the marker; the data work is done later by runUpgrade, which clears the
        // marker at the end.
        db.beginTransaction();
        try {
            requireAsyncUpgrade(db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.logFault("V68_V72", Logger.format("Error [%s]",
                                                      e.getMessage()));
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Upgrade the data
     *
     * @param ph
     *            PersistentStoreHelper
     * @return <code>true</code> if the data upgrade was successful
     */
    public static boolean runUpgrade(PersistentStoreHelper ph) {
        // Returns false both when no writable database is available and when any step throws.
        boolean result = true;
        SQLiteDatabase db = ph.getWritableDatabase();
        if (db != null) {
            try {
                performUpgrade(db, ph);
            } catch (Exception e) {
                Logger.logFault("V68_V72", Logger.format("Error [%s]",
                                                          e.getMessage()));
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Marks this DB as needing to perform Async Update
     */
    private static void requireAsyncUpgrade(SQLiteDatabase db) {
        MigrationHelper.setAsyncUpgradeRequired(db);
    }

    /**
     * The marker is cleared only after both steps finish, so a failure leaves it set and the
     * upgrade can run again.
     */
    private static void performUpgrade(SQLiteDatabase db, PersistentStoreHelper ph) {
        startProgress(ph);
        updateLocalizedNames(db);
        resetUsageReportTimes(db);
        finishProgress();
        MigrationHelper.clearAsyncUpgradeRequired(db);
    }

    /**
     * Update the localized names for implicit versions
     */
    private static void updateLocalizedNames(SQLiteDatabase db) {
        // Get a list localized candidates
        final SparseArray<AppVersionLocale> candidates = loadLocalizedCandidates(db);
        // A SparseArray keyed by app id holds one candidate for each app that still has versions
        // without a locale.
        final int total = candidates.size();
        int count = 0;

        // Update the version information, if available
        final String sysLocale = Locale.getDefault().toString();
        try {
            // All the name updates commit together; an exception rolls them back and reaches
            // runUpgrade, so the marker stays set.
            db.beginTransaction();
            for (int i = 0; i < total; i++) {
                final AppVersionLocale candidate = candidates.valueAt(i);
                if (StringUtils.isEmpty(candidate.getLocale())) {
                    candidate.setLocale(sysLocale);
                }
                final String sql = String
                        .format("UPDATE app_version SET %s WHERE id IN (%s)",
                                candidate.buildUpdateClause(),
                                candidate.getVersionIdsCsv());
                db.execSQL(sql);

                // count starts at 0, so progress reaches at most 99 here and finishProgress
                // reports the final 100.
                final int percent = computePercent(count++, total);
                reportProgress(percent);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Marks the reporter check-ins of the last week as pending and resets the
     * last usage report time to the start of that range
     */
    private static void resetUsageReportTimes(SQLiteDatabase db) {
        // Go back one week, but not before 2015-01-21
        long nextRunTime = DateUtils.getDayStart(new Date()).getTime() - 604800000L;
        final long earliestTime = DateUtils.parseTimestamp("2015-01-21 00:00:00.0").getTime();
        // The later of the two times wins, so the reset range never starts before the fixed
        // earliest time.
        if (earliestTime >= nextRunTime) {
            nextRunTime = earliestTime;
        }

        // Set days that have any unreported data for reporting
        db.execSQL(StringFormatUtil
                   .format("UPDATE reporter_check_in SET status = '%s' where timestamp >= %d",
                           ReportStatusEnum.Pending.name(), nextRunTime));

        // This only updates an existing row; when the key is missing nothing is inserted.
        db.execSQL(String
                   .format("UPDATE persistent_context SET value = '%s' where key = 'last_usage_report_time'",
                           DateUtils.formatTimestamp(new Date(nextRunTime))));

        db.execSQL("DELETE FROM persistent_context where key = 'last_usage_report_end_time'");
    }

    /**
     * Takes the localized display name and locale from other versions of the
     * same app with the same version string
     *
     * @param db
     *            Database to query for existing app versions
     * @return Packages have localized candidates
     */
    private static SparseArray<AppVersionLocale> loadLocalizedCandidates(SQLiteDatabase db) {
        SparseArray<AppVersionLocale> list = loadAppVersionsWithoutLocale(db);
        Cursor c = null;
        try {
            // When several sibling versions differ, the cursor returns several rows for one app
            // and the last row read sets the name and locale.
            final String sql = "SELECT av.app_id AS app_id, av2.localized_display_name AS localized_display_name, av2.locale AS locale FROM app_version av, (SELECT * FROM app_version) av2 WHERE av.id <> av2.id AND av.app_id = av2.app_id AND av.version_string = av2.version_string AND av.localized_display_name IS NULL AND av.locale IS NULL GROUP BY 1, 2, 3";
            c = db.rawQuery(sql, null);

            if (c != null && c.moveToFirst()) {
                final Map<String, Integer> map = columnIndexMap(c);
                do {
                    final int appId = c.getInt(map.get("app_id"));
                    final String displayName = c.getString(map.get("localized_display_name"));
                    final String locale = c.getString(map.get("locale"));

                    // Only apps that already have versions lacking both fields receive a
                    // candidate; rows for other apps are ignored.
                    final AppVersionLocale candidtate = list.get(appId);
                    if (candidtate != null) {
                        candidtate.setLocalizedDisplayName(displayName);
                        candidtate.setLocale(locale);
                    }
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            Logger.logFault("V68_V72", e.toString());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    /**
     * Loads the app versions that have neither a localized display name nor a
     * locale, grouped by app
     *
     * @param db
     *            Database to query for existing app versions
     * @return Packages have no localized candidates
     */
    private static SparseArray<AppVersionLocale> loadAppVersionsWithoutLocale(SQLiteDatabase db) {
        SparseArray<AppVersionLocale> list = new SparseArray<AppVersionLocale>();
        Cursor c = null;
        try {
            // Ordered by app_id so each app's versions come in one run. Display name and package
            // name come from the app, so the same values are set again for every version.
            final String sql = "SELECT av.id AS id, av.app_id AS app_id, av.version_string AS version_string, a.package_name AS package_name, a.display_name AS display_name FROM app_version AS av LEFT JOIN app AS a ON av.app_id=a.id WHERE localized_display_name is null and locale is null ORDER BY av.app_id";
            c = db.rawQuery(sql, null);

            if (c != null && c.moveToFirst()) {
                final Map<String, Integer> map = columnIndexMap(c);
                final int appIdIndex = map.get("app_id");
                final int versionIdIndex = map.get("id");
                final int displayNameIndex = map.get("display_name");
                final int packageNameIndex = map.get("package_name");
                do {
                    final int appId = c.getInt(appIdIndex);
                    final int versionId = c.getInt(versionIdIndex);
                    final String displayName = c.getString(displayNameIndex);
                    final String packageName = c.getString(packageNameIndex);

                    AppVersionLocale info = list.get(appId);
                    if (info == null) {
                        info = new AppVersionLocale();
                        list.put(appId, info);
                    }
                    info.addVersionId(versionId);
                    info.setDisplayName(displayName);
                    info.setPackageName(packageName);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            Logger.logFault("V68_V72", e.toString());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    /**
     * Start tracking upgrade progress
     *
     * @param ph
     *            Store to notify of the progress
     */
    private static void startProgress(PersistentStoreHelper ph) {
        progress = 0;
        persistentStore = ph;
        // Reports 0 before any work starts, so listeners see the upgrade begin.
        ph.notifyCacheLevel(progress);
    }

    /**
     * Finish tracking upgrade progress
     */
    private static void finishProgress() {
        reportProgress(100);
        persistentStore = null;
    }

    /**
     * Report upgrade progress when increasing
     *
     * @param value
     *            New progress in percent
     */
    private static void reportProgress(int value) {
        if (value > progress) {
            progress = value;
            // Throws if called outside startProgress and finishProgress, because persistentStore
            // is null then.
            persistentStore.notifyCacheLevel(progress);
            Logger.format("<--> notifyAsyncUpgradeProgress(%d)", progress);
        }
    }

    /**
     * Calculates percent complete
     *
     * @param i
     *            Current position
     * @param total
     *            Maximum count
     * @return Percent complete
     */
    private static int computePercent(int i, int total) {
        final int lowerBound = 0;
        final int upperBound = 99;
        // Scales i/total onto 0 to 99 and clamps the result. For example, i=5 and total=10 give
        // round(49.5), which is 50.
        return lowerBound
                + Math.min(Math.max((int) Math.round(i / (double) total
                                                     * upperBound), lowerBound), upperBound);
    }

    /**
     * Collects the versions of one app with the display name and locale to
     * give them
     */
    private final static class AppVersionLocale {
        private final List<Integer> versionIds = new ArrayList<Integer>();
        private String displayName;
        private String localizedDisplayName;
        private String packageName;
        private String locale;

        AppVersionLocale() { }

        final void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        final void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        final void setLocalizedDisplayName(String localizedDisplayName) {
            this.localizedDisplayName = localizedDisplayName;
        }

        /**
         * Fallback order: the sibling's localized name, then the app display name, then the
         * package name, then "U/A".
         */
        private String resolveDisplayName() {
            String resolved = localizedDisplayName;
            if (resolved == null) {
                resolved = displayName;
            }
            if (resolved == null) {
                resolved = packageName;
                if (resolved == null) {
                    resolved = "U/A";
                }
            }
            return resolved;
        }

        final String getLocale() {
            return locale;
        }

        final void setLocale(String locale) {
            this.locale = locale;
        }

        final void addVersionId(int versionId) {
            versionIds.add(Integer.valueOf(versionId));
        }

        final String getVersionIdsCsv() {
            return StringUtils.join(versionIds, ",");
        }

        final String buildUpdateClause() {
            final List<String> list = new ArrayList<String>();
            list.add(String.format("%s='%s'",
                                   "localized_display_name",
                                   resolveDisplayName().replace("'", "''")));
            // The locale is written without quote escaping and without a null check;
            // updateLocalizedNames sets an empty locale to the system locale beforehand.
            list.add(String.format("%s='%s'",
                                   "locale",
                                   locale));
            return StringUtils.join(list, ",");
        }
    }

}
