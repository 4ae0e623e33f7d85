/*
 * Lets the auction HUD veto the client grabbing the mouse, so the cursor stays free whenever
 * HostAuctionHud asks for it.
 */
package app.dalretor.mixin;

import app.dalretor.auction.HostAuctionHud;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public class MouseGrabMixin {
    @Inject(method = "grabMouse", at = @At("HEAD"), cancellable = true)
    private void dalretor$keepCursorForAuctionWin(CallbackInfo ci) {
        // Cancelling at the head skips the whole grab, so the cursor stays as it was.
        if (HostAuctionHud.INSTANCE.blockMouseGrab()) ci.cancel();
    }
}
