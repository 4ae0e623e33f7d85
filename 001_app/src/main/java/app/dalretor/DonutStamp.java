package app.dalretor;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** The small donut mark drawn at the bottom centre of the mod's panels. It only draws. */
public final class DonutStamp {
    private static final int RING = 0x90FFB3C6;

    private DonutStamp() {}

    /** Draws the mark inside the panel rectangle (x, y, w, h), 3 px above its bottom edge. */
    public static void panelFooter(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        // Panels under 12 by 8 px get no mark; the ring is 5 by 5 px and ends 3 px above the
        // bottom edge.
        if (w < 12 || h < 8) return;
        int cx = x + w / 2, top = y + h - 8;
        g.fill(cx - 1, top, cx + 2, top + 1, RING);
        g.fill(cx - 1, top + 4, cx + 2, top + 5, RING);
        g.fill(cx - 2, top + 1, cx - 1, top + 4, RING);
        g.fill(cx + 2, top + 1, cx + 3, top + 4, RING);
    }
}
