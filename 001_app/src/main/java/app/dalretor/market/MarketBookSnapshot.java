/*
 * Turns locally stored market prices into a flat JSON array of observations and gives that array a
 * stable text key. capture emits one row per auction item, with a short recent-price trail, then
 * one row per order-book item with its going bid. Rows are skipped when they have no observation
 * time or a price MoneyFmt rejects. fingerprint expects rows shaped as capture builds them, so two
 * captures compare equal when they hold the same market, item, price and minute, in any order.
 */
package app.dalretor.market;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/** Point-in-time market facts. */
public final class MarketBookSnapshot {
    private MarketBookSnapshot() {}

    public static JsonArray capture(Collection<MarketLocalDb.PriceRow> auctions,
                                    MarketLocalDb local) {
        JsonArray rows = new JsonArray();
        for (MarketLocalDb.PriceRow auction : auctions) {
            // Null rows, rows without an item id and rows never observed (lastSeen zero or below)
            // are dropped before any price check.
            if (auction == null || auction.itemId == null || auction.lastSeen <= 0L) continue;
            // The last trade price wins and the lowest listing is the fallback; for example
            // lastUnit 0 and lowestUnit 12.5 give unitPrice 12.5.
            double unit = auction.lastUnit > 0 ? auction.lastUnit : auction.lowestUnit;
            if (!MoneyFmt.isLegitUnit(auction.itemId, unit)) continue;
            JsonObject row = new JsonObject();
            row.addProperty("market", "auction");
            row.addProperty("itemId", auction.itemId);
            row.addProperty("displayName", auction.name);
            row.addProperty("unitPrice", unit);
            row.addProperty("lastUnit", auction.lastUnit);
            row.addProperty("lowestUnit", auction.lowestUnit);
            row.addProperty("observedAt", auction.lastSeen);
            // samples is reported as at least 1 and amount as at least 0, even if the stored
            // counters are lower.
            row.addProperty("samples", Math.max(1, auction.samples));
            row.addProperty("amount", Math.max(0, auction.volume));
            JsonArray spark = new JsonArray();
            if (auction.recentUnits != null) {
                Double[] values = auction.recentUnits.toArray(new Double[0]);
                // Keeps at most the 24 newest entries; with 30 values the loop reads indices 6 to
                // 29, and nulls or rejected prices are dropped, so spark can be shorter than 24.
                int from = Math.max(0, values.length - 24);
                for (int i = from; i < values.length; i++) {
                    if (values[i] != null && MoneyFmt.isLegitUnit(auction.itemId, values[i])) {
                        spark.add(values[i]);
                    }
                }
            }
            row.add("spark", spark);
            rows.add(row);
        }
        // Order rows carry only market, item, price and time, with no display name, counters or
        // spark.
        for (String item : local.orderItemIds()) {
            double price = local.orderGoingBid(item);
            long seen = local.orderPriceSeenAt(item);
            if (!MoneyFmt.isLegitUnit(item, price) || seen <= 0L) continue;
            JsonObject row = new JsonObject();
            row.addProperty("market", "orders");
            row.addProperty("itemId", item);
            row.addProperty("unitPrice", price);
            row.addProperty("observedAt", seen);
            rows.add(row);
        }
        return rows;
    }

    public static String fingerprint(JsonArray rows) {
        ArrayList<String> keys = new ArrayList<>();
        for (var el : rows) {
            JsonObject row = el.getAsJsonObject();
            // Observation time is bucketed to the minute.
            keys.add(row.get("market").getAsString() + ":" + row.get("itemId").getAsString()
                    + ":" + row.get("unitPrice").getAsString()
                    + ":" + (row.get("observedAt").getAsLong() / 60_000L));
        }
        // Sorting makes the key independent of the order in which rows were added.
        Collections.sort(keys);
        return String.join("|", keys);
    }
}
