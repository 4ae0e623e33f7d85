// Stand-in for Minecraft's SimpleParticleType (not the real host): a particle kind without options, by id.
package net.minecraft.core.particles;

import net.minecraft.resources.Identifier;

public class SimpleParticleType implements ParticleOptions {
    private final Identifier id;
    public SimpleParticleType(Identifier id) { this.id = id; }
    public Identifier id() { return id; }
    @Override public String toString() { return id.toString(); }
}
