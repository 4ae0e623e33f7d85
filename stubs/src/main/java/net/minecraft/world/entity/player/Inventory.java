// Stand-in for Minecraft's Inventory (not the real host): the player's items: 0-8 hotbar, 9-35 main, 36-39 feet/legs/chest/head armour, 40 offhand.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/**
 * Keeps all 41 slots in one list; equipment calls map onto it.
 */
public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36, SLOT_FEET = 36, SLOT_HEAD = 39, SLOT_OFFHAND = 40;
    public final Player player;
    private final NonNullList<ItemStack> items = NonNullList.withSize(41, ItemStack.EMPTY);
    private int selected;

    public Inventory() { this(null); }
    public Inventory(Player player) { this.player = player; }

    @Override public int getContainerSize() { return items.size(); }
    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY; }
    @Override public void setItem(int slot, ItemStack stack) { items.set(slot, stack == null ? ItemStack.EMPTY : stack); }
    /**
     * A fresh copy, unlike Minecraft's live list, so writes to it miss the inventory.
     */
    public NonNullList<ItemStack> getNonEquipmentItems() { return NonNullList.of(ItemStack.EMPTY, items.subList(0, INVENTORY_SIZE).toArray(new ItemStack[0])); }

    public int getSelectedSlot() { return selected; }
    public void setSelectedSlot(int slot) { if (slot >= 0 && slot < 9) selected = slot; }
    public ItemStack getSelectedItem() { return items.get(selected); }

    /** Stand-in: the stack in an equipment slot (MAINHAND = the selected hotbar slot). */
    public ItemStack getEquipped(EquipmentSlot slot) { return slot == EquipmentSlot.MAINHAND ? getSelectedItem() : getItem(slot.inventorySlot()); }
    public void setEquipped(EquipmentSlot slot, ItemStack stack) { if (slot == EquipmentSlot.MAINHAND) setItem(selected, stack); else if (slot.inventorySlot() >= 0) setItem(slot.inventorySlot(), stack); }
}
