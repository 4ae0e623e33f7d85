/*
 * Keeps one TikTok LIVE event feed for a single linked account and game session. It asks the
 * account gateway for a grant, opens a WebSocket to the address built from that grant, turns each
 * text frame into queue events and passes them to the delivery consumer. Most state changes run on
 * one daemon thread, which also polls every 500 ms to recheck the grant, expire the lease and
 * start scheduled retries. A generation counter marks each connect or disconnect and an attempt
 * counter marks each socket, so callbacks from an older run are ignored. Failures go through
 * pause, which tears down the socket, releases the grant and may schedule a backoff retry.
 */
package app.dalretor.live;

import app.dalretor.account.AccountConnection;
import app.dalretor.account.AccountRuntime;
import app.dalretor.payments.LiveQueue;

import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only close stops the polling thread; disconnect clears the session but leaves the executor
 * running for a later connect.
 */
public final class TikTokConnection implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger("DalreTor-TikTok");
    private final Gateway gateway; private final Transport transport; private final Consumer<Delivery> delivery;
    /**
     * One worker thread runs handlers in submission order, so the grant, counters and backoff
     * state change one step at a time. It is a daemon thread, so it does not keep the JVM alive.
     */
    private final ScheduledThreadPoolExecutor io = new ScheduledThreadPoolExecutor(1, r -> { Thread t = new Thread(r, "DalreTor-TikTok"); t.setDaemon(true); return t; });
    /**
     * generation changes on every start and disconnect; attempt also changes for each socket open
     * and each pause, so listener callbacks can tell when their socket has been superseded.
     */
    private final AtomicLong generation = new AtomicLong(), attempt = new AtomicLong();
    /**
     * MAX_TEXT caps the characters of one reassembled message across fragments; MAX_PENDING_FRAMES
     * caps complete frames waiting for the worker thread.
     */
    private final AtomicInteger pendingFrames = new AtomicInteger(); private static final int MAX_TEXT = 256*1024, MAX_PENDING_FRAMES = 16;
    /**
     * Volatile because accepts, status and channel read these fields from caller threads while the
     * worker thread writes them.
     */
    private volatile UUID account, session; private volatile TikTokProtocol.Grant grant; private volatile WebSocket socket;
    private volatile long leaseDeadline; private volatile Status status = new Status("Disconnected", "Linked accounts connect automatically when you enter the game.");
    /**
     * retryAt of 0 means no retry is scheduled. nextCheck and boundary are wall-clock milliseconds
     * for the next grant check and for when the current socket opened.
     */
    private long nextCheck, boundary; private volatile long retryAt; private int automaticRetries; private static final long BASE_RETRY_MS = 65_000L, MAX_RETRY_MS = 30*60_000L;
    public record Status(String phase, String detail) {}
    /**
     * A Delivery with a null event only announces the channel and chat flag, which happens when a
     * socket opens or when the chat permission changes.
     */
    public record Delivery(UUID profile, long generation, UUID session, LiveQueue.Event event, String channel, boolean chat) {}

    /**
     * Reset when each start task runs and written only by the worker thread; they feed the status
     * text.
     */
    private long framesReceived, eventsReceived, filteredEvents, otherMessages;
    private String receivingDetail() {
        TikTokProtocol.Grant g = grant;
        return "@" + (g == null ? "?" : g.creator()) + " · " + eventsReceived + " events · " + framesReceived + " frames · chat " + (g != null && g.chat() ? "on" : "off");
    }

    public TikTokConnection(Consumer<Delivery> delivery) {
        // Default wiring: gateway calls wait up to 16 seconds, and sockets use 5 and 8 second
        // connect timeouts with redirects disabled.
        this(delivery, (uuid, body) -> AccountRuntime.INSTANCE.connection().tiktokDelivery(uuid, body).get(16, TimeUnit.SECONDS),
                (uri, listener) -> HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).followRedirects(HttpClient.Redirect.NEVER).build().newWebSocketBuilder().connectTimeout(Duration.ofSeconds(8)).buildAsync(uri, listener));
    }
    TikTokConnection(Consumer<Delivery> delivery, Gateway gateway, Transport transport) {
        // Fixed delay means a slow gateway call inside watch pushes the next poll back instead of
        // stacking runs.
        this.delivery=delivery; this.gateway=gateway; this.transport=transport; io.setExecuteExistingDelayedTasksAfterShutdownPolicy(false); io.scheduleWithFixedDelay(this::watch, 250, 500, TimeUnit.MILLISECONDS);
    }

    /**
     * Rounds the remaining backoff up to whole seconds: 1,500 ms left shows "Next check: 2s.",
     * while 1 ms left shows "1s.".
     */
    public Status status() { Status s = status; long ms = retryAt - System.currentTimeMillis(); return ms > 0 ? new Status(s.phase(), s.detail() + " Next check: " + (ms+999)/1000 + "s.") : s; }
    public UUID account() { return account; }
    public String channel() { TikTokProtocol.Grant g = grant; return g == null ? "" : g.user(); }
    private boolean current(long id) { return generation.get()==id && !io.isShutdown(); }
    /**
     * Uses the monotonic clock, so changes to the wall clock cannot extend or cut short the lease.
     */
    private boolean validLease() { return leaseDeadline > System.nanoTime(); }
    /**
     * A delivery counts only if it comes from the current run, for the same account and session,
     * while the lease holds and for the same channel, so events queued before a reconnect or
     * disconnect are rejected.
     */
    public boolean accepts(Delivery d) { return d != null && current(d.generation) && Objects.equals(account, d.profile) && Objects.equals(session, d.session) && validLease() && channel().equals(d.channel); }
    /**
     * After close, tasks are dropped silently instead of throwing to the caller.
     */
    private void dispatch(Runnable r) { try { io.execute(r); } catch (RejectedExecutionException ignored) {} }
    /**
     * Builds the gateway body; the grant id is added only for check and release.
     */
    private JsonObject request(String op, UUID session, UUID grant) { JsonObject o = new JsonObject(); o.addProperty("operation", op); o.addProperty("session", session.toString()); if (grant != null) o.addProperty("grant", grant.toString()); return o; }

    /**
     * A manual connect restarts the exponential backoff from its first step.
     */
    public void connect(UUID account, UUID session) { automaticRetries=0; start(account, session); }
    public void retryNow() { // restarts only when no backoff is pending and no grant request is in flight
        dispatch(() -> { UUID a=account, s=session; if (a==null || s==null || socket!=null || retryAt>System.currentTimeMillis()) return; if (grant==null && status.phase().equals("Connecting")) return; start(a,s); });
    }
    private static String failureKind(Throwable error) {
        // Follows at most six links of the cause chain and reports only an HTTP status code or a
        // generic label, never the message text.
        int depth = 0; for (Throwable cause=error; cause != null && depth < 6; depth++, cause = cause.getCause()) { if (cause instanceof WebSocketHandshakeException handshake) return "WebSocket HTTP " + handshake.getResponse().statusCode(); if (cause instanceof AccountConnection.ProviderFailure failure) return "Account HTTP " + failure.status(); } return "Temporary transport or response failure"; }
    /**
     * Replaces control characters, then masks text that matches credential-like patterns and URLs
     * with ws, wss, http or https schemes, and keeps at most 150 characters for logging.
     */
    static String safeCloseReason(String reason) { if (reason==null) return ""; String s = reason.replaceAll("[\\p{Cntrl}]", " "); s = s.replaceAll("eyJ[A-Za-z0-9_.-]+", "[credential hidden]").replaceAll("(?i)(?:https?|wss?)://\\S+", "[address hidden]").replaceAll("(?i)(?:token|jwt|api.?key)[=: ]+[A-Za-z0-9_.-]{8,}", "[credential hidden]"); return s.substring(0, Math.min(150, s.length())); }

    private void start(UUID account, UUID session) {
        retryAt=0; Objects.requireNonNull(account); Objects.requireNonNull(session);
        // Bumping both counters first makes every queued task and listener from the previous run
        // see itself as stale before the old socket is aborted.
        long id = generation.incrementAndGet(); attempt.incrementAndGet(); WebSocket old=socket; socket=null; if (old != null) old.abort();
        this.account=account; this.session=session; grant=null; leaseDeadline=0; status=new Status("Connecting", "Checking your owned channel and the shared free-plan allowance.");
        dispatch(() -> {
            if(!current(id)) return; framesReceived=eventsReceived=filteredEvents=otherMessages=0;
            try {
                TikTokProtocol.Grant granted = TikTokProtocol.grant(gateway.request(account, request("grant", session, null)), System.currentTimeMillis(), true);
                // If a disconnect or newer start happened while the grant request was running, a
                // ready grant is released instead of kept, so it does not hold a shared slot.
                if (!current(id)) { if (granted.state().equals("ready")) try { gateway.request(account, request("release", session, granted.id())); } catch (Exception ignored) {} ; return; }
                if (!granted.state().equals("ready")) { blocked(granted.state()); return; }
                // The first recheck of the grant comes 30 seconds after it is granted.
                grant=granted; renewLease(granted); nextCheck=System.currentTimeMillis()+30_000L;
                // A fresh attempt id for this socket makes callbacks from any socket opened
                // earlier in this run inactive.
                long socketAttempt=attempt.incrementAndGet();
                // On failure, pause runs only if this is still the latest socket. On success for a
                // socket that is no longer wanted, the socket is aborted at once.
                transport.open(TikTokProtocol.socket(granted, System.currentTimeMillis()), listener(account, session, id, socketAttempt)).whenComplete((ws,error) -> { if (error != null) dispatch(() -> { if (current(id) && attempt.get()==socketAttempt) { LOG.info("Socket open failed: {}", failureKind(error)); pause("Connection failed", failureKind(error)+". Retrying automatically."); } }); else if (!current(id) || attempt.get()!=socketAttempt) ws.abort(); });
            } catch (Exception e) { if (current(id)) { LOG.info("Grant failed: {}", failureKind(e)); pause("Connection failed", failureKind(e)+". Retrying automatically."); } }
        });
    }
    /**
     * The lease ends one second before the grant expires and lasts at most 60 seconds. For
     * example, 45 s left gives 44 s, 5 min left gives 60 s, and 0.5 s left gives 0.
     */
    private void renewLease(TikTokProtocol.Grant g) { long remaining = g.leaseExpiresAt() - System.currentTimeMillis(); long ms = Math.min(60_000L, Math.max(0, remaining - 1_000L)); leaseDeadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(ms); }
    private void blocked(String state) {
        // The pause phase here is not recoverable, so pause clears retryAt; only the listed states
        // set a fixed retry afterwards (quota 1 hour, capacity 30 minutes, the rest 65 seconds).
        // For unlicensed and unknown states, the session waits for retryNow or connect.
        String detail = switch(state){case "capacity"->"The 25 shared TikTok connections are in use. Try again after a slot is free.";case "quota"->"The shared free-plan request allowance is exhausted. Try again after its reset.";case "cooldown"->"Wait at least 65 seconds between connection attempts.";case "primary_required","busy"->"Only the verified primary game session can receive TikTok events.";case "unlicensed"->"Auction or All Access is required.";case "offline"->"Link your TikTok account on DalreTor first.";default->"Refreshing your linked account automatically.";}; pause("Delivery paused", detail); if (java.util.Set.of("capacity","quota","cooldown","primary_required","busy","offline","expired").contains(state)) { long ms=switch(state){case "quota"->60*60_000L;case "capacity"->30*60_000L;case "offline"->BASE_RETRY_MS;default->BASE_RETRY_MS;}; retryAt=System.currentTimeMillis()+ms; status=new Status("Delivery paused", detail+" Automatically checking again in "+ms/1000+" seconds.");} }
    /**
     * Bumping attempt before the abort makes the closing socket's own callbacks inactive.
     * Recoverable phases schedule a retry with growing delay. The old grant is released on the
     * worker thread, and release errors are ignored.
     */
    private void pause(String phase, String detail) { UUID a=account, s=session; TikTokProtocol.Grant old=grant; grant=null; leaseDeadline=0; WebSocket ws=socket; socket=null; attempt.incrementAndGet(); if (ws != null) ws.abort(); boolean recoverable=java.util.Set.of("Stream offline","Stream ended","Connection closed","Connection failed","Connection interrupted","Verification paused","Verification expired").contains(phase); if (recoverable && a!=null&&s!=null) { long ms=retryDelayMillis(automaticRetries++); retryAt=System.currentTimeMillis()+ms; detail += " Automatic check in "+ms/1000+" seconds."; } else retryAt=0; status=new Status(phase, detail); if (a!=null&&s!=null&&old!=null) dispatch(() -> { try { gateway.request(a, request("release", s, old.id())); } catch (Exception ignored) {} }); }
    /**
     * The delay doubles from 65 s with each failure: 0→65 s, 1→130 s, 3→520 s, 4→1,040 s. At 5 or
     * more failures, 2,080 s is capped to 1,800 s.
     */
    static long retryDelayMillis(int failures) { return Math.min(MAX_RETRY_MS, BASE_RETRY_MS * (1L << Math.min(5, Math.max(0, failures)))); }
    /**
     * Without a grant, the only job is to start a due retry. With a live socket, the lease is
     * checked every poll, but the gateway is asked only every 30 seconds.
     */
    private void watch() { long id=generation.get(); UUID a=account, s=session; TikTokProtocol.Grant g=grant; if (a==null) return; if (g == null) { if (s!=null && retryAt > 0 && System.currentTimeMillis() >= retryAt && current(id)) start(a,s); return; } if (socket == null || !current(id)) return; if (!validLease()) { pause("Verification expired", "Refreshing this game session automatically."); return; } if (System.currentTimeMillis() < nextCheck) return; nextCheck=System.currentTimeMillis()+30_000L;
        // Any change of grant id, generation, user or creator forces a full reconnect. A change of
        // only the chat flag keeps the socket and sends the consumer an announcement with no
        // event.
        try { TikTokProtocol.Grant next=TikTokProtocol.grant(gateway.request(a, request("check", s, g.id())), System.currentTimeMillis(), false); if(!current(id)) return; if(!next.state().equals("ready")) { blocked(next.state()); return; } if(!g.id().equals(next.id())||!g.generation().equals(next.generation())||!g.user().equals(next.user())||!g.creator().equals(next.creator())) { pause("Verification expired", "TikTok authorization changed. Checking the linked account again automatically."); return; } boolean chatChanged=g.chat()!=next.chat(); grant=next; renewLease(next); if (chatChanged) delivery.accept(new Delivery(a,id,s,null,next.user(),next.chat())); }
        catch (Exception e) { if (current(id)) pause("Verification paused", "Account verification failed. Check your connection before retrying."); }
    }
    private WebSocket.Listener listener(UUID a, UUID s, long run, long attemptId) { return new WebSocket.Listener() {
        // Buffers text fragments until the last part of a message arrives; active() links the
        // listener to its run and socket attempt.
        private final StringBuilder text=new StringBuilder(); private boolean active(){return current(run)&&attempt.get()==attemptId;}
        // The open time becomes the boundary passed to event parsing. The first announcement goes
        // through the worker thread so it follows the grant state set there.
        @Override public void onOpen(WebSocket ws){ if(!active()){ws.abort();return;} socket=ws; boundary=System.currentTimeMillis(); status=new Status("Connecting", "Managed connection opened; waiting for the verified channel's LIVE."); ws.request(1); dispatch(()->{if(active()){TikTokProtocol.Grant g=grant; delivery.accept(new Delivery(a,run,s,null,g.user(),g.chat()));}}); }
        // Requests exactly one more message after each callback, giving back-pressure. A frame
        // beyond the pending limit aborts the socket instead of growing the queue. Each queued
        // frame decrements the counter in finally, even when it is skipped.
        @Override public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last){ if(!active()){ws.abort(); return CompletableFuture.completedFuture(null);} if(text.length()+data.length() > MAX_TEXT){ws.abort();dispatch(()->{if(active())pause("Protocol paused","TikTok sent an oversized frame.");});return CompletableFuture.completedFuture(null);} text.append(data); if(last){String frameText=text.toString(); text.setLength(0); if(pendingFrames.incrementAndGet()>MAX_PENDING_FRAMES){pendingFrames.decrementAndGet(); ws.abort(); dispatch(() -> { if(active()) pause("Delivery overloaded", "TikTok delivery exceeded the bounded input queue. Retry after the burst."); });} else dispatch(() -> { try { if(active() && validLease()) frame(frameText,a,s,run,attemptId); } finally { pendingFrames.decrementAndGet(); } }); } ws.request(1); return CompletableFuture.completedFuture(null); }
        // Binary data is never parsed; any binary frame ends the connection.
        @Override public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last){ ws.abort(); dispatch(()->{if(active()) pause("Protocol mismatch", "Expected Euler JSON/v2. No events were inferred from binary data.");}); return CompletableFuture.completedFuture(null); }
        // Close codes 4404 and 4005 map to "Stream offline" and all others to "Connection closed",
        // both of which retry automatically. Code 4429 only changes the detail text.
        @Override public CompletionStage<?> onClose(WebSocket ws,int code,String reason){ dispatch(()->{if(active()){LOG.info("Socket closed: {} ({})", code, safeCloseReason(reason)); pause(code==4404||code==4005?"Stream offline":"Connection closed", code==4429?"The provider's shared free allowance is full. No paid upgrade was made.":"Provider close "+code+". Reconnecting automatically.");}}); return CompletableFuture.completedFuture(null); }
        // The error itself is not logged or shown.
        @Override public void onError(WebSocket ws,Throwable error){ dispatch(()->{if(active()){pause("Connection interrupted", "Waiting for an automatic retry; provider credentials are kept private.");}}); }
    };}
    /**
     * Rechecks the run, attempt and lease before each message, because a message earlier in the
     * same frame may have paused the connection. A schema other than v2, or any parse error, leads
     * to "Protocol paused", which does not retry automatically. A "tiktok.connect" message resets
     * the backoff count.
     */
    private void frame(String raw, UUID a, UUID s, long run, long attemptId){ try{ framesReceived++; for(JsonObject m:TikTokProtocol.messages(raw)){ if(!current(run)||attempt.get()!=attemptId||!validLease()) return; String type=TikTokProtocol.text(m,"type",100); if(type.equals("workerInfo")){String v=TikTokProtocol.text(TwitchProtocol.object(m,"data"),"schemaVersion",10); if(!v.equals("v2")) throw new IllegalArgumentException("Unexpected schema"); continue;} if(type.equals("tiktok.connect")){automaticRetries=0; status=new Status(eventsReceived>0?"Receiving events":"LIVE connected", receivingDetail());continue;} if(type.equals("room.status")){String state=TikTokProtocol.text(TwitchProtocol.object(m,"data"),"state",24); if(Set.of("offline","ended","error").contains(state)){pause("Stream offline","The provider reported the stream is no longer available.");return;} if(state.equals("connected"))status=new Status(eventsReceived>0?"Receiving events":"LIVE connected", receivingDetail()); continue;} if(TikTokProtocol.ended(m)){pause("Stream ended","Waiting for the next LIVE.");return;} TikTokProtocol.Grant g=grant; LiveQueue.Event e=TikTokProtocol.event(m,g.user(),boundary,System.currentTimeMillis(),g.chat()); if(e!=null){ eventsReceived++; status=new Status("Receiving events", receivingDetail()); delivery.accept(new Delivery(a,run,s,e,g.user(),g.chat())); } else { if(java.util.Set.of("WebcastChatMessage","WebcastSocialMessage","WebcastLikeMessage","WebcastGiftMessage","WebcastMemberMessage").contains(type)) filteredEvents++; else otherMessages++; status=new Status(eventsReceived>0?"Receiving events":"Waiting for events", receivingDetail()+" · skipped "+filteredEvents+" / other "+otherMessages); } } } catch(Exception e){ pause("Protocol paused", "A TikTok frame could not be validated. Retry after checking provider compatibility."); } }

    /**
     * Clears account and session so watch and retryNow do nothing until connect is called again;
     * the held grant is still released in the background.
     */
    public void disconnect() { UUID a=account, s=session; TikTokProtocol.Grant old=grant; generation.incrementAndGet(); attempt.incrementAndGet(); account=session=null; grant=null; leaseDeadline=0; retryAt=0; WebSocket ws=socket; socket=null; if(ws!=null) ws.abort(); status=new Status("Disconnected", "TikTok receiving stopped here. Provider unlinking is managed on DalreTor."); if(a!=null&&s!=null&&old!=null) dispatch(()->{try{gateway.request(a,request("release",s,old.id()));}catch(Exception ignored){}}); }
    /**
     * Shutting down the executor after disconnect also stops the periodic watch task.
     */
    @Override public void close() { disconnect(); io.shutdown(); }
    /**
     * Sends one JSON operation for an account and returns the JSON reply; any exception counts as
     * a failure of that step.
     */
    @FunctionalInterface interface Gateway { JsonObject request(UUID account, JsonObject body) throws Exception; }
    /**
     * Opens a WebSocket to the given URI with the listener; exceptional completion is treated as a
     * failed connection.
     */
    @FunctionalInterface interface Transport { CompletableFuture<WebSocket> open(URI uri, WebSocket.Listener listener); }
}
