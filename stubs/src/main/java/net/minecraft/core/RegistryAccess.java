// Stand-in for Minecraft's RegistryAccess (not the real host): the registries a level knows.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = new RegistryAccess() { @Override public String toString() { return "RegistryAccess.EMPTY"; } };
}
