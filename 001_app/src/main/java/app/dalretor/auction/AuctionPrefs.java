/*
 * Holds one shared, writable set of host-tool settings, and reads and writes them as a single
 * pretty-printed JSON object in a "dalretor" folder under the Fabric config directory. init() must
 * run first: it creates the folder, sets the file path and loads the file, and until then load()
 * and save() return without doing anything. load() copies each key it recognizes onto its field,
 * clamping some numbers, and leaves absent keys at their current values. save() rebuilds the whole
 * object from the fields, with LiveAppearance reading and writing its own keys in that same
 * object.
 */
package app.dalretor.auction;

import app.dalretor.DalreTorMod;
import app.dalretor.live.LiveAppearance;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;

/**
 * All host-tool preferences in one place, stored in config/dalretor/auction-prefs.json.
 */
public final class AuctionPrefs {
    /**
     * The only instance, because the constructor is private, so every caller reads and edits the
     * same settings.
     */
    public static final AuctionPrefs INSTANCE = new AuctionPrefs();

    /**
     * Pretty printing makes the saved file indented and multi-line.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    // ── Auction setup ──────────────────────────────────────────────
    public int durationSec       = 30;
    /** Stream delay in seconds. */
    public int streamDelaySeconds = 12;
    /**
     * load() raises negative values to 0 and has no upper bound.
     */
    public double minBid         = 100_000.0;
    public String notes          = "";
    /** Items up for auction. */
    public final List<AuctionItem> items = new ArrayList<>();

    // ── Payment chat filtering ─────────────────────────────────────
    public double hidePaidYouBelow   = 0.0;
    /**
     * load() raises negative values to 0.
     */
    public double maxAhBuy           = 0.0;
    public boolean colorMoneyChat    = true;
    public boolean hideSmallAlways   = true;
    public boolean hideHashDividers  = true;
    /**
     * Stored as any string; save() writes "fill" when it is null.
     */
    public String payMode            = "fill";
    public boolean announceToChat    = true;
    public boolean copyWinnerOnEnd   = true;
    /** Automatically send /tpa to the winner. */
    public boolean autoTpaWinner     = false;
    /** Delay before /tpa, in milliseconds. */
    public int tpaDelayMs            = 3500;
    /** Lock HUD drag handles. */
    public boolean hudLocked = false;
    /**
     * Screen positions are loaded and saved as plain ints with no range check.
     */
    public int hudX = -1, hudY = -1;
    public int dockX = -1, dockY = -1;
    /** Live Mode event-toast position. */
    public int liveX = -1, liveY = -1;

    // ── HUD / UI appearance (Mod+) ─────────────────────────────────
    public float hudScale        = 1.0F;
    /**
     * load() holds this between 0.35 and 1.0, and hudScale between 0.7 and 1.6.
     */
    public float hudOpacity      = 0.88F;
    /** 0xAARRGGBB accent. */
    public int accentColor       = 0xFFE91E8C; // pink
    public boolean rainbowMode   = false;
    public boolean fadeMode      = true;
    public boolean illuminateBorder = true;

    public boolean auctionSounds = true;

    public boolean auctionEffects = true;

    // ── Payment HUD dock (Mod+ extras) ─────────────────────────────
    public boolean showPayDock = true;
    /** Incoming pays at or above this amount show a big toast. */
    public double bigPayToastMin = 1_000_000.0;
    /** Allow one-click pay-back. */
    public boolean payBackOneClick = true;

    // ── Live Mode / Twitch-style alerts (event toasts over gameplay) ──
    public boolean showLiveDock       = false;
    public boolean autoAdvanceLiveEvents = true;
    public boolean queueGifts        = true;
    public boolean queueFollows      = true;
    public boolean queueChat         = false;
    public boolean persistLiveChat   = false;
    public int liveToastDurationMs   = 5600;
    public int liveToastWidth        = 280;
    public int liveToastOpacity      = 94;
    public int liveToastVolume       = 100;
    public int liveToastSound        = 0;
    public int liveToastParticles    = 28;
    public int liveToastTextColor    = 0xF2F2FA;
    public int liveDockWidth         = 260;
    public int liveDockScale         = 100;
    public int liveDockOpacity       = 88;
    public boolean liveToastOverlayMessage = true;
    /** Show running counters on alert toasts. */
    public boolean liveToastCounters = true;
    /** Animate event alerts. */
    public boolean liveToastMotion   = true;
    /** Render emote images inline. */
    public boolean liveEmoteImages   = true;
    /** Per-event message templates. */
    public String liveGiftTemplate   = "";
    public String liveFollowTemplate = "";
    public String liveSubTemplate    = "";
    public String liveChatTemplate   = "";
    public String liveCheerTemplate  = "";
    public String liveOtherTemplate  = "";
    /** Show gift toasts before follow toasts. */
    public boolean giftsFirst = true;

    // ── Discord alerts ─────────────────────────────────────────────
    /** Send alerts to Discord. */
    public boolean discordNotify = true;
    /** Discord channel webhook URL. */
    public String discordWebhookUrl = "";
    /** Optional bot ingest URL. */
    public String botIngestUrl = "";
    /** Shared secret for the bot ingest. */
    public String botIngestSecret = "";
    /** Shown on alerts (default DalreTor). */
    public String discordLabel = "DalreTor";
    /** Show the Discord ticker. */
    public boolean showDiscordTicker = true;
    public String discordTickerText = "Join our Discord for zero-delay auction alerts";

    /**
     * Stays null until init() resolves it; load() and save() both return early while it is null.
     */
    private Path file;

    private AuctionPrefs() {
        // Seeds one default item so the list is not empty before any file is read; load() adds the
        // same item back if it ends with an empty list.
        this.items.add(new AuctionItem("dirt", 64));
    }

    /**
     * Any failure while creating the folder or loading is only logged, and the defaults stay in
     * place.
     */
    public void init() {
        try {
            Path dir = FabricLoader.getInstance().getConfigDir().resolve("dalretor");
            Files.createDirectories(dir);
            this.file = dir.resolve("auction-prefs.json");
            load();
        } catch (Exception e) {
            // If the exception happens before the path is set, file stays null and later saves do
            // nothing.
            DalreTorMod.LOGGER.warn("AuctionPrefs init failed: {}", e.toString());
        }
    }

    /**
     * Joins the item labels and stops once the text is longer than 42 characters, adding an
     * ellipsis. The check runs after each label is added, so the last label is always whole and
     * the result can be longer than 42. For three 20-character labels the text is 20, then 42 (not
     * over the limit), then 64, which adds "…".
     */
    public String itemsSummary() {
        if (items.isEmpty()) return "no items";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) sb.append(", ");
            sb.append(items.get(i).label());
            // The ellipsis is added even when the label that crossed the limit was the last one.
            if (sb.length() > 42) { sb.append("…"); break; }
        }
        return sb.toString();
    }

    /**
     * Does nothing if the path is unset or the file does not exist, so a first run keeps the
     * defaults.
     */
    public void load() {
        if (file == null || !Files.exists(file)) return;
        try (BufferedReader r = Files.newBufferedReader(file)) {
            JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
            // Fields are assigned one at a time. If a later value has the wrong JSON type and
            // throws, the fields already read keep their new values and the rest keep their old
            // ones.
            if (o.has("giftsFirst")) this.giftsFirst = o.get("giftsFirst").getAsBoolean();
            LiveAppearance.load(o);
            if (o.has("persistLiveChat")) this.persistLiveChat = o.get("persistLiveChat").getAsBoolean();
            // For example, 2 becomes 5 and 9999 becomes 3600.
            if (o.has("durationSec")) this.durationSec = clampInt(o.get("durationSec").getAsInt(), 5, 3600);
            // Held between 0 and 30 seconds.
            if (o.has("streamDelaySeconds")) this.streamDelaySeconds = clampInt(o.get("streamDelaySeconds").getAsInt(), 0, 30);
            if (o.has("minBid")) this.minBid = Math.max(0, o.get("minBid").getAsDouble());
            if (o.has("notes")) this.notes = o.get("notes").getAsString();
            // The "itemLabel" key is used only when notes is blank once the "notes" key has been
            // read. It replaces the list with one item of quantity 1 whose id is guessed from the
            // label. An "items" array, read next, replaces the list again.
            if (o.has("itemLabel") && (this.notes == null || this.notes.isBlank())) {
                String legacy = o.get("itemLabel").getAsString();
                this.items.clear();
                this.items.add(new AuctionItem(legacy, 1));
            }
            // Elements that are not objects are skipped. A missing name falls back to the id, or
            // to "item", and a missing qty becomes 1. {"name":"Oak Log"} loads as id "oak_log",
            // quantity 1. An itemId of "" still counts as present, and the three-argument
            // constructor then guesses the id from the name.
            if (o.has("items") && o.get("items").isJsonArray()) {
                this.items.clear();
                for (JsonElement el : o.getAsJsonArray("items")) {
                    if (!el.isJsonObject()) continue;
                    JsonObject it = el.getAsJsonObject();
                    String id = null;
                    if (it.has("itemId")) id = it.get("itemId").getAsString();
                    String n = it.has("name") ? it.get("name").getAsString() : (id != null ? id : "item");
                    int q = it.has("qty") ? it.get("qty").getAsInt() : 1;
                    this.items.add(id != null ? new AuctionItem(id, n, q) : new AuctionItem(n, q));
                }
            }
            // An empty array, or one whose elements were all skipped, falls back to 64 dirt.
            if (this.items.isEmpty()) this.items.add(new AuctionItem("dirt", 64));
            if (o.has("hidePaidYouBelow")) this.hidePaidYouBelow = Math.max(0, o.get("hidePaidYouBelow").getAsDouble());
            if (o.has("maxAhBuy")) this.maxAhBuy = Math.max(0, o.get("maxAhBuy").getAsDouble());
            if (o.has("colorMoneyChat")) this.colorMoneyChat = o.get("colorMoneyChat").getAsBoolean();
            if (o.has("hideSmallAlways")) this.hideSmallAlways = o.get("hideSmallAlways").getAsBoolean();
            if (o.has("hideHashDividers")) this.hideHashDividers = o.get("hideHashDividers").getAsBoolean();
            if (o.has("payMode")) this.payMode = o.get("payMode").getAsString();
            if (o.has("announceToChat")) this.announceToChat = o.get("announceToChat").getAsBoolean();
            if (o.has("copyWinnerOnEnd")) this.copyWinnerOnEnd = o.get("copyWinnerOnEnd").getAsBoolean();
            if (o.has("autoTpaWinner")) this.autoTpaWinner = o.get("autoTpaWinner").getAsBoolean();
            // Held between 0 and 15000 milliseconds.
            if (o.has("tpaDelayMs")) this.tpaDelayMs = clampInt(o.get("tpaDelayMs").getAsInt(), 0, 15000);
            if (o.has("hudLocked")) this.hudLocked = o.get("hudLocked").getAsBoolean();
            // Positions are taken as stored, with no clamping.
            if (o.has("hudX")) this.hudX = o.get("hudX").getAsInt();
            if (o.has("hudY")) this.hudY = o.get("hudY").getAsInt();
            if (o.has("dockX")) this.dockX = o.get("dockX").getAsInt();
            if (o.has("dockY")) this.dockY = o.get("dockY").getAsInt();
            if (o.has("liveX")) this.liveX = o.get("liveX").getAsInt();
            if (o.has("liveY")) this.liveY = o.get("liveY").getAsInt();
            // For example, 2.0 becomes 1.6 and 0.5 becomes 0.7.
            if (o.has("hudScale")) this.hudScale = (float) Math.max(0.7, Math.min(1.6, o.get("hudScale").getAsDouble()));
            if (o.has("hudOpacity")) this.hudOpacity = (float) Math.max(0.35, Math.min(1.0, o.get("hudOpacity").getAsDouble()));
            // Read as a raw int. An ARGB value with an alpha of 0x80 or more is a negative int, as
            // the default accent is.
            if (o.has("accentColor")) this.accentColor = o.get("accentColor").getAsInt();
            if (o.has("rainbowMode")) this.rainbowMode = o.get("rainbowMode").getAsBoolean();
            if (o.has("fadeMode")) this.fadeMode = o.get("fadeMode").getAsBoolean();
            if (o.has("illuminateBorder")) this.illuminateBorder = o.get("illuminateBorder").getAsBoolean();
            if (o.has("auctionSounds")) this.auctionSounds = o.get("auctionSounds").getAsBoolean();
            if (o.has("auctionEffects")) this.auctionEffects = o.get("auctionEffects").getAsBoolean();
            if (o.has("showPayDock")) this.showPayDock = o.get("showPayDock").getAsBoolean();
            if (o.has("bigPayToastMin")) this.bigPayToastMin = Math.max(0, o.get("bigPayToastMin").getAsDouble());
            if (o.has("payBackOneClick")) this.payBackOneClick = o.get("payBackOneClick").getAsBoolean();
            if (o.has("showLiveDock")) this.showLiveDock = o.get("showLiveDock").getAsBoolean();
            if (o.has("autoAdvanceLiveEvents")) this.autoAdvanceLiveEvents = o.get("autoAdvanceLiveEvents").getAsBoolean();
            if (o.has("queueGifts")) this.queueGifts = o.get("queueGifts").getAsBoolean();
            if (o.has("queueFollows")) this.queueFollows = o.get("queueFollows").getAsBoolean();
            if (o.has("queueChat")) this.queueChat = o.get("queueChat").getAsBoolean();
            if (o.has("discordNotify")) this.discordNotify = o.get("discordNotify").getAsBoolean();
            if (o.has("discordWebhookUrl")) this.discordWebhookUrl = o.get("discordWebhookUrl").getAsString();
            if (o.has("botIngestUrl")) this.botIngestUrl = o.get("botIngestUrl").getAsString();
            if (o.has("botIngestSecret")) this.botIngestSecret = o.get("botIngestSecret").getAsString();
            if (o.has("discordLabel")) this.discordLabel = o.get("discordLabel").getAsString();
            if (o.has("showDiscordTicker")) this.showDiscordTicker = o.get("showDiscordTicker").getAsBoolean();
            // Blank ticker text is ignored and the current text stays. Text that contains one
            // particular word, in any case, is replaced with the default ticker text.
            if (o.has("discordTickerText")) {
                String t = o.get("discordTickerText").getAsString();
                if (t != null && !t.isBlank()) {
                    String low = t.toLowerCase(Locale.ROOT);
                    this.discordTickerText = low.contains("zipshub") ? "Join our Discord for zero-delay auction alerts" : t;
                }
            }
        } catch (Exception e) {
            // The broken file stays in place, so the next save() writes over it. Only the ".bad"
            // copy keeps its contents.
            DalreTorMod.LOGGER.warn("AuctionPrefs load: {}; unreadable file kept as .bad", e.toString());
            // Any earlier ".bad" copy is replaced, and a failed copy is ignored.
            try { Files.copy(file, file.resolveSibling(file.getFileName() + ".bad"), StandardCopyOption.REPLACE_EXISTING); } catch (Exception ignored) {}
        }
    }

    /**
     * Does nothing before init() has set the path. The JSON object is built from scratch, so keys
     * in the old file that are not written here, or by LiveAppearance, are lost on save.
     */
    public void save() {
        if (file == null) return;
        try {
            JsonObject o = new JsonObject();
            // LiveAppearance adds its keys to the same object before the fields below are added.
            LiveAppearance.write(o);
            o.addProperty("durationSec", durationSec);
            o.addProperty("streamDelaySeconds", streamDelaySeconds);
            o.addProperty("minBid", minBid);
            o.addProperty("notes", notes == null ? "" : notes);
            JsonArray arr = new JsonArray();
            for (AuctionItem it : items) {
                JsonObject row = new JsonObject();
                // A null id is written as "". load() then treats "" as a present id, and the
                // constructor guesses a new id from the name.
                row.addProperty("itemId", it.itemId == null ? "" : it.itemId);
                row.addProperty("name", it.name);
                row.addProperty("qty", it.qty);
                arr.add(row);
            }
            o.add("items", arr);
            o.addProperty("hidePaidYouBelow", hidePaidYouBelow);
            o.addProperty("maxAhBuy", maxAhBuy);
            o.addProperty("colorMoneyChat", colorMoneyChat);
            o.addProperty("hideSmallAlways", hideSmallAlways);
            o.addProperty("hideHashDividers", hideHashDividers);
            // Null strings are written as defaults, because Gson stores a null String as JSON
            // null, and load()'s getAsString would throw on that.
            o.addProperty("payMode", payMode == null ? "fill" : payMode);
            o.addProperty("announceToChat", announceToChat);
            o.addProperty("copyWinnerOnEnd", copyWinnerOnEnd);
            o.addProperty("autoTpaWinner", autoTpaWinner);
            o.addProperty("tpaDelayMs", tpaDelayMs);
            o.addProperty("hudLocked", hudLocked);
            o.addProperty("hudX", hudX);
            o.addProperty("hudY", hudY);
            o.addProperty("dockX", dockX);
            o.addProperty("dockY", dockY);
            o.addProperty("liveX", liveX);
            o.addProperty("liveY", liveY);
            o.addProperty("hudScale", hudScale);
            o.addProperty("hudOpacity", hudOpacity);
            o.addProperty("accentColor", accentColor);
            o.addProperty("rainbowMode", rainbowMode);
            o.addProperty("fadeMode", fadeMode);
            o.addProperty("illuminateBorder", illuminateBorder);
            o.addProperty("auctionSounds", auctionSounds);
            o.addProperty("auctionEffects", auctionEffects);
            o.addProperty("showPayDock", showPayDock);
            o.addProperty("bigPayToastMin", bigPayToastMin);
            o.addProperty("payBackOneClick", payBackOneClick);
            o.addProperty("showLiveDock", showLiveDock);
            o.addProperty("autoAdvanceLiveEvents", autoAdvanceLiveEvents);
            o.addProperty("queueGifts", queueGifts);
            o.addProperty("queueFollows", queueFollows);
            o.addProperty("queueChat", queueChat);
            o.addProperty("giftsFirst", giftsFirst);
            o.addProperty("persistLiveChat", persistLiveChat);
            o.addProperty("discordNotify", discordNotify);
            o.addProperty("discordWebhookUrl", discordWebhookUrl == null ? "" : discordWebhookUrl);
            o.addProperty("botIngestUrl", botIngestUrl == null ? "" : botIngestUrl);
            o.addProperty("botIngestSecret", botIngestSecret == null ? "" : botIngestSecret);
            o.addProperty("discordLabel", discordLabel == null ? "" : discordLabel);
            o.addProperty("showDiscordTicker", showDiscordTicker);
            o.addProperty("discordTickerText", discordTickerText == null ? "" : discordTickerText);
            // Writes straight over the existing file.
            try (BufferedWriter w = Files.newBufferedWriter(file)) {
                GSON.toJson(o, w);
            }
        } catch (Exception e) {
            // Save failures are logged only at debug level.
            DalreTorMod.LOGGER.debug("AuctionPrefs save: {}", e.toString());
        }
    }

    /**
     * Expects lo to be no greater than hi; for example, clampInt(20000, 0, 15000) gives 15000.
     */
    public static int clampInt(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }

    /** Step a money value by a sensible increment. */
    public static double stepMoney(double cur, boolean up) {
        // The step grows with the size of the current value. From 250,000 the step is 50,000, so
        // stepping up gives 300,000. At exactly 1,000 the step is already 1,000, so stepping down
        // from 1,000 gives 0, not 900.
        double step = cur < 1_000 ? 100
                : cur < 10_000 ? 1_000
                : cur < 100_000 ? 10_000
                : cur < 1_000_000 ? 50_000
                : cur < 10_000_000 ? 250_000
                : cur < 100_000_000 ? 1_000_000
                : 5_000_000;
        double next = up ? cur + step : cur - step;
        // Stepping down never goes below 0: from 50 the step of 100 would give -50, so 0 is
        // returned.
        return Math.max(0, next);
    }

}
