// Stand-in for Minecraft's Component (not the real host): chat text made of a literal or a translation key, a style and siblings.
package net.minecraft.network.chat;

import java.util.List;
import net.minecraft.util.FormattedCharSequence;

public interface Component {
    /** Plain text: own contents then the siblings', formatting codes kept as written. */
    String getString();
    Style getStyle();
    List<Component> getSiblings();
    /** Contents and style, no siblings. */
    MutableComponent plainCopy();

    /** Contents and style, with the same sibling objects in a new list. */
    default MutableComponent copy() { MutableComponent c = plainCopy(); c.getSiblings().addAll(getSiblings()); return c; }
    default FormattedCharSequence getVisualOrderText() { return FormattedCharSequence.forward(getString(), getStyle()); }

    static MutableComponent empty() { return MutableComponent.literalOf(""); }
    static MutableComponent literal(String text) { return MutableComponent.literalOf(text); }
    /** getString() gives the key, except item/block/enchantment keys, which read as the English name from their id (as a language file would). */
    static MutableComponent translatable(String key) { return MutableComponent.translatableOf(key); }
}
