/**
 * Base for entities that carry a bounded value kept within 0..maxValue, move sideways inside
 * limits governed by four flags, take damage from tile bits and the canvas bottom, and fire shots
 * through an optional projectile timer. setValue records the previous value so callers can compare
 * changes. handleChange picks the next state from the value once the sprite reaches its last step.
 * fireProjectile places shots relative to position and facing.
 */
public abstract class ClampedScroller extends Entity {
  /**
   * Upper bound for value; setMaxValue keeps it at least 1.
   */
  protected short maxValue;
  
  protected short value;
  
  protected short previousValue;
  
  protected ProjectileTimer binding;
  
  /**
   * With these defaults, which resetFlags restores, moveAndClamp limits the box to minBound when
   * moving left and to maxBound when moving right.
   */
  protected boolean freeStart = true;
  
  protected boolean clampStart = false;
  
  protected boolean clampEnd = false;
  
  protected boolean freeEnd = true;
  
  public void setFreeStart(boolean v) {
    this.freeStart = v;
  }
  
  public void setClampStart(boolean v) {
    this.clampStart = v;
  }
  
  public void setClampEnd(boolean v) {
    this.clampEnd = v;
  }
  
  public void setFreeEnd(boolean v) {
    this.freeEnd = v;
  }
  
  public void resetFlags() {
    this.freeStart = true;
    this.clampStart = false;
    this.clampEnd = false;
    this.freeEnd = true;
  }
  
  protected void moveAndClamp(int delta, int minBound, int maxBound) {
    // Limits are tested against the centre plus or minus half the width. Example with default
    // flags in nudge: width 20, x 5, delta -3 gives target 2; 2 - 10 < 0, so target becomes 0 + 10
    // = 10.
    int half = (getBounds()).width >> 1;
    int target = getX() + delta;
    if (delta < 0) {
      if (!this.clampStart && target - half < minBound)
        target = minBound + half; 
      if (!this.freeEnd && target - half < maxBound)
        target = maxBound + half; 
      setX(target);
    } else if (delta > 0) {
      if (!this.freeStart && target + half > minBound)
        target = minBound - half; 
      if (!this.clampEnd && target + half > maxBound)
        target = maxBound - half; 
      setX(target);
    } 
  }
  
  public void nudge(int delta) {
    // A zero delta is ignored; the limits are 0 and the canvas width.
    if (delta != 0)
      moveAndClamp(delta, 0, canvas.getWidth()); 
  }
  
  public abstract boolean isMovable();
  
  public abstract void takeDamage(int paramInt);
  
  protected void handleChange(byte whenValue, byte whenEmpty) {
    byte state = getState();
    // State 1 also advances its state timer on every call.
    if (state == 1)
      tickStateTime(); 
    if (sprite.isLastStep()) {
      if (state == 2) {
        // In state 2 the sprite steps back one frame instead of changing state, so it stays near
        // the end of its animation.
        sprite.setStep(sprite.getStep() - 1);
      } else if (getValue() > 0) {
        setState(whenValue);
      } else {
        setState(whenEmpty);
      } 
    } 
  }
  
  public boolean hasValue() {
    return (this.value > 0);
  }
  
  public void setValue(int newValue) {
    // Out-of-range values are clamped, not rejected: with maxValue 10, setting 14 stores 10.
    // previousValue takes the old value even when nothing changes.
    if (newValue > this.maxValue) {
      newValue = this.maxValue;
    } else if (newValue < 0) {
      newValue = 0;
    } 
    this.previousValue = this.value;
    this.value = (short)newValue;
  }
  
  public short getValue() {
    return this.value;
  }
  
  public void increaseValue(int amount) {
    // Goes through setValue, so the result is clamped and previousValue is updated.
    setValue(this.value + amount);
  }
  
  public void decreaseValue(int amount) {
    setValue(this.value - amount);
  }
  
  public short getPreviousValue() {
    return this.previousValue;
  }
  
  public void setMaxValue(int newMax) {
    // Lowering the maximum does not reduce the current value.
    if (newMax < 1)
      newMax = 1; 
    this.maxValue = (short)newMax;
  }
  
  public short getMaxValue() {
    return this.maxValue;
  }
  
  public void increaseMaxValue(int amount) {
    setMaxValue(this.maxValue + amount);
  }
  
  protected void applyHazards() {
    // A top edge within 16 pixels of the canvas bottom costs the full maxValue.
    if ((getBounds()).y + 16 >= canvas.getHeight()) {
      takeDamage(this.maxValue);
    } else if (isMovable()) {
      // The tile bits under the feet: 8 takes one point, 16 the whole value.
      switch (getFlagBits(24)) {
        case 8:
          takeDamage(1);
          break;
        case 16:
          takeDamage(this.maxValue);
          break;
      } 
    } 
  }
  
  public void hitIfInRange(ClampedScroller other, short range, short amount) {
    // Only movable targets are hit; the range is measured from this entity's bounds.
    if (other.isMovable() && 
      isInRange(other, getBounds(), range))
      applyHit(other, amount, true); 
  }
  
  public ProjectileTimer createBinding(int id) {
    Weapon item = GameController.getInstance().findWeapon(id);
    ProjectileTimer timer = null;
    // An unknown weapon id gives null, so rebind with such an id leaves hasBinding false.
    if (item != null)
      timer = new ProjectileTimer(this, item); 
    return timer;
  }
  
  public void setBinding(ProjectileTimer binding) {
    this.binding = binding;
  }
  
  public void clearBinding() {
    this.binding = null;
  }
  
  public boolean hasBinding() {
    if (this.binding != null)
      return true; 
    return false;
  }
  
  protected void fireProjectile(int offsetX, int offsetY, byte patternDir) {
    if (hasBinding()) {
      byte dir = getFacing();
      // Facing 1 adds offsetX; any other facing mirrors it to the left.
      int shotX = getX() + ((dir == 1) ? offsetX : -offsetX);
      int shotY = getY() + offsetY;
      this.binding.fire(shotX, shotY, dir, patternDir);
    } 
  }
  
  public void rebind(int id) {
    if (hasBinding())
      clearBinding(); 
    setBinding(createBinding(id));
  }
  
  // The entity whose hit landed last (the player's special attack on an enemy, a shot on the player).
  protected Entity attacker;
  
  public void setAttacker(Entity attacker) {
    this.attacker = attacker;
  }
  
  // BattleScene sets it (after a heal, to the value still missing) and flashes the HP bar when it is positive.
  protected short timerValue;
  
  public void setTimerValue(int value) {
    this.timerValue = (short)value;
  }
}
