// Stand-in for the Zendesk SDK's AuthenticationType (the Zendesk SDK is not served).
package com.zendesk.sdk.model.access;

public enum AuthenticationType {
    JWT,
    ANONYMOUS
}
