/*
 * Holds at most six notification cards, newest first, and folds repeated payments from the same
 * player into one card. visible drops cards that are too old and returns those of one scope.
 * layout is a pure helper that turns dock preferences and a screen size into a pixel box, scale
 * and row count.
 */
package app.dalretor.payments;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public final class PaymentNotifications {
    public record Card(String scope, String player, boolean incoming, boolean preview,
                       java.util.List<String> receipts, BigDecimal total, long firstAt, long at) {}

    private final ArrayDeque<Card> cards = new ArrayDeque<>();

    public synchronized void add(String scope, String id, String player, BigDecimal amount,
                                 boolean incoming, boolean preview, long now, int groupSeconds) {
        if (scope == null || id == null || player == null || amount == null || amount.signum() <= 0 || now <= 0) {
            throw new IllegalArgumentException("Invalid notification");
        }
        // A non-blank id already present on a card of the same scope is ignored; blank ids skip
        // this check and are never stored.
        if (!id.isBlank() && cards.stream().anyMatch(c -> c.scope.equals(scope) && c.receipts.contains(id))) {
            return;
        }
        Card group = null;
        // The first match is the most recently updated card, since updated cards move to the
        // front. A card qualifies when its last update is at most groupSeconds * 1000 before now,
        // so each merge slides the window: with 5 seconds, payments at 10_000, 14_000 and 18_500
        // all land on one card. A card stops growing at 20 receipts.
        if (groupSeconds > 0 && !preview) {
            for (Card c : cards) {
                if (!c.preview && c.scope.equals(scope) && c.player.equalsIgnoreCase(player)
                        && c.incoming == incoming && now >= c.at && now - c.at <= groupSeconds * 1000L
                        && c.receipts.size() < 20) {
                    group = c;
                    break;
                }
            }
        }
        if (group != null) {
            cards.remove(group);
            ArrayList<String> ids = new ArrayList<>(group.receipts);
            if (!id.isBlank()) ids.add(id);
            // The merged card keeps its first time and takes now as its last update.
            cards.addFirst(new Card(scope, player, incoming, false, List.copyOf(ids),
                    group.total.add(amount), group.firstAt, now));
        } else {
            cards.addFirst(new Card(scope, player, incoming, preview, id.isBlank() ? List.of() : List.of(id),
                    amount, now, now));
        }
        while (cards.size() > 6) cards.removeLast();
    }

    public synchronized java.util.List<Card> visible(String scope, long now, int seconds, int limit) {
        // Expired cards of every scope are removed here, not just those of the scope asked for.
        cards.removeIf(c -> now - c.at > seconds * 1000L);
        return cards.stream().filter(c -> c.scope.equals(scope)).limit(Math.clamp(limit, 1, 6)).toList();
    }

    public synchronized void clear() {
        cards.clear();
    }

    public record Box(int x, int y, int width, int height, float scale, int rows) {}

    /**
     * Example: a 480 by 270 screen, width 220, 3 rows, scale 1 and anchor 0. The scale stays 1,
     * and the rows stay 3 because 254 / 40 allows 6. The box is 220 by 120, with x = 260 - 8 = 252
     * and y = 8.
     */
    public static Box layout(int sw, int sh, int width, int requestedRows, double requestedScale,
                             int anchor, double nx, double ny) {
        if (sw < 1 || sh < 1) throw new IllegalArgumentException("Invalid screen");
        int logicalWidth = Math.clamp(width, 160, 360);
        double scale = Double.isFinite(requestedScale) ? Math.clamp(requestedScale, .65, 1.5) : 1;
        // The scale is also capped so the box fits the screen width minus 8 on each side.
        scale = Math.max(.001, Math.min(scale, (double) Math.max(1, sw - 16) / logicalWidth));
        int rows = Math.max(1, Math.min(Math.clamp(requestedRows, 1, 6),
                (int) Math.floor(Math.max(1, sh - 16) / (40.0 * scale))));
        // Shrinks the scale further if the remaining rows would still not fit in the screen
        // height.
        scale = Math.min(scale, Math.max(1, sh - 16) / (rows * 40.0));
        int w = Math.min(sw, Math.max(1, (int) Math.ceil(logicalWidth * scale)));
        int h = Math.min(sh, Math.max(1, (int) Math.ceil(rows * 40 * scale)));
        int maxX = Math.max(0, sw - w);
        int maxY = Math.max(0, sh - h);
        int x;
        int y;
        if (anchor == 4) {
            x = (int) Math.round((Double.isFinite(nx) ? Math.clamp(nx, 0, 1) : .5) * maxX);
            y = (int) Math.round((Double.isFinite(ny) ? Math.clamp(ny, 0, 1) : .5) * maxY);
        } else {
            // Even anchors sit at the right edge and odd ones at the left. Anchors 0 and 1 sit at
            // the top and the others at the bottom, each 8 pixels in where space allows.
            x = anchor % 2 == 0 ? Math.max(0, maxX - 8) : Math.min(8, maxX);
            y = anchor < 2 ? Math.min(8, maxY) : Math.max(0, maxY - 8);
        }
        return new Box(x, y, w, h, (float) scale, rows);
    }
}
