package com.velnovel.android.mdm.service;

import android.os.RemoteException;

import com.velnovel.android.mdm.common.sdk.ICallback;
import com.velnovel.android.mdm.common.sdk.entities.ServerResponseCodeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanDevice;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanRequestTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanResponse;
import com.velnovel.android.mdm.common.util.Logger;
import com.velnovel.android.mdm.service.engine.common.interfaces.ResponseCallback;

/**
 * Callback helper class
 */
public final class SharedPlanCallback implements ResponseCallback {

    /** The Callback */
    private final ICallback callback;

    /** The Response to send back */
    private final SharedPlanResponse response;

    /** Constructor */
    public SharedPlanCallback(SharedPlanRequestTypeEnum requestType, ICallback callback) {
        // The callback is held as given and is not checked for null; a null callback fails with a
        // NullPointerException in onResponse, which the RemoteException handler does not catch.
        this.callback = callback;
        // The response starts with a null first argument; withDevice and onResponse fill in the
        // rest later.
        response = new SharedPlanResponse(null, requestType);
    }

    /** Adds a SharedPlanDevice */
    public SharedPlanCallback withDevice(SharedPlanDevice sharedPlanDevice) {
        response.setSharedPlanDevice(sharedPlanDevice);
        // Returns this so the device can be set in the same expression as the constructor.
        return this;
    }

    /** Fills in the response from the server response code and passes it to the callback */
    @Override
    public void onResponse(ServerResponseCodeEnum serverResponseCodeEnum) {
        response.setServerResponseCode(serverResponseCodeEnum);
        // Only ServerResponseCodeEnum.Ok counts as success; every other code, including null, is
        // reported as a failure.
        response.setWasSuccessful((serverResponseCodeEnum == ServerResponseCodeEnum.Ok));
        try {
            callback.onSharedPlanResponse(response);
        } catch (RemoteException e) {
            // A RemoteException is only logged; the caller of onResponse is not told that
            // delivery failed.
            Logger.format("<--> onResponse(Request [%s], Error [%s]", response.toString(), e.getMessage());
        }
    }
}
