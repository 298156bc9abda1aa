/*
 * Registers itself for the RAT state change broadcast as soon as it is constructed and passes each
 * received intent to the engine's dispatcher. unregister removes it again; if the receiver is not
 * registered, the resulting IllegalArgumentException is logged instead of thrown.
 */
package com.velnovel.android.mdm.service.engine.monitor.networkContext;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.velnovel.android.mdm.common.util.Logger;
import com.velnovel.android.mdm.common.sdk.enums.IntentTypeEnum;
import com.velnovel.android.mdm.service.engine.common.interfaces.EngineContext;

/**
 * This receiver is responsible for intercepting intents related to network
 * information (the RAT state change action) and handing them to the engine.
 */
public class NetworkContextReceiver extends BroadcastReceiver
{

    private final EngineContext engine;

    public NetworkContextReceiver(EngineContext pEngine)
    {
        engine = pEngine;

        IntentFilter filter = new IntentFilter();
        filter.addAction(IntentTypeEnum.RatStateChanged.getAction());

        // Registration happens inside the constructor, so creating an instance starts delivery
        // immediately, using the engine's context rather than any context passed later.
        engine.getContext().registerReceiver(this, filter);

    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.content.BroadcastReceiver#onReceive(android.content.Context,
     * android.content.Intent)
     */
    @Override
	public void onReceive(Context pContext, Intent pIntent)
    {
        // The filter built in the constructor admits only the RAT state change action, so no
        // action check is made before dispatching.
        engine.dispatchIntent(pIntent);
    }

    /**
     * Unregister from the context.
     */
    public final void unregister()
    {
        try
        {
            // The same engine context used for registration must be used here, since unregistering
            // through a different context fails.
            engine.getContext().unregisterReceiver(this);
        }
        catch (IllegalArgumentException ex)
        {
            Logger.logFault(
                    "NetworkContextReceiver",
                    "Caught an IllegalArgumentException while unregistering receiver. Ex: " + ex.getMessage());
        }
    }
}
