// Stand-in for the Zendesk SDK's SafeZendeskCallback (the Zendesk SDK is not served): forwards to the wrapped callback, if any, until cancelled.
package com.zendesk.service;

public class SafeZendeskCallback<T> extends ZendeskCallback<T> {
    private final ZendeskCallback<T> callback;
    private boolean cancelled;

    public SafeZendeskCallback(ZendeskCallback<T> callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(T result) {
        if (callback != null && !cancelled) callback.onSuccess(result);
    }

    @Override
    public void onError(ErrorResponse error) {
        if (callback != null && !cancelled) callback.onError(error);
    }

    public void cancel() {
        cancelled = true;
    }
}
