package com.velnovel.android.mdm.service.engine.monitor.networkContext;

import com.velnovel.android.mdm.service.engine.common.event.ListenerEvents;

public interface NetworkContextListener extends ListenerEvents
{
    /**
     * Called when the network context as a whole has changed, separate from the mobile and Wifi
     * callbacks below.
     */
    public void onNetworkContextChanged();

    /**
     * Called when a mobile state change has taken place.
     */
    public void onMobileStateChanged();
    
    /**
     * Called when a Wifi state change has taken place.
     */
    public void onWifiStateChanged();
}
