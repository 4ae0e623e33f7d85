// Stand-in for Minecraft's SoundEvents (not the real host): the sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

/**
 * Only six sound events, each variable-range; the real class holds hundreds.
 */
public final class SoundEvents {
    public static final SoundEvent AMETHYST_BLOCK_CHIME = of("block.amethyst_block.chime");
    public static final SoundEvent AMETHYST_BLOCK_RESONATE = of("block.amethyst_block.resonate");
    public static final SoundEvent AMETHYST_BLOCK_STEP = of("block.amethyst_block.step");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = of("entity.experience_orb.pickup");
    public static final SoundEvent PLAYER_LEVELUP = of("entity.player.levelup");
    public static final SoundEvent UI_BUTTON_CLICK = of("ui.button.click");
    private SoundEvents() {}
    private static SoundEvent of(String path) { return SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace(path)); }
}
