/*
 * Connects one player account to the live chat of a broadcast on that account's own YouTube
 * channel, and hands each parsed chat event or moderation action to a delivery consumer. connect
 * either loads a saved token or runs a loopback consent flow whose code the broker exchanges for a
 * token. discover then lists the owned channels and their active broadcasts, select picks one, and
 * open starts a streamed chat read. A single daemon executor runs every task, so token, cursor,
 * retry and discovery fields are touched only on its thread. The generation counter marks work as
 * stale after each connect or disconnect, and the attempt counter does the same for the callbacks
 * of a replaced stream. A once-a-second watch task rediscovers broadcasts, expires consent and
 * restarts a stream before its token lapses.
 */
package app.dalretor.live;

import app.dalretor.account.AccountConnection;
import app.dalretor.account.AccountRuntime;
import app.dalretor.payments.LiveQueue;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import youtube.api.v3.StreamList;

public final class YouTubeConnection implements AutoCloseable {
    /**
     * The id and chat values pass through YouTubeProtocol.id, and the title through
     * TwitchProtocol.clean, before one is built in discover.
     */
    public record Broadcast(String id, String chat, String title, String channel) {}
    /**
     * Each Status is replaced whole and never edited in place; authorizationUrl and expiresAt are
     * set only while awaiting authorization, and state() carries the broadcast list forward.
     */
    public record Status(String phase, String detail, String authorizationUrl, long expiresAt, List<Broadcast> broadcasts) {}
    /**
     * Each one built here carries exactly one of event or moderation; generation and chat let
     * accepts drop deliveries created before a reconnect or a broadcast switch.
     */
    public record Delivery(UUID profile, long generation, String chat, LiveQueue.Event event, YouTubeProtocol.Moderation moderation) {}

    /**
     * Takes a JSON object whose "operation" is "config", "exchange" or "refresh" and returns the
     * reply for that player.
     */
    interface Broker {
        JsonObject request(UUID player, JsonObject request) throws Exception;
    }

    /**
     * The package-private constructor takes this, Broker and Credentials, so other implementations
     * can stand in for the account runtime, the credential store and the network.
     */
    interface Transport {
        JsonObject get(String path, String accessToken) throws Exception;

        YouTubeGrpcTransport.Stream stream(String accessToken,
                                           String chat,
                                           String cursor,
                                           Consumer<StreamList.LiveChatMessageListResponse> response,
                                           Consumer<io.grpc.Status.Code> failure);
    }

    /**
     * Holds the token as a Gson JSON document per player; when supported() is false, persist skips
     * saving.
     */
    interface Credentials {
        String load(UUID player) throws Exception;

        void save(UUID player, String document) throws Exception;

        void delete(UUID player) throws Exception;

        boolean supported();
    }

    /**
     * After each discovery, both automatic and manual rediscovery wait this long, so broadcasts
     * are polled at most every two minutes.
     */
    private static final long BROADCAST_RETRY_MS = 120_000L;
    /**
     * renew refreshes a token that expires within this window, and watch restarts an open stream
     * inside the same window.
     */
    private static final long STREAM_RENEWAL_HEADROOM_MS = 60_000L;

    /**
     * With a single thread, the tasks run one at a time, which is why the plain fields below need
     * no locking.
     */
    private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, task -> {
        Thread thread = new Thread(task, "DalreTor-YouTube");
        thread.setDaemon(true);
        return thread;
    });
    private final Broker broker;
    private final Credentials credentials;
    private final Transport transport;
    private final Consumer<Delivery> delivery;
    /**
     * Bumped by connect and disconnect; tasks capture the value and return early once it has moved
     * on.
     */
    private final AtomicLong generation = new AtomicLong();
    /**
     * Bumped each time a stream or consent flow is stopped or a stream is opened; callbacks that
     * captured an older value do nothing.
     */
    private final AtomicLong attempt = new AtomicLong();

    private volatile UUID player;
    private volatile String chat = "";
    private volatile Status status = new Status("Disconnected", "Connect your own YouTube channel", "", 0L, List.of());
    private volatile YouTubeGrpcTransport.Stream stream;
    private volatile YouTubeLoopback authorization;
    /**
     * These fields are read and written only from executor tasks.
     */
    private Token token;
    private String cursor = "";
    private int retries;
    private boolean retryPending;
    /**
     * Wall-clock millisecond time before which refreshBroadcasts and watch will not call discover.
     */
    private long discoverAfterMs;

    public YouTubeConnection(Consumer<Delivery> delivery) {
        // The default broker blocks for at most 16 seconds on the account connection's future.
        this(delivery, (player, request) -> {
            try {
                return AccountRuntime.INSTANCE.connection().youtubeToken(player, request)
                        .get(16, TimeUnit.SECONDS);
            } catch (ExecutionException error) {
                // Unwraps the future's failure so that failure() can match a ProviderFailure by
                // its type.
                if (error.getCause() instanceof Exception cause) throw cause;
                throw error;
            }
        }, new ProtectedCredentials(), new DirectTransport());
    }

    YouTubeConnection(Consumer<Delivery> delivery,
                      Broker broker,
                      Credentials credentials,
                      Transport transport) {
        this.delivery = Objects.requireNonNull(delivery);
        this.broker = broker;
        this.credentials = credentials;
        this.transport = transport;
        // Delayed tasks, such as pending reconnect timers, are dropped when the executor shuts
        // down instead of being run.
        this.executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        // watch first runs one second after construction and then one second after each run ends.
        this.executor.scheduleWithFixedDelay(this::watch, 1, 1, TimeUnit.SECONDS);
    }

    public Status status() { return status; }
    public UUID account() { return player; }
    public String channel() { return chat; }

    /**
     * A delivery is accepted only if nothing has changed since it was made: same generation,
     * executor not shut down, same player and same chat. A null candidate is rejected.
     */
    public boolean accepts(Delivery candidate) {
        return candidate != null
                && current(candidate.generation)
                && Objects.equals(player, candidate.profile)
                && chat.equals(candidate.chat);
    }

    private boolean current(long gen) {
        // Once the executor is shut down, every generation counts as stale.
        return gen == generation.get() && !executor.isShutdown();
    }

    /**
     * After shutdown, execute throws RejectedExecutionException; swallowing it lets late transport
     * callbacks simply be dropped.
     */
    private void dispatch(Runnable task) {
        try {
            executor.execute(task);
        } catch (RejectedExecutionException ignored) {
        }
    }

    private void state(String phase, String detail) {
        // Keeps the current broadcast list and clears the consent URL and its expiry.
        status = new Status(phase, detail, "", 0L, status.broadcasts);
    }

    private void stopTransport() {
        // The attempt counter is bumped before closing, so callbacks still in flight from the
        // closing stream see a mismatch and return.
        attempt.incrementAndGet();
        YouTubeGrpcTransport.Stream activeStream = stream;
        stream = null;
        if (activeStream != null) activeStream.close();
        YouTubeLoopback activeAuthorization = authorization;
        authorization = null;
        if (activeAuthorization != null) activeAuthorization.close();
    }

    public void connect(UUID playerId) {
        Objects.requireNonNull(playerId);
        // A repeat connect for the same player while connecting or awaiting approval is ignored,
        // which keeps the consent URL already shown valid.
        if (playerId.equals(player) && Set.of("Connecting", "Awaiting authorization").contains(status.phase)) return;
        // The generation moves before the transport stops, so any callback from the old stream
        // already fails current().
        long gen = generation.incrementAndGet();
        stopTransport();
        player = playerId;
        chat = "";
        status = new Status("Connecting", "Checking your protected YouTube connection", "", 0L, List.of());
        dispatch(() -> {
            if (!current(gen)) return;
            // These fields are reset inside the task because only the executor thread may touch
            // them.
            token = null; cursor = ""; retries = 0; retryPending = false;
            try {
                // The configuration is requested first, so a broker failure goes to failure()
                // before any stored credential is read.
                JsonObject configuration = broker.request(playerId, operation("config"));
                if (!current(gen)) return;
                String saved = credentials.load(playerId);
                // A saved token is checked by validate, which may throw and go to failure(). renew
                // refreshes it if it expires within 60 s, and discover then runs without any
                // consent step.
                if (saved != null) {
                    token = new Gson().fromJson(saved, Token.class);
                    validate(token);
                    renew(gen);
                    discover(gen);
                    return;
                }
                YouTubeLoopback loopback = new YouTubeLoopback();
                // The loopback is built before this check, so if a newer connect won the race it
                // is closed here rather than left listening.
                if (!current(gen)) {
                    loopback.close();
                    return;
                }
                authorization = loopback;
                String consent = loopback.authorization(text(configuration, "clientId", 200)).toString();
                status = new Status("Awaiting authorization", "Open Google and approve read access for your own channel", consent, loopback.expiresAt(), List.of());
                // The code future completes on some other thread, so handling is moved back onto
                // the executor. The identity check ignores a loopback already replaced, expired by
                // watch or stopped.
                loopback.code().whenComplete((code, failure) -> dispatch(() -> {
                    if (!current(gen) || authorization != loopback) return;
                    if (failure != null) {
                        loopback.close();
                        authorization = null;
                        state("Authorization ended", "Connect again when you are ready.");
                        return;
                    }
                    try {
                        JsonObject exchange = operation("exchange");
                        exchange.addProperty("code", code);
                        exchange.addProperty("verifier", loopback.verifier());
                        exchange.addProperty("redirectUri", loopback.redirect());
                        JsonObject response = broker.request(playerId, exchange);
                        if (!current(gen)) return;
                        // A null fallback means the exchange reply must include a refresh token,
                        // or validate throws.
                        token = parse(response, null);
                        persist(gen);
                        discover(gen);
                    } catch (Exception error) {
                        failure(gen, error);
                    } finally {
                        loopback.close();
                        if (authorization == loopback) authorization = null;
                    }
                }));
            } catch (Exception error) {
                failure(gen, error);
            }
        });
    }

    /**
     * Uses the current generation without bumping it, and does nothing before discoverAfterMs, so
     * repeated calls within two minutes of a discovery are ignored.
     */
    public void refreshBroadcasts() {
        long gen = generation.get();
        dispatch(() -> {
            if (!current(gen) || token == null || System.currentTimeMillis() < discoverAfterMs) return;
            try {
                // The old stream and chat are dropped before rediscovery, so events from the
                // earlier broadcast stop.
                stopStream(); chat = ""; cursor = "";
                renew(gen); discover(gen);
            } catch (Exception error) { failure(gen, error); }
        });
    }

    private void discover(long gen) throws Exception {
        if (!current(gen) || token == null) return;
        // Set before any network call, so a discovery that fails still delays the next automatic
        // attempt.
        discoverAfterMs = System.currentTimeMillis() + BROADCAST_RETRY_MS;
        JsonObject channels = transport.get("channels?part=id&mine=true&maxResults=50", token.access);
        if (!current(gen)) return;
        // Only one page of up to 50 channels is read; a next-page token means more channels than
        // that, and the listing is rejected.
        if (!text(channels, "nextPageToken", 8192).isBlank()) throw new IllegalStateException("Too many channels");
        HashSet<String> ownedChannels = new HashSet<>();
        for (JsonElement element : items(channels))
            ownedChannels.add(YouTubeProtocol.id(text(element.getAsJsonObject(), "id", 160)));
        if (ownedChannels.isEmpty()) {
            state("No channel", "This Google identity has no YouTube channel. Disconnect and choose the correct identity.");
            return;
        }
        ArrayList<Broadcast> available = new ArrayList<>();
        String pageToken = "";
        // Reads at most 10 pages of up to 50, so 500 broadcasts. If page index 9 still returns a
        // next-page token, the listing throws instead of being cut short.
        for (int page = 0; page < 10; page++) {
            JsonObject response = transport.get("liveBroadcasts?part=id,snippet,status&broadcastStatus=active&broadcastType=all&maxResults=50"
                    + (pageToken.isBlank() ? "" : "&pageToken=" + URLEncoder.encode(pageToken, StandardCharsets.UTF_8)), token.access);
            if (!current(gen)) return;
            for (JsonElement item : items(response)) {
                JsonObject object = item.getAsJsonObject();
                JsonObject snippet = object.getAsJsonObject("snippet");
                String channel = YouTubeProtocol.id(text(snippet, "channelId", 160));
                // Active broadcasts on channels the identity does not own are skipped.
                if (!ownedChannels.contains(channel)) continue;
                String id = YouTubeProtocol.id(text(object, "id", 160));
                String activeChat = text(snippet, "liveChatId", 512);
                // A broadcast with no live chat id has nothing to stream, so it is left out.
                if (activeChat.isBlank()) continue;
                available.add(new Broadcast(id, YouTubeProtocol.id(activeChat),
                        TwitchProtocol.clean(text(snippet, "title", 500)), channel));
            }
            pageToken = text(response, "nextPageToken", 8192);
            if (pageToken.isBlank()) break;
            if (page == 9) throw new IllegalStateException("Broadcast listing exceeded limit");
        }
        status = new Status(available.isEmpty() ? "No live broadcast" : "Choose broadcast",
                available.isEmpty() ? "Authorized. Automatically checking for your next broadcast every two minutes." : "Choose the broadcast whose events you want to receive.",
                "", 0L, List.copyOf(available));
        // With exactly one broadcast it is picked automatically; select queues a new task, which
        // runs after this discovery returns.
        if (available.size() == 1) select(available.getFirst().id);
    }

    public void select(String broadcastId) {
        long gen = generation.get();
        dispatch(() -> {
            if (!current(gen) || token == null) return;
            // Only ids in the latest listed broadcasts are accepted; an unknown id is silently
            // ignored.
            Broadcast selected = status.broadcasts.stream().filter(item -> item.id.equals(broadcastId)).findFirst().orElse(null);
            if (selected == null) return;
            // The cursor is cleared so the new chat starts from a fresh baseline, and retry
            // backoff restarts at zero.
            stopStream(); chat = selected.chat; cursor = ""; retries = 0; retryPending = false;
            try { renew(gen); open(gen); } catch (Exception error) { failure(gen, error); }
        });
    }

    /**
     * Unlike stopTransport, this leaves any consent flow open.
     */
    private void stopStream() {
        attempt.incrementAndGet();
        YouTubeGrpcTransport.Stream active = stream;
        stream = null;
        if (active != null) active.close();
        // The attempt bump already disarms a scheduled retry task; clearing the flag lets retry
        // schedule a new one.
        retryPending = false;
    }

    private void open(long gen) {
        if (!current(gen) || token == null || chat.isBlank()) return;
        // This value identifies this stream in all of its callbacks.
        long active = attempt.incrementAndGet();
        String activeChat = chat;
        // An empty cursor means a fresh start; getAndSet(false) below flags only the first
        // response as the baseline for YouTubeProtocol.batch.
        boolean establishingBaseline = cursor.isBlank();
        AtomicBoolean emitBaseline = new AtomicBoolean(establishingBaseline);
        state("Connecting", "Opening YouTube live chat");
        // The response callback runs on the transport's own thread, not on the executor.
        stream = transport.stream(token.access, activeChat, cursor, response -> {
            if (!current(gen) || active != attempt.get()) return;
            // Each response is handled on the connection thread; the stream waits for it to finish.
            CompletableFuture<Void> completed = new CompletableFuture<>();
            dispatch(() -> {
                try {
                    if (!current(gen) || active != attempt.get()) {
                        completed.complete(null);
                        return;
                    }
                    YouTubeProtocol.Batch batch = YouTubeProtocol.batch(response, activeChat,
                            System.currentTimeMillis(), emitBaseline.getAndSet(false));
                    for (LiveQueue.Event event : batch.events())
                        delivery.accept(new Delivery(player, gen, activeChat, event, null));
                    for (YouTubeProtocol.Moderation moderation : batch.moderation())
                        delivery.accept(new Delivery(player, gen, activeChat, null, moderation));
                    // The cursor is saved after each batch, so a reconnect through open resumes
                    // after the last batch handled.
                    cursor = batch.cursor();
                    retries = 0;
                    state("Connected", batch.rejected() == 0
                            ? "Receiving events directly from your YouTube broadcast"
                            : "Receiving events; malformed provider entries were rejected");
                    // When the broadcast has ended, the chat is cleared and the phase set to "No
                    // live broadcast", which lets watch rediscover once discoverAfterMs passes.
                    if (batch.ended()) {
                        stopStream(); chat = ""; cursor = "";
                        discoverAfterMs = System.currentTimeMillis() + BROADCAST_RETRY_MS;
                        state("No live broadcast", "Automatically checking for your next broadcast every two minutes.");
                    }
                    completed.complete(null);
                } catch (Exception error) {
                    completed.completeExceptionally(error);
                }
            });
            // Blocks the transport thread for up to 20 s. A timeout, an interrupt or an exception
            // in processing becomes an IllegalStateException raised into the transport's callback.
            try {
                completed.get(20, TimeUnit.SECONDS);
            } catch (Exception error) {
                throw new IllegalStateException("YouTube response processing interrupted");
            }
        }, code -> dispatch(() -> {
            if (!current(gen) || active != attempt.get()) return;
            // The stream has already ended, so the field is cleared without closing it.
            stream = null;
            if (code == io.grpc.Status.Code.UNAUTHENTICATED) {
                // Setting expiry to zero forces renew to refresh the token before the retried
                // open.
                token.expiresAt = 0L;
                retry(gen);
            } else if (code == io.grpc.Status.Code.RESOURCE_EXHAUSTED || code == io.grpc.Status.Code.PERMISSION_DENIED
                    || code == io.grpc.Status.Code.NOT_FOUND || code == io.grpc.Status.Code.INVALID_ARGUMENT
                    || code == io.grpc.Status.Code.UNIMPLEMENTED || code == io.grpc.Status.Code.DATA_LOSS) {
                // These codes are not retried; delivery stays paused until the user refreshes or
                // selects a broadcast.
                stopStream();
                state("Delivery paused", code == io.grpc.Status.Code.RESOURCE_EXHAUSTED
                        ? "YouTube quota or connection limit reached. Retry later."
                        : "YouTube rejected this chat connection. Refresh broadcasts to retry.");
            } else retry(gen);
        }));
        // connect or disconnect on another thread can bump attempt while transport.stream runs;
        // the stream just made is then closed at once.
        if (active != attempt.get()) stopStream();
    }

    private void retry(long gen) {
        // Only one reconnect may be pending, and none is made without a chosen chat.
        if (retryPending || !current(gen) || chat.isBlank()) return;
        retryPending = true;
        // Backoff doubles from 2 s: retries 0 gives 2 s, 1 gives 4 s, and 7 gives 256 s. From 8 on
        // the shift stays at 2 << 8 = 512, capped at 300 s. A successful batch resets retries to
        // 0.
        int delay = Math.min(300, 2 << Math.min(8, retries++));
        state("Reconnecting", "YouTube connection interrupted; retry in " + delay + " seconds");
        // The captured attempt cancels the reconnect if the stream is stopped or reopened before
        // the timer fires.
        long active = attempt.get();
        executor.schedule(() -> {
            if (!current(gen) || active != attempt.get()) return;
            retryPending = false;
            try { renew(gen); open(gen); } catch (Exception error) { failure(gen, error); }
        }, delay, TimeUnit.SECONDS);
    }

    private void renew(long gen) throws Exception {
        // Renews only when expiry is within 60 s of now; an expiry of 0 always forces a refresh.
        if (token == null || token.expiresAt > System.currentTimeMillis() + STREAM_RENEWAL_HEADROOM_MS) return;
        JsonObject request = operation("refresh");
        request.addProperty("refreshToken", token.refresh);
        JsonObject response = broker.request(player, request);
        if (!current(gen)) return;
        // A refresh reply may omit a new refresh token, in which case the current one is kept.
        token = parse(response, token.refresh);
        persist(gen);
    }

    /**
     * player and token are copied before the check, so the values saved belong together.
     */
    private void persist(long gen) throws Exception {
        UUID activePlayer = player;
        Token activeToken = token;
        if (!current(gen) || activePlayer == null || !credentials.supported()) return;
        credentials.save(activePlayer, new Gson().toJson(activeToken));
    }

    private static Token parse(JsonObject response, String fallbackRefresh) {
        Token parsed = new Token();
        parsed.access = text(response, "accessToken", 8192);
        parsed.refresh = text(response, "refreshToken", 8192);
        if (parsed.refresh.isBlank()) parsed.refresh = fallbackRefresh;
        // expiresAt must be present and convert exactly to a long; if it is missing or has a
        // fractional part, an exception is thrown.
        parsed.expiresAt = response.get("expiresAt").getAsBigDecimal().longValueExact();
        validate(parsed);
        return parsed;
    }

    /**
     * Both tokens must be non-blank, at most 8192 characters and free of whitespace. Expiry must
     * fall between 0 and 24 hours from now, so an expiry 25 hours ahead is rejected.
     */
    private static void validate(Token candidate) {
        if (candidate == null || candidate.access == null || candidate.refresh == null
                || candidate.access.isBlank() || candidate.refresh.isBlank()
                || candidate.access.length() > 8192 || candidate.refresh.length() > 8192
                || candidate.access.chars().anyMatch(Character::isWhitespace)
                || candidate.refresh.chars().anyMatch(Character::isWhitespace)
                || candidate.expiresAt < 0 || candidate.expiresAt > System.currentTimeMillis() + 24L * 60L * 60_000L)
            throw new IllegalArgumentException("Invalid YouTube credential");
    }

    /**
     * Stops only the stream. The token is kept, and so is any saved credential, except for the
     * reauthorization code, which clears the token in memory.
     */
    private void failure(long gen, Exception error) {
        if (!current(gen)) return;
        stopStream();
        if (error instanceof AccountConnection.ProviderFailure failure) {
            String code = failure.code();
            if (code.equals("youtube_reauthorization_required")) {
                token = null;
                state("Reconnect required",
                        "Google authorization expired or was revoked. Disconnect / forget, then connect again.");
            } else {
                String detail = switch (code) {
                    case "youtube_authorization_rate_limit", "youtube_authorization_busy" ->
                            "Authorization is busy; wait before retrying.";
                    case "device_reauthentication_required" -> "Reconnect this Minecraft account to DalreTor first.";
                    case "auction_or_allaccess_required" -> "Auction or All Access is required.";
                    case "youtube_public_review_pending" -> "YouTube public access is awaiting Google review.";
                    default -> "YouTube authorization is unavailable. Retry after checking your account connection.";
                };
                state("Connection unavailable", detail);
            }
        } else if (error instanceof ProviderError providerError) {
            state(providerError.status == 401 ? "Reconnect required" : "YouTube unavailable",
                    providerError.status == 403
                            ? "YouTube denied access. Check channel eligibility, permissions and API quota."
                            : "YouTube could not validate this connection. Connect / resume to retry.");
        } else {
            // Parse, validation, storage and network exceptions end here, and the token stays in
            // memory.
            state("Connection unavailable", "Connection could not finish. Saved credentials are retained; connect / resume to retry.");
        }
    }

    /**
     * Runs once a second on the executor, so it shares state with the other tasks without locking.
     */
    private void watch() {
        long gen = generation.get();
        if (!current(gen)) return;
        try {
            // Automatic rediscovery runs only while idle in the "No live broadcast" phase with a
            // token and no stream, once discoverAfterMs has passed.
            if (player != null && token != null && stream == null && status.phase().equals("No live broadcast")
                    && System.currentTimeMillis() >= discoverAfterMs) {
                renew(gen);
                discover(gen);
            }
            YouTubeLoopback activeAuthorization = authorization;
            // A consent flow past its expiry is closed, and the pending code callback then sees
            // authorization changed and returns.
            if (activeAuthorization != null && System.currentTimeMillis() >= activeAuthorization.expiresAt()) {
                authorization = null;
                activeAuthorization.close();
                state("Authorization expired", "Connect again for a new authorization.");
            }
            // Restarts the stream when the token is about to expire. The cursor is kept, so the
            // new stream resumes where the old one stopped.
            if (stream != null && token != null && token.expiresAt < System.currentTimeMillis() + STREAM_RENEWAL_HEADROOM_MS) {
                stopStream();
                renew(gen);
                open(gen);
            }
        } catch (Exception error) { failure(gen, error); }
    }

    /**
     * Bumping the generation makes every queued task and callback stale at once.
     */
    public void disconnect(boolean removeCredential) {
        long gen = generation.incrementAndGet();
        stopTransport();
        UUID previous = player;
        player = null; chat = "";
        status = new Status("Disconnected", removeCredential
                ? "Local credential removed; manage Google access at myaccount.google.com/permissions"
                : "Connection stopped", "", 0L, List.of());
        dispatch(() -> {
            // State is cleared only if no later connect has begun; the saved credential of the
            // previous player is deleted even when one has.
            if (current(gen)) { token = null; cursor = ""; retryPending = false; }
            if (removeCredential && previous != null) {
                try { credentials.delete(previous); }
                catch (Exception error) {
                    if (current(gen)) state("Storage error",
                            "Could not remove the saved credential. Retry disconnect / forget.");
                }
            }
        });
    }

    @Override
    public void close() {
        // disconnect runs before shutdown, so it is queued first; after shutdown current() is
        // false everywhere, and remaining tasks return early.
        disconnect(false);
        executor.shutdown();
    }

    private static JsonObject operation(String name) {
        JsonObject request = new JsonObject();
        request.addProperty("operation", name);
        return request;
    }

    /**
     * An absent or JSON-null field gives "", while a non-string value or one longer than maximum
     * throws. For example, an "id" holding the number 5 is rejected.
     */
    private static String text(JsonObject object, String name, int maximum) {
        if (object == null) throw new IllegalArgumentException();
        JsonElement element = object.get(name);
        if (element == null || element.isJsonNull()) return "";
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString())
            throw new IllegalArgumentException();
        String value = element.getAsString();
        if (value.length() > maximum) throw new IllegalArgumentException();
        return value;
    }

    /**
     * A missing items array, or one with more than 50 entries, throws; 50 matches the maxResults
     * of each request.
     */
    private static JsonArray items(JsonObject response) {
        JsonArray items = response.getAsJsonArray("items");
        if (items == null || items.size() > 50) throw new IllegalArgumentException();
        return items;
    }

    /**
     * Gson writes these fields as the stored credential document; toString returns a fixed label,
     * so string conversion never shows the token values.
     */
    private static final class Token {
        String access;
        String refresh;
        long expiresAt;

        @Override
        public String toString() {
            return "[protected YouTube connection]";
        }
    }

    /**
     * Carries the HTTP status of a non-200 reply so failure() can choose the message.
     */
    private static final class ProviderError extends Exception {
        final int status;

        ProviderError(int status) {
            this.status = status;
        }
    }

    private static final class DirectTransport implements Transport {
        /**
         * Redirects are never followed, and a connection must be made within 5 seconds.
         */
        private final HttpClient http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5)).followRedirects(HttpClient.Redirect.NEVER).build();

        @Override
        public JsonObject get(String path, String accessToken) throws Exception {
            // Only the two listing endpoints used by discover are allowed.
            if (!path.startsWith("channels?") && !path.startsWith("liveBroadcasts?"))
                throw new IllegalArgumentException();
            HttpRequest request = HttpRequest.newBuilder(URI.create("https://www.googleapis.com/youtube/v3/" + path))
                    .header("Authorization", "Bearer " + accessToken).timeout(Duration.ofSeconds(10)).GET().build();
            HttpResponse<InputStream> response = http.send(request, HttpResponse.BodyHandlers.ofInputStream());
            try (InputStream input = response.body()) {
                // The body is closed by try-with-resources even when the status is not 200.
                if (response.statusCode() != 200) throw new ProviderError(response.statusCode());
                // Reading one byte past 1 MiB detects an oversized body: 1,048,577 bytes read
                // means too big, while exactly 1,048,576 is accepted.
                byte[] bytes = input.readNBytes(1024 * 1024 + 1);
                if (bytes.length > 1024 * 1024) throw new IllegalArgumentException("Oversized YouTube response");
                return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
            }
        }

        @Override
        public YouTubeGrpcTransport.Stream stream(String accessToken, String chat, String cursor,
                                                  Consumer<StreamList.LiveChatMessageListResponse> response,
                                                  Consumer<io.grpc.Status.Code> failure) {
            return YouTubeGrpcTransport.open(accessToken, chat, cursor, response, failure);
        }
    }

    /**
     * Each call uses the provider key "youtube" in StreamCredentialStore.
     */
    private static final class ProtectedCredentials implements Credentials {
        @Override
        public String load(UUID player) throws Exception {
            return StreamCredentialStore.load(player, "youtube");
        }

        @Override
        public void save(UUID player, String document) throws Exception {
            StreamCredentialStore.save(player, "youtube", document);
        }

        @Override
        public void delete(UUID player) throws Exception {
            StreamCredentialStore.delete(player, "youtube");
        }

        @Override
        public boolean supported() {
            return StreamCredentialStore.supported();
        }
    }
}
