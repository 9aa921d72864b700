/**
 * Item definition ids (the tables stream's item table) of the shop's offers, which
 * GameController.createTrap makes into pickups: HP (kind 1), skill 1 points (kind 2), skill 2
 * points (kind 9), the friend buff (kind 8, action mode 2) and the strength buff (kind 7, action
 * mode 1), in the order of the shop's rows.
 */
public class EntityType {
    public static final int HP_ITEM = 1;
    /**
     * These are item def ids, not ItemDef typeIds: the id 6 item is a kind 2 item, while typeId 6
     * gives a weapon.
     */
    public static final int SP_ITEM = 6;
    public static final int ATTACK_ITEM = 10;
    public static final int FRIEND_ITEM = 4;
    public static final int STRENGTH_ITEM = 3;
}
