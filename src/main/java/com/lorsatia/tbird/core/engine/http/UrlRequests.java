/*
 * Starts requests without returning the task, so callers learn the outcome only through the
 * ResponseHandler. get sends a short-timeout GET. post sends a long-timeout POST labelled as
 * deflate-encoded XML. Each adds an Api-key header of APIKEY followed by the token when a token is
 * given.
 */
package com.lorsatia.tbird.core.engine.http;

import com.lorsatia.tbird.core.common.util.StringUtils;

import java.io.DataInputStream;
import java.util.Map;

public final class UrlRequests {
    /**
     * Milliseconds: 10000 is 10 seconds and 360000 is 6 minutes.
     */
    public static int shortTimeout = 10000;
    public static int longTimeout = 360000;
    public static String apiKeyPrefix = "APIKEY ";
    private static String logTag = "URLConnection";

    public static void get(final String scheme,
                           final String host, final String path, final String token,
                           final ResponseHandler responseHandler) {
        // Both ports are 80, so a GET goes to port 80 whatever the scheme, unless mdm.server.url
        // replaces the prefix.
        final HttpUrlTask httpUrlTask = new HttpUrlTask(scheme, 80, 80);
        httpUrlTask.setHostAndPath(host, path);
        // Set timeout
        httpUrlTask.setTimeout(shortTimeout);
        if (StringUtils.isNotEmpty(token)) {
            httpUrlTask.setApiKey(apiKeyPrefix + token);
        }
        // Set authentication
        if (StringUtils.isNotEmpty((CharSequence) null)) {
            httpUrlTask.setAuthorization(null);
        }
        // Set headers
        httpUrlTask.setHeaders(null);

        httpUrlTask.get(responseHandler);
    }

    public static void post(final String scheme,
                            final String host, final String path, final int port,
                            final DataInputStream body, final int size,
                            final String token, final String mediaType, final Map<String, String> headers,
                            final ResponseHandler responseHandler) {

        // Port 80 is used for http; the given port is used only for https.
        final HttpUrlTask httpUrlTask = new HttpUrlTask(scheme, 80, port);
        httpUrlTask.setHostAndPath(host, path);
        // Set timeout
        httpUrlTask.setTimeout(longTimeout);
        // Set content encoding and type
        httpUrlTask.setDeflateEncoding();
        // The encoding header only labels the request; the bytes read from body are sent
        // unchanged.
        httpUrlTask.setXmlContentType();

        if (StringUtils.isNotEmpty(token)) {
            httpUrlTask.setApiKey(apiKeyPrefix + token);
        }
        // Set authentication
        if (StringUtils.isNotEmpty(mediaType)) {
            httpUrlTask.setAuthorization(mediaType);
        }
        // Set headers
        httpUrlTask.setHeaders(headers);

        httpUrlTask.post(responseHandler, body, size);
    }
}
