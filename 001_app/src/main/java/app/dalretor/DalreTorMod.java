/*
 * Wires the client mod into the loader's lifecycle. On start it runs the bootstraps, registers a
 * key mapping and three event callbacks. After that, the end of every client tick calls each
 * runtime's tick in a fixed sequence, and every HUD frame calls each overlay's render in a fixed
 * sequence. On shutdown the network runtimes are closed before the local market book is saved and
 * its order bids flushed. Every part is reached through a static INSTANCE or instance(), so the
 * callbacks hold no state of their own.
 */
package app.dalretor;

import app.dalretor.account.AccountRuntime;
import app.dalretor.auction.HostAuctionBootstrap;
import app.dalretor.auction.HostAuctionHud;
import app.dalretor.auction.HostAuctionSession;
import app.dalretor.auction.LiveEventDock;
import app.dalretor.auction.PayBackDock;
import app.dalretor.hud.ArmorHudOverlay;
import app.dalretor.hud.ClientLiveEffects;
import app.dalretor.live.LiveRuntime;
import app.dalretor.market.AhSearchOverlay;
import app.dalretor.market.InGameMarketBootstrap;
import app.dalretor.market.MarketLocalDb;
import app.dalretor.market.OrderFlowProbe;
import app.dalretor.market.OrderPlaceOverlay;
import app.dalretor.market.sync.CommunityCaptureHook;
import app.dalretor.market.sync.CommunityMarketRuntime;
import app.dalretor.payments.PaymentRuntime;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The mod's client entry: holds the shared logger and sets every part going. */
public final class DalreTorMod implements ClientModInitializer {
    /**
     * Shared by every class of the mod, so all log lines carry the one "dalretor" name.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("dalretor");

    @Override
    public void onInitializeClient() {
        // These registrations run before any callback below is added, so their setup is already in
        // place when the first tick arrives.
        HostAuctionBootstrap.register();
        InGameMarketBootstrap.register();
        CommandStatScanner.INSTANCE.register();
        CommunityCaptureHook.register(CommunityMarketRuntime.instance()::capture);
        // Registered once here; the tick lambda below captures the returned mapping to read its
        // presses.
        KeyMapping settingsKey = KeyBindingHelper.registerKeyBinding(new KeyMapping("key.dalretor.settings", 18 /* O */, "key.categories.dalretor"));

        // The while loop drains every press queued since the last tick, so two presses within one
        // tick call LicenseSettingsScreen.open twice.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            while (settingsKey.consumeClick()) LicenseSettingsScreen.open();
            AccountRuntime.INSTANCE.tick(client);
            AhGuiIndexer.INSTANCE.tick(client);
            CommandStatScanner.INSTANCE.tick(client);
            AhSearchOverlay.INSTANCE.tick(client);
            OrderPlaceOverlay.INSTANCE.tick(client);
            OrderFlowProbe.INSTANCE.tick(client);
            PaymentRuntime.INSTANCE.tick();
            PayBackDock.INSTANCE.tick();
            HostAuctionSession.INSTANCE.tick();
            HostAuctionHud.INSTANCE.tickMouse(client);
            LiveRuntime.INSTANCE.tick(client);
            CommunityMarketRuntime.instance().tick(client);
        });

        // The callback supplies only graphics and the tick delta, so the client is fetched from
        // Minecraft.getInstance(); the overlays are rendered in this sequence each frame.
        HudRenderCallback.EVENT.register((graphics, tickDelta) -> {
            Minecraft client = Minecraft.getInstance();
            ArmorHudOverlay.INSTANCE.render(client, graphics);
            HostAuctionHud.INSTANCE.render(client, graphics);
            PayBackDock.INSTANCE.render(client, graphics);
            LiveEventDock.INSTANCE.render(client, graphics);
            ClientLiveEffects.INSTANCE.render(client, graphics);
        });

        // The community runtime gets close and then finishShutdown, and only after all three
        // runtimes are closed do saveIfNeeded and flushOrderBids run, both passed true.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            AccountRuntime.INSTANCE.close();
            LiveRuntime.INSTANCE.close();
            CommunityMarketRuntime.instance().close();
            CommunityMarketRuntime.instance().finishShutdown();
            MarketLocalDb.INSTANCE.saveIfNeeded(true);
            MarketLocalDb.INSTANCE.flushOrderBids(true);
        });
        // Reached only when every registration above returned normally.
        LOGGER.info("DalreTor started");
    }
}
