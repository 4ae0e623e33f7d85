/*
 * Saves and loads the set of stream providers a given owner receives. write sorts the names and
 * replaces the file through LivePolicyFiles.write. read requires the stored owner to match and
 * every entry to be a known provider name, and it falls back to the defaults when there is no
 * file.
 */
package app.dalretor.live;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/** Which stream providers an account receives (config/dalretor/live-receivers-v1/<owner>.json); storage thread only. */
public final class LiveReceiverPreferences {
    private LiveReceiverPreferences() {}

    /**
     * read checks entries against this set; write does not.
     */
    private static final Set<String> PROVIDERS = Set.of("twitch", "youtube", "kick", "tiktok");

    public static void write(Path file, UUID owner, Set<String> providers) throws IOException {
        JsonObject root = new JsonObject();
        root.addProperty("owner", owner.toString());
        JsonArray list = new JsonArray();
        // Sorting gives stable output for equal sets.
        new TreeSet<>(providers).forEach(list::add);
        root.add("providers", list);
        LivePolicyFiles.write(file, root);
    }

    /** The saved choices, or {@code defaults} when nothing is saved. */
    public static Set<String> read(Path file, UUID owner, Set<String> defaults) throws IOException {
        // Without a file, an immutable copy of the defaults is returned.
        if (!Files.exists(file)) return Set.copyOf(defaults);
        JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        // A file saved for a different owner is rejected, not used.
        if (!owner.toString().equals(root.get("owner").getAsString()) || !(root.get("providers") instanceof JsonArray list))
            throw new IllegalArgumentException("Invalid receiver choices");
        TreeSet<String> providers = new TreeSet<>();
        for (JsonElement provider : list) {
            if (!provider.isJsonPrimitive() || !PROVIDERS.contains(provider.getAsString())) throw new IllegalArgumentException("Invalid receiver choices");
            providers.add(provider.getAsString());
        }
        // Duplicate names in the array collapse in the TreeSet.
        return Set.copyOf(providers);
    }
}
