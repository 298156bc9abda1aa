// Stand-in for the Zendesk SDK's AnonymousIdentity (the Zendesk SDK is not served): an identity known by an e-mail address.
package com.zendesk.sdk.model.access;

import java.util.UUID;

public class AnonymousIdentity implements Identity {
    private final String email;
    private final String sdkGuid = UUID.randomUUID().toString();

    private AnonymousIdentity(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public String getSdkGuid() {
        return sdkGuid;
    }

    public static class Builder {
        private String email;

        public Builder withEmailIdentifier(String email) {
            this.email = email;
            return this;
        }

        public Identity build() {
            return new AnonymousIdentity(email);
        }
    }
}
