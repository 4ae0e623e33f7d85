// Stand-in for Minecraft's MouseButtonEvent (not the real host): a click at GUI coordinates; button() 1 is left.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
    public int button() { return buttonInfo.button(); }
    public int modifiers() { return buttonInfo.modifiers(); }
}
