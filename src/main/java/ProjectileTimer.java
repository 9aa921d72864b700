import app.game.FixedMath;
import app.shape.ArcShape;
import app.shape.LineShape;
import app.shape.Shape;

/**
 * Tracks a shot budget for one item kind. A delay below zero means unlimited shots.
 */
public class ProjectileTimer {
    public Entity world;
    public Weapon unitType;
    private short elapsed;
    private short delay;
    private short remaining;

    public ProjectileTimer(final ClampedScroller world, final Weapon unitType) {
        this.world = world;
        this.unitType = unitType;

        this.resetElapsed();
        this.resetDelay();
    }

    public void addElapsed(final int time) {
        // The compound assignment narrows to short, so totals past 32767 wrap negative.
        this.elapsed += time;
    }

    public short getElapsed() {
        return this.elapsed;
    }

    public void resetElapsed() {
        this.elapsed = this.unitType.initialElapsed;
    }

    public void addDelay(final int delay) {
        // The product is cast to short before adding. With shotCount 3, addDelay(2) adds 6.
        this.delay += (short) (delay * this.unitType.shotCount);
    }

    public void resetDelay() {
        // The budget counts single shots: baseDelay 3 and shotCount 2 give 6.
        this.delay = (short) (this.unitType.baseDelay * this.unitType.shotCount);
        this.remaining = 0;
    }

    public boolean fire(final int sourceX, final int sourceY, final byte sourceDir, final byte targetDir) {
        if (!this.hasShotsLeft()) return false;

        final long sx_fp = FixedMath.fromLong(sourceX);
        final long sy_fp = FixedMath.fromLong(sourceY);

        for (int i = 0; i < this.unitType.shotCount; i++) {
            long angle_fp = FixedMath.fromLong(this.unitType.shotOffsets[i]);
            if (sourceDir != targetDir) {
                angle_fp = wrapAngle(angle_fp);
            }

            this.spawnShot(sx_fp, sy_fp, angle_fp);

            // Shots are counted only when the budget is limited; countdown releases one per call.
            if (this.isActive()) this.remaining++;
        }
        return true;
    }

    public void spawnShot(final long originX_fp, final long originY_fp, final long angle_fp) {
        Shape shape = null;
        // Any shapeType other than 1 or 2 leaves shape null, and startAction still receives it.
        if (this.unitType.shapeType == 1) {
            final LineShape ls = new LineShape();
            ls.setOrigin(originX_fp, originY_fp);
            ls.setSpeed(FixedMath.fromLong(this.unitType.speed));
            ls.setAccel(FixedMath.fromLong(this.unitType.accel));
            ls.setAngle(angle_fp);
            shape = ls;
        } else if (this.unitType.shapeType == 2) {
            final ArcShape as = new ArcShape();
            as.setOrigin(originX_fp, originY_fp);
            as.setArc(FixedMath.fromLong(this.unitType.speed), angle_fp);
            shape = as;
        }
        final GameController gc = GameController.getInstance();
        final Weapon matrix = gc.findWeapon(this.unitType.kindId);
        final UnitMoveAction action = new UnitMoveAction(this, matrix);

        // tierCount is the one-based shot image (shot<n>.png/.sprite); 0 gives -1 and sets no sprite.
        final int dc = matrix.tierCount - 1;
        if (dc >= 0) {
            action.setSprite(gc.shotImages[dc], gc.shotSpriteData[dc]);
        }
        byte dir = 2;
        // Angles within minAngle..maxAngle give direction 1, all others 2.
        if (angle_fp >= Shape.minAngle && angle_fp <= Shape.maxAngle) dir = 1;
        action.startAction(shape, this.elapsed, dir);
        gc.addMover(action);
    }

    private boolean hasShotsLeft() {
        if (!this.isActive()) return true; // Unlimited
        final int hitsLeft = this.delay - this.remaining;
        // Needs at least one full volley. With delay 6 and shotCount 2, remaining 4 gives 2/2 = 1
        // (allowed), while remaining 6 gives 0 (refused). shotCount must be nonzero while the
        // budget is limited.
        if (hitsLeft / this.unitType.shotCount > 0) return true;
        return false; // No shots left
    }

    private boolean isActive() {
        if (this.delay < 0) return false;
        return true;
    }

    public void countdown() {
        if (this.isActive() && this.remaining > 0) this.remaining--;
    }

    public static long wrapAngle(final long angle_fp) {
        // With halfTurn 10, angle 30 and period 360, the result is 340. Only one period is
        // added, so the angle must be no more than one period above halfTurn.
        long result = Shape.halfTurn - angle_fp;
        if (result < 0L) result += Shape.fullTurn;
        return result;
    }
}
