/*
 * Moves through auction house pages by left-clicking the open menu's next or previous slot,
 * falling back to sending "ah next" or "ah prev", and jumps directly with "ah <page>". knownPage
 * is a local page estimate that each move updates and parseTitle can overwrite. goPage and
 * navigate share lastNavMs, so a call within 350 ms of the last accepted one returns false. Each
 * result is reported in the action-bar overlay.
 */
package app.dalretor.market;

import app.dalretor.AhGuiIndexer;
import app.dalretor.ClientGui;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class AhPageNav {
	public static final AhPageNav INSTANCE = new AhPageNav();

	private long lastNavMs;
	/**
	 * Starts at 1 and is held at 1 or more; it is only counted, so it can differ from the server's
	 * page if a click did not turn the page.
	 */
	private int knownPage = 1;

	private AhPageNav() {
	}

	public int knownPage() {
		return Math.max(1, knownPage);
	}

	public void setKnownPage(int page) {
		this.knownPage = Math.max(1, page);
	}

	/** Parse "Page 3" style titles when available. */
	public void parseTitle(String title) {
		if (title == null || title.isBlank()) return;
		// Formatting codes are a section sign plus one character. "§6Auction Page #3" becomes
		// "Auction Page #3" and parses 3; the first match wins, and a number too big for int
		// leaves knownPage unchanged.
		String t = title.replaceAll("§.", "").replaceAll("\\u00A7.", "");
		Matcher m = Pattern.compile("(?i)page\\s*[#:]?\\s*(\\d+)").matcher(t);
		if (m.find()) {
			try {
				knownPage = Math.max(1, Integer.parseInt(m.group(1)));
			} catch (NumberFormatException ignored) {
			}
		}
	}

	public boolean prev(Minecraft client) {
		return navigate(client, false);
	}

	public boolean next(Minecraft client) {
		return navigate(client, true);
	}

	/** Jump to a specific AH page via `/ah <page>`. */
	public boolean goPage(Minecraft client, int page) {
		if (client == null || client.player == null) return false;
		int target = Math.max(1, page);
		long now = System.currentTimeMillis();
		// The stamp and knownPage are set before the connection is checked, so a failed send still
		// blocks the next 350 ms and keeps the new page number.
		if (now - lastNavMs < 350) return false;
		lastNavMs = now;
		knownPage = target;
		try {
			if (client.getConnection() == null) return false;
			client.getConnection().sendCommand("ah " + target);
			client.player.sendOverlayMessage(Component.literal(
					"§dDalreTor §7AH page §f" + target));
			return true;
		} catch (Exception ignored) {
			return false;
		}
	}

	private boolean navigate(Minecraft client, boolean forward) {
		if (client == null || client.player == null) return false;
		long now = System.currentTimeMillis();
		if (now - lastNavMs < 350) return false;
		// The stamp is set before the screen checks, so a call on a non-auction screen also starts
		// the cooldown.
		lastNavMs = now;

		if (!(ClientGui.screen(client) instanceof AbstractContainerScreen<?> screen)) return false;
		if (!AhGuiIndexer.isAhScreen(screen)) return false;

		int slot = findNavSlot(screen, forward);
		if (slot >= 0 && clickSlot(client, screen, slot)) {
			// Clamped, so prev on page 1 stays on 1.
			knownPage = Math.max(1, knownPage + (forward ? 1 : -1));
			client.player.sendOverlayMessage(Component.literal(
					"§dDalreTor §7" + (forward ? "next" : "prev") + " page §8· §f" + knownPage));
			return true;
		}

		//fallback: type the same command players use (/ah next · /ah prev)
		try {
			if (client.getConnection() != null) {
				String cmd = forward ? "ah next" : "ah prev";
				client.getConnection().sendCommand(cmd);
				knownPage = Math.max(1, knownPage + (forward ? 1 : -1));
				client.player.sendOverlayMessage(Component.literal(
						"§dDalreTor §7" + cmd + " §8· page ~" + knownPage));
				return true;
			}
		} catch (Exception ignored) {
		}

		// Reached only with no connection or when sending threw.
		client.player.sendOverlayMessage(Component.literal(
				"§cDalreTor §7couldn't find AH " + (forward ? "next" : "prev") + " button"));
		return false;
	}

	/**
	 * Returns the first slot clearly named for the direction. An unnamed arrow counts by side: x
	 * above 80 means next, below 80 means prev, exactly 80 neither. Failing that, it returns the
	 * last slot whose name merely contains "next", or "prev" or "back", else -1. Example: "Next →"
	 * is not an exact match, but becomes best.
	 */
	private int findNavSlot(AbstractContainerScreen<?> screen, boolean forward) {
		AbstractContainerMenu menu = screen.getMenu();
		int best = -1;
		for (int i = 0; i < menu.slots.size(); i++) {
			Slot slot = menu.slots.get(i);
			ItemStack stack = slot.getItem();
			if (stack == null || stack.isEmpty()) continue;
			String name = ItemStacks.stripFormatting(ItemStacks.prettyName(stack)).toLowerCase();
			String id = ItemStacks.idOf(stack);
			boolean isNext = name.contains("next page") || name.equals("next") || (name.contains("next") && name.contains("page"));
			boolean isPrev = name.contains("previous page") || name.contains("prev page")
					|| name.equals("previous") || name.equals("prev") || name.equals("back")
					|| (name.contains("previous") && name.contains("page"));
			if (!isNext && !isPrev && (id.contains("arrow") || id.equals("spectral_arrow"))) {
				//unnamed arrows: left side = prev, right side = next
				if (forward && slot.x > 80) isNext = true;
				if (!forward && slot.x < 80) isPrev = true;
			}
			if (forward && isNext) return i;
			if (!forward && isPrev) return i;
			if (forward && name.contains("next")) best = i;
			if (!forward && (name.contains("prev") || name.contains("back"))) best = i;
		}
		return best;
	}

	private boolean clickSlot(Minecraft client, AbstractContainerScreen<?> screen, int slotIndex) {
		return clickSlotPublic(client, screen, slotIndex);
	}

	/** Left-click a container slot on the client (menu buttons like AH next/prev). */
	public static boolean clickSlotPublic(Minecraft client, AbstractContainerScreen<?> screen, int slotIndex) {
		try {
			AbstractContainerMenu menu = screen.getMenu();
			if (slotIndex < 0 || slotIndex >= menu.slots.size()) return false;
			// gameMode and player are null when no world is loaded.
			if (client.gameMode == null || client.player == null) return false;
			// Button 0 with PICKUP is a plain left click on that slot, sent through the game mode.
			client.gameMode.handleContainerInput(menu.containerId, slotIndex, 0, ContainerInput.PICKUP, client.player);
			return true;
		} catch (Throwable ignored) {
			return false;
		}
	}
}
