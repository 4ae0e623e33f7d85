/*
 * Drives a series of client GUI screens to create a market order without user input, as a static
 * state machine advanced once per client tick. begin resets every field and enters CLICK_NEW; tick
 * dispatches on the phase, and onScreenShown answers a newly current dialog at once instead of
 * waiting for the next tick. The run clicks New Order on the Your Orders screen, answers each
 * dialog by its title (item choice, enchantments, quantity, price, review), then in RETURN waits
 * to land back on Your Orders. fail and done both return to IDLE, and calling begin again restarts
 * from scratch.
 */
package app.dalretor.market;

import app.dalretor.AhGuiIndexer;
import app.dalretor.ClientGui;
import app.dalretor.DalreTorMod;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Silent order create state machine. */
public final class SilentOrderPlace {
    /**
     * IDLE means no run; CLICK_NEW waits for the Your Orders screen, DIALOG answers dialogs,
     * RETURN follows the Create Order click.
     */
    private enum Phase {
        IDLE, CLICK_NEW, DIALOG, RETURN
    }

    private static Phase phase = Phase.IDLE;
    private static String itemQuery = "";
    /**
     * After begin both are at least 1.
     */
    private static long qty = 1, unit = 0;
    /**
     * Counts tick calls since begin; a run fails once it passes 500.
     */
    private static int ticks;
    /**
     * screenKey is the identity hash of the dialog being answered, step is progress within that
     * dialog, stuckTicks counts unproductive attempts on it, and depth bounds nested answer calls
     * made from onScreenShown.
     */
    private static int screenKey, step, stuckTicks, depth;
    /**
     * Set at most once per run: clickedCreate blocks any further answering, and reopenSent limits
     * the reopen command to one send.
     */
    private static boolean clickedNew, clickedCreate, returnClicked, reopenSent;
    /**
     * Counts finish calls while in RETURN; every RETURN branch gives up once it passes 100.
     */
    private static int returnWait;

    private SilentOrderPlace() {}

    public static boolean active() {
        return phase != Phase.IDLE;
    }

    public static String phaseName() {
        return phase.name();
    }

    /**
     * False in CLICK_NEW and IDLE; otherwise true only when the screen is a dialog.
     */
    public static boolean suppressPaint(Screen screen) {
        if (phase != Phase.DIALOG && phase != Phase.RETURN) {
            return false;
        }
        return DialogUi.isDialog(screen);
    }

    /**
     * Amount and price are clamped to at least 1 and the price is rounded, e.g. priceEach 2.4
     * gives 2, 0.3 rounds to 0 and becomes 1, and amount 0 becomes 1.
     */
    public static void begin(String query, long amount, double priceEach) {
        AhSearchOverlay.releaseHold();
        itemQuery = query == null ? "" : query.trim();
        qty = Math.max(1L, amount);
        unit = Math.max(1L, Math.round(priceEach));
        phase = Phase.CLICK_NEW;
        ticks = 0;
        screenKey = step = stuckTicks = depth = 0;
        clickedNew = clickedCreate = returnClicked = reopenSent = false;
        returnWait = 0;
        DalreTorMod.LOGGER.info("Silent place start item='{}' qty={} unit={}",
                itemQuery, qty, unit);
    }

    /**
     * In DIALOG the dialog is answered unless it reports waiting; once it closes after Create
     * Order the run moves to RETURN. If no dialog was ever answered (screenKey still 0) by tick
     * 80, the run fails.
     */
    public static void tick(Minecraft client) {
        if (phase == Phase.IDLE || client == null) {
            return;
        }
        if (++ticks > 500) {
            fail(client, "Place timed out");
            return;
        }
        Screen open = ClientGui.screen(client);
        switch (phase) {
            case CLICK_NEW -> clickNew(client, open);
            case DIALOG -> {
                if (DialogUi.isDialog(open)) {
                    if (!DialogUi.isWaiting(open)) {
                        answer(client, open);
                    }
                    return;
                }
                if (clickedCreate) {
                    phase = Phase.RETURN;
                    return;
                }
                if (ticks > 80 && screenKey == 0 && !DialogUi.isDialog(open)) {
                    fail(client, "Choose Item dialog missing");
                }
            }
            case RETURN -> finish(client, open);
            default -> {
            }
        }
    }

    /**
     * Screens that are not the current one, and any screen after Create Order, are ignored. depth
     * starts at 0 and rejects only above 6, so at most seven nested answer calls run.
     */
    public static void onScreenShown(Minecraft client, Screen screen) {
        if (phase == Phase.IDLE || client == null || screen == null) {
            return;
        }
        if (ClientGui.screen(client) != screen) {
            return;
        }
        if (clickedCreate || phase == Phase.RETURN) {
            return;
        }
        if (DialogUi.isDialog(screen) && !DialogUi.isWaiting(screen)) {
            if (depth > 6) {
                return;
            }
            phase = Phase.DIALOG;
            depth++;
            try {
                answer(client, screen);
            } finally {
                depth--;
            }
        }
    }

    /**
     * A dialog already open skips the click and goes straight to DIALOG. Any other non-orders
     * screen is tolerated for 40 ticks before failing.
     */
    private static void clickNew(Minecraft client, Screen open) {
        if (DialogUi.isDialog(open)) {
            phase = Phase.DIALOG;
            answer(client, open);
            return;
        }
        if (open instanceof AbstractContainerScreen<?> orders && AhGuiIndexer.isYourOrdersScreen(orders)) {
            // A repeated visit after the click only moves to DIALOG, so New Order is never clicked
            // twice.
            if (clickedNew) {
                phase = Phase.DIALOG;
                return;
            }
            int slot = findNamedSlot(orders, "new order");
            if (slot < 0) {
                fail(client, "No New Order slot");
                return;
            }
            if (AhPageNav.clickSlotPublic(client, orders, slot)) {
                clickedNew = true;
                DalreTorMod.LOGGER.info("DalreTor place click New Order slot={} title='{}'",
                        slot, AhGuiIndexer.titleKey(orders));
                phase = Phase.DIALOG;
            } else {
                fail(client, "Couldn't click New Order");
            }
            return;
        }
        if (ticks > 40) {
            fail(client, "Open Your Orders first");
        }
    }

    /**
     * Progress resets whenever a different screen object appears, even one with the same title,
     * while repeated calls on the same object keep their step. Titles are tested in order, so
     * "choose item" wins over any later keyword.
     */
    private static void answer(Minecraft client, Screen screen) {
        if (clickedCreate || DialogUi.isWaiting(screen)) {
            return;
        }
        int key = System.identityHashCode(screen);
        if (key != screenKey) {
            screenKey = key;
            step = 0;
            stuckTicks = 0;
        }
        String title = DialogUi.title(screen).toLowerCase(Locale.ROOT);
        // Clicks the item directly if it is already listed. On a results page it retries for 8
        // calls, otherwise steps run 0 type search text, 1 click Search, 2 pick the item, 3 done.
        if (title.contains("choose item")) {
            if (step >= 3) {
                return;
            }
            if (DialogUi.clickItemByName(screen, itemQuery)) {
                step = 3;
                return;
            }
            if (title.contains("result")) {
                if (++stuckTicks > 8) {
                    fail(client, "Item not in results");
                }
                return;
            }
            if (step == 0) {
                if (!DialogUi.setEditText(screen, searchText(itemQuery))) {
                    fail(client, "Choose Item has no text field");
                    return;
                }
                step = 1;
            }
            if (step == 1 && DialogUi.clickLabel(screen, "Search")) {
                step = 2;
            }
            if (step >= 2 && DialogUi.clickItemByName(screen, itemQuery)) {
                step = 3;
                return;
            }
            // Misses count only after Search was clicked; 21 calls without the item fail the run.
            if (step >= 2 && ++stuckTicks > 20) {
                fail(client, "Item not in results");
            }
            return;
        }
        if (title.contains("enchant")) {
            if (step >= 1) {
                return;
            }
            if (DialogUi.clickLabel(screen, "Skip Enchantments")) {
                step = 1;
            } else if (++stuckTicks > 12) {
                fail(client, "Skip Enchantments missing");
            }
            return;
        }
        // "Enter quantity" takes this branch, while "Quantity and price" has "price" and goes to
        // the price branch.
        if (title.contains("how many") || (title.contains("quantity") && !title.contains("price"))) {
            if (step >= 2) {
                return;
            }
            if (step == 0) {
                if (!DialogUi.setEditText(screen, Long.toString(qty))) {
                    if (++stuckTicks > 12) {
                        fail(client, "Quantity field missing");
                    }
                    return;
                }
                step = 1;
            }
            // If Next is not found, step stays 1 and the click is retried on the next call without
            // retyping.
            if (step == 1 && DialogUi.clickLabel(screen, "Next")) {
                step = 2;
            }
            return;
        }
        if (title.contains("price")) {
            if (step >= 2) {
                return;
            }
            if (step == 0) {
                if (!DialogUi.setEditText(screen, Long.toString(unit))) {
                    if (++stuckTicks > 12) {
                        fail(client, "Price field missing");
                    }
                    return;
                }
                step = 1;
            }
            if (step == 1 && DialogUi.clickLabel(screen, "Review Order")) {
                step = 2;
            }
            return;
        }
        if (title.contains("review")) {
            if (step >= 1) {
                return;
            }
            // Set before clicking so screens shown during the click are ignored.
            clickedCreate = true;
            phase = Phase.RETURN;
            returnWait = 0;
            // On a failed click both flags are restored, so the next call retries the review step.
            if (DialogUi.clickLabel(screen, "Create Order")) {
                step = 1;
            } else {
                clickedCreate = false;
                phase = Phase.DIALOG;
                if (++stuckTicks > 12) {
                    fail(client, "Create Order missing");
                }
            }
            return;
        }
        // Any other dialog is tolerated for 30 calls before the run fails with its title.
        if (++stuckTicks > 30) {
            fail(client, "Unexpected dialog: " + DialogUi.title(screen));
        }
    }

    /**
     * releaseHold is repeated on every call while returning. Each screen case waits its own delay
     * before sending the reopen command: 20 calls with a dialog open, over 4 on an unrecognised
     * browse screen, and 3 otherwise.
     */
    private static void finish(Minecraft client, Screen open) {
        returnWait++;
        AhSearchOverlay.releaseHold();
        if (DialogUi.isDialog(open)) {
            // A dialog is still open after Create Order; reopen the orders list after a delay.
            if (!reopenSent && returnWait >= 20) {
                reopenOrders(client);
            }
            if (returnWait > 100) {
                fail(client, "Order submitted; couldn't reopen Your Orders");
            }
            return;
        }
        // The Your Orders screen ends the run successfully; a browse screen holding a Your Orders
        // slot gets that slot clicked once.
        if (open instanceof AbstractContainerScreen<?> orders) {
            if (AhGuiIndexer.isYourOrdersScreen(orders)) {
                done(client);
                return;
            }
            if (AhGuiIndexer.isOrdersBrowseScreen(orders)) {
                int slot = findNamedSlot(orders, "your orders");
                if (slot >= 0) {
                    if (!returnClicked) {
                        returnClicked = true;
                        // When the cursor carries a stack, the slot is not clicked and the command
                        // is sent instead.
                        if (client.player != null && !client.player.containerMenu.getCarried().isEmpty()) {
                            if (!reopenSent) {
                                reopenOrders(client);
                            }
                        } else {
                        DalreTorMod.LOGGER.info("DalreTor place click Your Orders slot={} title='{}'",
                                slot, AhGuiIndexer.titleKey(orders));
                            AhPageNav.clickSlotPublic(client, orders, slot);
                        }
                    }
                    if (returnWait > 100) {
                        fail(client, "Order submitted; couldn't reopen Your Orders");
                    }
                    return;
                }
                if (!reopenSent && returnWait > 4) {
                    reopenOrders(client);
                }
                if (returnWait > 100) {
                    fail(client, "Order submitted; couldn't reopen Your Orders");
                }
                return;
            }
        }
        // Reached with no screen, a non-container screen, or a container that is neither the
        // orders list nor the browse screen.
        if (!reopenSent && returnWait >= 3) {
            reopenOrders(client);
            return;
        }
        if (returnWait > 100) {
            fail(client, "Order submitted; couldn't reopen Your Orders");
        }
    }

    /** Best-effort return to the order board after a successful submit. */
    private static void reopenOrders(Minecraft client) {
        // reopenSent is set before sending, so even if both commands throw, no further attempt is
        // made this run. "order" is tried only when "orders" throws.
        if (client == null || client.getConnection() == null) {
            return;
        }
        reopenSent = true;
        AhSearchOverlay.releaseHold();
        try {
            client.getConnection().sendCommand("orders");
            DalreTorMod.LOGGER.info("Silent place: sent /orders to reopen after create");
        } catch (Exception e) {
            try {
                client.getConnection().sendCommand("order");
                DalreTorMod.LOGGER.info("Silent place: sent /order to reopen after create");
            } catch (Exception e2) {
                DalreTorMod.LOGGER.warn("Silent place reopen failed: {}", e2.toString());
            }
        }
    }

    /**
     * The player message is skipped when there is no player, but the run still ends.
     */
    private static void done(Minecraft client) {
        phase = Phase.IDLE;
        DalreTorMod.LOGGER.info("Silent place finished item='{}' qty={} unit={}", itemQuery, qty, unit);
        if (client.player != null) {
            client.player.sendOverlayMessage(Component.literal("§dDalreTor §aorder placed"));
        }
    }

    private static void fail(Minecraft client, String why) {
        phase = Phase.IDLE;
        DalreTorMod.LOGGER.info("Silent place fail: {}", why);
        if (client != null && client.player != null) {
            client.player.sendOverlayMessage(Component.literal("§cDalreTor §7" + why));
        }
    }

    /**
     * "Diamond Sword" gives "diamond"; "Block of Iron" stays whole; "Ox Horn" keeps both words
     * because "ox" is under 3 letters; an empty query splits to one empty part and returns "".
     */
    private static String searchText(String item) {
        if (item == null) {
            return "";
        }
        String s = item.trim().toLowerCase(Locale.ROOT);
        if (s.startsWith("block of ")) {
            return s;
        }
        String[] parts = s.split("\\s+");
        if (parts.length == 0 || parts[0].isEmpty()) {
            return s;
        }
        return parts[0].length() >= 3 ? parts[0] : s;
    }

    private static int findNamedSlot(AbstractContainerScreen<?> screen, String needle) {
        AbstractContainerMenu menu = screen.getMenu();
        int total = menu.slots.size();
        // The last 36 slots are treated as the player inventory and skipped, e.g. a 90-slot menu
        // scans indices 0 to 53; below 36 slots every slot is scanned.
        int playerSlots = total >= 36 ? 36 : 0;
        int end = Math.max(0, total - playerSlots);
        String n = needle.toLowerCase(Locale.ROOT);
        for (int i = 0; i < end; i++) {
            Slot slot = menu.slots.get(i);
            ItemStack stack = slot.getItem();
            if (stack == null || stack.isEmpty()) {
                continue;
            }
            String name = ItemStacks.stripFormatting(ItemStacks.prettyName(stack)).toLowerCase(Locale.ROOT);
            // Matching is by substring, so the first slot in index order whose name contains the
            // needle wins; -1 means none.
            if (name.equals(n) || name.contains(n)) {
                return i;
            }
        }
        return -1;
    }
}
