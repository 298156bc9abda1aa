package com.velnovel.android.mdm.client.common.battery;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import com.velnovel.android.mdm.client.common.utils.LeanplumEventsEnum;
import com.velnovel.android.mdm.client.common.utils.RemoteConfigManager;
import com.velnovel.android.mdm.common.util.BatteryOptimizationUtil;
import com.velnovel.android.mdm.service.engine.manager.notification.BatteryNotifications;

/**
 * Job which is scheduled to fire a notification asking the user to disable battery optimizations
 * for their app.
 */
public class BatteryNotificationJob extends JobService {

	/**
	 * Lookup tag; the shown code never reads it.
	 */
	private static String TAG = "BatteryNotificationJob";
	/**
	 * Fixed job id, so scheduling again replaces any pending notification job and cancelJob can
	 * find it.
	 */
	private static int JOB_ID = 7;

	/**
	 * Schedules the notification job with the specified delay.
	 * @param delay Time in milliseconds to wait before firing notification
	 */
	public static void scheduleJob(Context context, long delay) {
		JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		if (scheduler == null) {
			return;
		}

		JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, BatteryNotificationJob.class))
			.setPersisted(true)
			.setMinimumLatency(delay)
			.build();
		scheduler.schedule(job);
	}

	public static void cancelJob(Context context) {
		JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		if (scheduler == null) {
			return;
		}
		scheduler.cancel(JOB_ID);
	}

	@Override
	public boolean onStartJob(JobParameters jobParams) {
		// The user may have exempted the app while the job was pending, so check again before
		// notifying.
		if (!BatteryOptimizationUtil.isIgnoringBatteryOptimizations(this)) {
			RemoteConfigManager.trackEvent(LeanplumEventsEnum.EVENT_EXCLUDE_FROM_BATTERY_OPTIMIZATION_NON_PERSISTENT_NOTIFICATION_SHOWN);
			BatteryNotifications.show(this, false);
		}

		// All work is done synchronously, so the job is reported finished at once.
		return false;
	}

	@Override
	public boolean onStopJob(JobParameters jobParams) {
		// Do nothing
		return false;
	}
}
