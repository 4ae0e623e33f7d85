// Stand-in for Minecraft's Slot (not the real host): one slot of a menu, showing slot `slot` of a container at (x, y) in the screen's image.
// index is the slot's number in its menu (set by AbstractContainerMenu.addSlot).
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Slot {
    private final int slot;
    public final Container container;
    public int index;
    public final int x, y;

    public Slot(Container container, int slot, int x, int y) { this.container = container; this.slot = slot; this.x = x; this.y = y; }

    public int getContainerSlot() { return slot; }
    public ItemStack getItem() { return container.getItem(slot); }
    public boolean hasItem() { return !getItem().isEmpty(); }
    public void set(ItemStack stack) { container.setItem(slot, stack); }
    public void setByPlayer(ItemStack stack) { set(stack); }
    public boolean isActive() { return true; }
    @Override public String toString() { return "Slot[" + index + " -> " + slot + " @" + x + "," + y + ": " + getItem() + "]"; }
}
