/*
 * Formats and parses in-game money amounts and checks unit prices against fixed sanity bounds.
 * format and formatPct compact large numbers with K/M/B or k/M suffixes through the shared trim
 * helper. parse strips formatting codes from a display string, then tries regex passes in a fixed
 * priority order. Each pass is scored by pickBest, which converts matches with parseToken and
 * discards any value that fails isSaneUnit.
 */
package app.dalretor.market;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MoneyFmt {
    private MoneyFmt() {}

    /**
     * Upper bound for a normal per-unit price; isSaneUnit and parseToken reject anything above it,
     * so parse never returns more than this.
     */
    public static final double MAX_SANE_UNIT = 450_000_000.0;

    /**
     * Higher limit that isLegitUnit applies to written and writable books in place of
     * MAX_SANE_UNIT.
     */
    public static final double MAX_SANE_SIGNED_BOOK = 50_000_000_000.0;

    /**
     * Values above this make format return a dash instead of a number.
     */
    public static final double MAX_SANE_STACK = 500_000_000_000.0;

    /**
     * Positive prices below this are treated as likely noise when pickBest chooses among matches.
     */
    public static final double MICRO_JUNK_UNIT = 1.0;

    public static boolean isSaneUnit(double n) {
        return Double.isFinite(n) && n > 0 && n <= MAX_SANE_UNIT;
    }

    public static boolean isSignedBookItem(String normalizedItemId) {
        if (normalizedItemId == null) return false;
        // Lowercases the id and strips every minecraft: prefix so namespaced and bare ids compare
        // equal.
        String id = normalizedItemId.toLowerCase(java.util.Locale.ROOT).replace("minecraft:", "").trim();
        return id.equals("written_book") || id.equals("writable_book");
    }

    public static boolean isLegitUnit(String normalizedItemId, double n) {
        if (!Double.isFinite(n) || n <= 0) return false;
        if (isSignedBookItem(normalizedItemId)) return n <= MAX_SANE_SIGNED_BOOK;
        return n <= MAX_SANE_UNIT;
    }

    public static boolean isMicroJunk(double n) {
        return Double.isFinite(n) && n > 0 && n < MICRO_JUNK_UNIT;
    }

    /** e.g. {@code $47.8B}, {@code $1.2M}, {@code $242K}, {@code $0.05}. */
    public static String format(double n) {
        if (!Double.isFinite(n) || n < 0) return "—";
        if (n > MAX_SANE_STACK) return "—";
        // Worked examples: 47,800,000,000 gives 47.8 and $47.8B; 242,000 gives $242K; 1,234 stays
        // whole as $1,234; 7.5 keeps two decimals as $7.50.
        if (n >= 1_000_000_000) return "$" + trim(n / 1_000_000_000) + "B";
        if (n >= 1_000_000) return "$" + trim(n / 1_000_000) + "M";
        if (n >= 10_000) return "$" + trim(n / 1_000) + "K";
        if (n >= 1_000) return "$" + String.format(Locale.US, "%,.0f", n);
        if (n >= 10) return "$" + String.format(Locale.US, "%.0f", n);
        return "$" + String.format(Locale.US, "%.2f", n);
    }

    /** {@code pct} is the already-computed percentage number, e.g. +4.5 → "+4.5%". */
    public static String formatPct(double pct) {
        if (!Double.isFinite(pct)) return "—";
        // Zero counts as positive and is shown as +0.0%.
        String sign = pct >= 0 ? "+" : "-";
        double a = Math.abs(pct);
        if (a >= 1_000_000) return sign + trim(a / 1_000_000) + "M%";
        if (a >= 10_000) return sign + trim(a / 1_000) + "k%";
        // Example: 1,234.5 becomes +1.2k%, while 12,345 goes through trim and becomes +12.3k%.
        if (a >= 1_000) return sign + String.format(Locale.US, "%.1fk%%", a / 1_000);
        if (a >= 10) return sign + String.format(Locale.US, "%.0f%%", a);
        return sign + String.format(Locale.US, "%.1f%%", a);
    }

    private static String trim(double v) {
        if (v >= 1000) return String.format(Locale.US, "%,.0f", v);
        // Values within 0.05 of a whole number drop the decimal, so 1.96 prints as 2 while 1.94
        // prints as 1.9.
        if (Math.abs(v - Math.rint(v)) < 0.05) return String.format(Locale.US, "%.0f", v);
        return String.format(Locale.US, "%.1f", v);
    }

    // --- parsing ---------------------------------------------------------
    private static final Pattern MONEY_DOLLAR = Pattern.compile(
            "(?i)[$＄]\\s*([\\d]+(?:[.,][\\d]{3})*(?:[.,]\\d+)?)\\s*([kmb])?\\b");
    /**
     * Like the dollar pattern above, which accepts an ASCII or fullwidth dollar sign, this puts a
     * number with optional thousands groups and decimal part in group 1 and an optional k, m or b
     * suffix in group 2. It anchors on a price keyword with an optional colon instead of a
     * currency sign.
     */
    private static final Pattern MONEY_WORD = Pattern.compile(
            "(?i)(?:price|buy|bin|cost|for)\\s*:?\\s*([\\d]+(?:[.,][\\d]{3})*(?:[.,]\\d+)?)\\s*([kmb])?\\b");

    /**
     * Parse an AH price string into dollars.
     */
    public static Double parse(String raw) {
        if (raw == null || raw.isBlank()) return null;
        // Removes non-breaking spaces and section-sign color codes together with the code
        // character that follows each one.
        String s = raw.replace('\u00A0', ' ').replaceAll("\u00A7[0-9a-fk-orA-FK-OR]?", "");
        // Blank out isolated single characters left over from legacy formatting codes.
        s = s.replaceAll("(?i)(?<=^|[^a-z0-9$＄.,])[0-9a-fklmnor](?=[^a-z0-9.,]|$)", " ");

        // Suffixed amounts are tried first, dollar-sign matches before keyword matches; unsuffixed
        // matches are considered, in the same order, only when neither of those yields a value.
        Double dollar = pickBest(MONEY_DOLLAR.matcher(s), /*requireSuffix*/ true);
        if (dollar == null) dollar = pickBest(MONEY_WORD.matcher(s), /*requireSuffix*/ true);
        if (dollar != null) return dollar;

        dollar = pickBest(MONEY_DOLLAR.matcher(s), /*requireSuffix*/ false);
        if (dollar != null) return dollar;
        return pickBest(MONEY_WORD.matcher(s), /*requireSuffix*/ false);
    }

    private static Double pickBest(Matcher m, boolean requireSuffix) {
        Double best = null;
        boolean bestHadSuffix = false;
        while (m.find()) {
            String suf = m.group(2);
            boolean hasSuf = suf != null && !suf.isBlank();
            if (requireSuffix && !hasSuf) continue;
            Double n = parseToken(m.group(1), suf);
            if (n == null || !isSaneUnit(n)) continue;
            if (best == null) {
                best = n;
                bestHadSuffix = hasSuf;
                continue;
            }
            // When several matches pass, a value of at least 1 beats a value below 1, a suffixed
            // value beats an unsuffixed one, and otherwise the larger value wins; for $0.50 and
            // $12K in one string the result is 12000.
            if (isMicroJunk(n) && !isMicroJunk(best)) continue;
            if (!isMicroJunk(n) && isMicroJunk(best)) {
                best = n;
                bestHadSuffix = hasSuf;
                continue;
            }
            if (hasSuf && !bestHadSuffix) {
                best = n;
                bestHadSuffix = true;
                continue;
            }
            if (hasSuf == bestHadSuffix && n > best) best = n;
        }
        return best;
    }

    private static Double parseToken(String numStr, String suffix) {
        if (numStr == null) return null;
        try {
            String n = numStr.trim();
            // When both separators appear, the later one is the decimal point: 1.234,5 becomes
            // 1234.5 and 1,234.5 also becomes 1234.5.
            if (n.indexOf(',') >= 0 && n.indexOf('.') >= 0) {
                if (n.lastIndexOf(',') > n.lastIndexOf('.')) n = n.replace(".", "").replace(',', '.');
                else n = n.replace(",", "");
            } else if (n.indexOf(',') >= 0) {
                // Commas alone count as thousands separators only in strict groups of three, so
                // 1,234,567 becomes 1234567 while 12,5 becomes 12.5; tokens with only dots are
                // parsed as written.
                if (n.matches("\\d{1,3}(,\\d{3})+")) n = n.replace(",", "");
                else n = n.replace(',', '.');
            }
            // Unsuffixed digit strings longer than 12 characters are rejected before parsing.
            if ((suffix == null || suffix.isBlank()) && n.length() > 12) return null;
            double v = Double.parseDouble(n);
            String s = suffix == null ? "" : suffix.toLowerCase(Locale.ROOT);
            if (s.equals("k")) v *= 1e3;
            if (s.equals("m")) v *= 1e6;
            if (s.equals("b")) v *= 1e9;
            if (!isSaneUnit(v)) return null;
            return v;
        } catch (Exception ignored) {
            return null;
        }
    }
}
