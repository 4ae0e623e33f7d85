/*
 * Decides whether a normalized live event is queued, alerted or dropped, using one validated Rule
 * per platform and event type, with per-kind defaults for pairs that have none. inspect applies
 * its checks in a fixed order (event age, quantity, native-unit value, keywords, then per-viewer
 * and per-channel cooldowns) and returns the first failing reason code. Cooldown state lives in
 * two access-ordered maps that only accepted writes to, so callers run inspect and then accepted
 * with the same event, time and decision. Both methods synchronize on the instance, keeping the
 * two maps consistent across threads.
 */
package app.dalretor.live;

import app.dalretor.payments.LiveQueue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/**
 * Routing rules and cooldown tracking for normalized streamer events.
 */
public final class LivePolicy {
    /**
     * Valid first halves of rule keys; rule() rejects anything else.
     */
    public static final Set<String> PLATFORMS =
        Set.of("twitch", "youtube", "kick", "tiktok");
    public static final Set<String> KINDS = Set.of(
        "gift", "follow", "chat", "subscribe", "like", "share", "cheer");
    /**
     * The compact constructor normalizes fields: minimumValues becomes a sorted unmodifiable map
     * of canonical amounts, and keywords an immutable list of distinct lower-case terms.
     */
    public record Rule(boolean queue, boolean alert, long minimumQuantity,
            Map<String, String> minimumValues, boolean showMissing,
            int viewerCooldownSeconds, List<String> keywords, int eventCooldownSeconds) {
        /** Creates a rule without an all-viewers cooldown. */
        public Rule(boolean queue, boolean alert, long minimumQuantity,
                Map<String, String> minimumValues, boolean showMissing,
                int viewerCooldownSeconds, List<String> keywords) {
            // Zero all-viewers cooldown means no channel-wide limit.
            this(queue, alert, minimumQuantity, minimumValues, showMissing,
                viewerCooldownSeconds, keywords, 0);
        }
        /** @param minimumQuantity whole events/gifts, 1..1,000,000,000 */
        public Rule {
            // Size and range checks run before any per-entry work, and each failure throws the
            // same generic IllegalArgumentException.
            if (minimumQuantity < 1 || minimumQuantity > 1_000_000_000L
                || minimumValues == null || minimumValues.size() > 32
                || viewerCooldownSeconds < 0 || viewerCooldownSeconds > 3600
                || eventCooldownSeconds < 0 || eventCooldownSeconds > 3600
                || keywords == null || keywords.size() > 16)
                throw invalid();
            var values = new TreeMap<String, String>();
            // Example: 5.250 is stored as 5.25, and 100 stays 100 because toPlainString undoes the
            // 1E+2 form that stripTrailingZeros gives.
            for (var unit : minimumValues.entrySet()) {
                // Units are 1 to 20 ASCII letters and keep their case, so usd and USD are
                // different units.
                if (unit.getKey() == null || !unit.getKey().matches("[A-Za-z]{1,20}"))
                    throw invalid();
                // Amounts are stored in plain form without trailing zeros.
                values.put(unit.getKey(), amount(unit.getValue()).stripTrailingZeros().toPlainString());
            }
            // Lower-cased, deduplicated alternatives. Empty means no keyword
            // requirement.
            var terms = new ArrayList<String>();
            for (String term : keywords) {
                // Length is checked before stripping, blank terms are rejected rather than
                // skipped, and section signs and control characters are refused.
                if (term == null || term.isBlank() || term.length() > 64
                    || term.codePoints().anyMatch(c -> Character.isISOControl(c) || c == '§'))
                    throw invalid();
                String clean = term.strip().toLowerCase(Locale.ROOT);
                // The first occurrence wins, so distinct terms keep their input order.
                if (!terms.contains(clean)) terms.add(clean);
            }
            minimumValues = Collections.unmodifiableMap(values);
            keywords = List.copyOf(terms);
        }
        /**
         * One default per entry of KINDS. Examples: follow gets a 60 second per-viewer cooldown,
         * and chat gets 2 seconds per viewer and 1 second per channel with its alert off.
         */
        private static final Map<String, Rule> DEFAULTS = Map.of(
            "gift", base(true), "follow", limited(true, 60, 0),
            "chat", limited(false, 2, 1), "subscribe", base(true),
            /* Likes and shares are rate-limited by default; gifts/cheers have
               no cooldown. */
            "like", limited(true, 30, 10), "share", limited(true, 30, 5),
            "cheer", base(true));
        private static Rule base(boolean alert) {
            return new Rule(true, alert, 1, Map.of(), true, 0, List.of());
        }
        private static Rule limited(boolean alert, int viewerCooldown, int eventCooldown) {
            return new Rule(true, alert, 1, Map.of(), true, viewerCooldown, List.of(), eventCooldown);
        }
        /**
         * Returns the shared default instance; unknown kinds throw.
         */
        public static Rule defaults(String kind) {
            Rule r = DEFAULTS.get(kind);
            if (r == null) throw invalid();
            return r;
        }
    }

    /** The reason is a fixed code and carries no event text. */
    public record Decision(boolean queue, boolean alert, String reason) {}

    /**
     * Keys are platform.kind; pairs absent here fall back to Rule.defaults in rule().
     */
    private final Map<String, Rule> rules;
    /**
     * Access-ordered, so the get in inspect and the put in accepted both move a key to the end,
     * and trimming evicts the least recently used key. Values are accept times compared as
     * milliseconds.
     */
    private final LinkedHashMap<String, Long> lastViewer = new LinkedHashMap<>(16, 0.75F, true);
    /**
     * Same ordering, keyed per channel and kind without the actor.
     */
    private final LinkedHashMap<String, Long> lastType = new LinkedHashMap<>(16, 0.75F, true);

    public LivePolicy(Map<String, Rule> rules) {
        // At most one rule per platform and kind pair: 4 times 7 = 28.
        if (rules == null || rules.size() > PLATFORMS.size() * KINDS.size())
            throw invalid();
        var copy = new TreeMap<String, Rule>();
        for (var e : rules.entrySet()) {
            // The -1 limit keeps empty parts, so twitch. or twitch.gift.x give the wrong part
            // count and are refused.
            String[] k = e.getKey().split("\\.", -1);
            // Keys must be known "platform.kind" pairs.
            if (k.length != 2 || !PLATFORMS.contains(k[0]) || !KINDS.contains(k[1])
                || e.getValue() == null) throw invalid();
            copy.put(e.getKey(), e.getValue());
        }
        this.rules = Collections.unmodifiableMap(copy);
    }
    public Map<String, Rule> rules() { return rules; }
    public Rule rule(String platform, String kind) {
        if (!PLATFORMS.contains(platform) || !KINDS.contains(kind)) throw invalid();
        // The default is built even when a stored rule exists; the pair check above keeps defaults
        // from throwing here.
        return rules.getOrDefault(platform + "." + kind, Rule.defaults(kind));
    }
    public static BigDecimal amount(String raw) {
        // 1 to 20 integer digits with an optional 1 to 6 digit fraction, and no sign or exponent:
        // 5.25 passes, while 5. and .5 and -1 fail.
        if (raw == null || !raw.matches("[0-9]{1,20}(\\.[0-9]{1,6})?")) throw invalid();
        return new BigDecimal(raw);
    }
    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("Invalid live event filter");
    }
    /**
     * Example: a twitch gift from actor 7 on channel ab gives twitch/2:ab/gift/id:7.
     */
    private static String viewer(LiveQueue.Event e) {
        // The channel is length-prefixed; actors without an id share one
        // anonymous key.
        return e.platform() + "/" + e.channel().length() + ":" + e.channel() + "/" + e.kind() + "/"
            + (e.actorId() == null ? "anonymous" : "id:" + e.actorId());
    }

    /** Checks policy/cooldowns. Call {@link #accepted} after successful admission. */
    public synchronized Decision inspect(LiveQueue.Event event, long now) {
        // Example: with now at 100,000, an event at 131,000 is rejected, as is one more than
        // 3,600,000 older; a now below 1 rejects every event.
        Objects.requireNonNull(event);
        // Rejects events more than 30 seconds in the future or older than an hour.
        if (now < 1 || event.at() > now + 30_000 || now - event.at() > 3_600_000)
            return new Decision(false, false, "age");
        Rule r = rule(event.platform(), event.kind());
        // Checks stop at the first failure, so the reason names the earliest failing test.
        if (event.quantity() < r.minimumQuantity())
            return new Decision(false, false, "quantity");
        if (!r.minimumValues().isEmpty()) {
            // A null unit, a unit without a configured minimum, or a null value counts as missing;
            // with showMissing on, such an event skips the value test and continues. Example: a
            // diamonds=100 threshold with value 99.5 gives value.
            String threshold = event.unit() == null ? null : r.minimumValues().get(event.unit());
            if (threshold == null || event.value() == null) {
                if (!r.showMissing()) return new Decision(false, false, "unconfigured_or_missing_unit");
            } else if (amount(event.value()).compareTo(amount(threshold)) < 0)
                return new Decision(false, false, "value");
        }
        if (!r.keywords().isEmpty()) {
            // Terms are already lower-case, so this is a case-insensitive substring match.
            String detail = event.detail().toLowerCase(Locale.ROOT);
            if (r.keywords().stream().noneMatch(detail::contains))
                return new Decision(false, false, "keyword");
        }
        // now >= last ignores timestamps ahead of the current time. Example: with a 60 second
        // cooldown and last at 10,000, now 69,999 is rejected and 70,000 passes; zero seconds
        // never rejects.
        Long last = lastViewer.get(viewer(event));
        if (last != null && now >= last && now - last < r.viewerCooldownSeconds() * 1000L)
            return new Decision(false, false, "viewer_cooldown");
        // This key has no actor, so one accepted event holds back every viewer of that channel and
        // kind for the event cooldown.
        last = lastType.get(event.platform() + "/" + event.channel() + "/" + event.kind());
        // Cooldown across all viewers for this channel and event type.
        if (last != null && now >= last && now - last < r.eventCooldownSeconds() * 1000L)
            return new Decision(false, false, "event_cooldown");
        // A passing event can still have both switches off, and accepted then records nothing.
        return new Decision(r.queue(), r.alert(), "allowed");
    }

    /** Records cooldown timestamps for an event that was queued or alerted. */
    public synchronized void accepted(LiveQueue.Event event, long now, Decision decision) {
        // Events neither queued nor alerted leave no cooldown trace.
        if (!decision.queue() && !decision.alert()) return;
        // The fresh entry lies inside the window, so the pruning below never removes it; pruning
        // scans the whole map on each call.
        lastViewer.put(viewer(event), now);
        // Drop entries older than an hour or too far in the future, then cap the size.
        lastViewer.entrySet().removeIf(entry -> now - entry.getValue() > 3_600_000L
            || entry.getValue() > now + 30_000L);
        while (lastViewer.size() > 4096) lastViewer.remove(lastViewer.keySet().iterator().next());
        // Same stamp, prune and 4096 cap for the channel-wide map; the first key in iteration
        // order is the least recently accessed.
        lastType.put(event.platform() + "/" + event.channel() + "/" + event.kind(), now);
        lastType.entrySet().removeIf(entry -> now - entry.getValue() > 3_600_000L
            || entry.getValue() > now + 30_000L);
        while (lastType.size() > 4096) lastType.remove(lastType.keySet().iterator().next());
    }
}
