// Stand-in for com.leanplum.LeanplumPushFcmListenerService (Leanplum 4.x FCM token listener), which no
// served Leanplum version holds. On a token refresh it starts the served LeanplumPushRegistrationService,
// which reads the current token and sends it to Leanplum.
package com.leanplum;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class LeanplumPushFcmListenerService extends Service {

  public void onTokenRefresh() {
    startService(new Intent(this, LeanplumPushRegistrationService.class));
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
