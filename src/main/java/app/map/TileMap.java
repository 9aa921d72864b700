package app.map;

import app.game.Rect;
import app.game.TileSheet;
import engine.map.Viewport;

import javax.microedition.lcdui.Graphics;

/**
 * A grid of tiles indexed tiles[x][y], painted through the camera set with setViewport. Sizes
 * are in pixels except the grid size, which is in tiles.
 */
public class TileMap {
	protected TileSheet tileSheet;
	protected Tile[][] tiles;
	protected int tileWidth;
	protected int tileHeight;
	private int columns;
	private int rows;
	private int width;
	private int height;
	private Viewport viewport;
	/** Counts the refresh calls, so a buffering painter can tell when to redraw all. */
	private int version;

	public TileMap(int tileWidth, int tileHeight) {
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
	}

	public void setGridSize(int columns, int rows) {
		this.columns = columns;
		this.rows = rows;
	}

	public void setMapSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setViewport(Viewport viewport) {
		this.viewport = viewport;
	}

	/**
	 * Sets the world area the camera may show; the camera must be set first.
	 */
	public void setCameraBounds(int x, int y, int width, int height) {
		viewport.setBounds(x, y, width, height);
	}

	public Viewport getScreenMapper() {
		return viewport;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getTileWidth() {
		return tileWidth;
	}

	public int getTileHeight() {
		return tileHeight;
	}

	/**
	 * Division truncates toward zero, so with 16 pixel tiles x = -5 gives tile 0, not -1.
	 */
	public int tileX(int x) {
		return x / tileWidth;
	}

	public int tileY(int y) {
		return y / tileHeight;
	}

	public int tileToPixelX(int tileX) {
		return tileX * tileWidth;
	}

	public int tileToPixelY(int tileY) {
		return tileY * tileHeight;
	}

	/**
	 * Returns the tile's collision type, or -1 outside the grid, so that nothing blocks there.
	 */
	public int getTileType(int x, int y) {
		if (x < 0 || y < 0 || x >= columns || y >= rows) {
			return -1;
		}
		// Every cell inside columns by rows must hold a Tile, and tiles must not have been
		// released.
		return tiles[x][y].type;
	}

	// The four tile shapes that BoundsTracker clips against are all the whole tile.
	public Rect solidTileRect(int x, int y) {
		return new Rect(x * tileWidth, y * tileHeight, tileWidth, tileHeight);
	}

	public Rect openTileRect(int x, int y) {
		return solidTileRect(x, y);
	}

	public Rect solidTileRectAlt(int x, int y) {
		return solidTileRect(x, y);
	}

	public Rect openTileRectAlt(int x, int y) {
		return solidTileRect(x, y);
	}

	public void refresh() {
		version++;
	}

	public int getVersion() {
		return version;
	}

	public void release() {
		tileSheet = null;
		tiles = null;
	}

	public void paint(Graphics g) {
		// Snaps the camera position down to its tile; that tile's screen corner is the origin
		// paintTiles draws from.
		int x = viewport.getX() / tileWidth;
		int y = viewport.getY() / tileHeight;
		paintTiles(g, x, y, viewport.toScreenX(x * tileWidth), viewport.toScreenY(y * tileHeight));
	}

	/**
	 * Paints the tiles that a view of the camera's size shows when its top left tile is (x, y),
	 * with that tile's corner at (screenX, screenY). One extra row and column cover a view that
	 * starts inside a tile.
	 */
	public void paintTiles(Graphics g, int x, int y, int screenX, int screenY) {
		// Columns to paint: view width over tile width rounded up, plus one, e.g. 100 over 16
		// gives 7 + 1 = 8, capped at the grid.
		int endX = Math.min(x + (viewport.getWidth() + tileWidth - 1) / tileWidth + 1, columns);
		int endY = Math.min(y + (viewport.getHeight() + tileHeight - 1) / tileHeight + 1, rows);
		// Clamping only the start skips tiles left of the grid while the offsets, counted from x,
		// keep the rest in place.
		for (int tx = Math.max(x, 0); tx < endX; tx++) {
			for (int ty = Math.max(y, 0); ty < endY; ty++) {
				int cell = tiles[tx][ty].cell;
				if (cell >= 0) {
					tileSheet.paintTile(g, cell, 0, screenX + (tx - x) * tileWidth, screenY + (ty - y) * tileHeight, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}
}
