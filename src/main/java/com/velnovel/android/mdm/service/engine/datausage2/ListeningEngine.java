/*
 * Adds a collection of observer listeners to the handler-thread engine lifecycle. Listeners can be
 * added or removed at any time, and perform drops them all once the base class has stopped the
 * thread and released its state.
 */
package com.velnovel.android.mdm.service.engine.datausage2;

import com.velnovel.android.mdm.service.engine.BaseEngine;
import com.velnovel.android.mdm.service.engine.common.interfaces.observable.Observable;
import com.velnovel.android.mdm.service.engine.common.event.ListenerCollection;
import com.velnovel.android.mdm.service.engine.common.event.ObserverListener;

public abstract class ListeningEngine extends BaseEngine implements Observable
{
    protected final ListenerCollection<ObserverListener> listeners;

    protected ListeningEngine()
    {
        this.listeners = new ListenerCollection<>();
    }

    @Override
    public void perform()
    {
        // Calling super first means the thread has quit before the listeners are cleared, so
        // messages it handles while draining still reach them.
        super.perform();

        synchronized (this)
        {
            // Clearing is done under the engine lock, but addListener and removeListener do not
            // take that lock.
            listeners.clear();
        }
    }

    public final void addListener(final ObserverListener listener)
    {
        listeners.addListener(listener);
    }

    public final void removeListener(final ObserverListener listener)
    {
        listeners.removeListener(listener);
    }
}
