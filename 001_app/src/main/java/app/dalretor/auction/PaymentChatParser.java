package app.dalretor.auction;

import app.dalretor.market.MoneyFmt;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses money events from chat.
 * Supports k/m/b suffixes (e.g. {@code 50k}, {@code 1.5m}, {@code 2b}).
 *
 * <p>Colour/format codes are stripped before matching, and the patterns are anchored to the start
 * of the line, so decorated text can't easily fake the structure of a payment message.
 */
public final class PaymentChatParser {

	/**
	 * Player-ish name token. We deliberately exclude whitespace, {@code §} codes, and most
	 * punctuation so a decorated "name" can't smuggle extra words into the capture group.
	 */
	private static final String NAME = "(\\.?[A-Za-z0-9_]{2,16})";
	/** Money amount: digits with optional , . and a single trailing k/m/b. */
	private static final String AMT = "([\\d.,]+\\s*[kmbKMB]?)";

	/** Strict: the line STARTS with the sender name directly, then "paid you". */
	private static final Pattern PAID_YOU = Pattern.compile(
			"(?i)^\\s*(?:\\[.*?\\]\\s*)*(?:[^A-Za-z0-9_.\\s]+\\s*)*" + NAME + "\\s+paid\\s+you\\s+\\$?\\s*" + AMT + "\\b");
	/**
	 * This form puts the amount before the name, so group 1 is the amount and group 2 the player.
	 */
	private static final Pattern PAID_YOU_ALT = Pattern.compile(
			"(?i)^\\s*(?:you\\s+(?:were\\s+)?paid|you\\s+(?:have\\s+)?received)\\s+\\$?\\s*" + AMT + "\\s+(?:by|from)\\s+" + NAME + "\\b");
	/**
	 * Outgoing payments, reported as Kind.YOU_PAID.
	 */
	private static final Pattern YOU_PAID = Pattern.compile(
			"(?i)^\\s*(?:you\\s+(?:have\\s+)?(?:paid|sent))\\s+" + NAME + "\\s+\\$?\\s*" + AMT + "\\b");

	/** Looser variant that allows a prefix before the name. */
	private static final Pattern PAID_YOU_LOOSE = Pattern.compile(
			"(?i)(?<![A-Za-z0-9_])" + NAME + "(?![A-Za-z0-9_]).{0,24}?paid\\s+you\\s+\\$?\\s*" + AMT + "\\b");

	public enum Kind { PAID_YOU, YOU_PAID, UNKNOWN }

	/**
	 * A parsed payment. amount is always finite and positive, rawAmount is the trimmed matched
	 * text, and plain is the colour-stripped line.
	 */
	public static final class Payment {
		public final Kind kind;
		public final String player;
		public final double amount;
		public final String rawAmount;
		public final String plain;

		public Payment(Kind kind, String player, double amount, String rawAmount, String plain) {
			this.kind = kind;
			this.player = player;
			this.amount = amount;
			this.rawAmount = rawAmount;
			this.plain = plain;
		}
	}

	private PaymentChatParser() {}

	/**
	 * Returns "" for null and never returns null.
	 */
	public static String stripColor(String s) {
		if (s == null) return "";
		// Strip colour/format codes BEFORE matching so they can't hide or fake structure (§ spoofing).
		return s.replace('\u00A0', ' ')
			.replaceAll("§.", "")
			.replaceAll("\\u00A7.", "")
			.trim();
	}

	public static Payment parse(String raw) {
		String plain = stripColor(raw);
		// Null input or a line that is only colour codes yields no payment.
		if (plain.isEmpty()) return null;
		String low = plain.toLowerCase(Locale.ROOT);
		// This cheap keyword check skips the regexes for most chat lines.
		if (!low.contains("paid") && !low.contains("sent") && !low.contains("received")) return null;

		// Patterns are tried in a fixed order and the first one with a usable amount wins. A match
		// whose amount fails to parse falls through to the next pattern.
		Matcher m = PAID_YOU.matcher(plain);
		if (m.find()) {
			// The amount is tried with a "$" prefix first, then bare.
			Double amt = MoneyFmt.parse("$" + m.group(2).trim());
			if (amt == null) amt = MoneyFmt.parse(m.group(2).trim());
			if (amt != null && Double.isFinite(amt) && amt > 0) {
				return new Payment(Kind.PAID_YOU, m.group(1), amt, m.group(2).trim(), plain);
			}
		}
		m = PAID_YOU_ALT.matcher(plain);
		if (m.find()) {
			Double amt = MoneyFmt.parse("$" + m.group(1).trim());
			if (amt == null) amt = MoneyFmt.parse(m.group(1).trim());
			if (amt != null && Double.isFinite(amt) && amt > 0) {
				return new Payment(Kind.PAID_YOU, m.group(2), amt, m.group(1).trim(), plain);
			}
		}
		m = YOU_PAID.matcher(plain);
		if (m.find()) {
			Double amt = MoneyFmt.parse("$" + m.group(2).trim());
			if (amt == null) amt = MoneyFmt.parse(m.group(2).trim());
			if (amt != null && Double.isFinite(amt) && amt > 0) {
				return new Payment(Kind.YOU_PAID, m.group(1), amt, m.group(2).trim(), plain);
			}
		}
		return null;
	}
}
