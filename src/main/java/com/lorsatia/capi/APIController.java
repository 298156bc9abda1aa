package com.lorsatia.capi;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Fetches the encrypted tunnel configuration for the configured app and device from the tunnel API. */
final class APIController {

    interface EncryptedTunnelConfigurationFetchCompletion {
        void onConfigurationFetched(CAPI.EncryptedTunnelConfiguration encryptedTunnelConfiguration);
    }

    /**
     * Runs the request on its own thread and completes on the main thread with the configuration,
     * or with null on any failure or when no API server is set (system property mdm.server.url).
     */
    static void fetchEncryptedTunnelConfiguration(final Context context, final EncryptedTunnelConfigurationFetchCompletion completion) {
        // Loaded on the calling thread before the worker starts, so the request uses the
        // configuration as it was at the time of the call.
        final CAPI.Configuration configuration = ConfigurationStore.load(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                CAPI.EncryptedTunnelConfiguration result = null;
                // With no server set, nothing is requested, but the completion still runs, with
                // null.
                String server = System.getProperty("mdm.server.url");
                if (server != null) {
                    try {
                        // appendEncodedPath keeps the slashes of the path as they are, while
                        // appendQueryParameter encodes each query value.
                        Uri uri = Uri.parse(server).buildUpon().appendEncodedPath("capi/v1/encrypted_tunnel_configuration")
                                .appendQueryParameter("environment", configuration.apiEnvironment)
                                .appendQueryParameter("app_id", configuration.apiAppID)
                                .appendQueryParameter("publisher_id", configuration.apiPublisherID)
                                .appendQueryParameter("bundle_id", configuration.apiBundleID)
                                .appendQueryParameter("device_id", configuration.deviceId).build();
                        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                        // Any status other than 200 leaves the result null without reading the
                        // body.
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                                result = new Gson().fromJson(reader, CAPI.EncryptedTunnelConfiguration.class);
                            }
                        }
                        connection.disconnect();
                    } catch (Exception e) {
                        result = null;
                    }
                }
                // Copied into a final local so the main-thread Runnable can capture it.
                final CAPI.EncryptedTunnelConfiguration fetched = result;
                // The completion always runs on the main thread, after success and failure alike.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        completion.onConfigurationFetched(fetched);
                    }
                });
            }
        }, "CAPI API").start();
    }
}
