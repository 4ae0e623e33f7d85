// Stand-in for Minecraft's EquipmentSlot (not the real host): where an entity wears or holds an item; inventorySlot is its slot in Inventory (-1: the selected hotbar slot / none).
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND(-1), OFFHAND(40), FEET(36), LEGS(37), CHEST(38), HEAD(39), BODY(-1), SADDLE(-1);
    private final int inventorySlot;
    EquipmentSlot(int inventorySlot) { this.inventorySlot = inventorySlot; }
    /** Stand-in: the Inventory slot of this equipment slot, or -1. */
    public int inventorySlot() { return inventorySlot; }
}
