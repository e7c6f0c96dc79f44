/*
 * Stand-in for the conference server the app talks to, which cannot be had; written from the app's
 * callers (the processors' *Response classes, the entities' @SerializedName names and the URLs the
 * app builds). Used by the tests and the start command. Plain JDK HttpServer with gson, bound to
 * 127.0.0.1. The conference comes from conference.json beside this file; tokens, likes, favourites,
 * ratings and comments are kept in memory while it runs and every reply is computed from them.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ConferenceServer {

    private static final String API = "/bin/epamsec/";

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final HttpServer server;
    private final String baseUrl;
    private final JsonObject data;
    private final byte[] photo;

    private final Map<String, JsonObject> users = new HashMap<>();             // login -> user
    private final Map<String, String> tokens = new HashMap<>();                // token -> login
    private final Map<Long, JsonObject> locations = new HashMap<>();
    private final Map<Long, JsonObject> events = new LinkedHashMap<>();
    private final Map<String, JsonObject> presenters = new LinkedHashMap<>();  // accountId -> presenter
    private final Map<String, Set<String>> likes = new HashMap<>();            // "event:<id>" / "presenter:<accountId>" -> logins
    private final Map<Long, Set<String>> favourites = new HashMap<>();         // event id -> logins
    private final Map<Long, Map<String, Integer>> ratings = new HashMap<>();   // event id -> login -> rating
    private final List<JsonObject> comments = new ArrayList<>();               // {date, text, user (login), event (id)}

    /**
     * Starts the server on 127.0.0.1:port (0 picks a free port) with the conference from
     * /stubserver/conference.json on the class path.
     */
    public static ConferenceServer start(int port) throws IOException {
        ConferenceServer conferenceServer = new ConferenceServer(port);
        conferenceServer.server.start();
        return conferenceServer;
    }

    private ConferenceServer(int port) throws IOException {
        data = JsonParser.parseString(new String(resource("conference.json"), UTF_8)).getAsJsonObject();
        photo = resource("photo.png");
        for (JsonElement u : data.getAsJsonArray("users")) {
            users.put(str(u, "login"), u.getAsJsonObject());
        }
        for (JsonElement l : data.getAsJsonArray("locations")) {
            locations.put(l.getAsJsonObject().get("id").getAsLong(), l.getAsJsonObject());
        }
        for (JsonElement p : data.getAsJsonArray("presenters")) {
            presenters.put(str(p, "accountId"), p.getAsJsonObject());
            likers("presenter:" + str(p, "accountId")).addAll(strings(p, "likedBy"));
        }
        for (JsonElement e : data.getAsJsonArray("events")) {
            long id = e.getAsJsonObject().get("id").getAsLong();
            events.put(id, e.getAsJsonObject());
            likers("event:" + id).addAll(strings(e, "likedBy"));
            favourers(id).addAll(strings(e, "favouredBy"));
        }
        for (JsonElement c : data.getAsJsonArray("comments")) {
            comments.add(c.getAsJsonObject().deepCopy());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * "http://127.0.0.1:&lt;port&gt;"; the app appends "/bin/epamsec/&lt;name&gt;.json".
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
    }

    // Requests run one at a time on the server's dispatcher thread, so the state needs no locks.
    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
            boolean post = "POST".equalsIgnoreCase(exchange.getRequestMethod());
            // Credentials count only in a POST body, never in the URL.
            params.remove("login");
            params.remove("password");
            if (post) {
                params.putAll(params(new String(exchange.getRequestBody().readAllBytes(), UTF_8)));
            }
            // The app sends the intended method as _httptype; a real POST counts as well.
            post |= "POST".equalsIgnoreCase(params.get("_httptype"));
            if (path.startsWith("/photos/")) {
                // Any photo path, including the ".rend.WxH.img" suffix the app appends.
                send(exchange, 200, "image/png", photo);
            } else if (path.startsWith("/files/")) {
                send(exchange, 200, contentType(path), ("Stand-in file " + path + "\n").getBytes(UTF_8));
            } else if (path.startsWith(API) && path.endsWith(".json")) {
                JsonObject reply = api(path.substring(API.length(), path.length() - ".json".length()), params, post);
                send(exchange, 200, "application/json; charset=utf-8", gson.toJson(reply).getBytes(UTF_8));
            } else {
                throw new Fail(404, "not found: " + path);
            }
        } catch (Fail f) {
            sendError(exchange, f.code, f.getMessage());
        } catch (RuntimeException e) {
            sendError(exchange, 400, "bad request: " + e);
        }
    }

    private JsonObject api(String name, Map<String, String> p, boolean post) {
        if (name.equals("authorization")) {
            JsonObject user = users.get(p.get("login"));
            if (user == null || !str(user, "password").equals(p.get("password"))) {
                throw new Fail(401, "wrong login or password");
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, str(user, "login"));
            return reply("token", token);
        }
        String login = tokens.get(p.get("token"));
        if (login == null) {
            throw new Fail(401, "unknown token");
        }
        switch (name) {
            case "userinfo":
                return reply("user", user(login));
            case "events.all": {
                JsonArray all = new JsonArray();
                for (JsonObject e : events.values()) {
                    all.add(eventJson(e, login, true));
                }
                return reply("events", all);
            }
            case "event.id":
                return reply("event", eventJson(event(p.get("eventid")), login, true));
            case "presenters": {
                JsonArray all = new JsonArray();
                for (JsonObject pr : presenters.values()) {
                    all.add(presenterJson(pr, login, true));
                }
                return reply("presenters", all);
            }
            case "presenter":
                return reply("presenter", presenterJson(presenter(p.get("presenter")), login, true));
            case "materials":
                return reply("materials", materials(p.get("eventId")));
            case "vote":
                return like("event:" + event(p.get("eventid")).get("id").getAsLong(), login, p, post);
            case "presenter.vote":
                return like("presenter:" + str(presenter(p.get("presenter")), "accountId"), login, p, post);
            case "favorite":
                return favorite(p, login, post);
            case "event.rate":
                return rate(p, login, post);
            case "comments":
                return comments(p.get("from"));
            case "comment":
                return addComment(p, login, post);
            case "comment.remove":
                return removeComment(p, login);
            default:
                throw new Fail(404, "no such endpoint: " + name);
        }
    }

    /**
     * GET answers likesCount; POST with action=like|unlike records the user's like first.
     */
    private JsonObject like(String key, String login, Map<String, String> p, boolean post) {
        Set<String> likers = likers(key);
        if (post) {
            String action = p.get("action");
            if ("like".equals(action)) {
                likers.add(login);
            } else if ("unlike".equals(action)) {
                likers.remove(login);
            } else {
                throw new Fail(400, "action must be like or unlike");
            }
        }
        return reply("likesCount", likers.size());
    }

    private JsonObject favorite(Map<String, String> p, String login, boolean post) {
        Set<String> favourers = favourers(event(p.get("eventid")).get("id").getAsLong());
        if (post) {
            String action = p.get("action");
            if ("favorite".equals(action)) {
                favourers.add(login);
            } else if ("unfavorite".equals(action)) {
                favourers.remove(login);
            } else {
                throw new Fail(400, "action must be favorite or unfavorite");
            }
        }
        return reply("realAction", favourers.contains(login) ? "favorite" : "unfavorite");
    }

    /**
     * GET answers the event's figures for the user; POST with rating records the user's vote first.
     */
    private JsonObject rate(Map<String, String> p, String login, boolean post) {
        long eventId = event(p.get("eventid")).get("id").getAsLong();
        Map<String, Integer> votes = ratings.computeIfAbsent(eventId, k -> new HashMap<>());
        if (post) {
            votes.put(login, Integer.parseInt(p.get("rating")));
        }
        JsonObject o = ok();
        o.addProperty("eventId", eventId);
        o.addProperty("avgRating", votes.values().stream().mapToInt(Integer::intValue).average().orElse(0));
        o.addProperty("userVoice", votes.getOrDefault(login, 0));
        o.addProperty("voicesCount", votes.size());
        o.addProperty("isUserRated", votes.containsKey(login));
        return o;
    }

    /**
     * Comments dated later than from (all without it). A comment's id is its date, as the app's
     * commentid/commentId carry the date.
     */
    private JsonObject comments(String from) {
        long after = from == null ? Long.MIN_VALUE : Long.parseLong(from);
        JsonArray all = new JsonArray();
        for (JsonObject c : comments) {
            long date = c.get("date").getAsLong();
            if (date > after) {
                JsonObject o = new JsonObject();
                o.addProperty("id", date);
                o.addProperty("date", date);
                o.addProperty("text", str(c, "text"));
                o.add("user", user(str(c, "user")));
                JsonObject event = new JsonObject();
                event.addProperty("id", c.get("event").getAsLong());
                o.add("event", event);
                all.add(o);
            }
        }
        return reply("comments", all);
    }

    private JsonObject addComment(Map<String, String> p, String login, boolean post) {
        long eventId = event(p.get("eventid")).get("id").getAsLong();
        String text = p.get("text");
        if (!post || text == null) {
            throw new Fail(400, "POST with eventid and text expected");
        }
        long date = System.currentTimeMillis();
        while (comment(date) != null) {
            date++;
        }
        JsonObject c = new JsonObject();
        c.addProperty("date", date);
        c.addProperty("text", text);
        c.addProperty("user", login);
        c.addProperty("event", eventId);
        comments.add(c);
        return reply("commentId", String.valueOf(date));
    }

    /**
     * Removes the user's comment dated commentid; a comment already gone is not an error.
     */
    private JsonObject removeComment(Map<String, String> p, String login) {
        JsonObject c = comment(Long.parseLong(p.get("commentid")));
        if (c != null) {
            if (!login.equals(str(c, "user"))) {
                throw new Fail(403, "not your comment");
            }
            comments.remove(c);
        }
        return ok();
    }

    private JsonArray materials(String eventId) {
        JsonArray all = new JsonArray();
        for (JsonElement m : data.getAsJsonArray("materials")) {
            JsonObject o = m.getAsJsonObject().deepCopy();
            if (eventId == null || o.get("eventId").getAsLong() == Long.parseLong(eventId)) {
                o.addProperty("downloadLink", baseUrl + "/files/" + str(o, "file"));
                o.remove("file");
                all.add(o);
            }
        }
        return all;
    }

    /**
     * An event with its location, video, tags, counts and the user's like/favourite flags; the
     * presenters (without their events) only when withPresenters.
     */
    private JsonObject eventJson(JsonObject e, String login, boolean withPresenters) {
        JsonObject o = e.deepCopy();
        long id = o.get("id").getAsLong();
        o.remove("likedBy");
        o.remove("favouredBy");
        o.remove("presenters");
        o.add("location", locations.get(e.get("location").getAsLong()));
        if (o.has("video")) {
            JsonObject video = o.getAsJsonObject("video");
            for (String k : video.keySet()) {
                video.addProperty(k, baseUrl + video.get(k).getAsString());
            }
        }
        if (withPresenters) {
            JsonArray list = new JsonArray();
            for (JsonElement accountId : e.getAsJsonArray("presenters")) {
                list.add(presenterJson(presenters.get(accountId.getAsString()), login, false));
            }
            o.add("presenters", list);
        }
        Set<String> likers = likers("event:" + id);
        o.addProperty("likesCount", likers.size());
        o.addProperty("likedByCurrentUser", likers.contains(login));
        o.addProperty("favouredByCurrentUser", favourers(id).contains(login));
        o.addProperty("commentsCount", comments.stream().filter(c -> c.get("event").getAsLong() == id).count());
        return o;
    }

    /**
     * A presenter with contacts, description, photoPath and likes; with its events (each without
     * presenters) only when withEvents.
     */
    private JsonObject presenterJson(JsonObject pr, String login, boolean withEvents) {
        JsonObject o = pr.deepCopy();
        String accountId = str(pr, "accountId");
        o.remove("likedBy");
        o.remove("photo");
        o.addProperty("photoPath", baseUrl + str(pr, "photo"));
        Set<String> likers = likers("presenter:" + accountId);
        o.addProperty("likesCount", likers.size());
        o.addProperty("likedByCurrentUser", likers.contains(login));
        if (withEvents) {
            JsonArray list = new JsonArray();
            for (JsonObject e : events.values()) {
                if (strings(e, "presenters").contains(accountId)) {
                    list.add(eventJson(e, login, false));
                }
            }
            o.add("events", list);
        }
        return o;
    }

    private JsonObject user(String login) {
        JsonObject u = users.get(login);
        JsonObject o = new JsonObject();
        for (String k : new String[]{"accountId", "firstName", "lastName", "position"}) {
            o.addProperty(k, str(u, k));
        }
        o.addProperty("photoURL", baseUrl + str(u, "photo"));
        return o;
    }

    private JsonObject event(String id) {
        JsonObject e = events.get(Long.parseLong(id));
        if (e == null) {
            throw new Fail(404, "no event " + id);
        }
        return e;
    }

    private JsonObject presenter(String accountId) {
        JsonObject pr = presenters.get(accountId);
        if (pr == null) {
            throw new Fail(404, "no presenter " + accountId);
        }
        return pr;
    }

    private JsonObject comment(long date) {
        for (JsonObject c : comments) {
            if (c.get("date").getAsLong() == date) {
                return c;
            }
        }
        return null;
    }

    private Set<String> likers(String key) {
        return likes.computeIfAbsent(key, k -> new HashSet<>());
    }

    private Set<String> favourers(long eventId) {
        return favourites.computeIfAbsent(eventId, k -> new HashSet<>());
    }

    private static List<String> strings(JsonElement o, String key) {
        List<String> list = new ArrayList<>();
        if (o.getAsJsonObject().has(key)) {
            for (JsonElement e : o.getAsJsonObject().getAsJsonArray(key)) {
                list.add(e.getAsString());
            }
        }
        return list;
    }

    private static String str(JsonElement o, String key) {
        JsonElement v = o.getAsJsonObject().get(key);
        return v == null || v.isJsonNull() ? null : v.getAsString();
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("status", "ok");
        return o;
    }

    private JsonObject reply(String key, Object value) {
        JsonObject o = ok();
        o.add(key, value instanceof JsonElement ? (JsonElement) value : gson.toJsonTree(value));
        return o;
    }

    private static Map<String, String> params(String query) {
        Map<String, String> map = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int i = pair.indexOf('=');
                if (!pair.isEmpty()) {
                    map.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
                }
            }
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static String contentType(String path) {
        if (path.endsWith(".pdf")) {
            return "application/pdf";
        } else if (path.endsWith(".ppt")) {
            return "application/vnd.ms-powerpoint";
        } else if (path.endsWith(".doc")) {
            return "application/msword";
        }
        return "application/octet-stream";
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = ConferenceServer.class.getResourceAsStream("/stubserver/" + name)) {
            if (in == null) {
                throw new IOException("/stubserver/" + name + " is not on the class path");
            }
            return in.readAllBytes();
        }
    }

    private void sendError(HttpExchange exchange, int code, String message) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("status", "error");
        o.addProperty("message", message);
        send(exchange, code, "application/json; charset=utf-8", gson.toJson(o).getBytes(UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
