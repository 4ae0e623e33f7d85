package app.dalretor.auction;

import app.dalretor.DalreTorMod;

/** Registers the Auction Mod+ host features: prefs, chat filter, AH buy guard. */
public final class HostAuctionBootstrap {
    private HostAuctionBootstrap() {}

    public static void register() {
        // Preferences load before the handlers that read them are registered.
        AuctionPrefs.INSTANCE.init();
        ChatPaymentFilter.INSTANCE.register();
        AhBuyGuard.INSTANCE.register();
        DalreTorMod.LOGGER.info("DalreTor Auction Mod+ · free host HUD · pay-back dock · AH buy guard");
    }
}
