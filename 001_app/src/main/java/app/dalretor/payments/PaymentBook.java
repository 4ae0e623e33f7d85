/*
 * Keeps a bounded, insertion-ordered ledger of payment receipts, plus at most one outgoing action
 * for each incoming receipt; every public method is synchronized on the instance. receive records
 * each receipt, and an incoming one can then be turned into a pay command by command or begin.
 * begin also records a SENT action keyed by that receipt's id. A later OUT receipt that matches
 * exactly one SENT action confirms it, while expire and uncertain downgrade it to UNKNOWN.
 * snapshot and restore move the whole state out and in, and restore checks everything before
 * replacing anything.
 */
package app.dalretor.payments;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

public final class PaymentBook {
    public enum Direction { IN, OUT }

    public enum State {
        READY, SENT, CONFIRMED, UNKNOWN
    }

    public record Receipt(String id, String scope, String player, String amount, Direction direction, long at) {}

    public record Action(String receiptId, String scope, String player, String amount, State state, long at) {}

    public record Snapshot(int version, List<Receipt> receipts, List<Action> actions) {}

    public record Dispatch(String receiptId, String command) {}

    /**
     * Both maps keep insertion order, so the first key is the oldest receipt. Actions use receipt
     * ids as keys, which lets eviction drop both together.
     */
    private final LinkedHashMap<String, Receipt> receipts = new LinkedHashMap<>();
    private final LinkedHashMap<String, Action> actions = new LinkedHashMap<>();

    /**
     * Upper bound on stored receipts, and also the largest receipt or action list that restore
     * accepts.
     */
    public static final int CAP = 2_000;

    /**
     * Returns the input unchanged when it is an optional leading dot followed by 2 to 16 letters,
     * digits or underscores, and throws otherwise, so callers use it both as a check and as a
     * pass-through.
     */
    public static String name(String raw) {
        if (raw == null || !raw.matches("\\.?[A-Za-z0-9_]{2,16}")) {
            throw new IllegalArgumentException("Invalid player name");
        }
        return raw;
    }

    /**
     * Accepts only plain decimal text of up to 32 characters with at most two fraction digits,
     * above zero and at most 10^15, and strips trailing zeros: "1.50" gives 1.5, and "100.00"
     * gives a value whose plain text is "100".
     */
    public static BigDecimal money(String raw) {
        if (raw == null || raw.length() > 32 || !raw.matches("[0-9]+(?:\\.[0-9]{1,2})?")) {
            throw new IllegalArgumentException("Invalid amount");
        }
        BigDecimal value = new BigDecimal(raw);
        if (value.signum() <= 0 || value.compareTo(new BigDecimal("1000000000000000")) > 0) {
            throw new IllegalArgumentException("Amount outside supported range");
        }
        return value.stripTrailingZeros();
    }

    public synchronized Receipt receive(String scope, String player, String amount, Direction dir, long at) {
        if (scope == null || scope.isBlank() || scope.length() > 300 || at <= 0 || dir == null) {
            throw new IllegalArgumentException("Invalid context");
        }
        // The amount is stored as normalized plain text, so equal amounts written differently,
        // such as "5" and "5.00", become the same string.
        Receipt r = new Receipt(UUID.randomUUID().toString(), scope, name(player), money(amount).toPlainString(), dir, at);
        receipts.put(r.id, r);
        // An OUT receipt may be the echo of a command issued by begin. It matches SENT actions
        // with the same scope, the same player ignoring case, an equal amount, and a time no
        // earlier than the action's and at most 30_000 after it.
        if (dir == Direction.OUT) {
            var candidates = actions.values().stream()
                    .filter(a -> a.state == State.SENT && a.scope.equals(scope)
                            && a.player.equalsIgnoreCase(player) && money(a.amount)
                            .compareTo(money(amount)) == 0 && at >= a.at && at - a.at <= 30_000)
                    .toList();
            // A confirmation happens only when exactly one action matches; with two identical
            // pending payments neither is confirmed, because the receipt cannot tell them apart.
            if (candidates.size() == 1) {
                Action a = candidates.getFirst();
                actions.put(a.receiptId, new Action(a.receiptId, a.scope, a.player, a.amount, State.CONFIRMED, a.at));
            }
        }
        // Receipts of both directions count toward CAP; the oldest are evicted first, along with
        // any action recorded under the same id.
        while (receipts.size() > CAP) {
            String id = receipts.keySet().iterator().next();
            receipts.remove(id);
            actions.remove(id);
        }
        return r;
    }

    public synchronized Receipt get(String id) {
        return receipts.get(id);
    }

    public synchronized Action action(String id) {
        return actions.get(id);
    }

    /**
     * Builds the pay command for an IN receipt in the caller's scope, paying its amount once or
     * twice. The product goes through money again, so 1.5 times 2 becomes "3", and a result above
     * 10^15 throws.
     */
    public synchronized String command(String id, int multiplier, String scope) {
        Receipt r = receipts.get(id);
        if (r == null || r.direction != Direction.IN || !r.scope.equals(scope) || multiplier < 1 || multiplier > 2) {
            throw new IllegalArgumentException("Receipt unavailable in this account/server");
        }
        String amount = money(money(r.amount).multiply(BigDecimal.valueOf(multiplier)).toPlainString())
                .toPlainString();
        return "/pay " + name(r.player) + " " + amount;
    }

    /**
     * command validates first, so a bad id, scope or multiplier throws even for a receipt that was
     * already handled. After that, any existing action, whatever its state, makes this return
     * null, so each receipt is dispatched at most once.
     */
    public synchronized Dispatch begin(String id, int multiplier, String scope, long now) {
        String cmd = command(id, multiplier, scope);
        if (actions.containsKey(id)) {
            return null;
        }
        Receipt r = receipts.get(id);
        // The receipt must be no more than 86_400_000 old and must not be dated after now.
        if (now < r.at || now - r.at > 86_400_000L) {
            throw new IllegalArgumentException("Receipt expired");
        }
        // The amount token is cut from the end of the command just built, so the action records
        // the multiplied amount that receive later compares against.
        String amount = cmd.substring(cmd.lastIndexOf(' ') + 1);
        actions.put(id, new Action(id, scope, r.player, amount, State.SENT, now));
        return new Dispatch(id, cmd);
    }

    /**
     * Replaces the action's state with UNKNOWN whatever it was, keeping its time; ids with no
     * action are ignored.
     */
    public synchronized void uncertain(String id) {
        Action a = actions.get(id);
        if (a != null) {
            actions.put(id, new Action(id, a.scope, a.player, a.amount, State.UNKNOWN, a.at));
        }
    }

    public synchronized boolean expire(long now) {
        boolean changed = false;
        // Loops over a copy of the values while uncertain rewrites entries. Only SENT actions
        // older than 30_000 change, which is the same window in which receive could still confirm
        // them.
        for (Action a : List.copyOf(actions.values())) {
            if (a.state == State.SENT && now - a.at > 30_000) {
                uncertain(a.receiptId);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Returns this scope's receipts newest first, as an unmodifiable list.
     */
    public synchronized List<Receipt> recent(String scope) {
        ArrayList<Receipt> out = new ArrayList<>(receipts.values().stream()
                .filter(r -> r.scope.equals(scope)).toList());
        Collections.reverse(out);
        return List.copyOf(out);
    }

    public synchronized Snapshot snapshot() {
        return new Snapshot(1, List.copyOf(receipts.values()), List.copyOf(actions.values()));
    }

    /**
     * All checks run on local maps and the fields are replaced only at the end, so any thrown
     * exception leaves the current book untouched.
     */
    public synchronized void restore(Snapshot snapshot) {
        if (snapshot == null || snapshot.version != 1 || snapshot.receipts == null || snapshot.actions == null
                || snapshot.receipts.size() > CAP || snapshot.actions.size() > CAP) {
            throw new IllegalArgumentException("Invalid payment history");
        }
        LinkedHashMap<String, Receipt> checked = new LinkedHashMap<>();
        for (Receipt r : snapshot.receipts) {
            if (r == null || r.id == null || r.id.length() > 64 || r.scope == null || r.scope.isBlank()
                    || r.scope.length() > 300 || r.direction == null || r.at <= 0) {
                throw new IllegalArgumentException("Invalid receipt");
            }
            name(r.player);
            money(r.amount);
            // put returns the previous mapping, which reveals a repeated id.
            if (checked.put(r.id, r) != null) {
                throw new IllegalArgumentException("Duplicate receipt");
            }
        }
        LinkedHashMap<String, Action> saved = new LinkedHashMap<>();
        for (Action a : snapshot.actions) {
            // An action must point to an IN receipt in the same snapshot, with the same scope and
            // exactly the same player name. A null action fails through the null receipt, and for
            // a repeated action id the last one wins.
            Receipt r = a == null ? null : checked.get(a.receiptId);
            if (r == null || r.direction != Direction.IN || a.state == null || !r.scope.equals(a.scope)
                    || !r.player.equals(a.player) || a.at <= 0) {
                throw new IllegalArgumentException("Invalid action");
            }
            money(a.amount);
            // A payment still in flight when saved can no longer be confirmed
            saved.put(a.receiptId, a.state == State.SENT
                    ? new Action(a.receiptId, a.scope, a.player, a.amount, State.UNKNOWN, a.at) : a);
        }
        receipts.clear();
        receipts.putAll(checked);
        actions.clear();
        actions.putAll(saved);
    }
}
