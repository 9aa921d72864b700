package app.scene;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Drawable that renders each particle with one of a collection of sprite
 * templates, chosen by the particle's index.
 */
public class SpriteGroup extends Drawable {
	/** Collection of sprites available for rendering. */
	private Vector sprites;

	/**
	 * Creates an empty sprite group.
	 */
	public SpriteGroup() {
		sprites = new Vector();
	}

	/**
	 * Adds one sprite template to the group.
	 */
	public void addSprite(app.game.Sprite sprite) {
		sprites.addElement(sprite);
	}

	/**
	 * Returns the number of registered sprite templates.
	 */
	public int getSpriteCount() {
		return sprites.size();
	}

	/**
	 * Returns the sprite template stored at the given index.
	 */
	public app.game.Sprite getSprite(int index) {
		return (app.game.Sprite) sprites.elementAt(index);
	}

	/**
	 * Draws the sprite identified by {@code Sprite.index}, optionally applying
	 * an atlas alpha from {@code Sprite.value}.
	 */
	public void draw(Graphics g, Sprite sprite) {
		// sprite.index must lie in 0 to getSpriteCount() - 1, or Vector.elementAt throws.
		app.game.Sprite spr = (app.game.Sprite) sprites.elementAt(sprite.index);
		int sx = sprite.getScreenX() - posX;
		int sy = sprite.getScreenY() - posY;
		// Templates are shared between particles, so the alpha is set just before each draw.
		// This lets every particle's value pick its own alpha.
		if (spr.usesAtlas())
			spr.setAtlasAlpha(sprite.value);
		spr.drawAt(g, sx, sy);
	}

	/**
	 * Advances the timing state of every contained sprite.
	 */
	public void update() {
		// Stage.draw calls this once per frame, after all particles are painted.
		int count = getSpriteCount();
		for (int i = 0; i < count; i++) {
			app.game.Sprite spr = getSprite(i);
			spr.nextStep();
		}
	}
}
