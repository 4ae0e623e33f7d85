/*
 * Checks the text folding used to read server menus. Stylised characters such as small caps,
 * mathematical bold digits and fullwidth letters must fold to plain text, and amounts and
 * playtimes must be read out of lines. The first test builds a chest screen titled with the
 * player's own name in fullwidth form, ticks the stat scanner and reads money and shards from
 * PlayerStatsTracker. The second test calls TextFold's parsers directly.
 */
package app.dalretor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TextFoldTest {
    @TempDir Path dir;
    private final Minecraft mc = Minecraft.getInstance();

    /**
     * Clears the screen after each test so a stats screen does not carry over into later tests.
     */
    @AfterEach void close() { ClientGui.setScreen(mc, null); }

    private static ItemStack stat(String id, String... lore) {
        ItemStack stack = ItemStack.of(id, 1);
        stack.set(DataComponents.LORE, new ItemLore(java.util.Arrays.stream(lore).map(l -> (Component) Component.literal(l)).toList()));
        return stack;
    }

    /** Fullwidth forms fold back to ASCII under NFKC. */
    private static String fullwidth(String s) {
        StringBuilder b = new StringBuilder();
        // Moves printable ASCII 33 to 126 into the fullwidth block by adding 0xFEE0, so 'A' (0x41)
        // becomes 0xFF21; spaces and all other characters stay as they are.
        s.chars().forEach(c -> b.appendCodePoint(c > 32 && c < 127 ? c + 0xFEE0 : c));
        return b.toString();
    }

    @Test void ownStatsMenuInStylisedTextIsFoldedAndItsAmountsRead() throws Exception {
        System.setProperty("fabric.configDir", dir.toString());
        String me = mc.player.getName().getString();
        // Small caps, mathematical bold digits and fullwidth letters, as servers style their menus.
        ItemStack money = stat("minecraft:emerald", "ʙᴀʟᴀɴᴄᴇ", "$\uD835\uDFCF.\uD835\uDFD3ᴍ");
        ItemStack shards = stat("minecraft:amethyst_shard", "ꜱʜᴀʀᴅꜱ", "\uD835\uDFD0,\uD835\uDFD3\uD835\uDFCE\uD835\uDFCE");
        SimpleContainer chest = new SimpleContainer(27);
        chest.setItem(10, money); chest.setItem(12, shards);
        // The title is the player's name in fullwidth letters followed by stats in small caps, so
        // the menu matches the player's own stats only after folding.
        ContainerScreen stats = new ContainerScreen(ChestMenu.threeRows(3, mc.player.getInventory(), chest), mc.player.getInventory(), Component.literal(fullwidth(me) + " ꜱᴛᴀᴛꜱ"));
        ClientGui.setScreen(mc, stats);

        CommandStatScanner.INSTANCE.tick(mc);
        Thread.sleep(400);
        CommandStatScanner.INSTANCE.tick(mc);

        JsonObject profile = PlayerStatsTracker.INSTANCE.profile;
        // The folded lore reads $1.5m, scaled by a million to 1,500,000, and moneyRaw keeps the
        // folded text with its lowercase m.
        assertEquals(1_500_000.0, profile.get("money").getAsDouble());
        assertEquals("$1.5m", profile.get("moneyRaw").getAsString());
        assertEquals(2_500.0, profile.get("shards").getAsDouble());
    }

    @Test void amountsAndDurationsInsideLines() {
        // The expected amount is the $1,234.5 figure, not the rank 3, the 99 in the name or the 2k
        // shards.
        assertEquals(1234.5, TextFold.amount("#3 Steve_99 · $1,234.5 (2k shards)"));
        assertEquals(2_000_000_000.0, TextFold.amount("Steve_99 has 2B"));
        assertEquals(5.0, TextFold.amount("5 kills"));
        assertNull(TextFold.amount("Most money"));
        // 3d 4h 5m is 259,200 + 14,400 + 300 = 273,900 seconds; below, 01:02:03 is 3,600 + 120 + 3
        // = 3,723.
        assertEquals(3 * 86_400L + 4 * 3_600L + 5 * 60L, TextFold.playtimeSeconds("Playtime: 3d 4h 5m"));
        assertEquals(3_723L, TextFold.playtimeSeconds("01:02:03"));
        assertNull(TextFold.playtimeSeconds("Money: 15m"), "a lone m is money");
        // Small caps and fullwidth letters fold to ASCII and the no-break space U+00A0 becomes a
        // plain space, while the newline is kept.
        assertEquals("line one\nline two", TextFold.fold("ʟɪɴᴇ \uFF4F\uFF4E\uFF45\nline\u00A0two"));
    }
}
