/*
 * Checks and fills short alert templates whose only syntax is {name} placeholders drawn from a
 * fixed set of event fields. render runs validate again, so a bad stored template throws instead
 * of rendering.
 */
package app.dalretor.live;

import app.dalretor.payments.LiveQueue;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;

/** Small local placeholder syntax; not a general chat/text engine. */
public final class LiveAlertTemplate {
    private static final Set<String> KEYS = Set.of(
            "user", "detail", "kind", "quantity", "value", "unit", "platform");
    private static final java.util.regex.Pattern TOKEN =
            java.util.regex.Pattern.compile("\\{([^{}]*)\\}");

    private LiveAlertTemplate() {}

    /**
     * Length counts UTF-16 units; control characters and code point 167, the § that render also
     * strips, are refused.
     */
    public static String validate(String template) {
        if (template == null || template.length() > 256
                || template.codePoints().anyMatch(c -> Character.isISOControl(c)
                || c == 167)) {
            throw new IllegalArgumentException(
                    "Use up to 256 display characters without control or formatting codes.");
        }
        var matcher = TOKEN.matcher(template);
        // Each brace pair with no inner braces must name a known key, so "{x}" or "{}" fail.
        while (matcher.find()) {
            if (!KEYS.contains(matcher.group(1))) {
                throw new IllegalArgumentException(
                        "Use {user}, {detail}, {kind}, {quantity}, {value}, {unit} or {platform}.");
            }
        }
        // Braces left after removing valid tokens are unpaired, so "{user" or "{{user}}" fail.
        String stripped = TOKEN.matcher(template).replaceAll("");
        if (stripped.indexOf('{') >= 0 || stripped.indexOf('}') >= 0) {
            throw new IllegalArgumentException("Close each template placeholder.");
        }
        return template;
    }

    public static String render(String template, LiveQueue.Event event) {
        validate(template);
        // Map.of refuses null values, so user, detail, kind and platform must be present; value
        // and unit default to empty.
        Map<String, String> values = Map.of(
                "user", event.user(),
                "detail", event.detail(),
                "kind", event.kind(),
                "quantity", Long.toString(event.quantity()),
                "value", Objects.toString(event.value(), ""),
                "unit", Objects.toString(event.unit(), ""),
                "platform", event.platform());
        var matcher = TOKEN.matcher(template);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            // quoteReplacement keeps any $ and \ in the event text literal.
            matcher.appendReplacement(out, Matcher.quoteReplacement(
                    values.get(matcher.group(1))));
        }
        matcher.appendTail(out);
        // The substituted text is cleaned again because event fields may contain control
        // characters or §.
        String clean = out.toString()
                .replaceAll("[\\p{Cntrl}§]", "")
                .strip();
        // Caps the text at 512 code points: longer text keeps 511 and gets an ellipsis, and
        // counting by code point avoids splitting a surrogate pair.
        return clean.codePointCount(0, clean.length()) > 512
                ? clean.substring(0, clean.offsetByCodePoints(0, 511)) + '…'
                : clean;
    }
}
