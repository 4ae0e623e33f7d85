/*
 * Checks that LivePolicyFiles.read never changes the policy file. A missing file gives an empty
 * policy and creates neither the file nor its folder. A written policy reads back as the same
 * JSON, and its bytes and modification time stay the same. A malformed rule throws and leaves the
 * file untouched. resetPreservingOriginal then restores an empty policy and keeps a copy of the
 * broken bytes in the same folder.
 */
package app.dalretor.live;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LivePolicyFilesTest {
    @TempDir Path dir;

    @Test void readGivesDefaultsWithoutFileAndNeverChangesTheFile() throws Exception {
        Path file = dir.resolve("live-rules-v1").resolve("owner.json");
        assertTrue(LivePolicyFiles.read(file).rules().isEmpty());
        assertFalse(Files.exists(file));
        assertFalse(Files.exists(file.getParent()));

        var saved = LivePolicyCodec.write(new LivePolicy(Map.of("tiktok.like", new LivePolicy.Rule(true, true, 10, Map.of(), true, 30, List.of(), 10))));
        LivePolicyFiles.write(file, saved);
        assertEquals(saved, JsonParser.parseString(Files.readString(file)));
        // A fixed past modification time lets the later assert catch any rewrite by read, even one
        // that writes identical bytes.
        Files.setLastModifiedTime(file, FileTime.fromMillis(1_000_000_000_000L));
        byte[] before = Files.readAllBytes(file);
        assertEquals(10, LivePolicyFiles.read(file).rule("tiktok", "like").minimumQuantity());
        assertArrayEquals(before, Files.readAllBytes(file));
        assertEquals(FileTime.fromMillis(1_000_000_000_000L), Files.getLastModifiedTime(file));

        // An empty object for the tiktok.like rule is enough to make read reject the whole file.
        Files.writeString(file, "{\"version\":1,\"rules\":{\"tiktok.like\":{}}}");
        byte[] broken = Files.readAllBytes(file);
        assertThrows(IllegalArgumentException.class, () -> LivePolicyFiles.read(file));
        assertArrayEquals(broken, Files.readAllBytes(file));

        LivePolicyFiles.resetPreservingOriginal(file);
        assertTrue(LivePolicyFiles.read(file).rules().isEmpty());
        try (var kept = Files.list(dir.resolve("live-rules-v1"))) {
            // The preserved copy may have any name in that folder, so it is found by its content,
            // excluding the reset file itself.
            assertTrue(kept.anyMatch(p -> !p.equals(file) && sameBytes(p, broken)));
        }
    }

    private static boolean sameBytes(Path path, byte[] bytes) {
        try { return java.util.Arrays.equals(Files.readAllBytes(path), bytes); } catch (Exception e) { return false; }
    }
}
