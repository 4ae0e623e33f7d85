// Stand-in for Fabric API's ScreenMouseEvents (not the real Fabric API): per-screen allow hooks; a false result stops the event before the screen sees it.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.impl.client.screen.ScreenExtensions;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

public final class ScreenMouseEvents {
    private ScreenMouseEvents() {}

    /**
     * Each of these getters makes the event on first call for any screen, even one never
     * initialised, while Fabric API throws for a screen whose events are not yet initialised.
     */
    public static Event<AllowMouseClick> allowMouseClick(Screen screen) {
        return ScreenExtensions.event(screen, "allowMouseClick", AllowMouseClick.class, ls -> (s, e) -> { for (AllowMouseClick l : ls) if (!l.allowMouseClick(s, e)) return false; return true; });
    }
    public static Event<AllowMouseRelease> allowMouseRelease(Screen screen) {
        return ScreenExtensions.event(screen, "allowMouseRelease", AllowMouseRelease.class, ls -> (s, e) -> { for (AllowMouseRelease l : ls) if (!l.allowMouseRelease(s, e)) return false; return true; });
    }
    public static Event<AllowMouseDrag> allowMouseDrag(Screen screen) {
        return ScreenExtensions.event(screen, "allowMouseDrag", AllowMouseDrag.class, ls -> (s, e, dx, dy) -> { for (AllowMouseDrag l : ls) if (!l.allowMouseDrag(s, e, dx, dy)) return false; return true; });
    }
    public static Event<AllowMouseScroll> allowMouseScroll(Screen screen) {
        return ScreenExtensions.event(screen, "allowMouseScroll", AllowMouseScroll.class, ls -> (s, x, y, h, v) -> { for (AllowMouseScroll l : ls) if (!l.allowMouseScroll(s, x, y, h, v)) return false; return true; });
    }

    @FunctionalInterface public interface AllowMouseClick { boolean allowMouseClick(Screen screen, MouseButtonEvent context); }
    @FunctionalInterface public interface AllowMouseRelease { boolean allowMouseRelease(Screen screen, MouseButtonEvent context); }
    @FunctionalInterface public interface AllowMouseDrag { boolean allowMouseDrag(Screen screen, MouseButtonEvent context, double horizontalAmount, double verticalAmount); }
    @FunctionalInterface public interface AllowMouseScroll { boolean allowMouseScroll(Screen screen, double mouseX, double mouseY, double horizontalAmount, double verticalAmount); }
}
