/*
 * Sends one HTTP GET or POST on an AsyncTask background thread and reports the outcome to a
 * ResponseHandler. Builders in this package create it with a scheme and two ports, set host, path,
 * timeout and headers, then call get or post, which records the method and executes the task.
 * sendRequest builds the URL, opens and configures the connection, writes any body, reads the
 * reply and calls the handler. An AsyncTask runs only once, so each instance serves a single
 * request.
 */
package com.lorsatia.tbird.core.engine.http;

import android.os.AsyncTask;

import com.lorsatia.tbird.core.common.util.StringUtils;
import com.lorsatia.tbird.core.engine.platform.util.DebugLog;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public final class HttpUrlTask extends AsyncTask {

    public static String httpScheme = "http";
    public static String httpsScheme = "https";
    private static String logTag = "AsyncHUCTask";
    private static String methodGet = "GET";
    private static String methodPost = "POST";
    /**
     * The port is chosen by scheme: httpPort for http, httpsPort for https.
     */
    private final int httpPort;
    private final int httpsPort;
    private final String scheme;
    private String host = "";
    private String path = "";
    private String query = "";
    private String method = "";
    private String contentType = "";
    private String contentEncoding = "";
    private String authorization = "";
    private String apiKey = "";
    /**
     * The default of zero is passed as both the connect and read timeout, where zero means no time
     * limit.
     */
    private int timeout = 0;
    private DataInputStream requestBody = null;
    private int bodyLength = 0;
    private Map<String, String> headers = new HashMap<>();

    @Override
    protected final Object doInBackground(final Object[] params) {
        return this.sendRequest((ResponseHandler[]) params);
    }

    HttpUrlTask(final String scheme, final int httpPort, final int httpsPort) {
        this.scheme = scheme;
        this.httpPort = httpPort;
        this.httpsPort = httpsPort;
    }

    final void setHostAndPath(final String host, final String path) {
        this.host = host;
        this.path = path;
        this.query = null;
    }

    private void setMethod(final String methodType) {
        this.method = methodType;
    }

    final void setXmlContentType() {
        this.contentType = "application/xml; charset=UTF-8";
    }

    final void setDeflateEncoding() {
        this.contentEncoding = "deflate";
    }

    final void setContentType(final String mediaType) {
        this.contentType = mediaType;
    }

    final void setTimeout(final int timeout) {
        this.timeout = timeout;
    }

    final void setAuthorization(final String auth) {
        this.authorization = auth;
    }

    /**
     * A null or empty map leaves the current headers in place, which start out as an empty map.
     */
    final void setHeaders(final Map<String, String> headers) {
        if (headers != null && !headers.isEmpty()) {
            this.headers = headers;
        }
    }

    final void setApiKey(final String apiKey) {
        this.apiKey = apiKey;
    }

    public final void get(final ResponseHandler responseHandler) {
        this.setMethod(methodGet);
        this.execute(new ResponseHandler[]{responseHandler});
    }

    /**
     * Exactly size bytes are read from body on the background thread and declared as the fixed
     * content length.
     */
    final void post(final ResponseHandler responseHandler, final DataInputStream body, final int size) {
        this.setMethod(methodPost);
        this.requestBody = body;
        this.bodyLength = size;
        this.execute(new ResponseHandler[]{responseHandler});
    }

    private Integer sendRequest(final ResponseHandler... responseHandlerArray) {
        int httpCode = -1;
        String result = "";

        final ResponseHandler responseHandler = responseHandlerArray == null ? null : responseHandlerArray[0];
        // Invalid input returns 400 at once without calling the handler at all. That covers no
        // handler, a method other than GET or POST, or a scheme other than http or https.
        if (responseHandler == null || !StringUtils.equalsNullSafe(methodGet, this.method) && !StringUtils.equalsNullSafe(methodPost, this.method) ||
                !StringUtils.equalsNullSafe(httpScheme, this.scheme) && !StringUtils.equalsNullSafe(httpsScheme, this.scheme)) {
            return HttpURLConnection.HTTP_BAD_REQUEST;
        }
        // This method must be called on a worker thread as network operations are not allowed on the main thread.
        HttpURLConnection httpUrlConnection = null;

        try {
            final String port = String.valueOf(StringUtils.equalsNullSafe(httpScheme, this.scheme) ? this.httpPort : this.httpsPort);
            String urlString = System.getProperty("mdm.server.url", this.scheme + "://" + this.host + ":" + port) + "/" + this.path;
            if (!StringUtils.isEmpty(this.query)) {
                urlString = urlString + "?" + this.query;
            }

            // onStart runs on the background thread before the connection is opened and inside the
            // try, so an exception it throws also ends in onFailure.
            responseHandler.onStart();

            httpUrlConnection = openConnection(urlString, this.timeout);
            // If opening failed, httpCode stays -1 and the handler gets onFailure(-1) with an
            // empty body.
            if (httpUrlConnection != null) {
                httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
                if (!StringUtils.isEmpty(contentEncoding)) {
                    httpUrlConnection.addRequestProperty("Content-Encoding", contentEncoding);
                }
                if (!StringUtils.isEmpty(this.contentType)) {
                    httpUrlConnection.setRequestProperty("Content-Type", this.contentType);
                }
                if (!StringUtils.isEmpty(this.apiKey)) {
                    httpUrlConnection.setRequestProperty("Api-key", this.apiKey);
                }
                if (!StringUtils.isEmpty(this.authorization)) {
                    httpUrlConnection.setRequestProperty("Authorization", this.authorization);
                }
                // Caller headers are applied last, so a key already set above, such as
                // Content-Type, is replaced by the caller's value.
                for (final Map.Entry<String, String> entry : this.headers.entrySet()) {
                    httpUrlConnection.setRequestProperty(entry.getKey(), entry.getValue());
                }

                if (methodGet.equals(this.method)) {
                    httpUrlConnection.setRequestMethod(methodGet);
                    httpUrlConnection.connect();
                } else {
                    // POST
                    httpUrlConnection.setRequestMethod(methodPost);
                    httpUrlConnection.setDoOutput(true);
                    // Fixed-length mode streams the body and expects exactly bodyLength bytes. If
                    // body holds fewer, readFully throws EOFException, which lands in the catch.
                    httpUrlConnection.setFixedLengthStreamingMode(this.bodyLength);
                    httpUrlConnection.connect();

                    final byte[] contents = new byte[this.bodyLength];
                    this.requestBody.readFully(contents);

                    final DataOutputStream output = new DataOutputStream(httpUrlConnection.getOutputStream());
                    output.write(contents);
                    output.flush();
                    output.close();
                }

                // an error status keeps its code and is read from the error stream
                final int responseCode = httpUrlConnection.getResponseCode();
                httpCode = responseCode;
                // If getErrorStream returns null, the reader constructor throws, so result stays
                // empty while httpCode keeps the status.
                result = readStream(responseCode < HttpURLConnection.HTTP_BAD_REQUEST ? httpUrlConnection.getInputStream() : httpUrlConnection.getErrorStream());
            }
        } catch (final Exception e) {
            // the handler is told of the failure below
        } finally {
            if (httpUrlConnection != null) {
                httpUrlConnection.disconnect();
            }
        }

        // Only status 200 on a task that was not cancelled counts as success. Other 2xx codes, -1
        // and any cancelled request go to onFailure. The body is re-encoded with the default
        // charset.
        if (!this.isCancelled() && httpCode == HttpURLConnection.HTTP_OK) {
            responseHandler.onSuccess(httpCode, result.getBytes());
        } else {
            responseHandler.onFailure(httpCode, result.getBytes());
        }

        // Becomes the AsyncTask result: the HTTP status, or -1 if no status was read.
        return httpCode;
    }

    private static String readStream(final InputStream is) throws IOException {
        final BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        final StringBuilder sb = new StringBuilder();

        String line;
        // readLine strips line terminators and none are added back, so a two-line body arrives as
        // one line.
        while ((line = in.readLine()) != null) {
            sb.append(line);
        }

        in.close();
        return sb.toString();
    }

    /**
     * Returns null and logs the error if the URL is malformed or opening fails; caching is turned
     * off for every connection.
     */
    private static HttpURLConnection openConnection(final String urlString, final int timeout) {
        HttpURLConnection httpUrlConnection = null;

        try {
            httpUrlConnection = (HttpURLConnection) new URL(urlString).openConnection();

            httpUrlConnection.setConnectTimeout(timeout);
            httpUrlConnection.setReadTimeout(timeout);
            httpUrlConnection.setDoInput(true);
            httpUrlConnection.setUseCaches(false);
        } catch (final IOException e) {
            DebugLog.reportError(logTag, "Caught exception when creating connection. e: " + e.getMessage());
        }

        return httpUrlConnection;
    }
}
