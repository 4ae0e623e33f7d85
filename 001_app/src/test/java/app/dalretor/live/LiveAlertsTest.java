/*
 * Feeds one made-up provider input per platform through each connection's injected seams and
 * checks the LiveQueue.Event that comes out: a Kick broker poll, a TikTok WebSocket frame, Twitch
 * EventSub messages and a YouTube stream-list response. queueAndAlert then stores each event in a
 * LiveQueue and offers it to ClientLiveEffects. The effects must refuse the event while
 * Entitlements denies live auction and accept it once EntitlementsTestSeam grants that. The config
 * flag, the effects session and the entitlement verdict are singletons, so they are set before
 * each test and reset after it, keeping alerts and grants from leaking into other tests.
 */
package app.dalretor.live;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.dalretor.DalreTorClientConfig;
import app.dalretor.Entitlements;
import app.dalretor.EntitlementsTestSeam;
import app.dalretor.hud.ClientLiveEffects;
import app.dalretor.payments.LiveQueue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import youtube.api.v3.StreamList;

/** Provider input, through each connection's own seams, becomes a LiveQueue event and an on-screen alert once the licence verdict allows it. */
class LiveAlertsTest {
    /**
     * New ids for every test, since JUnit creates a fresh instance for each test method.
     */
    private final UUID profile = UUID.randomUUID(), session = UUID.randomUUID();
    private final LiveQueue queue = new LiveQueue(200, 3_600_000);

    /**
     * The first grant argument is always false here; only the live-auction flag varies.
     */
    private static void verdict(boolean liveAuction) throws Exception {
        EntitlementsTestSeam.grant(false, liveAuction);
    }

    /**
     * Live effects must be on and the session empty, and the gate must start closed so
     * queueAndAlert can observe the refusal.
     */
    @BeforeEach void behindTheGate() throws Exception {
        DalreTorClientConfig.INSTANCE.clientLiveEffects = true;
        ClientLiveEffects.INSTANCE.resetSession();
        assertFalse(Entitlements.liveAuction());
    }

    /**
     * Closes the gate again and clears pending alerts, so one test's grant cannot carry into the
     * next.
     */
    @AfterEach void closeGate() throws Exception { verdict(false); ClientLiveEffects.INSTANCE.resetSession(); }

    /** Queues the event and offers it as an alert: refused while the licence refuses, accepted once the test grants it. */
    private void queueAndAlert(LiveQueue.Event event, String platform, String kind) throws Exception {
        assertNotNull(event);
        assertEquals(platform, event.platform());
        assertEquals(kind, event.kind());
        long now = System.currentTimeMillis();
        // receive must take the event as new; the alert is then offered with the stored copy that
        // lookup returns, which is in WAITING.
        assertTrue(queue.receive(event, now));
        LiveQueue.Event stored = queue.lookup(event).event();
        assertEquals(LiveQueue.Status.WAITING, queue.lookup(event).status());
        // Refused while the verdict denies live auction; the same event is accepted after the
        // grant, and since resetSession emptied the session it is the only alert pending.
        assertFalse(ClientLiveEffects.INSTANCE.enqueue(stored, now));
        verdict(true);
        assertTrue(ClientLiveEffects.INSTANCE.enqueue(stored, now));
        assertEquals(1, ClientLiveEffects.INSTANCE.pendingAlerts());
    }

    @Test void kickPollBatch() throws Exception {
        long now = System.currentTimeMillis();
        String generation = UUID.randomUUID().toString();
        // Counts poll operations: the first poll returns an empty boundary batch at cursor 0, and
        // every later poll returns one gift event at cursor 1.
        AtomicInteger polls = new AtomicInteger();
        KickConnection.Broker broker = (p, body) -> {
            // Any operation other than "poll" is answered with state "released".
            if (!body.get("operation").getAsString().equals("poll")) return JsonParser.parseString("{\"state\":\"released\"}").getAsJsonObject();
            return JsonParser.parseString(polls.getAndIncrement() == 0
                ? "{\"state\":\"ready\",\"generation\":\"" + generation + "\",\"channel\":\"4242\",\"cursor\":\"0\",\"boundary\":true,\"chatEnabled\":true,\"events\":[]}"
                : "{\"state\":\"ready\",\"generation\":\"" + generation + "\",\"channel\":\"4242\",\"cursor\":\"1\",\"boundary\":false,\"chatEnabled\":true,\"events\":["
                    + "{\"sequence\":\"1\",\"payload\":{\"event\":{\"platform\":\"kick\",\"channel\":\"4242\",\"id\":\"kick-1\",\"kind\":\"gift\",\"actorId\":\"77\","
                    + "\"user\":\"Viewer\",\"detail\":\"5 gifted subs\",\"quantity\":5,\"at\":" + now + ",\"nativeType\":\"GIFT\",\"value\":\"5\",\"unit\":\"memberships\"}}}]}").getAsJsonObject();
        };
        LinkedBlockingQueue<KickConnection.Delivery> deliveries = new LinkedBlockingQueue<>();
        // The delivery sink records each delivery and completes at once, so polling never waits on
        // the test.
        KickConnection kick = new KickConnection(d -> { deliveries.add(d); return CompletableFuture.completedFuture(null); }, broker);
        try {
            kick.connect(profile, session);
            KickConnection.Delivery delivery;
            // Skips deliveries whose batch is empty, such as the answer to the first poll; each
            // wait lasts up to 10 s and a null fails the test.
            do { delivery = deliveries.poll(10, TimeUnit.SECONDS); assertNotNull(delivery); } while (delivery.batch().items().isEmpty());
            // The connection must accept its own delivery before the event inside it is used.
            assertTrue(kick.accepts(delivery));
            queueAndAlert(delivery.batch().items().getFirst().event(), "kick", "gift");
        } finally { kick.close(); }
    }

    @Test void tiktokFrame() throws Exception {
        long now = System.currentTimeMillis();
        // Every gateway request gets the same ready lease, with both the lease and the token
        // expiring 60 s from now.
        TikTokConnection.Gateway gateway = (p, body) -> JsonParser.parseString("{\"state\":\"ready\",\"grant\":\"" + UUID.randomUUID()
            + "\",\"generation\":\"" + UUID.randomUUID() + "\",\"creator\":\"streamer\",\"user\":\"12345\",\"leaseExpiresAt\":" + (now + 60_000)
            + ",\"chatEnabled\":true,\"jwt\":\"eyJhbGciOi.eyJzdWIiOi.c2lnbmF0dXJl\",\"jwtExpiresAt\":" + (now + 60_000) + "}").getAsJsonObject();
        CompletableFuture<WebSocket.Listener> opened = new CompletableFuture<>();
        WebSocket socket = new Socket();
        LinkedBlockingQueue<TikTokConnection.Delivery> deliveries = new LinkedBlockingQueue<>();
        // The socket opener captures the listener instead of connecting, so the test drives the
        // frames itself.
        TikTokConnection tiktok = new TikTokConnection(deliveries::add, gateway, (uri, listener) -> { opened.complete(listener); return CompletableFuture.completedFuture(socket); });
        try {
            tiktok.connect(profile, session);
            WebSocket.Listener listener = opened.get(10, TimeUnit.SECONDS);
            // Opens the listener before sending any text, in the order a socket would use.
            listener.onOpen(socket);
            long at = System.currentTimeMillis() + 1000;
            // A gift frame with repeatCount 3 and diamondCount 1, timestamped one second ahead.
            listener.onText(socket, "{\"type\":\"WebcastGiftMessage\",\"data\":{\"common\":{\"msgId\":\"111\",\"roomId\":\"222\",\"createTime\":" + at
                + "},\"user\":{\"userId\":\"777\",\"nickname\":\"Gifter\"},\"repeatCount\":3,\"groupId\":\"0\",\"giftId\":5655,\"repeatEnd\":1,"
                + "\"giftDetails\":{\"giftName\":\"Rose\",\"diamondCount\":1,\"giftType\":1}}}", true);
            TikTokConnection.Delivery delivery;
            // Deliveries without an event are skipped until one carries the gift.
            do { delivery = deliveries.poll(10, TimeUnit.SECONDS); assertNotNull(delivery); } while (delivery.event() == null);
            assertTrue(tiktok.accepts(delivery));
            // The value follows repeatCount 3, not diamondCount 1.
            assertEquals("3", delivery.event().value());
            queueAndAlert(delivery.event(), "tiktok", "gift");
        } finally { tiktok.close(); }
    }

    @Test void twitchEventSubMessage() throws Exception {
        // Stored credentials for user 1234 that expire an hour from now.
        String token = "{\"access\":\"access\",\"refresh\":\"refresh\",\"userId\":\"1234\",\"login\":\"streamer\",\"expiresAt\":" + (System.currentTimeMillis() + 3_600_000) + "}";
        // Always hands back the same token and ignores saves and deletes.
        TwitchConnection.Credentials credentials = new TwitchConnection.Credentials() {
            public String load(UUID owner) { return token; }
            public void save(UUID owner, String value) {}
            public void delete(UUID owner) {}
        };
        CompletableFuture<WebSocket.Listener> opened = new CompletableFuture<>();
        WebSocket socket = new Socket();
        TwitchConnection.Transport transport = new TwitchConnection.Transport() {
            public TwitchConnection.Reply request(HttpRequest request) {
                // The validate call returns 200 with the protocol's client id, user 1234 and four
                // scopes; every other request gets 202 with an empty body.
                if (request.uri().getPath().endsWith("/validate")) return new TwitchConnection.Reply(200, JsonParser.parseString(
                    "{\"client_id\":\"" + TwitchProtocol.CLIENT_ID + "\",\"user_id\":\"1234\",\"login\":\"streamer\",\"expires_in\":3600,"
                    + "\"scopes\":[\"moderator:read:followers\",\"channel:read:subscriptions\",\"bits:read\",\"user:read:chat\"]}").getAsJsonObject());
                return new TwitchConnection.Reply(202, new JsonObject());
            }
            public CompletableFuture<WebSocket> open(URI uri, WebSocket.Listener listener) { opened.complete(listener); return CompletableFuture.completedFuture(socket); }
        };
        LinkedBlockingQueue<TwitchConnection.Delivery> deliveries = new LinkedBlockingQueue<>();
        TwitchConnection twitch = new TwitchConnection(deliveries::add, transport, credentials);
        try {
            twitch.connect(profile);
            WebSocket.Listener listener = opened.get(10, TimeUnit.SECONDS);
            listener.onOpen(socket);
            String at = Instant.now().toString();
            // The welcome message supplies the session id before any notification arrives.
            listener.onText(socket, "{\"metadata\":{\"message_id\":\"w1\",\"message_type\":\"session_welcome\",\"message_timestamp\":\"" + at + "\"},"
                + "\"payload\":{\"session\":{\"id\":\"session-1\",\"keepalive_timeout_seconds\":30}}}", true);
            // A chat notification whose fragments split the text into "hello " and an emote
            // "Kappa" with id 25.
            listener.onText(socket, "{\"metadata\":{\"message_id\":\"n1\",\"message_type\":\"notification\",\"message_timestamp\":\"" + at + "\","
                + "\"subscription_type\":\"channel.chat.message\",\"subscription_version\":\"1\"},\"payload\":{\"subscription\":{\"type\":\"channel.chat.message\","
                + "\"version\":\"1\",\"condition\":{\"broadcaster_user_id\":\"1234\",\"user_id\":\"1234\"}},\"event\":{\"broadcaster_user_id\":\"1234\","
                + "\"chatter_user_id\":\"55\",\"chatter_user_name\":\"Chatter\",\"message_id\":\"m-1\",\"message\":{\"text\":\"hello Kappa\",\"fragments\":["
                + "{\"type\":\"text\",\"text\":\"hello \",\"emote\":null},{\"type\":\"emote\",\"text\":\"Kappa\",\"emote\":{\"id\":\"25\"}}]}}}}", true);
            // Exactly one delivery is expected here, so there is no loop that skips deliveries.
            TwitchConnection.Delivery delivery = deliveries.poll(10, TimeUnit.SECONDS);
            assertNotNull(delivery);
            assertTrue(twitch.accepts(delivery));
            assertEquals("hello Kappa", delivery.event().detail());
            // The emote fragment must turn into a piece that carries an asset.
            assertTrue(LiveRichText.pieces(delivery.event().detail(), delivery.event()).stream()
                .anyMatch(piece -> piece.asset() != null && piece.text().equals("Kappa")));
            queueAndAlert(delivery.event(), "twitch", "chat");
        } finally { twitch.close(); }
    }

    @Test void youtubeStreamListResponse() throws Exception {
        String at = Instant.now().toString();
        // A super chat of 5_500_000 micros in USD, built with the generated message builders.
        StreamList.LiveChatMessageListResponse sent = StreamList.LiveChatMessageListResponse.newBuilder()
            .setNextPageToken("next")
            .addItems(StreamList.LiveChatMessage.newBuilder().setId("yt-1")
                .setAuthorDetails(StreamList.LiveChatMessageAuthorDetails.newBuilder().setChannelId("UCviewer").setDisplayName("Supporter"))
                .setSnippet(StreamList.LiveChatMessageSnippet.newBuilder()
                    .setType(StreamList.LiveChatMessageSnippet.TypeWrapper.Type.SUPER_CHAT_EVENT)
                    .setLiveChatId("chat-1").setAuthorChannelId("UCviewer").setPublishedAt(at)
                    .setSuperChatDetails(StreamList.LiveChatSuperChatDetails.newBuilder().setAmountMicros(5_500_000).setCurrency("USD").setUserComment("great stream"))))
            .build();
        // Serialising and parsing the response again makes the test read it from wire bytes.
        var received = StreamList.LiveChatMessageListResponse.parseFrom(sent.toByteArray());
        YouTubeProtocol.Batch batch = YouTubeProtocol.batch(received, "chat-1", System.currentTimeMillis(), false);
        // Nothing is rejected: the message belongs to chat-1, the chat id passed to batch.
        assertEquals(0, batch.rejected());
        assertEquals("next", batch.cursor());
        assertEquals(1, batch.events().size());
        LiveQueue.Event event = batch.events().getFirst();
        // 5_500_000 micros divided by 1_000_000 is 5.5, written as "5.5".
        assertEquals("5.5", event.value());
        assertEquals("USD", event.unit());
        // A super chat becomes kind "cheer".
        queueAndAlert(event, "youtube", "cheer");
    }

    /** A WebSocket that is never written to. */
    private static final class Socket implements WebSocket {
        /**
         * Every send completes at once and returns this socket, so pings, pongs or closes from a
         * connection never block, and the socket never reports itself closed.
         */
        public CompletableFuture<WebSocket> sendText(CharSequence data, boolean last) { return CompletableFuture.completedFuture(this); }
        public CompletableFuture<WebSocket> sendBinary(ByteBuffer data, boolean last) { return CompletableFuture.completedFuture(this); }
        public CompletableFuture<WebSocket> sendPing(ByteBuffer message) { return CompletableFuture.completedFuture(this); }
        public CompletableFuture<WebSocket> sendPong(ByteBuffer message) { return CompletableFuture.completedFuture(this); }
        public CompletableFuture<WebSocket> sendClose(int statusCode, String reason) { return CompletableFuture.completedFuture(this); }
        public void request(long n) {}
        public String getSubprotocol() { return ""; }
        public boolean isOutputClosed() { return false; }
        public boolean isInputClosed() { return false; }
        public void abort() {}
    }
}
