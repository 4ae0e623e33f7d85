/*
 * Turns one streamed YouTube live chat response into a Batch. A Batch holds LiveQueue events for
 * chat, paid and membership activity, moderation records for deleted messages and bans, the next
 * page token, an ended flag and a count of rejected items. Limits on the whole response throw, but
 * each item is otherwise checked on its own, and a bad item only raises `rejected`. Items outside
 * the time window are dropped without counting. In history mode, only moderation and chat-end
 * items are kept.
 */
package app.dalretor.live;

import app.dalretor.payments.LiveQueue;

import java.math.BigDecimal;
import java.time.DateTimeException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import youtube.api.v3.StreamList;

public final class YouTubeProtocol {
    private YouTubeProtocol() {}

    /**
     * Accepts 1 to 512 printable ASCII characters from '!' to '~', so spaces and control or
     * non-ASCII characters fail. It returns the input unchanged so calls can be chained.
     */
    public static String id(String value) {
        if (value == null || value.isBlank() || value.length() > 512
            || value.chars().anyMatch(c -> c < '!' || c > '~')) {
            throw new IllegalArgumentException("Invalid YouTube identity");
        }
        return value;
    }

    private static String clean(String value, int limit) {
        // The limit applies to the raw length before TwitchProtocol.clean runs.
        if (value.length() > limit) throw new IllegalArgumentException("Oversized YouTube field");
        return TwitchProtocol.clean(value);
    }

    private static long count(long value) {
        // Allows 1 through 1,000,000,000, so zero and negative counts are rejected.
        if (value < 1 || value > 1_000_000_000L) throw new IllegalArgumentException("Invalid YouTube quantity");
        return value;
    }

    private static String amount(long micros) {
        if (micros <= 0) throw new IllegalArgumentException("Invalid YouTube amount");
        // Treats the value as millionths. For example, 1_990_000 gives "1.99", and 10_000_000
        // gives "10" rather than "1E+1" because toPlainString follows stripTrailingZeros.
        return BigDecimal.valueOf(micros, 6).stripTrailingZeros().toPlainString();
    }

    private static String currency(String value) {
        if (!value.matches("[A-Z]{3}")) throw new IllegalArgumentException("Invalid YouTube currency");
        return value;
    }

    /**
     * `message` is set for a deleted message and `actor` for a ban. The other field is null in
     * each case.
     */
    public record Moderation(String message, String actor, long at) {}
    public record Batch(List<LiveQueue.Event> events, List<Moderation> moderation, String cursor, boolean ended, int rejected) {}

    public static Batch batch(StreamList.LiveChatMessageListResponse response, String chat, long now, boolean history) {
        id(chat);
        // One oversized response fails the whole call rather than counting as rejected items.
        if (response.getItemsCount() > 2000 || response.getNextPageToken().length() > 8192) {
            throw new IllegalArgumentException("Oversized YouTube batch");
        }
        var events = new ArrayList<LiveQueue.Event>();
        var moderation = new ArrayList<Moderation>();
        int rejected = 0;
        // A non-blank offlineAt marks the chat ended up front. A CHAT_ENDED_EVENT item can also
        // set it.
        boolean ended = !response.getOfflineAt().isBlank();
        for (var item : response.getItemsList()) {
            try {
                var snippet = item.getSnippet();
                if (!chat.equals(snippet.getLiveChatId())) throw new IllegalArgumentException("Wrong YouTube chat");
                var id = id(item.getId());
                // A malformed timestamp throws DateTimeException, which is counted as rejected.
                long at = Instant.parse(snippet.getPublishedAt()).toEpochMilli();
                // Keeps items at most 30 s in the future and at most an hour old. With now =
                // 10,000,000, an item at 6,300,000 is 3,700,000 ms old and is skipped.
                if (at > now + 30_000 || now - at > 3_600_000) continue;
                switch (snippet.getType()) {
                    // Records the item's own id with no actor.
                    case TOMBSTONE -> moderation.add(new Moderation(id, null, at));
                    case USER_BANNED_EVENT -> {
                        if (!snippet.hasUserBannedDetails()) throw new IllegalArgumentException();
                        var banned = snippet.getUserBannedDetails().getBannedUserDetails();
                        // The banned channel id must pass id(), or the item is rejected.
                        moderation.add(new Moderation(null, id(banned.getChannelId()), at));
                    }
                    case CHAT_ENDED_EVENT -> ended = true;
                    default -> {
                        // In history mode, author-made items are skipped, while deletions, bans
                        // and chat end above are still handled.
                        if (history) continue;
                        var snippetChannel = snippet.getAuthorChannelId();
                        var authorDetails = item.getAuthorDetails();
                        var authorChannel = authorDetails.getChannelId();
                        if (!snippetChannel.isBlank()) id(snippetChannel);
                        if (!authorChannel.isBlank()) {
                            id(authorChannel);
                            // When both channel ids are present they must agree. The
                            // author-details id wins, and if both are blank the event has no
                            // author id.
                            if (!snippetChannel.isBlank() && !snippetChannel.equals(authorChannel)) {
                                throw new IllegalArgumentException("Wrong YouTube author");
                            }
                            snippetChannel = authorChannel;
                        }
                        var name = clean(authorDetails.getDisplayName(), 160);
                        // The name is capped at 160 raw characters, and a blank result falls back
                        // to a generic label.
                        if (name.isBlank()) name = "YouTube viewer";
                        String kind;
                        String message;
                        String amount = null;
                        String currency = null;
                        // Stays 1 except for gifts, where it comes from the combo or membership
                        // count.
                        long quantity = 1;
                        switch (snippet.getType()) {
                            case TEXT_MESSAGE_EVENT -> {
                                if (!snippet.hasTextMessageDetails()) throw new IllegalArgumentException();
                                kind = "chat"; message = clean(snippet.getTextMessageDetails().getMessageText(), 2000);
                            }
                            case SUPER_CHAT_EVENT -> {
                                if (!snippet.hasSuperChatDetails()) throw new IllegalArgumentException();
                                var details = snippet.getSuperChatDetails();
                                kind = "cheer";
                                amount = amount(details.getAmountMicros());
                                currency = currency(details.getCurrency());
                                // For example, 2,000,000 micros in USD gives "Super Chat · 2 USD ·
                                // " followed by the cleaned comment.
                                message = "Super Chat · " + amount + " " + currency
                                    + " · " + clean(details.getUserComment(), 1800);
                            }
                            case SUPER_STICKER_EVENT -> {
                                if (!snippet.hasSuperStickerDetails()) throw new IllegalArgumentException();
                                var details = snippet.getSuperStickerDetails();
                                kind = "cheer";
                                amount = amount(details.getAmountMicros());
                                currency = currency(details.getCurrency());
                                message = "Super Sticker · " + amount + " " + currency;
                            }
                            case GIFT_EVENT -> {
                                if (!snippet.hasGiftDetails()) throw new IllegalArgumentException();
                                var details = snippet.getGiftDetails();
                                kind = "gift";
                                quantity = count(details.getComboCount());
                                // Jewels must also be in the count range. They are reported as the
                                // amount with the pseudo-currency "jewels".
                                long jewels = count(details.getJewelsAmount());
                                amount = Long.toString(jewels);
                                currency = "jewels";
                                message = clean(details.getGiftName(), 300) + " · combo " + quantity
                                    + " · reported " + jewels + " Jewels";
                            }
                            case NEW_SPONSOR_EVENT -> {
                                if (!snippet.hasNewSponsorDetails()) throw new IllegalArgumentException();
                                kind = "subscribe";
                                var details = snippet.getNewSponsorDetails();
                                message = (details.getIsUpgrade()
                                    ? "Membership upgraded" : "Membership started")
                                    + level(details.getMemberLevelName());
                            }
                            case MEMBERSHIP_GIFTING_EVENT -> {
                                if (!snippet.hasMembershipGiftingDetails()) throw new IllegalArgumentException();
                                var details = snippet.getMembershipGiftingDetails();
                                kind = "gift";
                                quantity = count(details.getGiftMembershipsCount());
                                // The gift count also serves as the amount, with the unit
                                // "memberships".
                                amount = Long.toString(quantity);
                                currency = "memberships";
                                message = quantity + " gifted memberships"
                                    + level(details.getGiftMembershipsLevelName());
                            }
                            case GIFT_MEMBERSHIP_RECEIVED_EVENT -> {
                                if (!snippet.hasGiftMembershipReceivedDetails()) throw new IllegalArgumentException();
                                kind = "chat";
                                message = "Received a gifted membership"
                                    + level(snippet.getGiftMembershipReceivedDetails().getMemberLevelName());
                            }
                            case MEMBER_MILESTONE_CHAT_EVENT -> {
                                if (!snippet.hasMemberMilestoneChatDetails()) throw new IllegalArgumentException();
                                kind = "chat";
                                var details = snippet.getMemberMilestoneChatDetails();
                                message = "Member milestone · " + count(details.getMemberMonth())
                                    + " months · " + clean(details.getUserComment(), 1800);
                            }
                            // Other item types are skipped without being counted as rejected.
                            default -> { continue; }
                        }
                        // The raw snippet type name is stored next to the normalized kind.
                        events.add(new LiveQueue.Event(id, "youtube", chat, kind, snippetChannel.isBlank() ? null : snippetChannel,
                            name, message, quantity, at, snippet.getType().name(), amount, currency));
                    }
                }
            } catch (IllegalArgumentException | DateTimeException invalid) {
                // Only this item is dropped, and the rest of the response is still processed.
                rejected++;
            }
        }
        // The lists are copied immutably. The next page token is passed through even when blank.
        return new Batch(List.copyOf(events), List.copyOf(moderation), response.getNextPageToken(), ended, rejected);
    }

    /**
     * Returns " · " plus the cleaned level name, or an empty string when the name is blank.
     */
    private static String level(String value) {
        var level = clean(value, 160);
        return level.isBlank() ? "" : " · " + level;
    }
}
