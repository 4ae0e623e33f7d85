/*
 * Draws a draggable auction panel from HostAuctionSession state and AuctionPrefs settings, and
 * handles mouse input for that panel separately. render works out the panel height from which
 * blocks are visible and places the panel with panelBox. It then draws the bid card, the lot hero
 * or notes, the winner buttons and the ticker, and finally overlays the AuctionFx sparks. render
 * stores the panel height and the button rectangles in fields that tickMouse reads for hit-testing
 * and dragging, so tickMouse acts on the geometry of the most recent frame. While an ended auction
 * has a winner and no screen is open, tickMouse frees the cursor and blockMouseGrab reports the
 * same condition, so the buttons can be clicked.
 */
package app.dalretor.auction;

import app.dalretor.ClientGui;
import app.dalretor.DalreTorMod;
import app.dalretor.Entitlements;
import app.dalretor.market.MarketLocalDb;
import app.dalretor.market.MoneyFmt;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.ItemStack;

/** Animated DalreTor host auction HUD (drag, colors, FX, opacity). */
public final class HostAuctionHud {
    /**
     * The single shared instance; the private constructor prevents any other.
     */
    public static final HostAuctionHud INSTANCE = new HostAuctionHud();
    /**
     * BASE_W is the panel width at scale 1. PAD is the inner margin in GUI-scaled pixels.
     */
    private static final int BASE_W = 176, PAD = 10;
    /**
     * Left-button state from the previous tickMouse call, used to detect press and release edges.
     */
    private boolean prevMouseDown;
    /**
     * Set only when tickMouse released a grabbed cursor for the winner buttons, so it later
     * re-grabs only a cursor it freed itself.
     */
    private boolean cursorFreedForWin;
    private boolean dragging;
    /**
     * grabDx/grabDy is the cursor offset inside the panel at press time. dragX/dragY is the live
     * position during a drag. lastPanelH is written by render and read by tickMouse, and starts at
     * 120 until the first frame.
     */
    private int grabDx, grabDy, dragX, dragY, lastPanelH = 120;
    /**
     * Button rectangles in GUI-scaled coordinates, the same space tickMouse converts the cursor
     * into.
     */
    private int tpaBtnX, tpaBtnY, ordBtnX, ordBtnY, winBtnW, winBtnH;
    /**
     * Whether the buttons were drawn on the last frame; tickMouse hit-tests them only when this is
     * true, so stale rectangles are ignored.
     */
    private boolean winButtons;

    private HostAuctionHud() {}

    public void render(Minecraft client, GuiGraphicsExtractor g) {
        if (!Entitlements.liveAuction()) return;
        if (client == null || ClientGui.hudHidden(client)) return;
        HostAuctionSession s = HostAuctionSession.INSTANCE;
        // After the session goes idle, rendering continues until the remaining sparks expire.
        if (s.state() == HostAuctionSession.State.IDLE && AuctionFx.INSTANCE.sparks().isEmpty()) return;

        // The panel is shown only while RUNNING or ENDED; in any other non-idle state only sparks
        // are drawn.
        boolean showPanel = s.state() == HostAuctionSession.State.RUNNING
                || s.state() == HostAuctionSession.State.ENDED;
        float scale = AuctionPrefs.INSTANCE.hudScale;
        int w = Math.round(BASE_W * scale);
        // Row height follows the scale but never drops below 9: scale 0.8 gives 8, raised to 9;
        // scale 1.5 gives 15.
        int line = Math.max(9, Math.round(10 * scale));
        int titleH = line + 2;
        // With line = 10, bidBlock = 10 + 2 + 10 + 10 + 6 = 38 and minBlock = 4 × 10 + 4 = 44.
        int bidBlock = line + 2 + line + line + 6;
        int minBlock = line + line + line + line + 4;
        int extra = 0;
        String lots = s.lotsSummary();
        // The "—" summary is treated as the no-lots placeholder.
        boolean showLots = lots != null && !lots.equals("—");
        boolean showNotes;
        showNotes = !s.notes().isBlank();
        // The lot hero has a fixed 52 px height that does not follow the scale. Lots take
        // precedence over notes, so at most one of the two blocks is reserved.
        final int lotHeroH = showLots ? 52 : 0;
        if (showLots) extra += lotHeroH + 4;
        else if (showNotes) extra += Math.max(line, 18) + 2;
        List<HostAuctionSession.Bid> top;
        // The top three bids are fetched once and reused for the names line and the leaderboard. A
        // leaderboard row is reserved only when there are at least two bids.
        if ((top = s.topBids(3)).size() > 1) extra += line + 2;
        boolean showWinBtns = s.state() == HostAuctionSession.State.ENDED
                && s.winner() != null && !s.winner().isBlank();
        // line + 10 matches the drawn button height (line + 4) plus the 6 px gap added after the
        // buttons.
        int winBtnBlock = showWinBtns ? (line + 10) : 0;
        if (showWinBtns) extra += winBtnBlock;
        boolean showTicker = AuctionPrefs.INSTANCE.showDiscordTicker && showPanel;
        // Custom ticker text adds a fixed "DalreTor" wordmark row above the scroll strip
        final boolean customTicker = showTicker && hasCustomTickerText();
        // With line = 10 the strip is max(12, 14) = 14 px, or 24 px with the wordmark row.
        final int tickerH = showTicker ? Math.max(12, line + 4) + (customTicker ? 10 : 0) : 0;
        // At scale 1 with no optional blocks: 10 + 12 + 6 + 38 + 44 + 0 + 0 + 10 = 120, the same
        // value lastPanelH starts with.
        int h = PAD + titleH + 6 + bidBlock + minBlock + extra + tickerH + 10;
        // Saved so tickMouse can build the same box without recomputing the layout.
        lastPanelH = h;

        int[] box = panelBox(client, w, h);
        int x = box[0], y = box[1];
        int accent = currentAccent();

        if (showPanel) {
            float opacity = AuctionPrefs.INSTANCE.hudOpacity;
            // In the last 8 seconds, opacity shrinks linearly toward 0.55× its setting, floored at
            // 0.55. For example, opacity 0.9 at 4000 ms gives k 0.5, factor 0.775 and result
            // 0.6975; at 0 ms it gives 0.495, which is raised to 0.55.
            if (AuctionPrefs.INSTANCE.fadeMode && s.state() == HostAuctionSession.State.RUNNING) {
                long rem = s.remainingMs();
                if (rem < 8000) {
                    float k = rem / 8000f;
                    opacity = Math.max(0.55f, opacity * (0.55f + 0.45f * k));
                }
            }
            int bg = withAlpha(0xFF14141C, opacity);
            // The inner card is slightly more opaque than the background, capped at fully opaque.
            int card = withAlpha(0xFF1C1C28, Math.min(1f, opacity + 0.08f));
            int muted = 0xFF9A9AAA;
            int soft = 0xFFE8E8F0;

            // The glow is drawn before the background, so the background fill covers the part of
            // the inner rim that lies inside the panel.
            if (AuctionPrefs.INSTANCE.illuminateBorder) drawIlluminate(g, x, y, w, h, accent);
            g.fill(x, y, x + w, y + h, bg);
            g.fill(x, y, x + w, y + 2, accent);
            g.fill(x, y, x + 2, y + h, accent);

            int yy = y + PAD;
            g.text(client.font, "DalreTor Auction", x + PAD + 2, yy, accent, false);
            // While running the timer counts down; otherwise it shows DONE if a winner is set and
            // END if not.
            String timer = s.state() == HostAuctionSession.State.RUNNING
                    ? formatTimer(s.remainingMs()) : (s.winner() != null ? "DONE" : "END");
            // The countdown changes color under 5 seconds remaining.
            int tCol = s.state() != HostAuctionSession.State.RUNNING ? 0xFFAAAAAA
                    : (s.remainingMs() < 5000 ? 0xFFFF5555 : soft);
            int tw = client.font.width(timer);
            g.text(client.font, timer, x + w - PAD - tw, yy, tCol, false);

            yy += titleH + 6;
            // The card starts 3 px above the label and stops 2 px short of the reserved block.
            int cardBottom = yy + bidBlock - 2;
            g.fill(x + PAD - 2, yy - 3, x + w - PAD + 2, cardBottom, card);
            g.text(client.font, "Highest Bid", x + PAD, yy, muted, false);
            yy += line + 2;
            HostAuctionSession.Bid high = s.highest();
            if (high != null) {
                // Width budget is the panel width minus both paddings and a further 4 px.
                String topLine = topNamesLine(top, client, w - PAD * 2 - 4);
                g.text(client.font, topLine, x + PAD, yy, 0xFFFFFFFF, false);
                yy += line;
                g.text(client.font, MoneyFmt.format(high.amount), x + PAD, yy, 0xFF7CFFB2, false);
            } else {
                g.text(client.font, "—", x + PAD, yy, 0xFF666677, false);
                yy += line;
                g.text(client.font, MoneyFmt.format(0.0), x + PAD, yy, 0xFF555566, false);
            }
            // Jumping to a fixed offset keeps the lower blocks in place whether or not a bid
            // exists.
            yy = cardBottom + 6;
            g.text(client.font, "Minimum Bid", x + PAD, yy, muted, false);
            yy += line;
            g.text(client.font, MoneyFmt.format(s.minBid()), x + PAD, yy, soft, false);
            yy += line;
            g.text(client.font, "Total bids", x + PAD, yy, muted, false);
            yy += line;
            g.text(client.font, Integer.toString(s.totalPaidYou()), x + PAD, yy, soft, false);
            yy += line + 4;
            // Same two-bid condition that reserved the row height, so drawing and layout stay in
            // step.
            if (top.size() > 1) {
                String board = leaderboardStrip(top, client, w - PAD * 2);
                g.text(client.font, board, x + PAD, yy, 0xFFB8B0C8, false);
                yy += line + 2;
            }
            if (showLots) {
                // Hero: big item icon + quantity + name + per-unit market estimate
                drawLotHero(g, client, s, x, yy, w, lotHeroH, accent, card, opacity);
                yy += lotHeroH + 4;
            } else if (showNotes) {
                g.text(client.font, ellipsize(client, s.notes(), w - PAD * 2), x + PAD, yy, 0xFFB8B0C8, false);
                yy += line + 2;
            }
            // Updated on every panel frame, so tickMouse only sees buttons that are actually on
            // screen.
            winButtons = showWinBtns;
            if (showWinBtns) {
                winBtnH = line + 4;
                // Both buttons share one width, sized to the wider "ORDERS" label plus 12 px and
                // at least 36 px.
                winBtnW = Math.max(36, client.font.width("ORDERS") + 12);
                int gap = 6;
                tpaBtnX = x + PAD;
                tpaBtnY = yy;
                ordBtnX = tpaBtnX + winBtnW + gap;
                ordBtnY = yy;
                g.fill(tpaBtnX, tpaBtnY, tpaBtnX + winBtnW, tpaBtnY + winBtnH, 0xFF3A2A34);
                g.fill(ordBtnX, ordBtnY, ordBtnX + winBtnW, ordBtnY + winBtnH, 0xFF2A3040);
                g.text(client.font, "TPA", tpaBtnX + 6, tpaBtnY + 3, soft, false);
                g.text(client.font, "ORDERS", ordBtnX + 6, ordBtnY + 3, soft, false);
                yy += winBtnH + 6;
            }
            // The ticker is anchored to the panel bottom with a 4 px margin rather than following
            // yy, which matches the height reserved for it.
            if (showTicker) drawDiscordTicker(g, client, x, y + h - tickerH - 4, w, tickerH, accent, opacity);
        } else winButtons = false;

        // Sparks are drawn even when the panel is hidden. In a spark's last 300 ms its alpha falls
        // linearly with a floor of 40; at 150 ms left it is 127.
        if (AuctionPrefs.INSTANCE.auctionEffects) {
            for (AuctionFx.Spark sp : AuctionFx.INSTANCE.sparks()) {
                int a = 0xFF;
                long left = sp.until - System.currentTimeMillis();
                if (left < 300) a = Math.max(40, (int) (255 * (left / 300f)));
                // The spark's own alpha is replaced by the computed fade alpha.
                int col = (sp.color & 0xFFFFFF) | (a << 24);
                int sz = sp.size;
                g.fill((int) sp.x, (int) sp.y, (int) sp.x + sz, (int) sp.y + sz, col);
            }
        }
    }

    /** Big "now up" lot block: large qty × name + per-unit market estimate. */
    private void drawLotHero(GuiGraphicsExtractor g, Minecraft client, HostAuctionSession s,
            int x, int yy, int w, int heroH, int accent, int card, float opacity) {
        // The hero card spans the same 2 px overhang past the padding as the bid card.
        int left = x + PAD - 2;
        int right = x + w - PAD + 2;
        g.fill(left, yy - 1, right, yy + heroH, card);
        // Border alpha is 0.55 × opacity; at full opacity that is 140.
        int edge = (accent & 0xFFFFFF) | (Math.round(0.55f * opacity * 255) << 24);
        g.fill(left, yy - 1, right, yy, edge);
        g.fill(left, yy + heroH - 1, right, yy + heroH, edge);

        // Only the first lot is featured.
        app.dalretor.auction.AuctionItem lot = s.lots().isEmpty() ? null : s.lots().get(0);
        ItemStack icon = lot != null ? lot.icon() : ItemStack.EMPTY;
        int iconX = left + 4;
        int iconY = yy + 4;
        if (!icon.isEmpty()) {
            var pose = g.pose();
            pose.pushMatrix();
            pose.translate(iconX, iconY);
            // The item is drawn at double size and the text starts 36 px right of it, leaving room
            // for the enlarged icon.
            pose.scale(2.0f, 2.0f);
            g.item(icon, 0, 0);
            pose.popMatrix();
        }
        int textX = icon.isEmpty() ? (left + 6) : (iconX + 36);
        // Quantity is rendered as a prefix such as "3×"; it is empty when there is no lot.
        String qty = lot != null ? (lot.qty + "×") : "";
        String name = lot != null ? lot.pretty() : s.lotsSummary();
        g.text(client.font, "NOW UP", textX, yy + 3, mutedAccent(accent, opacity), false);
        int lotCol = (accent | 0xFF000000);
        g.text(client.font, qty, textX, yy + 16, lotCol, false);
        int nameX = textX + client.font.width(qty) + 5;
        String shown = ellipsize(client, name, right - nameX - 4);
        var pose = g.pose();
        pose.pushMatrix();
        pose.translate(nameX, yy + 15);
        pose.scale(1.2f, 1.2f);
        g.text(client.font, shown, 0, 0, lotCol, false);
        pose.popMatrix();

        // Market price line: total value + per ea if >1 (fills bottom of hero)
        String est = lotEstLine(lot);
        // A null result means no estimate, and the row is left blank.
        if (est != null) {
            int estCol = withAlpha(0xFF9CA3AF, Math.min(1f, opacity + 0.05f));
            g.text(client.font, est, textX, yy + 34, estCol, false);
        }
    }

    /** "~$total est" + optional "$each/ea" from the local market DB. Never crashes. */
    private static String lotEstLine(app.dalretor.auction.AuctionItem lot) {
        // Without an item id there is nothing to look up in the market database.
        if (lot == null || lot.itemId == null || lot.itemId.isBlank()) return null;
        try {
            // Quantity is treated as at least 1, so a zero or negative count still prices one
            // unit.
            int qty = Math.max(1, lot.qty);
            double tot = MarketLocalDb.INSTANCE.valueAmount(lot.itemId, qty);
            // The negated comparison also catches NaN. It then falls back to the going unit price
            // × quantity, but only for a positive, sane unit.
            if (!(tot > 0)) {
                double unit = MarketLocalDb.INSTANCE.goingUnit(lot.itemId);
                if (!(unit > 0) || !MoneyFmt.isSaneUnit(unit)) return null;
                tot = unit * qty;
            }
            // For a single unit the per-each part would repeat the total, so it is left out.
            if (qty <= 1) return "~" + MoneyFmt.format(tot) + " est";
            double unit = MarketLocalDb.INSTANCE.goingUnit(lot.itemId);
            // The per-each suffix is added only when the unit price passes the same checks as the
            // fallback. With quantity 4 and unit 2.5, a fallback total would be 10 and the suffix
            // would show 2.5 per each.
            if (MoneyFmt.isSaneUnit(unit) && unit > 0) return "~" + MoneyFmt.format(tot) + " est · " + MoneyFmt.format(unit) + "/ea";
            return "~" + MoneyFmt.format(tot) + " est";
        } catch (Throwable t) {
            return null;
        }
    }

    private static int mutedAccent(int accent, float opacity) {
        // Alpha is opacity × 200 clamped to 120..220: opacity 1 gives 200, and opacity 0.3 gives
        // 60, raised to 120.
        int a = Math.max(120, Math.min(220, Math.round(opacity * 200)));
        return (accent & 0xFFFFFF) | (a << 24);
    }

    /** True if the host typed custom ticker text (not only the brand strip fallback). */
    private static boolean hasCustomTickerText() {
        String raw = AuctionPrefs.INSTANCE.discordTickerText;
        // Text counts as custom only when it is non-blank, is not exactly the brand word, and
        // contains neither excluded word, checked case-insensitively.
        if (raw == null || raw.isBlank()) return false;
        String t = raw.trim().toLowerCase(Locale.ROOT);
        return !t.equals("dalretor") && !t.contains("zipshub") && !t.contains("discord");
    }

    /** Scrolling ticker strip: default Discord alert line or host custom text. */
    private void drawDiscordTicker(GuiGraphicsExtractor g, Minecraft client, int x, int y, int w, int h, int accent, float opacity) {
        String raw = AuctionPrefs.INSTANCE.discordTickerText;
        boolean custom = hasCustomTickerText();
        // Text that contains the excluded word in any case, or that is empty, falls back to the
        // default line. Non-custom text that passes this check is still scrolled, just without the
        // wordmark.
        if (raw != null && !raw.isBlank() && !raw.toLowerCase(Locale.ROOT).contains("zipshub")) {
            raw = raw.replace("Zipshub", "DalreTor").replace("zipshub", "DalreTor");
        } else {
            raw = "Join our Discord for zero-delay auction alerts";
        }
        // Custom ticker: render a small "DalreTor" wordmark above the scroll row
        if (custom) {
            // The wordmark takes 10 px off the top, matching the 10 px the layout added for it,
            // and the strip keeps at least 10 px.
            String mark = "DalreTor";
            int mw = client.font.width(mark);
            g.text(client.font, mark, x + (w - mw) / 2, y + 1, 0xFFB4233A, false);
            y += 10;
            h = Math.max(10, h - 10);
        }
        // The separator is appended so the text wraps seamlessly when the window cycles past its
        // end.
        final String unit = raw.trim() + "   ·   ";
        final int pad = 8;
        final int innerW = Math.max(8, w - pad * 2);
        int strip = withAlpha(0xFF0B0B0C, Math.min(1f, opacity + 0.05f));
        int lineCol = (accent & 0xFFFFFF) | (Math.round(0.55f * opacity * 255) << 24);
        g.fill(x + 4, y, x + w - 4, y + 1, lineCol);
        g.fill(x + 4, y + 1, x + w - 4, y + h, strip);
        // Text alpha is opacity + 0.10, capped at fully opaque.
        int textCol = (accent & 0xFFFFFF) | Math.round(Math.min(1f, opacity + 0.10f) * 255) << 24;
        long now = System.currentTimeMillis();
        // ~7 chars/sec scroll, stepping one character at a time
        int start = (int) ((now / 145L) % Math.max(1, unit.length()));
        // At 145 ms per step, start advances one character and wraps modulo the unit length.
        StringBuilder shown = new StringBuilder();
        int guard = 0;
        // Characters are appended cyclically from start until the text reaches the inner width.
        // The guard stops after three passes over the unit in case widths never grow.
        while (client.font.width(shown.toString()) < innerW && guard++ < unit.length() * 3) {
            shown.append(unit.charAt((start + shown.length()) % unit.length()));
        }
        // The last appended character can overshoot, so characters are trimmed until the text
        // fits, keeping at least one.
        while (shown.length() > 1 && client.font.width(shown.toString()) > innerW) {
            shown.setLength(shown.length() - 1);
        }
        // The text is vertically centered in the strip but kept at least 2 px below its top.
        g.text(client.font, shown.toString(), x + pad, y + Math.max(2, (h - client.font.lineHeight) / 2 + 1), textCol, false);
    }

    /** Multi-layer glowing border: RGB color families, soft falloff, moving edge gradient. */
    private void drawIlluminate(GuiGraphicsExtractor g, int x, int y, int w, int h, int accent) {
        long now = System.currentTimeMillis();
        // pulse swings between 0.44 and 1.0, with a period of about 2 seconds.
        float pulse = 0.72f + 0.28f * (float) Math.sin(now / 320.0);
        float flash = AuctionFx.INSTANCE.borderFlashStrength();
        // During a border flash, pulse is raised by up to 0.55, capped at 1.
        if (flash > 0.05f) pulse = Math.min(1f, pulse + flash * 0.55f);

        // Outward glow rings — each shell picks a different color from the family
        int[] spreads = {16, 12, 9, 6, 4, 2};
        // Rings go from widest and faintest to narrowest and brightest, so each inner ring is
        // painted over the outer ones.
        float[] alphas = {0.10f, 0.16f, 0.24f, 0.36f, 0.52f, 0.70f};
        for (int i = 0; i < spreads.length; i++) {
            int s = spreads[i];
            // Each ring's color position cycles every 1600 ms, offset by 0.09 per ring.
            float t = ((now / 1600f) + i * 0.09f) % 1f;
            int glow = HudColors.sampleFamily(accent, t);
            if (flash > 0.05f) glow = HudColors.blend(glow, AuctionFx.INSTANCE.borderFlashColor(), flash * 0.7f);
            int a = Math.max(0, Math.min(255, Math.round(alphas[i] * pulse * 255)));
            int c = (glow & 0xFFFFFF) | (a << 24);
            // Each ring is a band s px thick outside each edge; the top and bottom bands span the
            // full width and cover the corners.
            g.fill(x - s, y - s, x + w + s, y - s + s, c);
            g.fill(x - s, y + h, x + w + s, y + h + s, c);
            g.fill(x - s, y, x - s + s, y + h, c);
            g.fill(x + w, y, x + w + s, y + h, c);
        }

        // Segmented gradient crawl along each edge (color shifts along length + over time)
        float phase = (now % 1800L) / 1800f;
        // phase cycles every 1800 ms. Offsets of 0.5 and above make drawGradientEdge run the
        // gradient backwards, which gives the listed directions.
        drawGradientEdge(g, x - 2, y - 2, w + 4, 3, accent, phase, 0f, pulse);           // top (L→R)
        drawGradientEdge(g, x + w - 1, y - 2, 3, h + 4, accent, phase, 0.25f, pulse);  // right (T→B)
        drawGradientEdge(g, x - 2, y + h - 1, w + 4, 3, accent, phase, 0.5f, pulse);    // bottom (R→L)
        drawGradientEdge(g, x - 2, y - 2, 3, h + 4, accent, phase, 0.75f, pulse);       // left (B→T)

        // Hot inner rim — highlight color sweeps opposite the outer glow
        int rimCol = HudColors.sampleFamily(accent, (phase + 0.18f) % 1f);
        // The rim is 2 px wide and straddles the panel edge, half outside and half inside.
        int rimA = Math.round(0.95f * pulse * 255);
        int rim = (rimCol & 0xFFFFFF) | (rimA << 24);
        g.fill(x - 1, y - 1, x + w + 1, y + 1, rim);
        g.fill(x - 1, y + h - 1, x + w + 1, y + h + 1, rim);
        g.fill(x - 1, y - 1, x + 1, y + h + 1, rim);
        g.fill(x + w - 1, y - 1, x + w + 1, y + h + 1, rim);
    }

    /** Animated gradient segment along one edge (horizontal or vertical strip). */
    private void drawGradientEdge(GuiGraphicsExtractor g, int x, int y, int w, int h, int accent,
                                  float phase, float edgeOffset, float pulse) {
        // The strips passed in are 3 px thick, so comparing width with height decides the
        // orientation.
        boolean horiz = w >= h;
        int len = horiz ? w : h;
        // About one segment per 3 px with at least 10; a 180 px edge gives 60 segments.
        int segs = Math.max(10, len / 3);
        for (int i = 0; i < segs; i++) {
            float u = (float) i / segs;
            float along = edgeOffset >= 0.5f ? (1f - u) : u;
            float t = (phase + edgeOffset + along * 0.25f) % 1f;
            int col = HudColors.sampleFamily(accent, t);
            // Base alpha ranges from 193 at the lowest pulse to 240 at full pulse.
            int a = Math.max(60, Math.min(255, Math.round((0.65f + 0.35f * pulse) * 240)));
            // brighter chase head
            float head = 1f - Math.abs(((along - phase % 1f + 1.5f) % 1f) - 0.5f) * 2f;
            // head is 1 where along equals phase and falls to 0 half a cycle away. Above 0.65 it
            // adds up to 100 alpha, so head 1 adds 100, capped at 255.
            if (head > 0.65f) a = Math.min(255, a + Math.round((head - 0.65f) / 0.35f * 100));
            int c = (col & 0xFFFFFF) | (a << 24);
            if (horiz) {
                // Segment ends are rounded, and each fill is at least 1 px so no gaps appear.
                int x0 = x + Math.round(u * w), x1 = x + Math.round((float) (i + 1) / segs * w);
                g.fill(x0, y, Math.max(x0 + 1, x1), y + h, c);
            } else {
                int y0 = y + Math.round(u * h), y1 = y + Math.round((float) (i + 1) / segs * h);
                g.fill(x, y0, x + w, Math.max(y0 + 1, y1), c);
            }
        }
    }

    private static String topNamesLine(List<HostAuctionSession.Bid> top, Minecraft client, int maxPx) {
        if (top.isEmpty()) return "—";
        StringBuilder sb = new StringBuilder(top.get(0).player);
        for (int i = 1; i < Math.min(3, top.size()); i++) {
            String next = " · " + top.get(i).player;
            // Names are appended only while they fit, so a long second name stops the list.
            if (client.font.width(sb.toString() + next) > maxPx) break;
            // Second place always shows; later ones only when nearly tied (within 1% of the top bid)
            if (i == 1 || top.get(i).amount >= top.get(0).amount * 0.99) sb.append(next);
            else break;
        }
        // With a top bid of 1000 the third name needs at least 990. The first name alone may still
        // overflow, hence the final ellipsize.
        return ellipsize(client, sb.toString(), maxPx);
    }

    private static String leaderboardStrip(List<HostAuctionSession.Bid> top, Minecraft client, int maxPx) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < top.size(); i++) {
            HostAuctionSession.Bid b = top.get(i);
            if (i > 0) sb.append("  ");
            // Entries read like "1.name amount", two spaces apart; names over 8 characters become
            // 7 plus an ellipsis.
            sb.append(i + 1).append('.').append(shortName(b.player, 8)).append(' ').append(compact(b.amount));
        }
        return ellipsize(client, sb.toString(), maxPx);
    }

    private static String shortName(String n, int max) {
        if (n == null) return "?";
        // max must be at least 1 for the substring; here it is always 8.
        return n.length() <= max ? n : n.substring(0, max - 1) + "…";
    }

    private static String compact(double amount) {
        String s = MoneyFmt.format(amount);
        // A dollar sign is added when MoneyFmt's output lacks one.
        return s.startsWith("$") ? s : "$" + s;
    }

    private static String ellipsize(Minecraft client, String s, int maxPx) {
        if (s == null) return "";
        if (client.font.width(s) <= maxPx) return s;
        while (s.length() > 1 && client.font.width(s + "…") > maxPx) s = s.substring(0, s.length() - 1);
        // Characters are dropped one at a time until text plus ellipsis fits or one character
        // remains, so a very narrow budget can still overflow.
        return s + "…";
    }

    /** Handles HUD clicks and dragging; frees the cursor while the winner buttons are shown. */
    public void tickMouse(Minecraft client) {
        if (client == null) return;
        HostAuctionSession s = HostAuctionSession.INSTANCE;
        boolean screenOpen = ClientGui.screen(client) != null;
        boolean endedWin = s.state() == HostAuctionSession.State.ENDED
                && s.winner() != null && !s.winner().isBlank();
        // Only a grabbed cursor is released, and the flag records that this code released it.
        if (endedWin && !screenOpen) {
            if (client.mouseHandler.isMouseGrabbed()) {
                client.mouseHandler.releaseMouse();
                cursorFreedForWin = true;
            }
        } else if (cursorFreedForWin) {
            // When the winner condition ends, the cursor is re-grabbed only if no screen is open
            // and it is not already grabbed.
            cursorFreedForWin = false;
            if (!screenOpen && !client.mouseHandler.isMouseGrabbed()) {
                client.mouseHandler.grabMouse();
            }
        }
        // An idle session cancels any drag in progress without saving the position.
        if (s.state() == HostAuctionSession.State.IDLE) {
            prevMouseDown = false;
            dragging = false;
            return;
        }
        if (ClientGui.screen(client) != null) { prevMouseDown = false; dragging = false; return; }
        float scale = AuctionPrefs.INSTANCE.hudScale;
        int w = Math.round(BASE_W * scale);
        // Uses the last rendered height, floored at 120, so panelBox clamps the box as render did
        // and the hit area matches the drawn panel.
        int h = Math.max(120, lastPanelH);
        int[] box = panelBox(client, w, h);
        int x = box[0], y = box[1];
        client.getWindow().handle();
        int sw = client.getWindow().getGuiScaledWidth(), sh = client.getWindow().getGuiScaledHeight();
        // The raw cursor is scaled into GUI coordinates: a 1920 px screen with a 960 px GUI width
        // maps cursor x 800 to 400.
        int screenW = client.getWindow().getScreenWidth();
        int screenH = client.getWindow().getScreenHeight();
        if (screenW <= 0) screenW = client.getWindow().getWidth();
        if (screenH <= 0) screenH = client.getWindow().getHeight();
        // Zero sizes would divide by zero below, so the tick is skipped.
        if (screenW <= 0 || screenH <= 0) return;
        double cx = client.mouseHandler.xpos(), cy = client.mouseHandler.ypos();
        double mx = cx * sw / screenW, my = cy * sh / screenH;
        boolean down;
        down = client.mouseHandler.isLeftPressed();
        // On the press edge the buttons are tested first. Otherwise a press on the panel's top 16
        // px starts a drag unless the HUD is locked.
        if (down && !prevMouseDown) {
            if (winButtons && hit(mx, my, tpaBtnX, tpaBtnY, winBtnW, winBtnH)) {
                DalreTorMod.LOGGER.info("DalreTor auction click TPA mx={} my={} btn={},{}",
                        (int) mx, (int) my, tpaBtnX, tpaBtnY);
                HostAuctionSession.INSTANCE.deliverWinner("tpa");
            }
            else if (winButtons && hit(mx, my, ordBtnX, ordBtnY, winBtnW, winBtnH)) {
                DalreTorMod.LOGGER.info("DalreTor auction click ORDERS mx={} my={} btn={},{}",
                        (int) mx, (int) my, ordBtnX, ordBtnY);
                HostAuctionSession.INSTANCE.deliverWinner("order");
            }
            else if (mx >= x && mx < x + w && my >= y && my < y + 16
                    && !AuctionPrefs.INSTANCE.hudLocked) {
                dragging = true;
                // The grab offset keeps the clicked point under the cursor while moving.
                grabDx = (int) mx - x;
                grabDy = (int) my - y;
                dragX = x;
                dragY = y;
            }
        } else if (down && dragging) {
            // Same 2 px margin clamp as panelBox.
            dragX = clamp((int) mx - grabDx, 2, Math.max(2, sw - w - 2));
            dragY = clamp((int) my - grabDy, 2, Math.max(2, sh - h - 2));
        } else if (!down && prevMouseDown && dragging) {
            // Only the release edge saves the position, so prefs are written once per drag.
            AuctionPrefs.INSTANCE.hudX = dragX;
            AuctionPrefs.INSTANCE.hudY = dragY;
            AuctionPrefs.INSTANCE.save();
            dragging = false;
        }
        // Stored for edge detection on the next tick.
        prevMouseDown = down;
    }

    /** True while MouseHandler tick must NOT recapture the cursor (win-screen only). */
    public boolean blockMouseGrab() {
        Minecraft client = Minecraft.getInstance();
        // An open screen manages the cursor itself, so grabbing is never blocked then.
        if (client != null && ClientGui.screen(client) != null) return false;
        HostAuctionSession s = HostAuctionSession.INSTANCE;
        return s.state() == HostAuctionSession.State.ENDED
                && s.winner() != null && !s.winner().isBlank();
    }

    private static boolean hit(double mx, double my, int x, int y, int w, int h) {
        // The hit area extends 2 px beyond each button edge.
        int pad = 2;
        return mx >= x - pad && mx < x + w + pad && my >= y - pad && my < y + h + pad;
    }

    private int currentAccent() {
        if (!AuctionPrefs.INSTANCE.rainbowMode) return AuctionPrefs.INSTANCE.accentColor;
        // Rainbow mode cycles the hue once every 6 seconds at fixed saturation and value.
        float hue = (System.currentTimeMillis() % 6000) / 6000f;
        return 0xFF000000 | HudColors.hsvToRgb(hue, 0.75f, 1f);
    }

    private int[] panelBox(Minecraft client, int w, int h) {
        int sw = client.getWindow().getGuiScaledWidth(), sh = client.getWindow().getGuiScaledHeight();
        // A negative saved position means the panel is centered on that axis.
        int x = AuctionPrefs.INSTANCE.hudX >= 0 ? AuctionPrefs.INSTANCE.hudX : (sw - w) / 2;
        int y = AuctionPrefs.INSTANCE.hudY >= 0 ? AuctionPrefs.INSTANCE.hudY : (sh - h) / 2;
        // During a drag the live position overrides the saved one.
        if (dragging) { x = dragX; y = dragY; }
        // Keeps a 2 px margin from the screen edges; a panel larger than the screen is pinned at
        // 2. The array holds x, y, w and h.
        return new int[]{clamp(x, 2, Math.max(2, sw - w - 2)), clamp(y, 2, Math.max(2, sh - h - 2)), w, h};
    }

    private static String formatTimer(long ms) {
        // Rounds up to whole seconds: 4001 ms gives 5 and "0:05". Negative input shows "0:00".
        long sec = Math.max(0, (ms + 999) / 1000);
        long m = sec / 60, s = sec % 60;
        return String.format("%d:%02d", m, s);
    }

    private static int withAlpha(int rgb, float opacity) {
        // Alpha is clamped to 0..255, and any existing alpha in rgb is discarded.
        int a = Math.max(0, Math.min(255, Math.round(opacity * 255))) << 24;
        return (rgb & 0xFFFFFF) | a;
    }

    private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }
}
