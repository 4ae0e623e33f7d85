// Stand-in for Minecraft's Enchantment (not the real host): an enchantment by its description; Holders carry the id.
package net.minecraft.world.item.enchantment;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public record Enchantment(Component description) {
    private static final Identifier REGISTRY = Identifier.withDefaultNamespace("enchantment");
    private static final Map<Identifier, Holder.Reference<Enchantment>> HOLDERS = new ConcurrentHashMap<>();

    /** Stand-in helper: the registered holder for an id such as "sharpness" or "minecraft:sharpness" (made on first use). */
    public static Holder<Enchantment> holder(String id) {
        Identifier key = Identifier.parse(id);
        // Any id gets a holder here; the game's registry has only loaded enchantments.
        return HOLDERS.computeIfAbsent(key, k -> Holder.Reference.createStandAlone(ResourceKey.create(REGISTRY, k),
                new Enchantment(Component.translatable("enchantment." + k.getNamespace() + "." + k.getPath()))));
    }
}
