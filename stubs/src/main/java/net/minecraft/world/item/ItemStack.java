// Stand-in for Minecraft's ItemStack (not the real host): an item, a count and a patch of data components over the item's defaults.
// Build one with new ItemStack(Items.byName("diamond"), 3) or ItemStack.of("diamond", 3), then set(DataComponents.X, value).
package net.minecraft.world.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**
 * Keeps only a patch of components over the item's own values, and set drops any value equal to
 * that item value, so comparing patches is enough to compare stacks.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);
    public static final Codec<ItemStack> CODEC = Codec.ofJson(ItemStack::toJson);
    private static final Set<String> SINGLE_LEVEL = Set.of("mending", "silk_touch", "infinity", "flame", "channeling", "multishot", "aqua_affinity", "binding_curse", "vanishing_curse");
    private static final String[] ROMAN = {"I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};

    private final Item item;
    private int count;
    /** The patch: Optional.of(value) set, Optional.empty() removed. */
    private final Map<DataComponentType<?>, Optional<?>> patch = new LinkedHashMap<>();

    public ItemStack(Item item) { this(item, 1); }
    public ItemStack(Item item, int count) { this.item = item == null ? Items.AIR : item; this.count = count; }
    /** Stand-in helper: a stack of the item with this id ("diamond" or "minecraft:diamond"; unknown ids are made on demand). */
    public static ItemStack of(String id, int count) { return new ItemStack(Items.byName(id), count); }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public boolean isEmpty() { return item == Items.AIR || count <= 0; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { this.count = count; }
    public void grow(int n) { count += n; }
    public void shrink(int n) { count -= n; }
    /**
     * Read from the item alone: a MAX_STACK_SIZE component set on the stack is ignored here, while
     * Minecraft's stack reads that component.
     */
    public int getMaxStackSize() { return item.getDefaultMaxStackSize(); }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        Optional<?> v = patch.get(type);
        if (v != null) return (T) v.orElse(null);
        return item.defaultComponent(type);
    }
    /** Sets (null removes) a component; returns the previous value. */
    public <T> T set(DataComponentType<T> type, T value) {
        T old = get(type);
        T proto = item.defaultComponent(type);
        if (Objects.equals(value, proto)) patch.remove(type);
        else patch.put(type, Optional.ofNullable(value));
        return old;
    }
    public <T> T remove(DataComponentType<? extends T> type) { @SuppressWarnings("unchecked") DataComponentType<T> t = (DataComponentType<T>) type; return set(t, null); }
    public DataComponentPatch getComponentsPatch() {
        DataComponentPatch.Builder b = DataComponentPatch.builder();
        patch.forEach((type, value) -> put(b, type, value));
        return b.build();
    }
    @SuppressWarnings("unchecked")
    private static <T> void put(DataComponentPatch.Builder b, DataComponentType<T> type, Optional<?> value) { if (value.isPresent()) b.set(type, (T) value.get()); else b.remove(type); }

    public int getDamageValue() { Integer d = get(DataComponents.DAMAGE); return d == null ? 0 : Math.max(0, Math.min(d, getMaxDamage())); }
    public void setDamageValue(int damage) { if (isDamageableItem()) set(DataComponents.DAMAGE, Math.max(0, damage)); }
    public int getMaxDamage() { return item.getMaxDamage(); }
    /**
     * Minecraft's check also needs DAMAGE present and no UNBREAKABLE component; this stub asks
     * only the item's durability.
     */
    public boolean isDamageableItem() { return item.getMaxDamage() > 0; }
    public boolean isDamaged() { return isDamageableItem() && getDamageValue() > 0; }

    /** CUSTOM_NAME, else ITEM_NAME (the item's name by default). */
    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        if (custom != null) return custom;
        Component name = get(DataComponents.ITEM_NAME);
        return name != null ? name : item.getName();
    }

    /** A new mutable list: hover name, enchantments, lore; with ADVANCED also durability and the id. */
    public List<Component> getTooltipLines(Item.TooltipContext context, Player player, TooltipFlag flag) {
        // Far fewer lines than the game builds: no attributes, item-specific text or
        // hidden-component handling.
        List<Component> lines = new ArrayList<>();
        if (isEmpty()) return lines;
        lines.add(getHoverName());
        enchantLines(lines, get(DataComponents.ENCHANTMENTS));
        enchantLines(lines, get(DataComponents.STORED_ENCHANTMENTS));
        ItemLore lore = get(DataComponents.LORE);
        if (lore != null) lines.addAll(lore.lines());
        if (flag != null && flag.isAdvanced()) {
            if (isDamaged()) lines.add(Component.literal("Durability: " + (getMaxDamage() - getDamageValue()) + " / " + getMaxDamage()));
            lines.add(Component.literal(item.toString()));
        }
        return lines;
    }
    private static void enchantLines(List<Component> lines, ItemEnchantments ench) {
        if (ench == null) return;
        ench.entrySet().forEach(e -> {
            Holder<Enchantment> h = e.getKey();
            MutableComponent line = h.value().description().copy();
            String path = h.getRegisteredName().substring(h.getRegisteredName().indexOf(':') + 1);
            int level = e.getIntValue();
            // Minecraft leaves the level off when the enchantment's max level is 1 and uses
            // translated level keys; this stub keys on a fixed name list and writes literal
            // numerals.
            if (level != 1 || !SINGLE_LEVEL.contains(path)) line.append(" " + (level >= 1 && level <= 10 ? ROMAN[level - 1] : String.valueOf(level)));
            lines.add(line);
        });
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack c = new ItemStack(item, count);
        c.patch.putAll(patch);
        return c;
    }
    public ItemStack copyWithCount(int count) { ItemStack c = copy(); if (!c.isEmpty()) c.setCount(count); return c; }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) { return a.getItem() == b.getItem() && (a.isEmpty() && b.isEmpty() || a.patch.equals(b.patch)); }
    public static boolean matches(ItemStack a, ItemStack b) { return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b); }
    public static boolean listMatches(List<ItemStack> a, List<ItemStack> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) if (!matches(a.get(i), b.get(i))) return false;
        return true;
    }

    /** {"id": "minecraft:x", "count": n, "components": {...patch...}} (components left out when there are none). */
    public static JsonElement toJson(ItemStack stack) {
        JsonObject o = new JsonObject();
        o.addProperty("id", stack.getItem().toString());
        o.addProperty("count", stack.getCount());
        if (!stack.patch.isEmpty()) o.add("components", DataComponentPatch.toJson(stack.getComponentsPatch()));
        return o;
    }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
