// Stand-in for Minecraft's MouseHandler (not the real host): cursor position in window pixels, left-button state and grab state.
package net.minecraft.client;

public class MouseHandler {
    private double xpos, ypos; private boolean leftPressed, grabbed;

    public double xpos() { return xpos; }
    public double ypos() { return ypos; }
    public boolean isLeftPressed() { return leftPressed; }
    public boolean isMouseGrabbed() { return grabbed; }
    public void grabMouse() { grabbed = true; }
    public void releaseMouse() { grabbed = false; }

    /** Launcher: moves the cursor (window pixels). */
    public void setPos(double x, double y) { xpos = x; ypos = y; }
    /** Launcher: the left button goes down/up. */
    public void setLeftPressed(boolean down) { leftPressed = down; }
}
