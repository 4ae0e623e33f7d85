// Stand-in for Fabric API's ClientReceiveMessageEvents (not the real Fabric API): game (system) messages from the server: allow, modify, then game.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.network.chat.Component;

/**
 * Only the game-message events are here; Fabric API's class also has chat-message events and
 * events for canceled messages.
 */
public final class ClientReceiveMessageEvents {
    private ClientReceiveMessageEvents() {}

    public static final Event<AllowGame> ALLOW_GAME = EventFactory.createArrayBacked(AllowGame.class, ls -> (m, overlay) -> { for (AllowGame l : ls) if (!l.allowReceiveGameMessage(m, overlay)) return false; return true; });
    public static final Event<ModifyGame> MODIFY_GAME = EventFactory.createArrayBacked(ModifyGame.class, ls -> (m, overlay) -> { for (ModifyGame l : ls) m = l.modifyReceivedGameMessage(m, overlay); return m; });
    public static final Event<Game> GAME = EventFactory.createArrayBacked(Game.class, ls -> (m, overlay) -> { for (Game l : ls) l.onReceiveGameMessage(m, overlay); });

    @FunctionalInterface public interface AllowGame { boolean allowReceiveGameMessage(Component message, boolean overlay); }
    @FunctionalInterface public interface ModifyGame { Component modifyReceivedGameMessage(Component message, boolean overlay); }
    @FunctionalInterface public interface Game { void onReceiveGameMessage(Component message, boolean overlay); }
}
