// Stand-in for the DalreTor account service and for Mojang's session server (not the real services): one local HTTP server.
// Start: java standin.service.AccountService [port] [state file]   (or -Ddalretor.accounts.port=PORT; default 8765; 0 = any free port).
// With a state file, devices, tokens, settings backups, history archives and market observations are saved there on each change and
// loaded at start (stubs/start.sh: run/service-state.json); without one (AccountService.start, as tests use it) they live in memory only.
// Point the mod and the host stand-in at it: -Ddalretor.accounts.url=http://127.0.0.1:PORT -Dminecraft.sessionserver.url=http://127.0.0.1:PORT
// Approve a device code: open http://127.0.0.1:PORT/account/pair (a form), or GET/POST http://127.0.0.1:PORT/pair?code=XXXX-XXXX-XXXX
// Site pushes: GET http://127.0.0.1:PORT/site lists what MarketBridge sent.
package standin.service;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AccountService {
    private static final long CODE_LIFETIME = 5 * 60_000L, CHALLENGE_LIFETIME = 2 * 60_000L, DAY = 86_400_000L;
    private static final String CODE_LETTERS = "BCDFGHJKLMNPQRSTVWXZ23456789";
    private record Challenge(UUID profile, String name, String serverId, long expiresAt) {}
    private static final class Device { final UUID profile; final String userCode; final long expiresAt; boolean approved; Device(UUID p, String c, long e) { profile = p; userCode = c; expiresAt = e; } }
    private static final class Settings { long revision; boolean enabled; int retentionDays = 30; }
    private record Archive(long revision, String text, String digest, int bytes, long updatedAt, long expiresAt) {}
    private record Preferences(long revision, JsonObject value) {}
    private record State(Map<String, Device> devices, Map<String, UUID> tokens, Map<UUID, Preferences> preferences, Map<UUID, Settings> historySettings, Map<String, Archive> archives, MarketObservations market) {}
    private static final Gson GSON = new Gson();
    private static final Set<String> CHANGES = Set.of("device", "token", "device-revoke", "preferences", "history", "market-contribute");

    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "account-service"); t.setDaemon(true); return t; });
    private final Map<String, UUID> joins = new HashMap<>();                 // serverId -> profile that joined it at the session server
    private final Map<String, Challenge> challenges = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();             // deviceCode -> pairing
    private final Map<String, UUID> tokens = new HashMap<>();                // bearer device credential -> profile
    private final Map<UUID, Preferences> preferences = new HashMap<>();
    private final Map<UUID, Settings> historySettings = new HashMap<>();
    private final Map<String, Archive> archives = new HashMap<>();           // "<scope>|<kind>" -> archive
    private final Map<UUID, ArrayDeque<Long>> uploads = new HashMap<>();
    private final List<JsonObject> sitePushes = new ArrayList<>();
    private MarketObservations market = new MarketObservations();
    private final LiveSessions live = new LiveSessions();
    private final Path stateFile;                                            // null: state in memory only

    private AccountService(int port, Path stateFile) throws IOException {
        this.stateFile = stateFile;
        if (stateFile != null && Files.exists(stateFile)) {
            State s = GSON.fromJson(Files.readString(stateFile), State.class);
            devices.putAll(s.devices()); tokens.putAll(s.tokens()); preferences.putAll(s.preferences()); historySettings.putAll(s.historySettings()); archives.putAll(s.archives()); market = s.market();
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the service on 127.0.0.1 (port 0 = any free port). */
    public static AccountService start(int port) throws IOException { return new AccountService(port, null); }
    public int port() { return server.getAddress().getPort(); }
    public String url() { return "http://127.0.0.1:" + port(); }
    public void close() { server.stop(0); executor.shutdownNow(); }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("dalretor.accounts.port", 8765);
        AccountService service = new AccountService(port, args.length > 1 ? Path.of(args[1]) : null);
        System.out.println("DalreTor account service stand-in on " + service.url());
        System.out.println("  client settings: -Ddalretor.accounts.url=" + service.url() + " -Dminecraft.sessionserver.url=" + service.url());
        System.out.println("  approve device codes at " + service.url() + "/account/pair ; site pushes at " + service.url() + "/site");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            try {
                if (path.equals("/session/minecraft/join") && exchange.getRequestMethod().equals("POST")) { sessionJoin(body(exchange)); send(exchange, 204, null, null); }
                else if (path.equals("/session/minecraft/hasJoined")) { JsonObject joined = hasJoined(query.get("username"), query.get("serverId")); if (joined == null) send(exchange, 204, null, null); else json(exchange, 200, joined); }
                else if (path.equals("/pair") || path.equals("/account/pair")) pairPage(exchange, query);
                else if (path.equals("/site") && exchange.getRequestMethod().equals("GET")) { JsonArray all = new JsonArray(); synchronized (this) { sitePushes.forEach(all::add); } json(exchange, 200, all); }
                else if (path.startsWith("/v1/") && exchange.getRequestMethod().equals("POST")) { String op = path.substring(4); JsonObject reply = operation(op, exchange.getRequestHeaders().getFirst("Authorization"), body(exchange)); if (CHANGES.contains(op)) save(); json(exchange, 200, reply); }
                else throw new Failure(404, "not_found");
            } catch (Failure failure) {
                JsonObject error = new JsonObject(); error.addProperty("code", failure.code); json(exchange, failure.status, error);
            } catch (RuntimeException invalid) {
                JsonObject error = new JsonObject(); error.addProperty("code", "invalid_request"); json(exchange, 400, error);
            }
        }
    }

    private JsonObject operation(String op, String authorization, JsonObject body) {
        switch (op) {
            case "challenge": return challenge(body);
            case "device": return device(body);
            case "token": return token(body);
            case "licence": throw new Failure(403, "licence_refused"); // the stand-in's licence check always refuses
            default: break;
        }
        UUID profile = authenticate(authorization);
        return switch (op) {
            case "device-check" -> { JsonObject o = new JsonObject(); o.addProperty("profile", profile.toString()); o.addProperty("state", "active"); yield o; }
            case "device-revoke" -> { synchronized (this) { tokens.remove(authorization.substring(7)); } System.out.println("[accounts] device revoked for " + profile); JsonObject o = new JsonObject(); o.addProperty("revoked", 1); yield o; }
            case "preferences" -> preferences(profile, body);
            case "history" -> history(profile, body);
            case "site" -> { JsonObject push = body.deepCopy(); push.addProperty("profile", profile.toString()); synchronized (this) { sitePushes.add(push); } System.out.println("[accounts] site push " + body.get("kind") + " from " + profile); yield new JsonObject(); }
            case "kick", "tiktok" -> { JsonObject o = new JsonObject(); o.addProperty("state", "unlicensed"); yield o; }
            case "youtube" -> throw new Failure(403, "auction_or_allaccess_required");
            case "market-contribute" -> market.contribute(profile, body);
            case "market-query" -> market.query(profile, body);
            case "live" -> live.handle(profile, body);
            default -> throw new Failure(404, "unknown_operation");
        };
    }

    // ---- Mojang session server stand-in: a join is recorded and checked by serverId ----
    private synchronized void sessionJoin(JsonObject body) {
        String token = body.get("accessToken").getAsString(), serverId = body.get("serverId").getAsString();
        // Any non-blank accessToken is accepted, and it is never checked against selectedProfile;
        // Mojang's session server refuses a token that is not valid for the selected profile with
        // 403 ForbiddenOperationException.
        if (token.isBlank() || serverId.isBlank()) throw new Failure(403, "ForbiddenOperationException");
        joins.put(serverId, uuid(body.get("selectedProfile").getAsString()));
    }
    private synchronized JsonObject hasJoined(String username, String serverId) {
        // A recorded join here has no lifetime, and hasJoined does not consume it, so the same
        // serverId keeps answering until device() removes it or another join replaces it.
        UUID profile = serverId == null ? null : joins.get(serverId);
        if (profile == null || username == null || username.isBlank()) return null;
        // The reply echoes whatever username was asked and carries only id and name; Mojang's
        // hasJoined answers 204 unless the username belongs to the profile that joined, and its
        // reply also holds a properties array with the skin textures.
        JsonObject o = new JsonObject(); o.addProperty("id", profile.toString().replace("-", "")); o.addProperty("name", username); return o;
    }

    // ---- join handshake and device pairing ----
    private synchronized JsonObject challenge(JsonObject body) {
        UUID profile = UUID.fromString(body.get("profile").getAsString());
        String name = body.get("name").getAsString(), id = secret(16), serverId = HexFormat.of().formatHex(bytes(20));
        challenges.put(id, new Challenge(profile, name, serverId, System.currentTimeMillis() + CHALLENGE_LIFETIME));
        JsonObject o = new JsonObject(); o.addProperty("challenge", id); o.addProperty("profile", profile.toString()); o.addProperty("serverId", serverId); return o;
    }
    private synchronized JsonObject device(JsonObject body) {
        Challenge challenge = challenges.remove(body.get("challenge").getAsString());
        if (challenge == null || challenge.expiresAt < System.currentTimeMillis()) throw new Failure(403, "challenge_expired");
        JsonObject joined = hasJoined(challenge.name, challenge.serverId);
        joins.remove(challenge.serverId);
        if (joined == null || !uuid(joined.get("id").getAsString()).equals(challenge.profile)) throw new Failure(403, "join_not_verified");
        String deviceCode = secret(24), userCode;
        do userCode = group() + "-" + group() + "-" + group(); while (findCode(userCode) != null);
        Device device = new Device(challenge.profile, userCode, System.currentTimeMillis() + CODE_LIFETIME);
        devices.put(deviceCode, device);
        System.out.println("[accounts] device code issued for " + challenge.name + " (" + challenge.profile + "); approve it at /account/pair");
        JsonObject o = new JsonObject(); o.addProperty("deviceCode", deviceCode); o.addProperty("userCode", userCode); o.addProperty("expiresAt", device.expiresAt); o.addProperty("interval", 1); return o;
    }
    private synchronized JsonObject token(JsonObject body) {
        String deviceCode = body.get("deviceCode").getAsString();
        Device device = devices.get(deviceCode);
        if (device == null) throw new Failure(400, "invalid_grant");
        if (device.expiresAt < System.currentTimeMillis()) { devices.remove(deviceCode); throw new Failure(400, "expired_token"); }
        if (!device.approved) throw new Failure(400, "authorization_pending");
        devices.remove(deviceCode);
        String token = secret(32); tokens.put(token, device.profile);
        JsonObject o = new JsonObject(); o.addProperty("token", token); o.addProperty("profile", device.profile.toString()); return o;
    }
    /** Approves a pending, unexpired user code; false when there is none. */
    public synchronized boolean approve(String userCode) {
        Device device = userCode == null ? null : findCode(userCode.trim().toUpperCase(Locale.ROOT));
        if (device == null || device.expiresAt < System.currentTimeMillis()) return false;
        device.approved = true; save(); System.out.println("[accounts] device approved for " + device.profile); return true;
    }
    private Device findCode(String userCode) { for (Device d : devices.values()) if (d.userCode.equals(userCode)) return d; return null; }
    private void pairPage(HttpExchange exchange, Map<String, String> query) throws IOException {
        String code = query.get("code");
        if ((code == null || code.isBlank()) && exchange.getRequestMethod().equals("POST")) code = query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("code");
        String page;
        int status = 200;
        if (code == null || code.isBlank()) page = "<p>Enter the code shown in DalreTor's account connection screen.</p>";
        else if (approve(code)) page = "<p>Approved. Return to Minecraft: the device connects in a moment.</p>";
        else { status = 404; page = "<p>Unknown or expired code.</p>"; }
        String html = "<!doctype html><title>DalreTor device pairing (stand-in)</title><h1>Connect a device</h1>" + page
                + "<form method=post action=/account/pair><input name=code placeholder=XXXX-XXXX-XXXX> <button>Approve</button></form>";
        send(exchange, status, "text/html; charset=utf-8", html);
    }
    private synchronized UUID authenticate(String authorization) {
        UUID profile = authorization == null || !authorization.startsWith("Bearer ") ? null : tokens.get(authorization.substring(7));
        if (profile == null) throw new Failure(401, "device_reauthentication_required");
        return profile;
    }

    // ---- settings backups: a revision per account; writes and clears must name the current revision ----
    private synchronized JsonObject preferences(UUID profile, JsonObject body) {
        Preferences current = preferences.getOrDefault(profile, new Preferences(0, new JsonObject()));
        if (body.has("action")) {
            if (body.get("revision").getAsLong() != current.revision) throw new Failure(409, "preferences_conflict");
            JsonObject value = switch (body.get("action").getAsString()) {
                case "write" -> body.getAsJsonObject("value");
                case "clear" -> new JsonObject();
                default -> throw new Failure(400, "invalid_preferences");
            };
            if (value == null || value.toString().getBytes(StandardCharsets.UTF_8).length > 65536) throw new Failure(400, "invalid_preferences");
            current = new Preferences(current.revision + 1, value.deepCopy());
            preferences.put(profile, current);
        }
        JsonObject o = new JsonObject(); o.addProperty("revision", current.revision); o.add("value", current.value.deepCopy()); return o;
    }

    // ---- private history archives ----
    private synchronized JsonObject history(UUID profile, JsonObject body) {
        long now = System.currentTimeMillis();
        Settings settings = historySettings.computeIfAbsent(profile, p -> new Settings());
        String operation = body.get("operation").getAsString();
        if (operation.equals("settings") || operation.equals("configure")) {
            if (operation.equals("configure")) {
                int days = body.get("retentionDays").getAsInt();
                if (!Set.of(1, 7, 30, 90).contains(days)) throw new Failure(400, "invalid_private_history");
                if (body.get("revision").getAsLong() != settings.revision) throw new Failure(409, "history_settings_conflict");
                settings.enabled = body.get("enabled").getAsBoolean(); settings.retentionDays = days; settings.revision++;
                long limit = now + days * DAY; // shortening retention shortens current archive lifetimes
                archives.replaceAll((key, a) -> key.startsWith(profile + "@") && a.expiresAt > limit ? new Archive(a.revision, a.text, a.digest, a.bytes, a.updatedAt, limit) : a);
            }
            JsonObject o = new JsonObject(); o.addProperty("revision", settings.revision); o.addProperty("enabled", settings.enabled); o.addProperty("retentionDays", settings.retentionDays); return o;
        }
        String scope = body.get("scope").getAsString(), kind = body.get("kind").getAsString();
        if (!scope.toLowerCase(Locale.ROOT).startsWith(profile + "@") || scope.length() > 300 || !Set.of("payments", "trades").contains(kind)) throw new Failure(400, "invalid_private_history");
        String key = scope.substring(0, 36).toLowerCase(Locale.ROOT) + scope.substring(36) + "|" + kind;
        archives.entrySet().removeIf(e -> e.getValue().expiresAt <= now);
        Archive archive = archives.get(key);
        JsonObject o = new JsonObject();
        switch (operation) {
            case "inspect" -> {
                if (archive == null) { o.addProperty("state", "missing"); o.addProperty("revision", 0); }
                else { o.addProperty("state", "saved"); metadata(o, archive); o.addProperty("updatedAt", archive.updatedAt); }
            }
            case "upload" -> {
                if (!settings.enabled) throw new Failure(403, "private_history_consent_required");
                long revision = body.get("revision").getAsLong();
                if (revision != (archive == null ? 0 : archive.revision)) throw new Failure(409, "private_history_conflict");
                if (revision >= 9007199254740990L) throw new Failure(400, "invalid_private_history");
                String text = body.get("text").getAsString();
                byte[] data = text.getBytes(StandardCharsets.UTF_8);
                if (data.length < 1 || data.length > 2 * 1024 * 1024) throw new Failure(400, "invalid_private_history");
                if (archive == null && archives.keySet().stream().filter(k -> k.startsWith(profile + "@")).count() >= 8) throw new Failure(409, "private_history_capacity");
                ArrayDeque<Long> recent = uploads.computeIfAbsent(profile, p -> new ArrayDeque<>());
                while (!recent.isEmpty() && recent.peekFirst() < now - 3_600_000L) recent.removeFirst();
                if (recent.size() >= 60) throw new Failure(429, "private_history_rate_limited");
                recent.addLast(now);
                Archive stored = new Archive(revision + 1, text, sha256(data), data.length, now, now + settings.retentionDays * DAY);
                archives.put(key, stored);
                o.addProperty("state", "stored"); metadata(o, stored);
            }
            case "download" -> {
                if (archive == null) throw new Failure(404, "private_history_missing");
                o.addProperty("state", "archive"); o.addProperty("restore", "review_required"); o.addProperty("text", archive.text); metadata(o, archive); o.addProperty("updatedAt", archive.updatedAt);
            }
            case "delete" -> o.addProperty("deleted", archives.remove(key) == null ? 0 : 1);
            default -> throw new Failure(400, "invalid_private_history");
        }
        return o;
    }
    private static void metadata(JsonObject o, Archive a) { o.addProperty("revision", a.revision); o.addProperty("expiresAt", a.expiresAt); o.addProperty("bytes", a.bytes); o.addProperty("digest", a.digest); }

    // ---- helpers ----
    private synchronized void save() {
        if (stateFile == null) return;
        try {
            String text; synchronized (market) { text = GSON.toJson(new State(devices, tokens, preferences, historySettings, archives, market)); }
            Path temporary = stateFile.resolveSibling(stateFile.getFileName() + ".tmp");
            Files.writeString(temporary, text); Files.move(temporary, stateFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) { System.out.println("[accounts] state not saved: " + e); }
    }
    private static String sha256(byte[] data) { try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data)); } catch (Exception e) { throw new IllegalStateException(e); } }
    private byte[] bytes(int n) { byte[] b = new byte[n]; random.nextBytes(b); return b; }
    private String secret(int n) { return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes(n)); }
    private String group() { StringBuilder s = new StringBuilder(); for (int i = 0; i < 4; i++) s.append(CODE_LETTERS.charAt(random.nextInt(CODE_LETTERS.length()))); return s.toString(); }
    private static UUID uuid(String value) { return UUID.fromString(value.length() == 32 ? value.replaceFirst("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5") : value); }
    private static JsonObject body(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonElement parsed = text.isBlank() ? new JsonObject() : JsonParser.parseString(text);
        if (!parsed.isJsonObject()) throw new Failure(400, "invalid_request");
        return parsed.getAsJsonObject();
    }
    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw != null) for (String part : raw.split("&")) { int i = part.indexOf('='); if (i > 0) out.put(URLDecoder.decode(part.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8)); }
        return out;
    }
    private static void json(HttpExchange exchange, int status, JsonElement value) throws IOException { send(exchange, status, "application/json", value.toString()); }
    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        if (text == null) { exchange.sendResponseHeaders(status, -1); return; }
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length);
        exchange.getResponseBody().write(data);
    }
}
