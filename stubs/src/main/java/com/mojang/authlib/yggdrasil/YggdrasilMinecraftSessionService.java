// Stand-in for Mojang authlib's session service (not the real authlib): joinServer POSTs {accessToken, selectedProfile, serverId}
// to System.getProperty("minecraft.sessionserver.url") + "/session/minecraft/join"; a non-2xx answer or an I/O failure throws AuthenticationException.
package com.mojang.authlib.yggdrasil;

import com.google.gson.JsonObject;
import com.mojang.authlib.exceptions.AuthenticationException;
import com.mojang.authlib.minecraft.MinecraftSessionService;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.UUID;

public final class YggdrasilMinecraftSessionService implements MinecraftSessionService {
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    @Override
    public void joinServer(UUID profileId, String authenticationToken, String serverId) throws AuthenticationException {
        String base = System.getProperty("minecraft.sessionserver.url");
        // With minecraft.sessionserver.url unset or blank this stub throws at once, whereas
        // authlib's service sends the join to its environment's session server, the production one
        // by default.
        if (base == null || base.isBlank()) throw new AuthenticationException("no session server (system property minecraft.sessionserver.url)");
        JsonObject body = new JsonObject();
        body.addProperty("accessToken", authenticationToken);
        body.addProperty("selectedProfile", profileId.toString().replace("-", ""));
        body.addProperty("serverId", serverId);
        try {
            HttpRequest req = HttpRequest.newBuilder(URI.create(base.replaceAll("/+$", "") + "/session/minecraft/join")).timeout(Duration.ofSeconds(20))
                    .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
            HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString());
            if (res.statusCode() / 100 != 2) throw new AuthenticationException("session server answered " + res.statusCode() + ": " + res.body());
        } catch (AuthenticationException e) {
            throw e;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt(); throw new AuthenticationException("interrupted", e);
        } catch (Exception e) {
            throw new AuthenticationException("cannot reach session server: " + e, e);
        }
    }
}
