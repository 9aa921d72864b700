/**
 * Holds the flag that lets entities of type 23 apply their status to the player (Walker). Nothing
 * sets it yet, so it stays off.
 */
public class PlayerStats {
    private static PlayerStats instance;

    public boolean flag;

    public static PlayerStats getInstance() {
        if (instance == null) {
            instance = new PlayerStats();
        }
        return instance;
    }
}
