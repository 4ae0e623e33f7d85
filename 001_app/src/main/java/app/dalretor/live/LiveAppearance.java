/*
 * Keeps the live-alert appearance fields of AuctionPrefs.INSTANCE within fixed rules, reading and
 * writing them by public field name through reflection. Each name belongs to exactly one of three
 * groups: integer ranges, booleans, or templates checked by LiveAlertTemplate. set enforces the
 * rules and number clamps what is already stored. load restores a JSON theme field by field
 * through set, and write exports the current values under the same names.
 */
package app.dalretor.live;

import app.dalretor.auction.AuctionPrefs;

/** Validates and stores every editable live-alert appearance field. */
public final class LiveAppearance {
    private LiveAppearance() {}

    public static final java.util.Set<String> FLAGS = java.util.Set.of(
            "liveToastOverlayMessage", "liveToastCounters",
            "liveToastMotion", "liveEmoteImages");
    public static final java.util.List<String> TEMPLATES = java.util.List.of(
            "liveGiftTemplate", "liveFollowTemplate", "liveSubTemplate",
            "liveChatTemplate", "liveCheerTemplate", "liveOtherTemplate");

    public record Range(int min, int max) {}

    /**
     * Insertion order is kept so fields and write list the numbers in this order.
     */
    public static final java.util.Map<String, Range> NUMBERS;
    static {
        var numbers = new java.util.LinkedHashMap<String, Range>();
        numbers.put("liveToastDurationMs", new Range(1000, 15000));
        numbers.put("liveToastWidth", new Range(180, 420));
        numbers.put("liveToastOpacity", new Range(20, 100));
        numbers.put("liveToastVolume", new Range(0, 100));
        numbers.put("liveToastSound", new Range(0, 4));
        numbers.put("liveToastParticles", new Range(0, 64));
        numbers.put("liveToastTextColor", new Range(0, 0xffffff));
        numbers.put("liveDockWidth", new Range(180, 420));
        numbers.put("liveDockScale", new Range(65, 150));
        numbers.put("liveDockOpacity", new Range(20, 100));
        NUMBERS = java.util.Collections.unmodifiableMap(numbers);
    }

    /** Clamps locally modified/corrupt persisted values to their supported range. */
    public static int number(String field) {
        try {
            // A name with no public field throws NoSuchFieldException, reported as
            // IllegalStateException; an existing field outside NUMBERS throws
            // IllegalArgumentException.
            int value = AuctionPrefs.class.getField(field).getInt(AuctionPrefs.INSTANCE);
            Range range = NUMBERS.get(field);
            if (range == null) throw new IllegalArgumentException();
            // A stored duration of 20000 comes back as 15000, and a width of 100 as 180.
            return Math.clamp(value, range.min, range.max);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    public static void set(String field, Object value) {
        try {
            Object normalized = value;
            // A number must arrive as an Integer within range; a Long or an out-of-range value is
            // refused with the range in the message.
            if (NUMBERS.containsKey(field)) {
                Range range = NUMBERS.get(field);
                if (!(value instanceof Integer integer)
                        || integer < range.min || integer > range.max) {
                    throw new IllegalArgumentException(
                            "Enter a whole value from " + range.min + " to " + range.max + ".");
                }
            } else if (FLAGS.contains(field)) {
                if (!(value instanceof Boolean)) throw new IllegalArgumentException();
            } else if (TEMPLATES.contains(field)) {
                if (!(value instanceof String text)) throw new IllegalArgumentException();
                // The validated template is what gets stored.
                normalized = LiveAlertTemplate.validate(text);
            } else {
                throw new IllegalArgumentException("Unknown live appearance setting");
            }
            // Reached only after the value has passed its group's check.
            AuctionPrefs.class.getField(field).set(AuctionPrefs.INSTANCE, normalized);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Live appearance could not be changed.", error);
        }
    }

    /** Restores only known valid values, so one corrupt field cannot erase others. */
    public static void load(com.google.gson.JsonObject source) {
        for (String field : fields()) {
            // Missing or non-primitive entries leave the current value untouched.
            if (!source.has(field)) continue;
            try {
                com.google.gson.JsonElement element = source.get(field);
                if (!element.isJsonPrimitive()) continue;
                var primitive = element.getAsJsonPrimitive();
                if (NUMBERS.containsKey(field)) {
                    // The digit pattern refuses negative, fractional and exponent forms and keeps
                    // the value inside int before set checks the range.
                    if (primitive.isNumber()
                            && primitive.getAsString().matches("[0-9]{1,8}")) {
                        set(field, primitive.getAsInt());
                    }
                } else if (FLAGS.contains(field)) {
                    if (primitive.isBoolean()) set(field, primitive.getAsBoolean());
                } else if (primitive.isString()) {
                    set(field, primitive.getAsString());
                }
            } catch (IllegalArgumentException ignored) {
                // Keep defaults and the rest of this local theme.
            }
        }
    }

    public static void write(com.google.gson.JsonObject target) {
        try {
            // Each value is converted to its JSON form so load can read it back.
            for (String field : fields()) {
                target.add(field, new com.google.gson.Gson().toJsonTree(
                        AuctionPrefs.class.getField(field).get(AuctionPrefs.INSTANCE)));
            }
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    public static java.util.Set<String> fields() {
        // Numbers come first in declared order, then flags in Set.of iteration order, which is
        // unspecified, then templates in list order.
        var fields = new java.util.LinkedHashSet<String>(NUMBERS.keySet());
        fields.addAll(FLAGS);
        fields.addAll(TEMPLATES);
        return java.util.Collections.unmodifiableSet(fields);
    }

    public static String template(String kind) {
        AuctionPrefs preferences = AuctionPrefs.INSTANCE;
        return switch (kind) {
            case "gift" -> preferences.liveGiftTemplate;
            case "follow" -> preferences.liveFollowTemplate;
            // "subscribe" and "sub" share one template; any other kind uses the other template,
            // and a null kind throws from the switch.
            case "subscribe", "sub" -> preferences.liveSubTemplate;
            case "chat" -> preferences.liveChatTemplate;
            case "cheer" -> preferences.liveCheerTemplate;
            default -> preferences.liveOtherTemplate;
        };
    }
}
