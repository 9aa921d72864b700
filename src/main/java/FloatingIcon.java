/*
 * Shows a number as a row of digit cells from one shared sprite sheet, rising from a map position.
 * setSpriteSheet must run before any draw; each tick lifts the icon two pixels and spends one unit
 * of life.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.TileSheet;
import app.game.Utils;
import engine.map.Viewport;

public class FloatingIcon
{
	private static TileSheet spriteSheet;
	private byte life;
	private boolean expired;
	private int posX;
	private int posY;

	private int[] frames;

	public static void setSpriteSheet(Image image)
	{
		spriteSheet = TileSheet.split(image, 1, 11);
	}

	public static void clearSpriteSheet()
	{
		spriteSheet = null;
	}

	public FloatingIcon(int value, int x, int y)
	{
		int[] digits = Utils.toDigits(value);
		
		frames = new int[digits.length + 1];
		
		for (int i = 0; i < digits.length; i++)
		{
			frames[i] = digits[i];
		}
		
		// trailing cell after the digits
		frames[digits.length] = 10;
		
		this.posX = x;
		this.posY = y;
		this.expired = false;
		// After ten ticks the icon is expired, 20 pixels higher, and tick and draw then do
		// nothing.
		this.life = 10;
	}

	public boolean isExpired()
	{
		return this.expired;
	}

	public void tick()
	{
		if (this.expired)
		{
			return;
		}

		this.posY -= 2;
		this.life--;

		if (this.life <= 0)
		{
			this.expired = true;
		}
	}

	public void draw(Graphics g)
	{
		if (this.expired)
		{
			return;
		}

		Viewport mapper = GameController.getInstance().camera;

		int x = mapper.toScreenX(this.posX);
		int y = mapper.toScreenY(this.posY);

		int anchor = Graphics.HCENTER | Graphics.BOTTOM;
		
		// The anchor puts the map position at the bottom centre of the whole row.
		spriteSheet.drawCells(g, frames, x, y, 0, anchor);
	}
}
