// Stand-in for the Zendesk SDK's PushRegistrationResponseWrapper (the Zendesk SDK is not served).
package com.zendesk.sdk.model.push;

public class PushRegistrationResponseWrapper {
    private PushRegistrationResponse registrationResponse;

    public PushRegistrationResponse getRegistrationResponse() { return registrationResponse; }
}
