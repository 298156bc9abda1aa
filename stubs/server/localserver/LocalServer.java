package localserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the app's outside servers on this machine (loopback only): the shared-plan server
 * (PlanServer), the survey API (SurveyServer), the version-check API (VersionServer) and the SDK's
 * report upload and consent sync (SdkServer), the VPN's encrypted tunnel configuration
 * (TunnelServer). One server serves all their paths, routed by the last
 * path segment, so any base path the clients keep in front of it is accepted. start() sets the one
 * setting, the system property mdm.server.url, to "http://127.0.0.1:port".
 */
public final class LocalServer {

    public static final String PROPERTY = "mdm.server.url";

    private static HttpServer server;
    private static ExecutorService executor;
    private static String url;

    static final PlanServer plans = new PlanServer();
    static final SurveyServer surveys = new SurveyServer();
    static final VersionServer versions = new VersionServer();
    static final SdkServer sdk = new SdkServer();
    static final TunnelServer tunnels = new TunnelServer();

    private LocalServer() {
    }

    /** Starts the server on a free loopback port (once) and points mdm.server.url at it. */
    public static synchronized String start() {
        return start(0);
    }

    /** Starts the server on the given loopback port (0: a free one), once; returns its URL. */
    public static synchronized String start(int port) {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (IOException e) {
                throw new IllegalStateException("cannot bind 127.0.0.1:" + port, e);
            }
            executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "local-server");
                t.setDaemon(true);
                return t;
            });
            server.setExecutor(executor);
            server.createContext("/", LocalServer::serve);
            server.start();
            url = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        System.setProperty(PROPERTY, url);
        return url;
    }

    /**
     * Stops the server. mdm.server.url stays on the loopback address, so no client falls back to an
     * outside one; the kept state stays until reset().
     */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            url = null;
        }
    }

    /** The server's URL, or null when it is not running. */
    public static synchronized String url() {
        return url;
    }

    /** Forgets all kept state: groups, surveys and answers, the latest version, reports, consents, the tunnel gateway. */
    public static void reset() {
        plans.reset();
        surveys.reset();
        versions.setLatest(null, null);
        sdk.reset();
        tunnels.reset();
    }

    /** Version check: the version the server names as the latest, and where to install it (null: none known). */
    public static void setLatestVersion(String displayVersion, String installUri) {
        versions.setLatest(displayVersion, installUri);
    }

    /** Survey API: serves the survey sid with these questions (a JSON array of questions as the API sends them). */
    public static void putSurvey(int sid, String questionsJson) {
        surveys.put(sid, questionsJson);
    }

    /** Survey API: the answer bodies (JSON) posted for survey sid, oldest first. */
    public static List<String> surveyAnswers(int sid) {
        return surveys.answers(sid);
    }

    /** SDK report upload: the reports received (inflated XML), oldest first. */
    public static List<String> reports() {
        return sdk.reports();
    }

    /** SDK report upload: how many reports were received. */
    public static int reportCount() {
        return sdk.reports().size();
    }

    /** SDK consent sync: the last consent body (JSON) posted for this device id, or null. */
    public static String consent(String deviceId) {
        return sdk.consent(deviceId);
    }

    /** SDK consent sync: how many consent posts were accepted. */
    public static int consentCount() {
        return sdk.consentCount();
    }

    /** VPN tunnel API: the encrypted tunnel's gateway and the Wi-Fi networks it leaves out (host null: none). */
    public static void setEncryptedTunnel(String host, int port, String... excludedSSIDs) {
        tunnels.set(host, port, excludedSSIDs);
    }

    /** VPN tunnel API: the device ids that fetched the encrypted tunnel configuration, oldest first. */
    public static List<String> tunnelDevices() {
        return tunnels.devices();
    }

    /** Starts the server standalone: optional argument the port (default 8089). */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        System.out.println("Local server listening on " + start(port));
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------------------------------

    /** One answer: status, content type and body (null: none). */
    static final class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, String body) {
            this.code = code;
            this.type = type;
            this.body = body == null ? null : body.getBytes(StandardCharsets.UTF_8);
        }

        static Reply status(int code) {
            return new Reply(code, null, null);
        }

        static Reply json(int code, String json) {
            return new Reply(code, "application/json; charset=utf-8", json);
        }
    }

    /** One request as the handlers see it. */
    static final class Request {
        final String method;
        final String route;
        final Map<String, String> query;
        final Headers headers;
        final byte[] body;

        Request(String method, String route, Map<String, String> query, Headers headers, byte[] body) {
            this.method = method;
            this.route = route;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        String param(String name) {
            String v = query.get(name);
            return v == null ? "" : v;
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request(exchange.getRequestMethod(), route(exchange.getRequestURI().getPath()),
                    query(exchange.getRequestURI().getRawQuery()), exchange.getRequestHeaders(),
                    readAll(exchange.getRequestBody()));
            reply = dispatch(request);
        } catch (RuntimeException e) {
            reply = Reply.status(500);
        }
        if (reply.type != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.type);
        }
        boolean noBody = reply.body == null || reply.code == 204 || reply.code == 304;
        exchange.sendResponseHeaders(reply.code, noBody ? -1 : reply.body.length);
        if (!noBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }

    private static Reply dispatch(Request request) {
        switch (request.route) {
            case "group":
            case "user":
            case "device":
            case "stats":
            case "detail":
                return plans.handle(request);
            case "survey":
            case "device_bind":
                return surveys.handle(request);
            case "latest_version":
                return versions.handle(request);
            case "consent_status":
            case "xmlpost":
                return sdk.handle(request);
            case "encrypted_tunnel_configuration":
                return tunnels.handle(request);
            default:
                return Reply.status(404);
        }
    }

    /** The last non-empty segment of the path: the part the clients' calls name. */
    private static String route(String path) {
        String[] parts = path.split("/");
        for (int i = parts.length - 1; i >= 0; i--) {
            if (!parts[i].isEmpty()) {
                return parts[i];
            }
        }
        return "";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                result.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
