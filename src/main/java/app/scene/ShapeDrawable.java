package app.scene;

import javax.microedition.lcdui.Graphics;

/**
 * Drawable implementation that renders vector primitives such as pixels,
 * lines, rectangles, and ellipses.
 */
public class ShapeDrawable extends Drawable {
	/**
	 * Active primitive type: 0 pixel, 1 filled rectangle, 2 rectangle outline,
	 * 3 cross, 4 ellipse outline.
	 */
	private byte shapeType;

	/**
	 * Creates a pixel-based shape drawable.
	 */
	public ShapeDrawable() {
		this((byte) 0);
	}

	/**
	 * Creates a drawable using one of the shape types 0 to 4.
	 */
	public ShapeDrawable(byte shapeType) {
		setShapeType(shapeType);
	}

	/**
	 * Configures the primitive used to render each sprite.
	 */
	public void setShapeType(byte shapeType) {
		this.shapeType = shapeType;
	}

	/**
	 * Draws the configured primitive at the sprite position.
	 */
	public void draw(Graphics g, Sprite sprite) {
		// Subtracting the drawable offset turns world positions into screen positions. The same
		// offset applies to every shape type.
		int sx = sprite.getScreenX() - posX;
		int sy = sprite.getScreenY() - posY;
		g.setColor(sprite.color);
		// A shape type outside 0 to 4 only sets the color and draws nothing.
		switch (shapeType) {
			case 0:
				// A zero-length line paints exactly one pixel.
				g.drawLine(sx, sy, sx, sy);
				break;
			case 1:
				g.fillRect(sx, sy, sprite.width, sprite.height);
				break;
			case 2:
				g.drawRect(sx, sy, sprite.width, sprite.height);
				break;
			case 3: {
				// The halves round down, so width 5 puts the vertical stroke at sx + 2.
				int hw = sprite.width >> 1, hh = sprite.height >> 1;
				g.drawLine(sx, sy + hh, sx + sprite.width, sy + hh);
				g.drawLine(sx + hw, sy, sx + hw, sy + sprite.height);
				break;
			}
			case 4:
				g.drawArc(sx, sy, sprite.width, sprite.height, 0, 360);
				break;
		}
	}
}
