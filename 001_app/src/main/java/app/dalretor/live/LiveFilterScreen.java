/*
 * Lets the player edit the live event filter for one platform and event type at a time, for the
 * Minecraft account that was active when the screen opened. Each frame rereads the rule from
 * LiveRuntime, rebuilds the row list, draws the fully visible rows and records their positions in
 * hits, so clicks only reach rows drawn in the last frame. Clicks and the confirm key pass a row's
 * action through run, which rechecks the account and turns argument or state exceptions into the
 * red status line. Rule edits go through change, which reads the stored rule, applies a
 * transformation and writes the result back. Text fields open LiveValueScreen with a callback that
 * parses the input before calling change.
 */
package app.dalretor.live;

import app.dalretor.ClientGui;
import app.dalretor.Entitlements;
import app.dalretor.market.UiPrefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** Per-event presentation and queue-admission rules for the active account. */
public final class LiveFilterScreen extends Screen {
    /**
     * Screen restored by onClose.
     */
    private final Screen parent;
    /**
     * Captured once at construction, and every later check compares against it, so switching
     * accounts while the screen is open disables editing instead of editing the new account's
     * rules.
     */
    private final UUID owner;
    /**
     * Current selection; the rows show and edit the rule stored under this platform and kind pair.
     */
    private String platform = "twitch", kind = "follow";
    /**
     * Last error from an action; while blank, the runtime's rulesProblem text is shown instead.
     */
    private String problem = "";
    /**
     * Panel geometry recomputed each frame in extractRenderState and reused by the mouse handlers;
     * top and bottom bound the scrolling row area.
     */
    private int x, y, w, h, top, bottom;
    /**
     * Pixel offset into the row list, clamped on each render to the range the row count allows.
     */
    private int scroll;
    /**
     * Index of the highlighted row in rows; clicking a row also moves it there.
     */
    private int focus;
    /**
     * Set by the focus-cycling keys and cleared by a row click; while set, the focused row's help
     * shows as a tooltip when no row is hovered.
     */
    private boolean keyboardMode;
    /**
     * One row: label and value text, hover help, and the action run on click or confirm.
     */
    private record Row(String label, String value, String help, Runnable action) {}
    /**
     * Screen y of a drawn row plus its index, rebuilt each frame for mouse hit testing.
     */
    private record Hit(int y, int index, Row row) {}
    private final List<Row> rows = new ArrayList<>();
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Cycle order of the Platform row; the values match LivePolicy.PLATFORMS.
     */
    private static final List<String> PROVIDERS = List.of("twitch", "youtube", "kick", "tiktok");

    public LiveFilterScreen(Screen parent) {
        super(Component.literal("Live event filters"));
        this.parent = parent;
        owner = LiveRuntime.INSTANCE.profile();
    }
    /**
     * True only while owner is non-null and equals both the runtime's active profile and the
     * signed-in user's profile id; a null owner makes every check fail, so no rows are ever built.
     */
    private boolean current() {
        return owner != null && owner.equals(LiveRuntime.INSTANCE.profile())
            && minecraft != null && minecraft.getUser() != null
            && owner.equals(minecraft.getUser().getProfileId());
    }
    /**
     * Event types offered for the current platform; the default branch serves kick. The first
     * entry is the kind chosen after a platform switch, for example youtube starts at subscribe
     * because follow is not offered there.
     */
    private List<String> kinds() {
        return switch (platform) {
            case "twitch" -> List.of("follow", "subscribe", "gift", "cheer", "chat");
            case "youtube" -> List.of("subscribe", "gift", "cheer", "chat");
            case "tiktok" -> List.of("follow", "subscribe", "gift", "like", "share", "chat");
            default -> List.of("follow", "subscribe", "gift", "chat");
        };
    }
    /**
     * Status text for the Platform row help: the entitlement message when live auction access is
     * missing, otherwise the adapter's status phase, with kick as the default branch.
     */
    private String connection() {
        if (!Entitlements.liveAuction()) return "Auction or All Access required";
        var live = LiveRuntime.INSTANCE;
        return switch (platform) {
            case "twitch" -> live.twitch.status().phase();
            case "youtube" -> live.youtube.status().phase();
            case "tiktok" -> live.tiktok.status().phase();
            default -> live.kick.status().phase();
        };
    }
    private void row(String label, String value, String help, Runnable action) {
        rows.add(new Row(label, value, help, action));
    }
    /**
     * Each rule edit passes here: the account is rechecked, then the stored rule is transformed
     * and saved. Rule's constructor validates the result, so out-of-range input surfaces as
     * IllegalArgumentException.
     */
    private void change(UnaryOperator<LivePolicy.Rule> action) {
        if (!current()) throw new IllegalStateException(
            "Minecraft account changed; close and reopen this screen.");
        var live = LiveRuntime.INSTANCE;
        live.setRule(platform, kind, action.apply(live.rule(platform, kind)));
    }
    /**
     * Each non-null argument replaces the matching field and null keeps the old value;
     * eventCooldownSeconds is always carried over unchanged, which is why the all-viewers cooldown
     * row builds its Rule directly.
     */
    private LivePolicy.Rule copy(LivePolicy.Rule r, Boolean queue, Boolean alert,
            Long quantity, Map<String, String> values, Boolean missing, Integer cooldown,
            List<String> terms) {
        return new LivePolicy.Rule(queue == null ? r.queue() : queue,
            alert == null ? r.alert() : alert,
            quantity == null ? r.minimumQuantity() : quantity,
            values == null ? r.minimumValues() : values,
            missing == null ? r.showMissing() : missing,
            cooldown == null ? r.viewerCooldownSeconds() : cooldown,
            terms == null ? r.keywords() : terms, r.eventCooldownSeconds());
    }
    /**
     * Opens the text editor with this screen as its parent; save receives the entered text.
     */
    private void edit(String title, String value, String help, Consumer<String> save) {
        ClientGui.setScreen(minecraft, new LiveValueScreen(this, title, value, help, save));
    }
    /**
     * Rebuilt on each frame, so values and help text follow the stored rule.
     */
    private void rows() {
        rows.clear();
        var live = LiveRuntime.INSTANCE;
        // While stored rules need recovery, the recovery row is the only row offered.
        if (live.rulesNeedRecovery()) {
            row("Recover unreadable / unsaved rules", "Preserve + reset",
                "Keep the original rules file beside a new default file for this Minecraft account. This resets all live event filters for the account; queue/history and provider consent remain. Use only to recover a reported rules storage problem.",
                live::recoverRules);
            return;
        }
        // Snapshot for the displayed values; the actions reread the rule through change.
        var r = live.rule(platform, kind);
        row("Platform", platform, "Delivery status: " + connection()
            + ". Choose an implemented adapter. Auction or All Access and the broadcaster's authorization are required for delivery. Selecting a platform does not connect it.",
            () -> { platform = PROVIDERS.get((PROVIDERS.indexOf(platform) + 1) % PROVIDERS.size());
                kind = kinds().getFirst(); });
        row("Event type", kind,
            "Only event types delivered by the selected adapter are offered. These rules affect new events; existing waiting entries keep their current status.",
            () -> kind = kinds().get((kinds().indexOf(kind) + 1) % kinds().size()));
        // Shown OFF only when both queue and alert are off.
        row("Enable this event", !r.queue() && !r.alert() ? "OFF" : "ON",
            "Turn this platform/event completely off, including alerts and the waiting list. Turning it on restores its default display/queue switches while preserving your limits.",
            () -> change(old -> {
                // If either switch is on, both become false through the false && default terms;
                // otherwise both come back from the kind's defaults. Example: chat defaults to
                // queue on and alert off, so enabling chat gives queue ON and alert OFF. Limits
                // stay because the other arguments are null.
                boolean enabled = old.queue() || old.alert();
                var d = LivePolicy.Rule.defaults(kind);
                return copy(old, !enabled && d.queue(), !enabled && d.alert(),
                    null, null, null, null, null);
            }));
        row("Add to waiting queue", r.queue() ? "ON" : "OFF",
            "Default ON. Also requires the general Queue gifts/follows/chat switch. OFF records a deduplicated skipped entry; a separately enabled alert can still display.",
            () -> change(old -> copy(old, !old.queue(), null, null, null, null, null, null)));
        row("Display alert", r.alert() ? "ON" : "OFF",
            "Independent of queue admission. Chat alerts start OFF. Requires Live effects and the connected provider. OFF can collect the event silently. No game command is sent.",
            () -> change(old -> copy(old, null, !old.alert(), null, null, null, null, null)));
        row("Minimum quantity", Long.toString(r.minimumQuantity()),
            "Default 1; whole quantities from 1 to 1,000,000,000. Quantity is the provider's event count or combo count, not a currency conversion.",
            () -> edit("Minimum quantity", Long.toString(r.minimumQuantity()),
                "Whole quantity from 1 to 1,000,000,000.", value -> {
                    // Non-numeric text gets a specific message here; the 1 to 1,000,000,000 range
                    // is enforced later by Rule's constructor.
                    long n;
                    try { n = Long.parseLong(value.strip()); }
                    catch (Exception e) { throw new IllegalArgumentException("Enter a whole quantity."); }
                    change(old -> copy(old, null, null, n, null, null, null, null));
                }));
        // Rule keeps minimum values in a sorted map, so this text lists units alphabetically, and
        // it is also the editor's starting text.
        String values = String.join(",", r.minimumValues().entrySet().stream()
            .map(e -> e.getKey() + "=" + e.getValue()).toList());
        row("Minimum values by unit", values.isBlank() ? "None" : values,
            "Default no value minimum. Exact native units only: bits, memberships, kicks, jewels, diamonds, or a currency such as USD. Unconfigured/missing units use the next control. Viewer spend is not creator payout.",
            () -> edit("Native-unit minimums", values,
                "Examples: diamonds=100,kicks=500,USD=5.25. Exact units; no conversion. Empty removes all minimums. Up to 32 units, non-negative values with at most 6 decimals.",
                value -> {
                    // Sorted, so the saved order does not depend on input order.
                    Map<String, String> map = new TreeMap<>();
                    // The -1 limit keeps empty trailing fields, so input ending in a comma yields
                    // an empty field that fails the pair check instead of being dropped.
                    if (!value.isBlank()) for (String field : value.split(",", -1)) {
                        String[] p = field.strip().split("=", -1);
                        // A field must split into exactly two parts, and a repeated unit makes
                        // putIfAbsent return the earlier value, so malformed pairs and duplicates
                        // are both rejected. Unit names and amounts are checked by Rule's
                        // constructor.
                        if (p.length != 2 || map.putIfAbsent(p[0].strip(), p[1].strip()) != null)
                            throw new IllegalArgumentException("Use distinct unit=value pairs separated by commas.");
                    }
                    change(old -> copy(old, null, null, null, map, null, null, null));
                }));
        row("Missing / unconfigured unit", r.showMissing() ? "Show" : "Hide",
            "Default Show. When value minimums exist, choose whether an event without a matching unit/value may pass. Different currencies, diamonds, KICKs, Jewels and memberships are never compared.",
            () -> change(old -> copy(old, null, null, null, null, !old.showMissing(), null, null)));
        row("Same viewer cooldown", r.viewerCooldownSeconds() + " seconds",
            "Limit repeat events from one viewer. Defaults: likes/shares 30s, follows 60s, chat 2s. Gifts and cheers have no default cooldown. Zero disables this limit.",
            () -> edit("Viewer cooldown", Integer.toString(r.viewerCooldownSeconds()),
                "Whole seconds from 0 to 3600. Applies to this platform and event type.", value -> {
                    // The 0 to 3600 range is enforced by Rule's constructor.
                    int n; try { n = Integer.parseInt(value.strip()); }
                    catch (Exception e) { throw new IllegalArgumentException("Enter whole seconds."); }
                    change(old -> copy(old, null, null, null, null, null, n, null));
                }));
        row("All viewers cooldown", r.eventCooldownSeconds() + " seconds",
            "Limit this event across all viewers on this channel. Likes default to one alert/queue entry per 10 seconds, even with many viewers. Separate event types and platforms stay independent; gifts/cheers default to no limit.",
            () -> edit("All viewers cooldown", Integer.toString(r.eventCooldownSeconds()),
                "Whole seconds from 0 to 3600. Zero disables this limit.", value -> {
                    int n; try { n = Integer.parseInt(value.strip()); }
                    catch (Exception e) { throw new IllegalArgumentException("Enter whole seconds."); }
                    // Built directly because copy never changes eventCooldownSeconds.
                    change(old -> new LivePolicy.Rule(old.queue(), old.alert(), old.minimumQuantity(),
                        old.minimumValues(), old.showMissing(), old.viewerCooldownSeconds(), old.keywords(), n));
                }));
        row("Required keywords", r.keywords().isEmpty() ? "None" : String.join(",", r.keywords()),
            "Default none. Accept when event detail contains at least one case-insensitive keyword. Up to 16 terms of 64 characters. Text remains display data, never a command.",
            () -> edit("Required keywords", String.join(",", r.keywords()),
                "Comma-separated alternatives. A matching term permits the event. Empty disables keyword filtering.", value -> {
                    // Blank input clears the requirement. Otherwise empty items such as the middle
                    // of a,,b reach Rule's constructor, which rejects blank terms and does the
                    // lower-casing and deduplication.
                    List<String> terms = value.isBlank() ? List.of() :
                        Arrays.stream(value.split(",", -1)).map(String::strip).toList();
                    change(old -> copy(old, null, null, null, null, null, null, terms));
                }));
        // Writes the kind's defaults directly rather than through change; run still checks the
        // account first.
        row("Reset this event's filters", "Reset",
            "Reset only this provider/type to defaults. Does not delete queue/history, change provider consent, or connect an account.",
            () -> live.setRule(platform, kind, LivePolicy.Rule.defaults(kind)));
    }
    /**
     * Shared entry point for clicks and the confirm key. The account check here also blocks
     * view-only actions such as platform cycling after an account switch; a successful action
     * clears the previous error.
     */
    private void run(Runnable action) {
        try {
            if (!current()) throw new IllegalStateException(
                "Minecraft account changed; close and reopen this screen.");
            action.run();
            problem = "";
        } catch (IllegalArgumentException | IllegalStateException e) {
            // Only argument and state exceptions are shown; any other exception propagates.
            problem = e.getMessage() == null ? "Could not change live rules." : e.getMessage();
        }
    }
    @Override public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        // The panel is at most 500 by 360 and keeps a 10 pixel margin in smaller windows; the row
        // area leaves 48 pixels for the header and the footer.
        w = Math.min(500, width - 20); h = Math.min(360, height - 20);
        x = (width - w) / 2; y = (height - h) / 2;
        top = y + 48; bottom = y + h - 48;
        // After an account switch, rows are cleared so nothing is drawn or clickable, and the
        // account error replaces any earlier message.
        if (current()) rows(); else {
            rows.clear();
            problem = "Minecraft account changed; close and reopen this screen.";
        }
        // Rows are 21 pixels tall on a 25 pixel pitch. Example: 12 rows in a 264 pixel area (h of
        // 360) give a maximum scroll of 300 - 264 = 36.
        int maxScroll = Math.max(0, rows.size() * 25 - (bottom - top));
        scroll = Math.clamp(scroll, 0, maxScroll); hits.clear();
        g.fill(0, 0, width, height, 0x90000000);
        g.fill(x, y, x + w, y + h, 0xff161018); g.fill(x, y, x + w, y + 2, UiPrefs.INSTANCE.accentColor);
        g.text(font, "Live event filters", x + 12, y + 12, 0xffffffff, false);
        g.text(font, "Local rules for this Minecraft account", x + 12, y + 29, 0xffcccccc, false);
        // Keeps focus valid when the row count shrinks, as when the recovery row replaces the
        // normal list.
        focus = Math.clamp(focus, 0, Math.max(0, rows.size() - 1));
        String help = null;
        g.enableScissor(x + 8, top, x + w - 8, bottom);
        int ry = top - scroll;
        for (int i = 0; i < rows.size(); i++, ry += 25) {
            // Rows only partly inside the area are neither drawn nor added to hits, so they cannot
            // be clicked.
            var r = rows.get(i); if (ry < top || ry + 21 > bottom) continue;
            boolean hot = mx >= x + 12 && mx < x + w - 12 && my >= ry && my < ry + 21;
            g.fill(x + 12, ry, x + w - 12, ry + 21, hot || i == focus ? 0xff3c3040 : 0xff211c28);
            g.text(font, font.plainSubstrByWidth(r.label, w - 200), x + 17, ry + 6, 0xffededf5, false);
            g.text(font, font.plainSubstrByWidth(r.value, 160), x + w - 177, ry + 6, 0xffffb3c6, false);
            hits.add(new Hit(ry, i, r));
            // A hovered row's help always wins: a focused row earlier in the list is overwritten
            // here, and a focused row later in the list is skipped by the help == null test.
            if (hot) help = r.help;
            else if (keyboardMode && help == null && i == focus)
                help = r.help;
        }
        g.disableScissor();
        // A local action error takes precedence over the runtime's rules storage message.
        String message = problem.isBlank() ? LiveRuntime.INSTANCE.rulesProblem() : problem;
        g.text(font, font.plainSubstrByWidth(message, w - 92), x + 12, y + h - 36, 0xffff9999, false);
        g.fill(x + w - 76, y + h - 31, x + w - 12, y + h - 9, 0xff302a38);
        g.text(font, "Close", x + w - 62, y + h - 24, 0xffffffff, false);
        super.extractRenderState(g, mx, my, delta);
        if (help != null) g.setTooltipForNextFrame(font, font.split(Component.literal(help),
            Math.min(330, width - 24)), mx, my);
    }
    @Override public boolean mouseClicked(MouseButtonEvent e, boolean doubled) {
        // Only events with button code 1 reach the Close and row hit tests; others go to the
        // default handling.
        if (e.button() != 1) return super.mouseClicked(e, doubled);
        // Same rectangle as the Close box drawn in extractRenderState.
        if (e.x() >= x + w - 76 && e.x() < x + w - 12 && e.y() >= y + h - 31 && e.y() < y + h - 9) {
            onClose(); return true;
        }
        // Tests against positions from the last frame, which lists only fully visible rows.
        for (var hit : hits) if (e.x() >= x + 12 && e.x() < x + w - 12
                && e.y() >= hit.y && e.y() < hit.y + 21) {
            // A click ends keyboard mode, so the help tooltip follows the mouse again.
            keyboardMode = false;
            focus = hit.index;
            run(hit.row.action);
            return true;
        }
        return super.mouseClicked(e, doubled);
    }
    @Override public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // Ignores wheel movement outside the row area. Positive dy lowers the offset by 25 pixels
        // per notch; the upper bound is applied at the next render.
        if (mx < x || mx > x + w || my < top || my > bottom) return false;
        scroll = Math.max(0, scroll - (int) (dy * 25));
        return true;
    }
    @Override public boolean keyPressed(KeyEvent e) {
        if (e.isEscape()) { onClose(); return true; }
        // With no rows, as after an account switch, keys fall through to the default handling.
        if (rows.isEmpty()) return super.keyPressed(e);
        // Key 82 moves focus backwards, key 81 forwards.
        if (e.isCycleFocus() || e.key() == 81 || e.key() == 82) {
            keyboardMode = true;
            // Shift reverses the cycle-focus key.
            int direction = e.hasShiftDown() || e.key() == 82 ? -1 : 1;
            // floorMod wraps both ways; for example, moving back from focus 0 with 12 rows lands
            // on 11.
            focus = Math.floorMod(focus + direction, rows.size());
            // Scrolls just enough to show the focused row whole: the lower bound brings its bottom
            // to the area's bottom edge and the upper bound brings its top to the top edge.
            // Example: focus 11 in a 264 pixel area clamps scroll into 36 to 275.
            scroll = Math.clamp(scroll, Math.max(0, (focus + 1) * 25 - (bottom - top)), focus * 25);
            return true;
        }
        if (e.isConfirmation()) {
            // Runs the focused row as a click would, including the account check.
            run(rows.get(focus).action); return true;
        }
        return super.keyPressed(e);
    }
    @Override public void onClose() { ClientGui.setScreen(minecraft, parent); }
    /**
     * Opening this screen does not pause the game.
     */
    @Override public boolean isPauseScreen() { return false; }
}
