/*
 * Tracks a box made of a base rectangle, a vertical extent and a position offset, and answers
 * collision queries against a tile map and other trackers. Setters only mark the cached box dirty,
 * and getComputedRect rebuilds it on the next read. Every position query except getBaseRect goes
 * through that getter, so queries see the latest setter values. Edge and neighbour strips of the
 * computed box feed the static sweep helpers. slideXStatic and slideYStatic find the first tile
 * matching a mask along a move and pass it to clipRectX or clipRectY, which shorten the move so
 * the edge stops at that tile.
 */
import app.game.Rect;

public final class BoundsTracker {
  /**
   * Untranslated box; the extent growth and the posX/posY offset are applied to it only in
   * recomputeRect.
   */
  private Rect baseRect = new Rect();
  
  private int posX, posY, extent;
  
  /**
   * Derived box, valid only while dirty is false.
   */
  private Rect computedRect = new Rect();
  
  /**
   * Starts false, so getComputedRect returns the empty initial Rect until some setter has run.
   */
  private boolean dirty;
  
  public void setX(int newX) {
    // Comparing first keeps an unchanged coordinate from forcing a rebuild.
    if (this.posX != newX) {
      this.posX = newX;
      markDirty();
    } 
  }
  
  public void setY(int newY) {
    if (this.posY != newY) {
      this.posY = newY;
      markDirty();
    } 
  }
  
  public void setPosition(int newX, int newY) {
    setX(newX);
    setY(newY);
  }
  
  public void setExtent(int extent) {
    // Unlike setX and setY, this marks the box dirty even when the value is unchanged.
    this.extent = extent;
    markDirty();
  }
  
  public void setBounds(int newX, int newY, int newWidth, int newHeight) {
    this.baseRect.set(newX, newY, newWidth, newHeight);
    markDirty();
  }
  
  public void setBounds(Rect rect) {
    setBounds(rect.x, rect.y, rect.width, rect.height);
  }
  
  private void markDirty() {
    this.dirty = true;
  }
  
  private void recomputeRect() {
    // Height grows by extent on the base box before the position offset is added. A fresh Rect
    // replaces the cached one, so a Rect returned earlier keeps its old values.
    this.computedRect = new Rect(this.baseRect);
    this.computedRect.growHeight(this.extent);
    this.computedRect.translate(this.posX, this.posY);
  }
  
  public Rect getComputedRect() {
    // Lazy rebuild: repeated reads with no setter call in between return the same object.
    if (this.dirty) {
      recomputeRect();
      this.dirty = false;
    } 
    return this.computedRect;
  }
  
  public Rect getBaseRect() {
    // Returns the field itself. Changing it through this reference does not set dirty, so use
    // setBounds for changes that getComputedRect must see.
    return this.baseRect;
  }
  
  public int getCenterX() {
    Rect rect = getComputedRect();
    // Half the width is taken by a right shift, which floors for non-negative widths: x 10 with
    // width 15 gives 17.
    return rect.x + (rect.width >> 1);
  }
  
  public int getCenterY() {
    Rect rect = getComputedRect();
    return rect.y + (rect.height >> 1);
  }
  
  private Rect getLeftOfRect() {
    return getComputedRect().leftOf();
  }
  
  private Rect getRightOfRect() {
    return getComputedRect().rightOf();
  }
  
  private Rect getAboveRect() {
    return getComputedRect().above();
  }
  
  private Rect getBelowRect() {
    return getComputedRect().below();
  }
  
  private Rect getLeftRect() {
    return getComputedRect().leftEdge();
  }
  
  private Rect getRightRect() {
    return getComputedRect().rightEdge();
  }
  
  private Rect getTopRect() {
    return getComputedRect().topEdge();
  }
  
  private Rect getBottomRect() {
    return getComputedRect().bottomEdge();
  }
  
  public int slideLeftEdge(int delta, MapView map, int mask) {
    // The left and top slides pass solid false and the right and bottom slides pass true. That
    // flag picks the solid or open tile box (the Alt variants for vertical slides) to clip
    // against.
    return slideXStatic(getLeftRect(), delta, map, mask, false);
  }
  
  public int slideRightEdge(int delta, MapView map, int mask) {
    return slideXStatic(getRightRect(), delta, map, mask, true);
  }
  
  public int slideTopEdge(int delta, MapView map, int mask) {
    return slideYStatic(getTopRect(), delta, map, mask, false);
  }
  
  public int slideBottomEdge(int delta, MapView map, int mask) {
    return slideYStatic(getBottomRect(), delta, map, mask, true);
  }
  
  public int tileMaskLeftOf(MapView map, int mask) {
    return findTileMask(getLeftOfRect(), map, mask);
  }
  
  public int tileMaskRightOf(MapView map, int mask) {
    return findTileMask(getRightOfRect(), map, mask);
  }
  
  public int tileMaskBelow(MapView map, int mask) {
    // Scans the bottom edge strip of the computed box itself, the same strip getBottomRect
    // returns.
    return findTileMaskBelow(getComputedRect(), map, mask);
  }
  
  public int tileMask(MapView map, int mask) {
    return findTileMask(getComputedRect(), map, mask);
  }
  
  public int clipLeftEdge(BoundsTracker other, int delta) {
    // Each edge is clipped against the strip on the facing side of the other tracker, for example
    // this left edge against the other's right-neighbour strip.
    return clipRectX(getLeftRect(), delta, other.getRightOfRect());
  }
  
  public int clipRightEdge(BoundsTracker other, int delta) {
    return clipRectX(getRightRect(), delta, other.getLeftOfRect());
  }
  
  public int clipTopEdge(BoundsTracker other, int delta) {
    return clipRectY(getTopRect(), delta, other.getBelowRect());
  }
  
  public int clipBottomEdge(BoundsTracker other, int delta) {
    return clipRectY(getBottomRect(), delta, other.getAboveRect());
  }
  
  public boolean isOnTopOf(BoundsTracker other) {
    return getBottomRect().intersects(other.getAboveRect());
  }
  
  public boolean overlaps(BoundsTracker other) {
    return getComputedRect().intersects(other.getComputedRect());
  }
  
  public static int slideXStatic(Rect rect, int delta, MapView map, int mask, boolean solid) {
    // A zero delta skips both branches and returns 0.
    int result = delta;
    int startX, startY, endX, endY;
    if (delta > 0) {
      // The sweep area is the rect plus the distance moved, so tiles already under the rect count.
      // Columns are scanned in the direction of motion, so the first match is the nearest one that
      // way.
      Rect area = new Rect(rect.x, rect.y, rect.width + delta, rect.height);
      startX = map.tileX(area.x);
      startY = map.tileY(area.y);
      endX = map.tileX(area.x + area.width - 1);
      endY = map.tileY(area.y + area.height - 1);
      for (int tx = startX; tx <= endX; tx++) {
        for (int ty = startY; ty <= endY; ty++) {
          // Only the first matching tile is used. clipRectX returns delta unchanged if its box
          // does not meet the sweep area.
          if (map.getTileMask(tx, ty, mask) != 0)
            return clipRectX(rect, delta, solid ? map.solidTileRect(tx, ty) : map.openTileRect(tx, ty)); 
        } 
      } 
    } else if (delta < 0) {
      // Moving left, the area starts delta pixels to the left and widens by -delta, and columns
      // are scanned right to left.
      Rect area = new Rect(rect.x + delta, rect.y, rect.width - delta, rect.height);
      startX = map.tileX(area.x);
      startY = map.tileY(area.y);
      endX = map.tileX(area.x + area.width - 1);
      endY = map.tileY(area.y + area.height - 1);
      for (int tx = endX; tx >= startX; tx--) {
        for (int ty = startY; ty <= endY; ty++) {
          if (map.getTileMask(tx, ty, mask) != 0)
            return clipRectX(rect, delta, solid ? map.solidTileRect(tx, ty) : map.openTileRect(tx, ty)); 
        } 
      } 
    } 
    return result;
  }
  
  public static int slideYStatic(Rect rect, int delta, MapView map, int mask, boolean solid) {
    int result = delta;
    int startX, startY, endX, endY;
    if (delta > 0) {
      // Rows are scanned top to bottom here, with columns inside each row, so the nearest row
      // ahead decides.
      Rect area = new Rect(rect.x, rect.y, rect.width, rect.height + delta);
      startX = map.tileX(area.x);
      startY = map.tileY(area.y);
      endX = map.tileX(area.x + area.width - 1);
      endY = map.tileY(area.y + area.height - 1);
      for (int ty = startY; ty <= endY; ty++) {
        for (int tx = startX; tx <= endX; tx++) {
          if (map.getTileMask(tx, ty, mask) != 0)
            return clipRectY(rect, delta, solid ? map.solidTileRectAlt(tx, ty) : map.openTileRectAlt(tx, ty)); 
        } 
      } 
    } else if (delta < 0) {
      // Moving up, the area starts delta pixels above and rows are scanned bottom to top, nearest
      // first.
      Rect area = new Rect(rect.x, rect.y + delta, rect.width, rect.height - delta);
      startX = map.tileX(area.x);
      startY = map.tileY(area.y);
      endX = map.tileX(area.x + area.width - 1);
      int ty = map.tileY(area.y + area.height - 1);
      for (; ty >= startY; ty--) {
        for (int tx = startX; tx <= endX; tx++) {
          if (map.getTileMask(tx, ty, mask) != 0)
            return clipRectY(rect, delta, solid ? map.solidTileRectAlt(tx, ty) : map.openTileRectAlt(tx, ty)); 
        } 
      } 
    } 
    return result;
  }
  
  public static int findTileMask(Rect rect, MapView map, int mask) {
    // x + width - 1 is the last pixel inside the rect, so the tile range below is inclusive at
    // both ends.
    int startX = map.tileX(rect.x);
    int startY = map.tileY(rect.y);
    int endX = map.tileX(rect.x + rect.width - 1);
    int endY = map.tileY(rect.y + rect.height - 1);
    for (int tx = startX; tx <= endX; tx++) {
      for (int ty = startY; ty <= endY; ty++) {
        // Returns the first non-zero getTileMask value, scanning column by column; 0 means no tile
        // in the rect matched.
        int tileBit = map.getTileMask(tx, ty, mask);
        if (tileBit != 0)
          return tileBit; 
      } 
    } 
    return 0;
  }
  
  public static int findTileMaskBelow(Rect rect, MapView map, int mask) {
    return findTileMask(rect.bottomEdge(), map, mask);
  }
  
  public static int clipRectX(Rect rect, int delta, Rect other) {
    Rect intersection = null, area = null;
    int result = delta;
    // Example: rect x 10, width 8, delta 10 gives area 10..27. An intersection starting at x 24
    // yields 24 - (10 + 8) = 6, so the edge stops against the other box.
    if (delta > 0) {
      area = new Rect(rect.x, rect.y, rect.width + delta, rect.height);
      intersection = area.intersect(other);
      if (!intersection.isEmpty())
        result = intersection.x - (area.x + rect.width); 
    } else if (delta < 0) {
      // Example: rect x 30, delta -10 gives area x 20. An intersection ending at x 24 yields 24 -
      // 30 = -6.
      area = new Rect(rect.x + delta, rect.y, rect.width - delta, rect.height);
      intersection = area.intersect(other);
      if (!intersection.isEmpty())
        result = intersection.x + intersection.width - rect.x; 
    } 
    return result;
  }
  
  public static int clipRectY(Rect rect, int delta, Rect other) {
    Rect intersection = null, area = null;
    int result = delta;
    // Mirrors clipRectX on the y axis. A positive delta becomes the gap from the rect's bottom to
    // the intersection's top, and a negative delta the gap from its top to the intersection's
    // bottom.
    if (delta > 0) {
      area = new Rect(rect.x, rect.y, rect.width, rect.height + delta);
      intersection = area.intersect(other);
      if (!intersection.isEmpty())
        result = intersection.y - area.y - rect.height; 
    } else if (delta < 0) {
      area = new Rect(rect.x, rect.y + delta, rect.width, rect.height - delta);
      intersection = area.intersect(other);
      if (!intersection.isEmpty())
        result = intersection.y + intersection.height - rect.y; 
    } 
    return result;
  }
}
