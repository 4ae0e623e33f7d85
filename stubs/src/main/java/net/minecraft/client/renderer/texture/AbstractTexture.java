// Stand-in for Minecraft's AbstractTexture (not the real host).
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    /**
     * Empty here; Minecraft frees the GPU texture.
     */
    @Override public void close() {}
}
