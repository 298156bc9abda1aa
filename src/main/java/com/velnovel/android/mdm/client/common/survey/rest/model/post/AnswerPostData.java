/*
 * Request body for submitting survey answers, serialized to JSON by the Gson converter in
 * SurveyApiClient. sid and did are renamed through SerializedName, and the other fields use their
 * field names. That Gson does not enable serializeNulls, so unset object fields are left out of
 * the JSON.
 */
package com.velnovel.android.mdm.client.common.survey.rest.model.post;

import com.google.gson.annotations.SerializedName;
import com.velnovel.android.mdm.client.common.survey.model.Answer;

public class AnswerPostData {


  /**
   * A primitive int is always sent, as 0 if never set.
   */
  @SerializedName("sid")
  private int sID;
  @SerializedName("did")
  private String deviceID;
  private String language;
  private String sdkPublisherId;
  private String sdkBundleId;
  /**
   * Serialized as a JSON array of the Answer objects.
   */
  private Answer.AnswerList answers;
  private String region;

  public int getsID() {
    return sID;
  }

  public void setsID(int sID) {
    this.sID = sID;
  }

  public String getDeviceID() {
    return deviceID;
  }

  public void setDeviceID(String deviceID) {
    this.deviceID = deviceID;
  }


  public Answer.AnswerList getAnswers() {
    return answers;
  }

  public void setAnswers(Answer.AnswerList answers) {
    this.answers = answers;
  }

  public String getLanguage() {
    return language;
  }

  public void setLanguage(String language) {
    this.language = language;
  }

  public String getRegion() {
    return region;
  }

  public void setRegion(String region) {
    this.region = region;
  }

  public String getSdkBundleId() {
    return sdkBundleId;
  }

  public void setSdkBundleId(String sdkBundleId) {
    this.sdkBundleId = sdkBundleId;
  }

  public String getSdkPublisherId() {
    return sdkPublisherId;
  }

  public void setSdkPublisherId(String sdkPublisherId) {
    this.sdkPublisherId = sdkPublisherId;
  }
}
