// Stand-in for the Zendesk SDK's BaseProvider (the Zendesk SDK is not served): fetches the SDK configuration.
package com.zendesk.sdk.network;

import com.zendesk.sdk.model.SdkConfiguration;
import com.zendesk.service.ZendeskCallback;

public interface BaseProvider {
    void configureSdk(ZendeskCallback<SdkConfiguration> callback);
}
