package app.scene;

import javax.microedition.lcdui.Graphics;

/**
 * Base rendering contract for particle systems. Subclasses decide how a Sprite
 * instance is painted for the current simulation state.
 */
public abstract class Drawable {
	/** X offset subtracted from each sprite position before rendering. */
	protected int posX;
	/** Y offset subtracted from each sprite position before rendering. */
	protected int posY;

	/**
	 * Stores the origin offset subtracted from each sprite position when drawing.
	 */
	public void setPosition(int x, int y) {
		// Both drawables subtract this offset in draw. setPosition(10, 0) paints a sprite at world
		// x 50 at screen x 40.
		posX = x;
		posY = y;
	}

	/**
	 * Draws one sprite instance using the supplied graphics context.
	 */
	public abstract void draw(Graphics g, Sprite sprite);
	/**
	 * Optional hook called after all particles are drawn for the current frame.
	 */
	public void update() {}
}
