package app.dalretor.live;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class YouTubeLoopback implements AutoCloseable {
    private final HttpServer server;
    /**
     * A single daemon thread serves every callback, with room for four more queued. Any request
     * beyond that is refused by AbortPolicy, and the daemon flag keeps the thread from holding the
     * JVM open.
     */
    private final ExecutorService worker = new ThreadPoolExecutor(
        1,
        1,
        0,
        TimeUnit.SECONDS,
        new ArrayBlockingQueue<>(4),
        runnable -> {
            var thread = new Thread(runnable, "DalreTor-YouTube-Callback");
            thread.setDaemon(true);
            return thread;
        },
        new ThreadPoolExecutor.AbortPolicy()
    );
    /**
     * Each instance draws a new verifier and state: 32 random bytes, which become 43 base64url
     * characters without padding.
     */
    private final String verifier = random();
    private final String state = random();
    /**
     * One-shot latch: only the first valid callback, whether code or error, settles `code`. Any
     * later callback gets a 400.
     */
    private final AtomicBoolean accepted = new AtomicBoolean();
    private final CompletableFuture<String> code = new CompletableFuture<>();
    /**
     * Fixed at construction, five minutes after it. receive compares against this value on every
     * request.
     */
    private final long expiresAt = System.currentTimeMillis() + 5 * 60 * 1000;

    public YouTubeLoopback() throws IOException {
        // Port 0 lets the OS pick a free port. The actual port is read back from the server
        // address wherever it is needed.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 4);
        server.setExecutor(worker);
        server.createContext("/", this::receive);
        server.start();
    }

    static String random() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    public String redirect() {
        // Uses the bound port, so the URL matches exactly the Host value that receive requires.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public String verifier() { return verifier; }
    public CompletableFuture<String> code() { return code; }
    public long expiresAt() { return expiresAt; }

    /**
     * The client id must have the form digits-lowercase.apps.googleusercontent.com. The challenge
     * is base64url(SHA-256(verifier)), sent with method S256. Challenge and state are already
     * URL-safe, so they are appended without encoding.
     */
    public URI authorization(String client) throws Exception {
        if (!client.matches("[0-9]+-[a-z0-9]+\\.apps\\.googleusercontent\\.com")) {
            throw new IllegalArgumentException("Invalid Google client");
        }
        String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
            MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII))
        );
        return URI.create(
            "https://accounts.google.com/o/oauth2/v2/auth"
                + "?client_id=" + enc(client)
                + "&redirect_uri=" + enc(redirect())
                + "&response_type=code"
                + "&scope=" + enc("openid https://www.googleapis.com/auth/youtube.readonly")
                + "&access_type=offline&prompt=consent"
                + "&code_challenge_method=S256&code_challenge=" + challenge
                + "&state=" + state
        );
    }

    private static String enc(String value) { return URLEncoder.encode(value, StandardCharsets.UTF_8); }

    /**
     * Checks a URL string received from elsewhere before use. It must be https on
     * accounts.google.com at the OAuth path, with no user info, explicit port or fragment, and be
     * at most 4096 characters. A malformed string already makes URI.create throw
     * IllegalArgumentException.
     */
    public static URI safeAuthorization(String value) {
        var uri = URI.create(value);
        if (!"https".equals(uri.getScheme())
            || !"accounts.google.com".equals(uri.getHost())
            || !"/o/oauth2/v2/auth".equals(uri.getPath())
            || uri.getUserInfo() != null
            || uri.getPort() != -1
            || uri.getFragment() != null
            || value.length() > 4096) {
            throw new IllegalArgumentException("Invalid Google authorization URL");
        }
        return uri;
    }

    /**
     * Any failed check throws IllegalArgumentException, which leaves the 400 status and the
     * generic text in place.
     */
    private void receive(HttpExchange request) throws IOException {
        int status = 400;
        String text = "This authorization could not be accepted. Return to Minecraft and reconnect.";
        try {
            var host = "127.0.0.1:" + server.getAddress().getPort();
            var uri = request.getRequestURI();
            if (!request.getRequestMethod().equals("GET")
                || request.getRemoteAddress().getAddress().isLoopbackAddress() != true
                || !host.equals(request.getRequestHeaders().getFirst("Host"))
                || !uri.getRawPath().equals("/")
                || uri.isAbsolute()
                || uri.toString().length() > 16384
                || System.currentTimeMillis() >= expiresAt
            ) throw new IllegalArgumentException();
            var query = new HashMap<String, String>();
            // Every query part must contain '=' and each key may appear once. For example,
            // "code=a&code=b" is rejected because put returns the earlier value. Bad percent
            // escapes make URLDecoder throw, which also ends in a 400.
            if (uri.getRawQuery() == null) throw new IllegalArgumentException();
            for (var part : uri.getRawQuery().split("&")) {
                var pair = part.split("=", 2);
                if (pair.length != 2) throw new IllegalArgumentException();
                var key = URLDecoder.decode(pair[0], StandardCharsets.UTF_8);
                var value = URLDecoder.decode(pair[1], StandardCharsets.UTF_8);
                if (query.put(key, value) != null) throw new IllegalArgumentException();
            }
            var receivedState = query.get("state");
            // Compares in constant time. A different length simply yields false.
            if (receivedState == null || !MessageDigest.isEqual(
                state.getBytes(StandardCharsets.US_ASCII), receivedState.getBytes(StandardCharsets.UTF_8)
            )) throw new IllegalArgumentException();
            var receivedCode = query.get("code");
            var error = query.get("error");
            // An error parameter wins over any code. Waiters on `code` then see a
            // CancellationException.
            if (error != null) {
                if (!accepted.compareAndSet(false, true)) throw new IllegalArgumentException();
                code.completeExceptionally(new CancellationException("YouTube authorization declined"));
                status = 200;
                text = "Authorization declined. You can return to Minecraft.";
            } else {
                if (receivedCode == null || receivedCode.isBlank() || receivedCode.length() > 8192
                    || receivedCode.chars().anyMatch(Character::isISOControl)
                    || !accepted.compareAndSet(false, true)) throw new IllegalArgumentException();
                code.complete(receivedCode);
                status = 200;
                text = "Authorization received. Return to Minecraft to finish connecting.";
            }
        } catch (IllegalArgumentException ignored) {
            // Keep malformed local callbacks generic and non-reflective.
        }
        // These headers go on every reply, the 400 included.
        request.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        request.getResponseHeaders().set("Cache-Control", "no-store");
        request.getResponseHeaders().set("Referrer-Policy", "no-referrer");
        request.getResponseHeaders().set("X-Content-Type-Options", "nosniff");
        request.getResponseHeaders().set("Content-Security-Policy", "default-src 'none'; frame-ancestors 'none'");
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        try {
            request.sendResponseHeaders(status, bytes.length);
            request.getResponseBody().write(bytes);
        } finally {
            // The exchange is closed even when sending the headers or body fails.
            request.close();
        }
    }

    @Override public void close() {
        server.stop(0);
        worker.shutdownNow();
        // Has no effect if the future already holds a result. Otherwise waiters get a
        // CancellationException.
        code.cancel(false);
    }

    /**
     * Keeps the verifier and state out of logs and string output.
     */
    @Override public String toString() { return "[protected YouTube authorization]"; }
}
