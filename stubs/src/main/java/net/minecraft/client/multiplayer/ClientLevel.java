// Stand-in for Minecraft's ClientLevel (not the real host): particles are ignored; the registry access is empty.
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public void addParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {}
    /**
     * Empty; Minecraft's holds the server's registries.
     */
    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }
}
