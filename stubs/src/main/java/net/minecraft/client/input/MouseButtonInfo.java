// Stand-in for Minecraft's MouseButtonInfo (not the real host): button 1 is left, 2 right, 3 middle; modifiers bit 1 shift, 2 ctrl, 4 alt.
package net.minecraft.client.input;

/**
 * In Minecraft, left is button 0.
 */
public record MouseButtonInfo(int button, int modifiers) {}
