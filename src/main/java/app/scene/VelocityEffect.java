package app.scene;

import app.game.FixedMath;
import app.game.FixedVector;

/**
 * Effect that steers sprites toward a configured target point.
 */
public class VelocityEffect extends Effect {
	/** Target X coordinate. */
	private int targetX;
	/** Target Y coordinate. */
	private int targetY;
	/** Fixed-point scalar applied to the normalized direction vector. */
	private long speedScale;

	/**
	 * Updates the destination point used to calculate direction vectors.
	 */
	public void setTarget(int x, int y) {
		targetX = x;
		targetY = y;
	}

	/**
	 * Updates the scalar applied after the direction vector is normalized.
	 */
	public void setSpeedScale(long scale) {
		speedScale = scale;
	}

	/**
	 * Adds a normalized direction vector pointing from the sprite to the target
	 * coordinates.
	 */
	public void apply(Sprite sprite) {
		// A new vector is built each call, so the stored target is never modified. After
		// normalizing, the push depends only on speedScale, not on distance.
		FixedVector vel = new FixedVector(FixedMath.fromLong(targetX), FixedMath.fromLong(targetY));
		vel.subtract(sprite.position);
		vel.normalize();
		vel.scale(speedScale);
		// The push is added rather than assigned, so steering builds up over frames on top of the
		// spawn velocity.
		sprite.velocity.add(vel);
	}
}
