import java.io.DataInputStream;
import java.io.IOException;

/**
 * The boss of chapter 1 (kind 3). It stands where the stage puts it and takes hits until its
 * value is gone; then the chapter ends with the statistics, after which it leaves the fight.
 */
public class FirstBoss extends Boss {
    /** Updates the HP bar shows the boss as hurt after a hit. */
    private static final byte HURT_TIME = 4;

    /** Its monster def; the def's kind is also the boss image id. */
    public MonsterDef data;
    private short startX;
    private short startY;
    private byte startFacing;
    private short hp;
    private byte hurtTicks;

    public FirstBoss() {
        this.entityType = 3;
    }

    /**
     * Stage record: object id (short), monster def id (int), x, y (short), facing (byte), HP
     * (short).
     */
    public void read(final DataInputStream in) throws IOException {
        this.objectId = in.readShort();
        this.data = GameController.getInstance().findMonsterDef(in.readInt());
        this.startX = in.readShort();
        this.startY = in.readShort();
        this.startFacing = in.readByte();
        // HP is read last; init uses it as both the maximum and the starting value.
        this.hp = in.readShort();
    }

    /**
     * Each call restores the stage start: position, facing, full value, state 1, and back in the
     * fight.
     */
    public void init() {
        this.setMaxValue(this.hp);
        this.setValue(this.hp);
        this.setPosition(this.startX, this.startY);
        this.setDirection(this.startFacing);
        this.setState((byte)1);
        this.setActive(true);
    }

    public void update() {
        this.tickStateTime();
        if (this.hurtTicks > 0) {
            --this.hurtTicks;
        }
        // hurtTicks counts down even while paused; only the animation stops.
        if (!this.isPaused()) {
            this.sprite.nextStep();
        }
    }

    /** The last hit ends chapter 1. */
    public void takeDamage(final int amount) {
        this.decreaseValue(amount);
        // Every hit, the last one included, restarts the four hurt updates.
        this.hurtTicks = HURT_TIME;
        if (!this.hasValue()) {
            // State 2 is set before finishChapterOne runs.
            this.setState((byte)2);
            GameController.getInstance().finishChapterOne();
        }
    }

    /**
     * One of its shots hit the player (UnitMoveAction): its shots go one level up, as the player's
     * power mode raises a binding's level (ProjectileTimer.addBudget).
     */
    public void advanceLevel() {
        // Without a binding the hit raises nothing.
        if (this.hasBinding()) {
            this.binding.addBudget(1);
        }
    }

    public boolean isMovable() {
        // Whether it is finished does not matter: the boss is movable while it has value left.
        return this.hasValue();
    }

    public boolean isHurt() {
        return this.hurtTicks > 0;
    }

    /** After the statistics the beaten boss drops out of the HUD and the hit tests. */
    public void resume() {
        this.setActive(false);
    }
}
