/*
 * Tests the title-bar chrome of the shared AhSidePanel over a six-row container screen titled
 * Auction House. onClick and onDrag return false when the chrome consumes the event.
 * AhPanelChrome.onRelease ends a drag, and the next render applies the new position. A drag moves
 * the panel, is clamped to the screen, and saves marketX and marketY to ui-prefs.json. A lock
 * button stops dragging, and a minimize button collapses the panel to a 14 px bar.
 */
package app.dalretor.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.dalretor.ClientGui;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.ChestMenu;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Market side panel's title bar: drag, lock and minimize. */
class AhPanelChromeTest {
    @TempDir Path dir;
    private final Minecraft mc = Minecraft.getInstance();
    private final AhSidePanel panel = AhSidePanel.INSTANCE;
    private ContainerScreen ah;

    @BeforeEach void openAuctionHouse() {
        // The config directory points at the temp folder, so the prefs saved during a test land
        // there.
        System.setProperty("fabric.configDir", dir.toString());
        // Lock and layout are reset before and after each test because UiPrefs.INSTANCE and
        // AhSidePanel.INSTANCE are shared singletons.
        UiPrefs.INSTANCE.panelsLocked = false;
        UiPrefs.INSTANCE.resetPanelLayout();
        ah = new ContainerScreen(ChestMenu.sixRows(7, mc.player.getInventory(), new SimpleContainer(54)), mc.player.getInventory(), Component.literal("Auction House"));
        ClientGui.setScreen(mc, ah);
        render();
    }

    @AfterEach void close() { ClientGui.setScreen(mc, null); UiPrefs.INSTANCE.panelsLocked = false; UiPrefs.INSTANCE.resetPanelLayout(); }

    private void render() { panel.render(mc, new GuiGraphicsExtractor(), 0, 0); }
    /**
     * Clicks are given relative to the panel's top-left corner, so the offsets stay valid after
     * the panel has moved.
     */
    private boolean click(double x, double y) { return panel.onClick(ah, new MouseButtonEvent(panel.panelX() + x, panel.panelY() + y, new MouseButtonInfo(1, 0))); }

    @Test void titleDragMovesPanelWithinScreenAndSavesIt() throws Exception {
        int x = panel.panelX(), y = panel.panelY();
        assertFalse(click(20, 5), "a title click is the chrome's");
        // Dragging to the click point shifted by -30 in x and +10 in y must move the panel by
        // (-30, +10).
        assertFalse(panel.onDrag(ah, x + 20 - 30, y + 5 + 10), "the drag is the chrome's");
        AhPanelChrome.onRelease();
        render();
        assertEquals(x - 30, panel.panelX()); assertEquals(y + 10, panel.panelY());
        JsonObject saved = JsonParser.parseString(Files.readString(dir.resolve("dalretor/ui-prefs.json"))).getAsJsonObject();
        assertEquals(x - 30, saved.get("marketX").getAsInt()); assertEquals(y + 10, saved.get("marketY").getAsInt());

        click(20, 5);
        // A drag far past the left and bottom edges is clamped: x to 0, and y to the scaled window
        // height minus the panel height.
        panel.onDrag(ah, -500, 5000);
        AhPanelChrome.onRelease();
        render();
        assertEquals(0, panel.panelX());
        assertEquals(mc.getWindow().getGuiScaledHeight() - panel.panelH(), panel.panelY());
        assertTrue(panel.onDrag(ah, 100, 100), "no drag after release");
    }

    @Test void lockStopsDraggingAndMinimizeCollapsesToTheBar() {
        int x = panel.panelX(), y = panel.panelY(), w = panel.panelW(), h = panel.panelH();
        // In these tests the button 21 px from the right edge toggles lock, and the one 8 px from
        // the right toggles minimize.
        assertFalse(click(w - 21, 5));
        assertTrue(UiPrefs.INSTANCE.panelsLocked);
        assertFalse(click(20, 5), "a title click is still consumed");
        assertTrue(panel.onDrag(ah, x - 50, y + 40), "nothing is dragged while locked");
        AhPanelChrome.onRelease();
        render();
        assertEquals(x, panel.panelX()); assertEquals(y, panel.panelY());

        assertFalse(click(w - 8, 5));
        assertTrue(AhPanelChrome.isMinimized(AhPanelChrome.Id.MARKET));
        assertEquals(14, panel.panelH());
        assertTrue(click(w / 2.0, 40), "below the 14 px bar a minimized panel takes no click");
        assertFalse(click(w - 8, 5));
        assertEquals(h, panel.panelH());
        assertFalse(click(w - 21, 5));
        assertFalse(UiPrefs.INSTANCE.panelsLocked);
    }
}
