// Backend stand-in: the in-memory data of the stand-in server, loaded from seed.json (path from the system property
// stubserver.seed, else stubs/server/seed.json under the directory in basedir (set by Maven Surefire) or the working
// directory), and the JSON forms the app reads.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Store {
    static final class Session {
        String token;
        String secret;
        int userId;
        String identifyingInfo;
        String deviceToken;
    }

    private static final Pattern RELATIVE_DATE = Pattern.compile("now(?:([+-]\\d+)([dhm]))?");
    private static final String MISSING_IMAGE = "/images/profile/missing-profile-image.svg";

    JsonObject data;
    final Map<String, byte[]> files = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    /** _melon_session cookie value -> access token, for pages loaded without the signature headers. */
    final Map<String, String> cookies = new HashMap<>();
    String minimumVersion;
    /** Set by stub/unavailable: the JSON API answers 503 until the next load, as a server that is down. */
    boolean unavailable;
    final Realtime realtime = new Realtime();
    private final SecureRandom random = new SecureRandom();

    Store() {
        load();
    }

    void load() {
        String path = System.getProperty("stubserver.seed", System.getProperty("basedir", ".") + "/stubs/server/seed.json");
        try {
            data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the seed " + Paths.get(path).toAbsolutePath(), e);
        }
        resolveDates(data, System.currentTimeMillis());
        files.clear();
        for (Map.Entry<String, JsonElement> f : data.remove("files").getAsJsonObject().entrySet()) {
            files.put(f.getKey(), Base64.getDecoder().decode(f.getValue().getAsString()));
        }
        sessions.clear();
        cookies.clear();
        minimumVersion = str(data, "minimum_app_version");
        unavailable = false;
        realtime.clear();
    }

    /** Replaces seed values "now", "now+2d", "now-3h", "now-30m" by dates. */
    private static void resolveDates(JsonElement e, long now) {
        if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) resolveDates(x, now);
        } else if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) {
                JsonElement v = x.getValue();
                Matcher m = v.isJsonPrimitive() && v.getAsJsonPrimitive().isString() ? RELATIVE_DATE.matcher(v.getAsString()) : null;
                if (m != null && m.matches()) {
                    long unit = m.group(2) == null ? 0 : m.group(2).equals("d") ? 86400000L : m.group(2).equals("h") ? 3600000L : 60000L;
                    long amount = m.group(1) == null ? 0 : Long.parseLong(m.group(1));
                    x.setValue(new JsonPrimitive(StubServer.formatDate(new Date(now + amount * unit))));
                } else {
                    resolveDates(v, now);
                }
            }
        }
    }

    // ---- access -------------------------------------------------------------------------------------------------

    JsonArray list(String name) {
        if (!data.has(name)) data.add(name, new JsonArray());
        return data.getAsJsonArray(name);
    }

    List<JsonObject> all(String name) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : list(name)) out.add(e.getAsJsonObject());
        return out;
    }

    List<JsonObject> where(String name, String key, int value) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : all(name)) {
            if (num(o, key) != null && num(o, key) == value) out.add(o);
        }
        return out;
    }

    JsonObject byId(String name, Integer id) {
        if (id == null) return null;
        List<JsonObject> found = where(name, "id", id);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Adds o to the list under a new id and the current time as created_at. */
    JsonObject insert(String name, JsonObject o) {
        int max = 0;
        for (JsonObject x : all(name)) max = Math.max(max, num(x, "id"));
        o.addProperty("id", max + 1);
        if (!o.has("created_at")) o.addProperty("created_at", StubServer.now());
        list(name).add(o);
        return o;
    }

    void remove(String name, JsonObject o) {
        list(name).remove(o);
    }

    JsonObject user(Integer id) {
        return byId("users", id);
    }

    JsonObject userByEmail(String email) {
        for (JsonObject u : all("users")) {
            if (email != null && email.trim().equalsIgnoreCase(str(u, "email"))) return u;
        }
        return null;
    }

    Session newSession(int userId) {
        Session s = new Session();
        s.token = randomString(24);
        s.secret = randomString(40);
        s.userId = userId;
        sessions.put(s.token, s);
        return s;
    }

    /** The open sessions as [{user_id, identifying_info, device_token}], for tests (stub/sessions). */
    JsonArray sessionsJson() {
        JsonArray a = new JsonArray();
        for (Session s : sessions.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("user_id", s.userId);
            o.addProperty("identifying_info", s.identifyingInfo);
            o.addProperty("device_token", s.deviceToken);
            a.add(o);
        }
        return a;
    }

    String randomString(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) b.append(chars.charAt(random.nextInt(chars.length())));
        return b.toString();
    }

    /** Stores base64 (MIME lines allowed) under files/<key>; false when it does not decode. */
    boolean putFile(String key, String base64) {
        try {
            byte[] b = Base64.getMimeDecoder().decode(base64);
            if (b.length == 0) return false;
            files.put(key, b);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    static boolean isStaff(JsonObject u) {
        String role = str(u, "role_name");
        return role != null && !role.equalsIgnoreCase("patient") && !role.equalsIgnoreCase("supporter");
    }

    static String displayName(JsonObject u) {
        String name = str(u, "name");
        return name != null ? name : str(u, "username");
    }

    static String abs(String url) {
        if (url == null || url.contains(":")) return url;
        return StubServer.BASE + (url.startsWith("/") ? url.substring(1) : url);
    }

    // ---- JSON forms sent to the app ------------------------------------------------------------------------------

    JsonObject userJson(JsonObject u) {
        JsonObject o = u.deepCopy();
        o.remove("password");
        o.remove("favorite_resource_ids");
        String avatar = str(o, "avatar");
        o.remove("avatar");
        if (avatar != null) {
            o.addProperty("profile_image_url", abs("files/" + avatar));
            o.addProperty("profile_image_option", "uploaded");
            JsonObject links = new JsonObject();
            links.addProperty("profile_image_url", abs("files/" + avatar));
            o.add("links", links);
        } else {
            o.addProperty("profile_image_url", MISSING_IMAGE);
        }
        JsonObject theme = byId("themes", num(u, "user_theme_image_id"));
        if (theme != null) o.add("profile_theme", themeJson(theme));
        return o;
    }

    /** The user under both keys the app reads: user_wrapper ("user") and current_user_wrapper ("current_user"). */
    JsonObject envelope(JsonObject u) {
        JsonObject o = new JsonObject();
        o.add("user", userJson(u));
        o.add("current_user", userJson(u));
        return o;
    }

    JsonArray usersJson(List<JsonObject> users) {
        JsonArray a = new JsonArray();
        for (JsonObject u : users) a.add(userJson(u));
        return a;
    }

    JsonObject themeJson(JsonObject t) {
        JsonObject o = new JsonObject();
        o.add("id", t.get("id"));
        o.add("created_at", t.get("created_at"));
        o.addProperty("image_url", abs("files/" + str(t, "file")));
        o.addProperty("isRepeat", Boolean.TRUE.equals(bool(t, "isRepeat")));
        return o;
    }

    JsonObject messageJson(JsonObject m) {
        JsonObject o = m.deepCopy();
        o.add("owner_id", m.get("author_id"));
        return o;
    }

    List<JsonObject> messagesOf(int conversationId) {
        return where("messages", "conversation_id", conversationId);
    }

    static List<Integer> participants(JsonObject c) {
        List<Integer> ids = new ArrayList<>();
        for (JsonElement e : c.getAsJsonArray("user_ids")) ids.add(e.getAsInt());
        return ids;
    }

    /** A conversation as one participant sees it: user_ids are the other participants. */
    JsonObject conversationJson(JsonObject c, int viewerId) {
        JsonObject o = c.deepCopy();
        JsonArray others = new JsonArray();
        for (int id : participants(c)) if (id != viewerId) others.add(id);
        o.add("user_ids", others);
        JsonArray ids = new JsonArray();
        for (JsonObject m : messagesOf(num(c, "id"))) ids.add(m.get("id"));
        o.add("latest_message_ids", ids);
        o.addProperty("pubnub_channel", "conversation_" + num(c, "id"));
        return o;
    }

    JsonObject meetingJson(JsonObject m) {
        JsonObject o = m.deepCopy();
        o.add("meeting_date", m.get("meeting_at"));
        o.add("nurse_id", m.get("requested_user_id"));
        if (m.has("session_id")) o.add("tokbox_session", m.get("session_id"));
        return o;
    }

    JsonObject medicalRecordJson(JsonObject r) {
        JsonObject o = r.deepCopy();
        o.remove("file");
        JsonObject links = new JsonObject();
        links.addProperty("document_url", abs("files/" + str(r, "file")));
        o.add("links", links);
        return o;
    }

    JsonObject reminderJson(JsonObject r) {
        JsonObject o = r.deepCopy();
        JsonObject frequency = null;
        for (JsonElement f : data.getAsJsonObject("settings").getAsJsonObject("reminders").getAsJsonArray("frequency_options")) {
            if (num(f.getAsJsonObject(), "id").equals(num(r, "frequency_id"))) frequency = f.getAsJsonObject();
        }
        if (frequency != null) {
            int period = num(frequency, "period");
            String when = period == 0 ? "Once on " + str(r, "date") : period == 1 ? "Every day" : period == 7 ? "Every week" : "Every " + period + " days";
            o.addProperty("frequency_description", when + " at " + str(r, "time"));
        }
        return o;
    }

    JsonObject notificationJson(JsonObject n) {
        JsonObject o = n.deepCopy();
        o.addProperty("url", abs(str(n, "url")));
        o.addProperty("icon_url", abs(str(n, "icon_url")));
        return o;
    }

    /** The programme; modules starting after the user's programme week are locked. */
    JsonObject programmeJson(JsonObject user) {
        JsonObject o = data.getAsJsonObject("programme").deepCopy();
        o.addProperty("partner_logo", abs(str(o, "partner_logo")));
        o.addProperty("partner_website_url", abs(str(o, "partner_website_url")));
        Integer week = num(user, "program_week");
        for (JsonElement e : o.getAsJsonArray("weekly_modules")) {
            JsonObject m = e.getAsJsonObject();
            m.addProperty("locked", week != null && num(m, "start_week") > week);
        }
        return o;
    }

    // ---- reading JSON values ------------------------------------------------------------------------------------

    /** The first of the keys that holds a value, as a string. */
    static String str(JsonObject o, String... keys) {
        for (String k : keys) {
            JsonElement e = o == null ? null : o.get(k);
            if (e != null && e.isJsonPrimitive()) return e.getAsString();
        }
        return null;
    }

    static Integer num(JsonObject o, String... keys) {
        String s = str(o, keys);
        try {
            return s == null ? null : (int) Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static Boolean bool(JsonObject o, String... keys) {
        String s = str(o, keys);
        return s == null ? null : Boolean.valueOf(s.toLowerCase(Locale.US).equals("true"));
    }

    static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
