// Stand-in for Minecraft's DataComponents (not the real host): the item components the mod reads, each with its JSON codec.
package net.minecraft.core.component;

import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = type("custom_data", CustomData.CODEC);
    /**
     * Any Integer is encoded here, negative ones included; the vanilla damage component's codec
     * accepts only non-negative values.
     */
    public static final DataComponentType<Integer> DAMAGE = type("damage", Codec.ofJson(JsonPrimitive::new));
    public static final DataComponentType<Component> CUSTOM_NAME = type("custom_name", ComponentSerialization.CODEC);
    public static final DataComponentType<Component> ITEM_NAME = type("item_name", ComponentSerialization.CODEC);
    public static final DataComponentType<ItemLore> LORE = type("lore", ItemLore.CODEC);
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = type("enchantments", ItemEnchantments.CODEC);
    public static final DataComponentType<CustomModelData> CUSTOM_MODEL_DATA = type("custom_model_data", CustomModelData.CODEC);
    public static final DataComponentType<ItemEnchantments> STORED_ENCHANTMENTS = type("stored_enchantments", ItemEnchantments.CODEC);
    public static final DataComponentType<ResolvableProfile> PROFILE = type("profile", ResolvableProfile.CODEC);
    public static final DataComponentType<ItemContainerContents> CONTAINER = type("container", ItemContainerContents.CODEC);
    private DataComponents() {}

    /**
     * These types are not registered in any registry here, unlike the vanilla ones, which are
     * registered in BuiltInRegistries.DATA_COMPONENT_TYPE.
     */
    private static <T> DataComponentType<T> type(String path, Codec<T> codec) { return new DataComponentType.Simple<>(Identifier.withDefaultNamespace(path), codec); }
}
