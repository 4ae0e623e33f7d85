/*
 * Draws each worn armour piece as an item icon in a column just right of the hotbar, with its
 * remaining durability beside it in a colour picked by the fraction left; it draws nothing when
 * the option is off, there is no player, the HUD is hidden or a screen is open.
 */
package app.dalretor.hud;

import app.dalretor.ClientGui;
import app.dalretor.DalreTorClientConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/**
 * Armor durability readout — icon + remaining durability to the right of the hotbar.
 */
public final class ArmorHudOverlay {

	public static final ArmorHudOverlay INSTANCE = new ArmorHudOverlay();

	private ArmorHudOverlay() {}

	public void render(Minecraft mc, GuiGraphicsExtractor g) {
		if (!DalreTorClientConfig.INSTANCE.armorHud) return;
		if (mc == null || mc.player == null || ClientGui.hudHidden(mc)) return;
		if (ClientGui.screen(mc) != null) return;

		int sw = mc.getWindow().getGuiScaledWidth();
		int sh = mc.getWindow().getGuiScaledHeight();
		// Dock just right of the hotbar.
		int x = sw / 2 + 95;
		int y = sh - 72;
		EquipmentSlot[] slots = {
			EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
		};
		int i = 0;
		for (EquipmentSlot slot : slots) {
			ItemStack stack = mc.player.getItemBySlot(slot);
			// Empty slots still advance i, so each piece keeps its own 18-pixel row, with the head
			// at y and the feet at y + 54.
			if (stack.isEmpty()) { i++; continue; }
			int iy = y + i * 18;
			g.item(stack, x, iy);
			if (stack.isDamageableItem()) {
				int max = stack.getMaxDamage();
				int dmg = stack.getDamageValue();
				int left = max - dmg;
				// Example: max 400 and damage 300 leave 100, giving 0.25, which falls in the
				// middle band (below 0.4 but not below 0.15); a max of 0 counts as full.
				float pct = max > 0 ? (float) left / (float) max : 1f;
				int col = pct < 0.15f ? 0xFFFF5555 : (pct < 0.4f ? 0xFFFFAA00 : 0xFF55FF55);
				g.text(mc.font, String.valueOf(left), x + 18, iy + 4, col, true);
			}
			i++;
		}
	}
}
