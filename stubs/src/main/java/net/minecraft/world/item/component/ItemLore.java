// Stand-in for Minecraft's ItemLore (not the real host): the lore lines under a stack's name.
package net.minecraft.world.item.component;

import com.google.gson.JsonArray;
import com.mojang.serialization.Codec;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;

public record ItemLore(List<Component> lines) {
    public static final ItemLore EMPTY = new ItemLore(List.of());
    public static final Codec<ItemLore> CODEC = Codec.ofJson(l -> { JsonArray a = new JsonArray(); for (Component c : l.lines) a.add(ComponentSerialization.toJson(c)); return a; });
    /**
     * Lines get no lore style here; the game shows them purple and italic.
     */
    public ItemLore { lines = List.copyOf(lines); }
}
