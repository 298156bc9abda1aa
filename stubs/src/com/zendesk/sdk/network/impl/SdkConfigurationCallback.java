// Stand-in for the Zendesk SDK's SdkConfigurationCallback (the Zendesk SDK is not served):
// a step of a chained call whose errors go on to the caller's callback.
package com.zendesk.sdk.network.impl;

import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

abstract class SdkConfigurationCallback<E> extends ZendeskCallback<E> {
    private final ZendeskCallback<?> callback;

    SdkConfigurationCallback(ZendeskCallback<?> callback) {
        this.callback = callback;
    }

    @Override
    public void onError(ErrorResponse error) {
        if (callback != null) callback.onError(error);
    }
}
