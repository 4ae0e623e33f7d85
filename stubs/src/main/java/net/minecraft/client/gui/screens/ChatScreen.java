// Stand-in for Minecraft's ChatScreen (not the real host): an input line (focused); Enter sends "/..." as a command, anything else as chat, and closes.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * Sends on Enter and then closes, but keeps no history of sent messages and ignores isDraft, both
 * of which Minecraft's ChatScreen uses.
 */
public class ChatScreen extends Screen {
    private final String initial; protected EditBox input;

    public ChatScreen(String initial, boolean isDraft) { super(Component.literal("Chat")); this.initial = initial == null ? "" : initial; }

    @Override protected void init() {
        input = addRenderableWidget(new EditBox(font, 4, height - 12, width - 4, 12, Component.literal("chat")));
        input.setMaxLength(256); input.setValue(initial); setFocused(input);
    }

    @Override public boolean keyPressed(KeyEvent event) {
        if (event.isConfirmation()) { handleChatInput(input.getValue()); minecraft.setScreen(null); return true; }
        return super.keyPressed(event);
    }

    public void handleChatInput(String text) {
        String s = text.trim();
        if (s.isEmpty()) return;
        if (s.startsWith("/")) minecraft.getConnection().sendCommand(s.substring(1)); else minecraft.getConnection().sendChat(s);
    }

    @Override public boolean isPauseScreen() { return false; }
}
