/*
 * Presents live alerts as one on-screen toast at a time, fed from a bounded backlog. enqueue
 * admits events only while live effects and the entitlement allow it. tickAlerts runs each client
 * tick: it applies the authoritative view to waiting and shown alerts, expires the toast after the
 * configured duration and polls the next one. show then builds the toast and updates the counters,
 * sound, particles and optional overlay message. render draws the toast, its countdown bar and the
 * screen sparks that tickSparks moves, and drag lets the player move the toast by its top strip.
 * The fields are plain mutable state with no locking.
 */
package app.dalretor.hud;

import app.dalretor.ClientGui;
import app.dalretor.DalreTorClientConfig;
import app.dalretor.Entitlements;
import app.dalretor.auction.AuctionFx;
import app.dalretor.auction.AuctionPrefs;
import app.dalretor.live.LiveAlertBuffer;
import app.dalretor.live.LiveAlertTemplate;
import app.dalretor.live.LiveAppearance;
import app.dalretor.market.UiPrefs;
import app.dalretor.payments.LiveQueue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/**
 * On-screen live alert toasts: a bounded presentation backlog, one toast at a time, with the appearance,
 * sound and particles chosen in the live appearance settings. Client thread only.
 */
public final class ClientLiveEffects {
	/**
	 * The single shared instance; the constructor is private.
	 */
	public static final ClientLiveEffects INSTANCE = new ClientLiveEffects();
	/**
	 * HEIGHT is the base toast height in GUI pixels, and COUNTERS is added when the counter line
	 * is on, so the box is 32 or 43 tall.
	 */
	private static final int HEIGHT = 32, COUNTERS = 11;

	/**
	 * shownAt is in epoch milliseconds; preview toasts are skipped by suppress, stopDelivery and
	 * the authoritative check in tickAlerts, and they never touch the counters.
	 */
	private record Toast(LiveQueue.Event event, String title, String text, long shownAt, boolean preview) {}

	/**
	 * Events waiting to be shown; tickAlerts polls one only when no toast is on screen.
	 */
	private final LiveAlertBuffer pending = new LiveAlertBuffer(64, 120_000);
	/**
	 * Screen-space sparks, capped at 256 when added and removed by tickSparks once their end time
	 * passes.
	 */
	private final List<AuctionFx.Spark> sparks = new ArrayList<>();
	private Toast current;
	/**
	 * previews only numbers sample ids and is never reset, so ids stay distinct across sessions.
	 */
	private long gifts, follows, subscriptions, previews;
	/**
	 * wasDown holds last tick's left-button state so a drag starts only on a fresh press;
	 * dragX/dragY keep the grab offset so the toast does not jump under the cursor.
	 */
	private boolean dragging, wasDown;
	private int dragX, dragY;

	private ClientLiveEffects() {}

	/**
	 * The channel length makes the channel/id boundary unambiguous: channel "ab" with id "c" gives
	 * "p:2:abc", while channel "a" with id "bc" gives "p:1:abc".
	 */
	private static String key(LiveQueue.Event e) {
		return e.platform() + ':' + e.channel().length() + ':' + e.channel() + e.id();
	}

	/** Drops waiting and shown alerts of a platform/kind whose alert was turned off. */
	public void suppress(String platform, String kind, boolean suppressed) {
		// Only switching an alert off acts here; switching it back on restores nothing already
		// dropped.
		if (!suppressed) return;
		pending.suppress(platform, kind);
		if (current != null && !current.preview && current.event.platform().equals(platform) && current.event.kind().equals(kind)) current = null;
	}

	/** The primary receiver is not ready: no provider alert is presented. */
	public void stopDelivery() {
		// A null from the mapping is the same answer that tickAlerts treats as no longer stored.
		pending.redact(event -> null);
		if (current != null && !current.preview) current = null;
	}

	/** True when the alert was accepted into the presentation backlog. */
	public boolean enqueue(LiveQueue.Event event, long now) {
		// A null event and disabled effects both return false, just like a refusal from the
		// backlog.
		if (event == null || !DalreTorClientConfig.INSTANCE.clientLiveEffects || !Entitlements.liveAuction()) return false;
		return pending.offer(event, now);
	}

	/** Updates a waiting or shown alert with the stored (larger) version of its event. */
	public void revise(LiveQueue.Event event) {
		if (event == null) return;
		pending.revise(event);
		// Matches by key, not equals, and only a larger quantity replaces the toast; shownAt is
		// kept so the countdown does not restart.
		if (current != null && !current.preview && key(current.event).equals(key(event)) && event.quantity() > current.event.quantity())
			current = toast(event, current.shownAt, false);
	}

	/**
	 * Neither previews nor wasDown is reset here.
	 */
	public void resetSession() {
		pending.clear();
		current = null;
		sparks.clear();
		gifts = follows = subscriptions = 0;
		dragging = false;
	}

	/** Shows a sample alert; creates no queue entry, receipt or counter. */
	public void preview(String kind) {
		// Unlike enqueue, a preview that cannot be shown throws so the caller can report why.
		if (!DalreTorClientConfig.INSTANCE.clientLiveEffects || !Entitlements.liveAuction())
			throw new IllegalStateException("Preview requires Live effects ON and Auction or All Access.");
		long now = System.currentTimeMillis();
		String detail = switch (kind) {
			case "gift" -> "Rose ×5 🌹";
			case "follow" -> "Followed";
			case "subscribe" -> "Subscribed · tier 1000";
			case "cheer" -> "500 bits";
			default -> "Hello from the live chat 👋";
		};
		// Ids run preview-1, preview-2 and so on; the gift sample carries quantity 5 to match its
		// detail, and only cheer gets the amount and unit fields.
		LiveQueue.Event sample = new LiveQueue.Event("preview-" + ++previews, "sample", "sample", kind, null, "Sample viewer",
			detail, kind.equals("gift") ? 5 : 1, now, "SAMPLE", kind.equals("cheer") ? "500" : null, kind.equals("cheer") ? "bits" : null);
		// With preview true, show skips the counters but still plays sound, particles and the
		// overlay message.
		show(Minecraft.getInstance(), sample, now, true);
	}

	public int pendingAlerts() { return pending.size(); }

	public long omittedAlerts() { return pending.omitted(); }

	/** Runs every client tick: applies redactions, advances the toast, and handles dragging. */
	public void tickAlerts(Minecraft client, Function<LiveQueue.Event, LiveQueue.Event> authoritative) {
		// Turning effects off wipes everything each tick, preview toasts included.
		if (!DalreTorClientConfig.INSTANCE.clientLiveEffects) {
			pending.redact(event -> null);
			current = null;
			sparks.clear();
			dragging = false;
			return;
		}
		// The backlog is redacted before polling, so poll below cannot hand out a withdrawn event
		// this tick.
		pending.redact(authoritative);
		long now = System.currentTimeMillis();
		if (current != null && !current.preview) {
			// null means the shown event is gone; a different stored version is re-rendered with
			// the original shownAt.
			LiveQueue.Event stored = authoritative.apply(current.event);
			if (stored == null) current = null;
			else if (!stored.equals(current.event)) current = toast(stored, current.shownAt, false);
		}
		// Expiry runs before polling, so the next alert appears in the same tick. Example: with a
		// 5000 ms duration, a toast shown at 1000 clears at 6000, and the next event is shown
		// then.
		if (current != null && now - current.shownAt >= duration()) current = null;
		if (current == null) {
			LiveQueue.Event next = pending.poll(now);
			if (next != null) show(client, next, now, false);
		}
		// Sparks and drag advance even without a toast; drag simply releases when current is null.
		tickSparks();
		drag(client);
	}

	/**
	 * Read on every call, so a changed duration affects the toast already on screen and its
	 * countdown bar.
	 */
	private static int duration() {
		return LiveAppearance.number("liveToastDurationMs");
	}

	/**
	 * A per-kind template is used when present; an empty or missing template, or one that render
	 * rejects with IllegalArgumentException, falls back to "{user} · {detail}".
	 */
	private Toast toast(LiveQueue.Event event, long shownAt, boolean preview) {
		String template = LiveAppearance.template(event.kind());
		String text;
		try {
			text = template == null || template.isEmpty() ? defaultText(event) : LiveAlertTemplate.render(template, event);
		} catch (IllegalArgumentException invalid) {
			text = defaultText(event);
		}
		String title = switch (event.kind()) {
			case "gift" -> "GIFT";
			case "follow" -> "FOLLOW";
			case "subscribe" -> "SUBSCRIPTION";
			case "chat" -> "CHAT";
			case "cheer" -> "CHEER";
			// Locale.ROOT keeps the upper-casing independent of the player's locale.
			default -> event.kind().toUpperCase(Locale.ROOT);
		};
		return new Toast(event, preview ? title + " · PREVIEW" : title, text, shownAt, preview);
	}

	private static String defaultText(LiveQueue.Event e) {
		return LiveAlertTemplate.render("{user} · {detail}", e);
	}

	private void show(Minecraft client, LiveQueue.Event event, long now, boolean preview) {
		current = toast(event, now, preview);
		AuctionPrefs p = AuctionPrefs.INSTANCE;
		// Gifts and subscriptions add the quantity and follows add one: a gift of 5 raises gifts
		// by 5. Counting happens only if counters are on when the alert is shown.
		if (!preview && p.liveToastCounters) {
			switch (event.kind()) {
				case "gift" -> gifts += event.quantity();
				case "follow" -> follows++;
				case "subscribe" -> subscriptions += event.quantity();
				default -> {}
			}
		}
		// Counters are updated even when there is no client to play effects on.
		if (client == null) return;
		sound(client);
		if (p.liveToastMotion) particles(client);
		if (p.liveToastOverlayMessage && client.player != null)
			client.player.sendOverlayMessage(Component.literal(current.text));
	}

	private static void sound(Minecraft client) {
		if (client.player == null) return;
		// The setting is a percent: 50 gives 0.5, which the chime-only preset scales to 0.35.
		float volume = LiveAppearance.number("liveToastVolume") / 100f;
		if (volume <= 0f) return;
		// Unknown preset numbers stay silent.
		switch (LiveAppearance.number("liveToastSound")) {
			case 0 -> { play(client, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.5f * volume, 1.3f); play(client, SoundEvents.AMETHYST_BLOCK_CHIME, 0.45f * volume, 1.5f); }
			case 1 -> play(client, SoundEvents.AMETHYST_BLOCK_CHIME, 0.7f * volume, 1.2f);
			case 2 -> play(client, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.6f * volume, 1.8f);
			case 3 -> play(client, SoundEvents.PLAYER_LEVELUP, 0.5f * volume, 1.1f);
			default -> {}
		}
	}

	/**
	 * Callers reach this only through sound, which has already checked that player is non-null.
	 */
	private static void play(Minecraft client, SoundEvent sound, float volume, float pitch) {
		client.player.playSound(sound, volume, pitch);
	}

	private void particles(Minecraft client) {
		// One count drives both the screen sparks, up to the 256 cap, and the world particles, up
		// to 16.
		int count = LiveAppearance.number("liveToastParticles");
		if (count <= 0) return;
		int[] box = box(client);
		int color = 0xFF000000 | UiPrefs.INSTANCE.effectsAccent;
		long now = System.currentTimeMillis();
		ThreadLocalRandom random = ThreadLocalRandom.current();
		// Sparks start at random points along the toast's bottom edge with speed 0.6 to 2.6, plus
		// an extra -0.8 on y, which points upward on screen. They live 600 to 1399 ms and are 2 or
		// 3 pixels in size.
		for (int i = 0; i < count && sparks.size() < 256; i++) {
			double angle = random.nextDouble() * Math.PI * 2, speed = 0.6 + random.nextDouble() * 2.0;
			sparks.add(new AuctionFx.Spark(box[0] + random.nextDouble() * box[2], box[1] + box[3],
				Math.cos(angle) * speed, Math.sin(angle) * speed - 0.8, color, now + 600 + random.nextInt(800), 2 + random.nextInt(2)));
		}
		// World particles need both a player and a level; the screen sparks are already queued at
		// this point.
		if (client.player == null || client.level == null) return;
		for (int i = 0; i < Math.min(16, count); i++) {
			client.level.addParticle(ParticleTypes.END_ROD,
				client.player.getX() + (random.nextDouble() - 0.5) * 1.2, client.player.getY() + 1.2 + random.nextDouble() * 0.6,
				client.player.getZ() + (random.nextDouble() - 0.5) * 1.2, (random.nextDouble() - 0.5) * 0.05, 0.06,
				(random.nextDouble() - 0.5) * 0.05);
		}
	}

	/** x, y, width, height of the toast, fitted to the current screen; x/y −1 means centre top. */
	private int[] box(Minecraft client) {
		int sw = client.getWindow().getGuiScaledWidth(), sh = client.getWindow().getGuiScaledHeight();
		int w = Math.max(60, Math.min(LiveAppearance.number("liveToastWidth"), sw - 8));
		int h = HEIGHT + (AuctionPrefs.INSTANCE.liveToastCounters ? COUNTERS : 0);
		UiPrefs ui = UiPrefs.INSTANCE;
		// A negative saved x centres the box, so sw 400 and w 200 give 100. Otherwise x is clamped
		// to keep the box on screen, using 0 when the box is wider than the screen.
		int x = ui.effectsToastX < 0 ? (sw - w) / 2 : Math.clamp(ui.effectsToastX, 0, Math.max(0, sw - w));
		int y = ui.effectsToastY < 0 ? 6 : Math.clamp(ui.effectsToastY, 0, Math.max(0, sh - h));
		return new int[] {x, y, w, h};
	}

	private void drag(Minecraft client) {
		// When a drag is cut off by locking, the toast disappearing or the mouse being grabbed,
		// the last dragged position is still saved.
		if (client == null || current == null || UiPrefs.INSTANCE.effectsLocked || client.mouseHandler.isMouseGrabbed()) {
			if (dragging) UiPrefs.INSTANCE.setEffectsPos(UiPrefs.INSTANCE.effectsToastX, UiPrefs.INSTANCE.effectsToastY);
			dragging = false;
			wasDown = false;
			return;
		}
		int sw = client.getWindow().getGuiScaledWidth(), sh = client.getWindow().getGuiScaledHeight();
		// Cursor positions are in window pixels; these sizes convert them to GUI-scaled
		// coordinates, with fallbacks when a size reads zero.
		int screenW = client.getWindow().getScreenWidth(), screenH = client.getWindow().getScreenHeight();
		if (screenW <= 0) screenW = client.getWindow().getWidth();
		if (screenH <= 0) screenH = client.getWindow().getHeight();
		// Without a usable size, the method returns without touching wasDown or dragging.
		if (screenW <= 0 || screenH <= 0) return;
		// Example: xpos 800 on a 1600-pixel screen with sw 400 gives mx 200.
		int mx = (int) (client.mouseHandler.xpos() * sw / screenW), my = (int) (client.mouseHandler.ypos() * sh / screenH);
		boolean down = client.mouseHandler.isLeftPressed();
		int[] box = box(client);
		// A grab needs a new press inside the box's top 13 pixels.
		if (down && !wasDown && mx >= box[0] && mx < box[0] + box[2] && my >= box[1] && my < box[1] + 13) {
			dragging = true;
			dragX = mx - box[0];
			dragY = my - box[1];
		}
		// While the button is held, the fields are written directly and clamped on screen;
		// setEffectsPos is called only on release.
		if (dragging && down) {
			UiPrefs.INSTANCE.effectsToastX = Math.clamp(mx - dragX, 0, Math.max(0, sw - box[2]));
			UiPrefs.INSTANCE.effectsToastY = Math.clamp(my - dragY, 0, Math.max(0, sh - box[3]));
		} else if (dragging) {
			dragging = false;
			UiPrefs.INSTANCE.setEffectsPos(UiPrefs.INSTANCE.effectsToastX, UiPrefs.INSTANCE.effectsToastY);
		}
		wasDown = down;
	}

	/** HUD entry point: draws the current toast and its screen particles. */
	public void render(Minecraft client, GuiGraphicsExtractor g) {
		// Sparks are drawn before the toast check so they keep fading after the toast has gone.
		if (client == null || ClientGui.hudHidden(client)) return;
		for (AuctionFx.Spark s : sparks) {
			// Alpha fades over the last 600 ms of a spark's life: 300 ms left gives 127.
			int alpha = (int) Math.clamp((s.until - System.currentTimeMillis()) / 600.0 * 255, 0, 255);
			g.fill((int) s.x, (int) s.y, (int) s.x + s.size, (int) s.y + s.size, (alpha << 24) | (s.color & 0xFFFFFF));
		}
		Toast toast = current;
		// Rechecks the setting because rendering can happen between a toggle and the next tick.
		if (toast == null || !DalreTorClientConfig.INSTANCE.clientLiveEffects) return;
		int[] box = box(client);
		int x = box[0], y = box[1], w = box[2], h = box[3];
		// The percent setting scales to 0–255: 80 gives 204.
		int opacity = LiveAppearance.number("liveToastOpacity") * 255 / 100;
		int accent = 0xFF000000 | (UiPrefs.INSTANCE.effectsAccent & 0xFFFFFF);
		int textColor = 0xFF000000 | LiveAppearance.number("liveToastTextColor");
		g.fill(x, y, x + w, y + h, (opacity << 24) | 0x161018);
		g.fill(x, y, x + 2, y + h, accent);
		int titleX = x + 6;
		// A drawn platform icon pushes the title 13 pixels right.
		if (LiveTextRenderer.platform(g, toast.event.platform(), titleX, y + 3)) titleX += 13;
		g.text(client.font, client.font.plainSubstrByWidth(toast.title, w - (titleX - x) - 8), titleX, y + 4, accent, true);
		LiveTextRenderer.text(client, g, toast.text, toast.event, x + 6, y + 17, w - 12, textColor);
		long left = Math.max(0, duration() - (System.currentTimeMillis() - toast.shownAt));
		// The bar shrinks with the time left: w 200, duration 5000 and 2500 ms left give 198 ×
		// 2500 / 5000 = 99 pixels. Math.max(1, …) stops a zero duration from dividing by zero.
		g.fill(x + 2, y + h - 2, x + 2 + (int) ((w - 2) * left / Math.max(1, duration())), y + h - 1, accent);
		if (AuctionPrefs.INSTANCE.liveToastCounters) {
			String counters = "Gifts " + gifts + " · Follows " + follows + " · Subs " + subscriptions;
			g.text(client.font, client.font.plainSubstrByWidth(counters, w - 12), x + 6, y + HEIGHT - 3, 0xFFAFA8BD, false);
		}
	}

	/**
	 * Each tick drops expired sparks, moves the rest, adds 0.04 downward speed and keeps 98% of
	 * the horizontal speed.
	 */
	private void tickSparks() {
		long now = System.currentTimeMillis();
		Iterator<AuctionFx.Spark> it = sparks.iterator();
		while (it.hasNext()) {
			AuctionFx.Spark s = it.next();
			if (now > s.until) { it.remove(); continue; }
			s.x += s.vx;
			s.y += s.vy;
			s.vy += 0.04;
			s.vx *= 0.98;
		}
	}
}
