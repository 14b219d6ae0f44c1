/*
 * Stand-in for the app's backend server, which can't be had here. It serves the API that
 * RequestFactory calls at https://corners-backend.example and NewWhispActivity calls at
 * https://murmur-board.example, from state kept in memory: users and their tokens, corners,
 * whisps and replies, pictures, favorites, unlocks, sponsors, purchase tokens, reports and
 * feedback. Every answer is computed from that state. Its first users and corners come from a seed
 * file (seed.json beside this file), since approving a corner is the operator's act.
 *
 * It listens on ports 80 (http, for the pictures) and 443 (https, with a certificate made on this
 * machine by keytool at first start). The hosts file beside it points both names at this machine
 * when the JVM is given -Djdk.net.hosts.file=stubs/backend/hosts. Trusting the certificate is the
 * client's part: sslContext() gives a context that trusts it.
 *
 * Alone: mvn -q test-compile exec:java -Dexec.mainClass=backend.Backend -Dexec.classpathScope=test
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Backend implements HttpHandler {

    public static final String SEED = "stubs/backend/seed.json";
    public static final String IMAGE_URL = "http://corners-backend.example/uploads/";
    private static final File KEYSTORE = new File("target/backend-keystore.p12");
    private static final char[] KEYSTORE_PASSWORD = "backend".toCharArray();
    /** A whisp may be posted this close to a corner, unless the user unlocked it. */
    private static final double NEAR_METERS = 120;

    private static Backend running;
    private static SSLContext sslContext;

    private HttpServer http;
    private HttpsServer https;

    private final List<User> users = new ArrayList<>();
    private final List<Corner> corners = new ArrayList<>();
    private final List<Whisp> whisps = new ArrayList<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Set<String> favorites = new HashSet<>();
    private final Set<String> unlocks = new HashSet<>();
    private final Map<String, Integer> seen = new HashMap<>();
    private final Set<String> purchaseTokens = new HashSet<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final List<JSONObject> reports = new ArrayList<>();
    private final List<JSONObject> feedbacks = new ArrayList<>();

    private static class User {
        int id;
        String nick, email, password, role;
    }

    private static class Corner {
        int id, state;
        String name, sponsorText, sponsorUrl;
        double latitude, longitude;
        User owner, sponsor;
    }

    private static class Whisp {
        int id;
        Corner corner;
        Whisp parent;
        User user;
        String content, image;
        Date createdAt;
    }

    private static class Reply {
        final int status;
        final JSONObject body;

        Reply(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : SEED);
        System.out.println("Backend stand-in on https://corners-backend.example and https://murmur-board.example");
    }

    /**
     * Starts both servers once per JVM and (re)loads the seed, so every start begins from it.
     */
    public static synchronized Backend start(String seed) throws Exception {
        if (running == null) {
            Backend backend = new Backend();
            backend.http = HttpServer.create(new InetSocketAddress(80), 0);
            backend.http.createContext("/", backend);
            backend.https = HttpsServer.create(new InetSocketAddress(443), 0);
            backend.https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            backend.https.createContext("/", backend);
            backend.http.start();
            backend.https.start();
            running = backend;
        }
        running.load(seed);
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running.https.stop(0);
            running = null;
        }
    }

    /**
     * A TLS context that holds the certificate of murmur-board.example, both to serve it and to
     * trust it.
     */
    public static synchronized SSLContext sslContext() throws Exception {
        if (sslContext == null) {
            if (!KEYSTORE.exists()) {
                KEYSTORE.getParentFile().mkdirs();
                Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-alias", "backend",
                        "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-storetype", "PKCS12",
                        "-dname", "CN=murmur-board.example",
                        "-ext", "SAN=dns:murmur-board.example,dns:corners-backend.example",
                        "-keystore", KEYSTORE.getPath(), "-storepass", new String(KEYSTORE_PASSWORD))
                        .inheritIO().start();
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool could not make the certificate");
                }
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(KEYSTORE)) {
                keyStore.load(in, KEYSTORE_PASSWORD);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            keys.init(keyStore, KEYSTORE_PASSWORD);
            TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            trust.init(keyStore);
            sslContext = SSLContext.getInstance("TLS", "SunJSSE");
            sslContext.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        }
        return sslContext;
    }

    // What the operator and the tests read and do beside the API.

    public synchronized List<JSONObject> getReports() {
        return new ArrayList<>(reports);
    }

    public synchronized List<JSONObject> getFeedbacks() {
        return new ArrayList<>(feedbacks);
    }

    public synchronized byte[] getImage(String url) {
        return images.get(url.substring(url.lastIndexOf('/') + 1));
    }

    /**
     * Answers an API call as the servers do, for a client in the same JVM.
     */
    public synchronized JSONObject call(String method, String path, JSONObject params) throws JSONException {
        return route(method, path, params, null).body;
    }

    private synchronized void load(String seedPath) throws IOException, JSONException {
        users.clear();
        corners.clear();
        whisps.clear();
        tokens.clear();
        favorites.clear();
        unlocks.clear();
        seen.clear();
        purchaseTokens.clear();
        images.clear();
        reports.clear();
        feedbacks.clear();
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
        JSONArray seedUsers = seed.getJSONArray("users");
        for (int i = 0; i < seedUsers.length(); i++) {
            JSONObject u = seedUsers.getJSONObject(i);
            addUser(u.getString("nick"), u.getString("email"), u.getString("password"), u.getString("role"));
        }
        JSONArray seedCorners = seed.getJSONArray("corners");
        for (int i = 0; i < seedCorners.length(); i++) {
            JSONObject c = seedCorners.getJSONObject(i);
            Corner corner = addCorner(c.getString("name"), c.getDouble("latitude"), c.getDouble("longitude"),
                    userByNick(c.getString("owner")));
            corner.state = c.getInt("state");
            if (c.has("sponsor")) {
                corner.sponsor = userByNick(c.getString("sponsor"));
                corner.sponsorText = c.getString("sponsor_text");
                corner.sponsorUrl = c.getString("sponsor_url");
            }
            JSONArray seedWhisps = c.optJSONArray("whisps");
            for (int w = 0; seedWhisps != null && w < seedWhisps.length(); w++) {
                Whisp whisp = addSeedWhisp(corner, null, seedWhisps.getJSONObject(w));
                JSONArray replies = seedWhisps.getJSONObject(w).optJSONArray("replies");
                for (int r = 0; replies != null && r < replies.length(); r++) {
                    addSeedWhisp(corner, whisp, replies.getJSONObject(r));
                }
            }
        }
    }

    private Whisp addSeedWhisp(Corner corner, Whisp parent, JSONObject w) throws JSONException {
        Whisp whisp = addWhisp(corner, parent, userByNick(w.getString("user")), w.getString("content"), null);
        whisp.createdAt = new Date(System.currentTimeMillis() - w.getLong("minutes_ago") * 60000);
        return whisp;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String path = exchange.getRequestURI().getRawPath();
        if (path.startsWith("/uploads/")) {
            byte[] image;
            synchronized (this) {
                image = images.get(path.substring("/uploads/".length()));
            }
            send(exchange, image == null ? 404 : 200, image == null ? new byte[0] : image, "image/jpeg");
            return;
        }
        Reply reply;
        try {
            JSONObject params = new JSONObject();
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                params.put(URLDecoder.decode(keyValue[0], "UTF-8"),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
            }
            byte[] image = null;
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                image = parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), params);
            } else if (body.length > 0) {
                JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    params.put(key, json.get(key));
                }
            }
            synchronized (this) {
                reply = route(exchange.getRequestMethod(), path, params, image);
            }
        } catch (JSONException | IllegalArgumentException e) {
            reply = error(400, "Malformed request");
        }
        send(exchange, reply.status, reply.body.toString().getBytes(StandardCharsets.UTF_8),
                "application/json; charset=utf-8");
    }

    /**
     * Puts the text parts into params and returns the bytes of the file part, if any.
     */
    private static byte[] parseMultipart(byte[] body, String boundary, JSONObject params) throws JSONException {
        // ISO-8859-1 maps each byte to one char, so the parts can be cut as text and turned back.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        byte[] file = null;
        for (String part : text.split("--" + Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headerEnd < 0 || !name.find() || name.start() > headerEnd) {
                continue;
            }
            String content = part.substring(headerEnd + 4, part.lastIndexOf("\r\n"));
            if (part.substring(0, headerEnd).contains("filename=")) {
                file = content.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                params.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    private Reply route(String method, String path, JSONObject p, byte[] image) throws JSONException {
        String route = method + " " + path;
        switch (route) {
            case "POST /api/v1/users/register":
                return register(p);
            case "POST /api/v1/users/login":
                return login(p);
            case "POST /api/v1/users/password":
                return userByEmail(p.optString("email")) != null
                        ? new Reply(200, new JSONObject().put("message", "Recovery e-mail sent"))
                        : error(404, "No user with this e-mail");
        }
        User user = tokens.get(p.optString("token"));
        if (user == null) {
            return error(401, "Invalid token, log in again");
        }
        if (route.equals("POST /api/v1/corners/new")) {
            return newCorner(user, p);
        }
        if (route.equals("GET /api/v1/corners/index")) {
            JSONArray found = new JSONArray();
            for (Corner corner : corners) {
                if (distance(corner, p.getDouble("latitude"), p.getDouble("longitude")) <= p.getDouble("radius") * 1000) {
                    found.put(cornerJson(corner, user));
                }
            }
            return new Reply(200, new JSONObject().put("corners", found));
        }
        if (route.equals("POST /api/v1//feedbacks")) {
            if (p.optString("feedback").trim().isEmpty()) {
                return error(422, "Feedback can't be blank");
            }
            feedbacks.add(new JSONObject().put("user", user.nick).put("like", p.getBoolean("like"))
                    .put("feedback", p.getString("feedback")));
            return new Reply(201, new JSONObject().put("id", feedbacks.size()));
        }
        Matcher m = Pattern.compile("(\\w+) /api/v1/(corners|whisps|reports/corner|reports/whisp|purchase/unlock|purchase/sponsor)/(\\d+)(/?.*)")
                .matcher(route);
        if (!m.matches()) {
            return error(404, "No such page");
        }
        String what = m.group(2) + m.group(4);
        int id = Integer.parseInt(m.group(3));
        if (what.startsWith("whisps") || what.equals("reports/whisp")) {
            Whisp whisp = whispById(id);
            if (whisp == null) {
                return error(404, "Whisp not found");
            }
            if (route.startsWith("POST") && what.equals("whisps/reply")) {
                return newWhisp(user, whisp.corner, whisp, p, image);
            }
            if (route.startsWith("POST") && what.equals("reports/whisp")) {
                return report(user, "whisp", id, p);
            }
            return error(404, "No such page");
        }
        Corner corner = cornerById(id);
        if (corner == null) {
            return error(404, "Corner not found");
        }
        switch (m.group(1) + " " + what) {
            case "GET corners/":
                return new Reply(200, cornerDetail(corner, user));
            case "POST corners/whisps/new":
                return newWhisp(user, corner, null, p, image);
            case "POST corners/favorite":
                favorites.add(key(user, corner));
                return new Reply(200, cornerJson(corner, user));
            case "DELETE corners/favorite":
                favorites.remove(key(user, corner));
                return new Reply(200, cornerJson(corner, user));
            case "POST reports/corner":
                return report(user, "corner", id, p);
            case "POST purchase/unlock":
            case "POST purchase/sponsor":
                return purchase(user, corner, what.endsWith("sponsor"), p);
        }
        return error(404, "No such page");
    }

    private Reply register(JSONObject p) throws JSONException {
        String nick = p.optString("nick").trim();
        String email = p.optString("email").trim();
        JSONObject errors = new JSONObject();
        if (nick.isEmpty()) {
            errors.put("nick", new JSONArray().put("can't be blank"));
        } else if (userByNick(nick) != null) {
            errors.put("nick", new JSONArray().put("has already been taken"));
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            errors.put("email", new JSONArray().put("is invalid"));
        } else if (userByEmail(email) != null) {
            errors.put("email", new JSONArray().put("has already been taken"));
        }
        if (p.optString("password").length() < 6) {
            errors.put("password", new JSONArray().put("is too short (minimum is 6 characters)"));
        }
        if (errors.length() > 0) {
            return new Reply(422, new JSONObject().put("error", errors));
        }
        User user = addUser(nick, email, p.getString("password"), "user");
        return new Reply(201, userJson(user).put("token", newToken(user)));
    }

    private Reply login(JSONObject p) throws JSONException {
        User user = userByNick(p.optString("nick").trim());
        if (user == null || !user.password.equals(p.optString("password"))) {
            return error(401, "Wrong nick or password");
        }
        return new Reply(200, userJson(user).put("token", newToken(user)));
    }

    private Reply newCorner(User user, JSONObject p) throws JSONException {
        String name = p.optString("name").trim();
        String nameError = null;
        if (name.isEmpty()) {
            nameError = "can't be blank";
        } else {
            for (Corner corner : corners) {
                if (corner.name.equalsIgnoreCase(name)) {
                    nameError = "has already been taken";
                }
            }
        }
        if (nameError != null) {
            return new Reply(422, new JSONObject().put("error", new JSONObject().put("name", new JSONArray().put(nameError))));
        }
        // A new corner waits in state 0 (incubating) until the operator approves it.
        Corner corner = addCorner(name, p.getDouble("latitude"), p.getDouble("longitude"), user);
        return new Reply(201, cornerJson(corner, user));
    }

    private Reply newWhisp(User user, Corner corner, Whisp parent, JSONObject p, byte[] image) throws JSONException {
        String content = p.optString("text").trim();
        if (content.isEmpty()) {
            return error(422, "Text can't be blank");
        }
        if (!unlocks.contains(key(user, corner))
                && distance(corner, p.getDouble("latitude"), p.getDouble("longitude")) > NEAR_METERS) {
            return error(403, "You are too far from this corner");
        }
        if (image == null && p.has("image")) {
            image = Base64.getMimeDecoder().decode(p.getString("image"));
        }
        Whisp whisp = addWhisp(corner, parent, user, content, image);
        seen.put(key(user, corner), whisp.id);
        return new Reply(201, whispJson(whisp));
    }

    private Reply report(User user, String kind, int id, JSONObject p) throws JSONException {
        int type = p.optInt("report_type", -1);
        if (type != 0 && type != 1) {
            return error(422, "Unknown report type");
        }
        reports.add(new JSONObject().put("user", user.nick).put(kind, id).put("report_type", type)
                .put("report_text", p.optString("report_text")));
        return new Reply(201, new JSONObject().put("id", reports.size()));
    }

    private Reply purchase(User user, Corner corner, boolean sponsor, JSONObject p) throws JSONException {
        String purchaseToken = p.optString("purchase_token");
        if (purchaseToken.isEmpty() || purchaseTokens.contains(purchaseToken)) {
            String message = purchaseToken.isEmpty() ? "can't be blank" : "has already been taken";
            return new Reply(422, new JSONObject().put("error",
                    new JSONObject().put("purchase_token", new JSONArray().put(message))));
        }
        if (corner.state == 0) {
            return error(422, "This corner waits for approval");
        }
        if (sponsor) {
            String text = p.optString("sponsor_text");
            if (corner.sponsor != null) {
                return error(422, "This corner already has a sponsor");
            }
            if (text.length() < 5 || text.length() > 20 || p.optString("sponsor_url").length() < 5) {
                return error(422, "Sponsor text must have 5 to 20 characters and the link 5 or more");
            }
            corner.sponsor = user;
            corner.sponsorText = text;
            corner.sponsorUrl = p.getString("sponsor_url");
        } else {
            unlocks.add(key(user, corner));
        }
        purchaseTokens.add(purchaseToken);
        return new Reply(200, cornerJson(corner, user));
    }

    private JSONObject cornerJson(Corner corner, User user) throws JSONException {
        int newest = 0;
        for (Whisp whisp : whisps) {
            if (whisp.corner == corner) {
                newest = Math.max(newest, whisp.id);
            }
        }
        Integer lastSeen = seen.get(key(user, corner));
        return new JSONObject().put("id", corner.id).put("name", corner.name).put("state", corner.state)
                .put("latitude", corner.latitude).put("longitude", corner.longitude)
                .put("favorite", favorites.contains(key(user, corner)))
                .put("unlocked", unlocks.contains(key(user, corner)))
                .put("new_content", newest > (lastSeen == null ? 0 : lastSeen))
                .put("owner", userJson(corner.owner).put("role", corner.owner.role))
                .put("sponsor", corner.sponsor == null ? JSONObject.NULL : userJson(corner.sponsor))
                .put("sponsor_text", corner.sponsor == null ? JSONObject.NULL : corner.sponsorText)
                .put("sponsor_url", corner.sponsor == null ? JSONObject.NULL : corner.sponsorUrl);
    }

    /**
     * The corner with its whisps, newest first, each with its replies, oldest first. Reading it
     * marks every whisp in it as seen by the user.
     */
    private JSONObject cornerDetail(Corner corner, User user) throws JSONException {
        JSONArray list = new JSONArray();
        int newest = 0;
        for (int i = whisps.size() - 1; i >= 0; i--) {
            Whisp whisp = whisps.get(i);
            if (whisp.corner == corner && whisp.parent == null) {
                JSONArray replies = new JSONArray();
                for (Whisp reply : whisps) {
                    if (reply.parent == whisp) {
                        replies.put(whispJson(reply));
                    }
                }
                list.put(whispJson(whisp).put("replies", replies));
            }
            if (whisp.corner == corner) {
                newest = Math.max(newest, whisp.id);
            }
        }
        JSONObject detail = cornerJson(corner, user).put("whisps", list);
        seen.put(key(user, corner), newest);
        return detail;
    }

    private static JSONObject whispJson(Whisp whisp) throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder hashtags = new StringBuilder();
        Matcher tags = Pattern.compile("#\\w+").matcher(whisp.content);
        while (tags.find()) {
            hashtags.append(hashtags.length() > 0 ? " " : "").append(tags.group());
        }
        return new JSONObject().put("id", whisp.id).put("content", whisp.content)
                .put("hashtags", hashtags.toString()).put("created_at", format.format(whisp.createdAt))
                .put("image", whisp.image == null ? JSONObject.NULL : whisp.image)
                .put("owner", userJson(whisp.user));
    }

    private static JSONObject userJson(User user) throws JSONException {
        return new JSONObject().put("id", user.id).put("nick", user.nick).put("email", user.email);
    }

    private User addUser(String nick, String email, String password, String role) {
        User user = new User();
        user.id = users.size() + 1;
        user.nick = nick;
        user.email = email;
        user.password = password;
        user.role = role;
        users.add(user);
        return user;
    }

    private Corner addCorner(String name, double latitude, double longitude, User owner) {
        Corner corner = new Corner();
        corner.id = corners.size() + 1;
        corner.name = name;
        corner.latitude = latitude;
        corner.longitude = longitude;
        corner.owner = owner;
        corners.add(corner);
        return corner;
    }

    private Whisp addWhisp(Corner corner, Whisp parent, User user, String content, byte[] image) {
        Whisp whisp = new Whisp();
        whisp.id = whisps.size() + 1;
        whisp.corner = corner;
        whisp.parent = parent;
        whisp.user = user;
        whisp.content = content;
        whisp.createdAt = new Date();
        if (image != null) {
            String name = "whisp-" + whisp.id + ".jpg";
            images.put(name, image);
            whisp.image = IMAGE_URL + name;
        }
        whisps.add(whisp);
        return whisp;
    }

    private String newToken(User user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        return token;
    }

    private User userByNick(String nick) {
        for (User user : users) {
            if (user.nick.equalsIgnoreCase(nick)) {
                return user;
            }
        }
        return null;
    }

    private User userByEmail(String email) {
        for (User user : users) {
            if (user.email.equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    private Corner cornerById(int id) {
        return id >= 1 && id <= corners.size() ? corners.get(id - 1) : null;
    }

    private Whisp whispById(int id) {
        return id >= 1 && id <= whisps.size() ? whisps.get(id - 1) : null;
    }

    private static String key(User user, Corner corner) {
        return user.id + ":" + corner.id;
    }

    /**
     * Metres between the corner and the point, on a sphere of the Earth's mean radius.
     */
    private static double distance(Corner corner, double latitude, double longitude) {
        double dLat = Math.toRadians(latitude - corner.latitude);
        double dLng = Math.toRadians(longitude - corner.longitude);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(corner.latitude))
                * Math.cos(Math.toRadians(latitude)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private static Reply error(int status, String message) {
        try {
            return new Reply(status, new JSONObject().put("error", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
