/*
 * Polls a server broker for Kick delivery batches on one daemon thread and passes each accepted
 * batch to the supplied delivery function. A batch's cursor is acknowledged only after that
 * function's future completes. connect and disconnect run on the caller's thread: they bump a
 * generation counter, swap the volatile account, session and channel, and queue a reset or release
 * onto the same executor. watch runs on that thread and uses the private cursor fields without
 * locks, which works because only tasks on this one-thread executor touch them. Work that captured
 * an older generation stops before changing any state.
 */
package app.dalretor.live;

import app.dalretor.account.AccountConnection;
import app.dalretor.account.AccountRuntime;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/** Game-side Kick delivery runner using server-owned authorization. */
public final class KickConnection implements AutoCloseable {
    public record Status(String phase, String detail) {}

    /**
     * Tags a batch with the profile, local generation and receiver session it was fetched for, so
     * accepts can later tell whether it is stale.
     */
    public record Delivery(
            UUID profile,
            long generation,
            UUID session,
            KickProtocol.Batch batch) {}

    /**
     * Sends one JSON request body for a profile and returns the reply; the package-private
     * constructor accepts a substitute.
     */
    interface Broker {
        JsonObject request(UUID profile, JsonObject body) throws Exception;
    }

    private final Broker broker;
    private final java.util.function.Function<Delivery, CompletableFuture<Void>> delivery;
    /**
     * One worker thread runs watch and every dispatched task in order, so they never overlap; the
     * daemon flag keeps it from holding the JVM open.
     */
    private final ScheduledThreadPoolExecutor io = new ScheduledThreadPoolExecutor(1, runnable -> {
        Thread worker = new Thread(runnable, "DalreTor-Kick");
        worker.setDaemon(true);
        return worker;
    });
    /**
     * Bumped by each connect and disconnect; tasks compare their captured value against it to
     * detect that they have been superseded.
     */
    private final AtomicLong generation = new AtomicLong();
    private volatile UUID account;
    private volatile UUID session;
    private volatile String channel = "";
    private volatile Status status = new Status(
            "Disconnected",
            "Connect Kick on your DalreTor account, then receive here.");

    /**
     * These fields are read and written only by tasks on the io thread, so they need no volatile
     * or locking.
     */
    private UUID remoteGeneration;
    /**
     * Highest sequence this receiver has applied, sent back as the ack; null until the first
     * boundary is adopted.
     */
    private Long cursor;
    /**
     * Last chat flag handed to delivery; null forces the next ready batch through delivery even
     * when it has no items.
     */
    private Boolean chatEnabled;
    /**
     * Earliest wall-clock millisecond at which watch may contact the broker again.
     */
    private long nextPoll;
    /**
     * Consecutive failures, capped at 6, which set the back-off.
     */
    private int failures;

    public KickConnection(java.util.function.Function<Delivery, CompletableFuture<Void>> delivery) {
        this(delivery, (profile, body) -> {
            try {
                // Blocks for at most 16 seconds; a timeout surfaces as TimeoutException and watch
                // handles it like any other failure.
                return AccountRuntime.INSTANCE.connection().kickDelivery(profile, body)
                        .get(16L, TimeUnit.SECONDS);
            } catch (java.util.concurrent.ExecutionException error) {
                // Unwraps the future's failure so watch can inspect it, for example a
                // ProviderFailure's status; a cause that is not an Exception is rethrown still
                // wrapped.
                Throwable cause = error.getCause();
                if (cause instanceof Exception exception) throw exception;
                throw error;
            }
        });
    }

    KickConnection(
            java.util.function.Function<Delivery, CompletableFuture<Void>> delivery,
            Broker broker) {
        this.delivery = Objects.requireNonNull(delivery);
        this.broker = broker;
        // With this off, shutdown in close cancels delayed tasks that have not yet come due
        // instead of running them.
        io.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        // watch runs 250 ms after each previous run ends, but only contacts the broker once
        // nextPoll has passed.
        io.scheduleWithFixedDelay(this::watch, 100, 250, TimeUnit.MILLISECONDS);
    }

    public Status status() { return status; }
    public UUID account() { return account; }
    public String channel() { return channel; }

    private boolean current(long observed) {
        // A generation bump or an executor shutdown makes every earlier observation stale.
        return generation.get() == observed && !io.isShutdown();
    }

    /**
     * True only for a delivery whose generation is still current and whose profile, session and
     * batch channel all equal the live values; null gives false.
     */
    public boolean accepts(Delivery candidate) {
        return candidate != null
                && current(candidate.generation)
                && Objects.equals(account, candidate.profile)
                && Objects.equals(session, candidate.session)
                && channel.equals(candidate.batch.channel());
    }

    private void dispatch(Runnable action) {
        try {
            io.execute(action);
        } catch (RejectedExecutionException ignored) {
            // The executor is shut down; the action is dropped.
        }
    }

    /**
     * Reconnecting the same account is a no-op that keeps the existing session; a different
     * account gets a fresh random receiver session. A null profile throws from equals.
     */
    public void connect(UUID profile) {
        if (profile.equals(account)) return;
        connect(profile, UUID.randomUUID());
    }

    public void connect(UUID profile, UUID receiver) {
        Objects.requireNonNull(profile); Objects.requireNonNull(receiver);
        // With the same account and session nothing changes, so the generation is not bumped and
        // in-flight work stays valid.
        if (profile.equals(account) && receiver.equals(session)) return;
        long observed = generation.incrementAndGet();
        account = profile;
        session = receiver;
        channel = "";
        status = new Status("Connecting", "Checking your account's Kick connection");
        // Resets the cursor state on the io thread; if another connect or disconnect has run in
        // the meantime, its own task owns the reset.
        dispatch(() -> {
            if (!current(observed)) return;
            remoteGeneration = null;
            cursor = null;
            chatEnabled = null;
            nextPoll = 0;
            failures = 0;
        });
    }

    /**
     * Null generation and ack are sent as JSON null, and the ack is a decimal string, so cursor 42
     * becomes "42".
     */
    private JsonObject request(
            String operation, UUID receiver, UUID remote, Long received) {
        JsonObject body = new JsonObject();
        body.addProperty("operation", operation);
        body.addProperty("session", receiver.toString());
        if (remote == null) body.add("generation", JsonNull.INSTANCE);
        else body.addProperty("generation", remote.toString());
        if (received == null) body.add("ack", JsonNull.INSTANCE);
        else body.addProperty("ack", Long.toString(received));
        return body;
    }

    private void watch() {
        long observed = generation.get();
        UUID profile = account;
        UUID receiver = session;
        // Profile and session are copied first so a concurrent connect cannot mix two sessions in
        // one request.
        if (profile == null || !current(observed)) return;
        if (System.currentTimeMillis() < nextPoll) return;
        try {
            JsonObject response = broker.request(
                    profile, request("poll", receiver, remoteGeneration, cursor));
            KickProtocol.Batch batch = KickProtocol.parse(response, System.currentTimeMillis());
            // A connect or disconnect during the blocking request discards the reply without
            // touching state.
            if (!current(observed) || !Objects.equals(session, receiver)) return;
            // Default 2.5 s interval; several states below lengthen it.
            nextPoll = System.currentTimeMillis() + 2500;
            switch (batch.state()) {
                case "ready" -> {
                    // A non-boundary batch must continue the current boundary: same remote
                    // generation and channel, a known cursor, and no cursor going backwards. For
                    // example, cursor 40 with a batch ending at 38 throws and enters back-off.
                    if (!batch.boundary()
                            && (!Objects.equals(remoteGeneration, batch.generation())
                            || !channel.equals(batch.channel())
                            || cursor == null || batch.cursor() < cursor)) {
                        throw new IllegalArgumentException("Kick delivery boundary changed");
                    }
                    // A boundary batch carries no events, so it adopts the new generation, channel
                    // and starting cursor at once.
                    if (batch.boundary()) {
                        remoteGeneration = batch.generation();
                        channel = batch.channel();
                        cursor = batch.cursor();
                    }
                    // Delivery also runs when the chat flag is new or changed, so consent changes
                    // reach the consumer even in an empty batch.
                    if (!batch.items().isEmpty()
                            || chatEnabled == null || chatEnabled != batch.chatEnabled()) {
                        CompletableFuture<Void> applied = delivery.apply(
                                new Delivery(profile, observed, receiver, batch));
                        if (applied == null) throw new IllegalStateException();
                        // Waits up to 20 seconds; a timeout or failed future skips the cursor
                        // update below, so the next poll acks the old position.
                        applied.get(20, TimeUnit.SECONDS);
                        // Only let the server drain alerts that this receiver applied.
                        if (!current(observed) || !Objects.equals(session, receiver)) return;
                        cursor = batch.cursor();
                        chatEnabled = batch.chatEnabled();
                    }
                    failures = 0;
                    status = new Status(
                            "Receiving",
                            "Kick events are delivered to this game session. Chat requires account consent.");
                }
                case "reset" -> {
                    // Clearing these makes the next poll, after the default 2.5 s, send null
                    // generation and ack.
                    remoteGeneration = null;
                    cursor = null;
                    channel = "";
                    status = new Status(
                            "Reconnecting",
                            "Kick authorization changed; starting a fresh boundary.");
                }
                // These states need user action: they clear the channel, so accepts rejects any
                // batch still in flight, and they poll less often.
                case "primary_required" -> {
                    channel = "";
                    status = new Status(
                            "Primary receiver required",
                            "Return to stream connections and verify this game session.");
                    nextPoll = System.currentTimeMillis() + 10_000;
                }
                case "busy" -> {
                    channel = "";
                    status = new Status(
                            "Another receiver active",
                            "Stop receiving on the other game session, or wait for its connection to expire.");
                    nextPoll = System.currentTimeMillis() + 10_000;
                }
                case "offline" -> {
                    channel = "";
                    status = new Status(
                            "Connect on DalreTor",
                            "Open stream connections and finish your Kick authorization.");
                    nextPoll = System.currentTimeMillis() + 10_000;
                }
                case "unlicensed" -> {
                    channel = "";
                    status = new Status(
                            "License required",
                            "Auction or All Access is required for live delivery.");
                    nextPoll = System.currentTimeMillis() + 30_000;
                }
                // Keeps all state and polls again after 2.5 s.
                case "wait" -> {}
                default -> throw new IllegalArgumentException("Unexpected Kick state");
            }
        } catch (Exception error) {
            // Failures from a superseded generation are ignored so they cannot pause the new
            // connection.
            if (current(observed)) {
                failures = Math.min(failures + 1, 6);
                // Doubles from 5 s: failures 1, 2 and 3 give 5000, 10000 and 20000 ms; from 4 on,
                // 2500 × 16 = 40000 is capped at 30000.
                nextPoll = System.currentTimeMillis() + Math.min(30_000L, 2500L * (1L << failures));
                status = new Status(
                        "Delivery paused",
                        "Check your DalreTor account connection and live queue; unacknowledged events will retry.");
                // Authorization rejections keep the counted failure but wait a flat 30 s and show
                // a more specific status.
                if (error instanceof AccountConnection.ProviderFailure failure
                        && (failure.status() == 401 || failure.status() == 403)) {
                    status = new Status(
                            "Account access required",
                            "Reconnect this Minecraft account and check its Auction or All Access license.");
                    nextPoll = System.currentTimeMillis() + 30_000;
                }
            }
        }
    }

    /**
     * Clears the public state at once and bumps the generation so a running watch discards its
     * result.
     */
    public void disconnect() {
        UUID profile = account;
        UUID receiver = session;
        long observed = generation.incrementAndGet();
        account = null;
        session = null;
        channel = "";
        status = new Status("Disconnected", "Kick delivery stopped on this game session.");
        dispatch(() -> {
            // Only the latest disconnect sends a release, and only when there was a session to
            // release; a connect queued after it skips the release.
            if (generation.get() != observed || profile == null || receiver == null) return;
            try {
                // Sends the last remote generation and applied cursor along with the release.
                broker.request(profile, request("release", receiver, remoteGeneration, cursor));
            } catch (Exception ignored) {
                // The receiver lease remains protected by its server-side expiry.
            }
            remoteGeneration = null;
            cursor = null;
        });
    }

    /**
     * disconnect queues the release before shutdown; shutdown then stops the periodic watch and
     * makes current false for any later check.
     */
    @Override public void close() {
        disconnect();
        io.shutdown();
    }
}
