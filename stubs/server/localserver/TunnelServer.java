package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stands in for the VPN's tunnel API that com.lorsatia.capi.APIController calls
 * (GET capi/v1/encrypted_tunnel_configuration?environment&app_id&publisher_id&bundle_id&device_id):
 * answers the encrypted tunnel's gateway that the caller (a test) has set, as the fields that
 * CAPI.EncryptedTunnelConfiguration reads (host, port, excludedSSIDs); 404 while none is set, 400
 * without a device id. The devices that fetched it are kept, oldest first.
 */
final class TunnelServer {

    private String host;
    private int port;
    private final Set<String> excludedSSIDs = new LinkedHashSet<>();
    private final List<String> devices = new ArrayList<>();

    synchronized void reset() {
        set(null, 0);
        devices.clear();
    }

    synchronized void set(String host, int port, String... excludedSSIDs) {
        this.host = host;
        this.port = port;
        this.excludedSSIDs.clear();
        this.excludedSSIDs.addAll(List.of(excludedSSIDs));
    }

    synchronized List<String> devices() {
        return new ArrayList<>(devices);
    }

    synchronized LocalServer.Reply handle(LocalServer.Request r) {
        if (!r.method.equals("GET")) {
            return LocalServer.Reply.status(405);
        }
        if (r.param("device_id").isEmpty()) {
            return LocalServer.Reply.status(400);
        }
        if (host == null) {
            return LocalServer.Reply.status(404);
        }
        devices.add(r.param("device_id"));
        JsonObject result = new JsonObject();
        result.addProperty("host", host);
        result.addProperty("port", port);
        JsonArray ssids = new JsonArray();
        excludedSSIDs.forEach(ssids::add);
        result.add("excludedSSIDs", ssids);
        return LocalServer.Reply.json(200, result.toString());
    }
}
