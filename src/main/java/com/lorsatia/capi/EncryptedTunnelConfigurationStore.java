package com.lorsatia.capi;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Keeps the fetched encrypted tunnel configuration in preferences. */
final class EncryptedTunnelConfigurationStore {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("capi_encrypted_tunnel", Context.MODE_PRIVATE);
    }

    static void save(Context context, CAPI.EncryptedTunnelConfiguration configuration) {
        if (configuration == null) {
            // Removes every key, so load returns null afterwards.
            prefs(context).edit().clear().apply();
        } else {
            prefs(context).edit()
                    .putString("host", configuration.host)
                    .putInt("port", configuration.port)
                    .putStringSet("excludedSSIDs", new HashSet<>(configuration.excludedSSIDs))
                    .apply();
        }
    }

    /** The stored configuration, or null when none was stored. */
    static CAPI.EncryptedTunnelConfiguration load(Context context) {
        SharedPreferences prefs = prefs(context);
        // The host key marks a stored configuration; a port or SSIDs alone do not count.
        if (!prefs.contains("host")) return null;
        CAPI.EncryptedTunnelConfiguration configuration = new CAPI.EncryptedTunnelConfiguration();
        configuration.host = prefs.getString("host", null);
        configuration.port = prefs.getInt("port", 0);
        configuration.excludedSSIDs = loadExcludedSSIDs(context);
        return configuration;
    }

    /** Wi-Fi networks on which traffic bypasses the encrypted tunnel. */
    static Set<String> loadExcludedSSIDs(Context context) {
        // Copied because the set that getStringSet returns must not be modified.
        return new HashSet<>(prefs(context).getStringSet("excludedSSIDs", Collections.<String>emptySet()));
    }
}
