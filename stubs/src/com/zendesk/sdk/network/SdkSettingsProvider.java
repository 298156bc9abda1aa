// Stand-in for the Zendesk SDK's SdkSettingsProvider (the Zendesk SDK is not served): only named as a type by ProviderStore.
package com.zendesk.sdk.network;

public interface SdkSettingsProvider {
}
