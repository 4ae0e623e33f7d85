/*
 * Runs one host-side auction round on the client. start() copies the lots, minimum and duration
 * from AuctionPrefs. onPayment() turns received payments into per-player bids, and tick() closes
 * the round at its deadline and later dismisses the results panel. deliverWinner() sends /tpa or
 * /order for the winner. State moves IDLE → RUNNING → ENDED → IDLE, and cancel() jumps straight to
 * IDLE. The mutating methods are synchronized on the singleton, while the getters and topBids read
 * without locking. Starting, ending, cancelling and each counted payment post a snapshot through
 * MarketBridge via pushAuction.
 */
package app.dalretor.auction;

import app.dalretor.DalreTorMod;
import app.dalretor.Entitlements;
import app.dalretor.MarketBridge;
import app.dalretor.market.MoneyFmt;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class HostAuctionSession {

  public static final HostAuctionSession INSTANCE = new HostAuctionSession();

  public enum State { IDLE, RUNNING, ENDED }

  /**
   * One bidder's best accepted payment. The amount and at fields are overwritten in place when the
   * same player pays more, so at holds the time of the latest raise, and that time breaks ties in
   * topBids.
   */
  public static final class Bid {
    public final String player;
    public double amount;
    public long at;

    public Bid(String player, double amount, long at) {
      this.player = player;
      this.amount = amount;
      this.at = at;
    }
  }

  private State state = State.IDLE;
  private long startedAt;
  private long endsAt;
  private int durationSec;
  private double minBid;
  private String notes = "";
  private final List<AuctionItem> lots = new ArrayList<>();
  /**
   * Keyed by the lower-cased player name, so different casings of one name share a single Bid; the
   * Bid keeps the casing from that player's first accepted payment.
   */
  private final Map<String, Bid> bids = new LinkedHashMap<>();
  private String winner;
  private double winningBid;
  private String lastNote = "";
  private boolean tpaSent;
  /** Time (ms) the round ended or a winner command ran; drives the auto-dismiss of the results panel. */
  private long endedAt;
  private String pendingTpaName;
  /** Round id posted with auction updates. */
  private String sessionId = "";

  /** Count of payments received during the round, including ones that did not count as bids. */
  private int totalPaidYou;
  private long pendingTpaAt;
  /** After a winner command is sent, force-dismiss at this time (ms). */
  private long winnerActionDismissAt;

  private HostAuctionSession() {}

  public State state() {
    return state;
  }

  public double minBid() {
    return minBid;
  }

  public String notes() {
    return notes;
  }

  public List<AuctionItem> lots() {
    // Returns an unmodifiable copy, so callers cannot change the running round's lots.
    return List.copyOf(lots);
  }

  public String lotsSummary() {
    if (lots.isEmpty()) {
      // This placeholder appears in announcements and posted snapshots when the round has no lots.
      return "—";
    }
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < lots.size(); i++) {
      if (i > 0) {
        sb.append(", ");
      }
      sb.append(lots.get(i).label());
    }
    return sb.toString();
  }

  public String winner() {
    return winner;
  }

  public double winningBid() {
    return winningBid;
  }

  public String lastNote() {
    return lastNote;
  }

  public Bid highest() {
    List<Bid> top = topBids(1);
    return top.isEmpty() ? null : top.get(0);
  }

  public long remainingMs() {
    if (state != State.RUNNING) {
      return 0L;
    }
    // Clamped at zero, so a deadline that has passed but not yet been handled by tick reads as 0
    // rather than negative.
    return Math.max(0L, endsAt - System.currentTimeMillis());
  }

  public List<Bid> topBids(int limit) {
    ArrayList<Bid> list = new ArrayList<>(bids.values());
    // Highest amount comes first, and equal amounts go to the earlier time. For example, A paying
    // 500 at t=10 and B paying 500 at t=12 ranks A first.
    list.sort(Comparator.comparingDouble((Bid b) -> b.amount).reversed().thenComparingLong(b -> b.at));
    // A limit of 0 yields an empty list; a negative limit makes subList throw once there is at
    // least one bid.
    if (list.size() > limit) {
      return list.subList(0, limit);
    }
    return list;
  }

  public int bidCount() {
    return bids.size();
  }

  public int totalPaidYou() {
    return totalPaidYou;
  }

  public int durationSec() {
    return durationSec;
  }

  public long endsAt() {
    return endsAt;
  }

  public long startedAt() {
    return startedAt;
  }

  /** Round id (set on start). */
  public String sessionId() {
    return sessionId == null ? "" : sessionId;
  }

  /** Updates the minimum bid and saves it to the auction prefs. */
  public synchronized void setMinBidLive(double min) {
    // Negative values are ignored. The new minimum only affects later payments; bids already
    // recorded below it are kept.
    if (min < 0) {
      return;
    }
    this.minBid = min;
    AuctionPrefs.INSTANCE.minBid = min;
    AuctionPrefs.INSTANCE.save();
    this.lastNote = "min → " + MoneyFmt.format(min);
  }

  public synchronized boolean start() {
    // There is no check for a running round, so calling start mid-round begins a fresh round and
    // discards the existing bids.
    if (!Entitlements.liveAuction()) {
      return false;
    }
    AuctionPrefs p = AuctionPrefs.INSTANCE;
    state = State.RUNNING;
    endedAt = 0L;
    pendingTpaName = null;
    pendingTpaAt = 0L;
    winnerActionDismissAt = 0L;
    tpaSent = false;
    startedAt = System.currentTimeMillis();
    // Duration is floored at 5 seconds. For example, a saved value of 0 gives endsAt = startedAt +
    // 5000.
    durationSec = Math.max(5, p.durationSec);
    endsAt = startedAt + durationSec * 1000L;
    sessionId = "auc-" + startedAt;
    minBid = Math.max(0, p.minBid);
    notes = p.notes == null ? "" : p.notes;
    lots.clear();
    // Lots are copied into new AuctionItem objects, so later edits to the prefs list do not change
    // this round's lots.
    for (AuctionItem it : p.items) {
      lots.add(new AuctionItem(it.itemId, it.name, it.qty));
    }
    bids.clear();
    totalPaidYou = 0;
    winner = null;
    winningBid = 0;
    tpaSent = false;
    AuctionPrefs.INSTANCE.hudX = -1;
    AuctionPrefs.INSTANCE.hudY = -1;
    AuctionPrefs.INSTANCE.save();
    AuctionFx.INSTANCE.resetRound();
    lastNote = "live · " + durationSec + "s";
    announce("§dAuction §f" + lotsSummary() + " §7· min " + MoneyFmt.format(minBid) + " · " + durationSec + "s");
    AuctionDiscordNotify.INSTANCE.onStart(this);
    pushAuction(null, null);
    return true;
  }

  public synchronized void extend(int extraSec) {
    if (state != State.RUNNING) {
      return;
    }
    // Adds at least one second to the deadline and does nothing unless a round is running.
    endsAt += Math.max(1, extraSec) * 1000L;
    lastNote = "+" + extraSec + "s";
  }

  /** Call every client tick. */
  public synchronized void tick() {
    AuctionFx.INSTANCE.tickSparks();
    if (state == State.RUNNING) {
      long rem = remainingMs();
      if (AuctionPrefs.INSTANCE.auctionEffects || AuctionPrefs.INSTANCE.auctionSounds) {
        AuctionFx.INSTANCE.onTimerTick(rem, AuctionPrefs.INSTANCE.accentColor);
      }
      // Compares against endsAt, which onPayment may have pushed back. end(true) then picks the
      // winner and announces it.
      if (System.currentTimeMillis() >= endsAt) {
        end(true);
      }
      return;
    }
    if (state == State.ENDED) {
      long now = System.currentTimeMillis();
      // Once a winner command has been sent, its fixed dismiss time replaces the normal hold.
      if (winnerActionDismissAt > 0) {
        if (now >= winnerActionDismissAt) {
          dismissEnded();
        }
        return;
      }
      // The results panel stays up 25 seconds when there is a winner and 5 seconds when there is
      // none, counted from endedAt.
      long holdMs = winner != null ? 25_000L : 5_000L;
      if (endedAt > 0 && now - endedAt >= holdMs) {
        dismissEnded();
      }
    }
  }

  /** Close the ended results panel and return to idle (preview / next round). */
  public synchronized void dismissEnded() {
    if (state != State.ENDED) {
      return;
    }
    state = State.IDLE;
    endedAt = 0L;
    winnerActionDismissAt = 0L;
    lastNote = "";
  }

  /**
   * Ends the round early with the usual announcement; it is a no-op unless a round is running.
   */
  public synchronized void stop() {
    if (state == State.RUNNING) {
      end(true);
    }
  }

  /**
   * Works from any state and, unlike end, picks no winner and announces nothing. Lots, minBid,
   * sessionId and timestamps are kept, so the posted snapshot shows IDLE under the old session id.
   */
  public synchronized void cancel() {
    state = State.IDLE;
    endedAt = 0L;
    winnerActionDismissAt = 0L;
    pendingTpaName = null;
    pendingTpaAt = 0L;
    bids.clear();
    totalPaidYou = 0;
    winner = null;
    winningBid = 0;
    lastNote = "cancelled";
    tpaSent = false;
    pushAuction(null, null);
  }

  /**
   * The top bid becomes the winner. endsAt is set to the actual close time so remainingMs and the
   * posted end match. Both callers pass true.
   */
  private void end(boolean announceWinner) {
    state = State.ENDED;
    endedAt = System.currentTimeMillis();
    endsAt = endedAt;
    winnerActionDismissAt = 0L;
    List<Bid> top = topBids(1);
    if (!top.isEmpty()) {
      winner = top.get(0).player;
      winningBid = top.get(0).amount;
    } else {
      winner = null;
      winningBid = 0;
    }
    lastNote = winner == null ? "ended · no bids" : "WIN " + winner;
    if (announceWinner) {
      if (winner != null) {
        announce("§dAuction §aWINNER §f" + winner + " §7· " + MoneyFmt.format(winningBid) + " §8· " + lotsSummary());
        if (AuctionPrefs.INSTANCE.copyWinnerOnEnd) {
          PayCommandHelper.copyClipboard(winner);
        }
        if (AuctionPrefs.INSTANCE.auctionEffects || AuctionPrefs.INSTANCE.auctionSounds) {
          AuctionFx.INSTANCE.onWin(winner, winningBid, AuctionPrefs.INSTANCE.accentColor);
        }
        AuctionDiscordNotify.INSTANCE.onWin(this);
        lastNote = "WIN " + winner + " · pick TPA or ORDERS";
        // No auto-/tpa — the host picks TPA or ORDERS via deliverWinner.
      } else {
        announce("§dAuction §7ended — no valid bids");
        AuctionFx.INSTANCE.onNoWinner(AuctionPrefs.INSTANCE.accentColor);
        AuctionDiscordNotify.INSTANCE.onNoBid(this);
      }
    }
    pushAuction(null, null);
  }

  /**
   * Sends /tpa or /order for the detected auction winner.
   * {@code kind}: "tpa" or "order" (case-insensitive).
   */
  public synchronized boolean deliverWinner(String kind) {
    if (winner == null || winner.isBlank()) {
      return false;
    }
    String ign = PayCommandHelper.sanitizeIgn(winner);
    if (ign.isBlank() || ".".equals(ign)) {
      announce("§dAuction §cbad winner IGN");
      return false;
    }
    boolean order = "order".equalsIgnoreCase(kind);
    String bare = (order ? "order " : "tpa ") + ign;
    Minecraft client = Minecraft.getInstance();
    // Returns false without any announcement when there is no player or no connection.
    if (client == null || client.player == null || client.getConnection() == null) {
      DalreTorMod.LOGGER.warn("Auction winner button: no connection for /{}", bare);
      return false;
    }
    try {
      client.getConnection().sendCommand(bare);
      lastNote = (order ? "ORDERS " : "TPA ") + ign;
      long now = System.currentTimeMillis();
      // Restarting endedAt and setting a fixed dismiss time 10 seconds ahead makes tick close the
      // panel then, instead of using the 25-second winner hold.
      endedAt = now;
      winnerActionDismissAt = now + 10_000L;
      DalreTorMod.LOGGER.info("Auction winner button silent /{}; panel closes in 10s", bare);
      announce("§7/" + bare);
      return true;
    } catch (Exception e) {
      DalreTorMod.LOGGER.warn("Auction winner button failed: {}", e.toString());
      announce("§dAuction §c/" + bare + " failed");
      return false;
    }
  }

  /**
   * Valid auction pay: {@link PaymentChatParser.Kind#PAID_YOU} (this player received pay from a bidder).
   * @return true if a new or higher bid was recorded.
   */
  public synchronized boolean onPayment(PaymentChatParser.Payment pay) {
    // Only PAID_YOU payments during a running round are considered; anything else is neither
    // counted nor posted.
    if (pay == null || pay.kind != PaymentChatParser.Kind.PAID_YOU) {
      return false;
    }
    if (state != State.RUNNING) {
      return false;
    }

    // The counter rises and the payment is posted before the minimum and raise checks, so rejected
    // payments still show up in totalPaidYou.
    totalPaidYou++;
    pushAuction(pay.player, pay.amount);
    // The 1e-6 tolerance absorbs floating-point error. For example, with a minimum of 1000, a
    // payment of 999.9999995 still counts.
    if (pay.amount + 1e-6 < minBid) {
      lastNote = pay.player + " under min";
      return false;
    }

    String key = pay.player.toLowerCase(Locale.ROOT);
    Bid existing = bids.get(key);
    if (existing == null) {
      bids.put(key, new Bid(pay.player, pay.amount, System.currentTimeMillis()));
    } else if (pay.amount > existing.amount) {
      existing.amount = pay.amount;
      existing.at = System.currentTimeMillis();
    } else {
      return false;
    }

    lastNote = pay.player + " " + MoneyFmt.format(pay.amount);
    if (AuctionPrefs.INSTANCE.auctionEffects || AuctionPrefs.INSTANCE.auctionSounds) {
      AuctionFx.INSTANCE.onBid(pay.player, pay.amount, AuctionPrefs.INSTANCE.accentColor);
    }
    // Accepted bids near the end push the deadline out. For example, with a 10-second setting and
    // 3 seconds left, the deadline becomes now + 10 seconds. A setting of 0 turns this off.
    int softSec = Math.max(0, AuctionPrefs.INSTANCE.streamDelaySeconds);
    if (softSec > 0) {
      long softMs = softSec * 1000L;
      if (endsAt - System.currentTimeMillis() < softMs) {
        endsAt = System.currentTimeMillis() + softMs;
        lastNote += " · +" + softSec + "s";
      }
    }
    AuctionDiscordNotify.INSTANCE.onBid(this, pay.player, pay.amount);
    return true;
  }

  /**
   * bidder and amount are null for plain state snapshots. The host name is empty when no local
   * player exists.
   */
  private void pushAuction(String bidder, Double amount) {
    String host = "";
    Minecraft client = Minecraft.getInstance();
    if (client != null && client.player != null) {
      host = client.player.getName().getString();
    }
    MarketBridge.INSTANCE.postAuctionRound(
        sessionId,
        state == null ? "" : state.name(),
        host,
        totalPaidYou,
        bids.size(),
        minBid,
        winningBid,
        winner,
        lotsSummary(),
        bidder,
        amount,
        startedAt,
        endsAt);
  }

  /**
   * Shows the text only to the local player as an overlay message, and only when announcing is
   * enabled; nothing is sent to the server.
   */
  private static void announce(String msg) {
    if (!AuctionPrefs.INSTANCE.announceToChat) {
      return;
    }
    Minecraft client = Minecraft.getInstance();
    if (client == null || client.player == null) {
      return;
    }
    client.player.sendOverlayMessage(Component.literal(msg));
  }
}
