// Stand-in for Minecraft's ContainerEventHandler (not the real host): passes input to its children (clicks to the one under the mouse, keys/chars to the focused one).
package net.minecraft.client.gui.components.events;

import java.util.List;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * Routes clicks, scrolls, keys and characters to the children, but keeps none of the drag state
 * Minecraft tracks.
 */
public interface ContainerEventHandler extends GuiEventListener {
    List<? extends GuiEventListener> children();
    GuiEventListener getFocused();
    void setFocused(GuiEventListener focused);

    @Override default boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Every child is offered the click in turn until one takes it, whereas Minecraft offers it
        // only to the child under the mouse.
        for (GuiEventListener child : List.copyOf(children())) if (child.mouseClicked(event, doubleClick)) { setFocused(child); return true; }
        return false;
    }
    @Override default boolean mouseReleased(MouseButtonEvent event) { GuiEventListener f = getFocused(); return f != null && f.mouseReleased(event); }
    @Override default boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) { GuiEventListener f = getFocused(); return f != null && f.mouseDragged(event, dragX, dragY); }
    @Override default boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        for (GuiEventListener child : List.copyOf(children())) if (child.isMouseOver(mouseX, mouseY) && child.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount)) return true;
        return false;
    }
    @Override default boolean keyPressed(KeyEvent event) { GuiEventListener f = getFocused(); return f != null && f.keyPressed(event); }
    @Override default boolean charTyped(CharacterEvent event) { GuiEventListener f = getFocused(); return f != null && f.charTyped(event); }
}
