/*
 * Holds panel, filter, colour and local-feature settings in one shared instance that init fills
 * once from a JSON file and every setter writes back at once. Saving serialises the whole object
 * with Gson, so every instance field, including the private per-item prices, becomes a key, while
 * static constants are left out. Loading reads key by key over the defaults, clamps positions and
 * the fee, and accepts only known highlight modes. Local features are pushed to
 * DalreTorClientConfig both when loaded and when switched.
 */
package app.dalretor.market;

import app.dalretor.DalreTorClientConfig;
import app.dalretor.DalreTorMod;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Panel and market UI preferences, stored in config/dalretor/ui-prefs.json together with the
 * local features ("localFeatures"). The settings backup reflects on the public fields. Client thread.
 */
public final class UiPrefs {
    /** ARGB accents the panels cycle through. */
    public static final int[] ACCENT_PRESETS = {
            0xFFE91E8C, 0xFF9C27B0, 0xFF3F51B5, 0xFF2196F3, 0xFF00BCD4, 0xFF4CAF50, 0xFFFFC107, 0xFFFF5722
    };
    /**
     * The only highlight modes accepted from the file; anything else keeps the default.
     */
    private static final Set<String> HIGHLIGHTS = Set.of("borders", "dim", "none");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Single shared instance whose fields the panels read and write directly.
     */
    public static final UiPrefs INSTANCE = new UiPrefs();

    /**
     * Persisted by constant name; names that no longer match an AhFilters constant are dropped on
     * load.
     */
    public final EnumSet<AhFilters> filters = EnumSet.noneOf(AhFilters.class);
    public boolean panelsLocked = false;
    public boolean searchMinimized = false;
    public boolean marketMinimized = false;
    public boolean orderMinimized = false;
    public boolean abbreviatePlacePrice = true;
    public boolean effectsLocked = false;
    public boolean showOrderPanel = true;
    public boolean autoOrderPriceLookup = true;
    public boolean profitableFlipsOnly = false;
    public boolean freshFlipsOnly = false;
    public int accentColor = ACCENT_PRESETS[0];
    public int effectsAccent = ACCENT_PRESETS[0];
    /** Panel and toast positions in GUI pixels; -1 = automatic. */
    public int searchX = -1, searchY = -1, marketX = -1, marketY = -1, orderX = -1, orderY = -1, effectsToastX = -1, effectsToastY = -1;
    /**
     * Loaded values are clamped to 0..99, and non-finite ones are ignored.
     */
    public double marketSellFeePercent = 5.0;
    /** borders, dim or none. */
    public String highlightMode = "borders";
    /** Local feature switches by DalreTorClientConfig field name. */
    public Map<String, Boolean> localFeatures = new LinkedHashMap<>();
    /** Community price sync runs always; kept for the market screen. */
    public boolean cloudSync = true;
    /** Unit price of the last order placed per item. */
    private final Map<String, Long> placePrices = new LinkedHashMap<>();

    private UiPrefs() {}

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("dalretor/ui-prefs.json");
    }

    /** Loads ui-prefs.json (keeping defaults for missing keys) and applies the local features. */
    public void init() {
        Path p = file();
        // Without a file the defaults stay and no local feature is touched.
        if (!Files.exists(p)) return;
        try {
            // A value of the wrong type throws into the catch below, which stops loading: keys
            // read before it keep their loaded values, later ones keep defaults.
            JsonObject o = JsonParser.parseString(Files.readString(p)).getAsJsonObject();
            if (o.has("filters") && o.get("filters").isJsonArray()) {
                // A present filters array replaces the defaults, even when it is empty.
                filters.clear();
                for (JsonElement e : o.getAsJsonArray("filters")) {
                    // Unknown or non-string entries are skipped one at a time.
                    try { filters.add(AhFilters.valueOf(e.getAsString())); } catch (RuntimeException ignored) {}
                }
            }
            panelsLocked = bool(o, "panelsLocked", panelsLocked);
            searchMinimized = bool(o, "searchMinimized", searchMinimized);
            marketMinimized = bool(o, "marketMinimized", marketMinimized);
            orderMinimized = bool(o, "orderMinimized", orderMinimized);
            abbreviatePlacePrice = bool(o, "abbreviatePlacePrice", abbreviatePlacePrice);
            effectsLocked = bool(o, "effectsLocked", effectsLocked);
            showOrderPanel = bool(o, "showOrderPanel", showOrderPanel);
            autoOrderPriceLookup = bool(o, "autoOrderPriceLookup", autoOrderPriceLookup);
            profitableFlipsOnly = bool(o, "profitableFlipsOnly", profitableFlipsOnly);
            freshFlipsOnly = bool(o, "freshFlipsOnly", freshFlipsOnly);
            // Accent values are taken as stored, with no check against ACCENT_PRESETS.
            if (o.has("accentColor")) accentColor = o.get("accentColor").getAsInt();
            if (o.has("effectsAccent")) effectsAccent = o.get("effectsAccent").getAsInt();
            searchX = pos(o, "searchX", searchX); searchY = pos(o, "searchY", searchY);
            marketX = pos(o, "marketX", marketX); marketY = pos(o, "marketY", marketY);
            orderX = pos(o, "orderX", orderX); orderY = pos(o, "orderY", orderY);
            effectsToastX = pos(o, "effectsToastX", effectsToastX); effectsToastY = pos(o, "effectsToastY", effectsToastY);
            if (o.has("marketSellFeePercent")) {
                double fee = o.get("marketSellFeePercent").getAsDouble();
                // For example 150 loads as 99 and -3 as 0.
                if (Double.isFinite(fee)) marketSellFeePercent = Math.clamp(fee, 0, 99);
            }
            if (o.has("highlightMode") && HIGHLIGHTS.contains(o.get("highlightMode").getAsString())) highlightMode = o.get("highlightMode").getAsString();
            if (o.has("localFeatures") && o.get("localFeatures").isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("localFeatures").entrySet()) {
                    // Each entry is both kept here for saving and applied to DalreTorClientConfig.
                    boolean on = e.getValue().getAsBoolean();
                    localFeatures.put(e.getKey(), on);
                    DalreTorClientConfig.INSTANCE.setLocalFeature(e.getKey(), on);
                }
            }
            if (o.has("placePrices") && o.get("placePrices").isJsonObject()) {
                // Prices are loaded as stored, without clamping.
                for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("placePrices").entrySet()) placePrices.put(e.getKey(), e.getValue().getAsLong());
            }
        } catch (Exception e) {
            DalreTorMod.LOGGER.warn("Could not load UI preferences: {}", e.toString());
        }
    }

    private static boolean bool(JsonObject o, String key, boolean fallback) {
        // Only primitive values are read; objects, arrays and JSON null keep the fallback.
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsBoolean() : fallback;
    }

    private static int pos(JsonObject o, String key, int fallback) {
        // Values below -1 become -1 (automatic) and large ones are capped: -5 loads as -1, 250000
        // as 100000.
        return o.has(key) ? Math.clamp(o.get(key).getAsInt(), -1, 100_000) : fallback;
    }

    /** Writes every field and the local features to ui-prefs.json before returning. */
    public void save() {
        try {
            Path p = file();
            Files.createDirectories(p.getParent());
            // The temporary file sits beside the target so the move stays within one directory; a
            // leftover .tmp from an earlier failure is overwritten.
            Path tmp = p.resolveSibling(p.getFileName() + ".tmp");
            // Serialises this object by reflection, so each instance field is written under its
            // own field name.
            Files.writeString(tmp, GSON.toJson(this));
            try {
                Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            // Failures are only logged; the in-memory values stay as set.
            DalreTorMod.LOGGER.warn("Could not save UI preferences: {}", e.toString());
        }
    }

    /** Switches a local feature (a DalreTorClientConfig field) and saves it. */
    public void setFeature(String name, boolean enabled) {
        // The config is updated before the map, then the whole file is written.
        DalreTorClientConfig.INSTANCE.setLocalFeature(name, enabled);
        localFeatures.put(name, enabled);
        save();
    }

    public void toggleFilter(AhFilters f) {
        // remove returns false when the filter was off, so this flips it either way.
        if (!filters.remove(f)) filters.add(f);
        save();
    }

    public void clearFilters() {
        filters.clear();
        save();
    }

    /** borders, then dim, then none. */
    public void cycleHighlight() {
        // Any unknown mode falls back to borders.
        highlightMode = switch (highlightMode) {
            case "borders" -> "dim";
            case "dim" -> "none";
            default -> "borders";
        };
        save();
    }

    public void rememberPlacePrice(String itemId, long unitPrice) {
        // A new price replaces the item's previous one; each call rewrites the whole file.
        placePrices.put(itemId, unitPrice);
        save();
    }

    /** Live toast position; -1, -1 = centre top. */
    public void setEffectsPos(int x, int y) {
        // Clamped like loaded positions, so -1 keeps the automatic centre-top place.
        effectsToastX = Math.clamp(x, -1, 100_000);
        effectsToastY = Math.clamp(y, -1, 100_000);
        save();
    }

    public void setEffectsAccent(int argb) {
        effectsAccent = argb;
        save();
    }

    public void toggleEffectsLock() {
        effectsLocked = !effectsLocked;
        save();
    }

    public void toggleLock() {
        panelsLocked = !panelsLocked;
        save();
    }

    /** The next accent preset after the current one (matched on RGB). */
    public void cycleAccent() {
        int next = 0;
        for (int i = 0; i < ACCENT_PRESETS.length; i++) {
            // Alpha is ignored in the match; with no matching preset next stays 0, so a custom
            // colour moves to the first preset, and the last preset wraps to the first.
            if ((ACCENT_PRESETS[i] & 0xFFFFFF) == (accentColor & 0xFFFFFF)) next = (i + 1) % ACCENT_PRESETS.length;
        }
        accentColor = ACCENT_PRESETS[next];
        save();
    }

    /** Search, market and order panels back to their automatic places, expanded. */
    public void resetPanelLayout() {
        // -1 makes AhPanelChrome.resolvedX and resolvedY fall back to the automatic position.
        searchX = searchY = marketX = marketY = orderX = orderY = -1;
        searchMinimized = marketMinimized = orderMinimized = false;
        save();
    }
}
