// Stand-in for the Zendesk SDK's SafeZendeskCallback (the Zendesk SDK is not served): forwards to the wrapped callback, if any.
package com.zendesk.service;

public class SafeZendeskCallback<T> extends ZendeskCallback<T> {
    private final ZendeskCallback<T> callback;

    public SafeZendeskCallback(ZendeskCallback<T> callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(T result) {
        if (callback != null) callback.onSuccess(result);
    }

    @Override
    public void onError(ErrorResponse error) {
        if (callback != null) callback.onError(error);
    }
}
