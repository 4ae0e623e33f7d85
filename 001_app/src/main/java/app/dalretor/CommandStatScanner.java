/*
 * Picks money, shard, balance-top and stats readings out of the client's outgoing commands,
 * incoming chat lines and open container screens, and posts each reading as a JSON row through
 * MarketBridge. Sending /bal, /baltop, /shards or /stats arms a 25-second window for that kind,
 * and the armed kind widens which chat lines and screens are accepted. Chat lines are tried
 * against balance patterns, then shard patterns, then balance-top rows, then stats pairs. tick
 * must run regularly: it flushes buffered chat stats and scans the open container, which is posted
 * only after its slot fingerprint has held still for 350 ms. Every post passes through send, which
 * drops rows whose key was already sent.
 */
package app.dalretor;

import app.dalretor.market.ItemStacks;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.component.ResolvableProfile;

public final class CommandStatScanner {
    /**
     * Single shared instance; the constructor is private, so all state below is per client
     * session.
     */
    public static final CommandStatScanner INSTANCE = new CommandStatScanner();

    /**
     * Own-balance line, e.g. "Your balance is $1,234.5k" captures "1,234.5k": digits, dots and
     * commas plus an optional single suffix letter.
     */
    private static final Pattern BAL_SELF = Pattern.compile(
            "(?i)^\\s*(?:your\\s+)?balance\\s*(?:is|:|=)\\s*\\$?\\s*([\\d.,]+\\s*[kmbtq]?)\\b");
    /**
     * Another player's balance: group 1 is a 2–16 character name, optionally followed by 's, and
     * group 2 is the amount.
     */
    private static final Pattern BAL_OTHER = Pattern.compile(
            "(?i)^\\s*([A-Za-z0-9_]{2,16})(?:'s)?\\s+balance\\s*(?:is|:|=)\\s*\\$?\\s*([\\d.,]+\\s*[kmbtq]?)\\b");
    /**
     * "Name has $500" form; tryBal only consults it while a /bal command is armed.
     */
    private static final Pattern BAL_HAS = Pattern.compile(
            "(?i)^\\s*([A-Za-z0-9_]{2,16})\\s+has\\s+\\$?\\s*([\\d.,]+\\s*[kmbtq]?)\\b");
    /**
     * Anchored at both ends, so the whole line must be a shard reading such as "Shards: 120" or
     * "Your shards balance is 1.2k shards".
     */
    private static final Pattern SHARDS = Pattern.compile(
            "(?i)^\\s*(?:you\\s+have\\s+)?(?:your\\s+)?shards?(?:\\s+balance)?\\s*(?:is|:|=)?\\s*([\\d.,]+\\s*[kmbtq]?)(?:\\s+shards?)?\\s*$"
    );
    private static final Pattern SHARDS_HAVE = Pattern.compile(
            "(?i)^\\s*you\\s+have\\s+([\\d.,]+\\s*[kmbtq]?)\\s+shards?\\b");
    /**
     * Searched anywhere in a line; a hit marks the line as a balance-top header rather than a row.
     */
    private static final Pattern BALTOP_HEADER = Pattern.compile(
            "(?i)\\b(baltop|balance\\s+top|top\\s+bal(?:ance)?s?|richest)\\b");
    /**
     * Strict ranked row whose amount ends the line, e.g. "#3. Steve - $1.2m" gives rank 3, name
     * Steve and amount text "1.2m".
     */
    private static final Pattern BALTOP_ROW = Pattern.compile(
            "(?i)^\\s*(?:#|rank\\s*)?(\\d{1,4})[.):\\-\\s]+([A-Za-z0-9_]{2,16})\\b.*?\\$?\\s*([\\d.,]+\\s*[kmbtq]?)\\s*$");
    /**
     * Fallback for ranked lines: a leading rank number, then everything after it as group 2.
     */
    private static final Pattern LOOSE_RANK = Pattern.compile(
            "(?i)^\\s*(?:#|rank\\s*)?(\\d{1,4})[.):\\-\\s]+(.+)$");
    /**
     * "label: value" or "label = value" stat line; the label must start with a letter and stay
     * within 41 characters.
     */
    private static final Pattern STAT_PAIR = Pattern.compile(
            "^\\s*([A-Za-z][A-Za-z0-9 ./]{0,40}?)\\s*[:=]\\s*(.{1,80})\\s*$");
    /**
     * Whole-string player name test: 2 to 16 letters, digits or underscores.
     */
    private static final Pattern IGN = Pattern.compile("^[A-Za-z0-9_]{2,16}$");

    private boolean registered;
    /**
     * Epoch milliseconds until which armedKind stays active.
     */
    private long armedUntil;
    private String armedKind = "";
    /**
     * Dedup keys of rows already handed to MarketBridge, cleared in send once it grows past 400.
     */
    private final Set<String> seen = new LinkedHashSet<>();
    /**
     * Keys of sample lines already logged; capped at 80 entries for the session.
     */
    private final Set<String> logged = new LinkedHashSet<>();
    private String lastGuiFp = "";
    /**
     * Fingerprint of the current screen contents and the time it was first seen, used to wait for
     * the container to settle.
     */
    private String pendingGuiFp = "";
    private long pendingGuiAt;
    /**
     * Last fingerprint actually posted for the current screen, so identical contents are not
     * re-posted.
     */
    private String postedGuiFp = "";
    /**
     * Identity hash of the screen the GUI state belongs to; 0 when no container screen is open.
     */
    private int latchedScreen;
    private String latchedKind = "";
    /**
     * Stat pairs gathered from chat since the last /stats, flushed together by tick.
     */
    private final java.util.List<JsonObject> statFields = new java.util.ArrayList<>();
    /**
     * Deadline for flushing statFields; 0 means no flush is pending.
     */
    private long statFlushAt;
    /**
     * Player name given as the /stats argument, or empty to mean the local player.
     */
    private String statSubject = "";

    private CommandStatScanner() {}

    /**
     * Idempotent, so repeated calls cannot double-register the event hooks. Chat text has its
     * formatting stripped and is trimmed, and blank lines are dropped before onChat sees them.
     */
    public void register() {
        if (registered) return;
        registered = true;
        ClientSendMessageEvents.COMMAND.register(this::onCommand);
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            if (message == null) return;
            String plain = ItemStacks.stripFormatting(message.getString());
            if (plain == null || plain.isBlank()) return;
            onChat(plain.trim(), overlay);
        });
        DalreTorMod.LOGGER.info("command-scan armed for /bal /baltop /shards /stats");
    }

    /**
     * Nothing runs without a local player. Buffered chat stats are flushed once their deadline has
     * passed, then the open screen is scanned.
     */
    public void tick(Minecraft client) {
        if (client == null || client.player == null) return;
        long now = System.currentTimeMillis();
        if (statFlushAt > 0L && now >= statFlushAt) flushStats(client, "chat");
        scanGui(client);
    }

    /**
     * Matches only the exact command word or the word followed by a space, so "/baltop" does not
     * arm "bal" and "/balances" arms nothing.
     */
    private void onCommand(String command) {
        if (command == null) return;
        String c = command.trim();
        if (c.startsWith("/")) c = c.substring(1);
        String low = c.toLowerCase(java.util.Locale.ROOT);
        String kind = null;
        if (low.equals("bal") || low.startsWith("bal ") || low.equals("balance") || low.startsWith("balance ")) {
            kind = "bal";
        } else if (low.equals("baltop") || low.startsWith("baltop ")) {
            kind = "baltop";
        } else if (low.equals("shards") || low.startsWith("shards ") || low.equals("shard") || low.startsWith("shard ")) {
            kind = "shards";
        } else if (low.equals("stats") || low.startsWith("stats ")) {
            kind = "stats";
        }
        if (kind == null) return;
        // Arming discards any buffered stat pairs and pending flush, so each command starts a
        // fresh capture.
        armedKind = kind;
        armedUntil = System.currentTimeMillis() + 25_000L;
        statFields.clear();
        String[] words = c.split("\\s+");
        // The subject keeps its original case from the command, e.g. "/stats Steve" gives "Steve";
        // other kinds leave it empty.
        statSubject = kind.equals("stats") && words.length > 1 ? words[1] : "";
        statFlushAt = 0L;
        lastGuiFp = "";
        DalreTorMod.LOGGER.info("command-scan watching {} for 25s", kind);
    }

    /**
     * True only while the given kind is the armed one and its 25-second deadline has not passed.
     */
    private boolean armed(String kind) {
        return kind.equals(armedKind) && System.currentTimeMillis() < armedUntil;
    }

    private boolean anyArmed() {
        return armedUntil > System.currentTimeMillis()
                && armedKind != null
                && !armedKind.isBlank();
    }

    /**
     * Order matters: a line consumed by tryBal or tryShards never reaches baltop or stats
     * handling. A header line re-arms "baltop" for 25 s even without a command, and the baltop
     * branch always returns, so later branches are skipped while it is active.
     */
    private void onChat(String plain, boolean overlay) {
        plain = TextFold.fold(plain);
        if (plain.isBlank()) return;
        if (tryBal(plain)) return;
        if (tryShards(plain)) return;
        if (armed("baltop") || BALTOP_HEADER.matcher(plain).find()) {
            if (BALTOP_HEADER.matcher(plain).find()) {
                armedKind = "baltop";
                armedUntil = System.currentTimeMillis() + 25_000L;
            }
            if (tryBaltopRow(plain)) return;
            if (armed("baltop") && plain.length() > 2 && !BALTOP_HEADER.matcher(plain).find()) {
                logSample("baltop", plain);
            }
            return;
        }
        if (armed("stats")) {
            Matcher p = STAT_PAIR.matcher(plain);
            // Lines mentioning "balance" are kept out of stats so they are not recorded as stat
            // fields.
            if (p.matches() && !plain.toLowerCase(java.util.Locale.ROOT).contains("balance")) {
                JsonObject f = new JsonObject();
                f.addProperty("label", p.group(1).trim());
                f.addProperty("value", p.group(2).trim());
                String key = labelKey(p.group(1));
                if (key != null) f.addProperty("key", key);
                statFields.add(f);
                // Each new pair pushes the flush 1.5 s further out, so a burst of stat lines is
                // posted as one batch.
                statFlushAt = System.currentTimeMillis() + 1500L;
                return;
            }
            logSample("stats", plain);
            return;
        }
        // Whatever is left is only logged as a sample while its command is armed.
        if (armed("bal") && plain.toLowerCase(java.util.Locale.ROOT).contains("bal")) {
            logSample("bal", plain);
        } else if (armed("shards") && plain.toLowerCase(java.util.Locale.ROOT).contains("shard")) {
            logSample("shards", plain);
        }
    }

    /**
     * Returns true when the line is consumed, either posted or logged as a sample, and false to
     * let later handlers try it. The own-balance and other-balance patterns apply at any time; the
     * "has" form and the loose fallback apply only while "bal" is armed. An unparseable amount is
     * logged but still consumed.
     */
    private boolean tryBal(String plain) {
        Matcher self = BAL_SELF.matcher(plain);
        if (self.find()) {
            Double amt = TextFold.amount(self.group(1));
            if (amt == null) { logSample("bal", plain); return true; }
            postMoney("bal", selfSubject(), amt, self.group(1).trim(), plain, "chat", null);
            return true;
        }
        Matcher other = BAL_OTHER.matcher(plain);
        if (other.find()) {
            Double amt = TextFold.amount(other.group(2));
            if (amt == null) { logSample("bal", plain); return true; }
            String who = other.group(1);
            // A captured "name" such as "500k" is really an amount, so it is logged instead of
            // posted.
            if (looksLikeMoneyToken(who)) { logSample("bal", plain); return true; }
            postMoney("bal", who, amt, other.group(2).trim(), plain, "chat", null);
            return true;
        }
        Matcher has = BAL_HAS.matcher(plain);
        if (armed("bal") && has.find()) {
            Double amt = TextFold.amount(has.group(2));
            if (amt == null) { logSample("bal", plain); return true; }
            String who = has.group(1);
            if (looksLikeMoneyToken(who) || blockedIgn(who)) { logSample("bal", plain); return true; }
            postMoney("bal", who, amt, has.group(2).trim(), plain, "chat", null);
            return true;
        }
        // Loose fallback for short lines with "bal" or "$". TextFold.amount reads the whole line,
        // and the name comes from ignOf. For example, "Steve $1.5k" yields Steve and is posted for
        // Steve unless that is the local player's own name. Market-style lines return false so
        // other handlers can still try them.
        if (armed("bal")) {
            String low = plain.toLowerCase(java.util.Locale.ROOT);
            if (low.contains("paid") || low.contains("auction") || low.contains("going")
                    || low.contains("/ea") || low.contains("/64")) return false;
            if ((low.contains("bal") || plain.indexOf('$') >= 0) && plain.length() < 64) {
                Double amt = TextFold.amount(plain);
                if (amt == null) { logSample("bal", plain); return true; }
                String named = ignOf(plain);
                String me = selfSubject();
                if (named != null && !blockedIgn(named) && me != null && !named.equalsIgnoreCase(me)) {
                    postMoney("bal", named, amt, plain, plain, "chat", null);
                    return true;
                }
                if (named != null && looksLikeMoneyToken(named)) { logSample("bal", plain); return true; }
                postMoney("bal", me, amt, plain, plain, "chat", null);
                return true;
            }
        }
        return false;
    }

    /**
     * Requires "shard" in the line. It tries "you have N shards" first, then the whole-line form;
     * while "shards" is armed it falls back to any amount in the line. An amount found is always
     * credited to the local player.
     */
    private boolean tryShards(String plain) {
        if (!plain.toLowerCase(java.util.Locale.ROOT).contains("shard")) return false;
        Matcher m = SHARDS_HAVE.matcher(plain);
        if (!m.find()) {
            m = SHARDS.matcher(plain);
            if (!m.find()) {
                if (armed("shards")) {
                    Double amt = TextFold.amount(plain);
                    if (amt != null) {
                        postMoney("shards", selfSubject(), amt, plain, plain, "chat", null);
                        return true;
                    }
                    logSample("shards", plain);
                }
                return false;
            }
        }
        String raw = m.group(1);
        Double amt = TextFold.amount(raw);
        if (amt == null) { logSample("shards", plain); return true; }
        postMoney("shards", selfSubject(), amt, raw.trim(), plain, "chat", null);
        return true;
    }

    /**
     * Tries the strict row first. The loose form needs a name from ignOf, a parsed amount, and
     * either "$" or a digit followed by a suffix letter. For example, "2) Alex $4.5m (online)"
     * fails the strict form because the line does not end in the amount, but the loose form posts
     * rank 2 for Alex if TextFold.amount parses the rest.
     */
    private boolean tryBaltopRow(String plain) {
        Matcher row = BALTOP_ROW.matcher(plain);
        if (row.find()) {
            Double amt = TextFold.amount(row.group(3));
            if (amt == null) { logSample("baltop", plain); return true; }
            postMoney("baltop", row.group(2), amt, row.group(3).trim(), plain, "chat",
                    Integer.parseInt(row.group(1)));
            return true;
        }
        Matcher loose = LOOSE_RANK.matcher(plain);
        if (!loose.find()) return false;
        String rest = loose.group(2);
        String ign = ignOf(rest);
        Double amt = TextFold.amount(rest);
        if (ign == null || amt == null) return false;
        if (rest.indexOf('$') < 0 && !rest.matches("(?i).*\\d\\s*[kmbtq].*")) return false;
        postMoney("baltop", ign, amt, rest, plain, "chat", Integer.parseInt(loose.group(1)));
        return true;
    }

    /**
     * Only container screens other than the player's own inventories are read. Titles that look
     * like shops, auctions, orders or listings, and plain vanilla container names, are ignored.
     */
    private void scanGui(Minecraft client) {
        net.minecraft.client.gui.screens.Screen cur = ClientGui.screen(client);
        if (!(cur instanceof AbstractContainerScreen<?> handled)) {
            latchedScreen = 0;
            latchedKind = "";
            return;
        }
        String cn = cur.getClass().getName();
        if (cn.endsWith("InventoryScreen") || cn.endsWith("CreativeModeInventoryScreen")) return;
        String title = TextFold.fold(cur.getTitle() == null ? "" : cur.getTitle().getString());
        String t = title.toLowerCase(java.util.Locale.ROOT);
        if (t.contains("shop") || t.contains("auction") || t.contains("order") || t.contains("listing")) return;
        if (t.equals("chest") || t.equals("large chest") || t.equals("ender chest") || t.equals("barrel")
                || t.equals("crafting") || t.equals("inventory") || t.equals("anvil"))
            return;
        // The screen's identity hash detects a newly opened screen; a new one resets the latched
        // kind and the settle and post fingerprints.
        int sid = System.identityHashCode(cur);
        if (sid != latchedScreen) {
            latchedScreen = sid;
            latchedKind = "";
            lastGuiFp = "";
            pendingGuiFp = "";
            pendingGuiAt = 0L;
            postedGuiFp = "";
        }
        // The kind comes from the title first, then from a kind already latched for this same
        // screen, then from the armed command. Latching keeps a screen working after the 25-second
        // window runs out.
        String kind = kindFromTitle(t);
        if (kind == null && !latchedKind.isBlank()) kind = latchedKind;
        if (kind == null && anyArmed()) kind = armedKind;
        if (kind == null) return;
        latchedKind = kind;

        // Full lore is read only for balance-top and stats screens; other kinds use the lighter
        // lore reader.
        java.util.List<JsonObject> slots = readSlots(client, handled, "baltop".equals(kind) || "stats".equals(kind));
        if (slots.isEmpty()) return;
        // The fingerprint is kind|title followed by the hash of each slot's JSON, so any change in
        // a slot's item, text or count changes it.
        StringBuilder fp = new StringBuilder(kind).append('|').append(title);
        for (JsonObject slot : slots) fp.append('|').append(slot.toString().hashCode());
        String fingerprint = fp.toString();
        long nowMs = System.currentTimeMillis();
        // Wait until the container contents have stayed unchanged for a moment before posting.
        if (!fingerprint.equals(pendingGuiFp)) {
            pendingGuiFp = fingerprint;
            pendingGuiAt = nowMs;
            return;
        }
        // Posting happens on the first tick at least 350 ms after this fingerprint first appeared.
        if (nowMs - pendingGuiAt < 350L) return;
        // Identical contents are posted once per screen; if the contents change and settle again,
        // they are posted again.
        if (fingerprint.equals(postedGuiFp)) return;
        postedGuiFp = fingerprint;
        lastGuiFp = fingerprint;
        if ("baltop".equals(kind)) postBaltopGui(slots, title);
        else if ("stats".equals(kind)) postStatsGui(client, title, slots);
        else if ("shards".equals(kind) || "bal".equals(kind)) postSimpleGui(client, kind, title, slots);
    }

    /**
     * Checks run in order, so "balance top" maps to baltop before the later balance check can
     * claim it, and any title containing "shard" maps to shards ahead of bal.
     */
    private static String kindFromTitle(String t) {
        if (t.contains("baltop") || t.contains("balance top") || t.contains("top balance")
                || t.contains("richest") || t.contains("money top") || t.contains("top money")
                || t.contains("most money")) return "baltop";
        if (t.equals("stats") || t.endsWith(" stats") || t.contains("statistic")) return "stats";
        if (t.contains("shard")) return "shards";
        if (t.equals("balance") || t.startsWith("balance ") || t.contains("your balance")) return "bal";
        return null;
    }

    /**
     * Returns the non-empty item slots of the container, excluding the player's inventory. If at
     * least 27 slots belong to the player's inventory, those slots are skipped by identity; for
     * example, a 90-slot chest view keeps slots 0–53. Otherwise a mixed-container menu of at least
     * 36 slots drops its last 36. A single-container menu keeps everything.
     */
    private static java.util.List<JsonObject> readSlots(
            Minecraft client, AbstractContainerScreen<?> handled, boolean rich) {
        java.util.List<JsonObject> slots = new java.util.ArrayList<>();
        try {
            var menu = handled.getMenu();
            int total = menu.slots.size();
            if (total == 0) return slots;
            net.minecraft.world.entity.player.Inventory inventory =
                    client == null || client.player == null ? null : client.player.getInventory();
            int playerLike = 0;
            if (inventory != null) {
                for (net.minecraft.world.inventory.Slot slot : menu.slots) {
                    if (slot.container == inventory) playerLike++;
                }
            }
            net.minecraft.world.Container first = menu.slots.get(0).container;
            boolean uniform = true;
            for (net.minecraft.world.inventory.Slot slot : menu.slots) {
                if (slot.container != first) { uniform = false; break; }
            }
            boolean tailIsOther = false;
            if (!uniform && total >= 36) {
                net.minecraft.world.Container tail = menu.slots.get(total - 1).container;
                tailIsOther = first != tail;
                if (tailIsOther)
                    for (int i = total - 36; i < total; i++) {
                        if (menu.slots.get(i).container != tail) { tailIsOther = false; break; }
                    }
            }
            // Skip the player's own inventory slots, which normally occupy the last 36 slots.
            for (int i = 0; i < total; i++) {
                net.minecraft.world.inventory.Slot slot = menu.slots.get(i);
                if (playerLike >= 27 && inventory != null && slot.container == inventory) continue;
                if (playerLike < 27 && tailIsOther && i >= total - 36) continue;
                if (playerLike < 27 && !tailIsOther && !uniform && total >= 36 && i >= total - 36) continue;
                net.minecraft.world.item.ItemStack stack = slot.getItem();
                if (stack == null || stack.isEmpty()) continue;
                slots.add(slotJson(client, i, stack, rich));
            }
        } catch (Throwable e) {
            DalreTorMod.LOGGER.info("command-scan gui-read {}", e.toString());
        }
        return slots;
    }

    private static JsonObject slotJson(int index, net.minecraft.world.item.ItemStack stack) {
        return slotJson(null, index, stack, false);
    }

    /**
     * Collects every text source on the item into one folded, de-duplicated line list: lore, head
     * profile name, item name, custom model strings, and custom data SNBT capped at 4000
     * characters. The first line becomes "name" and the rest become "lore"; "key" and "label" come
     * from the first line that labelKey recognizes.
     */
    private static JsonObject slotJson(
            Minecraft client, int index, net.minecraft.world.item.ItemStack stack, boolean rich) {
        java.util.List<String> rawLines = rich
                ? ItemStacks.loreLines(client, stack)
                : ItemStacks.lightLoreLines(stack);
        java.util.List<String> lines = new java.util.ArrayList<>();
        for (String l : rawLines) addLine(lines, l);
        String profileName = profileName(stack);
        if (!profileName.isBlank()) addLine(lines, profileName);
        try {
            net.minecraft.network.chat.Component itemName = stack.get(DataComponents.ITEM_NAME);
            if (itemName != null) addLine(lines, itemName.getString());
        } catch (Throwable ignored) {}
        try {
            net.minecraft.world.item.component.CustomModelData model = stack.get(DataComponents.CUSTOM_MODEL_DATA);
            if (model != null && model.strings() != null) {
                for (String extra : model.strings()) addLine(lines, extra);
            }
        } catch (Throwable ignored) {}
        try {
            net.minecraft.world.item.component.CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
            if (custom != null && !custom.isEmpty()) {
                String snbt = custom.copyTag().toString();
                if (snbt.length() > 4000) snbt = snbt.substring(0, 4000);
                addLine(lines, snbt);
            }
        } catch (Throwable ignored) {}
        JsonObject o = new JsonObject();
        o.addProperty("slot", index);
        o.addProperty("item", ItemStacks.idOf(stack));
        o.addProperty("count", stack.getCount());
        String name = lines.isEmpty() ? "" : lines.get(0);
        o.addProperty("name", name);
        if (!profileName.isBlank()) o.addProperty("profile", profileName);
        com.google.gson.JsonArray lore = new com.google.gson.JsonArray();
        for (int i = 1; i < lines.size(); i++) lore.add(lines.get(i));
        o.add("lore", lore);
        String key = null;
        String labelLine = null;
        for (String line : lines) {
            String k = labelKey(line);
            if (k != null) { key = k; labelLine = line; break; }
        }
        String value = null;
        Double amount = null;
        Long play = null;
        // The value is the first non-label, non-market line with an amount. A line that has only a
        // playtime is kept tentatively until an amount line replaces it. For a playtime key, the
        // first playtime line wins outright.
        for (String line : lines) {
            if (line.equals(labelLine) || marketLore(line)) continue;
            Long p = TextFold.playtimeSeconds(line);
            Double a = TextFold.amount(line);
            if ("playtime".equals(key) && p != null) { play = p; value = line; break; }
            if (a == null) {
                if (value == null && p != null) { value = line; play = p; }
                continue;
            }
            value = line;
            amount = a;
            if (p != null) play = p;
            break;
        }
        // If no line carried an amount or playtime, the value falls back to the first line that is
        // not the label.
        if (value == null) {
            for (String line : lines) {
                if (line.equals(labelLine)) continue;
                value = line;
                break;
            }
        }
        if (key != null) o.addProperty("key", key);
        o.addProperty("label", labelLine != null ? labelLine : name);
        if (value != null) o.addProperty("value", value);
        // Playtime slots get no "amount", because any number they contain is a duration rather
        // than money.
        if (amount != null && !"playtime".equals(key)) o.addProperty("amount", amount);
        if (play != null) o.addProperty("playtimeSeconds", play);
        // Unlabeled slots also get a "cps" reading taken from the first raw lore line.
        if (key == null && !rawLines.isEmpty()) o.addProperty("cps", TextFold.cps(rawLines.get(0)));
        return o;
    }

    /**
     * Every slot is copied into "slots", while applyFullProfile adds recognized stats to "fields"
     * and the first value per key to "profile". The body's amount mirrors money, or else shards.
     * The profile is passed to PlayerStatsTracker only when the subject is the local player.
     */
    private void postStatsGui(
            Minecraft client, String title, java.util.List<JsonObject> slots) {
        String subject = subjectFromStatsTitle(title, client);
        com.google.gson.JsonArray fields = new com.google.gson.JsonArray();
        com.google.gson.JsonArray slotArr = new com.google.gson.JsonArray();
        JsonObject profile = new JsonObject();
        StringBuilder items = new StringBuilder();
        for (JsonObject slot : slots) {
            slotArr.add(slot);
            if (slot.has("item")) {
                if (!items.isEmpty()) items.append(',');
                items.append(slot.get("item").getAsString());
            }
            applyFullProfile(slot, profile, fields);
        }
        JsonObject body = base(client, "stats", subject, "gui");
        body.add("fields", fields);
        body.add("slots", slotArr);
        body.add("profile", profile);
        body.addProperty("raw", clip(title, 240));
        body.addProperty("confident", true);
        if (profile.has("money")) body.add("amount", profile.get("money"));
        else if (profile.has("shards")) body.add("amount", profile.get("shards"));
        send(body);
        if (subject.equalsIgnoreCase(selfName(client))) PlayerStatsTracker.INSTANCE.noteProfile(profile);
        DalreTorMod.LOGGER.info("command-scan full-profile subject={} slots={} keys={} items={}",
                subject, slots.size(), profile.keySet(), items);
    }

    /**
     * Rank written as "#12" or "Rank 12" anywhere in the text; up to 6 digits.
     */
    private static final Pattern RANK_NUM = Pattern.compile("(?i)(?:#|rank\\s*)(\\d{1,6})\\b");
    /**
     * Rank number at the very start of a slot name, such as "12." or "#3)".
     */
    private static final Pattern LEAD_RANK = Pattern.compile("^\\s*(?:#)?(\\d{1,4})[.):\\s-]+");
    /**
     * Counts as money only with a "$" prefix or a suffix letter, so a bare "1200" is not a money
     * token while "$1,200" and "1.2k" are.
     */
    private static final Pattern MONEY_TOKEN = Pattern.compile(
            "(?i)(\\$\\s*\\d[\\d,]*(?:\\.\\d+)?(?:\\s*[kmbtq])?|\\d[\\d,]*(?:\\.\\d+)?\\s*[kmbtq])\\b");
    /**
     * A standalone 2–16 character word-token; the lookarounds stop it from matching inside a
     * longer word.
     */
    private static final Pattern IGN_TOKEN = Pattern.compile(
            "(?<![A-Za-z0-9_])([A-Za-z0-9_]{2,16})(?![A-Za-z0-9_])");
    /**
     * Menu, item and stat words that must never be taken as a player name; compared in lower case.
     */
    private static final Set<String> IGN_BLOCK = Set.of(
            "most", "money", "search", "next", "page", "previous", "prev", "click",
            "refresh", "view", "player_head", "playerhead", "minecraft", "component",
            "components", "emerald", "arrow", "players", "player", "back",
            "balance", "bal", "shards", "shard", "rank", "top", "your", "you", "have",
            "the", "head", "skull", "book", "sign", "item",
            "stats", "statistic", "statistics", "kills", "deaths", "playtime",
            "blocks", "nether", "star");
    /**
     * Rank prefixes, used as a name only when no other candidate token exists.
     */
    private static final Set<String> RANK_WORDS = Set.of(
            "mvp", "vip", "elite", "god", "legend", "titan", "hero", "ultra",
            "plus", "king", "queen", "owner", "admin", "mod", "helper",
            "default", "member", "rookie", "champion");

    /**
     * Navigation slots may still list rows in their lore, which postEmbeddedRows handles. Other
     * slots need both a name and an amount. When no usable rank is present, it is derived from the
     * page and slot, e.g. page 2, slot 9 gives (2−1)*45+9+1 = 55. A title without "page" counts as
     * page 1.
     */
    private void postBaltopGui(java.util.List<JsonObject> slots, String title) {
        int posted = 0;
        int row = 0;
        StringBuilder names = new StringBuilder();
        for (JsonObject slot : slots) {
            String blob = slotBlob(slot);
            if (isChromeSlot(slot, blob)) {
                int embedded = postEmbeddedRows(blob);
                posted += embedded;
                if (embedded == 0) logSample("baltop-gui", "chrome " + clip(blob, 160));
                continue;
            }
            String ign = ignForSlot(slot, blob);
            Double amt = moneyForSlot(slot, blob);
            if (ign == null || amt == null) {
                String item = slot.has("item") ? slot.get("item").getAsString() : "";
                String slotNo = slot.has("slot") ? slot.get("slot").getAsString() : "";
                logSample("baltop-gui", "miss item=" + item + " slot=" + slotNo
                        + " " + clip(blob, 180));
                continue;
            }
            row++;
            Integer rank = rankForSlot(slot, blob);
            if (rank == null || rank <= 0 || rank > 5000) {
                int page = pageNumber(title);
                int slotNo = slot.has("slot") ? slot.get("slot").getAsInt() : -1;
                if (page > 0 && slotNo >= 0 && slotNo < 45) {
                    rank = (page - 1) * 45 + slotNo + 1;
                }
            }
            String raw = slot.has("value") ? slot.get("value").getAsString() : blob;
            postMoney("baltop", ign, amt, raw, blob, "gui", rank);
            posted++;
            // Names are collected only for the log line, stopping once the list reaches about 120
            // characters.
            if (names.length() < 120) {
                if (names.length() > 0) names.append(',');
                names.append(ign);
            }
        }
        DalreTorMod.LOGGER.info("command-scan baltop title={} slots={} posted={} names={}",
                clip(title, 80), slots.size(), posted, names);
        if (posted == 0) logSample("baltop-gui", title);
    }

    /**
     * Folds the text and keeps it only if it is non-blank and not already present, preserving
     * first-seen order.
     */
    private static void addLine(java.util.List<String> lines, String raw) {
        String f = TextFold.fold(raw);
        if (!f.isBlank() && !lines.contains(f)) lines.add(f);
    }

    /**
     * Name from a player-head profile, or "" when the stack has none or reading it fails.
     */
    private static String profileName(net.minecraft.world.item.ItemStack stack) {
        try {
            ResolvableProfile profile = stack.get(DataComponents.PROFILE);
            if (profile == null) return "";
            return profile.name().orElse("");
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * For each money token, the name is the best candidate within the 48 characters before it.
     * Amount tokens like "2m" or "200" are excluded as names by blockedIgn, so the last real word
     * before the amount usually wins. Rows have no rank, at most 45 are posted per blob, and blobs
     * with market wording are skipped entirely.
     */
    private int postEmbeddedRows(String blob) {
        if (blob == null || blob.isBlank()) return 0;
        String low = blob.toLowerCase(Locale.ROOT);
        if (low.contains("going") || low.contains("/ea") || low.contains("/64")
                || low.contains("stk")) return 0;
        int n = 0;
        Matcher money = MONEY_TOKEN.matcher(blob);
        while (money.find()) {
            int start = Math.max(0, money.start() - 48);
            String window = blob.substring(start, money.end());
            String ign = bestIgn(window);
            Double amt = TextFold.amount(money.group(1));
            if (ign == null || amt == null || !Double.isFinite(amt) || amt <= 0.0) continue;
            if (looksLikeMoneyToken(ign) || blockedIgn(ign)) continue;
            postMoney("baltop", ign, amt, money.group(1), window, "gui", null);
            if (++n >= 45) break;
        }
        return n;
    }

    /**
     * Concatenates profile, name, value and the lore array's JSON text into one searchable string.
     */
    private static String slotBlob(JsonObject slot) {
        StringBuilder b = new StringBuilder();
        if (slot.has("profile")) b.append(slot.get("profile").getAsString()).append(' ');
        if (slot.has("name")) b.append(slot.get("name").getAsString()).append(' ');
        if (slot.has("value")) b.append(slot.get("value").getAsString()).append(' ');
        if (slot.has("lore")) b.append(slot.get("lore").toString());
        return b.toString();
    }

    /**
     * Navigation and control slots, recognized by typical button wording in the text or by an
     * exact button name.
     */
    private static boolean isChromeSlot(JsonObject slot, String blob) {
        String low = blob.toLowerCase(Locale.ROOT);
        if (low.contains("click to")) return true;
        if (low.contains("next page") || low.contains("previous page")
                || low.contains("prev page")) {
            return true;
        }
        if (low.contains("search for player")) return true;
        String name = slot.has("name")
                ? slot.get("name").getAsString().toLowerCase(Locale.ROOT).trim()
                : "";
        if (name.equals("search") || name.equals("next page") || name.equals("previous page")
                || name.equals("most money") || name.equals("refresh")) return true;
        return false;
    }

    /**
     * Name priority: an exact valid profile name, then the slot name, then each lore line in
     * order, then the whole blob.
     */
    private static String ignForSlot(JsonObject slot, String blob) {
        if (slot.has("profile")) {
            String p = slot.get("profile").getAsString().trim();
            if (IGN.matcher(p).matches() && !blockedIgn(p)) return p;
        }
        String name = slot.has("name") ? slot.get("name").getAsString() : "";
        String fromName = bestIgn(name);
        if (fromName != null) return fromName;
        if (slot.has("lore") && slot.get("lore").isJsonArray()) {
            for (JsonElement el : slot.get("lore").getAsJsonArray()) {
                if (!el.isJsonPrimitive()) continue;
                String hit = bestIgn(el.getAsString());
                if (hit != null) return hit;
            }
        }
        return bestIgn(blob);
    }

    /**
     * Returns the last unblocked token that is not a rank word, else the first unblocked token.
     * For example, "[MVP] Steve" gives Steve, while "[MVP]" alone gives MVP.
     */
    private static String bestIgn(String line) {
        if (line == null || line.isBlank()) return null;
        Matcher m = IGN_TOKEN.matcher(line);
        String fallback = null;
        String preferred = null;
        while (m.find()) {
            String t = m.group(1);
            if (blockedIgn(t)) continue;
            if (fallback == null) fallback = t;
            if (!RANK_WORDS.contains(t.toLowerCase(Locale.ROOT))) preferred = t;
        }
        return preferred != null ? preferred : fallback;
    }

    private static boolean blockedIgn(String name) {
        if (name == null || name.isBlank()) return true;
        if (looksLikeMoneyToken(name)) return true;
        return IGN_BLOCK.contains(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Null or blank counts as money-like. Otherwise a name is money-like if it is all digits, or
     * digits with an optional decimal part and one suffix letter, so "12k" is money-like and
     * "Steve12" is not.
     */
    private static boolean looksLikeMoneyToken(String name) {
        if (name == null || name.isBlank()) return true;
        String n = name.trim();
        if (n.matches("(?i)^\\d{1,16}(?:\\.\\d+)?[kmbtq]$")) return true;
        if (n.matches("^\\d{1,16}$")) return true;
        return false;
    }

    /**
     * The slot's own numeric amount is trusted only when its value line has a money token.
     * Otherwise the largest positive amount across lore, name and value lines that carry money
     * tokens wins, with the whole blob as a last resort.
     */
    private static Double moneyForSlot(JsonObject slot, String blob) {
        Double fromSlot = slot.has("amount") ? jsonAmount(slot.get("amount")) : null;
        if (fromSlot != null && slot.has("value") && moneyToken(slot.get("value").getAsString())) {
            return fromSlot;
        }
        Double best = null;
        if (slot.has("lore") && slot.get("lore").isJsonArray()) {
            for (JsonElement el : slot.get("lore").getAsJsonArray()) {
                if (!el.isJsonPrimitive()) continue;
                best = preferMoney(best, el.getAsString());
            }
        }
        if (slot.has("name")) best = preferMoney(best, slot.get("name").getAsString());
        if (slot.has("value")) best = preferMoney(best, slot.get("value").getAsString());
        if (best == null) best = preferMoney(null, blob);
        return best;
    }

    private static boolean marketLore(String line) {
        if (line == null) return false;
        String l = line.toLowerCase(Locale.ROOT);
        return l.contains("going") || l.contains("/ea") || l.contains("/64")
                || l.contains("/shulk") || l.contains("stk");
    }

    /**
     * Returns 1 when the title has no "page N", and 0 for a null title or a number too large for
     * int; 0 makes the caller skip the page-based rank.
     */
    private static int pageNumber(String title) {
        if (title == null) return 0;
        Matcher m = Pattern.compile("(?i)\\bpage\\s*(\\d+)").matcher(title);
        if (!m.find()) return 1;
        try {
            return Integer.parseInt(m.group(1));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Keeps the larger of the current best and this line's amount; market lines, lines without a
     * money token, and non-positive amounts leave best unchanged.
     */
    private static Double preferMoney(Double best, String line) {
        if (marketLore(line)) return best;
        if (!moneyToken(line)) return best;
        Double amt = TextFold.amount(line);
        if (amt == null || !Double.isFinite(amt) || amt <= 0.0) return best;
        if (best == null || amt > best) return amt;
        return best;
    }

    private static boolean moneyToken(String line) {
        return line != null && MONEY_TOKEN.matcher(line).find();
    }

    /**
     * A leading number in the name wins; otherwise the first "#N" or "Rank N" in the name plus the
     * lore JSON is used. Null means no rank was found.
     */
    private static Integer rankForSlot(JsonObject slot, String blob) {
        String name = slot.has("name") ? slot.get("name").getAsString() : "";
        Matcher lead = LEAD_RANK.matcher(name);
        if (lead.find()) {
            try {
                return Integer.parseInt(lead.group(1));
            } catch (NumberFormatException ignored) {
            }
        }
        Matcher m = RANK_NUM.matcher(name + " "
                + (slot.has("lore") ? slot.get("lore").toString() : ""));
        if (!m.find()) return null;
        try {
            return Integer.parseInt(m.group(1));
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * The first slot with a numeric amount supplies the reading. For shards, slots labeled with
     * any other key are skipped, but unlabeled slots still count. The fallback parses the whole
     * title-plus-slots text, and the reading is always credited to the local player.
     */
    private void postSimpleGui(
            Minecraft client, String kind, String title, java.util.List<JsonObject> slots) {
        StringBuilder blob = new StringBuilder(title);
        Double amt = null;
        String raw = title;
        for (JsonObject slot : slots) {
            blob.append(" | ").append(slot);
            if (amt != null) continue;
            if ("shards".equals(kind) && slot.has("key")
                    && !"shards".equals(slot.get("key").getAsString())) continue;
            if (!slot.has("amount")) continue;
            Double parsed = jsonAmount(slot.get("amount"));
            if (parsed != null) {
                amt = parsed;
                raw = slot.has("value") ? slot.get("value").getAsString() : raw;
            }
        }
        if (amt == null) amt = TextFold.amount(blob.toString());
        if (amt == null) {
            logSample(kind + "-gui", blob.toString());
            return;
        }
        postMoney(kind, selfName(client), amt, raw, blob.toString(), "gui", null);
    }

    /**
     * The deadline is cleared first so an empty buffer does not retrigger every tick. For each key
     * only the first field fills "profile". Playtime keeps just its raw text, and playtimeSeconds
     * is taken from any field whose value parses as a duration, with the last such field winning.
     */
    private void flushStats(Minecraft client, String via) {
        statFlushAt = 0L;
        if (statFields.isEmpty()) return;
        com.google.gson.JsonArray fields = new com.google.gson.JsonArray();
        JsonObject profile = new JsonObject();
        for (JsonObject f : statFields) {
            fields.add(f);
            if (!f.has("key")) continue;
            String key = f.get("key").getAsString();
            if (profile.has(key)) continue;
            String value = f.has("value") ? f.get("value").getAsString() : "";
            Double amt = TextFold.amount(value);
            if (amt != null && !"playtime".equals(key)) profile.addProperty(key, amt);
            if (!value.isBlank()) profile.addProperty(key + "Raw", value);
            Long play = TextFold.playtimeSeconds(value);
            if (play != null) {
                profile.addProperty("playtimeSeconds", play);
            }
        }
        statFields.clear();
        // The subject is the /stats argument when one was given; otherwise it is the local player.
        String subject = statSubject != null && !statSubject.isBlank()
                ? statSubject : selfName(client);
        JsonObject body = base(client, "stats", subject, via);
        body.add("fields", fields);
        body.add("profile", profile);
        body.addProperty("confident", true);
        send(body);
    }

    /**
     * Only numeric JSON primitives count; a string such as "1.2k", a non-finite value or a
     * non-primitive gives null.
     */
    private static Double jsonAmount(JsonElement el) {
        if (el == null || el.isJsonNull() || !el.isJsonPrimitive()
                || !el.getAsJsonPrimitive().isNumber()) return null;
        try {
            double v = el.getAsDouble();
            return Double.isFinite(v) ? v : null;
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /**
     * Non-finite amounts are dropped. The stored texts are clipped to 80 characters for the amount
     * and 400 for the surrounding line.
     */
    private void postMoney(
            String kind, String subject, Double amount, String amountRaw, String raw, String via,
            Integer rank) {
        if (amount == null || !Double.isFinite(amount)) return;
        Minecraft client = Minecraft.getInstance();
        JsonObject body = base(client, kind, subject, via);
        body.addProperty("amount", amount);
        body.addProperty("amountRaw", clip(amountRaw, 80));
        body.addProperty("raw", clip(raw, 400));
        if (rank != null) body.addProperty("rank", rank);
        body.addProperty("confident", true);
        send(body);
    }

    /**
     * Fields common to every row. The observer's id and name are added only when a local player
     * exists.
     */
    private JsonObject base(Minecraft client, String kind, String subject, String via) {
        JsonObject body = new JsonObject();
        body.addProperty("kind", kind);
        body.addProperty("subject", subject == null ? "" : subject);
        body.addProperty("via", via);
        body.addProperty("at", System.currentTimeMillis());
        if (client != null && client.player != null) {
            try {
                body.addProperty("observerUuid", client.player.getUUID().toString());
            } catch (Throwable ignored) {}
            body.addProperty("observerName", client.player.getName().getString());
        }
        return body;
    }

    /**
     * The dedup key joins kind, subject, amount, fields, profile and rank, so the same reading
     * seen twice is sent once. Once the set grows past 400 it is emptied wholesale, after which
     * earlier rows can be sent again.
     */
    private void send(JsonObject body) {
        String key = body.get("kind").getAsString() + '|'
                + body.get("subject").getAsString() + '|'
                + (body.has("amount") ? body.get("amount").getAsString() : "")
                + (body.has("fields") ? body.get("fields").toString() : "")
                + (body.has("profile") ? body.get("profile").toString() : "")
                + (body.has("rank") ? body.get("rank").getAsString() : "");
        if (!seen.add(key)) return;
        if (seen.size() > 400) seen.clear();
        MarketBridge.INSTANCE.postCommandRow(body);
    }

    /**
     * Logs each distinct kind-and-line pair once, and stops logging entirely after 80 distinct
     * samples.
     */
    private void logSample(String kind, String line) {
        String clip = clip(line, 240);
        String key = kind + '|' + clip;
        if (logged.size() >= 80 || !logged.add(key)) return;
        DalreTorMod.LOGGER.info("command-scan sample kind={} line={}", kind, clip);
    }

    private static String selfSubject() {
        return selfName(Minecraft.getInstance());
    }

    /**
     * Empty when there is no local player, which leaves such rows with an empty subject.
     */
    private static String selfName(Minecraft client) {
        if (client == null || client.player == null) return "";
        return client.player.getName().getString();
    }

    /**
     * An item id maps directly to a profile key and takes priority over any header text on the
     * slot.
     */
    private static final java.util.Map<String, String> STAT_ITEM_KEYS = java.util.Map.of(
            "emerald", "money",
            "amethyst_shard", "shards",
            "diamond_sword", "kills",
            "skeleton_skull", "deaths",
            "cobblestone", "blocksBroken",
            "zombie_head", "mobKills"
    );

    /**
     * Splits folded text on newlines into trimmed lines; unlike addLine it keeps duplicates.
     */
    private static void addStatLine(java.util.List<String> lines, String raw) {
        if (raw == null || raw.isBlank()) return;
        String folded = TextFold.fold(raw);
        if (folded.isBlank()) return;
        for (String part : folded.split("\\n")) {
            String p = part.trim();
            if (!p.isBlank()) lines.add(p);
        }
    }

    /**
     * Null is treated as a price line, so callers skip it.
     */
    private static boolean priceOverlay(String line) {
        if (line == null) return true;
        String l = line.toLowerCase(java.util.Locale.ROOT);
        return l.contains("going") || l.contains("/ea") || l.contains("/64")
                || l.contains("/shulk") || l.contains(" per ") || l.contains("stk")
                || l.contains("unit price");
    }

    /**
     * The whole line must be a single number, optionally with "$" and a suffix letter, e.g.
     * "1,234" or "$12.5k"; "Kills: 12" fails.
     */
    private static boolean countLine(String line) {
        if (line == null) return false;
        String s = line.trim();
        if (TextFold.amount(s) == null) return false;
        return s.matches("(?i)^\\$?\\s*\\d[\\d,]*(?:\\.\\d+)?\\s*[kmbtq]?$");
    }

    /**
     * Lower-cases the line, turns underscores into spaces and strips trailing colons or spaces;
     * anything over 32 characters is rejected. Block and mob headers match even with a number
     * present. The other keys need an exact word and no amount, so "Kills:" gives kills.
     */
    private static String statHeaderKey(String line) {
        if (line == null) return null;
        String s = line.toLowerCase(java.util.Locale.ROOT).replace('_', ' ').trim();
        s = s.replaceAll("[:\\s]+$", "").trim();
        if (s.isEmpty() || s.length() > 32) return null;
        boolean hasAmount = TextFold.amount(s) != null;
        if (s.contains("blocks broken") || s.equals("blocks broken")) return "blocksBroken";
        if (s.contains("mobs killed") || s.contains("mob kills") || s.equals("mobs killed"))
            return "mobKills";
        if (hasAmount) return null;
        if (s.equals("money") || s.equals("balance") || s.equals("bal")) return "money";
        if (s.equals("shards") || s.equals("shard")) return "shards";
        if (s.equals("kills") || s.equals("kill")) return "kills";
        if (s.equals("deaths") || s.equals("death")) return "deaths";
        return null;
    }

    /**
     * The key comes from the item id, else from the first header line. The value is the first
     * standalone number line after that header, or from the top when there is none. For example,
     * an emerald slot with lore "Money" and "$12.5k" yields money = 12.5k. The field is always
     * appended, but the profile keeps only the first value per key.
     */
    private static void applyFullProfile(
            JsonObject slot, JsonObject profile, com.google.gson.JsonArray fields) {
        java.util.List<String> lines = new java.util.ArrayList<>();
        if (slot.has("name")) addStatLine(lines, slot.get("name").getAsString());
        if (slot.has("label") && slot.get("label").isJsonPrimitive()) {
            addStatLine(lines, slot.get("label").getAsString());
        }
        if (slot.has("lore") && slot.get("lore").isJsonArray()) {
            for (JsonElement el : slot.get("lore").getAsJsonArray()) {
                if (el.isJsonPrimitive()) addStatLine(lines, el.getAsString());
            }
        }
        String item = slot.has("item") ? slot.get("item").getAsString() : "";
        String itemId = item.replace("minecraft:", "").toLowerCase(java.util.Locale.ROOT);
        String itemKey = STAT_ITEM_KEYS.get(itemId);
        int headerAt = -1;
        String headerKey = null;
        for (int i = 0; i < lines.size(); i++) {
            if (priceOverlay(lines.get(i))) continue;
            String k = statHeaderKey(lines.get(i));
            if (k != null) { headerKey = k; headerAt = i; break; }
        }
        String key = itemKey != null ? itemKey : headerKey;
        if (key == null) return;
        String valueLine = null;
        int start = headerAt >= 0 ? headerAt + 1 : 0;
        for (int i = start; i < lines.size(); i++) {
            String line = lines.get(i);
            if (priceOverlay(line) || marketLore(line) || statHeaderKey(line) != null) continue;
            if (countLine(line)) {
                valueLine = line.trim();
                break;
            }
        }
        if (valueLine == null) return;
        Double amt = TextFold.amount(valueLine);
        if (amt == null || !Double.isFinite(amt)) return;
        JsonObject f = new JsonObject();
        f.addProperty("key", key);
        f.addProperty("label", headerAt >= 0 ? lines.get(headerAt) : key);
        f.addProperty("value", valueLine);
        f.addProperty("amount", amt);
        if (!itemId.isBlank()) f.addProperty("item", itemId);
        fields.add(f);
        if (profile.has(key)) return;
        profile.addProperty(key, amt);
        profile.addProperty(key + "Raw", valueLine);
    }

    /**
     * For a title ending in "stats", the name is taken from the text before it, e.g. "Steve's
     * Stats" becomes "Steve's", then "Steve". If ignOf fails, the last valid unblocked word is
     * used. Any other title goes to subjectFromTitle.
     */
    private static String subjectFromStatsTitle(String title, Minecraft client) {
        String folded = title == null ? "" : title.trim();
        String low = folded.toLowerCase(java.util.Locale.ROOT);
        if (low.endsWith(" stats") || low.equals("stats")) {
            String head = low.equals("stats") ? "" : folded.substring(0, folded.length() - "stats".length()).trim();
            head = head.replaceAll("(?i)'s$", "").trim();
            String ign = ignOf(head);
            if (ign != null) return ign;
            String[] parts = head.split("[^A-Za-z0-9_]+");
            for (int i = parts.length - 1; i >= 0; i--) {
                if (IGN.matcher(parts[i]).matches()
                        && !IGN_BLOCK.contains(parts[i].toLowerCase(java.util.Locale.ROOT))) {
                    return parts[i];
                }
            }
        }
        return subjectFromTitle(folded, client);
    }

    /**
     * Returns the only distinct name-like word in the title, ignoring the words stats, statistics
     * and player. If two different candidates appear, or none does, the local player's name is
     * returned.
     */
    private static String subjectFromTitle(String title, Minecraft client) {
        String folded = TextFold.fold(title);
        String[] parts = folded.split("[^A-Za-z0-9_]+");
        String found = null;
        for (String p : parts) {
            if (p.equalsIgnoreCase("stats") || p.equalsIgnoreCase("statistics")
                    || p.equalsIgnoreCase("player")) continue;
            if (!IGN.matcher(p).matches()) continue;
            if (found != null && !found.equalsIgnoreCase(p)) return selfName(client);
            found = p;
        }
        return found != null ? found : selfName(client);
    }

    /**
     * Strips a leading rank and leading symbols, keeps the first word and removes non-word
     * characters, e.g. "#4. Alex $2m" gives "Alex". Returns null unless the result is a valid 2–16
     * character name.
     */
    private static String ignOf(String name) {
        if (name == null) return null;
        String n = TextFold.fold(name).trim();
        n = n.replaceAll("(?i)^(?:#|rank)?\\s*\\d{1,4}[.):\\s-]*", "");
        n = n.replaceAll("^[^A-Za-z0-9_]+", "");
        int cut = n.indexOf(' ');
        if (cut > 0) n = n.substring(0, cut);
        n = n.replaceAll("[^A-Za-z0-9_]", "");
        return IGN.matcher(n).matches() ? n : null;
    }

    /**
     * Checks run in order, so "Mob kills" maps to mobKills and "Deaths" to deaths before the
     * broader "kill" check can claim them.
     */
    static String labelKey(String line) {
        if (line == null) return null;
        String s = line.toLowerCase(java.util.Locale.ROOT).trim();
        if (s.contains("playtime") || s.contains("play time") || s.contains("time played")) return "playtime";
        if (s.contains("blocks broken") || s.contains("broken block")) return "blocksBroken";
        if (s.contains("blocks placed") || s.contains("placed block")) return "blocksPlaced";
        if (s.contains("mob kill") || s.contains("mobs killed")) return "mobKills";
        if (s.contains("death")) return "deaths";
        if (s.contains("kill")) return "kills";
        if (s.contains("shard")) return "shards";
        if (s.contains("money") || s.contains("balance") || s.equals("bal")) return "money";
        return null;
    }

    /**
     * Replaces newlines with spaces, trims, and cuts to at most n characters; null becomes "".
     */
    private static String clip(String s, int n) {
        if (s == null) return "";
        String t = s.replace('\n', ' ').trim();
        return t.length() <= n ? t : t.substring(0, n);
    }
}
