// Stand-in for Minecraft's Services (not the real host): only the session service.
package net.minecraft.server;

import com.mojang.authlib.minecraft.MinecraftSessionService;

public record Services(MinecraftSessionService sessionService) {}
