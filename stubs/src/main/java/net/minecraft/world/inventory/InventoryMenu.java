// Stand-in for Minecraft's InventoryMenu (not the real host): the player's own inventory screen (containerId 0): result 0, crafting 1-4,
// armour 5-8 (head..feet), main 9-35, hotbar 36-44, offhand 45; the crafting slots use a container of their own.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;

public class InventoryMenu extends AbstractContainerMenu {
    public final SimpleContainer craftSlots = new SimpleContainer(5);

    public InventoryMenu(Inventory inventory) {
        super(0);
        addSlot(new Slot(craftSlots, 0, 154, 28));
        for (int i = 0; i < 2; i++) for (int j = 0; j < 2; j++) addSlot(new Slot(craftSlots, 1 + j + i * 2, 98 + j * 18, 18 + i * 18));
        for (int k = 0; k < 4; k++) addSlot(new Slot(inventory, Inventory.SLOT_HEAD - k, 8, 8 + k * 18));
        for (int i = 0; i < 3; i++) for (int j = 0; j < 9; j++) addSlot(new Slot(inventory, j + (i + 1) * 9, 8 + j * 18, 84 + i * 18));
        for (int i = 0; i < 9; i++) addSlot(new Slot(inventory, i, 8 + i * 18, 142));
        addSlot(new Slot(inventory, Inventory.SLOT_OFFHAND, 77, 62));
    }
}
