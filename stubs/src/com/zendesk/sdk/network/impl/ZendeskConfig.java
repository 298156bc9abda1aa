// Stand-in for the Zendesk SDK's ZendeskConfig (the Zendesk SDK is not served): set up with the account url and ids;
// the providers it hands out keep tickets and uploads in memory (SupportStore). Push registration is not offered.
package com.zendesk.sdk.network.impl;

import android.content.Context;

import com.zendesk.sdk.model.access.Identity;

public enum ZendeskConfig {
    INSTANCE;

    private String url;
    private String applicationId;
    private String oauthClientId;
    private Identity identity;
    private ProviderStore providerStore;

    public void init(Context context, String url, String applicationId, String oauthClientId) {
        this.url = url;
        this.applicationId = applicationId;
        this.oauthClientId = oauthClientId;
    }

    /** Set up with an account url (an empty url leaves the SDK unused). */
    public boolean isInitialized() {
        return url != null && !url.isEmpty();
    }

    public void setIdentity(Identity identity) {
        this.identity = identity;
    }

    public synchronized ProviderStore provider() {
        if (providerStore == null) {
            SupportStore store = new SupportStore();
            // Only two of the seven provider slots get the store; the SDK fills all seven.
            providerStore = new ProviderStoreImpl(null, null, null, store, store, null, null);
        }
        return providerStore;
    }
}
