// Stand-in for Minecraft's ParticleOptions (not the real host): what a particle to spawn looks like.
package net.minecraft.core.particles;

public interface ParticleOptions {}
