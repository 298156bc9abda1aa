/*
 * Holds one instance of each network provider and the UI settings helper, all supplied once
 * through the constructor, and returns those same instances from the ProviderStore getters.
 * Nothing is created lazily and no field can be reassigned. Every caller of a given getter
 * therefore receives the identical object for the life of the store. Whatever the constructor
 * received, including null, is what the getters return.
 */
package com.zendesk.sdk.network.impl;

import com.zendesk.sdk.network.HelpCenterProvider;
import com.zendesk.sdk.network.PushRegistrationProvider;
import com.zendesk.sdk.network.RequestProvider;
import com.zendesk.sdk.network.SdkSettingsProvider;
import com.zendesk.sdk.network.SettingsHelper;
import com.zendesk.sdk.network.UploadProvider;
import com.zendesk.sdk.network.UserProvider;

/**
 * SDK implementation of {@link ProviderStore}
 */
final class ProviderStoreImpl implements ProviderStore {

    private final UserProvider userProvider;
    private final HelpCenterProvider helpCenterProvider;
    private final PushRegistrationProvider pushRegistrationProvider;
    private final RequestProvider requestProvider;
    private final UploadProvider uploadProvider;
    private final SdkSettingsProvider sdkSettingsProvider;
    private final SettingsHelper uiSettingsHelper;

    /**
     * Package-private, so only code in this package can build a store; each argument is stored
     * exactly as given, with no null checks.
     */
    ProviderStoreImpl(UserProvider userProvider, HelpCenterProvider helpCenterProvider,
            PushRegistrationProvider pushRegistrationProvider, RequestProvider requestProvider,
            UploadProvider uploadProvider, SdkSettingsProvider sdkSettingsProvider, SettingsHelper
            uiSettingsHelper) {

        this.userProvider = userProvider;
        this.helpCenterProvider = helpCenterProvider;
        this.pushRegistrationProvider = pushRegistrationProvider;
        this.requestProvider = requestProvider;
        this.uploadProvider = uploadProvider;
        this.sdkSettingsProvider = sdkSettingsProvider;
        this.uiSettingsHelper = uiSettingsHelper;
    }

    /**
     * Each getter returns its field directly, with no copying, validation or fallback.
     */
    @Override
    public final UserProvider userProvider() {
        return userProvider;
    }

    @Override
    public final HelpCenterProvider helpCenterProvider() {
        return helpCenterProvider;
    }

    @Override
    public final PushRegistrationProvider pushRegistrationProvider() {
        return pushRegistrationProvider;
    }

    @Override
    public final RequestProvider requestProvider() {
        return requestProvider;
    }

    @Override
    public final UploadProvider uploadProvider() {
        return uploadProvider;
    }

    @Override
    public final SdkSettingsProvider sdkSettingsProvider() {
        return sdkSettingsProvider;
    }

    /**
     * The UI settings helper is kept beside the providers even though it is a SettingsHelper
     * rather than a provider type.
     */
    @Override
    public final SettingsHelper uiSettingsHelper() {
        return uiSettingsHelper;
    }
}
