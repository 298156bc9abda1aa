package com.lorsatia.capi;

/** Receives the VPN tunnel's status changes on the main thread. */
public interface TunnelStatusListener {
    /**
     * Called with the new status at each change.
     */
    void onTunnelStatusChanged(CAPI.TunnelStatus status);
}
