/*
 * Holds one lazily created ToolController and forwards play, reset, activity and level calls to
 * it, plus a one-slot statistics array. Callers reach it only through getInstance. play always
 * passes true as the controller's third argument.
 */
import app.game.ToolController;

public class ToolState {
  private static ToolState instance;
  
  public ToolController controller;
  
  private ToolState() {
    this.controller = new ToolController();
  }
  
  public static ToolState getInstance() {
    if (instance == null)
      instance = new ToolState(); 
    return instance;
  }
  
  public void play(int track, int loops) {
    this.controller.play(track, loops, true);
  }
  
  public void reset() {
    this.controller.reset();
  }
  
  public boolean isActive() {
    return this.controller.isActive();
  }
  
  public void setLevel(int level) {
    this.controller.setLevel(level);
  }
  
  public int getLevel() {
    return this.controller.getLevel();
  }
  
  public static byte STYLE_DEFAULT = -1;
  
  public static byte STYLE_PRIMARY = -1;
  
  public static byte STYLE_SECONDARY = -1;
  
  public static byte STYLE_SELECTED = -1;
  
  public static byte STYLE_HIGHLIGHT = -1;
  
  public static byte STYLE_DISABLED = -1;
  
  public static byte STYLE_HIDDEN = -1;
  
  /** Statistic slot of the deaths (BattleScene adds one when the death animation ends). */
  public static final int DEATHS = 0;
  
  /**
   * Holds one slot, DEATHS. Calling add with any other slot throws ArrayIndexOutOfBoundsException.
   */
  private int[] statistics = new int[1];
  
  public void add(int slot, int amount) {
    this.statistics[slot] += amount;
  }
  
  public byte resolveStyle(int style) {
    byte fallback = STYLE_DEFAULT;
    byte result;
    if (GameController.getInstance().isAlternateMode()) {
      result = STYLE_SELECTED;
    } else {
      result = STYLE_SELECTED;
    } 
    return result;
  }
}
