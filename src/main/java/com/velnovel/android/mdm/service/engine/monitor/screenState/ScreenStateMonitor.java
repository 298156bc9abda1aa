package com.velnovel.android.mdm.service.engine.monitor.screenState;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.os.PowerManager;

import com.velnovel.android.mdm.common.sdk.enums.IntentTypeEnum;
import com.velnovel.android.mdm.common.util.Logger;
import com.velnovel.android.mdm.service.engine.common.exception.ImportException;
import com.velnovel.android.mdm.service.engine.common.types.ToggleState;
import com.velnovel.android.mdm.service.engine.common.interfaces.EngineContext;
import com.velnovel.android.mdm.service.engine.common.event.ListenerEvents;
import com.velnovel.android.mdm.service.engine.monitor.BaseMonitor;

/**
 * Monitors the state of the device screen (on / off) and allows listeners to register to directly learn of transitions
 */
public class ScreenStateMonitor extends BaseMonitor {
  private ToggleState state = ToggleState.Unknown;

  //region Singleton

  private static ScreenStateMonitor instance = null;

  /**
   * Singleton accessor, returns the shared instance
   *
   */
  public static synchronized ScreenStateMonitor getInstance() {
    if (instance == null) {
      instance = new ScreenStateMonitor();
    }
    return instance;
  }



  /**
   * Private constructor to prevent external instantiation
   */
  private ScreenStateMonitor() {
  }

  private ScreenStateReceiver receiver;

  //endregion Singleton

  //region Overrides

  /**
   * Initializes and starts the {@link ScreenStateMonitor}
   *
   * @throws ImportException
   *             Thrown by the base initialization
   */
  @Override
  public final synchronized void execute(final EngineContext engine) throws ImportException {
    // Base setup runs first so getHost() is available for reading the screen state.
    super.execute(engine);
    // The initial state is read before the receiver exists, so later intents always overwrite it
    // rather than being overwritten by it.
    readScreenState();
    receiver = new ScreenStateReceiver(engine);
  }

  /**
   * Performs the stopping of the {@link ScreenStateMonitor} and clears state
   */
  @Override
  public final void perform() {
    // The receiver only exists after execute, so it is unregistered only while running.
    synchronized (this) {
      if (isRunning()) {
        receiver.unregister();
      }
    }
    super.perform();

    // Clearing the singleton lets the next getInstance() build a fresh monitor with Unknown state
    // and no receiver.
    synchronized (ScreenStateMonitor.class) {
      instance = null;
    }
  }

  /**
   * Called upon each message being processed
   * @param message
   *          {@link Message} being processed
   */
  @Override
  protected final void onMessage(final Message message) {
    Logger.format("--> processMessage(%d)", message.what);
    super.onMessage(message);
    switch (message.what) {
      // Our intent poll
      case 1001:
        // Message 1001 drains one queued receiver intent and handles it here.
        processReceiverIntent(pollReceiverIntent());
        break;
      default:
        Logger.logWarning("ScreenStateMonitor", Logger.format("[%d] was unexpected", message.what));
        break;
    }
  }



  /**
   * Handles the processing of an intent from the receiver
   *
   * @param intent Intent to process
   */
  @Override
  public final void processReceiverIntent(final Intent intent) {
    super.processReceiverIntent(intent);

    // Only screen on and off are registered by the receiver, so any other type is logged as a
    // fault and leaves the state unchanged.
    IntentTypeEnum intentType = IntentTypeEnum.fromAction(intent.getAction());
    switch (intentType) {
      case ScreenOn:
        // State is updated before listeners are notified, so a listener calling getScreenState
        // sees the new value.
        this.state = ToggleState.On;
        notifyScreenOn();
        break;
      case ScreenOff:
        this.state = ToggleState.Off;
        notifyScreenOff();
        break;
      default:
        Logger.logFault("ScreenStateMonitor", Logger.format("[%s] was unexpected", intentType.name()));
        break;
    }
  }

  //endregion Overrides

  /**
   * Returns the current screen state
   *
   * @return Internal screen state
   */
  public final ToggleState getScreenState() {
    return state;
  }

  //region Private

  private void readScreenState() {
    PowerManager powerManager = (PowerManager) getHost().getContext().getSystemService(Context.POWER_SERVICE);
    // isInteractive is treated as screen on; a missing PowerManager reads as Off.
    state = (powerManager != null && powerManager.isInteractive()) ? ToggleState.On : ToggleState.Off;
  }

  private void notifyScreenOn() {
    // Every registered listener is cast to ScreenStateListener, so adding any other ListenerEvents
    // type fails here with ClassCastException.
    synchronized (listeners) {
      for (ListenerEvents listener : listeners) {
        ((ScreenStateListener) listener).onScreenOn();
      }
    }
  }

  private void notifyScreenOff() {
    synchronized (listeners) {
      for (ListenerEvents listener : listeners) {
        ((ScreenStateListener) listener).onScreenOff();
      }
    }
  }

  //endregion Private

}
