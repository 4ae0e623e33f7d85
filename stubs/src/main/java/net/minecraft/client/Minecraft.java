// Stand-in for Minecraft's client (not the real host): holds the screen, the player (in game on a server), the chat log, clipboard, user,
// session service, options, window (GUI 480x270) and a fixed-width font. execute() queues tasks that tick()/runTasks() run on the client thread.
package net.minecraft.client;

import com.mojang.authlib.yggdrasil.YggdrasilMinecraftSessionService;
import com.mojang.blaze3d.platform.Window;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.network.chat.Component;
import net.minecraft.server.Services;

public class Minecraft {
    private static volatile Minecraft instance;

    public final Font font = new Font();
    public final Options options = new Options();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final MouseHandler mouseHandler = new MouseHandler();
    public ClientLevel level;
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;
    public Screen screen;
    /** The chat as the player sees it (game messages that passed the mod's filters). */
    public final List<Component> chatLog = new CopyOnWriteArrayList<>();

    private final Thread clientThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Window window = new Window();
    private final User user = User.fromSystemProperties();
    private final Services services = new Services(new YggdrasilMinecraftSessionService());
    private final TextInputManager textInputManager = new TextInputManager();
    private final TextureManager textureManager = new TextureManager();
    private final ClientPacketListener connection;
    private ServerData currentServer;

    private Minecraft() {
        level = new ClientLevel();
        connection = new ClientPacketListener(this);
        gameMode = new MultiPlayerGameMode(this);
        player = new LocalPlayer(this, user);
        mouseHandler.grabMouse();
    }

    /** The one client; the first caller's thread becomes the client thread (the launcher calls this first). */
    public static Minecraft getInstance() {
        Minecraft m = instance;
        if (m == null) synchronized (Minecraft.class) { if ((m = instance) == null) instance = m = new Minecraft(); }
        return m;
    }

    public boolean isSameThread() { return Thread.currentThread() == clientThread; }
    /**
     * Always queues, even on the client thread, where the real client runs the task at once.
     */
    public void execute(Runnable task) { tasks.add(task); }

    /** Runs the queued execute() tasks (client thread). */
    public void runTasks() {
        Runnable r;
        while ((r = tasks.poll()) != null) {
            try { r.run(); } catch (Throwable t) { System.out.println("[client] task failed: " + t); t.printStackTrace(); }
        }
    }

    /** One client tick: queued tasks, then END_CLIENT_TICK. */
    public void tick() {
        runTasks();
        if (player != null) player.tickCount++;
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /**
     * A null screen stays null here; the real client opens the title screen when no level is
     * loaded.
     */
    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) {
            next.width = window.getGuiScaledWidth(); next.height = window.getGuiScaledHeight();
            next.added();
            mouseHandler.releaseMouse();
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        } else {
            mouseHandler.grabMouse();
        }
    }

    public void setScreenAndShow(Screen next) { setScreen(next); }

    /** A game (system) message from the server: ALLOW_GAME, MODIFY_GAME, shown (chat log or action bar), then GAME. */
    public void handleSystemMessage(Component message, boolean overlay) {
        if (!ClientReceiveMessageEvents.ALLOW_GAME.invoker().allowReceiveGameMessage(message, overlay)) { System.out.println("[chat hidden] " + plain(message)); return; }
        message = ClientReceiveMessageEvents.MODIFY_GAME.invoker().modifyReceivedGameMessage(message, overlay);
        if (overlay) System.out.println("[overlay] " + plain(message));
        else { chatLog.add(message); System.out.println("[chat] " + plain(message)); }
        ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(message, overlay);
    }

    private static String plain(Component c) { return c.getString().replaceAll("\u00a7.", ""); }

    public ClientPacketListener getConnection() { return connection; }
    public ServerData getCurrentServer() { return currentServer; }
    public void setCurrentServer(ServerData server) { currentServer = server; }
    public TextureManager getTextureManager() { return textureManager; }
    public User getUser() { return user; }
    public Window getWindow() { return window; }
    public Services services() { return services; }
    public TextInputManager textInputManager() { return textInputManager; }
}
