// Stand-in for Minecraft's TextInputManager (not the real host): remembers which object holds text-input focus.
package net.minecraft.client;

public class TextInputManager {
    private Object focused;

    public void onTextInputFocusChange(Object owner, boolean focused) {
        if (focused) this.focused = owner; else if (this.focused == owner) this.focused = null;
    }
    public Object focused() { return focused; }
}
