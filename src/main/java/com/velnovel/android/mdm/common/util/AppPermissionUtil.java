/*
 * Reports and requests the permissions and special accesses the app uses: usage access, phone
 * state, coarse and fine location, and notification posting. getPermissionStates and
 * isPermissionGranted both go through getPermissionState, which asks AppOpsManager about usage
 * access and ContextCompat about runtime permissions. requestPermission and requestPermissions
 * show the system dialog only for permissions that check does not report as Granted. Static fields
 * hold lazily computed answers (the running-apps check, the usage-access-page check, the
 * ActivityManager) and a per-permission cache; this class fills them on first use and never resets
 * them.
 */
package com.velnovel.android.mdm.common.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.velnovel.android.mdm.common.sdk.entities.AppPermission;
import com.velnovel.android.mdm.common.sdk.entities.AppPermissionStates;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is used for getting and requesting application permissions
 */
public final class AppPermissionUtil {

    private static final String LOG_TAG = "AppPermissionsUtil";
    /**
     * Written only in the failure branch of getPermissionState; once a permission has an entry,
     * every later lookup returns that cached state.
     */
    private static Map<AppPermission, AppPermissionStates.PermissionState> permissionStateCache = new HashMap<>();

    /**
     * null means not yet computed; initRunningAppsOk assigns it once.
     */
    private static Boolean runningAppsOk;
    /**
     * null until the first call; after that the first answer is reused, even if a different
     * PackageManager is passed.
     */
    private static Boolean usageAccessSettingsMissing;
    private static ActivityManager cachedActivityManager;

    /**
     * Gets permission states for the given context
     */
    public static AppPermissionStates getPermissionStates(Context context) {
        // Each of the four lookups either hits the cache or queries the system on its own.
        AppPermissionStates appPermissionStates = new AppPermissionStates();
        appPermissionStates.setPermissionState(AppPermission.UsageAccess, getPermissionState(context, AppPermission.UsageAccess));
        appPermissionStates.setPermissionState(AppPermission.ReadPhoneState, getPermissionState(context, AppPermission.ReadPhoneState));
        appPermissionStates.setPermissionState(AppPermission.CoarseLocation, getPermissionState(context, AppPermission.CoarseLocation));
        appPermissionStates.setPermissionState(AppPermission.FineLocation, getPermissionState(context, AppPermission.FineLocation));
        return appPermissionStates;
    }

    /**
     * Checks whether the usage access settings page is missing on this device.
     * The result is computed once and cached.
     */
    public static boolean isUsageAccessSettingsMissing(PackageManager packageManager) {
        if (usageAccessSettingsMissing == null) {
            // usage access settings page is treated as missing only if:
            // - standard intent fails to resolve
            // - the settings activity component fails to resolve
            Intent primary = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            // Second probe by explicit component name, limited to activities that match
            // default-category intents; the page counts as missing only when both this probe and
            // the action intent find nothing.
            List<ResolveInfo> override = packageManager.queryIntentActivities(new Intent().setClassName("com.android.settings", "com.android.settings.Settings$UsageAccessSettingsActivity"), PackageManager.MATCH_DEFAULT_ONLY);
            usageAccessSettingsMissing = primary.resolveActivity(packageManager) == null && override.size() == 0;
        }
        return usageAccessSettingsMissing;
    }

    /**
     * Returns true if the running apps count appears to be working
     */
    public static boolean isRunningAppsOk(Context context) {
        if (runningAppsOk == null) {
            initRunningAppsOk(context);
        }
        // On every path that returns normally, initRunningAppsOk assigns a non-null value, so this
        // unboxing does not see null.
        return runningAppsOk;
    }

    /**
     * Returns true if the user has location permissions (fine or coarse)
     */
    public static boolean hasLocationPermission(Context context) {
        // Fine location is checked first; coarse is only queried when fine is not granted.
        return isPermissionGranted(context, AppPermission.FineLocation) ||
                isPermissionGranted(context, AppPermission.CoarseLocation);
    }

    /**
     * Returns true if this app is authorized to post notifications
     */
    public static boolean isPostNotificationAllowed(Context context) {
        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // Without an AppOpsManager the check cannot be made, so posting is treated as allowed.
        if (appOpsManager == null) {
            return true;
        }
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getPackageName();
        int uid = appInfo.uid;

        try {
            // checkOpNoThrow(int, int, String) and OP_POST_NOTIFICATION are looked up by
            // reflection; the field is static, so the object passed to get is ignored.
            Method checkOpNoThrowMethod = AppOpsManager.class.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
            Field opPostNotificationValue = AppOpsManager.class.getDeclaredField("OP_POST_NOTIFICATION");
            int op = (Integer) opPostNotificationValue.get(Integer.class);
            int checkResult = (Integer) checkOpNoThrowMethod.invoke(appOpsManager, op, uid, pkg);
            return checkResult == AppOpsManager.MODE_ALLOWED;
        } catch (ReflectiveOperationException e) {
            // A missing method or field, or a failed access, falls back to allowed, the same as
            // the null-manager case.
            Logger.logError(LOG_TAG, "Error during reflection: ");
            return true;
        }
    }

    // Below API 23 the running app enumeration is only trusted when fewer than 10 processes are listed.
    private static void initRunningAppsOk(Context context) {
        // LOLLIPOP_MR1 is API 22, so from API 23 on the check passes without listing processes.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            runningAppsOk = true;
        } else {
            ActivityManager activityManager = getActivityManager(context);

            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
            // A null process list counts as zero processes and therefore passes the under-10 test.
            int runningAppProcessesCount = runningAppProcesses == null ? 0 : runningAppProcesses.size();
            runningAppsOk = runningAppProcessesCount < 10;
        }
    }

    /**
     * @return true if the Application has the given {@link AppPermission}.
     */
    public static synchronized boolean isPermissionGranted(final Context context, final AppPermission appPermission) {
        // Only the exact Granted state counts; Denied or any other state from fromInt returns
        // false.
        return getPermissionState(context, appPermission) == AppPermissionStates.PermissionState.Granted;
    }

    /**
     * @return true if the permission was not granted yet and the System default permission dialog is requested.
     */
    public static synchronized boolean requestPermission(final Activity pContext, final AppPermission appPermission) {
        boolean requestingPermission = false;
        if (!isPermissionGranted(pContext, appPermission)) {
            // The permission's ordinal is the request code, so the result callback can map the
            // code back to the AppPermission.
            ActivityCompat.requestPermissions(pContext, new String[]{appPermission.getPermissionName()}, appPermission.ordinal());
            requestingPermission = true;
        }
        return requestingPermission;
    }

    /**
     * @param permissions Array list of permissions to request
     * @return true if at least one of the permissions was not granted yet. The System default
     * permission dialog is requested for the permissions that are not granted.
     */
    public static synchronized boolean requestPermissions(final Activity activity, final ArrayList<AppPermission> permissions) {
        boolean requestingPermission = false;
        // Sized for the case where nothing is granted; index counts the slots actually filled, and
        // copyOf trims the array to that length. Example: three permissions with one granted give
        // a two-element request.
        String[] permissionsToRequest = new String[permissions.size()];
        int index = 0;
        for (final AppPermission permission : permissions) {
            if (!isPermissionGranted(activity, permission)) {
                permissionsToRequest[index++] = permission.getPermissionName();
                requestingPermission = true;
            }
        }
        if (requestingPermission) {
            // All missing permissions share one request and the fixed code 1337, unlike the
            // per-permission code in requestPermission.
            ActivityCompat.requestPermissions(activity, Arrays.copyOf(permissionsToRequest, index), 1337);
        }
        return requestingPermission;
    }

    private static synchronized AppPermissionStates.PermissionState getPermissionState(Context context, AppPermission appPermission) {
        // A cache hit skips every system query.
        AppPermissionStates.PermissionState permissionState = permissionStateCache.get(appPermission);
        if (permissionState == null) {
            try {
                if (appPermission == AppPermission.UsageAccess) {
                    // When process enumeration is not trusted, usage access is reported as Granted
                    // without asking AppOps.
                    if (isRunningAppsOk(context)) {
                        AppOpsManager appOpsMgr = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                        if (appOpsMgr != null) {
                            // Usage access is an app-op rather than a runtime permission, so it is
                            // checked by op name for this process's uid; any mode other than
                            // MODE_ALLOWED counts as Denied.
                            permissionState = appOpsMgr.checkOpNoThrow(appPermission.getAppOpName(), android.os.Process.myUid(),
                                    context.getPackageName()) == AppOpsManager.MODE_ALLOWED ? AppPermissionStates.PermissionState.Granted : AppPermissionStates.PermissionState.Denied;
                        } else {
                            permissionState = AppPermissionStates.PermissionState.Denied;
                        }
                    } else {
                        permissionState = AppPermissionStates.PermissionState.Granted;
                    }
                } else {
                    int permissionStateFromAndroid = ContextCompat.checkSelfPermission(context, appPermission.getPermissionName());
                    // checkSelfPermission returns the PackageManager grant constant, which fromInt
                    // maps to a PermissionState.
                    permissionState = AppPermissionStates.PermissionState.fromInt(permissionStateFromAndroid);
                }

            } catch (Exception e) {
                // Any exception from the checks above ends here as Denied.
                Logger.logFault(LOG_TAG, "Caught an exception when getting application operation states. e: " + e.getMessage());
                permissionState = AppPermissionStates.PermissionState.Denied;
                // only a state that failed to be determined is cached
                permissionStateCache.put(appPermission, permissionState);
            }
        }

        return permissionState;
    }


    private static ActivityManager getActivityManager(Context context) {
        // Taken from the first context passed in; later contexts are not used for this lookup.
        if (cachedActivityManager == null) {
            cachedActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        }
        return cachedActivityManager;
    }

    public static void openAppSettings(Activity activity) {
        Intent intent = new Intent();
        final Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(uri);
        // The intent is launched only when some activity can handle the app-details action, so
        // startActivity does not throw ActivityNotFoundException.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        }
    }
}
