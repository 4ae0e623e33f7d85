// Stand-in for Fabric API's ClientLifecycleEvents (not the real Fabric API): CLIENT_STOPPING fires when the launcher quits.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.Minecraft;

public final class ClientLifecycleEvents {
    private ClientLifecycleEvents() {}

    public static final Event<ClientStopping> CLIENT_STOPPING = EventFactory.createArrayBacked(ClientStopping.class, ls -> mc -> { for (ClientStopping l : ls) l.onClientStopping(mc); });

    @FunctionalInterface public interface ClientStopping { void onClientStopping(Minecraft client); }
}
