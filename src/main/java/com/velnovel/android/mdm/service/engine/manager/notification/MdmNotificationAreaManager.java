package com.velnovel.android.mdm.service.engine.manager.notification;

import android.content.Context;

/**
 * The app's notification area: the new-version notice with the app's own strings and status bar
 * icon.
 */
public class MdmNotificationAreaManager extends NotificationAreaManager {

    @Override
    protected void notifyNewVersionAvailable(Context context) {
        fireNewVersionNotification(context, "new_version_title", "new_version_message", "new_version_status");
    }

    @Override
    protected String getSmallIconName() {
        return "ic_notification_statusbar";
    }
}
