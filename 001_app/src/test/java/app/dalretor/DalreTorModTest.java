package app.dalretor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.dalretor.market.MarketLocalDb;

import java.io.StringReader;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import standin.launcher.Launcher;

class DalreTorModTest {
    @Test
    void launcherStartsTheModFromFabricModJsonAndATickIndexesAnOpenedAhPage() throws Exception {
        System.setProperty("fabric.configDir", Files.createTempDirectory("dalretor-start").toString());
        Launcher launcher = Launcher.start();
        launcher.run(new StringReader("""
            open "Auction House (Page 1)" 6
            slot 0 beacon 1 "lore=Price: $250K|Seller: Bob"
            end
            tick
            close
            """));
        assertEquals(250_000.0, MarketLocalDb.INSTANCE.all().get("beacon").lowestUnit);
        assertEquals(true, Files.readString(Files.list(java.nio.file.Path.of(System.getProperty("fabric.configDir"), "dalretor")).filter(p -> p.endsWith("market-local.json")).findFirst().orElseThrow()).contains("\"beacon\""));
    }
}
