/*
 * Posts and removes the battery optimization notification under one fixed id. show builds it
 * through buildNotification, which makes sure the channels exist, picks the title and text strings
 * by the persistent flag, and attaches a broadcast PendingIntent from createContentIntent. cancel
 * removes whatever show posted. Icons and strings are looked up by name at run time through
 * getResourceId.
 */
package com.velnovel.android.mdm.service.engine.manager.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.velnovel.android.mdm.common.util.ResourceUtils;

final public class BatteryNotifications
{
    /**
     * Both show and cancel use this id, so a second show replaces the posted notification instead
     * of adding one, and cancel removes it whichever variant was shown.
     */
    private static int mNotificationId = 124;

    public static void show(final Context context, boolean isPersistent)
    {
        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        final Notification notification = buildNotification(context, isPersistent);
        notificationManager.notify(mNotificationId, notification);
    }

    public static void cancel(final Context context)
    {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.cancel(mNotificationId);
    }

    private static Notification buildNotification(final Context context, boolean isPersistent)
    {
        // On Android 8 and later the channel must exist before notifying, and the builder below
        // posts to default.notification.channel.
        NotificationAreaManager.createChannels(context);

        // The persistent and non-persistent variants differ only in the string resources read, the
        // ongoing flag and the tap action.
        int textId = -1;
        if (isPersistent) {
            textId = getResourceId(context, "Notficiation_Persistent_BatteryOptimizations_Description", "string");
        } else {
            textId = getResourceId(context, "Notficiation_BatteryOptimizations_Description", "string");
        }
        String notificationText = context.getString(textId);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default.notification.channel");
        builder.setSmallIcon(getResourceId(context, "ic_notification_statusbar", "drawable")).
                setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        getResourceId(context, "ic_launcher_round", "mipmap")));

        int titleId = -1;
        if (isPersistent) {
            titleId = getResourceId(context, "Notficiation_Persistent_BatteryOptimizations_Title", "string");
        } else {
            titleId = getResourceId(context, "Notficiation_BatteryOptimizations_Title", "string");
        }
        // setOngoing(isPersistent) is given the persistence flag together with the title and text.
        builder.setContentTitle((CharSequence) context.getString(titleId)).setContentText((CharSequence) notificationText).
                setOngoing(isPersistent).
                setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText)).
                setPriority(-1);
        builder.setContentIntent(createContentIntent(context, isPersistent));
        final Notification notification = builder.build();
        // Auto-cancel is OR-ed into the built notification's flags, so tapping it dismisses it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        return notification;
    }

    private static PendingIntent createContentIntent(Context context, boolean isPersistent) {
        String actionName = "";
        // Each variant gets its own action string, so the receiver can tell which one was tapped
        // and the two PendingIntents never match each other.
        if (isPersistent) {
            actionName = "action.persistent.battery.notification.tapped";
        } else {
            actionName = "action.non.persistent.battery.notification.tapped";
        }
        final Intent notificationIntent = new Intent(actionName);
        // An explicit component by class name means only that receiver in this app gets the
        // broadcast.
        notificationIntent.setComponent(new ComponentName(context.getApplicationContext(), "com.velnovel.android.mdm.client.common.battery.BatteryNotificationBroadcastReceiver"));
        // With request code 0 and only the immutable flag, an existing PendingIntent that matches
        // the intent is reused.
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        return contentIntent;
    }

    private static int getResourceId(Context context, String name, String type) {
        return ResourceUtils.getResourceId(context, name, type);
    }

}
