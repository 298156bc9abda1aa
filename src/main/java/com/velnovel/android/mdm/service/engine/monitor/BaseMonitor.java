package com.velnovel.android.mdm.service.engine.monitor;

import android.content.Intent;

import com.velnovel.android.mdm.common.util.Logger;
import com.velnovel.android.mdm.service.engine.BaseEngine;
import com.velnovel.android.mdm.service.engine.common.interfaces.IntentReceiver;
import com.velnovel.android.mdm.service.engine.common.interfaces.listener.ListenerProvider;
import com.velnovel.android.mdm.service.engine.common.event.ListenerCollection;
import com.velnovel.android.mdm.service.engine.common.event.ListenerEvents;

import java.util.ArrayList;

/**
 * Base class for Monitors.
 */
public abstract class BaseMonitor
    extends BaseEngine
    implements ListenerProvider, IntentReceiver
{
    /**
     * List of listeners provided by this monitor.
     */
    protected final ListenerCollection<ListenerEvents> listeners;

    /**
     * Intents arrive from receivers and are drained by the engine thread, so every access is
     * guarded by locking this list.
     */
    private final ArrayList<Intent> receiverIntents;

    protected BaseMonitor()
    {
        super();

        listeners = new ListenerCollection<ListenerEvents>();

        receiverIntents = new ArrayList<Intent>();
    }

    // ========================================================================================================
    // Overridden methods
    // ========================================================================================================

    /*
     * @see com.velnovel.android.mdm.service.engine.BaseEngine#perform()
     */
    @Override
    public void perform()
    {
        super.perform();

        // The intent list is cleared under its own lock, the same one onIntent and
        // pollReceiverIntent use, so clearing is serialized with those methods.
        synchronized(this)
        {
            listeners.clear();
            synchronized(receiverIntents)
            {
                receiverIntents.clear();
            }
        }
    }

    /*
     * @see com.velnovel.android.mdm.service.engine.common.interfaces.IntentReceiver#onIntent(android.content.Intent)
     */
    @Override
    public final void onIntent(Intent intent)
    {
        if(intent != null)
        {
            synchronized(receiverIntents)
            {
                receiverIntents.add(intent);
            }

            // Message 1001 tells the engine thread that an intent is queued; posting once per
            // intent keeps message and queue counts in step.
            postEmptyMessage(1001);
        }
        else
            Logger.logFault("BaseMonitor", "Failed to add receiver intent. intent is null");
    }

    /*
     * @see com.velnovel.android.mdm.service.engine.common.interfaces.listener.ListenerProvider#getListener()
     */
    @Override
    public final IntentReceiver getListener()
    {
        return this;
    }

    // ========================================================================================================
    // Protected Methods
    // ========================================================================================================

    public final Intent pollReceiverIntent()
    {
        // Returns null when the queue is empty; intents leave in arrival order.
        Intent ret = null;

        synchronized(receiverIntents)
        {
            if(receiverIntents.size() > 0)
                ret = receiverIntents.remove(0);
        }

        return ret;
    }

    /**
     * Hook for subclasses to process a queued receiver intent.
     * 
     * @param intent receiver intent currently being processed.
     */
    public void processReceiverIntent(final Intent intent)
    {
        // The default does nothing with the intent; subclasses override it to act.
        new StringBuilder("processReceiverIntent. intent: ").append(intent);
    }

    /**
     * Add a listener for any event provided by this monitor.
     * 
     * @param listener Listener to add.
     */
    public final void addListener(ListenerEvents listener)
    {
        listeners.addListener(listener);
    }

    /**
     * Remove listener registered to any event provided by this monitor.
     * 
     * @param listener Listener to remove.
     */
    public final void removeListener(ListenerEvents listener)
    {
        listeners.removeListener(listener);
    }

    /**
     * Walks the registered listeners under lock.
     */
    protected final void drainListeners()
    {
        // Locking the collection keeps add or remove calls from changing it during the walk.
        synchronized(listeners)
        {
            for(ListenerEvents l : listeners)
            {

            }
        }
    }

    /**
     * Walks the registered listeners under lock.
     */
    protected final void drainListenersAgain()
    {
        synchronized(listeners)
        {
            for(ListenerEvents l : listeners)
            {

            }
        }
    }
}
