/*
 * Keeps this game session claimed as the account's primary live receiver by asking the broker, on
 * one daemon thread, to connect and then renew at intervals set by the returned lease. Each
 * connect and disconnect bumps a generation counter; scheduled claims carry the value they started
 * with and stop once it changes or the executor shuts down. Owner, session and lease fields are
 * volatile because ready and admit read them from other threads, while failures is only touched on
 * the worker thread.
 */
package app.dalretor.live;

import app.dalretor.DalreTorMod;
import app.dalretor.account.AccountConnection;
import app.dalretor.account.AccountRuntime;
import app.dalretor.payments.LiveQueue;

import com.google.gson.JsonObject;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Makes this game session the account's single primary live receiver on the DalreTor service (op {@code live}):
 * connect claims it, renew keeps its lease, release gives it up, admit confirms one queue selection.
 */
public final class LiveSessionConnection {
    /**
     * Sends one request body for the given profile and returns the service's JSON reply; a thrown
     * exception counts as a failed attempt.
     */
    interface Broker { JsonObject request(UUID profile, JsonObject body) throws Exception; }

    /**
     * Upper bound on the gap between renewals.
     */
    private static final long RENEW_MS = 20_000L;
    private final Broker broker;
    /**
     * Single daemon thread: every broker call runs here one after another, so requests never
     * overlap and the thread does not keep the game from exiting.
     */
    private final ScheduledThreadPoolExecutor io = new ScheduledThreadPoolExecutor(1, r -> { Thread t = new Thread(r, "DalreTor-Live-Session"); t.setDaemon(true); return t; });
    private final AtomicLong generation = new AtomicLong();
    private volatile UUID owner, session;
    private volatile boolean primary;
    private volatile long leaseDeadline;
    private int failures;

    public LiveSessionConnection() {
        // The default broker refuses unless the account is connected as the same profile, waits at
        // most 16 seconds for a reply, and rethrows the underlying cause of a failed future.
        this((profile, body) -> {
            AccountConnection account = AccountRuntime.INSTANCE.connection();
            if (!"Connected".equals(account.status().phase()) || !profile.equals(account.profile()))
                throw new IllegalStateException("DalreTor account not connected");
            try { return account.liveSession(profile, body).get(16, TimeUnit.SECONDS); }
            catch (ExecutionException error) { if (error.getCause() instanceof Exception cause) throw cause; throw error; }
        });
    }

    LiveSessionConnection(Broker broker) {
        this.broker = Objects.requireNonNull(broker);
        // Pending delayed renewals and retries are dropped at shutdown instead of running later.
        io.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
    }

    private boolean current(long id) { return generation.get() == id && !io.isShutdown(); }
    /**
     * A task submitted after close is silently dropped.
     */
    private void schedule(Runnable task, long ms) { try { io.schedule(task, ms, TimeUnit.MILLISECONDS); } catch (RejectedExecutionException ignored) {} }
    private JsonObject request(String operation, UUID receiver) { JsonObject body = new JsonObject(); body.addProperty("operation", operation); body.addProperty("session", receiver.toString()); return body; }

    /** Idempotent: claims the primary receiver for {@code owner} unless this session already holds or is claiming it. */
    public void connect(UUID owner) {
        Objects.requireNonNull(owner);
        // A repeat call for the same owner keeps the running claim loop, even while it is backing
        // off after failures.
        if (owner.equals(this.owner)) return;
        long id = generation.incrementAndGet();
        // Releases the previous owner's receiver first; on the single worker thread that release
        // is sent before the new claim.
        release(this.owner, this.session);
        this.owner = owner; session = UUID.randomUUID(); primary = false; leaseDeadline = 0;
        UUID receiver = session;
        // failures is reset on the worker thread, the only thread that reads or writes it.
        schedule(() -> { failures = 0; claim(id, owner, receiver, "connect"); }, 0);
    }

    private void claim(long id, UUID owner, UUID receiver, String operation) {
        if (!current(id)) return;
        long delay;
        try {
            JsonObject reply = broker.request(owner, request(operation, receiver));
            // A reply that arrives after a disconnect or a new connect is ignored.
            if (!current(id)) return;
            String state = reply.has("state") ? reply.get("state").getAsString() : "";
            // Counts as primary only when the service names this exact receiver session.
            if (state.equals("primary") && receiver.toString().equals(reply.get("session").getAsString())) {
                long lease = Math.clamp(reply.get("leaseMillis").getAsLong(), 0L, 120_000L);
                leaseDeadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(lease);
                primary = lease > 0; failures = 0;
                // Renews at a third of the lease, kept between one and twenty seconds: a 45 000 ms
                // lease renews after 15 000 ms, 90 000 ms after 20 000 ms, 1 200 ms after 1 000
                // ms.
                delay = Math.min(RENEW_MS, Math.max(1000L, lease / 3));
                schedule(() -> claim(id, owner, receiver, "renew"), delay);
                return;
            }
            primary = false; leaseDeadline = 0;
            // A reply without a state reads as empty and waits the longer 30 seconds.
            delay = state.equals("busy") ? 10_000L : 30_000L;
        } catch (Exception error) {
            if (!current(id)) return;
            primary = false; leaseDeadline = 0;
            failures = Math.min(failures + 1, 5);
            // Backoff doubles from 4 s: 4, 8, 16, 32, then 64 s capped to 60 s, and stays there
            // because failures stops at 5.
            delay = Math.min(60_000L, 2000L << failures);
            DalreTorMod.LOGGER.debug("Live receiver claim failed: {}", error.toString());
        }
        schedule(() -> claim(id, owner, receiver, "connect"), delay);
    }

    /** Thread-safe: true while this game session holds an unexpired primary lease for {@code owner}. */
    public boolean ready(UUID owner) {
        // Subtracting before comparing keeps the check correct even when nanoTime wraps around.
        return owner != null && owner.equals(this.owner) && primary && leaseDeadline - System.nanoTime() > 0;
    }

    public UUID session() { return session; }

    /** Confirms one selection: admitted, already_admitted, stale, limit, or another state meaning verification is required. */
    public CompletableFuture<String> admit(UUID owner, LiveQueue.Event event) {
        CompletableFuture<String> result = new CompletableFuture<>();
        // Reads session once so the check and the request use the same receiver even if connect
        // runs meanwhile.
        UUID receiver = session;
        // Without a live lease the future completes at once with primary_required and nothing is
        // sent.
        if (!ready(owner) || receiver == null) { result.complete("primary_required"); return result; }
        JsonObject body = request("admit", receiver);
        JsonObject selected = new JsonObject();
        selected.addProperty("platform", event.platform()); selected.addProperty("channel", event.channel());
        selected.addProperty("id", event.id()); selected.addProperty("kind", event.kind()); selected.addProperty("at", event.at());
        body.add("event", selected);
        try {
            // Queued behind any pending claim on the worker thread; a reply without a state fails
            // the future.
            io.execute(() -> {
                try { JsonObject reply = broker.request(owner, body); result.complete(reply.get("state").getAsString()); }
                catch (Exception error) { result.completeExceptionally(error); }
            });
        } catch (RejectedExecutionException closed) { result.completeExceptionally(closed); }
        return result;
    }

    public void disconnect() {
        // Invalidates every scheduled claim before the fields are cleared.
        generation.incrementAndGet();
        release(owner, session);
        owner = null; session = null; primary = false; leaseDeadline = 0;
    }

    private void release(UUID owner, UUID receiver) {
        if (owner == null || receiver == null) return;
        // Fire and forget: errors from the release request are swallowed.
        try { io.execute(() -> { try { broker.request(owner, request("release", receiver)); } catch (Exception ignored) {} }); }
        catch (RejectedExecutionException ignored) {}
    }

    public void close() {
        disconnect();
        // disconnect runs first so its release is queued before shutdown stops new tasks.
        io.shutdown();
    }
}
