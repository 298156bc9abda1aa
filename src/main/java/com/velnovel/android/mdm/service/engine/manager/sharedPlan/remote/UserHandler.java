/*
 * Creates a user in a shared plan group on the server. createUser builds a UserRequest from the
 * group's server id and the user's display name, enqueues it on the NarwhalApi client, and returns
 * at once. A reply with a non-empty body is first passed to toSharedPlanDevices. The HTTP status,
 * mapped through ServerResponseCodeEnum.fromCode, then reaches the caller's callback, and
 * transport failures arrive as Unknown.
 */
package com.velnovel.android.mdm.service.engine.manager.sharedPlan.remote;

import com.velnovel.android.mdm.common.sdk.entities.ServerResponseCodeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanGroup;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanUser;
import com.velnovel.android.mdm.service.engine.common.interfaces.ResponseCallback;
import com.velnovel.android.mdm.service.engine.common.interfaces.SharedPlanRepository;
import com.velnovel.android.mdm.service.engine.common.rest.ApiClientFactory;
import com.velnovel.android.mdm.service.engine.common.rest.NarwhalApi;
import com.velnovel.android.mdm.service.engine.manager.sharedPlan.Entities.UserRequest;
import com.velnovel.android.mdm.service.engine.manager.sharedPlan.Entities.UserResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Module that's responsible for creating a user within a shared plan group on the server.
 */
public final class UserHandler
    extends BaseHandler
{
    // ========================================================================================================
    // Private variables
    // ========================================================================================================

    private final NarwhalApi api;

    // ========================================================================================================
    // Constructors
    // ========================================================================================================

    public UserHandler(final SharedPlanRepository store)
    {
        // Hands the repository to BaseHandler.
        super(store);

        new ApiClientFactory();
        // The client is fetched once here and kept in the final api field for every createUser
        // call on this handler.
        this.api = ApiClientFactory.getApi();
    }

    // ========================================================================================================
    // Public methods
    // ========================================================================================================

    /**
     * Asynchronously create a user within a shared plan group on the server.
     * 
     * @param group Shared plan group for the user.
     * @param user Shared plan user to create on the server.
     * @param callback Delegate to call when request completes
     * @return always true.
     */
    public boolean createUser(final SharedPlanGroup group, final SharedPlanUser user, final ResponseCallback callback)
    {
        // Only the group's server id and the user's display name are sent; no other user fields go
        // into the request.
        final UserRequest request = UserHandler.buildUserRequest(group, user);
        final Call<UserResponse> call = api.createUser(request);

        // enqueue returns immediately; the outcome reaches the caller only through callback,
        // whatever this method returns.
        call.enqueue(new Callback<UserResponse>()
        {
            @Override
            public void onResponse(Call<UserResponse> call, Response<UserResponse> response)
            {
                // The body is null for unsuccessful replies, so the device step below runs only
                // for a successful reply whose body is not empty.
                final UserResponse userResponse = response.body();
                
                if(userResponse != null && !userResponse.isEmpty())
                {
                    // Runs before the callback, so whatever toSharedPlanDevices does is finished
                    // by the time the caller is notified.
                    toSharedPlanDevices(userResponse);
                }
                
                final int statusCode = response.code();
                // Reported for every response that arrives, including error statuses, whether or
                // not the body was processed.
                callback.onResponse(ServerResponseCodeEnum.fromCode(statusCode));
            }

            // A network failure reaches the callback as Unknown.
            @Override
            public void onFailure(Call<UserResponse> call, Throwable t)
            {
              callback.onResponse(ServerResponseCodeEnum.Unknown);
            }
        });

        return true;
    }

    // ========================================================================================================
    // Private/protected methods
    // ========================================================================================================

    private static UserRequest buildUserRequest(final SharedPlanGroup group, final SharedPlanUser user)
    {
        // A null group or user throws NullPointerException at the getter calls below; createUser
        // does not check for either.
        UserRequest request = new UserRequest();
        request.setGroupId(group.getServerGroupId());
        request.setUserDisplayName(user.getDisplayName());

        return request;
    }
}
