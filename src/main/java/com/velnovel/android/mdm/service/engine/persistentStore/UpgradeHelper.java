/*
 * Moves the local SQLite schema forward one version number at a time, running the migration class
 * that matches each version. performIncrementalUpdates works directly on the SQLiteDatabase it is
 * given and runs synchronously. Its step for version 68, and for a start at 69, 70 or 71, only
 * writes a marker through V68ToV72Migration. performAsyncIncrementalUpdate is reached through the
 * lazily created singleton and runs V68ToV72Migration.runUpgrade on an AsyncTask. It turns the
 * persistent store's caches back on only when that migration returns true.
 */
package com.velnovel.android.mdm.service.engine.persistentStore;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.velnovel.android.mdm.common.util.Logger;
import com.velnovel.android.mdm.service.engine.persistentStore.migrations.SchemaUpgrade750To755;
import com.velnovel.android.mdm.service.engine.persistentStore.migrations.SchemaUpgrade755To760;
import com.velnovel.android.mdm.service.engine.persistentStore.migrations.SchemaUpgrade75To76;
import com.velnovel.android.mdm.service.engine.persistentStore.migrations.SchemaUpgrade760To790;
import com.velnovel.android.mdm.service.engine.persistentStore.migrations.SchemaUpgrade760To790Cleanup;
import com.velnovel.android.mdm.service.engine.persistentStore.migrations.SchemaUpgrade76To77;
import com.velnovel.android.mdm.service.engine.persistentStore.migrations.SchemaUpgrade77To78;
import com.velnovel.android.mdm.service.engine.persistentStore.migrations.SchemaUpgrade78To79;
import com.velnovel.android.mdm.service.engine.persistentStore.migrations.SchemaUpgrade79To80;
import com.velnovel.android.mdm.service.engine.persistentStore.migrations.SchemaUpgrade800To900;
import com.velnovel.android.mdm.service.engine.persistentStore.migrations.SchemaUpgrade80To81;
import com.velnovel.android.mdm.service.engine.persistentStore.migrations.SchemaUpgrade81To82;
import com.velnovel.android.mdm.service.engine.persistentStore.migrations.UpgradeV82;
import com.velnovel.android.mdm.service.engine.persistentStore.migrations.UpgradeV900;
import com.velnovel.android.mdm.service.engine.persistentStore.migrations.V67ToV68Migration;
import com.velnovel.android.mdm.service.engine.persistentStore.migrations.V68ToV72Migration;
import com.velnovel.android.mdm.service.engine.persistentStore.migrations.V710ToV720Migration;
import com.velnovel.android.mdm.service.engine.persistentStore.migrations.V720ToV730Migration;
import com.velnovel.android.mdm.service.engine.persistentStore.migrations.V72ToV73Migration;
import com.velnovel.android.mdm.service.engine.persistentStore.migrations.V730ToV740Migration;
import com.velnovel.android.mdm.service.engine.persistentStore.migrations.V73ToV74Migration;
import com.velnovel.android.mdm.service.engine.persistentStore.migrations.V740ToV750Migration;
import com.velnovel.android.mdm.service.engine.persistentStore.migrations.V74ToV75Migration;

public class UpgradeHelper {

    private UpgradeHelper() {
    }

    /**
     * Declared volatile so that the double-checked locking in getInstance never hands another
     * thread a reference to an instance that is only partly constructed.
     */
    private static volatile UpgradeHelper instance;

    /**
     * The first null check avoids taking the lock once the instance exists. The second check, made
     * inside the lock, keeps two racing threads from each creating an instance.
     */
    public static UpgradeHelper getInstance() {
        if (instance == null) {
            synchronized (UpgradeHelper.class) {
                if (instance == null) {
                    instance = new UpgradeHelper();
                }
            }
        }

        return instance;
    }

    /**
     * Runs synchronously on the caller's thread. Any exception thrown by a migration propagates to
     * the caller and stops the remaining steps.
     */
    public static void performIncrementalUpdates(Context context, SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Logger.format("--> performIncrementalUpdates([%d], [%d])", oldVersion, newVersion);
        // Each pass applies the single step that leaves version upgradeTo. For example, oldVersion
        // 75 and newVersion 78 run cases 75, 76 and 77 in that order. If oldVersion is greater
        // than or equal to newVersion, nothing runs.
        for (int upgradeTo = oldVersion; upgradeTo < newVersion; ++upgradeTo) {
            switch (upgradeTo) {
                case 67:
                    V67ToV68Migration.upgrade(context, sqLiteDatabase);
                    break;

                case 68:
                    // Only writes the async-upgrade marker. The usage migration itself runs later,
                    // through performAsyncIncrementalUpdate.
                    V68ToV72Migration.runAsyncUpgradeMarker(sqLiteDatabase);
                    break;

                case 69:
                case 70:
                case 71: {
                    // Writes the marker only when the upgrade starts at this version, so it is
                    // written once for any start from 68 to 71. For example, a start at 69 writes
                    // it at 69 and then skips 70 and 71. A start at 68 writes it in case 68 and
                    // then skips 69 to 71.
                    if (oldVersion == upgradeTo) {
                        V68ToV72Migration.runAsyncUpgradeMarker(sqLiteDatabase);
                    }
                }
                break;

                case 72:
                    V72ToV73Migration.upgrade(sqLiteDatabase);
                    break;

                case 73:
                    V73ToV74Migration.upgrade(sqLiteDatabase);
                    break;

                case 74:
                    V74ToV75Migration.upgrade(sqLiteDatabase);
                    break;

                case 75:
                    SchemaUpgrade75To76.upgrade(sqLiteDatabase);
                    break;

                case 76:
                    SchemaUpgrade76To77.upgrade(sqLiteDatabase);
                    break;

                case 77:
                    SchemaUpgrade77To78.upgrade(sqLiteDatabase);
                    break;

                case 78:
                    SchemaUpgrade78To79.upgrade(sqLiteDatabase);
                    break;

                case 79:
                    SchemaUpgrade79To80.upgrade(sqLiteDatabase);
                    break;

                case 80:
                    SchemaUpgrade80To81.upgrade(sqLiteDatabase);
                    break;

                case 81:
                    SchemaUpgrade81To82.upgrade(sqLiteDatabase);
                    break;

                case 82:
                    UpgradeV82.upgrade(sqLiteDatabase);
                    break;

                // The 7xx and higher numbering does not follow on from 82. Every number in
                // between, such as 83 to 709, reaches the default branch.
                case 710:
                    V710ToV720Migration.upgrade(sqLiteDatabase);
                    break;

                case 720:
                    V720ToV730Migration.upgrade(sqLiteDatabase);
                    break;

                case 730:
                    V730ToV740Migration.upgrade(sqLiteDatabase);
                    break;

                case 740:
                    V740ToV750Migration.upgrade(sqLiteDatabase);
                    break;

                case 750:
                    SchemaUpgrade750To755.upgrade(sqLiteDatabase);
                    break;

                case 755:
                    SchemaUpgrade755To760.upgrade(sqLiteDatabase);
                    break;

                case 760:
                    SchemaUpgrade760To790.upgrade(sqLiteDatabase);
                    break;

                case 790:
                    SchemaUpgrade760To790Cleanup.upgrade(sqLiteDatabase);
                    break;

                case 800:
                    SchemaUpgrade800To900.upgrade(sqLiteDatabase);
                    break;

                case 900:
                    UpgradeV900.upgrade(sqLiteDatabase);
                    break;

                // Any version without a case logs one fault, applies no change, and lets the loop
                // continue. An upgrade from 82 to 710 therefore logs a fault for each number from
                // 83 to 709.
                default:
                    Logger.logFault("UpgradeHelper", Logger.format("Old [%d], New [%d]: Unexpected performIncrementalUpdates", oldVersion, newVersion));
                    break;
            }
        }
    }

    /**
     * Runs the usage migration for versions 69 to 72 in the background; caches are enabled again once it succeeds.
     */
    public final void performAsyncIncrementalUpdate(PersistentStoreHelper persistentStoreHelper, int oldVersion) {
        Logger.format("--> performAsyncIncrementalUpdate([%d])", oldVersion);
        // Accepts only old versions from 69 to 72 inclusive. Any other value is logged, and no
        // task is started.
        if (oldVersion > 68 && oldVersion <= 72) {
            new UpgradeV68V71Task().execute(persistentStoreHelper);
        } else {
            Logger.format("Unexpected version [%d]", oldVersion);
        }
    }

    /**
     * A non-static inner class, so each task holds a reference to the UpgradeHelper instance that
     * started it. doInBackground runs on a worker thread, and onPostExecute runs on the main
     * thread.
     */
    private final class UpgradeV68V71Task extends AsyncTask<PersistentStoreHelper, Void, Boolean> {

        private UpgradeV68V71Task() {
        }

        @Override
        protected final Boolean doInBackground(PersistentStoreHelper... testing) {
            // Only the first helper in the varargs array is migrated. Any further helpers are
            // ignored.
            boolean result = V68ToV72Migration.runUpgrade(testing[0]);
            Logger.format("<-- AsyncUpgradeV68V71Task::doInBackground (%s)", String.valueOf(result));
            return result;
        }

        @Override
        protected final void onPostExecute(Boolean successful) {
            // Caches are re-enabled on the helper returned by PersistentStoreManager, not on the
            // helper that was migrated. When the migration returns false, the caches are left as
            // they were.
            if (successful) {
                // Re-initialize caches once the populating is finished
                PersistentStoreManager.getInstance().getHelper().enableCaches();
            }
        }
    }
}
