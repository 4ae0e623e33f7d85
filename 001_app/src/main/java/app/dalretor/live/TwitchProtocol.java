/*
 * Supplies the strict Gson field readers that both platforms use and checks the URLs Twitch hands
 * back. It also builds EventSub subscription requests over a WebSocket session and turns
 * notification frames into LiveQueue.Event values. The SUBSCRIPTIONS map is the shared source of
 * truth: subscription reads versions from it, and notificationType rejects any frame whose type or
 * version differs from it. notification first checks the frame type, then relies on
 * notificationType to reject frames that do not match the expected channel.
 */
package app.dalretor.live;

import app.dalretor.payments.LiveQueue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.time.Instant;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class TwitchProtocol {
    private TwitchProtocol() {}

    public static final String CLIENT_ID = "YOUR_TWITCH_CLIENT_ID";
    public static final Set<String> SCOPES = Set.of(
            "moderator:read:followers", "channel:read:subscriptions",
            "bits:read", "user:read:chat");
    /**
     * Maps each subscription type to the version requested. Adding an entry here also makes
     * incoming frames of that type pass notificationType.
     */
    public static final Map<String, String> SUBSCRIPTIONS = Map.of(
            "channel.follow", "2",
            "channel.subscribe", "1",
            "channel.subscription.gift", "1",
            "channel.cheer", "1",
            "channel.chat.message", "1",
            "channel.chat.message_delete", "1",
            "channel.chat.clear_user_messages", "1",
            "channel.chat.clear", "1");

    public static JsonObject object(JsonObject parent, String name) {
        JsonElement element = parent.get(name);
        if (element != null && element.isJsonObject()) return element.getAsJsonObject();
        throw new IllegalArgumentException("Malformed Twitch response");
    }

    /**
     * A missing or JSON-null field gives "". Any non-string value, including a number, is
     * rejected. The maximum is counted in UTF-16 chars.
     */
    public static String text(JsonObject parent, String name, int maximum) {
        var element = parent.get(name);
        if (element == null || element.isJsonNull()) return "";
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString())
            throw new IllegalArgumentException("Malformed Twitch response");
        String value = element.getAsString();
        if (value.length() > maximum) throw new IllegalArgumentException("Oversized Twitch field");
        return value;
    }

    /**
     * Accepts only JSON numbers, unlike TikTokProtocol.number. A fraction such as 2.5 is rejected
     * by longValueExact, while 2.0 is read as 2.
     */
    public static long integer(JsonObject parent, String name, long minimum, long maximum) {
        var element = parent.get(name);
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber())
            throw new IllegalArgumentException("Malformed Twitch quantity");
        long value;
        try { value = element.getAsBigDecimal().longValueExact(); }
        catch (ArithmeticException x) { throw new IllegalArgumentException("Malformed Twitch quantity"); }
        if (value < minimum || value > maximum) throw new IllegalArgumentException("Invalid Twitch quantity");
        return value;
    }

    public static URI activation(String value) {
        URI uri = URI.create(value);
        if (!"https".equals(uri.getScheme()) || !Set.of("www.twitch.tv", "twitch.tv").contains(uri.getHost())
                || !"/activate".equals(uri.getPath()) || uri.getUserInfo() != null || uri.getPort() != -1 || uri.getFragment() != null)
            throw new IllegalArgumentException("Invalid Twitch activation URL");
        return uri;
    }

    public static URI reconnect(String value) {
        URI uri = URI.create(value);
        // The path must be empty, / or /ws. Any explicit port, user info or fragment is refused.
        if (!"wss".equals(uri.getScheme()) || !"eventsub.wss.twitch.tv".equals(uri.getHost()) || uri.getUserInfo() != null || uri.getPort() != -1 || uri.getFragment() != null || !(uri.getPath().isEmpty() || "/".equals(uri.getPath()) || "/ws".equals(uri.getPath())))
            throw new IllegalArgumentException("Invalid Twitch reconnect URL");
        return uri;
    }

    public static JsonObject subscription(String type, String user, String session) {
        // The user must be a numeric ID and the session 1 to 256 characters, not blank.
        if (!SUBSCRIPTIONS.containsKey(type) || !user.matches("[0-9]{1,32}") || session.isBlank() || session.length() > 256)
            throw new IllegalArgumentException("Invalid Twitch subscription");
        var root = new JsonObject();
        root.addProperty("type", type);
        root.addProperty("version", SUBSCRIPTIONS.get(type));
        var condition = new JsonObject();
        condition.addProperty("broadcaster_user_id", user);
        // Follow subscriptions name the same user as moderator. Chat subscriptions name it as the
        // reading user, which notificationType later checks against the incoming frame.
        if (type.equals("channel.follow")) condition.addProperty("moderator_user_id", user);
        if (type.startsWith("channel.chat.")) condition.addProperty("user_id", user);
        root.add("condition", condition);
        var transport = new JsonObject();
        transport.addProperty("method", "websocket");
        transport.addProperty("session_id", session);
        root.add("transport", transport);
        return root;
    }

    public static LiveQueue.Event notification(JsonObject frame, String channelId, long now) {
        var metadata = object(frame, "metadata");
        // Frames that are not notifications return null before the stricter checks in
        // notificationType, which would throw on them.
        if (!text(metadata, "message_type", 64).equals("notification")) return null;
        var payload = object(frame, "payload"); object(payload, "subscription"); var event = object(payload, "event");
        String type = notificationType(frame, channelId);
        // Only plain chat messages become events; other chat actions are ignored.
        if (type.startsWith("channel.chat.") && !type.equals("channel.chat.message")) return null;
        String id = text(metadata, "message_id", 160);
        String userId = text(event, "user_id", 160), user = text(event, "user_name", 160);
        String kind, detail; long quantity = 1;
        // A malformed timestamp makes Instant.parse throw DateTimeParseException rather than
        // IllegalArgumentException.
        long timestamp = Instant.parse(text(metadata, "message_timestamp", 80)).toEpochMilli();
        // Drops events more than 30 s ahead of now, or more than an hour old.
        if (timestamp > now + 30_000 || now - timestamp > 3_600_000) return null;
        switch (type) {
            case "channel.follow" -> { kind = "follow"; detail = "Followed"; }
            case "channel.subscribe" -> { kind = "subscribe"; detail = "Subscribed · tier " + text(event, "tier", 16); }
            case "channel.subscription.gift" -> { kind = "gift"; quantity = integer(event, "total", 1, 1_000_000_000); detail = quantity + " gifted subscriptions · tier " + text(event, "tier", 16); }
            case "channel.cheer" -> { kind = "cheer"; quantity = integer(event, "bits", 1, 1_000_000_000); detail = quantity + " bits"; }
            case "channel.chat.message" -> {
                // Chat uses the event's own message_id and chatter fields in place of the metadata
                // id and user_id or user_name.
                kind = "chat"; id = text(event, "message_id", 160);
                userId = text(event, "chatter_user_id", 160); user = text(event, "chatter_user_name", 160);
                detail = text(object(event, "message"), "text", 2000);
            }
            default -> { return null; }
        }
        if (id.isBlank()) throw new IllegalArgumentException("Missing Twitch event ID");
        if (user.isBlank()) user = "Anonymous";
        user = clean(user); detail = clean(detail);
        // Produces names such as CHANNEL_SUBSCRIPTION_GIFT from channel.subscription.gift.
        String nativeType = type.toUpperCase(Locale.ROOT).replace('.', '_');
        // Only cheers and gifted subscriptions carry a value, which is the bit count or the number
        // of memberships.
        String nativeValue = kind.equals("cheer") || kind.equals("gift") ? Long.toString(quantity) : null;
        String nativeUnit = kind.equals("cheer") ? "bits" : kind.equals("gift") ? "memberships" : null;
        var normalized = new LiveQueue.Event(id, "twitch", channelId, kind, userId.isBlank() ? null : userId,
                user, detail, quantity, timestamp, nativeType, nativeValue, nativeUnit);
        // The raw message object is handed over for chat only, after the event has been built.
        if (kind.equals("chat")) LiveRichText.rememberTwitch(normalized, object(event, "message"));
        return normalized;
    }

    public static String notificationType(JsonObject frame, String broadcasterId) {
        var metadata = object(frame, "metadata"); var payload = object(frame, "payload");
        var subscription = object(payload, "subscription"); var event = object(payload, "event");
        String type = text(subscription, "type", 100); String version = SUBSCRIPTIONS.get(type);
        // The metadata type and version must equal the subscription's own fields, and the version
        // must match SUBSCRIPTIONS.
        if (!"notification".equals(text(metadata, "message_type", 64)) || version == null
                || !type.equals(text(metadata, "subscription_type", 100)) || !version.equals(text(metadata, "subscription_version", 16))
                || !version.equals(text(subscription, "version", 16)))
            throw new IllegalArgumentException("Unexpected Twitch subscription");
        var condition = object(subscription, "condition");
        // The broadcaster must match in both the subscription condition and the event body.
        if (!broadcasterId.equals(text(condition, "broadcaster_user_id", 32)) || !broadcasterId.equals(text(event, "broadcaster_user_id", 32)))
            throw new IllegalArgumentException("Wrong Twitch channel");
        // && binds tighter than ||. Chat types must name the broadcaster as user_id, and follows
        // must name them as moderator_user_id.
        if (type.startsWith("channel.chat.") && !broadcasterId.equals(text(condition, "user_id", 32))
                || type.equals("channel.follow") && !broadcasterId.equals(text(condition, "moderator_user_id", 32)))
            throw new IllegalArgumentException("Wrong Twitch event reader");
        return type;
    }

    public static String clean(String value) {
        var result = new StringBuilder();
        // Works per code point, so surrogate pairs survive. It removes every ISO control
        // character, including newlines and tabs, and every '§'.
        value.codePoints().filter(code -> code != '§' && !Character.isISOControl(code)).forEach(result::appendCodePoint);
        return result.toString();
    }
}
