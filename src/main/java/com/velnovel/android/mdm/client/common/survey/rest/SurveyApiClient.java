/*
 * Builds a Retrofit RestAdapter over OkHttp and exposes the generated SurveyApiService. Every
 * network phase gets a 7-second timeout, and JSON goes through a Gson converter with a fixed date
 * format. The endpoint comes from the mdm.server.url system property, with a built-in default.
 * Each instance creates its own OkHttpClient, adapter and service proxy.
 */
package com.velnovel.android.mdm.client.common.survey.rest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.velnovel.android.mdm.client.common.survey.rest.service.SurveyApiService;
import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.Converter;
import retrofit.converter.GsonConverter;

public class SurveyApiClient {

    private static final String TAG = "b";
    private SurveyApiService apiService;

    public SurveyApiClient() {
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(7, TimeUnit.SECONDS);
        okHttpClient.setWriteTimeout(7, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(7, TimeUnit.SECONDS);
        // The system property is read once here, so setting it after construction does not affect
        // an existing client.
        RestAdapter restAdapter = createAdapterBuilder()
                .setEndpoint(System.getProperty("mdm.server.url", "https://api-stg.survey-service.example/2014-07-16"))
                .setConverter(createConverter())
                .setClient(new OkClient(okHttpClient))
                .build();
        apiService = restAdapter.create(SurveyApiService.class);
    }

    public final SurveyApiService getApiService() {
        return apiService;
    }


    private static RestAdapter.Builder createAdapterBuilder() {
        RestAdapter.Builder builder = new RestAdapter.Builder();
        // BASIC keeps the Authorization header and request bodies out of the log
        builder.setLogLevel(RestAdapter.LogLevel.BASIC);
        return builder;
    }

    private static Converter createConverter() {
        // Any Date field is written and parsed with this pattern in both directions, for example
        // 2015-01-02 13:04:05.
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd HH:mm:ss")
                .create();
        return new GsonConverter(gson);
    }


}
