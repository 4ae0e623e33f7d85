/*
 * Records payments parsed from chat into a book keyed by player and server, keeps that book as
 * JSON in the config directory, and turns stored receipts into repayment commands. init restores
 * the book once and hooks outgoing commands. receive adds receipts and tags the chat message, and
 * tick expires entries and drives backup upload. Disk writes run on one daemon thread: save
 * publishes the newest snapshot into pending, and drain writes until nothing is left. Once
 * storageError is set, save writes nothing more and repay refuses, so the file on disk is left as
 * it last was.
 */
package app.dalretor.payments;

import app.dalretor.ClientGui;
import app.dalretor.DalreTorMod;
import app.dalretor.Entitlements;
import app.dalretor.account.AccountRuntime;
import app.dalretor.account.HistoryArchive;
import app.dalretor.account.PaymentBackupSync;
import app.dalretor.auction.AuctionPrefs;
import app.dalretor.auction.PayBackDock;
import app.dalretor.auction.PayCommandHelper;
import app.dalretor.auction.PaymentChatParser;

import com.google.gson.Gson;

import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

public final class PaymentRuntime {
    public static final PaymentRuntime INSTANCE = new PaymentRuntime();
    public final PaymentBook book = new PaymentBook();
    private final Gson gson = new Gson();
    /**
     * One thread runs writes in the order they were submitted; as a daemon it does not keep the
     * process alive at exit.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "DalreTor-payments");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Holds the newest unwritten snapshot; a later save replaces an earlier one, so only the most
     * recent state gets written.
     */
    private final AtomicReference<String> pending = new AtomicReference<>();
    /**
     * True while a drain is queued or running, so save queues at most one drain at a time.
     */
    private final AtomicBoolean writing = new AtomicBoolean();
    /**
     * Keys by identity, so only the exact Component instance given to receive maps to its receipt,
     * and messages with equal text get separate ids.
     */
    private final Map<Component,String> messageIds = new IdentityHashMap<>();
    private final java.nio.file.Path file =
            FabricLoader.getInstance().getConfigDir().resolve("dalretor/payments-v2.json");
    private boolean initialized;
    // written by the I/O thread when a write fails, read on the client thread
    private volatile String storageError = "";

    /** A storage failure makes payment history read-only instead of risking the original file. */
    public String storageError() { return storageError; }

    public void init() {
        // Repeated calls do nothing, which keeps the command hook from being registered twice.
        if (initialized) return;
        initialized = true;
        try {
            // Files above 16 * 1024 * 1024 = 16,777,216 bytes are rejected before reading and end
            // in the same catch as a parse failure.
            if (Files.exists(file) && Files.size(file) > 16L * 1024 * 1024)
                throw new IllegalArgumentException("Payment history too large");
            if (Files.exists(file)) book.restore(gson.fromJson(Files.readString(file), PaymentBook.Snapshot.class));
        } catch (Exception e) {
            // A set storageError blocks every later save, so a file that failed to load is never
            // overwritten by the empty book.
            storageError = "Payment history could not load; original file preserved";
            DalreTorMod.LOGGER.error(storageError, e);
        }
        ClientSendMessageEvents.ALLOW_COMMAND.register(command -> {
            // Other commands pass through; a matching one returns false so it never reaches the
            // server. "dalretor-repay abc 2" splits into three parts and calls repay("abc", 2),
            // while a two-part command is consumed with no notice.
            if (!command.startsWith("dalretor-repay ")) return true;
            String[] parts = command.split(" ");
            try { if (parts.length == 3) repay(parts[1], Integer.parseInt(parts[2])); }
            catch (RuntimeException ignored) { notice("Receipt unavailable"); }
            return false;
        });
    }

    public static String scope() {
        Minecraft client = Minecraft.getInstance();
        // A blank scope means no player or server; receive then records nothing.
        if (client == null || client.player == null || client.getCurrentServer() == null) return "";
        // Joins the player UUID and the lower-cased server address with "@", so one player gets a
        // separate history per server, and addresses differing only in case share one.
        return client.player.getUUID() + "@" + client.getCurrentServer().ip.toLowerCase(Locale.ROOT);
    }

    /** Receipt id recorded for this chat message instance, or null. */
    public String receiptId(Component message) { return messageIds.get(message); }

    /** Record only a parsed payment with a positive, finite amount. */
    public void receive(Component message, PaymentChatParser.Payment pay) {
        // NaN, infinite, zero and negative amounts are dropped here, before the book sees them.
        if (!Entitlements.liveAuction() || pay == null || scope().isBlank() || !Double.isFinite(pay.amount) || pay.amount <= 0)
            return;
        try {
            PaymentBook.Receipt receipt = book.receive(scope(), pay.player,
                    java.math.BigDecimal.valueOf(pay.amount).stripTrailingZeros().toPlainString(),
                    pay.kind == PaymentChatParser.Kind.PAID_YOU ? PaymentBook.Direction.IN
                            : PaymentBook.Direction.OUT, System.currentTimeMillis());
            PayBackDock.INSTANCE.receipt(receipt);
            // Clearing the whole map at 256 entries keeps it bounded; older messages then lose
            // their receipt ids.
            if (messageIds.size() >= 256) messageIds.clear();
            messageIds.put(message, receipt.id());
            save();
        } catch (IllegalArgumentException ignored) {
            // Ordinary chat must never become a fatal client exception.
        }
    }

    /** Uploads payment history backups through the account connection. */
    public final PaymentBackupSync backup = new PaymentBackupSync((owner, body) ->
            AccountRuntime.INSTANCE.connection().history(owner, body));

    public void tick() {
        long now = System.currentTimeMillis();
        // The book is saved only when expire returns true.
        if (book.expire(now)) save();
        Minecraft client = Minecraft.getInstance();
        String context = scope();
        // Expiry has already run at this point; the backup needs the user's profile id, so it is
        // skipped when there is no user.
        if (client == null || client.getUser() == null) return;
        UUID owner = client.getUser().getProfileId();
        // Upload is allowed only with healthy storage, auction access and a "Connected" account;
        // the archive is built only if backup.tick calls the supplier.
        backup.tick(owner, context, now, storageError.isBlank() && Entitlements.liveAuction()
                && AccountRuntime.INSTANCE.connection().status().phase().equals("Connected"),
                () -> HistoryArchive.payments(owner, context, book.snapshot()));
    }

    public void repay(String id, int multiplier) {
        if (!Entitlements.liveAuction()) { notice("Auction access required"); return; }
        // Repaying needs dispatch state to be saved first, which cannot happen once storage has
        // failed.
        if (!storageError.isBlank()) { notice(storageError); return; }
        String context = scope(); String command;
        // book.command checks the id, multiplier and scope; its exception message is shown to the
        // user.
        try { command = book.command(id, multiplier, context); }
        catch (IllegalArgumentException e) { notice(e.getMessage()); return; }

        AuctionPrefs prefs = AuctionPrefs.INSTANCE;
        // Without one-click, the command is only copied or placed in the chat box for the user to
        // send, and no dispatch is recorded.
        if (!prefs.payBackOneClick) {
            if ("clipboard".equalsIgnoreCase(prefs.payMode)) {
                PayCommandHelper.copyClipboard(command); notice("Copied " + command);
            } else {
                Minecraft client = Minecraft.getInstance();
                ClientGui.setScreen(client, new ChatScreen(command, false));
            }
            return;
        }
        final PaymentBook.Dispatch dispatch;
        // begin records the dispatch; null means this receipt was already dispatched, which stops
        // a double send.
        try { dispatch = book.begin(id, multiplier, context, System.currentTimeMillis()); }
        catch (IllegalArgumentException e) { notice(e.getMessage()); return; }
        if (dispatch == null) { notice("Already dispatched — check payment history"); return; }
        Minecraft client = Minecraft.getInstance();
        // The connection is captured at click time so the later check can notice a reconnect
        // before sending.
        ClientPacketListener connection = client == null ? null : client.getConnection();
        io.execute(() -> {
            // Dispatch state reaches disk before the command is sent. If the write fails, the
            // payment is marked uncertain, nothing is sent, and storageError stops further saves.
            try { writeSnapshot(gson.toJson(book.snapshot())); }
            catch (Exception failure) {
                book.uncertain(id); storageError = "Could not save repayment state; payment not sent";
                if (client != null) client.execute(() -> notice(storageError));
                return;
            }
            if (client == null) { book.uncertain(id); save(); return; }
            client.execute(() -> {
                // Runs on the client thread and sends only if the connection object and the scope
                // are still those seen at click time.
                if (connection == null || client.getConnection() != connection || !context.equals(scope())) {
                    book.uncertain(id); save(); notice("Account/server changed; payment not sent"); return;
                }
                // A failed send is marked uncertain, and the user is told to check in game rather
                // than retry blindly.
                if (!PayCommandHelper.sendNow(client, dispatch.command())) {
                    book.uncertain(id); save(); notice("Dispatch uncertain — verify in-game before any manual retry");
                }
            });
        });
    }

    /** @return true if this client-only command was consumed. */
    public boolean internalCommand(String raw) {
        // Accepts the command with or without a leading slash; a wrong argument count also shows
        // "Receipt unavailable", unlike the hook in init.
        String command = raw.startsWith("/") ? raw.substring(1) : raw;
        if (!command.startsWith("dalretor-repay ")) return false;
        String[] args = command.split(" ");
        try { if (args.length != 3) throw new IllegalArgumentException(); repay(args[1], Integer.parseInt(args[2])); }
        catch (RuntimeException ignored) { notice("Receipt unavailable"); }
        return true;
    }

    private void save() {
        // Keep the last readable full backup untouched after a read/write failure.
        if (!storageError.isBlank()) return;
        // Saves that come in a burst fold into few writes, because only the newest JSON is kept
        // and a drain is queued only when none is pending.
        pending.set(gson.toJson(book.snapshot()));
        if (writing.compareAndSet(false, true)) io.execute(this::drain);
    }

    private void drain() {
        try {
            String value;
            while ((value = pending.getAndSet(null)) != null) writeSnapshot(value);
        } catch (Exception e) {
            // Any failed write sets storageError, which ends saving for the rest of the session.
            storageError = "Payment history storage failed";
            DalreTorMod.LOGGER.error(storageError, e);
        } finally {
            writing.set(false);
            // A save that set pending after the loop's last read, while writing was still true,
            // queued no drain; this check schedules one so that snapshot is not lost.
            if (pending.get() != null && storageError.isBlank() && writing.compareAndSet(false, true))
                io.execute(this::drain);
        }
    }

    /**
     * Synchronized so that only one write at a time uses the shared temporary file.
     */
    private synchronized void writeSnapshot(String value) throws Exception {
        Files.createDirectories(file.getParent());
        // Writes a sibling ".tmp" file and then renames it over the target, so a crash mid-write
        // leaves the old file whole.
        java.nio.file.Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temp, gson.toJson(book.snapshot()));
        try {
            Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException unavailable) {
            // Falls back to a plain replace where the file system has no atomic rename.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static void notice(String text) {
        Minecraft client = Minecraft.getInstance();
        // With no player present the notice is dropped.
        if (client != null && client.player != null)
            client.player.sendOverlayMessage(Component.literal("§dDalreTor §f" + text));
    }
}
