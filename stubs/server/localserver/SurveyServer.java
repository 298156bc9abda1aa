package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for the survey API that the app's Retrofit 1 interface
 * client/common/survey/rest/service/SurveyApiService calls: POST device_bind binds a device id
 * ("did"), GET survey serves the questions of survey "sid" to a bound device, POST survey keeps the
 * answers. Every answer body carries "status", the HTTP status it came with.
 */
final class SurveyServer {

    private final Set<String> bound = new HashSet<>();
    private final Map<Integer, JsonArray> surveys = new HashMap<>();
    private final Map<Integer, List<String>> answers = new HashMap<>();

    synchronized void reset() {
        bound.clear();
        surveys.clear();
        answers.clear();
    }

    synchronized void put(int sid, String questionsJson) {
        surveys.put(sid, JsonParser.parseString(questionsJson).getAsJsonArray());
    }

    synchronized List<String> answers(int sid) {
        return new ArrayList<>(answers.getOrDefault(sid, new ArrayList<>()));
    }

    synchronized LocalServer.Reply handle(LocalServer.Request r) {
        if (r.route.equals("device_bind") && r.method.equals("POST")) {
            JsonObject body = json(r);
            String did = body == null ? "" : str(body, "did");
            if (did.isEmpty()) {
                return status(400);
            }
            bound.add(did);
            return status(200);
        }
        if (r.route.equals("survey") && r.method.equals("GET")) {
            JsonArray questions = surveys.get(sid(r.param("sid")));
            if (!bound.contains(r.param("did"))) {
                return status(401);
            }
            if (questions == null) {
                return status(404);
            }
            JsonObject result = new JsonObject();
            result.addProperty("status", 200);
            result.add("questions", questions);
            return LocalServer.Reply.json(200, result.toString());
        }
        if (r.route.equals("survey") && r.method.equals("POST")) {
            JsonObject body = json(r);
            if (body == null || body.get("answers") == null) {
                return status(400);
            }
            if (!bound.contains(str(body, "did"))) {
                return status(401);
            }
            int sid = body.get("sid") == null ? -1 : body.get("sid").getAsInt();
            if (!surveys.containsKey(sid)) {
                return status(404);
            }
            answers.computeIfAbsent(sid, k -> new ArrayList<>()).add(body.toString());
            return status(200);
        }
        return LocalServer.Reply.status(405);
    }

    private static LocalServer.Reply status(int code) {
        JsonObject result = new JsonObject();
        result.addProperty("status", code);
        return LocalServer.Reply.json(code, result.toString());
    }

    private static int sid(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static JsonObject json(LocalServer.Request r) {
        try {
            JsonElement element = JsonParser.parseString(r.text());
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
