/*
 * Builds short tooltip lines for an item stack from locally stored market prices. forStack fills
 * in missing per-item, per-stack and per-shulker prices from one another, then adds the largest
 * flip return within bounds, a one-step craft comparison and enchantment names. Shulker boxes are
 * handed to shulkerLines, which values their contents instead. forOrderStack shows only the order
 * going bid and how long ago it was seen. Each price check goes through MoneyFmt.isSaneUnit, and
 * any throwable inside forStack is swallowed, so the lines added so far are returned.
 */
package app.dalretor.market;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**
 * Compact tooltip lines: going prices, the strongest flip ROI, a craft hint
 * and enchantments.
 */
public final class SimplePriceLines {

    private SimplePriceLines() {
    }

    /**
     * Returns an immutable list, which is empty for an empty stack or UI junk.
     */
    public static List<Component> forOrderStack(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return List.of();
        String id = ItemStacks.idOf(stack);
        if (ItemStacks.isAhUiJunk(id, ItemStacks.prettyName(stack))) return List.of();
        double price = MarketLocalDb.INSTANCE.orderGoingBid(id);
        // The negated comparison treats NaN as unknown, as well as zero and negative bids.
        if (!(price > 0)) {
            return List.of(Component.literal("§7Orders price unknown"));
        }
        return List.of(
                Component.literal("§d" + MoneyFmt.format(price) + " §7/ea Orders · first listed"),
                Component.literal("§8Seen " + MarketLocalDb.INSTANCE.orderPriceAge(id)));
    }

    /**
     * Always returns a mutable list, possibly empty; if something throws midway, the lines already
     * added are kept.
     */
    public static List<Component> forStack(ItemStack stack) {
        List<Component> lines = new ArrayList<>();
        if (stack == null || stack.isEmpty()) return lines;
        try {
            String id = ItemStacks.idOf(stack);
            String pretty = ItemStacks.prettyName(stack);
            if (ItemStacks.isAhUiJunk(id, pretty)) return lines;

            if (ItemStacks.isShulker(stack)) {
                return shulkerLines(stack, lines);
            }

            double stackVal = MarketLocalDb.INSTANCE.goingStack(id);
            double unitVal = MarketLocalDb.INSTANCE.goingUnit(id);
            // When the going unit price is unusable, the selected auction book unit price is tried
            // before giving up.
            if (!MoneyFmt.isSaneUnit(unitVal)) {
                double book = MarketLocalDb.INSTANCE.selectedPrice("auction", id).unit();
                if (MoneyFmt.isSaneUnit(book)) unitVal = book;
            }
            // Branch order matters. For an each-priced item with unit 2.5, the stack becomes 160
            // and overrides any going stack price. Otherwise, a missing stack is derived as 2.5 ×
            // 64 = 160. Only non-each items derive the unit from the stack, so a stack of 320
            // gives a unit of 5.
            boolean eachItem = ItemStacks.isPricedEachNotStack(id);
            if (eachItem && MoneyFmt.isSaneUnit(unitVal)) {
                stackVal = unitVal * 64.0;
            } else if (!MoneyFmt.isSaneUnit(stackVal) && MoneyFmt.isSaneUnit(unitVal)) {
                stackVal = unitVal * 64.0;
            } else if (!eachItem && !MoneyFmt.isSaneUnit(unitVal) && MoneyFmt.isSaneUnit(stackVal)) {
                unitVal = stackVal / 64.0;
            }
            if (!MoneyFmt.isSaneUnit(unitVal) && !MoneyFmt.isSaneUnit(stackVal)) {
                // No usable price: only the enchantments are shown.
                appendEnchantsShort(stack, lines);
                return lines;
            }

            // A missing per-shulk price falls back to 27 stacks, so a stack of 160 gives 4320.
            double shulkVal = MarketLocalDb.INSTANCE.goingShulk(id);
            if (!MoneyFmt.isSaneUnit(shulkVal) && MoneyFmt.isSaneUnit(stackVal)) {
                shulkVal = stackVal * 27.0;
            }
            if (MoneyFmt.isSaneUnit(unitVal)) lines.add(Component.literal(
                    "§d" + MoneyFmt.format(unitVal) + " §7/ea §8going"));
            if (MoneyFmt.isSaneUnit(stackVal)) lines.add(Component.literal(
                    "§d" + MoneyFmt.format(stackVal) + " §7/64 §8going"));
            if (MoneyFmt.isSaneUnit(shulkVal)) lines.add(Component.literal(
                    "§d" + MoneyFmt.format(shulkVal) + " §7/shulk §8going"));

            MarketLocalDb.FlipRoi best = null;
            // Keeps only returns whose absolute percent lies from 1 to 250 inclusive, and picks
            // the largest magnitude among them. The strict comparison keeps the earlier one on
            // ties.
            for (MarketLocalDb.FlipRoi roi : MarketLocalDb.INSTANCE.flipRois(id)) {
                if (!(Math.abs(roi.pnlPct()) < 1.0) && !(Math.abs(roi.pnlPct()) > 250.0)
                        && (best == null || Math.abs(roi.pnlPct()) > Math.abs(best.pnlPct()))) {
                    best = roi;
                }
            }
            if (best != null) {
                // The colour follows the sign of the absolute profit, not of the percentage.
                String sign = best.pnl() >= 0 ? "§a" : "§c";
                lines.add(Component.literal("§8" + shortRoiLabel(best.label()) + " "
                        + sign + MoneyFmt.formatPct(best.pnlPct())
                        + " §8" + MoneyFmt.format(best.cost()) + "→" + MoneyFmt.format(best.sell())));
            }

            // The craft line is fed the derived stack and unit values, not the raw going prices.
            appendCraftShort(lines, id, stackVal, unitVal);
            appendEnchantsShort(stack, lines);
        } catch (Throwable ignored) {
        }
        return lines;
    }

    /**
     * Checks run in order, so a label starting with "buy stack" that also contains "/ea" becomes
     * stk→ea before the general ea→stk test. Unmatched labels over 12 characters keep 11 and gain
     * an ellipsis, giving 12 in total.
     */
    private static String shortRoiLabel(String label) {
        if (label == null) return "ROI";
        if (label.contains("stack") && label.contains("/ea") && label.startsWith("buy stack")) return "stk→ea";
        if (label.contains("/ea") && label.contains("stack")) return "ea→stk";
        if (label.contains("shulk") && label.contains("stack") && label.startsWith("buy shulk")) return "box→stk";
        if (label.contains("stack") && label.contains("shulk")) return "stk→box";
        return label.length() > 12 ? label.substring(0, 11) + "…" : label;
    }

    /**
     * Appends to and returns the caller's list. A box with one item type gets a detailed value and
     * craft line, while mixed boxes get a summed total.
     */
    private static List<Component> shulkerLines(ItemStack stack, List<Component> lines) {
        Map<String, Integer> contents;
        try {
            contents = ItemStacks.containerContents(stack);
        } catch (Throwable t) {
            lines.add(Component.literal("§8box (preview unavailable)"));
            return lines;
        }
        if (contents.isEmpty()) {
            lines.add(Component.literal("§8empty / sealed box"));
            return lines;
        }
        if (contents.size() == 1) {
            var e = contents.entrySet().iterator().next();
            String cid = e.getKey();
            int c = e.getValue();
            double sh = MarketLocalDb.INSTANCE.goingShulk(cid);
            double tot = MarketLocalDb.INSTANCE.valueAmount(cid, c);
            // Nearly full box: value it from the per-shulk price instead.
            if (c >= 1536 && MoneyFmt.isSaneUnit(sh) && sh > 0) {
                // A full box holds 27 × 64 = 1728 items. From 1664 up, the box counts as full.
                // Between 1536 and 1663 the price is prorated, so 1600 items give sh × 1600 /
                // 1728, about 0.93 sh.
                if (c >= 1664) tot = sh;
                else tot = sh * (c / 1728.0);
            }
            // A non-positive total is printed as 0, and the separate box value line below is added
            // only when the total is sane.
            lines.add(Component.literal("§7" + shortName(cid) + " §f×" + c + " §d" + MoneyFmt.format(tot > 0 ? tot : 0)));
            if (MoneyFmt.isSaneUnit(tot)) lines.add(Component.literal("§d" + MoneyFmt.format(tot) + " §7box val"));
            CraftSimple.Edge edge = CraftSimple.edge(cid);
            // The craft comparison needs at least one stack of input and a sane box value to
            // measure profit against.
            if (edge != null && c >= 64 && MoneyFmt.isSaneUnit(tot)) {
                int out = CraftSimple.outCount(edge, c);
                double outU = MarketLocalDb.INSTANCE.goingUnit(edge.toId());
                double outS = MarketLocalDb.INSTANCE.goingStack(edge.toId());
                if (!MoneyFmt.isSaneUnit(outS) && MoneyFmt.isSaneUnit(outU)) outS = outU * 64.0;
                if (!MoneyFmt.isSaneUnit(outU) && MoneyFmt.isSaneUnit(outS)) outU = outS / 64.0;
                if (out > 0 && (MoneyFmt.isSaneUnit(outU) || MoneyFmt.isSaneUnit(outS))) {
                    // Full stacks of output are priced at the stack rate and the remainder per
                    // item, using integer division. For example, 100 outputs with outS 320 and
                    // outU 5 give 1 × 320 + 36 × 5 = 500.
                    double sell = MoneyFmt.isSaneUnit(outS) && out >= 64
                            ? (out / 64) * outS + (out % 64) * outU
                            : outU * out;
                    double pnl = sell - tot;
                    lines.add(Component.literal("§7→" + edge.toLabel() + " " + (pnl >= 0 ? "§a" : "§c")
                            + MoneyFmt.formatPct(tot > 0 ? pnl / tot * 100 : 0) + " §8" + MoneyFmt.format(pnl)));
                }
            }
            return lines;
        }
        // Sums only positively valued entries. Up to three of them are listed in map iteration
        // order, and the "more" count includes every unlisted entry, priced or not.
        double grand = 0;
        int show = 0;
        for (var e : contents.entrySet()) {
            double tot = MarketLocalDb.INSTANCE.valueAmount(e.getKey(), e.getValue());
            if (tot > 0) {
                grand += tot;
                if (show < 3) {
                    lines.add(Component.literal("§7" + shortName(e.getKey()) + "×" + e.getValue()
                            + " §d" + MoneyFmt.format(tot)));
                    show++;
                }
            }
        }
        if (contents.size() > show) lines.add(Component.literal("§8+" + (contents.size() - show) + " more"));
        if (grand > 0) lines.add(Component.literal("§d" + MoneyFmt.format(grand) + " §7total"));
        return lines;
    }

    /**
     * Compares the cost of one input stack with the sale value of whatever crafting 64 inputs
     * yields. Output prices fall back from the going unit price to the book unit price, then
     * between unit and stack.
     */
    private static void appendCraftShort(List<Component> lines, String id, double stackVal, double unitVal) {
        CraftSimple.Edge edge = CraftSimple.edge(id);
        if (edge == null) return;
        double outU = MarketLocalDb.INSTANCE.goingUnit(edge.toId());
        double outS = MarketLocalDb.INSTANCE.goingStack(edge.toId());
        if (!MoneyFmt.isSaneUnit(outU)) {
            // The book lookup may return null, which is treated as no price (0).
            Double outBook = MarketLocalDb.INSTANCE.unit(edge.toId());
            outU = outBook != null && MoneyFmt.isSaneUnit(outBook) ? outBook : 0;
        }
        if (!MoneyFmt.isSaneUnit(outS) && MoneyFmt.isSaneUnit(outU)) outS = outU * 64.0;
        if (!MoneyFmt.isSaneUnit(outU) && !MoneyFmt.isSaneUnit(outS)) return;
        if (!MoneyFmt.isSaneUnit(outU)) outU = outS / 64.0;
        int outFromStack = CraftSimple.outCount(edge, 64);
        // A recipe that yields nothing from 64 inputs produces no line.
        if (outFromStack <= 0) return;
        // When the stack value is not sane, the cost falls back to 64 units; a zero cost makes the
        // percentage 0.
        double cost = MoneyFmt.isSaneUnit(stackVal) ? stackVal : unitVal * 64.0;
        double sell;
        if (MoneyFmt.isSaneUnit(outS) && outFromStack >= 64) {
            sell = (outFromStack / 64) * outS + (outFromStack % 64) * outU;
        } else {
            sell = outU * outFromStack;
        }
        double pnl = sell - cost;
        String sign = pnl >= 0 ? "§a" : "§c";
        lines.add(Component.literal("§7craft→" + edge.toLabel() + " " + sign
                + MoneyFmt.formatPct(cost > 0 ? pnl / cost * 100 : 0) + " §8" + MoneyFmt.format(cost) + "→"
                + MoneyFmt.format(sell)));
    }

    private static void appendEnchantsShort(ItemStack stack, List<Component> lines) {
        List<String> ench = enchantLabels(stack);
        if (ench.isEmpty()) return;
        String joined = String.join(", ", ench);
        // Joined text over 28 characters is cut to 26 plus an ellipsis.
        if (joined.length() > 28) joined = joined.substring(0, 26) + "…";
        lines.add(Component.literal("§b" + joined));
    }

    /**
     * Reads both applied enchantments and stored ones, such as those on books. An error leaves
     * whatever labels were collected before it.
     */
    private static List<String> enchantLabels(ItemStack stack) {
        List<String> out = new ArrayList<>();
        try {
            collectEnchants(stack.get(DataComponents.ENCHANTMENTS), out);
            collectEnchants(stack.get(DataComponents.STORED_ENCHANTMENTS), out);
        } catch (Throwable ignored) {
        }
        return out;
    }

    /**
     * Each entry has its own catch, so one unreadable enchantment is skipped without dropping the
     * rest.
     */
    private static void collectEnchants(ItemEnchantments ench, List<String> out) {
        if (ench == null || ench.isEmpty()) return;
        try {
            ench.entrySet().forEach(e -> {
                try {
                    Holder<Enchantment> holder = e.getKey();
                    int lvl = e.getIntValue();
                    String key = null;
                    try {
                        key = holder.getRegisteredName();
                    } catch (Throwable ignored) {
                    }
                    // When the registered name is missing or blank, the path of the registry key
                    // is used instead. An entry with neither is skipped.
                    if (key == null || key.isBlank()) {
                        try {
                            key = holder.unwrapKey().map(k -> k.identifier().getPath()).orElse(null);
                        } catch (Throwable ignored) {
                        }
                    }
                    if (key == null) return;
                    // Drops the namespace, so only the part after the first colon remains.
                    if (key.contains(":")) key = key.substring(key.indexOf(':') + 1);
                    key = key.replace('_', ' ');
                    // Names over 14 characters keep 12 plus an ellipsis, and the level is appended
                    // only when it is above 1.
                    if (key.length() > 14) key = key.substring(0, 12) + "…";
                    if (lvl > 1) key += " " + lvl;
                    out.add(key);
                } catch (Throwable ignored) {
                }
            });
        } catch (Throwable ignored) {
        }
    }

    /**
     * Shortens an item id for display the same way as enchantment names, and shows "?" for null.
     */
    private static String shortName(String id) {
        if (id == null) return "?";
        String s = id.replace('_', ' ');
        if (s.length() > 14) s = s.substring(0, 12) + "…";
        return s;
    }
}
