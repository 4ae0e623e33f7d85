/*
 * Collects payment notifications and draws them as stacked HUD cards. record, receipt and preview
 * all feed add, which applies the entitlement, dock-toggle, minimum and direction filters (skipped
 * for previews). add then stores the card in a PaymentNotifications keyed by the current
 * PaymentRuntime scope and plays a rate-limited sound. render asks for the visible cards and draws
 * each one with its fade and slide animation.
 */
package app.dalretor.auction;

import app.dalretor.ClientGui;
import app.dalretor.Entitlements;
import app.dalretor.market.MoneyFmt;
import app.dalretor.payments.PaymentBook;
import app.dalretor.payments.PaymentNotifications;
import app.dalretor.payments.PaymentPreferences;
import app.dalretor.payments.PaymentRuntime;

import java.math.BigDecimal;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.sounds.SoundEvents;

import org.joml.Matrix3x2fStack;

public final class PayBackDock {

  public static final PayBackDock INSTANCE = new PayBackDock();
  public static final double DEFAULT_MIN = 1E06;

  private final PaymentNotifications notifications = new PaymentNotifications();
  /**
   * Time of the last sound played; it is shared by all adds to enforce the cooldown.
   */
  private long lastSound;

  private PayBackDock() {}

  public void record(String player, double amount) {
    // Non-finite or non-positive amounts are dropped here, before BigDecimal.valueOf, which would
    // throw on NaN or infinity.
    if (Double.isFinite(amount) && amount > 0.0) {
      add("", player, BigDecimal.valueOf(amount), true, false);
    }
  }

  public void receipt(PaymentBook.Receipt receipt) {
    add(
        receipt.id(),
        receipt.player(),
        new BigDecimal(receipt.amount()),
        receipt.direction() == PaymentBook.Direction.IN,
        false);
  }

  /**
   * The preview amount is at least 1. For example, a minimum of 0 previews 1.0.
   */
  public void preview() {
    add(
        "",
        "Preview player",
        BigDecimal.valueOf(Math.max(1.0, PaymentPreferences.INSTANCE.minimum)),
        true,
        true);
  }

  private void add(
      String id,
      String player,
      BigDecimal amount,
      boolean incoming,
      boolean preview) {
    PaymentPreferences p = PaymentPreferences.INSTANCE;
    if (!preview) {
      if (!Entitlements.liveAuction() || !AuctionPrefs.INSTANCE.showPayDock) return;
      // An amount exactly equal to the minimum passes.
      if (amount.compareTo(BigDecimal.valueOf(p.minimum)) < 0) return;
      if (incoming && !p.incoming) return;
      if (!incoming && !p.outgoing) return;
    }
    long now = System.currentTimeMillis();
    notifications.add(
        PaymentRuntime.scope(), id, player, amount, incoming, preview, now, p.groupSeconds);
    Minecraft c = Minecraft.getInstance();
    // lastSound only moves when a sound actually plays. For example, with a 1500 ms cooldown, an
    // add 1000 ms after the last sound stays silent and does not restart the cooldown.
    if (p.sound
        && c != null
        && c.player != null
        && (!p.deferInMenus || ClientGui.screen(c) == null)
        && now - lastSound >= p.soundCooldownMs) {
      lastSound = now;
      c.player.playSound(SoundEvents.EXPERIENCE_ORB_PICKUP, (float) p.volume, 1.2f);
    }
  }

  public void tick() {
    PaymentPreferences p = PaymentPreferences.INSTANCE;
    notifications.visible(
        PaymentRuntime.scope(),
        System.currentTimeMillis(),
        p.duration,
        p.visible);
  }

  public List<PaymentNotifications.Card> cards() {
    PaymentPreferences p = PaymentPreferences.INSTANCE;
    return notifications.visible(
        PaymentRuntime.scope(),
        System.currentTimeMillis(),
        p.duration,
        p.visible);
  }

  public PaymentNotifications.Box box(Minecraft c, int rows) {
    PaymentPreferences p = PaymentPreferences.INSTANCE;
    return PaymentNotifications.layout(
        c.getWindow().getGuiScaledWidth(),
        c.getWindow().getGuiScaledHeight(),
        p.width,
        rows,
        p.scale,
        p.anchor,
        p.customX,
        p.customY);
  }

  public void render(Minecraft client, GuiGraphicsExtractor g) {
    if (client == null
        || client.player == null
        || ClientGui.hudHidden(client)
        || !Entitlements.liveAuction()
        || !AuctionPrefs.INSTANCE.showPayDock) return;
    PaymentPreferences p = PaymentPreferences.INSTANCE;
    if (p.deferInMenus && ClientGui.screen(client) != null) return;
    List<PaymentNotifications.Card> cards = cards();
    if (cards.isEmpty()) return;
    PaymentNotifications.Box box = box(client, cards.size());
    Matrix3x2fStack pose = g.pose();
    pose.pushMatrix();
    pose.translate(box.x(), box.y());
    pose.scale(box.scale(), box.scale());
    int y = 0;
    int index = 0;
    long now = System.currentTimeMillis();
    for (PaymentNotifications.Card card : cards) {
      // Only as many cards as the layout box allows are drawn, even if more are visible.
      if (index++ >= box.rows()) break;
      double fade = 1;
      if (p.animation != 0) {
        // Fades in over 180 ms from arrival and out over the last 450 ms before at + duration. For
        // example, with a duration of 5 seconds, at 4775 ms exit is 225/450 = 0.5.
        double enter = Math.clamp((now - card.at()) / 180.0, 0, 1);
        double exit = Math.clamp((card.at() + p.duration * 1_000L - now) / 450.0, 0, 1);
        fade = Math.min(enter, exit);
      }
      // Nearly invisible cards are skipped but still use their 40-pixel row, so the cards below do
      // not jump.
      if (fade < 0.025) {
        y += 40;
        continue;
      }
      // Only animation mode 2 slides, by up to 12 pixels as the fade drops.
      int slide = p.animation == 2 ? (int) ((1.0 - fade) * 12.0) : 0;
      int color = card.incoming() ? p.incomingColor : p.outgoingColor;
      int alpha = (int) (255 * fade);
      int muted = 0xededf5;
      // The background alpha is the opacity setting scaled by the fade alpha.
      g.fill(slide, y, p.width, y + 35, (((int) (p.opacity * alpha)) << 24) | 0x161018);
      g.fill(slide, y, p.width, y + 1, (alpha << 24) | color);
      g.text(
          client.font,
          client.font.plainSubstrByWidth(
              (card.preview() ? "PREVIEW · " : "")
                  + (card.incoming() ? "Received " : "Sent ")
                  + MoneyFmt.format(card.total().doubleValue()),
              p.width - 14 - slide),
          slide + 7,
          y + 5,
          (alpha << 24) | color,
          false);
      // Grouped cards show their receipt count instead of a single action state.
      String stateLabel =
          card.receipts().size() > 1
              ? card.receipts().size() + " receipts"
              : state(card);
      String line =
          card.player()
              + " · "
              + Math.max(0, (now - card.at()) / 1_000)
              + "s · "
              + stateLabel;
      g.text(
          client.font,
          client.font.plainSubstrByWidth(line, p.width - 14 - slide),
          slide + 7,
          y + 20,
          (alpha << 24) | muted,
          false);
      y += 40;
    }
    pose.popMatrix();
  }

  /**
   * Previews read "example" and cards without receipts read "Recorded". Otherwise the label is the
   * book's action state for the first receipt, or "Ready" when the book has no action for it.
   */
  public static String state(PaymentNotifications.Card card) {
    if (card.preview()) return "example";
    if (card.receipts().isEmpty()) return "Recorded";
    PaymentBook.Action action =
        PaymentRuntime.INSTANCE.book.action(card.receipts().getFirst());
    return action == null ? "Ready" : action.state().name();
  }

  public void tickMouse(Minecraft c) {}
}
