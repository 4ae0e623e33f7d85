/*
 * Cancels clicks on auction listing slots priced above AuctionPrefs.maxAhBuy. The AFTER_INIT hook
 * attaches a click listener to each container screen AhGuiIndexer recognises; that listener finds
 * the hovered slot, looks its price up in AhGuiIndexer's last indexed page, and returns false with
 * an overlay message when the price exceeds the limit. Any unknown slot, unknown price or
 * exception lets the click through.
 */
package app.dalretor.auction;

import app.dalretor.AhGuiIndexer;
import app.dalretor.market.AhPageListing;
import app.dalretor.market.MoneyFmt;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** AH buy guard: cancels clicks on AH listing slots whose price exceeds the configured limit. */
public final class AhBuyGuard {
    public static final AhBuyGuard INSTANCE = new AhBuyGuard();

    /**
     * Makes repeated register calls add no further hooks.
     */
    private boolean registered;

    private AhBuyGuard() {}

    /** Register AFTER_INIT for every container screen that looks like an AH, then a per-screen click-allow hook. */
    public void register() {
        if (registered) return;
        registered = true;
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            if (!(screen instanceof AbstractContainerScreen<?>)) return;
            if (!AhGuiIndexer.isAhScreen(screen)) return;
            ScreenMouseEvents.allowMouseClick(screen).register((scr, event) -> {
                double max = AuctionPrefs.INSTANCE.maxAhBuy;
                // A zero, negative or NaN limit turns the guard off, since the negated comparison
                // is true for each.
                if (!(max > 0.0)) return true;
                if (!(scr instanceof AbstractContainerScreen<?> handled)) return true;
                try {
                    Slot hovered = findHovered(handled);
                    if (hovered == null) return true;
                    ItemStack stack = hovered.getItem();
                    if (stack == null || stack.isEmpty()) return true;
                    Double price = priceForSlot(hovered, stack);
                    // Blocks only a price strictly above the limit; an equal or unknown price
                    // passes.
                    if (price == null || !(price > max)) return true;
                    if (client.player != null) {
                        client.player.sendOverlayMessage(Component.literal(
                                "§cDalreTor §7blocked AH buy §f" + MoneyFmt.format(price)
                                        + " §7> limit §f" + MoneyFmt.format(max)));
                    }
                    return false;
                } catch (Throwable t) {
                    return true;
                }
            });
        });
    }

    /**
     * Tries the public getSlotUnderMouse by reflection first, then any declared Slot field whose
     * name contains "hover"; returns null if neither yields a slot.
     */
    private static Slot findHovered(AbstractContainerScreen<?> screen) {
        try {
            Method m = AbstractContainerScreen.class.getMethod("getSlotUnderMouse");
            Object slot = m.invoke(screen);
            if (slot instanceof Slot s) return s;
        } catch (Throwable ignored) {}
        try {
            for (Field f : AbstractContainerScreen.class.getDeclaredFields()) {
                if (Slot.class.isAssignableFrom(f.getType())
                        && f.getName().toLowerCase().contains("hover")) {
                    f.setAccessible(true);
                    Object v = f.get(screen);
                    if (v instanceof Slot s) return s;
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Matches by slot index first, then by colour-stripped lowercase name; listings with a price
     * of zero or less are skipped in both passes.
     */
    private static Double priceForSlot(Slot slot, ItemStack stack) {
        for (AhPageListing l : AhGuiIndexer.INSTANCE.lastPage()) {
            if (l != null && l.slotIndex == slot.index && l.totalPrice > 0) return l.totalPrice;
        }
        String name = stack.getHoverName() != null
                ? PaymentChatParser.stripColor(stack.getHoverName().getString()).toLowerCase() : "";
        for (AhPageListing l : AhGuiIndexer.INSTANCE.lastPage()) {
            if (l != null && l.name != null
                    && PaymentChatParser.stripColor(l.name).toLowerCase().equals(name)
                    && l.totalPrice > 0) return l.totalPrice;
        }
        return null;
    }
}
