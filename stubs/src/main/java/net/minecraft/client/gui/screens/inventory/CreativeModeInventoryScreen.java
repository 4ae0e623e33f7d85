// Stand-in for Minecraft's CreativeModeInventoryScreen (not the real host): only the type (the mod tells it apart from other container screens).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class CreativeModeInventoryScreen extends AbstractContainerScreen<AbstractContainerMenu> {
    public CreativeModeInventoryScreen(LocalPlayer player) { super(player.inventoryMenu, player.getInventory(), Component.literal("Creative")); }
}
