/*
 * Validates the stream-connection grant returned by the account service and builds the live socket
 * address from it. It also unwraps socket frames into single messages and maps the TikTok message
 * types it supports into shared LiveQueue.Event values. Socket frames go through messages, then
 * each message goes through event or ended. Field reading reuses the Twitch helpers, so both
 * platforms enforce the same length and type rules.
 */
package app.dalretor.live;

import app.dalretor.payments.LiveQueue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public final class TikTokProtocol {
    private TikTokProtocol() {}
    public static final URI CONNECTIONS = URI.create("https://app.example/account/streams");
    /**
     * Grants whose state is not ready carry null UUIDs, empty strings and zero times. The toString
     * override keeps the JWT out of logs and exception text.
     */
    public record Grant(String state, UUID id, UUID generation, String creator, String user, long leaseExpiresAt, boolean chat, String jwt, long jwtExpiresAt) { @Override public String toString() { return "TikTok grant [credential hidden]"; } }
    static String text(JsonObject o, String key, int max) { return TwitchProtocol.text(o, key, max); }
    /**
     * Unlike the Twitch integer helper, this accepts numeric strings as well as JSON numbers. A
     * fraction such as 1.5 fails longValueExact and is rejected, while 12.0 is read as 12.
     * Non-numeric text and booleans raise NumberFormatException, which becomes the same
     * IllegalArgumentException.
     */
    static long number(JsonObject o, String key, long min, long max) { JsonElement v = o.get(key); if (v == null || !v.isJsonPrimitive()) throw new IllegalArgumentException("Missing TikTok number"); try { long n = v.getAsBigDecimal().longValueExact(); if (n < min || n > max) throw new IllegalArgumentException("Invalid TikTok number"); return n; } catch (NumberFormatException | ArithmeticException x) { throw new IllegalArgumentException("Invalid TikTok number"); } }
    /**
     * Requires the full hyphenated 36-character form, because UUID.fromString alone also accepts
     * shortened groups.
     */
    private static UUID uuid(String v) { if (v == null || !v.matches("[a-fA-F0-9]{8}-(?:[a-fA-F0-9]{4}-){3}[a-fA-F0-9]{12}")) throw new IllegalArgumentException("Invalid TikTok boundary"); return UUID.fromString(v); }
    public static Grant grant(JsonObject o, long now, boolean connection) {
        // An unknown state fails the whole grant instead of being treated as not ready.
        String state = text(o, "state", 24); if (!Set.of("ready", "offline", "unlicensed", "primary_required", "busy", "cooldown", "capacity", "quota", "expired", "released").contains(state)) throw new IllegalArgumentException("Invalid TikTok state");
        if (!state.equals("ready")) return new Grant(state, null, null, "", "", 0L, false, "", 0L);
        String creator = text(o, "creator", 24), user = text(o, "user", 25);
        if (!creator.matches("[a-z0-9_][a-z0-9_.]{0,23}") || creator.endsWith(".") || !user.matches("[0-9]{1,25}")) throw new IllegalArgumentException("Invalid TikTok identity");
        // The lease must end after now and no more than 100000 past it, so a stale or far-future
        // grant is rejected.
        long lease = number(o, "leaseExpiresAt", now + 1, now + 100000);
        // chatEnabled must be a real JSON boolean, not a string or a number.
        var chat = o.get("chatEnabled"); if (chat == null || !chat.isJsonPrimitive() || !chat.getAsJsonPrimitive().isBoolean()) throw new IllegalArgumentException("Invalid TikTok consent");
        // The JWT is only required when a connection is requested. It must be three dot-separated
        // base64url segments, and its expiry must fall within 65000 of now.
        String jwt = ""; long expiry = 0; if (connection) { jwt = text(o, "jwt", 8192); expiry = number(o, "jwtExpiresAt", now + 1, now + 65000); if (!jwt.matches("eyJ[A-Za-z0-9_-]*\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+")) throw new IllegalArgumentException("Invalid TikTok credential"); }
        return new Grant(state, uuid(text(o, "grant", 36)), uuid(text(o, "generation", 36)), creator, user, lease, chat.getAsBoolean(), jwt, expiry);
    }
    public static URI socket(Grant grant, long now) {
        // Refuses any grant that is not ready, has no JWT, or whose JWT or lease has already run
        // out at now.
        if (grant == null || !grant.state.equals("ready") || grant.jwt.isBlank() || grant.jwtExpiresAt <= now || grant.leaseExpiresAt <= now) throw new IllegalArgumentException("Expired TikTok credential");
        var charset = StandardCharsets.UTF_8;
        // The creator and JWT are URL-encoded. The fixed flags ask for bundled events, and
        // messages below unpacks those bundles.
        return URI.create("wss://ws.eulerstream.com?uniqueId=" + URLEncoder.encode(grant.creator, charset) + "&jwtKey=" + URLEncoder.encode(grant.jwt, charset) + "&features.schemaVersion=v2&features.rawMessages=false&features.bundleEvents=true&features.includeRawBytes=false&features.normalizeUniqueId=false");
    }
    /// Unwraps a WebSocket frame into its messages. Bundles are capped and their individual events remain independent.
    public static List<JsonObject> messages(String raw) {
        // The length is checked before parsing, so an oversized frame never reaches the JSON
        // parser.
        if (raw == null || raw.length() > 262144) throw new IllegalArgumentException("Oversized TikTok frame");
        var root = JsonParser.parseString(raw); var result = new ArrayList<JsonObject>();
        // An object with a messages key is treated as a bundle. Any other object counts as a
        // single message, and any other JSON value is rejected.
        if (root.isJsonObject() && root.getAsJsonObject().has("messages")) {
            // A bundle over 128 entries, or a single non-object entry, rejects the whole frame.
            var entries = root.getAsJsonObject().get("messages"); if (!entries.isJsonArray() || entries.getAsJsonArray().size() > 128) throw new IllegalArgumentException("Oversized TikTok bundle");
            for (var entry : entries.getAsJsonArray()) { if (!entry.isJsonObject()) throw new IllegalArgumentException("Invalid TikTok message"); result.add(entry.getAsJsonObject()); }
        } else if (root.isJsonObject()) result.add(root.getAsJsonObject()); else throw new IllegalArgumentException("Invalid TikTok frame");
        return List.copyOf(result);
    }
    static boolean ended(JsonObject message) {
        if (!"WebcastControlMessage".equals(text(message, "type", 100))) return false;
        // The action may be numeric or textual, because getAsString is compared against both
        // forms.
        var data = TwitchProtocol.object(message, "data"); String action = data.has("action") ? data.get("action").getAsString() : "";
        return Set.of("3", "4", "CONTROL_ACTION_STREAM_ENDED", "CONTROL_ACTION_STREAM_SUSPENDED").contains(action);
    }
    public static LiveQueue.Event event(JsonObject message, String owner, long boundary, long now, boolean chatEnabled) {
        // The owner must be a numeric account ID of 1 to 25 digits, the same shape the grant
        // accepts for user.
        if (owner == null || !owner.matches("[0-9]{1,25}")) throw new IllegalArgumentException("Invalid TikTok scope");
        // Unsupported message types return null instead of failing, so one bundle can mix them
        // with supported ones.
        String type = text(message, "type", 100); if (!Set.of("WebcastGiftMessage", "WebcastChatMessage", "WebcastSocialMessage", "WebcastLikeMessage", "WebcastMemberMessage").contains(type)) return null;
        var data = TwitchProtocol.object(message, "data"); var common = TwitchProtocol.object(data, "common"); var msg = text(common, "msgId", 100); var room = text(common, "roomId", 100);
        if (!msg.matches("[0-9]{1,100}") || !room.matches("[0-9]{1,100}")) throw new IllegalArgumentException("Missing TikTok replay identity");
        // Values at or above 1e12 are treated as milliseconds; smaller ones are seconds and are
        // multiplied by 1000. For example, 1700000000 becomes 1700000000000. The upper limit keeps
        // that multiplication from overflowing a long.
        long timestamp = number(common, "createTime", 1, 9223372036854775L) ; long at = timestamp >= 1_000_000_000_000L ? timestamp : timestamp * 1000L;
        // The boundary is rounded down to a whole second, so a seconds-precision event stamped
        // 1700000000000 still passes a boundary of 1700000000750. Events more than 30 s ahead of
        // now, or more than an hour old, are dropped.
        if (at < boundary / 1000 * 1000 || at > now + 30_000 || now - at > 3_600_000) return null;
        // The actor comes from userId, or from idStr when userId is empty. It must be digits, and
        // it becomes null when both are absent.
        var user = data.has("user") && data.get("user").isJsonObject() ? data.getAsJsonObject("user") : new JsonObject(); var actor = text(user, "userId", 160); if (actor.isEmpty()) actor = text(user, "idStr", 160); if (!actor.isEmpty() && !actor.matches("[0-9]{1,160}")) throw new IllegalArgumentException("Invalid TikTok actor"); if (actor.isEmpty()) actor = null;
        var name = TwitchProtocol.clean(text(user, "nickname", 160)); if (name.isBlank()) name = "Anonymous";
        String kind, nativeType, id = room + ":" + msg, detail, value = null, unit = null; long quantity = 1;
        switch (type) {
            case "WebcastChatMessage" -> { if (!chatEnabled) return null; kind = "chat"; nativeType = "TIKTOK_CHAT"; detail = TwitchProtocol.clean(text(data, "comment", 2000)); }
            case "WebcastLikeMessage" -> { kind = "like"; nativeType = "TIKTOK_LIKE"; quantity = number(data, "likeCount", 1, 1_000_000_000); detail = quantity + " likes"; }
            // Only the member actions listed here count as subscriptions. Every other member
            // message returns null.
            case "WebcastMemberMessage" -> { var action = data.has("action") ? data.get("action").getAsString() : ""; if (!Set.of("3", "SUBSCRIBED").contains(action)) return null; kind = "subscribe"; nativeType = "TIKTOK_SUBSCRIBE"; detail = "Subscribed"; }
            // follow is checked before share, so a display type that contains both words is
            // counted as a follow.
            case "WebcastSocialMessage" -> { var display = common.has("displayText") && common.get("displayText").isJsonObject() ? common.getAsJsonObject("displayText") : new JsonObject(); var disp = text(display, "displayType", 256).toLowerCase(Locale.ROOT); if (disp.contains("follow")) { kind = "follow"; nativeType = "TIKTOK_FOLLOW"; detail = "Followed"; } else if (disp.contains("share")) { kind = "share"; nativeType = "TIKTOK_SHARE"; detail = "Shared the stream"; } else return null; }
            default -> {
                // && binds tighter than ||, so the gift is a combo when giftType equals 1 or when
                // combo is true.
                kind = "gift"; nativeType = "TIKTOK_GIFT"; quantity = number(data, "repeatCount", 1, 1_000_000_000); var gift = data.has("giftDetails") && data.get("giftDetails").isJsonObject() ? data.getAsJsonObject("giftDetails") : new JsonObject(); var streak = text(data, "groupId", 100); long giftId = number(data, "giftId", 1, Long.MAX_VALUE); boolean combo = gift.has("giftType") && number(gift, "giftType", 0, 100) == 1 || gift.has("combo") && gift.get("combo").isJsonPrimitive() && gift.get("combo").getAsBoolean();
                // Without an actor or a real streak id, a combo gift is kept only at repeatEnd 1,
                // which drops the interim counts. With a streak id, every update of that streak
                // gets the same room, actor, gift and streak id.
                if (actor == null || streak.isEmpty() || streak.equals("0")) { if (combo && (!data.has("repeatEnd") || number(data, "repeatEnd", 0, 1) != 1)) return null; } else { if (!streak.matches("[0-9]{1,100}")) throw new IllegalArgumentException("Invalid TikTok streak"); id = room + ":gift:" + actor + ":" + giftId + ":" + streak; }
                // The value is the per-gift diamonds times the quantity, kept as an exact decimal
                // string. For example, 5 diamonds times 10 gives "50".
                var giftName = TwitchProtocol.clean(text(gift, "giftName", 120)); detail = (giftName.isBlank() ? "Gift" : giftName) + " ×" + quantity; if (gift.has("diamondCount")) { long price = number(gift, "diamondCount", 0, 1_000_000_000); value = BigDecimal.valueOf(price).multiply(BigDecimal.valueOf(quantity)).toPlainString(); unit = "diamonds"; }
            }
        }
        var event = new LiveQueue.Event(id, "tiktok", owner, kind, actor, name, detail, quantity, at, nativeType, value, unit);
        new LiveQueue(1, 3_600_000L).receive(event, now); return event;
    }
}
