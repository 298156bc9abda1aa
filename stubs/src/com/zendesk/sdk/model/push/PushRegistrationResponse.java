// Stand-in for the Zendesk SDK's PushRegistrationResponse (the Zendesk SDK is not served).
package com.zendesk.sdk.model.push;

public class PushRegistrationResponse {
    private String identifier;

    public String getIdentifier() { return identifier; }
}
