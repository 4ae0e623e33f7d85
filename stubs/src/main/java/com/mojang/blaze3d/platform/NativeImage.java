// Stand-in for Mojang blaze3d's NativeImage (not the real host): an ARGB pixel array; read() decodes PNG/JPEG with ImageIO.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private final int width, height; private int[] pixels;

    /**
     * The clear flag is ignored here, and pixels always start zeroed; in Minecraft, false leaves
     * the native memory uninitialised.
     */
    public NativeImage(int width, int height, boolean clear) { this.width = width; this.height = height; this.pixels = new int[width * height]; }

    public static NativeImage read(byte[] bytes) throws IOException {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
        if (img == null) throw new IOException("not an image");
        NativeImage out = new NativeImage(img.getWidth(), img.getHeight(), false);
        img.getRGB(0, 0, out.width, out.height, out.pixels, 0, out.width);
        return out;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getPixel(int x, int y) { return pixels[y * width + x]; }

    public void resizeSubRectTo(int x, int y, int w, int h, NativeImage dst) {
        for (int dy = 0; dy < dst.height; dy++) for (int dx = 0; dx < dst.width; dx++) {
            int sx = Math.min(width - 1, x + dx * w / dst.width), sy = Math.min(height - 1, y + dy * h / dst.height);
            dst.pixels[dy * dst.width + dx] = pixels[sy * width + sx];
        }
    }

    @Override public void close() { pixels = new int[0]; }
}
