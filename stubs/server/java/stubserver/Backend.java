// Stand-in for the app's backend REST API (users, cards, settings, events, vouchers, purchases),
// kept in memory, for local runs and tests. StubServer does the HTTP side and wraps the results.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

class Backend {

    /** An error answer: HTTP status plus the message sent as {"ok":false,"error":message}. */
    static class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** User fields sent to the app and accepted by the account update call. */
    private static final String[] USER_FIELDS = {"_id", "email", "firstName", "lastName", "phone",
            "address1", "address2", "city", "state", "zip", "country"};

    private final StubServer server;
    private final String base;
    private final JsonObject settings;
    private final JsonObject codes;
    private final List<JsonObject> users = new ArrayList<JsonObject>();
    private final Map<String, String> tokens = new HashMap<String, String>(); // token -> user id
    private final Map<String, JsonObject> events = new LinkedHashMap<String, JsonObject>();
    private final Map<String, JsonArray> galleries = new HashMap<String, JsonArray>();
    private final Map<String, JsonArray> socials = new HashMap<String, JsonArray>();
    private int nextId = 1;

    Backend(StubServer server, String dataText) {
        this.server = server;
        this.base = server.getBaseUrl();
        JsonObject data = new Gson().fromJson(dataText.replace("{base}", base), JsonObject.class);
        settings = data.getAsJsonObject("settings");
        codes = data.getAsJsonObject("codes");
        for (JsonElement el : data.getAsJsonArray("users")) {
            JsonObject u = el.getAsJsonObject();
            JsonElement token = u.remove("token");
            if (token != null) {
                tokens.put(token.getAsString(), u.get("_id").getAsString());
            }
            users.add(u);
        }
        long now = System.currentTimeMillis();
        for (JsonElement el : data.getAsJsonArray("events")) {
            JsonObject ev = el.getAsJsonObject();
            String id = ev.get("_id").getAsString();
            long start = now + ev.remove("start_offset_min").getAsLong() * 60000L;
            long end = now + ev.remove("end_offset_min").getAsLong() * 60000L;
            ev.addProperty("start_date", date(start));
            ev.addProperty("end_date", date(end));
            ev.addProperty("upcoming_date", date(start - 7L * 24 * 3600000L));
            JsonArray gallery = ev.remove("gallery").getAsJsonArray();
            JsonArray social = ev.remove("socialItems").getAsJsonArray();
            // The event itself carries the social posts in the shape of data/Social.java.
            JsonArray eventSocial = new JsonArray();
            for (JsonElement s : social) {
                JsonObject item = s.getAsJsonObject();
                item.addProperty("event", id);
                JsonObject user = new JsonObject();
                user.addProperty("username", item.getAsJsonObject("user").get("username").getAsString());
                user.addProperty("profilePicture", item.getAsJsonObject("user").get("image").getAsString());
                JsonObject post = new JsonObject();
                post.add("text", item.get("text"));
                post.add("link", item.get("link"));
                post.add("type", item.get("type"));
                post.add("user", user);
                post.add("image", item.getAsJsonObject("image").get("thumb"));
                eventSocial.add(post);
            }
            ev.add("social", eventSocial);
            expandImages(ev);
            expandImages(gallery);
            events.put(id, ev);
            galleries.put(id, gallery);
            socials.put(id, social);
        }
    }

    static String date(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    /** Replaces each plain image name under an "image"/"image_*" key by an Image object. */
    private void expandImages(JsonElement el) {
        if (el.isJsonArray()) {
            for (JsonElement e : el.getAsJsonArray()) {
                expandImages(e);
            }
        } else if (el.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : el.getAsJsonObject().entrySet()) {
                String key = e.getKey();
                JsonElement v = e.getValue();
                if ((key.equals("image") || key.startsWith("image_")) && v.isJsonPrimitive()
                        && !v.getAsString().contains("/")) {
                    e.setValue(image(base + "/static/img/" + v.getAsString() + ".png"));
                } else {
                    expandImages(v);
                }
            }
        }
    }

    /** The Image JSON of data/Image.java, every variant pointing at the same URL. */
    private static JsonObject image(String url) {
        JsonObject small = new JsonObject();
        for (String k : new String[]{"ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi", "original"}) {
            small.addProperty(k, url);
        }
        JsonObject web = new JsonObject();
        web.addProperty("retina", url);
        JsonObject full = new JsonObject();
        full.addProperty("normal", url);
        JsonObject img = new JsonObject();
        img.add("mobileSmall", small);
        img.add("web", web);
        img.add("full", full);
        return img;
    }

    synchronized void setSetting(String key, String value) {
        settings.addProperty(key, value);
    }

    /** Routes one REST call; returns the "result" object or throws ApiError. */
    synchronized JsonElement handle(String method, String path, Map<String, String> q,
                                    Map<String, String> form) throws Exception {
        List<String> p = new ArrayList<String>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) {
                p.add(URLDecoder.decode(s, "UTF-8"));
            }
        }
        int n = p.size();
        boolean get = method.equals("GET");
        boolean post = method.equals("POST");
        String first = n > 0 ? p.get(0) : "";
        String id = n > 1 ? p.get(1) : null;
        if (first.equals("settings") && n == 1 && get) {
            return wrap("settings", settings);
        }
        if (first.equals("users") && n == 2 && post && id.equals("signup")) {
            return signup(form);
        }
        if (first.equals("users") && n == 2 && post && id.equals("login")) {
            JsonObject u = findByEmail(form.get("email"));
            if (u == null || !str(u, "password").equals(form.get("password"))) {
                throw new ApiError(400, "Wrong email or password");
            }
            return loginResult(u);
        }
        if (first.equals("users") && n == 2 && post && id.equals("resetPassword")) {
            JsonObject u = findByEmail(form.get("email"));
            if (u == null) {
                throw new ApiError(404, "No account with that email");
            }
            JsonObject r = new JsonObject();
            r.addProperty("message", "Password reset instructions were sent to " + str(u, "email"));
            return r;
        }
        if (first.equals("users") && n >= 2) {
            return userCall(method, p, q, form);
        }
        if (first.equals("events") && n == 2 && get && id.equals("list")) {
            JsonObject user = optionalUser(q);
            JsonArray list = new JsonArray();
            for (JsonObject ev : events.values()) {
                list.add(eventJson(ev, user));
            }
            JsonObject r = new JsonObject();
            r.addProperty("count", list.size());
            r.add("events", list);
            return r;
        }
        if (first.equals("events") && n >= 2) {
            return eventCall(method, p, q, form);
        }
        throw new ApiError(404, "Not found: " + method + " " + path);
    }

    private JsonElement signup(Map<String, String> form) {
        String email = required(form, "email");
        String password = required(form, "password");
        if (findByEmail(email) != null) {
            throw new ApiError(400, "Email already registered");
        }
        JsonObject u = new JsonObject();
        for (String f : USER_FIELDS) {
            u.addProperty(f, "");
        }
        u.addProperty("_id", "user_" + nextId++);
        u.addProperty("email", email);
        u.addProperty("password", password);
        u.addProperty("firstName", value(form, "firstName"));
        u.addProperty("lastName", value(form, "lastName"));
        u.add("events", new JsonArray());
        u.add("cards", new JsonArray());
        users.add(u);
        return loginResult(u);
    }

    private JsonElement userCall(String method, List<String> p, Map<String, String> q,
                                 Map<String, String> form) {
        JsonObject u = requiredUser(q);
        if (!str(u, "_id").equals(p.get(1))) {
            throw new ApiError(403, "Not allowed to access this user");
        }
        int n = p.size();
        if (n == 2 && method.equals("GET")) {
            return wrap("user", userJson(u));
        }
        if (n == 2 && method.equals("POST")) {
            String email = form.get("email");
            JsonObject owner = email == null || email.isEmpty() ? null : findByEmail(email);
            if (owner != null && owner != u) {
                throw new ApiError(400, "Email already registered");
            }
            for (String f : USER_FIELDS) {
                if (!f.equals("_id") && form.containsKey(f) && !(f.equals("email") && form.get(f).isEmpty())) {
                    u.addProperty(f, form.get(f));
                }
            }
            return wrap("user", userJson(u));
        }
        if (n == 3 && method.equals("POST") && p.get(2).equals("updatePassword")) {
            if (!str(u, "password").equals(form.get("oldPassword"))) {
                throw new ApiError(400, "Old password is incorrect");
            }
            String newPassword = required(form, "newPassword");
            if (!newPassword.equals(form.get("confirmPassword"))) {
                throw new ApiError(400, "New password and confirmation do not match");
            }
            u.addProperty("password", newPassword);
            return wrap("user", userJson(u));
        }
        JsonArray cards = u.getAsJsonArray("cards");
        if (n == 4 && p.get(2).equals("card") && p.get(3).equals("list") && method.equals("GET")) {
            return wrap("cards", cards);
        }
        if (n == 4 && p.get(2).equals("card") && p.get(3).equals("add") && method.equals("POST")) {
            String number = value(form, "number").replaceAll("[^0-9]", "");
            if (number.length() < 12) {
                throw new ApiError(400, "Invalid card number");
            }
            char d = number.charAt(0);
            JsonObject card = new JsonObject();
            card.addProperty("id", "card_" + nextId++);
            card.addProperty("last4", number.substring(number.length() - 4));
            card.addProperty("brand", d == '4' ? "Visa" : d == '5' ? "MasterCard"
                    : d == '3' ? "American Express" : "Unknown");
            cards.add(card);
            return wrap("card", card);
        }
        if (n == 4 && p.get(2).equals("card") && method.equals("DELETE")) {
            cards.remove(card(u, p.get(3)));
            return new JsonObject();
        }
        throw new ApiError(404, "Not found");
    }

    private JsonElement eventCall(String method, List<String> p, Map<String, String> q,
                                  Map<String, String> form) {
        JsonObject ev = events.get(p.get(1));
        if (ev == null) {
            throw new ApiError(404, "Event not found");
        }
        String id = p.get(1);
        int n = p.size();
        String action = n > 2 ? p.get(2) : "";
        if (n == 2 && method.equals("GET")) {
            return wrap("event", eventJson(ev, optionalUser(q)));
        }
        if (n == 4 && action.equals("gallery") && p.get(3).equals("list") && method.equals("GET")) {
            return wrap("images", galleries.get(id));
        }
        if (n == 4 && action.equals("social") && p.get(3).equals("list") && method.equals("GET")) {
            JsonObject r = new JsonObject();
            r.addProperty("count", socials.get(id).size());
            r.add("items", socials.get(id));
            return r;
        }
        if (n == 3 && action.equals("verifyCode") && method.equals("POST")) {
            requiredUser(q);
            String code = value(form, "code");
            if (!codes.has(code.toUpperCase(Locale.US))) {
                throw new ApiError(404, "Invalid code");
            }
            JsonObject r = new JsonObject();
            r.addProperty("price", price(ev, code));
            r.addProperty("discount", codes.get(code.toUpperCase(Locale.US)).getAsInt());
            return r;
        }
        if (n == 3 && action.equals("buy") && method.equals("POST")) {
            JsonObject u = requiredUser(q);
            String userId = str(u, "_id");
            if (form.containsKey("userId") && !userId.equals(form.get("userId"))) {
                throw new ApiError(403, "Not allowed to buy for another user");
            }
            String cardId = required(form, "cardId");
            card(u, cardId);
            String code = value(form, "discountCode");
            if (!code.isEmpty() && !codes.has(code.toUpperCase(Locale.US))) {
                throw new ApiError(404, "Invalid code");
            }
            if (!owns(u, ev)) {
                if (!server.chargeCard(userId, id, cardId, price(ev, code))) {
                    throw new ApiError(402, "Payment was declined: billing is not available");
                }
                u.getAsJsonArray("events").add(id);
            }
            return wrap("event", eventJson(ev, u));
        }
        throw new ApiError(404, "Not found");
    }

    /** The event's price after the (optional) voucher code, with 2 decimals; "0.00" if free. */
    private String price(JsonObject ev, String code) {
        BigDecimal value = ev.has("price")
                ? new BigDecimal(ev.getAsJsonObject("price").get("value").getAsString()) : BigDecimal.ZERO;
        String key = code == null ? "" : code.toUpperCase(Locale.US);
        int discount = codes.has(key) ? codes.get(key).getAsInt() : 0;
        return value.multiply(BigDecimal.valueOf(100 - discount)).movePointLeft(2)
                .setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private JsonObject eventJson(JsonObject ev, JsonObject user) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> e : ev.entrySet()) {
            o.add(e.getKey(), e.getValue());
        }
        o.addProperty("available", !ev.has("price") || owns(user, ev));
        return o;
    }

    private static boolean owns(JsonObject user, JsonObject ev) {
        return user != null && user.getAsJsonArray("events").contains(ev.get("_id"));
    }

    private static JsonObject userJson(JsonObject u) {
        JsonObject o = new JsonObject();
        for (String f : USER_FIELDS) {
            o.add(f, u.get(f));
        }
        o.add("events", u.get("events"));
        return o;
    }

    private JsonObject loginResult(JsonObject u) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, str(u, "_id"));
        JsonObject t = new JsonObject();
        t.addProperty("id", token);
        JsonObject r = wrap("token", t);
        r.add("user", userJson(u));
        return r;
    }

    private static JsonObject card(JsonObject u, String cardId) {
        for (JsonElement c : u.getAsJsonArray("cards")) {
            if (c.getAsJsonObject().get("id").getAsString().equals(cardId)) {
                return c.getAsJsonObject();
            }
        }
        throw new ApiError(404, "Card not found");
    }

    private JsonObject findByEmail(String email) {
        for (JsonObject u : users) {
            if (email != null && str(u, "email").equalsIgnoreCase(email.trim())) {
                return u;
            }
        }
        return null;
    }

    /** The token's user; 403 "Invalid access_token" when the token is missing or unknown (not 401:
     * the app's HTTP client cannot read the body of a 401 answer to a POST). */
    private JsonObject requiredUser(Map<String, String> q) {
        JsonObject u = optionalUser(q);
        if (u == null) {
            throw new ApiError(403, "Invalid access_token");
        }
        return u;
    }

    /** Null without a token; a token that is given but unknown is still a 403. */
    private JsonObject optionalUser(Map<String, String> q) {
        String token = q.get("access_token");
        if (token == null || token.isEmpty()) {
            return null;
        }
        String userId = tokens.get(token);
        for (JsonObject u : users) {
            if (str(u, "_id").equals(userId)) {
                return u;
            }
        }
        throw new ApiError(403, "Invalid access_token");
    }

    private static String required(Map<String, String> form, String key) {
        String v = value(form, key);
        if (v.isEmpty()) {
            throw new ApiError(400, "Missing field: " + key);
        }
        return v;
    }

    private static String value(Map<String, String> form, String key) {
        String v = form.get(key);
        return v == null ? "" : v;
    }

    private static String str(JsonObject o, String key) {
        JsonElement v = o.get(key);
        return v == null || v.isJsonNull() ? "" : v.getAsString();
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }
}
