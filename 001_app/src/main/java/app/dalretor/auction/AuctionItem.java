/*
 * Holds one auction entry as an item id, a display name and a quantity, and turns them into a chat
 * label and an icon stack. The constructors fill a missing id from the name and a missing name
 * from the id, but the fields stay public and writable, so pretty() and icon() check them again.
 */
package app.dalretor.auction;

import app.dalretor.market.AhItemSuggest;

import net.minecraft.world.item.ItemStack;

/** One auction item with its quantity. */
public final class AuctionItem {
    public String itemId;
    public String name;
    public int qty;

    public AuctionItem() { this("dirt", "dirt", 1); }
    public AuctionItem(String name, int qty) { this(guessId(name), name, qty); }

    public AuctionItem(String itemId, String name, int qty) {
        // The id is trimmed, lowercased and stripped of the namespace prefix, so "
        // Minecraft:Diamond " becomes "diamond".
        this.itemId = (itemId == null || itemId.isBlank()) ? guessId(name) : itemId.trim().toLowerCase().replace("minecraft:", "");
        this.name   = (name == null || name.isBlank()) ? this.itemId.replace('_', ' ') : name.trim();
        // Quantities below one become 1, so 0 or -5 both store 1.
        this.qty    = Math.max(1, qty);
    }

    public String label() { return pretty() + " x" + qty; }
    public String pretty() {
        if (name != null && !name.isBlank()) return name;
        return itemId == null ? "item" : itemId.replace('_', ' ');
    }

    public ItemStack icon() {
        ItemStack st = AhItemSuggest.stackOf(itemId);
        // If the stored id finds no stack, the lookup is retried with an id built from the name.
        if (st.isEmpty()) st = AhItemSuggest.stackOf(guessId(name));
        // The stack count is held between 1 and 64, so a quantity of 200 shows as 64.
        if (!st.isEmpty()) st.setCount(Math.min(64, Math.max(1, qty)));
        return st;
    }

    private static String guessId(String name) {
        if (name == null || name.isBlank()) return "dirt";
        // Spaces become underscores, so "Oak Log" gives "oak_log".
        return name.trim().toLowerCase().replace(' ', '_').replace("minecraft:", "");
    }

    @Override public String toString() { return label(); }
}
