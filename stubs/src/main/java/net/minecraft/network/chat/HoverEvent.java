// Stand-in for Minecraft's HoverEvent (not the real host): what hovering a piece of chat shows.
package net.minecraft.network.chat;

public interface HoverEvent {
    record ShowText(Component value) implements HoverEvent {}
}
