/*
 * Listener type notified by SystemTimeMonitor when system time or date changes.
 */
package com.velnovel.android.mdm.service.engine.monitor.time;

import com.velnovel.android.mdm.service.engine.common.event.ListenerEvents;

abstract public class SystemTimeListener implements ListenerEvents
{
    abstract public void onTimeChanged();
}
