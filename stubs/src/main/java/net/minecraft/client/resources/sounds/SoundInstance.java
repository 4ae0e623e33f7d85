// Stand-in for Minecraft's SoundInstance (not the real host).
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

public interface SoundInstance {
    Identifier getIdentifier();
    SoundSource getSource();
}
