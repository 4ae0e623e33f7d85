package app.dalretor;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads server chat and GUI text: folds stylised letters and digits to ASCII, and finds money
 * amounts and durations inside a line.
 */
public final class TextFold {
    /**
     * The position in this string gives the letter, 'a' plus the index, so it must keep 26 entries
     * in alphabet order; the plain x keeps its slot.
     */
    private static final String SMALL_CAPS = "ᴀʙᴄᴅᴇꜰɢʜɪᴊᴋʟᴍɴᴏᴘǫʀꜱᴛᴜᴠᴡxʏᴢ";
    private static final Pattern MONEY = Pattern.compile(
            "(?i)(?<![A-Za-z_\\d.,])(\\$\\s*)?(\\d[\\d,]*(?:\\.\\d+)?)(?:\\s*([kmbtq]))?(?![A-Za-z\\d])(\\s*\\$)?");
    private static final Pattern CLOCK = Pattern.compile("(?<![\\d:])(\\d{1,4}):(\\d{2}):(\\d{2})(?![\\d:])");
    private static final Pattern DURATION = Pattern.compile(
            "(?i)(?<![\\d.,])(\\d+)\\s*(years?|yrs?|y|months?|mo|weeks?|w|days?|d|hours?|hrs?|h|minutes?|mins?|m|seconds?|secs?|s)(?![A-Za-z])");

    private TextFold() {}

    /** Stylised Unicode (small caps, math alphanumerics, fullwidth, circled, ...) to ASCII; line breaks kept. Never null. */
    public static String fold(String s) {
        if (s == null || s.isEmpty()) return "";
        // NFKC first folds fullwidth, math alphanumeric and circled forms; the cases below handle
        // what it leaves.
        String n = Normalizer.normalize(s, Normalizer.Form.NFKC);
        StringBuilder out = new StringBuilder(n.length());
        n.codePoints().forEach(cp -> {
            int small = SMALL_CAPS.indexOf(cp);
            if (small >= 0) out.append((char) ('a' + small));
            else if (cp == 0xA7AF) out.append('q');
            else if (cp >= 0x1F150 && cp <= 0x1F169) out.append((char) ('A' + cp - 0x1F150));
            else if (cp >= 0x1F170 && cp <= 0x1F189) out.append((char) ('A' + cp - 0x1F170));
            else if (cp >= 0x1F1E6 && cp <= 0x1F1FF) out.append((char) ('A' + cp - 0x1F1E6));
            else if (cp >= 0x2776 && cp <= 0x2793) { int d = (cp - 0x2776) % 10; out.append(d == 9 ? "10" : String.valueOf(d + 1)); }
            else if (cp == 0x24FF) out.append('0');
            else if (cp == 0x2028 || cp == 0x2029) out.append('\n');
            else if (cp == 0x200B || cp == 0x200C || cp == 0x200D || cp == 0x2060 || cp == 0xFEFF) { /* invisible */ }
            else if (cp != '\n' && cp != '\r' && Character.isWhitespace(cp) || Character.isSpaceChar(cp)) out.append(' ');
            else out.appendCodePoint(cp);
        });
        return out.toString();
    }

    /**
     * The money amount inside a line: "$1,234.5", "2.5k", "1.5m" (k/m/b/t/q). A "$" amount wins,
     * then one with a suffix, then the first number. Null when there is none.
     */
    public static Double amount(String s) {
        if (s == null || s.isBlank()) return null;
        Matcher m = MONEY.matcher(fold(s));
        Double first = null, suffixed = null;
        while (m.find()) {
            Double v = value(m.group(2), m.group(3));
            if (v == null) continue;
            // A $ on either side ends the search at once; otherwise the first suffixed amount
            // beats the first plain one. For example, "3 items for 2.5k" gives 2500.
            if (m.group(1) != null || m.group(4) != null) return v;
            if (suffixed == null && m.group(3) != null) suffixed = v;
            if (first == null) first = v;
        }
        return suffixed != null ? suffixed : first;
    }

    private static Double value(String digits, String suffix) {
        try {
            double v = Double.parseDouble(digits.replace(",", ""));
            if (suffix != null) v *= switch (suffix.toLowerCase(Locale.ROOT)) {
                // The only other suffix the pattern allows is q, which scales by 1e15.
                case "k" -> 1e3; case "m" -> 1e6; case "b" -> 1e9; case "t" -> 1e12; default -> 1e15;
            };
            // A huge digit run can overflow to infinity; that gives null instead of an amount.
            return Double.isFinite(v) ? v : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A duration inside a line in seconds ("1d 4h 30m", "5 hours, 2 minutes", "12:30:05"), or null.
     * Lines with "$" are money. A lone "m" ("15m") is read as money, not minutes.
     */
    public static Long playtimeSeconds(String s) {
        if (s == null || s.isBlank()) return null;
        String t = fold(s);
        if (t.indexOf('$') >= 0) return null;
        Matcher c = CLOCK.matcher(t);
        // An h:mm:ss clock wins over word units; for example, 12:30:05 gives 12*3600 + 30*60 + 5 =
        // 45005.
        if (c.find()) return Long.parseLong(c.group(1)) * 3600 + Long.parseLong(c.group(2)) * 60 + Long.parseLong(c.group(3));
        Matcher m = DURATION.matcher(t);
        long total = 0;
        int units = 0;
        boolean loneM = false;
        while (m.find()) {
            String u = m.group(2).toLowerCase(Locale.ROOT);
            long n = Long.parseLong(m.group(1));
            // A month counts as 30 days and a year as 365. "mo" is tested before "m", so months
            // are not read as minutes.
            long mul = u.startsWith("y") ? 31_536_000L : u.startsWith("mo") ? 2_592_000L : u.startsWith("w") ? 604_800L
                    : u.startsWith("d") ? 86_400L : u.startsWith("h") ? 3_600L : u.startsWith("m") ? 60L : 1L;
            if (u.equals("m")) loneM = true;
            total += n * mul;
            units++;
        }
        // && binds tighter than ||: null when nothing matched, or when the only match was a bare
        // m. So "15m" gives null and "1h 15m" gives 4500.
        if (units == 0 || units == 1 && loneM) return null;
        return total;
    }

    /** The code points of a label ("U+1D00 U+0299 ..."), for labels no rule recognised. */
    public static String cps(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder();
        s.codePoints().forEach(cp -> b.append(b.isEmpty() ? "" : " ").append(String.format(Locale.ROOT, "U+%04X", cp)));
        return b.toString();
    }
}
