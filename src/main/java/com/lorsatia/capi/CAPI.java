package com.lorsatia.capi;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

/**
 * Facade of the VPN tunnel: configuration, permission, start and stop of {@link VpnService}, and its
 * status.
 */
public final class CAPI {

    /**
     * The values passed to TunnelStatusListener.
     */
    public enum TunnelStatus { Connecting, Connected, ConnectionFailed, Disconnecting, Disconnected }

    /** Tunnel settings; persisted by {@link #configure}. */
    public static class Configuration {
        public String tunnelDisplayName;
        public long options;
        public long encryptedTunnelOptions;
        public long encryptedTunnelFailoverInterval;
        public String deviceId;
        public String apiAppID;
        public String apiPublisherID;
        public String apiBundleID;
        public String apiEnvironment;

        public Configuration(Context context) {
        }

        protected void configureApiEndpointsForEnvironment(String environment) {
            apiEnvironment = environment;
        }

        /**
         * True only when every bit of option is set. For example, options 0b110 with option 0b010
         * gives true, and with option 0b011 gives false. An option of 0 is always true.
         */
        public boolean isOptionEnabled(long option) {
            return (options & option) == option;
        }
    }

    /** Server of the encrypted tunnel, as fetched by {@link APIController}. */
    public static class EncryptedTunnelConfiguration {
        public String host;
        public int port;
        /**
         * Gson keeps this initial value when the fetched JSON has no excludedSSIDs key, so equals,
         * hashCode and the store see a set.
         */
        public Set<String> excludedSSIDs = Collections.emptySet();

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof EncryptedTunnelConfiguration)) return false;
            EncryptedTunnelConfiguration that = (EncryptedTunnelConfiguration) other;
            // hashCode uses the same three fields, so equal configurations hash alike.
            return port == that.port && Objects.equals(host, that.host) && Objects.equals(excludedSSIDs, that.excludedSSIDs);
        }

        @Override
        public int hashCode() {
            return Objects.hash(host, port, excludedSSIDs);
        }
    }

    public static void setTunnelStatusListener(TunnelStatusListener listener) {
        VpnService.setTunnelStatusListener(listener);
    }

    public static TunnelStatus getTunnelStatus() {
        return VpnService.getTunnelStatus();
    }

    /**
     * Asks the user for the VPN permission; the activity gets requestCode with RESULT_OK (at once
     * when already granted) and then starts the tunnel.
     */
    public static void startTunnel(Activity activity, int requestCode) {
        // prepare returns null when the app already holds the VPN permission, and otherwise an
        // intent for the system consent dialog.
        Intent permissionIntent = android.net.VpnService.prepare(activity);
        if (permissionIntent != null) {
            activity.startActivityForResult(permissionIntent, requestCode);
        } else {
            try {
                // Sends RESULT_OK to the activity's onActivityResult with the same requestCode, so
                // the granted and the already-granted paths end in the same place.
                activity.createPendingResult(requestCode, new Intent(), PendingIntent.FLAG_ONE_SHOT).send(Activity.RESULT_OK);
            } catch (PendingIntent.CanceledException e) {
                // A cancelled pending result is dropped, and the activity then gets no result.
                e.getMessage();
            }
        }
    }

    /** Starts the VPN service with the persisted configuration. */
    public static void startTunnel(Context context) {
        // Reported before the service is asked to start, so listeners see Connecting before the
        // service runs.
        VpnService.notifyLifecycleEvent(TunnelStatus.Connecting);
        context.startService(new Intent(context, VpnService.class));
    }

    public static void stopTunnel(Context context) {
        context.stopService(new Intent(context, VpnService.class));
    }

    /** Persists the configuration; false when there is none. */
    public static boolean configure(Context context, Configuration configuration) {
        if (configuration == null) return false;
        ConfigurationStore.save(context, configuration);
        return true;
    }

    /** Keeps the persisted configuration when there is one, else persists the given one. */
    public static boolean configureWithPersisted(Context context, Configuration configuration) {
        Configuration persisted = getPersistedConfiguration(context);
        // A persisted configuration wins over the argument. This returns false only when neither
        // exists.
        return configure(context, persisted != null ? persisted : configuration);
    }

    public static void configureEncryptedTunnel(Context context, EncryptedTunnelConfiguration configuration) {
        // Null clears the stored encrypted tunnel configuration.
        EncryptedTunnelConfigurationStore.save(context, configuration);
    }

    /** The persisted configuration, or null when none was configured. */
    public static Configuration getPersistedConfiguration(Context context) {
        // load alone would return an empty configuration, so the configured flag tells "never
        // configured" apart.
        return ConfigurationStore.isPersisted(context) ? ConfigurationStore.load(context) : null;
    }

    /** When the running tunnel started (ms), 0 when it never ran. */
    public static long getStartTime(Context context) {
        return ConfigurationStore.getStartTime(context);
    }

    /** Logs where the tunnel's exit address is located; logging is stripped in this build like all of the code's logs. */
    static void logIPGeocodedLocation() {
    }
}
