/*
 * Draws a "Market" side panel beside auction-house container screens: how many entries are in the
 * book, the last scan summary, active orders, the current page total, search matches, price lines
 * for the hovered item, and hot items. Each render call first runs layout, which reads the
 * container's position by reflection, and then sets layoutValid. onClick and onDrag do nothing
 * until layoutValid is set, and they reuse the x, y and h stored by the last frame. Both input
 * handlers return false when they consume the event and true to let it pass through to the screen.
 */
package app.dalretor.market;

import app.dalretor.AhGuiIndexer;
import app.dalretor.ClientGui;
import app.dalretor.DalreTorClientConfig;
import app.dalretor.DonutStamp;
import app.dalretor.UiInput;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * AH side panel — book stats, scan status, page total, hovered price,
 * hot items.
 */
public final class AhSidePanel {
    /**
     * Single shared instance, so render and the input handlers see the same geometry.
     */
    public static final AhSidePanel INSTANCE = new AhSidePanel();

    private static final int PANEL_W = 140;
    private static final int PANEL_H = 180;

    /**
     * Panel geometry from the most recent layout call; h is clamped to the range 140 to 180.
     */
    private int x, y, h;
    private boolean layoutValid;
    /**
     * Scratch buffer that AhPanelChrome.drawTitle fills and AhPanelChrome.onClick reads back, so a
     * click is tested against the title controls as they were last drawn.
     */
    private final int[] titleHitBoxes = new int[16];

    private AhSidePanel() {}

    /** Left edge X of the panel. */
    public int panelX() { return x; }
    /** Top edge Y of the panel. */
    public int panelY() { return y; }
    public int panelW() { return PANEL_W; }
    /**
     * A minimized panel collapses to a 14-pixel title strip, and this height is reported to
     * callers.
     */
    public int panelH() {
        return AhPanelChrome.isMinimized(AhPanelChrome.Id.MARKET) ? 14 : h;
    }

    public void render(Minecraft client, GuiGraphicsExtractor ctx, int mouseX, int mouseY) {
        if (!DalreTorClientConfig.INSTANCE.ahSidePanel) return;
        if (client == null) return;
        final Screen screen = ClientGui.screen(client);
        if (!(screen instanceof AbstractContainerScreen<?> acs)) return;
        if (!AhGuiIndexer.isAhScreen(acs)) return;

        // Layout runs every frame so that window resizes and moved positions take effect
        // immediately.
        layout(client, acs);
        layoutValid = true;

        boolean min = AhPanelChrome.isMinimized(AhPanelChrome.Id.MARKET);
        int drawH = min ? 14 : h;
        int accent = UiPrefs.INSTANCE.accentColor;
        // The background is filled even when minimized; the 3-pixel accent stripe below is drawn
        // only when expanded.
        ctx.fill(x, y, x + PANEL_W, y + drawH, 0xE8101018);
        if (!min) {
            ctx.fill(x, y, x + 3, y + drawH, accent);
        }
        AhPanelChrome.drawTitle(ctx, client, AhPanelChrome.Id.MARKET, x, y, PANEL_W, "Market", titleHitBoxes);
        DonutStamp.panelFooter(ctx, x, y, PANEL_W, drawH);
        // A minimized panel shows only the title and the footer.
        if (min) return;

        int ty = y + 18;

        // ── Book stats ──
        ctx.text(client.font, MarketLocalDb.INSTANCE.size() + " in book", x + 6, ty, 0xFF8888AA, false);
        ty += 11;
        ctx.text(client.font, AhGuiIndexer.INSTANCE.lastScanSummary(), x + 6, ty, 0xFF88AACC, false);
        ty += 11;
        String ordersLine = MarketLocalDb.INSTANCE.activeOrdersLabel();
        // Order counts of 18 or more are drawn red, negative counts grey, and everything else
        // green.
        int ordersColor = MarketLocalDb.INSTANCE.activeOrders >= 18 ? 0xFFFF8888
                : MarketLocalDb.INSTANCE.activeOrders < 0 ? 0xFF8888AA : 0xFF88FFAA;
        ctx.text(client.font, ordersLine, x + 6, ty, ordersColor, false);
        ty += 12;

        // ── Current page snapshot ──
        ctx.text(client.font, "Page", x + 6, ty, 0xFFAAAAAA, false);
        ty += 11;
        ctx.text(client.font, MoneyFmt.format(MarketLocalDb.INSTANCE.lastPageTotal)
                + " \u00b7 " + MarketLocalDb.INSTANCE.lastPageItems + "$", x + 6, ty, 0xFFFFFFFF, false);
        ty += 11;
        int pageN = AhSearchOverlay.INSTANCE.pageCount();
        int matchN = AhSearchOverlay.INSTANCE.matchCount();
        if (pageN > 0) {
            ctx.text(client.font, matchN + "/" + pageN + " match", x + 6, ty, 0xFF88FFAA, false);
            ty += 12;
        }

        // ── Hovered item ──
        ItemStack hovered = findHovered(client, acs);
        if (hovered != null && !hovered.isEmpty()
                && !ItemStacks.isAhUiJunk(ItemStacks.idOf(hovered), ItemStacks.prettyName(hovered))) {
            ctx.text(client.font, "Looking", x + 6, ty, 0xFFAAAAAA, false);
            ty += 11;
            String name = ItemStacks.prettyName(hovered);
            // Names longer than 16 characters keep their first 14 plus an ellipsis, so a
            // 20-character name shows as 15 characters.
            if (name.length() > 16) name = name.substring(0, 14) + "\u2026";
            ctx.text(client.font, name, x + 6, ty, 0xFFFFFFAA, false);
            ty += 11;
            int shown = 0;
            for (Component line : SimplePriceLines.forStack(hovered)) {
                // Removes two-character formatting codes that start with the section sign before
                // the length check.
                String s = line.getString().replaceAll("\u00a7.", "");
                int maxChars = 20;
                if (s.length() > maxChars) s = s.substring(0, maxChars - 1) + "\u2026";
                ctx.text(client.font, s, x + 6, ty, 0xFFE8B4C8, false);
                ty += 10;
                shown++;
                // Stops after 6 lines or once the cursor is within 52 pixels of the bottom, which
                // leaves room for the Hot section.
                if (shown >= 6 || ty > y + h - 52) break;
            }
            ty += 4;
        }

        // ── Hot items ──
        if (ty < y + h - 40) {
            ctx.text(client.font, "Hot", x + 6, ty, 0xFFAAAAAA, false);
            ty += 11;
            for (MarketLocalDb.PriceRow row : MarketLocalDb.INSTANCE.hot(5)) {
                if (ItemStacks.isAhUiJunk(row.itemId, row.name)) continue;
                String label = row.name != null ? row.name : row.itemId;
                label = label.replace('_', ' ');
                if (label.length() > 11) label = label.substring(0, 10) + "\u2026";
                double stack = MarketLocalDb.INSTANCE.goingStack(row.itemId);
                double unit = MarketLocalDb.INSTANCE.goingUnit(row.itemId);
                // Uses the going stack price when MoneyFmt accepts it as a sane unit, otherwise
                // the going unit price. The negated test below also catches NaN and zero and falls
                // back to the row's lowest unit price.
                double live = MoneyFmt.isSaneUnit(stack) ? stack : unit;
                if (!(live > 0)) live = row.lowestUnit;
                ctx.text(client.font, label + " " + MoneyFmt.format(live), x + 6, ty, 0xFFDDDDFF, false);
                ty += 10;
                // Stops 14 pixels above the bottom, which is the row used by the empty-book hint.
                if (ty > y + h - 14) break;
            }
        }

        if (MarketLocalDb.INSTANCE.size() == 0) {
            // Hint drawn on the bottom row only while the book is empty.
            ctx.text(client.font, "Flip /ah pages", x + 6, y + h - 14, 0xFF888888, false);
        }

        if (!UiPrefs.INSTANCE.panelsLocked && AhPanelChrome.hitTitle(mouseX, mouseY, x, y, PANEL_W)) {
        }
    }

    /**
     * Worked example on a 480x270 scaled window where neither field can be read: left is 152 and
     * top is 52; h = min(180, max(140, 270-52-8)) = 180; autoX = 152+176+8 = 336, and 336+140 =
     * 476 does not exceed 476, so it stays. AhPanelChrome can then replace these automatic
     * coordinates with a stored position.
     */
    private void layout(Minecraft client, AbstractContainerScreen<?> screen) {
        int sw = client.getWindow().getGuiScaledWidth();
        int sh = client.getWindow().getGuiScaledHeight();
        int left = readInt(screen, "leftPos");
        int top = readInt(screen, "topPos");
        // Integer.MIN_VALUE is readInt's failure sentinel; the fallback centres a standard 176x166
        // container.
        if (left == Integer.MIN_VALUE) left = (sw - 176) / 2;
        if (top == Integer.MIN_VALUE) top = (sh - 166) / 2;
        h = Math.min(PANEL_H, Math.max(140, sh - top - 8));
        int autoX = left + 176 + 8;
        // If the panel would cross the right edge, it is pinned 6 pixels from that edge, but never
        // placed left of x = 4.
        if (autoX + PANEL_W > sw - 4) autoX = Math.max(4, sw - PANEL_W - 6);
        int autoY = Math.max(8, top);
        x = AhPanelChrome.resolvedX(AhPanelChrome.Id.MARKET, autoX);
        y = AhPanelChrome.resolvedY(AhPanelChrome.Id.MARKET, autoY);
    }

    /**
     * Only GLFW button 1, the right button, is handled. Title-bar controls get the click first,
     * and any other click inside the drawn rectangle is consumed so it does not reach the slots
     * underneath.
     */
    public boolean onClick(Screen screen, MouseButtonEvent event) {
        if (!DalreTorClientConfig.INSTANCE.ahSidePanel) return true;
        if (!AhGuiIndexer.isAhScreen(screen) || !layoutValid) return true;
        if (event.button() != 1) return true;
        double mx = UiInput.x(screen, event), my = UiInput.y(screen, event);
        if (AhPanelChrome.onClick(AhPanelChrome.Id.MARKET, mx, my, x, y, PANEL_W, titleHitBoxes)) return false;
        int drawH = AhPanelChrome.isMinimized(AhPanelChrome.Id.MARKET) ? 14 : h;
        if (mx >= x && mx < x + PANEL_W && my >= y && my < y + drawH) return false;
        return true;
    }

    /**
     * AhPanelChrome moves the panel within the screen bounds; the full height h is passed even
     * while the panel is minimized.
     */
    public boolean onDrag(Screen screen, double mx, double my) {
        if (!AhGuiIndexer.isAhScreen(screen) || !layoutValid) return true;
        Minecraft client = Minecraft.getInstance();
        if (client == null) return true;
        int sw = client.getWindow().getGuiScaledWidth();
        int sh = client.getWindow().getGuiScaledHeight();
        if (AhPanelChrome.onDrag(AhPanelChrome.Id.MARKET, mx, my, sw, sh, PANEL_W, h)) {
            return false;
        }
        return true;
    }

    /**
     * A stack carried on the cursor takes priority over the hovered slot. The three slot fields
     * are then tried in order, and a field that is missing or unreadable is skipped. The method
     * returns ItemStack.EMPTY rather than null when nothing is found.
     */
    private static ItemStack findHovered(Minecraft client, AbstractContainerScreen<?> screen) {
        try {
            if (client.player != null && !client.player.containerMenu.getCarried().isEmpty()) {
                return client.player.containerMenu.getCarried();
            }
            for (String fieldName : new String[] {"hoveredSlot", "focusedSlot", "touchHoveredSlot"}) {
                try {
                    Field f = AbstractContainerScreen.class.getDeclaredField(fieldName);
                    f.setAccessible(true);
                    Object slot = f.get(screen);
                    if (slot instanceof Slot s && s.hasItem()) {
                        return s.getItem();
                    }
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
        return ItemStack.EMPTY;
    }

    /**
     * Reads an int field declared on AbstractContainerScreen; any reflection failure returns the
     * Integer.MIN_VALUE sentinel instead of throwing.
     */
    private static int readInt(Object obj, String name) {
        try {
            Field f = AbstractContainerScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.getInt(obj);
        } catch (Exception e) {
            return Integer.MIN_VALUE;
        }
    }
}
