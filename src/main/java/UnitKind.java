/**
 * Values of Weapon.unitKind: which marker UnitMoveAction draws ahead of a locked shot, the attack
 * marker for the first kind and the move marker for the second.
 */
public class UnitKind {
    /**
     * Byte values, to match Weapon.unitKind, which is read as one byte.
     */
    public static final byte KIND_FIRST = 1;
    public static final byte KIND_SECOND = 2;
}
