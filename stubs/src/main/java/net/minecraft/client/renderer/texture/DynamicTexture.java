// Stand-in for Minecraft's DynamicTexture (not the real host): keeps its image; closing closes it.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.util.function.Supplier;

public class DynamicTexture extends AbstractTexture {
    private final Supplier<String> label; private final NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) { this.label = label; this.pixels = pixels; }

    public NativeImage getPixels() { return pixels; }
    @Override public void close() { pixels.close(); }
    @Override public String toString() { return "DynamicTexture[" + label.get() + " " + pixels.getWidth() + "x" + pixels.getHeight() + "]"; }
}
