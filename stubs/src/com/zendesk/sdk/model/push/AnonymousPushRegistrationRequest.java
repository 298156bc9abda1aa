// Stand-in for the Zendesk SDK's AnonymousPushRegistrationRequest (the Zendesk SDK is not served).
package com.zendesk.sdk.model.push;

public class AnonymousPushRegistrationRequest extends PushRegistrationRequest {
    private String sdkGuid;

    public void setSdkGuid(String sdkGuid) { this.sdkGuid = sdkGuid; }
}
