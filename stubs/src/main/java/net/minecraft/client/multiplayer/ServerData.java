// Stand-in for Minecraft's ServerData (not the real host): the server the client plays on.
package net.minecraft.client.multiplayer;

public class ServerData {
    public String name, ip;

    public ServerData(String name, String ip) { this.name = name; this.ip = ip; }
}
