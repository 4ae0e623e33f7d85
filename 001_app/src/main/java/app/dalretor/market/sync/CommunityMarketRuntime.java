/*
 * Collects live market price captures for the active account-and-server scope, queues them for
 * upload and fetches community quotes, all on one daemon worker that runs work every second.
 * Client-side calls (tick, capture, baseQuote) only update volatile fields or two small locked
 * queues: incoming captures and requested quote keys. work drains those queues into per-scope
 * Context objects, each owning an outbox, a quote cache, a key schedule and an upload pump. It
 * saves each outbox when its revision changes, then uploads and queries through the Gateway.
 * Results reach readers through immutable View and Published snapshots that publish replaces
 * whole.
 */
package app.dalretor.market.sync;

import app.dalretor.account.AccountConnection;
import app.dalretor.account.AccountRuntime;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

public final class CommunityMarketRuntime implements AutoCloseable {
    /**
     * Set only by the private constructor used by instance(), so it stays null until the singleton
     * is first created; instances built through the three-argument constructor do not set it.
     */
    private static volatile CommunityMarketRuntime started;

    public static CommunityMarketRuntime existing() { return started; }

    /**
     * Lazy holder: the singleton, its worker thread and its default storage path are created on
     * the first instance() call.
     */
    private static final class Holder { static final CommunityMarketRuntime VALUE = new CommunityMarketRuntime(); }
    public static CommunityMarketRuntime instance() { return Holder.VALUE; }

    interface Gateway {
        boolean connected(UUID account);
        JsonObject upload(UUID account, JsonObject body) throws Exception;
        JsonObject quotes(UUID account, JsonObject body) throws Exception;
        default void stop() {}
    }

    private static final class LiveGateway implements Gateway {
        /**
         * The one request in flight, kept so stop can cancel it; guarded by this object's monitor
         * together with stopped.
         */
        private CompletableFuture<JsonObject> operation;
        private boolean stopped;
        @Override public boolean connected(UUID account) {
            AccountConnection connection = AccountRuntime.INSTANCE.connection();
            // Counts as connected only when the connection belongs to this exact profile and its
            // status phase is the text Connected.
            return account.equals(connection.profile()) && "Connected".equals(connection.status().phase());
        }
        private JsonObject request(UUID account, JsonObject body, boolean upload) throws Exception {
            CompletableFuture<JsonObject> pending;
            // Checking stopped and recording the new future under one lock means stop cannot run
            // between them and miss a request.
            synchronized (this) {
                if (stopped) throw new CancellationException("Community worker stopped");
                pending = upload ? AccountRuntime.INSTANCE.connection().contributeMarket(account, body)
                        : AccountRuntime.INSTANCE.connection().queryMarket(account, body);
                operation = pending;
            }
            // Waits at most 16 seconds outside the lock, so stop can still cancel; the finally
            // clears the slot only if no newer request has replaced it.
            try { return pending.get(16, java.util.concurrent.TimeUnit.SECONDS); }
            finally { synchronized (this) { if (operation == pending) operation = null; } }
        }
        @Override public JsonObject upload(UUID account, JsonObject body) throws Exception { return request(account, body, true); }
        @Override public JsonObject quotes(UUID account, JsonObject body) throws Exception { return request(account, body, false); }
        /**
         * Marks the gateway stopped and cancels the current future, which makes the waiting get
         * throw, and makes every later request throw CancellationException.
         */
        @Override public synchronized void stop() {
            stopped = true;
            if (operation != null) operation.cancel(false);
        }
    }

    public record Scope(UUID profile, String server) {}
    /**
     * One observed unit price for a key at an epoch-millisecond time, tagged with the scope that
     * was active when it arrived.
     */
    private record Capture(Scope scope, CommunityQuoteCache.Key key, double unit, long at) {}
    public record View(String state, boolean ready, CommunityConsent consent, int pending, int skipped,
                       List<CommunityQuoteCache.Quote> quotes) {}
    /**
     * Pairs a view with a key-to-quote index built from the same quote list, so baseQuote can
     * check that both belong to the scope it is answering for.
     */
    private record Published(Scope scope, View view,
                              Map<CommunityQuoteCache.Key, CommunityQuoteCache.Quote> index) {}

    /**
     * One thread means work never overlaps itself, and contexts and Context fields are touched
     * only from that thread; daemon so it does not keep the process alive.
     */
    private final ScheduledThreadPoolExecutor worker = new ScheduledThreadPoolExecutor(1, runnable -> {
        Thread value = new Thread(runnable, "DalreTor-Community");
        value.setDaemon(true);
        return value;
    });
    private final Path root;
    private final Gateway gateway;
    private final CommunityOutboxStorage storage;
    /**
     * Captures handed from callers to the worker, capped at 256 and guarded by synchronizing on
     * the deque itself.
     */
    private final ArrayDeque<Capture> incoming = new ArrayDeque<>();
    /**
     * Quote keys readers asked for since the last work pass, capped at 512 with the oldest
     * insertion dropped first; guarded by its own monitor.
     */
    private final LinkedHashMap<CommunityQuoteCache.Key, Scope> requested = new LinkedHashMap<>();
    /**
     * Per-scope state, at most 8 entries, in insertion order so eviction scans oldest first.
     */
    private final LinkedHashMap<Scope, Context> contexts = new LinkedHashMap<>();
    private static final CommunityConsent CORE_FEED = new CommunityConsent(true, true);
    private volatile Scope active;
    private volatile View view = new View("Join a server to use community prices", false,
            CommunityConsent.OFF, 0, 0, List.of());
    private volatile Published published;
    private volatile boolean closed;
    /**
     * Counts captures dropped because the variant was unidentified, the incoming queue was full,
     * the outbox reported FULL, or a requeue overflowed.
     */
    private final AtomicInteger skipped = new AtomicInteger();
    /**
     * Read before a quote request and compared after it; a response is only accepted if the value
     * did not change in between.
     */
    private final AtomicLong consentEpoch = new AtomicLong();

    private final class Context {
        final Scope scope;
        final CommunityOutbox outbox;
        final CommunityQuoteCache cache;
        /**
         * Key schedule with a capacity of 512; work feeds it captured and requested keys and takes
         * a batch from next for each quote query.
         */
        final QuoteReadSchedule keys = new QuoteReadSchedule(512);
        final CommunityUploadPump pump;
        /**
         * Outbox revision last written to storage, -1 before this context has written anything;
         * eviction only drops contexts where this equals the current revision.
         */
        long savedRevision = -1L;
        /**
         * Earliest epoch millisecond for the next quote query; zero allows the first query at
         * once.
         */
        long nextRead;
        /**
         * Non-empty after a failed save; work then publishes this text with ready false instead of
         * syncing.
         */
        String error = "";

        Context(Scope scope) throws Exception {
            this.scope = scope;
            outbox = new CommunityOutbox(scope.profile(), scope.server());
            JsonObject saved = storage.read(scope.profile(), scope.server());
            // A saved queue is restored before the pump is built, so the pump starts with entries
            // left unsent earlier.
            if (saved != null) outbox.restore(saved, System.currentTimeMillis());
            cache = new CommunityQuoteCache(scope.profile(), scope.server());
            // The pump's save callback also records the revision, so persist skips rewriting what
            // the pump just stored.
            pump = new CommunityUploadPump(outbox, (profile, server, snapshot) -> {
                storage.write(profile, server, snapshot);
                savedRevision = outbox.revision();
            }, body -> gateway.upload(scope.profile(), body), new CommunityUploadPump.Gate() {
                @Override public boolean current() {
                    // The pump may only act while the runtime is open, this scope is still active
                    // and its profile is connected.
                    return !closed && scope.equals(active) && connected(scope);
                }
                @Override public boolean uploadEnabled() { return permission(scope.profile()).upload(); }
            });
        }

        void persist() throws Exception {
            long revision = outbox.revision();
            // An unchanged revision means the stored snapshot is current, so nothing is written.
            if (savedRevision == revision) return;
            storage.write(scope.profile(), scope.server(), outbox.snapshot());
            savedRevision = revision;
        }
    }

    private CommunityMarketRuntime() {
        // Default wiring: storage under the loader config directory, the live account gateway and
        // the one-second schedule.
        this(FabricLoader.getInstance().getConfigDir().resolve("dalretor/community-v2"),
                new LiveGateway(), true);
        started = this;
    }

    CommunityMarketRuntime(Path root, Gateway gateway, boolean automatic) {
        this.root = root;
        this.gateway = gateway;
        this.storage = new CommunityOutboxStorage(root.resolve("outbox"));
        // Delayed one-shot tasks are not run once the worker is shut down.
        worker.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        // The first pass runs one second after construction, then one second after each pass ends.
        if (automatic) worker.scheduleWithFixedDelay(this::work, 1, 1, TimeUnit.SECONDS);
    }

    // Sharing and downloads are always on for every account.
    private CommunityConsent permission(UUID account) {
        return CORE_FEED;
    }

    private boolean connected(Scope scope) { return gateway.connected(scope.profile()); }

    public View view() { return view; }

    public CommunityQuoteCache.Quote baseQuote(String market, String item) {
        if (item == null || market == null) return null;
        Scope scope = active; Published frame = published;
        if (scope == null || closed || frame == null
                || !scope.equals(frame.scope()) || !frame.view().ready()
                || !permission(scope.profile()).download()) return null;
        try {
            // Bare item ids get the minecraft namespace, so stone and minecraft:stone map to the
            // same key.
            String normalized = item.contains(":") ? item : "minecraft:" + item;
            // Auction lookups use the ask side and every other market the bid side, always with
            // variant base and unit each.
            CommunityQuoteCache.Key key = new CommunityQuoteCache.Key(scope.server(), market,
                    market.equals("auction") ? "ask" : "bid", normalized, "base", "each");
            // Recording the key schedules it for the worker's next query even when nothing is
            // cached yet, so a first lookup returns null and later ones can hit.
            synchronized (requested) {
                requested.put(key, scope);
                while (requested.size() > 512) requested.remove(requested.keySet().iterator().next());
            }
            // Re-checked after the lock, since activate may have changed the active scope
            // meanwhile.
            if (!scope.equals(active) || !permission(scope.profile()).download()) return null;
            CommunityQuoteCache.Quote quote = frame.index().get(key);
            // Returns a cached quote only if usable at the current time; an
            // IllegalArgumentException from building the key also yields null.
            return quote != null && quote.usable(System.currentTimeMillis()) ? quote : null;
        } catch (IllegalArgumentException invalid) { return null; }
    }

    public void tick(Minecraft client) {
        Scope next = null;
        if (!closed && client != null && client.player != null && client.getCurrentServer() != null
                && client.getUser() != null) {
            // Host names are lower-cased, and a fixed set of aliases with or without the default
            // port collapse to one name, so they share one scope.
            String server = client.getCurrentServer().ip.toLowerCase(Locale.ROOT);
            if (Set.of("donutsmp.net", "play.donutsmp.net", "donutsmp.net:25565", "play.donutsmp.net:25565")
                    .contains(server)) server = "donutsmp.net";
            // Only names of 1 to 200 characters from lower-case letters, digits, dots, colons and
            // hyphens, starting with a letter or digit, become a scope; anything else leaves no
            // active scope.
            if (server.matches("[a-z0-9][a-z0-9.:-]{0,199}")) next = new Scope(client.getUser().getProfileId(), server);
        }
        // A null scope deactivates the runtime, which happens when closed, outside a world, or
        // when the server name fails the pattern.
        activate(next);
    }

    void activate(Scope next) {
        // Repeated ticks on the same scope are no-ops, so the view is only reset on an actual
        // change.
        if (Objects.equals(active, next)) return;
        // Clearing published first makes baseQuote return null until the worker publishes for the
        // new scope.
        published = null;
        active = next;
        view = new View(next == null ? "Join a server to use community prices"
                : "Loading this account/server", false, next == null ? CommunityConsent.OFF : permission(next.profile()),
                0, skipped.get(), List.of());
    }

    public void setConsent(java.util.UUID account, CommunityConsent consent) {
    }

    public boolean captureEnabled() {
        Scope scope = active;
        if (scope == null || closed) return false;
        CommunityConsent consent = permission(scope.profile());
        return consent.upload() || consent.download();
    }

    public void capture(Minecraft client, String market, ItemStack stack, double unit, long at) {
        Scope scope = active;
        // Rejects NaN, infinities, non-positive prices and prices above 10^18, and any call
        // without a loaded level.
        if (!captureEnabled() || scope == null || client.level == null
                || !Double.isFinite(unit) || unit <= 0 || unit > 1_000_000_000_000_000D) return;
        var variant = LiveVariantIdentity.capture(stack, client.level.registryAccess());
        // Stacks without an identifiable variant are counted as skipped rather than queued.
        if (variant.isEmpty()) { skipped.incrementAndGet(); return; }
        CommunityQuoteCache.Key key = new CommunityQuoteCache.Key(scope.server(), market,
                market.equals("auction") ? "ask" : "bid",
                BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(),
                variant.get(), "each");
        observe(scope, key, unit, at);
    }

    void observe(Scope scope, CommunityQuoteCache.Key key, double unit, long at) {
        // Drops captures for a scope no longer active, whose key names another server, with a bad
        // price, or timed more than 24 hours in the past or more than 30 seconds in the future.
        if (!scope.equals(active) || !scope.server().equals(key.server()) || !Double.isFinite(unit)
                || unit <= 0 || unit > 1_000_000_000_000_000D || at < System.currentTimeMillis() - 86_400_000L
                || at > System.currentTimeMillis() + 30_000L) return;
        CommunityConsent consent = permission(scope.profile());
        if (!consent.upload() && !consent.download()) return;
        synchronized (incoming) {
            // A full queue drops the new capture, not an old one.
            if (incoming.size() >= 256) { skipped.incrementAndGet(); return; }
            incoming.addLast(new Capture(scope, key, unit, at));
        }
    }

    private Context context(Scope scope) throws Exception {
        Context existing = contexts.get(scope);
        if (existing != null) return existing;
        // Eight contexts is the ceiling: a new scope may only replace one that is inactive and
        // fully saved, otherwise this throws and work takes its failure path.
        if (contexts.size() >= 8) {
            // Evict the first inactive context whose queue is fully saved.
            boolean evicted = false;
            for (var iterator = contexts.entrySet().iterator(); iterator.hasNext();) {
                var entry = iterator.next();
                if (!entry.getKey().equals(active)
                        && entry.getValue().savedRevision == entry.getValue().outbox.revision()) {
                    iterator.remove(); evicted = true; break;
                }
            }
            if (!evicted) throw new IllegalStateException("Unsaved community queues full; retry storage first");
        }
        Context value = new Context(scope);
        contexts.put(scope, value);
        return value;
    }

    void work() {
        ArrayList<Capture> drained = new ArrayList<>();
        try {
            // Saves every context before draining, so a failed save is recorded on that context
            // before this pass's captures are handled.
            for (Context old : contexts.values()) {
                try { old.persist(); old.error = ""; }
                catch (Exception ignored) { old.error = "Queue save failed; local prices preserved"; }
            }
            Scope current = active;
            // Makes sure the active scope has a context even when no captures arrived.
            if (current != null) context(current);
            LinkedHashMap<Scope, LinkedHashMap<CommunityQuoteCache.Key, Capture>> captures = new LinkedHashMap<>();
            synchronized (incoming) {
                while (!incoming.isEmpty()) {
                    Capture capture = incoming.removeFirst();
                    drained.add(capture);
                    // Captures are grouped by scope, then by key, in arrival order.
                    LinkedHashMap<CommunityQuoteCache.Key, Capture> byKey = captures.computeIfAbsent(capture.scope(), ignored -> new LinkedHashMap<>());
                    // Example: two auction captures of one key both at time 1000 with prices 5
                    // then 3 leave the 3; in a bid market the first one stays.
                    Capture existing = byKey.get(capture.key());
                    // Keep the newest capture per key; on a tie, auctions keep the cheaper one.
                    if (existing == null || capture.at() > existing.at()
                            || capture.at() == existing.at() && capture.key().market().equals("auction") && capture.unit() < existing.unit())
                        byKey.put(capture.key(), capture);
                }
            }
            for (var group : captures.entrySet()) {
                Context context = context(group.getKey());
                for (Capture capture : group.getValue().values()) {
                    context.keys.add(capture.key());
                    // Keys are scheduled for quote reads even when upload is off; only the outbox
                    // offer depends on upload permission.
                    if (permission(group.getKey().profile()).upload()) {
                        // Each offer carries the capture time and the current time; a FULL result
                        // is counted as skipped, not retried.
                        var offer = context.outbox.offer(capture.key().market(), capture.key().item(),
                                capture.key().variant(), capture.unit(), null, capture.at(), System.currentTimeMillis());
                        if (offer == CommunityOutbox.Offer.FULL) skipped.incrementAndGet();
                    }
                }
            }
            Map<CommunityQuoteCache.Key, Scope> queries;
            // Copies and clears under the lock, so readers can keep adding keys while this pass
            // handles the copy.
            synchronized (requested) { queries = new LinkedHashMap<>(requested); requested.clear(); }
            for (var query : queries.entrySet())
                if (query.getValue().equals(active) && permission(query.getValue().profile()).download()) context(query.getValue()).keys.add(query.getKey());
            // Every capture has now been offered, so clearing drained keeps the failure path from
            // requeuing them a second time.
            drained.clear();
            // A second save pass stores the offers just made before any network call.
            for (Context context : contexts.values()) {
                try { context.persist(); context.error = ""; }
                catch (Exception ignored) { context.error = "Queue save failed; local prices preserved"; }
            }
            current = active;
            if (current == null) return;
            Context context = context(current);
            CommunityConsent consent = permission(current.profile());
            // A failed save halts syncing for this scope and publishes a not-ready view, so
            // baseQuote stops answering.
            if (!context.error.isEmpty()) { publish(context, context.error, false); return; }
            if (!connected(current)) { publish(context, "Connect this Minecraft account to sync", true); return; }
            // The pump is only ticked when the outbox holds entries.
            if (context.outbox.size() > 0) context.pump.tick(System.currentTimeMillis());
            long now = System.currentTimeMillis();
            if (current.equals(active) && permission(current.profile()).download()
                    && !context.keys.isEmpty() && now >= context.nextRead) {
                // Reads are throttled to one query per 5 seconds per context, set before the call
                // so a failed query still waits.
                context.nextRead = now + 5_000L;
                long epoch = consentEpoch.get();
                List<CommunityQuoteCache.Key> keys = context.keys.next();
                // Blocks this worker until the gateway returns or throws; the request is built
                // from this batch's keys only.
                JsonObject response = gateway.quotes(current.profile(), context.cache.request(current.profile(), keys));
                // The answer is discarded if the runtime closed, the scope changed, download was
                // revoked or the consent epoch moved while the request ran.
                if (!closed && current.equals(active) && permission(current.profile()).download()
                        && epoch == consentEpoch.get())
                    context.cache.accept(current.profile(), keys, response, System.currentTimeMillis());
            }
            // With both permissions on, the view state is the pump's status phase text.
            publish(context, !consent.upload() && !consent.download() ? "Community sharing and downloads are off"
                            : !consent.upload() && consent.download() ? "Community downloads enabled"
                                    : context.pump.status().phase(), true);
        } catch (Exception ignored) {
            // Requeue captures that were drained but not yet stored.
            synchronized (incoming) {
                // Only captures drained in this pass and not yet offered are put back, up to the
                // 256 limit; the rest count as skipped.
                for (Capture capture : drained)
                    if (incoming.size() < 256) incoming.addLast(capture); else skipped.incrementAndGet();
            }
            Scope current = active;
            // Keeps the previous quotes and pending count but shows an unavailable state;
            // published is left unchanged.
            if (current != null && current.equals(active))
                view = new View("Community sync unavailable; local prices preserved", true,
                        permission(current.profile()), view.pending(), skipped.get(), view.quotes());
        }
    }

    private void publish(Context context, String state, boolean ready) {
        // A context that is not the active one, or a closed runtime, never overwrites the view.
        if (!context.scope.equals(active) || closed) return;
        CommunityConsent consent = permission(context.scope.profile());
        // Quotes come from every scheduled key whose cached quote exists and is usable now; with
        // download off the list is empty.
        List<CommunityQuoteCache.Quote> quotes = consent.download() ? context.keys.all().stream()
                .map(context.cache::inspect).filter(Objects::nonNull)
                .filter(value -> value.usable(System.currentTimeMillis())).toList() : List.of();
        view = new View(state, ready, consent, context.outbox.size(), skipped.get(), quotes);
        HashMap<CommunityQuoteCache.Key, CommunityQuoteCache.Quote> index = new HashMap<>();
        for (CommunityQuoteCache.Quote quote : quotes) index.put(quote.key(), quote);
        // The index is an immutable copy keyed by quote key, so baseQuote lookups see one
        // consistent frame.
        published = new Published(context.scope, view, Map.copyOf(index));
    }

    @Override public void close() {
        // Closing twice does nothing. Clearing active makes every later gate and publish check
        // fail.
        if (closed) return;
        closed = true;
        active = null;
        // Stopping the gateway first cancels any blocked request and makes later ones throw, so
        // the final pass cannot wait on the network.
        gateway.stop();
        // The final pass still drains and stores pending captures and saves each changed outbox,
        // then returns because no scope is active.
        worker.execute(this::work);
        worker.shutdown();
    }

    /**
     * Lets callers wait, after close, for the final pass and the worker thread to finish.
     */
    boolean awaitClosed(long seconds) throws InterruptedException { return worker.awaitTermination(seconds, TimeUnit.SECONDS); }

    public void finishShutdown() {
        close();
        // Waits at most 3 seconds; an interrupt restores the thread's interrupt flag instead of
        // propagating.
        try { worker.awaitTermination(3, TimeUnit.SECONDS); } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
    }
}
