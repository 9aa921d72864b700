/**
 * Holds the switch that lets entities of type 23 start their story (Walker). Nothing sets it yet,
 * so it stays off.
 */
public class PlayerStats {
    private static PlayerStats instance;

    /**
     * False by default; the getter creates the instance on first use.
     */
    public boolean storyEnabled;

    public static PlayerStats getInstance() {
        if (instance == null) {
            instance = new PlayerStats();
        }
        return instance;
    }
}
