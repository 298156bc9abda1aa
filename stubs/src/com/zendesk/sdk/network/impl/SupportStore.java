// Stand-in for the Zendesk support server behind the SDK's RequestProvider and UploadProvider (neither is served):
// keeps uploaded attachments and created requests in memory; answers arrive on the main thread like network answers.
package com.zendesk.sdk.network.impl;

import android.os.Handler;
import android.os.Looper;

import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.sdk.model.request.UploadResponse;
import com.zendesk.sdk.network.RequestProvider;
import com.zendesk.sdk.network.UploadProvider;
import com.zendesk.service.ErrorResponseAdapter;
import com.zendesk.service.ZendeskCallback;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class SupportStore implements RequestProvider, UploadProvider {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final List<CreateRequest> requests = new ArrayList<>();

    @Override
    public void uploadAttachment(String fileName, File file, String mimeType, ZendeskCallback<UploadResponse> callback) {
        final byte[] content;
        try {
            content = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            error(callback, "Cannot read attachment " + fileName + ": " + e.getMessage());
            return;
        }
        String token = UUID.randomUUID().toString();
        synchronized (this) {
            uploads.put(token, content);
        }
        success(callback, new UploadResponse(token, content.length));
    }

    @Override
    public void createRequest(CreateRequest request, ZendeskCallback<CreateRequest> callback) {
        if (request.getDescription() == null || request.getDescription().trim().isEmpty()) {
            error(callback, "Description: cannot be blank");
            return;
        }
        synchronized (this) {
            if (request.getAttachments() != null) {
                for (String token : request.getAttachments()) {
                    if (!uploads.containsKey(token)) {
                        error(callback, "Unknown upload token " + token);
                        return;
                    }
                }
            }
            request.setId(String.valueOf(requests.size() + 1));
            requests.add(request);
        }
        success(callback, request);
    }

    @Override
    public void getAllRequests(ZendeskCallback<List<CreateRequest>> callback) {
        List<CreateRequest> copy;
        synchronized (this) {
            copy = new ArrayList<>(requests);
        }
        success(callback, copy);
    }

    private <T> void success(final ZendeskCallback<T> callback, final T result) {
        if (callback != null) handler.post(() -> callback.onSuccess(result));
    }

    private void error(final ZendeskCallback<?> callback, final String message) {
        if (callback != null) handler.post(() -> callback.onError(new ErrorResponseAdapter(message)));
    }
}
