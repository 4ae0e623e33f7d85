/*
 * Tracks item inventory as first-in-first-out lots with total costs, a journal of buys, sells,
 * crafts and opening stock keyed by transaction ID, and cash reserved for open orders. Each
 * recording method validates its arguments, returns without change if the transaction ID is
 * already in the journal, and tags the new entry with the current session unless paused. Sells and
 * crafts draw cost from the oldest lots through consume, and fill turns part of a reservation into
 * a buy. Every public method synchronizes on the instance, and snapshot and restore copy the whole
 * state out and back in.
 */
package app.dalretor.payments;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class TradeLedger {
    /**
     * Cost is the total for the whole lot, not per unit, and null means unknown; an unknown cost
     * carries over to anything later drawn from the lot.
     */
    public record Lot(String item, long quantity, BigDecimal cost) { }
    /**
     * Cash is negative for money paid out and zero for crafts and opening stock; cost and profit
     * are null when unknown, and only sell fills in profit.
     */
    public record Entry(String id, String kind, String item, long quantity, BigDecimal cash, BigDecimal cost, BigDecimal profit, String session) { }
    public record Order(String id, BigDecimal remaining) { }
    public record Snapshot(int version, List<Lot> lots, List<Entry> entries, List<Order> orders, String session, boolean paused) { }

    /**
     * Kept oldest first: new lots are appended and consume scans from index zero, which gives
     * first-in-first-out costing.
     */
    private final List<Lot> lots = new ArrayList<>();
    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();
    private final Map<String, BigDecimal> orders = new LinkedHashMap<>();
    private String session;
    private boolean paused;
    /**
     * Used only when a lot is split, to divide its cost pro rata to 34 significant digits.
     */
    private static final MathContext MC = MathContext.DECIMAL128;

    /**
     * A session must be ended before a new random ID can replace it; starting also clears the
     * pause.
     */
    public synchronized String start() { if (session != null) throw new IllegalStateException("End the current session first"); session = UUID.randomUUID().toString(); paused = false; return session; }
    public synchronized void pause(boolean pause) { paused = pause; }
    public synchronized void end() { session = null; paused = false; }
    public synchronized String session() { return session; }
    /**
     * Null is accepted and clears the session; any other value must be non-blank and at most 64
     * characters, and it replaces an open session.
     */
    synchronized void attribute(String value) { if (value != null && (value.isBlank() || value.length() > 64)) throw new IllegalArgumentException("Invalid session"); session = value; paused = false; }

    public synchronized void buyUnknownFee(String id, String item, long quantity, BigDecimal paid) {
        item(item, quantity); nonnegative(paid);
        if (duplicate(id)) return;
        lots.add(new Lot(item, quantity, null));
        entries.put(id, new Entry(id, "BUY_FEE_UNKNOWN", item, quantity, paid.negate(), null, null, attributed()));
    }
    public synchronized void sellUnknownFee(String id, String item, long quantity, BigDecimal gross) {
        item(item, quantity); nonnegative(gross);
        if (duplicate(id)) return;
        BigDecimal cost = consume(item, quantity);
        entries.put(id, new Entry(id, "SELL_FEE_UNKNOWN", item, quantity, gross, cost, null, attributed()));
    }

    /**
     * Entries recorded while paused carry a null session.
     */
    private String attributed() { return paused ? null : session; }

    private static void item(String item, long qty) { if (item == null || item.isBlank() || item.length() > 512 || qty < 1 || qty > 1_000_000_000L) throw new IllegalArgumentException("Invalid item or quantity"); }
    private static BigDecimal nonnegative(BigDecimal v) { if (v == null || v.signum() < 0 || v.precision() > 64 || v.scale() > 96 || v.scale() < -24) throw new IllegalArgumentException("Invalid value"); return v; }
    /**
     * Validates the ID, then reports whether it is already journaled; callers return when it is,
     * so repeating a recording call with the same ID changes nothing.
     */
    private boolean duplicate(String id) { if (id == null || id.isBlank() || id.length() > 128) throw new IllegalArgumentException("Invalid transaction ID"); return entries.containsKey(id); }

    public synchronized void buy(String id, String item, long quantity, BigDecimal paid, BigDecimal fee) {
        item(item, quantity); nonnegative(paid); nonnegative(fee);
        if (duplicate(id)) return;
        // The fee is folded into the lot cost: paid 90 plus fee 10 gives a lot cost of 100 and
        // cash of -100.
        BigDecimal cost = paid.add(fee);
        lots.add(new Lot(item, quantity, cost));
        entries.put(id, new Entry(id, "BUY", item, quantity, cost.negate(), cost, null, attributed()));
    }


    public synchronized void unknownInventory(String id, String item, long quantity) {
        item(item, quantity);
        if (duplicate(id)) return;
        lots.add(new Lot(item, quantity, null));
        entries.put(id, new Entry(id, "OPENING_UNKNOWN", item, quantity, BigDecimal.ZERO, null, null, attributed()));
    }

    // Takes the quantity from the oldest matching lots first; null when any used cost is unknown or stock runs short.
    private BigDecimal consume(String item, long quantity) {
        long left = quantity; BigDecimal cost = BigDecimal.ZERO; boolean known = true;
        for (int i = 0; i < lots.size() && left > 0;) {
            Lot lot = lots.get(i); if (!lot.item.equals(item)) { i++; continue; }
            long used = Math.min(left, lot.quantity);
            // A partial take is charged pro rata: a lot of 3 costing 9 with 2 used gives 9 × 2 / 3
            // = 6; a full take uses the lot cost as is, so no rounding enters.
            BigDecimal usedCost = lot.cost == null ? null : (used == lot.quantity ? lot.cost : lot.cost.multiply(BigDecimal.valueOf(used)).divide(BigDecimal.valueOf(lot.quantity), MC));
            if (usedCost == null) known = false; else cost = cost.add(usedCost);
            // Removing a lot shifts the next one into index i, so i advances only when a lot is
            // kept. The leftover gets the cost minus what was taken (9 − 6 = 3 for 1 unit), so the
            // parts of a split always sum to the original cost.
            if (used == lot.quantity) lots.remove(i); else { lots.set(i, new Lot(item, lot.quantity - used, lot.cost == null ? null : lot.cost.subtract(usedCost))); i++; }
            left -= used;
        }
        return known && left == 0 ? cost : null;
    }

    public synchronized void sell(String id, String item, long quantity, BigDecimal received, BigDecimal fee) {
        item(item, quantity); nonnegative(received); nonnegative(fee);
        // Net is received minus fee and profit is net minus consumed cost: received 10, fee 1 and
        // cost 6 give net 9 and profit 3.
        if (duplicate(id)) return; BigDecimal cost = consume(item, quantity); BigDecimal net = received.subtract(fee);
        entries.put(id, new Entry(id, "SELL", item, quantity, net, cost, cost == null ? null : net.subtract(cost), attributed()));
    }
    public synchronized void craft(String id, Map<String, Long> inputs, String output, long quantity) {
        item(output, quantity);
        if (inputs == null || inputs.isEmpty() || inputs.size() > 16) throw new IllegalArgumentException("Invalid inputs");
        for (var e : inputs.entrySet()) item(e.getKey(), e.getValue());
        if (duplicate(id)) return;
        BigDecimal cost = BigDecimal.ZERO; boolean known = true;
        // Inputs are consumed in the map's iteration order and their costs summed; one unknown
        // input makes the output lot's cost unknown.
        for (var e : inputs.entrySet()) { BigDecimal c = consume(e.getKey(), e.getValue()); if (c == null) known = false; else cost = cost.add(c); }
        lots.add(new Lot(output, quantity, known ? cost : null));
        entries.put(id, new Entry(id, "CRAFT", output, quantity, BigDecimal.ZERO, known ? cost : null, null, attributed()));
    }

    public synchronized void reserve(String id, BigDecimal commitment) {
        nonnegative(commitment); if (id == null || id.isBlank() || orders.containsKey(id)) throw new IllegalArgumentException("Invalid order");
        orders.put(id, commitment);
    }
    public synchronized void fill(String transactionId, String orderId, String item, long quantity, BigDecimal paid, BigDecimal fee) {
        item(item, quantity); nonnegative(paid); nonnegative(fee); if (duplicate(transactionId)) return;
        // Paid plus fee must be covered by what remains reserved, and an unknown order ID fails
        // the same way; with 100 reserved, paid 40 and fee 2 leave 58.
        BigDecimal reserved = orders.get(orderId); if (reserved == null || reserved.compareTo(paid.add(fee)) < 0) throw new IllegalArgumentException("Fill exceeds reserved funds");
        buy(transactionId, item, quantity, paid, fee); orders.put(orderId, reserved.subtract(paid.add(fee)));
    }
    public synchronized BigDecimal cancel(String orderId) { BigDecimal rest = orders.remove(orderId); if (rest == null) throw new IllegalArgumentException("Unknown order"); return rest; }
    public synchronized BigDecimal committed() { return orders.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add); }
    public synchronized List<Entry> entries() { return List.copyOf(entries.values()); }
    public synchronized List<Lot> lots() { return List.copyOf(lots); }

    public synchronized Snapshot snapshot() { return new Snapshot(1, List.copyOf(lots), entries(), orders.entrySet().stream().map(e -> new Order(e.getKey(), e.getValue())).toList(), session, paused); }
    public synchronized void restore(Snapshot snapshot) {
        if (snapshot == null || snapshot.version != 1 || snapshot.lots == null || snapshot.entries == null || snapshot.orders == null || snapshot.entries.size() > 100_000 || snapshot.lots.size() > 100_000 || snapshot.orders.size() > 10_000) throw new IllegalArgumentException("Invalid trade history");
        // Everything is checked into these temporary maps first and live state is replaced only at
        // the end, so a rejected snapshot leaves the ledger as it was.
        LinkedHashMap<String, Entry> checked = new LinkedHashMap<>(); LinkedHashMap<String, BigDecimal> checkedOrders = new LinkedHashMap<>();
        for (Lot lot : snapshot.lots) { item(lot.item, lot.quantity); if (lot.cost != null) nonnegative(lot.cost); }
        // A repeated entry ID shows up when put returns the earlier entry.
        for (Entry e : snapshot.entries) { if (e == null || e.id == null || checked.put(e.id, e) != null || e.cash == null) throw new IllegalArgumentException("Invalid transaction"); item(e.item, e.quantity); }
        for (Order o : snapshot.orders) { nonnegative(o.remaining); if (o.id == null || checkedOrders.put(o.id, o.remaining) != null) throw new IllegalArgumentException("Invalid order"); }
        lots.clear(); lots.addAll(snapshot.lots); entries.clear(); entries.putAll(checked); orders.clear(); orders.putAll(checkedOrders); session = snapshot.session; paused = snapshot.paused;
    }
}
