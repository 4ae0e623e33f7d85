// Stand-in for Minecraft's ChestMenu (not the real host): a chest of `rows` x 9 container slots, then the player's 27 + 9 inventory slots,
// at vanilla positions (image 176 x (114 + rows*18)). Stand-in constructor without MenuType.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final int containerRows;

    /**
     * No check that the container has rows * 9 slots, which Minecraft's ChestMenu makes.
     */
    public ChestMenu(int containerId, Inventory playerInventory, Container container, int rows) {
        super(containerId);
        this.container = container; this.containerRows = rows;
        for (int r = 0; r < rows; r++) for (int c = 0; c < 9; c++) addSlot(new Slot(container, c + r * 9, 8 + c * 18, 18 + r * 18));
        int off = (rows - 4) * 18;
        for (int r = 0; r < 3; r++) for (int c = 0; c < 9; c++) addSlot(new Slot(playerInventory, c + r * 9 + 9, 8 + c * 18, 103 + r * 18 + off));
        for (int c = 0; c < 9; c++) addSlot(new Slot(playerInventory, c, 8 + c * 18, 161 + off));
    }
    public static ChestMenu threeRows(int containerId, Inventory playerInventory, Container container) { return new ChestMenu(containerId, playerInventory, container, 3); }
    public static ChestMenu sixRows(int containerId, Inventory playerInventory, Container container) { return new ChestMenu(containerId, playerInventory, container, 6); }

    public Container getContainer() { return container; }
    public int getRowCount() { return containerRows; }
}
