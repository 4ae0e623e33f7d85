// Stand-in for Fabric API's ScreenKeyboardEvents (not the real Fabric API): per-screen allow hooks; a false result stops the event before the screen sees it.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.impl.client.screen.ScreenExtensions;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

public final class ScreenKeyboardEvents {
    private ScreenKeyboardEvents() {}

    public static Event<AllowKeyPress> allowKeyPress(Screen screen) {
        return ScreenExtensions.event(screen, "allowKeyPress", AllowKeyPress.class, ls -> (s, e) -> { for (AllowKeyPress l : ls) if (!l.allowKeyPress(s, e)) return false; return true; });
    }
    public static Event<AllowCharType> allowCharType(Screen screen) {
        return ScreenExtensions.event(screen, "allowCharType", AllowCharType.class, ls -> (s, e) -> { for (AllowCharType l : ls) if (!l.allowCharType(s, e)) return false; return true; });
    }

    @FunctionalInterface public interface AllowKeyPress { boolean allowKeyPress(Screen screen, KeyEvent context); }
    @FunctionalInterface public interface AllowCharType { boolean allowCharType(Screen screen, CharacterEvent context); }
}
