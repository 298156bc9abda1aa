package com.velnovel.android.mdm.client.common.survey.rest.model.post;

import android.util.DisplayMetrics;

import com.google.gson.annotations.SerializedName;

/**
 * Request body for bindDevice: the device id (sent as "did"), the network operator name, the
 * language and the screen size of the device.
 */
public class BindDevicePostData {

    /**
     * The JSON key is "did". All other keys are the field names as written.
     */
    @SerializedName("did")
    private final String deviceId;
    private final String region;
    private final String language;
    private final int screenWidth;
    private final int screenHeight;
    private final float density;

    /**
     * The metrics are read once, here. Later changes to the DisplayMetrics object do not reach
     * this body, and a null metrics argument throws at once.
     */
    public BindDevicePostData(String deviceId, String region, String language, DisplayMetrics metrics) {
        this.deviceId = deviceId;
        this.region = region;
        this.language = language;
        this.screenWidth = metrics.widthPixels;
        this.screenHeight = metrics.heightPixels;
        this.density = metrics.density;
    }
}
