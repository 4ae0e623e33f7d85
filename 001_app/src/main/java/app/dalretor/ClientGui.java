package app.dalretor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** The open screen and the HUD-hidden state of the client. Client thread only. */
public final class ClientGui {
    /**
     * Static helpers only; each one accepts a null client and then does nothing or answers null or
     * false.
     */
    private ClientGui() {}

    /** The open screen, or null while in game. */
    public static Screen screen(Minecraft mc) { return mc == null ? null : mc.screen; }

    /** Opens the screen; null returns to the game. */
    public static void setScreen(Minecraft mc, Screen screen) { if (mc != null) mc.setScreen(screen); }

    /** True while the HUD is hidden (F1). */
    public static boolean hudHidden(Minecraft mc) { return mc != null && mc.options != null && mc.options.hideGui; }
}
