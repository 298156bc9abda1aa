package com.velnovel.android.mdm.service.engine.common.rest;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the REST clients of the engine: the shared-plan ("narwhal") server and the public Wi-Fi
 * test address. The system property mdm.server.url, when set, replaces the scheme, host and port.
 */
public final class ApiClientFactory {

    public ApiClientFactory() {
    }

    private static String serverUrl(String defaultUrl) {
        return System.getProperty("mdm.server.url", defaultUrl);
    }

    /**
     * Retrofit rejects a base URL whose path does not end in "/", so both paths end with one. Each
     * call builds its own OkHttpClient and connection pool.
     */
    private static Retrofit build(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(new OkHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    public static NarwhalApi getApi() {
        return build(serverUrl("http://plans-qa.example:12715") + "/plans/").create(NarwhalApi.class);
    }

    public static NetworkApi createNetworkApi() {
        return build(serverUrl("http://wifi-test.example")
                + "/invalid_url_for_testing_public_wifi_access_points/").create(NetworkApi.class);
    }
}
