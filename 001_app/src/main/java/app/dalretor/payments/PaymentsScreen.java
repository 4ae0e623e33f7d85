/*
 * Renders a payments window with three tabs: History lists this account and server's receipts with
 * repay buttons, Settings lists preference rows, and Dock shows active notification cards. Each
 * frame recomputes the layout, then clears and refills the clickable target list while drawing, so
 * mouse clicks and Tab/Enter navigation act on whatever the previous frame registered. Settings
 * rows are rebuilt from AuctionPrefs and PaymentPreferences on every frame. Toggle rows change a
 * field in place, and value rows open a PaymentValueScreen whose callback stores the parsed input.
 * A Dock card's Receipts button narrows History to that card's receipt ids until the History tab
 * button clears the filter.
 */
package app.dalretor.payments;

import app.dalretor.ClientGui;
import app.dalretor.auction.AuctionPrefs;
import app.dalretor.auction.PayBackDock;
import app.dalretor.market.MoneyFmt;
import app.dalretor.market.UiPrefs;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** History, payment settings and a current notification overview. */
public final class PaymentsScreen extends Screen {
    /**
     * One settings line: the label is drawn at left, the value is the current setting shown at
     * right, help is the hover text, and action runs when the row is clicked or confirmed.
     */
    private record Row(String label, String value, String help, Runnable action) {}

    /**
     * Screen restored by onClose, so Escape and Close return to wherever this screen was opened
     * from.
     */
    private final Screen parent;
    private final List<Row> rows = new ArrayList<>();
    /**
     * tab is 0 for History, 1 for Settings and 2 for Dock; scroll is a pixel offset into the
     * active tab's list; x, y, w, h, top and bottom are recomputed every frame and also serve the
     * scroll hit test.
     */
    private int tab, scroll, x, y, w, h, top, bottom;
    /**
     * focus indexes rows on the Settings tab, and targetFocus indexes targets for Tab navigation;
     * both are reduced with floorMod on use because the list sizes change between frames.
     */
    private int focus, targetFocus;
    private boolean keyboardTargets;
    /**
     * An empty set means no filter; a non-empty set limits History to receipts whose id it
     * contains.
     */
    private Set<String> receiptFilter = Set.of();
    /**
     * A clickable area registered while drawing; its height is always taken as 20 in hit tests,
     * and help is shown when the pointer is over it.
     */
    private record Target(int x, int y, int w, String help, Runnable action) {}
    private final List<Target> targets = new ArrayList<>();

    public PaymentsScreen(Screen parent) {
        super(Component.literal("Payments"));
        this.parent = parent;
    }

    private void row(String label, String value, String help, Runnable action) {
        rows.add(new Row(label, value, help, action));
    }

    /**
     * Reads the current preference values each time, so labels always reflect the latest state
     * after an action or an edit. PaymentPreferences fields are saved by the wrapper that runs a
     * row's action, while AuctionPrefs rows call a.save() inside their own lambdas.
     */
    private void rows() {
        rows.clear();
        PaymentPreferences p = PaymentPreferences.INSTANCE;
        AuctionPrefs a = AuctionPrefs.INSTANCE;
        row("One-click repayment", a.payBackOneClick ? "Send now" : "OFF",
                "ON sends the selected receipt once. OFF fills chat or copies a command. No automatic payment is triggered by receiving money.",
                () -> { a.payBackOneClick = !a.payBackOneClick; a.save(); });
        row("When one-click is off", "clipboard".equals(a.payMode) ? "Copy" : "Fill chat",
                "Fill opens chat for review. Copy only puts the command on your clipboard. A legacy Send mode is ignored while one-click is OFF.",
                () -> { a.payMode = "clipboard".equals(a.payMode) ? "fill" : "clipboard"; a.save(); });
        row("Repayment chat buttons", p.buttons ? "ON" : "OFF", "Show 1:1 and 2× buttons on incoming receipts. The current repayment mode and account permissions are checked again when clicked.",
                () -> p.buttons = !p.buttons);
        row("Color payment chat", a.colorMoneyChat ? "ON" : "OFF", "Apply incoming/outgoing colors while preserving existing links and hover information.",
                () -> { a.colorMoneyChat = !a.colorMoneyChat; a.save(); });
        // The value is drawn as # plus six uppercase hex digits of the stored int, and the same
        // text prefills the editor.
        row("Incoming color", "#%06X".formatted(p.incomingColor), "Enter any six-digit hexadecimal color for incoming messages and notifications.",
                () -> edit("Incoming color", "#%06X".formatted(p.incomingColor), "Six hexadecimal digits, such as #88FFAA.",
                        v -> p.incomingColor = PaymentValueScreen.color(v)));
        row("Outgoing color", "#%06X".formatted(p.outgoingColor), "Enter an exact outgoing payment color. This changes presentation only.",
                () -> edit("Outgoing color", "#%06X".formatted(p.outgoingColor), "Six hexadecimal digits, such as #FF9999.",
                        v -> p.outgoingColor = PaymentValueScreen.color(v)));
        // toPlainString prefills the editor with the exact stored amount instead of the
        // abbreviated MoneyFmt display.
        row("Hide chat below", MoneyFmt.format(a.hidePaidYouBelow), "Enter the minimum incoming amount shown in chat. K/M/B accepted. Hidden receipts still enter local history.",
                () -> edit("Hide chat below", BigDecimal.valueOf(a.hidePaidYouBelow).toPlainString(), "Exact amount; K/M/B accepted. Zero shows all.",
                        v -> { a.hidePaidYouBelow = PaymentValueScreen.amount(v); a.save(); }));
        row("Small-payment filter", a.hideSmallAlways ? "Always" : "During auction", "Choose whether the chat minimum applies all the time or only while an auction runs.",
                () -> { a.hideSmallAlways = !a.hideSmallAlways; a.save(); });
        row("Hide chat dividers", a.hideHashDividers ? "ON" : "OFF", "Hide pure decorative divider lines. Other messages remain visible.",
                () -> { a.hideHashDividers = !a.hideHashDividers; a.save(); });

        row("Payment notifications", a.showPayDock ? "ON" : "OFF", "Display recent payments in a HUD dock. OFF hides notifications without deleting history.",
                () -> { a.showPayDock = !a.showPayDock; a.save(); });
        row("Notification minimum", MoneyFmt.format(p.minimum), "Enter the minimum in-game amount that creates a notification; independent of the chat filter.",
                () -> edit("Notification minimum", BigDecimal.valueOf(p.minimum).toPlainString(), "Exact amount; K/M/B accepted. Zero shows all.",
                        v -> p.minimum = PaymentValueScreen.amount(v)));
        row("Incoming notifications", p.incoming ? "ON" : "OFF", "Show incoming payments meeting the minimum.", () -> p.incoming = !p.incoming);
        row("Outgoing notifications", p.outgoing ? "ON" : "OFF", "Show outgoing payments meeting the minimum.", () -> p.outgoing = !p.outgoing);
        row("Duration", p.duration + " seconds", "Enter a notification lifetime from 2 to 60 seconds.",
                () -> edit("Duration", Integer.toString(p.duration), "Whole seconds, from 2 to 60.",
                        v -> p.duration = PaymentValueScreen.integer(v, 2, 60)));
        row("Dock width", p.width + " px", "Enter an exact width in GUI-scaled pixels, from 160 to 360.",
                () -> edit("Dock width", Integer.toString(p.width), "GUI-scaled pixels, from 160 to 360.",
                        v -> p.width = PaymentValueScreen.integer(v, 160, 360)));
        // Cycles through 1 to 6: 3 becomes 4, and 6 wraps back to 1.
        row("Visible cards", Integer.toString(p.visible), "Show up to 1–6 notifications. History remains available when a card disappears.",
                () -> p.visible = p.visible % 6 + 1);
        // p.anchor indexes the five labels directly; the action cycles it through 0 to 4 and wraps
        // back to 0.
        row("Position", (new String[]{"Top right", "Top left", "Bottom right", "Bottom left", "Custom"})[p.anchor],
                "Choose a corner or your custom position. Layout editing uses a separate screen and never clicks inventory controls.",
                () -> p.anchor = (p.anchor + 1) % 5);
        row("Edit dock layout", p.locked ? "Locked" : "Unlocked", "Open a labelled preview. Unlock, drag or use arrow keys, then lock. The normalized position adapts to window size. No payments are sent.",
                () -> ClientGui.setScreen(minecraft, new PaymentDockLayoutScreen(this)));
        // Steps up by 0.05 with a cap of 1.5; once the value reaches 1.49 or more the next click
        // wraps it to 0.65. The 1.49 threshold absorbs floating-point drift from repeated
        // additions.
        row("Dock scale", Math.round(p.scale * 100) + "%", "Scale text and cards together from 65% to 150%. The dock shrinks further if needed to fit the window.",
                () -> p.scale = p.scale >= 1.49 ? 0.65 : Math.min(1.5, p.scale + 0.05));
        row("Group same player", p.groupSeconds == 0 ? "OFF" : p.groupSeconds + " seconds", "Group same-player, same-direction receipts received within this window, up to 20 per card. History and repayment remain individual; no combined payment is sent.",
                () -> edit("Group window", Integer.toString(p.groupSeconds), "Seconds from 0 (off) to 30.",
                        v -> p.groupSeconds = PaymentValueScreen.integer(v, 0, 30)));
        row("Animation", (new String[]{"None", "Fade", "Slide + fade"})[p.animation], "Animate new and expiring cards. OFF shows static cards. Animation changes no receipt or payment state.",
                () -> p.animation = (p.animation + 1) % 3);
        // Steps by 0.1 and wraps to 0.2 at the top, so 0.9 becomes 1.0 and the following click
        // gives 0.2.
        row("Background opacity", Math.round(p.opacity * 100) + "%", "Background opacity from 20% to 100%. Text retains its color.",
                () -> p.opacity = p.opacity >= .99 ? .2 : Math.min(1, p.opacity + .1));
        row("Sound", p.sound ? "ON" : "OFF", "Play a short notification sound; at most once per second during a burst.", () -> p.sound = !p.sound);
        // Same stepping as opacity, except that the wrap goes to 0, so the cycle includes silence.
        row("Sound volume", Math.round(p.volume * 100) + "%", "Payment notification volume from 0% to 100%, in 10% steps.", () -> p.volume = p.volume >= .99 ? 0 : Math.min(1, p.volume + .1));
        row("Sound cooldown", p.soundCooldownMs + " ms", "Minimum time between notification sounds, 250–10000 ms. Suppressed sounds never discard receipts or cards.",
                () -> edit("Sound cooldown", Integer.toString(p.soundCooldownMs), "Milliseconds, from 250 to 10000.",
                        v -> p.soundCooldownMs = PaymentValueScreen.integer(v, 250, 10_000)));
        row("Defer in menus", p.deferInMenus ? "ON" : "OFF", "Hide HUD notifications while menus are open to keep order dialogs unobstructed. Receipt history continues recording.",
                () -> p.deferInMenus = !p.deferInMenus);
        row("Preview notification", "Preview", "Display a labelled example. It sends no payment and adds no receipt or trade entry.",
                () -> PayBackDock.INSTANCE.preview());
        row("Reset notification display", "Reset", "Restore notification thresholds, colors, size, grouping, animation, sound and layout defaults. Keeps receipts, repayment state, one-click mode and chat filters.", p::resetDisplay);
    }

    /**
     * Opens the value editor with this screen as its parent; accept receives the entered text and
     * stores the parsed result in the chosen field.
     */
    private void edit(String title, String value, String description, Consumer<String> accept) {
        ClientGui.setScreen(minecraft, new PaymentValueScreen(this, title, value, description, accept));
    }

    /**
     * Chooses hover text from the label. Any label not listed, such as the Dock tab's Receipts
     * button, gets the default receipts text.
     */
    private void btn(GuiGraphicsExtractor g, String l, int bx, int by, int bw, int mx, int my, Runnable a) {
        String help = switch (l) {
            case "History" -> "Show all recognized payment receipts for the current account and server.";
            case "Settings" -> "Configure repayment, chat and notification preferences.";
            case "Dock" -> "Inspect recent notifications. Open individual receipts before repaying a grouped card.";
            case "Close" -> "Return to the previous screen.";
            default -> "Open the individual receipts behind this notification; no payment is sent.";
        };
        btn(g, l, bx, by, bw, mx, my, help, a);
    }

    /**
     * Draws a 20-pixel-high button, highlighted while hovered, and registers it as a click and
     * keyboard target for this frame.
     */
    private void btn(GuiGraphicsExtractor g, String l, int bx, int by, int bw, int mx, int my, String help, Runnable a) {
        g.fill(bx, by, bx + bw, by + 20, hit(mx, my, bx, by, bw, 20) ? 0xFF514052 : 0xFF302A38);
        g.text(font, l, bx + 5, by + 6, -1, false);
        targets.add(new Target(bx, by, bw, help, a));
    }

    @Override public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float d) {
        // Caps the panel at 480 by 360 with a 10-pixel margin and centres it. The list viewport
        // runs from 61 pixels below the panel top, under the tab buttons, to 36 pixels above its
        // bottom, over the Close row. With h = 360 the viewport is 263 pixels tall.
        w = Math.min(480, width - 20); h = Math.min(360, height - 20); x = (width - w) / 2; y = (height - h) / 2; top = y + 61; bottom = y + h - 36;
        // Targets are rebuilt from scratch during drawing, so stale buttons from another tab or
        // scroll position cannot receive clicks.
        targets.clear();
        g.fill(0, 0, width, height, 0x90000000); g.fill(x, y, x + w, y + h, 0xF0161018);
        g.fill(x, y, x + w, y + 2, UiPrefs.INSTANCE.accentColor); g.text(font, "Payments", x + 12, y + 12, -1, false);
        btn(g, "History", x + 12, y + 32, 76, mx, my, () -> { tab = 0; scroll = 0; receiptFilter = Set.of(); });
        btn(g, "Settings", x + 94, y + 32, 76, mx, my, () -> { tab = 1; scroll = 0; });
        btn(g, "Dock", x + 176, y + 32, 60, mx, my, () -> { tab = 2; scroll = 0; });
        btn(g, "Close", x + w - 64, y + h - 28, 52, mx, my, this::onClose);
        if (!PaymentRuntime.INSTANCE.storageError().isEmpty()) g.text(font, font.plainSubstrByWidth(PaymentRuntime.INSTANCE.storageError(), w - 88), x + 10, y + h - 21, 0xFFFF9999, false);
        if (tab == 1) {
            // Clamps scroll to the list height minus the viewport. With the 28 rows at a 25-pixel
            // pitch and a 263-pixel viewport, the maximum is 700 − 263 = 437.
            rows(); scroll = Math.clamp(scroll, 0, Math.max(0, rows.size() * 25 - (bottom - top)));
            Row tip = null; int ry = top - scroll; g.enableScissor(x + 8, top, x + w - 8, bottom);
            for (int i = 0; i < rows.size(); i++, ry += 25) {
                // Rows that only partly fit are skipped rather than clipped, so every drawn row is
                // fully clickable; the scissor is an extra guard.
                Row r = rows.get(i); if (ry < top || ry + 21 > bottom) continue;
                boolean hot = hit(mx, my, x + 12, ry, w - 24, 21); g.fill(x + 12, ry, x + w - 12, ry + 21, hot || i == focus ? 0xFF3C3040 : 0xFF211C28);
                // The registered action runs the row's action and then saves PaymentPreferences,
                // which persists toggles of its fields that do not save themselves.
                g.text(font, font.plainSubstrByWidth(r.label, w - 180), x + 17, ry + 6, 0xFFEDEDF5, false); g.text(font, r.value, x + w - 156, ry + 6, 0xFFFFB3C6, false); targets.add(new Target(x + 12, ry, w - 24, r.help, () -> { r.action.run(); PaymentPreferences.INSTANCE.save(); })); if (hot) tip = r; }
            g.disableScissor(); if (tip != null) help(g, tip.help, mx, my);
        } else if (tab == 2) {
            // Cards use a 61-pixel pitch for their 56-pixel height, and the scroll limit is
            // computed with the same pitch.
            var cards = PayBackDock.INSTANCE.cards(); scroll = Math.clamp(scroll, 0, Math.max(0, cards.size() * 61 - (bottom - top))); int ry = top - scroll;
            g.enableScissor(x + 8, top, x + w - 8, bottom);
            if (cards.isEmpty()) g.text(font, "No active notifications. Full receipts remain in History.", x + 12, top + 10, 0xFFCCCCCC, false);
            for (var c : cards) { if (ry >= top && ry + 56 <= bottom) {
                g.fill(x + 12, ry, x + w - 12, ry + 56, 0xFF211C28); g.text(font, font.plainSubstrByWidth((c.preview() ? "PREVIEW · " : "") + c.player(), w - 135), x + 17, ry + 6, 0xFFEDEDF5, false);
                g.text(font, MoneyFmt.format(c.total().doubleValue()) + " · " + (c.incoming() ? "received" : "sent"), x + 17, ry + 21, 0xFFFFB3C6, false);
                g.text(font, c.receipts().size() + " receipts · " + PayBackDock.state(c), x + 17, ry + 38, 0xFFCCCCCC, false);
                // Copies the card's receipt ids into the filter, then switches to History at the
                // top, so History shows only the receipts behind this card.
                if (!c.receipts().isEmpty()) btn(g, "Receipts", x + w - 95, ry + 17, 78, mx, my, () -> { receiptFilter = Set.copyOf(c.receipts()); tab = 0; scroll = 0; });
            } ry += 61; }
            g.disableScissor();
        } else {
            // Lists recent receipts for the current scope, keeping all of them when no filter is
            // set.
            var all = PaymentRuntime.INSTANCE.book.recent(PaymentRuntime.scope()).stream().filter(r -> receiptFilter.isEmpty() || receiptFilter.contains(r.id())).toList();
            scroll = Math.clamp(scroll, 0, Math.max(0, all.size() * 43 - (bottom - top))); int ry = top - scroll;
            g.enableScissor(x + 8, top, x + w - 8, bottom);
            if (all.isEmpty()) g.text(font, "No server payment receipts for this account/server yet.", x + 12, top + 10, 0xFFCCCCCC, false);
            for (var r : all) { if (ry >= top && ry + 39 <= bottom) {
                // A receipt with no recorded action shows Ready; otherwise the state name of the
                // action is shown.
                var a = PaymentRuntime.INSTANCE.book.action(r.id()); String state = a == null ? "Ready" : a.state().name();
                g.fill(x + 12, ry, x + w - 12, ry + 39, 0xFF211C28); g.text(font, font.plainSubstrByWidth((r.direction() == PaymentBook.Direction.IN ? "Received from " : "Sent to ") + r.player(), w - 130), x + 17, ry + 5, 0xFFEDEDF5, false);
                g.text(font, MoneyFmt.format(Double.parseDouble(r.amount())) + " · " + state, x + 17, ry + 21, 0xFFFFB3C6, false);
                // Repay buttons are offered only for incoming receipts that have no action yet,
                // with a 1× and a 2× multiple.
                if (r.direction() == PaymentBook.Direction.IN && a == null) { repayButton(g, r, 1, x + w - 106, ry + 9, 40, mx, my); repayButton(g, r, 2, x + w - 61, ry + 9, 36, mx, my); }
            } ry += 43; }
            g.disableScissor();
        }
        // Marks the keyboard-focused target with a one-pixel underline along the bottom edge of
        // its 20-pixel area.
        if (keyboardTargets && !targets.isEmpty()) { Target t = targets.get(Math.floorMod(targetFocus, targets.size())); g.fill(t.x, t.y + 19, t.x + t.w, t.y + 20, 0xFFFFB3C6); }
        // Only the first hovered target shows its help, so overlapping areas never stack tooltips.
        for (Target t : targets) if (hit(mx, my, t.x, t.y, t.w, 20)) { help(g, t.help, mx, my); break; }
        super.extractRenderState(g, mx, my, d);
    }

    /**
     * Builds the command text only for the tooltip; the click calls repay with the receipt id and
     * multiple. If building the command throws IllegalArgumentException, a grey dash is drawn and
     * no target is registered, so that receipt cannot be repaid from here.
     */
    private void repayButton(GuiGraphicsExtractor g, PaymentBook.Receipt r, int multiple, int bx, int by, int bw, int mx, int my) {
        try {
            String command = PaymentRuntime.INSTANCE.book.command(r.id(), multiple, PaymentRuntime.scope());
            // The tooltip prefix follows the same order as the settings: one-click wins, otherwise
            // clipboard mode means Copy, and anything else means Fill chat.
            String mode = AuctionPrefs.INSTANCE.payBackOneClick ? "Send once: " : "clipboard".equals(AuctionPrefs.INSTANCE.payMode) ? "Copy: " : "Fill chat: ";
            btn(g, multiple == 1 ? "1:1" : "2x", bx, by, bw, mx, my, mode + command + ". The current mode and account/server are checked again on click.",
                    () -> PaymentRuntime.INSTANCE.repay(r.id(), multiple));
        } catch (IllegalArgumentException invalid) { g.text(font, "—", bx + 7, by + 6, 0xFF777777, false); }
    }

    /**
     * Places the box 8 pixels right of and 15 below the pointer, clamped 8 pixels inside the
     * window, and wraps the text into at most 6 lines. Three lines give a height of 3 × 11 + 12 =
     * 45.
     */
    private void help(GuiGraphicsExtractor g, String text, int mx, int my) {
        int bw = Math.min(310, width - 16), bx = Math.clamp(mx + 8, 8, width - bw - 8);
        List<String> lines = new ArrayList<>();
        while (!text.isEmpty() && lines.size() < 6) {
            String part = font.plainSubstrByWidth(text, bw - 14);
            // Stops when not even one character fits the width; without this the loop would never
            // consume the text.
            if (part.isEmpty()) break;
            lines.add(part);
            text = text.substring(part.length()).stripLeading();
        }
        int bh = lines.size() * 11 + 12, by = Math.clamp(my + 15, 8, height - bh - 8);
        g.fill(bx, by, bx + bw, by + bh, 0xFF302634); int ly = by + 6;
        for (String l : lines) { g.text(font, l, bx + 7, ly, -1, false); ly += 11; }
    }
    /**
     * Half-open bounds: the right and bottom edges fall outside, so adjacent areas never both
     * match.
     */
    private boolean hit(double mx, double my, int bx, int by, int bw, int bh) { return mx >= bx && mx < bx + bw && my >= by && my < by + bh; }
    @Override public boolean mouseClicked(MouseButtonEvent e, boolean b) {
        // Only events with button 1 run a target, looping over a copy of the last frame's list;
        // the first hit consumes the click.
        if (e.button() == 1) for (Target t : List.copyOf(targets)) if (hit(e.x(), e.y(), t.x, t.y, t.w, 20)) { t.action.run(); return true; }
        return super.mouseClicked(e, b);
    }
    @Override public boolean mouseScrolled(double mx, double my, double dx, double sy) {
        // Each scroll unit moves 30 pixels, and positive sy scrolls toward the top. Only the lower
        // bound is applied here; the next frame clamps the upper bound.
        if (hit(mx, my, x, top, w, bottom - top)) { scroll = Math.max(0, scroll - (int) (sy * 30)); return true; }
        return super.mouseScrolled(mx, my, dx, sy);
    }
    @Override public boolean keyPressed(KeyEvent e) {
        if (e.isEscape()) { onClose(); return true; }
        // The first Tab press enters keyboard mode on the first target, or on the last with Shift.
        // Later presses step forward or backward with wraparound.
        if (e.isCycleFocus() && !targets.isEmpty()) { if (keyboardTargets) targetFocus = Math.floorMod(targetFocus + (e.hasShiftDown() ? -1 : 1), targets.size()); else { keyboardTargets = true; targetFocus = e.hasShiftDown() ? targets.size() - 1 : 0; } return true; }
        // Confirming a keyboard-focused target runs it and leaves keyboard mode. This check comes
        // before the Settings confirmation, so Enter follows Tab focus first.
        if (keyboardTargets && e.isConfirmation() && !targets.isEmpty()) { targets.get(Math.floorMod(targetFocus, targets.size())).action.run(); keyboardTargets = false; return true; }
        // On Settings, key 81 moves row focus forward and key 82 backward, with wraparound, and
        // scrolls to centre the row. Focus 10 with a 263-pixel viewport gives scroll 250 − 131 =
        // 119.
        if (tab == 1 && !rows.isEmpty() && (e.key() == 81 || e.key() == 82)) { keyboardTargets = false; focus = Math.floorMod(focus + (e.key() == 81 ? 1 : -1), rows.size()); scroll = Math.max(0, focus * 25 - (bottom - top) / 2); return true; }
        // Runs the focused row outside keyboard-target mode and saves in the same way as a click.
        if (tab == 1 && e.isConfirmation() && !rows.isEmpty()) { rows.get(Math.floorMod(focus, rows.size())).action.run(); PaymentPreferences.INSTANCE.save(); return true; }
        return super.keyPressed(e);
    }
    @Override public void onClose() { ClientGui.setScreen(minecraft, parent); }
    /**
     * Returning false keeps the game running while this screen is open.
     */
    @Override public boolean isPauseScreen() { return false; }
}
