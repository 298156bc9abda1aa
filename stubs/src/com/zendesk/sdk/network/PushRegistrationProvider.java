// Stand-in for the Zendesk SDK's PushRegistrationProvider (the Zendesk SDK is not served).
package com.zendesk.sdk.network;

import com.zendesk.sdk.model.push.PushRegistrationResponse;
import com.zendesk.service.ZendeskCallback;

import java.util.Locale;

public interface PushRegistrationProvider {
    void registerDevice(String token, Locale locale, ZendeskCallback<PushRegistrationResponse> callback);

    void registerDeviceWithIdentifier(String identifier, Locale locale, ZendeskCallback<PushRegistrationResponse> callback);

    void registerDeviceWithUAChannelId(String channelId, Locale locale, ZendeskCallback<PushRegistrationResponse> callback);

    void unregisterDevice(String identifier, ZendeskCallback<Void> callback);
}
