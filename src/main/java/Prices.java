/**
 * Milk prices of the shop's five offers: HP, skill 1, skill 2, the friend and the strength buff.
 */
public class Prices {
    /**
     * Indexed by offer, in the order the class comment lists.
     */
    public static final int[] costs = {20, 30, 30, 50, 50};
}
