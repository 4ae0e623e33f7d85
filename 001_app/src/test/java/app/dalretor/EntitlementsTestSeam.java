package app.dalretor;

/** Test-only: lets tests of gated jobs (in any package) set the licence verdict. Not part of the mod. */
public final class EntitlementsTestSeam {
    private EntitlementsTestSeam() {}
    /**
     * Sets both grants directly, bypassing the licence service.
     */
    public static void grant(boolean placeOrder, boolean liveAuction) { Entitlements.verdictForTest(placeOrder, liveAuction); }
}
