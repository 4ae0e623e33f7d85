/*
 * Caches emote images for live chat text, keyed by asset. The first request for an asset returns
 * null and queues a download on one of two background threads. That thread checks and decodes the
 * PNG, shrinks it to fit 64 pixels and hands it to the client thread, which registers it as a
 * texture. Later requests return that image once registered. The map and serial are used only by
 * image, clear and the task passed to client.execute, not by the download threads.
 */
package app.dalretor.hud;

import app.dalretor.live.LiveRichText;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

final class LiveImageCache {
	static final LiveImageCache INSTANCE = new LiveImageCache();
	private static final int LIMIT = 128;

	record Image(Identifier texture, int width, int height) {}

	private static final class Entry {
		Image image;
	}

	/**
	 * Access order makes get move an asset to the end, so the first key in iteration is the least
	 * recently used one, which the eviction loop in image removes.
	 */
	private final Map<LiveRichText.Asset, Entry> images =
		new LinkedHashMap<>(16, 0.75f, true);
	private final HttpClient http = HttpClient.newBuilder()
		.connectTimeout(Duration.ofSeconds(4))
		.followRedirects(HttpClient.Redirect.NEVER)
		.build();
	/**
	 * When both threads are busy and 32 tasks are waiting, AbortPolicy throws and image skips the
	 * download; that asset's entry then stays empty, returning null, until it is evicted or
	 * cleared.
	 */
	private final ThreadPoolExecutor io = new ThreadPoolExecutor(2, 2,
		0, TimeUnit.SECONDS,
		new ArrayBlockingQueue<>(32),
		r -> {
			Thread t = new Thread(r, "DalreTor-Emote-Images");
			t.setDaemon(true);
			return t;
		},
		new ThreadPoolExecutor.AbortPolicy());
	private long serial;

	Image image(Minecraft client, LiveRichText.Asset asset) {
		Entry cached = images.get(asset);
		if (cached != null) return cached.image;
		Entry entry = new Entry();
		// The new entry goes in before eviction, so it sits last and the loop removes older
		// assets, releasing any texture they had registered.
		images.put(asset, entry);
		while (images.size() > LIMIT) {
			LiveRichText.Asset key = images.keySet().iterator().next();
			Entry old = images.remove(key);
			if (old.image != null) client.getTextureManager().release(old.image.texture());
		}
		try {
			io.execute(() -> load(client, asset, entry));
		} catch (RejectedExecutionException ignored) {
		}
		return null;
	}

	private void load(Minecraft client, LiveRichText.Asset asset, Entry entry) {
		NativeImage image = null;
		try {
			HttpResponse<InputStream> response = http.send(HttpRequest.newBuilder(asset.uri())
					.timeout(Duration.ofSeconds(6))
					.header("Accept", "image/png")
					.GET()
					.build(), HttpResponse.BodyHandlers.ofInputStream());
			byte[] bytes;
			try (InputStream input = response.body()) {
				if (response.statusCode() != 200) throw new IllegalArgumentException();
				// Reading one byte past the 262,144-byte limit lets the size check below tell an
				// oversized body from one that exactly fits.
				bytes = input.readNBytes(262_145);
			}
			// Require the PNG signature and read the IHDR width/height before decoding.
			if (bytes.length < 24 || bytes.length > 262_144
				|| ByteBuffer.wrap(bytes).getLong() != 0x89504E470D0A1A0AL) throw new IllegalArgumentException();
			ByteBuffer dimensions = ByteBuffer.wrap(bytes);
			int width = dimensions.getInt(16);
			int height = dimensions.getInt(20);
			if (width < 1 || height < 1 || width > 512 || height > 512) throw new IllegalArgumentException();
			image = NativeImage.read(bytes);
			if (width > 64 || height > 64) {
				// Example: a 256 by 128 image gives scale 0.25 and a 64 by 32 copy; Math.max keeps
				// a 512 by 1 image at least one pixel high.
				double scale = 64.0d / Math.max(width, height);
				NativeImage small = new NativeImage(
					Math.max(1, (int) (width * scale)), Math.max(1, (int) (height * scale)), false);
				try {
					image.resizeSubRectTo(0, 0, width, height, small);
				} catch (RuntimeException failed) {
					small.close();
					throw failed;
				}
				image.close();
				image = small;
			}
			NativeImage ready = image;
			// Clearing image hands ownership to the client task, so the finally block won't close
			// a picture that task still needs.
			image = null;
			client.execute(() -> {
				// If clear or eviction has dropped or replaced this entry in the meantime, the
				// decoded image is closed and discarded.
				if (images.get(asset) != entry) {
					ready.close();
					return;
				}
				Identifier id = Identifier.fromNamespaceAndPath("dalretor", "live_images/" + serial++);
				try {
					client.getTextureManager().register(id,
						new DynamicTexture(() -> "DalreTor stream image", ready));
					entry.image = new Image(id, ready.getWidth(), ready.getHeight());
				} catch (RuntimeException failed) {
					ready.close();
				}
			});
		} catch (Exception ignored) {
		} finally {
			if (image != null) image.close();
		}
	}

	/**
	 * Pending downloads whose entries are removed here close their images when they reach the
	 * client thread.
	 */
	void clear(Minecraft client) {
		for (Entry entry : images.values()) {
			if (entry.image != null) client.getTextureManager().release(entry.image.texture());
		}
		images.clear();
	}
}
