package app.game;

import javax.microedition.lcdui.Graphics;

/**
 * Axis-aligned rectangle used for collision checks and rendering geometry.
 */
public class Rect {
	/** Left edge in world pixels. */
	public int x;

	/** Top edge in world pixels. */
	public int y;

	/** Width in world pixels. */
	public int width;

	/** Height in world pixels. */
	public int height;

	/**
	 * Creates an empty rectangle.
	 */
	public Rect() {
		this(0, 0, 0, 0);
	}

	/**
	 * Creates a rectangle from explicit coordinates and size.
	 *
	 * @param x left edge
	 * @param y top edge
	 * @param width width in pixels
	 * @param height height in pixels
	 */
	public Rect(int x, int y, int width, int height) {
		set(x, y, width, height);
	}

	/**
	 * Creates a rectangle with its top-left corner at the given point.
	 *
	 * @param point top-left corner
	 * @param width width in pixels
	 * @param height height in pixels
	 */
	public Rect(Point point, int width, int height) {
		this(point.x, point.y, width, height);
	}

	/**
	 * Creates a rectangle from two arbitrary corner coordinates.
	 *
	 * @param x1 first corner X value
	 * @param y1 first corner Y value
	 * @param x2 second corner X value
	 * @param y2 second corner Y value
	 * @return normalized rectangle spanning both corners
	 */
	public static Rect fromCorners(int x1, int y1, int x2, int y2) {
		int left;
		int width;

		// Corners are ordered per axis, so width is the plain difference. fromCorners(5, 8, 2, 3)
		// gives left 2, top 3, width 3 and height 5.
		if (x2 >= x1) {
			left = x1;
			width = x2 - x1;
		} else {
			left = x2;
			width = x1 - x2;
		}

		int top;
		int height;

		if (y2 >= y1) {
			top = y1;
			height = y2 - y1;
		} else {
			top = y2;
			height = y1 - y2;
		}

		return new Rect(left, top, width, height);
	}

	/**
	 * Copy constructor.
	 *
	 * @param rect source rectangle
	 */
	public Rect(Rect rect) {
		this(rect.x, rect.y, rect.width, rect.height);
	}

	/**
	 * Updates all rectangle fields.
	 *
	 * @param x left edge
	 * @param y top edge
	 * @param width width in pixels
	 * @param height height in pixels
	 */
	public void set(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/**
	 * Returns the top edge Y value.
	 *
	 * @return top edge
	 */
	public int getTop() {
		return y;
	}

	/**
	 * Returns the rectangle height.
	 *
	 * @return height in pixels
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * Moves the rectangle by the given delta.
	 *
	 * @param dx horizontal translation
	 * @param dy vertical translation
	 */
	public void translate(int dx, int dy) {
		x += dx;
		y += dy;
	}

	/**
	 * Tests whether two rectangles overlap.
	 *
	 * @param other rectangle to test against
	 * @return {@code true} when the rectangles intersect
	 */
	public boolean intersects(Rect other) {
		return Utils.rectsIntersect(x, y, width, height,
				other.x, other.y, other.width, other.height);
	}

	/**
	 * Returns the overlap region between two rectangles.
	 *
	 * @param other rectangle to intersect with
	 * @return intersection rectangle; width or height may be negative when there is no overlap
	 */
	public Rect intersect(Rect other) {
		// Overlapping rectangles (0,0,10,10) and (5,5,10,10) give (5,5,5,5). Disjoint rectangles
		// (0,0,2,2) and (5,0,2,2) give ix 5 and right 2, which makes width -3. hasNegativeSize
		// detects that case.
		int ix = Math.max(x, other.x);
		int iy = Math.max(y, other.y);
		int right = Math.min(x + width, other.x + other.width);
		int bottom = Math.min(y + height, other.y + other.height);
		return new Rect(ix, iy, right - ix, bottom - iy);
	}

	/**
	 * Applies one of eight flip/swap transforms in place.
	 *
	 * @param transform transform index from 0 to 7
	 */
	public void setTransform(int transform) {
		// Cases 1 to 3 mirror the rectangle across the x axis, the y axis, or both. Cases 4 to 7
		// swap the axes first and then mirror. In case 1, (2,3,4,5) becomes top -8, spanning -8 to
		// -3, the mirror of 3 to 8. A value outside 0 to 7 leaves the rectangle unchanged.
		int left = x, top = y, l = left, t = top, w = width, h = height;
		switch (transform) {
			case 0:
				l = left;
				t = top;
				w = width;
				h = height;
				break;
			case 1:
				l = left;
				t = -(height + top);
				w = width;
				h = height;
				break;
			case 2:
				l = -(width + left);
				t = top;
				w = width;
				h = height;
				break;
			case 3:
				l = -(width + left);
				t = -(height + top);
				w = width;
				h = height;
				break;
			case 4:
				l = top;
				t = left;
				w = height;
				h = width;
				break;
			case 5:
				l = -(height + top);
				t = left;
				w = height;
				h = width;
				break;
			case 6:
				l = top;
				t = -(width + left);
				w = height;
				h = width;
				break;
			case 7:
				l = -(height + top);
				t = -(width + left);
				w = height;
				h = width;
				break;
		}
		set(l, t, w, h);
	}

	/**
	 * Indicates whether the rectangle has negative width or height.
	 *
	 * @return {@code true} when the rectangle is invalid
	 */
	public boolean hasNegativeSize() {
		return width < 0 || height < 0;
	}

	/**
	 * Indicates whether the rectangle covers no area, as an intersection of rectangles that only
	 * touch or do not meet.
	 *
	 * @return {@code true} when the width or height is zero or less
	 */
	public boolean isEmpty() {
		return width <= 0 || height <= 0;
	}

	/**
	 * Compares two rectangles by coordinates and size.
	 *
	 * @param obj object to compare
	 * @return {@code true} when the values are equal
	 */
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		// Comparing getClass means an instance of a subclass never equals a plain Rect.
		if (getClass() != obj.getClass()) return false;
		final Rect other = (Rect) obj;
		return ((x == other.x) && (y == other.y) && (width == other.width) && (height == other.height));
	}

	/**
	 * Fills the rectangle on screen, optionally applying a drawing offset.
	 *
	 * @param g target graphics
	 * @param offsetX horizontal screen offset
	 * @param offsetY vertical screen offset
	 */
	public void drawAt(Graphics g, int offsetX, int offsetY) {
		g.fillRect(x + offsetX, y + offsetY, width, height);
	}

	/**
	 * Returns the center X coordinate.
	 *
	 * @return center X in pixels
	 */
	public int getCenterX() {
		// Shifting rounds toward negative infinity, so width 5 gives left + 2 and width -5 gives
		// left - 3.
		return x + (width >> 1);
	}

	/**
	 * Returns the center Y coordinate.
	 *
	 * @return center Y in pixels
	 */
	public int getCenterY() {
		return y + (height >> 1);
	}

	/**
	 * Returns a zero-height rectangle matching the top edge.
	 *
	 * @return top-edge rectangle
	 */
	public Rect topEdge() {
		// The edge rectangles have zero thickness. For top 10 and height 20, topEdge is at y 10,
		// bottomEdge at y 30, above at y 9 and below at y 31.
		return new Rect(x, y, width, 0);
	}

	/**
	 * Returns a zero-height rectangle matching the bottom edge.
	 *
	 * @return bottom-edge rectangle
	 */
	public Rect bottomEdge() {
		return new Rect(x, y + height, width, 0);
	}

	/**
	 * Returns a zero-width rectangle matching the left edge.
	 *
	 * @return left-edge rectangle
	 */
	public Rect leftEdge() {
		return new Rect(x, y, 0, height);
	}

	/**
	 * Returns a zero-width rectangle matching the right edge.
	 *
	 * @return right-edge rectangle
	 */
	public Rect rightEdge() {
		return new Rect(x + width, y, 0, height);
	}

	/**
	 * Returns a zero-height rectangle one pixel above the top edge.
	 *
	 * @return rectangle above
	 */
	public Rect above() {
		return new Rect(x, y - 1, width, 0);
	}

	/**
	 * Returns a zero-height rectangle one pixel below the bottom edge.
	 *
	 * @return rectangle below
	 */
	public Rect below() {
		return new Rect(x, y + height + 1, width, 0);
	}

	/**
	 * Returns a zero-width rectangle one pixel left of the left edge.
	 *
	 * @return rectangle to the left
	 */
	public Rect leftOf() {
		return new Rect(x - 1, y, 0, height);
	}

	/**
	 * Returns a zero-width rectangle one pixel right of the right edge.
	 *
	 * @return rectangle to the right
	 */
	public Rect rightOf() {
		return new Rect(x + width + 1, y, 0, height);
	}

	/** Makes the rectangle n pixels taller, keeping its top edge. */
	public void growHeight(int n) {
		height += n;
	}

	/** Distance from getCenterY() to the bottom edge, also for an odd height. */
	public int getBottomOffset() {
		return height - (height >> 1);
	}

	/** Tests whether other lies wholly inside this rectangle; shared edges count as inside. */
	public boolean containsRect(Rect other) {
		return other.x >= x && other.y >= y && other.x + other.width <= x + width
				&& other.y + other.height <= y + height;
	}
}
