/*
 * Plays a chat script on the launched mod with sync to the site turned on, then reads back what
 * the test account service received for the player's profile. A chat line that comes before any
 * command, plus replies to /stats Steve and /bal, must give exactly two rows. The /bal row is
 * recorded under the subject Player.
 */
package app.dalretor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.dalretor.account.AccountRuntime;
import app.dalretor.account.TestAccountService;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

import standin.launcher.Launcher;

/** /stats and /bal replies read from chat, as the launched mod posts them to the site. */
class CommandStatScannerTest {
    private static List<String> rows(String url, UUID profile) throws Exception {
        // Reduces each push to its kind and subject and sorts the result, so the assertion does
        // not depend on arrival order.
        return MarketBridgeTest.pushes(url, profile).stream().map(push -> push.getAsJsonObject("row"))
            .map(row -> row.get("kind").getAsString() + " " + row.get("subject").getAsString()).sorted().toList();
    }

    @Test
    void repliesArePostedUnderTheirSubjectAndOnlyAfterTheirCommand() throws Exception {
        var service = TestAccountService.start();
        Launcher launcher = Launcher.start();
        UUID profile = Minecraft.getInstance().player.getUUID();
        TestAccountService.connect(AccountRuntime.INSTANCE.connection(), profile);
        DalreTorClientConfig.INSTANCE.syncToSite = true;
        // The first chat line comes before any command, so it must produce no row; wait 1600 keeps
        // the two command replies apart.
        DalreTorModTest.play(launcher, """
            chat Alex has 5 diamonds
            say /stats Steve
            chat Kills: 5
            wait 1600
            say /bal
            chat Money: $1,234
            """);
        // A failed poll counts as not yet.
        TestAccountService.await(() -> { try { return rows(service.url(), profile).size() >= 2; } catch (Exception e) { return false; } }, "command rows");
        // The extra 300 ms lets an unexpected third row arrive before the exact comparison.
        Thread.sleep(300);
        assertEquals(List.of("bal Player", "stats Steve"), rows(service.url(), profile));
    }
}
