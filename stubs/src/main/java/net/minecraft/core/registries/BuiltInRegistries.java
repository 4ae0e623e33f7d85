// Stand-in for Minecraft's BuiltInRegistries (not the real host): the item registry (common vanilla ids, see Items).
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class BuiltInRegistries {
    public static final DefaultedRegistry<Item> ITEM = Items.REGISTRY;
    private BuiltInRegistries() {}
}
