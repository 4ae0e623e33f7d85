// Stand-in for Fabric API's KeyBindingHelper (not the real Fabric API): keeps the registered key mappings; the launcher presses them (`bind <name>` or a matching `key`).
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.client.KeyMapping;

public final class KeyBindingHelper {
    private KeyBindingHelper() {}
    private static final List<KeyMapping> REGISTERED = new CopyOnWriteArrayList<>();

    public static KeyMapping registerKeyBinding(KeyMapping keyMapping) {
        // Unlike Fabric, a null passes when nothing is registered.
        for (KeyMapping k : REGISTERED) if (k.getName().equals(keyMapping.getName())) throw new IllegalArgumentException("key binding already registered: " + k.getName());
        REGISTERED.add(keyMapping); return keyMapping;
    }

    public static List<KeyMapping> registered() { return List.copyOf(REGISTERED); }
}
