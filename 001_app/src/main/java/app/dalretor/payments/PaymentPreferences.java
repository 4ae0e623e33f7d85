/*
 * A single shared settings object, created when the class loads by reading JSON from the Fabric
 * config directory through Gson. It falls back to defaults if the file is absent, unreadable or
 * empty. Screens edit its public fields directly, and save clamps them through validate before
 * writing, so the live object is corrected as well as the file. Failures are logged rather than
 * thrown, and a failed save also shows a notice.
 */
package app.dalretor.payments;

import app.dalretor.DalreTorMod;

import com.google.gson.Gson;

import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.fabricmc.loader.api.FabricLoader;

public final class PaymentPreferences {
    public static final PaymentPreferences INSTANCE = load();

    public double minimum = 1_000_000;
    public double opacity = .90;
    public double volume = .35;
    public int duration = 8;
    public int width = 220;
    public int visible = 3;
    /**
     * Values 0 to 3 pick a screen corner; 4 uses customX and customY, which are fractions of the
     * space left around the dock.
     */
    public int anchor = 0;
    public boolean incoming = true;
    public boolean outgoing = false;
    public boolean sound = false;
    public boolean buttons = true;
    public boolean deferInMenus = true;
    public int incomingColor = 0x88FFAA;
    public int outgoingColor = 0xFF9999;
    public double scale = 1.0;
    public double customX = .80;
    public double customY = .15;
    public int groupSeconds = 0;
    public int soundCooldownMs = 1000;
    public int animation = 1;
    /**
     * When true, the layout editor ignores dragging and movement keys.
     */
    public boolean locked = true;

    private static Path file() {
        return FabricLoader.getInstance()
                .getConfigDir().resolve("dalretor/payment-display-v2.json");
    }

    private static PaymentPreferences load() {
        try {
            if (Files.exists(file())) {
                // Gson builds the object through the implicit no-argument constructor, so keys
                // missing from the file keep the defaults above. An empty file yields null and
                // falls through to the defaults.
                PaymentPreferences p = new Gson().fromJson(
                        Files.readString(file()), PaymentPreferences.class);
                if (p != null) {
                    p.validate();
                    return p;
                }
            }
        } catch (Exception e) {
            DalreTorMod.LOGGER.warn("Could not load payment display preferences", e);
        }
        return new PaymentPreferences();
    }

    private void validate() {
        // An out-of-range minimum is reset to the default rather than clamped.
        if (!Double.isFinite(minimum) || minimum < 0 || minimum > 1_000_000_000_000_000D) minimum = 1_000_000;
        opacity = Double.isFinite(opacity) ? Math.clamp(opacity, .2, 1) : .90;
        volume = Double.isFinite(volume) ? Math.clamp(volume, 0, 1) : .35;
        duration = Math.clamp(duration, 2, 60);
        width = Math.clamp(width, 160, 360);
        visible = Math.clamp(visible, 1, 6);
        // floorMod wraps instead of clamping, so -1 becomes 4 and 7 becomes 2.
        anchor = Math.floorMod(anchor, 5);
        scale = Double.isFinite(scale) ? Math.clamp(scale, .65, 1.5) : 1;
        customX = Double.isFinite(customX) ? Math.clamp(customX, 0, 1) : .8;
        customY = Double.isFinite(customY) ? Math.clamp(customY, 0, 1) : .15;
        groupSeconds = Math.clamp(groupSeconds, 0, 30);
        soundCooldownMs = Math.clamp(soundCooldownMs, 250, 10_000);
        animation = Math.floorMod(animation, 3);
        // Only the low 24 bits of each color are kept.
        incomingColor &= 0xFFFFFF;
        outgoingColor &= 0xFFFFFF;
    }

    public void save() {
        validate();
        try {
            Path p = file();
            Files.createDirectories(p.getParent());
            // The settings are written to a sibling temporary file, which is then moved over the
            // real one, so an interrupted write leaves the previous settings file intact. A plain
            // replace is used when the file system cannot move atomically.
            Path tmp = p.resolveSibling(p.getFileName() + ".tmp");
            Files.writeString(tmp, new Gson().toJson(this));
            try {
                Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            DalreTorMod.LOGGER.warn("Payment display settings could not save", e);
            PaymentRuntime.notice("Payment settings could not save");
        }
    }

    /**
     * Restores the display defaults and saves; the buttons field is left as it is.
     */
    public void resetDisplay() {
        minimum = 1_000_000;
        opacity = .90;
        volume = .35;
        duration = 8;
        width = 220;
        visible = 3;
        anchor = 0;
        incoming = true;
        outgoing = false;
        sound = false;
        deferInMenus = true;
        incomingColor = 0x88FFAA;
        outgoingColor = 0xFF9999;
        scale = 1;
        customX = .80;
        customY = .15;
        groupSeconds = 0;
        soundCooldownMs = 1000;
        animation = 1;
        locked = true;
        save();
    }
}
