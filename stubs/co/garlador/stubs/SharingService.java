/*
 * Stand-in for the sharing service that EventDispatcher talks to: a small working replacement on
 * the JDK's HttpServer for tests and the example. Not the real service.
 *
 * Everything it answers comes from what it has received or been told (setSharingPath,
 * setAvailable, setClockSkew). Requests carry X-App-Id, X-App-Key and X-Identity; each distinct
 * X-Identity gets a user id "u1", "u2", ... the first time it is seen.
 */
package co.garlador.stubs;

import com.google.gson.*;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SharingService {
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final HttpServer server;
    private final ExecutorService executor;
    private final String shareHost;
    private volatile boolean available = true;
    private volatile long clockSkewMs;

    // All state below is guarded by "this".
    private final Map<String, String> users = new HashMap<>();            // X-Identity -> user id
    private final Map<String, List<JsonObject>> outboxes = new HashMap<>(); // user id -> pending events
    private final Map<String, String> sharingPaths = new HashMap<>();     // app id -> path
    private final List<JsonObject> events = new ArrayList<>();
    private final Map<String, JsonObject> shares = new LinkedHashMap<>();
    private final Map<String, byte[]> gifs = new HashMap<>();
    private final List<JsonObject> debugData = new ArrayList<>();
    private final List<Headers> requestHeaders = new ArrayList<>();

    private SharingService(String shareHost) throws IOException {
        this.shareHost = shareHost;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "sharing-service-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public static SharingService start(String shareHost) throws IOException {
        SharingService service = new SharingService(shareHost);
        service.server.start();
        return service;
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); executor.shutdownNow(); }

    public synchronized void setSharingPath(String appId, String path) { sharingPaths.put(appId, path); }

    public void setAvailable(boolean available) { this.available = available; }

    /** Makes the service's clock (its serverTime) run skewMs ahead of this machine's. */
    public void setClockSkew(long skewMs) { this.clockSkewMs = skewMs; }

    public synchronized List<JsonObject> events() { return copies(events); }

    public synchronized List<String> eventNames() {
        List<String> names = new ArrayList<>();
        for (JsonObject e : events) names.add(str(e, "event"));
        return names;
    }

    public synchronized Map<String, JsonObject> shares() {
        Map<String, JsonObject> copy = new LinkedHashMap<>();
        shares.forEach((k, v) -> copy.put(k, v.deepCopy()));
        return copy;
    }

    public synchronized byte[] gif(String shareId) {
        byte[] bytes = gifs.get(shareId);
        return bytes == null ? null : bytes.clone();
    }

    public synchronized List<JsonObject> debugData() { return copies(debugData); }

    public synchronized List<String> headers(String name) {
        List<String> values = new ArrayList<>();
        for (Headers h : requestHeaders) values.add(h.getFirst(name));
        return values;
    }

    private static List<JsonObject> copies(List<JsonObject> list) {
        List<JsonObject> copy = new ArrayList<>();
        for (JsonObject o : list) copy.add(o.deepCopy());
        return copy;
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            byte[] body;
            try (InputStream in = ex.getRequestBody()) { body = in.readAllBytes(); }
            synchronized (this) { requestHeaders.add(ex.getRequestHeaders()); }
            if (!available) { reply(ex, 503, error("service unavailable")); return; }
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            try {
                if (method.equals("POST") && path.equals("/v1/events")) {
                    reply(ex, 200, events(ex.getRequestHeaders(), parse(body).getAsJsonArray()));
                } else if (method.equals("POST") && path.equals("/v1/shares")) {
                    String key = storeShare(parse(body).getAsJsonObject(), true);
                    JsonObject data = new JsonObject();
                    int dot = key.indexOf('.');
                    data.addProperty("id", dot < 0 ? key : key.substring(dot + 1));
                    reply(ex, 200, wrap(data));
                } else if (method.equals("POST") && path.equals("/v1/shares/sync")) {
                    JsonArray held = new JsonArray();
                    for (JsonElement e : parse(body).getAsJsonArray()) {
                        String key = storeShare(e.getAsJsonObject(), false);
                        synchronized (this) { held.add(shares.get(key).deepCopy()); }
                    }
                    reply(ex, 200, held);
                } else if (method.equals("PUT") && path.matches("/v1/shares/[^/]+/gif")) {
                    String shareId = path.substring("/v1/shares/".length(), path.length() - "/gif".length());
                    synchronized (this) { gifs.put(shareId, body); }
                    JsonObject data = new JsonObject();
                    data.addProperty("id", shareId);
                    data.addProperty("size", body.length);
                    reply(ex, 200, wrap(data));
                } else if (method.equals("POST") && path.equals("/v1/debug")) {
                    JsonObject debug = parse(body).getAsJsonObject();
                    synchronized (this) { debugData.add(debug); }
                    reply(ex, 200, new JsonObject());
                } else {
                    reply(ex, 404, error("not found: " + method + " " + path));
                }
            } catch (JsonParseException | IllegalStateException | IllegalArgumentException e) {
                reply(ex, 400, error("bad request: " + e.getMessage()));
            }
        }
    }

    private synchronized JsonObject events(Headers headers, JsonArray batch) {
        List<JsonObject> received = new ArrayList<>();
        for (JsonElement e : batch) received.add(e.getAsJsonObject()); // validate the whole batch first
        String sender = userId(headers.getFirst("X-Identity"));
        for (JsonObject event : received) {
            events.add(event);
            JsonElement data = event.get("eventData");
            String fromUrl = data != null && data.isJsonObject() ? str(data.getAsJsonObject(), "fromUrl") : null;
            String code = referralCode(fromUrl);
            if (code == null) continue;
            String now = TIME.format(Instant.now());
            JsonObject share = shares.get(code);
            if (share != null) {
                share.addProperty("state", "clicked");
                share.addProperty("updatedAt", now);
            }
            String owner = code.substring(0, code.indexOf('.'));
            if (!owner.equals(sender)) {
                JsonObject clickData = new JsonObject();
                clickData.addProperty("sharingId", code.substring(code.indexOf('.') + 1));
                clickData.addProperty("fromUrl", fromUrl);
                JsonObject click = new JsonObject();
                click.addProperty("event", "share-clicked");
                click.addProperty("localTime", now);
                click.add("eventData", clickData);
                outboxes.computeIfAbsent(owner, k -> new ArrayList<>()).add(click);
            }
        }
        String path = sharingPaths.get(headers.getFirst("X-App-Id"));
        String linkPath = path == null ? "" : (path.startsWith("/") ? path.substring(1) : path);
        JsonArray pending = new JsonArray();
        List<JsonObject> outbox = outboxes.remove(sender);
        if (outbox != null) outbox.forEach(pending::add);
        JsonObject reply = new JsonObject();
        reply.addProperty("serverTime", System.currentTimeMillis() + clockSkewMs);
        reply.addProperty("sharingUrlPath", path);
        reply.addProperty("referralLink", "https://" + shareHost + "/" + linkPath + "?_m=" + sender);
        reply.add("events", pending);
        return reply;
    }

    /** Stores a share under its key ("id", else "shareId"); returns the key. */
    private synchronized String storeShare(JsonObject share, boolean replaceHeld) {
        String key = share.has("id") ? str(share, "id") : str(share, "shareId");
        if (key == null || key.isEmpty()) throw new IllegalArgumentException("share has no id or shareId");
        JsonObject held = shares.get(key);
        if (held == null || replaceHeld) {
            JsonObject stored = share.deepCopy();
            for (String kept : new String[] {"state", "updatedAt"}) {
                if (held != null && held.has(kept)) stored.add(kept, held.get(kept));
            }
            shares.put(key, stored);
        }
        return key;
    }

    private synchronized String userId(String identity) {
        return users.computeIfAbsent(identity == null ? "" : identity, k -> "u" + (users.size() + 1));
    }

    /** The "_m" query parameter of url when it has the form userId.shareId, else null. */
    private static String referralCode(String url) {
        if (url == null) return null;
        String query;
        try { query = URI.create(url).getRawQuery(); } catch (IllegalArgumentException e) { return null; }
        if (query == null) return null;
        for (String pair : query.split("&")) {
            if (!pair.startsWith("_m=")) continue;
            String value = URLDecoder.decode(pair.substring(3), StandardCharsets.UTF_8);
            int dot = value.indexOf('.');
            return dot > 0 && dot < value.length() - 1 ? value : null;
        }
        return null;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static JsonElement parse(byte[] body) { return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)); }

    private static JsonObject wrap(JsonObject data) { JsonObject o = new JsonObject(); o.add("data", data); return o; }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject(); o.addProperty("error", message); return o;
    }

    private static void reply(HttpExchange ex, int status, JsonElement json) throws IOException {
        byte[] bytes = GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }
}
