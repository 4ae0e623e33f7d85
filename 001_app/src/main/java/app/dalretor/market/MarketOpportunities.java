/*
 * Works out buy-then-sell margins for items and crafting recipes from the prices held in
 * MarketLocalDb. find and calculate handle single-input recipes, costing the input at its order
 * bid and selling the output at the auction going price. findRoutes hands multi-input routes to
 * OpportunityEngine and tries up to four buy and sell market pairs. Both catalogs are read from
 * bundled JSON once, when the class initialises, and any load failure leaves an empty list.
 * Results come back sorted by percent return, highest first, and the remaining methods format
 * markets, routes, ages and item names for display.
 */
package app.dalretor.market;

import app.dalretor.DalreTorMod;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Crafting and resale opportunity math. */
public final class MarketOpportunities {
    public record Recipe(String input, int inputCount, String output, int outputCount) {}

    public record Quote(double unit, long seen) {}

    public record Opportunity(String input, int inputCount, String output, int outputCount,
                              double cost, double revenue, double profit,
                              double multiple, double percent,
                              long orderSeen, long auctionSeen, boolean stale) {}

    /**
     * Both lists are filled during static initialisation, so a missing or bad resource only shows
     * up as empty results and a logged warning.
     */
    private static final List<Recipe> RECIPES = loadRecipes();
    private static final List<OpportunityEngine.Recipe> ROUTES = loadRoutes();

    private MarketOpportunities() {}

    public static List<Recipe> recipes() { return RECIPES; }

    public static List<OpportunityEngine.Recipe> craftRoutes() { return ROUTES; }

    /**
     * With craft false, each order-book item becomes a one-to-one route from the item to itself. A
     * route of 0 or below runs every stage, and 1 to 4 pick one stage in the order routeLabel
     * names them.
     */
    public static List<OpportunityEngine.Estimate> findRoutes(MarketLocalDb db, boolean craft,
            int runs, double auctionFeePercent, boolean profitableOnly, boolean hideStale, int route) {
        long now = System.currentTimeMillis();
        HashMap<String, OpportunityEngine.Quote> quotes = new HashMap<>();
        // Quotes are cached per "market:item" key for this call only, so a price shared by several
        // routes or stages is read from the database once.
        OpportunityEngine.Prices prices = (market, item) -> quotes.computeIfAbsent(market + ":" + item, key -> {
            MarketLocalDb.SelectedPrice selected = db.selectedPrice(market == OpportunityEngine.Market.ORDERS
                    ? "orders" : "auction", item);
            return new OpportunityEngine.Quote(selected.unit(), selected.seen(), null, selected.source());
        });
        List<OpportunityEngine.Recipe> sources = craft ? ROUTES : db.orderItemIds().stream()
                .map(item -> new OpportunityEngine.Recipe(item,
                        List.of(new OpportunityEngine.Requirement(List.of(item), 1)), item, 1))
                .toList();
        ArrayList<OpportunityEngine.Estimate> results = new ArrayList<>();
        List<List<OpportunityEngine.Market>> stages = List.of(
                List.of(OpportunityEngine.Market.ORDERS, OpportunityEngine.Market.AUCTION),
                List.of(OpportunityEngine.Market.AUCTION, OpportunityEngine.Market.ORDERS),
                List.of(OpportunityEngine.Market.AUCTION, OpportunityEngine.Market.AUCTION),
                List.of(OpportunityEngine.Market.ORDERS, OpportunityEngine.Market.ORDERS));
        // Without craft only the first two stages run, so asking for route 3 or 4 in that mode
        // returns an empty list.
        int stageCount = craft ? stages.size() : 2;
        for (int i = 0; i < stageCount; i++) {
            if (route > 0 && route != i + 1) continue;
            List<OpportunityEngine.Market> stage = stages.get(i);
            for (OpportunityEngine.Recipe recipe : sources) {
                var estimate = OpportunityEngine.calculate(recipe, prices, stage.get(0), stage.get(1),
                        runs, stage.get(1) == OpportunityEngine.Market.AUCTION ? auctionFeePercent : 0, now);
                // Written as not greater than zero so that a NaN profit is filtered out as well
                // when profitableOnly is set.
                if (estimate == null || (profitableOnly && !(estimate.profit() > 0))
                        || (hideStale && estimate.stale())) {
                    continue;
                }
                results.add(estimate);
            }
        }
        // Ties on percent are broken by recipe, then buy market name, then sell market name, which
        // keeps the order repeatable between calls.
        results.sort(Comparator.comparingDouble(OpportunityEngine.Estimate::percent).reversed()
                .thenComparing(OpportunityEngine.Estimate::recipe)
                .thenComparing(estimate -> estimate.buy().name())
                .thenComparing(estimate -> estimate.sell().name()));
        return List.copyOf(results);
    }

    public static String market(OpportunityEngine.Market market) {
        return market == OpportunityEngine.Market.AUCTION ? "AH" : "Orders";
    }

    public static String routeLabel(int route) {
        return switch (route) {
            case 1 -> "Orders → AH";
            case 2 -> "AH → Orders";
            case 3 -> "AH → AH";
            case 4 -> "Orders → Orders";
            default -> "All routes";
        };
    }

    private static List<OpportunityEngine.Recipe> loadRoutes() {
        // The catalog is used only when its "minecraft" field equals "26.3". Otherwise, or when
        // the resource is missing, an empty list is returned, and any parse or shape error is
        // logged and also gives an empty list.
        try (InputStream in = MarketOpportunities.class.getResourceAsStream("/dalretor/craft-routes-v2.json")) {
            if (in == null) return List.of();
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            if (!"26.3".equals(root.get("minecraft").getAsString())) return List.of();
            ArrayList<OpportunityEngine.Recipe> routes = new ArrayList<>();
            for (var element : root.getAsJsonArray("routes")) {
                JsonObject row = element.getAsJsonObject();
                ArrayList<OpportunityEngine.Requirement> inputs = new ArrayList<>();
                for (var groupElement : row.getAsJsonArray("inputs")) {
                    JsonObject group = groupElement.getAsJsonObject();
                    ArrayList<String> options = new ArrayList<>();
                    for (var option : group.getAsJsonArray("options")) options.add(option.getAsString());
                    inputs.add(new OpportunityEngine.Requirement(options, group.get("count").getAsInt()));
                }
                routes.add(new OpportunityEngine.Recipe(row.get("id").getAsString(), inputs,
                        row.get("output").getAsString(), row.get("outputCount").getAsInt()));
            }
            return List.copyOf(routes);
        } catch (Exception failure) {
            DalreTorMod.LOGGER.warn("Craft route catalog could not load: {}", failure.toString());
            return List.of();
        }
    }

    /**
     * Returns null instead of throwing for bad input: batches or recipe counts outside 1 to 4096,
     * rejected unit prices, an unseen quote, or a fee outside [0, 100). Example: 9 inputs make 1
     * output, 2 batches, input 10, output 100, fee 5, giving 18 inputs, 2 outputs, spend 180,
     * payout 200 × 0.95 = 190, profit 10, multiple about 1.056 and percent about 5.6.
     */
    public static Opportunity calculate(Recipe recipe, Quote input, Quote output,
                                        int batches, double auctionFeePercent, long now) {
        if (recipe == null || input == null || output == null || batches < 1 || batches > 4_096
                || recipe.inputCount <= 0 || recipe.outputCount <= 0
                || recipe.inputCount > 4_096 || recipe.outputCount > 4_096
                || !MoneyFmt.isLegitUnit(recipe.input, input.unit)
                || !MoneyFmt.isLegitUnit(recipe.output, output.unit)
                || input.seen <= 0L || output.seen <= 0L
                || !Double.isFinite(auctionFeePercent) || auctionFeePercent < 0
                || auctionFeePercent >= 100) return null;
        // Since both factors are capped at 4096, the product is at most 16,777,216 and stays
        // within int range.
        int inputCount = Math.multiplyExact(recipe.inputCount, batches);
        int outputCount = Math.multiplyExact(recipe.outputCount, batches);
        double spend = input.unit * inputCount;
        double payout = output.unit * outputCount * (1.0 - auctionFeePercent / 100.0);
        double multiple = payout / spend;
        // A zero spend would make the multiple infinite or NaN, and such results are discarded
        // here instead of being ranked.
        if (!Double.isFinite(spend) || !Double.isFinite(payout) || !Double.isFinite(multiple)) return null;
        // The opportunity counts as stale when the older of the two quotes is more than 30 minutes
        // old at now.
        boolean stale = now - Math.min(input.seen, output.seen) > 30 * 60_000L;
        return new Opportunity(recipe.input, inputCount, recipe.output, outputCount, spend, payout,
                payout - spend, multiple, (multiple - 1.0) * 100.0,
                input.seen, output.seen, stale);
    }

    public static List<Opportunity> find(MarketLocalDb db, boolean craft, int batches,
                                         double feePercent, boolean profitableOnly,
                                         boolean hideStale) {
        List<Opportunity> results = new ArrayList<>();
        long now = System.currentTimeMillis();
        // Without craft, each snapshot row is tried as a one-to-one resale of the item itself.
        List<Recipe> recipes = craft ? RECIPES : db.snapshot().stream()
                .map(row -> new Recipe(row.itemId, 1, row.itemId, 1)).toList();
        Map<String, MarketLocalDb.PriceRow> auction = db.all();
        for (Recipe recipe : recipes) {
            // Recipes whose output has no auction row are skipped, because the sell timestamp
            // comes from that row.
            MarketLocalDb.PriceRow sell = auction.get(recipe.output);
            if (sell == null) continue;
            // The sell price comes from goingUnit while its time comes from the row's lastSeen, so
            // the two parts of the output quote are read separately.
            Opportunity result = calculate(recipe,
                    new Quote(db.orderGoingBid(recipe.input), db.orderPriceSeenAt(recipe.input)),
                    new Quote(db.goingUnit(recipe.output), sell.lastSeen),
                    batches, feePercent, now);
            if (result == null) continue;
            if (profitableOnly && result.profit <= 0) continue;
            if (hideStale && result.stale) continue;
            results.add(result);
        }
        // Sorted by percent, highest first, then alphabetically by output id.
        results.sort(Comparator.comparingDouble(Opportunity::percent).reversed()
                .thenComparing(Opportunity::output));
        return List.copyOf(results);
    }

    /**
     * Whole units are truncated, not rounded: 5,400,000 ms gives 5400 s, then 90 min, then "1h". A
     * seen time after now counts as "0s".
     */
    public static String age(long seen, long now) {
        if (seen <= 0) return "unknown";
        long seconds = Math.max(0, now - seen) / 1000;
        if (seconds < 60) return seconds + "s";
        long minutes = seconds / 60;
        if (minutes < 60) return minutes + "m";
        long hours = minutes / 60;
        return hours < 24 ? hours + "h" : hours / 24 + "d";
    }

    public static String name(String itemId) {
        // itemId must be non-null, since replace is called on it before the lookup.
        return AhItemSuggest.donutLabel(itemId, itemId.replace('_', ' '));
    }

    /**
     * The resource must hold a top-level JSON array of recipe objects; a missing file or any read
     * error gives an empty list.
     */
    private static List<Recipe> loadRecipes() {
        try (InputStream in = MarketOpportunities.class.getResourceAsStream("/dalretor/craft-flips.json")) {
            if (in == null) return List.of();
            List<Recipe> out = new ArrayList<>();
            for (var element : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray()) {
                JsonObject row = element.getAsJsonObject();
                out.add(new Recipe(row.get("input").getAsString(), row.get("inputCount").getAsInt(),
                        row.get("output").getAsString(), row.get("outputCount").getAsInt()));
            }
            return List.copyOf(out);
        } catch (Exception error) {
            DalreTorMod.LOGGER.warn("Craft flip recipes could not load: {}", error.toString());
            return List.of();
        }
    }
}
