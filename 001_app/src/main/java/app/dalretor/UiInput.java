package app.dalretor;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

/** The position of a click in GUI-scaled coordinates, the space of panel rectangles and slots. */
public final class UiInput {
    private UiInput() {}

    /**
     * Returns the event's own coordinates, which are already in the GUI-scaled space that panel
     * rectangles use.
     */
    public static double x(Screen screen, MouseButtonEvent event) { return event.x(); }

    public static double y(Screen screen, MouseButtonEvent event) { return event.y(); }
}
