/*
 * Maps settings row labels to help sentences. The static block fills one map once through put,
 * which lower-cases each label. text lower-cases the query the same way, so "Duration" and
 * "DURATION" find the same entry. A label with no entry comes back unchanged as its own help, and
 * null gives an empty string.
 */
package app.dalretor;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Help tooltips for the rows of the settings screens, looked up by row label (case-insensitive). Never null. */
public final class SettingHelp {
    /**
     * Written only during class initialisation and only read afterwards; class initialisation
     * finishes before any other thread can use the class, so every reader sees the full map.
     */
    private static final Map<String, String> TEXTS = new HashMap<>();

    static {
        // DalreTor Settings: Market
        put("Market book / flips / crafts", "Open the local market book: recent auction and Orders prices, flips between the two markets and crafting routes.");
        // Keys must equal the row's label apart from case; renaming a row on a screen without
        // renaming its key here makes that row show its bare label as help.
        put("Community market status", "Open the community market screen: shared price observations and the state of their upload.");
        put("Payment history backup", "Open the optional online backup of your local payment history for this Minecraft account.");
        // This row has no switch; its text says so, unlike the on/off rows around it.
        put("Observed price collection", "Prices seen on auction and Orders pages always go into your local market book. Nothing to switch.");
        put("Search panel", "Show the Search panel next to auction and Orders search menus: type a name, filter the page and highlight matches.");
        put("Price tooltips", "Add going prices from your market book to item tooltips (Orders prices while an Orders menu is open).");
        put("Auction market side panel", "Show the Market panel beside the auction house: book size, page total, the hovered item's prices and hot items.");
        // The 0 to 99 range and the 0.5 step are only words here; nothing in this class checks
        // them against the setting itself.
        put("AH sale fee (%)", "Fee the auction house takes from a sale, used for net profit in flips and crafts. Click the left side for -0.5, the right side for +0.5 (0 to 99).");
        put("Show profitable flips only", "List only flips and crafts whose net sale after the AH fee is above their cost.");
        // "30m" is part of the key, so a row label that changes its time window needs a matching
        // key here.
        put("Require both quotes within 30m", "List only flips whose buy and sell prices were both seen in the last 30 minutes.");
        // Orders
        put("Show Place Order panel", "Show the Place Order panel beside Your Orders. Placing orders needs a licence that includes Place Order.");
        // The Orders keys sit in the same single map as every other section, so a label used in
        // two sections would share one text.
        put("Look up price on item selection", "When you pick an item in Place Order, search Orders for its current bid and fill the price. Off: only the refresh button looks it up.");
        put("Compact order prices (K/M/B)", "Write prices in the Place Order field as 1.5K / 2M / 3B instead of full digits.");
        // These three rows describe fixed behaviour rather than switches, but they are looked up
        // by label in exactly the same way.
        put("Price source", "Place Order suggests prices from observed Orders bids only; auction prices are never used for orders.");
        put("Unknown quote", "When no Orders bid is known for the item, the price field stays empty; type the price yourself.");
        put("Manual price edits", "A price you typed for an item is kept; lookups do not overwrite it until you pick another item.");
        // Style
        put("Lock market / order panels", "Lock the Search, Market and Place Order panels in place so dragging their title bars does not move them. The padlock on each title bar switches it too.");
        // A one-word key matches only a label that is that whole word in any case; a longer label
        // such as "Highlight colour" gets no match and falls back to itself.
        put("Highlight", "How search matches show on the auction page: borders marks matches, dim also darkens the rest, none shows nothing.");
        put("Panel accent", "Switch the accent colour of the mod's panels and settings screens to the next preset.");
        put("Reset panel positions", "Put the Search, Market and Place Order panels back in their automatic places and expand them.");
        put("Armor HUD", "Show your worn armour and its durability next to the hotbar while in game.");
        put("Soft enchantment glint", "Use a softer pink tint for the enchantment glint highlight.");
        put("Lock live effect toasts", "Lock the live alert toast in place so it cannot be dragged during gameplay.");
        put("Use panel accent for live UI", "Copy the current panel accent to the live alerts and the auction HUD.");
        // Live
        put("Stream connections / viewer events", "Open the stream connections: TikTok, YouTube and Kick receivers, the viewer event queue and its priority.");
        put("Live alerts / anti-spam filters", "Open the per-platform alert switches and same-viewer / all-viewer cooldowns.");
        put("Live alerts / sound / appearance", "Open the look of live alerts: duration, sound, particles, colours and message templates.");
        put("Payments / repayment / notifications", "Open the payment settings: notifications, repayment buttons and chat filtering.");
        put("Auction setup / all auction options", "Open the auction setup: duration, minimum bid, stream delay, notes and items.");
        put("Payment / auction detailed settings", "Open the detailed auction and payment options: chat filters, HUD colour, size and limits.");
        put("Live effects", "Show live alerts (toasts, sound, particles) for verified viewer events. Turning it off discards pending alerts.");
        put("Payment dock", "Show recent payments in a HUD dock with pay-back buttons.");
        put("Auto-next stream events", "Select the next verified viewer event automatically at the alert interval. Off: pick events from the manual queue panel.");
        put("Manual queue panel", "Show the queue of waiting viewer events on the HUD while auto-next is off.");
        put("Auction sounds", "Play sounds for bids, the countdown and the end of an auction.");
        put("Auction effects", "Show screen effects and particles for bids and the last seconds of an auction.");
        put("Lock auction HUD", "Lock the auction HUD so it cannot be dragged.");
        // "Rainbow auction accent" and "Rainbow Mode" are different keys with similar texts; each
        // row finds only its own.
        put("Rainbow auction accent", "Cycle the auction HUD accent through all hues instead of the chosen colour.");
        put("Queue gifts", "Put gift events into the viewer queue.");
        put("Queue follows", "Put follow events into the viewer queue.");
        put("Queue chat", "Put chat messages into the viewer queue (off by default).");
        put("Save live chat locally", "Save queued chat on this device for up to one hour; needs Queue chat. Off removes chat from the next save.");
        put("Configured Discord notifications", "Post auction start, bids and results to the Discord webhook or bot you configured.");
        // Auction Settings
        put("Duration", "How long an auction runs, 5 seconds to 1 hour.");
        put("Minimum Bid", "The lowest payment that counts as a bid.");
        put("Stream delay", "Anti-snipe time for stream viewers: a bid in the last N seconds extends the timer to N seconds. Off: no extension.");
        put("Notes", "A short note shown on the auction HUD, for example the rules or what is on offer.");
        put("Items in auction", "The lots of this auction. Search an item, set its quantity with Enter; click a chip to remove it.");
        // The hash signs are ordinary characters of the key; the label must contain exactly five
        // of them to match.
        put("Hide ##### Messages", "Hide chat lines that are only decorative dividers such as ##### or =====.");
        put("Color Payments (Green/Red)", "Colour payment chat lines: green for money received, red for money sent.");
        put("Payment notifications", "Show recent payments in a HUD dock. Off hides them without deleting history.");
        put("Chat [1:1]/[2\u00d7] one-click", "Clicking [1:1] or [2\u00d7] after a payment sends the /pay at once. Off: the command is put in chat (or copied) for you to send.");
        put("Illuminate Border", "Draw an animated glowing border around the auction HUD.");
        put("Auction Cards", "Send auction cards (start, bids, winner) to your Discord webhook or bot.");
        put("Footer ticker", "Show the scrolling footer line at the bottom of the auction HUD.");
        put("Footer line", "The text of the scrolling footer on the auction HUD. Click to edit, Enter to save.");
        put("HUD Color", "The accent colour of the auction HUD.");
        put("Opacity", "Background opacity of the auction HUD, 35% to 100%.");
        put("Size", "Scale of the auction HUD, 70% to 160%.");
        put("Rainbow Mode", "Cycle the auction HUD accent through all hues.");
        put("Fade Mode", "Fade the auction HUD during the last 8 seconds of a running auction.");
        // The colon and slash belong to the key, and the label must keep them.
        put("Winner: HUD TPA/ORDERS", "Nothing is sent to the winner automatically; use the TPA and ORDERS buttons on the HUD when the auction ends.");
        put("Max Purchase Amount", "Block clicks that would buy an auction house listing priced above this amount. Off: no limit.");
        put("Hide Payments Below", "Hide incoming payment chat lines below this amount. Off shows all payments.");
    }

    private SettingHelp() {}

    /**
     * Lower-casing uses the root locale so a key maps the same way whatever the user's language;
     * "HUD Color" is stored as "hud color". A label put twice keeps only its later text.
     */
    private static void put(String label, String text) { TEXTS.put(label.toLowerCase(Locale.ROOT), text); }

    /** The help text of a settings row; the label itself when the row has none. */
    public static String text(String label) {
        // Null gives an empty string, so the result is never null.
        if (label == null) return "";
        String text = TEXTS.get(label.toLowerCase(Locale.ROOT));
        // Example: text("Volume") returns "Volume" when no entry exists, so a row without help
        // shows its own name.
        return text != null ? text : label;
    }
}
