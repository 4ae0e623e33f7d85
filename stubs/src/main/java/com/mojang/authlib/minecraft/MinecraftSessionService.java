// Stand-in for Mojang authlib's MinecraftSessionService (not the real authlib): only the join the client makes.
package com.mojang.authlib.minecraft;

import com.mojang.authlib.exceptions.AuthenticationException;
import java.util.UUID;

public interface MinecraftSessionService {
    void joinServer(UUID profileId, String authenticationToken, String serverId) throws AuthenticationException;
}
