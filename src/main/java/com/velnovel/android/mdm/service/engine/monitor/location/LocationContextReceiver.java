/*
 * Forwards location-provider-changed broadcasts to the engine context, which dispatches them
 * onward. Registration happens in the constructor, so creating an instance is enough to start
 * listening. unregister must be called to stop; LocationMonitor does this by unregistering the old
 * receiver before building a new one.
 */
package com.velnovel.android.mdm.service.engine.monitor.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.velnovel.android.mdm.common.sdk.enums.IntentTypeEnum;
import com.velnovel.android.mdm.common.util.Logger;
import com.velnovel.android.mdm.service.engine.common.interfaces.EngineContext;

public class LocationContextReceiver extends BroadcastReceiver {
	private final EngineContext engineContext;
	
	public LocationContextReceiver (EngineContext engineContext) {
		this.engineContext = engineContext;
		
		// The filter holds one action, so only provider-change broadcasts reach onReceive.
		IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(IntentTypeEnum.LocationProviderChanged.getAction());
        this.engineContext.getContext().registerReceiver(this, intentFilter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		engineContext.dispatchIntent(intent);
	}

	public final void unregister() {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException; it
            // is logged instead of propagated, so a repeated unregister call does not fail.
            engineContext.getContext().unregisterReceiver(this);
        } catch (IllegalArgumentException exception) {
            Logger.logFault("LocationContextReceiver", "Caught an IllegalArgumentException while unregistering receiver. "
                    + "Ex: " + exception.getMessage());
        }
    }
}
