/*
 * Computes one device's share of a shared plan's usage limit and checks how quotas are spread
 * across a group's devices. calculateDeviceLimit first subtracts the plan's current adjustment
 * from the limit. It then applies the group's quota type to the device's quota, or, when
 * hasAnyQuota finds no quotas, an even percentage split.
 */
package com.velnovel.android.mdm.common.util;

import com.lorsatia.tbird.core.common.util.StringUtils;
import android.util.Log;

import com.velnovel.android.mdm.common.sdk.entities.SharedPlanDevice;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanGroup;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanQuotaTypeEnum;

import java.util.Date;
import java.util.List;

public final class SharedPlanUtil {

    public static long calculateDeviceLimit(SharedPlanDevice device, SharedPlanGroup group,
            SharedPlanPlanConfig planConfig, List<SharedPlanDevice> devices) {
        Log.v("SharedPlanUtil", "getUsageLimitForDevice: " + device);

        long planLimit = planConfig.getUsageLimit();
        long deviceLimit = 0L;
        // A negative plan limit is returned as -1 without looking at any quota.
        if (planLimit < 0) {
            deviceLimit = -1L;
        } else {
            // The limit is reduced by the plan's adjustment at the current time and floored at 0,
            // so it never goes negative.
            long adjustedLimit = java.lang.Math.max(0L, planLimit - planConfig.getPlanAdjustmentValueAtTime(new Date()));
            long quotaValue = device.getQuota();
            SharedPlanQuotaTypeEnum quotaType = group.getQuotaType();

            // With no quotas set or an Unknown quota type, the plan is split evenly in whole
            // percent. Four devices give 25 each, and an empty list counts as one device and gives
            // 100.
            if (!hasAnyQuota(devices) || quotaType == SharedPlanQuotaTypeEnum.Unknown) {
                quotaType = SharedPlanQuotaTypeEnum.Relative;
                quotaValue = 100L / (devices.size() == 0 ? 1 : devices.size());
            }
            switch (quotaType) {
                case Relative:
                    // The quota is a percentage of the adjusted limit: 25 of an adjusted 900 gives
                    // 225.
                    deviceLimit = (long) (quotaValue / 100.0F * adjustedLimit);
                    break;

                case Absolute: {
                    // The quota is an amount of the raw plan limit, rescaled to the adjusted
                    // limit: 200 of a 1000 plan adjusted to 900 gives 180. A zero plan limit
                    // leaves 0.
                    if (planLimit != 0) {
                        deviceLimit = (long) (((float) quotaValue / planLimit) * adjustedLimit);
                    }
                }
                    break;

                // Any other quota type leaves the limit at 0.
                default:
                    Logger.logFault("SharedPlanUtil", "We shouldn't be here!");
            }
        }
        return deviceLimit;
    }

    /**
     * True only if the quotas sum above zero; an empty list gives false.
     */
    public static boolean hasAnyQuota(List<SharedPlanDevice> devices) {
        long total = 0;
        for (SharedPlanDevice device : devices) {
            total += device.getQuota();
        }
        return (total > 0);
    }

    /**
     * Checks that every device holds value/n, except that at most one device may hold value/n plus
     * the remainder. For value 10 over 3 devices, the quota is 3 with remainder 1, so {3,3,4} and
     * {4,3,3} pass and {4,4,2} fails. The list must not be empty, or the first line divides by
     * zero.
     */
    public static boolean isQuotaEvenlySplit(List<SharedPlanDevice> list, long value) {
        long quota = value / list.size();
        long remainder = value - (list.size() * quota);
        boolean isEven = true;
        boolean remainderGivenOut = false;
        for (SharedPlanDevice device : list) {
            if (device.getQuota() != quota) {
                if (remainder > 0 && !remainderGivenOut) {
                    remainderGivenOut = true;
                    if (device.getQuota() != quota + remainder) {
                        isEven = false;
                    }
                } else {
                    isEven = false;
                }
            }
        }
        return isEven;
    }
    
    /**
     * Hashes prefix plus the trimmed lowercase userValue with CommonUtils.hashHex and compares the
     * result with knownHash. userValue must not be null, since it is lowercased before hashing.
     */
    public static boolean matchesHashedValue(String knownHash, String prefix, String userValue) {
        // Only the first 32 characters of the lowercased value are hashed (as SharedPlanDevice.getDeviceId takes them).
        String userHash = CommonUtils.hashHex(prefix + StringUtils.left(userValue.toLowerCase(), 32));
        return StringUtils.equalsNullSafe(knownHash, userHash);
    }

}
