// Stand-in for Minecraft's Options (not the real host): the two settings the mod reads.
package net.minecraft.client;

public class Options {
    public boolean hideGui;
    public boolean advancedItemTooltips;
}
