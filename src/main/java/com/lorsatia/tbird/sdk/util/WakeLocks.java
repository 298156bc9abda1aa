/*
 * Creates, acquires and releases partial wake locks, but only when the configuration enables them,
 * so callers can invoke each step unconditionally. A lock made by createWakeLock is passed to
 * acquireWakeLock and releaseWakeLock as a plain Object and cast back there. Each step tolerates a
 * null lock and swallows exceptions rather than passing them to the caller. isMainProcess compares
 * the current process name with the package name.
 */
package com.lorsatia.tbird.sdk.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.PowerManager;

import com.lorsatia.tbird.core.common.entities.Configuration;
import com.lorsatia.tbird.core.engine.platform.util.AndroidUtil;

public final class WakeLocks {


  /**
   * Returns null when wake locks are disabled, the WAKE_LOCK permission is missing, the power
   * service is unavailable or creation throws. A partial lock keeps the CPU running while the
   * screen may turn off.
   */
  public static PowerManager.WakeLock createWakeLock(Context context, Configuration configuration2, String lockName) {
    PowerManager.WakeLock wakeLock = null;

    if (configuration2.isUseWakelock()) {
      try {
        int wakeLockPermission = context.checkCallingOrSelfPermission(android.Manifest.permission.WAKE_LOCK);
        if (wakeLockPermission == PackageManager.PERMISSION_GRANTED) {
          PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
          if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, lockName);
          }

          String.format("Created a new wakelock (%s) for context %s", wakeLock, context.toString());
        }
      } catch (Exception e) {
        String error = "Caught an exception when creating a wakelock";
        new StringBuilder(error).append(". ex: ").append(e.getMessage());
      }
    }
    return wakeLock;
  }

  /**
   * Acquires a wakelock, if it is not null.
   *
   * @param configuration2 Client-defined configuration
   * @param wakeLockObj:   The WakeLock to acquire
   */
  public static void acquireWakeLock(Configuration configuration2, Object wakeLockObj) {
    if (configuration2.isUseWakelock()) {
      try {
        // An object that is not a WakeLock makes this cast throw ClassCastException, which the
        // catch below swallows.
        PowerManager.WakeLock wakeLock = (PowerManager.WakeLock) wakeLockObj;
        if (wakeLock != null) {
          // A held lock is not acquired again, so that a single release call frees it.
          if (wakeLock.isHeld()) {
            String.format("Attempted to acquire a wakelock (%s) that was already held", wakeLock.toString());
          } else {
            // The 600000 ms timeout, ten minutes, releases the lock automatically if
            // releaseWakeLock is never reached.
            wakeLock.acquire(600000);
            String.format("Wakelock acquired: %s", wakeLock.toString());
          }
        }
      } catch (Exception e) {
        String error = "Caught an exception when acquiring wakelock";
        new StringBuilder(error).append(". ex: ").append(e.getMessage());
      }
    }
  }

  /**
   * Releases a wakelock, if it is not null.
   *
   * @param configuration2 Client-defined configuration
   * @param wakeLockObj:   The WakeLock to release
   */
  public static void releaseWakeLock(Configuration configuration2, Object wakeLockObj) {
    // If isUseWakelock changes between acquire and release, the release is skipped and the lock
    // lasts until its timeout.
    if (configuration2.isUseWakelock()) {
      try {
        PowerManager.WakeLock wakeLock = (PowerManager.WakeLock) wakeLockObj;
        if (wakeLock != null) {
          // Releasing a lock that is not held throws, so the held state is checked first.
          if (wakeLock.isHeld()) {
            wakeLock.release();
            String.format("Wakelock released: %s", wakeLock.toString());
          } else {
            String.format("Attempted to release a wakelock (%s) that was not held", wakeLock.toString());
          }
        }
      } catch (Exception e) {
        String error = "Caught an exception when releasing wakelock";
        new StringBuilder(error).append(". ex: ").append(e.getMessage());
      }
    }
  }

  public static boolean isMainProcess(Context context) {
    // A secondary process of the app, such as one named "pkg:remote", has a name different from
    // the package and so is not treated as the main process.
    String processName = AndroidUtil.getCurrentProcessName(context);
    // An unknown process name is treated as the main process
    return processName == null || processName.equals(context.getPackageName());
  }
}
