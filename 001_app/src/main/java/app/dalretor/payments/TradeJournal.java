package app.dalretor.payments;

import com.google.gson.JsonObject;

import java.util.List;

/** The trade journal as archived: its revisions, observations and sessions. */
public final class TradeJournal {
    /**
     * Three lists of JSON objects, encoded and decoded as-is in their given order.
     */
    public record Snapshot(List<JsonObject> revisions, List<JsonObject> observations, List<JsonObject> sessions) { }
    private TradeJournal() { }
}
