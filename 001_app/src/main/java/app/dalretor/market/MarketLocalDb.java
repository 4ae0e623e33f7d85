package app.dalretor.market;

import app.dalretor.DalreTorMod;
import app.dalretor.market.sync.CommunityMarketRuntime;
import app.dalretor.market.sync.CommunityQuoteCache;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Local market book · in-game observations → daily buy/sell targets.
 */
public final class MarketLocalDb {
    /**
     * One shared book. Only load, saveIfNeeded, exportBook, importBook and importLatestExport are
     * synchronized. The observe and read methods edit PriceRow lists in place without a lock.
     */
    public static final MarketLocalDb INSTANCE = new MarketLocalDb();
    private static final Gson GSON = new GsonBuilder().create();
    private static final Gson GSON_PRETTY = new GsonBuilder().setPrettyPrinting().create();

    private static final Type MAP_TYPE =
            new TypeToken<Map<String, PriceRow>>() {}.getType();
    private static final Type BID_TYPE =
            new TypeToken<Map<String, OrderBidRow>>() {}.getType();

    /**
     * Ring caps drop the oldest entry first.
     */
    public static final int MAX_RECENT_STACKS = 32;
    public static final int MAX_RECENT_SHULKS = 24;
    public static final int MAX_RECENT_UNITS = 128;
    /**
     * observe stops adding new ids here. load only scrubs above twice this.
     */
    public static final int MAX_ITEMS = 6000;
    /**
     * save compacts above this size. load quarantines above twice it.
     */
    public static final long MAX_FILE_BYTES = 12_582_912L;
    public static final int LOWER_END_N = 15;
    /**
     * setActiveOrders clamps the stored count to 0..36.
     */
    public static final int AH_ORDER_LIMIT = 18;

    /**
     * Gson maps fields by name, so renaming a field changes the saved format. Rings may be null in
     * older files, and every path recreates them before use.
     */
    public static final class PriceRow {
        public String itemId;
        public String name;
        public double lowestUnit;     // low reference for big buys
        public double lastUnit;       // going / anchor
        public double highUnit;
        public double sumUnit;
        public int samples;
        public long lastSeen;
        public int volume;
        public List<Double> recentUnits; // going price memory
        /** Last observed full-stack total from a real stack capture (not × 64 guess). */
        public double lastStackTotal;
        public double lowestStackTotal;
        public List<Double> recentStackTotals;
        /** Full shulker-box total (27 stacks) for this item from 1728-count listings. */
        public double lastShulkTotal;
        public double lowestShulkTotal;
        public List<Double> recentShulkTotals;
    }

    /**
     * Keys are lowercase with the minecraft: prefix stripped. Every public method normalizes ids
     * the same way before lookup.
     */
    private final Map<String, PriceRow> prices = new ConcurrentHashMap<>();
    private Path file;
    private Path orderBidFile;
    private boolean orderBidsDirty;
    private long lastOrderBidSaveMs;
    private List<PriceRow> hotCache = List.of();
    private long hotCacheAt;
    private int hotCacheN = -1;
    private Path exportDir;
    private long lastSave;

    // last page scan summary (debug / HUD)
    public volatile double lastPageTotal;
    public volatile int lastPageItems;
    public volatile String lastPageTitle = "";
    public volatile List<String> lastPageLines = List.of();
    public volatile long lastScanAt;
    public volatile int lastScanSeen;
    public volatile int lastScanPriced;

    private MarketLocalDb() {}

    /** Older one-row saves could leave injected full-stack totals in the unit ring. */
    private boolean repairStackAsUnitRow(PriceRow row) {
        if (row == null) return false;
        if (row.recentUnits == null) row.recentUnits = new ArrayList<>();
        if (row.recentStackTotals == null) row.recentStackTotals = new ArrayList<>();
        if (row.recentShulkTotals == null) row.recentShulkTotals = new ArrayList<>();
        // Priced-each items: never treat a ring row as a stack total.
        if (ItemStacks.isPricedEachNotStack(row.itemId)) return false;
        // A row already holding stack totals is only cleaned of impossible shulk totals.
        if (!row.recentStackTotals.isEmpty()) {
            scrubShulkVsStack(row);
            return false; // already two-ring shape
        }
        // Example ring [64000, 64500, 65000, 66000]: the band is all four and the median is 65000.
        // The stack ring gets all four, the mean is 64875, and the unit ring keeps 64875/64 =
        // 1013.67.
        List<Double> solid = solidSorted(row.recentUnits);
        if (solid.size() < 3) return false;
        List<Double> mode = lowerModeBand(solid);
        if (mode.size() < 3) return false;
        double med = mode.get(mode.size() / 2);
        double min = mode.get(0);
        // Only a mid-range median can be a ring of stack totals.
        if (med < 5_000 || med > 2_000_000) return false;
        // Not a stack-shaped lattice when the band floor sits far below its median
        if (min < med / 5.0) return false;

        List<Double> sortedMode = new ArrayList<>(mode);
        sortedMode.sort(Double::compareTo);
        int take = Math.min(MAX_RECENT_STACKS, sortedMode.size());
        row.recentStackTotals.clear();
        row.recentStackTotals.addAll(sortedMode.subList(0, take));
        // Move the band into the stack ring and keep only the implied single price
        // in the unit ring.
        double stackLow = lowerEndAvg(row.recentStackTotals, LOWER_END_N);
        // The unit ring is cleared even when the implied unit fails the checks below, leaving the
        // unit lane empty.
        row.recentUnits.clear();
        if (MoneyFmt.isSaneUnit(stackLow) && stackLow > 0) {
            double implied = stackLow / 64.0;
            if (MoneyFmt.isSaneUnit(implied) && !MoneyFmt.isMicroJunk(implied)) {
                row.recentUnits.add(implied);
                row.lastUnit = implied;
                row.lowestUnit = implied;
                row.highUnit = implied;
            }
        }
        // Lowest stack stays the real listing floor from the legacy ring.
            row.lowestStackTotal = mode.get(0);
        row.lastStackTotal = mode.get(mode.size() - 1);
        scrubShulkVsStack(row);
            row.samples = Math.max(1, row.recentUnits.size() + row.recentStackTotals.size());
            return true;
    }

    /** Drop shulk totals that cannot be 27× stack (≥12×), per-series. */
    private void scrubShulkVsStack(PriceRow row) {
        if (row.recentShulkTotals == null || row.recentShulkTotals.isEmpty()) return;
        double stack = lowerEndAvg(row.recentStackTotals, LOWER_END_N);
        if (!MoneyFmt.isSaneUnit(stack) || stack <= 0) {
            List<Double> mode = lowerModeBand(row.recentUnits);
            if (mode.size() >= 3) {
                double med = mode.get(mode.size() / 2);
                if (med >= 5_000 && med <= 2_000_000) stack = med;
            }
        }
        // The negated test also stops on NaN.
        if (!(stack > 0)) return;
        double minShulk = stack * 12;
        double maxShulk = stack * 27 * 2.5;
        row.recentShulkTotals.removeIf(s -> s == null || s < minShulk || s > maxShulk
                || MoneyFmt.isMicroJunk(s));
        if (row.recentShulkTotals.isEmpty()) {
            row.lowestShulkTotal = 0;
            row.lastShulkTotal = 0;
        } else {
            row.lowestShulkTotal = row.recentShulkTotals.stream().mapToDouble(d -> d).min().orElse(0);
            row.lastShulkTotal = row.recentShulkTotals.get(row.recentShulkTotals.size() - 1);
        }
    }

    /** All sane samples — no cluster drop (deal AH has one floor). */
    public static List<Double> solidSorted(List<Double> samples) {
        List<Double> solid = new ArrayList<>();
        if (samples != null) {
            for (Double v : samples) {
                if (v == null) continue;
                if (!MoneyFmt.isSaneUnit(v) || MoneyFmt.isMicroJunk(v)) continue;
                solid.add(v);
            }
        }
        solid.sort(Double::compareTo);
        return solid;
    }

    /**
     * Cheap floor only — used for sandwich outlier detection.
     * NOT for deal averages (see {@link #typicalMarketAvg}).
     */
    public static List<Double> lowerModeBand(List<Double> samples) {
        List<Double> solid = solidSorted(samples);
        if (solid.isEmpty()) return solid;
        if (solid.size() == 1) return solid;
        // Anchor on the middle of the lowest five, not raw min — one cheap row shouldn't set the mode.
        int k = Math.min(5, solid.size());
        double floor = solid.get((k - 1) / 2);
        if (!(floor > 0)) floor = solid.get(0);
        double lo = floor / CLUSTER_RATIO;
        double hi = floor * CLUSTER_RATIO;
        List<Double> band = new ArrayList<>();
        for (Double v : solid) {
            if (v >= lo && v <= hi) band.add(v);
        }
        if (band.size() >= 2) return band;
        // Sparse tail exception: take rows hugging the minimum.
        double min = solid.get(0);
        band.clear();
        for (Double v : solid) {
            if (v <= min * CLUSTER_RATIO) band.add(v);
            else break;
        }
        return band.isEmpty() ? solid.subList(0, 1) : band;
    }

    /**
     * Best-price cluster around the typical market value.
     * ×8 / sandwich listings stay in ring history but never drag deal min/avg.
     * When no honest cluster exists (wide gear spread), keep every sane sample.
     */
    public static List<Double> bestPriceCluster(List<Double> samples) {
        List<Double> solid = solidSorted(samples);
        if (solid.isEmpty() || solid.size() <= 2) return new ArrayList<>(solid);
        double floor = typicalMarketAvg(solid);
        if (!(floor > 0)) return new ArrayList<>(solid);
        double lo = floor / 1.35;
        double hi = floor * 1.35;
        List<Double> band = new ArrayList<>();
        for (Double v : solid) {
            if (v >= lo && v <= hi) band.add(v);
        }
        // Use the cluster only when at least two samples fall inside it; otherwise keep all.
        return band.size() >= 2 ? band : new ArrayList<>(solid);
    }

    private static double meanOf(List<Double> xs) {
        if (xs == null || xs.isEmpty()) return 0;
        double sum = 0;
        for (Double v : xs) if (v != null) sum += v;
        return sum / xs.size();
    }

    /**
     * One honest typical value — DEAL avg. Anchor the MARKET, not the gear spread.
     * Bucket ±5% lines; prefer the LOWEST line with enough depth.
     */
    public static double typicalMarketAvg(List<Double> samples) {
        List<Double> solid = solidSorted(samples);
        if (solid.isEmpty()) return 0;
        if (solid.size() <= 2) return meanOf(solid);
        double med = solid.get(solid.size() / 2);
        // The 500 minimum keeps cheap items from splitting into one-row buckets. Median 2000 would
        // give 100, but the step stays 500.
        double step = Math.max(500.0, med * 0.05);
        Map<Long, List<Double>> buckets = new HashMap<>();
        for (Double v : solid) {
            if (v == null || v <= 0) continue;
            long key = Math.round(v / step);
            buckets.computeIfAbsent(key, k -> new ArrayList<>()).add(v);
        }
        Double floor = null;
        // Lowest line that actually means a supported floor (≥10 rows).
        for (List<Double> bucket : buckets.values()) {
            if (bucket.size() < FLOOR_LISTING_MIN) continue;
            double avg = meanOf(bucket);
            if (floor == null || avg < floor) floor = avg;
        }
        if (floor != null) return floor;
        // No supported floor → lowest thin line with at least three rows.
        for (List<Double> bucket : buckets.values()) {
            if (bucket.size() < 3) continue;
            double avg = meanOf(bucket);
            if (floor == null || avg < floor) floor = avg;
        }
        if (floor != null) return floor;
        return lowerEndAvg(solid, Math.min(LOWER_END_N, solid.size()));
    }

    /** Mean of N lowest sane samples in the mode band. */
    public static double lowerEndAvg(List<Double> samples, int n) {
        if (samples == null || samples.isEmpty() || n <= 0) return 0;
        List<Double> band = lowerModeBand(samples);
        if (band.isEmpty()) return 0;
        band.sort(Double::compareTo);
        int take = Math.min(n, band.size());
        double sum = 0;
        for (int i = 0; i < take; i++) sum += band.get(i);
        return sum / take;
    }

    /**
     * Sparkline points for hover — ONLY the lower-curve mode band (gold).
     * Drops sandwich / gear outliers so the line rides the market floor.
     */
    public static List<Double> cleanSpark(List<Double> recent) {
        if (recent == null || recent.isEmpty()) return List.of();
        List<Double> band = lowerModeBand(recent);
        if (band.isEmpty()) return List.of();
        double lo = band.stream().mapToDouble(d -> d).min().orElse(0);
        double hi = band.stream().mapToDouble(d -> d).max().orElse(0);
        if (!(lo > 0) || !(hi > 0)) return List.of();
        // Keep the band only — tight curve around lower-end mean.
        double padLo = lo / 1.15;
        double padHi = hi * 1.15;
        List<Double> out = new ArrayList<>();
        for (Double v : recent) {
            if (v == null) continue;
            if (v < padLo || v > padHi) continue;
            out.add(v);
        }
        // If filter is too tight (single tick), add up to 8 of the newest sane samples.
        if (out.size() < 2) {
            // Walking backwards and inserting at index 0 keeps the fallback points oldest to
            // newest.
            for (int i = recent.size() - 1; i >= 0 && out.size() < 8; i--) {
                Double v = recent.get(i);
                if (v == null || !MoneyFmt.isSaneUnit(v) || MoneyFmt.isMicroJunk(v)) continue;
                out.add(0, v);
            }
        }
        return out;
    }


    /** Active AH order slots. -1 unknown. */
    public volatile int activeOrders = -1;
    public volatile long activeOrdersAt;
    public volatile String activeOrdersTitle = "";

    public void setActiveOrders(int count, String title) {
        if (count < 0) count = 0;
        if (count > AH_ORDER_LIMIT * 2) count = AH_ORDER_LIMIT * 2;
        this.activeOrders = count;
        this.activeOrdersAt = System.currentTimeMillis();
        this.activeOrdersTitle = title == null ? "" : title;
    }

    public String activeOrdersLabel() {
        if (activeOrders < 0) return "?/" + AH_ORDER_LIMIT + " orders";
        return activeOrders + "/" + AH_ORDER_LIMIT + " orders";
    }

    /** Recent order bids observed for one item. */
    public static final class OrderBidRow {
        public String itemId;
        public String name;
        public double lastBid;
        public double highBid;
        public double lowBid;
        public List<Double> recentBids;
        public long lastSeen;
        public int samples;
    }

    private final Map<String, OrderBidRow> orderBids = new ConcurrentHashMap<>();
    private static final int MAX_ORDER_BIDS = 48;
    public volatile long lastOrderBidScanAt;
    public volatile int lastOrderBidPriced;
    public static final double CLUSTER_RATIO = 5.0;
    public static final double OUTLIER_DROP_RATIO = 8.0;
    public static final int FLOOR_LISTING_MIN = 10;

    /** Recent escrow "going bids" per item — suggestion only. */
    public void observeOrderBid(String itemId, String displayName, double bid) {
        if (itemId == null || itemId.isBlank()) return;
        // Orders are always unit price; reject bids that are not a legit unit.
        if (!MoneyFmt.isLegitUnit(itemId, bid)) return;
        String id = itemId.toLowerCase(Locale.ROOT).replace("minecraft:", "");
        if (ItemStacks.isAhUiJunk(id, displayName)) return;
        // dirt-cheap escrow rows must not poison priced-each bids
        if (ItemStacks.isPricedEachNotStack(id) && bid < 50_000) return;
        OrderBidRow row = orderBids.computeIfAbsent(id, k -> {
            OrderBidRow r = new OrderBidRow();
            r.itemId = k;
            r.recentBids = new ArrayList<>();
            return r;
        });
        if (displayName != null && !displayName.isBlank()) row.name = displayName;
        if (row.recentBids == null) row.recentBids = new ArrayList<>();
        Double last = row.recentBids.isEmpty() ? null : row.recentBids.get(row.recentBids.size() - 1);
        long now = System.currentTimeMillis();
        // The same bid within 2 s only refreshes lastSeen, so rescanning one page does not fill
        // the ring.
        if (last != null && Math.abs(last - bid) < 1e-6 && (now - row.lastSeen) < 2000L) {
            row.lastSeen = now;
            return;
        }
        row.lastBid = bid;
        // A stored 0 counts as unset for high and low.
        if (row.highBid <= 0 || bid > row.highBid) row.highBid = bid;
        if (row.lowBid <= 0 || bid < row.lowBid) row.lowBid = bid;
        row.recentBids.add(bid);
        while (row.recentBids.size() > MAX_ORDER_BIDS) row.recentBids.remove(0);
        row.samples = row.recentBids.size();
        row.lastSeen = now;
        orderBidsDirty = true;
    }

    /** First sane bid in the item's recorded order ring. */
    public double orderGoingBid(String itemId) {
        String id = itemId == null ? "" : itemId.toLowerCase(Locale.ROOT).replace("minecraft:", "");
        OrderBidRow r = orderBids.get(id);
        if (r == null || r.recentBids == null || r.recentBids.isEmpty()) {
            return 0;
        }
        // same floor logic as AH — never show a dirt-cheap escrow row as a priced-each bid
        List<Double> solid = new ArrayList<>();
        for (Double b : r.recentBids) {
            if (b == null || !MoneyFmt.isSaneUnit(b)) continue;
            if (ItemStacks.isPricedEachNotStack(id) && b < 50_000) continue;
            solid.add(b);
        }
        if (solid.isEmpty()) {
            return 0;
        }
        return solid.getFirst();
    }

    public double placeSuggestUnit(String itemId) {
        double bid = selectedPrice("orders", itemId).unit();
        return MoneyFmt.isSaneUnit(bid) ? bid : 0;
    }

    /** One shared display/place decision for every place that shows a price. */
    public record SelectedPrice(double unit, long seen, String source) {}

    /** Prefer current trusted local order bids; otherwise a fresher verified community quote. */
    public SelectedPrice selectedPrice(String market, String itemId) {
        if (itemId == null || !Set.of("auction", "orders").contains(market)) {
            return new SelectedPrice(0, 0, "unseen");
        }
        String id = itemId.toLowerCase(Locale.ROOT).replace("minecraft:", "");
        double local = market.equals("orders") ? orderGoingBid(id) : goingUnit(id);
        PriceRow row = market.equals("auction") ? prices.get(id) : null;
        long seen = market.equals("orders") ? orderPriceSeenAt(id) : row == null ? 0 : row.lastSeen;
        // With no runtime, the local value is used alone.
        CommunityMarketRuntime runtime = CommunityMarketRuntime.existing();
        CommunityQuoteCache.Quote remote = runtime == null ? null : runtime.baseQuote(market, id);
        boolean currentOrders = market.equals("orders") && local > 0
                && seen > System.currentTimeMillis() - 10 * 60_000L;
        if (!currentOrders && remote != null && remote.observedAt() > seen
                && MoneyFmt.isLegitUnit(id, remote.unit())) {
            return new SelectedPrice(remote.unit(), remote.observedAt(), remote.sourceLabel());
        }
        return new SelectedPrice(local, seen, seen > 0 ? "Locally observed" : "unseen");
    }

    public long orderPriceSeenAt(String itemId) {
        String id = itemId == null ? "" : itemId.toLowerCase(Locale.ROOT).replace("minecraft:", "");
        OrderBidRow row = orderBids.get(id);
        return row == null ? 0L : row.lastSeen;
    }

    /**
     * Newest first by lastSeen, ties by id. Only items with a positive going bid are listed.
     */
    public List<String> orderItemIds() {
        return orderBids.keySet().stream()
                .filter(id -> orderGoingBid(id) > 0)
                .sorted(Comparator.comparingLong(this::orderPriceSeenAt).reversed().thenComparing(id -> id))
                .toList();
    }

    /**
     * Replace one item's order-book evidence with a fresh list of visible bids.
     */
    public void replaceOrderBids(String itemId, List<Double> bids) {
        if (itemId == null || bids == null || bids.isEmpty()) return;
        String id = itemId.toLowerCase(Locale.ROOT).replace("minecraft:", "");
        orderBids.remove(id);
        for (Double bid : bids) {
            if (bid != null) {
                observeOrderBid(id, id.replace('_', ' '), bid);
            }
        }
        // When throttled, the dirty flag stays set and the next flush writes it.
        flushOrderBids(false);
    }

    /**
     * Human age for the AH cell's source label: a community quote with its source,
     * or a local "Xm ago" observation.
     */
    public String orderPriceAge(String itemId) {
        SelectedPrice quote = selectedPrice("orders", itemId);
        long seen = quote.seen();
        if (seen <= 0) return "unseen";
        if (quote.source().startsWith("Community")) {
            return quote.source() + " · " + MarketOpportunities.age(seen, System.currentTimeMillis()) + " ago";
        }
        long seconds = Math.max(0, (System.currentTimeMillis() - seen) / 1000);
        if (seconds < 60) return seconds + "s ago";
        if (seconds < 3600) return (seconds / 60) + "m ago";
        if (seconds < 86400) return (seconds / 3600) + "h ago";
        return (seconds / 86400) + "d ago";
    }

    /**
     * On failure file stays null. goingUnit and noteLiveAsks call init again, so it is retried on
     * later reads.
     */
    public void init() {
        try {
            Path dir = FabricLoader.getInstance().getConfigDir().resolve("dalretor");
            Files.createDirectories(dir);
            exportDir = dir.resolve("exports");
            Files.createDirectories(exportDir);
            file = dir.resolve("market-local.json");
            orderBidFile = dir.resolve("order-bids.json");
            load();
            loadOrderBids();
        } catch (Exception e) {
            DalreTorMod.LOGGER.warn("Market local DB init failed: {}", e.toString());
        }
    }

    /**
     * A null row in the file makes ConcurrentHashMap.putAll throw. That sends the load to the
     * quarantine path, because the map rejects null keys and values.
     */
    public synchronized void load() {
        if (file == null || !Files.exists(file)) return;
        try {
            // Size guard before gulping multi-MB book
            long size = Files.size(file);
            // Above 2× the byte cap the file is quarantined without parsing. Between 1× and 2× it
            // loads and is then rewritten compacted.
            if (size > MAX_FILE_BYTES * 2) {
                DalreTorMod.LOGGER.warn("Market book too large ({} bytes) — quarantining and trying .bak", size);
                quarantineAndRestoreBak();
                return;
            }
            try (Reader r = Files.newBufferedReader(file)) {
                Map<String, PriceRow> m = GSON.fromJson(r, MAP_TYPE);
                if (m == null) return;
                // Over 2× MAX_ITEMS keys, only the MAX_ITEMS newest rows by lastSeen are kept.
                if (m.size() > MAX_ITEMS * 2) {
                    DalreTorMod.LOGGER.warn("Market book item flood ({} keys) — scrubbing to cold-evict", m.size());
                    m = scrubToCap(m, MAX_ITEMS);
                }
                prices.clear();
                prices.putAll(m);
                // Keys are normalized before repair and sanitize, so every row ends up under its
                // canonical id.
                normalizeKeys();
                int repaired = 0;
                for (PriceRow row : prices.values()) {
                    if (row == null) continue;
                    if (repairStackAsUnitRow(row)) repaired++;
                    sanitizeRow(row);
                }
                // drop null rows and blank keys
                prices.entrySet().removeIf(e -> e.getValue() == null
                        || e.getKey() == null || e.getKey().isBlank());
                DalreTorMod.LOGGER.info("Market book loaded · {} items (sanitized, {} stack-as-unit repaired)",
                        prices.size(), repaired);
                // This copies the file as read, before repairs, so only a file that parsed becomes
                // the .bak.
                rotateBak(); // checkpoint a good file
                if (repaired > 0 || size > MAX_FILE_BYTES) {
                    // force skips the 2 s throttle.
                    saveIfNeeded(true); // persist repaired / compacted book so file stays small
                }
            }
        } catch (Exception e) {
            DalreTorMod.LOGGER.warn("Market load failed: {} — trying .bak", e.toString());
            quarantineAndRestoreBak();
        }
    }

    /**
     * Unforced calls within 2 s of the last attempt are dropped, not queued. lastSave moves even
     * when file is null or the write fails.
     */
    public synchronized void saveIfNeeded(boolean force) {
        long now = System.currentTimeMillis();
        if (!force && now - lastSave < 2_000) return;
        lastSave = now;
        if (file == null) return;
        try {
            // Hard caps before every write — prevents runaway books
            if (prices.size() > MAX_ITEMS) {
                scrubToCapInPlace(MAX_ITEMS);
            }
            String json = GSON.toJson(prices, MAP_TYPE);
            byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
            // Compaction first trims rings to the newest 24/12/8. Then it evicts 250 oldest rows
            // per pass until the JSON fits, never going below 500 rows. From 6000 rows that is
            // 5750, 5500 and so on.
            if (bytes.length > MAX_FILE_BYTES) {
                // Emergency compaction: trim ring arrays, then item count
                for (PriceRow row : prices.values()) {
                    trimRingsHard(row);
                }
                json = GSON.toJson(prices, MAP_TYPE);
                bytes = json.getBytes(StandardCharsets.UTF_8);
                while (bytes.length > MAX_FILE_BYTES && prices.size() > 500) {
                    scrubToCapInPlace(Math.max(500, prices.size() - 250));
                    json = GSON.toJson(prices, MAP_TYPE);
                    bytes = json.getBytes(StandardCharsets.UTF_8);
                }
                DalreTorMod.LOGGER.warn("Market save compacted to {} bytes / {} items",
                        bytes.length, prices.size());
            }
            // The temp file sits in the same directory, so the move is a rename and the live file
            // is never half-written.
            Path tmp = file.resolveSibling("market-local.json.tmp");
            Files.write(tmp, bytes);
            try {
                // ATOMIC_MOVE can throw where the filesystem lacks it. The plain replace is the
                // fallback.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception moveEx) {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            DalreTorMod.LOGGER.debug("Market save failed: {}", e.toString());
        }
    }

    private void rotateBak() {
        if (file == null || !Files.exists(file)) return;
        try {
            Path bak = file.resolveSibling("market-local.json.bak");
            Path bak2 = file.resolveSibling("market-local.json.bak2");
            // .bak must go to .bak2 before being overwritten, or the older checkpoint is lost.
            if (Files.exists(bak)) Files.copy(bak, bak2, StandardCopyOption.REPLACE_EXISTING);
            Files.copy(file, bak, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ignored) {}
    }

    /** Corrupt / oversized book: keep a quarantine copy, restore bak if present, else empty. */
    private void quarantineAndRestoreBak() {
        if (file == null) return;
        try {
            Path bad = file.resolveSibling("market-local.json.bad-" + System.currentTimeMillis());
            if (Files.exists(file)) Files.move(file, bad, StandardCopyOption.REPLACE_EXISTING);
            Path bak = file.resolveSibling("market-local.json.bak");
            if (Files.exists(bak)) {
                Files.copy(bak, file, StandardCopyOption.REPLACE_EXISTING);
                DalreTorMod.LOGGER.warn("Restored market book from .bak");
                try (Reader r = Files.newBufferedReader(file)) {
                    Map<String, PriceRow> m = GSON.fromJson(r, MAP_TYPE);
                    prices.clear();
                    if (m != null) {
                        prices.putAll(scrubToCap(m, MAX_ITEMS));
                        for (PriceRow row : prices.values()) if (row != null) sanitizeRow(row);
                    }
                }
            } else {
                prices.clear();
                DalreTorMod.LOGGER.warn("No .bak — starting empty market book");
            }
        } catch (Exception e) {
            DalreTorMod.LOGGER.warn("Quarantine/restore failed: {}", e.toString());
            prices.clear();
        }
    }

    /**
     * Returns the same map when under the cap. Otherwise it returns a newest-first LinkedHashMap.
     * Null rows sort as lastSeen 0, are never kept, and can leave fewer than cap rows.
     */
    private static Map<String, PriceRow> scrubToCap(Map<String, PriceRow> m, int cap) {
        if (m.size() <= cap) return m;
        List<Map.Entry<String, PriceRow>> ranked = new ArrayList<>(m.entrySet());
        ranked.sort((a, b) -> {
            long la = a.getValue() == null ? 0 : a.getValue().lastSeen;
            long lb = b.getValue() == null ? 0 : b.getValue().lastSeen;
            return Long.compare(lb, la); // newest first
        });
        Map<String, PriceRow> out = new LinkedHashMap<>();
        for (int i = 0; i < Math.min(cap, ranked.size()); i++) {
            Map.Entry<String, PriceRow> e = ranked.get(i);
            if (e.getKey() != null && e.getValue() != null) {
                out.put(e.getKey(), e.getValue());
            }
        }
        return out;
    }

    private void scrubToCapInPlace(int cap) {
        if (prices.size() <= cap) return;
        Map<String, PriceRow> kept = scrubToCap(prices, cap);
        prices.clear();
        prices.putAll(kept);
    }

    /**
     * Keeps the newest entries. samples never exceeds the trimmed unit ring size.
     */
    private static void trimRingsHard(PriceRow row) {
        if (row == null) return;
        trimList(row.recentUnits, 24);
        trimList(row.recentStackTotals, 12);
        trimList(row.recentShulkTotals, 8);
        if (row.recentUnits != null) row.samples = Math.min(row.samples, row.recentUnits.size());
    }

    private static void trimList(List<Double> list, int max) {
        if (list == null || list.size() <= max) return;
        while (list.size() > max) list.remove(0); // drop oldest — keep recent lattice depth
    }

    /**
     * Note live cheapest asks per item. Feeds lastUnit + unit ring per item, but only
     * for items the book already knows.
     */
    public void noteLiveAsks(Map<String, Double> mins) {
        if (mins == null || mins.isEmpty()) return;
        if (file == null) init();
        long now = System.currentTimeMillis();
        boolean changed = false;
        for (var e : mins.entrySet()) {
            if (e.getKey() == null || e.getValue() == null) continue;
            String id = e.getKey().toLowerCase(Locale.ROOT).replace("minecraft:", "");
            double unit = e.getValue();
            if (!MoneyFmt.isLegitUnit(id, unit)) continue; // stack price never becomes a unit sample
            PriceRow row = prices.get(id);
            if (row == null) continue; // only optimize items the book already knows
            if (MoneyFmt.isSaneUnit(row.lastUnit) && Math.abs(row.lastUnit - unit) < 0.5) {
                row.lastSeen = now;
                continue;
            }
            row.lastUnit = unit;
            row.lastSeen = now;
            if (row.recentUnits == null) row.recentUnits = new ArrayList<>();
            row.recentUnits.add(unit);
            while (row.recentUnits.size() > MAX_RECENT_UNITS) row.recentUnits.remove(0);
            changed = true;
        }
        if (changed) saveIfNeeded(false);
    }

    public void observe(String itemId, String displayName, double unitPrice, int amount) {
        observe(itemId, displayName, unitPrice, amount, 0);
    }

    /**
     * Order matters. First the row is sanitized. Then a junk going price is wiped. Then the ÷64
     * repair is checked before the ×8 reject, so a 50× jump becomes a repair instead of being
     * dropped.
     */
    public void observe(String itemId, String displayName, double unitPrice, int amount, double stackTotal) {
        if (itemId == null || itemId.isBlank()) return;
        String id = itemId.toLowerCase(Locale.ROOT).replace("minecraft:", "");
        // Rows that are not a legit unit price must not enter the book.
        if (!MoneyFmt.isLegitUnit(id, unitPrice)) return;
        if (ItemStacks.isAhUiJunk(id, displayName)) return;
        // Stop growing after cap — no unbounded item inflation
        if (!prices.containsKey(id) && prices.size() >= MAX_ITEMS) return;
        PriceRow row = prices.computeIfAbsent(id, k -> {
            PriceRow r = new PriceRow();
            r.itemId = k;
            r.recentUnits = new ArrayList<>();
            r.recentStackTotals = new ArrayList<>();
            r.recentShulkTotals = new ArrayList<>();
            return r;
        });
        if (displayName != null && !displayName.isBlank()) row.name = displayName;
        long now = System.currentTimeMillis();
        if (row.recentUnits == null) row.recentUnits = new ArrayList<>();
        if (row.recentStackTotals == null) row.recentStackTotals = new ArrayList<>();
        if (row.recentShulkTotals == null) row.recentShulkTotals = new ArrayList<>();
        sanitizeRow(row);
        // If the going price is micro-junk and this sample is not, wipe the junk first.
        double prevGoing = goingUnit(id);
        if (prevGoing > 0 && MoneyFmt.isMicroJunk(prevGoing) && !MoneyFmt.isMicroJunk(unitPrice)) {
            wipeMicroJunk(row);
            prevGoing = 0;
        }
        // Also true for NaN or a going price below 1. The first sample is then accepted without
        // ratio checks.
        if (!(prevGoing >= 1)) {
            // no lattice yet (or wiped) — accept the first honest individual sample
        } else if (isDiv64PoisonRepair(prevGoing, unitPrice)) {
            // ÷64 poison healed one-way: a much higher live price over a bent lattice
            wipeDiv64Poison(row, unitPrice);
            prevGoing = 0;
        } else {
            // Reject ×8 sandwiches vs market going — not keeper individuals
            if (unitPrice > prevGoing * OUTLIER_DROP_RATIO) return;
            // One-way repair: refuse dust that would re-poison the lattice
            if (MoneyFmt.isMicroJunk(unitPrice) || unitPrice < prevGoing / 50.0) return;
        }
        // A sample far above the ring's mode band must not enter the unit lattice
        // unless it repairs ÷64 poison.
        if (row.recentUnits.size() >= 3) {
            List<Double> mode = lowerModeBand(row.recentUnits);
            if (mode.size() >= 2) {
                double modeMed = mode.get(mode.size() / 2);
                if (modeMed > 0 && unitPrice > modeMed * OUTLIER_DROP_RATIO) {
                    if (!isDiv64PoisonRepair(modeMed, unitPrice)) return;
                    wipeDiv64Poison(row, unitPrice);
                }
            }
        }
        Double ringLast = row.recentUnits.isEmpty()
                ? null : row.recentUnits.get(row.recentUnits.size() - 1);
        boolean sameAsLast = ringLast != null
                && Math.abs(ringLast - unitPrice) < 1e-9;
        // Same live caption looping in cache/list ticks — touch timestamp only, one line.
        if (sameAsLast && (now - row.lastSeen) < 1500L) {
            row.lastSeen = now;
            row.lastUnit = unitPrice;
            row.volume += Math.max(1, amount);
            if (stackTotal > 0 && MoneyFmt.isSaneUnit(stackTotal)) {
                row.lastStackTotal = stackTotal;
            }
            saveIfNeeded(false);
            return;
        }
        // Same price re-read inside 45s — refresh without appending a twin to the ring.
        if (sameAsLast && (now - row.lastSeen) < 45_000L) {
            row.lastSeen = now;
            row.lastUnit = unitPrice;
            if (stackTotal > 0 && MoneyFmt.isSaneUnit(stackTotal)) {
                row.lastStackTotal = stackTotal;
            }
            saveIfNeeded(false);
            return;
        }
        row.lastUnit = unitPrice;
        if (row.samples == 0 || unitPrice < row.lowestUnit || row.lowestUnit <= 0
                || (MoneyFmt.isMicroJunk(row.lowestUnit) && !MoneyFmt.isMicroJunk(unitPrice))) {
            row.lowestUnit = unitPrice;
        }
        // highUnit only rises. Values above MoneyFmt.MAX_SANE_UNIT never become the high.
        if ((row.highUnit <= 0 || unitPrice > row.highUnit) && unitPrice <= MoneyFmt.MAX_SANE_UNIT) {
            row.highUnit = unitPrice; // cap poisoned highs from mixed units
        }
        row.recentUnits.add(unitPrice);
        while (row.recentUnits.size() > MAX_RECENT_UNITS) row.recentUnits.remove(0);
        // Optional total stack — only recorded when it is NOT ×64 of the caption.
        if (amount >= 64 && stackTotal > 0 && MoneyFmt.isSaneUnit(stackTotal)) {
            double theoretical = unitPrice * 64;
            if (Math.abs(stackTotal - theoretical) / theoretical > 0.08) {
                recordStackTotal(row, stackTotal);
            }
        }
        double sum = 0;
        // sumUnit and samples are rebuilt from the ring, so they follow ring trimming.
        for (Double u : row.recentUnits) if (u != null && MoneyFmt.isSaneUnit(u)) sum += u;
        row.sumUnit = sum;
        row.samples = Math.max(1, row.recentUnits.size());
        row.volume += Math.max(1, amount);
        row.lastSeen = now;
        saveIfNeeded(false);
    }

    /**
     * Remember a total stack price seen on the AH page.
     * Stored in its OWN stack ring — never mixed into the unit ring (else unit ring
     * reads like ×64 inflation forever; stack ring lowest reads like ×1 single).
     */
    public void observeStackTotal(String itemId, String displayName, double stackTotal) {
        if (itemId == null || itemId.isBlank()) return;
        if (!MoneyFmt.isSaneUnit(stackTotal)) return;
        String id = itemId.toLowerCase(Locale.ROOT).replace("minecraft:", "");
        if (ItemStacks.isAhUiJunk(id, displayName)) return;
        if (ItemStacks.isPricedEachNotStack(id)) return; // already per-unit
        PriceRow row = prices.computeIfAbsent(id, k -> {
            PriceRow r = new PriceRow();
            r.itemId = k;
            r.recentUnits = new ArrayList<>();
            r.recentStackTotals = new ArrayList<>();
            r.recentShulkTotals = new ArrayList<>();
            return r;
        });
        if (displayName != null && !displayName.isBlank()) row.name = displayName;
        if (row.recentStackTotals == null) row.recentStackTotals = new ArrayList<>();
        // Reject totals more than 30× away from the existing stack ring floor.
        if (!row.recentStackTotals.isEmpty()) {
            // Example: a ring floor average of 6400 accepts totals from 213.33 to 192000.
            double med = lowerEndAvg(row.recentStackTotals, Math.min(8, row.recentStackTotals.size()));
            if (MoneyFmt.isSaneUnit(med) && med > 0
                    && (stackTotal < med / 30.0 || stackTotal > med * 30.0)) return;
        }
        // A total within 5% of the shulk floor ÷ 27 is derived from the box, not a stack listing.
        if (MoneyFmt.isSaneUnit(row.lowestShulkTotal) && row.lowestShulkTotal > 0
                && Math.abs(stackTotal - row.lowestShulkTotal / 27.0)
                        / (row.lowestShulkTotal / 27.0) < 0.05) return;
        recordStackTotal(row, stackTotal);
        row.lastSeen = System.currentTimeMillis();
        saveIfNeeded(false);
    }

    /**
     * Remember a full shulker listing total for this content item (1728 count).
     * Box price ≠ 64 × stack.
     */
    public void observeShulk(String contentItemId, double shulkBinTotal, int contentCount) {
        if (contentItemId == null || contentItemId.isBlank()) return;
        if (!MoneyFmt.isSaneUnit(shulkBinTotal)) return;
        // 52 × 16 × 2 = 1664, so any count from 1664 up passes.
        if (contentCount < 52 * 16 * 2) return; // must look like a real 1728 box
        String id = contentItemId.toLowerCase(Locale.ROOT).replace("minecraft:", "");
        PriceRow row = prices.computeIfAbsent(id, k -> {
            PriceRow r = new PriceRow();
            r.itemId = k;
            r.recentUnits = new ArrayList<>();
            r.recentStackTotals = new ArrayList<>();
            r.recentShulkTotals = new ArrayList<>();
            return r;
        });
        if (row.recentShulkTotals == null) row.recentShulkTotals = new ArrayList<>();
        sanitizeRow(row);
        double stack = goingStack(id);
        // A box total below 12× one stack is not a real box price.
        if (MoneyFmt.isSaneUnit(stack) && shulkBinTotal < stack * 12) return;
        row.lastShulkTotal = shulkBinTotal;
        if (row.lowestShulkTotal <= 0 || shulkBinTotal < row.lowestShulkTotal) {
            row.lowestShulkTotal = shulkBinTotal;
        }
        row.recentShulkTotals.add(shulkBinTotal);
        while (row.recentShulkTotals.size() > MAX_RECENT_SHULKS) row.recentShulkTotals.remove(0);
        row.lastSeen = System.currentTimeMillis();
        saveIfNeeded(false);
    }

    /**
     * The shulk-derived check is repeated here because observe() calls this directly. last and
     * lowest update even when the value equals the ring tail; only the ring skips consecutive
     * duplicates.
     */
    private void recordStackTotal(PriceRow row, double st) {
        if (row.recentStackTotals == null) row.recentStackTotals = new ArrayList<>();
        if (MoneyFmt.isSaneUnit(row.lowestShulkTotal) && row.lowestShulkTotal > 0) {
            double derived = row.lowestShulkTotal / 27.0;
            if (Math.abs(st - derived) / derived < 0.05) return;
        }
        row.lastStackTotal = st;
        if (row.lowestStackTotal <= 0 || st < row.lowestStackTotal) {
            row.lowestStackTotal = st;
        }
        if (!row.recentStackTotals.isEmpty()) {
            double prev = row.recentStackTotals.get(row.recentStackTotals.size() - 1);
            if (Math.abs(prev - st) < 1e-6) return;
        }
        row.recentStackTotals.add(st);
        while (row.recentStackTotals.size() > MAX_RECENT_STACKS) row.recentStackTotals.remove(0);
    }

    /** True when value lies within relative tolerance tol of target. */
    private static boolean nearMultiple(double value, double target, double tol) {
        if (target <= 0 || value <= 0) return false;
        return Math.abs(value - target) / target <= tol;
    }

    /**
     * Strip micro-junk from the unit ring, rebuild going/low/high from remaining
     * sane samples, recompute sum/samples.
     */
    private void wipeMicroJunk(PriceRow row) {
        if (row == null) return;
        if (row.recentUnits == null) row.recentUnits = new ArrayList<>();
        row.recentUnits.removeIf(u -> u == null || !MoneyFmt.isSaneUnit(u) || MoneyFmt.isMicroJunk(u));
        if (MoneyFmt.isMicroJunk(row.lastUnit) || !MoneyFmt.isSaneUnit(row.lastUnit)) {
            row.lastUnit = row.recentUnits.isEmpty() ? 0
                    : row.recentUnits.get(row.recentUnits.size() - 1);
        }
        if (MoneyFmt.isMicroJunk(row.lowestUnit) || !MoneyFmt.isSaneUnit(row.lowestUnit)) {
            row.lowestUnit = row.recentUnits.isEmpty() ? 0
                    : row.recentUnits.stream().mapToDouble(d -> d).min().orElse(0);
        }
        if (!MoneyFmt.isSaneUnit(row.highUnit) || row.highUnit > MoneyFmt.MAX_SANE_UNIT) {
            row.highUnit = row.recentUnits.isEmpty() ? row.lowestUnit
                    : row.recentUnits.stream().mapToDouble(d -> d).max().orElse(row.lowestUnit);
        }
        double sum = 0;
        for (Double u : row.recentUnits) sum += u;
        row.sumUnit = sum;
        row.samples = Math.max(0, row.recentUnits.size());
    }

    /** Drop insane historical poison; keep sane lattices only. */
    private void sanitizeRow(PriceRow row) {
        if (row == null) return;
        if (row.recentUnits == null) row.recentUnits = new ArrayList<>();
        if (row.recentStackTotals == null) row.recentStackTotals = new ArrayList<>();
        if (row.recentShulkTotals == null) row.recentShulkTotals = new ArrayList<>();
        row.recentUnits.removeIf(u -> u == null || !MoneyFmt.isSaneUnit(u));
        row.recentStackTotals.removeIf(u -> u == null || !MoneyFmt.isSaneUnit(u));
        row.recentShulkTotals.removeIf(u -> u == null || !MoneyFmt.isSaneUnit(u));
        if (MoneyFmt.isMicroJunk(row.lastStackTotal)) row.lastStackTotal = 0;
        if (MoneyFmt.isMicroJunk(row.lowestStackTotal)) row.lowestStackTotal = 0;
        if (MoneyFmt.isMicroJunk(row.lastShulkTotal)) row.lastShulkTotal = 0;
        if (MoneyFmt.isMicroJunk(row.lowestShulkTotal)) row.lowestShulkTotal = 0;

        // priced-each item accidentally got ×64 "stacks" — drop the wrong ring;
        // keep raw per-unit lastUnit/recentUnits as the truth
        if (ItemStacks.isPricedEachNotStack(row.itemId)) {
            boolean hasHigh = false;
            for (Double u : row.recentUnits) {
                if (u != null && u >= 50_000) {
                    hasHigh = true;
                    break;
                }
            }
            if (MoneyFmt.isSaneUnit(row.lastUnit) && row.lastUnit >= 50_000) {
                hasHigh = true;
            }
            // some legacy rows already got /=64 poisoning — promote truth from ring
            if (hasHigh) {
                row.recentUnits.removeIf(u -> u != null && u < 50_000);
                if (MoneyFmt.isSaneUnit(row.lowestUnit) && row.lowestUnit < 50_000) {
                    row.lowestUnit = row.recentUnits.stream().mapToDouble(d -> d).min().orElse(row.lastUnit);
                }
            }
            row.recentStackTotals.clear();
            row.lastStackTotal = 0;
            row.lowestStackTotal = 0;
            // shulk rings stay
        }

        // Drop stack totals that are just the shulk floor ÷ 27.
        if (MoneyFmt.isSaneUnit(row.lowestShulkTotal) && row.lowestShulkTotal > 0) {
            double derived = row.lowestShulkTotal / 27.0;
            row.recentStackTotals.removeIf(s -> s != null && s > 0
                    && Math.abs(s - derived) / derived < 0.05);
        }
        // Stack totals more than 25× from the ring median are dropped. With median 10000 the ring
        // keeps 400..250000.
        if (row.recentStackTotals.size() >= 3) {
            List<Double> sorted = solidSorted(row.recentStackTotals);
            double med = sorted.get(sorted.size() / 2);
            if (med > 0) {
                double lo = med / 25.0;
                double hi = med * 25.0;
                row.recentStackTotals.removeIf(s -> s != null && (s < lo || s > hi));
            }
        }
        // lowestStackTotal is reset to the ring minimum, so it can rise once an older floor has
        // left the ring. lastStackTotal follows the ring tail when they differ by more than 0.1%.
        if (!row.recentStackTotals.isEmpty()) {
            double min = row.recentStackTotals.stream().mapToDouble(d -> d).min().orElse(0);
            row.lowestStackTotal = min > 0 ? min : 0;
            double ringLast = row.recentStackTotals.get(row.recentStackTotals.size() - 1);
            if (!MoneyFmt.isSaneUnit(row.lastStackTotal) || row.lastStackTotal <= 0) {
                row.lastStackTotal = ringLast;
            } else if (Math.abs(ringLast - row.lastStackTotal) / row.lastStackTotal > 0.001) {
                row.lastStackTotal = ringLast;
            }
        } else if (!MoneyFmt.isSaneUnit(row.lastStackTotal)) {
            row.lowestStackTotal = 0;
            row.lastStackTotal = 0;
        }
        // The shulk floor only moves when the ring has entries. An empty ring keeps the stored
        // lowestShulkTotal.
        if (!row.recentShulkTotals.isEmpty()) {
            double min = row.recentShulkTotals.stream().mapToDouble(d -> d).min().orElse(0);
            if (min > 0) row.lowestShulkTotal = min; // keep real box floor
        }
        // When any solid unit sample exists, drop micro-junk and far outliers from
        // the unit ring and repair last/lowest from what remains.
        boolean hasSolid = false;
        for (Double u : row.recentUnits) {
            if (u != null && !MoneyFmt.isMicroJunk(u)) {
                hasSolid = true;
                break;
            }
        }
        if (!hasSolid && MoneyFmt.isSaneUnit(row.lastUnit) && !MoneyFmt.isMicroJunk(row.lastUnit)) {
            hasSolid = true;
        }
        if (hasSolid) {
            row.recentUnits.removeIf(u -> u != null && MoneyFmt.isMicroJunk(u));
            List<Double> mode = lowerModeBand(row.recentUnits);
            // Always validate — otherwise a stored shulk/stack injection survives forever.
            // Anchor is mode band median; shulk line sits 27×64 above it.
            if (mode.size() >= 2) {
                // The band top sets a hard ceiling. With modeHi 130, every unit sample above 1040
                // is dropped.
                double modeHi = mode.stream().mapToDouble(d -> d).max().orElse(0);
                if (modeHi > 0) {
                    double dropAbove = modeHi * OUTLIER_DROP_RATIO;
                    int before = row.recentUnits.size();
                    row.recentUnits.removeIf(u -> u != null && u > dropAbove);
                    double modeMed = mode.get(mode.size() / 2);
                    if (modeMed > 0) {
                        // Example with modeMed 100: values in 5632..7168 (64× ±12%), values in
                        // 146880..198720 (1728× ±15%) and anything above 800 leave the ring.
                        row.recentUnits.removeIf(u -> u != null && u > modeMed * 20
                                && (nearMultiple(u, modeMed * 64, 0.12)
                                || nearMultiple(u, modeMed * 27.0 * 64.0, 0.15)
                                || u > modeMed * OUTLIER_DROP_RATIO));
                    }
                    // Whatever we scrubbed from the ring must not survive as lastUnit
                    if (row.recentUnits.size() < before) {
                        // recompute last from ring below
                    }
                }
            }
            // lastUnit is only swapped for the ring tail when it sits more than 1% above the ring
            // max and also above 8× the mode band max. A modest drift above the ring is kept.
            if (MoneyFmt.isMicroJunk(row.lastUnit) || !MoneyFmt.isSaneUnit(row.lastUnit)
                    || (!row.recentUnits.isEmpty() && row.lastUnit > row.recentUnits.stream()
                    .mapToDouble(d -> d).max().orElse(row.lastUnit) * 1.01)) {
                // promote ring tail if lastUnit was never part of the cleaned ring
                if (!row.recentUnits.isEmpty()) {
                    double modeMax = lowerModeBand(row.recentUnits).stream()
                            .mapToDouble(d -> d).max().orElse(0);
                    if (modeMax > 0 && row.lastUnit > modeMax * OUTLIER_DROP_RATIO) {
                        row.lastUnit = row.recentUnits.get(row.recentUnits.size() - 1);
                    }
                }
            }
            if (MoneyFmt.isMicroJunk(row.lastUnit) || !MoneyFmt.isSaneUnit(row.lastUnit)) {
                row.lastUnit = row.recentUnits.isEmpty() ? 0
                        : row.recentUnits.get(row.recentUnits.size() - 1);
            }
            if (MoneyFmt.isMicroJunk(row.lowestUnit) || row.lowestUnit <= 0) {
                row.lowestUnit = row.recentUnits.isEmpty() ? (MoneyFmt.isSaneUnit(row.lastUnit) ? row.lastUnit : 0)
                        : row.recentUnits.stream().mapToDouble(d -> d).min().orElse(0);
            }
        } else if (!row.recentUnits.isEmpty()
                && row.recentUnits.stream().allMatch(u -> u != null && MoneyFmt.isMicroJunk(u))) {
            // entire unit ring is micro-junk — reset the unit lane
            row.recentUnits.clear();
            row.lastUnit = 0;
            row.lowestUnit = 0;
            row.highUnit = 0;
            row.sumUnit = 0;
            row.samples = 0;
            return;
        }

        if (!MoneyFmt.isSaneUnit(row.lowestUnit)) {
            row.lowestUnit = row.recentUnits.isEmpty() ? 0
                    : row.recentUnits.stream().mapToDouble(d -> d).min().orElse(0);
        }
        // High must be ring-defensible — sticky $450M highs poison lattice ranges
        if (!MoneyFmt.isSaneUnit(row.highUnit) || row.highUnit > MoneyFmt.MAX_SANE_UNIT) {
            row.highUnit = row.recentUnits.isEmpty() ? row.lowestUnit
                    : row.recentUnits.stream().mapToDouble(d -> d).max().orElse(row.lowestUnit);
        }
        double sum = 0;
        for (Double u : row.recentUnits) sum += u;
        row.sumUnit = sum;
        // samples is left as stored while it is in 1..256. Otherwise it is reset to the ring size,
        // with a minimum of 1.
        if (row.samples > 256 || row.samples <= 0) {
            row.samples = Math.max(1, row.recentUnits.size());
        }
    }

    /**
     * A plain mean of the sanitized ring with no clustering, unlike goingUnit.
     */
    public double avgUnit(String itemId) {
        PriceRow r = prices.get(itemId == null ? "" : itemId.toLowerCase(Locale.ROOT).replace("minecraft:", ""));
        if (r == null) return 0;
        sanitizeRow(r);
        if (r.recentUnits != null && !r.recentUnits.isEmpty()) {
            double sum = 0;
            for (Double u : r.recentUnits) sum += u;
            return sum / r.recentUnits.size();
        }
        return MoneyFmt.isSaneUnit(r.lowestUnit) ? r.lowestUnit : 0;
    }

    /**
     * ONE trusted singles-lane line — same seam as deal avg / spark.
     * Market anchor only, not the gear spread.
     */
    public double unitSamplesGoing(String itemId) {
        PriceRow r = prices.get(itemId == null ? "" : itemId.toLowerCase(Locale.ROOT).replace("minecraft:", ""));
        if (r == null) return 0;
        sanitizeRow(r);
        List<Double> units = trueUnitSamples(r);
        double typical = typicalMarketAvg(units);
        return MoneyFmt.isSaneUnit(typical) ? typical : 0;
    }

    /** Stack rows observed directly on AH page (total stack price). */
    public double stackSamplesGoing(String itemId) {
        PriceRow r = prices.get(itemId == null ? "" : itemId.toLowerCase(Locale.ROOT).replace("minecraft:", ""));
        if (r == null) return 0;
        sanitizeRow(r);
        if ((r.recentStackTotals == null || r.recentStackTotals.isEmpty())
                && !MoneyFmt.isSaneUnit(r.lastStackTotal)) return 0;
        // Last 12 stack ring entries + pinned last — ONE ribbon.
        List<Double> pool = new ArrayList<>();
        if (r.recentStackTotals != null) {
            int from = Math.max(0, r.recentStackTotals.size() - 12);
            for (int i = from; i < r.recentStackTotals.size(); i++) {
                Double s = r.recentStackTotals.get(i);
                if (s != null && MoneyFmt.isSaneUnit(s) && !MoneyFmt.isMicroJunk(s)) {
                    pool.add(s);
                }
            }
        }
        if (MoneyFmt.isSaneUnit(r.lastStackTotal) && !MoneyFmt.isMicroJunk(r.lastStackTotal)) {
            boolean has = false;
            for (Double s : pool) {
                if (Math.abs(s - r.lastStackTotal) < 1e-6) {
                    has = true;
                    break;
                }
            }
            if (!has) pool.add(r.lastStackTotal);
        }
        if (pool.isEmpty()) return 0;

        // Recent page captures + pinned live stack = one light ribbon.
        // Keep samples near the pin, or above a fraction of the median without one.
        double last = MoneyFmt.isSaneUnit(r.lastStackTotal) && !MoneyFmt.isMicroJunk(r.lastStackTotal)
                ? r.lastStackTotal : 0;
        List<Double> live = new ArrayList<>();
        if (last > 0) {
            for (Double s : pool) {
                if (s >= last * 0.55 && s <= last * 1.55) live.add(s);
            }
            if (live.isEmpty()) live.add(last);
        } else {
            List<Double> sorted = new ArrayList<>(pool);
            sorted.sort(Double::compareTo);
            double med = sorted.get(sorted.size() / 2);
            for (Double s : pool) {
                // Without a pin, samples below median/2.2 are dropped. If that empties the list,
                // the whole pool is used.
                if (med > 0 && s < med / 2.2) continue;
                live.add(s);
            }
            if (live.isEmpty()) live = pool;
        }
        // Softest bite of the live ribbon — up to the 6 lowest samples.
        double softLow = lowerEndAvg(live, Math.min(6, live.size()));
        if (!MoneyFmt.isSaneUnit(last)) return MoneyFmt.isSaneUnit(softLow) ? softLow : 0;
        if (!MoneyFmt.isSaneUnit(softLow)) return last;
        // Pin still owns floors; recent low only leans the dot when it is real.
        return softLow * 0.2 + last * 0.8;
    }

    /** True individual listings only (excludes inflated stacks held in unit ring). */
    private List<Double> trueUnitSamples(PriceRow r) {
        List<Double> out = new ArrayList<>();
        if (r == null || r.recentUnits == null) return out;
        double stackHint = 0;
        if (r.recentStackTotals != null && !r.recentStackTotals.isEmpty()) {
            stackHint = lowerEndAvg(r.recentStackTotals, LOWER_END_N);
        }
        for (Double u : r.recentUnits) {
            if (u == null || !MoneyFmt.isSaneUnit(u) || MoneyFmt.isMicroJunk(u)) continue;
            // rows where a total stack landed in recentUnits
            if (stackHint > 0 && u >= stackHint * 0.35) continue;
            out.add(u);
        }
        return out;
    }

    /** Total stack price — stored going shape first, pack×going second. */
    public double goingStack(String itemId) {
        String id = itemId == null ? "" : itemId.toLowerCase(Locale.ROOT).replace("minecraft:", "");
        PriceRow r = prices.get(id);
        if (r == null) return 0;
        sanitizeRow(r);
        double u = goingUnit(id);
        // Priced-each items: truth is per-unit, stack = 64× when it matters.
        if (ItemStacks.isPricedEachNotStack(id)) {
            return MoneyFmt.isSaneUnit(u) ? u * 64.0 : 0; // display-only math
        }
        // When the stack ring sits below 8× the unit price, 64×unit leads
        double fromStacks = stackSamplesGoing(id);
        if (MoneyFmt.isSaneUnit(u) && MoneyFmt.isSaneUnit(fromStacks)
                && fromStacks < u * 8.0) {
            // stack must look like ~64 copies of the current per-unit lattice
            return u * 64.0;
        }
        if (MoneyFmt.isSaneUnit(fromStacks)) return fromStacks;
        if (MoneyFmt.isSaneUnit(r.lowestStackTotal) && !MoneyFmt.isMicroJunk(r.lowestStackTotal)) {
            // one-way: 64× current per-unit wins when the pinned floor is below 8× unit.
            if (MoneyFmt.isSaneUnit(u) && r.lowestStackTotal < u * 8.0) {
                return u * 64.0;
            }
            return r.lowestStackTotal;
        }
        if (MoneyFmt.isSaneUnit(u)) return u * 64.0;
        return 0;
    }

    /** Full shulker box total — stored shulk ribbon, then 27× stack, then unit×64×27. */
    public double goingShulk(String itemId) {
        PriceRow r = prices.get(itemId == null ? "" : itemId.toLowerCase(Locale.ROOT).replace("minecraft:", ""));
        double stack = goingStack(itemId);
        if (r != null) {
            sanitizeRow(r);
            scrubShulkVsStack(r);
            // Real observed boxes first.
            List<Double> solid = new ArrayList<>();
            if (r.recentShulkTotals != null) {
                for (Double s : r.recentShulkTotals) {
                    if (s == null || !MoneyFmt.isSaneUnit(s) || MoneyFmt.isMicroJunk(s)) continue;
                    // boxes below 5× or above 81× the stack are out of frame
                    if (MoneyFmt.isSaneUnit(stack) && (s < stack * 5.0 || s > stack * 27.0 * 3.0)) continue;
                    solid.add(s);
                }
            }
            double lowAvg = lowerEndAvg(solid, LOWER_END_N);
            if (MoneyFmt.isSaneUnit(lowAvg)) return lowAvg;
        }
        // Box math: 27 stacks.
        if (MoneyFmt.isSaneUnit(stack)) return stack * 27.0;
        // Last resort singles bridge
        double u = unitSamplesGoing(itemId);
        if (MoneyFmt.isSaneUnit(u)) return u * 64.0 * 27.0;
        return 0;
    }

    /**
     * Book value for an exact count — boxes, then stacks, then singles.
     * Remainders are valued with stack and unit prices in one frame.
     */
    public double valueAmount(String itemId, int count) {
        if (count <= 0) return 0;
        String id = itemId == null ? "" : itemId.toLowerCase(Locale.ROOT).replace("minecraft:", "");
        // Priced-each items: book value = going singles only
        if (ItemStacks.isPricedEachNotStack(id)) {
            double unit = goingUnit(id);
            return MoneyFmt.isSaneUnit(unit) ? unit * count : 0;
        }
        double unit = goingUnit(id);
        double stack = goingStack(id);
        double shulk = goingShulk(id);
        // 1728 = 27 stacks of 64.
        int SHULKER_BOX = 1728;
        // Full shulker box(es) + compound box math in one truth frame.
        if (MoneyFmt.isSaneUnit(shulk) && count >= SHULKER_BOX) {
            int boxes = count / SHULKER_BOX;
            int remBox = count % SHULKER_BOX;
            double tot = boxes * shulk;
            if (remBox > 0) {
                if (MoneyFmt.isSaneUnit(stack) && stack > 0) {
                    int stacks = remBox / 64;
                    int rem = remBox % 64;
                    tot += stacks * stack;
                    tot += MoneyFmt.isSaneUnit(unit) && unit > 0
                            ? unit * rem : (stack / 64.0) * rem;
                } else if (MoneyFmt.isSaneUnit(unit)) {
                    tot += unit * remBox;
                }
            }
            return tot;
        }
        // Without a usable stack price, value every item at the unit price.
        if (!(MoneyFmt.isSaneUnit(stack) && stack > 0)) {
            return MoneyFmt.isSaneUnit(unit) ? unit * count : 0;
        }
        int stacks = count / 64;
        int rem = count % 64;
        double unitPart = MoneyFmt.isSaneUnit(unit) && unit > 0
                ? unit * rem : (stack / 64.0) * rem;
        return (stacks * stack) + unitPart;
    }

    /** One simulated market flip: positive PnL means immediate local-book profit. */
    public record FlipRoi(String label, double cost, double sell, double pnl, double pnlPct) {}

    /**
     * Immediate stack/singles and shulk/stack conversion profit using the same local
     * book truth as the item controls. Only flips between 1% and 250% are listed.
     */
    public List<FlipRoi> flipRois(String itemId) {
        List<FlipRoi> out = new ArrayList<>();
        double unit = goingUnit(itemId);
        double stack = goingStack(itemId);
        double shulk = goingShulk(itemId);
        // When the stack is within 8% of 64× unit, it is usually goingStack's own 64× fallback.
        // Comparing it with the unit would compare a price with itself.
        boolean unitIsDerived = MoneyFmt.isSaneUnit(unit) && MoneyFmt.isSaneUnit(stack)
                && Math.abs(unit * 64 - stack) / stack < 0.08;
        if (!unitIsDerived && MoneyFmt.isSaneUnit(unit) && MoneyFmt.isSaneUnit(stack) && stack > 0) {
            // Buy stack, sell singles.
            double sellSingles = unit * 64;
            double pnl = sellSingles - stack;
            double pct = stack > 0 ? pnl / stack * 100.0 : 0;
            if (Math.abs(pct) >= 1.0 && Math.abs(pct) <= 250) {
                out.add(new FlipRoi("buy stack → sell /ea", stack, sellSingles, pnl, pct));
            }
            // Buy singles, sell stack.
            double costSingles = unit * 64;
            double pnl2 = stack - costSingles;
            double pct2 = costSingles > 0 ? pnl2 / costSingles * 100.0 : 0;
            if (Math.abs(pct2) >= 1.0 && Math.abs(pct2) <= 250) {
                out.add(new FlipRoi("buy /ea → sell stack", costSingles, stack, pnl2, pct2));
            }
        }
        // Shulk flips only when the box is at least 5× a stack.
        if (MoneyFmt.isSaneUnit(stack) && MoneyFmt.isSaneUnit(shulk)
                && shulk > 0 && shulk >= stack * 5) {
            // When goingShulk fell back to 27× stack, PnL is 0 and the 1% floor hides both shulk
            // rows.
            double sellStacks = stack * 27;
            double pnl = sellStacks - shulk;
            double pct = shulk > 0 ? pnl / shulk * 100.0 : 0;
            if (Math.abs(pct) >= 1.0 && Math.abs(pct) <= 250) {
                out.add(new FlipRoi("buy shulk → sell stacks", shulk, sellStacks, pnl, pct));
            }
            double costStacks = stack * 27;
            double pnl2 = shulk - costStacks;
            double pct2 = costStacks > 0 ? pnl2 / costStacks * 100.0 : 0;
            if (Math.abs(pct2) >= 1.0 && Math.abs(pct2) <= 250) {
                out.add(new FlipRoi("buy stacks → sell shulk", costStacks, shulk, pnl2, pct2));
            }
        }
        return out;
    }

    /** Live singles lattice — one price per item. */
    public double goingUnit(String itemId) {
        // A read before init succeeded triggers init, which reloads the book from disk.
        if (file == null) init();
        String id = itemId == null ? "" : itemId.toLowerCase(Locale.ROOT).replace("minecraft:", "");
        PriceRow r = prices.get(id);
        if (r == null) return 0;
        sanitizeRow(r);
        boolean eachItem = ItemStacks.isPricedEachNotStack(id);
        // Priced-each items are one-price items — lastUnit IS the truth once it is
        // at or above the $50k floor.
        if (MoneyFmt.isSaneUnit(r.lastUnit) && !MoneyFmt.isMicroJunk(r.lastUnit)
                && (!eachItem || r.lastUnit >= 50_000)) {
            return r.lastUnit;
        }
        if (eachItem) {
            // Pool every $50k+ observation for this item.
            List<Double> eachPool = new ArrayList<>();
            if (r.recentUnits != null) {
                for (Double u : r.recentUnits) {
                    if (u != null && MoneyFmt.isSaneUnit(u) && u >= 50_000) eachPool.add(u);
                }
            }
            if (r.recentStackTotals != null) {
                for (Double s : r.recentStackTotals) {
                    if (s != null && MoneyFmt.isSaneUnit(s) && s >= 50_000) eachPool.add(s);
                }
            }
            if (MoneyFmt.isSaneUnit(r.lastStackTotal) && r.lastStackTotal >= 50_000) {
                eachPool.add(r.lastStackTotal);
            }
            if (MoneyFmt.isSaneUnit(r.lowestStackTotal) && r.lowestStackTotal >= 50_000) {
                eachPool.add(r.lowestStackTotal);
            }
            if (MoneyFmt.isSaneUnit(r.lastUnit) && r.lastUnit >= 50_000) eachPool.add(r.lastUnit);
            if (MoneyFmt.isSaneUnit(r.lowestUnit) && r.lowestUnit >= 50_000) eachPool.add(r.lowestUnit);

            // Consensus line — lowest bucket with broad support, not highest single row.
            double typ = typicalMarketAvg(eachPool);
            if (MoneyFmt.isSaneUnit(typ) && typ >= 50_000) return typ;

            double max = 0;
            for (Double u : eachPool) {
                if (u != null && u > max) max = u;
            }
            return max >= 50_000 ? max : 0;
        }
        // For ordinary items this point is reached only after lastUnit failed the check above.
        double fromUnits = unitSamplesGoing(itemId);
        if (MoneyFmt.isSaneUnit(fromUnits)) return fromUnits;
        if (MoneyFmt.isSaneUnit(r.lastUnit) && !MoneyFmt.isMicroJunk(r.lastUnit)) return r.lastUnit;
        if (MoneyFmt.isSaneUnit(r.lowestUnit) && !MoneyFmt.isMicroJunk(r.lowestUnit)) return r.lowestUnit;
        // pinned stack ÷ 64 only as last resort
        double stackTyp = typicalMarketAvg(r.recentStackTotals);
        if (!MoneyFmt.isSaneUnit(stackTyp) && MoneyFmt.isSaneUnit(r.lowestStackTotal)) {
            stackTyp = r.lowestStackTotal;
        }
        if (MoneyFmt.isSaneUnit(stackTyp) && stackTyp > 0) {
            double implied = stackTyp / 64.0;
            if (MoneyFmt.isSaneUnit(implied) && !MoneyFmt.isMicroJunk(implied)) return implied;
        }
        return 0;
    }

    /**
     * True when {@code newUnit} looks like the real price over a lattice bent by
     * ÷64 poison (ratio 32–96×), or a 3–16× jump to at least $500.
     */
    private static boolean isDiv64PoisonRepair(double oldUnit, double newUnit) {
        if (oldUnit <= 0 || newUnit <= 0) return false;
        double ratio = newUnit / oldUnit;
        if (ratio >= 32 && ratio <= 96) return true;
        // Smaller jump over a bent lattice: one-way erase + resample.
        if (ratio >= 3.0 && ratio <= 16.0 && newUnit >= 500.0) return true;
        return false;
    }

    /** Drop unit + stack lattice bits that disagree with the capture and seat trust on it. */
    private void wipeDiv64Poison(PriceRow row, double goodUnit) {
        if (row == null || goodUnit <= 0) return;
        if (row.recentUnits == null) row.recentUnits = new ArrayList<>();
        // keep only lattice-shaped neighbors within 4× of the capture
        List<Double> kept = new ArrayList<>();
        for (Double u : row.recentUnits) {
            if (u == null || !MoneyFmt.isSaneUnit(u)) continue;
            if (u >= goodUnit / 4.0 && u <= goodUnit * 4.0) kept.add(u);
        }
        row.recentUnits.clear();
        row.recentUnits.addAll(kept);
        row.lastUnit = goodUnit;
        // rebuild low honestly from lattice + the trusted capture
        row.lowestUnit = goodUnit;
        for (Double u : kept) {
            if (u < row.lowestUnit) row.lowestUnit = u;
        }
        // stack totals were priced off the bent ÷64; keep only plausible ones
        if (row.recentStackTotals != null) {
            row.recentStackTotals.removeIf(s ->
                    s == null || s < goodUnit * 8.0 || s > goodUnit * 4.0 * 64.0);
        }
        if (MoneyFmt.isSaneUnit(row.lastStackTotal) && row.lastStackTotal < goodUnit * 8.0) {
            row.lastStackTotal = 0;
        }
        if (MoneyFmt.isSaneUnit(row.lowestStackTotal) && row.lowestStackTotal < goodUnit * 8.0) {
            row.lowestStackTotal = 0;
        }
        DalreTorMod.LOGGER.info("DalreTor wiped ÷64 poison on {} → keep around {}",
                row.itemId, MoneyFmt.format(goodUnit));
    }

    /** Current singles-lane line; falls back to a sane lastUnit. */
    public double displayUnit(PriceRow r) {
        if (r == null) return 0;
        double g = goingUnit(r.itemId);
        if (MoneyFmt.isSaneUnit(g)) return g;
        sanitizeRow(r);
        if (MoneyFmt.isSaneUnit(r.lastUnit) && !MoneyFmt.isMicroJunk(r.lastUnit)) return r.lastUnit;
        return 0;
    }

    /** Dump full book to JSON inside config/dalretor/exports — returns written path. */
    public synchronized Path exportBook() throws Exception {
        if (exportDir == null) throw new IllegalStateException("export dir not ready");
        String name = "book-" + System.currentTimeMillis() + ".json";
        Path out = exportDir.resolve(name);
        try (Writer w = Files.newBufferedWriter(out)) {
            GSON_PRETTY.toJson(prices, MAP_TYPE, w);
        }
        DalreTorMod.LOGGER.info("Exported market book → {}", out);
        return out;
    }

    /** Merge a market-book JSON from disk (dump from another client). */
    public synchronized int importBook(Path path) throws Exception {
        if (path == null || !Files.exists(path)) throw new IllegalArgumentException("missing file");
        int added = 0;
        try (Reader r = Files.newBufferedReader(path)) {
            Map<String, PriceRow> m = GSON.fromJson(r, MAP_TYPE);
            if (m == null) return 0;
            for (var e : m.entrySet()) {
                if (e.getKey() == null || e.getValue() == null) continue;
                String id = e.getKey().toLowerCase(Locale.ROOT).replace("minecraft:", "");
                PriceRow inc = e.getValue();
                if (inc.lowestUnit <= 0 && (inc.recentUnits == null || inc.recentUnits.isEmpty())) continue;
                PriceRow cur = prices.get(id);
                if (cur == null) {
                    if (prices.size() >= MAX_ITEMS) continue;
                    PriceRow copy = new PriceRow();
                    copy.itemId = id;
                    copy.name = inc.name;
                    copy.lowestUnit = inc.lowestUnit;
                    copy.highUnit = inc.highUnit > 0 ? inc.highUnit : inc.lowestUnit;
                    copy.sumUnit = inc.sumUnit;
                    copy.samples = Math.max(1, inc.samples);
                    copy.volume = Math.max(1, inc.volume);
                    copy.lastSeen = inc.lastSeen > 0 ? inc.lastSeen : System.currentTimeMillis();
                    copy.recentUnits = inc.recentUnits != null ? new ArrayList<>(inc.recentUnits)
                            : new ArrayList<>(List.of(inc.lowestUnit));
                    prices.put(id, copy);
                    added++;
                } else {
                    if (inc.name != null && !inc.name.isBlank()) cur.name = inc.name;
                    if (inc.lowestUnit > 0 && (cur.lowestUnit <= 0 || inc.lowestUnit < cur.lowestUnit))
                        cur.lowestUnit = inc.lowestUnit;
                    if (inc.highUnit > cur.highUnit) cur.highUnit = inc.highUnit;
                    cur.volume = Math.max(cur.volume, inc.volume);
                    cur.samples += Math.max(0, inc.samples);
                    cur.sumUnit += Math.max(0, inc.sumUnit);
                    if (inc.lastSeen > cur.lastSeen) cur.lastSeen = inc.lastSeen;
                    if (inc.recentUnits != null) {
                        if (cur.recentUnits == null) cur.recentUnits = new ArrayList<>();
                        cur.recentUnits.addAll(inc.recentUnits);
                        while (cur.recentUnits.size() > MAX_RECENT_UNITS) cur.recentUnits.remove(0);
                    }
                }
            }
        }
        saveIfNeeded(true);
        DalreTorMod.LOGGER.info("Imported market book · +{} new · total {}", added, prices.size());
        return added;
    }

    /** Import newest export folder file if any — returns status line. */
    public synchronized String importLatestExport() {
        try {
            if (exportDir == null || !Files.isDirectory(exportDir)) return "no exports folder";
            Path latest = null;
            long best = -1;
            try (Stream<Path> stream = Files.list(exportDir)) {
                for (Path p : stream.toList()) {
                    String n = p.getFileName().toString();
                    if (!n.startsWith("book-") || !n.endsWith(".json")) continue;
                    long t = Files.getLastModifiedTime(p).toMillis();
                    if (t > best) {
                        best = t;
                        latest = p;
                    }
                }
            }
            if (latest == null) return "no export files";
            int n = importBook(latest);
            return "merged " + n + " new · " + latest.getFileName();
        } catch (Exception e) {
            return "import failed: " + e.getMessage();
        }
    }

    public Path exportDir() { return exportDir; }

    /** Going unit price for item id, or null when unknown. */
    public Double unit(String itemId) {
        if (itemId == null) return null;
        double g = goingUnit(itemId);
        if (!MoneyFmt.isSaneUnit(g)) return null;
        return g;
    }

    /**
     * A negative count gives 0.
     */
    public Double total(String itemId, int count) {
        Double u = unit(itemId);
        if (u == null) return null;
        return u * Math.max(0, count);
    }

    public int size() { return prices.size(); }

    /** Top observed items by volume — cached ~1s. */
    public List<PriceRow> hot(int n) {
        long now = System.currentTimeMillis();
        if (n == hotCacheN && hotCache != null && (now - hotCacheAt) < 1000L) {
            return hotCache;
        }
        List<PriceRow> list = new ArrayList<>(prices.values());
        list.sort((a, b) -> Integer.compare(b.volume, a.volume));
        List<PriceRow> top = list.size() > n ? new ArrayList<>(list.subList(0, n)) : list;
        hotCache = top;
        hotCacheN = n;
        hotCacheAt = now;
        return top;
    }

    public List<PriceRow> recent(int n) {
        List<PriceRow> list = new ArrayList<>(prices.values());
        list.sort((a, b) -> Long.compare(b.lastSeen, a.lastSeen));
        // Returns a view of a fresh copy, sorted newest first.
        if (list.size() > n) return list.subList(0, n);
        return list;
    }

    /**
     * Member ids are looked up as given, so they must already be lowercase without the minecraft:
     * prefix. Ranking uses the raw lowestUnit field, not a sanitized price.
     */
    public List<PriceRow> colorTop(String family, int n) {
        List<String> members = ColorFamilies.members(family);
        List<PriceRow> out = new ArrayList<>();
        for (String id : members) {
            PriceRow r = prices.get(id);
            if (r != null && r.lowestUnit > 0) out.add(r);
        }
        out.sort((a, b) -> Double.compare(b.lowestUnit, a.lowestUnit));
        if (out.size() > n) return out.subList(0, n);
        return out;
    }

    /** Rows with a known unit price and at least two samples, ranked by price × volume. */
    public List<PriceRow> spreadSignals(int n) {
        List<PriceRow> list = new ArrayList<>(prices.values());
        list.removeIf(r -> r.samples < 2 || r.lowestUnit <= 0);
        list.sort((a, b) -> Double.compare(
                b.lowestUnit * b.volume, a.lowestUnit * a.volume));
        if (list.size() > n) return list.subList(0, n);
        return list;
    }

    /**
     * A live read-only view; the rows inside remain mutable.
     */
    public Map<String, PriceRow> all() { return Collections.unmodifiableMap(prices); }

    /** Copy of all rows for bulk ranking (traders, dashboards). */
    public List<PriceRow> snapshot() {
        return new ArrayList<>(prices.values());
    }

    /**
     * itemId wins over the map key. If the canonical key already holds a row, this row is dropped,
     * not merged.
     */
    private void normalizeKeys() {
        // Item ids must be stable lowercase without the minecraft: prefix.
        List<String> keys = new ArrayList<>(prices.keySet());
        for (String key : keys) {
            if (key == null) continue;
            String id = key.toLowerCase(Locale.ROOT).replace("minecraft:", "").trim();
            PriceRow row = prices.get(key);
            if (row == null) continue;
            if (row.itemId == null || row.itemId.isBlank()) row.itemId = id;
            else row.itemId = row.itemId.toLowerCase(Locale.ROOT).replace("minecraft:", "").trim();
            String canonical = row.itemId.isBlank() ? id : row.itemId;
            if (!canonical.equals(key)) {
                prices.remove(key);
                if (!prices.containsKey(canonical)) {
                    row.itemId = canonical;
                    prices.put(canonical, row);
                }
            }
        }
    }

    /**
     * A parse error leaves the current bids in place. A successful parse replaces them all. Rows
     * left with no sane bids are not kept.
     */
    private void loadOrderBids() {
        if (orderBidFile == null || !Files.exists(orderBidFile)) return;
        try (Reader r = Files.newBufferedReader(orderBidFile)) {
            Map<String, OrderBidRow> m = GSON.fromJson(r, BID_TYPE);
            orderBids.clear();
            if (m == null) return;
            for (var e : m.entrySet()) {
                if (e.getKey() == null || e.getValue() == null) continue;
                String id = e.getKey().toLowerCase(Locale.ROOT).replace("minecraft:", "").trim();
                OrderBidRow row = e.getValue();
                if (row.itemId == null || row.itemId.isBlank()) row.itemId = id;
                if (row.recentBids == null) row.recentBids = new ArrayList<>();
                row.recentBids.removeIf(b -> b == null || !MoneyFmt.isSaneUnit(b));
                if (ItemStacks.isPricedEachNotStack(id)) row.recentBids.removeIf(b -> b < 50_000);
                if (row.recentBids.isEmpty()) continue;
                orderBids.put(id, row);
            }
            DalreTorMod.LOGGER.info("Order bids loaded x {}", orderBids.size());
        } catch (Exception e) {
            DalreTorMod.LOGGER.warn("Order bid load failed: {}", e.toString());
        }
    }

    /**
     * dirty is cleared before writing, so a failed write is not retried until another bid changes.
     */
    public void flushOrderBids(boolean force) {
        if (!orderBidsDirty || orderBidFile == null) return;
        long now = System.currentTimeMillis();
        if (!force && (now - lastOrderBidSaveMs) < 2_000L) return;
        lastOrderBidSaveMs = now;
        orderBidsDirty = false;
        saveOrderBids();
    }

    private void saveOrderBids() {
        if (orderBidFile == null) return;
        try {
            String json = GSON.toJson(orderBids, BID_TYPE);
            Path tmp = orderBidFile.resolveSibling("order-bids.json.tmp");
            Files.writeString(tmp, json);
            try {
                Files.move(tmp, orderBidFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception moveEx) {
                Files.move(tmp, orderBidFile, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            DalreTorMod.LOGGER.debug("Order bid save failed: {}", e.toString());
        }
    }
}
