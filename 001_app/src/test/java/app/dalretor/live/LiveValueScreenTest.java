/*
 * Drives a LiveValueScreen whose save callback throws IllegalArgumentException for anything but
 * uppercase hex digits and commas. A rejected save must keep the screen current and render the
 * exception's message. A later valid 280-character value must reach the callback exactly once, and
 * the client must go back to the parent screen.
 */
package app.dalretor.live;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

import org.junit.jupiter.api.Test;

class LiveValueScreenTest {
    @Test void rejectedSaveStaysOpenWithItsMessage() {
        Minecraft client = Minecraft.getInstance();
        LiveValueScreen parent = new LiveValueScreen(null, "Parent", "", "", value -> {});
        List<String> saved = new ArrayList<>();
        LiveValueScreen screen = new LiveValueScreen(parent, "Required keywords", "", "Comma-separated hexadecimal terms.", value -> {
            if (!value.matches("[0-9A-F,]+")) throw new IllegalArgumentException("Enter six hexadecimal digits.");
            saved.add(value);
        });
        // The parent is initialised too, because the successful save returns the client to it.
        parent.init(client, 480, 270);
        screen.init(client, 480, 270);
        client.setScreen(screen);
        for (char c : "nope".toCharArray()) screen.charTyped(new CharacterEvent(c, 0));
        screen.keyPressed(new KeyEvent(40, 0, 0));
        assertSame(screen, client.screen);
        GuiGraphicsExtractor g = new GuiGraphicsExtractor();
        screen.extractRenderState(g, 0, 0, 0);
        assertTrue(g.drawn().stream().anyMatch(d -> "Enter six hexadecimal digits.".equals(d.text())));

        // This key event has to clear the typed "nope": otherwise the appended text would fail the
        // pattern and saved would stay empty.
        screen.keyPressed(new KeyEvent(4, 0, 2));
        // 40 repeats of 7 characters make 280, so the field must take and pass on a long value
        // whole.
        String longer = "ABCDEF,".repeat(40);
        for (char c : longer.toCharArray()) screen.charTyped(new CharacterEvent(c, 0));
        screen.keyPressed(new KeyEvent(40, 0, 0));
        assertEquals(List.of(longer), saved);
        assertSame(parent, client.screen);
        client.setScreen(null);
    }
}
