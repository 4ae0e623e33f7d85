package app.dalretor.market;

import app.dalretor.AhGuiIndexer;

/**
 * One listing read from an AH page slot. All fields are final.
 */
public final class AhPageListing {
	public final int slotIndex;
	public final String itemId;
	public final String name;
	public final int count;
	public final int maxStack;          // max stack size for the item; 0 or less means 64
	public final double unitPrice;
	public final double totalPrice;
	public final boolean shulker;
	public final boolean shulkerFilled;
	public final int contentKinds;
	public final int contentCount;
	/** Whitespace-separated item ids inside a shulker box. Empty when unknown or not a shulker. */
	public final String contentIds;

	public AhPageListing(int slotIndex, String itemId, String name, int count, int maxStack,
			double unitPrice, double totalPrice, boolean shulker, boolean shulkerFilled, int contentKinds, int contentCount) {
		this(slotIndex, itemId, name, count, maxStack, unitPrice, totalPrice, shulker, shulkerFilled, contentKinds, contentCount, "");
	}

	public AhPageListing(int slotIndex, String itemId, String name, int count, int maxStack,
			double unitPrice, double totalPrice, boolean shulker, boolean shulkerFilled, int contentKinds, int contentCount,
			String contentIds) {
		this.slotIndex = slotIndex;
		this.itemId = itemId;
		this.name = name;
		this.count = count;
		this.maxStack = maxStack;
		this.unitPrice = unitPrice;
		this.totalPrice = totalPrice;
		this.shulker = shulker;
		this.shulkerFilled = shulkerFilled;
		this.contentKinds = contentKinds;
		this.contentCount = contentCount;
		// contentIds is never null.
		this.contentIds = contentIds == null ? "" : contentIds;
	}

	/** Locked stack = at max size for this item (full shulker, full diamond stack, etc.). */
	public boolean fullStack() {
		// For example, an item with maxStack 16 and a count of 16 is full.
		int cap = maxStack > 0 ? maxStack : 64;
		return count >= cap;
	}

	public boolean partialStack() {
		// Shulkers never count as partial stacks.
		return count > 0 && !fullStack() && !shulker;
	}

	public boolean priced() {
		return unitPrice > 0 || totalPrice > 0;
	}

	/**
	 * True when the unit price is more than 8% under the going rate, or under the book price
	 * when no going rate is known. Listings without a sane price are not flagged.
	 */
	public boolean underBook() {
		// The going rate from the page indexer takes precedence over the DB book price. With a
		// going rate of 1000, a unit below 920 is flagged.
		if (unitPrice <= 0 || !MoneyFmt.isSaneUnit(unitPrice)) return false;
		double going = AhGuiIndexer.INSTANCE.goingBeforePage(itemId);
		if (MoneyFmt.isSaneUnit(going)) return unitPrice < going * 0.92;
		Double book = MarketLocalDb.INSTANCE.unit(itemId);
		if (book != null && MoneyFmt.isSaneUnit(book)) return unitPrice < book * 0.92;
		return false;
	}
}
