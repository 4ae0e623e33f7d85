/*
 * Turns a broker reply into a Batch and rejects anything malformed with IllegalArgumentException
 * before KickConnection may act on it. Non-ready states give an empty batch. In a ready reply the
 * generation, channel, cursor, flags and up to 16 events are checked, and each event or moderation
 * row is tied to the batch channel and cursor range. Field reading reuses the Twitch parser's
 * helpers.
 */
package app.dalretor.live;

import app.dalretor.payments.LiveQueue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** Parses and validates Kick delivery batches. */
public final class KickProtocol {
    private KickProtocol() {}

    public static final URI CONNECTIONS =
            URI.create("https://app.example/account/streams");

    public record Moderation(String actor, long at) {}

    public record Item(long sequence, LiveQueue.Event event, Moderation moderation) {}

    public record Batch(
            String state,
            UUID generation,
            String channel,
            long cursor,
            boolean boundary,
            boolean chatEnabled,
            List<Item> items) {}

    /**
     * Delegates to the Twitch text reader with the same length limit.
     */
    static String text(JsonObject object, String name, int maximum) {
        return TwitchProtocol.text(object, name, maximum);
    }

    /**
     * Only a JSON boolean is accepted; the string "true" or a missing field throws.
     */
    private static boolean bool(JsonObject object, String name) {
        JsonElement element = object.get(name);
        if (element == null || !element.isJsonPrimitive()
                || !element.getAsJsonPrimitive().isBoolean()) {
            throw new IllegalArgumentException("Invalid Kick flag");
        }
        return element.getAsBoolean();
    }

    /**
     * Accepts canonical decimal with no sign or leading zeros. Up to 19 digits pass the pattern,
     * so "9999999999999999999" still overflows long and is caught below as an invalid cursor.
     */
    public static long cursor(String value) {
        if (value == null || !value.matches("0|[1-9][0-9]{0,18}")) {
            throw new IllegalArgumentException("Invalid Kick cursor");
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid Kick cursor");
        }
    }

    /**
     * Maps an empty string to null for optional fields.
     */
    private static String nullable(JsonObject object, String name, int maximum) {
        String value = text(object, name, maximum);
        return value.isEmpty() ? null : value;
    }

    /** Validates a batch before it can affect local state. */
    public static Batch parse(JsonObject value, long now) {
        String state = text(value, "state", 24);
        if (!Set.of("ready", "offline", "unlicensed", "busy", "released",
                "reset", "wait", "primary_required").contains(state)) {
            throw new IllegalArgumentException("Invalid Kick state");
        }
        // Other states carry no payload, so a null generation, empty channel, cursor 0 and no
        // items are returned.
        if (!"ready".equals(state)) {
            return new Batch(state, null, "", 0, false, false, List.of());
        }
        String generation = text(value, "generation", 36);
        // Requires 8-4-4-4-12 hex groups, so UUID.fromString below receives only canonical text.
        if (!generation.matches("[a-fA-F0-9]{8}-(?:[a-fA-F0-9]{4}-){3}[a-fA-F0-9]{12}")) {
            throw new IllegalArgumentException("Invalid Kick generation");
        }
        String channel = text(value, "channel", 16);
        // A positive decimal id of at most 16 digits, with no leading zero.
        if (!channel.matches("[1-9][0-9]{0,15}")) {
            throw new IllegalArgumentException("Invalid Kick channel");
        }
        long end = cursor(text(value, "cursor", 19));
        boolean boundary = bool(value, "boundary");
        boolean chat = bool(value, "chatEnabled");
        JsonElement collection = value.get("events");
        // At most 16 events, and a boundary batch must have none because it only sets a new
        // starting cursor.
        if (collection == null || !collection.isJsonArray()
                || collection.getAsJsonArray().size() > 16
                || boundary && !collection.getAsJsonArray().isEmpty()) {
            throw new IllegalArgumentException("Invalid Kick batch");
        }
        List<Item> items = new java.util.ArrayList<>();
        // Starting at -1 lets sequence 0 pass the first strictly-increasing check.
        long previous = -1;
        for (JsonElement child : collection.getAsJsonArray()) {
            // Gson throws if a row is not an object, which also rejects the batch.
            JsonObject row = child.getAsJsonObject();
            long sequence = cursor(text(row, "sequence", 19));
            // Sequences must rise strictly and stay within the batch cursor: with cursor 42, the
            // order 40, 41, 42 passes but 40, 42, 41 fails.
            if (sequence <= previous || sequence > end) {
                throw new IllegalArgumentException("Invalid Kick sequence");
            }
            previous = sequence;
            JsonObject payload = TwitchProtocol.object(row, "payload");
            LiveQueue.Event event = null;
            Moderation moderation = null;
            if (payload.has("event") && !payload.get("event").isJsonNull()) {
                JsonObject item = TwitchProtocol.object(payload, "event");
                if (!"kick".equals(text(item, "platform", 16))
                        || !channel.equals(text(item, "channel", 16))) {
                    throw new IllegalArgumentException("Wrong Kick channel");
                }
                event = new LiveQueue.Event(
                        text(item, "id", 512),
                        "kick",
                        channel,
                        text(item, "kind", 16),
                        nullable(item, "actorId", 160),
                        TwitchProtocol.clean(text(item, "user", 160)),
                        TwitchProtocol.clean(text(item, "detail", 2000)),
                        TwitchProtocol.integer(item, "quantity", 1, 1_000_000_000),
                        TwitchProtocol.integer(item, "at", 1, Long.MAX_VALUE),
                        nullable(item, "nativeType", 80),
                        nullable(item, "value", 27),
                        nullable(item, "unit", 20));
                // A fresh LiveQueue's receive check is applied to the event at the caller's time;
                // anything it throws rejects the whole batch.
                new LiveQueue(1, 3_600_000).receive(event, now);
                // Only four kinds pass, and chat only when the batch says chat is enabled.
                if (!Set.of("chat", "follow", "gift", "subscribe")
                        .contains(event.kind())
                        || event.kind().equals("chat") && !chat) {
                    throw new IllegalArgumentException("Unexpected Kick event");
                }
            }
            if (payload.has("moderation") && !payload.get("moderation").isJsonNull()) {
                JsonObject item = TwitchProtocol.object(payload, "moderation");
                String actor = text(item, "actor", 16);
                long at = TwitchProtocol.integer(item, "at", 1, Long.MAX_VALUE);
                // A moderation row must name this channel, a numeric actor and a time at most 30 s
                // past now.
                if (!"kick".equals(text(item, "platform", 16))
                        || !channel.equals(text(item, "channel", 16))
                        || !actor.matches("[1-9][0-9]{0,15}")
                        || at > now + 30_000) {
                    throw new IllegalArgumentException("Invalid Kick moderation");
                }
                moderation = new Moderation(actor, at);
            }
            // A row may hold an event, a moderation or neither, but not both.
            if (event != null && moderation != null) {
                throw new IllegalArgumentException("Conflicting Kick delivery");
            }
            items.add(new Item(sequence, event, moderation));
        }
        // The last sequence must equal the cursor, so with cursor 42 a batch ending at 41 fails;
        // an empty list skips this check.
        if (!items.isEmpty() && items.getLast().sequence() != end) {
            throw new IllegalArgumentException("Invalid Kick batch boundary");
        }
        // The items are copied into an unmodifiable list.
        return new Batch(state, UUID.fromString(generation), channel, end,
                boundary, chat, List.copyOf(items));
    }
}
