package app.dalretor;

/**
 * The mod's local on/off features. Their values are kept in ui-prefs.json under "localFeatures"
 * (UiPrefs loads them back into these fields and saves them).
 */
public final class DalreTorClientConfig {
    /**
     * The one shared instance; other classes read these fields directly, so there is no second
     * copy to keep in step.
     */
    public static final DalreTorClientConfig INSTANCE = new DalreTorClientConfig();

    // The "features" group of the settings backup (read and written by reflection).
    public boolean ahAutoIndex = true;
    public boolean ahSidePanel = true;
    public boolean ahSearch = true;
    public boolean hoverTooltips = true;
    public boolean armorHud = false;
    public boolean softGlint = false;
    public boolean clientLiveEffects = true;

    /** Push observed market data to the site; off unless chosen. */
    public boolean syncToSite = false;
    /** Treat every container as an auction screen. */
    public boolean forceIndexAllChests = false;

    private DalreTorClientConfig() {}

    /** Sets the named feature; unknown names are ignored. */
    public void setLocalFeature(String name, boolean enabled) {
        // A null name is folded to the empty string so the switch cannot throw; it then falls to
        // the default and is only logged.
        switch (name == null ? "" : name) {
            case "ahAutoIndex" -> ahAutoIndex = enabled;
            case "ahSidePanel" -> ahSidePanel = enabled;
            case "ahSearch" -> ahSearch = enabled;
            case "hoverTooltips" -> hoverTooltips = enabled;
            case "armorHud" -> armorHud = enabled;
            case "softGlint" -> softGlint = enabled;
            case "clientLiveEffects" -> clientLiveEffects = enabled;
            case "syncToSite" -> syncToSite = enabled;
            case "forceIndexAllChests" -> forceIndexAllChests = enabled;
            default -> DalreTorMod.LOGGER.debug("Unknown local feature {}", name);
        }
    }
}
