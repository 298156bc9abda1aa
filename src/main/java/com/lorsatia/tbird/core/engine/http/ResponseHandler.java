/*
 * Default callbacks for HttpUrlTask that only log; callers subclass and override them. For a
 * request that passes validation, onStart comes first, then exactly one of onSuccess or onFailure,
 * all on the task's background thread.
 */
package com.lorsatia.tbird.core.engine.http;

import com.lorsatia.tbird.core.engine.platform.util.DebugLog;

import java.util.Arrays;

public class ResponseHandler {

    public void onStart() {
        DebugLog.debug("ResponseHandler", "onStart");
    }

    public void onSuccess(final int statusCode, final byte[] responseBody) {
        DebugLog.debug("ResponseHandler", "onSuccess. response: " + Arrays.toString(responseBody));
    }

    public void onFailure(final int statusCode, final byte[] responseBody) {
        DebugLog.debug("ResponseHandler", "onFailure. response: " + Arrays.toString(responseBody));
    }
}
