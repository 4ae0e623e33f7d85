// Stand-in for Minecraft's ServerboundContainerClosePacket (not the real host): tells the server a container was closed.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ServerboundContainerClosePacket implements Packet<Object> {
    private final int containerId;
    public ServerboundContainerClosePacket(int containerId) { this.containerId = containerId; }
    public int getContainerId() { return containerId; }
    @Override public String toString() { return "ServerboundContainerClosePacket[containerId=" + containerId + "]"; }
}
