/*
 * Converts live rules between LivePolicy and a strict JSON form. write copies rules and minimum
 * values into TreeMaps so that equal policies give the same key order. read accepts only the exact
 * root and rule key sets, version 1, and the right JSON types and ranges. Every fault becomes the
 * same IllegalArgumentException.
 */
package app.dalretor.live;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** Canonical JSON form of the live rules: {"version":1,"rules":{"platform.kind":{...}}}; read rejects anything else. */
public final class LivePolicyCodec {
    private LivePolicyCodec() {}

    /**
     * A rule object must have exactly these eight keys; a missing or extra key fails read.
     */
    private static final Set<String> RULE_KEYS = Set.of("queue", "alert", "minimumQuantity", "minimumValues",
        "showMissing", "viewerCooldownSeconds", "keywords", "eventCooldownSeconds");

    public static JsonObject write(LivePolicy policy) {
        JsonObject rules = new JsonObject();
        // The sorted copy fixes the key order of the output.
        for (Map.Entry<String, LivePolicy.Rule> entry : new TreeMap<>(policy.rules()).entrySet()) {
            LivePolicy.Rule r = entry.getValue();
            JsonObject rule = new JsonObject();
            rule.addProperty("queue", r.queue());
            rule.addProperty("alert", r.alert());
            rule.addProperty("minimumQuantity", r.minimumQuantity());
            JsonObject values = new JsonObject();
            new TreeMap<>(r.minimumValues()).forEach(values::addProperty);
            rule.add("minimumValues", values);
            rule.addProperty("showMissing", r.showMissing());
            rule.addProperty("viewerCooldownSeconds", r.viewerCooldownSeconds());
            JsonArray keywords = new JsonArray();
            // Keywords keep their list order and are not sorted.
            r.keywords().forEach(keywords::add);
            rule.add("keywords", keywords);
            rule.addProperty("eventCooldownSeconds", r.eventCooldownSeconds());
            rules.add(entry.getKey(), rule);
        }
        JsonObject root = new JsonObject();
        root.addProperty("version", 1);
        root.add("rules", rules);
        return root;
    }

    public static LivePolicy read(JsonObject json) {
        // Passing the range 1..1 to whole forces the version, so {"version":2,...} is rejected, as
        // is any extra root key.
        if (json == null || !json.keySet().equals(Set.of("version", "rules")) || whole(json.get("version"), 1, 1) != 1
            || !(json.get("rules") instanceof JsonObject rules)) throw invalid();
        Map<String, LivePolicy.Rule> out = new TreeMap<>();
        for (Map.Entry<String, JsonElement> entry : rules.entrySet()) {
            if (!(entry.getValue() instanceof JsonObject rule) || !rule.keySet().equals(RULE_KEYS)) throw invalid();
            if (!(rule.get("minimumValues") instanceof JsonObject values) || !(rule.get("keywords") instanceof JsonArray terms)) throw invalid();
            Map<String, String> minimums = new TreeMap<>();
            // Each minimum value must be a JSON string: "10" passes, but the number 10 is
            // rejected. Rule keys are not checked here.
            for (Map.Entry<String, JsonElement> value : values.entrySet()) minimums.put(value.getKey(), string(value.getValue()));
            List<String> keywords = new ArrayList<>();
            for (JsonElement term : terms) keywords.add(string(term));
            // minimumQuantity must lie in 1..1,000,000,000 and both cooldowns in 0..3600, which
            // keeps the int casts within range.
            out.put(entry.getKey(), new LivePolicy.Rule(bool(rule.get("queue")), bool(rule.get("alert")),
                whole(rule.get("minimumQuantity"), 1, 1_000_000_000L), minimums, bool(rule.get("showMissing")),
                (int) whole(rule.get("viewerCooldownSeconds"), 0, 3600), keywords, (int) whole(rule.get("eventCooldownSeconds"), 0, 3600)));
        }
        return new LivePolicy(out);
    }

    private static boolean bool(JsonElement e) {
        if (!(e instanceof JsonPrimitive p) || !p.isBoolean()) throw invalid();
        return p.getAsBoolean();
    }

    private static String string(JsonElement e) {
        if (!(e instanceof JsonPrimitive p) || !p.isString()) throw invalid();
        return p.getAsString();
    }

    /**
     * longValueExact rejects fractions and values beyond long: 2.5 fails, while 2.0 is read as 2.
     */
    private static long whole(JsonElement e, long min, long max) {
        if (!(e instanceof JsonPrimitive p) || !p.isNumber()) throw invalid();
        long value;
        try { value = p.getAsBigDecimal().longValueExact(); }
        catch (ArithmeticException | NumberFormatException x) { throw invalid(); }
        if (value < min || value > max) throw invalid();
        return value;
    }

    /**
     * The same message for every failure does not say which field was wrong.
     */
    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("Invalid live event filter");
    }
}
