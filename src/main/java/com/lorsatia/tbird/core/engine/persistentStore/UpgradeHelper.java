/*
 * Runs the schema migrations that take a database from an old version number to a new one.
 * performIncrementalUpdates walks the DbVersion constants in declaration order and applies the
 * migration of each constant whose value is at least the start version and below the new version.
 * Before that walk, a package matching a legacy pattern with a version below V6000's value gets a
 * one-time schema upgrade and starts at V6000; any package not matching the second pattern has the
 * old mdm.db files removed. The single instance holds no state.
 */
package com.lorsatia.tbird.core.engine.persistentStore;

import android.content.Context;

import com.lorsatia.tbird.core.engine.persistentStore.migrations.LegacyKeyCleanupMigration;
import com.lorsatia.tbird.core.engine.persistentStore.migrations.LocationTableMigration;
import com.lorsatia.tbird.core.engine.persistentStore.migrations.PersistentContextIndexMigration;
import com.lorsatia.tbird.core.engine.persistentStore.migrations.PhoenixSchemaUpgrade;
import com.lorsatia.tbird.core.engine.persistentStore.migrations.SdkAppTableMigration;
import com.lorsatia.tbird.core.engine.persistentStore.migrations.StoreConstantMigration;
import com.lorsatia.tbird.core.engine.persistentStore.migrations.UsageStatTableMigration;
import com.lorsatia.tbird.core.engine.platform.util.DebugLog;

import java.util.regex.Pattern;

public final class UpgradeHelper {

    /**
     * Patterns are matched with find(), so they can match anywhere in the package name.
     * isMdmPackage reads index 1 directly, so the order of these entries matters.
     */
    private final static String[] packagePatterns = {
            "com\\.metago\\.(.*?)astro", "com\\.velnovel\\.android\\.(.*?)mdm"
    };

    /**
     * Legacy packages below this version skip every migration below it and start from here.
     */
    final static int upgradeVersionThreshold = DbVersion.V6000.getValue();
    private static volatile UpgradeHelper instance;

    private UpgradeHelper() {
    }

    /**
     * Lazy and synchronized, so concurrent first calls still get one instance.
     */
    public static synchronized UpgradeHelper getInstance() {
        if (instance == null) {
            instance = new UpgradeHelper();
        }

        return instance;
    }

    /**
     * The range is half-open. For example, with oldVersion equal to V6000's value and newVersion
     * equal to V6030's value, every constant whose value falls in that range is migrated,
     * including V6000 itself, while V6030 is not.
     */
    static void performIncrementalUpdates(Context context, SqlDatabase db, int oldVersion, int newVersion) {
        DebugLog.debug("UpgradeHelper", DebugLog.format("--> performIncrementalUpdates([%d], [%d])", oldVersion, newVersion));

        int startVersion = oldVersion;

        // For a legacy package, the schema upgrade replaces every migration below the threshold,
        // and the old database files are not removed in this branch. A package that matches
        // neither condition has mdm.db deleted.
        if (matchesLegacyPackage(context.getPackageName(), startVersion)) {
            applyViews(context, db);
            startVersion = upgradeVersionThreshold;
        } else if (!isMdmPackage(context.getPackageName())) {
            // Only remove the database if not mdm
            PersistentStoreHelper.removeDeprecatedDatabase(context);
        }

        for (DbVersion version : DbVersion.values()) {
            int dbVersion = version.getValue();

            // Both bounds are checked for each constant, so a constant whose value is outside the
            // range is skipped wherever it appears in the enum.
            if (dbVersion >= startVersion && dbVersion < newVersion) {
                switch (version) {
                    case V78:
                        UsageStatTableMigration.apply(db);
                        break;

                    case V580:
                        SdkAppTableMigration.apply(db);
                        break;

                    case V590:
                        StoreConstantMigration.apply(db);
                        break;

                    case V6000:
                        LegacyKeyCleanupMigration.apply(db);
                        break;

                    case V6010:
                        PersistentContextIndexMigration.apply(db);
                        break;

                    case V6030:
                        LocationTableMigration.apply(db);
                        break;

                    // A constant in the range with no case here is reported as an error, and the
                    // loop carries on with the remaining constants.
                    default:
                        DebugLog.reportError("UpgradeHelper", DebugLog.format("Old [%d], New [%d]: Unexpected performIncrementalUpdates", startVersion, newVersion));
                        break;
                }
            }
        }

        DebugLog.debug("UpgradeHelper", "<-- performIncrementalUpdates()");
    }

    private static void applyViews(Context context, SqlDatabase db) {
        PhoenixSchemaUpgrade.upgrade(context, db);
    }

    /**
     * Returns false for a null or empty name, and for any oldVersion at or above the threshold
     * whatever the name. Otherwise it returns true at the first pattern that finds a match.
     */
    private static boolean matchesLegacyPackage(String packageName, int oldVersion) {
        boolean matches = false;

        if (packageName != null && !packageName.isEmpty()) {
            // Check version
            if (oldVersion < upgradeVersionThreshold) {
                for (String pattern : packagePatterns) {
                    matches = Pattern.compile(pattern).matcher(packageName).find();
                    if (matches) {
                        break;
                    }
                }
            }
        }

        return matches;
    }

    /**
     * Checks only the second pattern, unlike matchesLegacyPackage, and ignores the version.
     */
    private static boolean isMdmPackage(String packageName) {
        return Pattern.compile(packagePatterns[1]).matcher(packageName).find();
    }
}
