/*
 * Modal editor for one string of at most 2048 characters, drawn over the parent screen. It hands
 * the text to the save callback and returns to the parent only when the callback accepts it. A
 * selected flag starts on, so the first typed character, paste or delete replaces the whole preset
 * value. Layout is recomputed every frame and kept in x and y, so the click handler tests the same
 * button areas that were drawn.
 */
package app.dalretor.live;

import app.dalretor.ClientGui;
import app.dalretor.market.UiPrefs;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Single-value editor for live filters and appearance; the save callback may reject with IllegalArgumentException/IllegalStateException. */
public final class LiveValueScreen extends Screen {
    private static final int LIMIT = 2048;
    private final Screen parent; private final String help; private final Consumer<String> save;
    /**
     * error holds the last rejection message and is cleared by any edit.
     */
    private String value; private String error = ""; private boolean selected = true;
    private int x; private int y; private int panelWidth;
    public LiveValueScreen(Screen parent, String title, String value, String help, Consumer<String> save) {
        // A null value starts empty, and a longer one is cut to the limit.
        super(Component.literal(title)); this.parent = parent; this.value = value == null ? "" : value.substring(0, Math.min(LIMIT, value.length()));
        this.help = help == null ? "" : help; this.save = save;
    }
    private void save() {
        // The screen closes only after the callback returns; exception types other than these two
        // are not caught here.
        try { save.accept(value); onClose(); }
        catch (IllegalArgumentException | IllegalStateException e) { error = Objects.toString(e.getMessage(), "This value could not be saved."); }
    }
    @Override public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // The panel is 190 pixels high, at most 460 wide and centred, with a top margin of at
        // least 8.
        panelWidth = Math.min(460, width - 20); x = (width - panelWidth) / 2; y = Math.max(8, (height - 190) / 2);
        g.fill(0, 0, width, height, 0x90000000); g.fill(x, y, x + panelWidth, y + 190, 0xFF161018);
        g.fill(x, y, x + panelWidth, y + 2, UiPrefs.INSTANCE.accentColor);
        g.text(font, font.plainSubstrByWidth(getTitle().getString(), panelWidth - 24), x + 12, y + 13, 0xFFFFFFFF, false);
        List<FormattedCharSequence> lines = font.split(Component.literal(help), panelWidth - 24);
        // Only the first three help lines are drawn.
        for (int i = 0; i < Math.min(3, lines.size()); i++) g.text(font, lines.get(i), x + 12, y + 31 + i * 10, 0xFFCCCCCC, false);
        g.fill(x + 12, y + 68, x + panelWidth - 12, y + 93, selected ? 0xFF514052 : 0xFF302A38);
        // The true flag keeps the end of the text that fits, so the part being typed stays
        // visible; the caret blinks every 400 ms.
        String shown = font.plainSubstrByWidth(value, panelWidth - 35, true) + (System.currentTimeMillis() / 400 % 2 == 0 ? "|" : "");
        g.text(font, shown, x + 18, y + 77, 0xFFFFFFFF, false);
        g.text(font, value.length() + " / " + LIMIT, x + panelWidth - 12 - font.width(value.length() + " / " + LIMIT), y + 97, 0xFF8A8398, false);
        List<FormattedCharSequence> problem = font.split(Component.literal(error), panelWidth - 24);
        // At most two lines of the error are shown.
        for (int i = 0; i < Math.min(2, problem.size()); i++) g.text(font, problem.get(i), x + 12, y + 110 + i * 10, 0xFFFF9999, false);
        g.fill(x + 12, y + 150, x + 102, y + 172, UiPrefs.INSTANCE.accentColor);
        g.text(font, "Save", x + 40, y + 157, 0xFFFFFFFF, false);
        g.fill(x + 112, y + 150, x + 202, y + 172, 0xFF302A38);
        g.text(font, "Cancel", x + 134, y + 157, 0xFFFFFFFF, false);
        super.extractRenderState(g, mouseX, mouseY, delta);
    }
    @Override public boolean mouseClicked(MouseButtonEvent e, boolean doubled) {
        if (e.button() == 1 && e.y() >= y + 150 && e.y() < y + 172) {
            if (e.x() >= x + 12 && e.x() < x + 102) { save(); return true; }
            if (e.x() >= x + 112 && e.x() < x + 202) { onClose(); return true; }
        }
        return super.mouseClicked(e, doubled);
    }
    @Override public boolean keyPressed(KeyEvent e) {
        if (e.isEscape()) { onClose(); return true; }
        if (e.key() == 40 || e.key() == 88) { save(); return true; }
        // Deletes one code point, so a surrogate pair goes as a whole; while selected it clears
        // everything instead.
        if (e.key() == 42) { value = selected ? "" : value.isEmpty() ? value : value.substring(0, value.offsetByCodePoints(value.length(), -1)); selected = false; error = ""; return true; }
        // Pasted text loses control characters and the result is cut to the limit; a null
        // clipboard leaves the value as it was.
        if (e.isPaste()) { String pasted = minecraft.keyboardHandler.getClipboard(); if (pasted != null) { String next = (selected ? "" : value) + pasted.replaceAll("[\\p{Cntrl}]", ""); value = next.substring(0, Math.min(LIMIT, next.length())); selected = false; } error = ""; return true; }
        if (e.isSelectAll()) { selected = true; return true; }
        return super.keyPressed(e);
    }
    @Override public boolean charTyped(CharacterEvent e) {
        // At the limit typing is refused unless the selection is on, in which case the character
        // replaces the value.
        if (!e.isAllowedChatCharacter() || (!selected && value.length() >= LIMIT)) return false;
        value = (selected ? "" : value) + e.codepointAsString(); selected = false; error = ""; return true;
    }
    /**
     * Marks this screen as taking text input while shown; removed undoes it.
     */
    @Override public void added() { super.added(); minecraft.textInputManager().onTextInputFocusChange(this, true); }
    @Override public void removed() { minecraft.textInputManager().onTextInputFocusChange(this, false); super.removed(); }
    @Override public void onClose() { ClientGui.setScreen(minecraft, parent); }
    /**
     * The game keeps running while the editor is open.
     */
    @Override public boolean isPauseScreen() { return false; }
}
