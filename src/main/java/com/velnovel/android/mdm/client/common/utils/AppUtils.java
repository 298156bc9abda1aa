/*
 * Static helpers that open store, feedback and share intents, read notification and usage-access
 * status, copy to the clipboard and read a distribution channel from manifest metadata.
 * refreshPowerStates drives a chain: each power check reads the current state and compares it with
 * an int stored in the mdm_preferences file. Only when the state has changed does it write the new
 * value and send it to RemoteConfigManager as a user attribute. The sentinel defaults mean the
 * first check after the values are cleared always counts as a change.
 */
package com.velnovel.android.mdm.client.common.utils;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.common.sdk.entities.AppPermission;
import com.velnovel.android.mdm.common.util.AppPermissionUtil;
import com.velnovel.android.mdm.common.util.BatteryOptimizationUtil;

/**
 * Provides General utilities for interacting with the app
 */

public final class AppUtils {

    private static final String CHANNEL_TAG = "CHANNEL";

    /**
     * Tries the store app's market link first. If no activity can handle it, the
     * ActivityNotFoundException triggers a second attempt with the web store page for the same
     * package.
     */
    public static void openStorePage(Context context) {
        Uri uri;
        String url;
        uri = Uri.parse("market://details?id=" + context.getPackageName());
        final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            url = "http://play.google.com/store/apps/details?id=" + context.getPackageName();
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    public static void sendFeedback(Context context) {
        // Fallback written into the mail body when the package lookup fails.
        String versionName = "4.0.0";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        // The leading blank lines leave room for the user's own text above the device details.
        String body = new StringBuilder()
                .append("\n\n")
                .append(context.getResources().getString(R.string.Feedback_MessageDoNotDelete))
                .append("\n\nDevice: ")
                .append(Build.MODEL)
                .append("\nAndroid: ")
                .append(Build.VERSION.RELEASE)
                .append("\nMDM Version: ")
                .append(versionName)
                .toString();

        StringBuilder email = new StringBuilder();
        // Each mailto part is URI-encoded, so spaces, newlines and ampersands in the subject or
        // body cannot break the query string.
        email.append("mailto:").append(Uri.encode("feedback@support.example"));
        email.append("?subject=").append(Uri.encode(context.getResources().getString(R.string.Feedback_Subject_Android)));
        email.append("&body=").append(Uri.encode(body));
        Intent i = new Intent(Intent.ACTION_SENDTO);
        i.setData(Uri.parse(email.toString()));
        // ACTION_SENDTO with mailto data limits the candidates to apps that handle that scheme,
        // and the chooser lets the user pick one each time.
        context.startActivity(Intent.createChooser(i, "Send Feedback:"));
    }

    /**
     * Only builds the intent; starting it is left to the caller.
     */
    public static Intent createShareIntent(Context context) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.AppTitle));
        shareIntent.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.Share_Message));

        return shareIntent;
    }

    public static String getStoreUrl(Context context) {
        // Every channel currently uses the same store URL
        switch (getChannel(context)) {
            case "Wandoujia":
            case "Anzhi":
            case "Qihoo360":
            case "Tencent":
            case "Baidu":
            default:
                break;
        }
        return "market://details?id=" + context.getPackageName();
    }

    /**
     * Is usage access missing and
     * is the OS process usage information missing?
     * If so we would need to show the user usage permission setup card
     *
     * @return true if needed, false otherwise
     */
    public static boolean needsUsageSetup(Context context) {
        // Returns false whenever the usage-access settings screen is missing, whatever the grant.
        // For example, access not granted and the screen present gives true.
        boolean hasUsageAccess = AppPermissionUtil.isPermissionGranted(context, AppPermission.UsageAccess);
        boolean noProcessUsageAccessOnMarshmallow = !AppPermissionUtil.isUsageAccessSettingsMissing(context.getPackageManager());

        return !hasUsageAccess && noProcessUsageAccessOnMarshmallow;
    }

    /**
     * Is the persistent notification enabled?
     *
     * @return true if it is, false otherwise
     */
    public static boolean isPersistentNotificationEnabled(Context context) {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        boolean isEnabled = notificationManagerCompat.areNotificationsEnabled();

        // Before Android O only the app-wide switch decides. From O on, the app can be enabled
        // while this one channel is turned off.
        if (isEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                NotificationChannel notificationChannel = notificationManager.getNotificationChannel("persistent.notification.channel");
                int importance = notificationChannel.getImportance();
                // Any importance other than IMPORTANCE_NONE counts as enabled.
                isEnabled = importance == NotificationManager.IMPORTANCE_NONE ? false : true;
            } else {
                isEnabled = false;
            }
        }

        return isEnabled;
    }

    public static void refreshPowerStates(Context context){
        // Both checks use APIs from Android M, which matches the TargetApi annotations below, so
        // older versions record nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            updateBatteryOptimization(context);
            updatePowerSaveMode(context);
        }
    }

    /**
     * Records a change of the battery optimization exclusion as a user attribute.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static void updateBatteryOptimization(Context context) {
        // The attribute is sent only when the saved value changed, so repeated refreshes do not
        // resend it.
        boolean isBatteryOptimized = BatteryOptimizationUtil.isIgnoringBatteryOptimizations(context);
        if (saveBatteryOptimizationState(context, isBatteryOptimized))
            RemoteConfigManager.setUserAttribute("battery.optimization.disabled.for.mdm", isBatteryOptimized);
    }

    /**
     * Records a change of the power saving mode as a user attribute.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static void updatePowerSaveMode(Context context) {
        boolean isPowerSaveModeOn = BatteryOptimizationUtil.isPowerSaveMode(context);
        if (savePowerSaveState(context, isPowerSaveModeOn))
            RemoteConfigManager.setUserAttribute("power.save.mode.on", isPowerSaveModeOn);
    }

    private static boolean saveBatteryOptimizationState(Context context, boolean optimized) {
        SharedPreferences prefs = context.getSharedPreferences(
                "mdm_preferences", Context.MODE_PRIVATE);
        // Booleans are stored as 1 or 0, and the missing default Integer.MIN_VALUE matches
        // neither, so the first call always stores a value and returns true. Example: stored 1,
        // now false gives 0 != 1, so 0 is written and true is returned.
        int optimizedResult = optimized ? 1 : 0;
        int currentBatteryOptimization = prefs.getInt("is.excluded.from.battery.optimization",
                Integer.MIN_VALUE);
        if (optimizedResult != currentBatteryOptimization) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt("is.excluded.from.battery.optimization", optimizedResult);
            edit.apply();
            return true;
        }
        return false;
    }

    private static boolean savePowerSaveState(Context context, boolean isOn) {
        SharedPreferences prefs = context.getSharedPreferences(
                "mdm_preferences", Context.MODE_PRIVATE);
        int powerSaveResult = isOn ? 1 : 0;
        // Uses the same compare-and-store scheme as the battery check, under its own key.
        int currentPowerSave = prefs.getInt("power.saver.state", Integer.MIN_VALUE);
        if (powerSaveResult != currentPowerSave) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt("power.saver.state", powerSaveResult);
            edit.apply();
            return true;
        }
        return false;
    }

    /**
     * Reads the CHANNEL string from the application's manifest metadata. A null or empty value
     * gives the fallback channel, and any exception, including one from a null metadata bundle,
     * gives the same fallback.
     */
    public static String getChannel(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().
                    getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            if ((bundle.getString(CHANNEL_TAG) != null) && !"".equals(bundle.getString(CHANNEL_TAG)))
                return bundle.getString(CHANNEL_TAG);
            return "Baidu";
        } catch (Exception e) {

            return "Baidu";
        }
    }

    public static boolean copyToClipboard(Context context, ClipData data) {
        boolean success = true;

        ClipboardManager clipboard =
                (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(data);
        } else {
            success = false;
        }

        int message;
        if (success) {
            message = R.string.CopyUserIdentifierSuccess;
        } else {
            message = R.string.CopyUserIdentifierError;
        }

        // The toast appears in both cases, with a success or an error message. False is returned
        // only when no clipboard service is available.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        return success;
    }

}
