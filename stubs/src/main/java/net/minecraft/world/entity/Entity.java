// Stand-in for Minecraft's Entity (not the real host): a thing in the level with an id, a position and a tick counter.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.Level;

public abstract class Entity {
    public int tickCount;
    private UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private Level level;

    protected Entity() {}
    protected Entity(Level level) { this.level = level; }

    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    /**
     * Uses the Java class name here; Minecraft uses the entity type's name.
     */
    public Component getName() { return Component.literal(getClass().getSimpleName()); }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    /** One game tick. */
    public void tick() { tickCount++; }
    /** Plays a sound at the entity; the stand-in has no audio, so nothing is heard (a subclass may report it). */
    public void playSound(SoundEvent sound, float volume, float pitch) {}
}
