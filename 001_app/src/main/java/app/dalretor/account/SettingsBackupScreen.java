/*
 * A Minecraft client screen that lets the signed-in account inspect, upload, restore or clear a
 * cloud copy of portable settings. Every cloud action goes through request, which sends an
 * optional body through the account connection's preferences call and applies the reply on the
 * client thread. Write and clear bodies carry the revision read by the last inspect, and every
 * successful write or clear resets that revision, so another inspect is needed first. Actions that
 * change data take two steps: a button stores a word in confirmation, and the Confirm button runs
 * confirm, which either restores locally or builds the request body. Rendering rebuilds hits each
 * frame, and mouse, Tab and Enter handling act on the buttons laid out in the last frame.
 */
package app.dalretor.account;

import app.dalretor.ClientGui;
import app.dalretor.market.UiPrefs;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.lwjgl.glfw.GLFW;

public final class SettingsBackupScreen extends Screen {
    /**
     * Clickable area recorded while drawing: top-left corner, width (height is always 21), tooltip
     * text and the action to run.
     */
    private record Hit(int x, int y, int w, String help, Runnable action) {}

    private final Screen parent;
    private final UUID owner;
    /**
     * Rebuilt by every extractRenderState call; insertion order is the Tab order that focus
     * indexes into.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Panel bounds, recomputed each frame and reused by the input handlers and visible().
     */
    private int x;
    private int y;
    private int w;
    private int h;
    /**
     * May point past the end after buttons disappear, so readers wrap it with floorMod.
     */
    private int focus;
    private int scroll;
    private int maxScroll;
    /**
     * -1 means no usable inspect result; the backup and restore buttons appear only at 0 or above.
     */
    private long revision = -1L;
    /**
     * Validated cloud value from the last inspect, or null when nothing is saved or no inspect has
     * succeeded.
     */
    private JsonObject remote;
    private String status = "Inspect your cloud backup to begin";
    /**
     * Empty, or "backup", "restore" or "clear"; a non-blank value shows the confirmation prompt
     * instead of the main buttons.
     */
    private String confirmation = "";
    /**
     * While this is not done, request refuses new work and no action buttons are drawn.
     */
    private CompletableFuture<JsonObject> operation;
    private boolean closed;

    public SettingsBackupScreen(Screen parent) {
        super(Component.literal("DalreTor settings backup"));
        this.parent = parent;
        // Captured once so current() can detect an account switch and stop acting for a different
        // profile.
        owner = AccountRuntime.INSTANCE.connection().profile();
    }

    /**
     * True only while the screen is open and both the connection's profile and the Minecraft
     * user's profile id still equal owner.
     */
    private boolean current() {
        return !closed && owner != null && owner.equals(AccountRuntime.INSTANCE.connection().profile())
                && minecraft != null && minecraft.getUser() != null
                && owner.equals(minecraft.getUser().getProfileId());
    }

    /**
     * Draws a 21 px tall box, trims the label to bw - 10 px (90 px for bw 100) and registers the
     * matching Hit.
     */
    private void button(GuiGraphicsExtractor g, String text, int bx, int by, int bw, String help, Runnable action) {
        g.fill(bx, by, bx + bw, by + 21, 0xFF302A38);
        g.text(font, font.plainSubstrByWidth(text, bw - 10), bx + 5, by + 6, 0xFFFFFFFF, false);
        hits.add(new Hit(bx, by, bw, help, action));
    }

    /**
     * Wraps text to the panel width minus 24 at 12 px per line and returns the y below the last
     * line; two lines starting at 100 return 124.
     */
    private int paragraph(GuiGraphicsExtractor g, String text, int by, int color) {
        for (FormattedCharSequence line : font.split(Component.literal(text), w - 24)) {
            g.text(font, line, x + 12, by, color, false);
            by += 12;
        }
        return by;
    }

    private void inspect() {
        request(null, "inspect");
    }

    private void request(JsonObject body, String action) {
        // Stale screens and overlapping calls are ignored, so at most one request is in flight.
        if (!current() || (operation != null && !operation.isDone())) {
            return;
        }
        status = "Working…";
        confirmation = "";
        operation = AccountRuntime.INSTANCE.connection().preferences(body);
        // The reply is applied on the client thread, and current() is checked again because the
        // account or screen may have changed while waiting.
        operation.whenComplete((reply, error) -> minecraft.execute(() -> {
            if (!current()) {
                return;
            }
            if (error != null) {
                status = "Cloud request failed; local settings preserved. Inspect again to retry.";
                // Dropping revision and remote hides the action buttons until an inspect succeeds.
                revision = -1L;
                remote = null;
                return;
            }
            try {
                long next = reply.get("revision").getAsLong();
                // Accepts 0 to 2^53 - 1, the integers a double holds exactly, so the revision sent
                // back matches the one read.
                if (next < 0L || next > (1L << 53) - 1) {
                    throw new IllegalArgumentException();
                }
                if (action.equals("inspect")) {
                    JsonObject saved = reply.getAsJsonObject("value");
                    if (saved == null) {
                        throw new IllegalArgumentException();
                    }
                    // An empty object means nothing is saved; otherwise a validation failure falls
                    // to the catch below.
                    remote = saved.size() == 0 ? null : SettingsBackupSchema.validate(saved);
                    revision = next;
                    status = remote == null
                            ? "No cloud settings saved. Ready to back up this device."
                            : "Cloud revision " + revision + " · " + SettingsBackupSchema.count(remote)
                                    + " portable settings. Choose an action.";
                } else {
                    // Require a fresh inspect before another action.
                    revision = -1L;
                    remote = null;
                    status = action.equals("clear")
                            ? "Cloud settings cleared. Inspect before another action."
                            : "Settings backed up. Inspect before another action.";
                }
            } catch (Exception invalid) {
                // Any missing field, wrong type or failed validation lands here and discards the
                // inspected state.
                revision = -1L;
                remote = null;
                status = "Backup format is unsupported; local settings preserved.";
            }
        }));
    }

    private void confirm() {
        // Requires a successful inspect; a negative revision means none is held.
        if (!current() || revision < 0L) {
            return;
        }
        String action = confirmation;
        // Cleared before acting, so a failed restore or capture does not leave the prompt showing.
        confirmation = "";
        // Restore stays local: no request is sent and revision is kept, so other actions remain
        // available afterwards.
        if (action.equals("restore")) {
            try {
                SettingsBackupRuntime.restore(remote, owner);
                status = "Restored. Previous settings saved in dalretor/settings-recovery.";
            } catch (Exception failed) {
                status = failed.getMessage();
            }
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("revision", revision);
        // Any action other than clear, in practice backup, is sent as "write" alongside the
        // inspected revision.
        body.addProperty("action", action.equals("clear") ? "clear" : "write");
        if (action.equals("backup")) {
            try {
                body.add("value", SettingsBackupRuntime.capture());
            } catch (Exception failed) {
                // A capture failure returns before request, so nothing is uploaded.
                status = "Current settings could not be backed up; nothing uploaded.";
                return;
            }
        }
        request(body, action);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        // Panel is at most 440 by 310 with a 12 px margin, centred; a 400 px wide window gives w
        // 376 and x 12.
        w = Math.min(440, width - 24);
        h = Math.min(310, height - 24);
        x = (width - w) / 2;
        y = (height - h) / 2;
        // Only buttons drawn in this frame stay clickable.
        hits.clear();
        g.fill(0, 0, width, height, 0xA0000000);
        g.fill(x, y, x + w, y + h, 0xFF161018);
        g.fill(x, y, x + w, y + 2, UiPrefs.INSTANCE.accentColor);
        paragraph(g, "Private settings backup", y + 12, 0xFFFFFFFF);
        // Clips the scrolling content to y + 31 through y + h - 40; buttons cut off by it stay in
        // hits and are filtered by visible().
        g.enableScissor(x + 8, y + 31, x + w - 8, y + h - 40);
        int by = y + 34 - scroll;
        by = paragraph(g, "Display, live event filters, payment alerts, auction lots and local feature preferences.",
                by, 0xFFEDEDF5) + 7;
        by = paragraph(g, "This backup excludes credentials, trades, live chat, prices and consent.", by, 0xFFBBBBCC) + 9;
        by = paragraph(g, current() ? status : "Minecraft account changed. Close and reopen this screen.",
                by, 0xFFFFB3C6) + 10;
        boolean busy = operation != null && !operation.isDone();
        // While busy or stale only Close is drawn, so no action can start.
        if (current() && !busy) {
            if (!confirmation.isBlank()) {
                String message = switch (confirmation) {
                    case "restore" -> "Replace portable local settings with the inspected cloud backup?";
                    case "clear" -> "Clear the cloud settings backup for this account?";
                    default -> "Replace the account cloud backup with this device’s portable settings?";
                };
                by = paragraph(g, message, by, 0xFFFFD780) + 8;
                button(g, "Confirm", x + 12, by, 100,
                        "Apply only the selected action. Cloud writes use the inspected revision.", this::confirm);
                button(g, "Cancel", x + 120, by, 85, "Keep both copies unchanged.", () -> confirmation = "");
            } else {
                button(g, "Inspect cloud backup", x + 12, by, w - 24,
                        "Read the current account backup and revision. This never changes local settings.",
                        this::inspect);
                by += 28;
                if (revision >= 0L) {
                    // Two half-width buttons with an 8 px gap, so the second starts at x + 12 + bw
                    // + 8.
                    int bw = (w - 32) / 2;
                    button(g, "Back up this device", x + 12, by, bw,
                            "Review uploading portable settings. Credentials and private records are excluded.",
                            () -> confirmation = "backup");
                    if (remote != null) {
                        button(g, "Restore cloud settings", x + 20 + bw, by, bw,
                                "Review restoring the inspected backup. A local recovery copy is saved first.",
                                () -> confirmation = "restore");
                    }
                    by += 28;
                    // Clear is offered only when revision is above 0, so an inspect that returns
                    // revision 0 hides it.
                    if (revision > 0L) {
                        button(g, "Clear cloud backup", x + 12, by, w - 24,
                                "Review clearing cloud settings. Local settings are preserved; the revision remains to reject stale writes.",
                                () -> confirmation = "clear");
                    }
                }
            }
        }
        // Content bottom plus 29 in unscrolled terms, minus the viewport bottom; content ending at
        // 400 with scroll 0 and y + h - 42 at 350 gives 79.
        maxScroll = Math.max(0, by + 29 + scroll - (y + h - 42));
        // Re-clamped because the layout may have shrunk since the last frame.
        scroll = Math.clamp(scroll, 0, maxScroll);
        if (!hits.isEmpty()) {
            // Underlines the focused button inside the clip.
            Hit selected = hits.get(Math.floorMod(focus, hits.size()));
            g.fill(selected.x, selected.y + 20, selected.x + selected.w, selected.y + 21, 0xFFFFB3C6);
        }
        g.disableScissor();
        // Drawn outside the scissor at a fixed y and added last; visible() and keyPressed
        // recognise it by that y.
        button(g, "Close", x + w - 76, y + h - 31, 64,
                "Return to account settings. Unfinished reads are cancelled; an already submitted write may finish on the server.",
                this::onClose);
        if (!hits.isEmpty()) {
            Hit selected = hits.get(Math.floorMod(focus, hits.size()));
            // Close was added after the clipped underline pass, so its underline is drawn here.
            if (selected.y == y + h - 31) {
                g.fill(selected.x, selected.y + 20, selected.x + selected.w, selected.y + 21, 0xFFFFB3C6);
            }
        }
        super.extractRenderState(g, mx, my, delta);
        // Only the first visible hit under the pointer gets a tooltip.
        for (Hit hit : hits) {
            if (visible(hit) && inside(mx, my, hit)) {
                g.setTooltipForNextFrame(
                        font, font.split(Component.literal(hit.help), Math.min(300, width - 24)), mx, my);
                break;
            }
        }
    }

    private boolean visible(Hit hit) {
        // Close always counts as visible; other buttons only when fully inside the clipped area.
        return hit.y == y + h - 31 || hit.y >= y + 31 && hit.y + 21 <= y + h - 40;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // Scrolls only over the content area, 24 px per wheel step, positive dy moving the content
        // down.
        if (mx >= x && mx < x + w && my >= y + 31 && my < y + h - 40) {
            scroll = Math.clamp(scroll - (int) (dy * 24.0), 0, maxScroll);
            return true;
        }
        return super.mouseScrolled(mx, my, dx, dy);
    }

    private static boolean inside(double mx, double my, Hit hit) {
        return mx >= hit.x && mx < hit.x + hit.w && my >= hit.y && my < hit.y + 21;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean doubled) {
        if (e.button() == 1) {
            // Runs the first visible hit under the pointer on a copy of hits, consuming the click.
            for (Hit hit : List.copyOf(hits)) {
                if (visible(hit) && inside(e.x(), e.y(), hit)) {
                    hit.action.run();
                    return true;
                }
            }
        }
        return super.mouseClicked(e, doubled);
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        if (e.isEscape()) {
            onClose();
            return true;
        }
        if (e.isCycleFocus() && !hits.isEmpty()) {
            // Tab moves forward, Shift+Tab back, wrapping at both ends.
            focus = Math.floorMod(focus + (e.hasShiftDown() ? -1 : 1), hits.size());
            Hit hit = hits.get(focus);
            // Scrolls the newly focused button fully into view; Close is fixed, so it is skipped.
            if (hit.y != y + h - 31) {
                if (hit.y < y + 31) {
                    scroll = Math.max(0, scroll - (y + 31 - hit.y));
                } else if (hit.y + 21 > y + h - 40) {
                    scroll = Math.min(maxScroll, scroll + hit.y + 21 - (y + h - 40));
                }
            }
            return true;
        }
        if (e.isConfirmation() && !hits.isEmpty()) {
            hits.get(Math.floorMod(focus, hits.size())).action.run();
            return true;
        }
        return super.keyPressed(e);
    }

    @Override
    public void removed() {
        // Setting closed makes current() false, so the reply handler for the cancelled future does
        // nothing.
        closed = true;
        if (operation != null) {
            operation.cancel(false);
        }
    }

    @Override
    public void onClose() {
        ClientGui.setScreen(minecraft, parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
