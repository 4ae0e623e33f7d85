/*
 * Starts the mod once through the launcher with a fresh temporary config folder and plays scripted
 * player actions against it, capturing what the launcher prints. The tests check four things:
 * opened auction-house pages are indexed into the local price book, tooltips and the search panel
 * give the expected text and server command, a craft hint is priced from a stack total, and an
 * edited settings field survives closing. All tests share one launcher and the singleton state it
 * fills, such as MarketLocalDb.INSTANCE.
 */
package app.dalretor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.dalretor.auction.AuctionPrefs;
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
        // Set before Launcher.start so that the mod's config and market-local.json go into this
        // temporary folder.
        System.setProperty("fabric.configDir", Files.createTempDirectory("dalretor-start").toString());
        launcher = Launcher.start();
    }

    private static String play(String actions) throws Exception { return play(launcher, actions); }

    /** Plays the actions on the launched mod and returns what the launcher printed. */
    static String play(Launcher launcher, String actions) throws Exception {
        // System.out is replaced only while the script runs and is restored in finally, so a
        // failing script does not leave output captured.
        PrintStream out = System.out; ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(seen, true, "UTF-8"));
        try { launcher.run(new StringReader(actions)); } finally { System.setOut(out); }
        return seen.toString("UTF-8");
    }

    /**
     * A single beacon listed at $250K; the trailing tick lets the mod process the opened page.
     */
    private static final String AH_PAGE = """
        open "Auction House (Page 1)" 6
        slot 0 beacon 1 "lore=Price: $250K|Seller: Bob"
        end
        tick
        """;

    @Test
    void aTickAfterStartIndexesAnOpenedAhPageIntoThePriceBook() throws Exception {
        play(AH_PAGE + "close\n");
        // $250K for one item reads as 250,000 per unit.
        assertEquals(250_000.0, MarketLocalDb.INSTANCE.all().get("beacon").lowestUnit);
        // The price book is also written to dalretor/market-local.json under the config folder.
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
        // Two listings of the same item: the lower one, $1.2K, becomes the book's lowest unit
        // price.
        assertEquals(1_200.0, MarketLocalDb.INSTANCE.all().get("diamond").lowestUnit);
    }

    @Test
    void tooltipsShowTheBookPriceAndTheSearchPanelSendsTheAhCommand() throws Exception {
        // Shows the tooltip for slot 0, then clicks the search panel, types diamond and sends it
        // with a key press.
        String seen = play(AH_PAGE + "tooltip 0\nclick 40 43\nrelease 40 43\ntype diamond\nkey 40\ntick\nclose\n");
        assertTrue(seen.contains("$250K /ea going"), seen);
        assertTrue(seen.contains("[to server] /ah diamond"), seen);
    }

    @Test
    void aCraftHintValuesAnOutputKnownOnlyByItsStackPrice() throws Exception {
        // Seeds a stack total of 40 for iron_block before the page lists iron ingots at $10 each.
        MarketLocalDb.INSTANCE.observeStackTotal("iron_block", "Iron Block", 40);
        String seen = play("open \"Auction House (Page 3)\" 6\nslot 0 iron_ingot 1 \"lore=Price: $10\"\nend\nwait 500\ntooltip 0\nclose\n");
        assertTrue(seen.contains("craft→Block -99% $640→$4.38"), seen);
    }

    @Test
    void anEditedAuctionFooterLineIsKeptWhenTheSettingsPaneIsClosed() throws Exception {
        // Opens settings through their key binding and reaches the footer field by fixed clicks
        // and scrolls, so a change to the settings layout moves these coordinates.
        play("""
            bind key.dalretor.settings
            tick
            click 364 47
            scroll 200 150 -5
            click 385 105
            scroll 240 150 -4
            click 150 206
            type Live now
            click 232 238
            close
            close
            """);
        // endsWith allows existing text in front of the typed words.
        assertTrue(AuctionPrefs.INSTANCE.discordTickerText.endsWith("Live now"), AuctionPrefs.INSTANCE.discordTickerText);
    }
}
