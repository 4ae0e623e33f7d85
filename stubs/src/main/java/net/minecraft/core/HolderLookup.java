// Stand-in for Minecraft's HolderLookup (not the real host): a view of registry entries; Provider gives the registries.
package net.minecraft.core;

public interface HolderLookup<T> {
    interface Provider {}
}
