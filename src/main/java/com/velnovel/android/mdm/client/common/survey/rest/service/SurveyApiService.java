/*
 * Declares the survey REST endpoints that Retrofit turns into blocking HTTP calls through
 * SurveyApiClient. Each method returns its parsed response directly, so callers must invoke it off
 * the main thread. The Authorization header value is supplied per call rather than stored. Request
 * bodies and responses go through the client's Gson converter.
 */
package com.velnovel.android.mdm.client.common.survey.rest.service;

import com.velnovel.android.mdm.client.common.survey.rest.model.post.AnswerPostData;
import com.velnovel.android.mdm.client.common.survey.rest.model.post.BindDevicePostData;
import com.velnovel.android.mdm.client.common.survey.rest.model.response.BaseResponse;
import com.velnovel.android.mdm.client.common.survey.rest.model.response.QuestionResponse;

import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Query;

public interface SurveyApiService {


  /**
   * Retrofit leaves out query parameters passed as null, so sid and the other optional filters can
   * be omitted.
   */
  @GET("/survey")
  @Headers("Content-Type: application/json")
  public QuestionResponse fetchQuestions(@Header("Authorization") String authToken, @Query("did") String deviceId, @Query("sid") Integer sid, @Query("language") String language, @Query("sdkBundleId") String sdkBundleId, @Query("sdkPublisherId") String sdkPublisherId);

  /**
   * A fixed path with no Authorization header and no parameters, returning the same response type
   * as the authenticated fetch.
   */
  @GET("/559a4f55a87c332801e885ce")
  public QuestionResponse fetchQuestions();

  /**
   * The answers travel as the JSON body, while platform and did are sent as query parameters
   * beside it.
   */
  @POST("/survey")
  @Headers("Content-Type: application/json")
  public BaseResponse postAnswers(@Header("Authorization") String authToken, @Body AnswerPostData data, @Query("platform") String platform, @Query("did") String deviceId);

  @POST("/device_bind")
  @Headers("Content-Type: application/json")
  public BaseResponse bindDevice(@Header("Authorization") String authToken, @Body BindDevicePostData data);
}
