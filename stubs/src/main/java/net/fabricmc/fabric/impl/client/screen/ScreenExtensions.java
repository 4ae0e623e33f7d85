// Stand-in for Fabric API's per-screen event storage (not the real Fabric API): events keyed by screen instance, reset when the screen is (re)initialised.
package net.fabricmc.fabric.impl.client.screen;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.gui.screens.Screen;

public final class ScreenExtensions {
    private ScreenExtensions() {}
    private static final Map<Screen, Map<String, Event<?>>> EVENTS = new WeakHashMap<>();

    @SuppressWarnings("unchecked")
    public static synchronized <T> Event<T> event(Screen screen, String name, Class<T> type, Function<T[], T> invoker) {
        if (screen == null) throw new NullPointerException("screen");
        return (Event<T>) EVENTS.computeIfAbsent(screen, s -> new HashMap<>()).computeIfAbsent(name, n -> EventFactory.createArrayBacked(type, invoker));
    }

    public static synchronized void reset(Screen screen) { EVENTS.remove(screen); }
}
