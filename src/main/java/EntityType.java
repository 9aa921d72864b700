/**
 * Item definition ids (the tables stream's item table) of the shop's offers, which
 * GameController.createTrap makes into pickups. Each id is the prop image the shop shows for the
 * offer: HP (kind 1), skill 1 points (kind 2), skill 2 points (kind 9), the friend buff (kind 8) and
 * the strength buff (kind 7).
 */
public class EntityType {
    public static final int HP_ITEM = 1;
    public static final int SP_ITEM = 3;
    public static final int ATTACK_ITEM = 4;
    public static final int FRIEND_ITEM = 9;
    public static final int STRENGTH_ITEM = 10;
}
