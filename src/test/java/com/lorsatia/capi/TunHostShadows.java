package com.lorsatia.capi;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkProperties;
import android.net.RouteInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.robolectric.Shadows.shadowOf;

/**
 * The parts of the VPN host that Robolectric's JVM lacks: the builder's string addresses (parsed
 * with an Android-only call), its package check (the platform package service) and a TUN descriptor that can be detached to and adopted from an int.
 */
public final class TunHostShadows {

    /** A Wi-Fi network with an IPv4 default route and a DNS server, as the interface is built from them. */
    public static void connectNetwork(Application app) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties lp = new LinkProperties();
        lp.setInterfaceName("wlan0");
        RouteInfo defaultRoute = ReflectionHelpers.callConstructor(RouteInfo.class,
                ClassParameter.from(IpPrefix.class, new IpPrefix(InetAddress.getByName("0.0.0.0"), 0)),
                ClassParameter.from(InetAddress.class, InetAddress.getByName("192.168.1.1")),
                ClassParameter.from(String.class, "wlan0"));
        ReflectionHelpers.callInstanceMethod(lp, "addRoute", ClassParameter.from(RouteInfo.class, defaultRoute));
        ReflectionHelpers.callInstanceMethod(lp, "addDnsServer", ClassParameter.from(InetAddress.class, InetAddress.getByName("192.168.1.1")));
        // Attached to the active network so code reading its link properties finds the route and
        // DNS server.
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), lp);
    }

    @Implements(VpnService.Builder.class)
    public static class ShadowTunBuilder {
        @RealObject VpnService.Builder builder;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
            // getByName parses a literal address without a name lookup; the InetAddress overload
            // then does the rest.
            return builder.addAddress(InetAddress.getByName(address), prefixLength);
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
            return builder.addRoute(InetAddress.getByName(address), prefixLength);
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) throws IOException {
            return builder.addDnsServer(InetAddress.getByName(address));
        }

        @Implementation
        protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
            // Only the throw for a missing package matters; the returned info is not used.
            RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            // The read end of a new pipe; the write end is not kept, so nothing is ever written to
            // it.
            return ParcelFileDescriptor.createPipe()[0];
        }
    }

    @Implements(ParcelFileDescriptor.class)
    public static class ShadowTunFd extends ShadowParcelFileDescriptor {
        /**
         * Static, so a detached descriptor can be adopted through any shadow; entries are never
         * removed.
         */
        private static final Map<Integer, ParcelFileDescriptor> fds = new HashMap<>();
        @RealObject ParcelFileDescriptor fd;

        @Implementation
        protected int detachFd() {
            synchronized (fds) {
                // Numbers start at 100: the first detach stores under 100 and returns 100, the
                // second under 101.
                fds.put(fds.size() + 100, fd);
                return fds.size() + 99;
            }
        }

        /** Closing reaches into java.io, which this JVM does not open to Robolectric: the pipe stays open. */
        @Implementation
        @Override
        protected void close() {
        }

        @Implementation
        protected static ParcelFileDescriptor adoptFd(int fd) {
            synchronized (fds) {
                // Adopting leaves the entry in place, so an int can be adopted more than once; one
                // never detached gives null.
                return fds.get(fd);
            }
        }
    }
}
