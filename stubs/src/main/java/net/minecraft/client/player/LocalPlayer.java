// Stand-in for Minecraft's LocalPlayer (not the real host): the signed-in player; overlay (action bar) messages, sounds and container closing are printed.
package net.minecraft.client.player;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class LocalPlayer extends Player {
    private final Minecraft minecraft;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);

    public LocalPlayer(Minecraft minecraft, User user) { super(minecraft.level, user.getProfileId(), user.getName()); this.minecraft = minecraft; }

    public void sendOverlayMessage(Component message) { System.out.println("[overlay] " + message.getString().replaceAll("\u00a7.", "")); }

    @Override public void playSound(SoundEvent sound, float volume, float pitch) { System.out.println("[sound] " + sound); }

    @Override public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }

    /** Tells the server the open container is closed, and closes the screen. */
    @Override public void closeContainer() {
        minecraft.getConnection().send(new ServerboundContainerClosePacket(containerMenu.containerId));
        super.closeContainer();
        minecraft.setScreen(null);
    }
}
