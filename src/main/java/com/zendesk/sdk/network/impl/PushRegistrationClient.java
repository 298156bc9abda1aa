/*
 * Turns push registration and unregistration calls into queued Retrofit requests on the given
 * service. Each Retrofit response is adapted back onto the caller's ZendeskCallback.
 */
package com.zendesk.sdk.network.impl;

import com.zendesk.sdk.model.push.PushRegistrationRequestWrapper;
import com.zendesk.sdk.model.push.PushRegistrationResponseWrapper;
import com.zendesk.sdk.network.PushRegistrationService;
import com.zendesk.service.RetrofitZendeskCallbackAdapter;
import com.zendesk.service.ZendeskCallback;

final class PushRegistrationClient {
    private final PushRegistrationService service;

    PushRegistrationClient(final PushRegistrationService pushRegistrationService) {
        service = pushRegistrationService;

    }

    public void registerDevice(String accessToken, PushRegistrationRequestWrapper body, ZendeskCallback<PushRegistrationResponseWrapper> callback) {
        // enqueue returns at once; the outcome reaches the callback later through the adapter, so
        // callers must not expect a result on return.
        service.registerDevice(accessToken, body).enqueue(new RetrofitZendeskCallbackAdapter<>(callback));
    }

    public void unregisterDevice(String accessToken, String identifier, ZendeskCallback<Void> callback) {
        service.unregisterDevice(accessToken, identifier).enqueue(new RetrofitZendeskCallbackAdapter<>(callback));
    }
}
