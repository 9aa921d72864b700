package app.map;

/**
 * One cell of a tile map: the tile sheet cell it shows (-1 for none) and its collision type, 0 to
 * 4 (MapView.getTileMask turns the types into the bits 1 to 16).
 */
public class Tile {
	/**
	 * Sheet cell to paint; TileMap.paintTiles skips any negative value.
	 */
	final int cell;
	final int type;

	public Tile(int cell, int type) {
		this.cell = cell;
		this.type = type;
	}
}
