package app.dalretor;

import com.google.gson.JsonObject;

/** Keeps the player's own latest /stats profile (money, shards, kills, ... and their raw texts). Client thread. */
public final class PlayerStatsTracker {
    public static final PlayerStatsTracker INSTANCE = new PlayerStatsTracker();

    JsonObject profile;

    private PlayerStatsTracker() {}

    public void noteProfile(JsonObject profile) {
        // A null or empty profile keeps the last one; the deep copy isolates the caller's later
        // edits.
        if (profile != null && !profile.isEmpty()) this.profile = profile.deepCopy();
    }
}
