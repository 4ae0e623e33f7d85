// Stand-in for Minecraft's MutableComponent (not the real host): a component whose style and siblings can be changed.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class MutableComponent implements Component {
    private final String text; private final boolean translatable;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;
    private MutableComponent(String text, boolean translatable) { this.text = Objects.requireNonNull(text); this.translatable = translatable; }

    static MutableComponent literalOf(String text) { return new MutableComponent(text, false); }
    static MutableComponent translatableOf(String key) { return new MutableComponent(key, true); }

    /** Stand-in: the literal text, or the translation key. */
    public String text() { return text; }
    public boolean isTranslatable() { return translatable; }
    /** Stand-in: own contents as read (translation resolved), without siblings. */
    public String contentsString() { return translatable ? resolve(text) : text; }

    @Override public String getString() { StringBuilder b = new StringBuilder(contentsString()); for (Component s : siblings) b.append(s.getString()); return b.toString(); }
    @Override public Style getStyle() { return style; }
    @Override public List<Component> getSiblings() { return siblings; }
    @Override public MutableComponent plainCopy() { return new MutableComponent(text, translatable).setStyle(style); }

    public MutableComponent append(Component sibling) { siblings.add(sibling); return this; }
    public MutableComponent append(String literal) { return append(Component.literal(literal)); }
    public MutableComponent setStyle(Style style) { this.style = style; return this; }
    public MutableComponent withStyle(Style style) { this.style = style.applyTo(this.style); return this; }
    public MutableComponent withColor(int rgb) { return setStyle(style.withColor(rgb)); }

    /** English text for item/block/enchantment translation keys: "item.minecraft.diamond_sword" reads "Diamond Sword". */
    private static String resolve(String key) {
        for (String prefix : new String[] {"item.", "block.", "enchantment."}) {
            if (!key.startsWith(prefix)) continue;
            String rest = key.substring(prefix.length());
            int dot = rest.indexOf('.');
            if (dot < 0 || rest.indexOf('.', dot + 1) >= 0) return key;
            StringBuilder b = new StringBuilder();
            for (String w : rest.substring(dot + 1).split("_")) {
                if (w.isEmpty()) continue;
                if (b.length() > 0) b.append(' ');
                // Names are built word by word from the id, so they can differ from the game's
                // English names: item.minecraft.tnt_minecart reads "TNT Minecart" here but
                // "Minecart with TNT" in game.
                b.append(w.equals("tnt") ? "TNT" : w.equals("of") || w.equals("and") || w.equals("on") ? w : w.substring(0, 1).toUpperCase(Locale.ROOT) + w.substring(1));
            }
            return b.toString();
        }
        return key;
    }

    @Override public boolean equals(Object o) {
        return o instanceof MutableComponent m && m.text.equals(text) && m.translatable == translatable && m.style.equals(style) && m.siblings.equals(siblings);
    }
    @Override public int hashCode() { return Objects.hash(text, translatable, style, siblings); }
    @Override public String toString() { return ComponentSerialization.toJson(this).toString(); }
}
