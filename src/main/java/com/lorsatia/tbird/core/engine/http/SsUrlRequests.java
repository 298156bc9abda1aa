package com.lorsatia.tbird.core.engine.http;

import com.lorsatia.tbird.core.common.util.StringUtils;

import java.io.DataInputStream;
import java.util.Map;

public final class SsUrlRequests {

    private static String logTag = "SSURLConnection";

    public static HttpUrlTask get(
            final String host, final int port, final String mainPath, final String subPath,
            final String authName, final Map<String, String> headers,
            final ResponseHandler responseHandler) {

        final HttpUrlTask httpUrlTask = new HttpUrlTask(HttpUrlTask.httpsScheme, port, port);
        httpUrlTask.setHostAndPath(host, joinPath(mainPath, subPath));
        httpUrlTask.setTimeout(30000);
        httpUrlTask.setContentType("application/json; charset=utf-8");

        // A null or empty authName sends no Authorization header; any other value is sent
        // unchanged as the whole header value.
        if (StringUtils.isNotEmpty(authName)) {
            httpUrlTask.setAuthorization(authName);
        }

        httpUrlTask.setHeaders(headers);
        httpUrlTask.get(responseHandler);
        return httpUrlTask;
    }

    /**
     * body is read on the background thread after this returns, so it must stay open and
     * unconsumed until the handler is called.
     */
    public static HttpUrlTask post(
            final String host, final int port, final String mainPath, final String subPath,
            final DataInputStream body, final int size,
            final String authName, final Map<String, String> headers,
            final ResponseHandler responseHandler) {

        final HttpUrlTask httpUrlTask = new HttpUrlTask(HttpUrlTask.httpsScheme, port, port);
        httpUrlTask.setHostAndPath(host, joinPath(mainPath, subPath));
        httpUrlTask.setTimeout(30000);
        httpUrlTask.setContentType("application/json; charset=utf-8");

        if (StringUtils.isNotEmpty(authName)) {
            httpUrlTask.setAuthorization(authName);
        }

        httpUrlTask.setHeaders(headers);
        httpUrlTask.post(responseHandler, body, size);
        return httpUrlTask;
    }

    private static String joinPath(final String mainPath, final String subPath) {
        // Example: mainPath api and subPath v1 give api/v1; an empty subPath gives api/ with a
        // trailing slash.
        return mainPath + "/" + subPath;
    }

}
