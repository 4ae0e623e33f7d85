package app.dalretor.live;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;

/** The per-profile live rules file (config/dalretor/live-rules-v1/<profile>.json); called only from the live storage thread. */
public final class LivePolicyFiles {
    private LivePolicyFiles() {}

    /** Replaces the file with exactly {@code policy}; complete when it returns. */
    public static void write(Path file, JsonObject policy) throws IOException {
        Files.createDirectories(file.getParent());
        // The temporary file is created in the target directory, so the move stays on one file
        // system and can be atomic.
        Path temporary = Files.createTempFile(file.getParent(), "rules-", ".tmp");
        // After a successful move the temporary file no longer exists, so the finally only removes
        // a leftover from a failed write.
        try {
            Files.writeString(temporary, policy.toString(), StandardCharsets.UTF_8);
            // Readers see the old file or the new one, never a partial write. Where atomic moves
            // are not supported, a plain replace is used.
            try { Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch (AtomicMoveNotSupportedException e) { Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING); }
        } finally { Files.deleteIfExists(temporary); }
    }

    /** The saved rules, or the defaults when there is no file. Never modifies the file. */
    public static LivePolicy read(Path file) throws IOException {
        if (!Files.exists(file)) return new LivePolicy(Map.of());
        // Malformed JSON, a non-object root or invalid rules all throw. The file is left
        // untouched.
        return LivePolicyCodec.read(JsonParser.parseString(Files.readString(file)).getAsJsonObject());
    }

    /** Keeps the original file beside a new default rules file. */
    public static void resetPreservingOriginal(Path file) throws IOException {
        if (Files.exists(file)) {
            // The millisecond suffix keeps each reset's copy separate. Files.move without
            // REPLACE_EXISTING throws if that name already exists.
            Path kept = file.resolveSibling(file.getFileName() + ".original-" + System.currentTimeMillis());
            Files.move(file, kept);
        }
        write(file, LivePolicyCodec.write(new LivePolicy(Map.of())));
    }
}
