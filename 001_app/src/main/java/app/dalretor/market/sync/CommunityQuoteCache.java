package app.dalretor.market.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Community quotes for one account and server, as answered by the account service.
 * <p>
 * queryMarket request: {@code {"server": s, "keys": [{"market", "side", "item", "variant", "unit"}, ... up to 32]}}.
 * Reply: {@code {"quotes": [{"market", "side", "item", "variant", "unit", "price": unit price,
 * "observedAt": epoch ms of the newest report, "reports": distinct other players}]}}, at most one per
 * requested key; a requested key without a quote has no community price (its old quote is dropped).
 */
public final class CommunityQuoteCache {
    /**
     * Quotes older than 24 hours are not usable.
     */
    private static final long FRESH_MS = 86_400_000L;

    public record Key(String server, String market, String side, String item, String variant, String unit) {
        public Key {
            // 1 to 200 characters from lowercase letters, digits, '.', ':' and '-', starting with
            // a letter or digit.
            if (server == null || !server.matches("[a-z0-9][a-z0-9.:-]{0,199}"))
                throw new IllegalArgumentException("Invalid server");
            if (!"auction".equals(market) && !"orders".equals(market)) throw new IllegalArgumentException("Invalid market");
            // The market fixes the side: auction takes ask, orders takes bid.
            if (!(market.equals("auction") ? "ask" : "bid").equals(side)) throw new IllegalArgumentException("Invalid side");
            if (item == null || !item.matches("minecraft:[a-z0-9_./-]{1,200}")) throw new IllegalArgumentException("Invalid item");
            // Either "base" or "components-v1:" followed by 64 lowercase hex digits.
            if (variant == null || !variant.equals("base") && !variant.matches("components-v1:[0-9a-f]{64}"))
                throw new IllegalArgumentException("Invalid variant");
            if (!"each".equals(unit)) throw new IllegalArgumentException("Invalid unit");
        }

        JsonObject json() {
            JsonObject value = new JsonObject();
            value.addProperty("market", market);
            value.addProperty("side", side);
            value.addProperty("item", item);
            value.addProperty("variant", variant);
            value.addProperty("unit", unit);
            return value;
        }
    }

    public record Quote(Key key, double unit, long observedAt, String sourceLabel) {
        public boolean usable(long now) {
            // Usable only when strictly newer than 24 hours ago and at most 30 seconds ahead of
            // now. With now = 100,000,000, observedAt may run from 13,600,001 to 100,030,000.
            return observedAt > now - FRESH_MS && observedAt <= now + 30_000L;
        }
    }

    private final String server;
    /**
     * Concurrent map, so the puts and removes in accept and the reads in inspect need no outside
     * lock.
     */
    private final Map<Key, Quote> quotes = new ConcurrentHashMap<>();

    /** One cache per account and server; the keys passed in are that server's (CommunityMarketRuntime). */
    public CommunityQuoteCache(UUID profile, String server) {
        this.server = server;
    }

    /**
     * Keys are sent in the order given, under this cache's server.
     */
    public JsonObject request(UUID account, List<Key> keys) {
        JsonArray rows = new JsonArray();
        keys.forEach(key -> rows.add(key.json()));
        JsonObject body = new JsonObject();
        body.addProperty("server", server);
        body.add("keys", rows);
        return body;
    }

    /**
     * Every reply row is checked before the cache changes, and one bad row throws and leaves all
     * quotes as they were. Old observedAt values pass here, and usable() filters them later.
     */
    public void accept(UUID account, List<Key> keys, JsonObject response, long now) {
        Set<Key> asked = new HashSet<>(keys);
        HashMap<Key, Quote> answered = new HashMap<>();
        for (JsonElement element : response.getAsJsonArray("quotes")) {
            JsonObject row = element.getAsJsonObject();
            Key key = new Key(server, row.get("market").getAsString(), row.get("side").getAsString(),
                    row.get("item").getAsString(), row.get("variant").getAsString(), row.get("unit").getAsString());
            double price = row.get("price").getAsDouble();
            long observedAt = row.get("observedAt").getAsLong();
            int reports = row.get("reports").getAsInt();
            // Rejected: unasked keys, non-finite or non-positive prices, prices above 1e18, times
            // more than 30 s ahead, and fewer than one report.
            if (!asked.contains(key) || !Double.isFinite(price) || price <= 0 || price > 1_000_000_000_000_000D
                    || observedAt > now + 30_000L || reports < 1)
                throw new IllegalArgumentException("Invalid community quote");
            // A second row for the same key replaces the first. Three reports give "Community · 3
            // players".
            answered.put(key, new Quote(key, price, observedAt,
                    "Community · " + reports + (reports == 1 ? " player" : " players")));
        }
        // Each asked key gets its new quote or loses its old one. Keys not asked keep theirs.
        for (Key key : keys) {
            Quote quote = answered.get(key);
            if (quote == null) quotes.remove(key); else quotes.put(key, quote);
        }
    }

    public Quote inspect(Key key) {
        return quotes.get(key);
    }
}
