// Stand-in for Minecraft's Style (not the real host): an immutable text style; unset parts (null) are inherited.
package net.minecraft.network.chat;

import com.google.gson.JsonObject;
import java.util.Objects;

public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null, null);
    private final Integer color; private final Boolean bold, italic, underlined;
    private final ClickEvent clickEvent; private final HoverEvent hoverEvent;
    private Style(Integer color, Boolean bold, Boolean italic, Boolean underlined, ClickEvent clickEvent, HoverEvent hoverEvent) {
        this.color = color; this.bold = bold; this.italic = italic; this.underlined = underlined; this.clickEvent = clickEvent; this.hoverEvent = hoverEvent;
    }

    /** Stand-in: the RGB colour or null (real: TextColor). */
    public Integer getColor() { return color; }
    public boolean isBold() { return Boolean.TRUE.equals(bold); }
    public boolean isItalic() { return Boolean.TRUE.equals(italic); }
    public boolean isUnderlined() { return Boolean.TRUE.equals(underlined); }
    public ClickEvent getClickEvent() { return clickEvent; }
    public HoverEvent getHoverEvent() { return hoverEvent; }
    public boolean isEmpty() { return this.equals(EMPTY); }

    public Style withColor(int rgb) { return new Style(rgb & 0xFFFFFF, bold, italic, underlined, clickEvent, hoverEvent); }
    public Style withBold(Boolean v) { return new Style(color, v, italic, underlined, clickEvent, hoverEvent); }
    public Style withItalic(Boolean v) { return new Style(color, bold, v, underlined, clickEvent, hoverEvent); }
    public Style withUnderlined(Boolean v) { return new Style(color, bold, italic, v, clickEvent, hoverEvent); }
    public Style withClickEvent(ClickEvent e) { return new Style(color, bold, italic, underlined, e, hoverEvent); }
    public Style withHoverEvent(HoverEvent e) { return new Style(color, bold, italic, underlined, clickEvent, e); }

    /** This style's set parts over {@code parent}'s. */
    public Style applyTo(Style parent) {
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold, italic != null ? italic : parent.italic,
                underlined != null ? underlined : parent.underlined, clickEvent != null ? clickEvent : parent.clickEvent, hoverEvent != null ? hoverEvent : parent.hoverEvent);
    }

    void writeJson(JsonObject o) {
        // Colours are always written as hex, whereas the game writes a named colour such as "red"
        // for the standard formatting colours.
        if (color != null) o.addProperty("color", String.format("#%06X", color));
        if (bold != null) o.addProperty("bold", bold);
        if (italic != null) o.addProperty("italic", italic);
        if (underlined != null) o.addProperty("underlined", underlined);
        // Only RunCommand click events reach the JSON; SuggestCommand, OpenUrl and CopyToClipboard
        // are dropped here, though the game writes them all.
        if (clickEvent instanceof ClickEvent.RunCommand r) { JsonObject c = new JsonObject(); c.addProperty("action", "run_command"); c.addProperty("command", r.command()); o.add("click_event", c); }
        if (hoverEvent instanceof HoverEvent.ShowText t) { JsonObject h = new JsonObject(); h.addProperty("action", "show_text"); h.add("value", ComponentSerialization.toJson(t.value())); o.add("hover_event", h); }
    }

    @Override public boolean equals(Object o) {
        return o instanceof Style s && Objects.equals(color, s.color) && Objects.equals(bold, s.bold) && Objects.equals(italic, s.italic)
                && Objects.equals(underlined, s.underlined) && Objects.equals(clickEvent, s.clickEvent) && Objects.equals(hoverEvent, s.hoverEvent);
    }
    @Override public int hashCode() { return Objects.hash(color, bold, italic, underlined, clickEvent, hoverEvent); }
    @Override public String toString() { JsonObject o = new JsonObject(); writeJson(o); return "Style" + o; }
}
