// Stand-in for Minecraft's ItemEnchantments (not the real host): enchantments and their levels on a stack (or stored in a book).
package net.minecraft.world.item.enchantment;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntMaps;
import java.util.Comparator;
import java.util.Set;
import net.minecraft.core.Holder;

public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(new Object2IntLinkedOpenHashMap<>());
    public static final Codec<ItemEnchantments> CODEC = Codec.ofJson(e -> {
        JsonObject o = new JsonObject();
        // This stub writes the entries sorted by registered name, while Minecraft's codec keeps
        // the map's own order.
        e.enchantments.object2IntEntrySet().stream().sorted(Comparator.comparing(x -> x.getKey().getRegisteredName()))
                .forEach(x -> o.addProperty(x.getKey().getRegisteredName(), x.getIntValue()));
        return o;
    });
    private final Object2IntLinkedOpenHashMap<Holder<Enchantment>> enchantments;
    private ItemEnchantments(Object2IntLinkedOpenHashMap<Holder<Enchantment>> enchantments) { this.enchantments = enchantments; }

    public Set<Object2IntMap.Entry<Holder<Enchantment>>> entrySet() { return Object2IntMaps.unmodifiable(enchantments).object2IntEntrySet(); }
    public int getLevel(Holder<Enchantment> enchantment) { return enchantments.getInt(enchantment); }
    public int size() { return enchantments.size(); }
    public boolean isEmpty() { return enchantments.isEmpty(); }
    @Override public boolean equals(Object o) { return o instanceof ItemEnchantments e && e.enchantments.equals(enchantments); }
    @Override public int hashCode() { return enchantments.hashCode(); }

    /** Builder: {@code new ItemEnchantments.Mutable(ItemEnchantments.EMPTY).set(Enchantment.holder("sharpness"), 5).toImmutable()}. */
    public static class Mutable {
        private final Object2IntLinkedOpenHashMap<Holder<Enchantment>> enchantments;
        public Mutable(ItemEnchantments from) { this.enchantments = new Object2IntLinkedOpenHashMap<>(from.enchantments); }
        /** Level <= 0 removes it. */
        public Mutable set(Holder<Enchantment> enchantment, int level) { if (level <= 0) enchantments.removeInt(enchantment); else enchantments.put(enchantment, Math.min(level, 255)); return this; }
        public ItemEnchantments toImmutable() { return new ItemEnchantments(new Object2IntLinkedOpenHashMap<>(enchantments)); }
    }
}
