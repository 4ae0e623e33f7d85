// Stand-in for Minecraft's ParticleTypes (not the real host): the particles the mod spawns.
package net.minecraft.core.particles;

import net.minecraft.resources.Identifier;

public final class ParticleTypes {
    public static final SimpleParticleType END_ROD = new SimpleParticleType(Identifier.withDefaultNamespace("end_rod"));
    public static final SimpleParticleType FIREWORK = new SimpleParticleType(Identifier.withDefaultNamespace("firework"));
    private ParticleTypes() {}
}
