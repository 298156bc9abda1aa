// Stand-in for the Zendesk SDK's RequestProvider (the Zendesk SDK is not served): support tickets.
package com.zendesk.sdk.network;

import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.service.ZendeskCallback;

import java.util.List;

public interface RequestProvider {
    void createRequest(CreateRequest request, ZendeskCallback<CreateRequest> callback);

    /** Reads back the requests created so far. */
    void getAllRequests(ZendeskCallback<List<CreateRequest>> callback);
}
