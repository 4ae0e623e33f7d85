/*
 * Keeps pending community price observations in insertion order, keyed by a random row id, with at
 * most 512 rows and a revision counter that rises whenever the stored rows change. offer builds
 * and validates a row through CommunityQuoteCache.Key, and it replaces any older row for the same
 * market, item and variant. batch hands out copies of up to 64 of the oldest rows, and acknowledge
 * removes the ones the server accepted. snapshot and restore carry the whole state to and from
 * JSON, and expire drops rows that are a day old or older.
 */
package app.dalretor.market.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Bounded, durable queue of public market observations waiting for upload (community worker only).
 * <p>
 * A row is {@code {"id": uuid, "server", "market", "side", "item", "variant", "unit": "each",
 * "price": unit price, "observedAt": epoch ms}}.
 * One pending row per market/item/variant: a newer observation replaces it under a new id. Rows older
 * than 24 hours expire. Snapshot: {@code {"version": 1, "profile", "server", "revision", "rows": [...]}}.
 */
public final class CommunityOutbox {
    /** FULL: refused, the queue is at capacity. */
    public enum Offer { ACCEPTED, FULL }

    /**
     * Limit on distinct pending slots. At this size a new slot gets FULL, but a newer price can
     * still replace a slot already queued.
     */
    static final int CAPACITY = 512;
    static final int BATCH = 64;
    /**
     * 24 hours in milliseconds (24 × 60 × 60 × 1000).
     */
    private static final long MAX_AGE_MS = 86_400_000L;

    private final UUID profile;
    private final String server;
    /**
     * Insertion order makes batch oldest-first. A replaced row moves to the end because it is
     * removed and put again under a new id.
     */
    private final LinkedHashMap<String, JsonObject> rows = new LinkedHashMap<>();
    /**
     * offer, expire and acknowledge each add one when a call changes the rows; restore takes the
     * saved value.
     */
    private long revision;

    public CommunityOutbox(UUID profile, String server) {
        this.profile = profile;
        this.server = server;
    }

    /**
     * Identity of a pending observation: market, item and variant joined by spaces. Side follows
     * from market and unit is always each, so those two add nothing.
     */
    private static String slot(JsonObject row) {
        return row.get("market").getAsString() + " " + row.get("item").getAsString() + " " + row.get("variant").getAsString();
    }

    /** {@code unused} is always null at the call site; inputs are checked there (CommunityMarketRuntime.observe). */
    public Offer offer(String market, String item, String variant, double unit, Long unused, long observedAt, long now) {
        // The Key constructor checks server, market, item and variant and throws
        // IllegalArgumentException before the queue is touched. Side is ask for the auction market
        // and bid for orders.
        CommunityQuoteCache.Key key = new CommunityQuoteCache.Key(server, market,
                "auction".equals(market) ? "ask" : "bid", item, variant, "each");
        JsonObject row = key.json();
        row.addProperty("id", UUID.randomUUID().toString());
        row.addProperty("server", server);
        row.addProperty("price", unit);
        row.addProperty("observedAt", observedAt);
        String slot = slot(row);
        String previous = null;
        // Linear scan over at most 512 rows for one with the same slot. The new row is not in the
        // map yet, so it cannot match itself.
        for (var entry : rows.entrySet()) if (slot(entry.getValue()).equals(slot)) previous = entry.getKey();
        if (previous != null) {
            // An observation that is equal in time or older than the queued one returns ACCEPTED
            // but stores nothing and leaves revision as it was, so a late report never overwrites
            // a newer price.
            if (rows.get(previous).get("observedAt").getAsLong() >= observedAt) return Offer.ACCEPTED;
            rows.remove(previous);
        } else if (rows.size() >= CAPACITY) return Offer.FULL;
        rows.put(row.get("id").getAsString(), row);
        revision++;
        return Offer.ACCEPTED;
    }

    public int size() { return rows.size(); }

    public long revision() { return revision; }

    public UUID profile() { return profile; }

    public String server() { return server; }

    public JsonObject snapshot() {
        JsonObject value = new JsonObject();
        value.addProperty("version", 1);
        value.addProperty("profile", profile.toString());
        value.addProperty("server", server);
        value.addProperty("revision", revision);
        JsonArray list = new JsonArray();
        // Rows are deep-copied so later offers or acknowledgements cannot change a snapshot while
        // it is being written.
        rows.values().forEach(row -> list.add(row.deepCopy()));
        value.add("rows", list);
        return value;
    }

    public void restore(JsonObject snapshot, long now) {
        // The identity check runs before rows are cleared, so a snapshot for another profile or
        // server leaves the current queue untouched.
        if (snapshot.get("version").getAsInt() != 1 || !profile.toString().equals(snapshot.get("profile").getAsString())
                || !server.equals(snapshot.get("server").getAsString()))
            throw new IllegalArgumentException("Community queue belongs to another account or server");
        rows.clear();
        for (JsonElement element : snapshot.getAsJsonArray("rows")) {
            JsonObject row = element.getAsJsonObject();
            // Rows after the 512th in array order are dropped. A repeated id overwrites the
            // earlier row's value but keeps the earlier row's position.
            if (rows.size() < CAPACITY) rows.put(row.get("id").getAsString(), row.deepCopy());
        }
        // The saved revision is kept, and the following expiry raises it by one if any restored
        // row is already a day old.
        revision = snapshot.get("revision").getAsLong();
        expire(now);
    }

    public int expire(long now) {
        int before = rows.size();
        // Example: with now = 100,000,000 the cutoff is 13,600,000, so a row observed at
        // 13,600,000 is removed and one at 13,600,001 stays.
        rows.values().removeIf(row -> row.get("observedAt").getAsLong() <= now - MAX_AGE_MS);
        // One increment for the whole sweep, however many rows were removed.
        if (rows.size() != before) revision++;
        return before - rows.size();
    }

    public List<JsonObject> batch() {
        ArrayList<JsonObject> result = new ArrayList<>();
        for (JsonObject row : rows.values()) {
            if (result.size() == BATCH) break;
            result.add(row.deepCopy());
        }
        return result;
    }

    public void acknowledge(List<JsonObject> batch, List<String> acceptedIds) {
        Set<String> accepted = new HashSet<>(acceptedIds);
        boolean changed = false;
        for (JsonObject row : batch) {
            String id = row.get("id").getAsString();
            // A row is removed only if it is both in this batch and in the accepted list. If a
            // newer observation replaced it in the meantime, its old id is already gone and the
            // newer row survives the acknowledgement.
            if (accepted.contains(id) && rows.remove(id) != null) changed = true;
        }
        if (changed) revision++;
    }
}
