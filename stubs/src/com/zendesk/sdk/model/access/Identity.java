// Stand-in for the Zendesk SDK's Identity (the Zendesk SDK is not served): who sends the requests.
package com.zendesk.sdk.model.access;

public interface Identity {
}
