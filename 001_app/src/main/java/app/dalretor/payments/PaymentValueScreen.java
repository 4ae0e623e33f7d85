/*
 * Edits one text value in a centred panel and passes it to a caller's callback on Save. Typing,
 * pasting and delete change value, capped at 64 characters, and selected means the next edit
 * replaces the whole value. On Save the callback runs first, then preferences are saved and the
 * parent screen returns; an IllegalArgumentException message is kept in error and drawn under the
 * field. The static amount, color and integer parsers throw that same exception with text meant
 * for the user.
 */
package app.dalretor.payments;

import app.dalretor.ClientGui;
import app.dalretor.market.UiPrefs;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** Single-field value editor; the accept callback validates and may reject with IllegalArgumentException. */
final class PaymentValueScreen extends Screen {
    private final Screen parent; private final String description; private final Consumer<String> accept;
    /**
     * selected starts true, so the first keystroke replaces the initial value.
     */
    private String value; private String error = ""; private boolean selected = true;
    /**
     * Recomputed on every render and reused by mouseClicked for hit tests.
     */
    private int x; private int y; private int panelWidth;
    PaymentValueScreen(Screen parent, String title, String value, String description, Consumer<String> accept) {
        super(Component.literal(title)); this.parent = parent; this.value = value; this.description = description; this.accept = accept;
    }
    static double amount(String raw) {
        // Removes commas and "$" and upper-cases, so suffixes match in either case.
        String text = raw.strip().replace(",", "").replace("$", "").toUpperCase(Locale.ROOT);
        // Rejects signs, empty input and stray characters, so negatives never get through.
        if (!text.matches("[0-9]+(?:\\.[0-9]+)?[KMB]?"))
            throw new IllegalArgumentException("Enter a positive amount or zero, such as 250K.");
        // "2.5k" becomes "2.5K", power 3, and BigDecimal 2.5 scaled by 10^3 is 2500.
        char last = text.charAt(text.length() - 1); int power = last == 'K' ? 3 : last == 'M' ? 6 : last == 'B' ? 9 : 0;
        java.math.BigDecimal amount = new java.math.BigDecimal(power == 0 ? text : text.substring(0, text.length() - 1)).scaleByPowerOfTen(power);
        // The cap of 10^15 is checked exactly on the BigDecimal, before the lossy conversion to
        // double.
        if (amount.compareTo(new java.math.BigDecimal("1000000000000000")) > 0)
            throw new IllegalArgumentException("Maximum amount is 1,000,000,000,000,000.");
        return amount.doubleValue();
    }
    static int color(String raw) {
        // The leading "#" is optional; "#88FFAA" parses to 0x88FFAA = 8978346, with no alpha byte.
        String text = raw.strip().replaceFirst("^#", "");
        if (!text.matches("[a-fA-F0-9]{6}")) throw new IllegalArgumentException("Use six hexadecimal digits, such as #88FFAA.");
        return Integer.parseInt(text, 16);
    }
    static int integer(String raw, int min, int max) {
        // The bounds are inclusive, and non-numbers and out-of-range numbers get the same message.
        try { int number = Integer.parseInt(raw.strip()); if (number >= min && number <= max) return number; }
        catch (NumberFormatException ignored) {}
        throw new IllegalArgumentException("Enter a whole number from " + min + " to " + max + ".");
    }
    private void save() {
        // When the callback rejects the value, preferences are not saved and the screen stays
        // open; exceptions of other types are not caught here.
        try { accept.accept(value); PaymentPreferences.INSTANCE.save(); onClose(); }
        catch (IllegalArgumentException e) { error = e.getMessage(); }
    }
    @Override public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // The panel is 172 pixels tall, at most 420 wide with a 10-pixel side margin, and at least
        // 8 from the top; a width of 300 gives panelWidth 280 and x 10.
        panelWidth = Math.min(420, width - 20); x = (width - panelWidth) / 2; y = Math.max(8, (height - 172) / 2);
        g.fill(0, 0, width, height, 0x90000000); g.fill(x, y, x + panelWidth, y + 172, 0xFF161018);
        g.fill(x, y, x + panelWidth, y + 2, UiPrefs.INSTANCE.accentColor);
        g.text(font, font.plainSubstrByWidth(getTitle().getString(), panelWidth - 24), x + 12, y + 13, 0xFFFFFFFF, false);
        g.text(font, font.plainSubstrByWidth(description, panelWidth - 24), x + 12, y + 37, 0xFFCCCCCC, false);
        g.fill(x + 12, y + 59, x + panelWidth - 12, y + 84, selected ? 0xFF514052 : 0xFF302A38);
        // The caret toggles every 400 ms; the true flag trims from the start, so the end of a long
        // value stays visible.
        String shown = font.plainSubstrByWidth(value, panelWidth - 35, true) + (System.currentTimeMillis() / 400 % 2 == 0 ? "|" : "");
        g.text(font, shown, x + 18, y + 68, 0xFFFFFFFF, false);
        g.text(font, font.plainSubstrByWidth(error, panelWidth - 24), x + 12, y + 96, 0xFFFF9999, false);
        g.fill(x + 12, y + 132, x + 102, y + 154, UiPrefs.INSTANCE.accentColor);
        g.text(font, "Save", x + 40, y + 139, 0xFFFFFFFF, false);
        g.fill(x + 112, y + 132, x + 202, y + 154, 0xFF302A38);
        g.text(font, "Cancel", x + 134, y + 139, 0xFFFFFFFF, false);
        super.extractRenderState(g, mouseX, mouseY, delta);
    }
    @Override public boolean mouseClicked(MouseButtonEvent e, boolean doubled) {
        // Hit areas match the drawn buttons: Save spans x+12 to x+102, Cancel spans x+112 to
        // x+202, and both span rows y+132 to y+154.
        if (e.button() == 1 && e.y() >= y + 132 && e.y() < y + 154) {
            if (e.x() >= x + 12 && e.x() < x + 102) { save(); return true; }
            if (e.x() >= x + 112 && e.x() < x + 202) { onClose(); return true; }
        }
        return super.mouseClicked(e, doubled);
    }
    @Override public boolean keyPressed(KeyEvent e) {
        if (e.isEscape()) { onClose(); return true; }
        // Either of these two key codes saves, just like the Save button.
        if (e.key() == 40 || e.key() == 88) { save(); return true; }
        // Clears the whole value when selected, otherwise removes the last character; an empty
        // value stays empty.
        if (e.key() == 42) { value = selected ? "" : value.isEmpty() ? value : value.substring(0, value.length() - 1); selected = false; error = ""; return true; }
        // Paste replaces the value when selected, otherwise appends, and the result is cut to 64
        // characters.
        if (e.isPaste()) { String pasted = minecraft.keyboardHandler.getClipboard(); if (pasted != null) { String next = (selected ? "" : value) + pasted; value = next.substring(0, Math.min(64, next.length())); selected = false; } error = ""; return true; }
        if (e.isSelectAll()) { selected = true; return true; }
        return super.keyPressed(e);
    }
    @Override public boolean charTyped(CharacterEvent e) {
        // Refuses characters that are not allowed and refuses input when the field is full, unless
        // it is selected, since typing then replaces the value.
        if (!e.isAllowedChatCharacter() || (!selected && value.length() >= 64)) return false;
        value = (selected ? "" : value) + e.codepointAsString(); selected = false; error = ""; return true;
    }
    /**
     * Text input focus is claimed here and released in removed, so the two calls stay paired.
     */
    @Override public void added() { super.added(); minecraft.textInputManager().onTextInputFocusChange(this, true); }
    @Override public void removed() { minecraft.textInputManager().onTextInputFocusChange(this, false); super.removed(); }
    /**
     * Closing returns to the parent screen instead of leaving all screens.
     */
    @Override public void onClose() { ClientGui.setScreen(minecraft, parent); }
    @Override public boolean isPauseScreen() { return false; }
}
