// Stand-in for the Zendesk SDK's JwtPushRegistrationRequest (the Zendesk SDK is not served).
package com.zendesk.sdk.model.push;

public class JwtPushRegistrationRequest extends PushRegistrationRequest {
}
