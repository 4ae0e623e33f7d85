/*
 * Shows a tabbed settings panel on top of a parent screen. The first tab lets the user type, mask
 * and bind a license key. The other four tabs list clickable rows that change preferences and save
 * them at once. Each frame recomputes the panel geometry, rebuilds the current tab's rows and
 * records where the clickable rows landed. The mouse handlers test against those values, so input
 * always follows the last frame drawn. The typed key reaches Entitlements only through the bind
 * button or the bind key, and closing the screen returns to the parent.
 */
package app.dalretor;

import app.dalretor.account.AccountConnectionScreen;
import app.dalretor.account.PrivateHistoryScreen;
import app.dalretor.auction.AuctionPrefs;
import app.dalretor.auction.AuctionSettingsScreen;
import app.dalretor.live.LiveAppearanceScreen;
import app.dalretor.live.LiveConnectionsScreen;
import app.dalretor.live.LiveFilterScreen;
import app.dalretor.live.LiveRuntime;
import app.dalretor.market.MarketScreen;
import app.dalretor.market.UiPrefs;
import app.dalretor.market.sync.CommunitySyncScreen;
import app.dalretor.payments.PaymentRuntime;
import app.dalretor.payments.PaymentsScreen;

import com.mojang.blaze3d.Blaze3D;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * The layout fields (panel bounds, top, bottom, keyY, historyY) are written during rendering and
 * read by the input handlers. A click that arrives before the first frame tests against zeroed
 * bounds.
 */
public final class LicenseSettingsScreen extends Screen {
    /**
     * The label and value are display text. The action runs on a click, and a null action marks an
     * informational row that is never registered as clickable. The second action is optional and
     * runs instead of the first when the click falls in the rightmost 60 pixels of the panel.
     */
    private record Row(String label, String value, Runnable action, Runnable second) {}
    /**
     * Records the screen y at which a clickable row was drawn this frame, so clicks can be matched
     * without recomputing scroll offsets.
     */
    private record Hit(int y, Row row) {}

    /**
     * The tab at index 0 is the account page, and the page field indexes into this array. The tab
     * loops are hard-coded to five entries, so adding a name here also needs those loops changed.
     */
    private static final String[] PAGES = {"Account", "Market", "Orders", "Style", "Live"};

    private static final String WEBSITE = "https://mod-site.example";
    private static final String DISCORD = "https://discord.gg/example-invite";

    /**
     * If the browser cannot be opened, copy the complete address and tell the
     * user what was copied.
     */
    private void openLink(String address) {
        try { Blaze3D.openUri(URI.create(address)); }
        catch (Exception failed) {
            minecraft.keyboardHandler.setClipboard(address);
            PaymentRuntime.notice("Link copied: " + address);
        }
    }
    /**
     * Shown again by onClose, so this screen can be opened from anywhere and return there.
     */
    private final Screen parent;
    /**
     * Holds the key being edited. It only ever holds the output of sanitizeKey, except for the
     * initial value loaded from Entitlements.
     */
    private String buffer = "";
    private int page, scroll, panelX, panelY, panelW, panelH, top, bottom, keyY, historyY;
    private boolean keyFocused = true;
    private final List<Row> rows = new ArrayList<>();
    /**
     * Cleared and refilled on every render, so it only holds rows that were fully visible in the
     * last frame.
     */
    private final List<Hit> hits = new ArrayList<>();

    /**
     * Preloads the editor with the stored license key, using an empty string when none is stored.
     */
    public LicenseSettingsScreen(Screen parent) { super(Component.literal("DalreTor Settings")); this.parent = parent; String key = Entitlements.INSTANCE.licenseKey(); buffer = key == null ? "" : key; }

    /**
     * Uses the current screen as the parent, so closing restores whatever was open before.
     */
    public static void open() {
        Minecraft client = Minecraft.getInstance();
        if (client != null) ClientGui.setScreen(client, new LicenseSettingsScreen(ClientGui.screen(client)));
    }

    private void action(String label, String value, Runnable run) { rows.add(new Row(label, value, run, null)); }
    /**
     * The value text is read once, when the row is built. It stays current because rows() rebuilds
     * every row each frame.
     */
    private void toggle(String label, java.util.function.BooleanSupplier get, Runnable run) { action(label, get.getAsBoolean() ? "ON" : "OFF", run); }
    /**
     * Flips a feature by passing the negation of its current config value to UiPrefs. The supplier
     * must read the same flag that the name refers to.
     */
    private void feature(String label, String name, java.util.function.BooleanSupplier get) {
        toggle(label, get, () -> UiPrefs.INSTANCE.setFeature(name, !get.getAsBoolean()));
    }

    /**
     * Rebuilds the row list for the current page from scratch. Rows added with a null action are
     * display-only.
     */
    private void rows() {
        rows.clear(); UiPrefs p = UiPrefs.INSTANCE; DalreTorClientConfig c = DalreTorClientConfig.INSTANCE; AuctionPrefs a = AuctionPrefs.INSTANCE;
        switch (page) {
            case 1 -> {
                action("Market book / flips / crafts", "Open", () -> ClientGui.setScreen(minecraft, new MarketScreen(this)));
                action("Community market status", "Open", () -> ClientGui.setScreen(minecraft, new CommunitySyncScreen(this)));
                action("Payment history backup", "Open", () -> ClientGui.setScreen(minecraft, new PrivateHistoryScreen(this)));
                action("Observed price collection", "Always active", null);
                feature("Search panel", "ahSearch", () -> c.ahSearch);
                feature("Price tooltips", "hoverTooltips", () -> c.hoverTooltips);
                feature("Auction market side panel", "ahSidePanel", () -> c.ahSidePanel);
                // The minus action lowers the fee by 0.5 down to 0, and the right-edge second
                // action raises it by 0.5 up to 99. For example, 12.0 becomes 12.5 after a
                // right-edge click and 11.5 after a click elsewhere on the row. Each change saves
                // right away.
                rows.add(new Row("AH sale fee (%)", String.format(Locale.ROOT, "−  %.1f%%  +", p.marketSellFeePercent), () -> { p.marketSellFeePercent = Math.max(0, p.marketSellFeePercent - .5); p.save(); }, () -> { p.marketSellFeePercent = Math.min(99, p.marketSellFeePercent + .5); p.save(); }));
                toggle("Show profitable flips only", () -> p.profitableFlipsOnly, () -> { p.profitableFlipsOnly = !p.profitableFlipsOnly; p.save(); });
                toggle("Require both quotes within 30m", () -> p.freshFlipsOnly, () -> { p.freshFlipsOnly = !p.freshFlipsOnly; p.save(); });
            }
            case 2 -> {
                toggle("Show Place Order panel", () -> p.showOrderPanel, () -> { p.showOrderPanel = !p.showOrderPanel; p.save(); });
                toggle("Look up price on item selection", () -> p.autoOrderPriceLookup, () -> { p.autoOrderPriceLookup = !p.autoOrderPriceLookup; p.save(); });
                toggle("Compact order prices (K/M/B)", () -> p.abbreviatePlacePrice, () -> { p.abbreviatePlacePrice = !p.abbreviatePlacePrice; p.save(); });
                action("Price source", "Orders only", null);
                action("Unknown quote", "Enter price", null);
                action("Manual price edits", "Preserved", null);
            }
            case 3 -> {
                toggle("Lock market / order panels", () -> p.panelsLocked, p::toggleLock);
                action("Highlight", p.highlightMode, p::cycleHighlight);
                action("Panel accent", "Next color", p::cycleAccent);
                action("Reset panel positions", "Reset", p::resetPanelLayout);
                feature("Armor HUD", "armorHud", () -> c.armorHud);
                feature("Soft enchantment glint", "softGlint", () -> c.softGlint);
                toggle("Lock live effect toasts", () -> p.effectsLocked, () -> { p.effectsLocked = !p.effectsLocked; p.save(); });
                // Copies the panel accent into both the live-effects accent and the auction
                // accent, then saves both preference objects so they stay in step.
                action("Use panel accent for live UI", "Apply", () -> { p.effectsAccent = p.accentColor; a.accentColor = p.accentColor; p.save(); a.save(); });
            }
            case 4 -> {
                action("Payment history backup", "Open", () -> ClientGui.setScreen(minecraft, new PrivateHistoryScreen(this)));
                action("Stream connections / viewer events", "Open", () -> ClientGui.setScreen(minecraft, new LiveConnectionsScreen(this)));
                action("Live alerts / anti-spam filters", "Open", () -> ClientGui.setScreen(minecraft, new LiveFilterScreen(this)));
                action("Live alerts / sound / appearance", "Open", () -> ClientGui.setScreen(minecraft, new LiveAppearanceScreen(this)));
                action("Payments / repayment / notifications", "Open", () -> ClientGui.setScreen(minecraft, new PaymentsScreen(this)));
                action("Auction setup / all auction options", "Open", () -> ClientGui.setScreen(minecraft, new AuctionSettingsScreen(this, false)));
                action("Payment / auction detailed settings", "Open", () -> ClientGui.setScreen(minecraft, new AuctionSettingsScreen(this, true)));
                feature("Live effects", "clientLiveEffects", () -> c.clientLiveEffects);
                auctionToggle("Payment dock", () -> a.showPayDock, () -> a.showPayDock = !a.showPayDock);
                auctionToggle("Auto-next stream events", () -> a.autoAdvanceLiveEvents, () -> a.autoAdvanceLiveEvents = !a.autoAdvanceLiveEvents);
                auctionToggle("Manual queue panel", () -> a.showLiveDock, () -> a.showLiveDock = !a.showLiveDock);
                auctionToggle("Auction sounds", () -> a.auctionSounds, () -> a.auctionSounds = !a.auctionSounds);
                auctionToggle("Auction effects", () -> a.auctionEffects, () -> a.auctionEffects = !a.auctionEffects);
                auctionToggle("Lock auction HUD", () -> a.hudLocked, () -> a.hudLocked = !a.hudLocked);
                auctionToggle("Rainbow auction accent", () -> a.rainbowMode, () -> a.rainbowMode = !a.rainbowMode);
                auctionToggle("Queue gifts", () -> a.queueGifts, () -> a.queueGifts = !a.queueGifts);
                auctionToggle("Queue follows", () -> a.queueFollows, () -> a.queueFollows = !a.queueFollows);
                // Toggling chat queueing or local chat saving also notifies LiveRuntime, so it can
                // react to the change in chat retention.
                auctionToggle("Queue chat", () -> a.queueChat, () -> { a.queueChat = !a.queueChat; LiveRuntime.INSTANCE.chatRetentionChanged(); });
                auctionToggle("Save live chat locally", () -> a.persistLiveChat, () -> { a.persistLiveChat = !a.persistLiveChat; LiveRuntime.INSTANCE.chatRetentionChanged(); });
                auctionToggle("Configured Discord notifications", () -> a.discordNotify, () -> a.discordNotify = !a.discordNotify);
            }
            default -> {
                // The account page is drawn by renderAccount and has no rows.
            }
        }
    }

    /**
     * Wraps a change so that AuctionPrefs is saved after every flip. This means the lambdas in
     * rows() only need to change the field.
     */
    private void auctionToggle(String name, java.util.function.BooleanSupplier value, Runnable change) {
        toggle(name, value, () -> { change.run(); AuctionPrefs.INSTANCE.save(); });
    }

    @Override public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        // The panel is capped at 420 by 330 and keeps a 12-pixel margin on smaller windows. For
        // example, a window 300 wide gives panelW 276 and panelX 12.
        panelW = Math.min(420, width - 24); panelH = Math.min(330, height - 24); panelX = (width - panelW) / 2; panelY = (height - panelH) / 2;
        String hoveredHelp = null;
        int accent = UiPrefs.INSTANCE.accentColor;
        g.fill(0, 0, width, height, 0x90000000);
        g.fill(panelX, panelY, panelX + panelW, panelY + panelH, 0xF0161018);
        g.fill(panelX, panelY, panelX + panelW, panelY + 2, accent);
        g.text(font, "DalreTor Settings", panelX + 12, panelY + 10, 0xFFFFFFFF, false);
        // Divides the inner width into five equal tabs. A 420-wide panel gives tabs 80 pixels
        // apart, each drawn 3 pixels narrower to leave a gap. mouseClicked repeats this
        // arithmetic.
        int tw = (panelW - 20) / 5;
        for (int i = 0; i < 5; i++) { int tx = panelX + 10 + i * tw; g.fill(tx, panelY + 29, tx + tw - 3, panelY + 49, page == i ? accent : 0xFF302A38); g.text(font, font.plainSubstrByWidth(PAGES[i], tw - 8), tx + 4, panelY + 35, 0xFFFFFFFF, false); }
        // Sets the scroll viewport between the tab strip and the button row. For a 330-high panel
        // the viewport is 228 pixels tall.
        top = panelY + 59; bottom = panelY + panelH - 43; hits.clear();
        // renderAccount runs first because it sets keyY, which the key-field hover test on the
        // next line reads.
        if (page == 0) { renderAccount(g);
            if (hit(mx, my, panelX + 14, keyY, panelW - 28, 20)) hoveredHelp = "License key is hidden. Paste your DalreTor key, then choose Bind key. Binding requires the online license service.";
            if (hit(mx, my, panelX + 94, panelY + panelH - 35, 90, 20)) hoveredHelp = "Validate and bind the entered license to this Minecraft account. The server may reject a key already bound elsewhere.";
            if (hit(mx, my, panelX + 195, panelY + panelH - 35, panelW - 207, 20)) hoveredHelp = "Open account connection to verify this Minecraft account and approve a device code on DalreTor. Shortcut: F7.";
        } else {
            // Each row takes 25 pixels (21 drawn plus a 4-pixel gap). With 12 rows (300 pixels) in
            // a 228-pixel viewport, the scroll offset is clamped to 0 to 72.
            rows(); scroll = Math.clamp(scroll, 0, Math.max(0, rows.size() * 25 - (bottom - top)));
            g.enableScissor(panelX + 10, top, panelX + panelW - 10, bottom); int rowY = top - scroll;
            // Only rows that fit fully inside the viewport are drawn and registered as hits, so
            // partly visible rows cannot be clicked. The value box is 58 to 120 pixels wide.
            // Values are coloured green for ON, grey for display-only rows and pink otherwise.
            for (Row row : rows) { if (rowY >= top && rowY + 21 <= bottom) { boolean hot = hit(mx, my, panelX + 12, rowY, panelW - 24, 21); if (hot) hoveredHelp = SettingHelp.text(row.label); g.fill(panelX + 12, rowY, panelX + panelW - 12, rowY + 21, hot && row.action != null ? 0xFF3C3040 : 0xFF211C28); int vw = Math.min(120, Math.max(58, font.width(row.value) + 12)); int vx = panelX + panelW - 16 - vw; g.text(font, font.plainSubstrByWidth(row.label, vx - panelX - 22), panelX + 17, rowY + 6, 0xFFEDEDF5, false); g.text(font, row.value, vx + 4, rowY + 6, row.value.equals("ON") ? 0xFF88FFAA : row.action == null ? 0xFFAAAAAA : 0xFFFFB3C6, false); if (row.action != null) hits.add(new Hit(rowY, row)); } rowY += 25; }
            // The scrollbar appears only when the content overflows. The thumb length is
            // proportional to the visible share, with a minimum of 12. With 228 of 300 pixels
            // visible, the thumb is 173 pixels and moves 55 pixels over the 72-pixel scroll range.
            g.disableScissor(); if (rows.size() * 25 > bottom - top) { int visible = bottom - top, total = rows.size() * 25; int thumb = Math.max(12, visible * visible / total); int sy = top + (visible - thumb) * scroll / Math.max(1, total - visible); g.fill(panelX + panelW - 7, top, panelX + panelW - 4, bottom, 0xFF333344); g.fill(panelX + panelW - 7, sy, panelX + panelW - 4, sy + thumb, accent); }
        }
        int by = panelY + panelH - 35;
        g.fill(panelX + 12, by, panelX + 82, by + 20, 0xFF333344); g.text(font, "Close", panelX + 26, by + 6, 0xFFFFFFFF, false);
        if (page != 0) g.text(font, "Saved automatically", panelX + 94, by + 6, 0xFFAAAAAA, false);
        DonutStamp.panelFooter(g, panelX, panelY, panelW, panelH);
        // The link hit boxes are built from the same font widths that mouseClicked uses, so the
        // hover and click areas match.
        int linkY = panelY + panelH - 12;
        int discordX = panelX + panelW - 12 - font.width("Discord");
        boolean websiteHot = hit(mx, my, panelX + 12, linkY - 2, font.width("Website"), 13);
        boolean discordHot = hit(mx, my, discordX, linkY - 2, font.width("Discord"), 13);
        g.text(font, "Website", panelX + 12, linkY, websiteHot ? 0xFFFFFFFF : 0xFFFFB3C6, false);
        g.text(font, "Discord", discordX, linkY, discordHot ? 0xFFFFFFFF : 0xFFFFB3C6, false);
        if (websiteHot) {
            g.fill(panelX + 12, linkY + 9, panelX + 12 + font.width("Website"), linkY + 10, 0xFFFFB3C6);
            // Link hovers are tested last, so their help text replaces any row or button help set
            // earlier in the frame.
            hoveredHelp = "Open mod-site.example in your browser. Shortcut: F8.";
        }
        if (discordHot) {
            g.fill(discordX, linkY + 9, discordX + font.width("Discord"), linkY + 10, 0xFFFFB3C6);
            hoveredHelp = "Open the DalreTor Discord community in your browser. Shortcut: F9.";
        }
        // The superclass draws first. The tooltip is queued afterwards and wrapped to at most 300
        // pixels.
        super.extractRenderState(g, mx, my, delta);
        if (hoveredHelp != null) g.setTooltipForNextFrame(font, font.split(Component.literal(hoveredHelp), Math.min(300, width - 24)), mx, my);
    }

    /**
     * Draws the account page and stores keyY and historyY for the click and hover tests.
     */
    private void renderAccount(GuiGraphicsExtractor g) {
        int y = top; g.enableScissor(panelX + 10, top, panelX + panelW - 10, bottom);
        g.text(font, "License key (hidden)", panelX + 14, y, 0xFFAAAAAA, false); keyY = y + 14;
        g.fill(panelX + 14, keyY, panelX + panelW - 14, keyY + 20, 0xFF0A0A0C);
        String shown = buffer.isEmpty() ? "paste key - hidden" : maskedKey(buffer);
        // The caret blinks by switching on every other 400-millisecond interval of the system
        // clock, and only while the key field has focus.
        g.text(font, shown + (keyFocused && System.currentTimeMillis() / 400L % 2L == 0L ? "|" : ""), panelX + 18, keyY + 6, 0xFFFFFFFF, false);
        y = keyY + 32;
        for (String line : List.of("Status: " + Entitlements.INSTANCE.status(), "Tier: " + Entitlements.INSTANCE.tier(), "Place Order: " + (Entitlements.placeOrder() ? "Available" : "Unavailable"), "Live Auction: " + (Entitlements.liveAuction() ? "Available" : "Unavailable"))) { g.text(font, font.plainSubstrByWidth(line, panelW - 28), panelX + 14, y, 0xFFEDEDF5, false); y += 16; }
        historyY = y + 8;
        // The history button is drawn only when it fits fully above the viewport bottom.
        // mouseClicked checks the same condition, so a hidden button cannot be clicked.
        if (historyY + 21 <= bottom) { g.fill(panelX + 14, historyY, panelX + panelW - 14, historyY + 21, 0xFF302A38); g.text(font, "Payment history backup (optional)", panelX + 19, historyY + 6, 0xFFFFFFFF, false); }
        g.disableScissor();
        int bx = panelX + 94, by = panelY + panelH - 35; g.fill(bx, by, bx + 90, by + 20, UiPrefs.INSTANCE.accentColor); g.text(font, "Bind key", bx + 15, by + 6, 0xFFFFFFFF, false);
        int ax = panelX + 195; g.fill(ax, by, panelX + panelW - 12, by + 20, 0xFF302A38); g.text(font, font.plainSubstrByWidth("Account connection", panelW - 214), ax + 5, by + 6, 0xFFFFFFFF, false);
    }

    /**
     * Only button 1 is handled here; all other buttons go to the superclass. Checks run in order:
     * links, tabs, Close, then page-specific targets.
     */
    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        if (event.button() != 1) return super.mouseClicked(event, doubled);
        double mx = event.x(), my = event.y(); int tw = (panelW - 20) / 5;
        int linkY = panelY + panelH - 12;
        if (hit(mx, my, panelX + 12, linkY - 2, font.width("Website"), 13)) { openLink(WEBSITE); return true; }
        if (hit(mx, my, panelX + panelW - 12 - font.width("Discord"), linkY - 2, font.width("Discord"), 13)) { openLink(DISCORD); return true; }
        // Switching tabs resets the scroll offset. It gives the key field focus only when the
        // account tab is chosen.
        for (int i = 0; i < 5; i++) if (hit(mx, my, panelX + 10 + i * tw, panelY + 29, tw - 3, 20)) { page = i; scroll = 0; focusKey(page == 0); return true; }
        int by = panelY + panelH - 35; if (hit(mx, my, panelX + 12, by, 70, 20)) { onClose(); return true; }
        // On the account page every click is consumed. A click that misses all the buttons sets
        // key focus according to whether it landed inside the key field.
        if (page == 0) { if (historyY + 21 <= bottom && hit(mx, my, panelX + 14, historyY, panelW - 28, 21)) { ClientGui.setScreen(minecraft, new PrivateHistoryScreen(this)); return true; } if (hit(mx, my, panelX + 195, by, panelW - 207, 20)) { ClientGui.setScreen(minecraft, new AccountConnectionScreen(this)); return true; } if (hit(mx, my, panelX + 94, by, 90, 20)) { Entitlements.INSTANCE.setLicenseKey(buffer); return true; } focusKey(hit(mx, my, panelX + 14, keyY, panelW - 28, 20)); return true; }
        // A click right of panelX + panelW - 60 runs the second action when the row has one.
        // Otherwise it runs the main action.
        for (Hit h : hits) if (hit(mx, my, panelX + 12, h.y, panelW - 24, 21)) { if (h.row.second != null && mx >= panelX + panelW - 60) h.row.second.run(); else h.row.action.run(); return true; }
        return super.mouseClicked(event, doubled);
    }

    @Override public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // Each scroll step moves 25 pixels, one row, and a positive dy scrolls toward the top. The
        // clamp uses the row count from the last rebuild.
        if (page != 0 && hit(mx, my, panelX, top, panelW, bottom - top)) { scroll = Math.clamp(scroll - (int) (dy * 25), 0, Math.max(0, rows.size() * 25 - (bottom - top))); return true; }
        return super.mouseScrolled(mx, my, dx, dy);
    }

    /**
     * Escape and the link shortcuts work on every page. The account shortcut and the editing keys
     * only work on the account page, and the editing keys also need the key field to have focus.
     */
    @Override public boolean keyPressed(KeyEvent event) {
        if (event.isEscape()) { onClose(); return true; }
        // F8
        if (event.key() == 65) { openLink(WEBSITE); return true; }
        // F9
        if (event.key() == 66) { openLink(DISCORD); return true; }
        // F7
        if (page == 0 && event.key() == 64) { ClientGui.setScreen(minecraft, new AccountConnectionScreen(this)); return true; }
        if (page == 0 && keyFocused) {
            if (event.isPaste()) { pasteClipboard(); return true; }
            // Enter or keypad Enter binds the key
            if (event.key() == 40 || event.key() == 88) { Entitlements.INSTANCE.setLicenseKey(buffer); return true; }
            // Backspace
            if (event.key() == 42 && !buffer.isEmpty()) { buffer = buffer.substring(0, buffer.length() - 1); return true; }
            return super.keyPressed(event);
        }
        return super.keyPressed(event);
    }

    @Override public boolean charTyped(CharacterEvent event) {
        // Typing stops once the buffer holds 64 characters. Typing on other pages or without focus
        // returns false so the event is not consumed.
        if (page != 0 || !keyFocused || !event.isAllowedChatCharacter() || buffer.length() >= 64) return false;
        String typed = sanitizeKey(event.codepointAsString());
        // A character the sanitizer drops returns false. For example, 'a' becomes "A" and is
        // appended, while '!' becomes empty and is ignored.
        if (typed.isEmpty()) return false; buffer = sanitizeKey(buffer + typed); return true;
    }

    /**
     * Appends the clipboard and sanitizes the whole result, so anything past 64 characters is cut
     * off and disallowed characters are removed.
     */
    private void pasteClipboard() {
        if (minecraft != null && minecraft.keyboardHandler != null)
            buffer = sanitizeKey(buffer + minecraft.keyboardHandler.getClipboard());
    }

    /** Keeps only letters, digits and dashes, upper-cased, up to 64 characters. */
    private static String sanitizeKey(String raw) {
        if (raw == null) return "";
        StringBuilder out = new StringBuilder();
        // For example, " ab-c 12!" becomes "AB-C12". Non-ASCII letters fall outside A to Z after
        // upper-casing and are dropped.
        for (int i = 0; i < raw.length() && out.length() < 64; i++) {
            char c = Character.toUpperCase(raw.charAt(i));
            if (c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '-') out.append(c);
        }
        return out.toString();
    }

    /**
     * Shows only the last four characters, so "ABCD-1234" appears as "hidden - ends 1234". Keys of
     * four characters or fewer appear in full.
     */
    private static String maskedKey(String key) {
        return "hidden - ends " + key.substring(Math.max(0, key.length() - 4));
    }

    /**
     * Keeps the game's text-input manager in step with the field's focus state.
     */
    private void focusKey(boolean on) { keyFocused = on; if (minecraft != null) minecraft.textInputManager().onTextInputFocusChange(this, on); }
    /**
     * Treats the right and bottom edges as outside the rectangle, so adjacent areas never both
     * match one point.
     */
    private static boolean hit(double mx, double my, int x, int y, int w, int h) { return mx >= x && mx < x + w && my >= y && my < y + h; }
    @Override public void onClose() { ClientGui.setScreen(minecraft, parent); }
    @Override public boolean isPauseScreen() { return false; }
    /**
     * Reapplies the key focus when the screen is shown again, for example on returning from a
     * child screen opened from the account page.
     */
    @Override public void added() { super.added(); focusKey(page == 0 && keyFocused); }
    /**
     * Releases text-input focus before the superclass finishes removing the screen.
     */
    @Override public void removed() { focusKey(false); super.removed(); }
}
