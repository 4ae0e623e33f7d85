package app.dalretor.hud;

import app.dalretor.DalreTorClientConfig;

/**
 * Shared visual-mode flag used to pick HUD highlight colours without scattering checks through
 * every renderer.
 */
public final class SimpleGlintStyle {

	public static final SimpleGlintStyle INSTANCE = new SimpleGlintStyle();

	/** Style mode; 0 keeps the soft tint off. */
	public int mode = 0;

	private SimpleGlintStyle() {}

	/**
	 * The tint needs both the config flag and a non-zero mode.
	 */
	public boolean softTintEnabled() {
		return DalreTorClientConfig.INSTANCE.softGlint && mode != 0;
	}

	/** HUD accent colour, softened when the tint is enabled. */
	public int hudAccent() {
		return softTintEnabled() ? 0xFFFFB3C6 : 0xFFC0C0FF;
	}
}
