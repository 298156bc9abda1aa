/*
 * Resolves a host name to an address as a Runnable, so the lookup can run on another thread.
 * Synchronized accessors make the result visible to the reading thread. If the host is unknown,
 * the error is logged and getAddress keeps returning null.
 */
package com.velnovel.android.mdm.client.common.survey.rest;

import com.velnovel.android.mdm.common.util.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class HostResolver implements Runnable {

    private static final String TAG = "a";
    private InetAddress address;
    private String host;

    public HostResolver(String host) {
        this.host = host;
    }

    @Override
    public void run() {
        try {
            setAddress(InetAddress.getByName(host));
        } catch (UnknownHostException e) {
            Logger.logError(TAG, e.getMessage());
        }
    }

    private synchronized void setAddress(InetAddress address) {
        this.address = address;
    }

    public final synchronized InetAddress getAddress() {
        return address;
    }
}
