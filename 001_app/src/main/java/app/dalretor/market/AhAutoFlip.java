package app.dalretor.market;

import net.minecraft.client.Minecraft;

/**
 * Only INSTANCE can exist, because the constructor is private.
 */
public final class AhAutoFlip {
	public static final AhAutoFlip INSTANCE = new AhAutoFlip();

	private AhAutoFlip() {
	}

	public void tick(Minecraft client) {
	}
}
