// Stand-in for the Zendesk SDK's UploadProvider (the Zendesk SDK is not served): attachment uploads.
package com.zendesk.sdk.network;

import com.zendesk.sdk.model.request.UploadResponse;
import com.zendesk.service.ZendeskCallback;

import java.io.File;

public interface UploadProvider {
    void uploadAttachment(String fileName, File file, String mimeType, ZendeskCallback<UploadResponse> callback);
}
