package com.lorsatia.capi;

import android.os.Looper;

/**
 * Owns the Looper where the VPN interface is set up and network events are handled. The thread
 * lives until stopPacketTunnelThread quits that looper.
 */
class VpnThread extends Thread {
    private static final String TAG = "VpnThread";

    private final VpnService mVpnService;
    private final boolean mShouldFetchEncryptedTunnelConfiguration;

    VpnThread(VpnService vpnService, boolean shouldFetchEncryptedTunnelConfiguration) {
        super("CAPI VPN Thread");
        mVpnService = vpnService;
        mShouldFetchEncryptedTunnelConfiguration = shouldFetchEncryptedTunnelConfiguration;
    }

    @Override
    public void run() {
        try {
            Looper.prepare();
            mVpnService.setLooper(Looper.myLooper());
            //Start system recognized "VPN" interface
            mVpnService.establishVPNInterfaceIfNecessary();
            // Once setLooper runs, posted events can already reach this thread.
            synchronized (this) {
                mVpnService.onPacketTunnelThreadStart();
            }
            // A null looper means onPacketTunnelThreadStart shut the service down. The loop is
            // skipped and the thread goes straight to cleanup.
            if (mVpnService.getLooper() != null) {
                //Fetch the encrypted tunnel configuration if necessary and run the packet tunnel loop
                if (mShouldFetchEncryptedTunnelConfiguration) {
                    mVpnService.fetchEncryptedTunnelConfiguration();
                }
                Looper.loop();
            }
            //We're on our way out so clean up the tunnel
            TunnelProvider.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        //Request a garbage collection on exit
        System.gc();
    }
}
