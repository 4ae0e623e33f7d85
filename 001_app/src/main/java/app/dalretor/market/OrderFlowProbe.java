/*
 * Records a diagnostic trace of screens, clicks, key presses and typed characters to log files
 * while armed, for a window of four minutes that each arm call restarts from the current time.
 * onKey or armExplicit arms the probe. tick then samples the current screen every fifth call: it
 * builds a fingerprint from the screen class, the title and the non-player slot contents, and
 * dumps the screen only when that fingerprint changes. The click and arm paths clear the stored
 * fingerprint, so the next sample dumps again. All output goes through logLine, which opens the
 * writer lazily, and tick closes the writer once the window lapses.
 */
package app.dalretor.market;

import app.dalretor.AhGuiIndexer;
import app.dalretor.ClientGui;
import app.dalretor.DalreTorMod;
import app.dalretor.UiInput;

import java.io.BufferedWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Diagnostic probe for the Your Orders / Add Item / Sign flow.
 * Armed with the A key; logs to disk until it times out.
 */
public final class OrderFlowProbe {

    /**
     * Single shared instance; looksOrderRelated reads its active flag directly instead of calling
     * isActive.
     */
    public static final OrderFlowProbe INSTANCE = new OrderFlowProbe();

    /**
     * Arm window of 4 × 60,000 = 240,000 ms, counted from the moment of the latest arm call.
     */
    private static final long ARM_MS = 4 * 60_000L;
    /**
     * Length cap for a lore snippet; text beyond it is cut and an ellipsis is appended.
     */
    private static final int MAX_LORE_CHARS = 180;

    /**
     * The flag can stay true after activeUntil has passed, until tick notices the lapse and clears
     * it, so isActive checks both the flag and the deadline.
     */
    private volatile boolean active;
    private volatile long activeUntil;
    /**
     * latest is truncated each time the writer opens; stamped is named with the opening
     * millisecond, so every run keeps its own file.
     */
    private Path latest;
    private Path stamped;
    private BufferedWriter writer;
    /**
     * Fingerprint of the last dumped state; fingerprint never returns an empty string, so
     * resetting this to empty forces the next sample to dump.
     */
    private String lastFp = "";
    /**
     * Class and title of the last dumped screen; when this changes, a separator line is written.
     */
    private String lastScreenKey = "";
    /**
     * Ensures the overlay message appears at most once per active window; auto-stop clears it.
     */
    private boolean armedToast;
    /**
     * Counts every tick call, including inactive ones, to select every fifth call for sampling.
     */
    private int tickN;

    private OrderFlowProbe() {}

    public boolean isActive() {
        // For example, armed at t=0, this stays true up to and including t=240,000 ms.
        return active && System.currentTimeMillis() <= activeUntil;
    }

    /** Dump once when a screen opens (Your Orders, Add Item, Sign, anvil, …). */
    public void onScreenInit(Minecraft client, Screen screen) {
        if (!isActive()) return;
        dumpScreen(client, screen, "INIT");
    }

    /** Same as arming with the A key. */
    public void armExplicit(Minecraft client) {
        arm(client, "explicit");
        // Cleared after arming so the next sampled tick dumps the current screen even if it is
        // unchanged.
        lastFp = "";
    }

    public void tick(Minecraft client) {
        tickN++;
        var screen = client == null ? null : ClientGui.screen(client);

        if (!isActive()) {
            // The flag is still set but the deadline has passed: write a stop line, close the
            // writer and reset the flags. A later arm reopens through ensureWriter, which
            // truncates the latest file and starts a new timestamped one.
            if (active && System.currentTimeMillis() > activeUntil) {
                logLine("--- probe auto-stop " + Instant.now());
                closeWriter();
                active = false;
                armedToast = false;
            }
            return;
        }

        // Samples only when tickN is 5, 10, 15 and so on.
        if (tickN % 5 != 0) return;
        String fp = fingerprint(client, screen);
        if (fp.equals(lastFp)) return;
        lastFp = fp;
        dumpScreen(client, screen, "CHANGE");
    }

    public boolean onClick(Screen screen, MouseButtonEvent event) {
        if (!isActive() || event == null) return true;
        Minecraft mc = Minecraft.getInstance();
        String title = titleOf(screen);
        // slot stays -1 and slotInfo stays empty for non-container screens or when the pointer is
        // over no slot.
        int slot = -1;
        String slotInfo = "";
        if (screen instanceof AbstractContainerScreen<?> cont) {
            slot = slotUnderMouse(cont, UiInput.x(screen, event), UiInput.y(screen, event));
            if (slot >= 0) {
                // Reading the slot is guarded so that a failure is logged as the exception's
                // simple class name and the click line is still written.
                try {
                    var node = cont.getMenu().slots.get(slot);
                    var st = node.getItem();
                    slotInfo = " id=" + ItemStacks.idOf(st)
                            + " name='" + clean(ItemStacks.prettyName(st))
                            + "' count=" + (st == null || st.isEmpty() ? 0 : st.getCount());
                } catch (Throwable t) {
                    slotInfo = " err=" + t.getClass().getSimpleName();
                }
            }
        }
        logLine(String.format(Locale.ROOT,
                "CLICK btn=%d xy=%.1f,%.1f screen=%s title='%s' slot=%d%s",
                event.button(), UiInput.x(screen, event), UiInput.y(screen, event),
                screen == null ? "null" : screen.getClass().getName(),
                title, slot, slotInfo));
        // A click usually changes the screen, so the stored fingerprint is cleared to force a dump
        // on the next sample.
        lastFp = "";
        return true;
    }

    /**
     * Tries each named accessor by reflection in order and returns the first Integer result; any
     * lookup or invoke failure moves on to the next name, and key() is the fallback.
     */
    private static int shortcutKey(KeyEvent event) {
        if (event == null) return -1;
        for (String name : new String[]{"shortcutKey", "scancode", "keycode"}) {
            try {
                Object value = event.getClass().getMethod(name).invoke(event);
                if (value instanceof Integer i) return i;
            } catch (Throwable ignored) {}
        }
        return event.key();
    }

    public boolean onKey(Screen screen, KeyEvent event) {
        if (event == null) return true;
        // 4 is the USB-HID key code for A
        if (event.key() == 4) {
            if (looksOrderRelated(screen) || isActive()) armExplicit(Minecraft.getInstance());
            return true;
        }
        // All other keys are logged only while the probe is active.
        if (!isActive()) return true;
        logLine("KEY key=" + event.key()
                + " shortcut=" + shortcutKey(event)
                + " mods=" + event.modifiers()
                + " screen=" + (screen == null ? "null" : screen.getClass().getSimpleName())
                + " title='" + titleOf(screen) + "'");
        return true;
    }

    public boolean onChar(Screen screen, CharacterEvent event) {
        if (!isActive() || event == null) return true;
        String ch = event.codepointAsString();
        // Newlines are escaped so each character event stays on one log line.
        logLine("CHAR '" + ch.replace("\n", "\\n")
                + "' screen=" + (screen == null ? "null" : screen.getClass().getSimpleName())
                + " title='" + titleOf(screen) + "'");
        return true;
    }

    private void arm(Minecraft client, String why) {
        long now = System.currentTimeMillis();
        // Read before the deadline moves, so re-arming while active only extends the window and
        // writes no second header.
        boolean wasActive = isActive();
        active = true;
        activeUntil = now + ARM_MS;
        ensureWriter();
        if (!wasActive) {
            logLine("=== ORDER FLOW PROBE START " + Instant.now() + " reason=" + why + " ===");
            logLine("Walk: Your Orders → Add Item → item name → qty → price → confirm");
            logLine("Log: " + (latest == null ? "?" : latest.toAbsolutePath()));
            DalreTorMod.LOGGER.info("Order flow probe ARMED ({}) → {}", why, latest);
            // The overlay message needs a player; without one, armedToast stays false and a later
            // first arm can still show it.
            if (!armedToast && client != null && client.player != null) {
                armedToast = true;
                client.player.sendOverlayMessage(Component.literal(
                        "§dDalreTor §7order probe ON · place one order fully"));
            }
        }
    }

    private void dumpScreen(Minecraft client, Screen screen, String tag) {
        if (screen == null) {
            logLine(tag + " screen=null");
            return;
        }
        // A change of screen class or title writes a separator line before the dump.
        String key = screen.getClass().getName() + "|" + titleOf(screen);
        if (!key.equals(lastScreenKey)) {
            lastScreenKey = key;
            logLine("---");
        }
        logLine(tag + " class=" + screen.getClass().getName()
                + " simple=" + screen.getClass().getSimpleName()
                + " title='" + titleOf(screen) + "'"
                + " yourOrders=" + AhGuiIndexer.isYourOrdersScreen(screen)
                + " orderBrowse=" + AhGuiIndexer.isOrdersBrowseScreen(screen));

        // For dialog screens, lists button labels and edit box values; a box whose value cannot be
        // read is logged as "?".
        if (DialogUi.isDialog(screen)) {
            for (String label : DialogUi.buttonLabels(screen)) {
                logLine("  btn '" + label + "'");
            }
            List<EditBox> boxes = DialogUi.editBoxes(screen);
            for (int i = 0; i < boxes.size(); i++) {
                try {
                    logLine("  edit[" + i + "]='" + boxes.get(i).getValue() + "'");
                } catch (Throwable ignored) {
                    logLine("  edit[" + i + "]=?");
                }
            }
        }

        if (screen instanceof AbstractContainerScreen<?> cont) {
            AbstractContainerMenu menu = cont.getMenu();
            int total = menu.slots.size();
            // When there are at least 36 slots, the last 36 are treated as the player inventory
            // and skipped. For example, 63 slots scan indices 0–26; fewer than 36 slots are all
            // scanned.
            int playerSlots = total >= 36 ? 36 : 0;
            int end = Math.max(0, total - playerSlots);
            int filled = 0;
            for (int i = 0; i < end; i++) {
                var st = menu.slots.get(i).getItem();
                if (st != null && !st.isEmpty()) filled++;
            }
            logLine("  containerId=" + menu.containerId
                    + " slots=" + total + " filled=" + filled
                    + " leftPos=" + readInt(cont, "leftPos")
                    + " topPos=" + readInt(cont, "topPos"));
            // Lists at most 24 non-empty slots, with each slot's menu position for matching
            // against click coordinates.
            int logged = 0;
            for (int i = 0; i < end && logged < 24; i++) {
                var slot = menu.slots.get(i);
                var st = slot.getItem();
                if (st == null || st.isEmpty()) continue;
                logged++;
                logLine("  [" + i + "] " + ItemStacks.idOf(st)
                        + " x" + st.getCount()
                        + " '" + clean(ItemStacks.prettyName(st)) + "'"
                        + " xy=" + slot.x + "," + slot.y);
            }
        }
    }

    /**
     * Produces a string that changes when the screen, its title, or any non-player slot's id,
     * count or cleaned name changes.
     */
    private String fingerprint(Minecraft client, Screen screen) {
        if (screen == null) return "null";
        StringBuilder sb = new StringBuilder();
        sb.append(screen.getClass().getName()).append('|').append(titleOf(screen));
        if (!(screen instanceof AbstractContainerScreen<?> cont)) return sb.toString();
        AbstractContainerMenu menu = cont.getMenu();
        int total = menu.slots.size();
        int playerSlots = total >= 36 ? 36 : 0;
        int end = Math.max(0, total - playerSlots);
        for (int i = 0; i < end; i++) {
            var st = menu.slots.get(i).getItem();
            // Empty slots add a placeholder so that a move between slots still alters the string.
            if (st == null || st.isEmpty()) {
                sb.append("|.");
                continue;
            }
            sb.append('|').append(ItemStacks.idOf(st))
                    .append('#').append(st.getCount())
                    .append('#').append(clean(ItemStacks.prettyName(st)).hashCode());
        }
        return sb.toString();
    }

    /**
     * Decides whether the A key should arm the probe: indexer checks first, then title keywords in
     * lowercase, then screen class names.
     */
    private static boolean looksOrderRelated(Screen screen) {
        if (screen == null) return false;
        if (AhGuiIndexer.isOrderScreen(screen)
                || AhGuiIndexer.isYourOrdersScreen(screen)
                || AhGuiIndexer.isOrdersBrowseScreen(screen)) return true;
        String t = titleOf(screen).toLowerCase(Locale.ROOT);
        String cn = screen.getClass().getName().toLowerCase(Locale.ROOT);
        if (t.contains("order") || t.contains("quantity") || t.contains("qty") || t.contains("price")
                || t.contains("confirm") || t.contains("add item") || t.contains("item name")
                || t.contains("how many") || t.contains("amount")) return true;
        // Sign, anvil, dialog or book screens count only when the raw active flag is already set.
        if (cn.contains("sign") || cn.contains("anvil") || cn.contains("dialog") || cn.contains("book")) {
            return INSTANCE.active;
        }
        return false;
    }

    private static String titleOf(Screen screen) {
        if (screen == null || screen.getTitle() == null) return "";
        return clean(screen.getTitle().getString());
    }

    /**
     * Removes each section sign together with the character after it, turns newlines into spaces
     * and trims, so titles and names log as plain text.
     */
    private static String clean(String s) {
        if (s == null) return "";
        return s.replaceAll("§.", "").replaceAll("\\u00A7.", "").replace('\n', ' ').trim();
    }

    /**
     * Joins lore lines with " | ", cleans the result and truncates it to 180 characters plus an
     * ellipsis; any failure yields an empty string.
     */
    private static String loreSnippet(Minecraft client, ItemStack st) {
        if (st == null || st.isEmpty()) return "";
        try {
            String lore = String.join(" | ", ItemStacks.lightLoreLines(st));
            lore = clean(lore);
            if (lore.length() > MAX_LORE_CHARS) lore = lore.substring(0, MAX_LORE_CHARS) + "…";
            return lore;
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Formats arrays with Arrays.toString, otherwise returns the first non-null result of the
     * named no-argument getters, otherwise String.valueOf. A missing method moves on to the next
     * name; any other failure ends the search.
     */
    private static String stringify(Object v) {
        if (v == null) return "null";
        if (v instanceof String[] arr) return Arrays.toString(arr);
        try {
            for (String m : new String[]{"getValue", "getText", "getString"}) {
                try {
                    Method meth = v.getClass().getMethod(m);
                    Object r = meth.invoke(v);
                    if (r != null) return String.valueOf(r);
                } catch (NoSuchMethodException ignored) {
                }
            }
        } catch (Throwable ignored) {}
        return String.valueOf(v);
    }

    /**
     * Returns the index of the first slot whose 16×16 box contains the point. For example, with
     * leftPos 100 and slot.x 8, x values from 108 through 123 hit. Returns -1 when the positions
     * cannot be read or nothing matches.
     */
    private static int slotUnderMouse(AbstractContainerScreen<?> screen, double mx, double my) {
        try {
            int left = readInt(screen, "leftPos");
            int top = readInt(screen, "topPos");
            // Integer.MIN_VALUE is readInt's failure marker.
            if (left == Integer.MIN_VALUE || top == Integer.MIN_VALUE) return -1;
            var menu = screen.getMenu();
            for (int i = 0; i < menu.slots.size(); i++) {
                var slot = menu.slots.get(i);
                int sx = left + slot.x;
                int sy = top + slot.y;
                if (mx >= sx && mx < sx + 16 && my >= sy && my < sy + 16) return i;
            }
        } catch (Throwable ignored) {}
        return -1;
    }

    /**
     * Reads the named field as declared on AbstractContainerScreen through reflection, which works
     * for any subclass instance; any exception yields Integer.MIN_VALUE.
     */
    private static int readInt(Object obj, String name) {
        try {
            Field f = net.minecraft.client.gui.screens.inventory.AbstractContainerScreen.class
                    .getDeclaredField(name);
            f.setAccessible(true);
            return f.getInt(obj);
        } catch (Exception e) {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Opens the files only once per writer lifetime. If the open fails, the failure is logged and
     * writer stays null, so every later logLine retries the open.
     */
    private synchronized void ensureWriter() {
        if (writer != null) return;
        try {
            Path dir = FabricLoader.getInstance().getConfigDir().resolve("dalretor");
            Files.createDirectories(dir);
            latest = dir.resolve("order-flow-latest.log");
            stamped = dir.resolve("order-flow-" + System.currentTimeMillis() + ".log");
            // The latest file is truncated, and the timestamped file is created empty alongside
            // it.
            writer = Files.newBufferedWriter(latest, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE);
            Files.writeString(stamped, "", StandardCharsets.UTF_8);
        } catch (Exception e) {
            DalreTorMod.LOGGER.warn("Order probe log open failed: {}", e.toString());
        }
    }

    /**
     * Prefixes each line with the current instant. The writer is flushed after every line so the
     * log survives an abrupt exit, and the timestamped file is reopened in append mode for each
     * line. Write errors are only logged at debug level.
     */
    private synchronized void logLine(String line) {
        ensureWriter();
        String out = Instant.now() + " " + line;
        try {
            if (writer != null) {
                writer.write(out);
                writer.newLine();
                writer.flush();
            }
            if (stamped != null) {
                Files.writeString(stamped, out + System.lineSeparator(), StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
        } catch (Exception e) {
            DalreTorMod.LOGGER.debug("Order probe write: {}", e.toString());
        }
    }

    /**
     * writer is nulled even if close throws, so the next ensureWriter opens fresh files.
     */
    private synchronized void closeWriter() {
        try {
            if (writer != null) writer.close();
        } catch (Exception ignored) {}
        writer = null;
    }
}
