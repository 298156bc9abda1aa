/*
 * Runs the app's notification area: the ongoing foreground notification, the new-version notice,
 * the notification channels and the broadcasts to the home screen widgets. A single instance comes
 * from getInstance. Preferences in preferenceStore hold whether the ongoing notification and the
 * status icon are on, and changing either through setPersistentComponentVisible rewrites the
 * preference and calls updateForegroundState. That method starts, refreshes or stops the host
 * Service's foreground state with a notification from buildPersistentNotification, whose content
 * view is filled from getWidgetData. broadcastWidgetUpdate sends the same usage data, with the
 * widget configs, to the widget provider, while plan, alert and refresh requests are posted as
 * handler messages and handled later.
 */
package com.velnovel.android.mdm.service.engine.manager.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.velnovel.android.mdm.common.util.BatteryOptimizationUtil;
import com.velnovel.android.mdm.common.util.CommonUtils;
import com.velnovel.android.mdm.common.util.Logger;
import com.velnovel.android.mdm.common.util.ResourceUtils;
import com.velnovel.android.mdm.common.util.WidgetRenderer;
import com.velnovel.android.mdm.common.sdk.entities.PersistentContext;
import com.velnovel.android.mdm.common.sdk.entities.PersistentNotificationComponentEnum;
import com.velnovel.android.mdm.common.sdk.entities.WidgetConfig;
import com.velnovel.android.mdm.common.sdk.entities.WidgetData;
import com.velnovel.android.mdm.common.sdk.entities.WidgetSeries;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.mdm.common.util.PeriodBoundary;
import com.velnovel.android.mdm.service.engine.common.interfaces.EngineContext;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.interfaces.IAlertRule;
import com.velnovel.android.mdm.common.sdk.interfaces.IPlanConfig;
import com.velnovel.android.mdm.common.sdk.interfaces.ITriggeredAlert;
import com.velnovel.android.mdm.service.ResourceIds;
import com.velnovel.android.mdm.service.engine.BaseEngine;
import com.velnovel.android.mdm.service.engine.common.types.EventType;
import com.velnovel.android.mdm.service.engine.common.interfaces.Marker;
import com.velnovel.android.mdm.service.engine.common.interfaces.dao.AlertRuleStore;
import com.velnovel.android.mdm.service.engine.common.event.ListenerAware;
import com.velnovel.android.mdm.service.engine.common.event.ListenerCollection;
import com.velnovel.android.mdm.service.engine.manager.alarm.AutomaticAlertService;
import com.velnovel.android.mdm.service.engine.persistentStore.PersistentStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Handles all notification area related activities
 */
public abstract class NotificationAreaManager extends
		BaseEngine
		implements Marker, AutomaticAlertService, PersistentStore {

	/**
	 * Set by getInstance; volatile so a reference written there is seen by other threads.
	 */
	private static volatile NotificationAreaManager instance;

	/**
	 * Created lazily by getNotificationManager from the host context; use the getter, because this
	 * field stays null until then.
	 */
	private NotificationManagerCompat notificationManager;
	private AudioManager audioManager;


	protected abstract void notifyNewVersionAvailable(Context context);
	protected abstract String getSmallIconName();
	/**
	 * Vibration timings in milliseconds for createBaseBuilder, alternating off and on and starting
	 * with a delay.
	 */
	static final long[] vibratePattern = new long[] {
		100,
		80,
		120,
		50,
		150,
		50,
		350,
		300
	};
	/**
	 * Cached in-memory value indicating whether notifications are enabled
	 */
	Boolean notificationEnabled;
    public void updatePermissionNotification(){};

    public void handleEvent(final EventType eventType) {

    }

	/**
	 * Cached in-memory value indicating whether status icon is enabled
	 */
	Boolean statusIconEnabled;

	/* State objects. */
	private boolean foreground;

	/**
	 * The alert rule store.
	 */
	AlertRuleStore preferenceStore;


	private final ListenerCollection<ListenerAware> listeners;

	private boolean usageSuppressed;

	/**
	 * Ctor
	 */
	NotificationAreaManager() {
		// null means the value is not cached yet. preferenceStore is not assigned here and must be
		// set before any preference method runs.
		notificationEnabled = null;
		foreground = false;
		listeners = new ListenerCollection<ListenerAware>();
	}

	/**
	 * Synchronized lazy creation of the concrete MdmNotificationAreaManager, so every caller gets
	 * the same object.
	 */
	public synchronized static NotificationAreaManager getInstance() {
		if (instance == null) {
			instance = new MdmNotificationAreaManager();
		}
		return instance;
	}

	public final void refreshNotificationArea() {
		// Queues message 6 for the engine's handler instead of redrawing here.
		postEmptyMessage(6);
	}

	/**
	 * Fetches a reference to {@link NotificationManagerCompat}
	 * @return A reference to {@link NotificationManagerCompat}
	 */
	final NotificationManagerCompat getNotificationManager() {
		if (null == notificationManager) {
			notificationManager = NotificationManagerCompat.from(getHost().getContext());
		}
		return notificationManager;
	}

	final AudioManager getAudioManager() {
		if (null == audioManager) {
			audioManager = (AudioManager) getHost().getContext().getSystemService(Context.AUDIO_SERVICE);
		}
		return audioManager;
	}

	/* Accessor methods. */

	private boolean isNotificationChecked() {
		// True only when the stored value is 1; a missing preference is first written as 1, so the
		// notification starts enabled.
		return readIntPreference("notif_check_box_state", 1);
	}

	final void setNotificationChecked(final boolean enabled) {
		// This compares with the stored value and not the cache, so a repeated call with the same
		// value writes nothing and does not rebuild the foreground notification.
		if (isNotificationChecked() != enabled) {
			notificationEnabled = enabled;
			writePreference("notif_check_box_state", enabled);
			updateForegroundState();
		}
	}

	final boolean isStatusIconEnabled() {
		// From Android 8 the status icon is always reported as enabled; on older versions the
		// stored value is read once and cached in statusIconEnabled.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			//then we always return true
			return true;
		} else {
			if (null == statusIconEnabled) {
				statusIconEnabled = readIntPreference("status_icon", 1);
			}
			return statusIconEnabled;
		}
	}

	final void setStatusIconEnabled(final boolean enabled) {
		// On Android 8 and later, passing false still writes 0 and refreshes the foreground state,
		// while isStatusIconEnabled keeps returning true.
		if (isStatusIconEnabled() != enabled) {
			statusIconEnabled = enabled;
			writePreference("status_icon", enabled);
			updateForegroundState();
		}
	}

	/* Lifecycle methods. */

	void registerListener() {
		// Registers this manager with the alert rule store; unregisterListener undoes it, so the
		// two calls should pair up.
		preferenceStore.addEvent(this);
	}

	protected void unregisterListener() {
		preferenceStore.removeEvent(this);
	}

	/* Public interface methods. */

	public void handleWidgetConfigUpdate(Intent intent) {
		WidgetConfig config = intent.getParcelableExtra("widget_config");
		// If the intent has no widget_config extra, nothing is stored or broadcast.
		if (config == null) {
			return;
		}
		// A resized widget sends only its id and size; a page change sends the whole config.
		if (config.getType() == 0) {
			getSettings().updateWidgetConfigSize(config);
		} else {
			getSettings().updateWidgetConfig(config);
		}
		// The config is fetched again after the save, so the broadcast carries the stored record
		// and not the incoming object.
		broadcastWidgetConfig(config.getId());
    }

    public void setPersistentComponentVisible(final PersistentNotificationComponentEnum component, final boolean visible) {
		// Only Notification and StatusIcon are handled; any other value does nothing.
		switch (component) {
		case Notification:
			setNotificationChecked(visible);
		break;
		case StatusIcon:
			setStatusIconEnabled(visible);
		break;
		}
    }

    /**
	 * submitNotification
	 * 
	 * @param eventType
	 *            The event that has fired.
	 */
	@SuppressWarnings("incomplete-switch")
	public void submitNotification(final EventType eventType) {

		String.format(Locale.CANADA,"<--> submitNotification(%s)", eventType.name());

		// Only NewVersionAvailable leads to a notification. Any exception is logged and not
		// rethrown, so the caller sees no failure.
		try {

            switch (eventType) {
                case NewVersionAvailable:
                    notifyNewVersionAvailable(getHost().getContext().getApplicationContext());
                    break;
            }

		} catch (Exception e) {
			Logger.logError("NotificationManager", e.getMessage());
		}

	}

	/**
	 * Builds a default notification builder
	 * @return A reference to the initialized builder
	 */
	final NotificationCompat.Builder newDefaultBuilder() {
		return createBaseBuilder(getHost().getContext());
	}

	/**
	 * Base builder for alert-style notifications on the default channel. setDefaults(5) combines
	 * DEFAULT_SOUND (1) and DEFAULT_LIGHTS (4), and priority 2 is PRIORITY_MAX. Callers override
	 * fields such as vibration afterwards.
	 */
	final NotificationCompat.Builder createBaseBuilder(final Context context) {
		NotificationAreaManager.createChannels(context);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default.notification.channel");
		builder.setSmallIcon(ResourceUtils.getResourceId(context, getSmallIconName(), "drawable"));
		builder.setWhen(System.currentTimeMillis());
		builder.setVibrate(vibratePattern);
		builder.setNotificationSilent();
		builder.setDefaults(5);
		builder.setVisibility(Notification.VISIBILITY_PUBLIC);
		builder.setPriority(2);
		return builder;
	}

	public final void refreshStatusIcon() {
		// Queues message 5; the icon is redrawn when the handler processes it.
		postEmptyMessage(5);
	}

    public void refreshWidgetConfigs(final Intent intent) {
		// Deletes the stored configs for the given widget ids. Ids with no stored config are
		// skipped, and no delete is issued when none of them match.
		int[] ids = intent.getIntArrayExtra("widget_config_ids");
		if (ids == null) {
			return;
		}
		List<WidgetConfig> removed = new ArrayList<WidgetConfig>();
		for (int id : ids) {
			WidgetConfig config = getSettings().fetchWidgetConfigById(id);
			if (config != null) {
				removed.add(config);
			}
		}
		if (!removed.isEmpty()) {
			getSettings().deleteWidgetConfigs(removed);
		}
    }

    public void broadcastWidgetConfig(int widgetId) {
		WidgetConfig config = getSettings().fetchWidgetConfigById(widgetId);
		// Nothing is sent when the id has no stored config.
		if (config != null) {
			ArrayList<WidgetConfig> configs = new ArrayList<WidgetConfig>();
			configs.add(config);
			broadcastWidgetUpdate(configs);
		}
    }

    @Override
    public final void removeById(final int code) {
	}

    /** The current period's usage of each configured plan (mobile, roaming, Wi-Fi), for the widgets and the notification. */
    WidgetData getWidgetData() {
		EngineContext engine = getHost();
		WidgetData data = new WidgetData();
		long now = engine.getCurrentTime();
		data.setTimestamp(now);
		// The engine keeps the plans it loaded at start: their stored values are read again, as a plan can change since.
		List<PlanConfig> stored = getSettings().fetchPlansForMobileSubscriber(engine.getSubscriber());
		// The three modes are handled in a fixed order. Roaming is requested with the second
		// argument true, and a mode for which the engine has no plan is skipped.
		for (PlanModeTypeEnum mode : new PlanModeTypeEnum[] {PlanModeTypeEnum.Mobile, PlanModeTypeEnum.Roaming, PlanModeTypeEnum.Wifi}) {
			PlanConfig plan = engine.getPlanConfig(mode, mode == PlanModeTypeEnum.Roaming);
			if (plan == null) {
				continue;
			}
			// Replaces the engine's plan with the stored plan of the same id. If several match,
			// the last one wins; if none match, the engine's copy is kept.
			for (PlanConfig current : stored) {
				if (current.getId() == plan.getId()) {
					plan = current;
				}
			}
			WidgetSeries series = data.getSeries(mode);
			series.addPlanConfig(plan);
			series.setIsVisible(true);
			List<PlanConfig> plans = new ArrayList<PlanConfig>();
			plans.add(plan);
			// Usage is summed between the start and the end of the plan period that contains now,
			// counting only data that is not zero-rated.
			Date start = plan.clampToPeriodBoundary(new Date(now), PeriodBoundary.StartBoundary);
			Date end = plan.clampToPeriodBoundary(new Date(now), PeriodBoundary.EndBoundary);
			series.setTotalUsage(getSettings().fetchTotalUsage(start.getTime(), end.getTime(), plans,
					UsageFilterEnum.NonZeroRatedOnly, UsageCategoryEnum.Data));
			List<ITriggeredAlert> alerts = new ArrayList<ITriggeredAlert>();
			// Alerts are attached only while usage is not suppressed, and only the unacknowledged
			// ones whose rule's plan has this mode.
			if (!usageSuppressed) {
				for (ITriggeredAlert alert : engine.getAlarmManager().getTriggeredAlerts()) {
					if (!alert.getAcknowledged() && alert.getAlertRule().getPlanConfig().getPlanModeType() == mode) {
						alerts.add(alert);
					}
				}
			}
			series.setTriggeredAlerts(alerts);
		}
        return data;
    }

    public void broadcastAllWidgetConfigs() {
		List<WidgetConfig> configs = getSettings().fetchAllWidgetConfigs();
		// No broadcast goes out without configs. The list is copied into an ArrayList because
		// putParcelableArrayListExtra requires one.
		if (!configs.isEmpty()) {
			broadcastWidgetUpdate(new ArrayList<WidgetConfig>(configs));
		}
    }

    /** Hands the widget provider its configs and the current usage (WidgetPlans takes WIDGET_UPDATE). */
    public void broadcastWidgetUpdate(ArrayList<WidgetConfig> mWidgetConfigs) {
		Context context = getHost().getContext();
		Intent intent = new Intent("com.velnovel.android.mdm.WIDGET_UPDATE");
		// The explicit component sends the intent only to the widget provider, and widget_data is
		// computed fresh for each broadcast.
		intent.setComponent(new ComponentName(context, "com.velnovel.android.mdm.client.common.widget.WidgetPlans"));
		intent.putExtra("widget_data", getWidgetData());
		intent.putParcelableArrayListExtra("widget_configs", mWidgetConfigs);
		context.sendBroadcast(intent);
    }

    /**
	 *  Creates the default notification channels
	 * @param context The context in which to obtain some resources
	 */
	static void createChannels(final Context context) {
		// Channels exist only from Android 8. The persistent and default channels get low
		// importance, and only the alarm channel gets high importance.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			WidgetRenderer.createNotificationChannel(context,
					"persistent.notification.channel",
					ResourceIds.ResourceStrings.persistent_notification_channel_name,
					ResourceIds.ResourceStrings.persistent_notification_channel_description,
					NotificationManager.IMPORTANCE_LOW);
			WidgetRenderer.createNotificationChannel(context,
					"default.notification.channel",
					ResourceIds.ResourceStrings.notification_channel_name,
					ResourceIds.ResourceStrings.notification_channel_description,
					NotificationManager.IMPORTANCE_LOW);
			WidgetRenderer.createNotificationChannel(context,
					"alarm.notification.channel",
					ResourceIds.ResourceStrings.alarm_notification_channel_name,
					ResourceIds.ResourceStrings.alarm_notification_channel_description,
					NotificationManager.IMPORTANCE_HIGH);
		}
	}

	final boolean readIntPreference(final String name, final int defaultValue) {
		// Reads a stored flag as a boolean that is true only for the value 1. A missing entry is
		// created with the default first, so the default is stored on the first read: with default
		// 1, "1" is stored and true is returned.
		PersistentContext context =  preferenceStore.fetchPersistentContext(name);

		if (context == null)
			context =  preferenceStore.updatePersistentContext(name, String
					.valueOf(defaultValue));

		return context.getValueAsInt() == 1;
	}

	final void writePreference(String name, final boolean enabled) {
		// Stores "1" or "0", which readIntPreference reads back as true or false.
		preferenceStore.updatePersistentContext(name, enabled ? "1":"0");
	}

	static PendingIntent buildLauncherPendingIntent(Context context, int requestCode) {
		// Targets the launcher activity in this app's package. FLAG_UPDATE_CURRENT updates an
		// existing matching PendingIntent, and requestCode keeps intents from different callers
		// apart.
		Intent statusIntent = new Intent(Intent.ACTION_MAIN);

		String launcherClassName="com.velnovel.android.mdm.client.common.activity.LauncherActivity";

		ComponentName cn = new ComponentName(CommonUtils.getPackageName(context),launcherClassName);
		statusIntent.setComponent(cn);

		return PendingIntent.getActivity(context, requestCode, statusIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}



	private RemoteViews buildRemoteViews() {
		final Context context = getHost().getContext();
		// Night mode selects the notification_night layout; otherwise the notification layout is
		// used.
		final int uiModeMask = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
		final String layoutName = uiModeMask == Configuration.UI_MODE_NIGHT_YES ? "notification_night" : "notification";
		return new RemoteViews(context.getPackageName(), ResourceUtils.getResourceId(context, layoutName, "layout"));
	}


    public final void updateForegroundState() {
		// The host context must be a Service, or this cast throws ClassCastException.
		Service service = (Service) getHost().getContext();
		// The notification is shown only while its preference is on and the whitelist mode is not
		// 3; otherwise it is removed.
		if (isNotificationChecked() && BatteryOptimizationUtil.getWhitelistMode(service) != 3) {
			// then display the notification
			Notification notification = buildPersistentNotification().build();

            // The first time, startForeground posts id 1 and makes the service foreground. Later
            // calls only replace the notification under the same id.
            if (foreground) {
                getNotificationManager().notify(1, notification);
            } else {
                foreground = true;
                service.startForeground(1, notification);
            }
        } else {
            // stopForeground(true) also removes the notification. When the service is not
            // foreground, id 1 is cancelled directly.
            if (foreground) {
                foreground = false;
                service.stopForeground(true);
            } else {
                getNotificationManager().cancel(1);
            }
        }
	}

	NotificationCompat.Builder buildPersistentNotification() {
		final Context context = getHost().getContext();
		final int smallIcon = ResourceUtils.getResourceId(context, "ic_notification_statusbar", "drawable");

		//Handle case of Android 8
		NotificationAreaManager.createChannels(context);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "persistent.notification.channel");
		builder.setSmallIcon(ResourceUtils.getResourceId(context, getSmallIconName(), "drawable"));
		builder.setSubText(null);
		builder.setContentIntent(buildLauncherPendingIntent(context, 0));
		builder.setVisibility(Notification.VISIBILITY_SECRET);
		// This replaces the small icon set above. With the status icon off, the ic_notif_none
		// drawable and minimum priority are used; otherwise the status bar icon and maximum
		// priority are used.
		if (!isStatusIconEnabled()) {
			int resId = ResourceUtils.getResourceId(context, "ic_notif_none", "drawable");
			builder.setSmallIcon(resId);
			builder.setPriority(Notification.PRIORITY_MIN);
		} else {
			builder.setSmallIcon(smallIcon);
			builder.setPriority(Notification.PRIORITY_MAX);
		}
		// Ongoing, with no defaults and no vibration, so the repeated updates under id 1 carry no
		// sound, lights or vibration.
		builder.setOngoing(true);
		builder.setDefaults(0);
		builder.setVibrate((long[]) null);
		final RemoteViews remoteViews = buildRemoteViews();
		// Widget series are drawn only when data exists.
		if(getWidgetData() != null) {
			// getWidgetData is called again here, so the settings store is read twice on each
			// build.
			WidgetRenderer.updateAllSeries(getHost().getContext(), remoteViews, getWidgetData());
		}
		builder.setContent(remoteViews);
		return builder;
	}

	final void fireNewVersionNotification(final Context context, final String newVersionTitleLabelKey,
	                                      final String newVersionMessageLabelKey,
	                                      final String newVersionStatusMessageLabelKey) {
		String title = ResourceUtils.getString(context, newVersionTitleLabelKey);
		String message = ResourceUtils.getString(context, newVersionMessageLabelKey);

		Logger.format("<--> fireNewVersionAvailableNotificationInternal(%d,%s,%s)", 13376, title, message);
		
		// Starts from the default builder, then sets the same small icon again and clears the
		// inherited vibration pattern.
		NotificationCompat.Builder builder = newDefaultBuilder();
		builder.setSubText(title);
		builder.setSmallIcon(ResourceUtils.getResourceId(context, getSmallIconName(), "drawable"));
		builder.setTicker(ResourceUtils.getText(context, newVersionStatusMessageLabelKey));
		builder.setStyle(new NotificationCompat.BigTextStyle()
				.bigText(message));

		PendingIntent contentIntent = buildUpdateIntent(context);
		builder.setContentTitle((CharSequence) title);
		builder.setContentText((CharSequence) message);
		builder.setContentIntent(contentIntent);
		builder.setVibrate((long[])null);
		// Fixed id 13376, so a later new-version notice replaces the earlier one.
		getNotificationManager().notify(13376, builder.build());
	}

	private PendingIntent buildUpdateIntent(Context context) {
		PendingIntent contentIntent;
		// The intent opens the install location stored under latest_mdm_install_uri. The catch
		// builds an app store page intent for this package instead.
		Uri downloadLocationUri = Uri.parse(preferenceStore.getPersistentValue("latest_mdm_install_uri", ""));
		Intent storeIntent = new Intent(Intent.ACTION_VIEW, downloadLocationUri);
		try {
			contentIntent = PendingIntent.getActivity(context, 0, storeIntent, 0);
		} catch (ActivityNotFoundException e) {
			// the activity wasn't found to intent to launch to, build a generic one
			storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName()));
			contentIntent = PendingIntent.getActivity(context, 0, storeIntent, 0);
		}
		return contentIntent;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void savePlanConfig(IPlanConfig config) {
		// Sent to the handler as message 2 carrying the config, so the save happens later on the
		// handler's thread.
		getHandler().sendMessage(getHandler().obtainMessage(2, config));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void saveAlertRule(IAlertRule alertRule) {
		// Posted as message 3 with the rule, along the same deferred path as savePlanConfig.
		postMessage(3, alertRule);
	}

	@Override
	public final void saveTriggeredAlert(final ITriggeredAlert alert) {
		// TODO: implementation
	}

	/** While alerts are off, the widgets flag no triggered alerts. */
	public void setUsageSuppressed(final boolean isSuppressed){
		usageSuppressed = isSuppressed;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void commit() {
	}

    @Override
    public void refresh() {

    }
}
