/*
 * Persists an outbox snapshot as one JSON file per profile and server, with the server name
 * URL-encoded so it can serve as a file name. read returns null when there is no file and
 * otherwise parses it. write saves to a .tmp sibling first and then moves that over the target in
 * one step, so a reader sees either the old snapshot or the new one.
 */
package app.dalretor.market.sync;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

/** One durable outbox snapshot per account and server: {@code <dir>/<profile>/<url-encoded server>.json}. */
public final class CommunityOutboxStorage {
    private final Path dir;

    public CommunityOutboxStorage(Path dir) {
        this.dir = dir;
    }

    private Path file(UUID profile, String server) {
        return dir.resolve(profile.toString()).resolve(URLEncoder.encode(server, StandardCharsets.UTF_8) + ".json");
    }

    public JsonObject read(UUID profile, String server) throws Exception {
        Path file = file(profile, server);
        // No file means no saved queue. Unparseable or non-object content throws instead of
        // returning null.
        if (!Files.isRegularFile(file)) return null;
        return JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    public void write(UUID profile, String server, JsonObject snapshot) throws Exception {
        Path file = file(profile, server);
        Files.createDirectories(file.getParent());
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temp, snapshot.toString(), StandardCharsets.UTF_8);
        // ATOMIC_MOVE throws AtomicMoveNotSupportedException on file systems that cannot replace
        // the file in one step.
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
