import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import app.game.Atlas;
import app.game.GameCanvas;
import app.game.GraphicsUtil;
import app.game.Rect;
import app.game.ResourceLoader;
import app.game.Sprite;
import app.game.TileSheet;
import app.game.UrlLauncher;
import app.game.Utils;
import app.input.Keys;
import app.text.FrameList;
import app.text.TextLayout;
import app.text.TextPainter;
import app.text.TextScroller;
import app.text.TextStyle;
import common.menu.GridCursor;
import engine.core.SpriteData;

/**
 * The game's canvas and top-level screen owner. It runs the current screen each frame, turns a
 * tap on the screen into the soft key or touch zone under it, and paints the shared dialogs, soft
 * keys, menus and texts.
 */
public class MenuManager extends GameCanvas {
    /** Width and height of the touch areas of the two soft keys in the bottom corners. */
    private static final int SOFT_KEY_WIDTH = 60;
    private static final int SOFT_KEY_HEIGHT = 40;
    /** The HUD slots GameController paints: skill at (193, 16), weapon at (214, 36). */
    private static final int SLOT_SIZE = 24;
    /**
     * The skill slot covers x 193 to 216 and y 16 to 39, and the weapon slot covers x 214 to 237
     * and y 36 to 59. A tap in their shared corner counts for whichever zone is asked.
     */
    private static final int SKILL_SLOT_X = 193;
    private static final int SKILL_SLOT_Y = 16;
    private static final int WEAPON_SLOT_X = 214;
    private static final int WEAPON_SLOT_Y = 36;

    /** Screens after the title. GameController sets 5, the picture (Meter's mode 2), through setScreen. */
    private static final byte SCREEN_MAIN_MENU = 1;
    private static final byte SCREEN_GAME = 2;
    private static final byte SCREEN_SETTINGS = 3;
    private static final byte SCREEN_HELP = 4;
    private static final byte SCREEN_PICTURE = 5;
    /** StageShopScreen's screens: the saved slots (contract list, mode 1), chapter purchase and videos. */
    private static final byte SCREEN_CONTRACTS = 6;
    private static final byte SCREEN_PURCHASE = 7;
    private static final byte SCREEN_VIDEOS = 8;

    /** Menu item texts by label id; 2-4 and 7-9 are the pause menu's items, the rest the main menu's. */
    private static final String[] MENU_LABELS = {
        "新游戏", "读取契约", "商店", "设置", "帮助", "开启关卡", "精彩视频", "返回主菜单", "重新开始", "继续游戏",
        "更多游戏", "退出游戏"
    };
    /** Soft key texts by label id. */
    private static final String[] BUTTON_LABELS = {"", "确定", "返回", "继续", "返回菜单"};
    /** The main menu's items, as label ids. */
    private static final byte[] MAIN_MENU_ITEMS = {0, 1, 5, 6, 3, 4, 10, 11};
    /** The code names no address for "more games": the MIDlet property, else this one. */
    static final String MORE_GAMES_URL = "http://wap.example.com/";
    private static final String HELP_TEXT =
        "方向键或2、4、6、8键移动，2键跳跃，1、3键向左、右跳，5键或确定键攻击，*键使用技能，#键切换武器。"
        + "左软键暂停游戏，右软键打开商店。";

    /**
     * Set by the constructor, so getInstance returns null until the canvas exists and returns the
     * last one built.
     */
    private static MenuManager instance;

    final MIDlet midlet;
    /**
     * Makes onSetup run once, from the first update, not from the constructor.
     */
    private boolean setUp;
    /** The publisher splash (Meter's mode 1) before the title, and the picture of screen 5. */
    private Meter meter;
    private TitleScreen titleScreen;
    /**
     * Stays 0 through the splash and the title; only setScreen changes it.
     */
    private byte screen;
    /** Settings and help go back to the game when they were opened from it. */
    private boolean fromGame;
    private GridCursor mainMenuCursor = new GridCursor(MAIN_MENU_ITEMS.length, 6);

    /** Style of the dialog, story and scrolling texts. */
    public TextStyle textStyle;
    /** Painter of the dialog, story and scrolling texts. */
    public TextPainter textPainter;
    private TextLayout title;
    private final Rect dialogRect = new Rect(12, 110, 216, 100);
    private final TextScroller scroller = new TextScroller();
    private int blinkTicks;

    /** The billing service that the waiting dialogs ask. */
    public final BillingTask callback = new BillingTask();

    private Image logoImage;
    public Image rowImage;
    public Sprite shopSlate;
    public Sprite shopNpc;
    public Sprite shopNpcFrame1;
    public Sprite shopNpcFrame2;
    public Image shopText;
    public Image shopItemBorder;
    public Image slateFlute;
    public Image shopMarker;
    public Image[] shopDescs;
    public TileSheet numberFont;

    /**
     * Nothing is loaded here; loading waits for the first update on the loop thread.
     */
    public MenuManager(MIDlet midlet) {
        this.midlet = midlet;
        instance = this;
    }

    public static MenuManager getInstance() {
        return instance;
    }

    public void onSetup() {
        // The text style on the next line takes the current font, so the font is set first.
        GameCanvas.setFont(GameCanvas.defaultFont);
        this.textStyle = new TextStyle(GameCanvas.getFont(), 0, 2, null);
        this.textPainter = new TextPainter();
        // Needs the painter created on the line above; style 0 draws plain text.
        this.setColors(13817245, 3750201, (byte)0);
        this.loadImages();
        // An IOException in the config or tables stops the rest of setUpGame, but the splash still
        // starts.
        try {
            this.setUpGame();
        } catch (IOException ex) {
            Utils.logException(ex);
        }
        // Created last; while the screen is 0, onTick runs it as the splash.
        this.meter = new Meter();
        this.meter.setMode((byte)1);
    }

    /**
     * What the game needs before any stage, in the order the code requires: the key masks, the
     * config (it sets the key repeat delay), the controller and its tables, then the shared images.
     */
    private void setUpGame() throws IOException {
        BattleScene.initKeys();
        ResourceLoader loader = new ResourceLoader("/r5", false);
        GameController.readConfig(new DataInputStream(new ByteArrayInputStream(loader.load("config.dat").getBytes())));
        GameController controller = GameController.getInstance();
        controller.readTables(new DataInputStream(new ByteArrayInputStream(loader.load("tables.dat").getBytes())));
        controller.loadTouchImages();
        controller.createPauseMenu();
        controller.createHurtGradient();
        // The dust emitters are painted in every stage, so their images come first.
        controller.loadParticleImages();
        controller.createParticles();
        controller.loadPropImages();
        // The record stores (empty on the first start), and the slot list the game's save dialogs open.
        SaveData.getInstance().load();
        StageProgress.getInstance().load();
        StageShopScreen.getInstance().initContractSelector();
        StageShopScreen.getInstance().initContractLabels();
    }

    /** A new game: a fresh state with the first stage's default HP, entering chapter 1, stage 1. */
    private void startNewGame() {
        GameController controller = GameController.getInstance();
        GameState state = new GameState();
        state.maxHp = controller.previousMaxHp(1, 1);
        state.hp = controller.previousHp(1, 1);
        state.posX = -1;
        state.posY = -1;
        state.facing = -1;
        controller.setLevelState(state);
        this.closeMenu();
        // Chapter 1, stage 1, matching the HP lookups above.
        controller.enterStage((byte)1, (byte)1);
        // The chapter's text scrolls before its first stage loads.
        controller.setState((byte)7);
    }

    /** The logo comes from the title's folder; the rest is UI art in /r12. */
    private void loadImages() {
        this.logoImage = new ResourceLoader("/r0", false).load("gameLogo.png").toImage();
        Atlas[] entries = new ResourceLoader("/r12", false).loadAll(new String[] {
            "statisticRow.png", "shopSlate.png", "shopSlate.sprite", "shopNpc.png", "shopNpc.sprite",
            "shopNpcFrame.png", "shopNpcFrame.sprite", "shopText.png", "shopItemBorder.png", "slateFlute.png",
            "shopMarker.png", "shopNum.png", "shopDesc1.png", "shopDesc2.png", "shopDesc3.png",
            "shopDesc4.png", "shopDesc5.png"});
        // The indexes follow the order of the names above, so adding a name shifts every later
        // index.
        this.rowImage = entries[0].toImage();
        this.shopSlate = new Sprite(entries[1].toImage(), new SpriteData(entries[2]));
        this.shopNpc = new Sprite(entries[3].toImage(), new SpriteData(entries[4]));
        Image frameImage = entries[5].toImage();
        SpriteData frameData = new SpriteData(entries[6]);
        // Both frames are built from one image and one SpriteData, each read only once.
        this.shopNpcFrame1 = new Sprite(frameImage, frameData);
        this.shopNpcFrame2 = new Sprite(frameImage, frameData);
        this.shopText = entries[7].toImage();
        this.shopItemBorder = entries[8].toImage();
        this.slateFlute = entries[9].toImage();
        this.shopMarker = entries[10].toImage();
        this.numberFont = TileSheet.split(entries[11].toImage(), 1, 10);
        this.shopDescs = new Image[5];
        // Descriptions 1 to 5 are entries 12 to 16.
        for (int i = 0; i < this.shopDescs.length; i++) {
            this.shopDescs[i] = entries[12 + i].toImage();
        }
    }

    /** Set-up runs on the loop thread before the first tick. */
    protected void update() {
        if (!this.setUp) {
            this.setUp = true;
            this.onSetup();
        }
        // A billing answer reaches its waiting dialog on this thread.
        this.callback.update();
        this.onTick();
    }

    public void onTick() {
        // The meter also holds screen 5's picture. Checking for screen 0 keeps that picture from
        // being run as the splash.
        if (this.meter != null && this.screen == 0) {
            this.meter.update();
            if (this.meter.isFinished()) {
                // Dropping the meter lets the next frame reach the title.
                this.meter = null;
                this.titleScreen = new TitleScreen();
            }
            return;
        }
        if (this.titleScreen != null) {
            this.titleScreen.checkTransition();
            if (this.titleScreen.isFinished()) {
                this.titleScreen = null;
                // This sets screen 1, so neither the splash branch nor the title branch runs
                // again.
                this.enterMainMenu();
            }
            return;
        }
        switch (this.screen) {
            case SCREEN_MAIN_MENU:
                this.updateMainMenu();
                break;
            case SCREEN_GAME:
                GameController.getInstance().update();
                break;
            case SCREEN_SETTINGS:
                this.updateSettings();
                break;
            case SCREEN_HELP:
                this.updateHelp();
                break;
            case SCREEN_PICTURE:
                // setScreen(5) always creates the meter, so it is set here.
                this.meter.update();
                break;
            case SCREEN_CONTRACTS:
                StageShopScreen.getInstance().updateContract();
                break;
            case SCREEN_PURCHASE:
                StageShopScreen.getInstance().update();
                break;
            case SCREEN_VIDEOS:
                StageShopScreen.getInstance().updateOptions();
                // A chosen video has entered its stage: the game screen plays it.
                if (GameController.getInstance().isLoading()) {
                    this.closeMenu();
                }
                break;
        }
    }

    protected void render(Graphics g) {
        if (this.meter != null && this.screen == 0) {
            this.meter.paint(g);
        } else if (this.titleScreen != null) {
            this.titleScreen.paint(g);
        } else if (this.screen == SCREEN_GAME) {
            GameController.getInstance().paint(g);
        } else {
            this.paintScreen(g);
        }
    }

    /** Paints the current screen other than the game. */
    public void paintScreen(Graphics g) {
        // Resets any clip left by earlier painting, so the fill and the screen cover everything.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        switch (this.screen) {
            case SCREEN_MAIN_MENU:
                this.drawLogo(g);
                this.paintMenu(g, false, this.mainMenuCursor, MAIN_MENU_ITEMS);
                // The up mark sits at y 126 and the down mark at 296. They show while the
                // selection is past row 0 or before row 7.
                this.drawScrollMarks(g, GameCanvas.halfScreenWidth, 126, 296, 0, MAIN_MENU_ITEMS.length - 1, this.mainMenuCursor.getSelected());
                this.drawButton(g, (byte)1, (byte)1);
                break;
            case SCREEN_SETTINGS:
                this.drawLogo(g);
                this.paintSettings(g);
                this.drawButton(g, (byte)1, (byte)1);
                this.drawButton(g, (byte)2, (byte)2);
                break;
            case SCREEN_HELP:
                this.paintTextBackground(g);
                this.paintText(g);
                this.drawButton(g, (byte)2, (byte)2);
                break;
            case SCREEN_PICTURE:
                this.meter.paint(g);
                break;
            case SCREEN_CONTRACTS:
                StageShopScreen.getInstance().paintContract(g);
                break;
            case SCREEN_PURCHASE:
                StageShopScreen.getInstance().paint(g);
                break;
            case SCREEN_VIDEOS:
                StageShopScreen.getInstance().paintOverlay(g);
                break;
        }
    }

    /** Screen 5 is the picture that scrolls up and waits for a key (Meter's mode 2). */
    public void setScreen(byte screen) {
        // A new meter on every entry, so the picture always starts from its beginning.
        if (screen == SCREEN_PICTURE) {
            this.meter = new Meter();
            this.meter.setMode((byte)2);
        }
        this.screen = screen;
    }

    public void enterMainMenu() {
        // The menu always opens on its first item.
        this.mainMenuCursor.reset();
        this.setScreen(SCREEN_MAIN_MENU);
    }

    /** Leaves the menus for the game. */
    public void closeMenu() {
        this.setScreen(SCREEN_GAME);
    }

    private void updateMainMenu() {
        // One action per frame: up wins over down, and down wins over confirm.
        if (GameCanvas.controller.isPressed(Keys.UP)) {
            this.mainMenuCursor.moveUp(1);
        } else if (GameCanvas.controller.isPressed(Keys.DOWN)) {
            this.mainMenuCursor.moveDown(1);
        } else if (GameCanvas.controller.isPressed(Keys.OK | Keys.FIRE) || this.isTapped(Keys.OK)) {
            // The switch is on the label id, not the row, so reordering MAIN_MENU_ITEMS keeps each
            // action.
            switch (MAIN_MENU_ITEMS[this.mainMenuCursor.getSelected()]) {
                case 0:
                    this.startNewGame();
                    break;
                case 1:
                    this.openContracts();
                    break;
                case 5:
                    this.openPurchase();
                    break;
                case 6:
                    this.openVideos();
                    break;
                case 3:
                    this.openSettings(false);
                    break;
                case 4:
                    this.openHelp(false);
                    break;
                case 10:
                    // The JAD or manifest property wins over the built-in address.
                    String url = this.midlet.getAppProperty("More-Games-URL");
                    UrlLauncher.getInstance().launch(this.midlet, url != null ? url : MORE_GAMES_URL);
                    break;
                case 11:
                    // MIDP does not call destroyApp after notifyDestroyed, so nothing is saved on
                    // this path.
                    this.midlet.notifyDestroyed();
                    break;
            }
        }
    }

    /** The saved slots to continue from: StageShopScreen's contract list in mode 1. */
    private void openContracts() {
        StageShopScreen shop = StageShopScreen.getInstance();
        // The selector and labels are rebuilt on every opening, not only at start-up.
        shop.initContractSelector();
        shop.initContractLabels();
        shop.startContract((byte)1);
        this.setScreen(SCREEN_CONTRACTS);
    }

    /** The chapter purchase rows: all chapters, then chapters 1 to 3. */
    private void openPurchase() {
        StageShopScreen shop = StageShopScreen.getInstance();
        // The buy button art is loaded again on each opening.
        Atlas[] entries = new ResourceLoader("/r12", false).loadAll(new String[] {"buyButton.png", "buyButton.sprite"});
        Image image = entries[0].toImage();
        SpriteData data = new SpriteData(entries[1]);
        // Four rows: all chapters, then chapters 1 to 3, each with its own button sharing one
        // image and data.
        shop.buttons = new Sprite[4];
        for (int i = 0; i < shop.buttons.length; i++) {
            shop.buttons[i] = new Sprite(image, data);
        }
        shop.initLabels();
        shop.initLevelSelector();
        shop.refreshAndShow();
        this.setScreen(SCREEN_PURCHASE);
    }

    /** The two demo videos; their rows use the contract list's labels. */
    private void openVideos() {
        StageShopScreen shop = StageShopScreen.getInstance();
        shop.initContractLabels();
        shop.resetOptions();
        this.setScreen(SCREEN_VIDEOS);
    }

    /** Any of left, right, OK or fire switches the vibration; back leaves and keeps the setting. */
    private void updateSettings() {
        // Any of the four keys, or a left soft key tap, flips the setting once per press.
        if (GameCanvas.controller.isPressed(Keys.LEFT | Keys.RIGHT | Keys.OK | Keys.FIRE) || this.isTapped(Keys.OK)) {
            SaveData data = SaveData.getInstance();
            data.vibrationOn = !data.vibrationOn;
            if (data.vibrationOn) {
                // Vibrates only when switching on, as feedback.
                GameController.vibrate(200);
            }
        } else if (GameCanvas.controller.isPressed(Keys.BACK) || this.isTapped(Keys.BACK)) {
            // The setting reaches the record store only here, on leaving with back.
            SaveData.getInstance().save();
            this.closeInfo();
        }
    }

    private void paintSettings(Graphics g) {
        int y = 150;
        g.setFont(GameCanvas.getFont());
        GraphicsUtil.drawStringOutline(g, "震动", GameCanvas.halfScreenWidth, y, 14606011, 0, Graphics.BOTTOM | Graphics.HCENTER);
        // The value row's bottom is one font height plus 12 below the label's. For example, with a
        // font height of 16, the label ends at 150 and the value at 178.
        y += GameCanvas.fontHeight + 12;
        GraphicsUtil.drawStringOutline(g, SaveData.getInstance().vibrationOn ? "开" : "关", GameCanvas.halfScreenWidth, y, 16774750, 0, Graphics.BOTTOM | Graphics.HCENTER);
        // Texts are bottom-anchored, so raising y by half a font height puts the arrows level with
        // the value's middle, 170 in that example.
        y -= GameCanvas.fontHeight / 2;
        this.drawBigArrowLeft(g, GameCanvas.halfScreenWidth - 40, y);
        this.drawBigArrowRight(g, GameCanvas.halfScreenWidth + 40, y);
    }

    /** The help text moves up by itself; up speeds it, down moves it back. */
    private void updateHelp() {
        // The text moves 2 up per frame on its own. Holding up makes it 10 up, holding down 6
        // down.
        int scroll = -2;
        if (GameCanvas.controller.isHeld(Keys.UP)) {
            scroll -= 8;
        } else if (GameCanvas.controller.isHeld(Keys.DOWN)) {
            scroll += 8;
        } else if (GameCanvas.controller.isPressed(Keys.BACK) || this.isTapped(Keys.BACK)) {
            this.closeInfo();
        }
        // Applied every frame, including the frame that leaves.
        this.scrollText(scroll);
    }

    public void openSettings(boolean fromGame) {
        this.fromGame = fromGame;
        this.setScreen(SCREEN_SETTINGS);
    }

    public void openHelp(boolean fromGame) {
        this.fromGame = fromGame;
        this.setText(HELP_TEXT);
        this.setScreen(SCREEN_HELP);
    }

    private void closeInfo() {
        if (this.fromGame) {
            this.setScreen(SCREEN_GAME);
        } else {
            this.enterMainMenu();
        }
    }

    /**
     * True on the frame of a tap in the zone: 100 is anywhere, 200 the skill slot, 300 the weapon
     * slot, and other ids are key masks whose soft key area was tapped.
     */
    public boolean isTapped(long zone) {
        // Without a tap this frame, every zone is false.
        if (!GameCanvas.pointerHandler.isTapped()) {
            return false;
        }
        if (zone == 100L) {
            return true;
        }
        int x = GameCanvas.pointerHandler.getX();
        int y = GameCanvas.pointerHandler.getY();
        // The ids 100, 200 and 300 are tested before the key masks, so they are never read as
        // masks.
        if (zone == 200L) {
            return this.isInSlot(x, y, SKILL_SLOT_X, SKILL_SLOT_Y);
        }
        if (zone == 300L) {
            return this.isInSlot(x, y, WEAPON_SLOT_X, WEAPON_SLOT_Y);
        }
        // Only the bottom 40 pixels are soft key area. A zone may combine masks, so OK | BACK
        // matches either corner.
        if (y < GameCanvas.screenHeight - SOFT_KEY_HEIGHT) {
            return false;
        }
        if (x < SOFT_KEY_WIDTH) {
            return (zone & Keys.OK) != 0;
        }
        // For example, on a 240-wide screen the right area starts at x 180. A tap between the two
        // areas matches nothing.
        if (x >= GameCanvas.screenWidth - SOFT_KEY_WIDTH) {
            return (zone & Keys.BACK) != 0;
        }
        return false;
    }

    private boolean isInSlot(int x, int y, int slotX, int slotY) {
        // The lower edges are inclusive and the upper ones exclusive, so a slot is exactly 24
        // pixels wide and high.
        return x >= slotX && x < slotX + SLOT_SIZE && y >= slotY && y < slotY + SLOT_SIZE;
    }

    /** Drops this frame's tap if it was in the zone, so later checks do not see it. */
    public void releaseTouch(long zone) {
        if (this.isTapped(zone)) {
            GameCanvas.pointerHandler.update();
        }
    }

    public boolean isHeldLongerThan(long millis) {
        // Strictly longer: a hold of exactly millis is false.
        return GameCanvas.pointerHandler.getHoldMillis() > millis;
    }

    /** Side 1 is the left soft key and 2 the right one. */
    public void drawButton(Graphics g, byte side, byte label) {
        g.setFont(GameCanvas.getFont());
        // Labels sit 2 pixels above the bottom edge. Any side other than 1 draws on the right.
        int y = GameCanvas.screenHeight - 2;
        if (side == 1) {
            GraphicsUtil.drawStringOutline(g, BUTTON_LABELS[label], 4, y, 16777215, 0, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            GraphicsUtil.drawStringOutline(g, BUTTON_LABELS[label], GameCanvas.screenWidth - 4, y, 16777215, 0, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /** Sets the text of the dialog that drawTitleBar paints. */
    public void setTitle(String text) {
        // Wrapped to 200 pixels, leaving 8 on each side of the 216-wide dialog.
        this.title = this.layoutText(text, this.dialogRect.width - 16);
    }

    public void drawTitleBar(Graphics g) {
        Rect rect = this.dialogRect;
        this.drawFrame(g, rect.x, rect.y, rect.width, rect.height);
        // The text is centred on the dialog, at (120, 160) for the rect above.
        this.textPainter.drawLayout(g, this.title, rect.x + rect.width / 2, rect.y + rect.height / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    /** A dark panel with a light border, for dialogs, boards and banners. */
    public void drawFrame(Graphics g, int x, int y, int width, int height) {
        // The alpha byte 0xE0 makes the panel about 88% opaque.
        GraphicsUtil.fillAlpha(g, x, y, width, height, 0xE0202020);
        g.setColor(13817245);
        // drawRect covers width + 1 by height + 1 pixels, so one is taken off to stay inside the
        // panel.
        g.drawRect(x, y, width - 1, height - 1);
    }

    public int getCenteredY(int height) {
        // For example, a 90-high block on a 320-high screen starts at 115.
        return (GameCanvas.screenHeight - height) / 2;
    }

    public void paintMenuBackground(Graphics g) {
        // Half-transparent black, so the paused game stays visible under the menu.
        GraphicsUtil.fillAlpha(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0x80000000);
    }

    /**
     * Paints the visible items centred on the screen in game, or below the logo in the main menu;
     * the selected one is highlighted.
     */
    public void paintMenu(Graphics g, boolean inGame, GridCursor cursor, byte[] labelIds) {
        int first = cursor.getFirstVisible();
        int last = cursor.getLastVisible();
        int rowHeight = GameCanvas.fontHeight + 10;
        // In game, the visible rows are centred as one block; with a font height of 16, three rows
        // of 26 make 78. The main menu always starts at 130.
        int y = inGame ? this.getCenteredY((last - first + 1) * rowHeight) : 130;
        g.setFont(GameCanvas.getFont());
        for (int i = first; i <= last; i++) {
            // i is an index into the whole list, as is getSelected, so only the visible window is
            // drawn.
            int color = i == cursor.getSelected() ? 16774750 : 14606011;
            GraphicsUtil.drawStringOutline(g, MENU_LABELS[labelIds[i]], GameCanvas.halfScreenWidth, y, color, 0, Graphics.TOP | Graphics.HCENTER);
            y += rowHeight;
        }
    }

    /**
     * Scroll marks of a list: an up arrow left of x at y while value is above min, a down arrow
     * right of x at bottom while it is below max.
     */
    public void drawScrollMarks(Graphics g, int x, int y, int bottom, int min, int max, int value) {
        g.setColor(16774750);
        if (value > min) {
            // Points up, with its tip 6 above y.
            g.fillTriangle(x - 8, y - 6, x - 14, y, x - 2, y);
        }
        if (value < max) {
            // Points down, with its tip 6 below bottom.
            g.fillTriangle(x + 2, bottom, x + 14, bottom, x + 8, bottom + 6);
        }
    }

    public void drawBigArrowLeft(Graphics g, int x, int y) {
        g.setColor(16774750);
        // The tip is at x - 8, the base at x + 8, and 24 pixels tall.
        g.fillTriangle(x - 8, y, x + 8, y - 12, x + 8, y + 12);
    }

    public void drawBigArrowRight(Graphics g, int x, int y) {
        g.setColor(16774750);
        g.fillTriangle(x + 8, y, x - 8, y - 12, x - 8, y + 12);
    }

    public void drawLogo(Graphics g) {
        g.drawImage(this.logoImage, GameCanvas.halfScreenWidth, 8, Graphics.TOP | Graphics.HCENTER);
    }

    /** Starts a text scrolling up from the bottom of the text area. */
    public void setText(String text) {
        // A 16-pixel margin on the left, right and top. The bottom 40 pixels stay clear for the
        // soft key labels, hence the height of screen minus 56.
        this.scroller.setBounds(16, 16, GameCanvas.screenWidth - 32, GameCanvas.screenHeight - 56);
        // Wrapped to the same width as the area.
        this.scroller.setLayout(this.layoutText(text, GameCanvas.screenWidth - 32));
        this.scroller.scrollToBottom();
    }

    /** Once the text has left the top, or is pushed below the bottom, it starts again from the bottom. */
    public void scrollText(int dy) {
        this.scroller.scrollBy(dy);
        Rect bounds = this.scroller.getBounds();
        // A negative dy moves the text up. An offset past the area's lower edge means it was
        // pushed out at the bottom.
        if (this.scroller.isAboveTop() || this.scroller.getOffset() > bounds.y + bounds.height) {
            this.scroller.scrollToBottom();
        }
    }

    public void paintTextBackground(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        Rect bounds = this.scroller.getBounds();
        // The frame sits 4 pixels outside the text area on every side.
        this.drawFrame(g, bounds.x - 4, bounds.y - 4, bounds.width + 8, bounds.height + 8);
    }

    public void paintText(Graphics g) {
        Rect bounds = this.scroller.getBounds();
        // Clips the text to its area, then restores the clip so later painting is not cut.
        GraphicsUtil.saveClip(g);
        g.clipRect(bounds.x, bounds.y, bounds.width, bounds.height);
        this.textPainter.drawLayout(g, this.scroller.getLayout(), GameCanvas.halfScreenWidth, this.scroller.getOffset(), Graphics.TOP | Graphics.HCENTER);
        GraphicsUtil.restoreClip(g);
    }

    /** Colours and draw style (0 plain, 1 shadow, 2 outline) of the texts. */
    public void setColors(int foreground, int background, byte style) {
        this.textPainter.setForeground(foreground);
        this.textPainter.setBackground(background);
        this.textPainter.setDrawStyle(style);
    }

    /** Wraps the text to the width as one page. */
    private TextLayout layoutText(String text, int width) {
        FrameList pages = new FrameList();
        pages.addRow(new String[] {text});
        // An unlimited height keeps the whole text on the one page selected below.
        pages.layout(this.textStyle, width, Integer.MAX_VALUE);
        pages.select(0);
        return pages.getLayout();
    }

    /** The band where banners and the stage title show: its top for a banner of the height. */
    public int getBannerY(int height) {
        // Centres the band a third of the way down. For example, a 40-high banner on a 320-high
        // screen gets 86.
        return GameCanvas.screenHeight / 3 - height / 2;
    }

    public void updateBlink() {
        this.blinkTicks++;
    }

    /** On for four updates, then off for four. */
    public boolean isBlinkOn() {
        // Bit 2 of the count: ticks 0 to 3 are on and 4 to 7 off, repeating every 8, even after
        // the int wraps.
        return (this.blinkTicks & 4) == 0;
    }
}
