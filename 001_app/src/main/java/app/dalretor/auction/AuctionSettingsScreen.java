/*
 * Draws and drives a two-pane auction configuration screen. The main pane holds the auction's
 * duration, minimum bid, stream delay, notes and item list; the settings pane holds toggles,
 * colour presets, sliders and money steppers. Each frame the render methods recompute panel
 * geometry and store hit areas in fields (search bar, suggestion list, item chip boxes), and the
 * click handlers test against the same positions, so the click layout must stay in step with the
 * drawn layout. Typed text goes into one shared buffer whose meaning depends on the current focus,
 * and applyFocus commits it to AuctionPrefs.INSTANCE, which is saved after every change. Starting,
 * stopping and cancelling go through HostAuctionSession.INSTANCE.
 */
package app.dalretor.auction;

import app.dalretor.ClientGui;
import app.dalretor.LicenseSettingsScreen;
import app.dalretor.SettingHelp;
import app.dalretor.UiInput;
import app.dalretor.market.AhItemSuggest;
import app.dalretor.market.MoneyFmt;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class AuctionSettingsScreen extends Screen {
    /**
     * Selects which render method and which click handler run; MAIN is the auction form and
     * SETTINGS is the preferences list.
     */
    private enum Pane { MAIN, SETTINGS }

    /**
     * Stepper geometry: minus button 16, gap 4, value box 52, gap 4, plus button 16, which adds up
     * to STEPPER_W of 92; hitStepperSide relies on the same sums.
     */
    private static final int STEPPER_BTN = 16;
    private static final int STEPPER_VALUE_W = 52;
    private static final int STEPPER_W = 92;
    /**
     * Each suggestion row is 18 px tall and 7 rows are visible, so the list box is 7 * 18 + 4 =
     * 130 px high.
     */
    private static final int SUG_H = 18;
    private static final int SUG_VIEW = 7;

    private Pane pane = Pane.MAIN;
    private Focus focus = Focus.NONE;
    /**
     * Holds the text of whichever field has focus (notes, search query, quantity or footer); only
     * one field is edited at a time, and focus changes decide whether the buffer is committed or
     * discarded.
     */
    private String buffer = "";
    /**
     * Set by pickSuggestion and consumed by applyFocus when the quantity is committed; cleared
     * afterwards and whenever the search restarts with an empty query.
     */
    private String pendingItemId = "";
    private String pendingItemName = "";
    private String status = "";
    /**
     * Absolute index into suggestions, not relative to sugScroll; it wraps around under keyboard
     * navigation.
     */
    private int selectedSug;
    private int sugScroll;
    private int settingsScroll;
    private List<AhItemSuggest.Hit> suggestions = List.of();

    /**
     * Panel geometry is recomputed at the start of every render pass, so these initial sizes
     * matter only before the first frame.
     */
    private int panelX;
    private int panelY;
    private int panelW = 300;
    private int panelH = 240;

    /**
     * Filled in by renderMain and read by clickMain and mouseScrolled, so clicks always use the
     * layout of the last drawn frame.
     */
    private int searchX;
    private int searchY;
    private int searchW;
    private int sugX;
    private int sugY;
    private int sugW;
    private int sugViewH;
    private int contentTop;

    /**
     * One entry per drawn item chip as {x, y, width, height, item index}, cleared and rebuilt
     * every main-pane frame.
     */
    private final List<int[]> itemChipBoxes = new ArrayList<>();
    /**
     * When set, closing returns to this screen instead of closing outright.
     */
    private Screen settingsParent;

    public AuctionSettingsScreen() {
        super(Component.literal("Auction"));
    }

    /**
     * Lets a caller open straight into the settings pane; passing a parent also changes how
     * closing behaves.
     */
    public AuctionSettingsScreen(Screen parent, boolean openSettingsPane) {
        this();
        this.settingsParent = parent;
        if (openSettingsPane) pane = Pane.SETTINGS;
    }

    @Override
    public void onClose() {
        // Returns to the parent screen through ClientGui when one was given; otherwise uses the
        // default Screen close.
        if (settingsParent != null) {
            ClientGui.setScreen(minecraft, settingsParent);
        } else {
            super.onClose();
        }
    }

    @Override
    protected void init() {
        // Screen.init runs when the screen opens and again on resize, so all transient edit state
        // is reset here while the current pane is kept.
        setTextFocus(Focus.NONE);
        buffer = "";
        pendingItemId = "";
        pendingItemName = "";
        suggestions = List.of();
        selectedSug = 0;
        sugScroll = 0;
        settingsScroll = 0;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // The pane is drawn first, then the superclass pass runs on top of it.
        if (pane == Pane.SETTINGS) {
            renderSettings(g, mouseX, mouseY);
        } else {
            renderMain(g, mouseX, mouseY);
        }
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    private void renderMain(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        AuctionPrefs p = AuctionPrefs.INSTANCE;
        // Width is capped at 320 and kept 16 px from each screen edge; e.g. a 300 px wide window
        // gives panelW = 268.
        panelW = Math.min(320, this.width - 32);
        boolean searchActive = focus == Focus.SEARCH;
        // Taller panel while the suggestion list is open below the search bar
        panelH = Math.min(searchActive ? 344 : 304, this.height - 20);
        panelX = (this.width - panelW) / 2;
        panelY = (this.height - panelH) / 2;

        int accent = p.accentColor;
        // Dim world behind panel
        g.fill(0, 0, this.width, this.height, 0xA0000000);
        g.fill(panelX, panelY, panelX + panelW, panelY + panelH, 0xF014141C);
        g.fill(panelX, panelY, panelX + panelW, panelY + 22, 0xF01C1C28);
        g.fill(panelX, panelY, panelX + panelW, panelY + 2, accent);
        g.text(this.font, "Auction Settings", panelX + 12, panelY + 7, 0xFFFFFFFF, false);
        // Gear and close icons sit 40 and 20 px in from the right edge; clickMain tests the same
        // 16 x 16 rectangles.
        drawIconBtn(g, panelX + panelW - 40, panelY + 4, "\u2699", hover(mouseX, mouseY, panelX + panelW - 40, panelY + 4, 16, 16));
        drawIconBtn(g, panelX + panelW - 20, panelY + 4, "\u2715", hover(mouseX, mouseY, panelX + panelW - 20, panelY + 4, 16, 16));

        int y = panelY + 32;
        // Steppers are right-aligned with a 12 px margin, so their left edge is STEPPER_W + 12 in
        // from the panel's right edge.
        int sx = panelX + panelW - 12 - STEPPER_W;
        contentTop = y;

        // Duration
        g.text(this.font, "Duration", panelX + 14, y + 3, 0xFF9A9AAA, false);
        helpRow(g, mouseX, mouseY, y, "Duration");
        drawStepper(g, sx, y, p.durationSec + "s", mouseX, mouseY);
        y += 24;
        g.text(this.font, "Minimum Bid", panelX + 14, y + 3, 0xFF9A9AAA, false);
        helpRow(g, mouseX, mouseY, y, "Minimum Bid");
        drawStepper(g, sx, y, compactMoney(p.minBid), mouseX, mouseY);
        y += 24;
        g.text(this.font, "Stream delay", panelX + 14, y + 3, 0xFF9A9AAA, false);
        helpRow(g, mouseX, mouseY, y, "Stream delay");
        // Zero or a negative delay is shown as off.
        drawStepper(g, sx, y, p.streamDelaySeconds <= 0 ? "off" : p.streamDelaySeconds + "s", mouseX, mouseY);
        y += 24;

        g.text(this.font, "Notes", panelX + 14, y, 0xFF9A9AAA, false);
        helpRow(g, mouseX, mouseY, y, "Notes");
        y += 12;
        // The field stays highlighted while it has focus, even when the mouse is elsewhere.
        boolean notesHover = hover(mouseX, mouseY, panelX + 14, y, panelW - 28, 18) || focus == Focus.NOTES;
        g.fill(panelX + 14, y, panelX + panelW - 14, y + 18, notesHover ? 0xFF181822 : 0xFF0C0C14);
        g.fill(panelX + 14, y + 17, panelX + panelW - 14, y + 18, focus == Focus.NOTES ? accent : 0xFF2A2A34);
        // While editing, the live buffer is shown with a trailing underscore; otherwise the saved
        // notes, or a placeholder when they are null or blank.
        String notesShow = focus == Focus.NOTES ? buffer + "_" : (p.notes == null || p.notes.isBlank() ? "optional notes…" : p.notes);
        g.text(this.font, ellipsize(notesShow, panelW - 40), panelX + 18, y + 5, focus == Focus.NOTES ? 0xFFFFE0A0 : 0xFFCCCCDD, false);
        y += 26;

        // Items in auction
        g.text(this.font, "Items in auction", panelX + 14, y, 0xFF9A9AAA, false);
        helpRow(g, mouseX, mouseY, y, "Items in auction");
        // Chip boxes are rebuilt here so that clickMain removes the item whose chip was actually
        // drawn under the cursor.
        itemChipBoxes.clear();
        int chipX = panelX + 14;
        int rowY = y + 12;
        for (int i = 0; i < p.items.size(); i++) {
            AuctionItem it = p.items.get(i);
            ItemStack st = it.icon();
            String chipLabel = it.label() + "  \u2715";
            // Width is 20 px for the icon slot, plus the label and cross, plus 8 px padding.
            int cw = 20 + this.font.width(chipLabel) + 8;
            // A chip that would pass the right inner margin starts a new row 20 px lower at the
            // left margin.
            if (chipX + cw > panelX + panelW - 14) {
                chipX = panelX + 14;
                rowY += 20;
            }
            boolean chipHover = hover(mouseX, mouseY, chipX, rowY, cw, 18);
            g.fill(chipX, rowY, chipX + cw, rowY + 18, chipHover ? 0xFF3A2A44 : 0xFF2A2434);
            if (!st.isEmpty()) g.item(st, chipX + 1, rowY + 1);
            g.text(this.font, chipLabel, chipX + 20, rowY + 5, 0xFFE8E0F0, false);
            // The item index is stored in the box so a click maps straight back to p.items.
            itemChipBoxes.add(new int[] {chipX, rowY, cw, 18, i});
            chipX += cw + 5;
        }
        // The search bar sits 22 px below the last chip row, so its position moves as items are
        // added or removed.
        rowY += 22;

        // Item search bar
        searchX = panelX + 14;
        searchY = rowY;
        searchW = panelW - 28;
        // The bar is also highlighted in QTY focus, because the quantity is typed into the same
        // bar.
        boolean searchHover = hover(mouseX, mouseY, searchX, searchY, searchW, 18) || focus == Focus.SEARCH || focus == Focus.QTY;
        g.fill(searchX, searchY, searchX + searchW, searchY + 18, searchHover ? 0xFF1A1A28 : 0xFF14141E);
        g.fill(searchX, searchY, searchX + searchW, searchY + 1, (focus == Focus.SEARCH || focus == Focus.QTY) ? accent : 0xFF555566);
        String searchShow;
        int searchCol;
        if (focus == Focus.SEARCH) {
            // The cursor block is appended only on blink phases, so it flashes while the field is
            // focused.
            searchShow = (buffer.isEmpty() ? "Item name…" : buffer) + (blink() ? "\u258c" : "");
            searchCol = buffer.isEmpty() ? 0xFF777788 : 0xFFFFFFFF;
        } else if (focus == Focus.QTY) {
            searchShow = pendingItemName + "  qty: " + buffer + (blink() ? "\u258c" : "");
            searchCol = 0xFF88FFAA;
        } else {
            searchShow = "Item name…";
            searchCol = 0xFF777788;
        }
        g.text(this.font, ellipsize(searchShow, searchW - 16), searchX + 4, searchY + 5, searchCol, false);
        // The cross at the right end marks the 14 px clear area that clickMain checks before the
        // wider bar area.
        g.text(this.font, "\u00d7", searchX + searchW - 12, searchY + 4, 0xFFAAAAAA, false);

        sugX = searchX;
        sugY = searchY + 20;
        sugW = searchW;
        sugViewH = SUG_VIEW * SUG_H + 4;

        // Suggestions are re-queried every frame while searching, and once more after focus is
        // lost if a list is still held.
        if (focus == Focus.SEARCH || (focus == Focus.NONE && !suggestions.isEmpty())) {
            refreshSuggestions();
        }
        if (focus == Focus.SEARCH) {
            // The scroll offset is clamped so the last page stays full; e.g. 12 hits allow offsets
            // 0 to 5.
            int maxScroll = Math.max(0, suggestions.size() - SUG_VIEW);
            sugScroll = clamp(sugScroll, 0, maxScroll);
            g.fill(sugX, sugY, sugX + sugW, sugY + sugViewH, 0xF0181824);
            g.fill(sugX, sugY, sugX + sugW, sugY + 1, accent);
            if (suggestions.isEmpty()) {
                g.text(this.font, "no matches", sugX + 6, sugY + 6, 0xFF777788, false);
            } else {
                int end = Math.min(suggestions.size(), sugScroll + SUG_VIEW);
                for (int i = sugScroll; i < end; i++) {
                    AhItemSuggest.Hit h = suggestions.get(i);
                    int idx = i - sugScroll;
                    int rx = sugX;
                    int ry = sugY + 2 + idx * SUG_H;
                    boolean selected = i == selectedSug;
                    boolean hov = hover(mouseX, mouseY, rx, ry, sugW, SUG_H);
                    if (selected || hov) {
                        g.fill(rx, ry, rx + sugW, ry + SUG_H, 0xFF2A2030);
                    }
                    if (!h.icon().isEmpty()) {
                        g.item(h.icon(), rx + 2, ry + 1);
                    }
                    String lbl = h.label();
                    // Labels longer than 16 characters are cut to 14 plus an ellipsis to leave
                    // room for the price.
                    if (lbl.length() > 16) {
                        lbl = lbl.substring(0, 14) + "\u2026";
                    }
                    g.text(this.font, lbl, rx + 22, ry + 5, 0xFFEDEDF5, false);
                    // A price is drawn right-aligned only when bookUnit is present and positive.
                    if (h.bookUnit() != null && h.bookUnit() > 0) {
                        String price = MoneyFmt.format(h.bookUnit());
                        g.text(this.font, price, rx + sugW - this.font.width(price) - 4, ry + 5, 0xFFFFB3C6, false);
                    }
                }
                // Thumb height is proportional to the visible share, with a minimum of 8; e.g. 40
                // hits give round(126 * 7 / 40) = 22 px, and the thumb travels 104 px across the
                // offsets 0 to 33.
                if (suggestions.size() > SUG_VIEW) {
                    int barX = sugX + sugW - 3;
                    g.fill(barX, sugY + 2, barX + 2, sugY + sugViewH - 2, 0xFF333344);
                    float ratio = (float) SUG_VIEW / suggestions.size();
                    int thumbH = Math.max(8, Math.round((sugViewH - 4) * ratio));
                    int maxOff = sugViewH - 4 - thumbH;
                    int thumbY = sugY + 2 + Math.round(maxOff * ((float) sugScroll / Math.max(1, maxScroll)));
                    g.fill(barX, thumbY, barX + 2, thumbY + thumbH, accent);
                }
                g.text(this.font, "scroll \u00b7 click icon \u00b7 Enter", sugX + 4, sugY + sugViewH + 2, 0xFF555566, false);
            }
        }

        // Bottom buttons sit 30 px above the panel bottom; the label and colour of the first one
        // follow the live session state.
        int by = panelY + panelH - 30;
        boolean running = HostAuctionSession.INSTANCE.state() == HostAuctionSession.State.RUNNING;
        // Two equal buttons with 14 px outer margins and an 8 px gap; e.g. panelW 320 gives (320 -
        // 36) / 2 = 142 each.
        int btnW = (panelW - 36) / 2;
        drawBtn(g, panelX + 14, by, btnW, running ? "Stop Auction" : "Start Auction", running ? 0xFF5A2A2A : accent, hover(mouseX, mouseY, panelX + 14, by, btnW, 20));
        drawBtn(g, panelX + 14 + btnW + 8, by, btnW, "Cancel", 0xFF2A2A34, hover(mouseX, mouseY, panelX + 14 + btnW + 8, by, btnW, 20));
        if (!status.isBlank()) {
            g.text(this.font, status, panelX + 14, by - 14, 0xFF7CFFB2, false);
        }
    }

    private void renderSettings(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        AuctionPrefs p = AuctionPrefs.INSTANCE;
        panelW = Math.min(340, this.width - 32);
        panelH = Math.min(300, this.height - 20);
        panelX = (this.width - panelW) / 2;
        panelY = (this.height - panelH) / 2;
        int accent = p.accentColor;
        g.fill(0, 0, this.width, this.height, 0xA0000000);
        g.fill(panelX, panelY, panelX + panelW, panelY + panelH, 0xF014141C);
        g.fill(panelX, panelY, panelX + panelW, panelY + 22, 0xF01C1C28);
        g.fill(panelX, panelY, panelX + panelW, panelY + 2, accent);
        g.text(font, "Settings", panelX + 12, panelY + 7, 0xFFFFFFFF, false);
        drawIconBtn(g, panelX + panelW - 20, panelY + 4, "\u2715", hover(mouseX, mouseY, panelX + panelW - 20, panelY + 4, 16, 16));
        int y = panelY + 28;
        drawBtn(g, panelX + 14, y, panelW - 28, "Account / License", 0xFF2A2A34, hover(mouseX, mouseY, panelX + 14, y, panelW - 28, 20));

        // Scrollable body
        int scrollTop = panelY + 54;
        int scrollBot = panelY + panelH - 36;
        int scrollH = scrollBot - scrollTop;
        // Fixed height of the scrollable rows, not derived from the rows drawn below; adding rows
        // needs this raised or they cannot be scrolled into view. With panelH 300 the viewport is
        // 210 px, so maxScroll = 474 - 210 = 264.
        int contentH = 474;
        int maxScroll = Math.max(0, contentH - scrollH);
        settingsScroll = clamp(settingsScroll, 0, maxScroll);
        // Rows are laid out from the viewport top shifted up by the scroll offset, and each row is
        // drawn only if it overlaps the viewport.
        int sy = scrollTop - settingsScroll;

        int sx = panelX + panelW - 12 - STEPPER_W;
        // These nine toggles must stay in the same order as the keys array in clickSettings, which
        // finds a toggle by counting 20 px rows.
        sy = toggleRowClipped(g, sy, scrollTop, scrollBot, "Hide ##### Messages", p.hideHashDividers, mouseX, mouseY);
        sy = toggleRowClipped(g, sy, scrollTop, scrollBot, "Color Payments (Green/Red)", p.colorMoneyChat, mouseX, mouseY);
        sy = toggleRowClipped(g, sy, scrollTop, scrollBot, "Payment notifications", p.showPayDock, mouseX, mouseY);
        sy = toggleRowClipped(g, sy, scrollTop, scrollBot, "Chat [1:1]/[2\u00d7] one-click", p.payBackOneClick, mouseX, mouseY);
        sy = toggleRowClipped(g, sy, scrollTop, scrollBot, "Illuminate Border", p.illuminateBorder, mouseX, mouseY);
        sy = toggleRowClipped(g, sy, scrollTop, scrollBot, "Auction Sounds", p.auctionSounds, mouseX, mouseY);
        sy = toggleRowClipped(g, sy, scrollTop, scrollBot, "Auction Effects", p.auctionEffects, mouseX, mouseY);
        sy = toggleRowClipped(g, sy, scrollTop, scrollBot, "Auction Cards", p.discordNotify, mouseX, mouseY);
        sy = toggleRowClipped(g, sy, scrollTop, scrollBot, "Footer ticker", p.showDiscordTicker, mouseX, mouseY);

        // A row is drawn when any part of it falls inside [scrollTop, scrollBot); sy still
        // advances either way so later rows keep their positions.
        if (sy + 12 >= scrollTop && sy < scrollBot) {
            g.text(font, "Footer line", panelX + 14, sy, 0xFF9A9AAA, false);
            helpRow(g, mouseX, mouseY, sy, "Footer line");
        }
        sy += 12;
        if (sy + 18 >= scrollTop && sy < scrollBot) {
            boolean footHover = hover(mouseX, mouseY, panelX + 14, sy, panelW - 28, 18) || focus == Focus.FOOTER;
            g.fill(panelX + 14, sy, panelX + panelW - 14, sy + 18, footHover ? 0xFF181822 : 0xFF0C0C14);
            g.fill(panelX + 14, sy + 17, panelX + panelW - 14, sy + 18, focus == Focus.FOOTER ? accent : 0xFF2A2A34);
            // Footer field display: the live buffer with a blinking cursor while editing,
            // otherwise the saved text or a placeholder when it is null or blank.
            String footShow = focus == Focus.FOOTER ? buffer + (blink() ? "\u258c" : "") : p.discordTickerText == null || p.discordTickerText.isBlank() ? "Join our Discord..." : p.discordTickerText;
            g.text(font, ellipsize(footShow, panelW - 40), panelX + 18, sy + 5, focus == Focus.FOOTER ? 0xFFFFFFFF : 0xFFCCCCDD, false);
        }
        sy += 22;

        sy += 4;
        if (sy + 12 >= scrollTop && sy < scrollBot) {
            g.text(font, "HUD Color", panelX + 14, sy, 0xFF9A9AAA, false);
            helpRow(g, mouseX, mouseY, sy, "HUD Color");
        }
        sy += 12;
        // Presets form an 8-column grid of up to 3 rows; a list with fewer than 24 entries leaves
        // the last row short through the break.
        int[] presets = HudColors.PRESETS;
        int presetsCols = 8;
        int presetRows = 3;
        for (int row = 0; row < presetRows; row++) {
            if (sy + 16 >= scrollTop && sy < scrollBot) {
                for (int c = 0; c < presetsCols; c++) {
                    int idx = row * presetsCols + c;
                    if (idx >= presets.length) break;
                    int cx = panelX + 14 + c * 20;
                    g.fill(cx, sy, cx + 16, sy + 16, presets[idx]);
                    // The current accent is matched on RGB only, ignoring alpha, and outlined with
                    // a 1 px white frame.
                    if ((presets[idx] & 0xFFFFFF) == (p.accentColor & 0xFFFFFF)) {
                        g.fill(cx - 1, sy - 1, cx + 17, sy, 0xFFFFFFFF);
                        g.fill(cx - 1, sy + 16, cx + 17, sy + 17, 0xFFFFFFFF);
                        g.fill(cx - 1, sy - 1, cx, sy + 17, 0xFFFFFFFF);
                        g.fill(cx + 16, sy - 1, cx + 17, sy + 17, 0xFFFFFFFF);
                    }
                }
            }
            sy += 20;
        }
        sy += 4;

        if (sy + 12 >= scrollTop && sy < scrollBot) {
            // Opacity is a 0 to 1 fraction shown as a percent; e.g. 0.35 reads 35%.
            g.text(font, "Opacity  " + Math.round(p.hudOpacity * 100f) + "%", panelX + 14, sy, 0xFF9A9AAA, false);
            helpRow(g, mouseX, mouseY, sy, "Opacity");
        }
        sy += 12;
        if (sy + 14 >= scrollTop && sy < scrollBot) drawSlider(g, panelX + 14, sy, panelW - 28, p.hudOpacity, accent);
        sy += 18;
        if (sy + 12 >= scrollTop && sy < scrollBot) {
            g.text(font, "Size  " + Math.round(p.hudScale * 100f) + "%", panelX + 14, sy, 0xFF9A9AAA, false);
            helpRow(g, mouseX, mouseY, sy, "Size");
        }
        sy += 12;
        if (sy + 14 >= scrollTop && sy < scrollBot) {
            // Maps hudScale from its 0.7 to 1.6 range back to a 0 to 1 slider position; e.g. 1.15
            // gives 0.5.
            float scaleT = (p.hudScale - 0.7f) / 0.9f;
            drawSlider(g, panelX + 14, sy, panelW - 28, scaleT, accent);
        }
        sy += 18;

        sy = toggleRowClipped(g, sy, scrollTop, scrollBot, "Rainbow Mode", p.rainbowMode, mouseX, mouseY);
        sy = toggleRowClipped(g, sy, scrollTop, scrollBot, "Fade Mode", p.fadeMode, mouseX, mouseY);
        // This toggle is always drawn in the off state.
        sy = toggleRowClipped(g, sy, scrollTop, scrollBot, "Winner: HUD TPA/ORDERS", false, mouseX, mouseY);
        sy += 6;

        if (sy + 16 >= scrollTop && sy < scrollBot) {
            g.text(font, "Max Purchase Amount", panelX + 14, sy + 3, 0xFF9A9AAA, false);
            helpRow(g, mouseX, mouseY, sy, "Max Purchase Amount");
            drawStepper(g, sx, sy, p.maxAhBuy > 0 ? compactMoney(p.maxAhBuy) : "off", mouseX, mouseY);
        }
        sy += 24;
        if (sy + 16 >= scrollTop && sy < scrollBot) {
            g.text(font, "Hide Payments Below", panelX + 14, sy + 3, 0xFF9A9AAA, false);
            helpRow(g, mouseX, mouseY, sy, "Hide Payments Below");
            drawStepper(g, sx, sy, p.hidePaidYouBelow > 0 ? compactMoney(p.hidePaidYouBelow) : "off", mouseX, mouseY);
        }
        sy += 24;

        // The track spans the viewport; the thumb height is the visible share, minimum 12; e.g.
        // 210 of 474 gives round(210 * 210 / 474) = 93 px.
        if (maxScroll > 0) {
            int barX = panelX + panelW - 5;
            g.fill(barX, scrollTop, barX + 3, scrollBot, 0xFF2A2A34);
            float ratio = (float) scrollH / contentH;
            int thumbH = Math.max(12, Math.round(scrollH * ratio));
            int maxOff = scrollH - thumbH;
            int thumbY = scrollTop + Math.round(maxOff * ((float) settingsScroll / maxScroll));
            g.fill(barX, thumbY, barX + 3, thumbY + thumbH, accent);
        }

        drawBtn(g, panelX + 14, panelY + panelH - 30, panelW - 28, "Done", accent, hover(mouseX, mouseY, panelX + 14, panelY + panelH - 30, panelW - 28, 20));
    }

    private void helpRow(GuiGraphicsExtractor g, int mx, int my, int rowY, String label) {
        // In the settings pane tooltips are suppressed for rows not fully inside the scroll
        // viewport, which uses the same bounds as renderSettings.
        if (pane == Pane.SETTINGS && (rowY < panelY + 54 || rowY + 18 > panelY + panelH - 36)) return;
        if (hover(mx, my, panelX + 12, rowY, panelW - 24, 18)) {
            // Help text comes from SettingHelp keyed by the visible label, wrapped to at most 280
            // px or the screen width minus 24.
            g.setTooltipForNextFrame(font, font.split(Component.literal(SettingHelp.text(label)), Math.min(280, this.width - 24)), mx, my);
        }
    }

    private int toggleRowClipped(GuiGraphicsExtractor g, int y, int scrollTop, int scrollBot, String label, boolean on, int mx, int my) {
        // Partly visible rows are drawn, but the tooltip needs the row fully inside the viewport;
        // the fixed 20 px return keeps the row spacing that clickSettings assumes.
        if (y + 16 >= scrollTop && y < scrollBot) {
            g.text(font, label, panelX + 14, y + 3, 0xFFE8E8F0, false);
            if (y >= scrollTop && y + 16 <= scrollBot && hover(mx, my, panelX + 14, y, panelW - 28, 16)) {
                g.setTooltipForNextFrame(font, font.split(Component.literal(SettingHelp.text(label)), Math.min(280, this.width - 24)), mx, my);
            }
            int tx = panelX + panelW - 46;
            boolean hover = hover(mx, my, tx, y, 32, 16);
            int track = on ? AuctionPrefs.INSTANCE.accentColor : (hover ? 0xFF3A3A4A : 0xFF333344);
            g.fill(tx, y, tx + 32, y + 16, track);
            // The knob sits on the right half of the 32 px track when on and at the left when off.
            int knobX = on ? tx + 16 : tx + 2;
            g.fill(knobX, y + 2, knobX + 14, y + 14, 0xFFFFFFFF);
        }
        return y + 20;
    }

    private void refreshSuggestions() {
        // Re-queries with the current buffer, then pulls the scroll offset and selection back into
        // range, since the new list may be shorter.
        suggestions = AhItemSuggest.suggest(buffer, 40);
        int maxScroll = Math.max(0, suggestions.size() - SUG_VIEW);
        sugScroll = clamp(sugScroll, 0, maxScroll);
        // An empty result leaves selectedSug at 0, which pickSuggestion rejects through its bounds
        // check.
        if (selectedSug >= suggestions.size()) {
            selectedSug = Math.max(0, suggestions.size() - 1);
        }
        ensureSugVisible();
    }

    private void ensureSugVisible() {
        // Scrolls the least needed to show the selection; e.g. selecting 9 with offset 0 sets the
        // offset to 9 - 7 + 1 = 3.
        if (selectedSug < sugScroll) {
            sugScroll = selectedSug;
        }
        if (selectedSug >= sugScroll + SUG_VIEW) {
            sugScroll = selectedSug - SUG_VIEW + 1;
        }
    }

    private static boolean blink() {
        // Alternates every 400 ms, giving an 800 ms cursor cycle.
        return (System.currentTimeMillis() / 400) % 2 == 0;
    }

    private void drawSlider(GuiGraphicsExtractor g, int x, int y, int w, float t, int accent) {
        // t is clamped to 0..1; the filled part and the knob centre sit at round(t * w) from the
        // left.
        t = Math.max(0f, Math.min(1f, t));
        g.fill(x, y + 5, x + w, y + 9, 0xFF2A2A34);
        int fill = Math.round(t * w);
        g.fill(x, y + 5, x + fill, y + 9, accent);
        int knob = x + fill;
        g.fill(knob - 4, y, knob + 4, y + 14, 0xFFFFFFFF);
        g.fill(knob - 2, y + 2, knob + 2, y + 12, accent);
    }

    private void drawStepper(GuiGraphicsExtractor g, int x, int y, String value, int mx, int my) {
        // Only the two end buttons react to hover; the value text is centred in the 52 px box.
        boolean hm = hover(mx, my, x, y, STEPPER_BTN, STEPPER_BTN);
        g.fill(x, y, x + STEPPER_BTN, y + STEPPER_BTN, hm ? 0xFF3A3A4A : 0xFF2A2A34);
        g.text(font, "\u2212", x + 5, y + 4, 0xFFFFFFFF, false);
        int vx = x + STEPPER_BTN + 4;
        g.fill(vx, y, vx + STEPPER_VALUE_W, y + STEPPER_BTN, 0xFF0C0C14);
        int tw = font.width(value);
        g.text(font, value, vx + (STEPPER_VALUE_W - tw) / 2, y + 4, 0xFFFFFFFF, false);
        int px = vx + STEPPER_VALUE_W + 4;
        boolean hp = hover(mx, my, px, y, STEPPER_BTN, STEPPER_BTN);
        g.fill(px, y, px + STEPPER_BTN, y + STEPPER_BTN, hp ? 0xFF3A3A4A : 0xFF2A2A34);
        g.text(font, "+", px + 5, y + 4, 0xFFFFFFFF, false);
    }

    private void drawBtn(GuiGraphicsExtractor g, int x, int y, int w, String label, int fill, boolean hover) {
        // Hover lightens the fill through brighten instead of swapping to a fixed colour.
        g.fill(x, y, x + w, y + 20, hover ? brighten(fill) : fill);
        int tw = font.width(label);
        g.text(font, label, x + (w - tw) / 2, y + 6, 0xFFFFFFFF, false);
    }

    private void drawIconBtn(GuiGraphicsExtractor g, int x, int y, String s, boolean hover) {
        g.fill(x, y, x + 16, y + 16, hover ? 0xFF3A3A4A : 0xFF2A2A34);
        int tw = font.width(s);
        g.text(font, s, x + (16 - tw) / 2, y + 4, 0xFFFFFFFF, false);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        // Only button 1 presses are handled here; any other button goes to the superclass.
        if (click.button() != 1) {
            return super.mouseClicked(click, doubled);
        }
        // Coordinates are taken through UiInput so they match the scaled positions used when
        // drawing.
        double mx = UiInput.x(this, click);
        double my = UiInput.y(this, click);
        AuctionPrefs p = AuctionPrefs.INSTANCE;
        if (pane == Pane.SETTINGS) {
            return clickSettings(mx, my, p);
        }
        return clickMain(mx, my, p);
    }

    private boolean clickMain(double mx, double my, AuctionPrefs p) {
        // Header icons are tested first so they take priority over everything else in the panel.
        if (hit(mx, my, panelX + panelW - 20, panelY + 4, 16, 16)) {
            onClose();
            return true;
        }
        if (hit(mx, my, panelX + panelW - 40, panelY + 4, 16, 16)) {
            pane = Pane.SETTINGS;
            settingsScroll = 0;
            return true;
        }

        int sx = panelX + panelW - 12 - STEPPER_W;
        int y = panelY + 32;
        int hit;
        if ((hit = hitStepperSide(mx, my, sx, y)) != 0) {
            // Each step changes the duration by 5 s, with AuctionPrefs.clampInt bounds of 5 and
            // 3600.
            p.durationSec = AuctionPrefs.clampInt(p.durationSec + hit * 5, 5, 3600);
            p.save();
            return true;
        }
        y += 24;
        if ((hit = hitStepperSide(mx, my, sx, y)) != 0) {
            // Stepping up starts from at least 1000, so a bid below 1000 is first raised to 1000
            // before the step.
            if (hit < 0) p.minBid = AuctionPrefs.stepMoney(p.minBid, false);
            else p.minBid = AuctionPrefs.stepMoney(Math.max(p.minBid, 1000), true);
            // A change made during a running auction is also pushed to the live session.
            if (HostAuctionSession.INSTANCE.state() == HostAuctionSession.State.RUNNING) {
                HostAuctionSession.INSTANCE.setMinBidLive(p.minBid);
            }
            p.save();
            return true;
        }
        y += 24;
        if ((hit = hitStepperSide(mx, my, sx, y)) != 0) {
            // The delay moves 1 s per click, with clampInt bounds of 0 and 30.
            p.streamDelaySeconds = AuctionPrefs.clampInt(p.streamDelaySeconds + hit, 0, 30);
            p.save();
            return true;
        }

        int notesX = panelX + 14;
        // 36 is the 24 px stepper row plus the 12 px notes label, which puts y on the notes field
        // at panelY + 116, where renderMain draws it.
        y += 36;
        if (hit(mx, my, notesX, y, panelW - 28, 18)) {
            setTextFocus(Focus.NOTES);
            // Editing starts from the saved notes, or from an empty buffer when they are null.
            buffer = p.notes == null ? "" : p.notes;
            return true;
        }

        // A click anywhere on a chip, not only on its cross, removes that item; the index is
        // range-checked because the list can change between render and click.
        for (int[] box : itemChipBoxes) {
            if (hit(mx, my, box[0], box[1], box[2], box[3])) {
                int remIdx = box[4];
                if (remIdx >= 0 && remIdx < p.items.size()) {
                    p.items.remove(remIdx);
                    p.save();
                    status = "removed";
                }
                return true;
            }
        }

        // The clear area is checked before the wider search bar and suggestion list so it wins
        // where they overlap.
        if (hit(mx, my, searchX + searchW - 14, searchY, 14, 18)) {
            buffer = "";
            suggestions = List.of();
            setTextFocus(Focus.SEARCH);
            refreshSuggestions();
            return true;
        }

        // Rows are hit-tested with the same offset and row height that renderMain used to draw
        // them.
        if (focus == Focus.SEARCH && !suggestions.isEmpty()) {
            int end = Math.min(suggestions.size(), sugScroll + SUG_VIEW);
            for (int i = sugScroll; i < end; i++) {
                int idx = i - sugScroll;
                int ry = sugY + 2 + idx * SUG_H;
                if (hit(mx, my, sugX, ry, sugW, SUG_H)) {
                    pickSuggestion(i);
                    return true;
                }
            }
        }

        // While entering a quantity, clicks on the bar are consumed without changing focus.
        if (hit(mx, my, searchX, searchY, searchW, 18)) {
            if (focus != Focus.QTY) {
                // Coming from another field, the buffer is emptied so that text is not taken as a
                // query.
                if (focus != Focus.SEARCH) buffer = "";
                setTextFocus(Focus.SEARCH);
                if (buffer.isEmpty()) {
                    pendingItemId = "";
                    pendingItemName = "";
                }
                selectedSug = 0;
                sugScroll = 0;
                refreshSuggestions();
                status = "search \u00b7 scroll \u00b7 click";
            }
            return true;
        }

        // Bottom button positions repeat the arithmetic in renderMain.
        int by = panelY + panelH - 30;
        int btnW = (panelW - 36) / 2;
        if (hit(mx, my, panelX + 14, by, btnW, 20)) {
            // Pending notes, footer or quantity text is committed before the session is started or
            // stopped.
            applyFocus();
            if (HostAuctionSession.INSTANCE.state() == HostAuctionSession.State.RUNNING) {
                HostAuctionSession.INSTANCE.stop();
                status = "stopped";
            } else {
                HostAuctionSession.INSTANCE.start();
                status = "live \u00b7 auto-stops";
                onClose();
            }
            return true;
        }
        // Cancel ends the session through HostAuctionSession and closes the screen.
        if (hit(mx, my, panelX + 14 + btnW + 8, by, btnW, 20)) {
            HostAuctionSession.INSTANCE.cancel();
            onClose();
            return true;
        }
        // Any other click clears focus without committing, so typed text that was not applied is
        // dropped; the click is always consumed.
        setTextFocus(Focus.NONE);
        return true;
    }

    private void pickSuggestion(int index) {
        // Out-of-range indexes, including any index into an empty list, are ignored.
        if (index < 0 || index >= suggestions.size()) return;
        AhItemSuggest.Hit h = suggestions.get(index);
        pendingItemId = h.itemId();
        pendingItemName = h.label();
        setTextFocus(Focus.QTY);
        // The quantity field is pre-filled with 64, so a confirm without typing adds 64.
        buffer = "64";
        status = "set qty \u00b7 Enter to add";
    }

    private boolean clickSettings(double mx, double my, AuctionPrefs p) {
        // Both the close icon and Done leave the pane: an open footer edit is committed, prefs are
        // saved, and the view returns to the main pane rather than closing the screen.
        if (hit(mx, my, panelX + panelW - 20, panelY + 4, 16, 16) || hit(mx, my, panelX + 14, panelY + panelH - 30, panelW - 28, 20)) {
            if (focus == Focus.FOOTER) applyFocus();
            pane = Pane.MAIN;
            p.save();
            return true;
        }
        int y = panelY + 28;
        if (hit(mx, my, panelX + 14, y, panelW - 28, 20)) {
            LicenseSettingsScreen.open();
            return true;
        }
        y = panelY + 54;
        // Row positions are rebuilt with the same scroll shift as renderSettings; clicks are not
        // limited to the viewport bounds.
        y -= settingsScroll;
        int sx = panelX + panelW - 12 - STEPPER_W;
        // Order must match the toggle rows in renderSettings, since each key is matched by
        // counting rows of 20 px.
        String[] keys = {"hash", "colorpay", "paydock", "oneclick", "illuminate", "sounds", "effects", "cards", "ticker"};
        for (String k : keys) {
            if (hit(mx, my, panelX + panelW - 46, y, 32, 16)) {
                switch (k) {
                    case "hash" -> p.hideHashDividers = !p.hideHashDividers;
                    case "colorpay" -> p.colorMoneyChat = !p.colorMoneyChat;
                    case "paydock" -> p.showPayDock = !p.showPayDock;
                    case "oneclick" -> p.payBackOneClick = !p.payBackOneClick;
                    case "illuminate" -> p.illuminateBorder = !p.illuminateBorder;
                    case "sounds" -> p.auctionSounds = !p.auctionSounds;
                    case "effects" -> p.auctionEffects = !p.auctionEffects;
                    case "cards" -> p.discordNotify = !p.discordNotify;
                    case "ticker" -> p.showDiscordTicker = !p.showDiscordTicker;
                }
                p.save();
                return true;
            }
            y += 20;
        }
        // The footer field sits below its 12 px label, right after the nine toggles.
        if (hit(mx, my, panelX + 14, y + 12, panelW - 28, 18)) {
            setTextFocus(Focus.FOOTER);
            buffer = p.discordTickerText == null ? "" : p.discordTickerText;
            return true;
        }
        // 50 = 12 (label) + 22 (field) + 4 + 12 (HUD Color label), matching the drawn offset of
        // the first preset row.
        y += 50;
        int[] presets = HudColors.PRESETS;
        int presetsCols = 8;
        int presetRows = 3;
        for (int row = 0; row < presetRows; row++) {
            for (int c = 0; c < presetsCols; c++) {
                int idx = row * presetsCols + c;
                if (idx >= presets.length) break;
                int cx = panelX + 14 + c * 20;
                // Choosing a preset stores its full ARGB value as the accent colour.
                if (hit(mx, my, cx, y, 16, 16)) {
                    p.accentColor = presets[idx];
                    p.save();
                    return true;
                }
            }
            y += 20;
        }
        int sliderX = panelX + 14;
        y += 16;
        // The click's horizontal position sets the value directly; e.g. halfway across gives 0.5.
        if (hit(mx, my, sliderX, y, panelW - 28, 14)) {
            float t = (float) ((mx - (panelX + 14)) / (panelW - 28));
            // Opacity cannot go below 0.35 from this slider, though the drawn slider reaches down
            // to 0.
            p.hudOpacity = Math.max(0.35f, Math.min(1f, t));
            p.save();
            return true;
        }
        y += 30;
        if (hit(mx, my, panelX + 14, y, panelW - 28, 14)) {
            float t = (float) ((mx - (panelX + 14)) / (panelW - 28));
            // Maps 0..1 to 0.7..1.6; e.g. halfway gives 0.7 + 0.5 * 0.9 = 1.15.
            p.hudScale = 0.7f + Math.max(0f, Math.min(1f, t)) * 0.9f;
            p.save();
            return true;
        }
        y += 18;
        // Offsets 18, 20 and 20 match the Rainbow, Fade and Winner toggle rows drawn after the
        // Size slider.
        if (hit(mx, my, panelX + panelW - 46, y, 32, 16)) {
            p.rainbowMode = !p.rainbowMode;
            p.save();
            return true;
        }
        y += 20;
        if (hit(mx, my, panelX + panelW - 46, y, 32, 16)) {
            p.fadeMode = !p.fadeMode;
            p.save();
            return true;
        }
        y += 20;
        if (hit(mx, my, panelX + panelW - 46, y, 32, 16)) {
            // The Winner toggle only ever sets autoTpaWinner to false and shows a status hint.
            p.autoTpaWinner = false;
            p.save();
            status = "use TPA / ORDERS on the HUD";
            return true;
        }
        y += 26;
        int hit;
        if ((hit = hitStepperSide(mx, my, sx, y)) != 0) {
            // Stepping down from zero or below stays at 0, which is shown as off; stepping up
            // starts from at least 1000.
            if (hit < 0) p.maxAhBuy = p.maxAhBuy <= 0 ? 0 : AuctionPrefs.stepMoney(p.maxAhBuy, false);
            else p.maxAhBuy = AuctionPrefs.stepMoney(Math.max(p.maxAhBuy, 1000), true);
            p.save();
            return true;
        }
        y += 24;
        if ((hit = hitStepperSide(mx, my, sx, y)) != 0) {
            if (hit < 0) p.hidePaidYouBelow = p.hidePaidYouBelow <= 0 ? 0 : AuctionPrefs.stepMoney(p.hidePaidYouBelow, false);
            else p.hidePaidYouBelow = AuctionPrefs.stepMoney(Math.max(p.hidePaidYouBelow, 1000), true);
            p.save();
            return true;
        }
        return true;
    }

    /**
     * Returns -1 for the minus button, 1 for the plus button at x + 76, and 0 when neither is hit;
     * callers multiply this sign into the step.
     */
    private static int hitStepperSide(double mx, double my, int x, int y) {
        if (hit(mx, my, x, y, STEPPER_BTN, STEPPER_BTN)) return -1;
        int px = x + STEPPER_BTN + 4 + STEPPER_VALUE_W + 4;
        if (hit(mx, my, px, y, STEPPER_BTN, STEPPER_BTN)) return 1;
        return 0;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (pane == Pane.SETTINGS) {
            // Each wheel notch moves 14 px; only the lower bound is applied here, and the upper
            // bound is applied at the next renderSettings.
            settingsScroll = Math.max(0, settingsScroll - (int) Math.round(scrollY * 14));
            return true;
        }
        // While searching, the wheel moves the list one row per notch, clamped to the last full
        // page.
        if (focus == Focus.SEARCH && hit(mouseX, mouseY, sugX, sugY, sugW, sugViewH)) {
            int maxScroll = Math.max(0, suggestions.size() - SUG_VIEW);
            sugScroll = clamp(sugScroll - (int) Math.round(scrollY), 0, maxScroll);
            return true;
        }
        if (focus == Focus.SEARCH) {
            int maxScroll = Math.max(0, suggestions.size() - SUG_VIEW);
            sugScroll = clamp(sugScroll - (int) Math.round(scrollY), 0, maxScroll);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(KeyEvent input) {
        int key = input.key();
        // This key steps back one level: settings pane to the parent screen or the main pane, then
        // out of any focused field, then closes the screen.
        if (key == 41) {
            if (pane == Pane.SETTINGS) {
                if (settingsParent != null) onClose();
                else pane = Pane.MAIN;
                return true;
            }
            if (focus != Focus.NONE) {
                setTextFocus(Focus.NONE);
                return true;
            }
            onClose();
            return true;
        }
        // These keys apply only while the search field has focus and are always consumed there.
        if (focus == Focus.SEARCH) {
            if (key == 81) {
                refreshSuggestions();
                if (!suggestions.isEmpty()) {
                    // Moving down wraps around; e.g. with 5 hits, selection 4 goes to 0, and
                    // moving up from 0 gives (0 - 1 + 5) % 5 = 4.
                    selectedSug = (selectedSug + 1) % suggestions.size();
                    ensureSugVisible();
                }
                return true;
            }
            if (key == 82) {
                refreshSuggestions();
                if (!suggestions.isEmpty()) {
                    selectedSug = (selectedSug - 1 + suggestions.size()) % suggestions.size();
                    ensureSugVisible();
                }
                return true;
            }
            // These two keys move a page of 7 rows down or up; the selection is left where it is.
            if (key == 78) {
                int maxScroll = Math.max(0, suggestions.size() - SUG_VIEW);
                sugScroll = clamp(sugScroll + SUG_VIEW, 0, maxScroll);
                return true;
            }
            if (key == 75) {
                sugScroll = Math.max(0, sugScroll - SUG_VIEW);
                return true;
            }
        }
        // In search focus with hits, these keys pick the selected suggestion and switch to the
        // quantity field; otherwise the focused field is committed.
        if (key == 40 || key == 88) {
            if (focus == Focus.SEARCH) {
                refreshSuggestions();
                if (!suggestions.isEmpty()) {
                    pickSuggestion(selectedSug);
                    return true;
                }
            }
            applyFocus();
            return true;
        }
        // Deletes the last buffer character and, in search focus, restarts the list at its top.
        if (key == 42 && focus != Focus.NONE) {
            if (!buffer.isEmpty()) {
                buffer = buffer.substring(0, buffer.length() - 1);
            }
            if (focus == Focus.SEARCH) {
                selectedSug = 0;
                sugScroll = 0;
                refreshSuggestions();
            }
            return true;
        }
        return super.keyPressed(input);
    }

    public boolean charTyped(CharacterEvent input) {
        // Typing is ignored when no field has focus or the character is not allowed in chat; only
        // the first char of the codepoint string is used.
        if (focus == Focus.NONE || !input.isAllowedChatCharacter()) return false;
        String s = input.codepointAsString();
        if (s == null || s.isEmpty()) return false;
        char c = s.charAt(0);
        if (focus == Focus.QTY) {
            // Quantity accepts up to 4 digits, so at most 9999.
            if (Character.isDigit(c) && buffer.length() < 4) {
                buffer += c;
                return true;
            }
            return false;
        }
        if (focus == Focus.SEARCH) {
            // Search accepts letters, digits, space, underscore and hyphen up to 40 characters;
            // each accepted char resets the selection and re-queries.
            if (Character.isLetterOrDigit(c) || c == ' ' || c == '_' || c == '-') {
                if (buffer.length() < 40) {
                    buffer += c;
                    selectedSug = 0;
                    sugScroll = 0;
                    refreshSuggestions();
                }
                return true;
            }
            return false;
        }
        // Notes and footer also allow . , / and &; the footer holds up to 80 characters and notes
        // up to 40.
        if (Character.isLetterOrDigit(c) || c == ' ' || c == '_' || c == '-'
                || c == '.' || c == ',' || c == '/' || c == '&') {
            int max = focus == Focus.FOOTER ? 80 : 40;
            if (buffer.length() < max) buffer += c;
            return true;
        }
        return false;
    }

    private void applyFocus() {
        AuctionPrefs p = AuctionPrefs.INSTANCE;
        // Each branch commits the buffer for its own focus; search focus has no branch, so it is
        // left as it is.
        if (focus == Focus.NOTES) {
            p.notes = buffer.trim();
            p.save();
            setTextFocus(Focus.NONE);
            status = "notes saved";
            return;
        }
        if (focus == Focus.FOOTER) {
            // A blank footer is replaced by a fixed default line rather than stored empty.
            p.discordTickerText = buffer.trim().isEmpty() ? "Join our Discord for zero-delay auction alerts" : buffer.trim();
            p.save();
            setTextFocus(Focus.NONE);
            status = "footer saved";
            return;
        }
        if (focus == Focus.QTY) {
            // The item id falls back to the display name when no id was picked, and the label
            // falls back to the id.
            String id = pendingItemId.isBlank() ? pendingItemName : pendingItemId;
            String label = pendingItemName.isBlank() ? id : pendingItemName;
            int qty = 1;
            try {
                // An empty or non-numeric quantity leaves qty at 1, and values below 1 are raised
                // to 1.
                qty = Math.max(1, Integer.parseInt(buffer.trim()));
            } catch (Exception ignored) {
            }
            p.items.add(new AuctionItem(id, label, qty));
            p.save();
            setTextFocus(Focus.NONE);
            buffer = "";
            pendingItemId = "";
            pendingItemName = "";
            suggestions = List.of();
            status = "added " + label + " x" + qty;
        }
    }

    private static boolean hit(double mx, double my, int x, int y, int w, int h) {
        // The rectangle is half-open: the left and top edges count as inside, the right and bottom
        // edges do not.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private static boolean hover(int mx, int my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Returns lo when v is below it and hi when v is above it; when hi is below lo, as can happen
     * with empty lists, lo wins.
     */
    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static String compactMoney(double n) {
        // Removes a leading dollar sign from MoneyFmt output so the value fits the 52 px stepper
        // box.
        String s = MoneyFmt.format(n);
        if (s.startsWith("$")) {
            s = s.substring(1);
        }
        return s;
    }

    private String ellipsize(String s, int maxPx) {
        // Text that fits is returned unchanged; otherwise characters are dropped from the end
        // until text plus ellipsis fits, keeping at least one character.
        if (this.font.width(s) <= maxPx) return s;
        while (s.length() > 1 && this.font.width(s + "\u2026") > maxPx) {
            s = s.substring(0, s.length() - 1);
        }
        return s + "\u2026";
    }

    private static int brighten(int argb) {
        // Adds 24 to each colour channel, capped at 255, and keeps alpha; e.g. 0xFF2A2A34 becomes
        // 0xFF42424C.
        int a = argb >> 24 & 0xFF;
        int r = Math.min(255, (argb >> 16 & 0xFF) + 24);
        int gr = Math.min(255, (argb >> 8 & 0xFF) + 24);
        int b = Math.min(255, (argb & 0xFF) + 24);
        return a << 24 | r << 16 | gr << 8 | b;
    }

    /**
     * NONE means no field is edited; each other value names the field the shared buffer belongs
     * to.
     */
    private enum Focus { NONE, NOTES, SEARCH, QTY, FOOTER }

    /**
     * Besides storing the focus, tells the client's text input manager whether a text field on
     * this screen is focused.
     */
    private void setTextFocus(Focus value) {
        focus = value;
        Minecraft client = Minecraft.getInstance();
        if (client != null) {
            client.textInputManager().onTextInputFocusChange(this, value != Focus.NONE);
        }
    }

    @Override
    public void removed() {
        // Clears the text-input focus flag so it does not stay set after the screen is gone.
        setTextFocus(Focus.NONE);
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the screen is open.
        return false;
    }
}
