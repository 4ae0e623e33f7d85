/*
 * Runs a multi-tick state machine that starts on the Your Orders screen, sends an order search
 * command for one item and reads matching bid prices from the results. It stores those bids in the
 * local market database, then sends the orders command and clicks back through to Your Orders.
 * begin validates the request and seeds the state; tick, called each client tick, advances the
 * phases; stop resets to IDLE and reports the outcome to OrderPlaceOverlay, and cancel also closes
 * an owned container first. All state is static, so only one refresh can run at a time.
 */
package app.dalretor.market;

import app.dalretor.AhGuiIndexer;
import app.dalretor.ClientGui;
import app.dalretor.DalreTorMod;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Queries one selected item's Orders bid and returns cleanly to My Orders. */
public final class OrderPriceRefresh {
    /**
     * Phases normally run QUERY, RESULTS, REOPEN, BROWSE, MY_ORDERS; IDLE means no refresh is
     * running.
     */
    private enum Phase { IDLE, QUERY, RESULTS, REOPEN, BROWSE, MY_ORDERS }
    private static Phase phase = Phase.IDLE;
    private static String itemId = "";
    private static String query = "";
    /**
     * ticks counts the whole refresh for its 240-tick limit; stageTicks restarts on each
     * transition; stableTicks counts consecutive result reads that contain bids.
     */
    private static int ticks, stageTicks, sourceContainerId, resultContainerId, stableTicks;
    private static boolean fresh, loggedResult;
    /**
     * Screens are compared by identity to tell a newly opened menu from one that has already been
     * seen.
     */
    private static Screen sourceScreen, resultScreen, returnSourceScreen;
    private static String resultMessage;

    private OrderPriceRefresh() {}

    public static boolean active() { return phase != Phase.IDLE; }
    /**
     * Used by cancel to decide whether the open screen belongs to the refresh and may be closed.
     */
    public static boolean ownsScreen(Screen screen) {
        return active() && (screen instanceof ProgressScreen
                || AhGuiIndexer.isOrderMenu(screen));
    }

    public static boolean begin(Minecraft client, String id, String phrase) {
        // Refuses while this refresh or SilentOrderPlace is running, without a connection or
        // player, or with a blank id; it also requires the Your Orders container screen.
        if (active() || SilentOrderPlace.active() || client == null || client.player == null
                || client.getConnection() == null || id == null || id.isBlank()) return false;
        var screen = ClientGui.screen(client);
        if (!(screen instanceof AbstractContainerScreen<?> menu)
                || !AhGuiIndexer.isYourOrdersScreen(screen)) return false;
        if (!menu.getMenu().getCarried().isEmpty()) {
            OrderPlaceOverlay.INSTANCE.refreshFinished(id, false, "Put down the carried item first");
            return false;
        }
        // Strips the "minecraft:" prefix, then lowercases; for example, "minecraft:Diamond"
        // becomes "diamond".
        itemId = id.replace("minecraft:", "").toLowerCase(Locale.ROOT);
        query = AhItemSuggest.orderSearchPhrase(itemId);
        DalreTorMod.LOGGER.info("Orders lookup selected={} command=/order {}", itemId, query);
        // Rejects a blank phrase, one over 80 characters, or one with a line break, because it is
        // sent as a command.
        if (query.isBlank() || query.length() > 80 || query.contains("\n") || query.contains("\r")) return false;
        sourceContainerId = menu.getMenu().containerId;
        sourceScreen = screen;
        resultScreen = null;
        returnSourceScreen = null;
        loggedResult = false;
        resultContainerId = -1;
        stableTicks = 0;
        ticks = 0;
        fresh = false;
        resultMessage = "No fresh Orders quote received";
        AhSearchOverlay.releaseHold();
        transition(Phase.QUERY);
        return true;
    }

    /**
     * Every phase change restarts the per-phase tick count.
     */
    private static void transition(Phase next) { phase = next; stageTicks = 0; }

    public static void tick(Minecraft client) {
        if (!active()) return;
        if (client == null || client.player == null || client.getConnection() == null) {
            stop(false, "Refresh disconnected"); return;
        }
        if (SilentOrderPlace.active()) { cancel(client); return; }
        var screen = ClientGui.screen(client);
        // A null screen is tolerated; any other screen that is neither the progress screen nor an
        // order menu counts as user navigation.
        if (screen != null && !(screen instanceof ProgressScreen)
                && !AhGuiIndexer.isOrderMenu(screen)) {
            stop(false, "Refresh cancelled by navigation"); return;
        }
        // The overall limit is 240 ticks, counted across all phases.
        if (++ticks > 240) { cancel(client, "Refresh timed out; last quote kept"); return; }
        stageTicks++;
        switch (phase) {
            case QUERY -> {
                // stageTicks is incremented before the switch, so the command goes out on the
                // first tick. The transition comes before sending so that a failed send's stop
                // leaves the phase at IDLE.
                if (stageTicks >= 1) {
                    transition(Phase.RESULTS);
                    if (!AhSearchOverlay.sendHeld(client, "order " + query))
                        stop(false, "Orders search could not be sent");
                }
            }
            case RESULTS -> {
                // Results must be an orders browse screen that is a different object or has a
                // different container id from the source screen.
                if (screen instanceof AbstractContainerScreen<?> menu
                        && AhGuiIndexer.isOrdersBrowseScreen(screen)
                        && (screen != sourceScreen || menu.getMenu().containerId != sourceContainerId)) {
                    int containerId = menu.getMenu().containerId;
                    // A new results screen or container restarts the stability count.
                    if (screen != resultScreen || containerId != resultContainerId) {
                        resultScreen = screen;
                        resultContainerId = containerId;
                        stableTicks = 0;
                    }
                    var bids = matchingBids(menu);
                    // One diagnostic log line, written after 10 ticks in this phase, showing the
                    // first five slots.
                    if (!loggedResult && stageTicks >= 10) {
                        loggedResult = true;
                        var sample = menu.getMenu().slots.stream().limit(5)
                                .map(slot -> ItemStacks.idOf(slot.getItem()) + ":"
                                        + ItemStacks.prettyName(slot.getItem()) + "="
                                        + ItemStacks.orderUnitPrice(slot.getItem())).toList();
                        DalreTorMod.LOGGER.info("Orders lookup result item={} title={} matches={} sample={}",
                                itemId, screen.getTitle().getString(), bids.size(), sample);
                    }
                    // Commits only after two consecutive reads with bids; an empty read resets the
                    // count.
                    if (!bids.isEmpty() && ++stableTicks >= 2) {
                        MarketLocalDb.INSTANCE.replaceOrderBids(itemId, bids);
                        // A refresh counts as fresh only if the store yields a positive going bid
                        // after the replace.
                        fresh = MarketLocalDb.INSTANCE.orderGoingBid(itemId) > 0;
                        resultMessage = fresh ? "Orders price refreshed" : "No usable Orders price";
                        transition(Phase.REOPEN);
                    } else if (bids.isEmpty()) stableTicks = 0;
                }
                // Give up waiting for results and head back to My Orders
                if (phase == Phase.RESULTS && stageTicks >= 100) transition(Phase.REOPEN);
            }
            case REOPEN -> {
                if (stageTicks >= 1) {
                    // The screen current at send time is remembered, so BROWSE waits for a
                    // different one.
                    returnSourceScreen = screen;
                    transition(Phase.BROWSE);
                    if (!AhSearchOverlay.sendHeld(client, "orders"))
                        cancel(client, "Could not return to My Orders");
                }
            }
            case BROWSE -> {
                // If the server opens Your Orders directly, the refresh finishes here.
                if (screen != returnSourceScreen && AhGuiIndexer.isYourOrdersScreen(screen)) {
                    stop(fresh, resultMessage); break;
                }
                // Waits for an orders browse screen that is not the earlier results screen.
                if (!(screen instanceof AbstractContainerScreen<?> menu)
                        || !AhGuiIndexer.isOrdersBrowseScreen(screen)
                        || screen == resultScreen && menu.getMenu().containerId == resultContainerId) break;
                int slot = myOrdersSlot(menu);
                if (slot >= 0) {
                    transition(Phase.MY_ORDERS);
                    if (!AhPageNav.clickSlotPublic(client, menu, slot))
                        cancel(client, "Couldn't open My Orders");
                }
            }
            case MY_ORDERS -> {
                if (AhGuiIndexer.isYourOrdersScreen(screen)) stop(fresh, resultMessage);
            }
        }
    }

    /**
     * Scans non-player slots and skips UI junk. Any row for a different item that has a price or
     * delivery lore returns an empty list for the whole page. Prices for the matching item are
     * kept only if they are a legitimate unit price and, for items priced each rather than per
     * stack, at least 50,000.
     */
    private static List<Double> matchingBids(AbstractContainerScreen<?> menu) {
        var out = new ArrayList<Double>();
        int slotCount = menu.getMenu().slots.size();
        int size = Math.max(0, slotCount - (slotCount >= 36 ? 36 : 0));
        for (int index = 0; index < size; index++) {
            var stack = menu.getMenu().slots.get(index).getItem();
            if (stack == null || stack.isEmpty()) continue;
            String id = ItemStacks.idOf(stack).replace("minecraft:", "");
            if (ItemStacks.isAhUiJunk(id, ItemStacks.prettyName(stack))) continue;
            Double bid = ItemStacks.orderUnitPrice(stack);
            if (!itemId.equals(id)) {
                boolean orderRow = ItemStacks.lightLoreLines(stack).stream()
                        .anyMatch(line -> line.toLowerCase(Locale.ROOT).contains("delivered")
                                || line.toLowerCase(Locale.ROOT).contains("click to deliver"));
                if (bid != null || orderRow) return List.of();
                continue;
            }
            if (bid != null && MoneyFmt.isLegitUnit(itemId, bid)
                    && (!ItemStacks.isPricedEachNotStack(itemId) || bid >= 50_000)) out.add(bid);
        }
        return out;
    }

    /**
     * Returns the first non-player slot whose name contains "your orders" in any case, or -1 if
     * there is none.
     */
    private static int myOrdersSlot(AbstractContainerScreen<?> menu) {
        int slotCount = menu.getMenu().slots.size();
        int size = Math.max(0, slotCount - (slotCount >= 36 ? 36 : 0));
        for (int index = 0; index < size; index++) {
            var stack = menu.getMenu().slots.get(index).getItem();
            if (stack != null && !stack.isEmpty()
                    && ItemStacks.prettyName(stack).toLowerCase(Locale.ROOT).contains("your orders"))
                return index;
        }
        return -1;
    }

    public static void cancel(Minecraft client) { cancel(client, "Refresh cancelled; last quote kept"); }
    private static void cancel(Minecraft client, String message) {
        var screen = ClientGui.screen(client);
        AhSearchOverlay.releaseHold();
        // Closes the container only after QUERY and only when the refresh owns the open screen.
        if (phase != Phase.QUERY && client != null && client.player != null && ownsScreen(screen))
            client.player.closeContainer();
        stop(false, message);
    }

    /**
     * itemId is left in place so the log line and the overlay report can name the item.
     */
    private static void stop(boolean updated, String message) {
        transition(Phase.IDLE);
        sourceScreen = null;
        resultScreen = null;
        returnSourceScreen = null;
        DalreTorMod.LOGGER.info("Orders lookup finished item={} updated={} status={}",
                itemId, updated, message);
        AhSearchOverlay.releaseHold();
        OrderPlaceOverlay.INSTANCE.refreshFinished(itemId, updated, message);
    }

    public static String progress() {
        // QUERY and RESULTS show checking text; every other phase shows returning text.
        return phase == Phase.QUERY || phase == Phase.RESULTS
                ? "Checking Orders price..." : "Returning to My Orders...";
    }

    /**
     * A blank screen that does not pause the game; closing it cancels the refresh and keeps the
     * last quote.
     */
    public static final class ProgressScreen extends Screen {
        public ProgressScreen() { super(Component.literal("Refreshing Orders price")); }
        @Override public void extractBackground(
                GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {}
        @Override public boolean isPauseScreen() { return false; }
        @Override public void onClose() { OrderPriceRefresh.cancel(Minecraft.getInstance()); }
    }
}
