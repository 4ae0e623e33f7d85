/*
 * Tests how UiPrefs persists to dalretor/ui-prefs.json in a per-test config folder. The first test
 * changes filters, highlight mode, numbers and local feature flags, which write through to
 * DalreTorClientConfig. It compares the saved JSON with every field SettingsBackupSchema lists for
 * "ui", then overwrites the in-memory values and expects init() to restore them. The second test
 * steps the highlight and accent cycles and checks what resetPanelLayout saves.
 */
package app.dalretor.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.dalretor.DalreTorClientConfig;
import app.dalretor.account.SettingsBackupSchema;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UiPrefsTest {
    @TempDir Path dir;

    /**
     * This is set before each test, so UiPrefs reads and writes only the temp folder.
     */
    @BeforeEach void configDir() { System.setProperty("fabric.configDir", dir.toString()); }

    private JsonObject file() throws Exception {
        return JsonParser.parseString(Files.readString(dir.resolve("dalretor/ui-prefs.json"))).getAsJsonObject();
    }

    @Test void savedPrefsAndLocalFeaturesComeBackOnInit() throws Exception {
        UiPrefs p = UiPrefs.INSTANCE; DalreTorClientConfig c = DalreTorClientConfig.INSTANCE;
        p.clearFilters(); p.toggleFilter(AhFilters.PRICED); p.toggleFilter(AhFilters.UNDER_BOOK);
        // Starting at borders, one cycle gives dim, which is the value init must bring back below.
        p.highlightMode = "borders"; p.cycleHighlight();
        // 0x8011AA22 has its top bit set, so it is a negative int, and the round trip checks that
        // its sign survives.
        p.marketSellFeePercent = 7.5; p.orderX = 42; p.effectsAccent = 0x8011AA22; p.freshFlipsOnly = true;
        p.setFeature("armorHud", true); p.setFeature("ahSearch", false); p.setFeature("syncToSite", true);
        assertTrue(c.armorHud); assertFalse(c.ahSearch); assertTrue(c.syncToSite);

        // The file holds every "ui" key the settings backup compares after save(), as Gson writes the field.
        JsonObject saved = file(); Gson gson = new Gson();
        for (String name : SettingsBackupSchema.fields("ui")) {
            // filters is skipped here and compared below as a set of names, because the order of
            // the saved array is not asserted.
            if (!name.equals("filters")) assertEquals(gson.toJsonTree(UiPrefs.class.getField(name).get(p)), saved.get(name), name);
        }
        Set<String> filters = new HashSet<>(); saved.getAsJsonArray("filters").forEach(e -> filters.add(e.getAsString()));
        assertEquals(Set.of("PRICED", "UNDER_BOOK"), filters);
        JsonObject features = saved.getAsJsonObject("localFeatures");
        assertTrue(features.get("armorHud").getAsBoolean()); assertFalse(features.get("ahSearch").getAsBoolean()); assertTrue(features.get("syncToSite").getAsBoolean());

        // Every checked value is moved away from its saved state, so each assert after init can
        // pass only if the value was reread from the file.
        p.filters.clear(); p.highlightMode = "none"; p.marketSellFeePercent = 0; p.orderX = -1; p.effectsAccent = 0; p.freshFlipsOnly = false;
        c.armorHud = false; c.ahSearch = true; c.syncToSite = false;
        p.init();
        assertEquals(EnumSet.of(AhFilters.PRICED, AhFilters.UNDER_BOOK), p.filters);
        assertEquals("dim", p.highlightMode); assertEquals(7.5, p.marketSellFeePercent); assertEquals(42, p.orderX);
        assertEquals(0x8011AA22, p.effectsAccent); assertTrue(p.freshFlipsOnly);
        assertTrue(c.armorHud); assertFalse(c.ahSearch); assertTrue(c.syncToSite);
        // Flips two flags back because DalreTorClientConfig.INSTANCE is shared beyond this test.
        p.setFeature("ahSearch", true); p.setFeature("syncToSite", false);
    }

    @Test void highlightAccentAndLayoutStepsAreSaved() throws Exception {
        UiPrefs p = UiPrefs.INSTANCE;
        p.highlightMode = "borders";
        p.cycleHighlight(); assertEquals("dim", p.highlightMode);
        p.cycleHighlight(); assertEquals("none", p.highlightMode);
        p.cycleHighlight(); assertEquals("borders", p.highlightMode);
        // The accent is matched on RGB, so a preset with another alpha still steps to the next preset.
        p.accentColor = UiPrefs.ACCENT_PRESETS[1] & 0x00FFFFFF;
        p.cycleAccent(); assertEquals(UiPrefs.ACCENT_PRESETS[2], p.accentColor);
        p.accentColor = UiPrefs.ACCENT_PRESETS[UiPrefs.ACCENT_PRESETS.length - 1];
        p.cycleAccent(); assertEquals(UiPrefs.ACCENT_PRESETS[0], p.accentColor);
        p.searchX = 10; p.marketY = 20; p.orderMinimized = true;
        p.resetPanelLayout();
        // No save call comes between resetPanelLayout and this read, so the reset saves by itself,
        // including the accent that wrapped to preset 0 above.
        JsonObject saved = file();
        assertEquals(-1, saved.get("searchX").getAsInt()); assertEquals(-1, saved.get("marketY").getAsInt());
        assertFalse(saved.get("orderMinimized").getAsBoolean()); assertEquals(UiPrefs.ACCENT_PRESETS[0], saved.get("accentColor").getAsInt());
    }
}
