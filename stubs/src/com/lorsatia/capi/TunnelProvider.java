// Stand-in for the VPN's user-space packet forwarder (TunnelProvider), which is not available.
// It takes over the VPN interface's descriptor, reads the packets the system routes into it (it
// does not forward them), swaps the descriptor on a network handover, and reports a broken
// interface to the tunnel's status listener as ConnectionFailed.
package com.lorsatia.capi;

import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Set;

final class TunnelProvider {
    private static Thread worker;
    private static ParcelFileDescriptor vpnFd;

    static synchronized void start(VpnService vpnService, int fd) {
        vpnFd = ParcelFileDescriptor.adoptFd(fd);
        worker = new Thread(TunnelProvider::run, "TunnelProvider");
        worker.start();
    }

    static synchronized boolean isRunning() {
        return worker != null;
    }

    static synchronized void updateVpnFd(int fd) {
        closeFd();
        vpnFd = ParcelFileDescriptor.adoptFd(fd);
    }

    static synchronized void stop() {
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
        closeFd();
    }

    static void updateNetworkInfo(Set<String> excludedSSIDs, NetworkInterfaceManager networkInterfaceManager) {
        // Nothing is forwarded here, so the network details change nothing.
    }

    static void flushPackageInfoCache() {
        // No per-app packet accounting here, so there is no package cache.
    }

    private static void closeFd() {
        if (vpnFd != null) {
            try {
                vpnFd.close();
            } catch (IOException ignored) {
            }
            vpnFd = null;
        }
    }

    private static void run() {
        byte[] packet = new byte[32767];
        Thread self = Thread.currentThread();
        while (true) {
            ParcelFileDescriptor fd;
            synchronized (TunnelProvider.class) {
                if (worker != self) return;
                fd = vpnFd;
            }
            try {
                if (new FileInputStream(fd.getFileDescriptor()).read(packet) < 0) Thread.sleep(50);
            } catch (IOException | InterruptedException | RuntimeException e) {
                synchronized (TunnelProvider.class) {
                    if (worker != self) return;
                    if (fd != vpnFd) continue;
                    worker = null;
                    closeFd();
                }
                VpnService.notifyLifecycleEvent(CAPI.TunnelStatus.ConnectionFailed);
                return;
            }
        }
    }
}
