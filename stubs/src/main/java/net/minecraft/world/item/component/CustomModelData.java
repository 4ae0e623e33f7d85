// Stand-in for Minecraft's CustomModelData (not the real host): model selectors on a stack.
package net.minecraft.world.item.component;

import com.google.gson.Gson;
import com.mojang.serialization.Codec;
import java.util.List;

public record CustomModelData(List<Float> floats, List<Boolean> flags, List<String> strings, List<Integer> colors) {
    public static final CustomModelData EMPTY = new CustomModelData(List.of(), List.of(), List.of(), List.of());
    public static final Codec<CustomModelData> CODEC = Codec.ofJson(d -> new Gson().toJsonTree(d));
    /** Stand-in helper: only strings. */
    public static CustomModelData ofStrings(List<String> strings) { return new CustomModelData(List.of(), List.of(), List.copyOf(strings), List.of()); }
}
