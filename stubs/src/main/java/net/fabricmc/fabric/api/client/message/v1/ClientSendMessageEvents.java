// Stand-in for Fabric API's ClientSendMessageEvents (not the real Fabric API): fired by ClientPacketListener.sendCommand (allow, then command after sending).
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

public final class ClientSendMessageEvents {
    private ClientSendMessageEvents() {}

    public static final Event<AllowCommand> ALLOW_COMMAND = EventFactory.createArrayBacked(AllowCommand.class, ls -> c -> { for (AllowCommand l : ls) if (!l.allowSendCommandMessage(c)) return false; return true; });
    public static final Event<Command> COMMAND = EventFactory.createArrayBacked(Command.class, ls -> c -> { for (Command l : ls) l.onSendCommandMessage(c); });

    @FunctionalInterface public interface AllowCommand { boolean allowSendCommandMessage(String command); }
    @FunctionalInterface public interface Command { void onSendCommandMessage(String command); }
}
