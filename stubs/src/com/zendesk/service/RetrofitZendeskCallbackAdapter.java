// Stand-in for the Zendesk SDK's RetrofitZendeskCallbackAdapter (the Zendesk SDK is not served):
// hands a retrofit2 call's outcome to a ZendeskCallback.
package com.zendesk.service;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RetrofitZendeskCallbackAdapter<E> implements Callback<E> {
    private final ZendeskCallback<E> callback;

    public RetrofitZendeskCallbackAdapter(ZendeskCallback<E> callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(Call<E> call, Response<E> response) {
        if (callback == null) return;
        if (response.isSuccessful()) {
            callback.onSuccess(response.body());
        } else {
            String body = "HTTP " + response.code();
            try {
                if (response.errorBody() != null) body = response.errorBody().string();
            } catch (IOException ignored) {
            }
            callback.onError(new ErrorResponseAdapter(body));
        }
    }

    @Override
    public void onFailure(Call<E> call, Throwable t) {
        if (callback != null) callback.onError(new ErrorResponseAdapter(String.valueOf(t.getMessage())));
    }
}
