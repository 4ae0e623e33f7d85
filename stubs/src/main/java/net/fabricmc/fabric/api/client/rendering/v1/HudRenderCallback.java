// Stand-in for Fabric API's HudRenderCallback (not the real Fabric API): fired when the HUD is drawn (the launcher's `hud` action); tickDelta is a plain float here.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.gui.GuiGraphicsExtractor;

@FunctionalInterface
public interface HudRenderCallback {
    Event<HudRenderCallback> EVENT = EventFactory.createArrayBacked(HudRenderCallback.class, ls -> (g, d) -> { for (HudRenderCallback l : ls) l.onHudRender(g, d); });
    void onHudRender(GuiGraphicsExtractor graphics, float tickDelta);
}
