// Stand-in for the Zendesk SDK's HelpCenterProvider (the Zendesk SDK is not served): only named as a type by ProviderStore.
package com.zendesk.sdk.network;

public interface HelpCenterProvider {
}
