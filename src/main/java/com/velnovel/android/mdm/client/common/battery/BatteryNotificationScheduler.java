package com.velnovel.android.mdm.client.common.battery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.velnovel.android.mdm.client.common.utils.LeanplumEventsEnum;
import com.velnovel.android.mdm.client.common.utils.RemoteConfigManager;
import com.velnovel.android.mdm.common.util.BatteryOptimizationUtil;
import com.velnovel.android.mdm.service.engine.manager.notification.BatteryNotifications;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Handles scheduling of dialogs and notifications that ask the user to exclude the app from
 * battery optimizations, counted from the recorded first launch time.
 */
public final class BatteryNotificationScheduler {
	private Context context;
	private SharedPreferences prefs;
	private int severity;

	public BatteryNotificationScheduler(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences("mdm_preferences", Context.MODE_PRIVATE);
		severity = BatteryOptimizationUtil.getWhitelistMode(context);
	}

	/**
	 * Records the current time and battery optimisation severity if none was stored yet or the
	 * severity has risen since, and then forgets which in-app dialogs were already shown.
	 *
	 * This information will be used to calculate when to show the notification and dialogs
	 * that tell the user to disable battery optimizations.
	 */
	public final void recordFirstLaunch() {
		int existingSeverity = prefs.getInt("battery_optimisation_severity", severity);
		// A missing severity defaults to the current one, so only a missing launch time or a
		// higher severity restarts the clock; a lower severity changes nothing.
		if (!prefs.contains("first_8_2_1_launch_time")
			|| existingSeverity < severity) {
			prefs.edit().putLong("first_8_2_1_launch_time", System.currentTimeMillis()).apply();
			prefs.edit().putInt("battery_optimisation_severity", severity).apply();
			// Clearing the shown set lets every in-app dialog appear again under the new severity.
			prefs.edit().remove("in_app_battery_dialogs_shown").apply();
		}
	}

	@SuppressLint("NewApi")
	public final void showInAppDialogs() {
		if (severity <= 0) {
			return;
		}

		// Checked newest threshold first: once a dialog at a threshold is shown or due, older ones
		// are skipped, so at most one dialog shows per call. E.g. 30 hours after first launch, 168
		// is not due, 24 is shown.
		int[] thresholdsInHours = new int[] { 7 * 24, 24, 0 };

		for (int threshold : thresholdsInHours) {
			if (tryShowDialog(threshold)) {
				break;
			}
		}
	}

	/**
	 * Returns true when the search should stop: either this threshold's dialog was already shown
	 * or it has just been shown.
	 */
	private boolean tryShowDialog(int hoursElapsed) {
		if (!wasDialogShown(hoursElapsed)) {
			if (hasElapsedSince(hoursElapsed)) {
				showDialogOnce(hoursElapsed);
				// An in-app dialog replaces the pending scheduled notification.
				BatteryNotificationJob.cancelJob(context);
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	private void showDialogOnce(int hoursElapsed) {
		Intent dialogIntent = new Intent(context, BatteryOptimizationUtil.getWhitelistActivityClass(context));
		context.startActivity(dialogIntent);
		RemoteConfigManager.trackEvent(LeanplumEventsEnum.EVENT_EXCLUDE_FROM_BATTERY_OPTIMIZATION_SYSTEM_DIALOG_SHOWN);

		Set<String> shown = prefs.getStringSet("in_app_battery_dialogs_shown", new HashSet<String>());
		// The set from SharedPreferences must not be modified in place, so a copy is edited and
		// written back.
		Set<String> editingSet = new HashSet<String>(shown);
		editingSet.add(Integer.toString(hoursElapsed));
		prefs.edit().putStringSet("in_app_battery_dialogs_shown", editingSet).apply();
	}

	/**
	 * Checks whether to show the persistent/non persistent battery notification to the user.
	 */
	public final boolean updateNotificationState() {
		boolean non_persistent_notification_triggered = false;

		// Severities 1 and 3 get a one-off notification, severity 2 a persistent one
		switch (severity) {
			case 1:
			case 3:
				// Proceeds only while 24 hours have not yet passed since first launch.
				if (wasNonPersistentShown() || hasElapsedSince(24)) {
					break;
				}

				long nowMillis = System.currentTimeMillis();
				long firstRunMillis = prefs.getLong("first_8_2_1_launch_time", nowMillis);
				long scheduledNotificationTime = firstRunMillis + TimeUnit.HOURS.toMillis(24);
				// Time left until the 24 hour mark, when the scheduled notification is due.
				long delay = scheduledNotificationTime - nowMillis;

				if (delay > 0) {
					BatteryNotificationJob.scheduleJob(context, delay);
					markNonPersistentShown();
					non_persistent_notification_triggered = true;
				}
				break;
			case 2:
				RemoteConfigManager.trackEvent(LeanplumEventsEnum.EVENT_EXCLUDE_FROM_BATTERY_OPTIMIZATION_PERSISTENT_NOTIFICATION_SHOWN);
				BatteryNotifications.show(context, true);
				non_persistent_notification_triggered = true;
				break;
		}

		return non_persistent_notification_triggered;
	}

	private void markNonPersistentShown() {
		prefs.edit().putBoolean("battery_nonpersistent_notification_shown", true).apply();
	}

	private boolean wasNonPersistentShown() {
		return prefs.getBoolean("battery_nonpersistent_notification_shown", false);
	}

	private boolean hasElapsedSince(int hoursElapsed) {
		long nowMillis = System.currentTimeMillis();
		long thresholdMillis = TimeUnit.HOURS.toMillis(hoursElapsed);

		// With no recorded launch time, elapsed is 0, so only a 0 hour threshold counts as
		// elapsed.
		long firstRunMillis = prefs.getLong("first_8_2_1_launch_time", nowMillis);
		long elapsedMillis = nowMillis - firstRunMillis;

		return elapsedMillis >= thresholdMillis;
	}

	private boolean wasDialogShown(int hoursElapsed) {
		Set<String> shown = prefs.getStringSet("in_app_battery_dialogs_shown", new HashSet<String>());
		return shown.contains(Integer.toString(hoursElapsed));
	}
}
