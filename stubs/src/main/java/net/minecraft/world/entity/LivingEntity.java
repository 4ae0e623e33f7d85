// Stand-in for Minecraft's LivingEntity (not the real host): an entity that holds and wears items.
package net.minecraft.world.entity;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    protected LivingEntity() {}
    protected LivingEntity(Level level) { super(level); }
    /**
     * Holds nothing here: always EMPTY, and setItemSlot discards the stack, unlike Minecraft.
     */
    public ItemStack getItemBySlot(EquipmentSlot slot) { return ItemStack.EMPTY; }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {}
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
}
