/*
 * Registers and unregisters a device for push notifications. It first fetches the SDK
 * configuration through the base provider, then calls the registration client with that
 * configuration's bearer authorization header. For registration, the configured authentication
 * type picks the request class, JWT or anonymous. The request is filled with the identifier, a
 * language tag for the locale and, for Urban Airship channel ids only, a token type, then wrapped
 * and sent. Every step is asynchronous, so results and errors reach the caller only through the
 * callback, and null callbacks are checked before success or configuration errors are reported.
 */
package com.zendesk.sdk.network.impl;

import com.zendesk.sdk.model.SdkConfiguration;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.AuthenticationType;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.model.push.AnonymousPushRegistrationRequest;
import com.zendesk.sdk.model.push.JwtPushRegistrationRequest;
import com.zendesk.sdk.model.push.PushRegistrationRequest;
import com.zendesk.sdk.model.push.PushRegistrationRequestWrapper;
import com.zendesk.sdk.model.push.PushRegistrationResponse;
import com.zendesk.sdk.model.push.PushRegistrationResponseWrapper;
import com.zendesk.sdk.network.BaseProvider;
import com.zendesk.sdk.network.PushRegistrationProvider;
import com.zendesk.service.ErrorResponseAdapter;
import com.zendesk.service.ZendeskCallback;
import com.zendesk.util.LocaleUtil;

import java.util.Locale;

/**
 * Implementation of {@link com.zendesk.sdk.network.PushRegistrationProvider}
 */
final class PushRegistrationProviderImpl implements PushRegistrationProvider {
    private final BaseProvider baseProvider;
    private final PushRegistrationClient registrationClient;
    /**
     * Identity used only for anonymous registrations, to attach its SDK GUID to the request; it
     * may be null.
     */
    private final Identity identity;

    PushRegistrationProviderImpl(final BaseProvider baseProvider, final PushRegistrationClient registrationClient, final Identity identity) {
        this.baseProvider = baseProvider;
        this.registrationClient = registrationClient;
        this.identity = identity;
    }

    /**
     * Behaves exactly as registerDeviceWithIdentifier, with the token used as the identifier.
     */
    @Override
    @Deprecated
    public void registerDevice(final String token, final Locale locale,
                               final ZendeskCallback<PushRegistrationResponse> callback) {

        this.registerDeviceWithIdentifier(token, locale, callback);
    }

    @Override
    public void registerDeviceWithIdentifier(final String identifier, final Locale locale,
            final ZendeskCallback<PushRegistrationResponse> callback) {

        // The request cannot be built until the configuration arrives, because both the request
        // type and the authorization header come from it.
        baseProvider.configureSdk(new SdkConfigurationCallback(callback) {

            @Override
            public void onSuccess(Object sdkConfiguration) {
                handleConfiguration((SdkConfiguration) sdkConfiguration);
            }

            private void handleConfiguration(final SdkConfiguration sdkConfiguration) {
                AuthenticationType authenticationType =
                        sdkConfiguration.getMobileSettings().getAuthenticationType();
                // Without an authentication type no request class can be chosen, so the caller
                // gets an error and nothing is sent; with a null callback the failure is silent.
                if (authenticationType == null) {
                    if (callback != null) {
                        callback.onError(new ErrorResponseAdapter("Authentication type is null."));
                    }
                } else {
                    final PushRegistrationRequest registrationRequest = buildRegistrationRequest(
                            identifier, locale, authenticationType, PushRegistrationIdType.Identifier);

                    sendRegistration(sdkConfiguration.getBearerAuthorizationHeader(),
                            registrationRequest, callback);
                }
            }
        });
    }

    @Override
    public void registerDeviceWithUAChannelId(final String channelId, final Locale locale, final ZendeskCallback<PushRegistrationResponse> callback) {
        // Same flow as registerDeviceWithIdentifier, except the id is marked as an Urban Airship
        // channel id, which adds a token type to the request.
        baseProvider.configureSdk(new SdkConfigurationCallback(callback) {

            @Override
            public void onSuccess(Object sdkConfiguration) {
                handleConfiguration((SdkConfiguration) sdkConfiguration);
            }

            private void handleConfiguration(final SdkConfiguration sdkConfiguration) {
                AuthenticationType authenticationType =
                        sdkConfiguration.getMobileSettings().getAuthenticationType();
                if (authenticationType == null) {
                    if (callback != null) {
                        callback.onError(new ErrorResponseAdapter("Authentication type is null."));
                    }
                } else {
                    final PushRegistrationRequest registrationRequest = buildRegistrationRequest(
                            channelId, locale, authenticationType, PushRegistrationIdType.UrbanAirshipChannelId);

                    sendRegistration(sdkConfiguration.getBearerAuthorizationHeader(),
                            registrationRequest, callback);
                }
            }
        });
    }

    @Override
    public void unregisterDevice(final String identifier, final ZendeskCallback<Void> callback) {

        // Unregistering needs no authentication type or request body; the configuration supplies
        // only the authorization header, and the client's result goes straight to the caller's
        // callback.
        baseProvider.configureSdk(new SdkConfigurationCallback(callback) {

            @Override
            public void onSuccess(Object sdkConfiguration) {
                handleConfiguration((SdkConfiguration) sdkConfiguration);
            }

            private void handleConfiguration(SdkConfiguration sdkConfiguration) {

                registrationClient.unregisterDevice(sdkConfiguration.getBearerAuthorizationHeader(), identifier, callback);
            }
        });
    }

    /**
     * Picks the request subclass from the authentication type. JWT gives a
     * JwtPushRegistrationRequest with no extra fields. ANONYMOUS gives an
     * AnonymousPushRegistrationRequest that also carries the identity's SDK GUID when an identity
     * exists. Any other type yields null.
     */
    final PushRegistrationRequest buildRegistrationRequest(final String identifier,
                                                           final Locale locale,
                                                           final AuthenticationType authenticationType,
                                                           final PushRegistrationIdType tokenType) {

        switch (authenticationType) {
            case JWT:
                return populateRequest(identifier, locale, tokenType, new JwtPushRegistrationRequest());

            case ANONYMOUS:
                final AnonymousPushRegistrationRequest anonymousPushRegistrationRequest =
                        populateRequest(identifier, locale, tokenType, new AnonymousPushRegistrationRequest());

                if (identity != null) {
                    anonymousPushRegistrationRequest.setSdkGuid(((AnonymousIdentity) identity).getSdkGuid());
                }

                return anonymousPushRegistrationRequest;

            default:
                return null;
        }
    }

    /**
     * Wraps the request in the body shape the service expects and sends it; on success only the
     * inner registration response, taken out of its wrapper, is handed to the caller.
     */
    final void sendRegistration(final String bearerAuthHeader, final PushRegistrationRequest registrationRequest, final ZendeskCallback<PushRegistrationResponse> callback) {
        PushRegistrationRequestWrapper requestWrapper = new PushRegistrationRequestWrapper();
        requestWrapper.setPushRegistrationRequest(registrationRequest);

        registrationClient.registerDevice(bearerAuthHeader, requestWrapper, new SdkConfigurationCallback(callback) {

            @Override
            public void onSuccess(final Object pushRegistrationResponseWrapper) {
                handleResponse((PushRegistrationResponseWrapper) pushRegistrationResponseWrapper);
            }

            private void handleResponse(final PushRegistrationResponseWrapper pushRegistrationResponseWrapper) {
                if (callback != null) {
                    callback.onSuccess(pushRegistrationResponseWrapper.getRegistrationResponse());
                }
            }
        });
    }

    /**
     * Generic over the request subclass, so the same filling code serves both request types while
     * returning the concrete type; this lets the anonymous branch set its GUID afterwards.
     */
    private static <E extends PushRegistrationRequest> E populateRequest(final String identifier,
            final Locale locale, final PushRegistrationIdType tokenType, final E request) {
        request.setIdentifier(identifier);
        request.setLocale(LocaleUtil.toLanguageTag(locale));

        // Only Urban Airship channel ids get a token type, and plain identifiers leave the field
        // unset; for example, UrbanAirshipChannelId sets it to "urban_airship_channel_id".
        if (tokenType == PushRegistrationIdType.UrbanAirshipChannelId) {
            request.setTokenType(tokenType.tokenType);
        }

        return request;
    }

    /**
     * Distinguishes the kind of id being registered; tokenType is the value written into the
     * request, and it is null for plain identifiers.
     */
    enum PushRegistrationIdType {
        Identifier(null),
        UrbanAirshipChannelId("urban_airship_channel_id");

        final String tokenType;

        PushRegistrationIdType(String tokenType) {
            this.tokenType = tokenType;
        }
    }
}
