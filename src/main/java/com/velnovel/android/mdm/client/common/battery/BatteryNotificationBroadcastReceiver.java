/*
 * Handles taps on the battery-optimisation notifications. On Android 6.0 and later, any intent
 * with a non-null action is handled. A tap on the non-persistent or the persistent notification is
 * logged as its own event, and every handled action then logs that the system dialog was shown.
 * Finally the whitelist activity is opened in a new task.
 */
package com.velnovel.android.mdm.client.common.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.velnovel.android.mdm.client.common.utils.LeanplumEventsEnum;
import com.velnovel.android.mdm.client.common.utils.RemoteConfigManager;
import com.velnovel.android.mdm.common.util.BatteryOptimizationUtil;

public class BatteryNotificationBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String.format("--> onReceive(), action: %s", intent.getAction());
		// Battery optimisation exemptions only exist from API 23, so older devices ignore the
		// broadcast.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}

		String action = intent.getAction();
		if (action == null) {
			return;
		}

		LeanplumEventsEnum event = null;
		if (action.equals("action.non.persistent.battery.notification.tapped")) {
			event = LeanplumEventsEnum.EVENT_EXCLUDE_FROM_BATTERY_OPTIMIZATION_NON_PERSISTENT_NOTIFICATION_TAPPED;
		} else if (action.equals("action.persistent.battery.notification.tapped")) {
			event = LeanplumEventsEnum.EVENT_EXCLUDE_FROM_BATTERY_OPTIMIZATION_PERSISTENT_NOTIFICATION_TAPPED;
		}

		if (event != null) {
			RemoteConfigManager.trackEvent(event);
		}

		// This is logged for every non-null action, including ones matched by neither branch
		// above.
		RemoteConfigManager.trackEvent(LeanplumEventsEnum.EVENT_EXCLUDE_FROM_BATTERY_OPTIMIZATION_SYSTEM_DIALOG_SHOWN);

		Intent dialogIntent = new Intent(context, BatteryOptimizationUtil.getWhitelistActivityClass(context));
		// A receiver's context is not an activity, so starting an activity from it needs NEW_TASK.
		dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(dialogIntent);
	}
}
