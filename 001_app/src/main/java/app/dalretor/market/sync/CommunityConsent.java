/*
 * Holds a profile's two community permissions and round-trips them through a versioned JSON object
 * bound to one account UUID. json writes exactly four fields. read returns OFF for a missing
 * object, rebuilds a consent only when those same fields come back with version 1, the matching
 * profile and boolean flags, and throws otherwise.
 */
package app.dalretor.market.sync;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Set;
import java.util.UUID;

public record CommunityConsent(boolean upload, boolean download) {
    public static final CommunityConsent OFF = new CommunityConsent(false, false);

    public JsonObject json(UUID account) {
        JsonObject value = new JsonObject();
        value.addProperty("version", 1);
        value.addProperty("profile", account.toString());
        value.addProperty("upload", upload);
        value.addProperty("download", download);
        return value;
    }

    public static CommunityConsent read(UUID account, JsonObject value) {
        if (value == null) return OFF;
        // Exact key-set equality rejects both missing and extra fields. The profile must equal the
        // caller's account, so an object written for another account is refused.
        if (!value.keySet().equals(Set.of("version", "profile", "upload", "download"))
                || !value.get("version").isJsonPrimitive() || !value.get("version").getAsJsonPrimitive().isNumber()
                || !value.get("version").getAsString().equals("1")
                || !value.get("profile").isJsonPrimitive() || !value.get("profile").getAsJsonPrimitive().isString()
                || !value.get("profile").getAsString().equals(account.toString()))
            throw new IllegalArgumentException("Invalid community permissions");
        // Each flag must be a JSON boolean; strings or numbers such as "true" or 1 are rejected
        // rather than coerced.
        for (String field : List.of("upload", "download"))
            if (!value.get(field).isJsonPrimitive() || !value.get(field).getAsJsonPrimitive().isBoolean())
                throw new IllegalArgumentException("Invalid community permission");
        return new CommunityConsent(value.get("upload").getAsBoolean(), value.get("download").getAsBoolean());
    }
}
