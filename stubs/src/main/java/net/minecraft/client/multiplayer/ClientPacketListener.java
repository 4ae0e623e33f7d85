// Stand-in for Minecraft's ClientPacketListener (not the real host): what the client sends to the server is printed ("[to server] ...").
// sendCommand fires Fabric's ClientSendMessageEvents: ALLOW_COMMAND (false cancels), then COMMAND after sending.
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.Packet;

public class ClientPacketListener {
    /** Everything sent to the server, as printed (without the "[to server] " prefix). */
    public final List<String> sent = new CopyOnWriteArrayList<>();

    public ClientPacketListener(Minecraft minecraft) {}

    public void sendCommand(String command) {
        if (!ClientSendMessageEvents.ALLOW_COMMAND.invoker().allowSendCommandMessage(command)) { System.out.println("[command cancelled] /" + command); return; }
        toServer("/" + command);
        ClientSendMessageEvents.COMMAND.invoker().onSendCommandMessage(command);
    }

    public void sendChat(String message) { toServer(message); }
    public void send(Packet<?> packet) { toServer("packet " + packet); }

    public void toServer(String line) { sent.add(line); System.out.println("[to server] " + line); }
}
