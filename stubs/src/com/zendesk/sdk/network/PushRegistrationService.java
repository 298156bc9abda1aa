// Stand-in for the Zendesk SDK's PushRegistrationService (the Zendesk SDK is not served): the retrofit2 push-device API.
package com.zendesk.sdk.network;

import com.zendesk.sdk.model.push.PushRegistrationRequestWrapper;
import com.zendesk.sdk.model.push.PushRegistrationResponseWrapper;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface PushRegistrationService {
    @POST("push_devices")
    Call<PushRegistrationResponseWrapper> registerDevice(@Header("Authorization") String authorization,
                                                         @Body PushRegistrationRequestWrapper body);

    @DELETE("push_devices/{id}")
    Call<Void> unregisterDevice(@Header("Authorization") String authorization, @Path("id") String identifier);
}
