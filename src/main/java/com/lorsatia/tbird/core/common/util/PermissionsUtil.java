/*
 * Reports, for a fixed set of Android permissions, whether the app's manifest requests each one
 * and whether it is granted, packed into a bit mask. getPermissionStatus reads the manifest list
 * once and keeps it, asks the platform for the grant, reads PACKAGE_USAGE_STATS through
 * PermissionUtil instead, and caches results for only three permissions. checkRequiredPermissions
 * throws SecurityException when the mask lacks the requested bit of ACCESS_WIFI_STATE or
 * ACCESS_NETWORK_STATE.
 */
package com.lorsatia.tbird.core.common.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lorsatia.tbird.core.engine.persistentStore.entities.Permission;
import com.lorsatia.tbird.core.engine.platform.util.DebugLog;
import com.lorsatia.tbird.core.engine.platform.util.PermissionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PermissionsUtil {
    /**
     * Stays null until a lookup succeeds with a non-null list; while null, each call looks it up
     * again.
     */
    private static List<String> requestedPermissions;
    /**
     * Holds statuses only for permissions that isCachedPermission accepts, so their grant state is
     * read once and kept for the life of the process.
     */
    private static Map<String, Integer> permissionStatusCache;

    public static boolean checkRequiredPermissions(Context context) {
        // Requested bits of ACCESS_WIFI_STATE and ACCESS_NETWORK_STATE
        List<Long> requiredBits = new ArrayList<>();
        requiredBits.add(1L);
        requiredBits.add(4096L);
        requiredBits.add(1L);

        for (Long bit : requiredBits) {
            long value = bit;
            // Each bit is tested with mask & bit == bit, so a permission that is requested but
            // denied still passes; the mask is recomputed on every pass.
            if ((getPermissionMask(context) & value) != value) {
                throw new SecurityException("TweetyBird is missing a required permission. "
                        + "Please make sure to include all the required permissions in the Android Manifest.");
            }
        }

        return true;
    }

    /**
     * Each permission gets a pair of bits, the lower marking it as requested and the higher as
     * granted; for example WAKE_LOCK requested and granted adds 16 | 32 = 48, requested but denied
     * adds only 16, and not requested adds 0.
     */
    public static long getPermissionMask(Context context) {
        long result = 0;

        result |= permissionBit(context, Manifest.permission.ACCESS_WIFI_STATE, 1L, 2L);
        result |= permissionBit(context, Manifest.permission.PACKAGE_USAGE_STATS, 4L, 8L);
        result |= permissionBit(context, Manifest.permission.WAKE_LOCK, 16L, 32L);
        result |= permissionBit(context, Manifest.permission.WRITE_EXTERNAL_STORAGE, 64L, 128L);
        result |= permissionBit(context, Manifest.permission.RECEIVE_BOOT_COMPLETED, 256L, 512L);
        result |= permissionBit(context, Manifest.permission.READ_PHONE_STATE, 1024L, 2048L);
        result |= permissionBit(context, Manifest.permission.ACCESS_NETWORK_STATE, 4096L, 8192L);

        return result;
    }

    private static long permissionBit(Context context, String permissionName, long requestedBit, long grantedBit) {
        long result = 0;
        int status = getPermissionStatus(context, permissionName);
        if (status != 0) {
            result |= requestedBit;
            if (status == 1) {
                result |= grantedBit;
            }
        }
        return result;
    }

    /**
     * @return 0 if permission not requested, 1 if requested and granted, 2 if requested and denied.
     */
    public static int getPermissionStatus(Context context, String permission) {
        // A cached answer is returned before any platform call, including a 0 stored when the
        // permission was not requested.
        if (isCachedPermission(permission) && getStatusCache().containsKey(permission)) {
            return getStatusCache().get(permission);
        }

        // Usage-stats access is read through PermissionUtil rather than
        // checkCallingOrSelfPermission, and its result is never cached.
        if (Manifest.permission.PACKAGE_USAGE_STATS.equals(permission)) {
            return getUsageStatsStatus(context);
        }

        int status = 0;
        if (getRequestedPermissions(context).contains(permission)) {
            try {
                int result = context.checkCallingOrSelfPermission(permission);
                status = (result == PackageManager.PERMISSION_GRANTED) ? 1 : 2;
            } catch (Exception e) {
                DebugLog.reportError("PermissionsUtil", "Error getting permission status for [" + permission + "]");
            }
        }

        if (isCachedPermission(permission)) {
            getStatusCache().put(permission, status);
        }
        return status;
    }

    private static int getUsageStatsStatus(Context context) {
        int status = 0;
        if (getRequestedPermissions(context).contains(Manifest.permission.PACKAGE_USAGE_STATS)) {
            Permission usageStats = Permission.GetUsageStats;
            // A state of 0 from PermissionUtil counts as granted; any other value counts as
            // denied.
            boolean hasUsageStats = PermissionUtil.getPermissionResult(context).getState(usageStats) == 0;
            status = hasUsageStats ? 1 : 2;
        }
        return status;
    }

    /**
     * Asks PackageManager once for the manifest's requested permissions and reuses the list; on
     * failure, or when the app requests none, it returns null.
     */
    private static List<String> getRequestedPermissions(Context context) {
        if (requestedPermissions == null) {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
                if (packageInfo.requestedPermissions != null) {
                    requestedPermissions = Arrays.asList(packageInfo.requestedPermissions);
                }
            } catch (Exception e) {
                DebugLog.reportError("PermissionsUtil", "Error getting list of requested permissions");
            }
        }
        return requestedPermissions;
    }

    private static Map<String, Integer> getStatusCache() {
        if (permissionStatusCache == null) {
            permissionStatusCache = new HashMap<>();
        }
        return permissionStatusCache;
    }

    private static boolean isCachedPermission(String permission) {
        switch (permission) {
            // Consider the following to be cached
            case Manifest.permission.ACCESS_WIFI_STATE:
            case Manifest.permission.WAKE_LOCK:
            case Manifest.permission.RECEIVE_BOOT_COMPLETED:
                return true;
            // Consider the following to never be cached
            case Manifest.permission.PACKAGE_USAGE_STATS:
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
            case Manifest.permission.READ_PHONE_STATE:
                return false;
            // Do not consider anything cachable by default
            default:
                return false;
        }
    }
}
