package com.lorsatia.capi;

import android.content.Context;
import android.content.SharedPreferences;

/** Keeps the tunnel configuration and whether the tunnel should run in preferences. */
final class ConfigurationStore {
    /**
     * Name of the preferences file; changing it loses the saved configuration, running state and
     * start time.
     */
    private static final String PREFS = "capi_configuration";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static void save(Context context, CAPI.Configuration configuration) {
        // The configured flag and all fields go in one edit. apply writes them to disk
        // asynchronously.
        prefs(context).edit()
                .putBoolean("configured", true)
                .putString("tunnelDisplayName", configuration.tunnelDisplayName)
                .putLong("options", configuration.options)
                .putLong("encryptedTunnelOptions", configuration.encryptedTunnelOptions)
                .putLong("encryptedTunnelFailoverInterval", configuration.encryptedTunnelFailoverInterval)
                .putString("deviceId", configuration.deviceId)
                .putString("apiAppID", configuration.apiAppID)
                .putString("apiPublisherID", configuration.apiPublisherID)
                .putString("apiBundleID", configuration.apiBundleID)
                .putString("apiEnvironment", configuration.apiEnvironment)
                .apply();
    }

    static boolean isPersisted(Context context) {
        // Set only by save, so a store that holds only running state still counts as not
        // configured.
        return prefs(context).getBoolean("configured", false);
    }

    /** The persisted configuration; an empty one when none was saved. */
    static CAPI.Configuration load(Context context) {
        SharedPreferences prefs = prefs(context);
        // Missing keys load as null strings and 0 longs.
        CAPI.Configuration configuration = new CAPI.Configuration(context);
        configuration.tunnelDisplayName = prefs.getString("tunnelDisplayName", null);
        configuration.options = prefs.getLong("options", 0L);
        configuration.encryptedTunnelOptions = prefs.getLong("encryptedTunnelOptions", 0L);
        configuration.encryptedTunnelFailoverInterval = prefs.getLong("encryptedTunnelFailoverInterval", 0L);
        configuration.deviceId = prefs.getString("deviceId", null);
        configuration.apiAppID = prefs.getString("apiAppID", null);
        configuration.apiPublisherID = prefs.getString("apiPublisherID", null);
        configuration.apiBundleID = prefs.getString("apiBundleID", null);
        configuration.apiEnvironment = prefs.getString("apiEnvironment", null);
        return configuration;
    }

    /** Records whether the tunnel should run; the start time is taken when it starts running. */
    static void setPersistedRunningState(Context context, boolean running) {
        SharedPreferences.Editor editor = prefs(context).edit().putBoolean("running", running);
        // Read before this edit is applied, so startTime is set only on a change from false to
        // true. Repeated true calls keep the first start time, and false keeps the last one.
        if (running && !getPersistedRunningState(context)) {
            editor.putLong("startTime", System.currentTimeMillis());
        }
        editor.apply();
    }

    static boolean getPersistedRunningState(Context context) {
        return prefs(context).getBoolean("running", false);
    }

    static long getStartTime(Context context) {
        return prefs(context).getLong("startTime", 0L);
    }
}
