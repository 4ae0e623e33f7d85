// Stand-in for Fabric API's ScreenEvents (not the real Fabric API): AFTER_INIT fires from Screen.init; afterExtract(screen) is per screen instance and is fired by the launcher after the screen draws.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.fabricmc.fabric.impl.client.screen.ScreenExtensions;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

public final class ScreenEvents {
    private ScreenEvents() {}

    public static final Event<AfterInit> AFTER_INIT = EventFactory.createArrayBacked(AfterInit.class, ls -> (mc, s, w, h) -> { for (AfterInit l : ls) l.afterInit(mc, s, w, h); });

    public static Event<AfterExtract> afterExtract(Screen screen) {
        return ScreenExtensions.event(screen, "afterExtract", AfterExtract.class, ls -> (s, g, mx, my, d) -> { for (AfterExtract l : ls) l.afterExtract(s, g, mx, my, d); });
    }

    @FunctionalInterface public interface AfterInit { void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight); }
    @FunctionalInterface public interface AfterExtract { void afterExtract(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta); }
}
