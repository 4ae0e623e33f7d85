// Stand-in for Minecraft's KeyboardHandler (not the real host): holds the clipboard text.
package net.minecraft.client;

public class KeyboardHandler {
    private volatile String clipboard = "";

    public String getClipboard() { return clipboard; }
    public void setClipboard(String text) { clipboard = text == null ? "" : text; System.out.println("[clipboard] " + clipboard); }
    /** Launcher: what the player copied elsewhere (not printed). */
    public void putClipboardQuietly(String text) { clipboard = text == null ? "" : text; }
}
