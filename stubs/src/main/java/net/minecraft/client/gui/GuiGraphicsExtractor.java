// Stand-in for Minecraft's GuiGraphicsExtractor (not the real host): draws nothing; records the text (and items, images, the tooltip) it is asked
// to draw, at GUI coordinates after the pose transform, skipping what lies wholly outside the current scissor box.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {
    /** One recorded draw: kind is "text", "item", "image" or "tooltip". */
    public record Drawn(String kind, String text, int x, int y, int color) {}

    private final List<Drawn> drawn = new ArrayList<>();
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private List<FormattedCharSequence> tooltip; private int tooltipX, tooltipY;

    public Matrix3x2fStack pose() { return pose; }

    /**
     * Nothing is recorded, so a fill never shows in drawn(), while the game paints the rectangle
     * in the colour.
     */
    public void fill(int x1, int y1, int x2, int y2, int color) {}

    public void enableScissor(int x1, int y1, int x2, int y2) {
        Vector2f a = at(x1, y1), b = at(x2, y2);
        int[] box = {(int) Math.min(a.x, b.x), (int) Math.min(a.y, b.y), (int) Math.max(a.x, b.x), (int) Math.max(a.y, b.y)};
        int[] outer = scissors.peek();
        if (outer != null) box = new int[] {Math.max(box[0], outer[0]), Math.max(box[1], outer[1]), Math.min(box[2], outer[2]), Math.min(box[3], outer[3])};
        scissors.push(box);
    }

    /**
     * An empty scissor stack is passed over silently here, while the game's scissor stack throws
     * on underflow.
     */
    public void disableScissor() { scissors.poll(); }

    /**
     * The shadow flag is ignored, while the game draws a drop shadow under the text when it is
     * true.
     */
    public void text(Font font, String text, int x, int y, int color, boolean shadow) { record("text", text, font == null ? 0 : font.width(text), x, y, color); }
    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { text(font, text == null ? null : text.text(), x, y, color, shadow); }
    public void text(Font font, FormattedCharSequence text, int x, int y, int color) { text(font, text, x, y, color, true); }

    public void item(ItemStack stack, int x, int y) {
        if (stack == null || stack.isEmpty()) return;
        record("item", BuiltInRegistries.ITEM.getKey(stack.getItem()) + " x" + stack.getCount() + " \"" + stack.getHoverName().getString() + "\"", 16, x, y, 0);
    }

    public void blit(Identifier texture, int x, int y, int width, int height, float u0, float u1, float v0, float v1) { record("image", String.valueOf(texture), width, x, y, 0); }

    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int x, int y) { tooltip = lines == null ? null : List.copyOf(lines); tooltipX = x; tooltipY = y; }

    /** Ends the frame: the tooltip asked for is drawn last, beside the mouse. */
    public void finish() {
        if (tooltip == null) return;
        List<FormattedCharSequence> lines = tooltip; tooltip = null;
        scissors.clear();
        for (int i = 0; i < lines.size(); i++) drawn.add(new Drawn("tooltip", lines.get(i).text(), tooltipX + 12, tooltipY - 12 + i * 10, 0xFFFFFFFF));
    }

    public List<Drawn> drawn() { return List.copyOf(drawn); }

    private Vector2f at(int x, int y) { return pose.transformPosition(x, y, new Vector2f()); }

    private void record(String kind, String text, int width, int x, int y, int color) {
        if (text == null) return;
        Vector2f p = at(x, y), q = at(x + width, y + 9);
        int[] box = scissors.peek();
        if (box != null && (q.x <= box[0] || p.x >= box[2] || q.y <= box[1] || p.y >= box[3])) return;
        drawn.add(new Drawn(kind, text, Math.round(p.x), Math.round(p.y), color));
    }
}
