// Stand-in for Minecraft's Font (not the real host): fixed width, 6 px a character (§ formatting codes take none), lines 9 px high.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        if (text == null) return 0;
        int w = 0;
        for (int i = 0; i < text.length(); i++) { if (text.charAt(i) == '\u00a7' && i + 1 < text.length()) { i++; continue; } w += CHAR_WIDTH; }
        return w;
    }

    public String plainSubstrByWidth(String text, int maxWidth) { return plainSubstrByWidth(text, maxWidth, false); }

    /** The longest head (or, with tail, the longest end) of text that fits maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth, boolean tail) {
        if (text == null) return "";
        if (!tail) { int end = 0; while (end < text.length() && width(text.substring(0, end + 1)) <= maxWidth) end++; return text.substring(0, end); }
        int start = text.length(); while (start > 0 && width(text.substring(start - 1)) <= maxWidth) start--; return text.substring(start);
    }

    /** Word-wraps the text to lines no wider than maxWidth (a word too long is cut). */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        int max = Math.max(CHAR_WIDTH, maxWidth);
        for (String para : (text == null ? "" : text.getString()).split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ", -1)) {
                String cand = line.length() == 0 ? word : line + " " + word;
                if (width(cand) <= max) { line.setLength(0); line.append(cand); continue; }
                if (line.length() > 0) { out.add(FormattedCharSequence.forward(line.toString(), Style.EMPTY)); line.setLength(0); }
                while (width(word) > max) { String head = plainSubstrByWidth(word, max); out.add(FormattedCharSequence.forward(head, Style.EMPTY)); word = word.substring(head.length()); }
                line.append(word);
            }
            out.add(FormattedCharSequence.forward(line.toString(), Style.EMPTY));
        }
        return out;
    }
}
