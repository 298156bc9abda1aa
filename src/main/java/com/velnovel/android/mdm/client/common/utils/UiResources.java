/*
 * Converts dip values to pixels and picks an icon for an app name: a few fixed names map to
 * bundled drawables, any other name is looked up as a package, and an unknown package falls back
 * to a bundled icon.
 */
package com.velnovel.android.mdm.client.common.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import com.velnovel.android.beta_mdm.R;

public final class UiResources {


    /**
     * applyDimension multiplies by display density and the cast truncates, so at density 1.5, 10
     * dip gives 15 pixels while 3 dip gives 4.5, returned as 4.
     */
    public static int dipToPixels(Resources res, int dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, res.getDisplayMetrics());
    }



    public static Drawable getAppIcon(Context context, String appName) {
        final PackageManager packageManager = context.getPackageManager();
        Drawable appIcon;
        try {
            switch (appName) {
                // Matched by exact name, so no package lookup is attempted for it.
                case "system.media": {
                    appIcon = ContextCompat.getDrawable(context, R.drawable.ic_streaming_media);
                } break;
                case "OS Services":
                case "Wifi Tethering":
                case "Usb Tethering":
                case "All Tethering":
                    appIcon = ContextCompat.getDrawable(context, R.drawable.ic_os_services);
                    break;
                // Any other name is treated as a package name; if no such package is installed,
                // PackageManager throws NameNotFoundException.
                default:
                    appIcon = packageManager.getApplicationIcon(appName);
                    break;
            }
        } catch (final PackageManager.NameNotFoundException e) {
            int appIconId;
            // Uninstalled names with the system. prefix get the OS services icon; all others get
            // the default app icon.
            if (appName.startsWith("system.")) {
                appIconId = R.drawable.ic_os_services;
            } else {
                appIconId = R.drawable.ic_default_app;
            }
            appIcon = ContextCompat.getDrawable(context, appIconId);
        }
        return appIcon;
    }
}
