package localserver;

import com.google.gson.JsonObject;

/**
 * Stands in for the version-check API that the app's Retrofit interface
 * com.lorsatia.appsupport.versionCheck.VersionCheckApi calls (GET api/v1/mdmapp/latest_version/):
 * answers the latest version that the caller (a test) has set, 204 while none is set.
 */
final class VersionServer {

    private String latest;
    private String installUri;

    synchronized void setLatest(String version, String uri) {
        latest = version;
        installUri = uri;
    }

    synchronized LocalServer.Reply handle(LocalServer.Request r) {
        if (!r.method.equals("GET")) {
            return LocalServer.Reply.status(405);
        }
        if (latest == null) {
            return LocalServer.Reply.status(204);
        }
        JsonObject result = new JsonObject();
        result.addProperty("latest_version_display_string", latest);
        result.addProperty("install_uri", installUri);
        return LocalServer.Reply.json(200, result.toString());
    }
}
