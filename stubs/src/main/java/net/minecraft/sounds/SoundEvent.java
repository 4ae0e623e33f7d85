// Stand-in for Minecraft's SoundEvent (not the real host): a sound by its id.
package net.minecraft.sounds;

import java.util.Optional;
import net.minecraft.resources.Identifier;

public record SoundEvent(Identifier location, Optional<Float> fixedRange) {
    public static SoundEvent createVariableRangeEvent(Identifier location) { return new SoundEvent(location, Optional.empty()); }
    @Override public String toString() { return location.toString(); }
}
