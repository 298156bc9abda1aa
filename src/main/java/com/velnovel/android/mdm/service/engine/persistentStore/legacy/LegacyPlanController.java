/*
 * Imports plans from the legacy plans table that are not marked obsolete, turning each row into a
 * PlanConfig paired with an UpgradeMapping keyed by plan_id. readPlans walks the cursor and hands
 * each row to readPlanConfig. readPlanConfig assembles the subscriber, plan mode, usage limit,
 * dates and recurrence from raw columns using the private converters below. A row whose conversion
 * throws is skipped while the scan continues, but a failure outside readPlanConfig ends the scan
 * and returns the plans gathered so far.
 */
package com.velnovel.android.mdm.service.engine.persistentStore.legacy;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.MobileNetwork;
import com.velnovel.android.mdm.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.common.util.Logger;
import com.lorsatia.tbird.core.common.util.StringUtils;
import com.velnovel.android.mdm.service.engine.persistentStore.entities.UpgradeMapping;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class LegacyPlanController extends LegacyController {
    private static final String TAG = StringUtils.left("LegacyPlanController", 23);

    public static List<LegacyImportItem> readPlans(SQLiteDatabase database) {
        List<LegacyImportItem> legacyPlans = new ArrayList<LegacyImportItem>();
        Cursor cursor = null;
        try {
            // The WHERE clause already filters out obsolete rows. The loop repeats the check with
            // parseBoolean, so a row whose obsolete text passes the SQL filter but parses as true
            // is still skipped.
            String sql = "SELECT * FROM plans WHERE obsolete = 'false'";
            cursor = database.rawQuery(sql, null);

            if (cursor != null && cursor.moveToFirst()) {
                // Cache the index for each column
                Map<String, Integer> columns = buildColumnIndex(cursor);

                do {
                    // Only import non-obsolete plans
                    String obsolete = cursor.getString(columns.get("obsolete"));
                    if (!parseBoolean(obsolete)) {
                        PlanConfig planConfig = readPlanConfig(cursor, columns);
                        // The mapping is read before the null check, so a row whose config fails
                        // still costs a mapping read, but that mapping is dropped along with the
                        // row.
                        UpgradeMapping mapping = readUpgradeMapping(cursor, columns, "plan_id", "plan_id", null);
                        // A null config means readPlanConfig hit an exception. Only that row is
                        // left out, and the loop moves on to the next one.
                        if (planConfig != null) {
                            LegacyImportItem item = new LegacyImportItem();
                            item.setPlanConfig(planConfig);
                            item.setMapping(mapping);
                            legacyPlans.add(item);
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.logFault(TAG, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return legacyPlans;
    }

    ////////////////////
    // Plan Config //
    ////////////////////
    private static MobileSubscriber readSubscriber(Cursor cursor, Map<String, Integer> columns) {
        MobileSubscriber subscriber = new MobileSubscriber();
        // The home network comes from the SIM's sim_mcc and sim_mnc columns rather than from an
        // operator row.
        MobileNetwork mobileNetwork = readMobileNetwork(cursor, columns, "sim_mcc", "sim_mnc");

        subscriber.setHomeNetwork(mobileNetwork);

        // Look up column indices
        int subscriberIdIndex = columns.get("subscriber_id");
        int phoneNumberIndex = columns.get("phone_number");

        // A null subscriber_id leaves the hashed IMSI unset rather than storing null.
        if (!cursor.isNull(subscriberIdIndex)) {
            String hashedSubscriberId = cursor.getString(subscriberIdIndex);
            subscriber.setHashedIMSI(hashedSubscriberId);
            // The "-1" marker is copied into the MD5 hashed IMSI as well, so both fields carry the
            // same marker.
            if (hashedSubscriberId.equals("-1"))
                subscriber.setMD5HashedIMSI("-1");
        }

        // As with subscriber_id, a null phone_number leaves the hashed number unset.
        if (!cursor.isNull(phoneNumberIndex)) {
            String hashedPhoneNumber = cursor.getString(phoneNumberIndex);
            subscriber.setHashedPhoneNumber(hashedPhoneNumber);
        }
        return subscriber;
    }

    /**
     * Every column read is wrapped in one try block, so any failure, such as a missing column or a
     * null net_type, makes the method return null instead of a partly filled config.
     */
    private static PlanConfig readPlanConfig(Cursor cursor, Map<String, Integer> columns) {
        PlanConfig planConfig = new PlanConfig();
        boolean success = true;
        try {
            // subscriber
            planConfig.setSubscriber(readSubscriber(cursor, columns));

            // net_type, roaming
            planConfig.setPlanModeType(toPlanModeType(
                    cursor.getString(columns.get("net_type")),
                    parseBoolean(cursor.getString(columns.get("roam_allowed")))));

            // data limit
            planConfig.setUsageLimit(cursor.getLong(columns.get("data_limit")));
            // The offset column becomes the usage limit adjustment and is paired with the
            // data_limit_used_date value on the next line.
            planConfig.setUsageLimitAdjustment(cursor.getLong(columns.get("offset")));
            planConfig.setUsageLimitAdjustmentDate(parseDate(cursor.getString(columns.get("data_limit_used_date"))));

            // configured by the user (not added by the system)?
            planConfig.setIsConfigured(!parseBoolean(cursor.getString(columns.get("system_added"))));

            // recurring plan?
            boolean isRecurring = isSetValue(cursor.getInt(columns.get("interval_type")));
            // A plan counts as recurring whenever interval_type is anything other than -1, even
            // codes that toIntervalType maps to Unknown.
            planConfig.setIsRecurring(isRecurring);
            planConfig.setIntervalType(toIntervalType(
                    cursor.getInt(columns.get("interval_type")),
                    cursor.getInt(columns.get("interval_hours"))
            ));
            // interval_type and interval_hours are passed in the same order as in the call above,
            // so the type and the count stay in agreement.
            planConfig.setIntervalCount(toIntervalCount(
                    cursor.getInt(columns.get("interval_type")),
                    cursor.getInt(columns.get("interval_hours"))
            ));
            planConfig.setStartDate(parseDate(cursor.getString(columns.get("start_date"))));
            // Every imported plan is put in the Data usage category.
            planConfig.setUsageCategory(UsageCategoryEnum.Data);
            // roam_allowed is parsed a second time here, so the roaming flag and the Roaming plan
            // mode both come from the same column.
            planConfig.setIsRoaming(parseBoolean(cursor.getString(columns.get("roam_allowed"))));

        } catch (java.lang.Exception e) {
            // The exception itself is discarded. The caller only sees null and skips the row
            // without logging anything.
            success = false;
        }
        return success ? planConfig : null;
    }

    /**
     * "mobile" is matched case-insensitively and becomes Mobile, or Roaming when roaming is
     * allowed. Any other text becomes Wifi. A null planMode throws, which readPlanConfig turns
     * into a skipped row.
     */
    private static PlanModeTypeEnum toPlanModeType(String planMode, boolean isRoamingEnabled) {
        PlanModeTypeEnum modeTypeEnum = PlanModeTypeEnum.Wifi;
        if (planMode.compareToIgnoreCase("mobile") == 0) {
            modeTypeEnum = PlanModeTypeEnum.Mobile;
            if (isRoamingEnabled) {
                modeTypeEnum = PlanModeTypeEnum.Roaming;
            }
        }
        return modeTypeEnum;
    }

    /**
     * Legacy codes map as follows: 0 to Monthly, 1 to Hourly, 2 and -1 to Daily, 3 to Weekly, and
     * 4 to Monthly when the second argument is -1 and Daily otherwise. Any other code yields
     * Unknown. The second argument is the row's interval_hours value.
     */
    private static IntervalTypeEnum toIntervalType(int legacyIntervalType, int legacyIntervalMin) {
        // Legacy intervals and intervals counts need to be adjusted based on mappings
        IntervalTypeEnum intervalType = IntervalTypeEnum.Unknown;
        switch (legacyIntervalType) {
            case 0: // monthly
                intervalType = IntervalTypeEnum.Monthly;
                break;
            case 1: // hourly
                intervalType = IntervalTypeEnum.Hourly;
                break;
            case 2:
                intervalType = IntervalTypeEnum.Daily;
                break;
            case -1:
                intervalType = IntervalTypeEnum.Daily;
                break;
            case 3:
                intervalType = IntervalTypeEnum.Weekly;
                break;
            case 4:
                if (legacyIntervalMin == -1) {
                    intervalType = IntervalTypeEnum.Monthly;
                } else {
                    intervalType = IntervalTypeEnum.Daily;
                }
                break;
        }
        return intervalType;
    }

    /**
     * Converts interval_hours into a count in the unit chosen by toIntervalType, so both switches
     * must keep the same cases. Hourly keeps the hours, daily and code 4 divide by 24, and weekly
     * divides by 168. Monthly, code 4 with -1, and any unknown code give 1. Integer division
     * truncates, so 48 daily hours gives 2, 36 gives 1, and 12 gives 0.
     */
    private static int toIntervalCount(int legacyIntervalType, int legacyIntervalMin) {
        // Legacy intervals and intervals counts need to be adjusted based on mappings
        int intervalCount = 1;
        switch (legacyIntervalType) {
            case 0: // monthly
                intervalCount = 1;
                break;
            case 1: // hourly
                intervalCount = legacyIntervalMin;
                break;
            case 2:  // daily
                intervalCount = legacyIntervalMin / 24;
                break;
            case -1:
                intervalCount = legacyIntervalMin / 24;
                break;
            case 3:
                intervalCount = legacyIntervalMin / (24 * 7);
                break;
            case 4:
                if (legacyIntervalMin == -1) {
                    intervalCount = 1;
                } else {
                    intervalCount = legacyIntervalMin / 24;
                }
                break;
        }
        return intervalCount;
    }

    /**
     * -1 is the only value treated as unset; zero and negative numbers other than -1 count as set.
     */
    private static boolean isSetValue(int value) {
        boolean isSet = false;
        if (value != -1) {
            isSet = true;
        }
        return isSet;
    }
}
