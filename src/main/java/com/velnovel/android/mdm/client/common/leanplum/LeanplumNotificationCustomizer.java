/*
 * Sets the status-bar small icon and a round launcher large icon on every Leanplum push
 * notification. It does this for both the AndroidX compat builder and the platform Notification
 * builder, and ignores the bundle and style arguments.
 */
package com.velnovel.android.mdm.client.common.leanplum;

import android.app.Notification;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.leanplum.LeanplumPushNotificationCustomizer;
import com.velnovel.android.beta_mdm.R;

/**
 * Push notification customizer that applies the app's icons to notifications.
 */

public final class LeanplumNotificationCustomizer implements LeanplumPushNotificationCustomizer {

    private Resources resources;

    public LeanplumNotificationCustomizer(Context context) {
        // Resources are taken from the application context, so decoding does not depend on how
        // long the passed context lives.
        resources = context.getApplicationContext().getResources();
    }

    @Override
    public final void customize(NotificationCompat.Builder builder, Bundle b) {
        builder.setSmallIcon(R.drawable.ic_notification_statusbar);
        // The launcher bitmap is decoded again for every notification, and nothing is cached
        // between calls.
        builder.setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher_round));
    }

    @Override
    public final void customize(Notification.Builder builder, Bundle b, Notification.Style style) {
        builder.setSmallIcon(R.drawable.ic_notification_statusbar);
        builder.setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher_round));
    }
}
