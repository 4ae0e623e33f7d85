// Stand-in for Mojang blaze3d's Window (not the real host): a 1920x1080 window at GUI scale 4, i.e. a 480x270 GUI.
package com.mojang.blaze3d.platform;

public final class Window {
    private int width = 1920, height = 1080, guiScale = 4;

    public long handle() { return 1L; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getScreenWidth() { return width; }
    public int getScreenHeight() { return height; }
    /**
     * Truncates; the real Window rounds up.
     */
    public int getGuiScaledWidth() { return width / guiScale; }
    public int getGuiScaledHeight() { return height / guiScale; }
    public int getGuiScale() { return guiScale; }
    public void setSize(int width, int height, int guiScale) { this.width = width; this.height = height; this.guiScale = guiScale; }
}
