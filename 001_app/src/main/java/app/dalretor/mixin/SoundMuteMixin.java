/*
 * Silences interface sounds while a silent order placement is running, covering both immediate and
 * delayed playback through one shared test.
 */
package app.dalretor.mixin;

import app.dalretor.market.SilentOrderPlace;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SoundManager.class)
public class SoundMuteMixin {
    @Inject(method = "play", at = @At("HEAD"), cancellable = true)
    private void dalretor$muteSilentPlace(SoundInstance sound, CallbackInfoReturnable<SoundEngine.PlayResult> cir) {
        // Setting STARTED_SILENTLY as the return value ends play early, so callers get a normal
        // result while nothing is heard.
        if (mute(sound)) cir.setReturnValue(SoundEngine.PlayResult.STARTED_SILENTLY);
    }

    @Inject(method = "playDelayed", at = @At("HEAD"), cancellable = true)
    private void dalretor$muteSilentPlaceDelayed(SoundInstance sound, int delay, CallbackInfo ci) {
        if (mute(sound)) ci.cancel();
    }

    private static boolean mute(SoundInstance sound) {
        // Outside a silent placement, nothing is muted.
        if (!SilentOrderPlace.active() || sound == null) return false;
        SoundSource src = sound.getSource(); String path = "";
        // The path stays empty when the sound has no identifier, so only the source check can
        // match.
        if (sound.getIdentifier() != null && sound.getIdentifier().getPath() != null) path = sound.getIdentifier().getPath();
        // Any UI-source sound is muted, and so is any sound whose path contains click or starts
        // with ui., e.g. ui.button.click whatever its source.
        return src == SoundSource.UI || path.contains("click") || path.startsWith("ui.");
    }
}
