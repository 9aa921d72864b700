package app.scene;

import app.game.FixedMath;
import app.game.FixedVector;
import app.game.Utils;
import app.progress.ColorUtil;

/**
 * Controller responsible for initializing newly spawned sprites by randomizing
 * angle, scale, color, and lifetime values.
 */
public abstract class Tween {
	/** Emission X coordinate. */
	protected int posX;
	/** Emission Y coordinate. */
	protected int posY;
	/** Mean direction in integer degrees. */
	protected int baseAngle;
	/** Symmetric angular spread around the mean direction. */
	protected int spread;
	/** Lower bound for randomized scalar velocity magnitude. */
	protected long fromScale;
	/** Upper bound for randomized scalar velocity magnitude. */
	protected long toScale;
	/** Lower bound for randomized integer values such as lifetime. */
	protected int minValue;
	/** Upper bound for randomized integer values such as lifetime. */
	protected int maxValue;
	/** Starting RGB color of the random color range. */
	protected int fromColor;
	/** Ending RGB color of the random color range. */
	protected int toColor;
	/** Enabled flag that allows the tween to be toggled at runtime. */
	protected boolean enabled = true;

	/**
	 * Stores the emission point used by position-driven tween strategies.
	 */
	public void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}

	/**
	 * Sets the center direction for angular sampling.
	 */
	public void setAngle(int angle) {
		baseAngle = angle;
	}

	/**
	 * Sets the half-cone angular spread in degrees.
	 */
	public void setSpread(int spread) {
		// Clamping to 0 to 180 keeps the cone within a full circle.
		spread = spread < 0 ? 0 : (spread > 180 ? 180 : spread);
		this.spread = spread;
	}

	/**
	 * Sets the fixed-point velocity magnitude range.
	 */
	public void setSpeedRange(long from, long to) {
		fromScale = from;
		toScale = to;
	}

	/**
	 * Sets the min/max range used for lifetime randomization.
	 */
	public void setIntervalRange(int min, int max) {
		minValue = min;
		maxValue = max;
	}

	/**
	 * Sets the RGB colors bounding the random sprite color.
	 */
	public void setColors(int from, int to) {
		this.fromColor = from;
		this.toColor = to;
	}

	/**
	 * Writes a randomized unit vector into the given velocity.
	 */
	protected void applyAngle(FixedVector sprVelocity) {
		int angle = baseAngle;
		// The Java % operator keeps the dividend's sign, so -30 % 360 is -30. The next line maps
		// it to 330.
		angle = Utils.randomBetween(angle - spread, angle + spread + 1) % 360;
		angle = ((angle < 0) ? 360+angle : angle);
		// This sets the velocity rather than adding to it, with magnitude 1 until applyScale runs.
		sprVelocity.set(FixedVector.fromPolar(FixedMath.fromLong(1), FixedMath.fromLong(angle)));
	}

	/**
	 * Samples a randomized magnitude and applies it to the sprite velocity.
	 */
	protected void applyScale(FixedVector sprVelocity) {
		// Equal bounds skip sampling and use fromScale exactly.
		long scale = fromScale != toScale ? FixedMath.randomBetween(fromScale, toScale) : fromScale;
		sprVelocity.scale(scale);
	}

	/**
	 * Samples an integer in the configured range, or returns the fixed value when
	 * the range collapses to a single constant.
	 */
	protected int pickValue() {
		// Equal bounds skip sampling and return minValue exactly.
		return minValue != maxValue ? Utils.randomBetween(minValue, maxValue + 1) : minValue;
	}

	/**
	 * Picks a random color between the start and end colors, channel by channel.
	 */
	protected int interpolateColor() {
		// Each channel is sampled on its own, so the result need not lie between the two colors.
		// From 0xFF0000 to 0x0000FF, red and blue vary independently while green stays 0.
		if (fromColor != toColor) {
			int r1 = ColorUtil.red (fromColor), g1 = ColorUtil.green(fromColor), b1 = ColorUtil.blue (fromColor);
			int r2 = ColorUtil.red (toColor),   g2 = ColorUtil.green(toColor),   b2 = ColorUtil.blue (toColor);
			int r = r1, g = g1, b = b1;
			// A channel that matches in both colors is copied without sampling.
			if (r1 != r2) r = Utils.randomBetween(r1, r2 + 1);
			if (g1 != g2) g = Utils.randomBetween(g1, g2 + 1);
			if (b1 != b2) b = Utils.randomBetween(b1, b2 + 1);
			return ColorUtil.rgb(r, g, b);
		} else
			return fromColor;
	}
	/**
	 * Re-enables the tween.
	 */
	public void enable() {
		enabled = true;
	}

	/**
	 * Stops the tween from spawning new sprites.
	 */
	public void disable() {
		// Stage.spawnSprites checks this flag. While it is false, nothing spawns and live sprites
		// run out their lifetimes.
		enabled = false;
	}

	/**
	 * Returns whether this tween currently runs.
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Initializes one sprite in the stage pool.
	 */
	public abstract void apply(Sprite sprite);
}
