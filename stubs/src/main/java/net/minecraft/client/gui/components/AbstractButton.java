// Stand-in for Minecraft's AbstractButton (not the real host): a left click inside it presses it.
package net.minecraft.client.gui.components;

import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    protected AbstractButton(int x, int y, int width, int height, Component message) { super(x, y, width, height, message); }

    public abstract void onPress(MouseButtonEvent event);

    @Override public void onClick(MouseButtonEvent event, boolean doubleClick) { onPress(event); }
}
