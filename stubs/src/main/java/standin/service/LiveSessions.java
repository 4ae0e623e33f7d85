// Stand-in for the DalreTor account service's live sessions (not the real service): keeps one primary live
// receiver per account in memory and answers admissions as the refused licence implies.
//
// live: {"operation": "connect"|"renew"|"release"|"admit", "session": "<uuid>", "event"?: {platform, channel, id, kind, at}}
//   connect -> {"state": "primary", "session", "leaseMillis"} when no other unexpired receiver holds the account,
//              else {"state": "busy"}; a receiver's lease lasts 60 s and renew extends it.
//   renew   -> {"state": "primary", "session", "leaseMillis"} while this receiver holds the account, else {"state": "expired"}.
//   release -> {"state": "released"} (frees the account if this receiver held it).
//   admit   -> {"state": "primary_required"} unless this receiver holds the account; otherwise {"state": "unlicensed"}:
//              admissions need Auction or All Access, which the licence service (always refusing) never grants.
//   Errors: 400 invalid_live_request.
package standin.service;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class LiveSessions {
    private static final long LEASE_MS = 60_000L;

    private record Receiver(UUID session, long expiresAt) {}

    private final Map<UUID, Receiver> primary = new HashMap<>();

    public synchronized JsonObject handle(UUID profile, JsonObject body) {
        if (profile == null || body == null || !(body.get("operation") instanceof com.google.gson.JsonPrimitive op) || !op.isString()
            || !Set.of("connect", "renew", "release", "admit").contains(op.getAsString())) throw new Failure(400, "invalid_live_request");
        UUID session;
        try { session = UUID.fromString(body.get("session").getAsString()); }
        catch (RuntimeException invalid) { throw new Failure(400, "invalid_live_request"); }
        long now = System.currentTimeMillis();
        Receiver held = primary.get(profile);
        if (held != null && held.expiresAt() <= now) { primary.remove(profile); held = null; }
        boolean mine = held != null && held.session().equals(session);
        return switch (op.getAsString()) {
            case "connect" -> held == null || mine ? lease(profile, session, now) : state("busy");
            case "renew" -> mine ? lease(profile, session, now) : state("expired");
            case "release" -> { if (mine) primary.remove(profile); yield state("released"); }
            default -> {
                if (!(body.get("event") instanceof JsonObject event) || !event.has("platform") || !event.has("id")) throw new Failure(400, "invalid_live_request");
                yield state(mine ? "unlicensed" : "primary_required");
            }
        };
    }

    private JsonObject lease(UUID profile, UUID session, long now) {
        primary.put(profile, new Receiver(session, now + LEASE_MS));
        JsonObject reply = state("primary");
        reply.addProperty("session", session.toString());
        reply.addProperty("leaseMillis", LEASE_MS);
        return reply;
    }

    private static JsonObject state(String state) {
        JsonObject reply = new JsonObject();
        reply.addProperty("state", state);
        return reply;
    }
}
