package com.lorsatia.capi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.RouteInfo;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/** The device network's default routes and DNS servers, as the VPN interface is built from them. */
final class NetworkInterfaceManager {
    private final ConnectivityManager connectivityManager;
    private boolean queried;
    private boolean ipv4Route;
    private boolean ipv6Route;
    /**
     * Empty and meaningless until the first query.
     */
    private List<String> dnsServers = new ArrayList<>();

    NetworkInterfaceManager(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    boolean queryNetworkState() {
        return queryNetworkState(null, null);
    }

    /**
     * Reads the given network (else the active one) and returns whether its state differs from the
     * last query; the first query always counts as a change.
     */
    boolean queryNetworkState(Network network, LinkProperties linkProperties) {
        if (network == null) {
            // With no active network, linkProperties stays null and the state reads as no routes
            // and no DNS servers.
            network = connectivityManager.getActiveNetwork();
        }
        if (linkProperties == null && network != null) {
            linkProperties = connectivityManager.getLinkProperties(network);
        }

        boolean newIpv4Route = false;
        boolean newIpv6Route = false;
        List<String> newDnsServers = new ArrayList<>();
        if (linkProperties != null) {
            for (RouteInfo route : linkProperties.getRoutes()) {
                if (route.isDefaultRoute()) {
                    InetAddress address = route.getDestination().getAddress();
                    newIpv4Route |= address instanceof Inet4Address;
                    newIpv6Route |= address instanceof Inet6Address;
                }
            }
            for (InetAddress dnsServer : linkProperties.getDnsServers()) {
                newDnsServers.add(dnsServer.getHostAddress());
            }
        }

        // The DNS lists are compared in order, so the same servers in a different order count as a
        // change.
        boolean changed = !queried || newIpv4Route != ipv4Route || newIpv6Route != ipv6Route || !newDnsServers.equals(dnsServers);
        queried = true;
        ipv4Route = newIpv4Route;
        ipv6Route = newIpv6Route;
        // The list is replaced, not modified, so a list returned earlier by getDNSServers keeps
        // the previous servers.
        dnsServers = newDnsServers;
        return changed;
    }

    boolean hasIPv4Route() {
        return ipv4Route;
    }

    boolean hasIPv6Route() {
        return ipv6Route;
    }

    boolean hasRoute() {
        return ipv4Route || ipv6Route;
    }

    Iterable<String> getDNSServers() {
        return dnsServers;
    }

    @Override
    public String toString() {
        return "IPv4 route: " + ipv4Route + "\nIPv6 route: " + ipv6Route + "\nDNS servers: " + dnsServers;
    }
}
