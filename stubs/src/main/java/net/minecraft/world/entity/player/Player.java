// Stand-in for Minecraft's Player (not the real host): a named player with an inventory, its own inventory menu and the menu open now.
package net.minecraft.world.entity.player;

import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final String name;
    private final Inventory inventory = new Inventory(this);
    public final InventoryMenu inventoryMenu = new InventoryMenu(inventory);
    /** The menu open now; the inventory menu when no container is open. */
    public AbstractContainerMenu containerMenu = inventoryMenu;

    protected Player() { this(null, UUID.randomUUID(), "Player"); }
    protected Player(Level level, UUID uuid, String name) { super(level); setUUID(uuid); this.name = name; }

    public Inventory getInventory() { return inventory; }
    @Override public Component getName() { return Component.literal(name); }
    @Override public ItemStack getItemBySlot(EquipmentSlot slot) { return inventory.getEquipped(slot); }
    @Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) { inventory.setEquipped(slot, stack); }
    /** Back to the inventory menu. */
    public void closeContainer() { containerMenu = inventoryMenu; }
}
