package app.scene;

import app.game.FixedMath;
import app.game.Rect;
import app.game.Utils;

/**
 * Tween that spawns sprites inside a rectangular region while reusing the
 * configured angle and scale tweens.
 */
public class RectAnimation extends Tween {
	/** Spawn region for sprite placement. */
	private Rect rect;

	/**
	 * Creates an empty-size rectangle tween; use setRect() or setCenteredSize()
	 * before spawning.
	 */
	public RectAnimation() {
		rect = new Rect();
	}

	/**
	 * Initializes the sprite state for the next spawned particle.
	 */
	public void apply(Sprite sprite) {
		// Rectangle offsets are relative to the tween position, so setCenteredSize keeps the
		// region around the point given to setPosition.
		int ix = posX + Utils.randomBetween(rect.x, rect.x + rect.width);
		int iy = posY + Utils.randomBetween(rect.y, rect.y + rect.height);
		sprite.position.x = FixedMath.fromLong(ix);
		sprite.position.y = FixedMath.fromLong(iy);
		sprite.color = interpolateColor();
		// Angle must run before scale. applyAngle replaces the velocity with a unit vector, and
		// applyScale then multiplies it.
		applyAngle(sprite.velocity);
		applyScale(sprite.velocity);
		sprite.lifeTicks = pickValue();
		sprite.visible = true;
	}

	/**
	 * Configures the spawn rectangle using explicit coordinates and size.
	 */
	public void setRect(int x, int y, int width, int height) {
		rect.set(x, y, width, height);
	}
	/**
	 * Configures a rectangle centered around the current tween position.
	 */
	public void setCenteredSize(int width, int height) {
		// Integer division truncates toward zero, so width 5 gives left -2.
		setRect(-width / 2, -height / 2, width, height);
	}
}
