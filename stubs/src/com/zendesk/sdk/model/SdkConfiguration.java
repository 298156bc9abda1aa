// Stand-in for the Zendesk SDK's SdkConfiguration (the Zendesk SDK is not served): the account's mobile settings and access token.
package com.zendesk.sdk.model;

import com.zendesk.sdk.model.access.AuthenticationType;

public class SdkConfiguration {
    private final MobileSettings mobileSettings;
    private final String accessToken;

    public SdkConfiguration(MobileSettings mobileSettings, String accessToken) {
        this.mobileSettings = mobileSettings;
        this.accessToken = accessToken;
    }

    public MobileSettings getMobileSettings() {
        return mobileSettings;
    }

    public String getBearerAuthorizationHeader() {
        return "Bearer " + accessToken;
    }

    public static class MobileSettings {
        private final AuthenticationType authenticationType;

        public MobileSettings(AuthenticationType authenticationType) {
            this.authenticationType = authenticationType;
        }

        public AuthenticationType getAuthenticationType() {
            return authenticationType;
        }
    }
}
