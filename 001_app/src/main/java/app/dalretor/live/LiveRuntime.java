/*
 * Keeps one live-event queue per Minecraft profile, fed by Twitch, YouTube, Kick and TikTok
 * connections and drained on the client thread. Connection callbacks put deliveries into bounded
 * inbound buffers. tick() drains them into a LiveQueue through receiveEvent, which asks the
 * LivePolicy whether to queue or alert. Admission is confirmed asynchronously through the primary
 * receiver session, and results are applied only if the profile and profileGeneration have not
 * changed. Queue snapshots, rules and receiver choices are read and written on one daemon disk
 * thread. switchProfile resets all state and sets loading, which blocks most operations until the
 * saved files are applied.
 */
package app.dalretor.live;

import app.dalretor.DalreTorClientConfig;
import app.dalretor.Entitlements;
import app.dalretor.auction.AuctionPrefs;
import app.dalretor.hud.ClientLiveEffects;
import app.dalretor.payments.LiveQueue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Collects live stream events per Minecraft profile into a persisted queue and admits them one at a time. */
public final class LiveRuntime {
    /**
     * Single shared instance; the constructor is private, so every connection callback and UI call
     * reaches this object.
     */
    public static final LiveRuntime INSTANCE = new LiveRuntime();
    /**
     * Pairs a snapshot with the profile it belongs to, so a write still lands in that profile's
     * file after the active profile has changed.
     */
    private record Save(UUID profile, LiveQueue.Snapshot snapshot) {}
    /**
     * Holds the newest unwritten snapshot for a profile together with every future waiting on it.
     * Later saves replace the snapshot but keep the earlier futures, so all callers are confirmed
     * by a single write.
     */
    private record PendingSave(LiveQueue.Snapshot snapshot, List<CompletableFuture<Void>> confirmations) {}
    /**
     * A Kick batch plus the future handed back to the Kick connection. tick completes that future
     * only after the batch's changes have been saved.
     */
    private record KickPending(KickConnection.Delivery delivery, CompletableFuture<Void> saved) {}
    /**
     * Filled from the connection callback and drained on the client thread, at most 16 per tick.
     */
    private final ArrayBlockingQueue<TwitchConnection.Delivery> twitchInbound = new ArrayBlockingQueue<>(512);
    /**
     * Parks the newest Twitch moderation delivery that could not fit even after all queued chat
     * was purged. tick treats it as a clear of all chat in its channel.
     */
    private final AtomicReference<TwitchConnection.Delivery> overloadedChat = new AtomicReference<>();
    /**
     * Counts discarded deliveries, malformed moderation and queue-full rejections. It is reset to
     * zero on each profile switch.
     */
    private final AtomicLong dropped = new AtomicLong();
    /**
     * Drained at most 8 per tick.
     */
    private final ArrayBlockingQueue<YouTubeConnection.Delivery> youtubeInbound = new ArrayBlockingQueue<>(256);
    /**
     * Same role as overloadedChat, but for YouTube; tick clears all YouTube chat for the parked
     * delivery's chat.
     */
    private final AtomicReference<YouTubeConnection.Delivery> youtubeOverflow = new AtomicReference<>();
    /**
     * Only two slots. When both are taken, receiveKick fails the sender's future at once instead
     * of buffering, and tick handles one batch per call.
     */
    private final ArrayBlockingQueue<KickPending> kickInbound = new ArrayBlockingQueue<>(2);
    /**
     * Has no overflow slot; receiveTikTok clears the whole buffer when a moderation delivery still
     * cannot fit.
     */
    private final ArrayBlockingQueue<TikTokConnection.Delivery> tiktokInbound = new ArrayBlockingQueue<>(256);
    /**
     * Keyed by profile and shared between the client thread and the disk thread. switchProfile's
     * loader prefers a snapshot here over the file on disk, because it is newer.
     */
    private final ConcurrentHashMap<UUID, PendingSave> pendingSave = new ConcurrentHashMap<>();
    /**
     * True while a writePending task is scheduled or running, so at most one writer drains
     * pendingSave at a time.
     */
    private final AtomicBoolean saving = new AtomicBoolean();
    /**
     * A single thread runs file work in submission order, so a later write to the same file always
     * lands after an earlier one. Being a daemon thread, it does not keep the JVM alive.
     */
    private final ExecutorService disk = Executors.newSingleThreadExecutor(r -> {Thread t=new Thread(r,"DalreTor-Live-Storage"); t.setDaemon(true); return t;});
    /**
     * Every delivery, transport start and admission first checks that this session is ready for
     * the profile in question.
     */
    public final LiveSessionConnection primary = new LiveSessionConnection();
    /**
     * Providers the user chose to receive from, persisted per profile. When it becomes empty, the
     * primary session is disconnected.
     */
    private final Set<String> wantedProviders = new HashSet<>();
    /**
     * Providers stopped while loading. Their queued entries are skipped after the restored queue
     * is installed, because the queue in place during loading is replaced.
     */
    private final Set<String> deferredClears = new HashSet<>();
    /**
     * Bumped on every choice save and on every profile switch. The loader merges saved choices
     * only when the value still matches the one it captured, so it never overwrites a newer user
     * choice.
     */
    private long receiverChoicesRevision;
    /**
     * True while a primary.admit call is in flight. It blocks both manual and automatic admission
     * until the reply is handled.
     */
    private boolean admissionPending;
    private String admissionStatus = "";
    public boolean admissionPending() { return admissionPending; }
    public String admissionStatus() { return admissionStatus; }
    public final TwitchConnection twitch = new TwitchConnection(this::receiveTwitch);
    public final YouTubeConnection youtube = new YouTubeConnection(this::receiveYouTube);
    public final KickConnection kick = new KickConnection(this::receiveKick);
    public final TikTokConnection tiktok = new TikTokConnection(this::receiveTikTok);
    /**
     * Replaced with a fresh queue on every profile switch, then filled from the restored snapshot.
     */
    private LiveQueue queue = new LiveQueue(200, 3_600_000);
    private LivePolicy policy = new LivePolicy(Map.of());
    /**
     * rulesStorageFailed blocks rule edits, event intake in receiveEvent, Kick batches and
     * automatic admission. It is cleared by a successful recoverRules or by a profile switch.
     */
    private boolean rulesStorageFailed, rulesRecoveryRunning;
    private String rulesProblem = "";
    /**
     * Starts completed, so a caller awaiting rulesSave before any edit does not block.
     */
    private CompletableFuture<Void> rulesSave = CompletableFuture.completedFuture(null);
    private UUID profile;
    /**
     * loading spans from switchProfile to its load callback. storageFailed stops further queue
     * saves for the profile. dirty marks unsaved queue changes. closed stops tick and all late
     * callbacks.
     */
    private boolean loading, storageFailed, dirty, closed;
    /**
     * lastSave limits periodic saves to one per second. profileGeneration increases on each
     * switch, so async results for an older session can be recognised. autoNextAt is the earliest
     * time automatic admission may run.
     */
    private long lastSave, lastEffect, profileGeneration, autoNextAt;
    /**
     * The most recently admitted event. It is cleared when skipped, moderated away, removed with
     * its provider, or older than 3,600,000 ms.
     */
    private LiveQueue.Event current;
    private String problem = "";

    private LiveRuntime() {}
    public long dropped() { return dropped.get(); }
    /**
     * A queue problem takes precedence; the rules message shows only when no queue problem is set.
     */
    public String problem() { return problem.isBlank()?rulesProblem:problem; }
    public boolean loading() { return loading; }
    public UUID profile() { return profile; }
    public String rulesProblem() { return rulesProblem; }
    public boolean rulesNeedRecovery() { return rulesStorageFailed; }
    /**
     * Falls back to the older per-kind preferences: "chat" uses queueChat, "follow" uses
     * queueFollows, and every other kind uses queueGifts.
     */
    private boolean legacyQueue(String kind) {
        AuctionPrefs p = AuctionPrefs.INSTANCE;
        return kind.equals("chat") ? p.queueChat : kind.equals("follow") ? p.queueFollows : p.queueGifts;
    }
    /**
     * An explicit "platform.kind" rule is returned unchanged. Otherwise the policy default is
     * returned with alert also requiring the legacy flag. For example, with no "twitch.follow"
     * rule and queueFollows off, alert comes back false even if the default alerts.
     */
    public LivePolicy.Rule rule(String platform, String kind) {
        LivePolicy.Rule rule = policy.rule(platform, kind);
        return policy.rules().containsKey(platform + "." + kind) ? rule
            : new LivePolicy.Rule(rule.queue(), rule.alert() && legacyQueue(kind), rule.minimumQuantity(),
                rule.minimumValues(), rule.showMissing(), rule.viewerCooldownSeconds(), rule.keywords(),
                rule.eventCooldownSeconds());
    }
    /**
     * Refuses until the profile's rules have loaded and while storage is failed, so an editor
     * never starts from placeholder defaults.
     */
    public JsonObject rulesSnapshot() {
        if(loading || profile==null || rulesStorageFailed) throw new IllegalStateException("Wait for this Minecraft account's live rules to load.");
        return LivePolicyCodec.write(policy);
    }
    public CompletableFuture<Void> rulesSave() { return rulesSave; }
    public void setRule(String platform, String kind, LivePolicy.Rule value) {
        // replaceRules throws when rules are unavailable, so the effect suppression and skipping
        // below run only after the new rule is accepted.
        TreeMap<String,LivePolicy.Rule> next = new TreeMap<>(policy.rules()); next.put(platform+"."+kind,value); replaceRules(LivePolicyCodec.write(new LivePolicy(next)));
        ClientLiveEffects.INSTANCE.suppress(platform,kind,!value.alert());
        // Turning queueing off skips entries of that platform and kind that are already waiting;
        // admitted or skipped entries are left alone.
        if(!value.queue()) { for(LiveQueue.Entry e:waiting()) if(e.event().platform().equals(platform)&&e.event().kind().equals(kind)) queue.skip(e.event()); dirty=true; }
    }
    /**
     * Applies the new policy at once and writes it on the disk thread. The returned future reports
     * the write even if the profile changes meanwhile, but status fields change only for the same
     * profile and generation.
     */
    public CompletableFuture<Void> replaceRules(JsonObject source) {
        if(loading || rulesStorageFailed || profile==null) throw new IllegalStateException("Live rules are unavailable; existing file preserved.");
        // Owner and generation are captured now, because the disk task and its client callback run
        // later and must not touch a different profile's state.
        LivePolicy next = LivePolicyCodec.read(source); UUID owner=profile; long boundary=profileGeneration; JsonObject saved=LivePolicyCodec.write(next);
        policy=next; rulesProblem="Saving live rules…"; CompletableFuture<Void> confirmed=new CompletableFuture<>(); rulesSave=confirmed;
        disk.execute(() -> {
            try { LivePolicyFiles.write(rulesFile(owner),saved); confirmed.complete(null);
                // Minecraft.getInstance may be null, so status updates are skipped when there is
                // no client to run them.
                Minecraft c=Minecraft.getInstance(); if(c!=null) c.execute(() -> { if(owner.equals(profile)&&boundary==profileGeneration) rulesProblem=""; });
            } catch(Exception e) { confirmed.completeExceptionally(e); Minecraft c=Minecraft.getInstance(); if(c!=null) c.execute(() -> { if(owner.equals(profile)&&boundary==profileGeneration) { rulesStorageFailed=true; rulesProblem="Live rules could not be saved; changes apply only in this session."; } }); }
        });
        return confirmed;
    }
    /**
     * Allowed only while rules storage has failed and no recovery is running. Defaults are
     * installed only after the disk call succeeds; on failure the failed state is kept and only
     * the message changes.
     */
    public void recoverRules() {
        if(loading || !rulesStorageFailed || profile==null || rulesRecoveryRunning) throw new IllegalStateException("Live rules recovery is unavailable or already running.");
        UUID owner=profile; long boundary=profileGeneration; rulesRecoveryRunning=true; rulesProblem="Recovering live rules…";
        disk.execute(() -> { try {
            LivePolicyFiles.resetPreservingOriginal(rulesFile(owner)); LivePolicy defaults=new LivePolicy(Map.of());
            Minecraft c=Minecraft.getInstance(); if(c!=null) c.execute(() -> { if(owner.equals(profile)&&boundary==profileGeneration) { policy=defaults; rulesStorageFailed=false; rulesRecoveryRunning=false; rulesProblem="Defaults restored; original rules kept in live-rules-v1."; } });
        } catch(Exception failed) {
            Minecraft c=Minecraft.getInstance(); if(c!=null) c.execute(() -> { if(owner.equals(profile)&&boundary==profileGeneration) { rulesRecoveryRunning=false; rulesProblem="Rules recovery failed; the original file was preserved."; } });
        } });
    }
    public int size() { return queue.size(); }
    public LiveQueue.Event current() { return current; }
    public boolean paused() { return queue.paused(); }
    /**
     * Filters a full snapshot down to WAITING entries; admitted and skipped entries are excluded.
     */
    public List<LiveQueue.Entry> waiting() { return queue.snapshot().entries().stream().filter(e->e.status()==LiveQueue.Status.WAITING).toList(); }

    /**
     * Switches to the active profile first, so the choice is recorded and saved for that profile.
     * The actual transport is started later by reconcilePrimary on the next tick.
     */
    private void requestProvider(String provider) {
        Minecraft c=Minecraft.getInstance();
        if(c==null||!Entitlements.liveAuction()) return;
        UUID owner=c.getUser().getProfileId();
        if(!owner.equals(profile)) switchProfile(owner,c);
        wantedProviders.add(provider);
        saveReceiverChoices();
        primary.connect(owner);
    }
    public void connect() { requestProvider("twitch"); }
    public void connectYouTube() { requestProvider("youtube"); }
    public void connectKick() { requestProvider("kick"); }
    /**
     * Disconnects any existing TikTok connection and drops its buffered deliveries first, so
     * reconnecting starts fresh.
     */
    public void connectTikTok() { tiktok.disconnect(); tiktokInbound.clear(); requestProvider("tiktok"); }
    public void disconnectTikTok() { tiktok.disconnect(); tiktokInbound.clear(); stoppedProvider("tiktok"); }
    /**
     * Removing the last wanted provider also ends the primary session and clears a pending
     * admission, whose reply would then be discarded.
     */
    private void stoppedProvider(String provider) {
        wantedProviders.remove(provider);
        saveReceiverChoices();
        clearProvider(provider);
        if(wantedProviders.isEmpty()) { primary.disconnect(); admissionPending=false; }
    }
    public void disconnectKick() { kick.disconnect(); clearKickInbound(); stoppedProvider("kick"); }
    /**
     * Fails every waiting Kick future, so the connection is not left waiting for a confirmation
     * that will never come.
     */
    private void clearKickInbound() {
        KickPending item; while((item=kickInbound.poll())!=null) item.saved.completeExceptionally(new CancellationException("Live receiver changed"));
    }
    /**
     * Runs on the connection's thread. The future fails at once unless the primary is ready for
     * the delivery's profile, Kick accepts it and a slot is free; otherwise tick completes it
     * after saving.
     */
    private CompletableFuture<Void> receiveKick(KickConnection.Delivery delivery) {
        CompletableFuture<Void> saved=new CompletableFuture<>();
        if(!primary.ready(delivery.profile())||!kick.accepts(delivery)||!kickInbound.offer(new KickPending(delivery,saved)))
            saved.completeExceptionally(new IllegalStateException("Live delivery is waiting"));
        return saved;
    }
    public void disconnectYouTube() { youtube.disconnect(true); youtubeInbound.clear(); youtubeOverflow.set(null); stoppedProvider("youtube"); }
    /**
     * While loading, the clear is deferred because the current queue will be replaced. Otherwise
     * every entry of the provider is skipped, whatever its status.
     */
    private void clearProvider(String provider) {
        if(loading) { deferredClears.add(provider); return; }
        for(LiveQueue.Entry entry:queue.snapshot().entries()) if(entry.event().platform().equals(provider)) queue.skip(entry.event());
        if(current!=null&&current.platform().equals(provider)) current=null;
        dirty=true;
    }
    public void disconnect() { twitch.disconnect(true); twitchInbound.clear(); overloadedChat.set(null); stoppedProvider("twitch"); }
    /**
     * Only transports that report an account are disconnected, but every inbound buffer and
     * overflow slot is emptied.
     */
    private void stopTransports() {
        if(twitch.account()!=null) twitch.disconnect(false); if(youtube.account()!=null) youtube.disconnect(false);
        if(kick.account()!=null) kick.disconnect(); if(tiktok.account()!=null) tiktok.disconnect(); tiktokInbound.clear();
        twitchInbound.clear(); overloadedChat.set(null); youtubeInbound.clear(); youtubeOverflow.set(null); clearKickInbound();
    }
    private Path receiverFile(UUID owner) { return FabricLoader.getInstance().getConfigDir().resolve("dalretor/live-receivers-v1").resolve(owner+".json"); }
    private void saveReceiverChoices() {
        // Profile and a copy of the set are captured now, so later changes do not alter what this
        // task writes.
        UUID owner=profile; Set<String> choices=Set.copyOf(wantedProviders); receiverChoicesRevision++;
        disk.execute(() -> { try { LiveReceiverPreferences.write(receiverFile(owner),owner,choices); }
            catch(Exception e){ Minecraft c=Minecraft.getInstance(); if(c!=null) c.execute(()->{ if(owner.equals(profile)) problem="Receiving choices could not be saved; current connections still work."; }); } });
    }

    /**
     * Runs every tick. Losing entitlement tears everything down. Until the primary is ready for
     * the active profile, transports stay stopped and effect delivery halts; after that, each
     * wanted provider without an account is connected.
     */
    private void reconcilePrimary(UUID active) {
        if(!Entitlements.liveAuction()) { primary.disconnect(); stopTransports(); return; }
        if(!loading&&!wantedProviders.isEmpty()) primary.connect(active);
        if(!primary.ready(active)) { stopTransports(); ClientLiveEffects.INSTANCE.stopDelivery(); return; }
        if(wantedProviders.contains("twitch")&&twitch.account()==null) twitch.connect(active);
        if(wantedProviders.contains("youtube")&&youtube.account()==null) youtube.connect(active);
        if(wantedProviders.contains("kick")&&kick.account()==null) kick.connect(active,primary.session());
        if(wantedProviders.contains("tiktok")&&tiktok.account()==null) tiktok.connect(active,primary.session());
    }
    /**
     * pause, clear and skip are ignored while loading, since the queue is about to be replaced by
     * the restored one.
     */
    public void pause() { if(!loading) { queue.pause(!paused()); dirty=true; } }
    public void clear() { if(!loading) { queue.clear(); current=null; dirty=true; } }
    public void skip(LiveQueue.Event event) { if(!loading) { queue.skip(event); dirty=true; } }
    public LiveQueue.Event admit() { return admit(false); }

    /**
     * Automatic admission needs the preference on, storage and rules healthy, no admission
     * pending, the queue unpaused and non-empty, a ready primary for the profile and the backoff
     * time reached.
     */
    boolean automaticReady(long now) {
        return AuctionPrefs.INSTANCE.autoAdvanceLiveEvents && !loading && !storageFailed && !rulesStorageFailed
            && !admissionPending && !paused() && profile!=null && Entitlements.liveAuction() && primary.ready(profile)
            && size()>0 && now>=autoNextAt;
    }
    private void advanceAutomatically(long now) { if(automaticReady(now)) admit(true); }

    /**
     * Always returns null; the outcome arrives later through admissionStatus and current. The
     * queue changes only after the primary confirms "admitted".
     */
    private LiveQueue.Event admit(boolean automatic) {
        if(loading || !Entitlements.liveAuction() || admissionPending) return null;
        // Starts a reconnect for the profile but does not wait for it; the user has to admit again
        // once the session is ready.
        if(!primary.ready(profile)) { if(profile!=null) primary.connect(profile); admissionStatus="Waiting for the primary receiver. Try Admit next after verification."; return null; }
        LiveQueue.Entry entry=queue.peek(AuctionPrefs.INSTANCE.giftsFirst,System.currentTimeMillis());
        if(entry==null) { admissionStatus=paused()?"Live queue paused":"Live queue empty"; return null; }
        LiveQueue.Event event=entry.event(); UUID owner=profile, id=primary.session(); long boundary=profileGeneration;
        // The delay is the toast duration clamped to 1000–15000 ms; for example, 500 becomes 1000
        // and 20000 becomes 15000.
        admissionPending=true; autoNextAt=System.currentTimeMillis()+Math.max(1000,Math.min(15000,AuctionPrefs.INSTANCE.liveToastDurationMs));
        admissionStatus="Checking event selection…";
        primary.admit(owner,event).whenComplete((state,error) -> {
            Minecraft c=Minecraft.getInstance(); if(c==null) return;
            c.execute(() -> {
                // Replies for a closed runtime or an older profile or generation are dropped
                // entirely; switchProfile has already reset admissionPending.
                if(closed||boundary!=profileGeneration||!Objects.equals(owner,profile)) return;
                admissionPending=false; autoNextAt=System.currentTimeMillis()+Math.max(1000,Math.min(15000,AuctionPrefs.INSTANCE.liveToastDurationMs));
                // If the session changed, pending is cleared but the reply is not applied, since
                // it came from a session that no longer exists.
                if(!Objects.equals(id,primary.session())) return;
                if(error!=null) { autoNextAt=System.currentTimeMillis()+30_000; admissionStatus="Selection not confirmed; automatic retry waits 30 seconds."; return; }
                if(!primary.ready(owner)||!Entitlements.liveAuction()) { admissionStatus="Live receiver verification required."; return; }
                switch(state) {
                    case "admitted" -> {
                        // Returns null when the entry was paused, cleared or skipped while the
                        // confirmation was in flight.
                        LiveQueue.Entry selected=queue.admit(event);
                        if(selected==null) { admissionStatus="Selection confirmed, but this entry was paused, cleared or skipped."; return; }
                        current=selected.event(); dirty=true; admissionStatus="Selected "+current.user()+" ("+current.kind()+")";
                        // Only manual admissions show an overlay; automatic ones update the status
                        // text silently.
                        if(!automatic&&c.player!=null) c.player.sendOverlayMessage(Component.literal("§d"+admissionStatus));
                    }
                    case "already_admitted" -> { queue.skip(event); dirty=true; admissionStatus="This event was already admitted in another game session."; }
                    case "stale" -> { queue.skip(event); dirty=true; admissionStatus="This event is outside the live retention window."; }
                    // Unlike the other outcomes, "limit" leaves the entry waiting and pushes the
                    // next automatic try back 60 seconds.
                    case "limit" -> { autoNextAt=System.currentTimeMillis()+60_000; admissionStatus="Live selection limit reached; automatic retry waits one minute."; }
                    default -> admissionStatus="Live receiver verification required.";
                }
            });
        });
        return null;
    }

    /**
     * Overflow order: a non-chat event evicts the oldest queued chat, since ArrayBlockingQueue
     * iterates in FIFO order. A full buffer drops a chat event. A moderation delivery, which has a
     * null event, purges all queued chat and is parked in overloadedChat if it still cannot fit.
     */
    private void receiveTwitch(TwitchConnection.Delivery value) {
        if(!primary.ready(value.profile())||!twitch.accepts(value)) return;
        if(twitchInbound.offer(value)) return;
        if(value.event()!=null) {
            if(!value.event().kind().equals("chat")) {
                TwitchConnection.Delivery chat=twitchInbound.stream().filter(e->e.event()!=null&&e.event().kind().equals("chat")).findFirst().orElse(null);
                if(chat!=null&&twitchInbound.remove(chat)) { dropped.incrementAndGet(); if(twitchInbound.offer(value)) return; }
            }
            dropped.incrementAndGet();
        }
        else { twitchInbound.removeIf(e->e.event()!=null&&e.event().kind().equals("chat")); if(!twitchInbound.offer(value)) overloadedChat.set(value); }
    }
    private void receiveYouTube(YouTubeConnection.Delivery value) {
        if(!primary.ready(value.profile())||!youtube.accepts(value)) return;
        if(youtubeInbound.offer(value)) return;
        // The same overflow policy as Twitch: moderation purges chat and parks in youtubeOverflow
        // if there is still no room.
        if(value.event()==null) { youtubeInbound.removeIf(e->e.event()!=null&&e.event().kind().equals("chat")); if(!youtubeInbound.offer(value)) youtubeOverflow.set(value); return; }
        if(!value.event().kind().equals("chat")) {
            YouTubeConnection.Delivery chat=youtubeInbound.stream().filter(e->e.event()!=null&&e.event().kind().equals("chat")).findFirst().orElse(null);
            if(chat!=null&&youtubeInbound.remove(chat)) { dropped.incrementAndGet(); if(youtubeInbound.offer(value)) return; }
        }
        dropped.incrementAndGet();
    }
    private void receiveTikTok(TikTokConnection.Delivery value) {
        if(!primary.ready(value.profile())||!tiktok.accepts(value)) return;
        if(tiktokInbound.offer(value)) return;
        // With no overflow slot, a moderation delivery that still cannot fit replaces the entire
        // buffer, so it is the only entry left.
        if(value.event()==null) { tiktokInbound.removeIf(e->e.event()!=null&&e.event().kind().equals("chat")); if(!tiktokInbound.offer(value)) { tiktokInbound.clear(); tiktokInbound.offer(value); } return; }
        // The dropped counter is incremented for the evicted chat only when the new event is
        // actually stored.
        if(!value.event().kind().equals("chat")) { TikTokConnection.Delivery chat=tiktokInbound.stream().filter(e->e.event()!=null&&e.event().kind().equals("chat")).findFirst().orElse(null); if(chat!=null&&tiktokInbound.remove(chat)&&tiktokInbound.offer(value)) { dropped.incrementAndGet(); return; } }
        dropped.incrementAndGet();
    }

    /**
     * Runs on the client thread. The order is: profile switch, account checks, primary reconcile,
     * then draining Twitch, YouTube, Kick and TikTok, alerts, expiry, automatic admission and a
     * throttled save.
     */
    public void tick(Minecraft c) {
        if(c==null||closed) return;
        UUID active=c.getUser().getProfileId();
        if(!Objects.equals(active,profile)) switchProfile(active,c);
        // A transport bound to another account, or one running without entitlement, is
        // disconnected before any of its deliveries are drained.
        if(twitch.account()!=null&&(!Objects.equals(twitch.account(),active)||!Entitlements.liveAuction())) twitch.disconnect(false);
        if(youtube.account()!=null&&(!Objects.equals(youtube.account(),active)||!Entitlements.liveAuction())) youtube.disconnect(false);
        if(kick.account()!=null&&(!Objects.equals(kick.account(),active)||!Entitlements.liveAuction())) { kick.disconnect(); clearKickInbound(); }
        if(tiktok.account()!=null&&(!Objects.equals(tiktok.account(),active)||!Entitlements.liveAuction())) { tiktok.disconnect(); tiktokInbound.clear(); }
        // While loading, nothing further runs, and buffered deliveries wait for the restored
        // queue.
        reconcilePrimary(active); if(loading) return;
        if(!Entitlements.liveAuction()) { twitchInbound.clear(); youtubeInbound.clear(); youtubeOverflow.set(null); }
        if(rulesStorageFailed) { twitchInbound.clear(); youtubeInbound.clear(); youtubeOverflow.set(null); }
        // A parked overflow delivery clears all chat in its channel from the queue, from the
        // buffer and from current, since the individual moderation actions it stood for are lost.
        TwitchConnection.Delivery overflow=overloadedChat.getAndSet(null);
        if(twitch.accepts(overflow)) { String purgedChannel=TwitchProtocol.text(overflow.moderation(),"channel",32);
            queue.suppressChat("twitch",purgedChannel,null,null);
            twitchInbound.removeIf(e->e.event()!=null&&e.event().kind().equals("chat")&&e.event().channel().equals(purgedChannel));
            if(current!=null&&current.kind().equals("chat")&&current.channel().equals(purgedChannel)) current=null;
            dirty=true; problem="Live chat was cleared after an event overload."; }
        // At most 16 deliveries per tick keeps the client thread's work per frame bounded.
        for(int n=0;n<16&&Entitlements.liveAuction();n++) {
            TwitchConnection.Delivery envelope=twitchInbound.poll(); if(envelope==null) break;
            // Deliveries captured before an account or session change are skipped silently.
            if(!primary.ready(active)||!active.equals(envelope.profile())||!twitch.accepts(envelope)) continue;
            if(envelope.event()==null) try { applyModeration(envelope.moderation()); }
                catch(IllegalArgumentException malformed){ dropped.incrementAndGet(); }
            else { LiveQueue.Event event=envelope.event();
                // Drops events from a channel other than the one the Twitch connection currently
                // reports.
                if(!event.channel().equals(twitch.channel())) continue;
                try { receiveEvent(event); }
                catch(IllegalStateException full){ dropped.incrementAndGet(); problem="Live queue is full. Admit, skip or clear entries to make room."; }
                catch(IllegalArgumentException invalid){ dropped.incrementAndGet(); } }
        }
        // Clears all YouTube chat for the parked delivery's chat and refreshes current if it came
        // from there.
        YouTubeConnection.Delivery ytOverflow=youtubeOverflow.getAndSet(null);
        if(youtube.accepts(ytOverflow)) { queue.suppressChat("youtube",ytOverflow.chat(),null,null);
            refreshModeratedCurrent("youtube",ytOverflow.chat()); dirty=true;
            problem="YouTube chat was cleared after a moderation overload."; }
        for(int n=0;n<8&&Entitlements.liveAuction();n++) {
            YouTubeConnection.Delivery envelope=youtubeInbound.poll(); if(envelope==null) break;
            if(!primary.ready(active)||!active.equals(envelope.profile())||!youtube.accepts(envelope)) continue;
            // A moderation record removes the matching message or author for that chat; malformed
            // records are counted as dropped.
            if(envelope.moderation()!=null) try { YouTubeProtocol.Moderation m=envelope.moderation(); queue.suppressChat("youtube",envelope.chat(),m.message(),m.actor(),m.at()); refreshModeratedCurrent("youtube",envelope.chat()); dirty=true; } catch(IllegalArgumentException malformed){ dropped.incrementAndGet(); }
            else { LiveQueue.Event event=envelope.event();
                if(event==null) continue;
                try { receiveEvent(event); }
                catch(IllegalStateException full){ dropped.incrementAndGet(); problem="Live queue is full. Admit, skip or clear entries to make room."; }
                catch(IllegalArgumentException invalid){ dropped.incrementAndGet(); } }
        }
        // One Kick batch per tick. Its future completes only once the snapshot with the batch's
        // changes has been written, so the sender can treat success as persisted.
        KickPending pending=kickInbound.poll();
        if(pending!=null) {
            KickConnection.Delivery envelope=pending.delivery;
            if(!storageFailed && !rulesStorageFailed&&primary.ready(active)&&Entitlements.liveAuction()&&active.equals(envelope.profile())&&kick.accepts(envelope)) try {
                // A boundary batch, or one with chat disabled, clears the channel's chat before
                // its items are applied.
                if(envelope.batch().boundary()||!envelope.batch().chatEnabled()) {
                    queue.suppressChat("kick",envelope.batch().channel(),null,null,System.currentTimeMillis()); refreshModeratedCurrent("kick",envelope.batch().channel()); dirty=true;
                }
                for(KickProtocol.Item item:envelope.batch().items()) {
                    if(item.moderation()!=null) { KickProtocol.Moderation m=item.moderation(); queue.suppressChat("kick",envelope.batch().channel(),null,m.actor(),m.at()); refreshModeratedCurrent("kick",envelope.batch().channel()); dirty=true; }
                    LiveQueue.Event event=item.event(); if(event!=null) receiveEvent(event);
                }
                // Saves right away, bypassing the one-second throttle, because the Kick sender
                // waits on this confirmation.
                save(new Save(profile,persistentSnapshot())).whenComplete((ignored,error) -> {
                    if(error==null) pending.saved.complete(null); else pending.saved.completeExceptionally(error);
                });
            } catch(IllegalStateException full){ pending.saved.completeExceptionally(full); problem="Live queue is full. Kick delivery will retry after you make room."; }
                catch(IllegalArgumentException malformed){ pending.saved.completeExceptionally(malformed); problem="A Kick delivery could not be validated."; }
            else pending.saved.completeExceptionally(new IllegalStateException("Live storage or account unavailable"));
        }
        for(int n=0;n<8&&Entitlements.liveAuction();n++) {
            TikTokConnection.Delivery envelope=tiktokInbound.poll(); if(envelope==null) break;
            if(!primary.ready(active)||!active.equals(envelope.profile())||!tiktok.accepts(envelope)) continue;
            // Clears the channel's queued chat. When envelope.chat() is false, queued chat
            // deliveries from every channel are also removed from the buffer.
            if(envelope.event()==null) { queue.suppressChat("tiktok",envelope.channel(),null,null,System.currentTimeMillis()); refreshModeratedCurrent("tiktok",envelope.channel()); tiktokInbound.removeIf(e->e.event()!=null&&e.event().kind().equals("chat")&&!envelope.chat()); dirty=true; }
            else try { receiveEvent(envelope.event()); }
            catch(IllegalStateException full){ dropped.incrementAndGet(); problem="Live queue is full. Admit, skip or clear entries."; }
            catch(IllegalArgumentException invalid){ dropped.incrementAndGet(); }
        }
        // The callback resolves an alert to its stored event, or null when the entry is gone or
        // skipped, so stale alerts can be dropped.
        ClientLiveEffects.INSTANCE.tickAlerts(c, event -> {
            LiveQueue.Entry saved=queue.lookup(event); return saved==null||saved.status()==LiveQueue.Status.SKIPPED?null:saved.event();
        });
        long now=System.currentTimeMillis(); dirty|=queue.expire(now);
        // Clears current once it is more than 3,600,000 ms (one hour) old.
        if(current!=null&&now-current.at()>3_600_000) current=null;
        advanceAutomatically(now);
        // Saves at most once per second; changes made in between stay dirty and go out with the
        // next save.
        if(dirty && !storageFailed &&now-lastSave>=1000) { lastSave=now; dirty=false; save(new Save(profile,persistentSnapshot())); }
    }

    /**
     * An event counts as chosen only if it has an explicit rule or its legacy preference is on.
     * Chat that would be neither queued nor alerted is discarded before reaching the queue.
     */
    private void receiveEvent(LiveQueue.Event event) {
        if(rulesStorageFailed) return;
        long now=System.currentTimeMillis(); LivePolicy.Decision decision=policy.inspect(event,now);
        boolean chosen=policy.rules().containsKey(event.platform()+"."+event.kind())||legacyQueue(event.kind());
        boolean include=decision.queue()&&chosen;
        boolean alert=decision.alert()&&chosen;
        if(event.kind().equals("chat")&&!include&&!alert) return;
        // Returns early when queue.receive rejects the event, so policy bookkeeping below sees
        // only stored events.
        if(!queue.receive(event,now,include)) return; dirty=true; LiveQueue.Entry entry=queue.lookup(event);
        // An alert is shown at most once per entry and never for a skipped entry; if it was
        // already alerted, the existing alert is revised instead.
        boolean display=alert&&DalreTorClientConfig.INSTANCE.clientLiveEffects&&!entry.alerted()&&entry.status()!=LiveQueue.Status.SKIPPED;
        LiveQueue.Event stored=entry.event();
        if(display) { display=ClientLiveEffects.INSTANCE.enqueue(stored,now); if(display) queue.markAlerted(stored); }
        else if(entry.alerted()) ClientLiveEffects.INSTANCE.revise(stored);
        // The policy records the final decision, with queueing true only if the entry ended up
        // WAITING and display true only if the alert was actually shown.
        policy.accepted(event,now,new LivePolicy.Decision(include&&entry.status()==LiveQueue.Status.WAITING,display,decision.reason()));
        // If the event is the admitted one, current is updated to the stored, possibly revised,
        // copy.
        if(current!=null&&same(current,event)) current=stored;
    }
    /**
     * Runs after a chat clear. Current becomes null if its entry was skipped, takes the stored
     * copy otherwise, and stays unchanged if no entry is found.
     */
    private void refreshModeratedCurrent(String provider, String channel) { if(current==null||!current.platform().equals(provider)||!current.channel().equals(channel)) return; LiveQueue.Entry saved=queue.lookup(current); if(saved!=null) current=saved.status()==LiveQueue.Status.SKIPPED?null:saved.event(); }
    /**
     * Events are the same when id, platform and channel all match.
     */
    private boolean same(LiveQueue.Event a, LiveQueue.Event b) { return a.id().equals(b.id())&&a.platform().equals(b.platform())&&a.channel().equals(b.channel()); }
    /**
     * Only three Twitch types are accepted: message_delete removes one message by id,
     * clear_user_messages removes one user's messages, and clear removes all chat. Any other type
     * throws, and tick counts it as dropped.
     */
    private void applyModeration(JsonObject deletion) {
        String channel=TwitchProtocol.text(deletion,"channel",32);
        if(!channel.equals(twitch.channel())) return;
        String type=TwitchProtocol.text(deletion,"type",100);
        JsonObject event=TwitchProtocol.object(deletion,"event");
        if(!Set.of("channel.chat.message_delete","channel.chat.clear_user_messages","channel.chat.clear").contains(type)) throw new IllegalArgumentException("Unsupported moderation event");
        String message=type.equals("channel.chat.message_delete")?TwitchProtocol.text(event,"message_id",160):null;
        String actor=type.equals("channel.chat.clear_user_messages")?TwitchProtocol.text(event,"target_user_id",160):null;
        // The timestamp must be at least 1, so clears by user or channel can compare it with each
        // event's time.
        long at=TwitchProtocol.integer(deletion,"at",1,Long.MAX_VALUE);
        queue.suppressChat("twitch",channel,message,actor,at);
        // Current is cleared only if it is chat from the channel and matches the message id or
        // actor; for clears without a message id, it must also not be newer than the moderation
        // time.
        if(current!=null&&current.kind().equals("chat")&&current.channel().equals(channel)&&(message==null||current.id().equals(message))&&(actor==null||Objects.equals(current.actorId(),actor))&&(message!=null||current.at()<=at)) current=null;
        dirty=true;
    }

    private Path file(UUID owner) { return FabricLoader.getInstance().getConfigDir().resolve("dalretor/live-queue-v1").resolve(owner+".json"); }
    private Path rulesFile(UUID owner) { return FabricLoader.getInstance().getConfigDir().resolve("dalretor/live-rules-v1").resolve(owner+".json"); }
    /**
     * Saves the old profile if needed, then resets every piece of session state before loading the
     * new profile on the disk thread. The new generation and choices revision let the load
     * callback detect that another switch or choice happened meanwhile.
     */
    private void switchProfile(UUID active, Minecraft c) {
        if(profile!=null&&dirty&&!storageFailed&&!loading) save(new Save(profile,persistentSnapshot()));
        primary.disconnect(); wantedProviders.clear(); deferredClears.clear(); stopTransports(); admissionPending=false; autoNextAt=0; admissionStatus="";
        final long requestedGeneration=++profileGeneration;
        final long choicesRevision=++receiverChoicesRevision;
        profile=active; queue=new LiveQueue(200,3_600_000); policy=new LivePolicy(Map.of()); rulesStorageFailed=false; rulesRecoveryRunning=false; rulesProblem=""; current=null; ClientLiveEffects.INSTANCE.resetSession(); twitchInbound.clear(); overloadedChat.set(null); youtubeInbound.clear(); youtubeOverflow.set(null); clearKickInbound(); dropped.set(0); lastEffect=0; problem=""; storageFailed=false; dirty=false; loading=true;
        // A snapshot still waiting in pendingSave is newer than the file, so it is used and the
        // file is not read.
        disk.execute(() -> { PendingSave waiting=pendingSave.get(active); LiveQueue.Snapshot loaded=waiting==null?null:waiting.snapshot; boolean failed=false; try { Path path=file(active); if(loaded==null&&Files.exists(path)) {
            // Reading one byte past 16,777,216 lets a larger file be detected and rejected without
            // loading all of it.
            byte[] bytes; try(InputStream input=Files.newInputStream(path)){ bytes=input.readNBytes(16_777_217); } if(bytes.length>16_777_216) throw new IllegalArgumentException();
            loaded=new Gson().fromJson(new String(bytes,StandardCharsets.UTF_8),LiveQueue.Snapshot.class); if(loaded==null) throw new IllegalArgumentException(); } } catch(Exception e){ failed=true; }
            Set<String> restoredReceivers=Set.of(); boolean receiverError=false;
            // With no saved choices, Kick and TikTok are selected by default, plus Twitch or
            // YouTube when credentials for them are stored.
            try { HashSet<String> defaults=new HashSet<>(Set.of("kick","tiktok")); for(String provider:List.of("twitch","youtube")) if(StreamCredentialStore.hasSaved(active,provider)) defaults.add(provider);
                restoredReceivers=LiveReceiverPreferences.read(receiverFile(active),active,defaults); }
            catch(Exception e){ receiverError=true; }
            final Set<String> selectedReceivers=restoredReceivers; final boolean receiverFailed=receiverError;
            LivePolicy loadedPolicy=new LivePolicy(Map.of()); boolean policyError=false;
            try { loadedPolicy=LivePolicyFiles.read(rulesFile(active)); } catch(Exception e){ policyError=true; }
            final LivePolicy selectedPolicy=loadedPolicy; final boolean rulesError=policyError;
            final LiveQueue.Snapshot result=loaded; final boolean error=failed;
            // Results are dropped if the runtime closed or another switch happened after this load
            // started.
            c.execute(() -> { if(closed||!active.equals(profile)||requestedGeneration!=profileGeneration) return;
                policy=selectedPolicy; rulesStorageFailed=rulesError; if(rulesError) rulesProblem="Saved live rules could not be read; original file preserved.";
                // A snapshot that fails to restore sets storageFailed, which blocks saves so the
                // file on disk is not overwritten.
                try{ if(result!=null){queue.restore(result,System.currentTimeMillis());dirty=true;} }catch(Exception e){storageFailed=true;problem="Saved live queue could not be read; original file preserved.";}
                if(error){storageFailed=true;problem="Saved live queue could not be read; original file preserved.";} loading=false;
                // Saved choices are merged only if the user made no choice during loading;
                // otherwise the newer choice stands.
                if(choicesRevision==receiverChoicesRevision){ wantedProviders.addAll(selectedReceivers); if(receiverFailed) problem="Saved stream receiving choices could not be read. Choose Connect / receive to recover."; }
                // Provider clears deferred during loading now run against the restored queue.
                for(String provider:List.copyOf(deferredClears)) clearProvider(provider); deferredClears.clear(); }); });
    }
    /**
     * Returns a future completed once this snapshot, or a newer one for the same profile, has been
     * written. A null profile fails at once.
     */
    private CompletableFuture<Void> save(Save value) {
        CompletableFuture<Void> confirmed=new CompletableFuture<>();
        if(value.profile==null) { confirmed.completeExceptionally(new IllegalStateException("Missing live profile")); return confirmed; }
        // compute runs atomically per key, so the newest snapshot wins while every earlier
        // confirmation future is kept.
        pendingSave.compute(value.profile,(owner,old) -> {
            ArrayList<CompletableFuture<Void>> confirmations=new ArrayList<>();
            if(old!=null) confirmations.addAll(old.confirmations);
            confirmations.add(confirmed);
            return new PendingSave(value.snapshot,List.copyOf(confirmations));
        });
        // Schedules a writer only if none is active; an active writer picks up this entry in its
        // loop.
        if(saving.compareAndSet(false,true)) disk.execute(this::writePending);
        return confirmed;
    }
    private LiveQueue.Snapshot persistentSnapshot() {
        // Chat is written only when both persistLiveChat and queueChat are on.
        return queue.snapshotForPersistence(AuctionPrefs.INSTANCE.persistLiveChat&&AuctionPrefs.INSTANCE.queueChat);
    }
    /**
     * Marks the queue dirty so the next tick rewrites the file under the new chat-persistence
     * setting.
     */
    public void chatRetentionChanged() { dirty=true; }
    private void writePending() {
        try {
            while(!pendingSave.isEmpty()) {
                Map.Entry<UUID,PendingSave> entry=pendingSave.entrySet().iterator().next();
                // remove(key, value) succeeds only if no newer snapshot replaced this one;
                // otherwise the loop comes back and writes the newer one.
                if(!pendingSave.remove(entry.getKey(),entry.getValue())) continue;
                Save next=new Save(entry.getKey(),entry.getValue().snapshot);
                try {
                    Path path=file(next.profile); Files.createDirectories(path.getParent());
                    // Writes to a temporary file in the same directory and moves it over the
                    // target, so a crash never leaves a half-written queue file. A non-atomic move
                    // is the fallback.
                    Path temporary=Files.createTempFile(path.getParent(),"live-",".tmp");
                    try { Files.writeString(temporary,new Gson().toJson(next.snapshot));
                        try { Files.move(temporary,path,StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE); }
                        catch(AtomicMoveNotSupportedException e) { Files.move(temporary,path,StandardCopyOption.REPLACE_EXISTING); }
                    } finally { Files.deleteIfExists(temporary); }
                    // Every caller merged into this snapshot is confirmed at once, including Kick
                    // batches saved earlier.
                    entry.getValue().confirmations.forEach(f -> f.complete(null));
                }
                catch(Exception e) { entry.getValue().confirmations.forEach(f -> f.completeExceptionally(e)); Minecraft c=Minecraft.getInstance(); if(c!=null) c.execute(() -> { if(next.profile.equals(profile)){storageFailed=true;problem="Live queue could not be saved; new changes remain in this session.";} }); }
            }
        } finally { saving.set(false); if(!pendingSave.isEmpty()&&saving.compareAndSet(false,true)) disk.execute(this::writePending); }
    }
    /**
     * Closing twice does nothing. It stops the connections, queues a final save if needed, then
     * waits up to three seconds for the disk thread to finish.
     */
    public void close() {
        if(closed) return; closed=true; primary.close(); twitch.close(); youtube.close(); kick.close(); tiktok.close(); tiktokInbound.clear(); clearKickInbound();
        if(profile!=null&&!loading&&!storageFailed&&dirty) save(new Save(profile,persistentSnapshot()));
        disk.shutdown(); try { if(!disk.awaitTermination(3,TimeUnit.SECONDS)) problem="Live queue save did not finish before exit."; } catch(InterruptedException e){ Thread.currentThread().interrupt(); }
    }
}
