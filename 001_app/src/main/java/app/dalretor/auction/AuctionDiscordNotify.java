/*
 * Turns host auction events into HTTP posts sent from a single background daemon thread. Each
 * public on* hook filters its input and calls enqueue, which reads AuctionPrefs and builds a flat
 * event JSON for a bot ingest URL and a webhook embed body, then hands both to the pool. When an
 * ingest URL is set, the webhook is skipped. Otherwise the start event POSTs a new webhook message
 * and stores its id and base URL, and later events PATCH that same message. The pool has one
 * thread, so posts run in enqueue order and a bid or win goes out after the start post has stored
 * the id.
 */
package app.dalretor.auction;

import app.dalretor.DalreTorMod;
import app.dalretor.market.MoneyFmt;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;

/**
 * Posts auction events to a <b>stable</b> Discord webhook message (edited in place on later events; the
 * message id comes from {@code ?wait=true}), or, when a bot ingest URL is set, to that bot relay instead.
 */
public final class AuctionDiscordNotify {
    /**
     * Single shared instance that holds the message id, base URL and bid throttle, so every hook
     * has to go through it.
     */
    public static final AuctionDiscordNotify INSTANCE = new AuctionDiscordNotify();

    private static final String ITEM_CDN = "https://assets.example/mc-items/";
    private static final String FOOTER_ICON = "https://assets.example/brand/apple-touch-icon.png";
    private static final String FOOTER_TEXT = "DalreTor";
    private static final String DONUT_HUB_AVATAR = "https://icons.example/icon.png";

    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(2))
            .build();
    /**
     * One worker thread keeps posts in submission order; it is a daemon thread so it does not keep
     * the process alive on exit.
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "hub-auction-discord");
        t.setDaemon(true);
        return t;
    });

    /** Webhook message id for PATCH edits. Cleared on start. */
    private volatile String webhookMessageId = "";
    /**
     * The webhook URL with its query removed, saved together with the message id after a
     * successful start post and used to build PATCH URLs.
     */
    private volatile String webhookBaseUrl = "";
    /**
     * Wall-clock time of the last bid actually enqueued, used by the 400 ms throttle in onBid.
     */
    private volatile long lastBidPostAt;

    private AuctionDiscordNotify() {
    }

    public void onStart(HostAuctionSession s) {
        if (s == null) return;
        // Forgets the previous auction's message so this start creates a new message instead of
        // editing the old one.
        webhookMessageId = "";
        // The start post passes createWebhook=true and reports the session's minimum bid as its
        // price.
        enqueue("auction.start", s, null, s.minBid(), true);
    }

    public void onBid(HostAuctionSession s, String bidder, double amount) {
        if (s == null || bidder == null || bidder.isBlank()) return;
        long now = System.currentTimeMillis();
        // Bids within 400 ms of the last posted bid are dropped, not deferred. For bids at 1000,
        // 1300 and 1450 ms, only the first and third are posted.
        if (now - lastBidPostAt < 400L) return;
        lastBidPostAt = now;
        enqueue("auction.bid", s, bidder, amount, false);
    }

    public void onWin(HostAuctionSession s) {
        if (s == null) return;
        // Win events carry the session winner and winning bid. No-bid events use price 0, which
        // falls in the lowest color tier.
        enqueue("auction.win", s, s.winner(), s.winningBid(), false);
    }

    public void onNoBid(HostAuctionSession s) {
        if (s == null) return;
        enqueue("auction.nobid", s, null, 0.0, false);
    }

    private void enqueue(String kind, HostAuctionSession s, String winner, double price, boolean createWebhook) {
        AuctionPrefs p = AuctionPrefs.INSTANCE;
        if (!p.discordNotify) return;
        // Null prefs become empty strings, so the blank checks below catch both missing and
        // whitespace-only URLs.
        String webhook = p.discordWebhookUrl == null ? "" : p.discordWebhookUrl.trim();
        String ingest = p.botIngestUrl == null ? "" : p.botIngestUrl.trim();
        if (!ingest.isBlank()) {
            // Bot replaces the webhook — single embed surface, no duplicate posts.
            webhook = "";
        }
        // When notifications are on but neither destination is set, nothing is built or sent.
        if (webhook.isBlank() && ingest.isBlank()) return;

        final String host = hostName();
        final String label = p.discordLabel != null && !p.discordLabel.isBlank()
                ? p.discordLabel.trim() : FOOTER_TEXT;
        // Keeps only the low 24 RGB bits, so 0xFF33AAFF becomes 0x33AAFF.
        final int accent = p.accentColor & 0xFFFFFF;
        final int durationSec = Math.max(0, s.durationSec());
        final int totalBids = s.totalPaidYou();
        final List<AuctionItem> lots = s.lots();
        final String lotsLine = s.lotsSummary();
        final String priceLabel = MoneyFmt.format(price);
        final long ts = System.currentTimeMillis();
        final long endsAt = s.endsAt();
        final String sessionId = s.sessionId();

        final String secret = p.botIngestSecret == null ? "" : p.botIngestSecret;
        // Both bodies are built here on the caller thread from the session as it is now, so later
        // session changes do not reach this queued post.
        JsonObject event = buildEvent(kind, host, winner, price, priceLabel, lots, totalBids,
                durationSec, accent, label, ts, endsAt, sessionId);
        // Adds totalBids and uniqueBidders on top of buildEvent's fields; totalBids repeats the
        // value already sent as bidCount.
        event.addProperty("totalBids", totalBids);
        event.addProperty("uniqueBidders", s.bidCount());

        JsonObject webhookBody = buildWebhookEmbed(kind, host, winner, price, priceLabel,
                lots, lotsLine, totalBids, accent, label, endsAt, durationSec);

        final String webhookSnap = webhook;
        final String ingestSnap = ingest;

        pool.execute(() -> {
            // Read on the pool, after an earlier start post has stored its message id.
            final String msgIdSnap = webhookMessageId;
            final String baseSnap = webhookBaseUrl;
            try {
                if (!webhookSnap.isBlank()) {
                    // A new message is posted for the start event. One is also posted for any
                    // later event while no id is stored, for example when the start post failed,
                    // and each such post tries again to capture an id.
                    if (createWebhook || msgIdSnap == null || msgIdSnap.isBlank()) {
                        String id = postWebhookWait(webhookSnap, webhookBody.toString());
                        if (id != null && !id.isBlank()) {
                            webhookMessageId = id;
                            webhookBaseUrl = stripWebhookQuery(webhookSnap);
                        }
                    } else {
                        // Edits use the base URL saved with the id, not the URL currently in
                        // prefs.
                        patchWebhookMessage(baseSnap, msgIdSnap, webhookBody.toString());
                    }
                }
                if (!ingestSnap.isBlank()) {
                    // The ingest relay gets the flat event JSON, not the embed body.
                    postJson(ingestSnap, event.toString(), secret);
                }
            } catch (Exception e) {
                // Any failure is only logged at debug level and the event is lost, with no retry.
                DalreTorMod.LOGGER.debug("auction discord notify: {}", e.toString());
            }
        });
    }

    private static JsonObject buildEvent(String kind, String host, String winner, double price,
                                            String priceLabel, List<AuctionItem> lots, int bidCount,
                                            int durationSec, int accent, String label, long ts,
                                            long endsAt, String sessionId) {
        JsonObject o = new JsonObject();
        o.addProperty("kind", kind);
        o.addProperty("host", host);
        // For bid events the winner argument holds the bidder's name, so that name is written
        // under both keys.
        if (winner != null && !winner.isBlank()) {
            o.addProperty("winner", winner);
            if ("auction.bid".equals(kind)) {
                o.addProperty("bidder", winner);
            }
        }
        o.addProperty("price", price);
        o.addProperty("priceLabel", priceLabel);
        o.add("items", itemsJson(lots));
        o.addProperty("bidCount", bidCount);
        o.addProperty("durationSec", durationSec);
        o.addProperty("endsAt", endsAt);
        o.addProperty("sessionId", sessionId == null ? "" : sessionId);
        o.addProperty("accent", accent);
        o.addProperty("label", label);
        o.addProperty("ts", ts);
        return o;
    }

    /**
     * Each non-null lot becomes {itemId, name, qty}, with null strings sent as empty strings. A
     * null list gives an empty array.
     */
    private static JsonArray itemsJson(List<AuctionItem> lots) {
        JsonArray arr = new JsonArray();
        if (lots == null) return arr;
        for (AuctionItem it : lots) {
            if (it == null) continue;
            JsonObject row = new JsonObject();
            row.addProperty("itemId", it.itemId == null ? "" : it.itemId);
            row.addProperty("name", it.name == null ? "" : it.name);
            row.addProperty("qty", it.qty);
            arr.add(row);
        }
        return arr;
    }

    /**
     * Builds one embed whose title, description and fields depend on kind, with the username taken
     * from the label and the color from the price tier. Any kind other than start, bid or win gets
     * the no-bids text.
     */
    private static JsonObject buildWebhookEmbed(String kind, String host, String winner, double price,
                                                String priceLabel, List<AuctionItem> lots, String lotsLine,
                                                int bidCount, int accent, String label, long endsAt,
                                                int durationSec) {
        String display = liveAuctionUsername(label);
        int color = tierColor(price, accent);
        // Uses the same threshold as tierColor's top tier, so a MEGA title always comes with the
        // top color.
        boolean mega = price >= 100_000_000.0;
        String endsDiscord = discordCountdown(endsAt);
        String title;
        String description;
        if ("auction.start".equals(kind)) {
            title = display + " \u00b7 LIVE";
            description = host + " opened \u00b7 " + lotsLine + " \u00b7 min " + priceLabel
                    + "\nEnds " + endsDiscord;
        } else if ("auction.bid".equals(kind)) {
            title = display + " \u00b7 NEW BID";
            description = "**" + (winner == null ? "?" : winner) + "** \u00b7 " + priceLabel
                    + "\nEnds " + endsDiscord;
        } else if ("auction.win".equals(kind)) {
            title = (mega ? "\u2726 MEGA \u00b7 " : "") + display + " \u00b7 SOLD";
            description = (winner == null ? "?" : winner) + " won \u00b7 " + lotsLine + " \u00b7 " + priceLabel;
        } else {
            title = display + " \u00b7 NO BIDS";
            description = host + " ended \u00b7 " + lotsLine + " \u00b7 no valid bids";
        }
        JsonObject embed = new JsonObject();
        embed.addProperty("title", title);
        embed.addProperty("description", description);
        embed.addProperty("color", color);
        JsonObject author = new JsonObject();
        author.addProperty("name", host);
        author.addProperty("icon_url", avatarUrl(host));
        embed.add("author", author);
        String itemImg = firstItemImageUrl(lots);
        // An empty lot summary shows as an em dash. When an item image exists, the text becomes a
        // markdown link to that image.
        String lotText = lotsLine == null || lotsLine.isBlank() ? "\u2014" : lotsLine;
        if (itemImg != null) {
            lotText = "[" + lotText + "](" + itemImg + ")";
        }
        JsonArray fields = new JsonArray();
        // Fields come in this order: Winner or High bid, Lot, then Paid, Min or Bid depending on
        // kind, then Total bids, then Ends for start and bid only.
        if ("auction.win".equals(kind) && winner != null && !winner.isBlank()) {
            fields.add(field("Winner", winner, true));
        }
        if ("auction.bid".equals(kind) && winner != null && !winner.isBlank()) {
            fields.add(field("High bid", winner + " \u00b7 " + priceLabel, true));
        }
        fields.add(field("Lot", lotText, false));
        if ("auction.win".equals(kind)) {
            fields.add(field("Paid", priceLabel, true));
        } else if ("auction.start".equals(kind)) {
            fields.add(field("Min", priceLabel, true));
        } else if ("auction.bid".equals(kind)) {
            fields.add(field("Bid", priceLabel, true));
        }
        fields.add(field("Total bids", String.valueOf(bidCount), true));
        if ("auction.start".equals(kind) || "auction.bid".equals(kind)) {
            fields.add(field("Ends", endsDiscord + " (" + Math.max(0, durationSec) + "s base)", true));
        }
        embed.add("fields", fields);
        // The first lot's image serves as both the thumbnail and the large image.
        if (itemImg != null) {
            JsonObject thumbnail = new JsonObject();
            thumbnail.addProperty("url", itemImg);
            embed.add("thumbnail", thumbnail);
            JsonObject image = new JsonObject();
            image.addProperty("url", itemImg);
            embed.add("image", image);
        }
        JsonObject footer = new JsonObject();
        footer.addProperty("text", FOOTER_TEXT);
        footer.addProperty("icon_url", FOOTER_ICON);
        embed.add("footer", footer);
        JsonArray embeds = new JsonArray();
        embeds.add(embed);
        JsonObject body = new JsonObject();
        body.add("embeds", embeds);
        // Per-message username and avatar that replace the webhook's defaults for this post.
        body.addProperty("username", display);
        body.addProperty("avatar_url", DONUT_HUB_AVATAR);
        return body;
    }

    /** Absolute end time as a Discord relative timestamp tag (updates client-side). */
    static String discordCountdown(long endsAtMs) {
        // A zero or negative end time means none is known and renders as plain text.
        if (endsAtMs <= 0L) return "soon";
        // Converts epoch milliseconds to whole seconds, so 90_500 gives "<t:90:R>", a
        // relative-time tag.
        long sec = Math.max(0, endsAtMs / 1000L);
        return "<t:" + sec + ":R>";
    }

    private static JsonObject field(String name, String value, boolean inline) {
        JsonObject f = new JsonObject();
        f.addProperty("name", name);
        // Null or blank values become an em dash so no field is ever sent empty.
        f.addProperty("value", value == null || value.isBlank() ? "\u2014" : value);
        f.addProperty("inline", inline);
        return f;
    }

    /** Escalating color by sale value. */
    static int tierColor(double price, int accent) {
        // Four tiers: below 1M, below 10M (which uses the accent), below 100M, and everything
        // else. So 5,000,000 takes the accent, and 250,000,000 takes the last fixed color.
        if (price < 1_000_000.0) return 0x9A9AAA;
        if (price < 10_000_000.0) return accent & 0xFFFFFF;
        if (price < 100_000_000.0) return 0xE8C46A;
        return 0xE040FB;
    }

    static String itemImageUrl(String itemId) {
        if (itemId == null || itemId.isBlank()) return null;
        // " Minecraft:Diamond_Sword " is trimmed and lower-cased to "minecraft:diamond_sword",
        // then every "minecraft:" is removed, giving "diamond_sword" and a URL ending in
        // "diamond_sword.png".
        String id = itemId.trim().toLowerCase().replace("minecraft:", "");
        // An id that was only the namespace gives no URL.
        if (id.isBlank()) return null;
        return ITEM_CDN + id + ".png";
    }

    private static String firstItemImageUrl(List<AuctionItem> lots) {
        if (lots == null) return null;
        // Returns the image of the first lot with a usable id, skipping null entries and lots
        // without one.
        for (AuctionItem it : lots) {
            if (it == null) continue;
            String url = itemImageUrl(it.itemId);
            if (url != null) return url;
        }
        return null;
    }

    /**
     * Discord webhook username: the label with {@code Live Auction} appended unless it already ends with it
     * (e.g. Donut SMP Live Auction), capped at 80 characters.
     */
    static String liveAuctionUsername(String label) {
        String raw = label == null ? "" : label.trim();
        if (raw.isEmpty()) {
            raw = FOOTER_TEXT;
        }
        // The suffix check ignores case, so "Summer Live Auction" is kept as is, while "Summer"
        // becomes "Summer Live Auction". Both paths truncate to 80 characters.
        if (raw.toLowerCase(Locale.ROOT).endsWith("live auction")) {
            return raw.length() > 80 ? raw.substring(0, 80) : raw;
        }
        String name = raw + " Live Auction";
        return name.length() > 80 ? name.substring(0, 80) : name;
    }

    static String avatarUrl(String name) {
        // Leading dots are stripped, so "..Steve" becomes "Steve". A null or all-dot name falls
        // back to "Host".
        String clean = name == null ? "Host" : name;
        while (clean.startsWith(".")) clean = clean.substring(1);
        if (clean.isBlank()) clean = "Host";
        return "https://mc-heads.net/avatar/" + clean + "/128";
    }

    private static String hostName() {
        // Returns "Host" when there is no client or player, the name is blank, or any lookup
        // throws.
        try {
            Minecraft client = Minecraft.getInstance();
            if (client == null || client.player == null) return "Host";
            String n = client.player.getName().getString();
            return n == null || n.isBlank() ? "Host" : n;
        } catch (Exception e) {
            return "Host";
        }
    }

    private static String stripWebhookQuery(String url) {
        // Drops everything from the first '?' onward, so all query parameters are removed.
        int q = url.indexOf('?');
        return q >= 0 ? url.substring(0, q) : url;
    }

    private String postWebhookWait(String url, String json) {
        try {
            String base = stripWebhookQuery(url);
            // After stripping, base has no query, so wait=true is the only parameter; it asks the
            // webhook to answer with the created message.
            String waitUrl = base + (base.contains("?") ? "&" : "?") + "wait=true";
            HttpRequest req = HttpRequest.newBuilder(URI.create(waitUrl))
                    .timeout(Duration.ofSeconds(4))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
                    .build();
            HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // A non-2xx status or an empty body counts as failure and returns null, which leaves
            // the stored id unchanged.
            if (res.statusCode() < 200 || res.statusCode() >= 300 || res.body() == null || res.body().isBlank()) {
                return null;
            }
            JsonObject o = JsonParser.parseString(res.body()).getAsJsonObject();
            if (!o.has("id")) return null;
            // This id of the created message is what later PATCH calls target.
            return o.get("id").getAsString();
        } catch (Exception e) {
            DalreTorMod.LOGGER.debug("auction webhook wait failed: {}", e.toString());
            return null;
        }
    }

    private void patchWebhookMessage(String webhookBase, String messageId, String json) {
        // Without both parts no edit URL can be built, so the call returns silently.
        if (webhookBase == null || webhookBase.isBlank() || messageId == null || messageId.isBlank()) return;
        try {
            // Edits go to base/messages/id. The response is discarded, so an edit that gets a
            // non-2xx status goes unnoticed.
            String url = stripWebhookQuery(webhookBase) + "/messages/" + messageId;
            HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(3))
                    .header("Content-Type", "application/json")
                    .method("PATCH", HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
                    .build();
            http.send(req, HttpResponse.BodyHandlers.discarding());
        } catch (Exception e) {
            DalreTorMod.LOGGER.debug("auction webhook patch failed: {}", e.toString());
        }
    }

    private void postJson(String url, String json, String secret) {
        try {
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(3))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8));
            // The secret header is added only when a non-blank secret is configured.
            if (secret != null && !secret.isBlank()) {
                b.header("X-DalreTor-Secret", secret);
            }
            // The response is discarded and its status is not checked.
            http.send(b.build(), HttpResponse.BodyHandlers.discarding());
        } catch (Exception e) {
            DalreTorMod.LOGGER.debug("auction discord POST failed: {}", e.toString());
        }
    }
}
