package localserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stands in for the shared-plan ("narwhal") server that the app's Retrofit interface
 * service/engine/common/rest/NarwhalApi calls (GroupHandler, UserHandler, DeviceHandler,
 * StatsHandler): groups, users and devices are kept in memory, usage reports are stored per device
 * and hour, and the stats are summed from them.
 *
 * A device is known by its server device id, device_id + sim_id (the first 32 and the last 40
 * characters of the app's id; a shorter id arrives twice and is taken once). An empty id is kept as
 * the key it is: this build of the app sends both halves empty, as its id format is hidden. The group's
 * admin_password is the SHA-256 hex of group_id + the owner device id's first 32 characters, lower
 * case; a caller is the owner when its admin_password is the one it created the group with, or when
 * that hash taken of its admin_password matches.
 */
final class PlanServer {

    private static final long PIN_LIFETIME_MILLIS = 7L * 24 * 3600 * 1000;

    private final Map<String, Group> groups = new HashMap<>();
    private final AtomicLong versions = new AtomicLong(System.currentTimeMillis());
    private final SecureRandom random = new SecureRandom();

    private static final class Group {
        String id;
        String pin;
        Date pinExpiry;
        String ownerPassword;
        String adminHash;
        String planConfig;
        boolean relativeQuotas;
        boolean deleted;
        String lastModified;
        String statsLastModified;
        final Map<String, User> users = new LinkedHashMap<>();
    }

    private static final class User {
        String id;
        String name;
        final Map<String, Device> devices = new LinkedHashMap<>();
    }

    private static final class Device {
        String name;
        long quota = -1;
        Date lastUpdate;
        /** hour key -> mobile, wifi, roaming bytes */
        final TreeMap<String, long[]> usage = new TreeMap<>();
    }

    synchronized void reset() {
        groups.clear();
    }

    synchronized LocalServer.Reply handle(LocalServer.Request r) {
        String key = r.route + " " + r.method;
        switch (key) {
            case "group GET":
                return fetchGroup(r);
            case "group POST":
                JsonObject body = json(r);
                if (body == null) {
                    return LocalServer.Reply.status(400);
                }
                return body.has("pin_operation") ? changePin(body) : createGroup(body);
            case "group PUT":
                return updateGroup(json(r));
            case "group DELETE":
                return deleteGroup(r);
            case "user POST":
                return createUser(json(r));
            case "device PUT":
                return registerDevice(json(r));
            case "device DELETE":
                return removeDevice(r);
            case "stats GET":
                return stats(r);
            case "detail PUT":
                return report(json(r));
            default:
                return LocalServer.Reply.status(405);
        }
    }

    // ---------------------------------------------------------------------------- group

    private LocalServer.Reply fetchGroup(LocalServer.Request r) {
        String groupId = r.param("group_id");
        String pin = r.param("group_pin");
        Group group;
        if (!groupId.isEmpty()) {
            group = groups.get(groupId);
        } else if (!pin.isEmpty()) {
            group = byPin(pin);
            if (group != null && !group.deleted && group.pinExpiry.before(new Date())) {
                return LocalServer.Reply.status(410);
            }
        } else {
            return LocalServer.Reply.status(400);
        }
        LocalServer.Reply missing = missing(group);
        if (missing != null) {
            return missing;
        }
        if (group.lastModified.equals(r.param("last_modified"))) {
            return LocalServer.Reply.status(304);
        }
        return groupReply(group, r.param("admin_password"));
    }

    private LocalServer.Reply createGroup(JsonObject body) {
        String key = deviceKey(str(body, "device_id"), str(body, "sim_id"));
        String password = str(body, "admin_password");
        String planConfig = str(body, "plan_config");
        if (password.isEmpty() || planConfig.isEmpty()) {
            return LocalServer.Reply.status(400);
        }
        Group group = new Group();
        group.id = newId();
        group.ownerPassword = password;
        group.adminHash = hash(group.id, key);
        group.planConfig = planConfig;
        group.relativeQuotas = bool(body, "use_relative_quotas");
        newPin(group);
        User owner = new User();
        owner.id = newId();
        owner.name = str(body, "user_display_name");
        Device device = new Device();
        device.name = str(body, "device_display_name");
        device.lastUpdate = new Date();
        owner.devices.put(key, device);
        group.users.put(owner.id, owner);
        groups.put(group.id, group);
        group.statsLastModified = nextVersion();
        touch(group);
        return groupReply(group, password);
    }

    private LocalServer.Reply changePin(JsonObject body) {
        Group group = groups.get(str(body, "group_id"));
        LocalServer.Reply refused = refuse(group, str(body, "admin_password"));
        if (refused != null) {
            return refused;
        }
        String operation = str(body, "pin_operation");
        if (operation.equals("reset")) {
            newPin(group);
        } else if (operation.equals("remove")) {
            group.pin = null;
            group.pinExpiry = null;
        } else {
            return LocalServer.Reply.status(400);
        }
        touch(group);
        return groupReply(group, str(body, "admin_password"));
    }

    private LocalServer.Reply updateGroup(JsonObject body) {
        if (body == null) {
            return LocalServer.Reply.status(400);
        }
        Group group = groups.get(str(body, "group_id"));
        LocalServer.Reply refused = refuse(group, str(body, "admin_password"));
        if (refused != null) {
            return refused;
        }
        if (!str(body, "plan_config").isEmpty()) {
            group.planConfig = str(body, "plan_config");
        }
        JsonElement quotas = body.get("device_quotas");
        if (quotas != null && quotas.isJsonObject()) {
            group.relativeQuotas = bool(body, "use_relative_quotas");
            for (Map.Entry<String, JsonElement> entry : quotas.getAsJsonObject().entrySet()) {
                Device device = findDevice(group, entry.getKey());
                if (device != null) {
                    device.quota = entry.getValue().getAsLong();
                }
            }
        }
        if (!str(body, "new_admin_password").isEmpty()) {
            group.ownerPassword = str(body, "new_admin_password");
        }
        touch(group);
        return groupReply(group, str(body, "admin_password"));
    }

    private LocalServer.Reply deleteGroup(LocalServer.Request r) {
        Group group = groups.get(r.param("group_id"));
        LocalServer.Reply refused = refuse(group, r.param("admin_password"));
        if (refused != null) {
            return refused;
        }
        group.deleted = true;
        group.pin = null;
        return LocalServer.Reply.status(200);
    }

    // ---------------------------------------------------------------------------- users, devices

    private LocalServer.Reply createUser(JsonObject body) {
        if (body == null || str(body, "group_id").isEmpty()) {
            return LocalServer.Reply.status(400);
        }
        Group group = groups.get(str(body, "group_id"));
        LocalServer.Reply missing = missing(group);
        if (missing != null) {
            return missing;
        }
        User user = new User();
        user.id = newId();
        user.name = str(body, "user_display_name");
        group.users.put(user.id, user);
        touch(group);
        return LocalServer.Reply.json(200, userJson(user).toString());
    }

    private LocalServer.Reply registerDevice(JsonObject body) {
        if (body == null) {
            return LocalServer.Reply.status(400);
        }
        Group group = groups.get(str(body, "group_id"));
        LocalServer.Reply missing = missing(group);
        if (missing != null) {
            return missing;
        }
        User user = group.users.get(str(body, "user_id"));
        String key = deviceKey(str(body, "device_id"), str(body, "sim_id"));
        if (user == null) {
            return LocalServer.Reply.status(404);
        }
        Device device = null;
        for (User other : group.users.values()) {
            Device moved = other.devices.remove(key);
            device = moved != null ? moved : device;
        }
        if (device == null) {
            device = new Device();
        }
        device.name = str(body, "device_display_name");
        device.lastUpdate = new Date();
        user.devices.put(key, device);
        touch(group);
        return LocalServer.Reply.status(200);
    }

    private LocalServer.Reply removeDevice(LocalServer.Request r) {
        Group group = groups.get(r.param("group_id"));
        LocalServer.Reply missing = missing(group);
        if (missing != null) {
            return missing;
        }
        String key = deviceKey(r.param("device_id"), r.param("sim_id"));
        if (findDevice(group, key) == null) {
            return LocalServer.Reply.status(404);
        }
        String password = r.param("admin_password");
        // the owner removes any device; a device may remove itself
        if (!isOwner(group, password) && !prefix(password).equals(prefix(key))) {
            return LocalServer.Reply.status(401);
        }
        for (User user : group.users.values()) {
            user.devices.remove(key);
        }
        touch(group);
        group.statsLastModified = nextVersion();
        return LocalServer.Reply.status(200);
    }

    // ---------------------------------------------------------------------------- stats

    private LocalServer.Reply stats(LocalServer.Request r) {
        Group group = groups.get(r.param("group_id"));
        LocalServer.Reply missing = missing(group);
        if (missing != null) {
            return missing;
        }
        String lower = hourKey(r.param("lower_boundary"));
        String upper = hourKey(r.param("upper_boundary"));
        long[] total = new long[3];
        JsonObject entries = new JsonObject();
        for (User user : group.users.values()) {
            for (Map.Entry<String, Device> entry : user.devices.entrySet()) {
                long[] sum = new long[3];
                for (Map.Entry<String, long[]> hour : entry.getValue().usage.entrySet()) {
                    String at = hourKey(hour.getKey());
                    if ((lower.isEmpty() || at.compareTo(lower) >= 0) && (upper.isEmpty() || at.compareTo(upper) <= 0)) {
                        for (int i = 0; i < 3; i++) {
                            sum[i] += hour.getValue()[i];
                        }
                    }
                }
                for (int i = 0; i < 3; i++) {
                    total[i] += sum[i];
                }
                entries.add(entry.getKey(), usageJson(sum, entry.getValue().lastUpdate));
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("total_mobile_usage", total[0]);
        result.addProperty("total_wifi_usage", total[1]);
        result.addProperty("total_roaming_usage", total[2]);
        result.add("entries", entries);
        result.addProperty("last_modified", group.statsLastModified);
        return LocalServer.Reply.json(200, result.toString());
    }

    private LocalServer.Reply report(JsonObject body) {
        if (body == null) {
            return LocalServer.Reply.status(400);
        }
        Group group = groups.get(str(body, "group_id"));
        LocalServer.Reply missing = missing(group);
        if (missing != null) {
            return missing;
        }
        Device device = findDevice(group, deviceKey(str(body, "device_id"), str(body, "sim_id")));
        if (device == null) {
            return LocalServer.Reply.status(404);
        }
        JsonElement entries = body.get("entries");
        if (entries == null || !entries.isJsonObject()) {
            return LocalServer.Reply.status(400);
        }
        for (Map.Entry<String, JsonElement> entry : entries.getAsJsonObject().entrySet()) {
            JsonObject usage = entry.getValue().getAsJsonObject();
            device.usage.put(entry.getKey(), new long[] {num(usage, "mobile_usage"), num(usage, "wifi_usage"),
                    num(usage, "roaming_usage")});
        }
        device.lastUpdate = new Date();
        group.statsLastModified = nextVersion();
        return LocalServer.Reply.status(200);
    }

    // ---------------------------------------------------------------------------- answers

    private LocalServer.Reply groupReply(Group group, String password) {
        JsonObject result = new JsonObject();
        result.addProperty("group_id", group.id);
        result.addProperty("group_pin", group.pin);
        result.addProperty("pin_expiration_timestamp", group.pinExpiry == null ? null : stamp(group.pinExpiry));
        result.addProperty("admin_password", group.adminHash);
        result.addProperty("is_password_valid", isOwner(group, password));
        result.addProperty("plan_config", group.planConfig);
        result.addProperty("use_relative_quotas", group.relativeQuotas);
        com.google.gson.JsonArray users = new com.google.gson.JsonArray();
        for (User user : group.users.values()) {
            users.add(userJson(user));
        }
        result.add("users", users);
        result.addProperty("last_modified", group.lastModified);
        return LocalServer.Reply.json(200, result.toString());
    }

    private static JsonObject userJson(User user) {
        JsonObject result = new JsonObject();
        result.addProperty("user_id", user.id);
        result.addProperty("user_display_name", user.name);
        JsonObject devices = new JsonObject();
        for (Map.Entry<String, Device> entry : user.devices.entrySet()) {
            JsonObject device = new JsonObject();
            device.addProperty("device_display_name", entry.getValue().name);
            device.addProperty("device_quota", entry.getValue().quota);
            device.addProperty("last_update", stamp(entry.getValue().lastUpdate));
            devices.add(entry.getKey(), device);
        }
        result.add("devices", devices);
        return result;
    }

    private static JsonObject usageJson(long[] usage, Date lastUpdate) {
        JsonObject result = new JsonObject();
        result.addProperty("mobile_usage", usage[0]);
        result.addProperty("wifi_usage", usage[1]);
        result.addProperty("roaming_usage", usage[2]);
        result.addProperty("last_update", stamp(lastUpdate));
        return result;
    }

    // ---------------------------------------------------------------------------- helpers

    /** 404 for an unknown group, 410 for a deleted one, else null. */
    private static LocalServer.Reply missing(Group group) {
        if (group == null) {
            return LocalServer.Reply.status(404);
        }
        return group.deleted ? LocalServer.Reply.status(410) : null;
    }

    /** missing(group), or 401 when the password is not the owner's, else null. */
    private static LocalServer.Reply refuse(Group group, String password) {
        LocalServer.Reply missing = missing(group);
        if (missing != null) {
            return missing;
        }
        return isOwner(group, password) ? null : LocalServer.Reply.status(401);
    }

    private static boolean isOwner(Group group, String password) {
        return password != null && !password.isEmpty()
                && (password.equals(group.ownerPassword) || hash(group.id, password).equals(group.adminHash));
    }

    private Group byPin(String pin) {
        for (Group group : groups.values()) {
            if (pin.equals(group.pin)) {
                return group;
            }
        }
        return null;
    }

    private static Device findDevice(Group group, String key) {
        for (User user : group.users.values()) {
            Device device = user.devices.get(key);
            if (device != null) {
                return device;
            }
        }
        return null;
    }

    private void newPin(Group group) {
        String pin;
        do {
            pin = String.format(Locale.US, "%06d", random.nextInt(1000000));
        } while (byPin(pin) != null);
        group.pin = pin;
        group.pinExpiry = new Date(System.currentTimeMillis() + PIN_LIFETIME_MILLIS);
    }

    private void touch(Group group) {
        group.lastModified = nextVersion();
    }

    private String nextVersion() {
        return Long.toString(versions.incrementAndGet());
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** The app's server device id from its two halves. */
    private static String deviceKey(String deviceId, String simId) {
        return deviceId.equals(simId) ? deviceId : deviceId + simId;
    }

    private static String prefix(String value) {
        String lower = value.toLowerCase(Locale.US);
        return lower.length() > 32 ? lower.substring(0, 32) : lower;
    }

    static String hash(String groupId, String deviceKey) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((groupId + prefix(deviceKey)).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An hour key of digits, padded to yyyyMMddHHmmss so that keys of either length compare. */
    private static String hourKey(String key) {
        return key.matches("\\d{10,14}") ? (key + "0000").substring(0, 14) : key;
    }

    private static String stamp(Date date) {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(date);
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

    private static boolean bool(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    private static long num(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }
}
