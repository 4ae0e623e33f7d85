/*
 * Full-screen editor for placing the payment dock. It draws placeholder cards in the box that
 * PaymentNotifications.layout computes from the shared PaymentPreferences.INSTANCE, and it edits
 * that instance's lock flag, anchor and custom position. Drags and key presses change the position
 * through move, which stores a normalized custom position. The preferences are saved after each
 * finished drag, key action or button press, and again on close before returning to the parent
 * screen. Because box() is recomputed on every call, each change appears on the next frame.
 */
package app.dalretor.payments;

import app.dalretor.ClientGui;
import app.dalretor.market.UiPrefs;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;

public final class PaymentDockLayoutScreen extends Screen {
    private final Screen parent;
    /**
     * Set while a drag that started inside the box is in progress. dx and dy hold the pointer's
     * offset from the box's top-left corner, so the box does not jump to the pointer.
     */
    private boolean dragging;
    private double dx;
    private double dy;

    public PaymentDockLayoutScreen(Screen parent) {
        super(Component.literal("Payment dock layout"));
        this.parent = parent;
    }

    private PaymentNotifications.Box box() {
        PaymentPreferences p = PaymentPreferences.INSTANCE;
        // p.visible is passed as the requested row count, so the preview shows as many rows as the
        // dock will.
        return PaymentNotifications.layout(width, height, p.width, p.visible, p.scale, p.anchor, p.customX, p.customY);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        g.fill(0, 0, width, height, 0xb0101018);
        PaymentPreferences p = PaymentPreferences.INSTANCE;
        PaymentNotifications.Box b = box();
        Matrix3x2fStack pose = g.pose();
        // Cards are drawn in unscaled layout units, 40 per row with a 35-high card, then
        // translated and scaled into the box. The matrix is popped before the bars are drawn so
        // they stay at screen size.
        pose.pushMatrix();
        pose.translate(b.x(), b.y());
        pose.scale(b.scale(), b.scale());
        for (int i = 0; i < b.rows(); i++) {
            int y = i * 40;
            g.fill(0, y, p.width, y + 35, 0xe6161018);
            g.fill(0, y, p.width, y + 1, UiPrefs.INSTANCE.accentColor);
            g.text(font, "PREVIEW · Received 1M", 7, y + 5, 0xff88ffaa, false);
            g.text(font, "Example player · no payment", 7, y + 20, 0xffededf5, false);
        }
        pose.popMatrix();
        g.fill(0, 0, width, 28, 0xf0161018);
        g.text(font, p.locked ? "Layout locked · L unlocks · R resets" : "Drag / arrows move · L locks · R resets", 8, 9, 0xffffffff, false);
        g.fill(0, height - 35, width, height, 0xf0161018);
        button(g, 8, p.locked ? "Unlock" : "Lock");
        button(g, 100, "Reset");
        button(g, width - 80, "Done");
        super.extractRenderState(g, mx, my, delta);
        String hint = null;
        // These hit ranges repeat those in button() and mouseClicked, so moving a button means
        // changing all three places.
        if (my >= height - 28 && my < height - 8) {
            if (mx >= 8 && mx < 80) hint = "Lock or unlock dock movement in this layout editor. Shortcut: L.";
            else if (mx >= 100 && mx < 172) hint = "Reset the dock position. Payment records and other display settings are preserved. Shortcut: R.";
            else if (mx >= width - 80 && mx < width - 8) hint = "Save the position and return. Enter or Escape also returns.";
        }
        if (hint != null) {
            g.setTooltipForNextFrame(font, font.split(Component.literal(hint), Math.min(300, width - 24)), mx, my);
        }
    }

    /**
     * Draws a 72 by 20 button on the bottom bar at x.
     */
    private void button(GuiGraphicsExtractor g, int x, String label) {
        g.fill(x, height - 28, x + 72, height - 8, 0xff302a38);
        g.text(font, label, x + 7, height - 22, 0xffffffff, false);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean doubled) {
        // Only button 1 is handled here; any other button goes to the default handling.
        if (e.button() != 1) return super.mouseClicked(e, doubled);
        PaymentPreferences p = PaymentPreferences.INSTANCE;
        if (e.y() >= height - 28 && e.y() < height - 8) {
            if (e.x() >= 8 && e.x() < 80) {
                p.locked = !p.locked;
                p.save();
                return true;
            }
            if (e.x() >= 100 && e.x() < 172) {
                // Reset means anchor 0, which layout places near the top-right corner, with the
                // custom fractions restored to their defaults.
                p.anchor = 0;
                p.customX = .8;
                p.customY = .15;
                p.save();
                return true;
            }
            if (e.x() >= width - 80 && e.x() < width - 8) {
                onClose();
                return true;
            }
        }
        PaymentNotifications.Box b = box();
        // A drag starts only when the layout is unlocked and the press falls between the top and
        // bottom bars and inside the box.
        if (!p.locked && e.y() >= 28 && e.y() < height - 35
                && e.x() >= b.x() && e.x() < b.x() + b.width()
                && e.y() >= b.y() && e.y() < b.y() + b.height()) {
            dragging = true;
            dx = e.x() - b.x();
            dy = e.y() - b.y();
            return true;
        }
        // Presses of button 1 anywhere else are consumed as well.
        return true;
    }

    /**
     * Converts a top-left pixel position into fractions of the free space and switches to anchor
     * 4, the custom position that layout reads. On a 480-wide screen with a 220-wide box, x 130
     * gives 130 / 260 = 0.5, and layout maps 0.5 back to 130. Math.max(1, ...) avoids dividing by
     * zero when the box fills the screen. The caller saves.
     */
    private void move(double x, double y) {
        PaymentPreferences p = PaymentPreferences.INSTANCE;
        PaymentNotifications.Box b = box();
        p.anchor = 4;
        p.customX = Math.clamp(x / Math.max(1, width - b.width()), 0, 1);
        p.customY = Math.clamp(y / Math.max(1, height - b.height()), 0, 1);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent e, double dragX, double dragY) {
        if (dragging) {
            move(e.x() - dx, e.y() - dy);
            return true;
        }
        return super.mouseDragged(e, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent e) {
        if (dragging) {
            dragging = false;
            // Saves once when the drag ends rather than on every drag event.
            PaymentPreferences.INSTANCE.save();
            return true;
        }
        return super.mouseReleased(e);
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        if (e.isEscape() || e.isConfirmation()) {
            onClose();
            return true;
        }
        PaymentPreferences p = PaymentPreferences.INSTANCE;
        // Key codes 15 and 21 do the same as the Lock and Reset buttons.
        if (e.key() == 15) {
            p.locked = !p.locked;
            p.save();
            return true;
        }
        if (e.key() == 21) {
            p.anchor = 0;
            p.customX = .8;
            p.customY = .15;
            p.save();
            return true;
        }
        // While locked, movement keys fall through to the default handling.
        if (p.locked) return super.keyPressed(e);
        PaymentNotifications.Box b = box();
        // Each step moves the box by 1 pixel, or by 10 with shift held, starting from its current
        // pixel position. A corner anchor therefore turns into a custom position on the first
        // step.
        int d = e.hasShiftDown() ? 10 : 1;
        switch (e.key()) {
            case 80 -> move(b.x() - d, b.y());
            case 79 -> move(b.x() + d, b.y());
            case 82 -> move(b.x(), b.y() - d);
            case 81 -> move(b.x(), b.y() + d);
            default -> { return super.keyPressed(e); }
        }
        p.save();
        return true;
    }

    @Override
    public void onClose() {
        // Saves once more, so the position is written even if the screen closes during a drag.
        PaymentPreferences.INSTANCE.save();
        ClientGui.setScreen(minecraft, parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game from pausing while the editor is open.
        return false;
    }
}
