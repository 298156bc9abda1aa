/*
 * Posts a report to the Retrofit base URL with an Authorization header, extra headers from the
 * caller, and fixed XML and deflate headers.
 */
package com.velnovel.android.mdm.service.engine.common.rest;

import androidx.annotation.Keep;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.Headers;
import retrofit2.http.POST;

@Keep
public interface ReportApi {

    /**
     * The body is sent as built; these headers only label it as deflated XML.
     */
    @POST(".")
    @Headers({"Content-Type: application/xml;charset=utf-8", "Content-Encoding: deflate"})
    Call<ResponseBody> sendReport(
            @Header("Authorization") String authentication,
            @HeaderMap Map<String, String> headerMap,
            @Body RequestBody requestBody
    );
}
