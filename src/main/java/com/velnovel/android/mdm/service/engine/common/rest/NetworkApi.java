/*
 * Fetches the Retrofit base URL itself and returns its raw, unconverted body.
 */
package com.velnovel.android.mdm.service.engine.common.rest;

import androidx.annotation.Keep;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;

@Keep
public interface NetworkApi {

    @GET(".")
    Call<ResponseBody> getPublicWifiUrlTestResponse();
}
