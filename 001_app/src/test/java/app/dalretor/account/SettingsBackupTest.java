/*
 * Round-trips the settings backup through AccountConnection.preferences. A null body reads the
 * current revision and value, and a body carrying a revision, an action and an optional value
 * writes or clears the backup. A write or clear must name the current revision and raises it by
 * one; a stale revision fails with HTTP 409.
 */
package app.dalretor.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Backs up, inspects and clears settings through AccountConnection.preferences as SettingsBackupScreen does. */
class SettingsBackupTest {
    /**
     * Builds the request body; the value key is left out entirely when value is null, as it is for
     * "clear".
     */
    private static JsonObject body(long revision, String action, JsonObject value) {
        JsonObject body = new JsonObject(); body.addProperty("revision", revision); body.addProperty("action", action); if (value != null) body.add("value", value); return body;
    }

    @Test
    void writesInspectsAndClearsTheCloudBackupByRevision() throws Exception {
        var connection = new AccountConnection();
        TestAccountService.connect(connection, UUID.randomUUID());
        // A fresh account reads as revision 0 with an empty value object.
        JsonObject empty = connection.preferences(null).get(10, TimeUnit.SECONDS);
        assertEquals(0, empty.get("revision").getAsLong());
        assertEquals(0, empty.getAsJsonObject("value").size());

        // The document is validated before sending, and the later equality shows that the stored
        // copy passes validate unchanged.
        JsonObject settings = SettingsBackupSchema.validate(JsonParser.parseString("{\"version\":1,\"features\":{\"armorHud\":true,\"softGlint\":false},\"ui\":{\"highlightMode\":\"dim\"}}").getAsJsonObject());
        connection.preferences(body(0, "write", settings)).get(10, TimeUnit.SECONDS);
        JsonObject saved = connection.preferences(null).get(10, TimeUnit.SECONDS);
        assertEquals(1, saved.get("revision").getAsLong());
        assertEquals(settings, SettingsBackupSchema.validate(saved.getAsJsonObject("value")));
        // count gives 3 for this document, which holds two features entries and one ui entry.
        assertEquals(3, SettingsBackupSchema.count(saved.getAsJsonObject("value")));

        // Clearing with revision 0 after the write moved it to 1 is refused with 409.
        var stale = assertThrows(ExecutionException.class, () -> connection.preferences(body(0, "clear", null)).get(10, TimeUnit.SECONDS));
        assertEquals(409, assertInstanceOf(AccountConnection.ProviderFailure.class, stale.getCause()).status());
        connection.preferences(body(1, "clear", null)).get(10, TimeUnit.SECONDS);
        JsonObject cleared = connection.preferences(null).get(10, TimeUnit.SECONDS);
        // A clear is itself a new revision: 1 becomes 2 and the value is empty again, rather than
        // returning to revision 0.
        assertEquals(2, cleared.get("revision").getAsLong());
        assertEquals(0, cleared.getAsJsonObject("value").size());
        connection.close();
    }
}
