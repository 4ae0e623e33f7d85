package app.dalretor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.dalretor.market.MarketLocalDb;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.launcher.Launcher;

/** The mod as the launcher starts it from fabric.mod.json, driven as a player would. */
class DalreTorModTest {
    private static Launcher launcher;

    @BeforeAll static void start() throws Exception {
        System.setProperty("fabric.configDir", Files.createTempDirectory("dalretor-start").toString());
        launcher = Launcher.start();
    }

    private static String play(String actions) throws Exception {
        PrintStream out = System.out; ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(seen, true, "UTF-8"));
        try { launcher.run(new StringReader(actions)); } finally { System.setOut(out); }
        return seen.toString("UTF-8");
    }

    private static final String AH_PAGE = """
        open "Auction House (Page 1)" 6
        slot 0 beacon 1 "lore=Price: $250K|Seller: Bob"
        end
        tick
        """;

    @Test
    void aTickAfterStartIndexesAnOpenedAhPageIntoThePriceBook() throws Exception {
        play(AH_PAGE + "close\n");
        assertEquals(250_000.0, MarketLocalDb.INSTANCE.all().get("beacon").lowestUnit);
        assertTrue(Files.readString(Path.of(System.getProperty("fabric.configDir"), "dalretor", "market-local.json")).contains("\"beacon\""));
    }

    @Test
    void eachListingOfAnItemIsBookedAtItsOwnLorePrice() throws Exception {
        play("""
            open "Auction House (Page 2)" 6
            slot 0 diamond 1 "lore=Price: $1.5K"
            slot 1 diamond 1 "lore=Price: $1.2K"
            end
            wait 500
            close
            """);
        assertEquals(1_200.0, MarketLocalDb.INSTANCE.all().get("diamond").lowestUnit);
    }

    @Test
    void tooltipsShowTheBookPriceAndTheSearchPanelSendsTheAhCommand() throws Exception {
        String seen = play(AH_PAGE + "tooltip 0\nclick 40 43\nrelease 40 43\ntype diamond\nkey 40\ntick\nclose\n");
        assertTrue(seen.contains("$250K /ea going"), seen);
        assertTrue(seen.contains("[to server] /ah diamond"), seen);
    }
}
