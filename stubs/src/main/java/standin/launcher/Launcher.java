// Stand-in launcher (the host's part, not the real Minecraft/Fabric Loader): loads fabric.mod.json from the classpath, creates each "client"
// entrypoint and calls onInitializeClient(), then plays the game from standard input, one action a line, printing what a player would see.
//
// Actions (blank lines and lines starting with # are skipped; each line is echoed as "> line"; "quoted words" are one argument;
// coordinates are GUI pixels of the 480x270 GUI; key codes are USB-HID (4-29 a-z, 30-39 1..0, 40 Enter, 41 Escape, 42 Backspace, 43 Tab,
// 44 Space, 58-69 F1-F12, 79-82 Right/Left/Down/Up, 88 keypad Enter); mods: bit 1 shift, 2 ctrl, 4 alt; mouse buttons: 1 left, 2 right, 3 middle):
//   tick [n]                       run n client ticks (default 1): queued execute() tasks, then END_CLIENT_TICK
//   open <title> <rows>            the server opens a chest-like container screen (rows of 9 + the player's 36 inventory slots); slot lines follow:
//     slot <index> <itemId> [count] [name=<text>] [lore=<line1>|<line2>...] [ench=<id>:<level>,...] [contents=<itemId>:<count>,...]
//                                  index = menu slot; itemId "diamond" = "minecraft:diamond"; ench: stored on an enchanted_book; contents: one stack a slot
//     end                          opens the screen, then fills the slots (as the server's content packet does)
//   chat <text>                    a game message from the server (ALLOW_GAME, MODIFY_GAME, shown, GAME); § codes allowed
//   overlay <text>                 the same, as an action-bar message
//   say <text>                     the player sends chat, or a command if it starts with "/" (as from the chat screen)
//   key <code> [mods]              key press: to the screen (after allowKeyPress hooks); with no screen: a key binding whose key is <code>,
//                                  23 (t) opens chat, 56 (/) opens chat with "/", 58 (F1) toggles hideGui
//   type <text>                    typed characters, one CharacterEvent each (after allowCharType hooks)
//   click <x> <y> [button]         mouse button down at x,y (after allowMouseClick hooks); it stays down until `release`
//   drag <x> <y> [button]          mouse moved to x,y with the button down (after allowMouseDrag hooks)
//   release <x> <y> [button]       mouse button up at x,y (after allowMouseRelease hooks)
//   scroll <x> <y> <amount>        wheel (vertical amount, + is up) at x,y (after allowMouseScroll hooks)
//   mouse <x> <y>                  move the mouse
//   bind <name>                    press a registered key binding (by its name)
//   screen                         draw the current screen (+ its afterExtract hooks) and print each drawn text/item with its x,y
//   hud                            draw the HUD (HudRenderCallback) and print each drawn text/item
//   tooltip <slot>                 print the tooltip lines of a slot of the open container screen (ItemTooltipCallback included)
//   equip <head|chest|legs|feet> <itemId> [damage=<n>]   put armour on the player
//   clipboard <text>               the player copied <text> elsewhere
//   server <address>               sets the current server (getCurrentServer().ip)
//   wait <ms>                      let time pass: queued tasks run at once, ticks at 20 a second
//   dialog <title> [input=<name>]... [button=<label>]...   the server shows a dialog (setScreenAndShow); a pressed button prints what is sent back
//   close                          close the current screen (its onClose())
//   quit                           fire CLIENT_STOPPING and stop (end of input does the same)
package standin.launcher;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.dialog.DialogScreen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class Launcher {
    private final Minecraft mc;
    private double mouseX, mouseY, lastX, lastY;
    private int nextContainerId = 1;

    private Launcher(Minecraft mc) { this.mc = mc; }

    public static void main(String[] args) throws Exception {
        Launcher l = start();
        l.run(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        System.out.flush();
        System.exit(0);
    }

    /** Makes the client on this thread (the client thread) and initialises every mod's client entrypoints. */
    public static Launcher start() throws Exception {
        Minecraft mc = Minecraft.getInstance();
        Enumeration<URL> mods = Launcher.class.getClassLoader().getResources("fabric.mod.json");
        while (mods.hasMoreElements()) {
            URL url = mods.nextElement();
            JsonObject mod;
            try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) { mod = JsonParser.parseReader(r).getAsJsonObject(); }
            String id = mod.has("id") ? mod.get("id").getAsString() : "?";
            System.out.println("[launcher] mod " + id + " " + (mod.has("version") ? mod.get("version").getAsString() : ""));
            JsonObject entry = mod.has("entrypoints") ? mod.getAsJsonObject("entrypoints") : new JsonObject();
            // Only "client" entrypoints run here; Fabric Loader also creates and runs every "main"
            // entrypoint, before the client ones.
            if (!entry.has("client")) continue;
            for (JsonElement e : entry.getAsJsonArray("client")) {
                // Only a plain class name works here, and "adapter" is ignored; Fabric Loader also
                // accepts "Class::member" values and other language adapters.
                String cls = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
                Object o = Class.forName(cls).getDeclaredConstructor().newInstance();
                ((ClientModInitializer) o).onInitializeClient();
                System.out.println("[launcher] client entrypoint " + cls + " initialised");
            }
        }
        System.out.println("[launcher] ready: GUI " + mc.getWindow().getGuiScaledWidth() + "x" + mc.getWindow().getGuiScaledHeight() + ", player " + mc.getUser().getName());
        return new Launcher(mc);
    }

    /** Plays the actions read from in, on this thread, until `quit` or the end of input. */
    public void run(Reader in) throws Exception {
        BufferedReader r = new BufferedReader(in);
        String line;
        while ((line = r.readLine()) != null) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                if (line.startsWith("open ")) { open(line, r); continue; }
                if (!act(line)) break;
            } catch (Throwable t) {
                System.out.println("[error] " + t);
                t.printStackTrace();
            }
            System.out.flush();
        }
        quit();
    }

    private boolean act(String line) throws Exception {
        List<String> a = words(line);
        String rest = line.indexOf(' ') < 0 ? "" : line.substring(line.indexOf(' ') + 1);
        Screen s = mc.screen;
        String action = a.get(0).toLowerCase(Locale.ROOT);
        if (List.of("click", "drag", "release", "scroll").contains(action)) moveMouse(num(a, 1), num(a, 2)); // the cursor is there before the frame
        // The game draws every frame; here frames are drawn only before input and for `screen`, so
        // render hooks run only then.
        if (s != null && List.of("key", "type", "click", "drag", "release", "scroll").contains(action)) frame(s); // the game draws a frame before input
        switch (action) {
            case "tick" -> { int n = a.size() > 1 ? Integer.parseInt(a.get(1)) : 1; for (int i = 0; i < n; i++) mc.tick(); System.out.println("[tick] " + n + " (tick count " + mc.player.tickCount + ")"); }
            case "chat" -> mc.handleSystemMessage(Component.literal(rest), false);
            case "overlay" -> mc.handleSystemMessage(Component.literal(rest), true);
            case "say" -> { if (rest.startsWith("/")) mc.getConnection().sendCommand(rest.substring(1)); else mc.getConnection().sendChat(rest); }
            case "key" -> key(Integer.parseInt(a.get(1)), a.size() > 2 ? Integer.parseInt(a.get(2)) : 0);
            case "type" -> {
                if (s == null) { System.out.println("[type] no screen"); break; }
                int handled = 0, n = 0;
                for (int cp : rest.codePoints().toArray()) {
                    CharacterEvent e = new CharacterEvent(cp, 0); n++;
                    if (ScreenKeyboardEvents.allowCharType(s).invoker().allowCharType(s, e) && s.charTyped(e)) handled++;
                    s = mc.screen; if (s == null) break;
                }
                System.out.println("[type] " + n + " chars, " + handled + " handled");
            }
            case "click", "drag", "release" -> mouse(a.get(0), num(a, 1), num(a, 2), a.size() > 3 ? Integer.parseInt(a.get(3)) : 1);
            case "scroll" -> {
                if (s == null) { System.out.println("[scroll] no screen"); break; }
                double amount = num(a, 3);
                if (!ScreenMouseEvents.allowMouseScroll(s).invoker().allowMouseScroll(s, mouseX, mouseY, 0, amount)) System.out.println("[scroll] taken by a hook");
                else System.out.println("[scroll] " + (s.mouseScrolled(mouseX, mouseY, 0, amount) ? "handled" : "not handled"));
            }
            case "mouse" -> { moveMouse(num(a, 1), num(a, 2)); if (s != null) s.mouseMoved(mouseX, mouseY); System.out.println("[mouse] " + (int) mouseX + "," + (int) mouseY); }
            case "bind" -> {
                KeyMapping k = KeyBindingHelper.registered().stream().filter(m -> m.getName().equals(rest)).findFirst().orElse(null);
                if (k == null) System.out.println("[bind] no key binding " + rest + "; registered: " + KeyBindingHelper.registered().stream().map(KeyMapping::getName).toList());
                else { k.click(); System.out.println("[bind] pressed " + k.getName()); }
            }
            case "screen" -> screen();
            case "hud" -> {
                GuiGraphicsExtractor g = new GuiGraphicsExtractor();
                HudRenderCallback.EVENT.invoker().onHudRender(g, 0f);
                g.finish();
                System.out.println("[hud]" + (mc.options.hideGui ? " (hideGui)" : ""));
                print(g);
            }
            case "tooltip" -> {
                if (!(s instanceof AbstractContainerScreen<?> cs)) { System.out.println("[tooltip] no container screen"); break; }
                ItemStack stack = cs.getMenu().slots.get(Integer.parseInt(a.get(1))).getItem();
                System.out.println("[tooltip] slot " + a.get(1) + (stack.isEmpty() ? " empty" : ""));
                if (!stack.isEmpty()) for (Component c : cs.tooltipLines(stack)) System.out.println("  " + plain(c.getString()));
            }
            case "equip" -> {
                ItemStack stack = ItemStack.of(a.get(2), 1);
                for (String opt : a.subList(3, a.size())) if (opt.startsWith("damage=")) stack.setDamageValue(Integer.parseInt(opt.substring(7)));
                mc.player.setItemSlot(EquipmentSlot.valueOf(a.get(1).toUpperCase(Locale.ROOT)), stack);
                System.out.println("[equip] " + a.get(1) + " " + stack);
            }
            case "clipboard" -> { mc.keyboardHandler.putClipboardQuietly(rest); System.out.println("[clipboard] now: " + rest); }
            case "server" -> { mc.setCurrentServer(new ServerData(a.get(1), a.get(1))); System.out.println("[server] " + a.get(1)); }
            case "wait" -> {
                long end = System.currentTimeMillis() + Long.parseLong(a.get(1)), nextTick = System.currentTimeMillis() + 50; int ticks = 0;
                while (System.currentTimeMillis() < end) {
                    mc.runTasks();
                    if (System.currentTimeMillis() >= nextTick) { mc.tick(); ticks++; nextTick += 50; }
                    Thread.sleep(5);
                }
                mc.runTasks();
                System.out.println("[wait] " + a.get(1) + " ms, " + ticks + " ticks");
            }
            case "dialog" -> {
                mc.setScreenAndShow(new DialogScreen(Component.literal(a.get(1)), a.stream().filter(w -> w.startsWith("input=")).map(w -> w.substring(6)).toList(),
                        a.stream().filter(w -> w.startsWith("button=")).map(w -> w.substring(7)).toList()));
                System.out.println("[dialog] \"" + a.get(1) + "\" shown" + after(s));
            }
            case "close" -> {
                if (s == null) System.out.println("[close] no screen");
                else { s.onClose(); System.out.println("[close] " + name(s) + " -> " + (mc.screen == null ? "game" : name(mc.screen))); }
            }
            case "quit" -> { return false; }
            default -> System.out.println("[error] unknown action: " + a.get(0));
        }
        return true;
    }

    private void open(String head, BufferedReader r) throws Exception {
        List<String> a = words(head);
        String title = a.get(1); int rows = Integer.parseInt(a.get(2));
        List<String> slotLines = new ArrayList<>();
        String line;
        while ((line = r.readLine()) != null && !line.strip().equals("end")) if (!line.isBlank() && !line.strip().startsWith("#")) slotLines.add(line.strip());
        // Ids only grow here; a vanilla server wraps its counter back to 1 after 100.
        ChestMenu menu = new ChestMenu(nextContainerId++, mc.player.getInventory(), new SimpleContainer(rows * 9), rows);
        mc.player.containerMenu = menu;
        mc.setScreen(new ContainerScreen(menu, mc.player.getInventory(), Component.literal(title)));
        int filled = 0;
        for (String sl : slotLines) {
            List<String> w = words(sl);
            if (!w.get(0).equals("slot")) { System.out.println("[error] not a slot line: " + sl); continue; }
            Slot slot = menu.slots.get(Integer.parseInt(w.get(1)));
            int count = w.size() > 3 && w.get(3).matches("\\d+") ? Integer.parseInt(w.get(3)) : 1;
            ItemStack stack = ItemStack.of(w.get(2), count);
            for (String opt : w.subList(3, w.size())) {
                if (opt.startsWith("name=")) stack.set(DataComponents.CUSTOM_NAME, Component.literal(opt.substring(5)));
                else if (opt.startsWith("lore=")) stack.set(DataComponents.LORE, new ItemLore(Arrays.stream(opt.substring(5).split("\\|", -1)).map(t -> (Component) Component.literal(t)).toList()));
                else if (opt.startsWith("ench=")) {
                    ItemEnchantments.Mutable ench = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
                    for (String e : opt.substring(5).split(",")) ench.set(Enchantment.holder(e.substring(0, e.lastIndexOf(':'))), Integer.parseInt(e.substring(e.lastIndexOf(':') + 1)));
                    stack.set(w.get(2).endsWith("enchanted_book") ? DataComponents.STORED_ENCHANTMENTS : DataComponents.ENCHANTMENTS, ench.toImmutable());
                } else if (opt.startsWith("contents=")) stack.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(Arrays.stream(opt.substring(9).split(","))
                        .map(c -> ItemStack.of(c.substring(0, c.lastIndexOf(':')), Integer.parseInt(c.substring(c.lastIndexOf(':') + 1)))).toList()));
            }
            slot.set(stack); filled++;
        }
        System.out.println("[open] " + name(mc.screen) + " \"" + title + "\" container " + menu.containerId + ", " + menu.slots.size() + " slots, " + filled + " filled");
    }

    private void key(int code, int mods) {
        Screen s = mc.screen;
        // Codes here are USB-HID and the key code doubles as scancode; the game passes GLFW key
        // codes with a separate scancode.
        KeyEvent e = new KeyEvent(code, code, mods);
        if (s != null) {
            if (!ScreenKeyboardEvents.allowKeyPress(s).invoker().allowKeyPress(s, e)) { System.out.println("[key] " + code + " taken by a hook"); return; }
            boolean handled = s.keyPressed(e);
            System.out.println("[key] " + code + " " + (handled ? "handled" : "not handled") + (mc.screen != s ? "; screen now " + (mc.screen == null ? "none" : name(mc.screen)) : ""));
            return;
        }
        // This matches the default key, not a rebound one; in the game a binding fires on the key
        // the player set.
        for (KeyMapping k : KeyBindingHelper.registered()) if (k.getDefaultKey() == code) { k.click(); System.out.println("[key] " + code + " pressed key binding " + k.getName()); return; }
        // Chat opens on fixed keys here; the game uses the chat and command key bindings, which
        // the player can rebind.
        if (code == 23 || code == 56) { mc.setScreen(new ChatScreen(code == 56 ? "/" : "", false)); System.out.println("[key] " + code + " opened chat"); }
        else if (code == 58) { mc.options.hideGui = !mc.options.hideGui; System.out.println("[key] F1: hideGui " + mc.options.hideGui); }
        else System.out.println("[key] " + code + " (in game, nothing bound)");
    }

    private void mouse(String kind, double x, double y, int button) {
        double dx = x - lastX, dy = y - lastY;
        if (button == 1 && !kind.equals("drag")) mc.mouseHandler.setLeftPressed(kind.equals("click"));
        Screen s = mc.screen;
        if (s == null) { System.out.println("[" + kind + "] " + (int) x + "," + (int) y + " in game (no screen)"); return; }
        MouseButtonEvent e = new MouseButtonEvent(x, y, new MouseButtonInfo(button, 0));
        boolean allowed = switch (kind) {
            case "click" -> ScreenMouseEvents.allowMouseClick(s).invoker().allowMouseClick(s, e);
            case "drag" -> ScreenMouseEvents.allowMouseDrag(s).invoker().allowMouseDrag(s, e, dx, dy);
            default -> ScreenMouseEvents.allowMouseRelease(s).invoker().allowMouseRelease(s, e);
        };
        if (!allowed) { System.out.println("[" + kind + "] " + (int) x + "," + (int) y + " taken by a hook" + after(s)); return; }
        boolean handled = switch (kind) {
            case "click" -> s.mouseClicked(e, false);
            case "drag" -> s.mouseDragged(e, dx, dy);
            default -> s.mouseReleased(e);
        };
        System.out.println("[" + kind + "] " + (int) x + "," + (int) y + " " + (handled ? "handled" : "not handled") + after(s));
    }

    private String after(Screen before) { return mc.screen == before ? "" : "; screen now " + (mc.screen == null ? "none" : name(mc.screen)); }

    private void moveMouse(double x, double y) {
        lastX = mouseX; lastY = mouseY; mouseX = x; mouseY = y;
        double scale = (double) mc.getWindow().getScreenWidth() / mc.getWindow().getGuiScaledWidth();
        mc.mouseHandler.setPos(x * scale, y * scale);
    }

    private void screen() {
        Screen s = mc.screen;
        if (s == null) { System.out.println("[screen] none"); return; }
        GuiGraphicsExtractor g = frame(s);
        System.out.println("[screen] " + name(s) + " \"" + plain(s.getTitle().getString()) + "\" " + s.width + "x" + s.height);
        print(g);
    }

    private GuiGraphicsExtractor frame(Screen s) {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor();
        // Partial tick is always 0 here; the game passes the fraction of the tick elapsed.
        s.extractRenderStateWithTooltipAndSubtitles(g, (int) mouseX, (int) mouseY, 0f);
        ScreenEvents.afterExtract(s).invoker().afterExtract(s, g, (int) mouseX, (int) mouseY, 0f);
        g.finish();
        return g;
    }

    private static void print(GuiGraphicsExtractor g) {
        for (GuiGraphicsExtractor.Drawn d : g.drawn()) System.out.println("  " + d.kind() + " " + d.x() + "," + d.y() + " " + plain(d.text()));
    }

    private void quit() {
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(mc);
        mc.runTasks();
        System.out.println("[quit] client stopped");
        System.out.flush();
    }

    private static String name(Screen s) { return s.getClass().getSimpleName().isEmpty() ? s.getClass().getName() : s.getClass().getSimpleName(); }
    private static String plain(String s) { return s == null ? "" : s.replaceAll("\u00a7.", ""); }
    private static double num(List<String> a, int i) { return Double.parseDouble(a.get(i)); }

    /** Splits on spaces; "double quotes" group words (also inside key="a value"). */
    static List<String> words(String line) {
        List<String> out = new ArrayList<>(); StringBuilder cur = new StringBuilder(); boolean q = false, any = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') { q = !q; any = true; }
            else if (c == ' ' && !q) { if (any) out.add(cur.toString()); cur.setLength(0); any = false; }
            else { cur.append(c); any = true; }
        }
        if (any) out.add(cur.toString());
        return out;
    }
}
