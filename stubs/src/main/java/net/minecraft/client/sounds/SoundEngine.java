// Stand-in for Minecraft's SoundEngine (not the real host): only the play result.
package net.minecraft.client.sounds;

public class SoundEngine {
    public enum PlayResult { NOT_STARTED, STARTED, STARTED_SILENTLY }
}
