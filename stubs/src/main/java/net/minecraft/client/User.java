// Stand-in for Minecraft's User (not the real host): the signed-in profile, from system properties
// dalretor.user.uuid (default 8667ba71-b85a-4004-af54-457a9734eed7), dalretor.user.name (default Player), dalretor.user.token (default token).
package net.minecraft.client;

import java.util.UUID;

public class User {
    private final UUID profileId; private final String name, accessToken;

    public User(String name, UUID profileId, String accessToken) { this.name = name; this.profileId = profileId; this.accessToken = accessToken; }

    static User fromSystemProperties() {
        return new User(System.getProperty("dalretor.user.name", "Player"), UUID.fromString(System.getProperty("dalretor.user.uuid", "8667ba71-b85a-4004-af54-457a9734eed7")), System.getProperty("dalretor.user.token", "token"));
    }

    public UUID getProfileId() { return profileId; }
    public String getName() { return name; }
    public String getAccessToken() { return accessToken; }
}
