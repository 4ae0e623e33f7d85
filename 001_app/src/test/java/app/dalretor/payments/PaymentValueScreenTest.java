/*
 * Shows a PaymentValueScreen prefilled with 250K and no parent, then drives the Launcher with text
 * commands to click and release at (60, 190). The save callback must receive the unchanged 250K,
 * and the screen must close.
 */
package app.dalretor.payments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import app.dalretor.ClientGui;

import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

import standin.launcher.Launcher;

class PaymentValueScreenTest {
    @Test
    void aLeftClickOnSaveAcceptsTheValueAndReturnsToTheGame() throws Exception {
        // A fresh temp config folder keeps the settings this test saves apart from other runs.
        System.setProperty("fabric.configDir", Files.createTempDirectory("dalretor-value").toString());
        Launcher launcher = Launcher.start();
        List<String> saved = new ArrayList<>();
        ClientGui.setScreen(Minecraft.getInstance(), new PaymentValueScreen(null, "Minimum payment", "250K", "Smallest amount", saved::add));
        launcher.run(new StringReader("screen\nclick 60 190\nrelease 60 190\n"));
        assertEquals(List.of("250K"), saved);
        assertNull(ClientGui.screen(Minecraft.getInstance()));
    }
}
