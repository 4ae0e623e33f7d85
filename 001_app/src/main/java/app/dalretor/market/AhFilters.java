package app.dalretor.market;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/**
 * Chips for filtering AH rows. Active chips combine with AND in passes.
 */
public enum AhFilters {
	FULL_STACK("64", "Full stacks", "Max stacks only"),
	PARTIAL("1-63", "Partial stacks", "Not full stacks"),
	SHULKER_FILLED("Fill", "Full shulkers", "Full shulkers"),
	SHULKER_EMPTY("Phony", "Empty / near-empty shulkers", "Empty shulkers"),
	PRICED("$", "Has price lore", "Has $ price"),
	UNDER_BOOK("Deal", "Under going rate", "Under book");

	public final String chip;
	public final String label;
	public final String desc;

	AhFilters(String chip, String label, String desc) {
		this.chip = chip;
		this.label = label;
		this.desc = desc;
	}

	public String tip() {
		// Falls back to label when desc is null or blank.
		return desc == null || desc.isBlank() ? label : desc;
	}

	public boolean matches(AhPageListing row) {
		if (row == null) return false;
		return switch (this) {
			case FULL_STACK -> row.fullStack();
			case PARTIAL -> row.partialStack();
			case SHULKER_FILLED -> row.shulker && row.shulkerFilled;
			// Shulkers holding fewer than 64 items in total match, so near-empty ones count too.
			case SHULKER_EMPTY -> row.shulker && row.contentCount < 64;
			case PRICED -> row.priced();
			case UNDER_BOOK -> row.underBook();
		};
	}

	public static boolean passes(AhPageListing row, Set<AhFilters> active) {
		if (row == null) return false;
		// A null or empty chip set applies no chip filtering, so every non-null row passes.
		if (active == null || active.isEmpty()) return true;
		for (AhFilters f : active) {
			if (!f.matches(row)) return false;
		}
		return true;
	}

	/**
	 * Filter a listing by both the active lore-filter chips and a live item-name query.
	 * The name match is what makes typing in the search box actually filter the live AH grid.
	 */
	public static boolean passes(AhPageListing row, Set<AhFilters> active, String query) {
		if (!passes(row, active)) return false;
		if (!nameMatches(row, query)) return false;
		//"Fill" / "Full shulkers" chip must mean shulkers with actual loot — not an empty
		//parent shell matched only by the word "shulker" in the search box
		if (active != null && active.contains(SHULKER_FILLED) && query != null
				&& !query.isBlank() && row.shulker) {
			String q = ItemStacks.stripFormatting(query).toLowerCase(Locale.ROOT).trim();
			String id = row.itemId == null ? ""
					: row.itemId.toLowerCase(Locale.ROOT).replace("minecraft:", "").replace(' ', '_');
			String qId = q.replace(' ', '_');
			// When both the item id and the query mention shulker, the row is kept whatever it
			// holds.
			if (id.contains("shulker") && (qId.contains("shulker") || q.contains("shulker"))) {
				return true;
			}
			//catch-all listing "shulker" − only keep if it actually holds enough items
			if (row.contentCount < 1664) {
				return false;
			}
			// Past the count threshold, a row with no known content ids is kept.
			if (row.contentIds == null || row.contentIds.isBlank()) {
				return true;
			}
			String[] parts = row.contentIds.trim().split("\\s+");
			// With one content kind, keep the row when it and the query contain each other in
			// either direction, comparing both underscore and space forms.
			if (parts.length == 1) {
				String only = parts[0].toLowerCase(Locale.ROOT).replace("minecraft:", "");
				String qName = q.replace('_', ' ');
				String onlyName = only.replace('_', ' ');
				if (only.contains(qId) || qId.contains(only) || onlyName.contains(qName) || qName.contains(onlyName)) {
					return true;
				}
				return false;
			}
			String contents = row.contentIds.toLowerCase(Locale.ROOT);
			return contents.contains(qId) || contents.replace('_', ' ').contains(q.replace('_', ' '));
		}
		return true;
	}

	/** True when the listing's item id, display name or shulker contents match the query text. */
	public static boolean nameMatches(AhPageListing row, String query) {
		if (query == null || query.isBlank()) return true;
		if (row == null) return false;
		String q = ItemStacks.stripFormatting(query).toLowerCase(Locale.ROOT).trim();
		if (q.isEmpty()) return true;
		String id = row.itemId == null ? "" : row.itemId.toLowerCase(Locale.ROOT).replace("minecraft:", "").replace(' ', '_');
		String name = ItemStacks.stripFormatting(row.name == null ? "" : row.name).toLowerCase(Locale.ROOT).replace('_', ' ');
		String contents = row.contentIds == null ? "" : row.contentIds.toLowerCase(Locale.ROOT).replace("minecraft:", "");
		String qId = q.replace(' ', '_');
		String qName = q.replace('_', ' ');
		// The length guards stop a short or empty id or name from matching as a substring of the
		// query. An empty id from a null itemId would otherwise match every query.
		boolean direct = id.equals(qId) || id.contains(qId) || (qId.contains(id) && id.length() >= 3)
				|| name.contains(qName) || (qName.contains(name) && name.length() >= 3);
		if (direct) return true;
		//shulkers: any stored item (log, ingot, etc.) inside
		if (!contents.isEmpty()) {
			if (contents.contains(qId) || contents.replace('_', ' ').contains(qName)) return true;
			for (String part : contents.split("\\s+")) {
				if (part.isEmpty()) continue;
				if (part.equals(qId) || part.contains(qId) || (qId.contains(part) && part.length() >= 3)) return true;
				String pName = part.replace('_', ' ');
				if (pName.contains(qName) || (qName.contains(pName) && pName.length() >= 3)) return true;
			}
		}
		//multiword: all tokens appear somewhere on the item
		String hay = id + " " + name + " " + contents.replace('_', ' ');
		String[] tokens = qName.split("\\s+");
		if (tokens.length > 1) {
			boolean all = true;
			for (String t : tokens) {
				if (t.isEmpty()) continue;
				if (!hay.contains(t) && !hay.contains(t.replace(' ', '_'))) {
					all = false;
					break;
				}
			}
			return all;
		}
		// A single-word query that failed every check above does not match.
		return false;
	}

	public static EnumSet<AhFilters> none() {
		return EnumSet.noneOf(AhFilters.class);
	}
}
