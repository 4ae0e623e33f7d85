/*
 * Draws a modal, scrollable panel with the community market status, consent-dependent hints,
 * pending and skipped counts, and each usable shared quote from the CommunityMarketRuntime view.
 * The layout is rebuilt on every render pass. extractRenderState recomputes the panel bounds,
 * clears hits and records where each button was drawn. The mouse, scroll and key handlers then act
 * on those recorded positions and on maxScroll from the last frame. The profile id is captured at
 * construction and checked against the live user before account-bound text or actions are shown or
 * run, so a switched account disables them until the screen is reopened.
 */
package app.dalretor.market.sync;

import app.dalretor.ClientGui;
import app.dalretor.account.AccountConnectionScreen;
import app.dalretor.market.MoneyFmt;
import app.dalretor.market.UiPrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class CommunitySyncScreen extends Screen {
    /**
     * Screen restored by onClose when the panel is dismissed with Escape or the Close button.
     */
    private final Screen parent;
    /**
     * Profile id at construction; null when no client or user was available, which makes current()
     * false for the screen's whole lifetime.
     */
    private final UUID owner;
    /**
     * Panel bounds, scroll offset and keyboard focus index; bounds and maxScroll only hold real
     * values after the first render pass.
     */
    private int x, y, w, h, scroll, maxScroll, focus;
    /**
     * Screen y of a drawn button, its tooltip text and its action; hits are kept in drawing order,
     * which is also the Tab focus order.
     */
    private record Hit(int y, String help, Runnable action) {}
    private final List<Hit> hits = new ArrayList<>();

    public CommunitySyncScreen(Screen parent) {
        super(Component.literal("Community market"));
        this.parent = parent;
        Minecraft c = Minecraft.getInstance();
        owner = c != null && c.getUser() != null ? c.getUser().getProfileId() : null;
    }

    /**
     * True only while the logged-in profile still matches the one captured at construction.
     */
    private boolean current() {
        return owner != null && minecraft != null && minecraft.getUser() != null
                && owner.equals(minecraft.getUser().getProfileId());
    }

    private int paragraph(GuiGraphicsExtractor g, String text, int by, int color) {
        for (FormattedCharSequence line : font.split(Component.literal(text), w - 28)) {
            g.text(font, line, x + 14, by, color, false);
            by += 12;
        }
        return by;
    }

    /**
     * Draws a 22-pixel button and registers it as the next hit; it gets the focus outline when
     * focus equals the index it is about to take. Returns by plus 28, which leaves a 6-pixel gap.
     */
    private int button(GuiGraphicsExtractor g, String text, int by, String help, Runnable action) {
        g.fill(x + 12, by, x + w - 12, by + 22, 0xFF302A38);
        if (focus == hits.size()) {
            g.fill(x + 12, by, x + w - 12, by + 1, UiPrefs.INSTANCE.accentColor);
            g.fill(x + 12, by + 21, x + w - 12, by + 22, UiPrefs.INSTANCE.accentColor);
        }
        g.text(font, font.plainSubstrByWidth(text, w - 34), x + 17, by + 7, 0xFFFFFFFF, false);
        hits.add(new Hit(by, help, action));
        return by + 28;
    }

    /**
     * A hit counts only when its whole 22-pixel height lies inside the clipped content band, so a
     * partly scrolled-out button ignores clicks and tooltips.
     */
    private boolean visible(Hit hit) {
        return hit.y >= y + 32 && hit.y + 22 <= y + h - 38;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        // The panel is at most 460 by 360 pixels, keeps a 12-pixel margin in smaller windows, and
        // is centred.
        w = Math.min(460, width - 24);
        h = Math.min(360, height - 24);
        x = (width - w) / 2;
        y = (height - h) / 2;
        // Hits are rebuilt every frame so their y values follow the current scroll.
        hits.clear();
        var rt = CommunityMarketRuntime.instance();
        var state = rt.view();
        g.fill(0, 0, width, height, 0xA0000000);
        g.fill(x, y, x + w, y + h, 0xFF161018);
        g.fill(x, y, x + w, y + 2, UiPrefs.INSTANCE.accentColor);
        g.text(font, "Community market", x + 12, y + 12, 0xFFFFFFFF, false);
        // Content is clipped to the band between the title and the Close button; visible and
        // mouseScrolled use the same band.
        g.enableScissor(x + 8, y + 32, x + w - 8, y + h - 38);
        // Content starts 4 pixels under the top of the clip and moves up by the scroll offset.
        int by = y + 36 - scroll;
        by = paragraph(g, current() ? state.state() : "Minecraft account changed; reopen this screen", by, 0xFFFFB3C6);
        by += 8;
        by = paragraph(g,
                "Separate auction asks and order bids. Estimates may differ from the next available listing.",
                by, 0xFFEDEDF5);
        by += 8;
        by = paragraph(g,
                "Market collection and shared prices are always active. Open listing pages to "
                        + "contribute real observations automatically.",
                by, 0xFF88FFAA);
        by += 8;
        // The account button is added only for the captured account, so after a switch hits stays
        // empty and Tab or Enter does nothing.
        if (current()) {
            by = button(g, "Connect / check my Minecraft account", by,
                    "Verify this device to deliver its queued public market observations. "
                            + "This does not enable private history backup.",
                    () -> ClientGui.setScreen(minecraft, new AccountConnectionScreen(this)));
        }
        by = paragraph(g, "Pending uploads: " + state.pending() + " · Skipped captures: " + state.skipped(),
                by, 0xFFBBBBCC);
        by += 8;
        by = paragraph(g,
                "Credentials and private records are never part of market contributions. "
                        + "Private trade/payment backups are optional and have their own consent.",
                by, 0xFFBBBBCC);
        by += 8;
        // The hint appears only when download consent is on and the quote list is empty.
        if (state.consent().download() && state.quotes().isEmpty()) {
            by = paragraph(g, "Open an auction or Orders listing page to request matching community estimates. "
                    + "No fresh shared quote is available yet.", by, 0xFFEDEDF5);
            by += 8;
        }
        // Quotes are listed in reverse of the view's order, and any quote not usable at the
        // current time is skipped. The age is clamped at zero so an observation time ahead of the
        // local clock never shows as negative.
        for (CommunityQuoteCache.Quote quote : state.quotes().reversed()) {
            if (!quote.usable(System.currentTimeMillis())) continue;
            by = paragraph(g, (quote.key().market().equals("auction") ? "AH ask · " : "Orders bid · ")
                            + quote.key().item() + " · " + MoneyFmt.format(quote.unit()) + "/ea",
                    by, 0xFFEDEDF5);
            by = paragraph(g, quote.sourceLabel() + " · "
                            + Math.max(0, (System.currentTimeMillis() - quote.observedAt()) / 1000) + "s old · "
                            + (quote.key().variant().equals("base") ? "standard item" : "specific variant"),
                    by, 0xFFBBBBCC);
            by += 8;
        }
        // maxScroll is the unscrolled bottom of the content minus the bottom of the view. For
        // example, with y 0, h 360 and content ending at 400 unscrolled, it is 400 - 320 = 80.
        // Clamping scroll here corrects it when the window or the content shrinks.
        maxScroll = Math.max(0, by + scroll - (y + h - 40));
        scroll = Math.clamp(scroll, 0, maxScroll);
        g.disableScissor();
        // The Close button sits below the clip band and never scrolls; mouseClicked tests the same
        // rectangle.
        g.fill(x + 12, y + h - 30, x + 82, y + h - 9, 0xFF302A38);
        g.text(font, "Close", x + 27, y + h - 24, 0xFFFFFFFF, false);
        super.extractRenderState(g, mx, my, delta);
        // A tooltip is set only for a fully visible hovered hit, wrapped to at most 300 pixels.
        for (Hit hit : hits) {
            if (visible(hit) && mx >= x + 12 && mx < x + w - 12 && my >= hit.y && my < hit.y + 22) {
                g.setTooltipForNextFrame(font, font.split(Component.literal(hit.help), Math.min(300, width - 24)), mx, my);
            }
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean doubled) {
        // Only button index 1 is handled here; every other button goes straight to the superclass.
        if (e.button() != 1) return super.mouseClicked(e, doubled);
        if (e.x() >= x + 12 && e.x() < x + 82 && e.y() >= y + h - 30 && e.y() < y + h - 9) {
            onClose();
            return true;
        }
        // Actions run only for the captured account. The loop runs over a copy so a change to hits
        // during an action cannot break the iteration.
        if (current()) {
            for (Hit hit : List.copyOf(hits)) {
                if (visible(hit) && e.x() >= x + 12 && e.x() < x + w - 12 && e.y() >= hit.y && e.y() < hit.y + 22) {
                    hit.action.run();
                    return true;
                }
            }
        }
        return super.mouseClicked(e, doubled);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // Scrolling works only over the clipped content band; each wheel unit moves 24 pixels,
        // clamped to the last frame's maxScroll.
        if (mx >= x && mx < x + w && my >= y + 32 && my < y + h - 38) {
            scroll = Math.clamp(scroll - (int) (dy * 24), 0, maxScroll);
            return true;
        }
        return super.mouseScrolled(mx, my, dx, dy);
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        if (e.isEscape()) {
            onClose();
            return true;
        }
        // Tab moves focus forward and Shift+Tab moves it back, wrapping with floorMod. Scroll then
        // moves just far enough to bring the focused button fully into view, using positions from
        // the last frame.
        if (e.isCycleFocus() && !hits.isEmpty()) {
            focus = Math.floorMod(focus + (e.hasShiftDown() ? -1 : 1), hits.size());
            Hit hit = hits.get(focus);
            // For example, with y 10 the top edge is 42, so a hit at 30 is 12 too high and scroll
            // 50 becomes 38.
            if (hit.y < y + 32) scroll = Math.max(0, scroll - y - 32 + hit.y);
            else if (hit.y + 22 > y + h - 38) scroll = Math.min(maxScroll, scroll + hit.y + 22 - (y + h - 38));
            return true;
        }
        // Enter runs the focused action; floorMod keeps a focus index left from a longer list
        // within range.
        if (e.isConfirmation() && current() && !hits.isEmpty()) {
            hits.get(Math.floorMod(focus, hits.size())).action.run();
            return true;
        }
        return super.keyPressed(e);
    }

    @Override
    public void onClose() {
        ClientGui.setScreen(minecraft, parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this panel is open.
        return false;
    }
}
