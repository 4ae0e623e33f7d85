// Stand-in for Mojang blaze3d's Blaze3D (not the real host): opening a link is printed, not done.
package com.mojang.blaze3d;

import java.net.URI;

public final class Blaze3D {
    private Blaze3D() {}
    public static void openUri(URI uri) { System.out.println("[browser] open " + uri); }
}
