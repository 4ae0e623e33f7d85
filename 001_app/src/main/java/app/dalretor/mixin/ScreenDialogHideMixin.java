/*
 * Lets SilentOrderPlace stop any screen from drawing itself, tooltips and subtitles included,
 * while the screen stays open and otherwise active.
 */
package app.dalretor.mixin;

import app.dalretor.market.SilentOrderPlace;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Screen.class)
public class ScreenDialogHideMixin {
    @Inject(method = "extractRenderStateWithTooltipAndSubtitles", at = @At("HEAD"), cancellable = true)
    private void dalretor$hideSilentDialog(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        // Cancelling at the head skips the whole render-state extraction for this frame;
        // suppressPaint is asked again each frame, so drawing resumes as soon as it returns false.
        if (SilentOrderPlace.suppressPaint((Screen) (Object) this)) ci.cancel();
    }
}
