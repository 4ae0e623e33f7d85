/*
 * Watches the open client screen each tick, sorts container screens into auction, order, shop and
 * dialog kinds by their lowercased, color-stripped titles, and scrapes prices from the visible
 * container slots. tick drives the work: it logs screen changes through noteScreen, rebuilds the
 * listing page for auction screens, and hands order browse screens to scanOrderBids. Prices flow
 * into MarketLocalDb as unit, stack, shulker and live-ask observations and page totals, and can
 * also be posted through MarketBridge. Timestamps and a page hash throttle rescans, and the
 * was*Open flags let tick run cleanup once when a menu closes.
 */
package app.dalretor;

import app.dalretor.market.AhPageListing;
import app.dalretor.market.AhSearchOverlay;
import app.dalretor.market.DialogUi;
import app.dalretor.market.ItemStacks;
import app.dalretor.market.MarketLocalDb;
import app.dalretor.market.MoneyFmt;
import app.dalretor.market.OrderPlaceOverlay;
import app.dalretor.market.OrderPriceRefresh;
import app.dalretor.market.SilentOrderPlace;
import app.dalretor.market.sync.CommunityCaptureHook;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * A single shared instance. Only the page result and summary counters are volatile; the throttle,
 * cache and flag fields are plain and are used only by tick and its helpers.
 */
public final class AhGuiIndexer {
	public static final AhGuiIndexer INSTANCE = new AhGuiIndexer();

	/**
	 * Fingerprint of the title, slot count and every non-junk stack from the last full parse. It
	 * is reset to 0 when the auction screen closes, so the next page counts as changed.
	 */
	private int lastScreenHash = 0;
	/**
	 * lastScanMs limits auction scans to one per 400 ms, and lastFullParseMs forces an unchanged
	 * page to be parsed again after 2500 ms.
	 */
	private long lastScanMs = 0;
	private long lastFullParseMs = 0;
	/**
	 * Replaced as a whole by an unmodifiable list after each parse and never changed in place, so
	 * readers always see a complete page. It holds List.of() once the auction screen closes.
	 */
	private volatile List<AhPageListing> lastPage = List.of();

	private AhGuiIndexer() {}

	public List<AhPageListing> lastPage() {
		return lastPage;
	}

	/**
	 * For example, 12 priced out of 30 seen, indexed 5 seconds ago, gives "12$/30 · 5s". It
	 * returns "" until the first index, because lastIndexAt starts at 0. A clock that moves
	 * backwards is clamped to 0 s.
	 */
	public String lastScanSummary() {
		if (lastIndexAt <= 0) return "";
		long ago = Math.max(0L, (System.currentTimeMillis() - lastIndexAt) / 1000L);
		return lastPriced + "$/" + lastSeenSlots + " · " + ago + "s";
	}

	/**
	 * Checks run in order: null, then player inventory screens, then non-container screens. Next,
	 * forceIndexAllChests accepts any other container. Finally the normalized title is tested,
	 * where the whole-word regex accepts "ah - page 2" but not "cash".
	 */
	public static boolean isAhScreen(Screen screen) {
		if (screen == null) return false;
		if (screen instanceof InventoryScreen || screen instanceof CreativeModeInventoryScreen) return false;
		if (!(screen instanceof AbstractContainerScreen<?>)) return false;
		if (DalreTorClientConfig.INSTANCE.forceIndexAllChests) return true;
		String title = screen.getTitle() != null ? screen.getTitle().getString() : "";
		String t = stripColor(title).toLowerCase(Locale.ROOT).trim();
		if (t.isEmpty()) return false;
		// A title containing "order" is rejected before any keyword check, so an order menu is
		// never treated as an auction unless the config override is on.
		if (t.contains("order")) return false;
		return t.contains("auction")
				|| t.matches(".*\\bah\\b.*")
				|| t.startsWith("ah ") || t.endsWith(" ah") || t.equals("ah")
				|| t.contains("ah search")
				|| t.contains("listings")
				|| t.contains("black market")
				|| t.contains("player shop")
				|| t.equals("shop")
				|| t.startsWith("shop ")
				|| t.endsWith(" shop")
				|| t.contains("server shop")
				|| t.contains("buy shop")
				|| t.contains("sell shop")
				|| t.contains("quick buy")
				|| t.contains("quickbuy")
				|| isYourListingsTitle(t);
	}

	/**
	 * Matches any container title containing "order", including "your orders". Unlike isAhScreen,
	 * it ignores forceIndexAllChests.
	 */
	public static boolean isOrderScreen(Screen screen) {
		if (screen == null || !(screen instanceof AbstractContainerScreen<?>)) return false;
		if (screen instanceof InventoryScreen || screen instanceof CreativeModeInventoryScreen) return false;
		String title = screen.getTitle() != null ? screen.getTitle().getString() : "";
		String t = stripColor(title).toLowerCase(Locale.ROOT).trim();
		return t.contains("order");
	}

	public enum MenuKind {
		NONE,
		AH,
		ORDERS_BROWSE,
		ORDERS_SEARCH,
		YOUR_ORDERS,
		PLACE_DIALOG
	}

	/**
	 * Dialogs are tested before the container checks, so a dialog can only be PLACE_DIALOG or
	 * NONE. While SilentOrderPlace is active, every dialog counts as order placement. For
	 * containers, "Orders - Search Results" gives ORDERS_SEARCH and "Orders" gives ORDERS_BROWSE.
	 */
	public static MenuKind classify(Screen screen) {
		if (screen == null) return MenuKind.NONE;
		if (DialogUi.isDialog(screen)) {
			String t = titleKey(screen);
			boolean orderDialog = SilentOrderPlace.active()
					|| t.contains("choose item")
					|| t.contains("enchant")
					|| t.contains("how many")
					|| t.contains("price per")
					|| t.contains("review order");
			return orderDialog ? MenuKind.PLACE_DIALOG : MenuKind.NONE;
		}
		if (screen instanceof InventoryScreen || screen instanceof CreativeModeInventoryScreen) return MenuKind.NONE;
		if (!(screen instanceof AbstractContainerScreen<?>)) return MenuKind.NONE;
		String t = titleKey(screen);
		// This must come before the generic "order" test, or "your orders" would be classified as
		// ORDERS_BROWSE.
		if (t.contains("your order")) return MenuKind.YOUR_ORDERS;
		if (t.contains("order")) {
			if (t.contains("search") || t.contains("result")) return MenuKind.ORDERS_SEARCH;
			return MenuKind.ORDERS_BROWSE;
		}
		if (isAhScreen(screen)) return MenuKind.AH;
		return MenuKind.NONE;
	}

	public static boolean isYourOrdersScreen(Screen screen) {
		return classify(screen) == MenuKind.YOUR_ORDERS;
	}

	/**
	 * The normalized form shared by classify, logging and noteScreen's signature. It is "" when
	 * the screen or its title is null.
	 */
	public static String titleKey(Screen screen) {
		if (screen == null || screen.getTitle() == null) return "";
		return stripColor(screen.getTitle().getString()).toLowerCase(Locale.ROOT).trim();
	}

	/**
	 * Each slot is treated as a 16x16 square whose top-left corner is at leftPos+slot.x,
	 * topPos+slot.y. With leftPos 100 and slot.x 8, mx from 108 up to but not including 124 hits.
	 * The result is the first matching index into menu.slots, or -1 when nothing matches or a read
	 * fails.
	 */
	public static int slotUnderMouse(AbstractContainerScreen<?> screen, double mx, double my) {
		if (screen == null) return -1;
		try {
			int left = readScreenInt(screen, "leftPos");
			int top = readScreenInt(screen, "topPos");
			// Integer.MIN_VALUE is readScreenInt's marker for a field that could not be read.
			if (left == Integer.MIN_VALUE || top == Integer.MIN_VALUE) return -1;
			AbstractContainerMenu menu = screen.getMenu();
			for (int i = 0; i < menu.slots.size(); i++) {
				var slot = menu.slots.get(i);
				int sx = left + slot.x;
				int sy = top + slot.y;
				if (mx >= sx && mx < sx + 16 && my >= sy && my < sy + 16) return i;
			}
		} catch (Throwable ignored) {}
		return -1;
	}

	/**
	 * Accepts only ORDERS_BROWSE, ORDERS_SEARCH and YOUR_ORDERS menus and only container slots. A
	 * slot counts as a selector when its name plus lore contains navigation words such as "next",
	 * "page" or "back", or when its item id is one of the listed icon ids.
	 */
	public static boolean isNativeOrderSelectorSlot(AbstractContainerScreen<?> screen, int slotIndex) {
		if (screen == null || slotIndex < 0) return false;
		MenuKind kind = classify(screen);
		if (kind != MenuKind.ORDERS_BROWSE && kind != MenuKind.ORDERS_SEARCH && kind != MenuKind.YOUR_ORDERS) {
			return false;
		}
		try {
			AbstractContainerMenu menu = screen.getMenu();
			if (slotIndex >= menu.slots.size()) return false;
			int total = menu.slots.size();
			// When a menu has at least 36 slots, the last 36 are taken as the player inventory. A
			// chest menu of 63 slots therefore gives containerEnd 27, and a menu under 36 slots is
			// treated as all container.
			int playerSlots = total >= 36 ? 36 : 0;
			int containerEnd = Math.max(0, total - playerSlots);
			if (slotIndex >= containerEnd) return false;
			var slot = menu.slots.get(slotIndex);
			ItemStack stack = slot.getItem();
			if (stack == null || stack.isEmpty()) return false;
			String id = ItemStacks.idOf(stack).toLowerCase(Locale.ROOT);
			String name = ItemStacks.stripFormatting(ItemStacks.prettyName(stack)).toLowerCase(Locale.ROOT);
			String lore = String.join(" ", ItemStacks.lightLoreLines(stack)).toLowerCase(Locale.ROOT);
			String blob = (name + " " + lore).trim();
			boolean selectorText = blob.contains("your order")
					|| blob.contains("my order")
					|| blob.contains("orders")
					|| blob.contains("new order")
					|| blob.contains("create")
					|| blob.contains("filter")
					|| blob.contains("next")
					|| blob.contains("previous")
					|| blob.contains("prev")
					|| blob.contains("page")
					|| blob.contains("back");
			boolean selectorIcon = id.equals("chest")
					|| id.equals("ender_chest")
					|| id.equals("barrel")
					|| id.endsWith("_sign")
					|| id.equals("paper")
					|| id.equals("book")
					|| id.equals("arrow")
					|| id.contains("glass_pane");
			return selectorText || selectorIcon;
		} catch (Throwable ignored) {
			return false;
		}
	}

	/**
	 * Writes one info line joining the caller's decision and reason with the menu kind, title and
	 * overlay and placement state, so a click can be matched to the state it was decided in.
	 */
	public static void logClick(String decision, String why, Screen screen, int slot) {
		DalreTorMod.LOGGER.info("DalreTor click {} why={} slot={} kind={} title='{}' holdAh={} holdOrder={} place={}",
				decision,
				why,
				slot,
				classify(screen),
				titleKey(screen),
				AhSearchOverlay.holdAhScreen,
				AhSearchOverlay.holdOrderSearch,
				SilentOrderPlace.phaseName());
	}

	/**
	 * Looks the field up on AbstractContainerScreen itself, not on the runtime subclass. Any
	 * reflection failure returns Integer.MIN_VALUE instead of throwing.
	 */
	private static int readScreenInt(Object obj, String name) {
		try {
			Field f = AbstractContainerScreen.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.getInt(obj);
		} catch (Exception ignored) {
			return Integer.MIN_VALUE;
		}
	}

	/**
	 * The signature covers the kind, the title and the overlay and placement state, so this logs
	 * once per transition rather than on every tick.
	 */
	private void noteScreen(Screen screen) {
		String title = titleKey(screen);
		MenuKind kind = classify(screen);
		String sig = kind + "|" + title + "|" + AhSearchOverlay.holdAhScreen
				+ "|" + AhSearchOverlay.holdOrderSearch + "|" + SilentOrderPlace.phaseName();
		if (sig.equals(lastMenuSig)) return;
		lastMenuSig = sig;
		DalreTorMod.LOGGER.info("DalreTor screen kind={} title='{}' holdAh={} holdOrder={} place={}",
				kind,
				title,
				AhSearchOverlay.holdAhScreen,
				AhSearchOverlay.holdOrderSearch,
				SilentOrderPlace.phaseName());
	}

	/**
	 * A one-entry memo for hasAddItemChrome, keyed by the player's tickCount and the identity hash
	 * of the menu.
	 */
	private static int chromeTick = Integer.MIN_VALUE;
	private static int chromeMenuId = 0;
	private static boolean chromeHit = false;

	/**
	 * Looks in container slots only for names such as "click to add" or "add item", or names with
	 * both "add" and "order". Repeated calls in the same tick on the same menu return the cached
	 * result. With no player the tick stays 0, so the cache holds until the menu changes.
	 */
	public static boolean hasAddItemChrome(Screen screen) {
		if (!(screen instanceof AbstractContainerScreen<?> handled)) return false;
		int tick = 0;
		Minecraft mc = Minecraft.getInstance();
		if (mc != null && mc.player != null) tick = mc.player.tickCount;
		int menuId = System.identityHashCode(handled.getMenu());
		if (tick == chromeTick && menuId == chromeMenuId) return chromeHit;
		boolean hit = false;
		try {
			AbstractContainerMenu menu = handled.getMenu();
			int total = menu.slots.size();
			int playerSlots = total >= 36 ? 36 : 0;
			int end = Math.max(0, total - playerSlots);
			for (int i = 0; i < end; i++) {
				var slot = menu.slots.get(i);
				ItemStack stack = slot.getItem();
				if (stack == null || stack.isEmpty()) continue;
				String name = ItemStacks.stripFormatting(ItemStacks.prettyName(stack)).toLowerCase(Locale.ROOT);
				if (name.contains("click to add")
						|| name.contains("add item")
						|| name.contains("click to create")
						|| (name.contains("add") && name.contains("order"))) {
					hit = true;
					break;
				}
			}
		} catch (Throwable ignored) {}
		chromeTick = tick;
		chromeMenuId = menuId;
		chromeHit = hit;
		return hit;
	}

	/**
	 * Covers every order title except YOUR_ORDERS, so ORDERS_SEARCH screens also count as browse
	 * here.
	 */
	public static boolean isOrdersBrowseScreen(Screen screen) {
		if (!isOrderScreen(screen)) return false;
		return !isYourOrdersScreen(screen);
	}

	public static boolean isOrderMenu(Screen screen) {
		return isOrderScreen(screen);
	}

	public static boolean isShopScreen(Screen screen) {
		if (screen == null || !(screen instanceof AbstractContainerScreen<?>)) return false;
		if (screen instanceof InventoryScreen || screen instanceof CreativeModeInventoryScreen) return false;
		String title = screen.getTitle() != null ? screen.getTitle().getString() : "";
		String t = stripColor(title).toLowerCase(Locale.ROOT).trim();
		return t.equals("shop")
				|| t.startsWith("shop ")
				|| t.endsWith(" shop")
				|| t.contains("server shop")
				|| t.contains("buy shop")
				|| t.contains("sell shop")
				|| t.contains("player shop")
				|| t.contains("quick buy")
				|| t.contains("quickbuy")
				|| t.equals("buy")
				|| t.startsWith("buy ")
				|| t.contains("buy menu");
	}

	public static boolean isShopOnlyScreen(Screen screen) {
		if (!isShopScreen(screen)) return false;
		String title = screen.getTitle() != null ? screen.getTitle().getString() : "";
		String t = stripColor(title).toLowerCase(Locale.ROOT).trim();
		return t.contains("shop")
				|| t.contains("quick buy")
				|| t.contains("quickbuy")
				|| t.equals("buy")
				|| t.startsWith("buy ")
				|| t.contains("buy menu");
	}

	/**
	 * Shop titles are excluded even though isAhScreen accepts some of them, such as "player shop",
	 * so tick never indexes those screens.
	 */
	public static boolean isSearchMenu(Screen screen) {
		if (isYourOrdersScreen(screen)) return false;
		if (isShopScreen(screen) || isShopOnlyScreen(screen)) return false;
		return isAhScreen(screen) || isOrdersBrowseScreen(screen);
	}

	/**
	 * Returns "order" for any title containing "order", otherwise "ah".
	 */
	public static String searchCommandPrefix(Screen screen) {
		if (isOrderScreen(screen)) return "order";
		return "ah";
	}

	/**
	 * Unlike the other title tests, this does not trim, exclude inventories or require a container
	 * screen.
	 */
	public static boolean isYourListingsScreen(Screen screen) {
		if (screen == null || screen.getTitle() == null) return false;
		return isYourListingsTitle(stripColor(screen.getTitle().getString()).toLowerCase(Locale.ROOT));
	}

	/**
	 * The last clause matches looser wording. For example, "your sales" matches through "your"
	 * plus "sale".
	 */
	private static boolean isYourListingsTitle(String t) {
		if (t == null || t.isBlank()) return false;
		return t.contains("your item")
				|| t.contains("your listing")
				|| t.contains("your auction")
				|| t.contains("my listing")
				|| t.contains("my item")
				|| t.contains("my auction")
				|| t.contains("active listing")
				|| t.contains("listed item")
				|| (t.contains("your") && (t.contains("ah") || t.contains("auction") || t.contains("sale")));
	}

	/**
	 * Removes each § and the character after it, so "§6Auction" becomes "Auction".
	 */
	private static String stripColor(String s) {
		if (s == null) return "";
		return s.replaceAll("§.", "").replaceAll("\\u00A7.", "");
	}

	/**
	 * Summary counters written at the end of each full parse and read by lastScanSummary.
	 */
	private volatile int lastSeenSlots;
	private volatile int lastPriced;
	private volatile long lastIndexAt;
	private volatile String lastTitle = "";
	private String lastMenuSig = "";
	/**
	 * The key combines the id, count, name hash, damage and lore quote, so identical listings
	 * reuse their parsed total. The map is cleared entirely once it grows past 400 entries.
	 */
	private final java.util.Map<String, Double> priceCache = new java.util.HashMap<>();
	/** Each item's going unit rate as it stood before the current page's asks were noted. */
	private final Map<String, Double> pageGoing = new HashMap<>();

	/**
	 * Uses the snapshot taken before this page's asks were noted, and falls back to the database's
	 * current rate for items not on the page.
	 */
	public double goingBeforePage(String itemId) {
		Double going = pageGoing.get(itemId);
		return going != null ? going : MarketLocalDb.INSTANCE.goingUnit(itemId);
	}

	private boolean wasAhOpen;
	private boolean wasSearchOpen;
	private boolean wasYourOrdersOpen;

	/**
	 * The your-orders close check runs before the search-menu branch, because that branch returns
	 * early. Close cleanup for search and auction screens runs only when no search menu is open on
	 * this tick.
	 */
	public void tick(Minecraft client) {
		if (client == null || client.player == null) return;
		Screen screen = ClientGui.screen(client);
		noteScreen(screen);
		boolean yourOrders = isYourOrdersScreen(screen);
		// The order overlay is cleared once when the your-orders screen closes, but not while an
		// order price refresh is running.
		if (wasYourOrdersOpen && !yourOrders) {
			wasYourOrdersOpen = false;
			if (!OrderPriceRefresh.active()) {
				OrderPlaceOverlay.INSTANCE.clearWhenClosed();
			}
		}
		if (yourOrders) {
			wasYourOrdersOpen = true;
		}

		boolean searchMenu = isSearchMenu(screen);
		if (screen instanceof AbstractContainerScreen<?> handled && searchMenu) {
			wasSearchOpen = true;
			// Order browse pages go to scanOrderBids, which has its own 500 ms throttle, and skip
			// the auction parse.
			if (isOrdersBrowseScreen(screen)) {
				wasAhOpen = false;
				scanOrderBids(client, handled);
				return;
			}
			if (!isAhScreen(screen)) {
				wasAhOpen = false;
				return;
			}
			wasAhOpen = true;
			long now = System.currentTimeMillis();
			if (now - lastScanMs < 400) return;

			String title = screen.getTitle() != null ? screen.getTitle().getString() : "";
			AbstractContainerMenu handler = handled.getMenu();
			int totalSlots = handler.slots.size();
			int playerSlots = totalSlots >= 36 ? 36 : 0;
			int containerEnd = Math.max(0, totalSlots - playerSlots);
			// A quick first pass fingerprints the page. Any change in id, count, damage, name or
			// lore quote of a non-junk stack changes the hash and triggers a full parse.
			int hash = title.hashCode() * 31 + totalSlots;
			int quickSeen = 0;
			for (int i = 0; i < containerEnd && i < totalSlots; i++) {
				var slot = handler.slots.get(i);
				ItemStack stack = slot.getItem();
				if (stack == null || stack.isEmpty()) continue;
				String itemId = ItemStacks.idOf(stack);
				String display = ItemStacks.prettyName(stack);
				if (ItemStacks.isAhUiJunk(itemId, display)) continue;
				quickSeen++;
				hash = 31 * hash + itemId.hashCode() + stack.getCount() * 17 + stack.getDamageValue() * 3 + display.hashCode() + java.util.Objects.hashCode(ItemStacks.listingQuoteFromLore(stack));
			}
			boolean changed = hash != lastScreenHash;
			// An unchanged, non-empty page is not parsed again for 2500 ms. lastIndexAt is still
			// bumped, so the summary age stays current.
			if (!changed && now - lastFullParseMs < 2500 && !lastPage.isEmpty()) {
				lastScanMs = now;
				lastIndexAt = now;
				return;
			}
			// The going-rate snapshot is cleared only when the page changes. computeIfAbsent below
			// keeps the first value, so the snapshot reflects rates from before this page's asks
			// were noted.
			if (changed) pageGoing.clear();

			List<MarketBridge.Listing> forBridge = new ArrayList<>();
			List<AhPageListing> page = new ArrayList<>();
			double pageTotal = 0.0;
			int priced = 0;
			int seen = 0;
			List<String> pageLines = new ArrayList<>();
			for (int i = 0; i < containerEnd && i < totalSlots; i++) {
				var slot = handler.slots.get(i);
				ItemStack stack = slot.getItem();
				if (stack == null || stack.isEmpty()) continue;
				String itemId = ItemStacks.idOf(stack);
				String display = ItemStacks.prettyName(stack);
				if (ItemStacks.isAhUiJunk(itemId, display)) continue;
				seen++;
				int count = stack.getCount();
				int maxStack = Math.max(1, stack.getMaxStackSize());
				boolean shulker = ItemStacks.isShulker(stack);
				ItemStacks.ListingQuote quote = ItemStacks.listingQuoteFromLore(stack);
				String cacheKey = itemId + "|" + count + "|" + display.hashCode() + "|" + stack.getDamageValue() + "|" + quote;
				Double listingTotal = priceCache.get(cacheKey);
				boolean loreEach = false;
				// The total is resolved from the cache first, then from the lore quote, then by
				// parsing the display name. Only a non-null result is cached.
				if (listingTotal == null) {
					if (quote != null) {
						listingTotal = quote.amount();
						loreEach = quote.perEach();
					}
					if (listingTotal == null) listingTotal = MoneyFmt.parse(display);
					if (listingTotal != null) {
						priceCache.put(cacheKey, listingTotal);
						if (priceCache.size() > 400) priceCache.clear();
					}
				} else {
					// The cache stores only the amount, so on a hit the each-versus-stack hint is
					// read again from the lore.
					loreEach = ItemStacks.loreSaysEach(stack);
				}
				double unit = 0;
				double stackPrice = 0;
				boolean listingIsStackTotal = false;
				if (listingTotal != null && MoneyFmt.isSaneUnit(listingTotal)) {
					// A shulker's price is always taken as the price of the whole box, with no
					// unit split.
					if (shulker) {
						stackPrice = listingTotal;
						unit = listingTotal;
					} else {
						double[] us = resolveUnitAndStack(itemId, listingTotal, count, maxStack, loreEach);
						unit = us[0];
						stackPrice = us[1];
						listingIsStackTotal = us[2] > 0.5;
					}
				}
				// An implausible unit is zeroed, unless the listing was judged a stack total,
				// since that unit may be small but valid.
				if (!MoneyFmt.isSaneUnit(unit) && !listingIsStackTotal) {
					unit = 0;
					stackPrice = 0;
				}
				Map<String, Integer> contents = shulker ? ItemStacks.containerContents(stack) : Map.of();
				int contentKinds = contents.size();
				int contentCount = 0;
				for (int c : contents.values()) contentCount += c;
				// When the per-item contents map is empty, the count falls back to the box's total
				// contents.
				if (contentCount == 0 && shulker) contentCount = ItemStacks.totalContents(stack);
				boolean filled = shulker && ItemStacks.isShulkerBulkFilled(stack);
				String contentIds = contents.isEmpty() ? "" : String.join(" ", contents.keySet());
				double pageUnit = unit;
				// For a stack total of 6400 on 64 items, the page unit becomes 6400 / 64 = 100.
				if (listingIsStackTotal && count > 0 && MoneyFmt.isSaneUnit(stackPrice)) {
					pageUnit = stackPrice / count;
				}
				pageGoing.computeIfAbsent(itemId, MarketLocalDb.INSTANCE::goingUnit);
				page.add(new AhPageListing(i, itemId, display, count, maxStack, pageUnit, stackPrice,
						shulker, filled, contentKinds, contentCount, contentIds));
				// A full stack of an item with max stack size of at least 16 that is priced as a
				// stack total is recorded as a stack sample. Otherwise the unit is recorded, with
				// a stack total given only for full stacks.
				if (!shulker && listingTotal != null && MoneyFmt.isSaneUnit(listingTotal)) {
					CommunityCaptureHook.capture(client, "auction", stack, pageUnit, now);
					if (listingIsStackTotal && count >= maxStack && maxStack >= 16) {
						MarketLocalDb.INSTANCE.observeStackTotal(itemId, display, stackPrice);
					} else if (MoneyFmt.isSaneUnit(unit)) {
						double stackTot = (count >= maxStack && maxStack >= 16) ? unit * count : 0;
						MarketLocalDb.INSTANCE.observe(itemId, display, unit, count, stackTot);
					}
					// The stack price is preferred over unit times count. Values above 24e12 are
					// left out of the page total, although the listing still counts as priced.
					double add = (stackPrice > 0 && MoneyFmt.isSaneUnit(stackPrice)) ? stackPrice : unit * count;
					if (add > 0 && add <= 24e12) pageTotal += add;
					priced++;
					if (pageLines.size() < 8) {
						pageLines.add(display + " " + MoneyFmt.format(listingTotal));
					}
					forBridge.add(new MarketBridge.Listing(itemId, display, listingIsStackTotal && count > 0 ? listingTotal / count : unit,
							stackPrice > 0 ? stackPrice : unit * Math.max(1, count), count));
				} else if (shulker && filled && stackPrice > 0 && MoneyFmt.isSaneUnit(stackPrice)) {
					if (contentKinds == 1 && contentCount >= 1664) {
						String cid = contents.keySet().iterator().next();
						MarketLocalDb.INSTANCE.observeShulk(cid, stackPrice, contentCount);
					}
					pageTotal += stackPrice;
					priced++;
					if (pageLines.size() < 8) pageLines.add(display + " " + MoneyFmt.format(stackPrice));
					forBridge.add(new MarketBridge.Listing(itemId, display, stackPrice, stackPrice, 1));
				}
			}
			lastPage = Collections.unmodifiableList(page);
			// Keeps the cheapest unit ask per item id, lowercased and with "minecraft:" removed.
			// Rows at 90 and 80 for the same item give 80.
			java.util.Map<String, Double> liveAsks = new java.util.HashMap<>();
			for (AhPageListing row : page) {
				if (row == null || row.itemId == null || !(row.unitPrice > 0)) continue;
				if (ItemStacks.isAhUiJunk(row.itemId, row.name)) continue;
				if (!MoneyFmt.isSaneUnit(row.unitPrice)) continue;
				String id = row.itemId.toLowerCase(java.util.Locale.ROOT).replace("minecraft:", "");
				liveAsks.merge(id, row.unitPrice, Math::min);
			}
			if (!liveAsks.isEmpty()) MarketLocalDb.INSTANCE.noteLiveAsks(liveAsks);

			lastSeenSlots = seen;
			lastPriced = priced;
			lastIndexAt = now;
			lastTitle = stripColor(title);
			lastScanMs = now;
			lastFullParseMs = now;
			lastScreenHash = hash;

			// On a your-listings page, every non-junk row counts as one active order.
			if (isYourListingsTitle(lastTitle.toLowerCase(Locale.ROOT))) {
				int orders = 0;
				for (AhPageListing row : page) {
					if (row == null || ItemStacks.isAhUiJunk(row.itemId, row.name)) continue;
					orders++;
				}
				MarketLocalDb.INSTANCE.setActiveOrders(orders, lastTitle);
			}

			MarketLocalDb.INSTANCE.lastPageTotal = pageTotal;
			MarketLocalDb.INSTANCE.lastPageItems = priced;
			MarketLocalDb.INSTANCE.lastPageTitle = lastTitle;
			MarketLocalDb.INSTANCE.lastPageLines = pageLines;
			MarketLocalDb.INSTANCE.lastScanAt = now;
			MarketLocalDb.INSTANCE.lastScanSeen = seen;
			MarketLocalDb.INSTANCE.lastScanPriced = priced;
			// Page stats are published into the database fields before the save, so a save
			// triggered by a changed page includes them.
			MarketLocalDb.INSTANCE.saveIfNeeded(changed);

			long lastBook = lastBookPushMs;
			// Listings are posted only when the page changed. The full book is posted on change,
			// or at least 60 s after the last push.
			if (DalreTorClientConfig.INSTANCE.syncToSite) {
				if (!forBridge.isEmpty() && changed) {
					MarketBridge.INSTANCE.postListings(forBridge);
				}
				if (changed || (now - lastBook) > 60000L) {
					lastBookPushMs = now;
					MarketBridge.INSTANCE.postFullBook(MarketLocalDb.INSTANCE.all().values());
				}
			}
			if (changed) {
				DalreTorMod.LOGGER.info("DalreTor AH: {} priced / {} seen · total {} · book {}",
						priced, seen, MoneyFmt.format(pageTotal), MarketLocalDb.INSTANCE.size());
			}
			return;
		}

		// Runs once after a search menu closes. It clears the search overlay and flushes order
		// bids with the true flag.
		if (wasSearchOpen) {
			wasSearchOpen = false;
			AhSearchOverlay.INSTANCE.clearWhenClosed();
			MarketLocalDb.INSTANCE.flushOrderBids(true);
		}
		// Resetting the hash makes the next auction page count as changed and clears the previous
		// page.
		if (wasAhOpen) {
			wasAhOpen = false;
			lastScreenHash = 0;
			lastPage = List.of();
		}
	}

	private long lastBookPushMs = 0;
	private long lastOrderBidScanMs = 0;
	private int lastOrderBidHash = 0;

	/**
	 * Scans at most once per 500 ms. All bids for each item are collected in slot order and
	 * replace that item's stored bids, while items absent from the page are left untouched. The
	 * first bid seen per item, not the highest, is the one captured.
	 */
	private void scanOrderBids(Minecraft client, AbstractContainerScreen<?> handled) {
		long now = System.currentTimeMillis();
		if (now - lastOrderBidScanMs < 500) return;
		AbstractContainerMenu handler = handled.getMenu();
		int totalSlots = handler.slots.size();
		int playerSlots = totalSlots >= 36 ? 36 : 0;
		int containerEnd = Math.max(0, totalSlots - playerSlots);
		int hash = 1;
		int priced = 0;
		java.util.Map<String, List<Double>> pageBids = new java.util.LinkedHashMap<>();
		java.util.Map<String, ItemStack> bestStacks = new java.util.LinkedHashMap<>();
		java.util.Map<String, Double> bestBids = new java.util.LinkedHashMap<>();
		for (int i = 0; i < containerEnd && i < totalSlots; i++) {
			var slot = handler.slots.get(i);
			ItemStack stack = slot.getItem();
			if (stack == null || stack.isEmpty()) continue;
			String itemId = ItemStacks.idOf(stack);
			String display = ItemStacks.prettyName(stack);
			if (ItemStacks.isAhUiJunk(itemId, display)) continue;
			Double bid = ItemStacks.orderUnitPrice(stack);
			if (bid == null) continue;
			if (!MoneyFmt.isLegitUnit(itemId, bid)) continue;
			// Bids under 50,000 on items priced each rather than per stack are skipped.
			if (ItemStacks.isPricedEachNotStack(itemId) && bid < 50_000) continue;
			pageBids.computeIfAbsent(itemId, k -> new ArrayList<>()).add(bid);
			if (!bestBids.containsKey(itemId)) {
				bestBids.put(itemId, bid);
				bestStacks.put(itemId, stack);
			}
			priced++;
			hash = 31 * hash + itemId.hashCode() + bid.hashCode() + stack.getCount();
		}
		for (var entry : pageBids.entrySet()) {
			MarketLocalDb.INSTANCE.replaceOrderBids(entry.getKey(), entry.getValue());
		}
		for (var entry : bestBids.entrySet()) {
			CommunityCaptureHook.capture(client, "orders", bestStacks.get(entry.getKey()), entry.getValue(), now);
		}
		lastOrderBidScanMs = now;
		MarketLocalDb.INSTANCE.lastOrderBidScanAt = now;
		MarketLocalDb.INSTANCE.lastOrderBidPriced = priced;
		MarketLocalDb.INSTANCE.flushOrderBids(false);
		// The hash is used only to suppress repeated log lines. It logs only when the priced set
		// changes and at least one bid was priced.
		if (hash != lastOrderBidHash && priced > 0) {
			lastOrderBidHash = hash;
			DalreTorMod.LOGGER.info("DalreTor orders bid scan: {} priced on page", priced);
		}
	}

	/**
	 * Returns {unit, stackPrice, flag}, where a flag of 1 means the listing price is a whole-stack
	 * total. Example: 64 items at 6400 with unitBook and goingEach both 100 fail the two per-unit
	 * checks. The third check passes with implied 100, and since goingEach is near implied, the
	 * result is {100, 6400, 1}.
	 */
	private static double[] resolveUnitAndStack(
			String itemId,
			double listing,
			int count,
			int maxStack,
			boolean loreEach) {
		int n = Math.max(1, count);
		// Items priced each, or lore that says "each", are always treated as per-unit.
		if (ItemStacks.isPricedEachNotStack(itemId) || loreEach) {
			return new double[]{listing, listing * n, 0};
		}
		// Only full stacks of items with max stack size of at least 16 can be read as stack
		// totals.
		if (count < maxStack || maxStack < 16 || count < 16) {
			return new double[]{listing, listing * n, 0};
		}
		double unitBook = MarketLocalDb.INSTANCE.unitSamplesGoing(itemId);
		double stackBook = MarketLocalDb.INSTANCE.stackSamplesGoing(itemId);
		double goingEach = MarketLocalDb.INSTANCE.goingUnit(itemId);
		// A listing within 0.35 to 3 times a per-unit reference is taken as a unit price.
		if (MoneyFmt.isSaneUnit(unitBook) && listing >= unitBook * 0.35 && listing <= unitBook * 3.0) {
			return new double[]{listing, listing * n, 0};
		}
		if (MoneyFmt.isSaneUnit(goingEach) && listing >= goingEach * 0.35 && listing <= goingEach * 3.0) {
			return new double[]{listing, listing * n, 0};
		}
		// The listing is near unitBook times count. It stays per-unit only when unitBook is within
		// 50% of the implied unit and goingEach does not back the implied unit.
		if (MoneyFmt.isSaneUnit(unitBook) && unitBook > 0
				&& listing >= unitBook * n * 0.35 && listing <= unitBook * n * 3.0) {
			double implied = listing / n;
			boolean unitLooksLikeDiv64OfListing = Math.abs(unitBook - implied) / Math.max(implied, 1.0) <= 0.50
					&& !(MoneyFmt.isSaneUnit(goingEach) && goingEach >= implied * 0.35 && goingEach <= implied * 3.0);
			if (unitLooksLikeDiv64OfListing) {
				return new double[]{listing, listing * n, 0};
			}
			return new double[]{implied, listing, 1};
		}
		// A listing near the stack-sample rate is a stack total, unless it is under 8 times the
		// going unit rate.
		if (MoneyFmt.isSaneUnit(stackBook) && listing >= stackBook * 0.35 && listing <= stackBook * 3.0) {
			if (!MoneyFmt.isSaneUnit(goingEach) || !(listing < goingEach * 8.0)) {
				return new double[]{listing / n, listing, 1};
			}
		}
		// With no reference that matches, the listing is treated as a unit price.
		return new double[]{listing, listing * n, 0};
	}
}
