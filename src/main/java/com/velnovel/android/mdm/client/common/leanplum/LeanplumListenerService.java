/*
 * Subclasses the Leanplum FCM listener service; token refresh goes straight to the library's own
 * handling.
 */
package com.velnovel.android.mdm.client.common.leanplum;

import com.leanplum.LeanplumPushFcmListenerService;

public class LeanplumListenerService extends LeanplumPushFcmListenerService {

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
    }
}
