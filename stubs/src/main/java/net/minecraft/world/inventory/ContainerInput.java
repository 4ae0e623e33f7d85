// Stand-in for Minecraft's ContainerInput (not the real host): the kind of a click in a container screen.
package net.minecraft.world.inventory;

public enum ContainerInput { PICKUP, QUICK_MOVE, SWAP, CLONE, THROW, QUICK_CRAFT, PICKUP_ALL }
