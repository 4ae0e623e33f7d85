// Stand-in for Minecraft's KeyMapping (not the real host): a named binding whose presses are counted until consumed.
package net.minecraft.client;

public class KeyMapping {
    private final String name, category; private final int defaultKey; private int clickCount; private boolean down;

    public KeyMapping(String name, int key, String category) { this.name = name; this.defaultKey = key; this.category = category; }

    public String getName() { return name; }
    public String getCategory() { return category; }
    public int getDefaultKey() { return defaultKey; }
    public boolean isDown() { return down; }
    /**
     * Counts a press; the real setDown only sets state.
     */
    public synchronized void setDown(boolean down) { if (down && !this.down) clickCount++; this.down = down; }
    /** A press counted once per call until consumed (what the game does on key down). */
    public synchronized void click() { clickCount++; }
    public synchronized boolean consumeClick() { if (clickCount == 0) return false; clickCount--; return true; }
}
