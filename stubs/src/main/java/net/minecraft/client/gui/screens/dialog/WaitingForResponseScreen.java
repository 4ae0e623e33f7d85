// Stand-in for Minecraft's WaitingForResponseScreen (not the real host): shown while a server dialog waits for its answer.
package net.minecraft.client.gui.screens.dialog;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class WaitingForResponseScreen extends Screen {
    private final Screen previousScreen;

    public WaitingForResponseScreen(Screen previousScreen) { super(Component.literal("Waiting for response...")); this.previousScreen = previousScreen; }

    @Override public boolean shouldCloseOnEsc() { return false; }
    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.text(font, title.getString(), (width - font.width(title.getString())) / 2, height / 2, 0xFFFFFFFF, true);
    }
}
