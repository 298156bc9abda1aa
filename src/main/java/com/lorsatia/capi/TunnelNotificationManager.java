package com.lorsatia.capi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.velnovel.android.beta_mdm.R;

/**
 * The VPN's foreground notification, named by the manifest meta-data
 * tunnelNotificationManagerClassName and created by reflection in {@link VpnService}.
 */
public class TunnelNotificationManager {
    private static final String CHANNEL_ID = "vpn.notification.channel.id";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Creates the channel, posts the ongoing notification, and returns it so the service can run
     * in the foreground.
     */
    public Notification createAndShowConnectedNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. On older versions, NotificationCompat does
        // not use the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.vpn_notification_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_vpn)
                .setContentTitle(context.getString(R.string.vpn_notification_connected_title))
                .setContentText(context.getString(R.string.vpn_notification_connected_text))
                .setOngoing(true)
                .build();
        // The id is fixed, so each call replaces the earlier notification instead of adding
        // another.
        notificationManager.notify(NOTIFICATION_ID, notification);
        return notification;
    }
}
