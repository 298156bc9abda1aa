// Stand-in for the Zendesk SDK's PushRegistrationRequestWrapper (the Zendesk SDK is not served).
package com.zendesk.sdk.model.push;

public class PushRegistrationRequestWrapper {
    private PushRegistrationRequest pushRegistrationRequest;

    public void setPushRegistrationRequest(PushRegistrationRequest request) { this.pushRegistrationRequest = request; }
}
