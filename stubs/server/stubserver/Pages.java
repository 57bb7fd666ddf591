// Backend stand-in: the plain HTML pages of the stand-in server, for the app's WebViews. Pages that show a user's
// data need the signature headers on the first load; that load sets a _melon_session cookie that signs in later
// in-page navigation. terms, community_guide, privacy, about, partner, update, sign-up and forgot-password are public.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import stubserver.StubServer.Req;
import stubserver.StubServer.Res;

import static stubserver.Store.blank;
import static stubserver.Store.num;
import static stubserver.Store.obj;
import static stubserver.Store.str;

final class Pages {
    private static final String[] NOTIFICATION_CHOICES = {"push", "email", "none"};

    private Pages() {
    }

    static Res handle(Store st, Req r) {
        String p = r.path;
        JsonObject text = obj(st.data.getAsJsonObject("pages"), p);
        if (text != null) return Res.html(200, page(str(text, "title"), str(text, "body")));
        if (p.equals("users/sign_up")) return signUp(st, r);
        if (p.equals("users/password/new")) {
            return Res.html(200, page("Forgot your password?", "<form method=\"post\" action=\"/users/password\">"
                    + "<p><label>E-mail <input type=\"email\" name=\"email\"></label></p>"
                    + "<p><button type=\"submit\">Send me reset instructions</button></p></form>"));
        }
        if (p.equals("users/password") && r.method.equals("POST")) {
            String email = r.form().get("email");
            JsonObject request = new JsonObject();
            request.addProperty("email", email);
            st.insert("password_reset_requests", request);
            return Res.html(200, page("Check your e-mail", "<p>If an account exists for " + esc(email)
                    + ", we have sent instructions to reset its password.</p>"));
        }

        // The signature headers sign in (and set the cookie); else the cookie does.
        Store.Session session = StubServer.signedSession(st, r);
        String cookie = r.cookie("_melon_session");
        String setCookie = null;
        if (session != null && !session.token.equals(st.cookies.get(cookie))) {
            setCookie = st.randomString(32);
            st.cookies.put(setCookie, session.token);
        } else if (session == null && cookie != null && st.cookies.containsKey(cookie)) {
            session = st.sessions.get(st.cookies.get(cookie));
        }
        JsonObject me = session == null ? null : st.user(session.userId);
        if (me == null) return Res.html(401, page("Please sign in", "<p>Sign in to the app to see this page.</p>"));
        Res res = userPage(st, r, me);
        if (setCookie != null) res.headers.put("Set-Cookie", "_melon_session=" + setCookie + "; Path=/; HttpOnly");
        return res;
    }

    private static Res userPage(Store st, Req r, JsonObject me) {
        String p = r.path;
        String first = r.seg(0);
        int myId = num(me, "id");
        Integer id = r.segInt(1);
        StringBuilder b = new StringBuilder();
        switch (first) {
            case "home":
                b.append("<p>Hello, ").append(esc(Store.displayName(me))).append("!</p><ul>")
                        .append(link("/journal", "My journal")).append(link("/posts", "Community"))
                        .append(link("/surveys", "Surveys")).append(link("/resources", "Resources"))
                        .append(link("/redesigned_content_modules", "My programme")).append("</ul>");
                return ok("Home", b);
            case "posts":
                List<JsonObject> posts = st.all("posts");
                if (id != null) {
                    JsonObject post = st.byId("posts", id);
                    if (post == null) return notFound();
                    return ok(blank(str(post, "title")) ? "Post" : str(post, "title"), b.append(postHtml(st, post)));
                }
                for (int i = posts.size() - 1; i >= 0; i--) {
                    b.append(postHtml(st, posts.get(i))).append("<p><a href=\"/posts/").append(num(posts.get(i), "id"))
                            .append("\">Open</a></p><hr>");
                }
                // The app's pull-to-refresh dispatches refreshCommunityEvent on the window; the feed reloads.
                b.append("<script>var refreshCommunityEvent = new Event('refreshCommunity');"
                        + "window.addEventListener('refreshCommunity', function() { location.reload(); });</script>");
                return ok("Community", b);
            case "journal":
                List<JsonObject> entries = st.where("journal_entries", "user_id", myId);
                for (int i = entries.size() - 1; i >= 0; i--) {
                    b.append("<h2>").append(esc(str(entries.get(i), "title"))).append("</h2><p>")
                            .append(esc(str(entries.get(i), "body"))).append("</p>");
                }
                if (entries.isEmpty()) b.append("<p>No journal entries yet.</p>");
                return ok("Journal", b);
            case "help":
                if (!Boolean.TRUE.equals(Store.bool(me, "has_help_enabled"))) return ok("Help", b.append("<p>Help is not enabled for you.</p>"));
                JsonObject content = st.data.getAsJsonObject("programme").getAsJsonObject("help").getAsJsonObject("content");
                for (JsonElement section : content.getAsJsonArray("contacts_section")) b.append(contactsHtml(section.getAsJsonObject()));
                b.append(contactsHtml(content.getAsJsonObject("emergency_contacts_section")));
                JsonObject coach = st.user(num(me, "coach_id"));
                if (coach != null) b.append("<p><a href=\"mailto:").append(esc(str(coach, "email"))).append("\">E-mail ")
                        .append(esc(Store.displayName(coach))).append("</a></p>");
                return ok("Help", b);
            case "resources":
                if (id != null) {
                    JsonObject resource = st.byId("resources", id);
                    if (resource == null) return notFound();
                    b.append(str(resource, "body"));
                    if (str(resource, "pdf") != null) b.append("<p><a href=\"/files/").append(str(resource, "pdf")).append("\">Download the guide (PDF)</a></p>");
                    return ok(str(resource, "title"), b);
                }
                boolean favorites = r.seg(1).equals("favorites");
                JsonArray favoriteIds = me.getAsJsonArray("favorite_resource_ids");
                b.append("<ul>");
                for (JsonObject resource : st.all("resources")) {
                    if (!favorites || (favoriteIds != null && favoriteIds.contains(resource.get("id")))) {
                        b.append(link("/resources/" + num(resource, "id"), str(resource, "title")));
                    }
                }
                b.append("</ul>");
                if (!favorites) b.append("<p><a href=\"/resources/favorites\">My favourites</a></p>");
                return ok(favorites ? "Favourite resources" : "Resources", b);
            case "surveys":
                return surveys(st, r, myId, id);
            case "profile":
                b.append("<p>").append(esc(Store.displayName(me))).append(" (@").append(esc(str(me, "username"))).append(")</p>")
                        .append("<p>").append(esc(str(me, "i18n_role_name"))).append("</p>")
                        .append("<p>").append(esc(str(me, "bio"))).append("</p>")
                        .append("<p>Goal: ").append(esc(str(me, "goal"))).append("</p>")
                        .append("<p>Location: ").append(esc(str(me, "location"))).append("</p><ul>")
                        .append(link("/profile/edit", "Edit profile")).append(link("/notification_settings", "Notification settings")).append("</ul>");
                return ok(r.seg(1).equals("edit") ? "Edit profile" : "Profile", b);
            case "coached_patients":
                if (!Store.isStaff(me)) return Res.html(403, page("Not allowed", "<p>Only staff can see this page.</p>"));
                b.append("<ul>");
                for (JsonObject u : st.where("users", "coach_id", myId)) {
                    b.append(link("/users/" + num(u, "id"), Store.displayName(u) + " - week " + str(u, "program_week")
                            + (Boolean.TRUE.equals(Store.bool(u, "has_onboarded")) ? "" : " (not onboarded)")));
                }
                return ok("My patients", b.append("</ul>"));
            case "redesigned_content_modules":
                b.append("<p>").append(esc(str(st.data.getAsJsonObject("programme").getAsJsonObject("content"), "modules_intro"))).append("</p><ul>");
                for (JsonElement e : st.programmeJson(me).getAsJsonArray("weekly_modules")) {
                    JsonObject m = e.getAsJsonObject();
                    String title = str(m, "title") + ": " + str(m, "subtitle");
                    b.append(Boolean.TRUE.equals(Store.bool(m, "locked")) ? "<li>" + esc(title) + " (locked)</li>"
                            : link("/content_modules/" + str(m, "start_week"), title));
                }
                return ok("My programme", b.append("</ul>"));
            case "weekly_modules":
            case "content_modules":
                // weekly_modules/<id>/content (the app's module screen) or content_modules/<week> (links in pages)
                for (JsonElement e : st.programmeJson(me).getAsJsonArray("weekly_modules")) {
                    JsonObject m = e.getAsJsonObject();
                    boolean byId = first.equals("weekly_modules") && r.seg(1).equals(str(m, "id")) && r.seg(2).equals("content");
                    boolean byWeek = first.equals("content_modules") && id != null && r.seg(2).isEmpty()
                            && num(m, "start_week") <= id && id <= num(m, "end_week");
                    if (!byId && !byWeek) continue;
                    if (Boolean.TRUE.equals(Store.bool(m, "locked"))) {
                        return Res.html(403, page(str(m, "title"), "<p>This module unlocks in week " + str(m, "start_week") + ".</p>"));
                    }
                    return ok(str(m, "title"), b.append("<h2>").append(esc(str(m, "subtitle"))).append("</h2>").append(str(m, "body")));
                }
                return notFound();
            case "admin":
                if (!Store.isStaff(me)) return Res.html(403, page("Not allowed", "<p>Only staff can see this page.</p>"));
                b.append("<ul>");
                for (JsonObject u : st.all("users")) b.append(link("/users/" + num(u, "id"), Store.displayName(u) + " (" + str(u, "role_name") + ")"));
                return ok("Admin", b.append("</ul>"));
            case "onboarding":
                return onboarding(st, r, me);
            case "notification_settings":
                return notificationSettings(r, me);
            case "users":
                JsonObject user = st.user(id);
                if (user == null || !r.seg(2).isEmpty()) return notFound();
                boolean hidden = user != me && Boolean.TRUE.equals(Store.bool(user, "hide_real_name"));
                b.append("<p>").append(esc(str(user, "i18n_role_name"))).append("</p><p>").append(esc(str(user, "bio")))
                        .append("</p><p>").append(esc(str(user, "location"))).append("</p>");
                return ok(hidden ? "@" + str(user, "username") : Store.displayName(user), b);
            default:
                return notFound();
        }
    }

    private static Res surveys(Store st, Req r, int myId, Integer id) {
        StringBuilder b = new StringBuilder();
        if (id == null) {
            b.append("<ul>");
            for (JsonObject s : st.all("surveys")) {
                boolean answered = false;
                for (JsonObject x : st.where("survey_responses", "user_id", myId)) answered |= num(x, "survey_id").equals(num(s, "id"));
                b.append(link("/surveys/" + num(s, "id"), str(s, "title") + (answered ? " (answered)" : "")));
            }
            return ok("Surveys", b.append("</ul>"));
        }
        JsonObject survey = st.byId("surveys", id);
        if (survey == null) return notFound();
        JsonArray questions = survey.getAsJsonArray("questions");
        if (r.method.equals("POST")) {
            Map<String, String> form = r.form();
            JsonArray answers = new JsonArray();
            for (int i = 0; i < questions.size(); i++) answers.add(form.getOrDefault("answer_" + i, ""));
            JsonObject response = new JsonObject();
            response.addProperty("survey_id", id);
            response.addProperty("user_id", myId);
            response.add("answers", answers);
            st.insert("survey_responses", response);
            for (JsonObject nag : st.where("survey_nags", "user_id", myId)) {
                if (("surveys/" + id).equals(str(nag, "url"))) st.remove("survey_nags", nag);
            }
            return ok("Thank you", b.append("<p>Your answers were saved.</p><p><a href=\"/surveys\">Back to surveys</a></p>"));
        }
        b.append("<form method=\"post\" action=\"/surveys/").append(id).append("\">");
        for (int i = 0; i < questions.size(); i++) {
            b.append("<p><label>").append(esc(questions.get(i).getAsString())).append("<br><textarea name=\"answer_").append(i)
                    .append("\"></textarea></label></p>");
        }
        return ok(str(survey, "title"), b.append("<p><button type=\"submit\">Send</button></p></form>"));
    }

    /** Onboarding: a form with an optional photo and goal; finishing sets has_onboarded and goes to the journal. */
    private static Res onboarding(Store st, Req r, JsonObject me) {
        if (r.seg(1).equals("complete")) {
            Map<String, byte[]> parts = multipart(r);
            byte[] photo = parts.get("avatar");
            if (photo != null && photo.length > 0) {
                String key = "avatars/" + num(me, "id") + "-" + st.randomString(8) + ".png";
                st.files.put(key, photo);
                me.addProperty("avatar", key);
            }
            byte[] goal = parts.get("goal");
            if (goal != null && goal.length > 0) me.addProperty("goal", new String(goal, StandardCharsets.UTF_8));
            me.addProperty("has_onboarded", true);
            return Res.redirect("/journal");
        }
        return ok("Welcome", new StringBuilder("<p>Welcome to the programme, ").append(esc(Store.displayName(me)))
                .append("! Add a photo and a goal, then start.</p>")
                .append("<form method=\"post\" action=\"/onboarding/complete\" enctype=\"multipart/form-data\">")
                .append("<p><label>Profile photo <input type=\"file\" name=\"avatar\" accept=\"image/*\"></label></p>")
                .append("<p><label>My goal <input type=\"text\" name=\"goal\"></label></p>")
                .append("<p><button type=\"submit\">Start</button></p></form>")
                .append("<p><a href=\"/onboarding/complete\">Skip and start</a></p>"));
    }

    private static Res notificationSettings(Req r, JsonObject me) {
        JsonObject prefs = obj(me, "notification_preferences");
        if (prefs == null) {
            prefs = new JsonObject();
            me.add("notification_preferences", prefs);
        }
        StringBuilder b = new StringBuilder();
        if (r.method.equals("POST")) {
            for (Map.Entry<String, String> e : r.form().entrySet()) prefs.addProperty(e.getKey(), e.getValue());
            b.append("<p>Saved.</p>");
        }
        b.append("<form method=\"post\" action=\"/notification_settings\">");
        for (String key : new String[]{"messages", "meetings", "community"}) {
            b.append("<p><label>").append(key).append(" <select name=\"").append(key).append("\">");
            for (String choice : NOTIFICATION_CHOICES) {
                b.append("<option").append(choice.equals(str(prefs, key)) ? " selected" : "").append(">").append(choice).append("</option>");
            }
            b.append("</select></label></p>");
        }
        b.append("<p><button type=\"submit\">Save</button></p></form><p><a href=\"").append(StubServer.BASE).append("profile\">Done</a></p>");
        return ok("Notification settings", b);
    }

    /** Sign-up: creates a patient who still has to onboard and hands its token and secret to the app. */
    private static Res signUp(Store st, Req r) {
        Map<String, String> form = r.method.equals("POST") ? r.form() : new LinkedHashMap<String, String>();
        String error = null;
        if (r.method.equals("POST")) {
            String password = form.getOrDefault("password", "");
            if (blank(form.get("email")) || !form.get("email").contains("@")) error = "Email is invalid";
            else if (st.userByEmail(form.get("email")) != null) error = "Email has already been taken";
            else if (blank(form.get("username"))) error = "Username can't be blank";
            else if (password.length() < 8) error = "Password is too short (minimum is 8 characters)";
            else if (!password.equals(form.get("password_confirmation"))) error = "Password confirmation doesn't match password";
            if (error == null) {
                JsonObject user = st.data.getAsJsonObject("new_user").deepCopy();
                user.addProperty("email", form.get("email").trim());
                user.addProperty("username", form.get("username").trim());
                user.addProperty("name", blank(form.get("name")) ? form.get("username").trim() : form.get("name").trim());
                user.addProperty("password", password);
                user.addProperty("analytics_uuid", UUID.randomUUID().toString());
                st.insert("users", user);
                Store.Session s = st.newSession(num(user, "id"));
                return Res.redirect("melonapp://localhost/signed_up?token=" + s.token + "&secret=" + s.secret);
            }
        }
        StringBuilder b = new StringBuilder();
        if (error != null) b.append("<p class=\"error\">").append(esc(error)).append("</p>");
        b.append("<form method=\"post\" action=\"/users/sign_up\">");
        for (String[] f : new String[][]{{"name", "Name", "text"}, {"username", "Username", "text"}, {"email", "E-mail", "email"},
                {"password", "Password", "password"}, {"password_confirmation", "Password again", "password"}}) {
            b.append("<p><label>").append(f[1]).append(" <input type=\"").append(f[2]).append("\" name=\"").append(f[0]).append("\" value=\"")
                    .append(f[2].equals("password") ? "" : esc(form.get(f[0]))).append("\"></label></p>");
        }
        b.append("<p><button type=\"submit\">Sign up</button></p></form>");
        return Res.html(error == null ? 200 : 422, page("Sign up", b.toString()));
    }

    // ---- helpers ------------------------------------------------------------------------------------------------

    /** The parts of a multipart/form-data body (or an url-encoded one) by field name. */
    private static Map<String, byte[]> multipart(Req r) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        String type = String.valueOf(r.header("Content-Type"));
        int at = type.indexOf("boundary=");
        if (at < 0) {
            for (Map.Entry<String, String> e : r.form().entrySet()) parts.put(e.getKey(), e.getValue().getBytes(StandardCharsets.UTF_8));
            return parts;
        }
        String boundary = "--" + type.substring(at + 9).replace("\"", "").split(";")[0];
        // ISO-8859-1 maps each byte to one char, so the parts' bytes come back unchanged.
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (end < 0 || name < 0 || name > end) continue;
            String content = part.substring(end + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            parts.put(part.substring(name + 6, part.indexOf('"', name + 6)), content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static String postHtml(Store st, JsonObject post) {
        JsonObject author = st.user(num(post, "author_id"));
        return "<p><b>" + esc(author == null ? "Someone" : Store.displayName(author)) + "</b></p><p>" + esc(str(post, "body")) + "</p>";
    }

    private static String contactsHtml(JsonObject section) {
        StringBuilder b = new StringBuilder("<h2>").append(esc(str(section, "heading"))).append("</h2><p>")
                .append(esc(str(section, "helper_text"))).append("</p><ul>");
        for (JsonElement e : section.getAsJsonArray("contacts")) {
            JsonObject c = e.getAsJsonObject();
            b.append("<li>").append(esc(str(c, "name"))).append(", ").append(esc(str(c, "availability")))
                    .append(": <a href=\"tel:").append(esc(str(c, "number").replace(" ", ""))).append("\">")
                    .append(esc(str(c, "number"))).append("</a></li>");
        }
        return b.append("</ul>").toString();
    }

    private static String link(String href, String text) {
        return "<li><a href=\"" + esc(href) + "\">" + esc(text) + "</a></li>";
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + esc(title) + "</title></head>"
                + "<body><h1>" + esc(title) + "</h1>" + (body == null ? "" : body) + "</body></html>";
    }

    private static Res ok(String title, StringBuilder body) {
        return Res.html(200, page(title, body.toString()));
    }

    private static Res notFound() {
        return Res.html(404, page("Not found", "<p>There is nothing here.</p>"));
    }

    static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
