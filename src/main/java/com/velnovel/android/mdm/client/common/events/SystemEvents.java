/*
 * Holds shared static Observable signals that any component can observe or fire. fire() marks the
 * signal changed first, because Observable.notifyObservers does nothing otherwise, and then
 * notifies every registered observer with a null argument.
 */
package com.velnovel.android.mdm.client.common.events;

import java.util.Observable;

/**
 * Contains notifications of MDM specific system events.
 */
public final class SystemEvents
{
    public static SystemEventSignal timeChanged = new SystemEventSignal();
    public static SystemEventSignal localeChanged = new SystemEventSignal();
    public static SystemEventSignal spareSignal = new SystemEventSignal();

    public static final class SystemEventSignal extends Observable
    {
        public final void fire()
        {
            setChanged();
            notifyObservers();
        }
    }
}
