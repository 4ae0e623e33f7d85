/*
 * Finds and operates widgets on dialog screens by walking the widget tree. buttons and editBoxes
 * recurse depth-first through ContainerEventHandler children. The click helpers lowercase each
 * visible button's label with formatting codes stripped, match it against their needles, and hand
 * the chosen button to press. press synthesizes a centred mouse click. Failures are swallowed and
 * reported as false or empty results.
 */
package app.dalretor.market;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.dialog.WaitingForResponseScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

/** Minecraft dialog-screen helpers — buttons/edit boxes are not AbstractContainerScreen slots. */
public final class DialogUi {
    private DialogUi() {}

    /**
     * Detection relies only on the runtime class name.
     */
    public static boolean isDialog(Screen screen) {
        if (screen == null) return false;
        String cn = screen.getClass().getName();
        return cn.contains(".dialog.") || cn.contains("DialogScreen");
    }

    public static String title(Screen screen) {
        if (screen == null || screen.getTitle() == null) return "";
        // Returns the title without formatting codes and trimmed; it is empty when there is no
        // screen or no title.
        return screen.getTitle().getString().replaceAll("\u00a7.", "").replaceAll("\\u00A7.", "").trim();
    }

    public static boolean isWaiting(Screen screen) {
        return screen instanceof WaitingForResponseScreen;
    }

    public static List<AbstractButton> buttons(Screen screen) {
        List<AbstractButton> out = new ArrayList<>();
        collect(screen, out, null);
        return out;
    }

    public static List<EditBox> editBoxes(Screen screen) {
        List<EditBox> out = new ArrayList<>();
        collectEdit(screen, out);
        return out;
    }

    public static EditBox firstEditBox(Screen screen) {
        List<EditBox> boxes = editBoxes(screen);
        return boxes.isEmpty() ? null : boxes.get(0);
    }

    /**
     * Targets the first edit box in traversal order and clears it before writing. A failure to
     * move screen focus is ignored, but any other exception returns false.
     */
    public static boolean setEditText(Screen screen, String text) {
        EditBox box = firstEditBox(screen);
        if (box == null || text == null) return false;
        try {
            box.setFocused(true);
            box.setValue("");
            box.setValue(text);
            try {
                screen.setFocused(box);
            } catch (Throwable ignored) {}
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Single-needle form of {@link #clickButton}. */
    public static boolean clickButtonExactOrContains(Screen screen, String needle) {
        return clickButton(screen, needle);
    }

    public static String describe(Screen screen) {
        return "btns=" + buttonLabels(screen) + " edits=" + editBoxes(screen).size();
    }

    /**
     * Buttons form the outer loop, so the earliest matching button in tree order wins, not the
     * earliest needle. Labels that contain cancel, back, close or learn more, or that start with
     * "change ", are never pressed, even when a needle matches them.
     */
    public static boolean clickButton(Screen screen, String... needles) {
        if (screen == null || needles == null || needles.length == 0) return false;
        for (AbstractButton b : buttons(screen)) {
            if (!b.visible) continue;
            String msg = messageOf(b).toLowerCase(java.util.Locale.ROOT);
            if (msg.contains("cancel") || msg.contains("back") || msg.contains("close")
                    || msg.startsWith("change ") || msg.contains("learn more")) {
                continue;
            }
            for (String n : needles) {
                if (n == null || n.isBlank()) continue;
                String needle = n.toLowerCase(java.util.Locale.ROOT).trim();
                if (msg.equals(needle) || msg.contains(needle)) {
                    return press(b);
                }
            }
        }
        return false;
    }

    /**
     * Presses the visible dialog button whose label best matches an item query
     * (exact, then prefix, then contains).
     */
    public static boolean clickButtonMatchingItem(Screen screen, String itemQuery) {
        if (screen == null || itemQuery == null || itemQuery.isBlank()) return false;
        String q = itemQuery.toLowerCase(java.util.Locale.ROOT).trim();
        String qId = q.replace(' ', '_');
        AbstractButton best = null;
        int bestScore = 0;
        for (AbstractButton b : buttons(screen)) {
            if (!b.visible) continue;
            String msg = messageOf(b).toLowerCase(java.util.Locale.ROOT);
            if (msg.isBlank() || msg.equals("cancel") || msg.equals("back") || msg.equals("close")
                    || msg.equals("search") || msg.equals("filter")) continue;
            int score = 0;
            // Scores for the query "diamond sword": the label "diamond sword" scores 100, "diamond
            // sword x" scores 80, "enchanted diamond sword" scores 60, and "sword", which is at
            // least 4 characters and contained in the query, scores 40. The strict greater-than
            // test keeps the earliest button on ties.
            if (msg.equals(q) || msg.equals(qId)) score = 100;
            else if (msg.startsWith(q) || msg.startsWith(qId)) score = 80;
            else if (msg.contains(q) || msg.contains(qId.replace('_', ' '))) score = 60;
            else if (q.contains(msg) && msg.length() >= 4) score = 40;
            if (score > bestScore) {
                bestScore = score;
                best = b;
            }
        }
        // Needs a score of at least 40; a best score of 0 means nothing matched.
        return best != null && bestScore >= 40 && press(best);
    }

    /** Exact label match only (e.g. "None"), not "None of these work". */
    public static boolean clickLabel(Screen screen, String exact) {
        if (screen == null || exact == null || exact.isBlank()) return false;
        String needle = exact.toLowerCase(java.util.Locale.ROOT).trim();
        for (AbstractButton b : buttons(screen)) {
            if (!b.visible) continue;
            String msg = messageOf(b).toLowerCase(java.util.Locale.ROOT).trim();
            if (msg.equals(needle)) return press(b);
        }
        return false;
    }

    /** Matches a button label of the form {@code [namespace:id] Name} by the name after the bracket or the id tail. */
    public static boolean clickItemByName(Screen screen, String itemQuery) {
        if (screen == null || itemQuery == null || itemQuery.isBlank()) return false;
        String q = itemQuery.toLowerCase(java.util.Locale.ROOT).trim();
        String qSpace = q.replace('_', ' ');
        String qId = qSpace.replace(' ', '_');
        for (AbstractButton b : buttons(screen)) {
            if (!b.visible) continue;
            String msg = messageOf(b).toLowerCase(java.util.Locale.ROOT).trim();
            if (msg.isBlank() || msg.equals("search") || msg.equals("cancel") || msg.equals("back")
                    || msg.equals("close")) continue;
            if (msg.contains("learn more")) continue;

            String label = msg;
            String id = "";
            // For the label "[minecraft:diamond] diamond", the name after the last ']' is
            // "diamond", the id is "minecraft:diamond", and its tail after the last ':' or '/' is
            // "diamond".
            int br = msg.lastIndexOf(']');
            if (br >= 0) {
                label = msg.substring(br + 1).trim();
                int bl = msg.indexOf('[');
                if (bl >= 0 && bl < br) id = msg.substring(bl + 1, br).trim();
            }
            boolean nameHit = label.equals(q) || label.equals(qSpace);
            boolean idHit = false;
            if (!id.isEmpty()) {
                int slash = Math.max(id.lastIndexOf('/'), id.lastIndexOf(':'));
                String tail = slash >= 0 ? id.substring(slash + 1) : id;
                idHit = tail.equals(qId);
            }
            if (nameHit || idHit) return press(b);
        }
        return false;
    }

    /**
     * Matching goes through clickButton's substring rule, so "none" also hits a label such as
     * "none of these work", and the first matching button in tree order is pressed whichever
     * needle it matches.
     */
    public static boolean clickFirstConfirm(Screen screen) {
        return clickButton(screen, "confirm", "submit", "done", "continue", "next", "place",
                "create", "ok", "yes", "accept", "none", "no enchant", "no enchantments", "skip");
    }

    public static List<String> buttonLabels(Screen screen) {
        List<String> out = new ArrayList<>();
        for (AbstractButton b : buttons(screen)) {
            if (b.visible) out.add(messageOf(b));
        }
        return out;
    }

    /**
     * Clicks at the button's centre, with width and height treated as at least 1. If mouseClicked
     * does not accept the event, onPress is called directly, and the method returns true unless
     * that call throws.
     */
    public static boolean press(AbstractButton button) {
        if (button == null || !button.visible) return false;
        MouseButtonInfo info = new MouseButtonInfo(1, 0);
        double x = button.getX() + Math.max(1, button.getWidth()) / 2.0;
        double y = button.getY() + Math.max(1, button.getHeight()) / 2.0;
        MouseButtonEvent ev = new MouseButtonEvent(x, y, info);
        try {
            if (button.mouseClicked(ev, false)) return true;
        } catch (Throwable ignored) {}
        try {
            button.onPress(ev);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static String messageOf(AbstractWidget w) {
        try {
            if (w.getMessage() == null) return "";
            return w.getMessage().getString().replaceAll("\u00a7.", "").replaceAll("\\u00A7.", "").trim();
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Pre-order walk: a parent button is added before its children's buttons; a null predicate
     * keeps every button.
     */
    private static void collect(Object node, List<AbstractButton> out, java.util.function.Predicate<AbstractButton> pred) {
        if (node == null) return;
        if (node instanceof AbstractButton b) {
            if (pred == null || pred.test(b)) out.add(b);
        }
        if (node instanceof ContainerEventHandler c) {
            for (GuiEventListener child : c.children()) {
                collect(child, out, pred);
            }
        }
    }

    private static void collectEdit(Object node, List<EditBox> out) {
        if (node == null) return;
        if (node instanceof EditBox box) out.add(box);
        if (node instanceof ContainerEventHandler c) {
            for (GuiEventListener child : c.children()) {
                collectEdit(child, out);
            }
        }
    }
}
