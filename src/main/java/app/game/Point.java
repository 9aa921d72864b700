package app.game;

/**
 * A point in pixels, for example the position of one tile of a sprite cell.
 */
public class Point {
	public int x;

	public int y;

	public Point() {
	}

	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void translate(int dx, int dy) {
		x += dx;
		y += dy;
	}

	/**
	 * Applies one of the eight draw transforms (the codes of Sprite) about the origin, as
	 * Rect.transform does for a rectangle of zero size.
	 *
	 * @param transform transform index from 0 to 7
	 */
	public void setTransform(int transform) {
		// Works on copies so that each case reads the original x and y. Transform 5 turns (3, 1)
		// into (-1, 3).
		int px = x, py = y;
		switch (transform) {
			case 1:
				py = -y;
				break;
			case 2:
				px = -x;
				break;
			case 3:
				px = -x;
				py = -y;
				break;
			case 4:
				px = y;
				py = x;
				break;
			case 5:
				px = -y;
				py = x;
				break;
			case 6:
				px = y;
				py = -x;
				break;
			case 7:
				px = -y;
				py = -x;
				break;
		}
		x = px;
		y = py;
	}
}
