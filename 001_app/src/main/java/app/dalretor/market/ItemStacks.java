/*
 * Reads market data from item stacks: registry ids, hover name, lore and custom name, optionally
 * the full tooltip, and container components. Lore lines feed listingQuoteFromLines, which picks
 * one price and whether it is per item; orderUnitPrice and the listing getters build on that.
 * Shulker checks go through containerContents, which reads the CONTAINER component first and
 * otherwise parses name × count pairs from lore. totalContents and isShulkerBulkFilled can also
 * fall back to summing ×N counts from lore. Every method is static and keeps no state, and most
 * swallow errors and return empty, zero or null instead of throwing.
 */
package app.dalretor.market;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.ItemLore;

/** Stack helpers: ids, lore text, listing prices and container contents. */
public final class ItemStacks {
    private ItemStacks() {}

    /**
     * Returns the registry path without its namespace, e.g. diamond_sword. If the lookup throws,
     * the item's toString is lowercased with the minecraft: prefix removed. Null or empty stacks
     * give an empty string.
     */
    public static String idOf(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return "";
        try {
            return BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        } catch (Exception e) {
            return stack.getItem().toString().toLowerCase().replace("minecraft:", "");
        }
    }

    /** Hover name, lore and custom name only — no heavy {@code getTooltipLines}. */
    public static List<String> lightLoreLines(ItemStack stack) {
        // Each source is read in its own try, so one failing component does not lose the others.
        // The order is hover name, then lore lines, then the custom name unless an identical
        // string is already present.
        List<String> out = new ArrayList<>();
        if (stack == null || stack.isEmpty()) return out;
        try { out.add(stack.getHoverName().getString()); } catch (Throwable ignored) {}
        try {
            ItemLore lore = stack.get(DataComponents.LORE);
            if (lore != null) {
                for (Component line : lore.lines()) {
                    if (line != null) out.add(line.getString());
                }
            }
        } catch (Throwable ignored) {}
        try {
            Component custom = stack.get(DataComponents.CUSTOM_NAME);
            if (custom != null && !out.contains(custom.getString())) out.add(custom.getString());
        } catch (Throwable ignored) {}
        return out;
    }

    /** Full tooltip; heavier than {@link #lightLoreLines}, falls back to it without a level. */
    public static List<String> loreLines(Minecraft client, ItemStack stack) {
        // Starting from the light lines means they are returned unchanged when there is no client,
        // stack or level, or when getTooltipLines throws. The list is cleared only after the
        // tooltip call has returned.
        List<String> out = lightLoreLines(stack);
        if (client == null || stack == null || stack.isEmpty()) return out;
        try {
            if (client.level == null) return out;
            Item.TooltipContext ctx = Item.TooltipContext.of(client.level);
            List<Component> tips = stack.getTooltipLines(ctx, client.player,
                client.options.advancedItemTooltips ? TooltipFlag.ADVANCED : TooltipFlag.NORMAL);
            out.clear();
            for (Component t : tips) {
                if (t != null) out.add(t.getString());
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /**
     * amount is the parsed price; perEach is true when the line it came from marks it as per item.
     */
    public record ListingQuote(double amount, boolean perEach) {}

    public static Double listingPriceFromLore(Minecraft client, ItemStack stack) {
        ListingQuote q = listingQuoteFromLore(stack);
        return q == null ? null : q.amount();
    }

    public static ListingQuote listingQuoteFromLore(ItemStack stack) {
        return listingQuoteFromLines(lightLoreLines(stack));
    }

    /** Per-each unit price; a stack total is divided by the stack count unless the lore says "each". */
    public static Double orderUnitPrice(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        ListingQuote lore = listingQuoteFromLore(stack);
        // With no price in lore, the hover name itself is parsed. The cast boxes the primitive
        // amount so both branches are Double.
        Double raw = lore == null ? MoneyFmt.parse(prettyName(stack)) : (Double) lore.amount();
        if (raw == null || !MoneyFmt.isSaneUnit(raw)) return null;
        boolean each = lore != null && lore.perEach();
        // A per-each quote or a single item is returned as is; otherwise the total is split over
        // the count. For example, a non-each lore total that MoneyFmt reads as 640 on a stack of
        // 64 gives 10.0.
        return each || stack.getCount() <= 1 ? raw : raw / stack.getCount();
    }

    public static Double listingPriceFromLoreFull(Minecraft client, ItemStack stack) {
        ListingQuote full = listingQuoteFromLines(loreLines(client, stack));
        return full == null ? null : full.amount();
    }

    public static boolean loreSaysEach(ItemStack stack) {
        ListingQuote q = listingQuoteFromLore(stack);
        return q != null && q.perEach();
    }

    /** Picks a listing price from lore lines, preferring the first line that looks like a price line. */
    private static ListingQuote listingQuoteFromLines(List<String> lines) {
        // Two candidates are tracked: the first value on a line with a price keyword, and bestAny,
        // a running pick over all sane values. The keyword candidate wins when present.
        Double firstPriceLine = null;
        Double bestAny = null;
        boolean firstWasEach = false, bestWasEach = false;
        for (String line : lines) {
            String s = stripFormatting(line).toLowerCase(Locale.ROOT);
            // Parsing uses the raw line, while the keyword tests use the stripped, lowercased
            // copy.
            Double p = MoneyFmt.parse(line);
            if (p == null || !MoneyFmt.isSaneUnit(p)) continue;
            // Per-item markers also count as price keywords, so an each line can become
            // firstPriceLine.
            boolean each = s.contains("each") || s.contains("/ea") || s.contains("per item");
            boolean priceLine = each || s.contains("price") || s.contains("buy it now")
                || s.contains("bin") || s.matches(".*\\bbuy\\b.*") || s.contains("cost");
            if (priceLine && firstPriceLine == null) {
                firstPriceLine = p;
                firstWasEach = each;
            }
            if (bestAny == null) {
                bestAny = p;
                bestWasEach = each;
            } else if (MoneyFmt.isMicroJunk(bestAny) && !MoneyFmt.isMicroJunk(p)) {
                bestAny = p;
                bestWasEach = each;
            } else if (!MoneyFmt.isMicroJunk(p) && p > bestAny && p < bestAny * 50_000) {
                bestAny = p;
                bestWasEach = each;
            }
        }
        Double best = firstPriceLine != null ? firstPriceLine : bestAny;
        boolean perEach = firstPriceLine != null ? firstWasEach : bestWasEach;
        // If no single line yields a sane price, all lines are joined and parsed as one string,
        // and per-each is re-read from the joined text.
        if (best == null && !lines.isEmpty()) {
            best = MoneyFmt.parse(String.join(" ", lines));
            String joined = stripFormatting(String.join(" ", lines)).toLowerCase(Locale.ROOT);
            perEach = joined.contains("each") || joined.contains("/ea");
        }
        // The joined fallback is not checked on the way in, so this final check returns null when
        // its value is not a sane unit.
        if (best != null && !MoneyFmt.isSaneUnit(best)) return null;
        return best == null ? null : new ListingQuote(best, perEach);
    }

    public static boolean isShulker(ItemStack stack) {
        return stack != null && !stack.isEmpty() && idOf(stack).contains("shulker_box");
    }

    /**
     * Heads / unique one-offs / smithing templates are priced per unit — never bulk ×64.
     */
    public static boolean isPricedEachNotStack(String itemId) {
        // Ids are compared lowercase without namespace. Heads, skulls and any smithing template or
        // armor trim id match by pattern; the rest match by exact id.
        String id = itemId == null ? "" : itemId.toLowerCase(Locale.ROOT).replace("minecraft:", "").trim();
        if (id.isEmpty()) return false;
        if (id.endsWith("_head") || id.endsWith("_skull")) return true;
        return id.equals("elytra")
            || id.equals("dragon_egg")
            || id.equals("nether_star")
            || id.equals("totem_of_undying")
            || id.equals("enchanted_golden_apple")
            || id.equals("heavy_core")
            || id.equals("mace")
            || id.equals("trident")
            || id.equals("netherite_upgrade_smithing_template")
            || id.contains("smithing_template")
            || id.contains("armor_trim");
    }

    /** True for auction house navigation/menu buttons rather than real listings. */
    public static boolean isAhUiJunk(String itemId, String displayName) {
        String id = itemId == null ? "" : itemId.toLowerCase(Locale.ROOT).replace("minecraft:", "");
        // Colour codes are removed before matching, so formatted button names compare as plain
        // text.
        String n = displayName == null ? "" : displayName
            .replaceAll("\u00a7.", "").replaceAll("\\u00A7.", "")
            .toLowerCase(Locale.ROOT).trim();
        if (n.contains("next page") || n.contains("previous page") || n.contains("prev page")) return true;
        if (n.contains("your items") || n.contains("go back") || n.contains("main menu")) return true;
        if (n.contains("refresh") || n.contains("sort by") || n.contains("filter")) return true;
        if (n.equals("next") || n.equals("back") || n.equals("info")) return true;
        // Page labels such as page 3 or go to page 12 count as navigation.
        if (n.matches("page\\s*\\d+.*") || n.matches(".*\\bpage\\s*\\d+.*")) return true;
        // Common icon items are junk only when the name is under four characters or carries a
        // navigation word, so a listed chest or nether star with a normal name is kept.
        if (id.equals("arrow") || id.equals("hopper") || id.equals("chest") || id.equals("ender_chest")
            || id.equals("barrier") || id.contains("glass_pane") || id.equals("nether_star")
            || id.equals("compass") || id.equals("paper")) {
            if (n.length() < 4 || n.contains("page") || n.contains("menu") || n.contains("back")
                || n.contains("next") || n.contains("your") || n.contains("sort") || n.contains("search")) {
                return true;
            }
        }
        return false;
    }

    public static String stripFormatting(String s) {
        if (s == null) return "";
        // Removes each section sign together with the character after it, then trims.
        return s.replaceAll("\u00a7.", "").replaceAll("\\u00A7.", "").trim();
    }

    /** Any contents in a shulker box, from components or lore counts. */
    public static boolean isShulkerNonEmpty(ItemStack stack) {
        if (!isShulker(stack)) return false;
        return totalContents(stack) > 0;
    }

    /**
     * True bulk-filled shulker — at least 1,664 items / 26 stacks, not one mystery item.
     */
    public static boolean isShulkerBulkFilled(ItemStack stack) {
        if (!isShulker(stack)) return false;
        Map<String, Integer> c = containerContents(stack);
        int total = 0;
        int stacks = 0;
        for (int n : c.values()) {
            total += n;
            // Each content id counts as ceil(n/64) stacks, at least one; for example, 130
            // cobblestone counts as 3 stacks.
            stacks += Math.max(1, (n + 63) / 64);
        }
        // Component data qualifies at TRUE_FULL items or FULL_SLOTS stacks. Only when neither
        // holds is the lore ×N sum compared with TRUE_FULL.
        if (total >= TRUE_FULL || stacks >= FULL_SLOTS) return true;
        return loreBulkCount(stack) >= TRUE_FULL;
    }

    /**
     * Quantity of a specific item inside a container stack (0 if the item is missing).
     */
    public static int contentCountOf(ItemStack stack, String contentId) {
        if (stack == null || contentId == null || contentId.isBlank()) return 0;
        // The wanted id is normalised like idOf keys: lowercase, no namespace, spaces as
        // underscores.
        String want = contentId.toLowerCase(Locale.ROOT).replace("minecraft:", "").replace(' ', '_');
        int n = 0;
        Map<String, Integer> contents = containerContents(stack);
        // An exact key wins outright. Otherwise every loosely matching key is summed, so oak_log
        // also counts stripped_oak_log, and keys of three or more characters contained in the
        // wanted id match too.
        if (contents.containsKey(want)) return contents.get(want);
        for (Map.Entry<String, Integer> e : contents.entrySet()) {
            String id = e.getKey() == null ? "" : e.getKey().toLowerCase(Locale.ROOT).replace("minecraft:", "");
            if (id.equals(want) || id.contains(want) || (want.contains(id) && id.length() >= 3)) {
                n += e.getValue();
            }
        }
        return n;
    }

    /** Same as {@link #isShulkerBulkFilled}. */
    public static boolean isShulkerFilled(ItemStack stack) {
        return isShulkerBulkFilled(stack);
    }

    public static int totalContents(ItemStack stack) {
        int t = 0;
        for (int n : containerContents(stack).values()) t += n;
        // Component counts take precedence; the lore sum is used only when they total zero.
        if (t > 0) return t;
        return loreBulkCount(stack);
    }

    /** Sums ×N counts found in lore when item components give no contents. */
    private static int loreBulkCount(ItemStack stack) {
        int total = 0;
        try {
            for (String line : lightLoreLines(stack)) {
                String s = stripFormatting(line).toLowerCase(Locale.ROOT);
                // Matches × or x followed by up to six digits and sums every match on every line.
                // For example, the lines Diamond x64 and Iron ×32 give 96.
                Matcher m = Pattern
                    .compile("×\\s*(\\d{1,6})|[xX]\\s*(\\d{1,6})").matcher(s);
                while (m.find()) {
                    String g = m.group(1) != null ? m.group(1) : m.group(2);
                    try {
                        total += Integer.parseInt(g);
                    } catch (Exception ignored) {}
                }
            }
        } catch (Throwable ignored) {}
        return total;
    }

    /**
     * 1664 is 26 stacks of 64, the thresholds used by isShulkerBulkFilled.
     */
    private static final int TRUE_FULL = 1664, FULL_SLOTS = 26;

    private static Stream<ItemStack> itemCopyStream(ItemContainerContents box) {
        if (box == null) return Stream.empty();
        // Tries each named no-arg method by reflection and returns the first that yields a Stream.
        // Failing that, it calls nonEmptyItemCopyStream directly, and then gives an empty stream.
        for (String method : new String[] {"itemCopies", "allItemsCopyStream"}) {
            try {
                Object o = box.getClass().getMethod(method).invoke(box);
                // The element type is not checked here; callers guard each element in their own
                // try.
                if (o instanceof Stream<?>) return (Stream<ItemStack>) o;
            } catch (Throwable ignored) {}
        }
        try {
            return box.nonEmptyItemCopyStream();
        } catch (Throwable ignored) {
            return Stream.empty();
        }
    }

    public static Map<String, Integer> containerContents(ItemStack stack) {
        // LinkedHashMap keeps ids in first-seen order, and repeated ids have their counts merged.
        Map<String, Integer> map = new LinkedHashMap<>();
        if (stack == null || stack.isEmpty()) return map;
        try {
            ItemContainerContents box = stack.get(DataComponents.CONTAINER);
            if (box != null) {
                // Prefer nonEmptyItemCopyStream; the reflective streams are only a fallback when it yields nothing.
                try {
                    box.nonEmptyItemCopyStream().forEach(inner -> {
                        try {
                            if (inner == null || inner.isEmpty()) return;
                            map.merge(idOf(inner), inner.getCount(), Integer::sum);
                        } catch (Throwable ignored) {}
                    });
                } catch (Throwable ignored) {}
                // Only an empty result moves on to the reflective streams, so items are not
                // counted from both sources.
                if (!map.isEmpty()) return map;
                try {
                    itemCopyStream(box).forEach(inner -> {
                        try {
                            if (inner == null || inner.isEmpty()) return;
                            map.merge(idOf(inner), inner.getCount(), Integer::sum);
                        } catch (Throwable ignored) {}
                    });
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        // With no component contents, each lore line contributes its first name × count pair. For
        // example, diamond x 64 becomes diamond mapped to 64; names containing price and zero
        // counts are skipped.
        if (map.isEmpty()) {
            try {
                for (String line : lightLoreLines(stack)) {
                    String s = stripFormatting(line).toLowerCase(Locale.ROOT).trim();
                    Matcher m = Pattern
                        .compile("([a-z][a-z0-9_ ]{2,32}?)\\s*[×x]\\s*(\\d{1,6})")
                        .matcher(s);
                    if (m.find()) {
                        String name = m.group(1).trim().replace(' ', '_');
                        int qty = Integer.parseInt(m.group(2));
                        if (qty <= 0 || name.contains("price") || name.contains("$")) continue;
                        map.merge(name, qty, Integer::sum);
                    }
                }
            } catch (Throwable ignored) {}
        }
        return map;
    }

    public static String prettyName(ItemStack stack) {
        // Null or empty stacks show as ?.
        if (stack == null || stack.isEmpty()) return "?";
        return stack.getHoverName().getString();
    }
}
