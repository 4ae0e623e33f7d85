/*
 * Offers one shared instance whose three methods have empty bodies, so calling them has no effect.
 */
package app.dalretor.market;

public final class MarketPipeLauncher {
    public static final MarketPipeLauncher INSTANCE = new MarketPipeLauncher();
    private MarketPipeLauncher() {}
    public void tickEnsure() {}
    public void launch(String reason) {}
    public void resetSessionFlag() {}
}
