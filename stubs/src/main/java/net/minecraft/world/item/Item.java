// Stand-in for Minecraft's Item (not the real host): an item kind by id, with its max stack size and durability (0 = not damageable).
// toString() is the id ("minecraft:diamond"); defaults are guessed from the id (tools, armour, elytra... as vanilla).
package net.minecraft.world.item;

import java.util.Map;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

public class Item {
    private static final Map<String, Integer> TOOL = Map.of("wooden", 59, "stone", 131, "iron", 250, "golden", 32, "diamond", 1561, "netherite", 2031);
    private static final Map<String, Integer> ARMOR = Map.of("leather", 5, "chainmail", 15, "iron", 15, "golden", 7, "diamond", 33, "netherite", 37, "turtle", 25);
    private static final Map<String, Integer> ARMOR_PIECE = Map.of("helmet", 11, "chestplate", 16, "leggings", 15, "boots", 13);
    private static final Map<String, Integer> OTHER = Map.of("elytra", 432, "bow", 384, "crossbow", 465, "trident", 250, "shield", 336,
            "fishing_rod", 64, "shears", 238, "flint_and_steel", 64, "mace", 500);

    private final Identifier id;
    private final int maxStackSize, maxDamage;

    public Item(Identifier id, int maxStackSize, int maxDamage) { this.id = id; this.maxStackSize = maxStackSize; this.maxDamage = maxDamage; }
    /** Defaults from the id. */
    public Item(Identifier id) { this(id, 0, durabilityOf(id.getPath())); }

    public ItemStack getDefaultInstance() { return new ItemStack(this); }
    public String getDescriptionId() { return "item." + id.getNamespace() + "." + id.getPath(); }
    public Component getName() { return Component.translatable(getDescriptionId()); }
    public int getDefaultMaxStackSize() { return maxDamage > 0 ? 1 : maxStackSize > 0 ? maxStackSize : stackSizeOf(id.getPath()); }
    /** Stand-in: durability, 0 if not damageable (real: the MAX_DAMAGE component). */
    public int getMaxDamage() { return maxDamage; }
    /** Stand-in: the item's own value for a component (real: the item's default components), or null. */
    @SuppressWarnings("unchecked")
    public <T> T defaultComponent(DataComponentType<? extends T> type) {
        if (type == DataComponents.ITEM_NAME) return (T) getName();
        if (type == DataComponents.DAMAGE && maxDamage > 0) return (T) Integer.valueOf(0);
        return null;
    }
    @Override public String toString() { return id.toString(); }

    /**
     * Ids that are not listed or do not fit the material_kind pattern get 0 here, so they are not
     * damageable.
     */
    private static int durabilityOf(String path) {
        if (OTHER.containsKey(path)) return OTHER.get(path);
        int u = path.lastIndexOf('_');
        if (u < 0) return 0;
        String material = path.substring(0, u), kind = path.substring(u + 1);
        if (kind.matches("sword|pickaxe|axe|shovel|hoe") && TOOL.containsKey(material)) return TOOL.get(material);
        if (ARMOR_PIECE.containsKey(kind) && ARMOR.containsKey(material)) return ARMOR_PIECE.get(kind) * ARMOR.get(material);
        return 0;
    }
    private static int stackSizeOf(String path) {
        if (path.contains("shulker_box") || path.matches("enchanted_book|totem_of_undying|potion|splash_potion|lingering_potion|saddle|cake|.*_bucket|writable_book|written_book|music_disc_.*|.*_boat|minecart|.*_minecart")) return 1;
        if (path.matches("ender_pearl|snowball|egg|bucket|honey_bottle|armor_stand|.*_sign|.*_banner|.*_hanging_sign")) return 16;
        return 64;
    }

    /** Where a tooltip is made (real: registries, tick rate, map data). */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {};
        /**
         * The level is ignored and every context is EMPTY, while Minecraft's carries the level's
         * registries.
         */
        static TooltipContext of(Level level) { return EMPTY; }
    }
}
