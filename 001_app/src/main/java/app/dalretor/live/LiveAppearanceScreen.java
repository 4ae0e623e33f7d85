/*
 * Builds a scrollable settings panel for live alert appearance, where each row shows a label, its
 * current value and a hover tooltip, and runs an action when clicked or confirmed by keyboard. The
 * row list is rebuilt from the preference singletons on every frame, so displayed values always
 * reflect the latest saved state. Numeric, color and template rows open a LiveValueScreen editor
 * with a save callback, while toggles and cycles write immediately and persist. Rendering records
 * the on-screen position of each drawn row, and mouse clicks are resolved against those recorded
 * positions. Errors raised by an action are caught and shown as a red message line.
 */
package app.dalretor.live;

import app.dalretor.ClientGui;
import app.dalretor.DalreTorClientConfig;
import app.dalretor.auction.AuctionPrefs;
import app.dalretor.hud.ClientLiveEffects;
import app.dalretor.market.UiPrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A local, display-only live alert appearance center. */
public final class LiveAppearanceScreen extends Screen {
    private final Screen parent;
    /**
     * Panel bounds, the visible list band from top to bottom, the pixel scroll offset and the
     * focused row index, all recomputed or clamped each frame in extractRenderState.
     */
    private int x, y, w, h, top, bottom, scroll, focus;
    /**
     * Message from the last failed action; cleared whenever an action completes without throwing.
     */
    private String problem = "";
    private String previewKind = "gift";
    /**
     * Set by Tab-style navigation and cleared by a row click; only while set does the focused row
     * supply the tooltip without being hovered.
     */
    private boolean keyboardMode;

    private record Row(String label, String value, String help, Runnable action) {}
    /**
     * Screen y of a row as drawn in the last frame, so clicks map to what was actually visible.
     */
    private record Hit(int y, int index, Row row) {}
    private final List<Row> rows = new ArrayList<>();
    private final List<Hit> hits = new ArrayList<>();

    public LiveAppearanceScreen(Screen parent) {
        super(Component.literal("Live alert appearance"));
        this.parent = parent;
    }

    private void row(String label, String value, String help, Runnable action) {
        rows.add(new Row(label, value, help, action));
    }

    private void edit(String title, String value, String help, Consumer<String> save) {
        ClientGui.setScreen(minecraft, new LiveValueScreen(this, title, value, help, save));
    }

    /**
     * Every direct write is followed by a save of AuctionPrefs, so changes persist without any
     * confirm step.
     */
    private void set(String field, Object value) {
        LiveAppearance.set(field, value);
        AuctionPrefs.INSTANCE.save();
    }

    /**
     * The field must be a key of LiveAppearance.NUMBERS, since its range is read to build the help
     * text. The editor is seeded with the value read when the rows were built, and text that is
     * not an integer is rejected with an IllegalArgumentException before set is called.
     */
    private void number(String label, String field, String unit, String help) {
        int current = LiveAppearance.number(field);
        var range = LiveAppearance.NUMBERS.get(field);
        row(label, current + unit, help + " Range " + range.min() + "–" + range.max() + ".",
                () -> edit(label, Integer.toString(current),
                        help + " Enter a whole value from " + range.min() + " to " + range.max() + ".",
                        value -> {
                            int n;
                            try { n = Integer.parseInt(value.strip()); }
                            catch (NumberFormatException e) { throw new IllegalArgumentException("Enter a whole value."); }
                            set(field, n);
                        }));
    }

    /**
     * Clears and refills rows each frame. Lambdas capture values such as current numbers and
     * template text as they stood at rebuild time, which is why the list is rebuilt rather than
     * kept.
     */
    private void rows() {
        rows.clear();
        AuctionPrefs p = AuctionPrefs.INSTANCE;
        ClientLiveEffects fx = ClientLiveEffects.INSTANCE;

        row("Live effects", DalreTorClientConfig.INSTANCE.clientLiveEffects ? "ON" : "OFF",
                "Enable alert display, sounds and particles. Provider authorization and event filters remain separate. "
                        + "Turning off discards pending presentation alerts; it does not clear the waiting queue.",
                () -> {
                    // The new state is written both to the client config and to
                    // UiPrefs.localFeatures, and only UiPrefs is saved here.
                    boolean next = !DalreTorClientConfig.INSTANCE.clientLiveEffects;
                    DalreTorClientConfig.INSTANCE.setLocalFeature("clientLiveEffects", next);
                    UiPrefs.INSTANCE.localFeatures.put("clientLiveEffects", next);
                    UiPrefs.INSTANCE.save();
                });

        number("Alert duration", "liveToastDurationMs", " ms",
                "How long each alert remains visible. Default 5600 milliseconds. "
                        + "A maximum of 64 short-lived alerts can wait; waiting-queue entries are separate.");
        number("Alert width", "liveToastWidth", " px",
                "Alert width in Minecraft GUI pixels. The panel fits the current screen; long text is shortened visually.");
        number("Alert opacity", "liveToastOpacity", "%",
                "Background opacity. Text remains fully opaque for readability.");
        number("Alert volume", "liveToastVolume", "%",
                "Volume multiplier for live alert sounds only. Minecraft's sound controls still apply. Zero is silent.");
        List<String> sounds = List.of("Layered default", "Chime", "Pop", "Level up", "Silent");
        // The stored index must lie between 0 and 4 to pick a label. Clicking wraps with modulo,
        // so 4 ("Silent") advances to 0 ("Layered default").
        row("Alert sound", sounds.get(LiveAppearance.number("liveToastSound")),
                "Choose the existing layered sound or one built-in sound. Silent disables live audio. "
                        + "No downloads or external sound files.",
                () -> set("liveToastSound", (LiveAppearance.number("liveToastSound") + 1) % sounds.size()));
        number("Particles per alert", "liveToastParticles", "",
                "Screen particle count, capped at 64. Local world effects are additionally capped at 16. Zero disables particles.");
        row("Particle motion", p.liveToastMotion ? "ON" : "OFF",
                "Turn off both screen and local world particles for a quieter display. Alert text and audio are controlled separately.",
                () -> set("liveToastMotion", !p.liveToastMotion));
        row("Emoji / emote images", p.liveEmoteImages ? "ON" : "OFF",
                "Display Unicode emoji and native Twitch/Kick emotes as static images in live alerts. Images load from fixed public asset hosts; "
                        + "text stays as fallback. Third-party emotes and YouTube/TikTok custom stickers may not be supplied by their APIs. "
                        + "Twemoji graphics: CC BY 4.0; credits on the download page.",
                () -> set("liveEmoteImages", !p.liveEmoteImages));
        row("Action-bar message", p.liveToastOverlayMessage ? "ON" : "OFF",
                "Also display the live message in Minecraft's action bar. Turn off to avoid replacing other action-bar information.",
                () -> set("liveToastOverlayMessage", !p.liveToastOverlayMessage));
        row("Displayed-event counters", p.liveToastCounters ? "ON" : "OFF",
                "Show quantities from displayed gifts, follows and subscriptions for this Minecraft session. These are display counters, "
                        + "not a cash balance or an earnings estimate.",
                () -> set("liveToastCounters", !p.liveToastCounters));
        row("Alert text color", String.format("#%06X", LiveAppearance.number("liveToastTextColor")),
                "Choose a six-digit RGB text color. Badge colors still identify event types. Very dark colors can reduce readability.",
                () -> edit("Alert text color", String.format("%06X", LiveAppearance.number("liveToastTextColor")),
                        "Six hexadecimal digits, for example F2F2FA.", hexInput -> {
                            // Strips whitespace and one leading '#', so "#f2f2fa" becomes
                            // "f2f2fa", is accepted and stored as 0xF2F2FA. Any other length or a
                            // non-hex character is rejected.
                            String hex = hexInput.strip().replaceFirst("^#", "");
                            if (!hex.matches("[0-9a-fA-F]{6}")) {
                                throw new IllegalArgumentException("Enter six hexadecimal digits.");
                            }
                            set("liveToastTextColor", Integer.parseInt(hex, 16));
                        }));
        // Only the low 24 bits are shown, so the alpha byte never appears in the value text.
        row("Alert accent", String.format("#%06X", UiPrefs.INSTANCE.effectsAccent & 0xFFFFFF),
                "Cycle the existing accent presets. The same accent is used by the draggable live toast and its color picker.",
                () -> {
                    int[] colors = UiPrefs.ACCENT_PRESETS;
                    // Finds the last preset matching the current accent on RGB alone and moves one
                    // step past it. With four presets, a match at index 3 yields 4 % 4 = 0. When
                    // nothing matches, index stays 0 and the first preset is chosen.
                    int index = 0;
                    for (int k = 0; k < colors.length; k++) {
                        if ((colors[k] & 0xFFFFFF) == (UiPrefs.INSTANCE.effectsAccent & 0xFFFFFF)) {
                            index = k + 1;
                        }
                    }
                    UiPrefs.INSTANCE.setEffectsAccent(colors[index % colors.length]);
                });
        row("Lock alert position", UiPrefs.INSTANCE.effectsLocked ? "ON" : "OFF",
                "When unlocked, drag the toast's title during gameplay. Lock it to prevent accidental movement.",
                UiPrefs.INSTANCE::toggleEffectsLock);
        row("Reset alert position", "Center top",
                "Return the live toast to its default position. The next frame fits it within the current screen.",
                () -> UiPrefs.INSTANCE.setEffectsPos(-1, -1));

        number("Live dock width", "liveDockWidth", " px",
                "Logical width of the live queue dock. Its scale is applied separately and constrained to fit the screen.");
        number("Live dock scale", "liveDockScale", "%",
                "Resize the entire live queue dock, including its text. Oversized settings automatically fit smaller GUI resolutions.");
        number("Live dock opacity", "liveDockOpacity", "%",
                "Background opacity of the live queue dock. Text remains fully opaque.");
        row("Reset live dock position", "Top right",
                "Keep stream events away from Minecraft chat. The panel is hidden when empty; Live dock in the gear menu controls visibility.",
                () -> { p.liveX = -1; p.liveY = -1; p.save(); });

        List<String> labels = List.of("Gift text", "Follow text", "Subscription text", "Chat text", "Cheer text", "Other event text");
        // Labels are matched to TEMPLATES by position, so TEMPLATES may hold at most six names, in
        // this order.
        for (int i = 0; i < LiveAppearance.TEMPLATES.size(); i++) {
            String field = LiveAppearance.TEMPLATES.get(i);
            String label = labels.get(i);
            String value;
            // Reads the template through a public AuctionPrefs field of that name. Any reflection
            // failure becomes an IllegalStateException, which run reports as a message.
            try { value = (String) AuctionPrefs.class.getField(field).get(p); }
            catch (Exception e) { throw new IllegalStateException(e); }
            row(label, value.isEmpty() ? "Default" : value,
                    "Display-only template. Available placeholders: {user}, {detail}, {kind}, {quantity}, {value}, {unit}, {platform}. "
                            + "Empty restores default wording. Values stay in the provider's native units; no money conversion.",
                    () -> edit(label, value, "Up to 256 characters. Empty uses default wording. "
                            + "Placeholders: {user}, {detail}, {kind}, {quantity}, {value}, {unit}, {platform}.",
                            next -> set(field, next)));
        }

        List<String> kinds = List.of("gift", "follow", "subscribe", "chat", "cheer");
        row("Preview event type", previewKind,
                "Select a sample type. Preview does not create a provider event, queue entry, admission receipt or session counter.",
                () -> previewKind = kinds.get((kinds.indexOf(previewKind) + 1) % kinds.size()));
        row("Preview alert", "Show sample",
                "Uses current appearance and sound settings. Requires Live effects ON and Auction or All Access. "
                        + "This is a local sample, not proof of provider delivery.",
                () -> fx.preview(previewKind));
        // The action is a no-op; the row exists only to show the counters and their help text.
        row("Presentation backlog", fx.pendingAlerts() + " pending · " + fx.omittedAlerts() + " omitted",
                "Alerts wait for the current toast instead of replacing it. Backlog is limited to 64 entries and two minutes; "
                        + "gifts can replace waiting chat when full. Expiry/overflow affects presentation only, not waiting-queue admission.",
                () -> {});
    }

    /**
     * Only IllegalArgumentException and IllegalStateException are turned into a message; a null
     * message falls back to generic text.
     */
    private void run(Runnable action) {
        try { action.run(); problem = ""; }
        catch (IllegalArgumentException | IllegalStateException e) {
            problem = Objects.toString(e.getMessage(), "Could not change live appearance.");
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        rows();
        // The panel is capped at 520 × 380 with a 10 px margin. The list band excludes 46 px of
        // header and 45 px of footer.
        w = Math.min(520, width - 20);
        h = Math.min(380, height - 20);
        x = (width - w) / 2;
        y = (height - h) / 2;
        top = y + 46;
        bottom = y + h - 45;
        // Maximum scroll is total row height (25 px per row) minus the band height. For example,
        // 28 rows give 700 px, and a 380 px panel has a 289 px band, so scroll is capped at 411.
        scroll = Math.clamp(scroll, 0, Math.max(0, rows.size() * 25 - (bottom - top)));
        focus = Math.clamp(focus, 0, rows.size() - 1);
        // Hit rectangles are rebuilt from scratch, so a click only reaches rows drawn in the most
        // recent frame.
        hits.clear();

        g.fill(0, 0, width, height, 0x90000000);
        g.fill(x, y, x + w, y + h, 0xFF161018);
        g.fill(x, y, x + w, y + 2, UiPrefs.INSTANCE.accentColor);
        g.text(font, "Live alert appearance", x + 12, y + 12, 0xFFFFFFFF, false);
        g.text(font, font.plainSubstrByWidth(
                "Local display preferences · previews use sample events", w - 24), x + 12, y + 28, 0xFFCCCCCC, false);

        String help = null;
        g.enableScissor(x + 8, top, x + w - 8, bottom);
        int ry = top - scroll;
        for (int i = 0; i < rows.size(); i++, ry += 25) {
            Row r = rows.get(i);
            // Rows that would extend past either edge of the band are skipped entirely. Partly
            // visible rows are neither drawn nor clickable.
            if (ry < top || ry + 21 > bottom) continue;
            boolean hot = mx >= x + 12 && mx < x + w - 12 && my >= ry && my < ry + 21;
            g.fill(x + 12, ry, x + w - 12, ry + 21, hot || i == focus ? 0xFF3C3040 : 0xFF211C28);
            g.text(font, font.plainSubstrByWidth(r.label, w - 200), x + 17, ry + 6, 0xFFEDEDF5, false);
            g.text(font, font.plainSubstrByWidth(r.value, 160), x + w - 177, ry + 6, 0xFFFFB3C6, false);
            hits.add(new Hit(ry, i, r));
            // The hovered row's help wins. Otherwise, in keyboard mode, the focused row supplies
            // it if no earlier row already did.
            if (hot) help = r.help;
            else if (keyboardMode && help == null && i == focus) help = r.help;
        }
        g.disableScissor();

        g.text(font, font.plainSubstrByWidth(problem, w - 100), x + 12, y + h - 32, 0xFFFF9999, false);
        // These close-button bounds must match the hit test in mouseClicked.
        g.fill(x + w - 76, y + h - 31, x + w - 12, y + h - 9, 0xFF302A38);
        g.text(font, "Close", x + w - 62, y + h - 24, 0xFFFFFFFF, false);
        super.extractRenderState(g, mx, my, delta);
        if (help != null) {
            // The tooltip is wrapped to at most 330 px, or narrower on small screens, and anchored
            // at the mouse position.
            g.setTooltipForNextFrame(font, font.split(Component.literal(help), Math.min(330, width - 24)), mx, my);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean doubled) {
        // Events whose button index isn't 1 go straight to the superclass without reaching the
        // rows or the close button.
        if (e.button() != 1) return super.mouseClicked(e, doubled);
        if (e.x() >= x + w - 76 && e.x() < x + w - 12 && e.y() >= y + h - 31 && e.y() < y + h - 9) {
            onClose();
            return true;
        }
        for (Hit hit : hits) {
            if (e.x() >= x + 12 && e.x() < x + w - 12 && e.y() >= hit.y && e.y() < hit.y + 21) {
                // A click moves focus to the clicked row and leaves keyboard mode, so hover
                // governs the tooltip again.
                keyboardMode = false;
                focus = hit.index;
                run(hit.row.action);
                return true;
            }
        }
        return super.mouseClicked(e, doubled);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // Scrolling is consumed only over the panel's width and the list band's height.
        if (mx < x || mx > x + w || my < top || my > bottom) return false;
        // One wheel notch moves one 25 px row. Only the lower bound is enforced here; the upper
        // bound is applied by the next frame's clamp.
        scroll = Math.max(0, scroll - (int) (dy * 25));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        if (e.isEscape()) { onClose(); return true; }
        if (rows.isEmpty()) return super.keyPressed(e);
        // The cycle-focus key, and keys 81 and 82, step focus; Shift or key 82 reverses direction.
        if (e.isCycleFocus() || e.key() == 81 || e.key() == 82) {
            keyboardMode = true;
            int direction = e.hasShiftDown() || e.key() == 82 ? -1 : 1;
            // floorMod wraps in both directions, so stepping back from row 0 lands on the last
            // row.
            focus = Math.floorMod(focus + direction, rows.size());
            // Scrolls just enough to show the focused row fully. For focus 20 and a 289 px band,
            // scroll is kept between 525 − 289 = 236 and 500.
            scroll = Math.clamp(scroll, Math.max(0, (focus + 1) * 25 - (bottom - top)), focus * 25);
            return true;
        }
        if (e.isConfirmation()) {
            run(rows.get(focus).action);
            return true;
        }
        return super.keyPressed(e);
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void onClose() { ClientGui.setScreen(minecraft, parent); }
}
