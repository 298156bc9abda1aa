/*
 * Static facade over the CAPI tunnel library, where most methods forward to a single CAPI call.
 * configureAndStartTunnel reloads the saved configuration, applies it, and starts the tunnel only
 * if configuring succeeds. setTunnelOptions rewrites the options field of the saved configuration
 * and applies it again.
 */
package com.velnovel.android.mdm.client.common.falcon;

import android.app.Activity;
import android.content.Context;

import com.lorsatia.capi.CAPI;
import com.lorsatia.capi.TunnelStatusListener;
import com.velnovel.android.mdm.common.util.DateUtils;

/**
 * Implements fundamental data transfer tunnel functions.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public final class FalconTunnel
{
    public static void setTunnelStatusListener(TunnelStatusListener listener)
    {
        CAPI.setTunnelStatusListener(listener);
    }

    public static void clearTunnelStatusListener()
    {
        // Passing null detaches whatever listener setTunnelStatusListener installed.
        CAPI.setTunnelStatusListener(null);
    }

    public static boolean isTunnelConnected()
    {
        return CAPI.getTunnelStatus() == CAPI.TunnelStatus.Connected;
    }

    public static void startTunnelFromActivity(Activity activity)
    {
        CAPI.startTunnel(activity, 1000);
    }

    public static void stopTunnel(Context context)
    {
        CAPI.stopTunnel(context);
    }

    private static boolean configureTunnel(Context context, CAPI.Configuration configuration)
    {
        return CAPI.configure(context, configuration);
    }

    public static int getTunnelUptime(Context context)
    {
        // Uptime is counted in days between the CAPI start time and now, as computed by
        // DateUtils.daysBetweenMillis.
        return DateUtils.daysBetweenMillis(CAPI.getStartTime(context), System.currentTimeMillis());
    }

    private static void startPersistedTunnel(Context context)
    {
        CAPI.startTunnel(context);
    }

    private static CAPI.Configuration loadPersistedConfiguration(Context context)
    {
        return CAPI.getPersistedConfiguration(context);
    }

    public static CAPI.TunnelStatus getTunnelStatus()
    {
        return CAPI.getTunnelStatus();
    }

    public static boolean configureAndStartTunnel(Context context)
    {
        CAPI.Configuration configuration = loadPersistedConfiguration(context);
        boolean result = configureTunnel(context, configuration);
        // If configuring fails, no start call is made and the caller receives false.
        if (result)
        {
            startPersistedTunnel(context);
        }

        return result;
    }

    public static void setTunnelOptions(Context context, boolean enableEncryptedTunnelAccess)
    {
        CAPI.Configuration configuration = loadPersistedConfiguration(context);
        // 524L is the same value FalconConfiguration sets at construction, and 516L is used when
        // access is disabled; the result of configureTunnel is discarded.
        configuration.options = enableEncryptedTunnelAccess ? 524L : 516L;
        configureTunnel(context, configuration);
    }
}
