/*
 * Hooks two client chat events. ALLOW_GAME parses each non-overlay game message as a payment,
 * passes any payment to PaymentRuntime and HostAuctionSession, and may then hide divider lines or
 * small incoming pays. MODIFY_GAME recolors payment lines and adds repay buttons. Hiding and
 * restyling need Entitlements.liveAuction(), but passing payments on does not. AuctionPrefs and
 * PaymentPreferences are read for each message, so setting changes apply at once.
 */
package app.dalretor.auction;

import app.dalretor.Entitlements;
import app.dalretor.payments.PaymentPreferences;
import app.dalretor.payments.PaymentRuntime;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/** Client-side chat cleanup: hide small pays, color payment messages, optional repeat buttons. */
public final class ChatPaymentFilter {
    public static final ChatPaymentFilter INSTANCE = new ChatPaymentFilter();
    private boolean registered;

    private ChatPaymentFilter() {}

    public void register() {
        // Registering twice would add second handlers and pass each payment on twice.
        if (registered) return;
        registered = true;
        PaymentRuntime.INSTANCE.init();

        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> {
            if (overlay) return true;
            // Color codes are stripped before parsing and before the divider check.
            String plain = PaymentChatParser.stripColor(message.getString());
            PaymentChatParser.Payment pay = PaymentChatParser.parse(plain);
            if (pay != null) {
                PaymentRuntime.INSTANCE.receive(message, pay);
                HostAuctionSession.INSTANCE.onPayment(pay);
            }
            if (!Entitlements.liveAuction()) return true;

            AuctionPrefs p = AuctionPrefs.INSTANCE;
            // The whole line must be eight or more of these characters, so "========" is hidden
            // and "== Auction ==" is not.
            if (p.hideHashDividers && plain.matches("[#═─=_\\-]{8,}")) return false;

            if (pay == null) return true;
            if (pay.kind != PaymentChatParser.Kind.PAID_YOU) return true;
            // A threshold of zero or less turns hiding off.
            if (p.hidePaidYouBelow <= 0) return true;
            // With hideSmallAlways off, small pays are hidden only while the auction session is
            // RUNNING.
            if (!p.hideSmallAlways && HostAuctionSession.INSTANCE.state() != HostAuctionSession.State.RUNNING) {
                return true;
            }
            // Returning false hides the message. With a threshold of 1000, a pay of 500 is hidden
            // and a pay of 1000 is shown.
            return pay.amount >= p.hidePaidYouBelow;
        });

        // Mod+ cosmetics: recolor payment lines and add repay buttons.
        ClientReceiveMessageEvents.MODIFY_GAME.register((message, overlay) -> {
            if (overlay || !Entitlements.liveAuction()) return message;
            // This handler parses the text without stripping color codes first.
            PaymentChatParser.Payment pay = PaymentChatParser.parse(message.getString());
            if (pay == null) return message;
            AuctionPrefs p = AuctionPrefs.INSTANCE;
            // Starts from an unchanged copy, so buttons can be added even when coloring is off.
            MutableComponent root = message.copy();
            if (p.colorMoneyChat) {
                root = recolor(message, pay.kind == PaymentChatParser.Kind.PAID_YOU
                        ? PaymentPreferences.INSTANCE.incomingColor
                        : PaymentPreferences.INSTANCE.outgoingColor);
            }
            // Without a receipt id no buttons are added, because the command needs the id.
            String id = PaymentRuntime.INSTANCE.receiptId(message);
            if (pay.kind == PaymentChatParser.Kind.PAID_YOU && id != null && PaymentPreferences.INSTANCE.buttons) {
                root.append(Component.literal(" "));
                root.append(button("1:1", id, 1, pay));
                root.append(Component.literal(" "));
                root.append(button("2×", id, 2, pay));
            }
            return root;
        });
    }

    private Component button(String label, String id, int mult, PaymentChatParser.Payment pay) {
        // The click runs "/dalretor-repay <id> <mult>", for example with a multiplier of 2 for the
        // "2×" button.
        String cmd = "dalretor-repay " + id + " " + mult;
        return Component.literal("[" + label + "]").withStyle(Style.EMPTY
                .withColor(0x88FFAA).withUnderlined(true)
                .withClickEvent(new ClickEvent.RunCommand("/" + cmd))
                .withHoverEvent(new HoverEvent.ShowText(Component.literal(
                        "Repay " + pay.player + " ×" + mult
                        + ". Uses your current Send / Fill / Copy setting; repeated sends are blocked.")))
        );
    }

    /**
     * Sets one color on the copied component and, recursively, on every sibling below it,
     * overriding their own colors. Each sibling in the copy's list is replaced with its recolored
     * copy.
     */
    private static MutableComponent recolor(Component message, int rgb) {
        MutableComponent copy = message.copy();
        copy.setStyle(copy.getStyle().withColor(rgb));
        for (int i = 0; i < copy.getSiblings().size(); i++) {
            copy.getSiblings().set(i, recolor(copy.getSiblings().get(i), rgb));
        }
        return copy;
    }
}
