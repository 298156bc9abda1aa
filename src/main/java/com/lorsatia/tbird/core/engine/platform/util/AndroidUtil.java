/*
 * Static helpers for an Android app: a file copy, lookups of this app's own package metadata, a
 * random delay, parsing of comma-separated hex bytes and finding the current process name. No
 * state is kept between calls, so the methods can be called in any order. The package lookups each
 * ask the PackageManager about the app's own package name. On NameNotFoundException they log and
 * return a fallback instead of throwing.
 */
package com.lorsatia.tbird.core.engine.platform.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.lorsatia.tbird.core.common.util.LocaleFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Holds only static methods and is declared final.
 */
public final class AndroidUtil {

    /**
     * Returns false instead of throwing when the copy fails. The failure is reported through
     * DebugLog, and the finally block logs the outcome either way.
     */
    public static boolean copyFile(File src, File dst) {
        DebugLog.debug("Util", DebugLog.format("--> copyFile([%s] -> [%s])", src, dst));
        boolean isSuccess = true;
        try {
            FileChannel in = new FileInputStream(src).getChannel();
            // A missing destination is created first. An existing destination is truncated by
            // FileOutputStream, so it ends up holding exactly the source bytes.
            if (!dst.exists())
                dst.createNewFile();
            FileChannel out = new FileOutputStream(dst).getChannel();
            // Copies in.size() bytes into the output starting at position 0, which is the whole
            // source file.
            out.transferFrom(in, 0, in.size());
            in.close();
            out.close();
        } catch (Exception e) {
            isSuccess = false;
            DebugLog.reportError("Util", " Caught exception (copyFile) : "
                    + e.getMessage());
        } finally {
            DebugLog.debug("Util",
                    DebugLog.format("<-- copyFile(%s)",
                                                       String.valueOf(isSuccess)));
        }
        return isSuccess;
    }

    public static String getDataDir(Context appContext) {
        String dataDir = null;
        try {
            String packageName = appContext.getPackageName();
            // The data directory comes from applicationInfo within the PackageInfo. It stays null
            // if the lookup throws.
            dataDir = appContext.getPackageManager().getPackageInfo(packageName, 0).applicationInfo.dataDir;
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.reportError("Util", DebugLog.format("Error [%s]", e.getMessage()));
        }
        return dataDir;
    }

    public static int randomInterval() {
        Random generator = new Random();
        int minInterval = 1 * 60 * 1000;
        int maxInterval = 9 * 60 * 1000;

        // nextInt(maxInterval) yields 0 to 539999, and adding minInterval shifts that range to
        // 60000 to 599999 ms. The result is one minute up to just under ten minutes.
        return generator.nextInt(maxInterval) + minInterval;
    }

    public static String getVersionName(Context ctx) {
        String versionName = null;

        String packageName = ctx.getPackageName();
        PackageInfo packageInfo = null;
        try {
            packageInfo = ctx.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.reportError("Util", e.getMessage());
        }

        if (packageInfo != null) {
            // Stays null when the lookup failed, so callers must handle a null version name.
            versionName = packageInfo.versionName;
        }

        return versionName;
    }

    /**
     * Returns milliseconds since the epoch.
     */
    public static long getFirstInstallTime(Context context) {
        long time = 0;
        String packageName = context.getPackageName();
        DebugLog.debug("Util", "The package name: " + packageName);
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.reportError("Util", e.getMessage());
        }
        if (packageInfo != null) {
            time = packageInfo.firstInstallTime;
        }
        // Fall back to the current time when no install time is available.
        if (time == 0) {
            time = new Date().getTime();
        }
        return time;
    }

    public static boolean isNeverUpdated(Context context) {
        PackageInfo packageInfo = null;
        String packageName = context.getPackageName();
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.warn("Util", "PackageManager - NameNotFound Exception");
        }
        // A failed lookup counts as never updated. Otherwise the package counts as never updated
        // while its last update time has not moved past its first install time.
        return packageInfo == null || packageInfo.firstInstallTime >= packageInfo.lastUpdateTime;
    }

    public static boolean isDebuggable(Context context) {
        // Tests the FLAG_DEBUGGABLE bit in the application's flags. Any other set bits do not
        // affect the result.
        return (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }

    public static String getOsVersion() {
        StringBuilder builder = new StringBuilder();
        builder.append("Android OS ").append(Build.VERSION.RELEASE);
        return builder.toString();
    }

    public static String formatVersionPair(String first, String second) {
        return LocaleFormat.format("",
                formatPart(first),
                formatPart(second),
                "");
    }

    private static String formatPart(String part) {
        // Rejects null, empty or over-three-character parts with the marker "-1".
        if (null == part || part.isEmpty() || part.length() > 3) {
            return "-1";
        }
        return LocaleFormat.format("", "", part).substring(part.length());
    }

    /**
     * For example, converts "0xCA,0x92,0xC7,0x9E" to {0xCA,0x92,0xC7,0x9E}.
     * @param commaSeparatedHexBytes Hexadecimal bytes sequence; each byte is prefixed with 0x and separated by comma.
     *                               Only [0-9a-fA-F] are allowed as digits.
     * @return A byte array of hexadecimal bytes.
     */
    public static byte[] parseHexBytes(String commaSeparatedHexBytes) {
        // Each comma-separated piece becomes one byte, in order. For "0x0A, 0x1F", the piece "
        // 0x1F" has its space stripped and yields 31. An empty input splits into one empty piece,
        // which fails in parseHexByte.
        String[] hexBytes = commaSeparatedHexBytes.split(",");
        byte[] bytes = new byte[hexBytes.length];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = parseHexByte(hexBytes[i].replace(" ", ""));
        }
        return bytes;
    }

    /**
     * Parse a hexadecimal byte.
     * Uses only the third and fourth characters (0 to 9, a to f, A to F).
     * @param hexByte A hex byte, such as "0x9C"; other format is not supported.
     * @return Corresponding byte
     */
    private static byte parseHexByte(String hexByte) {
        // Assumes the "0x" prefix and reads only the two characters after it. A piece shorter than
        // four characters throws StringIndexOutOfBoundsException, and any characters beyond the
        // fourth are ignored.
        char dc1 = hexByte.charAt(2);
        char dc2 = hexByte.charAt(3);
        // For "0x9C": 9 << 4 is 144, plus 12 gives 156, which the byte cast turns into -100.
        return (byte) ((hexDigitValue(dc1) << 4) + hexDigitValue(dc2));
    }

    /**
     * Numeric value of hexadecimal digit/character.
     * @param ch Hexadecimal digit (0 to 9, a to f, A to F)
     * @return value Number
     */
    private static int hexDigitValue(char ch) {
        // Character.digit returns -1 for anything that is not a hex digit, and that case is turned
        // into an IllegalArgumentException.
        int value = Character.digit(ch, 16);
        if (value == -1) {
            throw new IllegalArgumentException("Invalid Hexadecimal Character: " + String.valueOf(ch));
        }
        return value;
    }

    public static String getCurrentProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager active = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);
        DebugLog.debug("Util", "getCurrentProcessName(): getSystemService() -> ACTIVITY_SERVICE");
        // Returns null when the activity service or its process list is unavailable.
        if (active == null) {
            return null;
        }
        List<ActivityManager.RunningAppProcessInfo> list = active.getRunningAppProcesses();
        if (list == null) {
            return null;
        }
        // Matches the running processes against this process's pid. The result is null when no
        // entry matches.
        for (ActivityManager.RunningAppProcessInfo info : list) {
            if (info.pid == pid) {
                return info.processName;
            }
        }
        return null;
    }

}
