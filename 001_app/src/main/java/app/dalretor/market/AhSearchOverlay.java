/*
 * Draws a search panel beside container screens that AhGuiIndexer treats as search menus, and
 * turns typed text, keys and clicks into a queued server search command. render recomputes the
 * layout on every frame and stores the hit rectangles that onClick and onDrag read later. Input is
 * ignored until the first render has set layoutValid. runServerSearch only stores a pending prefix
 * and term; the next tick sends them through sendHeld. sendHeld records the open screen in static
 * hold fields so keepMenuOpen can report that it should stay up, and tick, releaseHold and
 * sendHeld clear those fields again.
 */
package app.dalretor.market;

import app.dalretor.AhGuiIndexer;
import app.dalretor.ClientGui;
import app.dalretor.DalreTorClientConfig;
import app.dalretor.DalreTorMod;
import app.dalretor.DonutStamp;
import app.dalretor.UiInput;

import java.lang.reflect.Field;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;

/**
 * Search panel drawn over vanilla container search menus.
 * Hover uses cached rects; text comes in via CharacterEvent.
 */
public final class AhSearchOverlay {
    /**
     * Single shared instance; the private constructor means all state below belongs to this one
     * object.
     */
    public static final AhSearchOverlay INSTANCE = new AhSearchOverlay();

    private static final int PANEL_W = 156;
    private static final int BAR_H = 18;
    private static final int CHIP_H = 16;
    private static final int SUG_H = 18;
    /**
     * Upper bound on suggestion rows asked from AhItemSuggest, so the box is at most 7 rows tall.
     */
    private static final int MAX_SUG = 7;
    /**
     * Caps typed input in onChar and also the cleaned term in runServerSearch.
     */
    private static final int MAX_QUERY = 48;

    private String query = "";
    private boolean focused;
    /**
     * Index into suggestions, or -1 for no keyboard selection; editing the query resets it to -1.
     */
    private int selectedSug = -1;
    private List<AhItemSuggest.Hit> suggestions = List.of();
    // cached so the suggestion box does not rebuild every frame.
    private String sugQueryCache;
    /**
     * Time in milliseconds of the last rebuild; together with sugQueryCache it lets
     * rebuildSuggestions reuse the list for up to 750 ms.
     */
    private long sugCacheAt;

    /**
     * Every rectangle field from here down is rewritten by layout or render on each frame, and
     * onClick hit-tests against the last values drawn.
     */
    private int panelX;
    private int panelY;
    private int panelH;
    private int searchX;
    private int searchY;
    private int searchW;
    /**
     * These three arrays are indexed in AhFilters.values() order, so index i always refers to the
     * same chip in layout, render and onClick.
     */
    private final int[] chipX = new int[AhFilters.values().length];
    private final int[] chipY = new int[AhFilters.values().length];
    private final int[] chipW = new int[AhFilters.values().length];
    private int modeBtnX;
    private int modeBtnY;
    private int modeBtnW;
    private int ahBtnX;
    private int ahBtnY;
    private int ahBtnW;
    private int pageBtnX;
    private int pageBtnY;
    private int pageBtnW;
    private int sugX;
    private int sugY;
    private int sugW;
    private int clearX;
    /**
     * Stays false until render has laid out the panel, so clicks and drags that arrive before the
     * first frame pass straight through.
     */
    private boolean layoutValid;
    /**
     * Cleared at the start of each render; later hovered elements overwrite earlier ones, and the
     * tooltip is drawn last.
     */
    private String hoverTip = "";
    private int tipX;
    private int tipY;
    /**
     * Makes runServerSearch ignore any second request that comes within 500 ms of the last
     * accepted one.
     */
    private long lastServerSearchMs;
    /**
     * Filled by AhPanelChrome.drawTitle during render and passed back to AhPanelChrome.onClick, so
     * title-bar hits match what was drawn.
     */
    private final int[] titleHitBoxes = new int[16];
    private int clearBtnX;
    private int clearBtnY;
    private int clearBtnW;
    /**
     * Mouse position from the last render, used by highlightSlots, which gets no mouse arguments.
     */
    private int lastMouseX;
    private int lastMouseY;
    /**
     * A non-null value means a search is queued; tick consumes it and sets it back to null before
     * sending.
     */
    private String pendingAhTerm = null;
    private String pendingPrefix = "ah";
    /**
     * Refreshed from AhGuiIndexer.searchCommandPrefix in render, onKey and onClick; the value
     * "order" switches suggestions, phrasing and the command prefix.
     */
    private String lastRenderedPrefix = "ah";
    /** Keeps the held screen open while a sent command is pending. */
    public static volatile boolean holdAhScreen = false;
    /**
     * Order-side counterpart of holdAhScreen, paired with heldOrderScreen and orderHoldTicks and
     * checked by keepMenuOpen and tick.
     */
    public static volatile boolean holdOrderSearch = false;
    /**
     * Clears both holds together with their screens and tick counters. It is called on a slot
     * click, on a click outside the panel and when a held send throws.
     */
    public static void releaseHold() {
        holdAhScreen = false;
        holdOrderSearch = false;
        heldAhScreen = null;
        heldOrderScreen = null;
        INSTANCE.ahHoldTicks = 0;
        INSTANCE.orderHoldTicks = 0;
    }
    /**
     * Compared by object identity, so a newly opened screen of the same class does not count as
     * held.
     */
    private static Screen heldAhScreen = null;
    private static Screen heldOrderScreen = null;
    /**
     * Reports true only when the current screen is the very object that was held and its hold flag
     * is still set. A running silent order place, a Your Orders screen or a dialog always gives
     * false first, and an AH hold also gives false on an order screen.
     */
    public static boolean keepMenuOpen() {
        Minecraft client = Minecraft.getInstance();
        Screen now = client == null ? null : ClientGui.screen(client);
        if (now == null) return false;
        if (SilentOrderPlace.active()) return false;
        
        if (AhGuiIndexer.isYourOrdersScreen(now) || DialogUi.isDialog(now)) {
            return false;
        }
        
        if (holdOrderSearch && now == heldOrderScreen) return true;
        if (holdAhScreen && now == heldAhScreen && !AhGuiIndexer.isOrderScreen(now)) return true;
        return false;
    }
    /**
     * Countdowns in client ticks; sendHeld sets ahHoldTicks to 40 and tick decrements it.
     */
    private int ahHoldTicks = 0;
    private int orderHoldTicks = 0;

    private AhSearchOverlay() {}

    public int panelX() {
        return panelX;
    }

    public int panelY() {
        return panelY;
    }

    public int panelW() {
        return PANEL_W;
    }

    public int panelH() {
        // Returns 14 while minimized, the same height render draws, so callers see the visible
        // size.
        return AhPanelChrome.isMinimized(AhPanelChrome.Id.SEARCH) ? 14 : panelH;
    }

    /**
     * Returns the set held by UiPrefs itself, so changes made through it affect filtering
     * everywhere.
     */
    public EnumSet<AhFilters> activeFilters() {
        return UiPrefs.INSTANCE.filters;
    }

    public String query() {
        return query;
    }

    public boolean isFocused() {
        return focused;
    }

  /**
   * Does nothing while an order price refresh runs, when the feature is off or outside a
   * recognized search menu. Otherwise it lays out, draws the chrome and then the field, buttons,
   * chips, status, suggestions and slot highlights in that order, with the tooltip last.
   */
  public void render(Minecraft client, GuiGraphicsExtractor g, int mouseX, int mouseY) {
        if (OrderPriceRefresh.active()) return;
        if (!DalreTorClientConfig.INSTANCE.ahSearch) return;
        if (client == null || !(ClientGui.screen(client) instanceof AbstractContainerScreen<?> screen)) return;
        if (!AhGuiIndexer.isSearchMenu(screen)) return;
        // Updated before layout and drawing so goLabel, the tooltip text and the suggestion source
        // all follow the current screen.
        lastRenderedPrefix = AhGuiIndexer.searchCommandPrefix(screen);
        
        // Layout runs every frame, so window resizes and panel drags apply on the next frame
        // without extra bookkeeping.
        layout(client, screen);
        layoutValid = true;
        hoverTip = "";
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        EnumSet<AhFilters> filters = UiPrefs.INSTANCE.filters;

        boolean minimized = AhPanelChrome.isMinimized(AhPanelChrome.Id.SEARCH);
        int drawH = minimized ? 14 : panelH;
        int accentBar = UiPrefs.INSTANCE.accentColor;
        g.fill(panelX, panelY, panelX + PANEL_W, panelY + drawH, 0xE8101018);
        if (!minimized) g.fill(panelX, panelY, panelX + 3, panelY + drawH, accentBar);
        AhPanelChrome.drawTitle(g, client, AhPanelChrome.Id.SEARCH, panelX, panelY, PANEL_W, "Search", titleHitBoxes);
        DonutStamp.panelFooter(g, panelX, panelY, PANEL_W, drawH);
        // A minimized panel shows only its title strip and footer; the rectangles from layout stay
        // set, but onClick checks the chrome first.
        if (minimized) return;

        int fieldBg = focused ? 0xFF1A1A28 : 0xFF14141E;
        g.fill(searchX, searchY, searchX + searchW, searchY + BAR_H, fieldBg);
        g.fill(searchX, searchY, searchX + searchW, searchY + 1, focused ? 0xFFFFB3C6 : 0xFF555566);
        // With an empty, unfocused field a grey placeholder is shown; while focused a cursor glyph
        // is appended on alternating 400 ms phases.
        String shown = query.isEmpty() && !focused ? "Item name…" : query + (focused && blink() ? "▌" : "");
        int textCol = query.isEmpty() && !focused ? 0xFF777788 : 0xFFFFFFFF;
        // The text is clipped 22 pixels short of the field width to leave room for the clear glyph
        // drawn at searchW - 14.
        g.text(client.font, client.font.plainSubstrByWidth(shown, searchW - 22), searchX + 4, searchY + 5, textCol, false);
        // clearX is set only here, so the clear-glyph hit test in onClick depends on a previous
        // render.
        clearX = searchX + searchW - 14;
        g.text(client.font, "×", clearX + 2, searchY + 4, 0xFFAAAAAA, false);

        // The hit height BAR_H (18) equals the drawn height CHIP_H + 2 (16 + 2), so the hover area
        // matches the button.
        boolean ahHover = inside(mouseX, mouseY, ahBtnX, ahBtnY, ahBtnW, BAR_H);
        g.fill(ahBtnX, ahBtnY, ahBtnX + ahBtnW, ahBtnY + CHIP_H + 2, ahHover ? 0xFFC47A96 : 0xFF5A3040);
        g.text(client.font, goLabel(screen), ahBtnX + 6, ahBtnY + 3, 0xFFFFFFFF, false);
        if (ahHover) {
            hoverTip = "order".equals(AhGuiIndexer.searchCommandPrefix(screen)) ? "Search orders for this name" : "Search auction for this item";
            tipX = ahBtnX;
            tipY = ahBtnY + CHIP_H + 4;
        }

        int accent = UiPrefs.INSTANCE.accentColor;
        AhFilters[] all = AhFilters.values();
        for (int i = 0; i < all.length; i++) {
            AhFilters f = all[i];
            boolean on = filters.contains(f);
            boolean hover = inside(mouseX, mouseY, chipX[i], chipY[i], chipW[i], CHIP_H);
            // Colour priority: an active filter shows the accent colour, otherwise hover,
            // otherwise idle.
            int bg = on ? accent : hover ? 0xFF2A2A3A : 0xFF1A1A28;
            g.fill(chipX[i], chipY[i], chipX[i] + chipW[i], chipY[i] + CHIP_H, bg);
            if (on) g.fill(chipX[i], chipY[i], chipX[i] + 2, chipY[i] + CHIP_H, 0xFFFFFFFF);
            g.text(client.font, f.chip, chipX[i] + 5, chipY[i] + 4, on ? 0xFFFFFFFF : 0xFFCCCCDD, false);
            if (hover) {
                hoverTip = f.tip();
                tipX = chipX[i];
                tipY = chipY[i] + CHIP_H + 3;
            }
        }

        // The width is measured here at draw time, so onClick uses the width from the last frame.
        clearBtnW = client.font.width("Clear") + 10;
        boolean clearHover = inside(mouseX, mouseY, clearBtnX, clearBtnY, clearBtnW, CHIP_H);
        g.fill(clearBtnX, clearBtnY, clearBtnX + clearBtnW, clearBtnY + CHIP_H, clearHover ? 0xFF3A2A34 : 0xFF1A1A28);
        // The label is greyed while no filter is active, as a hint that clicking it would change
        // nothing.
        g.text(client.font, "Clear", clearBtnX + 5, clearBtnY + 4, filters.isEmpty() ? 0xFF555566 : 0xFFFFAAAA, false);
        if (clearHover) {
            hoverTip = "Clear all filters";
            tipX = clearBtnX;
            tipY = clearBtnY + CHIP_H + 3;
        }

        // Width follows the current label, which changes when the highlight mode is cycled.
        String mode = highlightLabel();
        modeBtnW = client.font.width(mode) + 10;
        boolean modeHover = inside(mouseX, mouseY, modeBtnX, modeBtnY, modeBtnW, CHIP_H);
        g.fill(modeBtnX, modeBtnY, modeBtnX + modeBtnW, modeBtnY + CHIP_H, modeHover ? 0xFF3A2A34 : 0xFF1A1A28);
        g.text(client.font, mode, modeBtnX + 5, modeBtnY + 4, 0xFFCCFFDD, false);
        if (modeHover) {
            hoverTip = "Highlight matching slots on this page";
            tipX = modeBtnX;
            tipY = modeBtnY + CHIP_H + 3;
        }

        boolean orderBrowse = AhGuiIndexer.isOrdersBrowseScreen(screen);
        int matchN = matchCount();
        int pageN = pageCount();
        // Status lines start 6 pixels under the mode row and move down 12 pixels per line drawn.
        int ty = modeBtnY + CHIP_H + 6;
        // On an orders browse screen the match counter is hidden while the indexed page is empty;
        // elsewhere it is always shown.
        if (!orderBrowse || pageN > 0) {
            g.text(client.font, matchN + "/" + pageN + " on page", panelX + 8, ty, 0xFF88FFAA, false);
            ty += 12;
        }
        // The scan summary is left out on orders browse screens; a null or blank summary draws
        // nothing.
        String scan = orderBrowse ? "" : AhGuiIndexer.INSTANCE.lastScanSummary();
        if (scan != null && !scan.isBlank()) {
            g.text(client.font, scan, panelX + 8, ty, 0xFF8888AA, false);
        }

        // Suggestions show while the field is focused or holds text; rebuildSuggestions returns
        // early when the cache is fresh.
        if (focused || !query.isBlank()) {
            rebuildSuggestions();
            if (!suggestions.isEmpty()) {
                // Box height is rows times SUG_H plus 4, so 3 hits give 3 * 18 + 4 = 58 pixels.
                int sh = suggestions.size() * SUG_H + 4;
                g.fill(sugX, sugY, sugX + sugW, sugY + sh, 0xF0181824);
                for (int i = 0; i < suggestions.size(); i++) {
                    AhItemSuggest.Hit hit = suggestions.get(i);
                    int y = sugY + 2 + i * SUG_H;
                    // A row is highlighted if it is the keyboard selection or under the mouse, so
                    // two rows can be lit at once.
                    boolean sel = i == selectedSug || inside(mouseX, mouseY, sugX, y, sugW, SUG_H);
                    if (sel) g.fill(sugX, y, sugX + sugW, y + SUG_H, 0xFF2A2030);
                    if (!hit.icon().isEmpty()) {
                        g.item(hit.icon(), sugX + 2, y + 1);
                    }
                    String priceLbl = null;
                    // A price is shown only for a positive book unit value; null or zero leaves
                    // the label out.
                    if (hit.bookUnit() != null && hit.bookUnit() > 0) priceLbl = MoneyFmt.format(hit.bookUnit());
                    if (orderBrowse) {
                        // On orders browse screens every row gets a price label, falling back to
                        // the word unknown.
                        priceLbl = priceLbl == null ? "unknown" : priceLbl;
                        if (inside(mouseX, mouseY, sugX, y, sugW, SUG_H)) {
                            hoverTip = hit.bookUnit() == null
                                ? "Orders price unknown"
                                : "Orders estimate - seen " + MarketLocalDb.INSTANCE.orderPriceAge(hit.itemId());
                            tipX = sugX;
                            tipY = y + SUG_H;
                        }
                    }
                    // Space for the price is reserved before the name is clipped. With sugW 144
                    // and a 34-pixel price (priceW 40) the name may use max(24, 144 - 24 - 40) =
                    // 80 pixels.
                    int priceW = priceLbl == null ? 0 : client.font.width(priceLbl) + 6;
                    String label = client.font.plainSubstrByWidth(hit.label(), Math.max(24, sugW - 24 - priceW));
                    g.text(client.font, label, sugX + 20, y + 4, 0xFFEDEDF5, false);
                    if (priceLbl != null) g.text(client.font, priceLbl, sugX + sugW - client.font.width(priceLbl) - 3, y + 4, 0xFFFFB3C6, false);
                }
            }
        }
        // Drawn after the panel and before the tooltip, so the tooltip sits above the slot
        // overlays.
        highlightSlots(client, g, screen);

        if (hoverTip != null && !hoverTip.isBlank()) drawHoverTip(g, client, hoverTip, tipX, tipY);
    }

    /**
     * The width is capped by panelTipWidth at PANEL_W (156), under the 160 cap here, and longer
     * text is clipped to one line. The box is pushed left if it would pass the right edge. For
     * example, with sw 320, x 300 and tw 100, 300 + 108 > 320 moves bx to 212. It flips above the
     * anchor if it would pass the bottom edge.
     */
    private static void drawHoverTip(GuiGraphicsExtractor g, Minecraft client, String tip, int x, int y) {
        if (tip == null || tip.isBlank()) return;
        int pad = 4;
        int tw = Math.min(panelTipWidth(client, tip), 160);
        String line = client.font.plainSubstrByWidth(tip, tw);
        int th = 12;
        int bx = Math.max(2, x);
        int by = y;
        int sw = client.getWindow().getGuiScaledWidth();
        int sh = client.getWindow().getGuiScaledHeight();
        if (bx + tw + pad * 2 > sw) bx = Math.max(2, sw - tw - pad * 2);
        if (by + th + pad * 2 > sh) by = Math.max(2, y - th - pad * 2 - 4);
        g.fill(bx, by, bx + tw + pad * 2, by + th + pad, 0xF0181824);
        g.fill(bx, by, bx + tw + pad * 2, by + 1, 0xFFC47A96);
        g.text(client.font, line, bx + pad, by + 3, 0xFFEDEDF5, false);
    }

    private static int panelTipWidth(Minecraft client, String tip) {
        return Math.min(client.font.width(tip), PANEL_W);
    }

    /**
     * A null mode is treated as "borders", and any value other than "dim" or "none" also shows the
     * edge label.
     */
    private String highlightLabel() {
        return switch (UiPrefs.INSTANCE.highlightMode == null ? "borders" : UiPrefs.INSTANCE.highlightMode) {
            case "dim" -> "HL:soft";
            case "none" -> "HL:off";
            default -> "HL:edge";
        };
    }

    /**
     * Marks page listings that pass the current filters and query. It is skipped on order screens,
     * on an empty page, or when there is neither a filter nor a non-blank query.
     */
    private void highlightSlots(Minecraft client, GuiGraphicsExtractor g, AbstractContainerScreen<?> screen) {
        if (AhGuiIndexer.isOrderScreen(screen)) return;
        List<AhPageListing> page = AhGuiIndexer.INSTANCE.lastPage();
        if (page.isEmpty()) return;
        EnumSet<AhFilters> filters = UiPrefs.INSTANCE.filters;
        boolean filterOn = !filters.isEmpty()
            || (query != null && !query.isBlank());
        if (!filterOn) return;

        String mode = UiPrefs.INSTANCE.highlightMode == null ? "borders" : UiPrefs.INSTANCE.highlightMode;
        // "none" turns highlighting off, while "hide" falls back to drawing like "borders".
        if ("none".equals(mode) || "hide".equals(mode)) {
            if (!"hide".equals(mode)) return;
            mode = "borders";
        }

        // Reads the container origin by reflection. If either read fails, it assumes a 176 by 166
        // area centred in the window.
        int left = readInt(screen, "leftPos");
        int top = readInt(screen, "topPos");
        if (left == Integer.MIN_VALUE || top == Integer.MIN_VALUE) {
            int sw = client.getWindow().getGuiScaledWidth();
            int sh = client.getWindow().getGuiScaledHeight();
            left = (sw - 176) / 2;
            top = (sh - 166) / 2;
        }
        AbstractContainerMenu menu = screen.getMenu();
        int mouseX = lastMouseX;
        int mouseY = lastMouseY;
        for (AhPageListing row : page) {
            boolean ok = AhFilters.passes(row, filters, query);
            // Rows whose slot index falls outside this menu's slot list are skipped rather than
            // risk an out-of-range get.
            if (row.slotIndex < 0 || row.slotIndex >= menu.slots.size()) continue;
            Slot slot = menu.slots.get(row.slotIndex);
            int sx = left + slot.x;
            int sy = top + slot.y;

            // The slot under the mouse gets no overlay, so its 16 by 16 cell is left as drawn.
            if (mouseX >= sx && mouseX < sx + 16 && mouseY >= sy && mouseY < sy + 16) continue;
            // Matches are always marked; non-matches are darkened only in "dim" mode, so "borders"
            // marks only the matches.
            if (ok) {
                g.fill(sx, sy, sx + 16, sy + 16, 0x1600FF66);
            } else if ("dim".equals(mode)) {
                g.fill(sx, sy, sx + 16, sy + 16, 0x28000000);
            }
        }
    }

    /**
     * Positions the panel left of the container and stacks the field, search button, wrapped
     * chips, Clear and mode buttons, status lines and suggestions from top to bottom.
     */
    private void layout(Minecraft client, AbstractContainerScreen<?> screen) {
        int sw = client.getWindow().getGuiScaledWidth();
        int sh = client.getWindow().getGuiScaledHeight();
        int left = readInt(screen, "leftPos");
        int top = readInt(screen, "topPos");
        if (left == Integer.MIN_VALUE) left = (sw - 176) / 2;
        if (top == Integer.MIN_VALUE) top = (sh - 166) / 2;

        // The height follows the space below the container, clamped to 150–200. With sh 240 and
        // top 37 it gets 240 - 37 - 8 = 195; with sh 480 and top 157 it is capped at 200.
        panelH = Math.min(200, Math.max(150, sh - top - 8));
        // tuck to the container's left.
        int autoX = left - PANEL_W - 8;
        // Keeps the automatic spot on screen when the container sits too close to the left edge;
        // AhPanelChrome.resolvedX/Y then give the final position.
        if (autoX < 2) autoX = 2;
        int autoY = Math.max(4, top - 4);
        panelX = AhPanelChrome.resolvedX(AhPanelChrome.Id.SEARCH, autoX);
        panelY = AhPanelChrome.resolvedY(AhPanelChrome.Id.SEARCH, autoY);

        searchX = panelX + 8;
        searchY = panelY + 18;
        searchW = PANEL_W - 16;

        pageBtnX = panelX + 8;
        pageBtnY = searchY + BAR_H + 4;
        pageBtnW = 0;
        ahBtnX = panelX + 8;
        ahBtnY = pageBtnY;
        // At least 140 pixels wide, the same as the search field (PANEL_W - 16), unless the label
        // needs more.
        ahBtnW = Math.max(140, client.font.width(goLabel(screen)) + 20);

        int cx = panelX + 8;
        int cy = ahBtnY + CHIP_H + 6;
        int rowMax = panelX + PANEL_W - 8;
        AhFilters[] all = AhFilters.values();
        // Greedy row wrap: each chip is its text width plus 12, with a 4-pixel gap. A chip whose
        // right edge would pass panelX + 148 starts a new row 20 pixels lower.
        for (int i = 0; i < all.length; i++) {
            int w = client.font.width(all[i].chip) + 12;
            if (cx + w > rowMax) {
                cx = panelX + 8;
                cy += CHIP_H + 4;
            }
            chipX[i] = cx;
            chipY[i] = cy;
            chipW[i] = w;
            cx += w + 4;
        }
        clearBtnX = panelX + 8;
        clearBtnY = cy + CHIP_H + 5;
        // Clear is its text width plus 10 wide, so the extra 6 leaves a gap before the mode
        // button.
        modeBtnX = clearBtnX + client.font.width("Clear") + 16;
        modeBtnY = clearBtnY;
        sugX = panelX + 6;
        // The 42 pixels under the mode row hold the two status lines drawn by render, at offsets
        // 22 and 34 from modeBtnY.
        sugY = modeBtnY + CHIP_H + 42;
        sugW = PANEL_W - 12;
    }

    /**
     * The cache key joins the prefix and the query, so switching between auction and order screens
     * forces a fresh lookup even if the text is unchanged. If the new list is shorter than the
     * selection, the selection resets to 0, or to -1 when the list is empty.
     */
    private void rebuildSuggestions() {
        String q = query == null ? "" : query;
        long now = System.currentTimeMillis();
        String cacheKey = lastRenderedPrefix + ":" + q;
        if (cacheKey.equals(sugQueryCache) && now - sugCacheAt < 750) return;
        sugQueryCache = cacheKey;
        sugCacheAt = now;
        suggestions = "order".equals(lastRenderedPrefix)
            ? AhItemSuggest.suggestOrders(query, MAX_SUG)
            : AhItemSuggest.suggest(query, MAX_SUG);
        if (selectedSug >= suggestions.size()) selectedSug = suggestions.isEmpty() ? -1 : 0;
    }

  /**
   * Returning true lets the event go on to the screen and false consumes it. While focused, every
   * character is consumed, including disallowed ones and those typed past the length cap.
   */
  public boolean onChar(Screen screen, CharacterEvent event) {
        if (!DalreTorClientConfig.INSTANCE.ahSearch) return true;
        if (!focused || !AhGuiIndexer.isSearchMenu(screen)) return true;
        if (!event.isAllowedChatCharacter()) return false;
        if (query.length() >= MAX_QUERY) return false;
        query += event.codepointAsString();
        selectedSug = -1;
        return false;
    }

    /**
     * Only key 9 is acted on while unfocused, and all other keys pass through then. Once focused,
     * every key is consumed by the final return false, including keys with no handler here.
     */
    public boolean onKey(Screen screen, KeyEvent event) {
        if (!DalreTorClientConfig.INSTANCE.ahSearch) return true;
        if (!AhGuiIndexer.isSearchMenu(screen)) return true;
        lastRenderedPrefix = AhGuiIndexer.searchCommandPrefix(screen);
        int key = event.key();
        if (!focused && key == 9) { setTextFocused(true); return false; }
        if (!focused) return true;
        // leave the field
        if (key == 41) { setTextFocused(false); selectedSug = -1; return false; }
        // apply the selected suggestion and search
        if (key == 40 || key == 88) {
            // Runs the server search even with no selection, so the typed text is searched as it
            // stands.
            rebuildSuggestions();
            if (selectedSug >= 0 && selectedSug < suggestions.size()) applyHit(suggestions.get(selectedSug));
            runServerSearch(Minecraft.getInstance());
            return false;
        }
        // delete the last character
        if (key == 42) {
            if (!query.isEmpty()) { query = query.substring(0, query.length() - 1); selectedSug = -1; }
            return false;
        }
        // next suggestion
        if (key == 81) {
            rebuildSuggestions();
            // Wraps forward: from -1 it goes to 0, and from the last row back to 0.
            if (!suggestions.isEmpty()) selectedSug = (selectedSug + 1) % suggestions.size();
            return false;
        }
        // previous suggestion
        if (key == 82) {
            rebuildSuggestions();
            // Wraps backward: from -1 or 0 it jumps to the last row.
            if (!suggestions.isEmpty()) selectedSug = selectedSug <= 0 ? suggestions.size() - 1 : selectedSug - 1;
            return false;
        }
        // complete from the selected (or first) suggestion
        if (key == 43) {
            rebuildSuggestions();
            if (!suggestions.isEmpty()) {
                int i = selectedSug >= 0 ? selectedSug : 0;
                applyHit(suggestions.get(i));
            }
            return false;
        }
        return false;
    }

    /**
     * Only button 1 is handled; every other button, and any click before the first render, passes
     * through. Controls are tested in a fixed order, and the first hit consumes the click.
     */
    public boolean onClick(Screen screen, MouseButtonEvent event) {
        if (!DalreTorClientConfig.INSTANCE.ahSearch) return true;
        if (!AhGuiIndexer.isSearchMenu(screen)) return true;
        if (!layoutValid) return true;
        lastRenderedPrefix = AhGuiIndexer.searchCommandPrefix(screen);
        double mx = UiInput.x(screen, event);
        double my = UiInput.y(screen, event);
        if (event.button() != 1) return true;

        // clicks on a container slot go to vanilla.
        if (screen instanceof AbstractContainerScreen<?> cont) {
            int slot = AhGuiIndexer.slotUnderMouse(cont, mx, my);
            if (slot >= 0) {
                // Clicking a container slot ends any hold before vanilla handles the click.
                releaseHold();
                AhGuiIndexer.logClick("pass", "native-slot-vanilla", screen, slot);
                return true;
            }
        }

        // Title-bar actions handled by AhPanelChrome win over everything else in the panel.
        if (AhPanelChrome.onClick(AhPanelChrome.Id.SEARCH, mx, my, panelX, panelY, PANEL_W, titleHitBoxes)) {
            AhGuiIndexer.logClick("cancel", "search-chrome", screen, -1);
            return false;
        }

        // The clear glyph lies inside the search field, so it has to be tested first or the field
        // test would swallow it.
        if (inside(mx, my, clearX, searchY, 14, BAR_H)) {
            query = "";
            selectedSug = -1;
            setTextFocused(true);
            return false;
        }
        if (inside(mx, my, searchX, searchY, searchW, BAR_H)) {
            setTextFocused(true);
            return false;
        }
        if (inside(mx, my, ahBtnX, ahBtnY, ahBtnW, BAR_H)) {
            selectedSug = -1;
            runServerSearch(Minecraft.getInstance());
            return false;
        }
        if (inside(mx, my, clearBtnX, clearBtnY, clearBtnW, CHIP_H)) {
            UiPrefs.INSTANCE.clearFilters();
            return false;
        }
        if (inside(mx, my, modeBtnX, modeBtnY, modeBtnW, CHIP_H)) {
            UiPrefs.INSTANCE.cycleHighlight();
            return false;
        }
        AhFilters[] all = AhFilters.values();
        for (int i = 0; i < all.length; i++) {
            if (inside(mx, my, chipX[i], chipY[i], chipW[i], CHIP_H)) {
                UiPrefs.INSTANCE.toggleFilter(all[i]);
                return false;
            }
        }
        // The tested height is at least one row even with no suggestions. It uses the list from
        // the last rebuild, and the list is rebuilt before the per-row test.
        if ((focused || !query.isBlank()) && inside(mx, my, sugX, sugY, sugW, Math.max(SUG_H, suggestions.size() * SUG_H + 8))) {
            rebuildSuggestions();
            for (int i = 0; i < suggestions.size(); i++) {
                int y = sugY + 2 + i * SUG_H;
                if (inside(mx, my, sugX, y, sugW, SUG_H)) {
                    // Picking a row replaces the query with that item's phrase and searches
                    // straight away.
                    applyHit(suggestions.get(i));
                    selectedSug = i;
                    runServerSearch(Minecraft.getInstance());
                    return false;
                }
            }
        }
        // a click on empty panel space is consumed and leaves the field;
        // a click outside the panel leaves the field, drops the hold and passes through.
        int drawH = AhPanelChrome.isMinimized(AhPanelChrome.Id.SEARCH) ? 14 : panelH;
        // Uses the minimized height, so a click under a collapsed title strip counts as outside
        // the panel.
        if (inside(mx, my, panelX, panelY, PANEL_W, drawH)) {
            setTextFocused(false);
            return false;
        }
        setTextFocused(false);
        releaseHold();
        return true;
    }

    /**
     * Passes the drag to AhPanelChrome with the screen size for clamping, and consumes it only
     * when the chrome reports it handled the drag.
     */
    public boolean onDrag(Screen screen, double mx, double my) {
        if (!AhGuiIndexer.isSearchMenu(screen) || !layoutValid) return true;
        Minecraft client = Minecraft.getInstance();
        if (client == null) return true;
        int sw = client.getWindow().getGuiScaledWidth();
        int sh = client.getWindow().getGuiScaledHeight();
        if (AhPanelChrome.onDrag(AhPanelChrome.Id.SEARCH, mx, my, sw, sh, PANEL_W, panelH)) return false;
        return true;
    }

    /**
     * Ends any panel drag in progress.
     */
    public void onRelease() {
        AhPanelChrome.onRelease();
    }

    /**
     * Overwrites the typed text rather than appending; order screens get a phrase from the item id
     * alone, and other screens get one from the id and label.
     */
    private void applyHit(AhItemSuggest.Hit hit) {
        if (hit == null) return;
        query = "order".equals(lastRenderedPrefix)
            ? AhItemSuggest.orderSearchPhrase(hit.itemId())
            : AhItemSuggest.donutSearchPhrase(hit.itemId(), hit.label());
    }

    /**
     * Shared by layout and render, so the measured width and the drawn text come from the same
     * string.
     */
    private static String goLabel(Screen screen) {
        return "Search";
    }

    /**
     * Checks and cleans the query, then queues it for tick instead of sending it right away. An
     * empty query shows a hint, and calls less than 500 ms after the last accepted one are
     * dropped.
     */
    private void runServerSearch(Minecraft client) {
        if (client == null || client.player == null) return;
        String q = query == null ? "" : query.trim();
        if (q.isEmpty()) {
            client.player.sendOverlayMessage(Component.literal("§dDalreTor §7type a name, then search"));
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastServerSearchMs < 500) return;
        lastServerSearchMs = now;
        Screen open = ClientGui.screen(client);
        String prefix = AhGuiIndexer.searchCommandPrefix(open);
        // Keeps the order prefix when the open screen no longer reports it but the last render
        // did.
        if (!"order".equals(prefix) && "order".equals(lastRenderedPrefix)) prefix = "order";
        // Order searches also keep dots; all other symbols are stripped, so "Diamond Sword!"
        // becomes "Diamond Sword".
        String clean = "order".equals(prefix)
            ? q.replaceAll("[^A-Za-z0-9 ._\\-]", "").trim()
            : q.replaceAll("[^A-Za-z0-9 _\\-]", "").trim();
        if (clean.isEmpty()) return;

        if (clean.length() > MAX_QUERY) clean = clean.substring(0, MAX_QUERY);
        String lower = clean.toLowerCase(Locale.ROOT);
        String idGuess = lower.replace(' ', '_');
        // Builds an id-style guess: "Block of Gold" and "Gold Block" both give "gold_block", and
        // "diamond sword" gives "diamond_sword".
        if (lower.startsWith("block of ")) {
            idGuess = lower.substring("block of ".length()).trim().replace(' ', '_') + "_block";
        } else if (lower.endsWith(" block")) {
            String mid = lower.substring(0, lower.length() - " block".length()).trim().replace(' ', '_');
            idGuess = mid + "_block";
        }
        // Whitespace runs in the phrase collapse to single spaces; an empty result sends nothing.
        String term = AhItemSuggest.donutSearchPhrase(idGuess, clean).replaceAll("\\s+", " ").trim();
        if (term.isEmpty()) return;
        DalreTorMod.LOGGER.info("Menu search queued: /{} {} screen={}",
            prefix, term, open == null ? "null" : open.getClass().getSimpleName());
        // The field loses focus as the search is queued, so later keys go back to the screen.
        setTextFocused(false);
        pendingPrefix = prefix;
        pendingAhTerm = term;
    }

    /** Sends a command while keeping the current screen up. */
    public static boolean sendHeld(Minecraft client, String bareCommand) {
        if (client == null || client.player == null || client.getConnection() == null) return false;
        if (bareCommand == null || bareCommand.isBlank()) return false;
        String bare = bareCommand.startsWith("/") ? bareCommand.substring(1) : bareCommand.trim();
        String lower = bare.toLowerCase(Locale.ROOT);
        boolean orderSearch = lower.equals("orders") || lower.startsWith("order ");
        Screen open = ClientGui.screen(client);
        if (orderSearch) {
            // an order search holds no screen.
            holdAhScreen = false;
            heldAhScreen = null;
            INSTANCE.ahHoldTicks = 0;
            heldOrderScreen = null;
            holdOrderSearch = false;
            INSTANCE.orderHoldTicks = 0;
        } else {
            holdOrderSearch = false;
            heldOrderScreen = null;
            INSTANCE.orderHoldTicks = 0;
            // Any non-order command records the current screen, and holds it only if one is open.
            heldAhScreen = open;
            holdAhScreen = open != null;
            // backstop: the hold lasts at most 40 ticks.
            INSTANCE.ahHoldTicks = open != null ? 40 : 0;
        }
        try {
            // tell the server the open menu is closed while the screen stays up, then send the command.
            AbstractContainerMenu menu = client.player.containerMenu;
            InventoryMenu inv = client.player.inventoryMenu;
            // The close packet is sent only while a container other than the player inventory is
            // open.
            if (menu != null && inv != null && menu.containerId != inv.containerId) {
                client.getConnection().send(new ServerboundContainerClosePacket(menu.containerId));
                DalreTorMod.LOGGER.info("Held send: told server menu {} is closed, screen stays ({})", menu.containerId, orderSearch ? "order" : "ah");
            }
            client.getConnection().sendCommand(bare);
            DalreTorMod.LOGGER.info("Held send SENT: /{}", bare);
            return true;
        } catch (Exception e) {
            releaseHold();
            DalreTorMod.LOGGER.warn("Held send failed: {}", e.toString());
            return false;
        }
    }

  /**
   * Counts the holds down once per tick and sends any queued search.
   */
  public void tick(Minecraft client) {
        Screen now = client == null ? null : ClientGui.screen(client);
        if (holdAhScreen) {
            ahHoldTicks--;
            // drop the hold once another screen shows, the backstop runs out, or Your Orders opens.
            if ((heldAhScreen != null && now != null && now != heldAhScreen)
                || ahHoldTicks <= 0
                || now != null && AhGuiIndexer.isYourOrdersScreen(now))
            {
                holdAhScreen = false;
                heldAhScreen = null;
            }
        }
        if (holdOrderSearch) {
            orderHoldTicks--;
            // same for the order hold, which also ends while a silent order place runs.
            if ((heldOrderScreen != null && now != null && now != heldOrderScreen)
                || orderHoldTicks <= 0
                || now != null && AhGuiIndexer.isYourOrdersScreen(now)
                || SilentOrderPlace.active())
            {
                holdOrderSearch = false;
                heldOrderScreen = null;
            }
        }
        // The pending term is cleared before sending, so a failed send is reported once and not
        // retried on later ticks.
        if (pendingAhTerm == null) return;
        String term = pendingAhTerm;
        // Falls back to the ah prefix when none was recorded.
        String prefix = pendingPrefix == null || pendingPrefix.isBlank() ? "ah" : pendingPrefix;
        pendingAhTerm = null;
        if (!sendHeld(client, prefix + " " + term) && client != null && client.player != null) {
            client.player.sendOverlayMessage(Component.literal("§cDalreTor search failed"));
        }
    }

    /**
     * Switches every 400 ms, giving a blinking cursor without stored state.
     */
    private static boolean blink() {
        return (System.currentTimeMillis() / 400) % 2 == 0;
    }

    /**
     * Half-open test: the left and top edges count as inside, the right and bottom edges do not.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Reads a field declared on AbstractContainerScreen by reflection. Any failure, such as a
     * missing field, returns Integer.MIN_VALUE, which callers check for.
     */
    private static int readInt(Object obj, String name) {
        try {
            Field f = AbstractContainerScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.getInt(obj);
        } catch (Exception ignored) {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Counts rows of the last indexed page that pass the current filters and query; render shows
     * it over pageCount.
     */
    public int matchCount() {
        List<AhPageListing> page = AhGuiIndexer.INSTANCE.lastPage();
        int n = 0;
        EnumSet<AhFilters> filters = UiPrefs.INSTANCE.filters;
        for (AhPageListing row : page) {
            if (AhFilters.passes(row, filters, query)) n++;
        }
        return n;
    }

    /**
     * Number of listings on the last indexed page, counted before any filter is applied.
     */
    public int pageCount() {
        return AhGuiIndexer.INSTANCE.lastPage().size();
    }

    /**
     * Keeps the query and filters for the next menu, but drops focus, the selection and any drag
     * in progress.
     */
    public void clearWhenClosed() {
        setTextFocused(false);
        selectedSug = -1;
        AhPanelChrome.onRelease();
    }

    /**
     * Also tells the client's text input manager, so its focus state follows the field.
     */
    private void setTextFocused(boolean value) {
        focused = value;
        Minecraft client = Minecraft.getInstance();
        if (client != null) client.textInputManager().onTextInputFocusChange(this, value);
    }
}
