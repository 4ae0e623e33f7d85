// Stand-in for Minecraft's ContainerScreen (not the real host): a chest-like screen of the menu's rows of 9 slots over the player's inventory.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;

public class ContainerScreen extends AbstractContainerScreen<ChestMenu> {
    public ContainerScreen(ChestMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title); this.imageHeight = 114 + menu.getRowCount() * 18;
    }
}
