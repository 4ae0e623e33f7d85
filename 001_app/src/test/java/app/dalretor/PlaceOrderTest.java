/*
 * Launches the mod with a temporary config, grants the place-order entitlement through the test
 * seam and turns off automatic price lookup. The script opens Your Orders, fills in the panel and
 * then answers two server dialogs, with wait 4300 and a close between them. Both replies must be
 * sent to the server, the second one with quantity 1.
 */
package app.dalretor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import app.dalretor.market.UiPrefs;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import standin.launcher.Launcher;

/** Place Order behind the licence gate: the panel on Your Orders starts the dialog chain, which waits out a slow server between dialogs. */
class PlaceOrderTest {
    @Test
    void thePanelAnswersEachDialogEvenAfterAPauseBetweenThem() throws Exception {
        System.setProperty("fabric.configDir", Files.createTempDirectory("dalretor-place").toString());
        Launcher launcher = Launcher.start();
        // Grants place-order only; live auction stays off.
        EntitlementsTestSeam.grant(true, false);
        UiPrefs.INSTANCE.autoOrderPriceLookup = false;
        // The dialog lines act as the server. The wait 4300 and the close stand for a slow server
        // between the first and the second dialog.
        String seen = DalreTorModTest.play(launcher, """
            open "Your Orders" 6
            slot 0 writable_book 1 "name=New Order"
            end
            tick
            click 177 110
            type diamond
            key 40
            click 230 143
            type 100
            click 213 214
            tick
            dialog "Choose Item" input=Search button=Search button=Diamond
            wait 4300
            close
            tick
            dialog "How many?" input=Quantity button=Next
            tick
            """);
        assertTrue(seen.contains("[to server] dialog \"Choose Item\" button \"Diamond\""), seen);
        assertTrue(seen.contains("[to server] dialog \"How many?\" button \"Next\" Quantity=\"1\""), seen);
    }
}
