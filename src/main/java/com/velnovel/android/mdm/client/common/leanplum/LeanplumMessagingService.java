/*
 * Subclasses the Leanplum Firebase messaging service, so each received push message is passed
 * unchanged to the library's processing.
 */
package com.velnovel.android.mdm.client.common.leanplum;

import com.google.firebase.messaging.RemoteMessage;
import com.leanplum.LeanplumPushFirebaseMessagingService;

public class LeanplumMessagingService extends LeanplumPushFirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
    }
}
