/*
 * Positions a singleton panel from the target point of a UnitMover, maps that point through a
 * Viewport to screen coordinates, and draws everything at fixed offsets from the result. layout,
 * or computeBounds, which calls it, must run before painting so that baseX and baseY are current.
 * Each slide method forwards a single call to the mover. The two static sprites are taken from
 * MenuManager when the instance is created.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.GameCanvas;
import app.game.Rect;
import app.game.Sprite;
import engine.map.Viewport;

/**
 * Singleton panel that draws a layered background, icons, scroll marks and side
 * arrows around an anchor driven by a mover.
 */
public class StatusPanel {
    // Shared sprite drawn as the background layer (layer 0 or 1).
    public static Sprite slateSprite;
    // Shared animated sprite drawn above the anchor.
    public static Sprite keeperSprite;
    /**
     * Created on first getInstance, and creating it also overwrites both static sprite fields.
     */
    private static StatusPanel instance;

    private UnitMover mover;

    private int baseX;
    private int baseY;

    private StatusPanel() {
        this.mover = new UnitMover();
        // The mover starts at the horizontal center of the screen, 16 pixels above the bottom
        // edge.
        this.mover.setPosition(GameCanvas.halfScreenWidth, GameCanvas.screenHeight - 16);
        // The shop's slate and keeper, as StageShopScreen.paintSlots draws them (loaded at start-up).
        slateSprite = MenuManager.getInstance().shopSlate;
        keeperSprite = MenuManager.getInstance().shopNpc;
    }

    public static StatusPanel getInstance() {
        if (instance == null) {
            instance = new StatusPanel();
        }
        return instance;
    }

    /**
     * Each slide method only makes one mover call. The panel moves on screen only after layout
     * reads the mover's new target.
     */
    public void slideInFromLeft() {
        mover.turnAround();
    }

    public void slideInFromRight() {
        mover.moveDown();
    }

    public void slideInFromTop() {
        mover.moveLeft();
    }

    public void slideOutRight() {
        mover.stepForward();
    }

    public void slideOutLeft() {
        mover.moveRight();
    }

    public void slideOutDown() {
        mover.moveUp();
    }

    public void stepSlideIn(boolean alongX) {
        mover.commitAnchor(alongX);
    }

    public void stepSlideOut(boolean alongX) {
        mover.commitAlternateAnchor(alongX);
    }

    /**
     * The menu state is whatever direction value the mover currently reports.
     */
    public byte getMenuState() {
        return mover.getDirection();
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
     * Fills slateRect before drawing slateSprite, so the sprite draws over the fill.
     */
    private void paintLayer(Graphics g, int layerId) {
        // The background fill uses cell (0, 0) of the slate sprite's data, drawn at the base
        // point.
        Rect slateRect = slateSprite.data.getCellRect(0, 0);
        g.setColor(15440670);
        slateRect.drawAt(g, baseX, baseY);

        slateSprite.drawTransformed(g, layerId, 0, baseX, baseY);
    }

    private void paintPanel(Graphics g) {
        // The keeper is drawn 263 pixels above the base and advanced one animation step for each
        // paintAll or paintOverlay call, so its speed follows the paint rate.
        keeperSprite.drawAt(g, baseX, baseY - 263);
        keeperSprite.nextStep();
    }

    public void drawIcon(Graphics g, Image icon) {
        // Anchor 17 is HCENTER | TOP, centering the icon on baseX. The badge's 33 is HCENTER |
        // BOTTOM.
        g.drawImage(icon, baseX, baseY - 235, 17);
    }

    public void drawBadge(Graphics g, Image badge) {
        g.drawImage(badge, baseX, baseY - 206, 33);
    }

    public void drawScrollMarks(Graphics g, int min, int max, int value) {
        MenuManager.getInstance().drawScrollMarks(g, baseX, baseY - 19, baseY - 18, min, max, value);
    }

    public void drawArrows(Graphics g, boolean showLeft, boolean showRight) {
        // The arrows sit 102 pixels either side of baseX, at baseY - 143.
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
        // Calls layout first, then returns a full-screen-width rect centered on baseX that spans
        // baseY - 205 to baseY - 49.
        return new Rect(baseX - GameCanvas.halfScreenWidth, baseY - 205, GameCanvas.screenWidth, 156);
    }

    public void layout(Viewport mapper) {
        int logicalX = mover.getTargetX();
        int logicalY = mover.getTargetY();
        // The base comes from the mapper, so the same mover target lands at a different screen
        // point when the Viewport changes.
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
