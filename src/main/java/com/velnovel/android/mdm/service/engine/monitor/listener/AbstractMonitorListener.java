/*
 * Empty abstract base for monitor listeners that implement ListenerEvents.
 */
package com.velnovel.android.mdm.service.engine.monitor.listener;

import com.velnovel.android.mdm.service.engine.common.event.ListenerEvents;

public abstract class AbstractMonitorListener
    implements ListenerEvents
{
}
