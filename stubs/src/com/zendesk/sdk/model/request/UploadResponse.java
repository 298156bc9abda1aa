// Stand-in for the Zendesk SDK's UploadResponse (the Zendesk SDK is not served): the token of an uploaded attachment.
package com.zendesk.sdk.model.request;

public class UploadResponse {
    private final String token;
    private final long size;

    public UploadResponse(String token, long size) {
        this.token = token;
        this.size = size;
    }

    public String getToken() {
        return token;
    }
}
