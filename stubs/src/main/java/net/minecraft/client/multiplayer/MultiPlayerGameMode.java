// Stand-in for Minecraft's MultiPlayerGameMode (not the real host): a container click is printed as sent to the server.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) { this.minecraft = minecraft; }

    public void handleContainerInput(int containerId, int slot, int button, ContainerInput input, Player player) {
        // Minecraft also applies the click locally.
        minecraft.getConnection().toServer("click container=" + containerId + " slot=" + slot + " button=" + button + " " + input);
    }
}
