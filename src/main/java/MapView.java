/*
 * A tile map that can take its tiles from a tile sheet and grid and work out its own size. It
 * paints through an optional grid background, or uses the superclass drawing if none is set.
 * getTileMask tests the tile type at a point against a bit mask.
 */
import app.game.TileSheet;
import engine.map.GridBackground;
import app.map.Tile;
import app.map.TileMap;

import javax.microedition.lcdui.Graphics;

public class MapView extends TileMap {
	private GridBackground background;

	public MapView(int tileWidth, int tileHeight) {
		super(tileWidth, tileHeight);
	}

	/**
	 * The first index is the column, so 20 by 15 tiles of 16 by 16 give a 320 by 240 map and
	 * camera bounds. An empty array throws.
	 */
	public void setTiles(TileSheet sheet, Tile[][] tiles) {
		super.tileSheet = sheet;
		super.tiles = tiles;
		
		int w = super.tiles.length;
		int h = super.tiles[0].length;
		
		setGridSize(w, h);
		
		w = w * tileWidth;
		h = h * tileHeight;
		
		setMapSize(w, h);
		setCameraBounds(0, 0, w, h);
	}

	public void setBackground(GridBackground background) {
		this.background = background;
	}

	public void update() {
		if (background != null) {
			background.update();
		}
	}

	
	public void paint(Graphics g) {
		if (background != null) {
			background.paint(g, this);
		} else {
			super.paint(g);
		}
	}

	/**
	 * Bits 1, 2, 4, 8 and 16 stand for tile types 0 to 4. The matching bit is returned, or 0 if
	 * none match; for example, mask 6 on a type-2 tile returns 4.
	 */
	public int getTileMask(int x, int y, int mask) {
		int tileType = getTileType(x, y);
		
		if ((mask & 1) != 0 && tileType == 0) {
			return 1;
		}
		
		if ((mask & 2) != 0 && tileType == 1) {
			return 2;
		}
		
		if ((mask & 4) != 0 && tileType == 2) {
			return 4;
		}
		
		if ((mask & 8) != 0 && tileType == 3) {
			return 8;
		}
		
		if ((mask & 16) != 0 && tileType == 4) {
			return 16;
		}
		
		return 0;
	}
}
