// Stand-in for Minecraft's ComponentSerialization (not the real host): a component as chat JSON ("text" or {"text"/"translate", style, "extra"}).
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;

public final class ComponentSerialization {
    public static final Codec<Component> CODEC = Codec.ofJson(ComponentSerialization::toJson);
    private ComponentSerialization() {}

    public static JsonElement toJson(Component c) {
        // A Component that is not a MutableComponent becomes a plain literal of getString, losing
        // its style and siblings, unlike the game's serializer.
        MutableComponent m = c instanceof MutableComponent mc ? mc : Component.literal(c.getString());
        if (!m.isTranslatable() && m.getStyle().isEmpty() && m.getSiblings().isEmpty()) return new JsonPrimitive(m.text());
        JsonObject o = new JsonObject();
        o.addProperty(m.isTranslatable() ? "translate" : "text", m.text());
        m.getStyle().writeJson(o);
        if (!m.getSiblings().isEmpty()) { JsonArray extra = new JsonArray(); for (Component s : m.getSiblings()) extra.add(toJson(s)); o.add("extra", extra); }
        return o;
    }
}
