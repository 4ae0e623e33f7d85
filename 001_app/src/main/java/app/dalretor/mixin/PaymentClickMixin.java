/*
 * Command text from clickable screen actions goes to PaymentRuntime first; a command it reports as
 * internal is consumed there and never reaches the default handling.
 */
package app.dalretor.mixin;

import app.dalretor.payments.PaymentRuntime;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Screen.class)
public abstract class PaymentClickMixin {
    @Inject(method = "clickCommandAction", at = @At("HEAD"), cancellable = true)
    private static void dalretor$repayment(LocalPlayer player, String command, Screen parent, CallbackInfo ci) {
        // This runs at the head, so a cancel stops the screen from sending or running the command
        // at all.
        if (PaymentRuntime.INSTANCE.internalCommand(command)) ci.cancel();
    }
}
