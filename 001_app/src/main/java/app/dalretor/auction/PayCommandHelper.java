package app.dalretor.auction;

import app.dalretor.ClientGui;
import app.dalretor.DalreTorMod;
import app.dalretor.market.MoneyFmt;

import net.minecraft.client.Minecraft;

/**
 * Builds in-game {@code /pay} commands from auction results and fills the chat bar (or copies to clipboard).
 */
public final class PayCommandHelper {

	private PayCommandHelper() {}

	/** Format a number with compact units: 2000000000 → "2b", 2000000 → "2m", 90000 → "90k", 950 → "950". */
	public static String formatAmount(double amount) {
		// Non-finite, zero and negative amounts all render as "0", so a bad value never becomes a
		// real-looking amount.
		if (!Double.isFinite(amount) || amount <= 0) return "0";
		// A suffix is used only when the amount is within 1 of a whole multiple of the unit. For
		// example 1,500,000 falls through to "1500k" and 1,234,567 to "1234567".
		if (amount >= 1_000_000_000 && amount % 1_000_000_000 < 1) {
			return String.format(java.util.Locale.US, "%.0fb", amount / 1_000_000_000);
		}
		if (amount >= 1_000_000 && amount % 1_000_000 < 1) {
			return String.format(java.util.Locale.US, "%.0fm", amount / 1_000_000);
		}
		if (amount >= 1_000 && amount % 1_000 < 1) {
			return String.format(java.util.Locale.US, "%.0fk", amount / 1_000);
		}
		if (amount >= 1_000) return String.format(java.util.Locale.US, "%.0f", amount);
		return String.format(java.util.Locale.US, "%.0f", amount);
	}

	/** Strip formatting and keep characters Minecraft accepts in IGNs (+ Bedrock {@code .} prefix). */
	public static String sanitizeIgn(String player) {
		if (player == null) return "";
		// Section codes are removed before the character filter; the filter alone would drop the §
		// but keep the code letter after it as part of the name.
		String n = player.trim().replace('\u00A0', ' ').replaceAll("§.", "").replaceAll("[^A-Za-z0-9_.]", "").trim();
		// Only a leading dot survives, as the Bedrock prefix. Inner dots are removed in both
		// branches, and a lone "." becomes "".
		boolean bedrock = n.startsWith(".");
		if (bedrock) {
			String rest = n.substring(1).replace(".", "");
			n = rest.isEmpty() ? "" : "." + rest;
		} else {
			n = n.replace(".", "");
		}
		return n;
	}

	/** Full {@code /pay} command string for a player and amount. */
	public static String payCommand(String player, double amount) {
		String name = sanitizeIgn(player);
		return "/pay " + name + " " + formatAmount(amount);
	}

	/** Pay a player back according to the pay mode: send directly, copy to clipboard, or prefill chat. */
	public static void payBack(String player, double amount, boolean doubleIt) {
		final double amt = doubleIt ? amount * 2.0 : amount;
		// The check runs after doubling, since the doubled value is what is paid.
		if (player == null || player.isBlank() || amt <= 0) return;
		final String cmd = payCommand(player, amt);
		final Minecraft mc = Minecraft.getInstance();
		if (mc == null) return;

		// One-click mode: send immediately, no chat screen interaction needed.
		if (AuctionPrefs.INSTANCE.payBackOneClick && sendNow(mc, cmd)) return;

		// A null mode and any unrecognised mode both end up in the prefill path.
		String mode = AuctionPrefs.INSTANCE.payMode;
		if (mode == null) mode = "fill";
		switch (mode.toLowerCase(java.util.Locale.ROOT)) {
			case "send" -> {
				// If the direct send fails, for example when not connected, the command is
				// prefilled or copied so it is not lost.
				if (!sendNow(mc, cmd)) fillOrCopy(mc, cmd);
			}
			case "clipboard" -> {
				copyClipboard(cmd);
				overlay(mc, "§dCopied §f" + cmd + " §7(paste in chat)");
			}
			default -> fillOrCopy(mc, cmd);
		}
	}

	/** Send without opening a chat screen (only while connected). */
	public static boolean sendNow(Minecraft mc, String cmd) {
		if (mc == null || cmd == null || cmd.isBlank()) return false;
		try {
			if (mc.getConnection() == null) return false;
			// sendCommand takes the command without its leading slash.
			String bare = cmd.startsWith("/") ? cmd.substring(1) : cmd;
			mc.getConnection().sendCommand(bare);
			overlay(mc, "§aSent §f" + cmd);
			return true;
		} catch (Exception e) {
			DalreTorMod.LOGGER.debug("pay send failed: {}", e.toString());
			return false;
		}
	}

	private static void fillOrCopy(Minecraft mc, String cmd) {
		try {
			// The chat bar is opened holding the command; nothing is sent until the player presses
			// Enter.
			ClientGui.setScreen(mc, new net.minecraft.client.gui.screens.ChatScreen(cmd, false));
			overlay(mc, "§dPay ready §7— Enter to send · Esc cancel");
		} catch (Throwable t) {
			DalreTorMod.LOGGER.debug("ChatScreen fill failed: {}", t.toString());
			copyClipboard(cmd);
			overlay(mc, "§dCopied §f" + cmd);
		}
	}

	public static void copyClipboard(String text) {
		try {
			Minecraft mc = Minecraft.getInstance();
			if (mc != null && mc.keyboardHandler != null) {
				mc.keyboardHandler.setClipboard(text);
			}
		} catch (Throwable t) {
			DalreTorMod.LOGGER.debug("clipboard: {}", t.toString());
		}
	}

	/**
	 * Overlay messages are dropped when there is no player.
	 */
	private static void overlay(Minecraft mc, String msg) {
		if (mc.player != null) {
			mc.player.sendOverlayMessage(net.minecraft.network.chat.Component.literal(msg));
		}
	}

	/** Display label for an amount via {@link MoneyFmt}. */
	public static String moneyLabel(double amount) {
		return MoneyFmt.format(amount);
	}
}
