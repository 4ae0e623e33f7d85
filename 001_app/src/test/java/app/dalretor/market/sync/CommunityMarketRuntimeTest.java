/*
 * Runs CommunityMarketRuntime instances against per-account connections to TestAccountService,
 * through a Gateway that records every upload body. Captured or observed prices go to an outbox
 * saved under each profile's folder. work() uploads them and fetches quotes, and view() reports
 * pending and skipped counts and a status text. The tests cover an upload that is later quoted to
 * another player, a full outbox while unconnected, rows too old to send, and community quotes
 * competing with MarketLocalDb prices by recency.
 */
package app.dalretor.market.sync;

import app.dalretor.account.AccountConnection;
import app.dalretor.account.TestAccountService;
import app.dalretor.market.MarketLocalDb;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommunityMarketRuntimeTest {
    private static final String SERVER = "donutsmp.net";
    /**
     * alice must match the running client's profile, because runtime a in the first test is never
     * given a Scope and is only set up through tick(client).
     */
    private static final UUID alice = Minecraft.getInstance().getUser().getProfileId(), bob = UUID.randomUUID();
    private static final Map<UUID, AccountConnection> accounts = new ConcurrentHashMap<>();
    private final List<CommunityMarketRuntime> runtimes = new ArrayList<>();
    private final List<JsonObject> uploaded = new ArrayList<>();
    @TempDir Path dir;

    @BeforeAll static void connect() throws Exception {
        for (UUID profile : List.of(alice, bob)) {
            accounts.put(profile, new AccountConnection());
            TestAccountService.connect(accounts.get(profile), profile);
        }
    }

    /** As the runtime's live gateway: the account's connection to the service stand-in (market-contribute, market-query). */
    private final CommunityMarketRuntime.Gateway gateway = new CommunityMarketRuntime.Gateway() {
        @Override public boolean connected(UUID account) {
            AccountConnection connection = accounts.get(account);
            // An account counts as connected only if its connection exists, carries this very
            // profile and reports the Connected phase; carol's new connection fails this until
            // TestAccountService.connect.
            return connection != null && account.equals(connection.profile()) && "Connected".equals(connection.status().phase());
        }
        @Override public JsonObject upload(UUID account, JsonObject body) throws Exception {
            uploaded.add(body);
            // Blocks the worker for up to 16 s per request, and a timeout surfaces as an exception
            // from get.
            return accounts.get(account).contributeMarket(account, body).get(16, TimeUnit.SECONDS);
        }
        @Override public JsonObject quotes(UUID account, JsonObject body) throws Exception {
            return accounts.get(account).queryMarket(account, body).get(16, TimeUnit.SECONDS);
        }
    };

    @AfterEach void close() throws Exception {
        for (CommunityMarketRuntime value : runtimes) { value.close(); value.awaitClosed(5); }
    }

    private CommunityMarketRuntime runtime(UUID profile) {
        CommunityMarketRuntime value = new CommunityMarketRuntime(dir.resolve(profile.toString()), gateway, false);
        runtimes.add(value);
        value.activate(new CommunityMarketRuntime.Scope(profile, SERVER));
        return value;
    }

    private static CommunityQuoteCache.Key key(String market, String item) {
        // Auction keys use the ask side and every other market uses bid; base and each are the
        // same for all keys.
        return new CommunityQuoteCache.Key(SERVER, market, market.equals("auction") ? "ask" : "bid", "minecraft:" + item, "base", "each");
    }

    private int saved(UUID profile) throws Exception {
        // Counts the rows persisted on disk for this profile and server, separately from the
        // runtime's in-memory view.
        return new CommunityOutboxStorage(dir.resolve(profile + "/outbox")).read(profile, SERVER).getAsJsonArray("rows").size();
    }

    @Test void capturedPriceIsUploadedAcknowledgedAndQuotedToAnotherPlayer() throws Exception {
        Minecraft client = Minecraft.getInstance();
        client.setCurrentServer(new ServerData("DonutSMP", "Play.DonutSMP.net:25565"));
        CommunityMarketRuntime a = new CommunityMarketRuntime(dir.resolve(alice.toString()), gateway, false);
        runtimes.add(a);
        a.tick(client);
        CommunityCaptureHook.register(a::capture);
        try {
            CommunityCaptureHook.capture(client, "auction", new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse("minecraft:diamond"))),
                    120, System.currentTimeMillis());
        } finally {
            // The hook is global, so a no-op is put back to keep later captures from reaching this
            // runtime.
            CommunityCaptureHook.register((c, market, stack, unit, at) -> {});
            client.setCurrentServer(null);
        }
        a.work();
        // One work() sends the row and receives the acknowledgement, leaving nothing pending in
        // memory or on disk.
        assertEquals(1, uploaded.size());
        assertEquals("Synced", a.view().state());
        assertEquals(0, a.view().pending());
        assertEquals(0, saved(alice));

        CommunityMarketRuntime b = runtime(bob);
        b.work();
        // The first work() after activation leaves the quote unknown, and only a second work()
        // lets bob see the community price of 120.
        assertNull(b.baseQuote("auction", "diamond"));
        b.work();
        CommunityQuoteCache.Quote quote = b.baseQuote("auction", "diamond");
        assertEquals(120, quote.unit());
        assertTrue(quote.sourceLabel().startsWith("Community"));
        assertEquals(List.of(quote), b.view().quotes());
        // Asking a for her own item and running work() mirrors bob's steps, yet her own upload
        // must not come back as a quote.
        a.baseQuote("auction", "diamond");
        a.work();
        assertNull(a.baseQuote("auction", "diamond"), "own observations are not community quotes");
    }

    @Test void fullOutboxSkipsCapturesAndKeepsThemForLater() throws Exception {
        UUID carol = UUID.randomUUID();
        accounts.put(carol, new AccountConnection());
        CommunityMarketRuntime a = runtime(carol);
        for (int round = 0; round < 3; round++) {
            for (int i = 0; i < 200; i++)
                a.observe(new CommunityMarketRuntime.Scope(carol, SERVER), key("orders", "item_" + (round * 200 + i)), 5, System.currentTimeMillis());
            a.work();
        }
        // The outbox stops at CAPACITY and every later capture counts as skipped, so pending +
        // skipped = 600.
        assertEquals(CommunityOutbox.CAPACITY, a.view().pending());
        assertEquals(600 - CommunityOutbox.CAPACITY, a.view().skipped());
        assertEquals("Connect this Minecraft account to sync", a.view().state());
        assertEquals(CommunityOutbox.CAPACITY, saved(carol));
        assertTrue(uploaded.isEmpty());
        TestAccountService.connect(accounts.get(carol), carol);
        // Once carol is connected, one work() uploads a single BATCH, so CAPACITY - BATCH rows
        // remain.
        a.work();
        assertEquals(CommunityOutbox.CAPACITY - CommunityOutbox.BATCH, a.view().pending());
        assertEquals("More queued", a.view().state());
    }

    @Test void expiredRowsAreDroppedNotUploaded() throws Exception {
        long now = System.currentTimeMillis();
        CommunityOutbox queue = new CommunityOutbox(alice, SERVER);
        // This row's two times lie 25 h and 2 h in the past, against 1 s ago and now for the next
        // row; only the next row is expected in the upload.
        queue.offer("auction", "minecraft:cobblestone", "base", 2, null, now - 25 * 3_600_000L, now - 2 * 3_600_000L);
        queue.offer("auction", "minecraft:coarse_dirt", "base", 1, null, now - 1_000, now);
        new CommunityOutboxStorage(dir.resolve(alice + "/outbox")).write(alice, SERVER, queue.snapshot());
        runtime(alice).work();
        assertEquals(1, uploaded.size());
        assertEquals(1, uploaded.getFirst().getAsJsonArray("observations").size());
        assertEquals("minecraft:coarse_dirt", uploaded.getFirst().getAsJsonArray("observations").get(0).getAsJsonObject().get("item").getAsString());
        assertEquals(0, saved(alice));
        // The in-memory queue still holds both rows: expire(now) drops the old one, returns 1 and
        // must change the revision.
        long revision = queue.revision();
        assertEquals(1, queue.expire(now));
        assertTrue(queue.revision() != revision);
    }

    @Test void newerCommunityQuoteOverridesOlderLocalPrice() throws Exception {
        MarketLocalDb db = MarketLocalDb.INSTANCE;
        db.init();
        db.observe("minecraft:echo_shard", "Echo Shard", 100, 1);
        // The sleeps keep the timestamps in strict order: local 100, then the community 150, then
        // a newer local 100.
        Thread.sleep(5);
        CommunityMarketRuntime a = runtime(alice);
        a.observe(new CommunityMarketRuntime.Scope(alice, SERVER), key("auction", "echo_shard"), 150, System.currentTimeMillis());
        a.work();
        CommunityMarketRuntime b = runtime(bob);
        // The static started field is set to b by reflection, and finally resets it because the
        // field outlives this test.
        var started = CommunityMarketRuntime.class.getDeclaredField("started");
        started.setAccessible(true);
        started.set(null, b);
        try {
            b.work();
            // After one work() b has no quote yet, so the local 100 with its lastSeen time is
            // still selected.
            assertEquals(new MarketLocalDb.SelectedPrice(100, db.all().get("echo_shard").lastSeen, "Locally observed"),
                    db.selectedPrice("auction", "echo_shard"));
            b.work();
            MarketLocalDb.SelectedPrice shown = db.selectedPrice("auction", "echo_shard");
            assertEquals(150, shown.unit());
            assertTrue(shown.source().startsWith("Community"));
            Thread.sleep(5);
            db.observe("minecraft:echo_shard", "Echo Shard", 100, 1);
            assertEquals(100, db.selectedPrice("auction", "echo_shard").unit(), "a newer local price wins again");
        } finally {
            started.set(null, null);
        }
    }
}
