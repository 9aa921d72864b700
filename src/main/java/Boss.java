/**
 * A stage boss: GameController keeps the one of the stage as activeBoss and shows its value as
 * the boss HP bar. FirstBoss (kind 3) and Mission (kind 4) are the two.
 */
public abstract class Boss extends ClampedScroller {
    /** True while the HP bar shows the boss as just hit. */
    public abstract boolean isHurt();
}
