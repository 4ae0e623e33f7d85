/*
 * Draws a centered, scrollable panel that shows connection status and buttons for Twitch, YouTube,
 * Kick and TikTok, then queue preferences and the list of waiting viewer events. Each render pass
 * rebuilds the clickable regions in hits, so mouse clicks, focus cycling and confirmation keys act
 * on what the last frame drew. Layout fields such as x, w, contentTop and totalHeight are written
 * during rendering and read by the input handlers. The scroll offset only gets its upper bound on
 * the next frame. Buttons delegate to LiveRuntime.INSTANCE, and preference toggles change
 * AuctionPrefs.INSTANCE and save at once.
 */
package app.dalretor.live;

import app.dalretor.ClientGui;
import app.dalretor.Entitlements;
import app.dalretor.auction.AuctionPrefs;
import app.dalretor.market.UiPrefs;
import app.dalretor.payments.LiveQueue;

import com.mojang.blaze3d.Blaze3D;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Consent entry point for viewer-event integrations: Twitch, YouTube, Kick and TikTok connections plus the
 * viewer-event queue controls.
 */
public final class LiveConnectionsScreen extends Screen {
    private final Screen parent;
    /**
     * Panel and viewport geometry, recomputed every frame. focus is an index into hits that can
     * exceed its size after the list shrinks, so every reader clamps it.
     */
    private int x, y, w, h, scroll, contentTop, contentBottom, totalHeight, focus;

    /**
     * A clickable region 20 pixels high, with its tooltip text and the action it runs.
     */
    private record Hit(int x, int y, int w, String help, Runnable action) {}

    /**
     * Rebuilt on every render in drawing order, which is also the order focus cycles through.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Last outcome of opening or copying the Google link. It is only shown under the Google
     * buttons while an authorization link is still active.
     */
    private String browserNotice = "";

    /**
     * The link is checked by YouTubeLoopback.safeAuthorization before it is opened. The outer
     * catch also covers a failed check. The check is then repeated so the link can be copied
     * instead, and if it throws again the notice asks the user to reconnect.
     */
    private void openGoogle(String url) {
        try {
            URI authorization = YouTubeLoopback.safeAuthorization(url);
            Blaze3D.openUri(authorization);
            browserNotice = "Google opened in your default browser. Approve, then return here.";
        } catch (Exception failure) {
            try {
                minecraft.keyboardHandler.setClipboard(
                        YouTubeLoopback.safeAuthorization(url).toString());
                browserNotice = "Browser could not open. Link copied: paste it into your browser.";
            } catch (Exception invalid) {
                browserNotice = "Authorization expired. Disconnect YouTube, then connect again.";
            }
        }
    }

    public LiveConnectionsScreen(Screen parent) {
        super(Component.literal("Stream connections"));
        this.parent = parent;
    }

    /**
     * Draws a 20-pixel button with its label cut to leave 5 pixels on each side. It is registered
     * only when it lies fully between contentTop and contentBottom, so a button clipped by the
     * scissor can be neither clicked nor focused.
     */
    private void button(GuiGraphicsExtractor g, String label, int bx, int by, int bw, String help, Runnable action) {
        g.fill(bx, by, bx + bw, by + 20, 0xFF302A38);
        g.text(font, font.plainSubstrByWidth(label, bw - 10), bx + 5, by + 6, 0xFFFFFFFF, false);
        if (by >= contentTop && by + 20 <= contentBottom) hits.add(new Hit(bx, by, bw, help, action));
    }

    private void line(GuiGraphicsExtractor g, String text, int y, int color) {
        g.text(font, font.plainSubstrByWidth(text, w - 24), x + 12, y, color, false);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float tick) {
        // The panel is at most 520 by 390, keeps a 10-pixel margin in smaller windows, and is
        // centered.
        w = Math.min(520, width - 20);
        h = Math.min(390, height - 20);
        x = (width - w) / 2;
        y = (height - h) / 2;
        // Clearing first keeps hits in step with this frame, because button() appends as it draws.
        hits.clear();
        LiveRuntime live = LiveRuntime.INSTANCE;
        TwitchConnection.Status state = live.twitch.status();
        g.fill(0, 0, width, height, 0x90000000);
        g.fill(x, y, x + w, y + h, 0xF0161018);
        g.fill(x, y, x + w, y + 2, UiPrefs.INSTANCE.accentColor);
        line(g, "Stream connections", y + 12, 0xFFFFFFFF);
        contentTop = y + 32;
        // The scrolled viewport lies below a 32-pixel title band and above a 47-pixel footer. With
        // h = 390 it is 311 pixels tall.
        contentBottom = y + h - 47;
        // Bounds scroll by the content height measured on the previous frame, and Math.max stops
        // the upper bound going negative when the content fits. Example: totalHeight 600 in a
        // 311-pixel viewport allows 0 to 289.
        scroll = Math.clamp(scroll, 0, Math.max(0, totalHeight - (contentBottom - contentTop)));
        int lineY = contentTop - scroll;
        // Everything drawn until disableScissor is clipped to the viewport.
        g.enableScissor(x + 8, contentTop, x + w - 8, contentBottom);
        line(g, "Twitch \u00b7 " + state.phase() + (state.login().isBlank() ? "" : " \u00b7 " + state.login()), lineY, 0xFFFFB3C6);
        line(g, state.detail(), lineY + 16, 0xFFCCCCCC);
        lineY += 36;
        if (!Entitlements.liveAuction()) {
            line(g, "Auction or All Access is required.", lineY, 0xFFFF9999);
            lineY += 24;
        } else {
            // Two buttons share one row. With w = 520, bw = 245, placed at x+12 and x+263 with a
            // 6-pixel gap, and the right one ends 12 pixels from the edge.
            int bw = (w - 30) / 2;
            button(g, "Connect / resume", x + 12, lineY, bw,
                    "Connect your own Twitch channel. Windows protects saved credentials with your login. Other operating systems use session-only credentials.",
                    live::connect);
            button(g, "Disconnect / forget", x + 18 + bw, lineY, bw,
                    "Stop delivery, remove this device's saved credential and attempt to revoke its current Twitch access token.",
                    live::disconnect);
            lineY += 28;
            // The authorization button and user code appear only while a verification URL exists
            // and the current epoch milliseconds are below expiresAt.
            if (!state.verificationUrl().isBlank() && System.currentTimeMillis() < state.expiresAt()) {
                button(g, "Open Twitch authorization", x + 12, lineY, w - 24,
                        "Open Twitch in your system browser and review the read permissions. If browser opening fails, the link is copied to your clipboard.",
                        () -> {
                            // Opens the URI built by TwitchProtocol.activation. On any failure,
                            // the raw verification URL captured from this frame's status is copied
                            // instead.
                            try { Blaze3D.openUri(TwitchProtocol.activation(state.verificationUrl())); }
                            catch (Exception opening) { minecraft.keyboardHandler.setClipboard(state.verificationUrl()); }
                        });
                lineY += 27;
                line(g, "Code: " + state.userCode(), lineY, 0xFFFFD780);
                lineY += 22;
            }
        }
        // One line per event permission. Only the exact value "Enabled" is drawn green; any other
        // value is amber.
        for (Map.Entry<String, String> permission : state.events().entrySet()) {
            line(g, permission.getKey() + ": " + permission.getValue(), lineY,
                    permission.getValue().equals("Enabled") ? 0xFF88FFAA : 0xFFFFD780);
            lineY += 14;
        }
        YouTubeConnection.Status yt = live.youtube.status();
        line(g, "YouTube \u00b7 " + yt.phase(), lineY, 0xFFFFB3C6);
        line(g, yt.detail(), lineY + 16, 0xFFCCCCCC);
        lineY += 36;
        if (Entitlements.liveAuction()) {
            int bw = (w - 30) / 2;
            button(g, "Connect / resume YouTube", x + 12, lineY, bw,
                    "Authorize your own channel with Google read permissions. Credentials stay protected on Windows, or only in memory on other systems. Public availability depends on Google review.",
                    live::connectYouTube);
            button(g, "Disconnect / forget YouTube", x + 18 + bw, lineY, bw,
                    "Stop YouTube delivery and remove this device's saved credential. To revoke Google's grant across devices, use your Google Account permissions page.",
                    live::disconnectYouTube);
            lineY += 28;
            // The Google buttons follow the same rule as Twitch: a non-blank URL that has not
            // passed expiresAt.
            if (!yt.authorizationUrl().isBlank() && System.currentTimeMillis() < yt.expiresAt()) {
                int linkWidth = (w - 30) / 2;
                button(g, "Open Google in browser", x + 12, lineY, linkWidth,
                        "Open your default browser to authorize your own YouTube channel.",
                        () -> openGoogle(yt.authorizationUrl()));
                button(g, "Copy Google link", x + 18 + linkWidth, lineY, linkWidth,
                        "Copy the current five-minute authorization link. Paste it into a browser on this computer.",
                        () -> {
                            // Copies the checked form of the link rather than the raw URL.
                            minecraft.keyboardHandler.setClipboard(
                                    YouTubeLoopback.safeAuthorization(yt.authorizationUrl()).toString());
                            browserNotice = "Google link copied. Paste into your browser on this computer.";
                        });
                lineY += 28;
                if (!browserNotice.isBlank()) {
                    line(g, browserNotice, lineY, 0xFFFFD780);
                    lineY += 20;
                }
            }
            button(g, "Refresh YouTube broadcasts", x + 12, lineY, w - 24,
                    "Check your authorized channel for active broadcasts. At most once every thirty seconds; no repeated offline polling. Old chat history does not trigger new alerts.",
                    live.youtube::refreshBroadcasts);
            lineY += 28;
            // Broadcast buttons are listed only when there is more than one broadcast, and each
            // button selects by id.
            if (yt.broadcasts().size() > 1) {
                for (YouTubeConnection.Broadcast broadcast : yt.broadcasts()) {
                    button(g, broadcast.title(), x + 12, lineY, w - 24,
                            "Receive events from this owned broadcast. Switching broadcasts starts a new history boundary.",
                            () -> live.youtube.select(broadcast.id()));
                    lineY += 25;
                }
            }
        }
        KickConnection.Status ks = live.kick.status();
        line(g, "Kick \u00b7 " + ks.phase(), lineY, 0xFFFFB3C6);
        line(g, ks.detail(), lineY + 16, 0xFFCCCCCC);
        lineY += 36;
        if (Entitlements.liveAuction()) {
            button(g, "Manage Kick account connection", x + 12, lineY, w - 24,
                    "Open DalreTor, sign in with your license's Discord account and authorize your own Kick channel. Provider credentials stay on the server. Optional chat delivery is controlled there.",
                    () -> {
                        try {
                            // If the system browser cannot open the connections page, its address
                            // is copied to the clipboard instead.
                            Blaze3D.openUri(KickProtocol.CONNECTIONS);
                        } catch (Exception failure) {
                            minecraft.keyboardHandler.setClipboard(KickProtocol.CONNECTIONS.toString());
                        }
                    });
            lineY += 28;
            int bw = (w - 30) / 2;
            button(g, "Receive Kick here", x + 12, lineY, bw,
                    "Receive new Kick events on this verified Minecraft account. One game session receives at a time; old offline history does not trigger alerts.",
                    live::connectKick);
            button(g, "Stop receiving Kick", x + 18 + bw, lineY, bw,
                    "Stop this game session and release its receiver. To disconnect the provider account or remove chat consent, use Manage Kick account connection.",
                    live::disconnectKick);
            lineY += 28;
        }
        TikTokConnection.Status ts = live.tiktok.status();
        line(g, "TikTok \u00b7 " + ts.phase(), lineY, 0xFFFFB3C6);
        line(g, ts.detail(), lineY + 16, 0xFFCCCCCC);
        lineY += 36;
        if (Entitlements.liveAuction()) {
            button(g, "Manage TikTok account connection", x + 12, lineY, w - 24,
                    "Open DalreTor and verify your own TikTok account through Euler. OAuth credentials and the shared API key stay on the server; chat starts off.",
                    () -> {
                        // Same open-or-copy fallback as Kick, using the TikTok connections
                        // address.
                        try { Blaze3D.openUri(TikTokProtocol.CONNECTIONS); }
                        catch (Exception failure) {
                            minecraft.keyboardHandler.setClipboard(TikTokProtocol.CONNECTIONS.toString());
                        }
                    });
            lineY += 28;
            int bw = (w - 30) / 2;
            button(g, "Receive TikTok here", x + 12, lineY, bw,
                    "Start one creator-scoped managed connection on this primary game session. The free plan is shared: 25 sockets and 2,500 provider requests/day. Offline streams do not auto-retry.",
                    live::connectTikTok);
            button(g, "Stop receiving TikTok", x + 18 + bw, lineY, bw,
                    "Close this game session's socket and release its slot. Unlink the TikTok account separately on DalreTor.",
                    live::disconnectTikTok);
            lineY += 28;
            line(g, "Gift values are shown in diamonds, not cash earnings.", lineY, 0xFFBBBBCC);
            lineY += 20;
        }
        AuctionPrefs prefs = AuctionPrefs.INSTANCE;
        line(g, prefs.autoAdvanceLiveEvents
                        ? "Auto-next is ON. Alerts play automatically; the queue panel stays hidden."
                        : "Manual selection is ON. Use Show next viewer to select a waiting event.",
                lineY, 0xFFFFFFFF);
        lineY += 24;
        button(g, "Auto-next stream events: " + (prefs.autoAdvanceLiveEvents ? "ON" : "OFF"), x + 12, lineY, w - 24,
                "Automatically select the next verified event at the alert-duration interval. Pause still stops selection. No game/payment command is sent. Automatic mode hides the queue HUD and extra selection messages.",
                () -> {
                    // Flips the flag and saves immediately. The label and the explanatory line
                    // above reflect the change on the next frame.
                    prefs.autoAdvanceLiveEvents = !prefs.autoAdvanceLiveEvents;
                    prefs.save();
                });
        lineY += 28;
        button(g, "Alert toggles / anti-spam limits", x + 12, lineY, w - 24,
                "Disable any event type or set same-viewer and all-viewer cooldowns for each platform. TikTok likes default to 30 seconds per viewer and 10 seconds across viewers.",
                () -> ClientGui.setScreen(minecraft, new LiveFilterScreen(this)));
        lineY += 28;
        button(g, prefs.giftsFirst ? "Priority: gifts first" : "Priority: oldest first", x + 12, lineY, w - 24,
                "Choose gift priority or first-in, first-out for automatic or manual selection.",
                () -> {
                    prefs.giftsFirst = !prefs.giftsFirst;
                    prefs.save();
                });
        lineY += 28;
        button(g, "Save chat on this device: " + (prefs.persistLiveChat ? "ON" : "OFF"), x + 12, lineY, w - 24,
                "Off by default. When Queue chat is also enabled, save chat locally for up to one hour. Kick separately requires account consent for its private server inbox, retained up to one hour. Turning this off removes chat from the next local save.",
                () -> {
                    prefs.persistLiveChat = !prefs.persistLiveChat;
                    prefs.save();
                    // The runtime is told after the save so it can act on the new retention
                    // choice.
                    live.chatRetentionChanged();
                });
        lineY += 28;
        // Three buttons with 6-pixel gaps. With w = 520, thirds = 161, placed at x+12, x+179 and
        // x+346.
        int thirds = (w - 36) / 3;
        button(g, live.paused() ? "Resume" : "Pause", x + 12, lineY, thirds,
                "Pause admission while events keep collecting within queue bounds.", live::pause);
        // The label shows a pending state while live.admissionPending() is true. The click still
        // calls admit.
        button(g, live.admissionPending() ? "Checking\u2026" : "Show next viewer", x + 18 + thirds, lineY, thirds,
                "Admit one event using the selected priority. No game command is sent.",
                () -> live.admit());
        button(g, "Clear", x + 24 + thirds * 2, lineY, thirds,
                "Skip waiting entries. Their IDs stay deduplicated for the local retention window.", live::clear);
        lineY += 28;
        if (!live.admissionStatus().isBlank()) {
            line(g, live.admissionStatus(), lineY, 0xFFFFD780);
            lineY += 20;
        }
        line(g, live.loading() ? "Loading this account's saved queue…"
                : "Viewer events waiting: " + live.size() + " · dropped: " + live.dropped(), lineY, 0xFFFFB3C6);
        lineY += 20;
        // One row per waiting entry. The text is cut to w - 100 so it stays clear of the 46-pixel
        // Skip button, which ends 16 pixels from the right edge.
        for (LiveQueue.Entry entry : live.waiting()) {
            LiveQueue.Event event = entry.event();
            g.fill(x + 12, lineY, x + w - 12, lineY + 21, 0xFF211C28);
            g.text(font, font.plainSubstrByWidth(event.platform() + " \u00b7 " + event.user() + " \u00b7 " + event.kind(), w - 100),
                    x + 17, lineY + 6, 0xFFEDEDF5, false);
            button(g, "Skip", x + w - 62, lineY, 46, "Skip this entry without sending a game command.",
                    () -> live.skip(event));
            lineY += 24;
        }
        // Adding scroll back turns the final drawing position into the full content height, which
        // the next frame uses to bound scroll.
        totalHeight = lineY - contentTop + scroll;
        g.disableScissor();
        // Drawn after the scissor ends, in the footer, so it stays visible whatever the scroll.
        if (!live.problem().isBlank()) line(g, live.problem(), y + h - 40, 0xFFFF9999);
        button(g, "Close", x + w - 70, y + h - 27, 58, "Return to settings.", this::onClose);
        // Close sits below contentBottom, so button() never registers it. It is added here
        // explicitly and is always last in focus order.
        hits.add(new Hit(x + w - 70, y + h - 27, 58, "Return to settings.", this::onClose));
        if (!hits.isEmpty()) {
            // Clamping matches keyPressed, so the underline marks the button that a confirmation
            // key would run.
            Hit focused = hits.get(Math.min(focus, hits.size() - 1));
            g.fill(focused.x, focused.y + 19, focused.x + focused.w, focused.y + 20, 0xFFFFB3C6);
        }
        // Only the first hit under the pointer shows its tooltip.
        for (Hit hit : hits) if (inside(mouseX, mouseY, hit)) { tooltip(g, hit.help, mouseX, mouseY); break; }
        super.extractRenderState(g, mouseX, mouseY, tick);
    }

    private boolean inside(double mouseX, double mouseY, Hit hit) {
        return mouseX >= hit.x && mouseX < hit.x + hit.w && mouseY >= hit.y && mouseY < hit.y + 20;
    }

    private void tooltip(GuiGraphicsExtractor g, String text, int mouseX, int mouseY) {
        // The tooltip is at most 320 wide and is kept 8 pixels inside the screen edges.
        int tooltipWidth = Math.min(320, width - 16);
        int tooltipX = Math.clamp(mouseX + 8, 8, width - tooltipWidth - 8);
        List<String> wrapped = new ArrayList<>();
        String remaining = text;
        // Greedy wrap, at most 7 lines. Each pass takes the longest prefix that fits and drops
        // leading whitespace. An empty prefix ends the loop so that a glyph wider than the box
        // cannot spin forever.
        while (!remaining.isEmpty() && wrapped.size() < 7) {
            String part = font.plainSubstrByWidth(remaining, tooltipWidth - 14);
            if (part.isEmpty()) break;
            wrapped.add(part);
            remaining = remaining.substring(part.length()).stripLeading();
        }
        // 11 pixels per line plus 6 of padding above and below, so three lines give 45.
        int tooltipHeight = wrapped.size() * 11 + 12;
        int tooltipY = Math.clamp(mouseY + 15, 8, height - tooltipHeight - 8);
        g.fill(tooltipX, tooltipY, tooltipX + tooltipWidth, tooltipY + tooltipHeight, 0xFF302634);
        int lineY = tooltipY + 6;
        for (String part : wrapped) {
            g.text(font, part, tooltipX + 7, lineY, 0xFFFFFFFF, false);
            lineY += 11;
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only button code 1 runs actions; other buttons pass to the superclass.
        if (event.button() == 1) {
            // Iterates a snapshot because a running action may change the screen or the list while
            // the loop runs.
            for (Hit hit : List.copyOf(hits)) {
                if (inside(event.x(), event.y(), hit)) {
                    hit.action.run();
                    return true;
                }
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        // Wheel input outside the viewport is declined, returning false so others can handle it.
        if (mouseX < x || mouseX > x + w || mouseY < contentTop || mouseY > contentBottom) return false;
        // One notch moves 24 pixels, and a positive vertical value moves toward the top. Only the
        // lower bound is applied here; the next render applies the upper bound.
        scroll = Math.max(0, scroll - (int) (vertical * 24));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.isEscape()) {
            onClose();
            return true;
        }
        // Key codes 81 and 82 (Down and Up) scroll the content.
        if (event.key() == 81 || event.key() == 82) {
            // Same 24-pixel step as the wheel; the next render caps the upper end.
            scroll = Math.max(0, scroll + (event.key() == 81 ? 24 : -24));
            return true;
        }
        if (event.isCycleFocus() && !hits.isEmpty()) {
            // floorMod wraps both ways. With 5 hits, stepping back from focus 0 lands on 4.
            focus = Math.floorMod(focus + (event.hasShiftDown() ? -1 : 1), hits.size());
            return true;
        }
        if (event.isConfirmation() && !hits.isEmpty()) {
            // Runs the focused action with the same clamp used for the underline.
            hits.get(Math.min(focus, hits.size() - 1)).action.run();
            return true;
        }
        return super.keyPressed(event);
    }

    /**
     * Returns to the screen that opened this one.
     */
    @Override public void onClose() { ClientGui.setScreen(minecraft, parent); }

    /**
     * Returning false keeps the game running while this screen is open.
     */
    @Override public boolean isPauseScreen() { return false; }
}
