// Stand-in for Minecraft's AbstractContainerScreen (not the real host): a menu of slots drawn at leftPos/topPos + slot.x/y (16x16 each);
// hoveredSlot follows the mouse when drawn; a click on a slot is sent to the server as a PICKUP container input (button 0 = left).
package net.minecraft.client.gui.screens.inventory;

import java.util.List;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.network.chat.Style;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Centres the menu, tracks the hovered slot, and draws items and tooltips. A slot click becomes
 * one PICKUP input; unlike Minecraft, there is no drag-splitting, no shift quick-move and no drop
 * for clicks outside the window.
 */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;
    protected final Inventory playerInventory;
    protected int imageWidth = 176, imageHeight = 166;
    protected int leftPos, topPos;
    protected int titleLabelX = 8, titleLabelY = 6;
    protected Slot hoveredSlot;

    protected AbstractContainerScreen(T menu, Inventory playerInventory, Component title) { super(title); this.menu = menu; this.playerInventory = playerInventory; }

    public T getMenu() { return menu; }
    public Slot getSlotUnderMouse() { return hoveredSlot; }

    @Override protected void init() { leftPos = (width - imageWidth) / 2; topPos = (height - imageHeight) / 2; }
    @Override public boolean isPauseScreen() { return false; }

    /** The slot whose 16x16 box (plus its 1 px frame) holds the GUI point, or null. */
    public Slot slotAt(double x, double y) {
        for (Slot s : menu.slots) if (x >= leftPos + s.x - 1 && x < leftPos + s.x + 17 && y >= topPos + s.y - 1 && y < topPos + s.y + 17) return s;
        return null;
    }

    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        hoveredSlot = slotAt(mouseX, mouseY);
        graphics.text(font, title.getString(), leftPos + titleLabelX, topPos + titleLabelY, 0xFF404040, false);
        for (Slot s : menu.slots) if (s.hasItem()) graphics.item(s.getItem(), leftPos + s.x, topPos + s.y);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        if (hoveredSlot != null && hoveredSlot.hasItem()) {
            List<FormattedCharSequence> lines = tooltipLines(hoveredSlot.getItem()).stream().map(c -> FormattedCharSequence.forward(c.getString(), Style.EMPTY)).toList();
            graphics.setTooltipForNextFrame(font, lines, mouseX, mouseY);
        }
    }

    /** The tooltip the player sees for a stack: its lines, then ItemTooltipCallback (fired here, as ItemStack.getTooltipLines doesn't in the stand-in). */
    public List<Component> tooltipLines(ItemStack stack) {
        Item.TooltipContext ctx = Item.TooltipContext.of(minecraft.level); TooltipFlag flag = minecraft.options.advancedItemTooltips ? TooltipFlag.ADVANCED : TooltipFlag.NORMAL;
        List<Component> lines = stack.getTooltipLines(ctx, minecraft.player, flag);
        ItemTooltipCallback.EVENT.invoker().getTooltip(stack, ctx, flag, lines);
        return lines;
    }

    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (super.mouseClicked(event, doubleClick)) return true;
        Slot s = slotAt(event.x(), event.y());
        if (s == null || minecraft.gameMode == null || minecraft.player == null) return false;
        // This maps the stub's 1-based buttons to Minecraft's 0-based ones: left 1 becomes 0 and
        // right 2 becomes 1.
        minecraft.gameMode.handleContainerInput(menu.containerId, s.index, Math.max(0, event.button() - 1), ContainerInput.PICKUP, minecraft.player);
        return true;
    }

    @Override public boolean keyPressed(KeyEvent event) {
        if (super.keyPressed(event)) return true;
        // Minecraft closes on whatever key the inventory binding is set to; this stub only checks
        // the fixed key 8.
        if (event.key() == 8) { onClose(); return true; }
        return false;
    }

    @Override public void onClose() { if (minecraft.player != null) minecraft.player.closeContainer(); else super.onClose(); }
}
