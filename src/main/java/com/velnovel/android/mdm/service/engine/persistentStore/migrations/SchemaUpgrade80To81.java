/*
 * Adds a non-null is_admin flag to shared_plan_device when it is missing and then repairs shared
 * plan data, all in one transaction. upgrade first probes the table with isAdminColumnMissing and
 * runs the ALTER only if the column is absent. It then calls applyDataFixes, which marks admin
 * devices through fixSharedPlanAdmins and then folds a subscriber's qualifying groups together
 * through mergeSharedPlanGroups. The column must exist before the fixes run, because
 * fixSharedPlanAdmins writes is_admin. A RuntimeException is logged under V80_V81 and rethrown, so
 * the caller sees the failure after endTransaction has rolled everything back.
 */
package com.velnovel.android.mdm.service.engine.persistentStore.migrations;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.mdm.common.util.Logger;
import com.velnovel.android.mdm.common.util.SharedPlanUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Adds the 'is_admin' column to the SharedPlanDevice table and fixes shared plan data.
 */
public final class SchemaUpgrade80To81 {
    /**
     * Migrate step to add missing column.
     *
     * @param writableExternalDatabase the database to upgrade
     */
    public static void upgrade(final SQLiteDatabase writableExternalDatabase) {
        writableExternalDatabase.beginTransaction();
        try {
            // Guarding the ALTER makes the step repeatable: on a database that already has
            // is_admin, only the data fixes run, and the ALTER is not attempted.
            if (isAdminColumnMissing(writableExternalDatabase)) {
                executeStatements(writableExternalDatabase);
            }
            applyDataFixes(writableExternalDatabase);
            writableExternalDatabase.setTransactionSuccessful();
        } catch (final RuntimeException e) {
            Logger.logFault("V80_V81", Logger.format("Error [%s]", e.getMessage()));
            // Rethrowing after logging lets the finally block roll back first and then surfaces
            // the failure to the caller.
            throw e;
        } finally {
            writableExternalDatabase.endTransaction();
        }
    }

    /**
     * Executes the given list of statements to the given database.
     *
     * @param writableDatabase the SQLite database to execute the statements to
     */
    private static void executeStatements(final SQLiteDatabase writableDatabase) {
        for (final String statement : getStatements()) {
            writableDatabase.execSQL(statement);
        }
    }

    private static List<String> getStatements() {
        final List<String> statements = new ArrayList<String>();
        // SQLite only allows adding a NOT NULL column when it has a non-null default. Existing
        // devices get 0, which fixSharedPlanAdmins later overwrites for matching devices.
        statements.add("ALTER TABLE `shared_plan_device` ADD COLUMN `is_admin` SMALLINT NOT NULL DEFAULT 0");
        return statements;
    }

    /**
     * The order is fixed: admins are marked using the group each device belongs to before groups
     * are merged. Merging only moves plan config rows, not users or devices.
     */
    private static void applyDataFixes(final SQLiteDatabase writableDatabase) {
        fixSharedPlanAdmins(writableDatabase);
        mergeSharedPlanGroups(writableDatabase);
    }

    /**
     * Reads the column names of shared_plan_device through a query with no projection;
     * getColumnIndex returns -1 when is_admin is absent, even if the table has no rows. If the
     * query throws an SQLException, the error is logged and false is returned, so upgrade skips
     * the ALTER and still runs the data fixes.
     */
    private static boolean isAdminColumnMissing(final SQLiteDatabase writableDatabase) {
        Cursor tableCursor = null;
        boolean adminColumnMissing = false;
        try {
            tableCursor = writableDatabase.query("shared_plan_device", null, null, null, null, null, null);
            final int columnIndex = tableCursor.getColumnIndex("is_admin");
            adminColumnMissing = columnIndex == -1;
        } catch (final SQLException sqlExcep) {
            Logger.logError("V80_V81", "Error while fetching table shared_plan_device");
        } finally {
            if (tableCursor != null) {
                tableCursor.close();
            }
        }
        return adminColumnMissing;
    }

    /**
     * Walks each group, then its users, then each user's devices. It sets is_admin on every device
     * for which SharedPlanUtil.matchesHashedValue returns true, given the group's
     * hashed_admin_password, its server_group_id and the device's server_device_id. Devices that
     * do not match are not written, so nothing is reset to false here. Exceptions from the queries
     * and updates are not caught locally, so they reach upgrade, which rolls back and rethrows.
     */
    private static void fixSharedPlanAdmins(final SQLiteDatabase writableDatabase) {
        Cursor sharedPlanGroupCursor = null;
        Cursor sharedPlanUserCursor = null;
        Cursor sharedPlanDeviceCursor = null;
        try {
            final String isAdminColumn = "is_admin";
            final ContentValues statement = new ContentValues();
            // Built once and reused for every matching device, since the written value never
            // changes.
            statement.put(isAdminColumn, Boolean.TRUE);
            sharedPlanGroupCursor = writableDatabase.query("shared_plan_group", new String[]{"id", "server_group_id", "hashed_admin_password"}, null, null, null, null, null);
            if (sharedPlanGroupCursor != null) {
                while (sharedPlanGroupCursor.moveToNext()) {
                    final int hashedAdminPwdCol = sharedPlanGroupCursor.getColumnIndex("hashed_admin_password");
                    // hashed_admin_password and server_group_id come back as null for NULL columns
                    // and are passed to matchesHashedValue as read.
                    final String hashedAdminPwd = sharedPlanGroupCursor.getString(hashedAdminPwdCol);
                    final int serverGroupIdCol = sharedPlanGroupCursor.getColumnIndex("server_group_id");
                    final String serverGroupId = sharedPlanGroupCursor.getString(serverGroupIdCol);
                    final int idCol = sharedPlanGroupCursor.getColumnIndex("id");
                    final int groupId = sharedPlanGroupCursor.getInt(idCol);
                    final String[] selectionArgs = {String.valueOf(groupId)};
                    // Only users of the current group are visited, so each device is checked
                    // against the hashed password of its own user's group.
                    sharedPlanUserCursor = writableDatabase.query("shared_plan_user", new String[]{"id"}, "shared_plan_group_id = ?", selectionArgs, null, null, null);
                    if (sharedPlanUserCursor != null) {
                        while (sharedPlanUserCursor.moveToNext()) {
                            final int userIdCol = sharedPlanUserCursor.getColumnIndex("id");
                            final int userId = sharedPlanUserCursor.getInt(userIdCol);
                            final String[] planSelectionArgs = {String.valueOf(userId)};
                            final String planConfigSelection = "shared_plan_user_id = ?";
                            sharedPlanDeviceCursor = writableDatabase.query("shared_plan_device", new String[]{"id", "server_device_id"}, planConfigSelection, planSelectionArgs, null, null, null);
                            if (sharedPlanDeviceCursor != null) {
                                while (sharedPlanDeviceCursor.moveToNext()) {
                                    final int serverDeviceIdCol = sharedPlanDeviceCursor.getColumnIndex("server_device_id");
                                    final String serverDeviceId = sharedPlanDeviceCursor.getString(serverDeviceIdCol);
                                    final boolean match = SharedPlanUtil.matchesHashedValue(hashedAdminPwd, serverGroupId, serverDeviceId);
                                    if (match) {
                                        final int sharedPlanDeviceIdCol = sharedPlanDeviceCursor.getColumnIndex("id");
                                        final int sharedPlanDeviceId = sharedPlanDeviceCursor.getInt(sharedPlanDeviceIdCol);
                                        final String selection = "id = ?";
                                        final String[] planConfigSelectionArgs = {String.valueOf(sharedPlanDeviceId)};
                                        // Changes only the row with this device id; other devices
                                        // of the same user are left as they are.
                                        writableDatabase.update("shared_plan_device", statement, selection, planConfigSelectionArgs);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            if (sharedPlanGroupCursor != null) {
                sharedPlanGroupCursor.close();
            }
            if (sharedPlanUserCursor != null) {
                sharedPlanUserCursor.close();
            }
            if (sharedPlanDeviceCursor != null) {
                sharedPlanDeviceCursor.close();
            }
        }
    }

    /**
     * Merges the shared plan groups of each mobile subscriber that have a 32 character server group id
     * into the one with the lowest id, moving their plan configs to that group.
     */
    private static void mergeSharedPlanGroups(final SQLiteDatabase writableDatabase) {
        Cursor mobileSubscriberCursor = null,
                sharedPlanGroupCursor = null,
                sharedPlanPlanConfigCursor = null;
        try {
            //get mobile subscribers
            final String[] subscriberColumns = {"id"};
            mobileSubscriberCursor = writableDatabase.query("mobile_subscriber", subscriberColumns,
                    null, null, null, null, null);
            if (mobileSubscriberCursor != null) {
                final String[] groupColumns = {"id", "server_group_id"};
                final String[] planColumns = {"id"};
                // Each subscriber is handled on its own, so groups of different subscribers are
                // never merged with each other.
                while (mobileSubscriberCursor.moveToNext()) {
                    final int subscriberIdIndex = mobileSubscriberCursor.getColumnIndex("id");
                    final int mobileSubscriberId = mobileSubscriberCursor.getInt(subscriberIdIndex);
                    Logger.format("    mobileSubscriberId [%d]", mobileSubscriberId);
                    final String[] selectionArgs = {String.valueOf(mobileSubscriberId)};
                    sharedPlanGroupCursor = writableDatabase.query("shared_plan_group", groupColumns,
                            "mobile_subscriber_id = ?", selectionArgs,
                            null, null, null, null);
                    if (sharedPlanGroupCursor != null) {
                        //group count
                        int groupCount = 0;
                        // Starts at Integer.MAX_VALUE so the first qualifying group always
                        // replaces it. The value is only written when at least two groups qualify,
                        // so the start value never reaches the database.
                        int minGroupId = Integer.MAX_VALUE;
                        // Created fresh for each subscriber and holds the shared_plan_plan_config
                        // row ids found under that subscriber's qualifying groups; as a set, each
                        // id is updated at most once.
                        final Set<Integer> configList = new HashSet<Integer>();
                        while (sharedPlanGroupCursor.moveToNext()) {
                            final int idIndex = sharedPlanGroupCursor.getColumnIndex("id");
                            final int planGroupId = sharedPlanGroupCursor.getInt(idIndex);
                            final int serverIdIndex = sharedPlanGroupCursor.getColumnIndex("server_group_id");
                            final String sharedPlanGroupServerId = sharedPlanGroupCursor
                                    .getString(serverIdIndex);
                            Logger.format("    groupId [%d], serverGroupId [%s]", planGroupId, sharedPlanGroupServerId);

                            // Only groups whose server_group_id is exactly 32 characters count. A
                            // NULL id or any other length is skipped entirely, so that group's
                            // plan configs stay put and it does not lower minGroupId.
                            if (sharedPlanGroupServerId != null && sharedPlanGroupServerId.length() == 32) {
                                //compute configIdList
                                final String[] groupSelectionArgs = {String.valueOf(planGroupId)};
                                sharedPlanPlanConfigCursor = writableDatabase.query(
                                        "shared_plan_plan_config", planColumns,
                                        "shared_plan_group_id = ?", groupSelectionArgs,
                                        null, null, null, null);
                                if (sharedPlanPlanConfigCursor != null) {
                                    while (sharedPlanPlanConfigCursor.moveToNext()) {
                                        final int idx = sharedPlanPlanConfigCursor
                                                .getColumnIndex("id");
                                        final int planConfigId = sharedPlanPlanConfigCursor
                                                .getInt(idx);
                                        configList.add(planConfigId);
                                        Logger.format("    planConfigId [%d]", planConfigId);

                                    }
                                    // Closed as soon as the config rows are read, before the next
                                    // group opens a new cursor.
                                    closeCursor(sharedPlanPlanConfigCursor);
                                }
                                minGroupId = Math.min(minGroupId, planGroupId);
                                Logger.format("    minGroupId [%d]", minGroupId);

                                groupCount++;
                                Logger.format("    groupCount [%d]", groupCount);

                            }
                        }
                        //close shared plan group cursor
                        closeCursor(sharedPlanGroupCursor);
                        //if group count is > 1, move the plan configs to the lowest group id
                        if(groupCount > 1){
                            // Example: subscriber 5 has groups 3 and 7 with 32-character server
                            // ids holding configs 10, 11 and 12, and group 9 with a shorter id
                            // holding config 13. groupCount is 2 and minGroupId is 3, so configs
                            // 10, 11 and 12 are set to group 3, and config 13 is untouched. Group
                            // 7 is not deleted; it is left with no plan configs.
                            final ContentValues cv = new ContentValues();
                            final String groupIdCol = "shared_plan_group_id";
                            cv.put(groupIdCol, minGroupId);
                            for(final int planConfigId : configList){
                                final String selection = "id = ?";
                                final String[] paramsVals = {String.valueOf(planConfigId)};
                                // Updates one row at a time by id; an exception here propagates to
                                // upgrade and undoes every change of the step.
                                writableDatabase.update("shared_plan_plan_config", cv, selection, paramsVals);
                                Logger.format("    updating(planConfigId [%d] with groupId [%d]", planConfigId, minGroupId);

                            }
                        }
                    }
                }
            }
        } finally {
            if (mobileSubscriberCursor != null) {
                mobileSubscriberCursor.close();
            }
            if (sharedPlanGroupCursor != null) {
                sharedPlanGroupCursor.close();
            }
            if (sharedPlanPlanConfigCursor != null) {
                sharedPlanPlanConfigCursor.close();
            }
        }
    }

    /**
     * Closes a cursor only when it is not null; used for cursors that are closed inside the loop
     * before the outer finally runs.
     */
    private static void closeCursor(final Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

}
