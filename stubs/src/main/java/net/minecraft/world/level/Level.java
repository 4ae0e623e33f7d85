// Stand-in for Minecraft's Level (not the real host): the world the player is in; particles are not drawn.
package net.minecraft.world.level;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;

public abstract class Level {
    protected Level() {}
    /**
     * Empty here; the game's world gives its full registries.
     */
    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }
    public void addParticle(ParticleOptions particle, double x, double y, double z, double xd, double yd, double zd) {}
}
