// Stand-in for the app's servers, run in the test JVM on this machine (stubs/hosts points their names here):
// the accounts API and the chat socket /chatsocket (port 443) and the profiles API (port 8081), both over TLS only,
// with their state in memory. Built on AndroidAsync's AsyncHttpServer, which Ion brings.
package com.obvevo.frenchlovedatingsite;

import com.koushikdutta.async.Util;
import com.koushikdutta.async.http.Multimap;
import com.koushikdutta.async.http.WebSocket;
import com.koushikdutta.async.http.body.AsyncHttpRequestBody;
import com.koushikdutta.async.http.body.MultipartFormDataBody;
import com.koushikdutta.async.http.body.UrlEncodedFormBody;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    static final int PAGE_SIZE = 10;
    static final String[][] PLACES = {{"75", "Paris"}, {"69", "Lyon"}, {"13", "Marseille"}, {"31", "Toulouse"}, {"06", "Nice"}};
    static final String[] PROFILE_KEYS = {"bio", "gender", "looking_for_male", "looking_for_female", "place",
            "looking_for_age_start", "looking_for_age_end", "birth_date", "gcm_reg_id"};

    public static class User {
        public String name, password, email, melonToken, simpleToken, lastSeen;
        public final Map<String, String> profile = new HashMap<>();
        public final Map<String, String> gcmRegIds = new HashMap<>();
        public final LinkedHashSet<String> favorites = new LinkedHashSet<>();
        public final List<JSONObject> notifications = new ArrayList<>();
        public byte[] photo;
    }

    private static StandInServer sInstance;
    public final Map<String, User> users = new LinkedHashMap<>();
    public final List<String> feedback = new ArrayList<>();
    public volatile boolean down; // answers each HTTP request with no HTTP, as a broken network would
    private final Map<String, List<WebSocket>> sockets = new HashMap<>();
    private final Map<String, List<WebSocket>> rooms = new HashMap<>();

    // one server a JVM, as its ports are fixed; each call hands it back emptied
    public static synchronized StandInServer start() {
        if (sInstance == null) {
            final StandInServer s = new StandInServer();
            AsyncHttpServer server = new AsyncHttpServer();
            server.websocket("/chatsocket", (webSocket, request) -> s.connected(webSocket, request.getQuery().getString("token")));
            server.get("/.*", s.handler());
            server.post("/.*", s.handler());
            SSLContext tls = tls();
            server.listenSecure(443, tls);
            server.listenSecure(8081, tls);
            sInstance = s;
        }
        sInstance.reset();
        return sInstance;
    }

    // serves the key that the build makes with keytool, which surefire also names as the tests' trust store
    private static SSLContext tls() {
        try {
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
                keys.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLSv1.2");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (Exception e) {
            throw new IllegalStateException("no key for the stand-in server", e);
        }
    }

    public synchronized void reset() {
        List<WebSocket> open = new ArrayList<>();
        for (List<WebSocket> list : sockets.values()) {
            open.addAll(list);
        }
        down = false;
        users.clear();
        feedback.clear();
        sockets.clear();
        rooms.clear();
        for (WebSocket ws : open) {
            ws.close();
        }
    }

    public synchronized User signUp(String username, String password, String email) {
        User u = new User();
        u.name = username;
        u.password = password;
        u.email = email;
        u.melonToken = UUID.randomUUID().toString();
        users.put(username, u);
        return u;
    }

    private HttpServerRequestCallback handler() {
        return (request, response) -> {
            String path = request.getPath();
            AsyncHttpRequestBody body = request.getBody();
            if (body instanceof MultipartFormDataBody) {
                MultipartFormDataBody multipart = (MultipartFormDataBody) body;
                ByteArrayOutputStream file = new ByteArrayOutputStream();
                multipart.setMultipartCallback(part -> {
                    if (part.isFile()) {
                        multipart.setDataCallback((emitter, bb) -> {
                            byte[] bytes = bb.getAllByteArray();
                            file.write(bytes, 0, bytes.length);
                        });
                    }
                });
                request.setEndCallback(ex -> answer(response, path, multipart.get(), file.toByteArray()));
            } else {
                answer(response, path, body instanceof UrlEncodedFormBody ? ((UrlEncodedFormBody) body).get() : new Multimap(), null);
            }
        };
    }

    private synchronized void answer(AsyncHttpServerResponse response, String path, Multimap p, byte[] file) {
        if (down) {
            Util.writeAll(response.getSocket(), "DOWN\r\n\r\n".getBytes(), ex -> response.getSocket().close());
            return;
        }
        if (path.startsWith("/photo/")) {
            User u = users.get(path.substring(7).replaceAll("\\.jpg$", ""));
            if (u == null || u.photo == null) {
                response.code(404).end();
            } else {
                response.send("image/jpeg", u.photo);
            }
            return;
        }
        String[] call = path.replaceFirst("^/api/1/(simple_france/)?", "").split("/", 2);
        try {
            response.send(api(call[0], call.length > 1 ? call[1] : "", p, file).toString());
        } catch (JSONException e) {
            response.code(500).end();
        }
    }

    private Object api(String call, String arg, Multimap p, byte[] file) throws JSONException {
        String username = p.getString("username");
        User u = users.get(username == null ? "" : username);
        switch (call) {
            case "create_user":
                if (username == null || username.isEmpty() || u != null) {
                    return error("username_not_available");
                }
                return new JSONObject().put("token", signUp(username, p.getString("password"), p.getString("email")).melonToken);
            case "get_user_token":
                if (u == null || !u.password.equals(p.getString("password"))) {
                    return error("wrong_username_or_password");
                }
                return new JSONObject().put("token", u.melonToken);
            case "update_gcm_id_with_namespace":
            case "melon_signin":
                u = byToken(p.getString("token") == null ? p.getString("melon_token") : p.getString("token"), true);
                if (u == null) {
                    return error("invalid_token");
                }
                if (call.equals("update_gcm_id_with_namespace")) {
                    u.gcmRegIds.put(p.getString("namespace"), p.getString("gcm_reg_id"));
                    return success();
                }
                if (u.simpleToken == null) {
                    u.simpleToken = UUID.randomUUID().toString();
                }
                return new JSONObject().put("token", u.simpleToken);
            case "get_places":
                JSONArray places = new JSONArray();
                for (String[] place : PLACES) {
                    places.put(new JSONObject().put("Code", place[0]).put("Name", place[1]));
                }
                return places;
            case "get_profile_info":
                u = users.get(arg);
                return u == null ? error("no_such_user") : profile(u);
            case "latest_profiles":
            case "search_profiles":
            case "search_profile_with_username":
                List<User> found = new ArrayList<>();
                for (User other : users.values()) {
                    if (matches(call, other, p)) {
                        found.add(0, other);
                    }
                }
                int offset = p.getString("offset") == null ? 0 : Integer.parseInt(p.getString("offset"));
                int end = call.equals("search_profile_with_username") ? found.size() : Math.min(found.size(), offset + PAGE_SIZE);
                return profiles(found.subList(Math.min(offset, end), end));
        }

        User me = byToken(p.getString("token"), false);
        if (me == null) {
            return error("invalid_token");
        }
        User other = users.get(p.getString("favorited_username") == null ? "" : p.getString("favorited_username"));
        switch (call) {
            case "update_last_seen":
            case "profile_update":
                String birthDate = p.getString("birth_date");
                if (birthDate != null && !birthDate.matches("\\d{4}-\\d{2}-\\d{2}")) {
                    return error("invalid_birth_date");
                }
                for (String key : PROFILE_KEYS) {
                    if (p.getString(key) != null) {
                        me.profile.put(key, p.getString(key));
                    }
                }
                if (call.equals("update_last_seen")) {
                    me.lastSeen = now();
                }
                return success();
            case "profile_photo_update":
                if (file == null || file.length == 0) {
                    return error("no_photo");
                }
                me.photo = file;
                return success();
            case "is_favorited":
                return new JSONObject().put("is_favorited", other != null && me.favorites.contains(other.name));
            case "favorite_add":
            case "favorite_delete":
                if (other == null || other == me) {
                    return error("no_such_user");
                }
                if (call.equals("favorite_delete")) {
                    me.favorites.remove(other.name);
                } else if (me.favorites.add(other.name)) {
                    other.notifications.add(0, new JSONObject().put("text", me.name + " added you to favorites")
                            .put("click_type", "profile").put("click_value", me.name).put("created_at", now()));
                }
                return success();
            case "favorite_list":
            case "favorited_me_list":
                List<User> list = new ArrayList<>();
                for (User u2 : users.values()) {
                    if (call.equals("favorite_list") ? me.favorites.contains(u2.name) : u2.favorites.contains(me.name)) {
                        list.add(u2);
                    }
                }
                return profiles(list);
            case "feedback_add":
                String text = p.getString("text");
                if (text == null || text.trim().isEmpty()) {
                    return error("empty_feedback");
                }
                feedback.add(me.name + ": " + text);
                return success();
            case "notification_list":
                return new JSONArray(me.notifications);
        }
        return error("unknown_call");
    }

    private static boolean matches(String call, User u, Multimap p) {
        if (call.equals("search_profile_with_username")) {
            return u.name.toLowerCase(Locale.US).contains(String.valueOf(p.getString("username")).toLowerCase(Locale.US));
        }
        for (String key : new String[]{"gender", "looking_for_male", "looking_for_female", "place"}) {
            if (p.getString(key) != null && !p.getString(key).equals(u.profile.get(key))) {
                return false;
            }
        }
        String birthDate = u.profile.get("birth_date");
        String start = p.getString("birth_date_start"), end = p.getString("birth_date_end");
        if ((start != null || end != null) && birthDate == null) {
            return false;
        }
        return (start == null || birthDate.compareTo(start) >= 0) && (end == null || birthDate.compareTo(end) <= 0);
    }

    private User byToken(String token, boolean melon) {
        for (User u : users.values()) {
            if (token != null && token.equals(melon ? u.melonToken : u.simpleToken)) {
                return u;
            }
        }
        return null;
    }

    private JSONArray profiles(List<User> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (User u : list) {
            array.put(profile(u));
        }
        return array;
    }

    private static JSONObject profile(User u) throws JSONException {
        String place = "";
        for (String[] pl : PLACES) {
            if (pl[0].equals(u.profile.get("place"))) {
                place = pl[1];
            }
        }
        return new JSONObject().put("username", u.name).put("bio", u.profile.getOrDefault("bio", ""))
                .put("gender", u.profile.getOrDefault("gender", "")).put("birth_date", u.profile.getOrDefault("birth_date", ""))
                .put("place", place).put("photo", u.photo == null ? "" : "https://profiles.example:8081/photo/" + u.name + ".jpg");
    }

    private static JSONObject error(String error) throws JSONException {
        return new JSONObject().put("error", error);
    }

    private static JSONObject success() throws JSONException {
        return new JSONObject().put("success", true);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    // the chat socket: a message goes to its recipient's sockets, a room message to the room's other sockets
    private synchronized void connected(final WebSocket ws, String token) {
        final User u = byToken(token, true);
        if (u == null) {
            ws.close();
            return;
        }
        sockets.computeIfAbsent(u.name, k -> new ArrayList<>()).add(ws);
        ws.setStringCallback(s -> relay(u.name, ws, s));
        ws.setClosedCallback(ex -> closed(ws));
    }

    private synchronized void relay(String from, WebSocket ws, String s) {
        try {
            JSONObject in = new JSONObject(s);
            if (in.has("join")) {
                rooms.computeIfAbsent(in.getString("join"), k -> new ArrayList<>()).add(ws);
                return;
            }
            JSONObject out = new JSONObject().put("from", from).put("text", in.optString("text"))
                    .put("unix_time", System.currentTimeMillis() / 1000);
            List<WebSocket> to;
            if (in.has("room")) {
                out.put("room", in.getString("room"));
                to = rooms.getOrDefault(in.getString("room"), new ArrayList<>());
            } else {
                out.put("uuid", in.optString("uuid"));
                to = sockets.getOrDefault(in.optString("to"), new ArrayList<>());
            }
            for (WebSocket other : to) {
                if (other != ws) {
                    other.send(out.toString());
                }
            }
        } catch (JSONException e) {
            ws.send("{\"error\":\"unreadable\"}");
        }
    }

    // the open chat sockets of a user, or those that joined a room
    public synchronized int connections(String userOrRoom) {
        return sockets.getOrDefault(userOrRoom, new ArrayList<>()).size() + rooms.getOrDefault(userOrRoom, new ArrayList<>()).size();
    }

    private synchronized void closed(WebSocket ws) {
        for (List<WebSocket> list : sockets.values()) {
            list.remove(ws);
        }
        for (List<WebSocket> list : rooms.values()) {
            list.remove(ws);
        }
    }
}
