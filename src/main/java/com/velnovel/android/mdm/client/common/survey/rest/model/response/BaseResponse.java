package com.velnovel.android.mdm.client.common.survey.rest.model.response;

/**
 * Body of every survey API answer: the status code the server reports (200 on success).
 */
public class BaseResponse {

    /**
     * Stays 0 when the JSON has no "status" key, because Gson leaves missing fields at their
     * default.
     */
    private int status;

    public int getStatus() {
        return status;
    }
}
