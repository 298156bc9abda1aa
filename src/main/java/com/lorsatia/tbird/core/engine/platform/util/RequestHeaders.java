package com.lorsatia.tbird.core.engine.platform.util;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Headers sent with the SDK's requests: the host app's package and version.
 */
public final class RequestHeaders {
    /** Header carrying the "#id#id#" list of the check-in reasons of a report. */
    public static final String checkinsHeader = "X-Checkins";

    public static Map<String, String> buildHeaders(Context context) {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-App-Package", context.getPackageName());
        String version = AndroidUtil.getVersionName(context);
        if (version != null) {
            headers.put("X-App-Version", version);
        }
        return headers;
    }
}
