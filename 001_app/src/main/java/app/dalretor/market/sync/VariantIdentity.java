/*
 * Supplies the text rules that mark listing lore and names as market-menu noise, and turns a JSON
 * component map into an identifier. No components gives "base"; otherwise the result is a SHA-256
 * of the key-sorted JSON. Only the hash leaves fingerprint, never the component values.
 */
package app.dalretor.market.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;
import java.util.TreeSet;
import java.util.regex.Pattern;

/** Creates stable exact-variant identifiers without ever storing component values or labels. */
public final class VariantIdentity {
    private VariantIdentity() {}

    /**
     * Matches a whole price line such as "Price: $1,250.50k each": an optional label, thousands
     * separators, decimals, one k, m, b or t suffix and an optional per-item tail.
     */
    private static final Pattern PRICE = Pattern.compile(
            "(?i)(?:price\\s*:?\\s*)?\\$\\s*[0-9]+(?:,[0-9]{3})*(?:\\.[0-9]+)?\\s*[kmbt]?"
                    + "(?:\\s*(?:each|/ea|per item))?");
    /**
     * Matches a whole progress line such as "12/64 delivered" or "1.5k / 2k delivered".
     */
    private static final Pattern DELIVERED = Pattern.compile(
            "(?i)[0-9]+(?:,[0-9]{3})*(?:\\.[0-9]+)?[kmbt]?\\s*/\\s*"
                    + "[0-9]+(?:,[0-9]{3})*(?:\\.[0-9]+)?[kmbt]?\\s+delivered");

    /**
     * The line is stripped first, so blank lines also count as menu lore; null never does.
     */
    public static boolean menuLore(String line) {
        if (line == null) return false;
        String s = line.strip();
        return s.isEmpty() || PRICE.matcher(s).matches() || DELIVERED.matcher(s).matches()
                || s.equalsIgnoreCase("Click to deliver items");
    }

    /** True only when a shown name equals, ignoring case, the item's ordinary name or its plural. */
    public static boolean ordinaryName(String shown, String ordinary) {
        // The plural check only appends "s", so "Apples" matches the ordinary name "Apple".
        return shown != null && ordinary != null && !ordinary.isBlank()
                && (shown.equalsIgnoreCase(ordinary) || shown.equalsIgnoreCase(ordinary + "s"));
    }

    /**
     * Sorts object keys recursively so equal components with keys in a different order give the
     * same JSON text; arrays keep their order. Nesting deeper than 32 levels throws.
     */
    private static JsonElement canonical(JsonElement value, int depth) {
        if (depth > 32) throw new IllegalArgumentException("Item components are too deeply nested");
        if (value.isJsonObject()) {
            JsonObject result = new JsonObject();
            for (String key : new TreeSet<>(value.getAsJsonObject().keySet())) {
                result.add(key, canonical(value.getAsJsonObject().get(key), depth + 1));
            }
            return result;
        }
        if (value.isJsonArray()) {
            JsonArray result = new JsonArray();
            for (JsonElement child : value.getAsJsonArray()) result.add(canonical(child, depth + 1));
            return result;
        }
        return value.deepCopy();
    }

    public static String fingerprint(JsonObject components) {
        Objects.requireNonNull(components);
        if (components.size() == 0) return "base";
        // The size limit is checked on the raw JSON before canonicalising; anything over 65536
        // UTF-8 bytes throws.
        if (components.toString().getBytes(StandardCharsets.UTF_8).length > 65536) {
            throw new IllegalArgumentException("Item components are too large");
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(canonical(components, 0).toString().getBytes(StandardCharsets.UTF_8));
            // The result is the prefix followed by the 64 hex characters of the digest.
            return "components-v1:" + HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
