/*
 * Checks whether the app is exempt from battery optimization and whether power-save mode is on,
 * and opens the system screens where the user can exempt the app. getWhitelistMode combines the
 * Android version, the exemption status, the device brand and power-save mode into a numeric mode.
 * getWhitelistActivityClass uses that mode to choose which activity to load by class name.
 */
package com.velnovel.android.mdm.common.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

public final class BatteryOptimizationUtil {

    public static boolean isIgnoringBatteryOptimizations(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager is reported as not exempt.
        if (powerManager != null) {
            return powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
        }
        return false;
    }

    public static boolean isPowerSaveMode(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            return powerManager.isPowerSaveMode();
        }
        return false;
    }

    @SuppressLint("BatteryLife")
    @TargetApi(Build.VERSION_CODES.M)
    private static Intent createIgnoreRequestIntent(String packageName) {
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        // The request action expects the package URI as its data, in the form package:<name>.
        intent.setData(Uri.parse(String.format("package:%s", packageName)));
        return intent;
    }

    public static void requestIgnoreBatteryOptimizations(Context context) {
        context.startActivity(createIgnoreRequestIntent(context.getPackageName()));
    }

    public static void openBatteryOptimizationSettings(Context context) {
        context.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
    }

    private static boolean isSamsungDevice() {
        return Build.BRAND.equalsIgnoreCase("Samsung") || Build.MANUFACTURER.equalsIgnoreCase("Samsung");
    }

    public static boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    private static boolean isPieOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    // 3: Samsung device, 2: power save mode, 1: battery optimized, 0: no whitelisting needed
    public static int getWhitelistMode(Context context) {
        // Below Oreo, or once the app is exempt, the result is 0 whatever the brand or power-save
        // state. Example: an unexempt Android 9 Samsung device gives 3 even in power-save mode; an
        // unexempt Android 8 Samsung device in power-save gives 2.
        if (isOreoOrLater() && !isIgnoringBatteryOptimizations(context)) {
            if (isPieOrLater() && isSamsungDevice()) {
                return 3;
            }
            if (isPowerSaveMode(context)) {
                return 2;
            }
            return 1;
        }
        return 0;
    }

    public static Class getWhitelistActivityClass(Context context) {
        try {
            if (getWhitelistMode(context) == 3) {
                // Activities are loaded by name, so this class has no compile-time reference to
                // them; if the class is not found, the stack trace is printed and null is
                // returned.
                return Class.forName("com.velnovel.android.mdm.client.common.activity.BatterySamsungWhitelistActivity");
            }
            return Class.forName("com.velnovel.android.mdm.client.common.activity.BatteryWhitelistActivity");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
}
