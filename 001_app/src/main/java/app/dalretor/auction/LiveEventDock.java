/*
 * Shows the stream-event queue held by LiveRuntime as a small HUD card. admitNext and current
 * convert LiveQueue events into LiveEvent snapshots, and render draws the waiting count plus the
 * current event, or a hint when none is current. The card is drawn only in-game with no screen
 * open and the HUD visible, with the entitlement present, auto-advance off and the dock enabled.
 */
package app.dalretor.auction;

import app.dalretor.ClientGui;
import app.dalretor.Entitlements;
import app.dalretor.live.LiveAppearance;
import app.dalretor.live.LiveDockLayout;
import app.dalretor.live.LiveRuntime;
import app.dalretor.market.UiPrefs;
import app.dalretor.payments.LiveQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.joml.Matrix3x2fStack;

public final class LiveEventDock {
  public static final LiveEventDock INSTANCE = new LiveEventDock();
  private LiveEventDock() {}

  @Deprecated
  public void onLiveEvent(
      String kind, String user, String detail, String platform) {}

  /**
   * Copies the admitted event into a LiveEvent; a null from the runtime is returned as null.
   */
  public synchronized LiveEvent admitNext() {
    LiveQueue.Event e = LiveRuntime.INSTANCE.admit();
    return e == null
        ? null
        : new LiveEvent(e.kind(), e.user(), e.detail(), e.platform(), e.at());
  }

  public synchronized LiveEvent current() {
    LiveQueue.Event e = LiveRuntime.INSTANCE.current();
    return e == null
        ? null
        : new LiveEvent(e.kind(), e.user(), e.detail(), e.platform(), e.at());
  }

  public synchronized int queueSize() {
    return LiveRuntime.INSTANCE.size();
  }

  public void render(Minecraft c, GuiGraphicsExtractor g) {
    AuctionPrefs p = AuctionPrefs.INSTANCE;
    if (c == null
        || c.player == null
        || ClientGui.hudHidden(c)
        || ClientGui.screen(c) != null
        || !Entitlements.liveAuction()
        || p.autoAdvanceLiveEvents
        || !p.showLiveDock) return;
    LiveRuntime live = LiveRuntime.INSTANCE;
    // Nothing is drawn when the queue is empty and there is no current event.
    if (live.size() == 0 && live.current() == null) return;
    int sw = c.getWindow().getGuiScaledWidth(), sh = c.getWindow().getGuiScaledHeight();
    // LiveDockLayout supplies the placement and scale. Drawing below happens in local coordinates
    // from 0,0 under the translated and scaled pose.
    LiveDockLayout.Box box =
        LiveDockLayout.fit(sw, sh, p.liveDockWidth, p.liveDockScale, p.liveX, p.liveY);
    int w = box.width(), h = box.height(), x = 0, y = 0;
    Matrix3x2fStack pose = g.pose();
    pose.pushMatrix();
    pose.translate(box.x(), box.y());
    pose.scale(box.scale(), box.scale());
    // Converts the opacity percentage to an alpha byte with integer math. For example, 80 gives
    // 80*255/100 = 204, applied over the dark base colour.
    int opacity = LiveAppearance.number("liveDockOpacity") * 255 / 100;
    g.fill(x, y, x + w, y + h, (opacity << 24) | 0x161018);
    g.fill(x, y, x + w, y + 2, UiPrefs.INSTANCE.accentColor);
    g.text(
        c.font,
        "Stream events · " + live.size() + " waiting" + (live.paused() ? " · paused" : ""),
        x + 7,
        y + 8,
        0xffffb3c6,
        false);
    LiveQueue.Event e = live.current();
    String first = e == null ? "New viewer events are waiting" : e.user() + " · " + e.kind();
    String second =
        e == null ? "Review in Settings > Live > Stream events" : e.detail();
    // Text is cut to the dock width minus 7 pixels of padding on each side.
    g.text(c.font, c.font.plainSubstrByWidth(first, w - 14), x + 7, y + 23, 0xffffffff, false);
    g.text(c.font, c.font.plainSubstrByWidth(second, w - 14), x + 7, y + 39, 0xffcccccc, false);
    pose.popMatrix();
  }

  public void tickMouse(Minecraft c) {}

  /**
   * Immutable snapshot of a queue event, detached from LiveQueue's own type.
   */
  public static final class LiveEvent {
    public final String kind, user, detail, platform;
    public final long at;

    public LiveEvent(String kind, String user, String detail, String platform, long at) {
      this.kind = kind;
      this.user = user;
      this.detail = detail;
      this.platform = platform;
      this.at = at;
    }
  }
}
