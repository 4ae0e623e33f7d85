// Stand-in for Minecraft's Items (not the real host): the item registry, filled with common vanilla ids; byName makes an unknown id on demand.
package net.minecraft.world.item;

import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.resources.Identifier;

/**
 * Unlike Minecraft's Items, only AIR is a field; every other item is reached through byName, a
 * helper the real class lacks.
 */
public final class Items {
    public static final DefaultedMappedRegistry<Item> REGISTRY =
            new DefaultedMappedRegistry<>(Identifier.withDefaultNamespace("item"), Identifier.withDefaultNamespace("air"), Item::new);
    /**
     * The registry starts with just these ids, not every vanilla item as the game's item registry
     * does.
     */
    private static final String[] COMMON = {
        "air", "stone", "cobblestone", "dirt", "grass_block", "sand", "gravel", "glass", "oak_log", "oak_planks", "spruce_log", "birch_log",
        "stick", "torch", "crafting_table", "furnace", "chest", "ender_chest", "hopper", "obsidian", "crying_obsidian", "tnt", "end_crystal",
        "beacon", "spawner", "conduit", "shulker_box", "white_shulker_box", "black_shulker_box", "purple_shulker_box", "player_head", "skeleton_skull",
        "wither_skeleton_skull", "dragon_head", "dragon_egg", "iron_ingot", "gold_ingot", "copper_ingot", "netherite_ingot", "netherite_scrap",
        "ancient_debris", "diamond", "emerald", "lapis_lazuli", "redstone", "coal", "quartz", "amethyst_shard", "iron_block", "gold_block",
        "diamond_block", "emerald_block", "netherite_block", "redstone_block", "coal_block", "iron_ore", "diamond_ore", "slime_ball", "slime_block",
        "blaze_rod", "ender_pearl", "ender_eye", "ghast_tear", "nether_star", "gunpowder", "string", "bone", "leather", "feather", "paper", "book",
        "enchanted_book", "experience_bottle", "golden_apple", "enchanted_golden_apple", "golden_carrot", "cooked_beef", "bread", "apple",
        "totem_of_undying", "elytra", "firework_rocket", "trident", "mace", "bow", "crossbow", "arrow", "shield", "shulker_shell",
        "wooden_sword", "stone_sword", "iron_sword", "golden_sword", "diamond_sword", "netherite_sword", "iron_pickaxe", "diamond_pickaxe",
        "netherite_pickaxe", "diamond_axe", "netherite_axe", "diamond_shovel", "netherite_shovel", "diamond_hoe", "netherite_hoe",
        "iron_helmet", "iron_chestplate", "iron_leggings", "iron_boots", "diamond_helmet", "diamond_chestplate", "diamond_leggings", "diamond_boots",
        "netherite_helmet", "netherite_chestplate", "netherite_leggings", "netherite_boots", "turtle_helmet", "fishing_rod", "shears",
        "flint_and_steel", "bucket", "water_bucket", "lava_bucket", "potion", "splash_potion", "name_tag", "saddle", "villager_spawn_egg",
        "netherite_upgrade_smithing_template", "heavy_core", "trial_key", "ominous_trial_key", "wind_charge", "breeze_rod", "sponge", "wet_sponge",
        "sea_lantern", "glowstone", "end_stone", "purpur_block", "oak_sign", "white_wool", "gray_stained_glass_pane", "black_stained_glass_pane",
        "lime_stained_glass_pane", "red_stained_glass_pane", "barrier", "clock", "compass", "map", "filled_map", "anvil", "enchanting_table"
    };
    static { for (String id : COMMON) byName(id); }
    public static final Item AIR = byName("air");
    private Items() {}

    /** Stand-in helper: the item for "diamond" or "minecraft:diamond", registered on first use. */
    public static Item byName(String id) { return REGISTRY.getValue(Identifier.parse(id)); }
}
