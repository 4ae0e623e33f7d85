/*
 * Shows a draggable "Place Order" panel beside the orders container screen. The user types an
 * item, quantity and unit price, then starts an automated order placement. render lays the panel
 * out from the container's bounds and draws the fields, the suggestion list and the buttons. It
 * also records every hit box in instance fields, which onClick, onDrag and onKey then read, so
 * input is only handled after a frame has been drawn. Item text is resolved to an item id through
 * the pinned suggestion, the first suggestion, or a lowercase-underscore guess. Prices come from
 * MarketLocalDb unless the user has edited them by hand. OrderPriceRefresh and SilentOrderPlace
 * carry out the refresh and placement work and are advanced from tick.
 */
package app.dalretor.market;

import app.dalretor.AhGuiIndexer;
import app.dalretor.ClientGui;
import app.dalretor.DalreTorMod;
import app.dalretor.DonutStamp;
import app.dalretor.Entitlements;
import app.dalretor.UiInput;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Single shared instance holding all field text, focus, cached suggestions and the screen
 * positions from the last frame, so the render and input callbacks must run on the same client
 * thread.
 */
public final class OrderPlaceOverlay {
    public static final OrderPlaceOverlay INSTANCE = new OrderPlaceOverlay();

    /**
     * Panel width in GUI pixels; the field, bar and suggestion-row heights below also feed the
     * hit-box checks in onClick.
     */
    private static final int PANEL_W = 196;
    private static final int BAR_H = 16;
    private static final int SUG_H = 20;
    /**
     * Caps the suggestion list at six rows, which bounds how tall the panel can grow.
     */
    private static final int MAX_SUG = 6;
    /**
     * Maximum number of characters onChar accepts into the item query.
     */
    private static final int MAX_ITEM = 48;

    /**
     * Which text field receives typed characters; NONE lets key and character events pass through
     * to the screen.
     */
    private enum FieldFocus {
        NONE, ITEM, QTY, PRICE
    }

    private String itemQuery = "";
    private String qtyText = "1";
    private String priceText = "";
    /**
     * Set once the user types or deletes in the price field; while set, holdKnownPrice keeps the
     * typed text for the same item instead of overwriting it with a stored price.
     */
    private boolean priceManuallyEdited;
    private FieldFocus focus = FieldFocus.NONE;
    /**
     * Index of the keyboard-highlighted suggestion, or -1 for none; every edit of the item text
     * resets it.
     */
    private int selectedSug = -1;
    /**
     * Item id chosen from a suggestion; empty means the id is derived from the typed text each
     * time it is needed.
     */
    private String pinnedItemId = "";
    /**
     * Item id whose price currently fills the price field, compared in holdKnownPrice to decide
     * whether a manual price still applies.
     */
    private String pricedItemId = "";
    /**
     * Hit box of the KMB/full toggle, written during render and read by onClick.
     */
    private int abbrevX;
    private int abbrevY;
    private int abbrevW;
    private int abbrevH;

    /**
     * Suggestions for sugQueryCache, reused for up to 750 ms by rebuildSuggestions; setting
     * sugCacheAt to zero forces the next rebuild.
     */
    private List<AhItemSuggest.Hit> suggestions = List.of();
    private String sugQueryCache;
    private long sugCacheAt;

    /**
     * Panel, field and button positions from the most recent render; the click handlers test
     * against these values, not against freshly computed ones.
     */
    private int panelX;
    private int panelY;
    private int panelH;
    private int itemX;
    private int itemY;
    private int itemW;
    private int qtyX;
    private int qtyY;
    private int qtyW;
    private int priceX;
    private int priceY;
    private int priceW;
    private int placeX;
    private int placeY;
    private int placeW;
    private int refreshX;
    private int refreshY;
    private int refreshW;

    private int sugX;
    private int sugY;
    private int sugW;
    private int clearItemX;
    /**
     * Becomes true after the first rendered frame; onClick and onDrag pass events through until
     * then because the hit boxes are still zero.
     */
    private boolean layoutValid;
    /**
     * Filled by AhPanelChrome.drawTitle with title-bar button positions and passed back to
     * AhPanelChrome.onClick.
     */
    private final int[] titleHitBoxes = new int[16];
    /**
     * Message line drawn under the Place button; while a refresh runs it is replaced every frame
     * by the refresh progress.
     */
    private String status = "";

    private OrderPlaceOverlay() {}

    /** Draws the place-order panel next to the "Your Orders" container screen. */
    public void render(Minecraft client, GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Nothing is drawn without the entitlement, or when the panel is hidden in preferences and
        // no price refresh is running.
        if (!Entitlements.placeOrder()) return;
        if (!UiPrefs.INSTANCE.showOrderPanel && !OrderPriceRefresh.active()) return;
        if (client == null) return;
        net.minecraft.client.gui.screens.Screen cur = ClientGui.screen(client);
        // During an active refresh the screen check and layout are skipped, so the panel draws at
        // its last computed position whatever screen is open.
        if (!OrderPriceRefresh.active()) {
            if (!(cur instanceof AbstractContainerScreen<?> screen)) return;
            if (!AhGuiIndexer.isYourOrdersScreen(screen)) return;
            layout(client, screen);
        }
        // Marks the stored hit boxes as usable for the input handlers.
        layoutValid = true;

        boolean minimized = AhPanelChrome.isMinimized(AhPanelChrome.Id.ORDER);
        // The list is rebuilt only while the item field has focus and the panel is expanded. The
        // height grows by 20 per row plus 6 on top of the 192 base that layout resets each frame:
        // three rows give 192 + 60 + 6 = 258.
        if (!minimized && suggestionsOpen()) {
            rebuildSuggestions();
            if (!suggestions.isEmpty()) {
                panelH = 192 + suggestions.size() * SUG_H + 6;
            }
        }
        // A minimized panel draws only a 14-pixel title strip and returns before any field is
        // drawn or any hit box is updated.
        int drawH = minimized ? 14 : panelH;
        int accent = UiPrefs.INSTANCE.accentColor;
        g.fill(panelX, panelY, panelX + PANEL_W, panelY + drawH, 0xE8101018);
        if (!minimized) g.fill(panelX, panelY, panelX + 3, panelY + drawH, accent);
        AhPanelChrome.drawTitle(g, client, AhPanelChrome.Id.ORDER, panelX, panelY, PANEL_W, "Place Order", titleHitBoxes);
        DonutStamp.panelFooter(g, panelX, panelY, PANEL_W, drawH);
        if (minimized) return;

        int ty = panelY + 18;
        g.text(client.font, "Item", panelX + 8, ty, 0xFFAAAAAA, false);
        ty += 11;
        itemX = panelX + 8;
        itemY = ty;
        itemW = PANEL_W - 16;
        ItemStack fieldIcon = ItemStack.EMPTY;
        // The item icon appears only when there is a query or a pinned id, and the text inset
        // makes room for it.
        if ((itemQuery != null && !itemQuery.isBlank()) || (pinnedItemId != null && !pinnedItemId.isBlank())) {
            fieldIcon = AhItemSuggest.stackOf(hintItemId());
        }
        int iconInset = fieldIcon.isEmpty() ? 0 : 16;
        drawField(g, client, itemX, itemY, itemW, itemQuery, "name or id", focus == FieldFocus.ITEM, iconInset);
        if (!fieldIcon.isEmpty()) {
            g.item(fieldIcon, itemX + 1, itemY);
        }
        // The clear button occupies the last 14 pixels inside the item field, which is why onClick
        // tests it before the field itself.
        clearItemX = itemX + itemW - 14;
        g.text(client.font, "×", clearItemX + 2, itemY + 3, 0xFFAAAAAA, false);

        int sugExtra = 0;
        // Rows are drawn under the item bar at SUG_H spacing, and these positions are reused by
        // onClick to map a click to a row index.
        if (suggestionsOpen() && !suggestions.isEmpty()) {
            sugX = panelX + 6;
            sugY = itemY + BAR_H + 2;
            sugW = PANEL_W - 12;
            sugExtra = suggestions.size() * SUG_H + 6;
            int sh = suggestions.size() * SUG_H + 4;
            g.fill(sugX, sugY, sugX + sugW, sugY + sh, 0xF0181824);
            for (int i = 0; i < suggestions.size(); i++) {
                AhItemSuggest.Hit hit = suggestions.get(i);
                int y = sugY + 2 + i * SUG_H;
                boolean pinned = pinnedItemId != null && pinnedItemId.equals(hit.itemId());
                // A row is highlighted when it is the pinned item, the keyboard selection or under
                // the mouse.
                boolean sel = pinned || i == selectedSug || inside(mouseX, mouseY, sugX, y, sugW, SUG_H);
                if (sel) g.fill(sugX, y, sugX + sugW, y + SUG_H, 0xFF2A2030);
                if (!hit.icon().isEmpty()) {
                    g.item(hit.icon(), sugX + 2, y + 1);
                }
                String priceLbl = "unknown";
                // Shows the suggestion's order price when it is positive, otherwise the word
                // unknown.
                if (hit.bookUnit() != null && hit.bookUnit() > 0) {
                    priceLbl = MoneyFmt.format(hit.bookUnit());
                }
                int priceLblW = priceLbl == null ? 0 : client.font.width(priceLbl) + 6;
                // The label is cut to leave room for the icon and the price text, but never
                // shorter than 24 pixels.
                String label = client.font.plainSubstrByWidth(hit.label(), Math.max(24, sugW - 24 - priceLblW));
                g.text(client.font, label, sugX + 20, y + 4, 0xFFEDEDF5, false);
                if (priceLbl != null) {
                    g.text(client.font, priceLbl, sugX + sugW - client.font.width(priceLbl) - 3, y + 4, 0xFFFFB3C6, false);
                }
            }
        }

        // The quantity row moves down by the same amount the suggestion list added to the panel
        // height, keeping fields and hit boxes out of the list.
        ty = itemY + BAR_H + 6 + sugExtra;
        g.text(client.font, "Qty", panelX + 8, ty, 0xFFAAAAAA, false);
        g.text(client.font, "$ / each", panelX + 72, ty, 0xFFAAAAAA, false);
        // The toggle shows the current mode: KMB for abbreviated price text, full for plain
        // digits.
        String abbr = UiPrefs.INSTANCE.abbreviatePlacePrice ? "KMB" : "full";
        abbrevW = client.font.width(abbr) + 8;
        abbrevH = 10;
        abbrevX = panelX + PANEL_W - 8 - abbrevW;
        abbrevY = ty - 1;
        boolean abbrHot = inside(mouseX, mouseY, abbrevX, abbrevY, abbrevW, abbrevH);
        g.fill(abbrevX, abbrevY, abbrevX + abbrevW, abbrevY + abbrevH, abbrHot ? 0xFF5A3048 : 0xFF2A2430);
        g.text(client.font, abbr, abbrevX + 4, abbrevY + 1, 0xFFFFB3C6, false);
        ty += 11;
        qtyX = panelX + 8;
        qtyY = ty;
        qtyW = 56;
        priceX = panelX + 72;
        priceY = ty;
        priceW = PANEL_W - 80;
        drawField(g, client, qtyX, qtyY, qtyW, qtyText, "1", focus == FieldFocus.QTY, 0);
        // Re-applied every frame, so a pinned item's price field follows new local-database prices
        // until the user edits the price.
        if (!pinnedItemId.isBlank() && !priceManuallyEdited) {
            holdKnownPrice(pinnedItemId, null);
        }
        drawField(g, client, priceX, priceY, priceW, priceText, "Enter price", focus == FieldFocus.PRICE, 0);
        ty = qtyY + BAR_H + 10;
        // For display a blank or invalid quantity counts as 1; the total line appears only when
        // the price parses and the quantity is positive.
        long qty = parseLong(qtyText, 1);
        Double unit = parseMoney(priceText);
        Double book = bookHint();
        if (unit != null && qty > 0) {
            String total = "Total " + MoneyFmt.format(unit * qty);
            g.text(client.font, total, panelX + 8, ty, 0xFFFFB3C6, false);
            ty += 12;
        }
        // The hint uses the same item id as hintItemId and shows how old the stored price is.
        if (book != null && book > 0) {
            String hint = "Orders " + MoneyFmt.format(book) + "/ea | " + MarketLocalDb.INSTANCE.orderPriceAge(hintItemId());
            g.text(client.font, client.font.plainSubstrByWidth(hint, PANEL_W - 16), panelX + 8, ty, 0xFF88AACC, false);
            ty += 12;
        } else {
            g.text(client.font, "Orders price unknown", panelX + 8, ty, 0xFF8888AA, false);
            ty += 12;
        }
        refreshX = panelX + 8;
        refreshY = ty;
        refreshW = PANEL_W - 16;
        // While refreshing, the button label switches to cancel, and its clicks go through
        // onRefreshClick.
        boolean refreshing = OrderPriceRefresh.active();
        g.fill(refreshX, refreshY, refreshX + refreshW, refreshY + BAR_H, 0xFF333344);
        String refreshLabel = refreshing ? "Cancel refresh" : "Refresh Orders price";
        g.text(client.font, refreshLabel, refreshX + (refreshW - client.font.width(refreshLabel)) / 2, refreshY + 4, 0xFFEDEDF5, false);
        ty += BAR_H + 4;
        placeX = panelX + 8;
        placeY = ty;
        placeW = PANEL_W - 16;
        // The Place button is drawn dimmed while a placement or refresh is running; startPlace
        // ignores presses in that state too.
        boolean busy = SilentOrderPlace.active() || refreshing;
        boolean placeHover = inside(mouseX, mouseY, placeX, placeY, placeW, 20);
        int placeBg = busy ? 0xFF3A3040 : placeHover ? 0xFFC47A96 : 0xFF5A3040;
        g.fill(placeX, placeY, placeX + placeW, placeY + BAR_H + 4, placeBg);
        String placeLabel = "Place Order";
        int lw = client.font.width(placeLabel);
        g.text(client.font, placeLabel, placeX + (placeW - lw) / 2, placeY + 5, 0xFFFFFFFF, false);
        ty = placeY + BAR_H + 10;
        if (refreshing) {
            status = OrderPriceRefresh.progress();
        }
        if (status != null && !status.isBlank()) {
            String s = client.font.plainSubstrByWidth(status, PANEL_W - 16);
            g.text(client.font, s, panelX + 8, ty, 0xFFCCFFDD, false);
            ty += 12;
        }
    }

    /**
     * Draws one input bar: a dimmed placeholder when empty and unfocused, otherwise the value plus
     * a blinking cursor. The text is cut to the field width minus 18 pixels and the icon inset,
     * with a floor of 8.
     */
    private void drawField(GuiGraphicsExtractor g, Minecraft client, int x, int y, int w, String value, String placeholder, boolean focused, int textInset) {
        int fieldBg = focused ? 0xFF1A1A28 : 0xFF14141E;
        g.fill(x, y, x + w, y + BAR_H, fieldBg);
        g.fill(x, y, x + w, y + 1, focused ? 0xFFFFB3C6 : 0xFF555566);
        boolean empty = value == null || value.isEmpty();
        String shown = empty && !focused ? placeholder : (value == null ? "" : value) + (focused && blink() ? "▌" : "");
        int textCol = empty && !focused ? 0xFF777788 : 0xFFFFFFFF;
        g.text(client.font, client.font.plainSubstrByWidth(shown, Math.max(8, w - 18 - textInset)), x + 4 + textInset, y + 4, textCol, false);
    }

    /**
     * Places the panel to the right of the container, or to the left if the right side lacks room,
     * or below it as a last resort. A user-dragged position from AhPanelChrome is used unless it
     * overlaps the container. Example: left 100, image width 176, screen width 400 gives autoX
     * 284, and 284 + 196 exceeds 398; the left try of 100 - 196 - 8 is below 2, so x becomes
     * max(2, min(100, 202)) = 100 and the panel sits under the container.
     */
    private void layout(Minecraft client, AbstractContainerScreen<?> screen) {
        int sw = client.getWindow().getGuiScaledWidth();
        int sh = client.getWindow().getGuiScaledHeight();
        // Reads the container bounds by reflection; Integer.MIN_VALUE from readInt means the field
        // could not be read.
        int left = readInt(screen, "leftPos");
        int top = readInt(screen, "topPos");
        int imageW = readInt(screen, "imageWidth");
        int imageH = readInt(screen, "imageHeight");
        // Falls back to a centred 176 by 166 container when the bounds cannot be read.
        if (left == Integer.MIN_VALUE) left = (sw - 176) / 2;
        if (top == Integer.MIN_VALUE) top = (sh - 166) / 2;
        if (imageW == Integer.MIN_VALUE) imageW = 176;
        if (imageH == Integer.MIN_VALUE) imageH = 166;
        // Resets the height to the base size; render adds the suggestion rows afterwards.
        panelH = 192;
        int autoX = left + imageW + 8;
        int autoY = Math.max(4, top);
        if (autoX + PANEL_W > sw - 2) {
            int leftTry = left - PANEL_W - 8;
            if (leftTry >= 2) autoX = leftTry;
            else {
                autoX = Math.max(2, Math.min(left, sw - PANEL_W - 2));
                autoY = Math.min(Math.max(4, top + imageH + 6), Math.max(4, sh - panelH - 2));
            }
        }
        int x = AhPanelChrome.resolvedX(AhPanelChrome.Id.ORDER, autoX);
        int y = AhPanelChrome.resolvedY(AhPanelChrome.Id.ORDER, autoY);
        // A saved position that overlaps the container is dropped in favour of the automatic one.
        if (overlaps(x, y, PANEL_W, panelH, left, top, imageW, imageH)) {
            x = autoX;
            y = autoY;
        }
        // If the automatic position still overlaps, a tighter 4-pixel gap is tried on the right,
        // then on the left; if neither fits, the overlapping position stays.
        if (overlaps(x, y, PANEL_W, panelH, left, top, imageW, imageH)) {
            int right = left + imageW + 4;
            if (right + PANEL_W <= sw - 2) {
                x = right;
                y = Math.max(4, top);
            } else {
                int leftTry2 = left - PANEL_W - 4;
                if (leftTry2 >= 2) {
                    x = leftTry2;
                    y = Math.max(4, top);
                }
            }
        }
        // Clamps so the full width stays on screen and at least 20 pixels of the top stay visible
        // vertically.
        panelX = Math.max(0, Math.min(x, Math.max(0, sw - PANEL_W)));
        panelY = Math.max(0, Math.min(y, Math.max(0, sh - 20)));
    }

    /**
     * Axis-aligned rectangle intersection with exclusive edges, so panels that only touch do not
     * count as overlapping.
     */
    private static boolean overlaps(int x, int y, int w, int h, int cx, int cy, int cw, int ch) {
        return x < cx + cw && x + w > cx && y < cy + ch && y + h > cy;
    }

    /**
     * Reuses the list when the query has not changed in the last 750 ms, because render calls this
     * every frame. It pulls the selection back to the first row, or -1, when the new list is
     * shorter.
     */
    private void rebuildSuggestions() {
        String q = itemQuery == null ? "" : itemQuery;
        long now = System.currentTimeMillis();
        if (q.equals(sugQueryCache) && now - sugCacheAt < 750) return;
        sugQueryCache = q;
        sugCacheAt = now;
        suggestions = AhItemSuggest.suggestOrders(itemQuery, MAX_SUG);
        if (selectedSug >= suggestions.size()) selectedSug = suggestions.isEmpty() ? -1 : 0;
    }

    /**
     * Returns the stored order price for the best guess at the item: the pinned id, else the first
     * suggestion, else the typed text turned into an id. For example, "Block of Gold" becomes
     * gold_block. It returns null when no positive price is known or the query is blank.
     */
    private Double bookHint() {
        if (itemQuery == null || itemQuery.isBlank()) return null;
        rebuildSuggestions();
        String idGuess = null;
        if (pinnedItemId != null && !pinnedItemId.isBlank()) {
            idGuess = pinnedItemId;
        } else if (!suggestions.isEmpty()) {
            idGuess = suggestions.get(0).itemId();
        }
        if (idGuess == null || idGuess.isBlank()) {
            idGuess = itemQuery.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
            if (itemQuery.toLowerCase(Locale.ROOT).startsWith("block of ")) {
                idGuess = itemQuery.toLowerCase(Locale.ROOT).substring("block of ".length()).trim().replace(' ', '_') + "_block";
            }
        }
        double price = MarketLocalDb.INSTANCE.placeSuggestUnit(idGuess);
        return price > 0 ? price : null;
    }

    /**
     * Returns false when the overlay consumes the character and true to let it reach the screen,
     * which happens when the screen is not the orders screen or no field has focus.
     */
    public boolean onChar(Screen screen, CharacterEvent event) {
        if (!AhGuiIndexer.isYourOrdersScreen(screen)) return true;
        if (focus == FieldFocus.NONE) return true;
        if (!event.isAllowedChatCharacter()) return false;
        String ch = event.codepointAsString();
        switch (focus) {
            case ITEM -> {
                // Any change to the item text unpins the suggestion and clears the price, so a
                // price for one item is not carried over to another.
                if (itemQuery.length() >= MAX_ITEM) return false;
                itemQuery = itemQuery + ch;
                pinnedItemId = "";
                pricedItemId = "";
                priceText = "";
                priceManuallyEdited = false;
                selectedSug = -1;
            }
            case QTY -> {
                // Quantity accepts digits only, up to 8 characters, so Long.parseLong cannot
                // overflow.
                if (!Character.isDigit(ch.charAt(0))) return false;
                if (qtyText.length() >= 8) return false;
                qtyText = qtyText + ch;
            }
            case PRICE -> {
                char c = ch.charAt(0);
                // Price accepts digits, a dot and the k, m and b suffixes that parseMoney
                // understands, up to 16 characters; typing marks the price as hand-edited.
                if (!Character.isDigit(c) && c != '.' && c != 'k' && c != 'K' && c != 'm' && c != 'M' && c != 'b' && c != 'B')
                    return false;
                if (priceText.length() >= 16) return false;
                priceManuallyEdited = true;
                priceText = priceText + ch;
            }
            default -> {}
        }
        return false;
    }

    /**
     * Handles keys by raw code only while a field has focus. It returns false for every key once a
     * field is focused, so keys do not reach the screen while typing.
     */
    public boolean onKey(Screen screen, KeyEvent event) {
        if (!UiPrefs.INSTANCE.showOrderPanel) return true;
        if (!AhGuiIndexer.isYourOrdersScreen(screen)) return true;
        int key = event.key();
        if (focus == FieldFocus.NONE) return true;
        // Drops focus and the suggestion selection.
        if (key == 41) {
            setTextFocus(FieldFocus.NONE);
            selectedSug = -1;
            return false;
        }
        // Cycles the focus ITEM → QTY → PRICE → ITEM; leaving the item field first commits a
        // suggestion and may start an automatic price lookup.
        if (key == 43) {
            if (focus == FieldFocus.ITEM) {
                commitItemChoice();
                setTextFocus(FieldFocus.QTY);
                refreshSelectedItem();
            } else if (focus == FieldFocus.QTY) setTextFocus(FieldFocus.PRICE);
            else setTextFocus(FieldFocus.ITEM);
            return false;
        }
        // In the item field this key commits the choice and moves to quantity; in the other fields
        // it starts placing the order.
        if (key == 40 || key == 88) {
            if (focus == FieldFocus.ITEM) {
                commitItemChoice();
                setTextFocus(FieldFocus.QTY);
                refreshSelectedItem();
            } else startPlace(Minecraft.getInstance());
            return false;
        }
        // Deletes the last character. As with typing, item edits reset the pin and the price, and
        // price edits mark the price as hand-edited even when the field is already empty.
        if (key == 42) {
            switch (focus) {
                case ITEM -> {
                    if (!itemQuery.isEmpty()) {
                        itemQuery = itemQuery.substring(0, itemQuery.length() - 1);
                        pinnedItemId = "";
                        pricedItemId = "";
                        priceText = "";
                        priceManuallyEdited = false;
                        selectedSug = -1;
                    }
                }
                case QTY -> {
                    if (!qtyText.isEmpty()) qtyText = qtyText.substring(0, qtyText.length() - 1);
                }
                case PRICE -> {
                    priceManuallyEdited = true;
                    if (!priceText.isEmpty()) priceText = priceText.substring(0, priceText.length() - 1);
                }
                default -> {}
            }
            return false;
        }
        if (focus == FieldFocus.ITEM) {
            if (key == 81) {
                rebuildSuggestions();
                // Moves the selection with wrap-around: with 6 rows, moving down from -1 gives 0,
                // and moving up from 0 gives 5.
                if (!suggestions.isEmpty()) selectedSug = (selectedSug + 1) % suggestions.size();
                return false;
            } else if (key == 82) {
                rebuildSuggestions();
                if (!suggestions.isEmpty())
                    selectedSug = selectedSug <= 0 ? suggestions.size() - 1 : selectedSug - 1;
                return false;
            }
        }
        return false;
    }

    /**
     * Only button 1 is handled. Clicks on a container slot pass through, and every hit on the
     * panel returns false, logged as cancel. Checks run in a fixed order against the positions
     * stored by the last render.
     */
    public boolean onClick(Screen screen, MouseButtonEvent event) {
        if (!UiPrefs.INSTANCE.showOrderPanel) return true;
        if (!AhGuiIndexer.isYourOrdersScreen(screen)) return true;
        if (!layoutValid) return true;
        if (event.button() != 1) return true;
        double mx = UiInput.x(screen, event);
        double my = UiInput.y(screen, event);
        if (screen instanceof AbstractContainerScreen<?> cont) {
            int slot = AhGuiIndexer.slotUnderMouse(cont, mx, my);
            if (slot >= 0) {
                AhSearchOverlay.releaseHold();
                AhGuiIndexer.logClick("pass", "native-slot-vanilla", screen, slot);
                return true;
            }
        }
        if (AhPanelChrome.onClick(AhPanelChrome.Id.ORDER, mx, my, panelX, panelY, PANEL_W, titleHitBoxes)) {
            AhGuiIndexer.logClick("cancel", "place-chrome", screen, -1);
            return false;
        }
        // Clearing resets query, pin, price and selection, and focuses the item field for
        // retyping.
        if (inside(mx, my, clearItemX, itemY, 14, BAR_H)) {
            itemQuery = "";
            pinnedItemId = "";
            pricedItemId = "";
            priceText = "";
            priceManuallyEdited = false;
            selectedSug = -1;
            setTextFocus(FieldFocus.ITEM);
            AhGuiIndexer.logClick("cancel", "place-clear-item", screen, -1);
            return false;
        }
        if (inside(mx, my, itemX, itemY, itemW, BAR_H)) {
            setTextFocus(FieldFocus.ITEM);
            AhGuiIndexer.logClick("cancel", "place-item-field", screen, -1);
            return false;
        }
        // Picking a row pins that item, copies its search phrase into the query, fills its price
        // and moves focus to quantity.
        if (suggestionsOpen()) {
            rebuildSuggestions();
            for (int i = 0; i < suggestions.size(); i++) {
                int y = sugY + 2 + i * SUG_H;
                if (inside(mx, my, sugX, y, sugW, SUG_H)) {
                    applyHit(suggestions.get(i));
                    selectedSug = i;
                    setTextFocus(FieldFocus.QTY);
                    refreshSelectedItem();
                    AhGuiIndexer.logClick("cancel", "place-suggestion", screen, -1);
                    return false;
                }
            }
        }
        if (inside(mx, my, qtyX, qtyY, qtyW, BAR_H)) {
            setTextFocus(FieldFocus.QTY);
            AhGuiIndexer.logClick("cancel", "place-qty", screen, -1);
            return false;
        }
        if (inside(mx, my, abbrevX, abbrevY, abbrevW, abbrevH)) {
            togglePriceAbbrev();
            AhGuiIndexer.logClick("cancel", "place-abbrev", screen, -1);
            return false;
        }
        // Focusing an empty price field fills it from the local database for the current hint id.
        if (inside(mx, my, priceX, priceY, priceW, BAR_H)) {
            setTextFocus(FieldFocus.PRICE);
            if ((priceText == null || priceText.isBlank())) holdKnownPrice(hintItemId(), null);
            AhGuiIndexer.logClick("cancel", "place-price", screen, -1);
            return false;
        }
        if (inside(mx, my, placeX, placeY, placeW, 20)) {
            startPlace(Minecraft.getInstance());
            AhGuiIndexer.logClick("cancel", "place-button", screen, -1);
            return false;
        }
        // The refresh button needs item text. An unpinned query is committed first so the lookup
        // uses a suggestion's id, and explicit=true bypasses the auto-lookup preference.
        if (inside(mx, my, refreshX, refreshY, refreshW, BAR_H)) {
            if (itemQuery == null || itemQuery.isBlank()) {
                status = "Pick an item first";
                return false;
            }
            if (pinnedItemId.isBlank()) commitItemChoice();
            setTextFocus(FieldFocus.NONE);
            refreshSelectedItem(true);
            return false;
        }
        // Clicks elsewhere in the panel are swallowed and drop focus; clicks outside the panel
        // drop focus and pass through.
        int drawH = AhPanelChrome.isMinimized(AhPanelChrome.Id.ORDER) ? 14 : panelH;
        if (inside(mx, my, panelX, panelY, PANEL_W, drawH)) {
            setTextFocus(FieldFocus.NONE);
            AhGuiIndexer.logClick("cancel", "place-panel-body", screen, -1);
            return false;
        }
        setTextFocus(FieldFocus.NONE);
        return true;
    }

    /**
     * Forwards drags to AhPanelChrome with the screen size and current panel height so the panel
     * can be moved; returns false only when the chrome took the drag.
     */
    public boolean onDrag(Screen screen, double mx, double my) {
        if (!UiPrefs.INSTANCE.showOrderPanel) return true;
        if (!AhGuiIndexer.isYourOrdersScreen(screen)) return true;
        if (!layoutValid) return true;
        Minecraft client = Minecraft.getInstance();
        if (client == null) return true;
        int sw = client.getWindow().getGuiScaledWidth();
        int sh = client.getWindow().getGuiScaledHeight();
        if (AhPanelChrome.onDrag(AhPanelChrome.Id.ORDER, mx, my, sw, sh, PANEL_W, panelH)) return false;
        return true;
    }

    public void onRelease() {
        AhPanelChrome.onRelease();
    }

    /**
     * The suggestion list opens only while the item field has focus and the panel is not
     * minimized.
     */
    private boolean suggestionsOpen() {
        if (AhPanelChrome.isMinimized(AhPanelChrome.Id.ORDER)) return false;
        return focus == FieldFocus.ITEM;
    }

    /**
     * Returns the pinned id when set. A blank input falls back to hintItemId; otherwise the text
     * is lowercased with spaces turned into underscores, and the "block of " prefix is rewritten
     * to a _block suffix.
     */
    private String idGuessFor(String item) {
        if (pinnedItemId != null && !pinnedItemId.isBlank()) return pinnedItemId;
        String raw = item == null ? "" : item.trim();
        if (raw.isEmpty()) return hintItemId();
        String lower = raw.toLowerCase(Locale.ROOT);
        if (lower.startsWith("block of ")) {
            return lower.substring("block of ".length()).trim().replace(' ', '_') + "_block";
        }
        return lower.replace(' ', '_');
    }

    /**
     * Item id used for icons, price hints and refreshes: the pinned id, else the first cached
     * suggestion, else the query turned into an id. Empty when nothing is typed or pinned.
     */
    private String hintItemId() {
        if (pinnedItemId != null && !pinnedItemId.isBlank()) return pinnedItemId;
        if (!suggestions.isEmpty() && itemQuery != null && !itemQuery.isBlank()) {
            return suggestions.get(0).itemId();
        }
        if (itemQuery == null || itemQuery.isBlank()) return "";
        String q = itemQuery.trim().toLowerCase(Locale.ROOT);
        if (q.startsWith("block of ")) {
            return q.substring("block of ".length()).trim().replace(' ', '_') + "_block";
        }
        return q.replace(' ', '_');
    }

    /**
     * Turns the typed query into a pinned item: the keyboard selection, else the first suggestion,
     * else only a price lookup for the guessed id, which leaves nothing pinned.
     */
    private void commitItemChoice() {
        if (!pinnedItemId.isBlank()) {
            holdKnownPrice(pinnedItemId, null);
            return;
        }
        rebuildSuggestions();
        if (selectedSug >= 0 && selectedSug < suggestions.size()) {
            applyHit(suggestions.get(selectedSug));
        } else if (!suggestions.isEmpty()) {
            applyHit(suggestions.get(0));
        } else {
            holdKnownPrice(hintItemId(), null);
        }
    }

    private void refreshSelectedItem() {
        refreshSelectedItem(false);
    }

    /**
     * Starts an order-price refresh for the hint id. Implicit calls run only when the auto-lookup
     * preference is on, and nothing starts for a blank id.
     */
    private void refreshSelectedItem(boolean explicit) {
        if (!explicit && !UiPrefs.INSTANCE.autoOrderPriceLookup) return;
        String id = hintItemId();
        if (id.isBlank()) return;
        OrderPriceRefresh.begin(Minecraft.getInstance(), id, AhItemSuggest.orderSearchPhrase(id));
    }

    /**
     * Pins the hit's id and replaces the query with its search phrase. The suggestionUnit argument
     * is not read by holdKnownPrice, so the price comes from MarketLocalDb.
     */
    private void applyHit(AhItemSuggest.Hit hit) {
        if (hit == null) return;
        pinnedItemId = hit.itemId() == null ? "" : hit.itemId();
        itemQuery = AhItemSuggest.orderSearchPhrase(hit.itemId());
        holdKnownPrice(pinnedItemId, hit.bookUnit());
    }

    private void holdKnownPrice(String itemId, Double suggestionUnit) {
        String id = itemId == null ? "" : itemId;
        if (id.isBlank()) return;
        // Keep a price the user typed for this same item.
        if (id.equals(pricedItemId) && priceManuallyEdited) return;
        // Any other item, or an unedited price, is overwritten with the stored price, or cleared
        // when none is known, and the field is marked as not hand-edited.
        double known = MarketLocalDb.INSTANCE.placeSuggestUnit(id);
        pricedItemId = id;
        priceManuallyEdited = false;
        priceText = known > 0 ? formatPriceField(known) : "";
    }

    /**
     * Flips and saves the abbreviation preference, then reformats a valid price in place: with
     * abbreviation on, "2500" becomes "2.5K".
     */
    private void togglePriceAbbrev() {
        UiPrefs.INSTANCE.abbreviatePlacePrice = !UiPrefs.INSTANCE.abbreviatePlacePrice;
        UiPrefs.INSTANCE.save();
        Double v = parseMoney(priceText);
        if (v != null && v > 0) priceText = formatPriceField(v);
    }

    /**
     * Rounds to whole units; non-positive or non-finite values give an empty field. With
     * abbreviation on: 2,000,000 → 2.0 → "2M" and 1,500 → 1.5 → "1.5K"; values under 1,000 stay
     * plain digits.
     */
    private static String formatPriceField(double v) {
        if (!(v > 0) || !Double.isFinite(v)) return "";
        long n = Math.round(v);
        if (n <= 0) return "";
        if (!UiPrefs.INSTANCE.abbreviatePlacePrice) return Long.toString(n);
        if (n >= 1_000_000_000L) return compactSuffix(n / 1_000_000_000.0) + "B";
        if (n >= 1_000_000L) return compactSuffix(n / 1_000_000.0) + "M";
        if (n >= 1_000L) return compactSuffix(n / 1_000.0) + "K";
        return Long.toString(n);
    }

    /**
     * Drops the decimal when the value is within 0.05 of a whole number; otherwise it keeps one
     * decimal with a dot regardless of the system locale.
     */
    private static String compactSuffix(double v) {
        if (Math.abs(v - Math.rint(v)) < 0.05) return Long.toString(Math.round(v));
        return String.format(Locale.US, "%.1f", v);
    }

    /**
     * Validates and starts an order. It needs an item, clamps the quantity to at least 1 and fills
     * an unedited price from stored data, then rejects with a status message when no positive
     * price results. Nothing happens while a placement or refresh is running.
     */
    private void startPlace(Minecraft client) {
        if (client == null || client.player == null) return;
        if (SilentOrderPlace.active() || OrderPriceRefresh.active()) return;
        String item = itemQuery == null ? "" : itemQuery.trim();
        if (item.isEmpty()) {
            status = "Pick an item first";
            setTextFocus(FieldFocus.ITEM);
            client.player.sendOverlayMessage(Component.literal("§dDalreTor §7type an item name"));
            return;
        }
        long qty = parseLong(qtyText, 0);
        if (qty < 1) {
            qtyText = "1";
            qty = 1;
        }
        // An unedited price is refreshed for the guessed id first; if that leaves the field empty,
        // the price hint from bookHint is tried.
        if (!priceManuallyEdited) {
            holdKnownPrice(idGuessFor(item), null);
            if ((priceText == null || priceText.isBlank())) {
                Double sug = bookHint();
                if (sug != null && sug > 0) priceText = formatPriceField(sug);
            }
        }
        Double unit = parseMoney(priceText);
        if (unit == null || unit <= 0) {
            status = "Enter price per each";
            setTextFocus(FieldFocus.PRICE);
            DalreTorMod.LOGGER.warn("Order place reject: priceText='{}' (len={}) item='{}'", priceText,
                priceText == null ? -1 : priceText.length(), item);
            client.player.sendOverlayMessage(Component.literal("§dDalreTor §7set $/ea (scan Orders for this item first)"));
            return;
        }
        // Same id derivation as idGuessFor, used here for the price memory and the pricedItemId
        // bookkeeping.
        String idGuess;
        if (pinnedItemId != null && !pinnedItemId.isBlank()) {
            idGuess = pinnedItemId;
        } else {
            idGuess = item.toLowerCase(Locale.ROOT).replace(' ', '_');
            if (item.toLowerCase(Locale.ROOT).startsWith("block of ")) {
                idGuess = item.toLowerCase(Locale.ROOT).substring("block of ".length()).trim().replace(' ', '_') + "_block";
            }
        }
        // The query is rewritten to the phrase SilentOrderPlace will search for, with whitespace
        // collapsed to single spaces, so the field shows what is being placed.
        itemQuery = AhItemSuggest.donutSearchPhrase(idGuess, item).replaceAll("\\s+", " ").trim();
        setTextFocus(FieldFocus.NONE);
        status = "";
        // Stores the unit price rounded to whole units for this id before placement begins.
        UiPrefs.INSTANCE.rememberPlacePrice(idGuess, Math.round(unit));
        pricedItemId = idGuess;
        SilentOrderPlace.begin(itemQuery, qty, unit);
    }

    /**
     * Price refreshes advance even without the placement entitlement; order placement advances
     * only with it.
     */
    public void tick(Minecraft client) {
        OrderPriceRefresh.tick(client);
        if (!Entitlements.placeOrder()) return;
        SilentOrderPlace.tick(client);
    }

    /**
     * Cancels a running refresh when button 1 lands on the refresh button's last drawn position;
     * it always returns false.
     */
    public boolean onRefreshClick(Screen screen, MouseButtonEvent event) {
        if (event.button() != 1) return false;
        if (inside(event.x(), event.y(), refreshX, refreshY, refreshW, BAR_H)) {
            OrderPriceRefresh.cancel(Minecraft.getInstance());
        }
        return false;
    }

    /**
     * Called with the result of a refresh. It shows the message and expires the suggestion cache
     * so new prices appear. A fresh result for the current hint item also refills an unedited
     * price.
     */
    public void refreshFinished(String itemId, boolean fresh, String message) {
        status = message;
        sugCacheAt = 0L;
        if (fresh && itemId.equals(hintItemId()) && !priceManuallyEdited) {
            holdKnownPrice(itemId, null);
        }
    }

    private static int findNewOrderSlot(AbstractContainerScreen<?> screen) {
        AbstractContainerMenu menu = screen.getMenu();
        int total = menu.slots.size();
        int playerSlots = total >= 36 ? 36 : 0;
        int end = Math.max(0, total - playerSlots);
        for (int i = 0; i < end; i++) {
            Slot slot = menu.slots.get(i);
            ItemStack stack = slot.getItem();
            if (stack == null || stack.isEmpty()) continue;
            String name = ItemStacks.stripFormatting(ItemStacks.prettyName(stack)).toLowerCase(Locale.ROOT);
            if (name.equals("new order") || name.contains("new order") || name.contains("create new order")) return i;
        }
        for (int i = 0; i < end; i++) {
            Slot slot = menu.slots.get(i);
            ItemStack stack = slot.getItem();
            if (stack == null || stack.isEmpty()) continue;
            String name = ItemStacks.stripFormatting(ItemStacks.prettyName(stack)).toLowerCase(Locale.ROOT);
            if (name.contains("add item") || name.contains("click to add") || name.contains("click to create")) return i;
        }
        return -1;
    }

    /**
     * Resets focus and selection when the screen closes, but keeps the status while a placement is
     * still running.
     */
    public void clearWhenClosed() {
        setTextFocus(FieldFocus.NONE);
        selectedSug = -1;
        if (!SilentOrderPlace.active()) status = "";
        AhPanelChrome.onRelease();
    }

    private static String screenTitle(net.minecraft.client.gui.screens.Screen screen) {
        if (screen == null || screen.getTitle() == null) return "";
        return screen.getTitle().getString().replaceAll("§.", "").replaceAll("\\u00A7.", "").trim();
    }

    /**
     * Returns the fallback for blank or unparsable text, including values beyond the long range.
     */
    private static long parseLong(String s, long fallback) {
        if (s == null || s.isBlank()) return fallback;
        try {
            return Long.parseLong(s.trim());
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Returns a positive unit price or null. When the shared MoneyFmt parser gives nothing
     * positive, it strips $, full-width $, commas, underscores and spaces, then applies a trailing
     * k, m or b multiplier.
     */
    private static Double parseMoney(String s) {
        if (s == null || s.isBlank()) return null;
        String raw = s.trim();
        // shared parser first
        Double v = MoneyFmt.parse(raw);
        if (v != null && v > 0) return v;
        // fallback: numeric + trailing suffix
        String t = raw.replace("$", "").replace("＄", "").replace(",", "").replace("_", "").replace(" ", "").trim();
        if (t.isEmpty()) return null;
        try {
            double mult = 1.0;
            char last = Character.toLowerCase(t.charAt(t.length() - 1));
            // Example: "2.5k" loses the suffix, giving "2.5" × 1,000 = 2,500; a lone "k" leaves
            // nothing and returns null.
            if (last == 'k' || last == 'm' || last == 'b') {
                t = t.substring(0, t.length() - 1).trim();
                if (last == 'k') mult = 1_000.0;
                else if (last == 'm') mult = 1_000_000.0;
                else mult = 1_000_000_000.0;
            }
            if (t.isEmpty()) return null;
            double d = Double.parseDouble(t) * mult;
            return d > 0 && MoneyFmt.isSaneUnit(d) ? d : (d > 0 ? d : null);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String normalizePriceInput(String s) {
        Double v = parseMoney(s);
        if (v == null) return s == null ? "" : s.trim();
        if (Math.abs(v - Math.rint(v)) < 0.001) return String.valueOf((long) Math.rint(v));
        return String.valueOf(v);
    }

    private static String plainMoney(double v) {
        if (!(v > 0) || !Double.isFinite(v)) return "";
        return String.valueOf(Math.round(v));
    }

    private static String stripMoney(String formatted) {
        if (formatted == null) return "";
        return formatted.replace("$", "").replace(",", "").trim();
    }

    /**
     * Toggles every 400 ms and drives the text cursor in drawField.
     */
    private static boolean blink() {
        return (System.currentTimeMillis() / 400L) % 2L == 0L;
    }

    /**
     * Half-open rectangle test, so the right and bottom edges belong to the next box.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Reads a field declared on AbstractContainerScreen by reflection and returns
     * Integer.MIN_VALUE on any failure, which layout treats as missing.
     */
    private static int readInt(Object obj, String name) {
        try {
            Field f = AbstractContainerScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.getInt(obj);
        } catch (Exception ignored) {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Every focus change goes through here so the client's text input manager knows whether this
     * overlay is taking text input.
     */
    private void setTextFocus(FieldFocus value) {
        this.focus = value;
        Minecraft client = Minecraft.getInstance();
        if (client != null) client.textInputManager().onTextInputFocusChange(this, value != FieldFocus.NONE);
    }
}
