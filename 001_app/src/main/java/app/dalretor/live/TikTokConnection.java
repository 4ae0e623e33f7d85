package app.dalretor.live;

import app.dalretor.account.AccountRuntime;
import app.dalretor.payments.LiveQueue;

import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public final class TikTokConnection implements AutoCloseable {
    public record Status(String phase, String detail) {}
    public record Delivery(UUID profile, long generation, UUID session, LiveQueue.Event event, String channel, boolean chat) {}

    interface Gateway { JsonObject request(UUID profileId, JsonObject payload) throws Exception; }
    interface Transport { CompletableFuture<WebSocket> open(URI uri, WebSocket.Listener listener); }

    private final Gateway gateway;
    private final Transport transport;
    private final Consumer<Delivery> delivery;
    private final ScheduledThreadPoolExecutor io = new ScheduledThreadPoolExecutor(1, runnable -> {
        Thread thread = new Thread(runnable, "DalreTor-TikTok");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicLong generation = new AtomicLong();
    private final AtomicLong attempt = new AtomicLong();
    private final AtomicInteger pendingFrames = new AtomicInteger();
    private volatile UUID account;
    private volatile UUID session;
    private volatile TikTokProtocol.Grant grant;
    private volatile WebSocket socket;
    private volatile long leaseDeadline;
    private volatile Status status = new Status("Disconnected", "Link your own TikTok account on DalreTor, then receive here.");
    private long nextCheck;
    private long boundary;
    private long retryAt;
    private int automaticRetries;
    private long framesReceived;
    private long eventsReceived;
    private long filteredEvents;
    private long otherMessages;

    /** Human-readable receiving snapshot: creator, counters and chat state. */
    private String receivingDetail() {
        var value = grant;
        return "@" + (value == null ? "?" : value.creator()) + " · " + eventsReceived + " events · "
                + framesReceived + " frames · chat " + (value != null && value.chat() ? "on" : "off");
    }

    public TikTokConnection(Consumer<Delivery> delivery) {
        this(delivery, (owner, body) -> (JsonObject) AccountRuntime.INSTANCE.connection()
                .tiktokDelivery(owner, body).get(16, TimeUnit.SECONDS),
                (uri, listener) -> HttpClient.newBuilder()
                        .connectTimeout(Duration.ofSeconds(5))
                        .followRedirects(HttpClient.Redirect.NEVER)
                        .build().newWebSocketBuilder()
                        .connectTimeout(Duration.ofSeconds(8))
                        .buildAsync(uri, listener));
    }

    TikTokConnection(Consumer<Delivery> delivery, Gateway gateway, Transport transport) {
        this.delivery = delivery;
        this.gateway = gateway;
        this.transport = transport;
        io.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        io.scheduleWithFixedDelay(this::watch, 250, 500, TimeUnit.MILLISECONDS);
    }

    public Status status() { return status; }
    public UUID account() { return account; }
    public String channel() { var value = grant; return value == null ? "" : value.user(); }

    private boolean current(long token) { return generation.get() == token && !io.isShutdown(); }
    private boolean validLease() { return leaseDeadline > System.nanoTime(); }
    public boolean accepts(Delivery value) {
        return value != null && current(value.generation) && Objects.equals(account, value.profile)
                && Objects.equals(session, value.session) && validLease()
                && channel().equals(value.channel);
    }

    private void dispatch(Runnable action) {
        try { io.execute(action); } catch (RejectedExecutionException ignored) {}
    }

    private JsonObject request(String operation, UUID session, UUID grant) {
        var body = new JsonObject(); body.addProperty("operation", operation);
        body.addProperty("session", session.toString());
        if (grant != null) body.addProperty("grant", grant.toString());
        return body;
    }

    public void connect(UUID profileId, UUID sessionId) {
        automaticRetries = 0;
        start(profileId, sessionId);
    }

    private void start(UUID profileId, UUID sessionId) {
        retryAt = 0;
        Objects.requireNonNull(profileId); Objects.requireNonNull(sessionId);
        long token = generation.incrementAndGet();
        attempt.incrementAndGet();
        WebSocket previous = socket; socket = null;
        if (previous != null) previous.abort();
        account = profileId; session = sessionId; grant = null; leaseDeadline = 0;
        status = new Status("Connecting", "Checking your owned channel and the shared free-plan allowance.");
        dispatch(() -> {
            if (!current(token)) return;
            otherMessages = 0; filteredEvents = 0; eventsReceived = 0; framesReceived = 0;
            try {
                var candidate = TikTokProtocol.grant(gateway.request(profileId,
                        request("grant", sessionId, null)), System.currentTimeMillis(), true);
                if (!current(token)) {
                    if (candidate.state().equals("ready")) {
                        try { gateway.request(profileId, request("release", sessionId, candidate.id())); } catch (Exception ignored) {}
                    }
                    return;
                }
                if (!candidate.state().equals("ready")) { blocked(candidate.state()); return; }
                grant = candidate; renewLease(candidate);
                nextCheck = System.currentTimeMillis() + 30_000L;
                long attemptId = attempt.incrementAndGet();
                var listener = listener(profileId, sessionId, token, attemptId);
                transport.open(TikTokProtocol.socket(candidate, System.currentTimeMillis()), listener)
                        .whenComplete((opened, error) -> {
                            if (error == null && current(token) && attempt.get() == attemptId) return;
                            if (error != null) dispatch(() -> { if (current(token) && attempt.get() == attemptId)
                                pause("Connection failed", "Waiting to retry automatically. Automatic retry uses a bounded backoff."); });
                            else opened.abort();
                        });
            } catch (Exception ignored) {
                if (current(token)) pause("Connection paused", "Check your DalreTor account, license and free-plan allowance, then retry.");
            }
        });
    }

    private void renewLease(TikTokProtocol.Grant value) {
        long ms = Math.max(0, value.leaseExpiresAt() - System.currentTimeMillis() - 1000L);
        leaseDeadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(Math.min(60_000L, ms));
    }

    private void blocked(String state) {
        String text = switch (state) {
            case "offline" -> "Link your TikTok account on DalreTor first.";
            case "capacity" -> "The 25 shared TikTok connections are in use. Try again after a slot is free.";
            case "cooldown" -> "Wait at least 65 seconds between connection attempts.";
            case "primary_required", "busy" -> "Only the verified primary game session can receive TikTok events.";
            case "quota" -> "The shared free-plan request allowance is exhausted. Try again after its reset.";
            case "unlicensed" -> "Auction or All Access is required.";
            default -> "This connection expired. Retry when ready.";
        };
        pause("Delivery paused", text);
        if (Set.of("capacity", "quota", "cooldown", "primary_required", "busy", "offline").contains(state)) {
            long delay = switch (state) {
                case "capacity" -> 30L * 60_000L;
                case "quota" -> 60L * 60_000L;
                case "offline" -> 5L * 60_000L;
                default -> 65_000L;
            };
            retryAt = System.currentTimeMillis() + delay;
            status = new Status("Delivery paused", text + " Automatically checking again in " + delay / 1000 + " seconds.");
        }
    }

    private void pause(String phase, String text) {
        UUID previousAccount = account;
        UUID previousSession = session;
        var previousGrant = grant;
        grant = null; leaseDeadline = 0;
        var previousSocket = socket; socket = null;
        attempt.incrementAndGet();
        if (previousSocket != null) previousSocket.abort();
        if (Set.of("Stream offline", "Stream ended", "Connection closed", "Connection failed",
                "Connection interrupted", "Verification paused", "Verification expired")
                .contains(phase) && previousAccount != null && previousSession != null) {
            long delay = retryDelayMillis(automaticRetries++);
            retryAt = System.currentTimeMillis() + delay;
            text += " Automatic check in " + delay / 1_000L + " seconds.";
        } else {
            retryAt = 0;
        }
        status = new Status(phase, text);
        if (previousAccount != null && previousSession != null && previousGrant != null) {
            dispatch(() -> { try { gateway.request(previousAccount, request("release", previousSession, previousGrant.id())); } catch (Exception ignored) {} });
        }
    }

    static long retryDelayMillis(int failures) {
        return Math.min(30L * 60_000L, 65_000L * (1L << Math.min(5, Math.max(0, failures))));
    }

    private void watch() {
        long token = generation.get();
        var profileId = account; var sessionId = session; var previous = grant;
        if (profileId != null && sessionId != null && previous == null
                && retryAt > 0 && System.currentTimeMillis() >= retryAt && current(token)) {
            start(profileId, sessionId);
            return;
        }
        if (profileId == null || previous == null || socket == null || !current(token)) return;
        if (!validLease()) { pause("Verification expired", "Reconnect this account and choose Receive TikTok here."); return; }
        if (System.currentTimeMillis() < nextCheck) return;
        nextCheck = System.currentTimeMillis() + 30_000L;
        try {
            var checked = TikTokProtocol.grant(gateway.request(profileId,
                    request("check", sessionId, previous.id())), System.currentTimeMillis(), false);
            if (!current(token)) return;
            if (!checked.state().equals("ready")) { blocked(checked.state()); return; }
            if (!previous.id().equals(checked.id()) || !previous.generation().equals(checked.generation())
                    || !previous.user().equals(checked.user()) || !previous.creator().equals(checked.creator())) {
                pause("Account changed", "TikTok ownership changed. Choose Receive TikTok here again."); return;
            }
            boolean chatChanged = previous.chat() != checked.chat(); grant = checked; renewLease(checked);
            if (chatChanged) delivery.accept(new Delivery(profileId, token, sessionId, null, checked.user(), checked.chat()));
        } catch (Exception ignored) {
            if (current(token)) pause("Verification paused", "Account verification failed. Check your connection before retrying.");
        }
    }

    private WebSocket.Listener listener(UUID profileId, UUID sessionId, long token, long attemptId) {
        return new WebSocket.Listener() {
            private final StringBuilder text = new StringBuilder();
            private boolean active() { return current(token) && attempt.get() == attemptId; }
            @Override public void onOpen(WebSocket opened) {
                if (!active()) { opened.abort(); return; }
                socket = opened; boundary = System.currentTimeMillis();
                status = new Status("Connecting", "Managed connection opened; waiting for the verified channel's LIVE.");
                opened.request(1);
                dispatch(() -> { if (active()) { var value = grant;
                    delivery.accept(new Delivery(profileId, token, sessionId, null, value.user(), value.chat())); } });
            }
            @Override public CompletionStage<?> onText(WebSocket opened, CharSequence chunk, boolean last) {
                if (!active()) { opened.abort(); return CompletableFuture.completedFuture(null); }
                if (text.length() + chunk.length() > 256 * 1024) { opened.abort();
                    dispatch(() -> { if (active()) pause("Protocol paused", "TikTok sent an oversized frame."); });
                    return CompletableFuture.completedFuture(null);
                }
                text.append(chunk);
                if (last) {
                    String raw = text.toString(); text.setLength(0);
                    if (pendingFrames.incrementAndGet() > 16) {
                        pendingFrames.decrementAndGet(); opened.abort();
                        dispatch(() -> { if (active()) pause("Delivery overloaded", "TikTok delivery exceeded the bounded input queue. Retry after the burst."); });
                    } else dispatch(() -> {
                        try { if (active() && validLease()) frame(raw, profileId, sessionId, token, attemptId); }
                        finally { pendingFrames.decrementAndGet(); }
                    });
                }
                opened.request(1); return CompletableFuture.completedFuture(null);
            }
            @Override public CompletionStage<?> onBinary(WebSocket opened, ByteBuffer data, boolean last) {
                opened.abort(); dispatch(() -> { if (active()) pause("Protocol mismatch", "Expected Euler JSON/v2. No events were inferred from binary data."); });
                return CompletableFuture.completedFuture(null);
            }
            @Override public CompletionStage<?> onClose(WebSocket opened, int code, String reason) {
                dispatch(() -> { if (active()) { pause(code == 4404 || code == 4005 ? "Stream offline" : "Connection closed",
                        code == 4429 ? "The provider's shared free allowance is full. No paid upgrade was made."
                        : "Choose Receive TikTok here when ready. Offline checks back off to protect the shared free allowance."); } });
                return CompletableFuture.completedFuture(null);
            }
            @Override public void onError(WebSocket opened, Throwable failure) {
                dispatch(() -> { if (active()) pause("Connection interrupted", "Waiting for an automatic retry; provider credentials are kept private."); });
            }
        };
    }

    private void frame(String raw, UUID profileId, UUID sessionId, long token, long attemptId) {
        try {
            framesReceived++;
            for (var message : TikTokProtocol.messages(raw)) {
                if (!current(token) || attempt.get() != attemptId || !validLease()) return;
                String type = TikTokProtocol.text(message, "type", 100);
                if (type.equals("workerInfo")) {
                    var data = TwitchProtocol.object(message, "data");
                    if (!TikTokProtocol.text(data, "schemaVersion", 10).equals("v2")) throw new IllegalArgumentException("Unexpected schema");
                    continue;
                }
                if (type.equals("tiktok.connect")) {
                    automaticRetries = 0;
                    status = new Status(eventsReceived > 0 ? "Receiving events" : "LIVE connected", receivingDetail());
                    continue;
                }
                if (type.equals("room.status")) {
                    String state = TikTokProtocol.text(TwitchProtocol.object(message, "data"), "state", 24);
                    if (Set.of("offline", "ended", "error").contains(state)) {
                        pause("Stream offline", "The provider reported the stream is no longer available."); return;
                    }
                    if (state.equals("connected")) status = new Status(eventsReceived > 0 ? "Receiving events" : "LIVE connected", receivingDetail());
                    continue;
                }
                if (TikTokProtocol.ended(message)) { pause("Stream ended", "Waiting for the next LIVE."); return; }
                var value = grant;
                LiveQueue.Event event = TikTokProtocol.event(message, value.user(), boundary,
                        System.currentTimeMillis(), value.chat());
                if (event != null) {
                    eventsReceived++;
                    status = new Status("Receiving events", receivingDetail());
                    delivery.accept(new Delivery(profileId, token, sessionId, event, value.user(), value.chat()));
                } else {
                    if (Set.of("WebcastChatMessage", "WebcastSocialMessage", "WebcastLikeMessage", "WebcastGiftMessage", "WebcastMemberMessage").contains(type)) filteredEvents++;
                    else otherMessages++;
                    status = new Status(eventsReceived > 0 ? "Receiving events" : "Waiting for events",
                            receivingDetail() + " · skipped " + filteredEvents + " / other " + otherMessages);
                }
            }
        } catch (Exception ignored) {
            pause("Protocol paused", "A TikTok frame could not be validated. Retry after checking provider compatibility.");
        }
    }

    public void disconnect() {
        var profileId = account; var sessionId = session; var oldGrant = grant;
        generation.incrementAndGet(); attempt.incrementAndGet();
        account = null; session = null; grant = null; leaseDeadline = 0; retryAt = 0;
        var old = socket; socket = null; if (old != null) old.abort();
        status = new Status("Disconnected", "TikTok receiving stopped here. Provider unlinking is managed on DalreTor.");
        if (profileId != null && sessionId != null && oldGrant != null)
            dispatch(() -> { try { gateway.request(profileId, request("release", sessionId, oldGrant.id())); } catch (Exception ignored) {} });
    }

    @Override public void close() { disconnect(); io.shutdown(); }
}
