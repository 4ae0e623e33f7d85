// Stand-in for Minecraft's SoundManager (not the real host): playing a sound prints it.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    /**
     * Prints the id and always returns STARTED; Minecraft's SoundManager plays the sound through
     * its sound engine.
     */
    public SoundEngine.PlayResult play(SoundInstance sound) { System.out.println("[sound] " + sound.getIdentifier()); return SoundEngine.PlayResult.STARTED; }
    public void playDelayed(SoundInstance sound, int delay) { System.out.println("[sound] " + sound.getIdentifier() + " in " + delay + " ticks"); }
}
