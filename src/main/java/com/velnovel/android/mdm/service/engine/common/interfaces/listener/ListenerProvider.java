/*
 * Hands out an IntentReceiver; EngineContext.getMonitor returns this type for each monitor type.
 */
package com.velnovel.android.mdm.service.engine.common.interfaces.listener;

import com.velnovel.android.mdm.service.engine.common.interfaces.IntentReceiver;

public interface ListenerProvider
{
  IntentReceiver getListener();
}
