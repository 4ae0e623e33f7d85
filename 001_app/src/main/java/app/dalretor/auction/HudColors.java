package app.dalretor.auction;

/** Colours of the auction HUD: the accent swatches, the glow family of an accent, blending and HSV. */
public final class HudColors {
    /** 24 ARGB swatches, shown as a 3 x 8 grid. */
    public static final int[] PRESETS = {
            0xFFE91E8C, 0xFFFF4081, 0xFFF44336, 0xFFFF5722, 0xFFFF9800, 0xFFFFC107, 0xFFFFEB3B, 0xFFCDDC39,
            0xFF8BC34A, 0xFF4CAF50, 0xFF009688, 0xFF00BCD4, 0xFF03A9F4, 0xFF2196F3, 0xFF3F51B5, 0xFF673AB7,
            0xFF9C27B0, 0xFFBA68C8, 0xFFFFB3C6, 0xFF795548, 0xFF607D8B, 0xFF9E9E9E, 0xFFECEFF1, 0xFF212121
    };

    private HudColors() {}

    /** The accent's colour family at phase t in [0,1): hue swings around the accent, brightness pulses. */
    public static int sampleFamily(int accent, float t) {
        float[] hsv = rgbToHsv(accent);
        double a = 2 * Math.PI * t;
        // The hue is not clamped because hsvToRgb wraps it, so going below 0 or above 1 is fine.
        float h = hsv[0] + 0.06f * (float) Math.sin(a);
        float s = clamp01(hsv[1] * (0.85f + 0.15f * (float) Math.cos(a)));
        // The 0.1 lift keeps dark accents visible. For black (v = 0) the result is 0.1 instead of
        // 0.
        float v = clamp01(hsv[2] * (0.8f + 0.2f * (float) Math.sin(a * 2)) + 0.1f);
        return 0xFF000000 | hsvToRgb(h, s, v);
    }

    /** Linear blend of each ARGB channel from a to b by t (clamped to [0,1]). */
    public static int blend(int a, int b, float t) {
        float k = clamp01(t);
        int out = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int ca = a >>> shift & 0xFF, cb = b >>> shift & 0xFF;
            // With k in [0,1] each channel stays within 0..255, so the shifted value never spills
            // into its neighbour. Alpha is blended like the colour channels.
            out |= Math.round(ca + (cb - ca) * k) << shift;
        }
        return out;
    }

    /** h (wraps), s, v in [0,1] to 0xRRGGBB. */
    public static int hsvToRgb(float h, float s, float v) {
        // Folds any hue into [0,1), for example -0.05 becomes 0.95. For a tiny negative h the
        // float sum can round up to exactly 1, so hh is 6; the "% 6" maps that to sector 0.
        float hh = (h - (float) Math.floor(h)) * 6f;
        int sector = (int) hh % 6;
        float f = hh - (int) hh, sv = clamp01(s), vv = clamp01(v);
        float p = vv * (1 - sv), q = vv * (1 - sv * f), u = vv * (1 - sv * (1 - f));
        float r, g, b;
        switch (sector) {
            case 0 -> { r = vv; g = u; b = p; }
            case 1 -> { r = q; g = vv; b = p; }
            case 2 -> { r = p; g = vv; b = u; }
            case 3 -> { r = p; g = q; b = vv; }
            case 4 -> { r = u; g = p; b = vv; }
            default -> { r = vv; g = p; b = q; }
        }
        return Math.round(r * 255) << 16 | Math.round(g * 255) << 8 | Math.round(b * 255);
    }

    private static float[] rgbToHsv(int rgb) {
        float r = (rgb >> 16 & 0xFF) / 255f, g = (rgb >> 8 & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
        float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b)), d = max - min;
        // Hue is computed in sixths of a turn. It goes negative when red is largest and blue
        // exceeds green, and the return line adds 1 to fix that.
        float h = d == 0 ? 0 : max == r ? ((g - b) / d) / 6f : max == g ? ((b - r) / d + 2) / 6f : ((r - g) / d + 4) / 6f;
        return new float[] {h < 0 ? h + 1 : h, max == 0 ? 0 : d / max, max};
    }

    private static float clamp01(float x) { return Math.max(0f, Math.min(1f, x)); }
}
