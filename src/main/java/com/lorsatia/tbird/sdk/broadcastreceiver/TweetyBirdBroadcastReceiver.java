/*
 * Handles every broadcast delivered to this receiver by first setting up collection and then
 * passing the intent to the collection controller for dispatch.
 */
package com.lorsatia.tbird.sdk.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorsatia.tbird.sdk.controller.CollectionController;

public class TweetyBirdBroadcastReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    new StringBuilder("Received intent: ").append(intent.getAction());

    CollectionController.startCollection(context);
    CollectionController.handleReceiverIntent(context, intent);

  }
}
