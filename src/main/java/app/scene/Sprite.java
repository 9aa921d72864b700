package app.scene;

import app.game.FixedMath;
import app.game.FixedVector;

/**
 * One particle managed by the Stage. It tracks both visual state and the scalar
 * values that drive its animation behavior.
 */
public class Sprite {
	/** World location stored in fixed-point coordinates. */
	public FixedVector position;
	/** Current fixed-point velocity. */
	public FixedVector velocity;
	/** Remaining lifetime before the sprite is recycled. */
	public int lifeTicks;
	/** RGB color assigned at spawn time. */
	public int color;
	/** Bounding width used for rendering. */
	public int width;
	/** Bounding height used for rendering. */
	public int height;
	/** Index of the sprite template used by a SpriteGroup. */
	public int index;
	/** General-purpose value slot used for animation effects. */
	public int value;
	/** Signed increment used by the bounce effect. */
	public int step;
	/** Whether this sprite is currently participating in the system. */
	public boolean visible;

	/**
	 * Creates a sprite with reusable vector objects.
	 */
	public Sprite() {
		position = new FixedVector();
		velocity = new FixedVector();
	}

	/**
	 * Returns the current integer screen-space X coordinate.
	 */
	public int getScreenX() {
		// FixedMath.toLong rounds rather than truncates, so a fixed-point 2.5 maps to pixel 3.
		return (int) FixedMath.toLong(position.x);
	}

	/**
	 * Returns the current integer screen-space Y coordinate.
	 */
	public int getScreenY() {
		return (int) FixedMath.toLong(position.y);
	}

	/**
	 * Advances lifetime and hides the sprite when it expires.
	 */
	public void tickLife() {
		lifeTicks--;
		// Clamping at zero means a sprite spawned with zero or negative lifetime is hidden after a
		// single tick.
		if (lifeTicks <= 0) {
			lifeTicks = 0;
			visible = false;
		}
	}

	/**
	 * Moves the tracked value and flips its direction whenever it reaches one of
	 * the provided bounds.
	 */
	public void bounce(int min, int max) {
		// A zero step leaves value unchanged and never flips.
		if (step == 0) return;
		value += step;
		// An out-of-range value snaps to the bound and the direction reverses. With value 250,
		// step 10 and max 255, the result is value 255 and step -10.
		if (value < min) {
			value = min;
			step = -step;
		} else if (value > max) {
			value = max;
			step = -step;
		}
	}
}
