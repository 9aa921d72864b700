import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.GameCanvas;
import app.game.Rect;
import app.game.Sprite;
import engine.map.Viewport;

/**
 * Singleton panel that draws a layered background, icons, a bar and side
 * arrows around an anchor driven by a mover.
 */
public class StatusPanel {
    // Shared sprite drawn as the background layer (layer 0 or 1).
    public static Sprite barRenderer;
    // Shared animated sprite drawn above the anchor.
    public static Sprite panelRenderer;
    private static StatusPanel instance;

    private UnitMover menu;

    private int baseX;
    private int baseY;

    private StatusPanel() {
        this.menu = new UnitMover();
        // Anchors the mover horizontally centred, 16 pixels above the bottom of the screen.
        this.menu.setPosition(GameCanvas.halfScreenWidth, GameCanvas.screenHeight - 16);
        // The shop's slate and keeper, as StageShopScreen.paintSlots draws them (loaded at start-up).
        barRenderer = MenuManager.getInstance().shopSlate;
        panelRenderer = MenuManager.getInstance().shopNpc;
    }

    public static StatusPanel getInstance() {
        if (instance == null) {
            instance = new StatusPanel();
        }
        return instance;
    }

    public void updateMenu() {
        menu.turnAround();
    }

    public void openMenu() {
        menu.moveDown();
    }

    public void closeMenu() {
        menu.moveLeft();
    }

    public void confirmMenu() {
        menu.stepForward();
    }

    public void cancelMenu() {
        menu.moveRight();
    }

    public void clearMenu() {
        menu.moveUp();
    }

    public void setVisible(boolean visible) {
        menu.commitAnchor(visible);
    }

    public void setLocked(boolean locked) {
        menu.commitAlternateAnchor(locked);
    }

    public byte getMenuState() {
        return menu.getDirection();
    }

    public void paintAll(Graphics g) {
        paintLayer(g, 0);
        paintPanel(g);
    }

    public void paintOverlay(Graphics g) {
        paintLayer(g, 1);
        paintPanel(g);
    }

    /**
     * Fills the base rectangle before drawing the bar sprite, so the sprite draws over the fill.
     */
    private void paintLayer(Graphics g, int layerId) {
        Rect baseSelection = barRenderer.data.getCellRect(0, 0);
        g.setColor(15440670);
        baseSelection.drawAt(g, baseX, baseY);

        barRenderer.drawTransformed(g, layerId, 0, baseX, baseY);
    }

    private void paintPanel(Graphics g) {
        panelRenderer.drawAt(g, baseX, baseY - 263);
        // Advances the animation on every paint, so its speed follows the paint rate, and paintAll
        // and paintOverlay each advance it.
        panelRenderer.nextStep();
    }

    public void drawIcon(Graphics g, Image icon) {
        // Anchor 17 is HCENTER|TOP and 33 is HCENTER|BOTTOM.
        g.drawImage(icon, baseX, baseY - 235, 17);
    }

    public void drawBadge(Graphics g, Image badge) {
        g.drawImage(badge, baseX, baseY - 206, 33);
    }

    public void drawBar(Graphics g, int value, int max, int color) {
        MenuManager.getInstance().drawCursor(g, baseX, baseY - 19, baseY - 18, value, max, color);
    }

    public void drawArrows(Graphics g, boolean showLeft, boolean showRight) {
        int offset = 102;
        int leftX = baseX - offset;
        int rightX = baseX + offset;
        int y = baseY - 143;
        if (showLeft) {
            MenuManager.getInstance().drawBigArrowLeft(g, leftX, y);
        }
        if (showRight) {
            MenuManager.getInstance().drawBigArrowRight(g, rightX, y);
        }
    }

    public Rect computeBounds(Viewport mapper) {
        layout(mapper);
        // Runs layout first, so the bounds match the anchor the next paint will use.
        return new Rect(baseX - GameCanvas.halfScreenWidth, baseY - 205, GameCanvas.screenWidth, 156);
    }

    /**
     * Must run before painting, since all draw offsets come from baseX and baseY.
     */
    public void layout(Viewport mapper) {
        int logicalX = menu.getTargetX();
        int logicalY = menu.getTargetY();
        this.baseX = mapper.toScreenX(logicalX);
        this.baseY = mapper.toScreenY(logicalY);
    }

    public int getBaseX() {
        return baseX;
    }

    public int getBaseY() {
        return baseY;
    }
}
