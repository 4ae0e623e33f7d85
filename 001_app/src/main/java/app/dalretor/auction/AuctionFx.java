/*
 * Plays client-side auction feedback. Each event hook plays quiet sounds through the local player
 * and arms a timed border flash, and when effects are on it also adds screen sparks and world
 * particles around the player. The class only stores state: a renderer reads sparks() and the
 * borderFlash* accessors and calls tickSparks to move and expire sparks. resetRound has to run
 * between rounds so the countdown cues and the one-time win burst can fire again. Sounds are gated
 * by auctionSounds inside soft, and visual bursts by auctionEffects.
 */
package app.dalretor.auction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/**
 * Lightweight feedback: quiet sounds + on-screen spark bursts + border flashes + world particles.
 */
public final class AuctionFx {
    public static final AuctionFx INSTANCE = new AuctionFx();

    /**
     * Live sparks, added by burstScreen and pruned by tickSparks. The list has no locking of its
     * own.
     */
    private final List<Spark> sparks = new ArrayList<>();
    /**
     * Epoch milliseconds at which the current border flash ends; 0 means no flash.
     */
    private long borderFlashUntil;
    private int borderFlashColor;
    /**
     * Last whole second a countdown cue was handled for, so each second cues at most once; -1
     * means none yet.
     */
    private int lastTimerSec = -1;
    /**
     * Set by the first onWin so the celebration plays once per round.
     */
    private boolean winBurstDone;

    private AuctionFx() {
    }

    /**
     * Leaves the spark list untouched, so sparks already flying finish on their own.
     */
    public void resetRound() {
        lastTimerSec = -1;
        winBurstDone = false;
        borderFlashUntil = 0L;
    }

    public void onBid(String player, double amount, int accent) {
        Minecraft client = Minecraft.getInstance();
        soft(client, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.55f, 1.35f);
        soft(client, SoundEvents.AMETHYST_BLOCK_CHIME, 0.4f, 1.55f);
        soft(client, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.22f, 1.7f);
        // The border flash plays even with effects off; only sparks and particles depend on
        // auctionEffects.
        flashBorder(accent, 650);
        if (AuctionPrefs.INSTANCE.auctionEffects) {
            burstScreen(client, accent, 18);
            worldBurst(client, "spark");
        }
    }

    public void onTimerTick(long remainingMs, int accent) {
        if (remainingMs <= 0L) return;
        // Rounds up, so 4001 ms gives 5 and 4000 ms gives 4. The value 5 therefore covers (4000,
        // 5000] ms.
        int sec = (int) ((remainingMs + 999L) / 1000L);
        // This is called many times within a second; only the first call in each new second goes
        // on.
        if (sec == lastTimerSec) return;
        lastTimerSec = sec;
        Minecraft client = Minecraft.getInstance();
        if (sec == 10) {
            soft(client, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.35f, 0.85f);
            soft(client, SoundEvents.AMETHYST_BLOCK_CHIME, 0.22f, 1.3f);
            flashBorder(accent, 400);
        } else if (sec <= 5 && sec >= 1) {
            // Pitch rises as time runs out: 5 s gives 1.1 and 1 s gives 1.1 + 4 × 0.12 = 1.58.
            float pitch = 1.1f + (5 - sec) * 0.12f;
            soft(client, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.42f, pitch);
            soft(client, SoundEvents.AMETHYST_BLOCK_STEP, 0.28f, pitch);
            // In the last three seconds the flash and bursts use a fixed red instead of the
            // accent.
            flashBorder(sec <= 3 ? 0xFFFF5555 : accent, 350);
            if (sec <= 3 && AuctionPrefs.INSTANCE.auctionEffects) {
                burstScreen(client, 0xFFFF5555, 10);
            }
        }
    }

    public void onWin(String winner, double amount, int accent) {
        // Further calls in the same round are ignored until resetRound.
        if (winBurstDone) return;
        winBurstDone = true;
        Minecraft client = Minecraft.getInstance();
        soft(client, SoundEvents.PLAYER_LEVELUP, 0.55f, 1.05f);
        soft(client, SoundEvents.AMETHYST_BLOCK_CHIME, 0.50f, 1.25f);
        soft(client, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.40f, 0.90f);
        soft(client, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.35f, 0.95f);
        flashBorder(accent, 2800);
        if (AuctionPrefs.INSTANCE.auctionEffects) {
            burstScreen(client, accent, 42);
            burstScreen(client, 0xFFFFD76A, 24);
            worldBurst(client, "win");
        }
    }

    public void onNoWinner(int accent) {
        Minecraft client = Minecraft.getInstance();
        soft(client, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.28f, 0.65f);
        flashBorder(0xFF888899, 800);
    }

    public void flashBorder(int color, long ms) {
        // A new flash replaces any running one, color included.
        borderFlashUntil = System.currentTimeMillis() + ms;
        borderFlashColor = color;
    }

    public boolean borderFlashing() {
        return System.currentTimeMillis() < borderFlashUntil;
    }

    public int borderFlashColor() {
        return borderFlashColor;
    }

    public float borderFlashStrength() {
        long left = borderFlashUntil - System.currentTimeMillis();
        if (left <= 0L) return 0f;
        // Strength is full until the last 500 ms, then fades linearly, so 250 ms left gives 0.5.
        return Math.min(1f, left / 500f);
    }

    /**
     * Returns the live list itself, not a copy.
     */
    public List<Spark> sparks() {
        return sparks;
    }

    public void tickSparks() {
        long now = System.currentTimeMillis();
        Iterator<Spark> it = sparks.iterator();
        while (it.hasNext()) {
            Spark s = it.next();
            // Expired sparks are removed through the iterator, which allows removal during the
            // loop.
            if (now > s.until) { it.remove(); continue; }
            s.x += s.vx;
            s.y += s.vy;
            // Each tick, vy grows by 0.04 as gravity and vx keeps 98% of its value as drag.
            s.vy += 0.04;
            s.vx *= 0.98;
        }
    }

    private void burstScreen(Minecraft client, int color, int n) {
        if (client == null) return;
        int sw = client.getWindow().getGuiScaledWidth();
        int sh = client.getWindow().getGuiScaledHeight();
        double cx = sw / 2.0;
        double cy = sh / 2.0;
        int hx = AuctionPrefs.INSTANCE.hudX;
        int hy = AuctionPrefs.INSTANCE.hudY;
        // With a placed HUD (both coordinates non-negative), sparks start at a fixed offset from
        // its corner; otherwise they start at screen centre.
        if (hx >= 0 && hy >= 0) {
            cx = hx + 86;
            cy = hy + 50;
        } else {
            cx = sw / 2.0;
            cy = sh / 2.0;
        }
        long now = System.currentTimeMillis();
        // Each spark starts within ±20 px horizontally and ±10 px vertically of the origin. It
        // gets a speed of 0.6 to 2.8 plus an extra 0.8 upward, a life of 700 to 1599 ms and a size
        // of 2 to 4.
        for (int i = 0; i < n; i++) {
            double ang = ThreadLocalRandom.current().nextDouble() * Math.PI * 2;
            double sp = 0.6 + ThreadLocalRandom.current().nextDouble() * 2.2;
            sparks.add(new Spark(
                    cx + (ThreadLocalRandom.current().nextDouble() - 0.5) * 40,
                    cy + (ThreadLocalRandom.current().nextDouble() - 0.5) * 20,
                    Math.cos(ang) * sp, Math.sin(ang) * sp - 0.8,
                    color,
                    now + 700 + ThreadLocalRandom.current().nextInt(900),
                    2 + ThreadLocalRandom.current().nextInt(3)));
        }
    }

    private void worldBurst(Minecraft client, String style) {
        // Needs both a player and a level; the burst is centred 1.3 blocks above the player's
        // feet.
        if (client == null || client.player == null || client.level == null) return;
        try {
            LocalPlayer p = client.player;
            double x = p.getX();
            double y = p.getY() + 1.3;
            double z = p.getZ();
            ClientLevel lvl = client.level;
            if ("win".equals(style)) {
                // The win style gives 28 firework particles over a 1.4-block square plus 10 rising
                // end-rod particles. Any other style gives 12 end-rod particles.
                for (int i = 0; i < 28; i++) {
                    lvl.addParticle(ParticleTypes.FIREWORK,
                            x + (ThreadLocalRandom.current().nextDouble() - 0.5) * 1.4,
                            y + ThreadLocalRandom.current().nextDouble() * 0.8,
                            z + (ThreadLocalRandom.current().nextDouble() - 0.5) * 1.4,
                            (ThreadLocalRandom.current().nextDouble() - 0.5) * 0.1, 0.08,
                            (ThreadLocalRandom.current().nextDouble() - 0.5) * 0.1);
                }
                for (int i = 0; i < 10; i++) {
                    lvl.addParticle(ParticleTypes.END_ROD,
                            x + (ThreadLocalRandom.current().nextDouble() - 0.5), y,
                            z + (ThreadLocalRandom.current().nextDouble() - 0.5),
                            0, 0.1, 0);
                }
            } else {
                for (int i = 0; i < 12; i++) {
                    lvl.addParticle(ParticleTypes.END_ROD,
                            x + (ThreadLocalRandom.current().nextDouble() - 0.5) * 0.8,
                            y + ThreadLocalRandom.current().nextDouble() * 0.4,
                            z + (ThreadLocalRandom.current().nextDouble() - 0.5) * 0.8,
                            (ThreadLocalRandom.current().nextDouble() - 0.5) * 0.05, 0.06,
                            (ThreadLocalRandom.current().nextDouble() - 0.5) * 0.05);
                }
            }
        } catch (Exception ignored) {
        }
    }

    private static void soft(Minecraft client, SoundEvent sound, float vol, float pitch) {
        // Skips silently when there is no player or auctionSounds is off, and swallows playback
        // errors.
        if (client == null || client.player == null || sound == null) return;
        if (!AuctionPrefs.INSTANCE.auctionSounds) return;
        try {
            client.player.playSound(sound, vol, pitch);
        } catch (Exception ignored) {
        }
    }

    /** Particle record for screen-space spark renderer. */
    public static final class Spark {
        /**
         * Position and velocity in GUI-scaled pixels. until is the epoch millisecond after which
         * tickSparks drops the spark.
         */
        public double x, y, vx, vy;
        public int color;
        public long until;
        public int size;

        public Spark(double x, double y, double vx, double vy, int color, long until, int size) {
            this.x = x; this.y = y; this.vx = vx; this.vy = vy;
            this.color = color; this.until = until; this.size = size;
        }
    }
}
