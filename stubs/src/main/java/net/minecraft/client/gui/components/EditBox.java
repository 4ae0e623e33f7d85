// Stand-in for Minecraft's EditBox (not the real host): one line of text; typing appends while focused, Backspace (42) deletes, Ctrl+V pastes.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * Keeps one line with no cursor or selection: typing and pastes append, and Backspace drops the
 * last code point, unlike Minecraft, which edits at the cursor.
 */
public class EditBox extends AbstractWidget {
    /**
     * The length limit defaults to 256 here, while Minecraft's EditBox starts at 32.
     */
    private final Font font; private String value = ""; private int maxLength = 256; private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) { super(x, y, width, height, message); this.font = font; }

    public String getValue() { return value; }
    public void setValue(String text) { value = text == null ? "" : text.length() > maxLength ? text.substring(0, maxLength) : text; if (responder != null) responder.accept(value); }
    public void setMaxLength(int maxLength) { this.maxLength = maxLength; }
    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    @Override public boolean charTyped(CharacterEvent event) {
        if (!isFocused() || !event.isAllowedChatCharacter()) return false;
        setValue(value + event.codepointAsString()); return true;
    }

    @Override public boolean keyPressed(KeyEvent event) {
        if (!isFocused()) return false;
        if (event.key() == 42) { if (!value.isEmpty()) setValue(value.substring(0, value.offsetByCodePoints(value.length(), -1))); return true; }
        if (event.isPaste()) { setValue(value + Minecraft.getInstance().keyboardHandler.getClipboard()); return true; }
        return false;
    }

    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (visible) graphics.text(font, value + (isFocused() ? "_" : ""), x + 4, y + (height - 8) / 2, 0xFFE0E0E0, true);
    }
}
