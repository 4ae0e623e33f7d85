// Stand-in for Minecraft's DialogScreen (not the real host): a server dialog with a title, one-line text inputs and buttons; pressing a button
// sends the server (prints) the dialog, the button and each input's value. What the server shows next comes as the launcher's next action.
package net.minecraft.client.gui.screens.dialog;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class DialogScreen extends Screen {
    private final List<String> inputs, buttons; private final List<EditBox> boxes = new ArrayList<>();

    public DialogScreen(Component title, List<String> inputs, List<String> buttons) { super(title); this.inputs = inputs; this.buttons = buttons; }

    @Override protected void init() {
        boxes.clear(); int y = 36;
        for (String name : inputs) { boxes.add(addRenderableWidget(new EditBox(font, width / 2 - 100, y, 200, 20, Component.literal(name)))); y += 22; }
        for (String label : buttons) { addRenderableWidget(new AbstractButton(width / 2 - 100, y, 200, 20, Component.literal(label)) {
            @Override public void onPress(MouseButtonEvent event) {
                StringBuilder sent = new StringBuilder("dialog \"" + title.getString() + "\" button \"" + label + "\"");
                for (EditBox b : boxes) sent.append(" ").append(b.getMessage().getString()).append("=\"").append(b.getValue()).append("\"");
                minecraft.getConnection().toServer(sent.toString());
            }
        }); y += 22; }
    }

    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.text(font, title.getString(), (width - font.width(title.getString())) / 2, 16, 0xFFFFFFFF, true);
        for (EditBox b : boxes) graphics.text(font, b.getMessage().getString(), b.getX() - font.width(b.getMessage().getString()) - 4, b.getY() + 6, 0xFFA0A0A0, true);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
}
