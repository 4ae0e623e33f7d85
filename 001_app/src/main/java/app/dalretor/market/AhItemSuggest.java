/*
 * Ranks item suggestions for a search box by scoring each local price-database row, then each
 * registered game item, against the typed query. A seen set keeps an id from being added twice.
 * Item ids are turned into the server's search phrase and the dropdown label; ids ending in
 * "_block" become "block of X" unless listed in NOT_BLOCK_OF. Prices come from the local database:
 * the auction unit or going stack price for plain suggestions, and the orders price for
 * suggestOrders. An empty query returns hot items, padded from a fixed list.
 */
package app.dalretor.market;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Smart item-name autocomplete backed by local DonutSMP price DB + Minecraft item registry. */
public final class AhItemSuggest {
	//records auto-expose accessors: itemId(), label(), icon(), bookUnit(), score()
	public record Hit(String itemId, String label, ItemStack icon, Double bookUnit, int score) {}

	private AhItemSuggest() {
	}

	/**
	 * Exact PE autocomplete phrase for DonutSMP /ah search (game uses spaces, not underscores):
	 * blocks → "block of &lt;ingredient&gt;" (e.g. diamond_block → "block of diamond").
	 * Rare exceptions (grass_block, dirt, …) keep their own name.
	 */
	public static String donutSearchPhrase(String itemId, String fallbackName) {
		// Stripping the namespace makes "minecraft:diamond_block" and "diamond_block" give the
		// same phrase; with no id the fallback name is used lowercased, or "" when it is null too.
		String id = itemId == null ? "" : itemId.toLowerCase(Locale.ROOT).replace("minecraft:", "").trim();
		if (id.isEmpty()) return fallbackName == null ? "" : fallbackName.trim().toLowerCase(Locale.ROOT);

		// Example: "diamond_block" gives core "diamond" and returns "block of diamond";
		// "note_block" is in NOT_BLOCK_OF and falls through to the name or id rules below.
		if (id.endsWith("_block") && !NOT_BLOCK_OF.contains(id)) {
			String core = id.substring(0, id.length() - "_block".length()).replace('_', ' ').trim();
			if (!core.isEmpty()) return "block of " + core;
		}
		if (fallbackName != null && !fallbackName.isBlank()) {
			String n = fallbackName.trim();
			// A name already in "block of X" form is returned lowercased as is.
			if (n.toLowerCase(Locale.ROOT).startsWith("block of ")) {
				return n.toLowerCase(Locale.ROOT);
			}
			if (n.toLowerCase(Locale.ROOT).endsWith(" block") && !NOT_BLOCK_OF.contains(id)
					&& id.endsWith("_block")) {
				String core = n.substring(0, n.length() - " block".length()).trim().toLowerCase(Locale.ROOT);
				return "block of " + core;
			}
		}
		// Any other display name beats the id and is returned lowercased, with underscores turned
		// to spaces.
		if (fallbackName != null && !fallbackName.isBlank()) {
			return fallbackName.trim().toLowerCase(Locale.ROOT).replace('_', ' ');
		}
		return id.replace('_', ' ');
	}

	/**
	 * Order searches have no display name, so the phrase comes from the id alone.
	 */
	public static String orderSearchPhrase(String itemId) {
		return donutSearchPhrase(itemId, null);
	}

	/** Pretty label for the dropdown. */
	public static String donutLabel(String itemId, String name) {
		// Only "block of" phrases are rebuilt, title-casing each word, so "block of raw iron"
		// becomes "Block of Raw Iron"; otherwise the name is returned unchanged, else the id with
		// spaces, else "?".
		String phrase = donutSearchPhrase(itemId, name);
		if (phrase.startsWith("block of ")) {
			String rest = phrase.substring("block of ".length()).trim();
			StringBuilder sb = new StringBuilder("Block of");
			for (String p : rest.split(" ")) {
				if (p.isEmpty()) continue;
				sb.append(' ').append(Character.toUpperCase(p.charAt(0)))
						.append(p.length() > 1 ? p.substring(1) : "");
			}
			return sb.toString();
		}
		if (name != null && !name.isBlank()) return name;
		return itemId == null ? "?" : itemId.replace('_', ' ');
	}

	/**
	 * Ids exempt from the "block of" rewrite; only entries ending in "_block" can change a result,
	 * since both rewrite checks also require that suffix.
	 */
	private static final Set<String> NOT_BLOCK_OF = Set.of(
			"grass_block", "dirt", "coarse_dirt", "rooted_dirt", "podzol", "mycelium", "farmland", "dirt_path",
			"note_block", "command_block", "chain_command_block", "repeating_command_block", "structure_block",
			"jigsaw", "bedrock", "magma_block", "slime_block", "honey_block", "tnt", "observer", "dispenser",
			"dropper", "hopper", "barrel", "composter", "lectern", "loom", "smithing_table", "fletching_table",
			"cartography_table", "crafting_table", "furnace", "blast_furnace", "smoker", "brewing_stand",
			"enchanting_table", "anvil", "chipped_anvil", "damaged_anvil", "grindstone", "stonecutter",
			"beacon", "conduit", "spawner", "trial_spawner", "vault", "crafter", "decorated_pot",
			"suspicious_sand", "suspicious_gravel");

	/** Suggestions for order menu, each with the selected orders price when known. */
	public static List<Hit> suggestOrders(String raw, int limit) {
		return suggest(raw, limit).stream().map(AhItemSuggest::withOrderPrice).toList();
	}

	public static Hit withOrderPrice(Hit hit) {
		// The score is kept, so the order from suggest stays the same; a zero or negative orders
		// price becomes null, so no price is shown instead of zero.
		double price = MarketLocalDb.INSTANCE.selectedPrice("orders", hit.itemId()).unit();
		return new Hit(hit.itemId(), hit.label(), hit.icon(), price > 0 ? price : null, hit.score());
	}

	/** Suggest items matching query (id, display name, or list name). Empty query → hot items. */
	public static List<Hit> suggest(String raw, int limit) {
		if (raw == null) return List.of();
		// q keeps underscores for id checks and qSpaces keeps spaces for phrase checks; "Block Of
		// Diamond" gives "block_of_diamond" and "block of diamond".
		String qRaw = raw.toLowerCase(Locale.ROOT).trim();
		String q = qRaw.replace(' ', '_');
		String qSpaces = qRaw.replace('_', ' ');
		if (q.isEmpty()) return hotDefaults(limit);

		// Lets both "block of diamond" and "diamond block" map to the id "diamond_block", which
		// scoreAdd scores 98.
		String qBlockId = null;
		if (qSpaces.startsWith("block of ")) {
			qBlockId = qSpaces.substring("block of ".length()).trim().replace(' ', '_') + "_block";
		} else if (qSpaces.endsWith(" block")) {
			qBlockId = qSpaces.substring(0, qSpaces.length() - " block".length()).trim().replace(' ', '_') + "_block";
		}

		List<Hit> out = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		// Database rows go first, so their names set the label; registry paths for the same id are
		// then skipped by the seen set.
		for (MarketLocalDb.PriceRow row : MarketLocalDb.INSTANCE.snapshot()) {
			if (row == null || row.itemId == null || row.itemId.isBlank()) continue;
			scoreAdd(out, seen, row.itemId, row.name, null, q, qSpaces, qBlockId);
		}
		// Registry paths let any game item match, with the path spaced out as its name.
		for (Identifier id : BuiltInRegistries.ITEM.keySet()) {
			if (id == null) continue;
			String path = id.getPath();
			if (path == null || path.isEmpty()) continue;
			scoreAdd(out, seen, path, path.replace('_', ' '), null, q, qSpaces, qBlockId);
		}
		// Highest score first; on ties, items with a book price come first (null sorts as 1), then
		// ids in alphabetical order.
		out.sort(Comparator.comparingInt(Hit::score).reversed()
				.thenComparing(h -> h.bookUnit == null ? 1 : 0)
				.thenComparing(Hit::itemId));
		if (out.size() > limit) {
			// The sublist is a view backed by out.
			return out.subList(0, limit);
		}
		return out;
	}

	/**
	 * Hot rows get score 0 and are kept only if the id resolves to a registry item; the fixed list
	 * then fills any gap, skipping ids already added.
	 */
	private static List<Hit> hotDefaults(int limit) {
		List<Hit> out = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		for (MarketLocalDb.PriceRow row : MarketLocalDb.INSTANCE.hot(limit)) {
			ItemStack icon = stackOf(row.itemId);
			if (icon.isEmpty()) continue;
			String label = donutLabel(row.itemId, row.name);
			out.add(new Hit(row.itemId, label, icon, liveBookPrice(row.itemId), 0));
			seen.add(row.itemId);
		}
		if (out.size() < limit) {
			for (String id : new String[]{"diamond_block", "iron_block", "gold_block", "netherite_block",
					"diamond", "netherite_ingot", "elytra", "shulker_box", "totem_of_undying", "beacon",
					"emerald", "gold_ingot", "iron_ingot"}) {
				if (seen.contains(id)) continue;
				ItemStack icon = stackOf(id);
				if (icon.isEmpty()) continue;
				out.add(new Hit(id, donutLabel(id, null), icon, liveBookPrice(id), 0));
				if (out.size() >= limit) break;
			}
		}
		return out;
	}

	/** Book price: per-item ids need a high auction unit; others use auction unit, then going stack. */
	private static Double liveBookPrice(String itemId) {
		if (itemId == null) return null;
		if (ItemStacks.isPricedEachNotStack(itemId)) {
			double each = MarketLocalDb.INSTANCE.selectedPrice("auction", itemId).unit();
			return MoneyFmt.isSaneUnit(each) && each >= 50_000 ? each : null;
		}
		double unit = MarketLocalDb.INSTANCE.selectedPrice("auction", itemId).unit();
		if (MoneyFmt.isSaneUnit(unit) && unit > 0) return unit;
		double stack = MarketLocalDb.INSTANCE.goingStack(itemId);
		if (MoneyFmt.isSaneUnit(stack) && stack > 0) return stack;
		return null;
	}

	private static void scoreAdd(List<Hit> out, Set<String> seen, String itemId, String name, Double unit,
			String q, String qSpaces, String qBlockId) {
		if (itemId == null || itemId.isBlank() || seen.contains(itemId)) return;
		String id = itemId.toLowerCase(Locale.ROOT).replace("minecraft:", "");
		// A resolved live price overrides the passed unit; each-priced ids without one get null
		// rather than a stale value.
		Double resolved = liveBookPrice(id);
		if (resolved != null) {
			unit = resolved;
		} else if (ItemStacks.isPricedEachNotStack(id)) {
			unit = null;
		}
		String label = donutLabel(id, name);
		String phrase = donutSearchPhrase(id, name);
		String pretty = label.toLowerCase(Locale.ROOT);
		int score = 0;
		// Tiers: 100 exact id, label or phrase; 98 block-id form; 85 phrase or label prefix; 80 id
		// prefix; 55 phrase or label substring; 50 id substring; no match is dropped. Query "diam"
		// on "diamond_block": "block of diamond" neither starts with nor equals it, but the id
		// starts with "diam", so 80.
		if (id.equals(q) || pretty.equals(qSpaces) || phrase.equals(qSpaces)) score = 100;
		else if (qBlockId != null && id.equals(qBlockId)) score = 98;
		else if (phrase.startsWith(qSpaces) || pretty.startsWith(qSpaces)) score = 85;
		else if (id.startsWith(q)) score = 80;
		else if (phrase.contains(qSpaces) || pretty.contains(qSpaces)) score = 55;
		else if (id.contains(q)) score = 50;
		else return;
		// A known price adds 5, so the priced item wins a tie between tiers that differ by less.
		if (unit != null && unit > 0) score += 5;
		ItemStack icon = stackOf(id);
		// Ids with no registry item are neither shown nor marked seen.
		if (icon.isEmpty()) return;
		seen.add(id);
		out.add(new Hit(id, label, icon, unit, score));
	}

	public static ItemStack stackOf(String itemId) {
		if (itemId == null || itemId.isBlank()) return ItemStack.EMPTY;
		String path = itemId.toLowerCase(Locale.ROOT).replace("minecraft:", "");
		try {
			// The namespace is always "minecraft"; an unknown path gives EMPTY, and any exception,
			// such as from characters an identifier rejects, also gives EMPTY.
			Optional<Holder.Reference<Item>> opt = BuiltInRegistries.ITEM.get(Identifier.fromNamespaceAndPath("minecraft", path));
			if (opt.isEmpty()) return ItemStack.EMPTY;
			Item item = opt.get().value();
			return item.getDefaultInstance();
		} catch (Exception e) {
			return ItemStack.EMPTY;
		}
	}
}
