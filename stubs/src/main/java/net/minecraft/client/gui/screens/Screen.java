// Stand-in for Minecraft's Screen (not the real host): minecraft and font are set at construction (as in 26.x); init(Minecraft, w, h) resets the screen's Fabric hooks, sets minecraft/font/size, calls init()
// and fires ScreenEvents.AFTER_INIT. Input goes to the child widgets (none by default, so "not handled"); Escape calls onClose(), which returns to the game.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.impl.client.screen.ScreenExtensions;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

public abstract class Screen implements ContainerEventHandler {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width, height;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<AbstractWidget> renderables = new ArrayList<>();
    private GuiEventListener focused; private boolean screenFocused;

    protected Screen(Component title) { this.title = title; this.minecraft = Minecraft.getInstance(); this.font = minecraft.font; }

    public final void init(Minecraft minecraft, int width, int height) {
        ScreenExtensions.reset(this);
        this.minecraft = minecraft; this.font = minecraft.font; this.width = width; this.height = height;
        children.clear(); renderables.clear(); focused = null;
        init();
        ScreenEvents.AFTER_INIT.invoker().afterInit(minecraft, this, width, height);
    }

    protected void init() {}
    public void added() {}
    public void removed() {}
    public Component getTitle() { return title; }
    public boolean isPauseScreen() { return true; }
    public boolean shouldCloseOnEsc() { return true; }
    public void onClose() { minecraft.setScreen(null); }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) { children.add(widget); renderables.add(widget); return widget; }
    @Override public List<? extends GuiEventListener> children() { return children; }
    @Override public GuiEventListener getFocused() { return focused; }
    @Override public void setFocused(GuiEventListener listener) {
        if (focused != null && focused != listener) focused.setFocused(false);
        focused = listener; if (listener != null) listener.setFocused(true);
    }
    @Override public void setFocused(boolean focused) { screenFocused = focused; }
    @Override public boolean isFocused() { return screenFocused; }

    @Override public boolean keyPressed(KeyEvent event) {
        if (event.isEscape() && shouldCloseOnEsc()) { onClose(); return true; }
        // Tab and arrow keys never move focus here, unlike Minecraft.
        return ContainerEventHandler.super.keyPressed(event);
    }

    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {}
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget w : List.copyOf(renderables)) w.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
    /** One frame of the screen: background, then the screen itself. */
    public void extractRenderStateWithTooltipAndSubtitles(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractBackground(graphics, mouseX, mouseY, partialTick);
        extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /** A command from a click event in a screen (chat link, dialog): sent to the server. */
    protected static void clickCommandAction(LocalPlayer player, String command, Screen parent) {
        Minecraft.getInstance().getConnection().sendCommand(command.startsWith("/") ? command.substring(1) : command);
    }
}
