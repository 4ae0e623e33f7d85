// Stand-in for Minecraft's Packet (not the real host): a message to or from the server.
package net.minecraft.network.protocol;

public interface Packet<T> {}
