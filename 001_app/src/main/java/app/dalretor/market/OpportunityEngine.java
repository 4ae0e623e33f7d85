/*
 * Computes the profit of buying a recipe's inputs in one market and selling its output in another,
 * using prices supplied through the Prices interface. calculate validates the recipe and arguments
 * and picks the cheapest valid quote for each input slot. It then merges repeated items, checks
 * stock depth where it is known, and derives cost, fee-adjusted sale and return figures into an
 * Estimate. Any invalid input, missing quote or insufficient depth makes it return null instead of
 * throwing.
 */
package app.dalretor.market;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Pure profit engine for separate Orders/AH economics. */
public final class OpportunityEngine {
    private OpportunityEngine() {}

    public enum Market { ORDERS, AUCTION }

    /** One input slot; any listed option satisfies the count. */
    public record Requirement(List<String> options, int count) {
        /**
         * List.copyOf makes the option list immutable and rejects null elements at construction.
         */
        public Requirement { options = List.copyOf(options); }
    }

    public record Recipe(String id, List<Requirement> inputs, String output, int outputCount) {
        public Recipe { inputs = List.copyOf(inputs); }
    }

    /** Per-item quote; {@code available == null} means depth not known from this source. */
    public record Quote(double unit, long seen, Long available, String source) {
        public Quote(double unit, long seen, Long available) {
            // Quotes built this way are labeled Locally observed, which MarketScreen leaves
            // unannotated.
            this(unit, seen, available, "Locally observed");
        }
    }

    public interface Prices { Quote quote(Market market, String normalizedItem); }

    public record Material(String item, int count, double cost, long seen, String source) {}

    public record Estimate(String recipe, List<Material> inputs, String output, int outputCount,
                           Market buy, Market sell, double cost, double gross, double fees,
                           double net, double profit, double multiple, double percent,
                           long buySeen, long sellSeen, boolean stale, boolean depthKnown,
                           String saleSource) {
        public Estimate { inputs = List.copyOf(inputs); }
    }

    public static Estimate calculate(Recipe recipe, Prices prices, Market buyFrom,
            Market sellTo, int batches, double feePercent, long now) {
        // These bounds keep integer counts in range: at most 4096 per slot times 4096 batches is
        // about 16.8 million, and nine merged slots stay below the int limit. A fee below 100
        // percent keeps the net sale positive.
        if (recipe == null || prices == null || buyFrom == null || sellTo == null
                || batches < 1 || batches > 4096 || recipe.inputs().isEmpty()
                || recipe.inputs().size() > 9
                || recipe.output() == null || recipe.output().isBlank()
                || recipe.outputCount() < 1 || recipe.outputCount() > 4096
                || !Double.isFinite(feePercent) || feePercent < 0 || feePercent >= 100) return null;
        // The TreeMap merges an item chosen for several slots into one material line and orders
        // the materials by item id.
        TreeMap<String, Integer> counts = new TreeMap<>();
        HashMap<String, Quote> selected = new HashMap<>();
        // Pick the cheapest valid option per slot; ties go to the lexicographically smallest item.
        for (Requirement requirement : recipe.inputs()) {
            if (requirement.count() < 1 || requirement.count() > 4096
                    || requirement.options().isEmpty()
                    || requirement.options().size() > 4096) return null;
            String best = null;
            Quote bestQuote = null;
            for (String option : requirement.options()) {
                if (option == null || option.isBlank()) continue;
                Quote quote = prices.quote(buyFrom, option);
                // best is assigned together with bestQuote, so compareTo only runs once best holds
                // a non-null option.
                if (valid(quote, now)
                        && (bestQuote == null || quote.unit() < bestQuote.unit()
                        || (quote.unit() == bestQuote.unit() && option.compareTo(best) < 0))) {
                    best = option;
                    bestQuote = quote;
                }
            }
            if (bestQuote == null) return null;
            // Example: a slot needing 3 with 8 batches adds 24 to that item's total.
            counts.merge(best, requirement.count() * batches, Integer::sum);
            selected.put(best, bestQuote);
        }
        Quote sale = prices.quote(sellTo, recipe.output());
        if (!valid(sale, now)) return null;
        int output = recipe.outputCount() * batches;
        // When the sale side reports stock, it must cover the whole batched output, or no estimate
        // is made.
        if (sale.available() != null && sale.available() < output) return null;
        double cost = 0;
        long oldest = Long.MAX_VALUE;
        boolean depth = sale.available() != null;
        ArrayList<Material> materials = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            Quote quote = selected.get(entry.getKey());
            if (quote.available() != null && quote.available() < entry.getValue()) return null;
            // depthKnown ends up true only if the sale quote and every chosen input quote report
            // availability.
            depth &= quote.available() != null;
            double spent = quote.unit() * entry.getValue();
            cost += spent;
            oldest = Math.min(oldest, quote.seen());
            materials.add(new Material(entry.getKey(), entry.getValue(), spent, quote.seen(), quote.source()));
        }
        // Worked example: 24 inputs at 10 cost 240. 8 outputs at 50 gross 400, a 5 percent fee
        // takes 20, and the net is 380. That gives a profit of 140, a multiple of about 1.58 and a
        // percent of about 58.3.
        double gross = sale.unit() * output;
        double fees = gross * feePercent / 100.0;
        double net = gross - fees;
        double multiple = net / cost;
        if (!Double.isFinite(cost) || cost <= 0 || !Double.isFinite(gross) || !Double.isFinite(multiple)) return null;
        // The estimate is flagged stale when the older of the oldest input quote and the sale
        // quote was seen more than 30 minutes before now.
        return new Estimate(recipe.id(), materials, recipe.output(), output, buyFrom, sellTo,
                cost, gross, fees, net, net - cost, multiple, (multiple - 1) * 100,
                oldest, sale.seen(), now - Math.min(oldest, sale.seen()) > 30 * 60_000L, depth, sale.source());
    }

    private static boolean valid(Quote q, long now) {
        // A quote must have a finite positive unit no larger than 1e15, a positive timestamp no
        // more than 30 seconds ahead of now, and an availability that is either unknown or
        // non-negative.
        return q != null && Double.isFinite(q.unit()) && q.unit() > 0 && q.unit() <= 1e15
                && q.seen() > 0 && q.seen() <= now + 30_000L
                && (q.available() == null || q.available() >= 0);
    }
}
