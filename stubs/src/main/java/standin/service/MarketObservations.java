// Stand-in for the DalreTor account service's community market (not the real service): keeps contributed
// observations in memory and answers quote queries from other players' observations.
//
// market-contribute: {"observations": [{"id", "server", "market": "auction"|"orders", "side": "ask"|"bid",
//   "item": "minecraft:<id>", "variant": "base"|"components-v1:<hex>", "unit": "each", "price", "observedAt"
//   (epoch ms, last 24 h), "available"?}]} (at most 64) -> exactly {"acceptedIds": [ids stored or already stored]};
//   invalid rows are left out of acceptedIds.
// market-query: {"server", "keys": [{"market", "side", "item", "variant", "unit"}]} (1..32 keys) ->
//   {"quotes": [{"market", "side", "item", "variant", "unit", "price", "observedAt", "reports"}]}: per key with
//   reports from OTHER profiles in the last 24 h, price = median of each other profile's newest price,
//   observedAt = the newest of those, reports = how many other profiles. (Read by CommunityQuoteCache.accept.)
package standin.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class MarketObservations {
    private static final long WINDOW_MS = 86_400_000L;
    private static final int LIMIT = 20_000;

    private record Observation(UUID profile, String id, String server, String key, double price, long observedAt) {}

    private final ArrayDeque<Observation> stored = new ArrayDeque<>();
    private final Set<String> ids = new HashSet<>();

    private static String text(JsonObject row, String field, String pattern) {
        JsonElement value = row.get(field);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()
                || !value.getAsString().matches(pattern)) throw new Failure(400, "invalid_market_request");
        return value.getAsString();
    }

    private static String key(JsonObject row) {
        String market = text(row, "market", "auction|orders");
        String side = text(row, "side", market.equals("auction") ? "ask" : "bid");
        return market + " " + side + " " + text(row, "item", "minecraft:[a-z0-9_./-]{1,200}") + " "
                + text(row, "variant", "base|components-v1:[0-9a-f]{64}") + " " + text(row, "unit", "each");
    }

    private static JsonArray array(JsonObject body, String field, int max) {
        if (body == null || !body.has(field) || !body.get(field).isJsonArray()
                || body.getAsJsonArray(field).isEmpty() || body.getAsJsonArray(field).size() > max)
            throw new Failure(400, "invalid_market_request");
        return body.getAsJsonArray(field);
    }

    public synchronized JsonObject contribute(UUID profile, JsonObject body) {
        long now = System.currentTimeMillis();
        JsonArray accepted = new JsonArray();
        for (JsonElement element : array(body, "observations", 64)) {
            try {
                JsonObject row = element.getAsJsonObject();
                String id = text(row, "id", "[0-9a-f-]{36}");
                String scope = profile + " " + id;
                if (!ids.contains(scope)) {
                    String server = text(row, "server", "[a-z0-9][a-z0-9.:-]{0,199}");
                    String key = key(row);
                    double price = row.get("price").getAsDouble();
                    long observedAt = row.get("observedAt").getAsLong();
                    if (!Double.isFinite(price) || price <= 0 || price > 1e18
                            || observedAt <= now - WINDOW_MS || observedAt > now + 30_000L) continue;
                    stored.addLast(new Observation(profile, id, server, key, price, observedAt));
                    ids.add(scope);
                    while (stored.size() > LIMIT) {
                        Observation dropped = stored.removeFirst();
                        ids.remove(dropped.profile() + " " + dropped.id());
                    }
                }
                accepted.add(id);
            } catch (RuntimeException invalid) {
                // An invalid row is not acknowledged.
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("acceptedIds", accepted);
        return reply;
    }

    public synchronized JsonObject query(UUID profile, JsonObject body) {
        long now = System.currentTimeMillis();
        JsonArray keys = array(body, "keys", 32);
        String server = text(body, "server", "[a-z0-9][a-z0-9.:-]{0,199}");
        JsonArray quotes = new JsonArray();
        for (JsonElement element : keys) {
            if (!element.isJsonObject()) throw new Failure(400, "invalid_market_request");
            JsonObject asked = element.getAsJsonObject();
            String key = key(asked);
            HashMap<UUID, Observation> newest = new HashMap<>();
            for (Observation observation : stored) {
                if (observation.profile().equals(profile) || !observation.server().equals(server)
                        || !observation.key().equals(key) || observation.observedAt() <= now - WINDOW_MS) continue;
                newest.merge(observation.profile(), observation,
                        (a, b) -> b.observedAt() >= a.observedAt() ? b : a);
            }
            if (newest.isEmpty()) continue;
            List<Double> prices = new ArrayList<>();
            long observedAt = 0;
            for (Observation observation : newest.values()) {
                prices.add(observation.price());
                observedAt = Math.max(observedAt, observation.observedAt());
            }
            prices.sort(null);
            JsonObject quote = new JsonObject();
            for (String field : List.of("market", "side", "item", "variant", "unit")) quote.add(field, asked.get(field));
            quote.addProperty("price", prices.get((prices.size() - 1) / 2));
            quote.addProperty("observedAt", observedAt);
            quote.addProperty("reports", newest.size());
            quotes.add(quote);
        }
        JsonObject reply = new JsonObject();
        reply.add("quotes", quotes);
        return reply;
    }
}
