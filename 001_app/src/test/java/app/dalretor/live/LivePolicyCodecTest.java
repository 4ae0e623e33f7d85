/*
 * Checks LivePolicyCodec in both directions. Writing a policy gives canonical JSON that survives a
 * read followed by a write unchanged, with values and keywords normalised on the way. read must
 * reject a malformed document with IllegalArgumentException.
 */
package app.dalretor.live;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LivePolicyCodecTest {
    @Test void roundTripIsCanonical() {
        // "500.0" and the untrimmed, mixed-case, repeated keywords are there to exercise
        // normalisation.
        LivePolicy policy = new LivePolicy(Map.of(
            "twitch.cheer", new LivePolicy.Rule(true, false, 100, Map.of("bits", "500.0"), false, 5, List.of(" Hype ", "hype", "GG"), 10),
            "kick.chat", LivePolicy.Rule.defaults("chat")));
        JsonObject written = LivePolicyCodec.write(policy);
        // Canonical means write(read(write(p))) equals write(p).
        assertEquals(written, LivePolicyCodec.write(LivePolicyCodec.read(written)));
        JsonObject cheer = written.getAsJsonObject("rules").getAsJsonObject("twitch.cheer");
        // "500.0" is written as "500".
        assertEquals("500", cheer.getAsJsonObject("minimumValues").get("bits").getAsString());
        // " Hype " and "hype" collapse into a single "hype", and "GG" becomes "gg".
        assertEquals(List.of("hype", "gg"), cheer.getAsJsonArray("keywords").asList().stream().map(e -> e.getAsString()).toList());
        // An empty policy still writes version 1 with an empty rules object.
        assertEquals(JsonParser.parseString("{\"version\":1,\"rules\":{}}"), LivePolicyCodec.write(new LivePolicy(Map.of())));
    }

    @Test void rejectsInvalidInput() {
        // A valid rule template; %s is where a case can insert an extra field.
        String rule = "{\"queue\":true,\"alert\":true,\"minimumQuantity\":1,\"minimumValues\":{},\"showMissing\":true,"
            + "\"viewerCooldownSeconds\":0,\"keywords\":[],\"eventCooldownSeconds\":0%s}";
        // The unchanged template must parse, so each bad case below fails only because of its one
        // change.
        LivePolicyCodec.read(parse("{\"version\":1,\"rules\":{\"kick.gift\":" + rule.formatted("") + "}}"));
        // In turn: no version, version 2, an unknown top-level key, an unknown platform prefix, an
        // unknown rule field, a string for a boolean, a fractional quantity, a 3601-second
        // cooldown, and a negative minimum value.
        for (String bad : List.of(
                "{\"rules\":{}}",
                "{\"version\":2,\"rules\":{}}",
                "{\"version\":1,\"rules\":{},\"extra\":1}",
                "{\"version\":1,\"rules\":{\"mixer.gift\":" + rule.formatted("") + "}}",
                "{\"version\":1,\"rules\":{\"kick.gift\":" + rule.formatted(",\"unknown\":1") + "}}",
                "{\"version\":1,\"rules\":{\"kick.gift\":" + rule.formatted("").replace("\"queue\":true", "\"queue\":\"yes\"") + "}}",
                "{\"version\":1,\"rules\":{\"kick.gift\":" + rule.formatted("").replace("\"minimumQuantity\":1", "\"minimumQuantity\":1.5") + "}}",
                "{\"version\":1,\"rules\":{\"kick.gift\":" + rule.formatted("").replace("\"viewerCooldownSeconds\":0", "\"viewerCooldownSeconds\":3601") + "}}",
                "{\"version\":1,\"rules\":{\"kick.gift\":" + rule.formatted("").replace("{}", "{\"USD\":\"-1\"}") + "}}"))
            assertThrows(IllegalArgumentException.class, () -> LivePolicyCodec.read(parse(bad)), bad);
    }

    private static JsonObject parse(String json) { return JsonParser.parseString(json).getAsJsonObject(); }
}
