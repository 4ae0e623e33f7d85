/*
 * Wires the market features into the client. register() first initialises the local price store
 * and UI preferences, then logs the feature flags, then hooks tooltips and screen initialisation
 * through Fabric events. Every screen gets two things: guards that swallow input while
 * OrderPriceRefresh is active, and OrderFlowProbe listeners plus an OrderPlaceOverlay render hook.
 * Container screens that AhGuiIndexer recognises as order or search menus also route render, key,
 * char, click, drag and release to OrderPlaceOverlay, AhSidePanel and AhSearchOverlay. The
 * dispatch helpers pick the overlay by screen kind and return its boolean as Fabric's allow
 * result, where false cancels the input.
 */
package app.dalretor.market;

import app.dalretor.AhGuiIndexer;
import app.dalretor.ClientGui;
import app.dalretor.DalreTorClientConfig;
import app.dalretor.DalreTorMod;
import app.dalretor.UiInput;

import java.util.List;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** In-game market hooks: tooltip price lines, the order/search screen overlays and the
 *  input guards used while an order price refresh is running. */
public final class InGameMarketBootstrap {
    private InGameMarketBootstrap() {}

    /**
     * Returning true lets the click reach the screen. Order and search menus defer to their
     * overlays, so any of them can cancel the click.
     */
    private static boolean dispatchOverlayClick(Screen screen, MouseButtonEvent event) {
        if (AhGuiIndexer.isYourOrdersScreen(screen)) {
            return OrderPlaceOverlay.INSTANCE.onClick(screen, event);
        }
        if (AhGuiIndexer.isSearchMenu(screen)) {
            // Because of the short-circuit &&, the search overlay is only asked when the side
            // panel did not cancel the click.
            return AhSidePanel.INSTANCE.onClick(screen, event) && AhSearchOverlay.INSTANCE.onClick(screen, event);
        }
        // Screens that are neither kind pass input through untouched.
        return true;
    }

    private static boolean dispatchOverlayKey(Screen screen, KeyEvent event) {
        if (AhGuiIndexer.isYourOrdersScreen(screen)) {
            return OrderPlaceOverlay.INSTANCE.onKey(screen, event);
        }
        if (AhGuiIndexer.isSearchMenu(screen)) {
            return AhSearchOverlay.INSTANCE.onKey(screen, event);
        }
        return true;
    }

    private static boolean dispatchOverlayChar(Screen screen, CharacterEvent event) {
        if (AhGuiIndexer.isYourOrdersScreen(screen)) {
            return OrderPlaceOverlay.INSTANCE.onChar(screen, event);
        }
        if (AhGuiIndexer.isSearchMenu(screen)) {
            return AhSearchOverlay.INSTANCE.onChar(screen, event);
        }
        return true;
    }

    public static void register() {
        // Both are initialised before the log line reads MarketLocalDb's size and before any of
        // the hooks below can fire.
        MarketLocalDb.INSTANCE.init();
        UiPrefs.INSTANCE.init();
        DalreTorMod.LOGGER.info(
            "DalreTor market · AH search={} · sidePanel={} · book={} · sync={}",
            DalreTorClientConfig.INSTANCE.ahSearch,
            DalreTorClientConfig.INSTANCE.ahSidePanel,
            MarketLocalDb.INSTANCE.size(),
            DalreTorClientConfig.INSTANCE.syncToSite
        );

        // Tooltip augmenter — hovered items get price lines (order-specific lines in order menus).
        ItemTooltipCallback.EVENT.register((stack, context, type, lines) -> {
            // The setting is read on every tooltip build, so toggling it takes effect without
            // re-registering.
            if (!DalreTorClientConfig.INSTANCE.hoverTooltips) return;
            try {
                Minecraft client = Minecraft.getInstance();
                boolean orders = AhGuiIndexer.isOrderMenu(ClientGui.screen(client));
                List<Component> extra = orders
                    ? SimplePriceLines.forOrderStack(stack) : SimplePriceLines.forStack(stack);
                if (extra == null || extra.isEmpty()) return;
                // A blank component separates the price lines from the vanilla tooltip. Nothing at
                // all is added when there are no extra lines.
                lines.add(Component.empty());
                lines.addAll(extra);
            } catch (Throwable t) {
                DalreTorMod.LOGGER.debug("DalreTor tooltip skip: {}", t.toString());
            }
        });

        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            ScreenMouseEvents.allowMouseClick(screen).register((scr, event) -> {
                // While a price refresh runs, clicks go only to the overlay's refresh handler,
                // whose result decides whether the screen sees them; otherwise clicks pass.
                if (!OrderPriceRefresh.active()) return true;
                return OrderPlaceOverlay.INSTANCE.onRefreshClick(scr, event);
            });
            ScreenKeyboardEvents.allowKeyPress(screen).register((scr, event) -> {
                if (!OrderPriceRefresh.active()) return true;
                // Every key is swallowed during a refresh. Escape additionally cancels the
                // refresh, and because it is still swallowed it does not close the screen.
                if (event.isEscape()) OrderPriceRefresh.cancel(client);
                return false;
            });
            // Typing, dragging and scrolling are blocked outright for the duration of a refresh.
            ScreenKeyboardEvents.allowCharType(screen).register((scr, event) -> !OrderPriceRefresh.active());
            ScreenMouseEvents.allowMouseDrag(screen).register((scr, event, dx, dy) -> !OrderPriceRefresh.active());
            ScreenMouseEvents.allowMouseScroll(screen).register((scr, x, y, dx, dy) -> !OrderPriceRefresh.active());

            // The probe is told about every screen and then observes clicks, keys and chars below.
            // Its listeners return true, so they never cancel input themselves.
            OrderFlowProbe.INSTANCE.onScreenInit(client, screen);
            ScreenEvents.afterExtract(screen).register((scr, graphics, mouseX, mouseY, tickDelta) -> {
                // On the your-orders screen the overlay is drawn by the container hook further
                // down, so skipping it here keeps it from being drawn twice per frame.
                if (!AhGuiIndexer.isYourOrdersScreen(scr)) OrderPlaceOverlay.INSTANCE.render(client, graphics, mouseX, mouseY);
            });
            ScreenMouseEvents.allowMouseClick(screen).register((scr, event) -> {
                OrderFlowProbe.INSTANCE.onClick(scr, event);
                return true;
            });
            ScreenKeyboardEvents.allowKeyPress(screen).register((scr, event) -> {
                OrderFlowProbe.INSTANCE.onKey(scr, event);
                return true;
            });
            ScreenKeyboardEvents.allowCharType(screen).register((scr, event) -> {
                OrderFlowProbe.INSTANCE.onChar(scr, event);
                return true;
            });
        });

        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            // Only container screens can be order or search menus; anything else returns before
            // any hook or log.
            if (!(screen instanceof AbstractContainerScreen<?>)) return;
            boolean orderMenu = AhGuiIndexer.isOrderMenu(screen);
            boolean searchMenu = AhGuiIndexer.isSearchMenu(screen);
            if (!orderMenu && !searchMenu) return;

            // A null title logs as an empty string.
            String title = screen.getTitle() != null ? screen.getTitle().getString() : "";
            if (orderMenu) {
                DalreTorMod.LOGGER.info(
                    "Orders hooks attached · your={} · title='{}'",
                    AhGuiIndexer.isYourOrdersScreen(screen),
                    title
                );
            } else {
                DalreTorMod.LOGGER.info(
                    "Search panel attached · prefix={} · title='{}'",
                    AhGuiIndexer.searchCommandPrefix(screen),
                    title
                );
            }
            // The screen kind is re-checked each frame against the live screen rather than reusing
            // the flags captured at init.
            ScreenEvents.afterExtract(screen).register((scr, graphics, mouseX, mouseY, tickDelta) -> {
                if (AhGuiIndexer.isYourOrdersScreen(scr)) {
                    OrderPlaceOverlay.INSTANCE.render(client, graphics, mouseX, mouseY);
                } else if (AhGuiIndexer.isSearchMenu(scr)) {
                    AhSidePanel.INSTANCE.render(client, graphics, mouseX, mouseY);
                    AhSearchOverlay.INSTANCE.render(client, graphics, mouseX, mouseY);
                }
            });
            // Key, char and click routing go through the dispatch helpers, so all three follow the
            // same screen-kind rules.
            ScreenKeyboardEvents.allowKeyPress(screen).register((scr, event) -> dispatchOverlayKey(scr, event));
            ScreenKeyboardEvents.allowCharType(screen).register((scr, event) -> dispatchOverlayChar(scr, event));
            ScreenMouseEvents.allowMouseClick(screen).register((scr, event) -> dispatchOverlayClick(scr, event));
            ScreenMouseEvents.allowMouseDrag(screen).register((scr, event, horizontalAmount, verticalAmount) -> {
                if (AhGuiIndexer.isYourOrdersScreen(scr)) {
                    return OrderPlaceOverlay.INSTANCE.onDrag(
                        scr,
                        UiInput.x(screen, event),
                        UiInput.y(screen, event)
                    );
                }
                // As with clicks, the search overlay only gets the drag when the side panel
                // returned true. Coordinates are converted with UiInput against the screen
                // captured at init.
                if (AhGuiIndexer.isSearchMenu(scr)) return AhSidePanel.INSTANCE.onDrag(scr, UiInput.x(screen, event), UiInput.y(screen, event)) && AhSearchOverlay.INSTANCE.onDrag(scr, UiInput.x(screen, event), UiInput.y(screen, event));
                return true;
            });
            // Both overlays hear every release on these menus, whichever one is showing, and a
            // release is never cancelled.
            ScreenMouseEvents.allowMouseRelease(screen).register((scr, event) -> {
                OrderPlaceOverlay.INSTANCE.onRelease();
                AhSearchOverlay.INSTANCE.onRelease();
                return true;
            });
        });
    }
}
