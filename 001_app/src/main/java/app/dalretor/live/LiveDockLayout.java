/*
 * Turns a requested width, a zoom percent and a saved position into a dock box, clamping each
 * value so the scaled box stays on screen.
 */
package app.dalretor.live;

/** Pure, clamped layout calculation for the live queue dock. */
public final class LiveDockLayout {
    public record Box(int x, int y, int width, int height, float scale) {}

    private LiveDockLayout() {}

    public static Box fit(int screenWidth, int screenHeight, int requestedWidth, int requestedScalePercent,
                          int savedX, int savedY) {
        if (screenWidth < 1 || screenHeight < 1) {
            throw new IllegalArgumentException("Invalid screen size");
        }
        int width = Math.clamp(requestedWidth, 180, 420);
        int height = 58;
        float requestedZoom = Math.clamp(requestedScalePercent, 65, 150) / 100.0f;
        float boundedByWidth = Math.max(1, screenWidth - 16) / (float) width;
        float boundedByHeight = Math.max(1, screenHeight - 16) / (float) height;
        // Scale is the smaller of the requested zoom and the zoom that fits the screen minus 16
        // pixels. Example: 320x240, width 400 at 150% gives min(1.5, 0.76, 3.86) = 0.76.
        float scale = Math.min(requestedZoom, Math.min(boundedByWidth, boundedByHeight));
        int scaledWidth = (int) Math.ceil(width * scale);
        int scaledHeight = (int) Math.ceil(height * scale);
        int defaultX = screenWidth - scaledWidth - 8;
        // A negative saved coordinate selects the default, 8 pixels in from the top-right corner.
        int x = Math.clamp(savedX < 0 ? defaultX : savedX, 0, Math.max(0, screenWidth - scaledWidth));
        int y = Math.clamp(savedY < 0 ? 8 : savedY, 0, Math.max(0, screenHeight - scaledHeight));
        return new Box(x, y, width, height, scale);
    }
}
