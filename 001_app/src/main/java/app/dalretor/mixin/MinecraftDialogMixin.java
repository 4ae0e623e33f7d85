/*
 * Once the client has switched to and shown any new screen, this passes the client and that screen
 * to SilentOrderPlace.onScreenShown, so it sees each screen after display.
 */
package app.dalretor.mixin;

import app.dalretor.market.SilentOrderPlace;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public class MinecraftDialogMixin {
    @Inject(method = "setScreenAndShow", at = @At("TAIL"))
    private void dalretor$silentPlace(Screen screen, CallbackInfo ci) { SilentOrderPlace.onScreenShown((Minecraft) (Object) this, screen); }
}
