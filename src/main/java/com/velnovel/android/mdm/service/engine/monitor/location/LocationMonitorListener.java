/*
 * Base listener for location monitor events whose start and setActive hooks do nothing unless
 * overridden.
 */
package com.velnovel.android.mdm.service.engine.monitor.location;

import com.velnovel.android.mdm.service.engine.common.event.ListenerEvents;

abstract public class LocationMonitorListener implements ListenerEvents
{

    public void start()
    {

    }

    public void setActive(boolean pIsActive)
    {

    }

}
