// Backend stand-in: the JSON API of the stand-in server, everything under api/ (the *_endpoint strings of
// src/main/res/values/api.xml). Requests are checked for the minimum app version (422 + url) and, but for settings
// and sign-in/out, for a valid signature (401 {}); errors are {"errors": {"field": ["message"]}}.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import stubserver.StubServer.Req;
import stubserver.StubServer.Res;

import static stubserver.Store.blank;
import static stubserver.Store.bool;
import static stubserver.Store.num;
import static stubserver.Store.obj;
import static stubserver.Store.str;
import static stubserver.StubServer.errors;
import static stubserver.StubServer.message;

final class Rest {
    private static final String[] EDITABLE = {"username", "email", "first_name", "last_name", "label", "bio", "goal",
            "location", "country", "region", "district", "ethnicity", "phone_number", "area_code", "zip_code", "dob",
            "hide_real_name", "time_zone", "time_zone_offset", "us_measurement_system", "leaving_options",
            "other_leaving_reasons"};

    private Rest() {
    }

    static Res handle(Store st, Req r) {
        if (StubServer.versionTooLow(st, r)) {
            JsonObject o = new JsonObject();
            o.addProperty("url", StubServer.BASE + "update");
            return Res.json(422, o);
        }
        String what = r.seg(1);
        String m = r.method;
        if (what.equals("settings") && m.equals("GET")) return ok(wrap("settings", st.data.get("settings")));
        if (what.equals("session") && m.equals("POST")) return signIn(st, r);
        Store.Session session = StubServer.signedSession(st, r);
        if (what.equals("session") && m.equals("DELETE")) {
            if (session != null) st.sessions.remove(session.token);
            return ok(message("Signed out"));
        }
        JsonObject me = session == null ? null : st.user(session.userId);
        if (me == null) return Res.json(401, new JsonObject());
        int myId = num(me, "id");
        Integer id = r.segInt(2);

        switch (what) {
            case "current_user":
                if (m.equals("GET")) return ok(st.envelope(me));
                if (m.equals("DELETE")) return deleteMe(st, me);
                break;
            case "features":
                return ok(wrap("features", st.data.get("features")));
            case "survey_nag":
                return surveyNag(st, r, myId);
            case "notifications":
                if (r.seg(2).equals("mark_as_read") && m.equals("POST")) {
                    for (JsonObject n : st.where("notifications", "user_id", myId)) {
                        if (str(n, "viewed_at") == null) n.addProperty("viewed_at", StubServer.now());
                    }
                    return ok(message("Marked as read"));
                }
                JsonArray list = new JsonArray();
                for (JsonObject n : newestFirst(st.where("notifications", "user_id", myId), "created_at")) list.add(st.notificationJson(n));
                return ok(wrap("notifications", list));
            case "terms":
                if (r.seg(2).equals("accept") && m.equals("POST")) {
                    me.addProperty("accepted_current_terms", true);
                    me.addProperty("accepted_any_terms", true);
                    return ok(st.envelope(me));
                }
                break;
            case "users":
                return users(st, r, me, id);
            case "weekly_modules":
                return ok(st.programmeJson(me));
            case "community_managers":
                List<JsonObject> managers = new ArrayList<>();
                for (JsonObject u : st.all("users")) {
                    if (String.valueOf(str(u, "role_name")).replace('_', ' ').equalsIgnoreCase("community manager")) managers.add(u);
                }
                return ok(wrap("users", st.usersJson(managers)));
            case "push_notifications":
                JsonObject push = r.json();
                push.addProperty("user_id", myId);
                st.insert("push_interactions", push);
                return ok(message("Recorded"));
            case "device_session":
                if (r.seg(2).equals("firebase_device_token") && (m.equals("PATCH") || m.equals("POST"))) {
                    session.deviceToken = str(r.json(), "token");
                    return ok(message("Device token saved"));
                }
                break;
            case "conversations":
                return conversations(st, r, me);
            case "conversation_users":
                List<JsonObject> contacts = contacts(st, me, r.query.get("term"));
                return ok(wrap(r.query.containsKey("term") ? "users" : "meeting_users", st.usersJson(contacts)));
            case "messages":
                return messages(st, r, me, id);
            case "meetings":
                return meetings(st, r, me, id);
            case "meeting_users":
                List<JsonObject> staff = new ArrayList<>();
                for (JsonObject u : st.all("users")) {
                    String role = String.valueOf(str(u, "role_name"));
                    if (num(u, "id") != myId && (role.equals("coach") || role.equals("nurse"))) staff.add(u);
                }
                return ok(wrap("meeting_users", st.usersJson(staff)));
            case "medical_records":
                return medicalRecord(st, r, me, id);
            case "reminders":
                return reminders(st, r, me, id);
            case "posts":
                if (m.equals("POST")) {
                    JsonObject in = obj(r.json(), "post");
                    if (blank(str(in, "body"))) return invalid("body", "can't be blank");
                    JsonObject post = new JsonObject();
                    post.addProperty("author_id", myId);
                    post.addProperty("title", str(in, "title"));
                    post.addProperty("body", str(in, "body"));
                    return ok(wrap("post", st.insert("posts", post)));
                }
                break;
            default:
                break;
        }
        return notFound();
    }

    // ---- sessions and users -------------------------------------------------------------------------------------

    private static Res signIn(Store st, Req r) {
        JsonObject in = r.json();
        JsonObject user = st.userByEmail(str(in, "email"));
        if (user == null || !String.valueOf(str(in, "password")).equals(str(user, "password"))) {
            return Res.json(401, errors("email or password", "is invalid"));
        }
        Store.Session s = st.newSession(num(user, "id"));
        s.identifyingInfo = str(in, "identifying_info");
        JsonObject o = new JsonObject();
        o.addProperty("token", s.token);
        o.addProperty("secret", s.secret);
        return ok(o);
    }

    private static Res deleteMe(Store st, JsonObject me) {
        st.remove("users", me);
        st.list("deleted_users").add(me);
        st.sessions.values().removeIf(s -> s.userId == num(me, "id"));
        return ok(message("Your account has been deleted"));
    }

    private static Res users(Store st, Req r, JsonObject me, Integer id) {
        int myId = num(me, "id");
        String sub = r.seg(3);
        if (sub.equals("themes")) return themes(st, r, me, id);
        if (sub.equals("medical_records")) return medicalRecords(st, r, me, id);
        if (id == null || st.user(id) == null) return notFound();
        if (id != myId) return Res.json(403, errors("user", "can only be changed by its owner"));
        if (sub.equals("password") && r.method.equals("PUT")) {
            JsonObject in = obj(r.json(), "user");
            if (!String.valueOf(str(in, "current_password")).equals(str(me, "password"))) return invalid("current password", "is incorrect");
            String password = str(in, "password");
            if (password == null || password.length() < 8) return invalid("password", "is too short (minimum is 8 characters)");
            if (!password.equals(str(in, "password_confirmation"))) return invalid("password confirmation", "doesn't match password");
            me.addProperty("password", password);
            return ok(message("Password changed"));
        }
        if (!sub.isEmpty() || !r.method.equals("PUT")) return notFound();
        JsonObject in = obj(r.json(), "user");
        if (in == null) return invalid("user", "can't be blank");
        for (JsonObject other : st.all("users")) {
            if (other == me) continue;
            if (in.has("username") && String.valueOf(str(in, "username")).equalsIgnoreCase(str(other, "username"))) {
                return invalid("username", "has already been taken");
            }
            if (in.has("email") && String.valueOf(str(in, "email")).equalsIgnoreCase(str(other, "email"))) {
                return invalid("email", "has already been taken");
            }
        }
        if (in.has("email") && blank(str(in, "email"))) return invalid("email", "can't be blank");
        for (String key : EDITABLE) {
            if (in.has(key)) me.add(key, in.get(key));
        }
        String image = str(in, "profile_image_data");
        if (!blank(image)) {
            String key = "avatars/" + myId + "-" + st.randomString(8) + ".png";
            if (!st.putFile(key, image)) return invalid("profile image", "is not a valid image");
            me.addProperty("avatar", key);
        }
        Integer themeId = obj(in, "profile_theme") != null ? num(obj(in, "profile_theme"), "id") : num(in, "user_theme_image_id");
        if (themeId != null && st.byId("themes", themeId) != null) me.addProperty("user_theme_image_id", themeId);
        return ok(st.envelope(me));
    }

    private static Res themes(Store st, Req r, JsonObject me, Integer userId) {
        if (userId == null || st.user(userId) == null) return notFound();
        if (r.method.equals("POST")) {
            if (userId != (int) num(me, "id")) return Res.json(403, errors("theme", "can only be added by its owner"));
            JsonObject in = obj(r.json(), "user_theme_image");
            String image = str(in, "image_data", "imageData");
            JsonObject theme = new JsonObject();
            theme.addProperty("user_id", userId);
            theme.addProperty("isRepeat", false);
            String key = "themes/user-" + userId + "-" + st.randomString(8) + ".png";
            if (blank(image) || !st.putFile(key, image)) return invalid("image data", "is not a valid image");
            theme.addProperty("file", key);
            return ok(wrap("user_theme_image", st.themeJson(st.insert("themes", theme))));
        }
        JsonArray list = new JsonArray();
        for (JsonObject t : st.all("themes")) {
            Integer owner = num(t, "user_id");
            if (owner == null || owner.equals(userId)) list.add(st.themeJson(t));
        }
        return ok(wrap("themes", list));
    }

    private static Res surveyNag(Store st, Req r, int myId) {
        List<JsonObject> nags = st.where("survey_nags", "user_id", myId);
        if (r.method.equals("DELETE")) {
            for (JsonObject n : nags) st.remove("survey_nags", n);
            return ok(message("Dismissed"));
        }
        if (nags.isEmpty()) return ok(new JsonObject());
        JsonObject nag = nags.get(0).deepCopy();
        nag.remove("user_id");
        return ok(wrap("survey_nag", nag));
    }

    // ---- conversations and messages ----------------------------------------------------------------------------

    /** Who a user may write to: staff may write to everyone, patients to staff; filtered by a search term. */
    private static List<JsonObject> contacts(Store st, JsonObject me, String term) {
        List<JsonObject> out = new ArrayList<>();
        String t = term == null ? "" : term.trim().toLowerCase(Locale.US);
        for (JsonObject u : st.all("users")) {
            if (u == me || (!Store.isStaff(me) && !Store.isStaff(u))) continue;
            String text = (str(u, "name") + " " + str(u, "username") + " " + str(u, "label") + " " + str(u, "email")).toLowerCase(Locale.US);
            if (text.contains(t)) out.add(u);
        }
        return out;
    }

    private static Res conversations(Store st, Req r, JsonObject me) {
        int myId = num(me, "id");
        if (r.method.equals("POST") && r.seg(2).isEmpty()) return newConversation(st, r, me);
        if (!r.method.equals("GET")) return notFound();
        if (r.seg(2).isEmpty()) {
            JsonArray conversations = new JsonArray();
            Set<Integer> userIds = new LinkedHashSet<>();
            JsonArray messages = new JsonArray();
            for (JsonObject c : st.all("conversations")) {
                if (!Store.participants(c).contains(myId)) continue;
                conversations.add(st.conversationJson(c, myId));
                userIds.addAll(Store.participants(c));
                for (JsonObject msg : st.messagesOf(num(c, "id"))) messages.add(st.messageJson(msg));
            }
            userIds.remove(myId);
            JsonObject o = wrap("conversations", conversations);
            o.add("users", st.usersJson(users(st, userIds)));
            o.add("latest_messages", messages);
            return ok(o);
        }
        JsonObject c = null;
        if (r.seg(2).equals("with")) {
            Integer partner = r.segInt(3);
            for (JsonObject x : st.all("conversations")) {
                List<Integer> ids = Store.participants(x);
                if (ids.size() == 2 && ids.contains(myId) && ids.contains(partner)) c = x;
            }
        } else {
            c = st.byId("conversations", r.segInt(2));
        }
        if (c == null) return notFound();
        if (!Store.participants(c).contains(myId)) return Res.json(403, errors("conversation", "is not yours"));
        Set<Integer> others = new LinkedHashSet<>(Store.participants(c));
        others.remove(myId);
        Set<Integer> owners = new LinkedHashSet<>();
        JsonArray messages = new JsonArray();
        for (JsonObject msg : st.messagesOf(num(c, "id"))) {
            owners.add(num(msg, "author_id"));
            messages.add(st.messageJson(msg));
        }
        JsonObject o = wrap("conversation", st.conversationJson(c, myId));
        o.add("owners", st.usersJson(users(st, owners)));
        o.add("users", st.usersJson(users(st, others)));
        o.add("latest_messages", messages);
        return ok(o);
    }

    private static Res newConversation(Store st, Req r, JsonObject me) {
        int myId = num(me, "id");
        JsonObject in = obj(r.json(), "conversation");
        String body = str(in, "body");
        if (blank(body)) return invalid("body", "can't be blank");
        JsonObject c = st.byId("conversations", num(in, "conversationId", "conversation_id"));
        if (c == null || !Store.participants(c).contains(myId)) {
            JsonArray ids = new JsonArray();
            ids.add(myId);
            JsonElement requested = in.get("user_ids");
            if (requested != null && requested.isJsonArray()) {
                for (JsonElement e : requested.getAsJsonArray()) {
                    JsonObject u = st.user(e.getAsInt());
                    if (u == null) return invalid("user ids", "are not all valid");
                    if (u != me && !ids.contains(e)) ids.add(e.getAsInt());
                }
            }
            if (ids.size() < 2) return invalid("user ids", "can't be blank");
            c = new JsonObject();
            c.addProperty("heading", "");
            c.add("user_ids", ids);
            st.insert("conversations", c);
        }
        addMessage(st, c, myId, body);
        return ok(wrap("conversation", st.conversationJson(c, myId)));
    }

    private static Res messages(Store st, Req r, JsonObject me, Integer id) {
        int myId = num(me, "id");
        if (r.method.equals("POST") && id == null) {
            JsonObject in = r.json();
            JsonObject c = st.byId("conversations", num(in, "conversation_id", "conversationId"));
            if (c == null) return invalid("conversation", "can't be blank");
            if (!Store.participants(c).contains(myId)) return Res.json(403, errors("conversation", "is not yours"));
            if (blank(str(in, "body"))) return invalid("body", "can't be blank");
            return ok(wrap("message", st.messageJson(addMessage(st, c, myId, str(in, "body")))));
        }
        JsonObject msg = st.byId("messages", id);
        if (msg == null || !r.method.equals("GET")) return notFound();
        JsonObject c = st.byId("conversations", num(msg, "conversation_id"));
        if (c == null || !Store.participants(c).contains(myId)) return Res.json(403, errors("message", "is not yours"));
        return ok(wrap("message", st.messageJson(msg)));
    }

    /** Stores a message and publishes {conversation_id, message_id} on the conversation's realtime channel. */
    private static JsonObject addMessage(Store st, JsonObject c, int authorId, String body) {
        int cid = num(c, "id");
        JsonObject msg = new JsonObject();
        msg.addProperty("conversation_id", cid);
        msg.addProperty("author_id", authorId);
        for (int uid : Store.participants(c)) {
            if (uid != authorId) {
                msg.addProperty("recipient_id", uid);
                break;
            }
        }
        msg.addProperty("body", body);
        st.insert("messages", msg);
        JsonObject push = new JsonObject();
        push.addProperty("conversation_id", cid);
        push.addProperty("message_id", num(msg, "id"));
        push.addProperty("conversationId", cid);
        push.addProperty("messageId", num(msg, "id"));
        st.realtime.publish("conversation_" + cid, push);
        return msg;
    }

    // ---- meetings -----------------------------------------------------------------------------------------------

    private static Res meetings(Store st, Req r, JsonObject me, Integer id) {
        int myId = num(me, "id");
        if (id == null && r.seg(2).isEmpty()) {
            if (r.method.equals("POST")) return newMeeting(st, r, me);
            List<JsonObject> mine = new ArrayList<>();
            for (JsonObject x : st.all("meetings")) if (inMeeting(x, myId)) mine.add(x);
            mine.sort((a, b) -> String.valueOf(str(a, "meeting_at")).compareTo(String.valueOf(str(b, "meeting_at"))));
            return ok(meetingAnswer(st, "meetings", mine));
        }
        JsonObject meeting = st.byId("meetings", id);
        if (meeting == null) return notFound();
        if (!inMeeting(meeting, myId)) return Res.json(403, errors("meeting", "is not yours"));
        List<JsonObject> one = new ArrayList<>();
        one.add(meeting);
        if (r.seg(3).equals("join") && r.method.equals("GET")) {
            if (!Boolean.TRUE.equals(bool(meeting, "is_confirmed"))) return invalid("meeting", "is not confirmed yet");
            if (!meeting.has("session_id")) meeting.addProperty("session_id", "session-" + st.randomString(24));
            JsonObject o = meetingAnswer(st, "meeting", one);
            o.getAsJsonObject("meeting").addProperty("tokbox_token", "token-" + myId + "-" + st.randomString(32));
            return ok(o);
        }
        if (!r.seg(3).isEmpty()) return notFound();
        switch (r.method) {
            case "GET":
                return ok(meetingAnswer(st, "meeting", one));
            case "PUT":
                JsonObject in = obj(r.json(), "meeting");
                if (in == null) in = r.json();
                if (Boolean.TRUE.equals(bool(in, "is_confirmed")) && num(meeting, "requested_user_id") != myId) {
                    return Res.json(403, errors("meeting", "can only be confirmed by the person asked"));
                }
                if (in.has("is_confirmed")) meeting.addProperty("is_confirmed", bool(in, "is_confirmed"));
                if (in.has("notes")) meeting.add("notes", in.get("notes"));
                if (in.has("meeting_at")) {
                    Date at = StubServer.parseDate(str(in, "meeting_at"));
                    if (at == null) return invalid("meeting at", "is not a valid date");
                    meeting.addProperty("meeting_at", StubServer.formatDate(at));
                }
                return ok(meetingAnswer(st, "meeting", one));
            case "DELETE":
                st.remove("meetings", meeting);
                return ok(message("Meeting cancelled"));
            default:
                return notFound();
        }
    }

    private static Res newMeeting(Store st, Req r, JsonObject me) {
        JsonObject in = obj(r.json(), "meeting");
        if (in == null) in = r.json();
        JsonObject staff = st.user(num(in, "requested_user_id", "nurse_id"));
        if (staff == null || staff == me || !Store.isStaff(staff)) return invalid("requested user", "is not valid");
        Date at = StubServer.parseDate(str(in, "meeting_at", "meeting_date"));
        if (at == null) return invalid("meeting at", "is not a valid date");
        JsonObject meeting = new JsonObject();
        meeting.addProperty("requesting_user_id", num(me, "id"));
        meeting.addProperty("requested_user_id", num(staff, "id"));
        meeting.addProperty("notes", str(in, "notes"));
        meeting.addProperty("is_confirmed", false);
        meeting.addProperty("meeting_at", StubServer.formatDate(at));
        return ok(wrap("meeting", st.meetingJson(st.insert("meetings", meeting))));
    }

    private static boolean inMeeting(JsonObject meeting, int userId) {
        return num(meeting, "requesting_user_id") == userId || num(meeting, "requested_user_id") == userId;
    }

    /** {key: meeting(s), requested_users: [...], requesting_users: [...]}. */
    private static JsonObject meetingAnswer(Store st, String key, List<JsonObject> meetings) {
        JsonArray list = new JsonArray();
        Set<Integer> requested = new LinkedHashSet<>();
        Set<Integer> requesting = new LinkedHashSet<>();
        for (JsonObject x : meetings) {
            list.add(st.meetingJson(x));
            requested.add(num(x, "requested_user_id"));
            requesting.add(num(x, "requesting_user_id"));
        }
        JsonObject o = key.equals("meeting") ? wrap(key, list.get(0)) : wrap(key, list);
        o.add("requested_users", st.usersJson(users(st, requested)));
        o.add("requesting_users", st.usersJson(users(st, requesting)));
        return o;
    }

    // ---- medical records ----------------------------------------------------------------------------------------

    private static Res medicalRecords(Store st, Req r, JsonObject me, Integer userId) {
        JsonObject owner = st.user(userId);
        if (owner == null) return notFound();
        boolean mine = owner == me;
        if (!mine && !(r.method.equals("GET") && num(me, "id").equals(num(owner, "coach_id")))) {
            return Res.json(403, errors("medical records", "are not yours"));
        }
        if (r.method.equals("POST")) {
            JsonObject in = obj(r.json(), "medical_record");
            String filename = str(in, "filename");
            if (blank(filename)) return invalid("filename", "can't be blank");
            JsonObject record = new JsonObject();
            record.addProperty("user_id", userId);
            record.addProperty("filename", filename);
            record.addProperty("notes", str(in, "notes"));
            st.insert("medical_records", record);
            String key = "medical_records/" + num(record, "id") + "/" + filename.replaceAll("[^A-Za-z0-9._-]", "_");
            if (blank(str(in, "document_data")) || !st.putFile(key, str(in, "document_data"))) {
                st.remove("medical_records", record);
                return invalid("document data", "is not a valid document");
            }
            record.addProperty("file", key);
            record.addProperty("updated_at", str(record, "created_at"));
            return ok(wrap("medical_record", st.medicalRecordJson(record)));
        }
        JsonArray list = new JsonArray();
        for (JsonObject x : newestFirst(st.where("medical_records", "user_id", userId), "updated_at")) list.add(st.medicalRecordJson(x));
        return ok(wrap("medical_records", list));
    }

    private static Res medicalRecord(Store st, Req r, JsonObject me, Integer id) {
        JsonObject record = st.byId("medical_records", id);
        if (record == null) return notFound();
        if (!num(record, "user_id").equals(num(me, "id"))) return Res.json(403, errors("medical record", "is not yours"));
        if (r.method.equals("DELETE")) {
            st.files.remove(str(record, "file"));
            st.remove("medical_records", record);
            return ok(message("Document deleted"));
        }
        if (!r.method.equals("PUT")) return notFound();
        JsonObject in = r.json();
        if (in.has("name")) record.add("name", in.get("name"));
        if (in.has("notes")) record.add("notes", in.get("notes"));
        record.addProperty("updated_at", StubServer.now());
        return ok(wrap("medical_record", st.medicalRecordJson(record)));
    }

    // ---- reminders ----------------------------------------------------------------------------------------------

    private static Res reminders(Store st, Req r, JsonObject me, Integer id) {
        int myId = num(me, "id");
        if (id == null && r.method.equals("GET")) {
            JsonArray list = new JsonArray();
            for (JsonObject x : st.where("reminders", "user_id", myId)) list.add(st.reminderJson(x));
            return ok(wrap("reminders", list));
        }
        JsonObject reminder = id == null ? new JsonObject() : st.byId("reminders", id);
        if (reminder == null) return notFound();
        if (id != null && num(reminder, "user_id") != myId) return Res.json(403, errors("reminder", "is not yours"));
        if (r.method.equals("DELETE") && id != null) {
            st.remove("reminders", reminder);
            return ok(message("Reminder deleted"));
        }
        if (!(r.method.equals("POST") && id == null) && !(r.method.equals("PUT") && id != null)) return notFound();
        JsonObject in = r.json();
        String title = str(in, "title");
        Integer frequencyId = num(in, "frequency_id", "frequencyId");
        JsonObject frequency = null;
        for (JsonElement f : st.data.getAsJsonObject("settings").getAsJsonObject("reminders").getAsJsonArray("frequency_options")) {
            if (num(f.getAsJsonObject(), "id").equals(frequencyId)) frequency = f.getAsJsonObject();
        }
        if (blank(title)) return invalid("title", "can't be blank");
        if (frequency == null) return invalid("frequency", "can't be blank");
        if (blank(str(in, "time"))) return invalid("time", "can't be blank");
        if (num(frequency, "period") == 0 && blank(str(in, "date"))) return invalid("date", "can't be blank");
        reminder.addProperty("user_id", myId);
        reminder.addProperty("title", title);
        reminder.addProperty("notes", str(in, "notes"));
        Boolean enabled = bool(in, "enabled", "isEnabled", "is_enabled");
        reminder.addProperty("enabled", enabled == null || enabled);
        reminder.addProperty("time", str(in, "time"));
        reminder.addProperty("date", str(in, "date"));
        reminder.addProperty("reminder_type_id", num(in, "reminder_type_id", "reminderTypeId"));
        reminder.addProperty("frequency_id", frequencyId);
        if (id == null) st.insert("reminders", reminder);
        return ok(wrap("reminder", st.reminderJson(reminder)));
    }

    // ---- helpers ------------------------------------------------------------------------------------------------

    private static List<JsonObject> users(Store st, Set<Integer> ids) {
        List<JsonObject> out = new ArrayList<>();
        for (Integer id : ids) {
            JsonObject u = st.user(id);
            if (u != null) out.add(u);
        }
        return out;
    }

    /** Sorted by a date key, newest first (the dates share one format and zone, so they sort as text). */
    private static List<JsonObject> newestFirst(List<JsonObject> list, String key) {
        list.sort((a, b) -> String.valueOf(str(b, key)).compareTo(String.valueOf(str(a, key))));
        return list;
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static Res ok(JsonObject body) {
        return Res.json(200, body);
    }

    private static Res invalid(String field, String message) {
        return Res.json(422, errors(field, message));
    }

    private static Res notFound() {
        return Res.json(404, errors("record", "not found"));
    }
}
