// Stand-in for Minecraft's ItemContainerContents (not the real host): the items inside a shulker box or bundle-like stack, by slot.
package net.minecraft.world.item.component;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.world.item.ItemStack;

public final class ItemContainerContents {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());
    public static final Codec<ItemContainerContents> CODEC = Codec.ofJson(c -> {
        JsonArray a = new JsonArray();
        for (int i = 0; i < c.items.size(); i++) {
            if (c.items.get(i).isEmpty()) continue;
            JsonObject o = new JsonObject(); o.addProperty("slot", i); o.add("item", ItemStack.toJson(c.items.get(i))); a.add(o);
        }
        return a;
    });
    private final List<ItemStack> items;
    private ItemContainerContents(List<ItemStack> items) { this.items = items; }

    /** The contents, slot i = items.get(i) (EMPTY for a free slot); the stacks are copied. */
    public static ItemContainerContents fromItems(List<ItemStack> items) {
        List<ItemStack> copies = new ArrayList<>();
        for (ItemStack s : items) copies.add(s == null ? ItemStack.EMPTY : s.copy());
        // Trailing empty slots are kept here, so contents that differ only there are unequal; the
        // game trims them on creation.
        return new ItemContainerContents(List.copyOf(copies));
    }

    public Stream<ItemStack> nonEmptyItemCopyStream() { return items.stream().filter(s -> !s.isEmpty()).map(ItemStack::copy); }
    @Override public boolean equals(Object o) { return o instanceof ItemContainerContents c && ItemStack.listMatches(items, c.items); }
    @Override public int hashCode() { return items.size(); }
}
