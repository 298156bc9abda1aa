package com.velnovel.android.mdm.service.engine.persistentStore.migrations;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.mdm.common.sdk.entities.AppMarketTypeEnum;
import com.velnovel.android.mdm.common.sdk.interfaces.IInstalledPackage;
import com.velnovel.android.mdm.common.util.Logger;
import com.velnovel.android.mdm.common.util.StringFormatUtil;
import com.lorsatia.tbird.core.common.util.StringUtils;
import com.velnovel.android.mdm.service.engine.common.debug.MarketTypeResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The V67 to V68 Migration
 * <ul>
 * <li>Adds the app installation event table</li>
 * <li>Adds market and installer columns to app versions and fills them in</li>
 * <li>Resets the wifi network test flags</li>
 * </ul>
 */
public final class V67ToV68Migration extends MigrationHelper {

    /**
     * Upgrades the database
     *
     * @param context Context providing the package manager
     * @param db Database to upgrade
     */
    public static void upgrade(final Context context, final SQLiteDatabase db) {
        // Schema changes and data fill-in share one transaction, so either the new columns arrive
        // with their values or none of it is committed.
        db.beginTransaction();
        try {
            final PackageManager packageManager = context.getPackageManager();
            applySchemaChanges(db);
            migrateAppVersions(packageManager, db);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            // The exception is logged and not rethrown, so the caller cannot tell that the
            // transaction was rolled back and the schema is unchanged.
            Logger.logFault("V67_V68", Logger.format("Error [%s]", e.getMessage()));
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Statements run in list order; the ALTERs must come before updateAppVersions, which writes
     * the new columns.
     */
    private static void applySchemaChanges(SQLiteDatabase db) {
        for (final String statement : getSchemaStatements()) {
            db.execSQL(statement);
        }
    }

    /**
     * Resets the wifi networks and fills in the market information of the app versions
     *
     * @param packageManager The package manager
     * @param db Database to update
     */
    private static void migrateAppVersions(PackageManager packageManager, SQLiteDatabase db) {
        // The wifi reset does not depend on the app version data, so it runs before the package
        // lookups, which can be slow.
        resetWifiNetworks(db);
        updateAppVersions(packageManager, db);
    }

    /**
     * Writes the resolved market information to the app versions of each package
     *
     * @param packageManager The package manager
     * @param db Database to query for existing app versions
     */
    private static void updateAppVersions(PackageManager packageManager, SQLiteDatabase db) {
        // Holds one entry per package name, so each package needs one UPDATE however many versions
        // it has.
        final List<InstalledPackageInfo> packages = loadInstalledPackages(packageManager, db);

        // Update the version information, if available
        for (final InstalledPackageInfo packageInfo : packages) {
            // The ids are ints joined by commas, for example "3,7,12". An entry always has at
            // least one id, so the IN list is never empty.
            final String sql = String.format("UPDATE app_version SET %s WHERE id IN (%s)",
                                             packageInfo.buildUpdateClause(),
                                             packageInfo.getVersionIdsCsv());
            db.execSQL(sql);
        }
    }


    /**
     * Clears the public and test result flags of all wifi networks
     *
     * @param db  Database to update
     */
    private static void resetWifiNetworks(SQLiteDatabase db) {
        // No WHERE clause, so every row is reset, including rows a new install might create later
        // in this transaction.
        final String sql = "UPDATE `wifi_network` SET `is_public`=0,`was_test_successful`=0;";
        db.execSQL(sql);
    }

    /**
     * Loads the app versions grouped by package and resolves the market type of each package
     *
     * @param packageManager The package manager
     * @param db  Database to query for existing app versions
     * @return    One entry per package
     */
    private static List<InstalledPackageInfo> loadInstalledPackages(PackageManager packageManager,
            SQLiteDatabase db) {
        Cursor c = null;
        final Map<String, InstalledPackageInfo> list = new HashMap<String, InstalledPackageInfo>();
        try {
            // LEFT JOIN keeps versions that have no matching app; their package_name is null and
            // they are grouped under the null key.
            final String sql = "SELECT av.id, a.package_name FROM app_version AS av LEFT JOIN app AS a ON av.app_id=a.id";
            c = db.rawQuery(sql, null);

            if (c != null && c.moveToFirst()) {
                final Map<String, Integer> map = columnIndexMap(c);
                do {
                    final int versionId = c.getInt(map.get("id"));
                    final String packageName = c.getString(map.get("package_name"));

                    // HashMap accepts a null key, so versions without an app share one entry,
                    // which is resolved once with a null package name.
                    InstalledPackageInfo installedPackageInfo = list.get(packageName);
                    if (installedPackageInfo == null) {
                        installedPackageInfo = new InstalledPackageInfo();
                        // The market type is resolved only on the first sighting of a package;
                        // later versions reuse the same result.
                        MarketTypeResolver.resolveMarketType(packageManager, packageName,
                                                             installedPackageInfo);
                        list.put(packageName, installedPackageInfo);
                    }
                    installedPackageInfo.addVersionId(versionId);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            // A failure partway through still returns the packages gathered so far, and the caller
            // updates only those.
            Logger.logFault("V67_V68", e.toString());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return new ArrayList<InstalledPackageInfo>(list.values());
    }

    /**
     * CREATE TABLE has no IF NOT EXISTS, so running this again on a migrated database throws and
     * rolls the whole upgrade back.
     */
    private static List<String> getSchemaStatements() {
        List<String> statements = new ArrayList<String>();

        // Start new table
        statements
                .add("CREATE TABLE `app_installation_event` (`app_version_id` INTEGER NOT NULL , `event_type` INTEGER NOT NULL , `plan_config_id` INTEGER NOT NULL , `timestamp` BIGINT NOT NULL , `id` INTEGER PRIMARY KEY AUTOINCREMENT );");
        // Add columns to existing table
        statements
                .add("ALTER TABLE `app_version` ADD COLUMN `market_type` INTEGER DEFAULT 0;");
        // The two installer columns allow null; buildUpdateClause leaves them null when the
        // resolver set nothing.
        statements
                .add("ALTER TABLE `app_version` ADD COLUMN `installer_package` VARCHAR;");
        statements
                .add("ALTER TABLE `app_version` ADD COLUMN `installer_localized_display_name` VARCHAR;");

        return statements;
    }

    /**
     * Private implementation of installed package interface
     */
    private static final class InstalledPackageInfo implements IInstalledPackage {
        /**
         * Filled by the resolver through the IInstalledPackage setters, and by addVersionId during
         * grouping.
         */
        private final List<Integer> versionIds = new ArrayList<Integer>();
        private AppMarketTypeEnum marketType;
        private String installerPackage;
        private String installerLocalizedDisplayName;

        InstalledPackageInfo() { }

        @Override
        public final void setMarketType(AppMarketTypeEnum marketType) {
            this.marketType = marketType;
        }

        @Override
        public final void setInstallerPackage(String installerPackage) {
            this.installerPackage = installerPackage;
        }

        @Override
        public final void setInstallerLocalizedDisplayName(String installerLocalizedDisplayName) {
            this.installerLocalizedDisplayName = installerLocalizedDisplayName;
        }

        final void addVersionId(int versionId) {
            versionIds.add(Integer.valueOf(versionId));
        }

        final String getVersionIdsCsv() {
            return StringUtils.join(versionIds, ",");
        }

        final String buildUpdateClause() {
            final List<String> list = new ArrayList<String>();
            // Stores the enum ordinal, so reordering AppMarketTypeEnum would change what existing
            // rows mean. This throws if the resolver never set marketType.
            list.add(StringFormatUtil.format("%s=%d", "market_type", marketType.ordinal()));
            if (!StringUtils.isEmpty(installerPackage)) {
                // Single quotes are doubled to escape them inside the SQL literal, for example
                // O'Brien becomes 'O''Brien'.
                list.add(String.format("%s='%s'", "installer_package",
                                       installerPackage.replace("'", "''")));
            }
            if (!StringUtils.isEmpty(installerLocalizedDisplayName)) {
                list.add(String.format("%s='%s'",
                                       "installer_localized_display_name",
                                       installerLocalizedDisplayName.replace("'", "''")));
            }
            return StringUtils.join(list, ",");
        }
    }

}
