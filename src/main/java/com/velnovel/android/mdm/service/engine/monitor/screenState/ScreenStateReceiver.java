/*
 * Listens for screen-on and screen-off broadcasts and forwards each one, unchanged, to the
 * engine's dispatchIntent. Constructing an instance registers it right away on the engine's
 * context, and unregister removes it.
 */
package com.velnovel.android.mdm.service.engine.monitor.screenState;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.velnovel.android.mdm.common.util.Logger;
import com.velnovel.android.mdm.service.engine.common.interfaces.EngineContext;

/**
 * A BroadcastReceiver to detect screen-related events and dispatch to the engine
 */
public class ScreenStateReceiver extends BroadcastReceiver {
  private final EngineContext engine;

  public ScreenStateReceiver(final EngineContext engine) {
    this.engine = engine;

    // Register for intents
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(Intent.ACTION_SCREEN_ON);
    intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
    // Because registration happens here, each instance created must later be unregistered.
    this.engine.getContext().registerReceiver(this, intentFilter);
  }

  @Override
  public void onReceive(final Context context, final Intent intent) {
    engine.dispatchIntent(intent);
  }

  /**
   * Unregisters this receiver
   */
  public final void unregister() {
    // Android throws IllegalArgumentException if this receiver is not registered, for example on a
    // second call. The exception is logged rather than propagated.
    try {
      engine.getContext().unregisterReceiver(this);
    } catch (IllegalArgumentException e) {
      Logger.logFault("ScreenStateReceiver", "Caught an IllegalArgumentException while unregistering receiver. Ex: " + e.getMessage());
    }
  }
}
