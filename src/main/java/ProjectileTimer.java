import app.game.FixedMath;
import app.shape.ArcShape;
import app.shape.LineShape;
import app.shape.Shape;

/**
 * Tracks a shot budget for one item kind. A budget below zero means unlimited shots.
 */
public class ProjectileTimer {
    public Entity owner;
    public Weapon weapon;
    private short damage;
    private short budget;
    private short liveShots;

    public ProjectileTimer(final ClampedScroller owner, final Weapon weapon) {
        this.owner = owner;
        this.weapon = weapon;

        this.resetDamage();
        this.resetBudget();
    }

    public void addDamage(final int amount) {
        // The compound assignment narrows to short, so totals past 32767 wrap negative.
        this.damage += amount;
    }

    public short getDamage() {
        return this.damage;
    }

    public void resetDamage() {
        this.damage = this.weapon.baseDamage;
    }

    public void addBudget(final int levels) {
        // The product is cast to short before adding. With shotCount 3, addBudget(2) adds 6.
        this.budget += (short) (levels * this.weapon.shotCount);
    }

    public void resetBudget() {
        // The budget counts single shots: baseBudget 3 and shotCount 2 give 6.
        this.budget = (short) (this.weapon.baseBudget * this.weapon.shotCount);
        this.liveShots = 0;
    }

    public boolean fire(final int sourceX, final int sourceY, final byte sourceDir, final byte patternDir) {
        if (!this.hasShotsLeft()) return false;

        final long sx_fp = FixedMath.fromLong(sourceX);
        final long sy_fp = FixedMath.fromLong(sourceY);

        for (int i = 0; i < this.weapon.shotCount; i++) {
            long angle_fp = FixedMath.fromLong(this.weapon.shotOffsets[i]);
            if (sourceDir != patternDir) {
                angle_fp = wrapAngle(angle_fp);
            }

            this.spawnShot(sx_fp, sy_fp, angle_fp);

            // Shots are counted only when the budget is limited; countdown releases one per call.
            if (this.isLimited()) this.liveShots++;
        }
        return true;
    }

    public void spawnShot(final long originX_fp, final long originY_fp, final long angle_fp) {
        Shape shape = null;
        // Any shapeType other than 1 or 2 leaves shape null, and startAction still receives it.
        if (this.weapon.shapeType == 1) {
            final LineShape ls = new LineShape();
            ls.setOrigin(originX_fp, originY_fp);
            ls.setSpeed(FixedMath.fromLong(this.weapon.speed));
            ls.setAccel(FixedMath.fromLong(this.weapon.accel));
            ls.setAngle(angle_fp);
            shape = ls;
        } else if (this.weapon.shapeType == 2) {
            final ArcShape as = new ArcShape();
            as.setOrigin(originX_fp, originY_fp);
            as.setArc(FixedMath.fromLong(this.weapon.speed), angle_fp);
            shape = as;
        }
        final GameController gc = GameController.getInstance();
        final Weapon shotType = gc.findWeapon(this.weapon.kindId);
        final UnitMoveAction action = new UnitMoveAction(this, shotType);

        // shotImage is the one-based shot image (shot<n>.png/.sprite); 0 gives -1 and sets no sprite.
        final int imageIndex = shotType.shotImage - 1;
        if (imageIndex >= 0) {
            action.setSprite(gc.shotImages[imageIndex], gc.shotSpriteData[imageIndex]);
        }
        byte dir = 2;
        // Angles within minAngle..maxAngle give direction 1, all others 2.
        if (angle_fp >= Shape.minAngle && angle_fp <= Shape.maxAngle) dir = 1;
        action.startAction(shape, this.damage, dir);
        gc.addMover(action);
    }

    private boolean hasShotsLeft() {
        if (!this.isLimited()) return true; // Unlimited
        final int hitsLeft = this.budget - this.liveShots;
        // Needs at least one full volley. With budget 6 and shotCount 2, liveShots 4 gives 2/2 = 1
        // (allowed), while liveShots 6 gives 0 (refused). shotCount must be nonzero while the
        // budget is limited.
        if (hitsLeft / this.weapon.shotCount > 0) return true;
        return false; // No shots left
    }

    private boolean isLimited() {
        if (this.budget < 0) return false;
        return true;
    }

    public void countdown() {
        if (this.isLimited() && this.liveShots > 0) this.liveShots--;
    }

    public static long wrapAngle(final long angle_fp) {
        // With halfTurn 180 and fullTurn 360, angle 210 gives -30 + 360 = 330. Only one fullTurn is
        // added, so the angle must be no more than one fullTurn above halfTurn.
        long result = Shape.halfTurn - angle_fp;
        if (result < 0L) result += Shape.fullTurn;
        return result;
    }
}
