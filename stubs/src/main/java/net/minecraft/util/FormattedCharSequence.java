// Stand-in for Minecraft's FormattedCharSequence (not the real host): a line of text ready to draw; text() gives it back plainly.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = () -> "";
    /** Stand-in: the plain text of the sequence. */
    String text();
    /**
     * The style is dropped here; Minecraft keeps it with each character.
     */
    static FormattedCharSequence forward(String text, Style style) { return () -> text; }
}
