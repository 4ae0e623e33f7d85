/*
 * A fixed lookup table of single-step crafting conversions, keyed by input item id. edge finds the
 * one conversion for an item, and outCount turns an input quantity into an output quantity.
 * Because each id is a single map key, an item has at most one suggestion.
 */
package app.dalretor.market;

import java.util.HashMap;
import java.util.Map;

/** Tiny crafting-only suggestions (no tree). */
public final class CraftSimple {
    /**
     * inCount of the input item yields outCount of toId; toLabel is a short display word for the
     * result.
     */
    public record Edge(String toId, String toLabel, int inCount, int outCount) {}

    private static final Map<String, Edge> FROM = new HashMap<>();

    static {
        String[] colors = {"white","orange","magenta","light_blue","yellow","lime","pink","gray","light_gray","cyan","purple","blue","brown","green","red","black"};
        for (String c : colors) {
            // For example, 2 wool make 3 carpet, and 6 stained glass make 16 panes.
            FROM.put(c + "_wool", new Edge(c + "_carpet", "Carpet", 2, 3));
            FROM.put(c + "_stained_glass", new Edge(c + "_stained_glass_pane", "Panes", 6, 16));
        }
        FROM.put("glass", new Edge("glass_pane", "Panes", 6, 16));
        FROM.put("oak_log", new Edge("oak_planks", "Planks", 1, 4));
        FROM.put("spruce_log", new Edge("spruce_planks", "Planks", 1, 4));
        FROM.put("birch_log", new Edge("birch_planks", "Planks", 1, 4));
        FROM.put("jungle_log", new Edge("jungle_planks", "Planks", 1, 4));
        FROM.put("acacia_log", new Edge("acacia_planks", "Planks", 1, 4));
        FROM.put("dark_oak_log", new Edge("dark_oak_planks", "Planks", 1, 4));
        FROM.put("mangrove_log", new Edge("mangrove_planks", "Planks", 1, 4));
        FROM.put("cherry_log", new Edge("cherry_planks", "Planks", 1, 4));
        // Metal and gem conversions are listed in both directions: a block splits into 9, and 9
        // combine into one block.
        FROM.put("iron_block", new Edge("iron_ingot", "Ingots", 1, 9));
        FROM.put("gold_block", new Edge("gold_ingot", "Ingots", 1, 9));
        FROM.put("diamond_block", new Edge("diamond", "Gems", 1, 9));
        FROM.put("iron_ingot", new Edge("iron_block", "Block", 9, 1));
        FROM.put("gold_ingot", new Edge("gold_block", "Block", 9, 1));
        FROM.put("diamond", new Edge("diamond_block", "Block", 9, 1));
    }

    private CraftSimple() {}

    /**
     * Returns null for any id without a conversion.
     */
    public static Edge edge(String itemId) {
        return FROM.get(itemId);
    }

    /** How many craft outputs from input count using edge. */
    public static int outCount(Edge e, int inputCount) {
        // Integer division drops partial batches: with 13 iron ingots and a 9-to-1 edge, 13/9 = 1
        // batch gives 1 block and the 4 leftover ingots are ignored. A null edge or a non-positive
        // inCount yields 0, which avoids division by zero.
        if (e == null || e.inCount() <= 0) return 0;
        return (inputCount / e.inCount()) * e.outCount();
    }
}
