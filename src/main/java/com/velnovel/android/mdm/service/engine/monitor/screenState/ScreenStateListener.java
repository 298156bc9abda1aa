package com.velnovel.android.mdm.service.engine.monitor.screenState;

import com.velnovel.android.mdm.service.engine.common.event.ListenerEvents;

/**
 * Performs Screen State related listening actions
 */
public abstract class ScreenStateListener implements ListenerEvents {
  /**
   * Called when the screen turns on
   */
  public abstract void onScreenOn();

  /**
   * Called when the screen turns off
   */
  public abstract void onScreenOff();
}
