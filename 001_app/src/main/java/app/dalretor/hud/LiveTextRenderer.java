/*
 * Draws live chat text from left to right within maxWidth. When the emote option is on, each asset
 * piece is drawn as its cached image; any other piece, or one whose image is not ready, is drawn
 * as its fallback text one grapheme cluster at a time. Drawing stops with an ellipsis at the first
 * item that would not fit. platform draws a 10-pixel icon for the four listed platforms and
 * returns false for any other name.
 */
package app.dalretor.hud;

import app.dalretor.auction.AuctionPrefs;
import app.dalretor.live.LiveRichText;
import app.dalretor.payments.LiveQueue;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

final class LiveTextRenderer {
	private LiveTextRenderer() {}

	static boolean platform(GuiGraphicsExtractor g, String platform, int x, int y) {
		if (!Set.of("twitch", "kick", "youtube", "tiktok").contains(platform)) return false;
		g.blit(Identifier.fromNamespaceAndPath("dalretor",
			"textures/gui/platforms/" + platform + ".png"), x, y, x + 10, y + 10, 0, 1, 0, 1);
		return true;
	}

	static void text(Minecraft client, GuiGraphicsExtractor g, String text, LiveQueue.Event event,
		int x, int y, int maxWidth, int color) {
		int right = x + maxWidth, ellipsis = client.font.width("…");
		for (LiveRichText.Piece part : LiveRichText.pieces(text, event)) {
			LiveImageCache.Image image = part.asset() != null && AuctionPrefs.INSTANCE.liveEmoteImages
				? LiveImageCache.INSTANCE.image(client, part.asset()) : null;
			if (image != null) {
				// Width follows the image's aspect ratio at 10 pixels high, clamped to 5..30: a 32
				// by 16 image gives 20, and a 100 by 10 image gives 30.
				int size = Math.clamp(Math.round(10.0f * image.width() / image.height()), 5, 30);
				if (x + size + 1 > right) {
					// Math.min keeps the ellipsis inside the right edge even when x is already
					// past right minus its width.
					g.text(client.font, "…", Math.min(x, right - ellipsis), y, color, true);
					return;
				}
				g.blit(image.texture(), x, y - 1, x + size, y + 9, 0, 1, 0, 1);
				x += size + 1;
				continue;
			}
			for (String cluster : LiveRichText.graphemes(LiveRichText.fallback(part))) {
				int width = client.font.width(cluster);
				if (x + width > right) {
					g.text(client.font, "…", Math.min(x, right - ellipsis), y, color, true);
					return;
				}
				g.text(client.font, cluster, x, y, color, true);
				x += width;
			}
		}
	}
}
