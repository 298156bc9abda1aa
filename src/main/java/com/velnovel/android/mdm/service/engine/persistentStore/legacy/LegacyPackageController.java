/*
 * Converts each row of the legacy packages table into a LegacyImportItem carrying an AppVersion
 * and an UpgradeMapping keyed by package_id from the row's id column. readPackages walks the
 * cursor in ascending id order and uses readAppVersion for each row. readAppVersion builds the App
 * through readApp, fills the version fields, and then passes the result to MarketTypeResolver
 * along with the PackageManager. A failure on any row stops the scan, and the items read up to
 * that point are returned.
 */
package com.velnovel.android.mdm.service.engine.persistentStore.legacy;

import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.mdm.common.sdk.entities.App;
import com.velnovel.android.mdm.common.sdk.entities.AppVersion;
import com.velnovel.android.mdm.common.util.Logger;
import com.lorsatia.tbird.core.common.util.StringUtils;
import com.velnovel.android.mdm.service.engine.common.debug.MarketTypeResolver;
import com.velnovel.android.mdm.service.engine.persistentStore.entities.UpgradeMapping;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class LegacyPackageController extends LegacyController {
    private static final String TAG = StringUtils.left("LegacyPackageController", 23);

    public static List<LegacyImportItem> readPackages(PackageManager packageManager, SQLiteDatabase legacyDatabase) {
        List<LegacyImportItem> subPackages = new ArrayList<LegacyImportItem>();
        Cursor cursor = null;
        try {
            // ORDER BY id keeps the returned items in ascending id order, so the import order does
            // not depend on how rows happen to be stored.
            final String sql = "SELECT * FROM packages ORDER BY id ASC";
            cursor = legacyDatabase.rawQuery(sql, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Cache the index for each column
                Map<String, Integer> columns = buildColumnIndex(cursor);

                // Read Subpackages
                do {
                    // Building the AppVersion first means a bad row throws before its mapping or
                    // item is created, so no half-filled item is ever added.
                    AppVersion appVersion = readAppVersion(packageManager, cursor, columns);
                    UpgradeMapping mapping = readUpgradeMapping(cursor, columns, "package_id", "id", null);
                    LegacyImportItem item = new LegacyImportItem();
                    item.setAppVersion(appVersion);
                    item.setMapping(mapping);
                    subPackages.add(item);
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            // The exception is only logged. The method still returns the items collected before
            // the failing row, and returns an empty list if the first row fails.
            Logger.logFault(TAG, ex.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return subPackages;
    }

    private static App readApp(Cursor cursor, Map<String, Integer> columns) {
        App app = new App();
        // If a column is absent from the index, columns.get returns null and unboxing it throws
        // NullPointerException. That aborts the whole scan in readPackages.
        app.setUid(cursor.getInt(columns.get("uid")));
        app.setPackageName(cursor.getString(columns.get("package_name")));
        app.setDisplayName(cursor.getString(columns.get("app_name")));
        return app;
    }

    private static AppVersion readAppVersion(PackageManager packageManager, Cursor cursor, Map<String, Integer> columns) {
        AppVersion appVersion = new AppVersion();
        App app = readApp(cursor, columns);
        appVersion.setApp(app);
        String version = cursor.getString(columns.get("version"));
        // A null version column is stored as "-1" so the version string is never null.
        appVersion.setVersionString(version == null ? "-1" : version);
        // The locale is the device default at import time, not a value taken from the legacy row.
        appVersion.setLocale(Locale.getDefault().toString());
        appVersion.setLocalizedDisplayName(app.getDisplayName());
        // This runs last, so the resolver sees the version with its app, package name and version
        // string already set.
        MarketTypeResolver.resolveMarketType(packageManager, app.getPackageName(), appVersion);
        return appVersion;
    }
}
