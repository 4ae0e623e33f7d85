/*
 * Turns a trade journal snapshot into a JSON string that wraps its three lists with a version and
 * a scope. It parses such a string back only when the shape and the scope match exactly. decode
 * turns every parse or type failure into one IllegalArgumentException with a fixed message, so
 * callers catch a single exception type. writeFile creates the parent folders and fails rather
 * than overwrite an existing file.
 */
package app.dalretor.payments;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Encodes and validates trade journal archives ({version: 1, scope, journal}; HistoryArchive checks the 2 MiB limit) and writes export files. */
public final class TradeJournalStorage {
    /**
     * decode requires the journal object to have exactly these keys, no more and no fewer.
     */
    private static final Set<String> PARTS = Set.of("revisions", "observations", "sessions");
    private TradeJournalStorage() { }

    public static String encode(String scope, TradeJournal.Snapshot journal) {
        JsonObject body = new JsonObject();
        body.add("revisions", array(journal.revisions()));
        body.add("observations", array(journal.observations()));
        body.add("sessions", array(journal.sessions()));
        JsonObject root = new JsonObject();
        root.addProperty("version", 1);
        root.addProperty("scope", scope);
        root.add("journal", body);
        return root.toString();
    }

    public static TradeJournal.Snapshot decode(String scope, String text) {
        try {
            JsonObject root = JsonParser.parseString(text).getAsJsonObject();
            // Extra or missing top-level keys fail. Version is compared as a string, so both 1 and
            // "1" pass but 1.0 does not. The scope must equal the one passed in, so an archive
            // saved under one scope is refused under another.
            if (!root.keySet().equals(Set.of("version", "scope", "journal")) || !root.get("version").getAsString().equals("1") || !scope.equals(root.get("scope").getAsString()))
                throw new IllegalArgumentException();
            JsonObject journal = root.getAsJsonObject("journal");
            if (!journal.keySet().equals(PARTS)) throw new IllegalArgumentException();
            return new TradeJournal.Snapshot(objects(journal.get("revisions")), objects(journal.get("observations")), objects(journal.get("sessions")));
        } catch (RuntimeException invalid) {
            throw new IllegalArgumentException("Trade journal format or account/server does not match.");
        }
    }

    /** Writes a new export file, creating its folders. */
    public static void writeFile(Path target, String text) throws Exception {
        Files.createDirectories(target.getParent());
        // CREATE_NEW makes the write throw FileAlreadyExistsException when the target exists, so
        // an earlier export is never overwritten.
        Files.writeString(target, text, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
    }

    private static JsonArray array(List<JsonObject> items) { JsonArray out = new JsonArray(); items.forEach(out::add); return out; }
    /**
     * Every element must be a JSON object. Any other element throws, and inside decode that
     * becomes the format error.
     */
    private static List<JsonObject> objects(JsonElement value) { List<JsonObject> out = new ArrayList<>(); for (JsonElement item : value.getAsJsonArray()) out.add(item.getAsJsonObject()); return out; }
}
