package app.dalretor.market;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * The 14 px title bar of the Search, Market and Place Order panels: title, lock and minimize
 * buttons, and dragging by the title. Positions and minimized state live in UiPrefs; nothing
 * moves while the panels are locked. GUI-scaled coordinates, client thread.
 */
public final class AhPanelChrome {
    public enum Id { SEARCH, MARKET, ORDER }

    private static final int BAR_H = 14;
    /**
     * Static, so at most one panel is dragged at a time.
     */
    private static Id dragging;
    private static double grabX, grabY;
    private static boolean moved;

    private AhPanelChrome() {}

    public static boolean isMinimized(Id id) {
        UiPrefs p = UiPrefs.INSTANCE;
        return switch (id) { case SEARCH -> p.searchMinimized; case MARKET -> p.marketMinimized; case ORDER -> p.orderMinimized; };
    }

    /** The saved x, or autoX while the panel has none. */
    public static int resolvedX(Id id, int autoX) {
        UiPrefs p = UiPrefs.INSTANCE;
        int x = switch (id) { case SEARCH -> p.searchX; case MARKET -> p.marketX; case ORDER -> p.orderX; };
        // Any negative saved value means automatic placement.
        return x >= 0 ? x : autoX;
    }

    /** The saved y, or autoY while the panel has none. */
    public static int resolvedY(Id id, int autoY) {
        UiPrefs p = UiPrefs.INSTANCE;
        int y = switch (id) { case SEARCH -> p.searchY; case MARKET -> p.marketY; case ORDER -> p.orderY; };
        return y >= 0 ? y : autoY;
    }

    /** Hit boxes (x, y, w, h): [0..3] lock button, [4..7] minimize button, [8..11] title (drag) area. */
    private static void layout(int x, int y, int w, int[] rect) {
        // With x=10 and w=200: lock covers 183..195, minimize 196..208, and the drag area 10..182.
        int[] boxes = {x + w - 27, y + 1, 12, 12, x + w - 14, y + 1, 12, 12, x, y, w - 28, BAR_H};
        System.arraycopy(boxes, 0, rect, 0, boxes.length);
    }

    /** Draws the title bar and fills titleHitBoxes with its lock, minimize and drag boxes. */
    public static void drawTitle(GuiGraphicsExtractor g, Minecraft client, Id id, int x, int y, int w, String title, int[] titleHitBoxes) {
        // Recomputed every frame, so hit boxes follow the panel's current position.
        layout(x, y, w, titleHitBoxes);
        UiPrefs p = UiPrefs.INSTANCE;
        boolean min = isMinimized(id);
        if (!min) g.fill(x, y + BAR_H - 1, x + w, y + BAR_H, 0x40FFFFFF);
        // Leaves room for the two buttons on the right.
        g.text(client.font, client.font.plainSubstrByWidth(title, Math.max(0, w - 40)), x + 6, y + 3, 0xFFFFFFFF, false);
        // Padlock: shackle over a body; accent while locked.
        int lx = titleHitBoxes[0] + 3, ly = titleHitBoxes[1] + 2, lockColor = p.panelsLocked ? p.accentColor : 0xFF8888AA;
        g.fill(lx + 1, ly, lx + 5, ly + 1, lockColor);
        g.fill(lx + 1, ly, lx + 2, ly + 4, lockColor);
        // A full-height right bar shows a closed shackle; a half bar shows it open.
        g.fill(lx + 4, ly, lx + 5, ly + (p.panelsLocked ? 4 : 2), lockColor);
        g.fill(lx, ly + 4, lx + 6, ly + 9, lockColor);
        // Minimize: a bar, or a plus while minimized.
        int mx = titleHitBoxes[4] + 2, my = titleHitBoxes[5] + 5;
        g.fill(mx, my, mx + 8, my + 2, 0xFFCCCCDD);
        if (min) g.fill(mx + 3, my - 3, mx + 5, my + 5, 0xFFCCCCDD);
    }

    /** Handles a click on the title bar: lock, minimize, or start dragging. True when the bar was hit. */
    public static boolean onClick(Id id, double mx, double my, int x, int y, int w, int[] titleHitBoxes) {
        layout(x, y, w, titleHitBoxes);
        // Lock and minimize work even while locked; they are tested before the full-width title
        // check.
        if (inside(mx, my, titleHitBoxes, 0)) { UiPrefs.INSTANCE.toggleLock(); return true; }
        if (inside(mx, my, titleHitBoxes, 4)) { setMinimized(id, !isMinimized(id)); return true; }
        // A title hit while locked still consumes the click but starts no drag.
        if (!hitTitle(mx, my, x, y, w)) return false;
        if (!UiPrefs.INSTANCE.panelsLocked) {
            dragging = id;
            grabX = mx - x;
            // The grab offset keeps the same point of the panel under the cursor.
            grabY = my - y;
            moved = false;
        }
        return true;
    }

    /** Moves the panel being dragged, kept inside the screen. True while this panel is dragged. */
    public static boolean onDrag(Id id, double mx, double my, int screenW, int screenH, int panelW, int panelH) {
        if (dragging != id) return false;
        // Locking during a drag ends it.
        if (UiPrefs.INSTANCE.panelsLocked) { onRelease(); return false; }
        // A minimized panel clamps by bar height only, so it can sit lower.
        int h = isMinimized(id) ? BAR_H : panelH;
        // Math.max keeps the range valid when the panel is wider than the screen, pinning it at 0.
        int x = (int) Math.round(Math.clamp(mx - grabX, 0, Math.max(0, screenW - panelW)));
        int y = (int) Math.round(Math.clamp(my - grabY, 0, Math.max(0, screenH - h)));
        UiPrefs p = UiPrefs.INSTANCE;
        switch (id) {
            case SEARCH -> { p.searchX = x; p.searchY = y; }
            case MARKET -> { p.marketX = x; p.marketY = y; }
            case ORDER -> { p.orderX = x; p.orderY = y; }
        }
        moved = true;
        return true;
    }

    /** Ends a drag (mouse release or menu close) and saves a moved panel. */
    public static void onRelease() {
        dragging = null;
        // Saves only when the panel actually moved, so a plain click writes nothing.
        if (moved) { moved = false; UiPrefs.INSTANCE.save(); }
    }

    public static boolean hitTitle(double mx, double my, int x, int y, int w) {
        return mx >= x && mx < x + w && my >= y && my < y + BAR_H;
    }

    private static void setMinimized(Id id, boolean on) {
        UiPrefs p = UiPrefs.INSTANCE;
        switch (id) {
            case SEARCH -> p.searchMinimized = on;
            case MARKET -> p.marketMinimized = on;
            case ORDER -> p.orderMinimized = on;
        }
        p.save();
    }

    private static boolean inside(double mx, double my, int[] r, int i) {
        return mx >= r[i] && mx < r[i] + r[i + 2] && my >= r[i + 1] && my < r[i + 1] + r[i + 3];
    }
}
