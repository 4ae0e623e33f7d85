/*
 * Shows a client-side market panel with four content tabs plus a Community button that opens a
 * separate screen. Each frame, extractRenderState first calls rebuild, which refills the shared
 * lines list from MarketLocalDb at most every 750 ms unless the watched settings change, then lays
 * out the panel and stores its coordinates in fields. mouseClicked and mouseScrolled hit-test
 * against those stored coordinates, so they depend on at least one render having run. Clicks
 * change the tab, batch or route and reset rebuiltAt so the next frame rebuilds. Tabs 2 and 3 both
 * go through MarketOpportunities.findRoutes and differ only in the crafts flag and the number of
 * routes.
 */
package app.dalretor.market;

import app.dalretor.ClientGui;
import app.dalretor.DonutStamp;
import app.dalretor.LicenseSettingsScreen;
import app.dalretor.market.sync.CommunitySyncScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class MarketScreen extends Screen {
    private final Screen parent;
    /**
     * Layout fields x, y, w, h, top and bottom are written during rendering and read again by the
     * mouse handlers; batch starts at 1 and cycles through 1, 8 and 64.
     */
    private int tab, scroll, batch = 1, route, x, y, w, h, top, bottom;
    /**
     * Time of the last rebuild in epoch milliseconds; setting it to 0 makes the next rebuild run
     * regardless of the 750 ms throttle.
     */
    private long rebuiltAt;
    /**
     * Hash of the preferences that affect list content, compared in rebuild so a settings change
     * shows up without waiting for the throttle.
     */
    private int settingsStamp;
    /**
     * Rendered text for the current tab, one entry per 12-pixel row, with section-sign color codes
     * embedded.
     */
    private final List<String> lines = new ArrayList<>();
    /**
     * Index 4 is never stored in tab, because clicking it opens CommunitySyncScreen instead, so
     * rebuild's final branch only ever sees tabs 2 and 3.
     */
    private static final String[] TABS = {"Overview", "Orders", "Flips", "Crafts", "Community"};

    public MarketScreen() { this(null); }

    public MarketScreen(Screen parent) {
        super(Component.literal("DalreTor Market"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Force an immediate rebuild when the screen opens.
        rebuiltAt = 0L;
    }

    private void rebuild() {
        long now = System.currentTimeMillis();
        UiPrefs p = UiPrefs.INSTANCE;
        int stamp = Objects.hash(p.cloudSync, p.marketSellFeePercent,
                p.profitableFlipsOnly, p.freshFlipsOnly);
        // Returns early when less than 750 ms have passed and the preference hash is unchanged;
        // for example, with rebuiltAt 1000, now 1600 returns early while now 1750 rebuilds.
        if (now - rebuiltAt < 750 && settingsStamp == stamp) return;
        settingsStamp = stamp;
        rebuiltAt = now;
        lines.clear();
        MarketLocalDb db = MarketLocalDb.INSTANCE;
        if (tab == 0) {
            lines.add("§fSeparate markets · §e" + db.size() + "§f auction items");
            lines.add("§7Orders bids and AH asks are observed independently.");
            lines.add("§7Cloud sync: §aAlways active §7· Settings are shared with the gear menu.");
            lines.add("");
            lines.add("§f§lRecent auction prices / item");
            // Each recent item shows its AH going unit price and its Orders bid side by side, with
            // separate ages because the two markets are observed independently.
            for (MarketLocalDb.PriceRow r : db.recent(12)) {
                double ah = db.goingUnit(r.itemId);
                double o = db.orderGoingBid(r.itemId);
                lines.add("§e" + MarketOpportunities.name(r.itemId) + " §fAH " + MoneyFmt.format(ah));
                // A non-positive Orders bid is shown as unknown rather than being formatted.
                lines.add("§7Orders " + (o > 0 ? MoneyFmt.format(o) : "unknown")
                        + " §8· AH " + MarketOpportunities.age(r.lastSeen, now)
                        + " / Orders " + MarketOpportunities.age(db.orderPriceSeenAt(r.itemId), now));
                lines.add("");
            }
            if (db.size() == 0) lines.add("§7Open an auction page to start your book.");
        } else if (tab == 1) {
            lines.add("§fOrders price / item §7· newest observations first");
            lines.add("§7Collected from received Orders pages; no auction fallback.");
            lines.add("");
            List<String> ids = db.orderItemIds();
            for (String id : ids) {
                lines.add("§e" + MarketOpportunities.name(id) + " §f" + MoneyFmt.format(db.orderGoingBid(id)));
                lines.add("§7Observed " + MarketOpportunities.age(db.orderPriceSeenAt(id), now) + " ago");
                lines.add("");
            }
            if (ids.isEmpty()) lines.add("§7Open Orders or select an item in Place Order to collect bids.");
        } else {
            // Tab 3 lists crafting routes and tab 2 lists flips; both use the same estimate
            // rendering below.
            boolean crafts = tab == 3;
            lines.add(crafts ? "§fCrafting routes · exact 26.3 recipes" : "§fCompare Orders → AH and AH → Orders");
            lines.add("§7Estimates: Orders may wait to fill; AH asks may not sell.");
            lines.add("§7Item-level quotes; verify item variants before trading.");
            lines.add("§7Depth unknown · batches are estimates, not confirmed stock.");
            // Locale.ROOT keeps the decimal point fixed whatever the system locale is, and %%
            // emits a literal percent sign.
            lines.add(String.format(Locale.ROOT, "§7AH sale fee %.1f%% (configured) · Orders fee assumes 0%%", p.marketSellFeePercent));
            if (crafts) lines.add("§7Vanilla recipe; verify server availability. No remainder credit.");
            lines.add("");
            List<OpportunityEngine.Estimate> results = MarketOpportunities.findRoutes(db, crafts, batch,
                    p.marketSellFeePercent, p.profitableFlipsOnly, p.freshFlipsOnly, route);
            for (OpportunityEngine.Estimate e : results) {
                String color = e.profit() > 0 ? "§a" : e.profit() < 0 ? "§c" : "§7";
                lines.add("§e" + e.outputCount() + " " + MarketOpportunities.name(e.output())
                        + " §7· " + MarketOpportunities.market(e.buy()) + " → " + MarketOpportunities.market(e.sell()));
                for (OpportunityEngine.Material m : e.inputs()) {
                    lines.add("§7  " + m.count() + " " + MarketOpportunities.name(m.item())
                            + " · " + MoneyFmt.format(m.cost()));
                    // Only sources beginning with Community get an extra line; quotes built with
                    // the three-argument Quote constructor carry the Locally observed source and
                    // are not annotated.
                    if (m.source().startsWith("Community")) lines.add("§8  " + m.source());
                }
                if (e.saleSource().startsWith("Community")) lines.add("§8Sale: " + e.saleSource());
                lines.add("§7Cost " + MoneyFmt.format(e.cost())
                        + " · Gross sale " + MoneyFmt.format(e.gross()));
                lines.add("§7Fees " + MoneyFmt.format(e.fees())
                        + " · Net sale " + MoneyFmt.format(e.net()));
                // The profit sign is drawn explicitly and only the magnitude is passed to
                // MoneyFmt.format, which would return a dash for a negative value.
                lines.add(color + (e.profit() >= 0 ? "+" : "−") + MoneyFmt.format(Math.abs(e.profit()))
                        + String.format(Locale.ROOT, " · %.2f× · %+.1f%% ROI", e.multiple(), e.percent()));
                lines.add("§8Buy " + MarketOpportunities.age(e.buySeen(), now)
                        + " / Sell " + MarketOpportunities.age(e.sellSeen(), now)
                        + (e.stale() ? " §6· aged quote" : ""));
                lines.add("");
            }
            if (results.isEmpty()) {
                lines.add("§7No opportunities with matching quotes and current filters.");
                lines.add("§7Scan both markets; gear settings can show losses or aged quotes.");
            }
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        rebuild();
        // The panel is capped at 490 by 350 but keeps a 12-pixel margin on each side in smaller
        // windows; the resulting coordinates are stored for the click handlers.
        w = Math.min(490, width - 24);
        h = Math.min(350, height - 24);
        x = (width - w) / 2;
        y = (height - h) / 2;
        int ac = UiPrefs.INSTANCE.accentColor;
        g.fill(x, y, x + w, y + h, 0xF0161018);
        g.fill(x, y, x + w, y + 2, ac);
        g.text(font, "Market book", x + 12, y + 9, 0xFFFFFFFF, false);
        button(g, x + w - 120, y + 5, 66, "Settings", mx, my, false);
        button(g, x + w - 48, y + 5, 38, "Close", mx, my, false);
        // Tab width divides the inner width by five; at w 490 this gives 94, drawn as 90-pixel
        // buttons with a 4-pixel gap.
        int tw = (w - 20) / TABS.length;
        for (int i = 0; i < TABS.length; i++) {
            button(g, x + 10 + i * tw, y + 30, tw - 4, TABS[i], mx, my, tab == i);
        }
        // Content starts below the tabs, and on tabs 2 and 3 it starts another 24 pixels lower to
        // make room for the batch and route buttons, whose y+58 row mouseClicked repeats.
        top = y + 58;
        if (tab >= 2) {
            button(g, x + 10, top, 104, "Batch: " + batch + (tab == 3 ? " crafts" : " items"), mx, my, false);
            button(g, x + 120, top, Math.min(180, w - 132), MarketOpportunities.routeLabel(route), mx, my, false);
            top += 24;
        }
        bottom = y + h - 23;
        // Scroll is clamped every frame because the line count can change after a rebuild; for 40
        // lines (480 px) in a 269 px viewport the maximum is 211.
        scroll = Math.clamp(scroll, 0, Math.max(0, lines.size() * 12 - (bottom - top)));
        g.enableScissor(x + 8, top, x + w - 12, bottom);
        int ty = top - scroll;
        for (String line : lines) {
            // Rows outside the viewport are skipped but still advance ty, and the scissor clips
            // rows that are partly visible at either edge.
            if (ty + 12 >= top && ty < bottom) {
                g.text(font, font.plainSubstrByWidth(line, w - 28), x + 12, ty, 0xFFFFFFFF, false);
            }
            ty += 12;
        }
        g.disableScissor();
        int content = lines.size() * 12, visible = bottom - top;
        if (content > visible && visible > 0) {
            // Thumb height is proportional to the visible fraction, with a 12-pixel floor; for
            // visible 200 and content 800 it is 50, and at scroll 600 its top sits 150 pixels
            // below top.
            int thumbH = Math.max(12, visible * visible / content);
            int thumbY = top + (visible - thumbH) * scroll / Math.max(1, content - visible);
            g.fill(x + w - 7, top, x + w - 4, bottom, 0xFF333344);
            g.fill(x + w - 7, thumbY, x + w - 4, thumbY + thumbH, ac);
        }
        DonutStamp.panelFooter(g, x, y, w, h);
        super.extractRenderState(g, mx, my, delta);
    }

    private void button(GuiGraphicsExtractor g, int bx, int by, int bw, String text, int mx, int my, boolean active) {
        g.fill(bx, by, bx + bw, by + 19, active ? UiPrefs.INSTANCE.accentColor : hit(mx, my, bx, by, bw, 19) ? 0xFF494052 : 0xFF302A38);
        g.text(font, font.plainSubstrByWidth(text, bw - 8), bx + 4, by + 5, 0xFFFFFFFF, false);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean dbl) {
        // Only button index 1 is handled here; any other button falls through to the superclass.
        if (event.button() != 1) return super.mouseClicked(event, dbl);
        double mx = event.x(), my = event.y();
        if (hit(mx, my, x + w - 120, y + 5, 66, 19)) {
            ClientGui.setScreen(minecraft, new LicenseSettingsScreen(this));
            return true;
        }
        if (hit(mx, my, x + w - 48, y + 5, 38, 19)) { onClose(); return true; }
        int tw = (w - 20) / TABS.length;
        for (int i = 0; i < TABS.length; i++) {
            if (hit(mx, my, x + 10 + i * tw, y + 30, tw - 4, 19)) {
                if (i == 4) {
                    ClientGui.setScreen(minecraft, new CommunitySyncScreen(this));
                    return true;
                }
                // Switching tabs resets route and scroll, since route ranges differ between tabs,
                // and zeroes rebuiltAt so the new tab's lines appear on the next frame.
                tab = i;
                route = 0;
                scroll = 0;
                rebuiltAt = 0L;
                return true;
            }
        }
        if (tab >= 2 && hit(mx, my, x + 10, y + 58, 104, 19)) {
            // Batch cycles 1 → 8 → 64 → 1.
            batch = batch == 1 ? 8 : batch == 8 ? 64 : 1;
            rebuiltAt = 0L;
            scroll = 0;
            return true;
        }
        if (tab >= 2 && hit(mx, my, x + 120, y + 58, Math.min(180, w - 132), 19)) {
            // Crafts offer five route choices and flips offer three, each wrapping back to 0.
            route = (route + 1) % (tab == 3 ? 5 : 3);
            rebuiltAt = 0L;
            scroll = 0;
            return true;
        }
        return super.mouseClicked(event, dbl);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (!hit(mx, my, x, top, w, bottom - top)) return super.mouseScrolled(mx, my, sx, sy);
        // Each scroll unit moves 24 pixels, which is two rows; a positive sy scrolls up.
        scroll = Math.clamp(scroll - (int) (sy * 24), 0, Math.max(0, lines.size() * 12 - (bottom - top)));
        return true;
    }

    private static boolean hit(double mx, double my, int bx, int by, int bw, int bh) {
        // Bounds are half-open, so a point on the right or bottom edge counts as outside.
        return mx >= bx && mx < bx + bw && my >= by && my < by + bh;
    }

    @Override public boolean isPauseScreen() { return false; }
    @Override public void onClose() { ClientGui.setScreen(minecraft, parent); }
}
