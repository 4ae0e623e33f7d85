// Stand-in for Minecraft's KeyEvent (not the real host): key() is a USB-HID code (4-29 a-z, 30-39 1..0, 40 Enter, 41 Escape, 42 Backspace,
// 43 Tab, 44 Space, 58-69 F1-F12, 79-82 Right/Left/Down/Up, 88 keypad Enter); modifiers bit 1 shift, 2 ctrl, 4 alt.
package net.minecraft.client.input;

/**
 * Unlike Minecraft's GLFW key codes, where Escape is 256.
 */
public record KeyEvent(int key, int scancode, int modifiers) {
    public boolean hasShiftDown() { return (modifiers & 1) != 0; }
    public boolean hasControlDown() { return (modifiers & 2) != 0; }
    public boolean isEscape() { return key == 41; }
    public boolean isConfirmation() { return key == 40 || key == 88; }
    public boolean isCycleFocus() { return key == 43; }
    public boolean isPaste() { return key == 25 && hasControlDown(); }
    public boolean isSelectAll() { return key == 4 && hasControlDown(); }
}
