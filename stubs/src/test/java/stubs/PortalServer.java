// Stand-in for the portal (the app's REST API, tab pages and module downloads), which cannot be had here:
// a small HTTP server on the settings' host that checks its own users and remembers what it is sent.
package stubs;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Runs one JDK HttpServer, bound to the host and port in the app's settings.json, that answers the
 * app's API, module-download, tab-page and image requests using users and module folders read from
 * stubs/portal when it starts. Each request is routed while the instance lock is held, so the
 * in-memory maps of users, modules, one-time Google and Apple codes, issued tokens, SSO links and
 * logged results, syncs, confirmations and downloads change one request at a time, and the list
 * accessors hand tests copies. Sign-in runs in steps: issueGoogleCode or issueAppleCode hands out
 * a code, auth/sso/google or auth/sso/apple/token trades it once for a token, auth/sso/link ties
 * that token's SSO id to the user whose userData currentUID matches, and auth/sso then answers
 * with that user's paxUid. start() keeps one instance per loaded class until stop() clears it.
 */
public final class PortalServer {
    /** The app's Apple service id (WebActivity's authorization request), the audience of Apple tokens. */
    static final String APPLE_CLIENT_ID = "YOUR_APPLE_SERVICE_ID";
    static final String REM_CODE = "remremrem";
    static final String RXT_CODE = "201903html-RXTappTool";

    private static final JsonAdapter<Object> JSON = new Moshi.Builder().build().adapter(Object.class);

    private static PortalServer instance;

    /** A module download as the portal received it: the module code and the request headers. */
    public static final class DownloadRequest {
        public final String code;
        public final Map<String, String> headers;

        DownloadRequest(String code, Map<String, String> headers) {
            this.code = code;
            this.headers = headers;
        }
    }

    private static final class User {
        final String username;
        final String password;
        final String paxUid;
        final List<String> tags;
        final Map<String, Object> userData;

        User(String username, String password, String paxUid, List<String> tags, Map<String, Object> userData) {
            this.username = username;
            this.password = password;
            this.paxUid = paxUid;
            this.tags = tags;
            this.userData = userData;
        }
    }

    private static final class Module {
        final float version;
        final byte[] zip;

        Module(float version, byte[] zip) {
            this.version = version;
            this.zip = zip;
        }
    }

    private final String host;
    private final String apiPath;
    private final String downloadPath;
    private final String projectId;
    private final String projectPath;
    private final HttpServer server;
    private final ExecutorService executor;
    private final List<User> users = new ArrayList<>();
    private final Map<String, Module> modules = new HashMap<>();
    private final Map<String, String[]> googleCodes = new HashMap<>();
    private final Map<String, String[]> appleCodes = new HashMap<>();
    /** Access tokens this portal issued (Google access tokens, Apple JWTs) -> SSO user id. */
    private final Map<String, String> ssoTokens = new HashMap<>();
    /** "type:ssoUserId" -> paxUid. */
    private final Map<String, String> links = new HashMap<>();
    /** "type:ssoUserId" -> the email sent with the link. */
    private final Map<String, String> linkEmails = new HashMap<>();
    private final Map<String, List<String>> quizResults = new HashMap<>();
    private final Map<String, List<String>> rxtResults = new HashMap<>();
    private final Map<String, List<String>> remSyncs = new HashMap<>();
    private final List<String> confirmations = new ArrayList<>();
    private final List<DownloadRequest> downloadRequests = new ArrayList<>();

    /**
     * Starts the portal on the settings' host, or returns the one already running. Each Robolectric
     * sandbox loads its own copy of this class, so tests that share the portal run in one sandbox.
     */
    public static synchronized PortalServer start() throws IOException {
        if (instance == null) {
            instance = new PortalServer(Paths.get(System.getProperty("user.dir")));
        }
        return instance;
    }

    /** Stops the portal; the next start() starts a fresh one. */
    public void stop() {
        synchronized (PortalServer.class) {
            server.stop(0);
            executor.shutdownNow();
            if (instance == this) instance = null;
        }
    }

    @SuppressWarnings("unchecked")
    private PortalServer(Path root) throws IOException {
        Map<String, Object> settings = (Map<String, Object>) JSON.fromJson(
                Files.readString(root.resolve("src/main/assets/settings.json")));
        host = (String) settings.get("host");
        apiPath = URI.create((String) settings.get("api")).getPath();
        downloadPath = settings.get("downloadActivity") + "/";
        projectId = (String) settings.get("projectId");
        projectPath = "/" + projectId + "/";

        for (Object item : (List<Object>) JSON.fromJson(Files.readString(root.resolve("stubs/portal/users.json")))) {
            Map<String, Object> user = (Map<String, Object>) item;
            users.add(new User((String) user.get("username"), (String) user.get("password"),
                    (String) user.get("paxUid"), (List<String>) user.get("tags"),
                    (Map<String, Object>) user.get("userData")));
        }

        try (Stream<Path> folders = Files.list(root.resolve("stubs/portal/modules"))) {
            for (Path folder : folders.filter(Files::isDirectory).collect(Collectors.toList())) {
                Map<String, Object> info = (Map<String, Object>) JSON.fromJson(
                        Files.readString(folder.resolve("info.json")));
                String code = folder.getFileName().toString();
                modules.put(code, new Module(((Number) info.get("version")).floatValue(), zip(code, folder)));
            }
        }

        URI uri = URI.create(host);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "portal");
            thread.setDaemon(true);
            return thread;
        });
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Zips a module folder in memory, each entry under "<code>/". */
    private static byte[] zip(String code, Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(folder)) {
            for (Path file : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                zip.putNextEntry(new ZipEntry(code + "/" + folder.relativize(file).toString().replace('\\', '/')));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    // ---- what tests and the sign-in stand-ins use

    public String url() {
        return host;
    }

    public synchronized String paxUid(String username) {
        User user = userWhere("username", username);
        return user == null ? null : user.paxUid;
    }

    /** Issues a server auth code as Google's sign-in would, redeemable once at auth/sso/google. */
    public synchronized String issueGoogleCode(String ssoUserId, String email) {
        String code = "google-code-" + UUID.randomUUID();
        googleCodes.put(code, new String[] {ssoUserId, email});
        return code;
    }

    /** Issues an authorization code as Apple's sign-in would, redeemable once at auth/sso/apple/token. */
    public synchronized String issueAppleCode(String sub, String email) {
        String code = "apple-code-" + UUID.randomUUID();
        appleCodes.put(code, new String[] {sub, email});
        return code;
    }

    /** Holds a module zip (entries under "<code>/") at that version, replacing any held one. */
    public synchronized void putModule(String code, float version, byte[] zip) {
        modules.put(code, new Module(version, zip));
    }

    public synchronized List<String> quizResults(String user) {
        return new ArrayList<>(quizResults.getOrDefault(user, Collections.emptyList()));
    }

    public synchronized List<String> rxtResults(String user) {
        return new ArrayList<>(rxtResults.getOrDefault(user, Collections.emptyList()));
    }

    public synchronized List<String> remSyncs(String paxUid) {
        return new ArrayList<>(remSyncs.getOrDefault(paxUid, Collections.emptyList()));
    }

    public synchronized List<String> confirmations() {
        return new ArrayList<>(confirmations);
    }

    public synchronized String linkedPaxUid(String type, String ssoUserId) {
        return links.get(type + ":" + ssoUserId);
    }

    public synchronized String linkedEmail(String type, String ssoUserId) {
        return linkEmails.get(type + ":" + ssoUserId);
    }

    public synchronized List<DownloadRequest> downloadRequests() {
        return new ArrayList<>(downloadRequests);
    }

    // ---- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            synchronized (this) {
                route(exchange);
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange);
        String method = exchange.getRequestMethod();

        if (query.containsKey("confirmkey")) {
            confirmations.add(query.get("confirmkey"));
            sendHtml(exchange, 200, "Confirmed", "<p>Your registration is confirmed.</p>");
        } else if (path.startsWith(apiPath) && method.equals("POST")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            post(exchange, path.substring(apiPath.length()), body);
        } else if (path.startsWith(apiPath) && method.equals("GET")) {
            get(exchange, path.substring(apiPath.length()), query);
        } else if (path.startsWith(downloadPath) && method.equals("GET")) {
            download(exchange, path.substring(downloadPath.length()));
        } else if (path.startsWith(projectPath + "images/") && path.endsWith(".png")) {
            send(exchange, 200, "image/png", png(path.substring((projectPath + "images/").length())));
        } else if (path.startsWith(projectPath) && path.substring(projectPath.length()).split("/").length == 2) {
            String[] parts = path.substring(projectPath.length()).split("/");
            page(exchange, parts[0], parts[1]);
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    @SuppressWarnings("unchecked")
    private void post(HttpExchange exchange, String call, String body) throws IOException {
        if (call.equals("rem/sync")) {
            User user = userWhere("paxUid", exchange.getRequestHeaders().getFirst("PaxUID"));
            if (user == null) {
                sendJson(exchange, 401, Collections.singletonMap("errors", Collections.singletonList("Unknown user")));
                return;
            }
            remSyncs.computeIfAbsent(user.paxUid, k -> new ArrayList<>()).add(body);
            sendJson(exchange, 200, Collections.singletonMap("lastModifiedDateUtc", System.currentTimeMillis() / 1000));
            return;
        }

        Object json;
        try {
            json = JSON.fromJson(body);
        } catch (IOException | RuntimeException e) {
            sendJson(exchange, 400, Collections.singletonMap("errors", Collections.singletonList("Malformed JSON")));
            return;
        }
        if (call.equals("quiz/results") || call.equals("rxt/results")) {
            String user = findPaxUid(json);
            (call.equals("quiz/results") ? quizResults : rxtResults)
                    .computeIfAbsent(user == null ? "anonymous" : user, k -> new ArrayList<>()).add(body);
            sendJson(exchange, 200, Collections.emptyMap());
            return;
        }

        Map<String, Object> request = json instanceof Map ? (Map<String, Object>) json : Collections.emptyMap();
        switch (call) {
            case "auth/login":
                sendJson(exchange, 200, login(request));
                break;
            case "auth/sso": {
                String ssoUserId = string(request, "ssoUserId");
                String paxUid = links.get(string(request, "type") + ":" + ssoUserId);
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("isValid", paxUid != null && ssoUserId.equals(ssoTokens.get(string(request, "accessToken"))));
                if ((Boolean) answer.get("isValid")) answer.put("paxUid", paxUid);
                sendJson(exchange, 200, answer);
                break;
            }
            case "auth/sso/link": {
                String ssoUserId = string(request, "ssoUserId");
                User user = userWhere("currentUID", string(request, "uid"));
                boolean valid = user != null && ssoUserId.equals(ssoTokens.get(string(request, "accessToken")));
                if (valid) {
                    links.put(string(request, "type") + ":" + ssoUserId, user.paxUid);
                    linkEmails.put(string(request, "type") + ":" + ssoUserId, string(request, "email"));
                }
                sendJson(exchange, 200, Collections.singletonMap("valid", String.valueOf(valid)));
                break;
            }
            case "auth/sso/google": {
                String[] identity = googleCodes.remove(string(request, "accessToken"));
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("isValid", identity != null);
                answer.put("accessToken", identity == null ? "" : "google-token-" + UUID.randomUUID());
                answer.put("ssoUserId", identity == null ? "" : identity[0]);
                answer.put("eMail", identity == null ? "" : identity[1]);
                if (identity != null) ssoTokens.put((String) answer.get("accessToken"), identity[0]);
                sendJson(exchange, 200, answer);
                break;
            }
            case "auth/sso/apple/token": {
                String[] identity = appleCodes.remove(string(request, "authorizationCode"));
                if (identity == null) {
                    sendJson(exchange, 400, Collections.singletonMap("error", "invalid_grant"));
                    break;
                }
                String token = appleToken(identity[0], identity[1]);
                ssoTokens.put(token, identity[0]);
                sendJson(exchange, 200, Collections.singletonMap("token", token));
                break;
            }
            default:
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private Map<String, Object> login(Map<String, Object> request) {
        String paxUid = string(request, "paxUid");
        User user;
        if (!paxUid.isEmpty()) {
            user = userWhere("paxUid", paxUid);
        } else {
            user = userWhere("username", string(request, "username"));
            if (user != null && !user.password.equals(string(request, "password"))) user = null;
        }

        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("isValid", user != null);
        if (user != null) {
            answer.put("userData", user.userData);
            answer.put("clientParticipantUID", user.paxUid);
            answer.put("errors", Collections.emptyList());
        } else {
            answer.put("errors", Collections.singletonList("Invalid username or password"));
        }
        return answer;
    }

    private void get(HttpExchange exchange, String call, Map<String, String> query) throws IOException {
        switch (call) {
            case "notifications/tags": {
                User user = userWhere("paxUid", exchange.getRequestHeaders().getFirst("PaxUID"));
                if (user == null) {
                    sendJson(exchange, 401, Collections.singletonMap("errors", Collections.singletonList("Unknown user")));
                } else {
                    sendJson(exchange, 200, Collections.singletonMap("tags", user.tags));
                }
                break;
            }
            case "rem/updaterequired": {
                if (userWhere("paxUid", exchange.getRequestHeaders().getFirst("PaxUID")) == null) {
                    sendJson(exchange, 401, Collections.singletonMap("errors", Collections.singletonList("Unknown user")));
                    break;
                }
                Module rem = modules.get(REM_CODE);
                sendJson(exchange, 200, rem != null && rem.version > Integer.parseInt(query.get("version")));
                break;
            }
            case "rxt/updaterequired": {
                Module rxt = modules.get(RXT_CODE);
                sendJson(exchange, 200, rxt != null && rxt.version > Float.parseFloat(query.get("version")));
                break;
            }
            default:
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void download(HttpExchange exchange, String code) throws IOException {
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        exchange.getRequestHeaders().forEach((name, values) -> headers.put(name, values.get(0)));
        downloadRequests.add(new DownloadRequest(code, Collections.unmodifiableMap(headers)));

        Module module = modules.get(code);
        if (userWhere("paxUid", headers.get("PaxUID")) == null) {
            send(exchange, 401, "text/plain", "Unknown user".getBytes(StandardCharsets.UTF_8));
        } else if (module == null) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else {
            exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + code + ".zip\"");
            send(exchange, 200, "application/zip", module.zip);
        }
    }

    private void page(HttpExchange exchange, String site, String tab) throws IOException {
        switch (tab) {
            case "noback":
                exchange.getResponseHeaders().add("Mobile-App-Disable-Back", "true");
                break;
            case "nonav":
                exchange.getResponseHeaders().add("Mobile-App-Hide-Nav-Bar", "true");
                break;
            case "moved":
                String query = exchange.getRequestURI().getQuery();
                exchange.getResponseHeaders().add("Location", projectPath + site + "/home?projectId=" + projectId
                        + (query == null ? "" : "&" + query));
                send(exchange, 302, "text/plain", new byte[0]);
                return;
            default:
        }
        sendHtml(exchange, 200, escape(tab) + " - " + escape(site),
                "<h1>" + escape(tab) + "</h1><p>Site: " + escape(site) + "</p>");
    }

    // ---- helpers

    private User userWhere(String field, String value) {
        if (value == null) return null;
        for (User user : users) {
            String candidate = field.equals("username") ? user.username
                    : field.equals("paxUid") ? user.paxUid
                    : (String) user.userData.get(field);
            if (value.equals(candidate)) return user;
        }
        return null;
    }

    private static String string(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value == null ? "" : value.toString();
    }

    /** The first "paxuid" field (any case) found in the JSON, searching depth first. */
    @SuppressWarnings("unchecked")
    private static String findPaxUid(Object json) {
        if (json instanceof Map) {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) json).entrySet()) {
                if (entry.getKey().equalsIgnoreCase("paxuid") && entry.getValue() instanceof String) {
                    return (String) entry.getValue();
                }
            }
            for (Object value : ((Map<String, Object>) json).values()) {
                String found = findPaxUid(value);
                if (found != null) return found;
            }
        } else if (json instanceof List) {
            for (Object value : (List<Object>) json) {
                String found = findPaxUid(value);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** An unsigned JWT ("alg": "none") carrying the Apple identity. */
    private String appleToken(String sub, String email) {
        Map<String, Object> header = new LinkedHashMap<>();
        header.put("alg", "none");
        header.put("typ", "JWT");
        Map<String, Object> payload = new LinkedHashMap<>();
        // Apple's identity tokens name Apple as their issuer; this one names the portal's host
        // instead.
        payload.put("iss", host);
        payload.put("aud", APPLE_CLIENT_ID);
        payload.put("sub", sub);
        payload.put("email", email);
        payload.put("iat", System.currentTimeMillis() / 1000);
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        // Apple's identity tokens are signed JWTs, whereas this one is unsigned ("alg": "none")
        // and its signature part is empty, so any check of the signature would reject it.
        return base64.encodeToString(JSON.toJson(header).getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(JSON.toJson(payload).getBytes(StandardCharsets.UTF_8)) + ".";
    }

    /** A small square PNG whose colour follows the name. */
    private static byte[] png(String name) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(name.hashCode() | 0x404040).getRGB();
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
            query.put(name, equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void sendJson(HttpExchange exchange, int status, Object json) throws IOException {
        send(exchange, status, "application/json; charset=UTF-8", JSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendHtml(HttpExchange exchange, int status, String title, String body) throws IOException {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>"
                + body + "</body></html>";
        send(exchange, status, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
