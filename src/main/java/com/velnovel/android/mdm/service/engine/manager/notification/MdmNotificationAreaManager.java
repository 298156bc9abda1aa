package com.velnovel.android.mdm.service.engine.manager.notification;

import android.content.Context;
import android.os.Message;

import androidx.core.app.NotificationCompat;

import com.velnovel.android.mdm.client.common.dialog.AlarmDialog;
import com.velnovel.android.mdm.common.sdk.interfaces.ITriggeredAlert;
import com.velnovel.android.mdm.common.util.AlertTexts;
import com.velnovel.android.mdm.common.util.ResourceUtils;
import com.velnovel.android.mdm.service.engine.common.exception.ImportException;
import com.velnovel.android.mdm.service.engine.common.interfaces.EngineContext;
import com.velnovel.android.mdm.service.engine.common.types.EventType;
import com.velnovel.android.mdm.service.engine.manager.alarm.AlarmManager;

/**
 * The app's notification area: the persistent notification, the alarm notices of triggered
 * alerts, and the new-version and device-removed notices.
 */
final class MdmNotificationAreaManager extends NotificationAreaManager {

    /** Alarm notices use this id plus the alert id. */
    private static final int ALARM_NOTIFICATION_BASE = 20000;
    /**
     * A fixed id, so handleEvent can cancel the notice that submitNotification posted.
     */
    private static final int DEVICE_REMOVED_NOTIFICATION = 13377;

    MdmNotificationAreaManager() {
    }

    @Override
    public synchronized void execute(EngineContext engine) throws ImportException {
        super.execute(engine);
        preferenceStore = getSettings();
        registerListener();
        // Paired with the removal in perform, which runs only while isRunning.
        getHost().getAlarmManager().addListener(this);
        updateForegroundState();
    }

    @Override
    public void perform() {
        // Listeners are removed only when execute has registered them, and always before the base
        // shuts down.
        if (isRunning()) {
            unregisterListener();
            getHost().getAlarmManager().removeListener(this);
        }
        super.perform();
    }

    @Override
    protected void onMessage(Message message) {
        // Message codes not listed here are ignored.
        switch (message.what) {
            case 2:
            case 3:
            case 5:
            case 6:
            case 2007:
                updateForegroundState();
                break;
            case 2001:
            case 2003:
            case 2004:
            case 2005:
                // Usage updates also go to the home-screen widgets.
                updateForegroundState();
                broadcastAllWidgetConfigs();
                break;
        }
    }

    @Override
    protected void notifyNewVersionAvailable(Context context) {
        fireNewVersionNotification(context, "NewVersion_Notification_Title",
                "NewVersion_Notification_Message", "NewVersion_Notification_Status");
    }

    @Override
    protected String getSmallIconName() {
        return "ic_notification_statusbar";
    }

    /** Posts a notice for each triggered alert that the user has not acknowledged yet. */
    @Override
    public void refresh() {
        AlarmManager alarmManager = getHost().getAlarmManager();
        // While notifications are disabled no notices are posted, and those already shown stay.
        if (!alarmManager.isNotificationsEnabled()) {
            return;
        }
        Context context = getHost().getContext();
        // Channels must exist before posting; on Android 8 and later a notice on a missing channel
        // is not shown.
        createChannels(context);
        for (ITriggeredAlert alert : alarmManager.getTriggeredAlerts()) {
            String title = AlertTexts.alertTitle(context, alert);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "alarm.notification.channel");
            builder.setSmallIcon(ResourceUtils.getResourceId(context, getSmallIconName(), "drawable"));
            builder.setContentTitle(title);
            builder.setContentText(AlarmDialog.getMessage(context, alert, getHost().getService().getSyncService()));
            builder.setContentIntent(buildLauncherPendingIntent(context, alert.getId()));
            // Tapping the notice removes it.
            builder.setAutoCancel(true);
            // One notice per alert; posting the same alert again replaces its notice and does not
            // add another.
            getNotificationManager().notify(ALARM_NOTIFICATION_BASE + alert.getId(), builder.build());
        }
    }

    @Override
    public void submitNotification(EventType eventType) {
        if (eventType == EventType.DeviceRemoved) {
            Context context = getHost().getContext();
            NotificationCompat.Builder builder = newDefaultBuilder();
            builder.setContentTitle(ResourceUtils.getString(context, "SharedPlan_DeviceRemovedAlert_Title"));
            builder.setContentText(ResourceUtils.getString(context, "SharedPlan_DeviceRemovedAlert_Body"));
            builder.setContentIntent(buildLauncherPendingIntent(context, 0));
            getNotificationManager().notify(DEVICE_REMOVED_NOTIFICATION, builder.build());
        } else {
            // Every other event is left to the base class.
            super.submitNotification(eventType);
        }
    }

    /** Takes back the notice of the event once the user has seen it in the app. */
    @Override
    public void handleEvent(EventType eventType) {
        // Only the device-removed notice is taken back; other events do nothing here.
        if (eventType == EventType.DeviceRemoved) {
            getNotificationManager().cancel(DEVICE_REMOVED_NOTIFICATION);
        }
    }
}
