/*
 * Runs one stage of the game as a lazily created singleton driven by a state byte. setState runs
 * the new state's entry hook and only then stores the byte; update and paint both switch on that
 * byte to pick the per-state tick and draw methods. Entering a new stage releases the old one.
 * Loading then rebuilds it in 5 percent steps from a stage file that lists the tile sheet, map,
 * player, bosses, enemies, twenty-five entity lists and traps, and each list later gets sprites
 * from its resource folder. Each playing frame updates triggers, actors, entities, effects and the
 * HUD, moves the camera after the player, and paints the world back to front under the camera
 * clip. Dialogs, pause, statistics, transitions, the hero and the army reuse paintPlaying as their
 * backdrop, while SaveData carries HP, items, weapons and coins from one stage into the next.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.Atlas;
import app.game.FixedMath;
import app.game.GraphicsUtil;
import app.game.Point;
import engine.core.RawImage;
import app.game.Rect;
import app.game.ResourceLoader;
import app.game.GameCanvas;
import app.game.Sprite;
import engine.core.SpriteData;
import app.game.TileSheet;
import app.game.Utils;
import app.progress.PingPongIndex;
import app.progress.ColorGradient;
import app.progress.ColorUtil;
import app.progress.FillBar;
import app.progress.QuadProgress;
import app.input.Keys;
import engine.map.GridBackground;
import engine.map.MapLoader;
import engine.map.ParallaxLayer;
import engine.map.ScreenShake;
import app.map.Tile;
import engine.map.Viewport;
import app.scene.VelocityEffect;
import app.scene.RectAnimation;
import app.scene.Stage;
import app.scene.ShapeDrawable;
import app.scene.SpriteGroup;
import engine.path.PathCursor;
import engine.path.PathSettings;
import engine.path.PathShape;
import common.menu.GridCursor;
import ui.widgets.SlideAnimation;
import ui.widgets.TextLayout;
import ui.widgets.TextRenderer;

/**
 * Only getInstance can build the controller, because the constructor is private; every field below
 * belongs to that one shared instance or is static.
 */
public class GameController {
    /**
     * Falls back to 5 until readConfig replaces it with the value from the config stream.
     */
    public static short defaultGravity = 5;
    /**
     * Holds 2 until readConfig reads its value from the config stream.
     */
    public static short slideFriction = 2;
    /**
     * Set by loadStageData for each stage. It is the horizontal screen margin the camera keeps
     * ahead of a right-moving or right-facing target.
     */
    public static short offsetX;
    /**
     * Read from the stage file; standingScreenY is derived from it as screenHeight minus this
     * value.
     */
    public static short offsetY;
    /**
     * Read from the stage file; crouchingScreenY is derived from it the same way as
     * standingScreenY, for a crouching player.
     */
    public static short crouchOffsetY;
    /**
     * Derived in loadStageData as screenWidth minus offsetX. It is the screen x the camera keeps a
     * left-moving or facing-1 target at.
     */
    public static short leftFacingScreenX;
    /**
     * Screen y the camera places the target at while standing; cameraYFor subtracts it from the
     * target's y.
     */
    public static short standingScreenY;
    /**
     * Screen y used in place of standingScreenY while the player crouches.
     */
    public static short crouchingScreenY;
    /**
     * This field and the ones through spareWeaponScore are filled by readConfig in declaration
     * order; this class only stores them.
     */
    public static short touchRange;
    public static short touchDamage;
    public static short spareHpScore;
    public static short attackBonus;
    public static short speedBonus;
    public static short spareSkillScore;
    public static short spareMaxHpScore;
    public static short spareWeaponScore;
    /**
     * Set on the first getInstance call and never cleared here.
     */
    private static GameController instance;
    /**
     * Tile map created in the constructor with 16 by 16 cells. It is bound to the camera and
     * published as Entity.canvas for all entities.
     */
    public MapView map;
    private GridBackground gridBackground;
    /**
     * Main world view. Parallax layer views and the overlay view are added to it as children by
     * buildMap.
     */
    public Viewport camera;
    /**
     * Full-screen child view of the camera, rebuilt by buildMap. It is enabled only while
     * showOverlay is in force, for example during the statistics panel.
     */
    public Viewport overlayView;
    /**
     * One view per far parallax layer. They exist only on chapter 1 or first-boss stages;
     * otherwise they stay null.
     */
    private Viewport[] farLayerViews;
    /**
     * Views for the cloud layers. They are not added to the camera; updateCamera drifts each one
     * by its speed factor every call.
     */
    private Viewport[] cloudViews;
    private ParallaxLayer[] farLayers;
    private ParallaxLayer[] cloudLayers;
    private ColorGradient skyGradient;
    /**
     * The player. readPlayer replaces it with a new BattleScene each time stage data is read, so a
     * restart never reuses the old object.
     */
    public BattleScene player;
    public FirstBoss firstBoss;
    public Mission secondBoss;
    /**
     * Points at firstBoss or secondBoss once startStage has run; the boss HUD, target search and
     * statistics resume act on it.
     */
    public Boss activeBoss;
    /**
     * CombatUnit instances read from the stage file; updated only when no story is running and
     * time is not stopped.
     */
    public Vector enemies = new Vector();
    /**
     * Trap instances, from the stage file or spawned by addTrap; sumCoins also scans them for
     * coin-bearing kinds.
     */
    public Vector traps = new Vector();
    /**
     * UnitMoveAction instances added through addMover; they are updated and painted with the world
     * and ended by the finishMovers variants.
     */
    public Vector movers = new Vector();
    public Animation hero;
    /**
     * Seven slots filled by createArmy, the first four with kinds 0 to 3 and the rest with a
     * random kind. They stay null until the first summon.
     */
    public Animation[] armyUnits = new Animation[7];
    /**
     * This list and the other entity Vectors down to entitiesType29 are filled by readAllEntities
     * in declaration order, which must match the stage file. findEntity maps a type byte to one of
     * them.
     */
    public Vector platforms = new Vector();
    public Vector hazards = new Vector();
    public Vector entitiesType6To8 = new Vector();
    public Vector chests = new Vector();
    public Vector entitiesType10 = new Vector();
    public Vector entitiesType11 = new Vector();
    public Vector triggerZones = new Vector();
    public Vector switchBlocks = new Vector();
    public Vector portals = new Vector();
    public Vector entitiesType15 = new Vector();
    public Vector checkpoints = new Vector();
    public Vector backProps = new Vector();
    public Vector frontScenery = new Vector();
    public Vector backScenery = new Vector();
    public Vector frontProps = new Vector();
    public Vector backDetails = new Vector();
    public Vector planStarters = new Vector();
    public Vector cameraBounds = new Vector();
    public Vector storyStarters = new Vector();
    public Vector entitiesType24 = new Vector();
    public Vector entitiesType25 = new Vector();
    public Vector entitiesType26 = new Vector();
    public Vector entitiesType27 = new Vector();
    public Vector entitiesType28 = new Vector();
    public Vector entitiesType29 = new Vector();
    /**
     * Effects whose type is not in isTopEffect. updateEffects may freeze some of them, and
     * paintScene draws them after the player.
     */
    public Vector effects = new Vector();
    /**
     * Effects whose type is in isTopEffect. They are updated by updateAll and painted before the
     * player.
     */
    public Vector topEffects = new Vector();
    /**
     * FloatingIcon entries added by addFloatingIcon; they are dropped once expired.
     */
    public Vector floatingIcons = new Vector();
    /**
     * AnimationPlayer popups added by addPopup; they are removed when finished.
     */
    public Vector popups = new Vector();
    /**
     * Shared shake controller that shakeScreen and the statistics slide-in point at the camera.
     */
    public ScreenShake screenShake = new ScreenShake();
    /**
     * Story runner. While it is active it takes over input and replaces the enemy update.
     */
    private BlockBoard story = new BlockBoard();
    public ExtNodeFactory nodeFactory = new ExtNodeFactory();
    /** Tile mask a shot (UnitMoveAction) ends on: the solid tiles (type 1, MapView.getTileMask). */
    public int shotTileMask = 2;
    private TileSheet tileSheet;
    private Tile[][] mapLayer;
    private Image[] farLayerImages;
    private Image[] cloudImages;
    private String tileSheetName;
    private String mapDataName;
    private boolean hasStory;
    private String storyName;
    private Image playerImage;
    private SpriteData playerSpriteData;
    /**
     * Three boss image slots, indexed by boss sprite id minus 1 and filled from the ids in
     * bossIds.
     */
    private Image[] bossImages = new Image[3];
    private SpriteData[] bossSpriteData = new SpriteData[3];
    private short[] bossIds;
    private boolean hasFirstBoss;
    private boolean hasSecondBoss;
    /**
     * Eight enemy image slots indexed by enemy kind minus 1.
     */
    private Image[] enemyImages = new Image[8];
    private SpriteData[] enemySpriteData = new SpriteData[8];
    private short[] enemyIds;
    /**
     * Entity graphics are indexed by entity group id minus 1. Depending on entityUsesImage, an id
     * fills either this Image slot or the matching RawImage slot; its sprite data always goes in
     * entitySpriteData.
     */
    public Image[] entityImages = new Image[52];
    public RawImage[] entityRawImages = new RawImage[52];
    public SpriteData[] entitySpriteData = new SpriteData[52];
    private short[] entityIds;
    private boolean[] entityUsesImage;
    /**
     * Shot sprites. loadShotImages fills only ids 1 to 6, which are slots 0 to 5.
     */
    public Image[] shotImages = new Image[10];
    public SpriteData[] shotSpriteData = new SpriteData[10];
    private short[] shotIds;
    public Image heroImage;
    public SpriteData heroSpriteData;
    public Image[] armyImages = new Image[4];
    public SpriteData[] armySpriteData = new SpriteData[4];
    public RawImage dustImage;
    public SpriteData dustSpriteData;
    public RawImage featherImage;
    public SpriteData featherSpriteData;
    private Image leafImage;
    private SpriteData leafSpriteData;
    /**
     * Static so that createProp, itself static, can give new props their sprite. loadPropImages
     * fills ids 1 to 10.
     */
    public static Image[] propImages = new Image[10];
    public static SpriteData[] propSpriteData = new SpriteData[10];
    /**
     * Current state byte. setState writes it after the entry hook, and update and paint dispatch
     * on it.
     */
    private byte state;
    public byte chapter;
    public byte stage;
    private Image loadingImage;
    /**
     * Drives the player's x during the loading intro and outro walks through its sequencer value.
     */
    private Cursor introMover = new Cursor();
    /**
     * GameState the player is built from in setupPlayer and again in startStage. Callers set it
     * with setLevelState before entering a stage.
     */
    private GameState levelState;
    /**
     * Loading sub-phase: 0 loading, 1 intro walk, 2 waiting for a key, 3 outro walk.
     */
    private byte loadingPhase;
    /**
     * Percent loaded, from 0 to 100 in steps of 5. loadStep uses it as the step selector and
     * paintLoadingBar as the bar height.
     */
    private byte loadingProgress;
    /**
     * Id of the checkpoint entity (type 16) the player has bound to. Zero after clearCheckpoint or
     * when a portal state sets it.
     */
    private short checkpointId;
    /**
     * Snapshot copied in by queueMission. continueFromCheckpoint rebuilds the stage from a copy of
     * it.
     */
    private GameState checkpointState = new GameState();
    /**
     * Id of the portal entity (type 14) being used. Any value above 0 makes isUsingPortal true and
     * stops updateWorld early.
     */
    private short portalId;
    private Sprite hpFullSprite;
    private Sprite hpEmptySprite;
    private Sprite hpLossSprite;
    private Sprite hpGainSprite;
    private Sprite hpFlashSprite;
    private Image milkBorderImage;
    private TileSheet scoreNumbers;
    public TileSheet skillIcons;
    private TileSheet weaponIcons;
    private TileSheet keyIcons;
    private Image slotBorderImage;
    private Image menuArrowImage;
    private Image buyImage;
    public TileSheet touchImages;
    public Sprite touchKeySprite;
    public Sprite touchKeyAltSprite;
    private Image enemyUiImage;
    private SpriteData enemyUiSpriteData;
    private Image gameOverImage;
    private Image continueImage;
    private Image bloodImage;
    private Image bloodSplashImage;
    private Sprite bossHpSprite;
    private Image bossIconImage;
    private Image statisticPanelImage;
    private Image statisticRowImage;
    private TileSheet statisticDigits;
    private TileSheet statisticIcons;
    private TileSheet statisticTexts;
    /**
     * Screen positions of the skill and weapon slots that paintStatusBar draws at; public so other
     * screens can read or move them.
     */
    public int skillSlotX = 193;
    public int skillSlotY = 16;
    public int weaponSlotX = 214;
    public int weaponSlotY = 36;
    /**
     * HUD HP animation state: 1 steady, 2 flash, 3 loss, 4 gain.
     */
    private byte hpState;
    private ColorGradient hurtGradient;
    /**
     * Frame counter of the red edge flash; 0 means no flash is running.
     */
    private short hurtFlashStep;
    /**
     * Score display state: 1 steady, 2 rolling up, 3 rolling down.
     */
    private byte scoreState;
    /**
     * Index of the digit whose roller is currently moving.
     */
    private byte scoreDigitIndex;
    /**
     * Four-entry digit arrays from toDigits. changedDigits marks which positions differ between
     * the previous and current coin count.
     */
    private byte[] previousScoreDigits;
    private byte[] currentScoreDigits;
    private boolean[] changedDigits;
    private SlideAnimation[] digitRollers;
    private TextLayout levelTitleState;
    private TextRenderer levelTitleRenderer;
    /**
     * Item ids passed to paintMenu for drawing. selectPauseItem switches on the cursor index 0 to
     * 5, not on these values.
     */
    public static final byte[] PAUSE_MENU_ITEMS = {9, 8, 2, 3, 4, 7};
    private GridCursor pauseMenu;
    private byte whiteFade;
    /**
     * One speed per cloud layer; the static block parses them once into fixed-point values for
     * updateCamera.
     */
    private static final String[] SPEED_FACTOR_TEXTS = {"0.6", "1", "1.2"};
    private static long[] speedFactors = new long[SPEED_FACTOR_TEXTS.length];
    /**
     * Chapter totals computed by sumStatistics and shown as the targets of the statistics
     * counters.
     */
    private int totalKills = 0;
    private int totalCombo = 0;
    private int totalCoins = 0;
    private int totalScore = 0;
    /**
     * Stage totals taken by countStageTotals at startStage and written into the save by
     * saveProgress.
     */
    private int enemyCount;
    private int enemyHpTotal;
    private int coinTotal;
    private byte checkpointDialogState;
    private byte saveDialogState;
    private byte playPhase;
    private byte previousPlayPhase;
    /**
     * Height in pixels of the black bars at the top and bottom of the screen, driven by the
     * letterbox steps. As a byte it holds at most 127.
     */
    private byte letterboxHeight;
    /**
     * Color and percent alpha of the full-screen flash that paintScene draws while flashing is
     * true.
     */
    private int flashColor;
    private byte flashAlpha;
    private boolean flashing;
    public CountUpNumber[] statCounters;
    /**
     * Countdown of the current wait step; runWait finishes when it reaches 0 or below.
     */
    private int waitTicks;
    /**
     * On video stages this alone decides isControllable.
     */
    private boolean videoControlsEnabled;
    private static final int[] VIDEO_LABEL_COLORS;
    /**
     * Cycles through VIDEO_LABEL_COLORS, one step per paintVideoLabel call.
     */
    public PingPongIndex videoLabelColors = new PingPongIndex(VIDEO_LABEL_COLORS);
    /**
     * Full-screen fill bar that the ending state plays before returning to the menu.
     */
    private FillBar endTransition;
    /**
     * Which transition is running: 1 to a menu screen, 2 into play, 3 to a portal, 4 to game over.
     */
    private byte transitionKind;
    private QuadProgress transition;
    /**
     * Banner announcing that the stage was recorded. It is created on first use and reused
     * afterwards.
     */
    private UnitMover savedBanner;
    /**
     * Ticks the saved banner stays still before it moves on.
     */
    private byte bannerHold;
    /**
     * Hero summon phase: 1 wait, 2 hero animating, 3 white fade.
     */
    private byte heroState;
    private short heroTimer;
    private short armyTimer;
    private byte gameOverState;
    private byte retryState;
    /**
     * Header read by readTables. Its defaultHp is the fallback whenever a saved HP or max HP is
     * missing or 0.
     */
    public LevelHeader config;
    /**
     * Definition tables filled by readTables. Each find method scans one of them linearly by id.
     */
    public MonsterDef[] monsterDefs;
    public SkillDef[] skillDefs;
    public ItemDef[] itemDefs;
    public BuffDef[] buffDefs;
    public Weapon[] weapons;
    public ShopDef[] shopDefs;
    public WeightedTable[] dropDefs;
    private SlideAnimation weaponSlide;
    private byte weaponSlideState;
    private SlideAnimation skillSlide;
    private byte skillSlideState;
    private PathShape skillBorderPath;
    private PathCursor[] skillBorderWalkers;
    private ColorGradient skillBorderGradient;
    private PathShape touchBorderPath;
    private PathCursor[] touchBorderWalkers;
    private ColorGradient touchBorderGradient;
    /**
     * Three dust systems, painted between far parallax layers by paintBackground.
     */
    public Stage[] dustEmitters;
    public Stage featherEmitter;
    public Stage leafEmitter;
    public Stage sparkEmitter;
    private static final byte[] GLOW_RED;
    private static final byte[] GLOW_GREEN;
    private static final byte[] GLOW_BLUE;
    private static final short[] MARK_LEFT;
    private static final short[] MARK_RIGHT;
    private short[] markTops = {188, 182, 233, 250};
    private byte[] markSteps = {1, -3, 5, -2};

    static {
        // Parses each speed text into FixedMath form once, so updateCamera never parses during
        // play.
        for (int i = 0; i < speedFactors.length; ++i) {
            speedFactors[i] = FixedMath.parse(SPEED_FACTOR_TEXTS[i]);
        }
        // Five colors that videoLabelColors steps through.
        VIDEO_LABEL_COLORS = new int[] { 16772737, 13804378, 12025667, 9725234, 7162403 };
        GLOW_RED = new byte[] { 44, 106, 106, 69 };
        GLOW_GREEN = new byte[] { 24, 53, 53, 32 };
        GLOW_BLUE = new byte[] { 11, 40, 40, 21 };
        MARK_LEFT = new short[] { 160, 180, 198, 240 };
        MARK_RIGHT = new short[] { 206, 190, 231, 254 };
    }

    /**
     * Builds the controller on first use. The constructor reads GameCanvas screen sizes, so those
     * must be set before the first call.
     */
    public static GameController getInstance() {
        if (instance == null) {
            instance = new GameController();
        }
        return instance;
    }

    /**
     * Sets up the pieces that outlive every stage: a 16 by 16 grid background, a full-screen
     * camera with scroll ratio 1, the tile map bound to that camera, a placeholder player and both
     * border animations.
     */
    private GameController() {
        this.gridBackground = new GridBackground(GameCanvas.screenWidth, GameCanvas.screenHeight, 16, 16);
        this.camera = new Viewport(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        this.camera.setScrollRatio(1);
        this.map = new MapView(16, 16);
        this.map.setViewport(this.camera);
        this.player = new BattleScene();
        // Entities reach the map through this static field, so it must be set before any entity is
        // created or updated.
        Entity.canvas = this.map;
        this.createSkillBorder();
        this.createTouchBorder();
    }

    /**
     * Reads the global tuning values in a fixed order. The stream must supply exactly these fields
     * in this sequence, or every later value will be misread.
     */
    public static void readConfig(final DataInputStream dataInputStream) throws IOException {
        final short repeatDelay = dataInputStream.readShort();
        GameCanvas.controller.setRepeatDelay(repeatDelay);
        GameController.defaultGravity = dataInputStream.readShort();
        // The path step is stored as text and parsed into fixed point before PathSettings receives
        // it.
        PathSettings.setStep(FixedMath.parse(dataInputStream.readUTF()));
        GameController.slideFriction = dataInputStream.readShort();
        GameController.touchRange = dataInputStream.readShort();
        GameController.touchDamage = dataInputStream.readShort();
        GameController.spareHpScore = dataInputStream.readShort();
        GameController.attackBonus = dataInputStream.readShort();
        GameController.speedBonus = dataInputStream.readShort();
        GameController.spareSkillScore = dataInputStream.readShort();
        GameController.spareMaxHpScore = dataInputStream.readShort();
        GameController.spareWeaponScore = dataInputStream.readShort();
    }

    public boolean isLoading() {
        return this.getState() == 1;
    }

    /**
     * Runs the entry hook for the new state first and only then stores it, so inside the hook
     * getState still returns the old state. States 2, 12 and 14 have no hook and are simply
     * stored.
     */
    public void setState(final byte state) {
        switch (state) {
            case 1: {
                this.enterLoading();
                break;
            }
            case 10: {
                this.enterRetry();
                break;
            }
            case 8: {
                this.enterGameOver();
                break;
            }
            case 5: {
                StageShopScreen.getInstance().enter();
                break;
            }
            case 6: {
                this.openCheckpointDialog();
                break;
            }
            case 9: {
                this.openSaveDialog();
                break;
            }
            case 15: {
                this.enterSavedBanner();
                break;
            }
            case 3: {
                this.enterStatistics();
                break;
            }
            case 4: {
                this.enterPause();
                break;
            }
            case 13: {
                this.enterTransition();
                break;
            }
            case 11: {
                this.enterEnding();
                break;
            }
            case 7: {
                this.openChapterText();
                break;
            }
        }
        this.state = state;
    }

    public byte getState() {
        return this.state;
    }

    /**
     * Runs one tick of whichever state is current. In states 12 and 14 the world keeps moving,
     * because updateHero and updateArmy call updatePlaying themselves.
     */
    public void update() {
        switch (this.state) {
            case 1: {
                this.updateLoading();
                break;
            }
            case 2: {
                this.updatePlaying();
                break;
            }
            case 3: {
                this.updateStatistics();
                break;
            }
            case 4: {
                this.updatePause();
                break;
            }
            case 5: {
                StageShopScreen.getInstance().tick();
                break;
            }
            case 6: {
                this.updateCheckpointDialog();
                break;
            }
            case 7: {
                this.updateChapterText();
                break;
            }
            case 8: {
                this.updateGameOver();
                break;
            }
            case 9: {
                this.updateSaveDialog();
                break;
            }
            case 10: {
                this.updateRetry();
                break;
            }
            case 12: {
                this.updateHero();
                break;
            }
            case 11: {
                this.updateEnding();
                break;
            }
            case 13: {
                this.updateTransition();
                break;
            }
            case 14: {
                this.updateArmy();
                break;
            }
            case 15: {
                this.updateSavedBanner();
                break;
            }
        }
    }

    /**
     * Draws the current state. Most overlays start by calling paintPlaying so the frozen or
     * running world stays visible underneath.
     */
    public void paint(final Graphics graphics) {
        switch (this.state) {
            case 1: {
                this.paintLoading(graphics);
                break;
            }
            case 3: {
                this.paintStatistics(graphics);
                break;
            }
            case 5: {
                StageShopScreen.getInstance().paintShop(graphics);
                break;
            }
            case 2: {
                this.paintPlaying(graphics);
                break;
            }
            case 4: {
                this.paintPause(graphics);
                break;
            }
            case 6: {
                this.paintCheckpointDialog(graphics);
                break;
            }
            case 7: {
                this.paintChapterText(graphics);
                break;
            }
            case 9: {
                this.paintSaveDialog(graphics);
                break;
            }
            case 8: {
                this.paintGameOver(graphics);
                break;
            }
            case 10: {
                this.paintRetry(graphics);
                break;
            }
            case 11: {
                this.paintEnding(graphics);
                break;
            }
            case 12: {
                this.paintHero(graphics);
                break;
            }
            case 15: {
                this.paintSavedBanner(graphics);
                break;
            }
            case 13: {
                this.paintTransition(graphics);
                break;
            }
            case 14: {
                this.paintArmy(graphics);
                break;
            }
        }
    }

    /**
     * Chapters are numbered from 1, so chapter 1 reads index 0 of the name table.
     */
    public static String getChapterName(final int chapter) {
        return GameTexts.chapterNames[chapter - 1];
    }

    /**
     * Both numbers are 1-based; chapter 2 stage 3 reads stageNames[1][2].
     */
    public static String getStageName(final int chapter, final int stage) {
        return GameTexts.stageNames[chapter - 1][stage - 1];
    }

    public static int getChapterCount() {
        return GameTexts.stageNames.length;
    }

    public static int getStageCount(final int chapter) {
        return GameTexts.stageNames[chapter - 1].length;
    }

    public boolean isCurrentStage(final int chapter, final int stage) {
        return this.chapter == chapter && this.stage == stage;
    }

    /**
     * recordStage skips these three stages, so they never enter the record list.
     */
    public boolean isUnrecordedStage(final int chapter, final int stage) {
        return (chapter == 4 && stage == 1) || (chapter == 5 && stage == 1) || (chapter == 4 && stage == 2);
    }

    public boolean hasBoss() {
        return this.hasFirstBoss || this.hasSecondBoss;
    }

    /**
     * Reloading the stage already in play only resets its objects through restartStage and keeps
     * the loaded images. Any other stage releases everything, stores the new numbers and starts
     * loading in state 1.
     */
    public void enterStage(final byte chapter, final byte stage) {
        if (this.chapter == chapter && this.stage == stage) {
            this.restartStage();
        }
        else {
            this.releaseStage();
            this.chapter = chapter;
            this.stage = stage;
            this.loadLoadingImage();
            this.setState((byte)1);
        }
    }

    /**
     * Picks the picture shown above the loading bar: one file for chapters 1 and 4, another for
     * every other chapter.
     */
    private void loadLoadingImage() {
        final ResourceLoader resourceLoader = new ResourceLoader("/r12", false);
        String[] names;
        if (this.chapter != 1 && this.chapter != 4) {
            names = new String[] { "oxls.png" };
        }
        else {
            names = new String[] { "spider.png" };
        }
        this.loadingImage = resourceLoader.loadAll(names)[0].toImage();
    }

    private void releaseLoadingImage() {
        this.loadingImage = null;
    }

    /**
     * Rebuilds the current stage without reloading any images. Objects are released, the stage
     * file is read again to recreate the player, bosses, enemies, entities and traps, and they are
     * then bound to the sprites still loaded, in the same order loadStep uses.
     */
    private void restartStage() {
        this.releasePlayer(false, true);
        this.releaseBosses(false, true);
        this.releaseEnemies(false, true);
        this.releaseEntities(false, true);
        this.releaseShots(false, true);
        this.releaseTraps(false, true);
        this.releaseEffects(false, true);
        this.releaseArmy(false, true);
        this.popups.removeAllElements();
        this.floatingIcons.removeAllElements();
        ToolState.getInstance().reset();
        this.loadStageData();
        // buildMap adds the parallax and overlay views to the camera again.
        this.camera.removeChildren();
        // loadMap is not called here, so the tile sheet, map layer and parallax images from the
        // first load are reused.
        this.buildMap();
        this.setupPlayer();
        if (this.hasBoss()) {
            this.setupBosses();
        }
        this.setupEnemies();
        this.setupAllEntities();
        this.setupTraps();
        this.startStage();
    }

    /**
     * Runs after the portal transition. It saves this stage, records the target stage, and builds
     * the target's starting state from the save of the stage before the target.
     */
    private void enterPortal() {
        this.saveProgress();
        final Walker portal = this.getPortal();
        final byte targetChapter = portal.getTargetType();
        final byte targetStage = portal.getTargetKey();
        // Records the target stage before the save dialog, so it counts as reached even if the
        // player declines to save.
        this.recordStage(targetChapter, targetStage);
        final GameState gameState = new GameState();
        // For a target of 1-3, previousStage gives 1-2; if this stage is 1-2, these calls read the
        // values saveProgress has just written.
        gameState.maxHp = this.previousMaxHp(targetChapter, targetStage);
        gameState.hp = this.previousHp(targetChapter, targetStage);
        gameState.items = this.previousItems(targetChapter, targetStage);
        gameState.weapons = this.previousWeapons(targetChapter, targetStage);
        gameState.score = 0;
        gameState.deaths = 0;
        gameState.maxCombo = 0;
        gameState.coins = 0;
        // The health field is what previousScore returns; saveProgress filled it with the coin
        // count.
        gameState.health = (short)this.previousScore(targetChapter, targetStage);
        // The player starts at the portal's own position and facing in the new stage, and the
        // checkpoint is cleared.
        gameState.posX = portal.getPosX();
        gameState.posY = portal.getPosY();
        gameState.facing = portal.getRemaining();
        gameState.checkpoint = 0;
        this.setLevelState(gameState);
        // The save dialog offers a slot first; either way it ends in enterPortalStage.
        this.setState((byte)9);
    }

    /**
     * Brings a built stage into play. HUD widgets and the player are reset from levelState, the
     * active boss is chosen, totals are counted, the checkpoint is rebound, the camera jumps onto
     * the player, and finally the transition into state 13 starts.
     */
    public void startStage() {
        this.resetHpState();
        this.createDigitRollers();
        this.createWeaponSlide();
        this.createSkillSlide();
        this.stopHurtFlash();
        this.createLevelTitle();
        this.player.loadScene(this.levelState);
        if (this.hasBoss()) {
            if (this.hasFirstBoss) {
                this.activeBoss = this.firstBoss;
                this.startLeaves();
            }
            else if (this.hasSecondBoss) {
                this.activeBoss = this.secondBoss;
            }
            this.showBossHp();
        }
        // Counted once the boss is active, so it is among the stage's enemies and HP.
        this.countStageTotals();
        // Drops any step plan left from loading or a previous run.
        PathPlanner.getInstance().reset();
        this.letterboxHeight = 0;
        this.checkpointId = this.levelState.checkpoint;
        final Walker checkpoint = this.getCheckpoint();
        if (checkpoint != null) {
            checkpoint.activate();
        }
        this.portalId = 0;
        this.stopScreenShake();
        this.centerCamera(this.player);
        this.playPhase = 1;
        this.previousPlayPhase = 1;
        GameCanvas.controller.reset();
        // One playing tick runs before the transition, so the world and camera have been updated
        // once before the first frame is drawn.
        this.updatePlaying();
        this.map.refresh();
        // ToolState resolves a style index for the chapter and is told to play it.
        final byte panelIndex = ToolState.getInstance().resolveStyle(this.chapter);
        ToolState.getInstance().play(panelIndex, -1);
        this.transitionIn();
    }

    public void createParticles() {
        this.createDustEmitters();
        this.createFeatherEmitter();
        this.createSparkEmitter();
        this.createLeafEmitter();
    }

    public void resetParticles() {
        this.startDust();
        this.stopSparks();
        this.stopFeathers();
        this.stopLeaves();
    }

    public void placePlayer(final int x, final int y, final byte direction) {
        this.player.setPosition(x, y);
        this.player.setDirection(direction);
    }

    public void setLevelState(final GameState gameState) {
        this.levelState = gameState;
    }

    /**
     * Reads the stage description /r5/m<chapter>_<stage>.gdf in a fixed field order. An
     * IOException is only logged, so fields after the failure keep whatever they held before.
     */
    private void loadStageData() {
        try {
            final Atlas stageEntry = new ResourceLoader("/r5", false).load(this.stageFileName(this.chapter, this.stage));
            // The whole file is loaded into memory and read from a byte array.
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(stageEntry.getBytes()));
            this.tileSheetName = dataInputStream.readUTF();
            this.mapDataName = dataInputStream.readUTF();
            GameController.offsetX = dataInputStream.readShort();
            GameController.offsetY = dataInputStream.readShort();
            GameController.crouchOffsetY = dataInputStream.readShort();
            // The player's screen positions come from the screen size minus the stage offsets. For
            // example, a width of 240 with offsetX 80 gives leftFacingScreenX 160.
            GameController.leftFacingScreenX = (short)(GameCanvas.screenWidth - GameController.offsetX);
            // With a height of 320 and offsetY 120, standingScreenY is 200, so a standing target
            // sits 200 pixels from the top of the view.
            GameController.standingScreenY = (short)(GameCanvas.screenHeight - GameController.offsetY);
            GameController.crouchingScreenY = (short)(GameCanvas.screenHeight - GameController.crouchOffsetY);
            // The story name is present in the file only when this flag is set.
            this.hasStory = dataInputStream.readBoolean();
            if (this.hasStory) {
                this.storyName = dataInputStream.readUTF();
            }
            // These readers must run in this order because each consumes the next section of the
            // same stream.
            this.readPlayer(dataInputStream);
            this.readBossIds(dataInputStream);
            this.readBosses(dataInputStream);
            this.readEnemyIds(dataInputStream);
            this.readEnemies(dataInputStream);
            this.readEntityIds(dataInputStream);
            this.readAllEntities(dataInputStream);
            this.readTraps(dataInputStream);
            dataInputStream.close();
        }
        catch (final IOException ex) {
            // Loading does not stop on a read failure; later steps work with whatever was read.
            Utils.logException(ex);
        }
    }

    /**
     * Joins the numbers with an underscore; chapter 1 stage 2 gives "1_2". The bytes append as
     * decimal numbers.
     */
    public static String stageKey(final byte chapter, final byte stage) {
        final StringBuffer sb = new StringBuffer();
        sb.append(chapter);
        sb.append('_');
        sb.append(stage);
        return sb.toString();
    }

    /**
     * Chapter 1 stage 2 gives "m1_2.gdf".
     */
    private String stageFileName(final byte chapter, final byte stage) {
        final StringBuffer sb = new StringBuffer();
        sb.append('m');
        sb.append(stageKey(chapter, stage));
        sb.append(".gdf");
        return sb.toString();
    }

    public byte getLoadingProgress() {
        return this.loadingProgress;
    }

    /**
     * Loading always starts over at phase 0 with zero progress.
     */
    private void enterLoading() {
        this.setLoadingPhase((byte)0);
    }

    /**
     * Phase 0 loads a step per tick; phases 1 and 3 walk the player across the screen, and phase 2
     * waits for input in between.
     */
    private void updateLoading() {
        switch (this.loadingPhase) {
            case 0: {
                this.loadStep();
                break;
            }
            case 1: {
                this.updateIntroWalk();
                break;
            }
            case 2: {
                this.updateIntroWait();
                break;
            }
            case 3: {
                this.updateOutroWalk();
                break;
            }
        }
    }

    /**
     * Clears the screen to a solid color before the phase-specific drawing.
     */
    private void paintLoading(final Graphics graphics) {
        GraphicsUtil.fillBackground(graphics, 202024);
        switch (this.loadingPhase) {
            case 0: {
                this.paintLoadingBar(graphics);
                break;
            }
            case 1:
            case 2:
            case 3: {
                this.paintIntro(graphics);
                break;
            }
        }
    }

    /**
     * Runs the hook for the new phase before storing it, the same pattern as setState.
     */
    private void setLoadingPhase(final byte loadingPhase) {
        switch (loadingPhase) {
            case 0: {
                this.loadingProgress = 0;
                break;
            }
            case 1: {
                this.startIntroWalk();
                break;
            }
            case 2: {
                this.showIntroHint();
                break;
            }
            case 3: {
                this.startOutroWalk();
                break;
            }
        }
        this.loadingPhase = loadingPhase;
    }

    // Loads the stage in steps of 5 percent so the progress bar can be drawn between them.
    private void loadStep() {
        // Each tick runs the task for the current percent, then adds 5. Percents with no case just
        // advance, so twenty ticks cover 0 to 95 and the twenty-first, at 100, finishes. Stage
        // data must come first, because every later step uses the names, ids and flags it sets.
        if (this.loadingProgress != 100) {
            switch (this.loadingProgress) {
                // UI images load at 5, before any setup, because setupEnemies uses enemyUiImage
                // and startStage uses the HP and slide widgets.
                case 0: {
                    this.loadStageData();
                    break;
                }
                case 5: {
                    this.loadUiImages();
                    break;
                }
                case 10: {
                    // A story is loaded only when the stage file declared one.
                    if (this.hasStory) {
                        this.story.load(this.storyName);
                        break;
                    }
                    break;
                }
                // Each image-loading step is followed at once by the setup that binds those images
                // to the objects read at step 0.
                case 20: {
                    this.loadMap(true, true);
                    this.buildMap();
                    break;
                }
                case 30: {
                    this.loadPlayerImages();
                    this.setupPlayer();
                    break;
                }
                // setupBosses checks the boss flags itself, so it is harmless on a stage without a
                // boss.
                case 40: {
                    this.loadBossImages();
                    this.setupBosses();
                    break;
                }
                case 50: {
                    this.loadEnemyImages();
                    this.setupEnemies();
                    break;
                }
                case 60: {
                    this.loadEntityImages();
                    this.setupAllEntities();
                    break;
                }
                case 70: {
                    this.loadShotImages();
                    break;
                }
                case 80: {
                    this.setupTraps();
                    break;
                }
                case 90: {
                    this.loadEffectImages();
                    break;
                }
                case 95: {
                    this.loadArmyImages();
                    break;
                }
            }
            // Reaching 100 does not finish in the same tick; the next call sees 100 and calls
            // finishLoading.
            this.loadingProgress += 5;
            return;
        }
        // Reached only after every step up to 95 has run.
        this.finishLoading();
    }

    /**
     * The walk ends when the mover reports it is no longer active; the player's x simply follows
     * the sequencer's value.
     */
    private void updateIntroWalk() {
        // The mover's queued move is processed first, so the x read below is current.
        this.introMover.processQueue();
        final int walkX = this.introMover.getSequencer().getValue();
        this.player.setX(walkX);
        this.player.sprite.nextStep();
        if (!this.introMover.isActive()) {
            this.setLoadingPhase((byte)2);
        }
    }

    /**
     * Waits for any key, or a tap on the touch key with id 100, and meanwhile advances the hint
     * plan shown during the wait.
     */
    private void updateIntroWait() {
        PathPlanner.getInstance().advanceStep();
        if (GameCanvas.controller.anyKeyPressed() || MenuManager.getInstance().isTapped(100L)) {
            this.setLoadingPhase((byte)3);
        }
    }

    /**
     * When the outro walk ends, startStage runs and play begins through the transition.
     */
    private void updateOutroWalk() {
        this.introMover.processQueue();
        final int walkX = this.introMover.getSequencer().getValue();
        this.player.setX(walkX);
        this.player.sprite.nextStep();
        if (!this.introMover.isActive()) {
            this.startStage();
        }
    }

    /**
     * Queues one move for the player from x -16, just off the left edge, to the screen center, at
     * a fixed y of 176.
     */
    private void startIntroWalk() {
        final int startX = -16;
        final int targetX = GameCanvas.halfScreenWidth;
        this.introMover.allocate(1);
        this.introMover.enqueueRect(startX, targetX, 6, 0);
        this.introMover.begin();
        this.player.setPosition(startX, 176);
        this.player.setAction((byte)2, (byte)2);
    }

    /**
     * Utils.random(3) picks a plan: 0 retreat, 1 guard, anything else hold.
     */
    private void showIntroHint() {
        switch (Utils.random(3)) {
            case 0: {
                PathPlanner.getInstance().planRetreat();
                break;
            }
            case 1: {
                PathPlanner.getInstance().planGuard();
                break;
            }
            default: {
                PathPlanner.getInstance().planHold();
                break;
            }
        }
    }

    /**
     * The outro walk starts wherever the intro stopped and ends 16 pixels past the right edge.
     */
    private void startOutroWalk() {
        final short startX = this.player.getX();
        final int targetX = GameCanvas.screenWidth + 16;
        this.introMover.allocate(1);
        this.introMover.enqueueRect(startX, targetX, 6, 0);
        this.introMover.begin();
        this.player.setPosition(startX, 176);
        this.player.setAction((byte)2, (byte)2);
    }

    /**
     * The loading image is no longer needed once the bar is done; the intro walk starts next.
     */
    private void finishLoading() {
        this.releaseLoadingImage();
        this.setLoadingPhase((byte)1);
    }

    /**
     * Draws a bar that fills upward behind the loading image as progress rises. With an image 41
     * pixels tall, the bar is 40 high; at 50 percent the fill is 20 high and starts at y 156,
     * above the image bottom at 176.
     */
    private void paintLoadingBar(final Graphics graphics) {
        final int centerX = GameCanvas.halfScreenWidth;
        final int textX = centerX;
        final int textY = 180;
        final int frameColor = 9738145;
        final int fillColor = 4146263;
        final int imageX = centerX;
        // Graphics anchor 33 is BOTTOM|HCENTER, so the image's bottom edge sits 4 pixels above the
        // text line.
        final int imageBottom = textY - 4;
        final int width = this.loadingImage.getWidth();
        final int height = this.loadingImage.getHeight() - 1;
        final int backWidth = width;
        final int backHeight = height;
        final int backX = imageX - (backWidth >> 1);
        final int backY = imageBottom - backHeight;
        final int fillWidth = width;
        // Integer math truncates, so the fill grows in whole pixels; at 100 percent it covers the
        // full height.
        final int fillHeight = height * this.loadingProgress / 100;
        final int fillX = imageX - (fillWidth >> 1);
        final int fillY = imageBottom - fillHeight;
        graphics.setColor(frameColor);
        graphics.fillRect(backX, backY, backWidth, backHeight);
        graphics.setColor(fillColor);
        graphics.fillRect(fillX, fillY, fillWidth, fillHeight);
        // The image is drawn after the fill, so it lies on top of the bar.
        graphics.drawImage(this.loadingImage, imageX, imageBottom, 33);
        graphics.setColor(frameColor);
        // Anchor 17 is TOP|HCENTER; the percentage line is drawn 18 pixels lower.
        graphics.drawString("\u8f7d\u5165\u4e2d", textX, textY, 17);
        graphics.drawString(this.loadingProgress + "%", centerX, textY + 18, 17);
    }

    /**
     * The player sprite is drawn in all intro phases; the prompt appears only while waiting in
     * phase 2 and blinks with MenuManager's blink state.
     */
    private void paintIntro(final Graphics graphics) {
        this.player.sprite.draw(graphics);
        if (this.loadingPhase == 2) {
            final MenuManager ui = MenuManager.getInstance();
            ui.updateBlink();
            if (ui.isBlinkOn()) {
                graphics.setColor(16758620);
                // Anchor 65 is BASELINE|HCENTER, placing the prompt's baseline 52 pixels above the
                // bottom.
                graphics.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", GameCanvas.halfScreenWidth, GameCanvas.screenHeight - 52, 65);
            }
        }
    }

    /**
     * Called when the player reaches a checkpoint. It stores the id, has StageShopScreen capture
     * the current stats, and opens the checkpoint dialog in state 6.
     */
    public void setCheckpoint(final short checkpointId) {
        this.checkpointId = checkpointId;
        final GameState gameState = new GameState();
        StageShopScreen.getInstance().captureStats(gameState);
        // Then the dialog offers the contract on it.
        this.setState((byte)6);
    }

    public int getCheckpointId() {
        return this.checkpointId;
    }

    public void clearCheckpoint() {
        this.checkpointId = 0;
    }

    /**
     * Looks the id up among entities of type 16 and returns null when none matches.
     */
    public Walker getCheckpoint() {
        return this.findEntity((byte)16, this.checkpointId);
    }

    /**
     * Copies the values rather than keeping the caller's object, so later changes to the argument
     * do not alter the checkpoint.
     */
    public void queueMission(final GameState gameState) {
        this.checkpointState.copyFrom(gameState);
    }

    /**
     * Setting portalId makes isUsingPortal true at once. Boss stages go straight to the portal
     * transition; other stages first show the saved banner, which then starts the same transition.
     */
    public void usePortal(final short portalId) {
        this.portalId = portalId;
        if (this.hasBoss()) {
            this.transitionToPortal();
        }
        else {
            this.showSavedBanner();
        }
    }

    public Walker getPortal() {
        return this.findEntity((byte)14, this.portalId);
    }

    /**
     * Moves to the portal's target stage.
     */
    public void enterPortalStage() {
        // The portal is held in a local before enterStage, because releasing the stage empties the
        // portals list and a later getPortal would find nothing.
        final Walker portal = this.getPortal();
        this.enterStage(portal.getTargetType(), portal.getTargetKey());
        // A chapter's first stage starts with the chapter's text, as a new game does.
        if (portal.getTargetKey() == 1) {
            // State 7 shows the chapter text. Its OK handler calls setState(1), which restarts
            // loading from phase 0 for the stage that enterStage has just set.
            this.setState((byte)7);
        }
    }

    /**
     * Drops everything owned by the current stage, images included. Chapter and stage are reset to
     * 0, so the next enterStage never takes the restart path.
     */
    public void releaseStage() {
        this.releaseMap();
        this.releasePlayer(true, true);
        this.releaseBosses(true, true);
        this.releaseEnemies(true, true);
        this.releaseEntities(true, true);
        this.releaseShots(true, true);
        // Traps take their sprites from the static prop arrays, which stay loaded, so only the
        // trap objects are dropped.
        this.releaseTraps(false, true);
        this.releaseEffects(true, true);
        this.releaseArmy(true, true);
        this.releaseUiImages();
        ToolState.getInstance().reset();
        // Requests a collection after the large image sets are released.
        System.gc();
        this.chapter = 0;
        this.stage = 0;
    }

    /**
     * Loads the touch-control graphics. Both key sprites share one image and one sprite data but
     * keep separate frame states.
     */
    public void loadTouchImages() {
        final ResourceLoader resourceLoader = new ResourceLoader("/r12", false);
        final Atlas[] entries = resourceLoader.loadAll(new String[] { "imgTouch.png", "touchKey.png", "touchKey.sprite" });
        this.touchImages = TileSheet.split(entries[0].toImage(), 1, 2);
        final Image image = entries[1].toImage();
        final SpriteData spriteData = new SpriteData(entries[2]);
        this.touchKeySprite = new Sprite(image, spriteData);
        this.touchKeyAltSprite = new Sprite(image, spriteData);
    }

    /**
     * Loads the HUD graphics in batches from /r12. The five HP sprites share one image and one
     * sprite data so that each HP state can show its own frame.
     */
    private void loadUiImages() {
        final ResourceLoader resourceLoader = new ResourceLoader("/r12", false);
        final Atlas[] uiEntries = resourceLoader.loadAll(new String[] { "uiHp.png", "uiHp.sprite", "uiMilkBorder.png", "uiScoreNums.png", "uiWeapon.png", "uiSkill.png", "uiKey.png", "uiBorder.png", "menuArrow.png", "buy.png" });
        final Image hpImage = uiEntries[0].toImage();
        final SpriteData hpData = new SpriteData(uiEntries[1]);
        // Each Sprite is a separate object over the same image and data, so setHpState can set
        // their frames independently.
        this.hpFullSprite = new Sprite(hpImage, hpData);
        this.hpEmptySprite = new Sprite(hpImage, hpData);
        this.hpLossSprite = new Sprite(hpImage, hpData);
        this.hpGainSprite = new Sprite(hpImage, hpData);
        this.hpFlashSprite = new Sprite(hpImage, hpData);
        this.milkBorderImage = uiEntries[2].toImage();
        this.scoreNumbers = TileSheet.split(uiEntries[3].toImage(), 1, 10);
        this.weaponIcons = TileSheet.split(uiEntries[4].toImage(), 1, 4);
        this.skillIcons = TileSheet.split(uiEntries[5].toImage(), 1, 2);
        this.keyIcons = TileSheet.split(uiEntries[6].toImage(), 1, 2);
        this.slotBorderImage = uiEntries[7].toImage();
        this.menuArrowImage = uiEntries[8].toImage();
        this.buyImage = uiEntries[9].toImage();
        final Atlas[] numberEntries = resourceLoader.loadAll(new String[] { "bigNum.png", "bigNum.sprite", "middleNum.png", "middleNum.sprite", "smallNum.png", "smallNum.sprite", "boo.png", "boo.sprite", "enemyUI.png", "enemyUI.sprite", "score.png" });
        final RawImage[] digitImages = new RawImage[3];
        final SpriteData[] digitData = new SpriteData[3];
        digitImages[0] = numberEntries[0].toRawImage();
        digitData[0] = new SpriteData(numberEntries[1]);
        digitImages[1] = numberEntries[2].toRawImage();
        digitData[1] = new SpriteData(numberEntries[3]);
        digitImages[2] = numberEntries[4].toRawImage();
        digitData[2] = new SpriteData(numberEntries[5]);
        // The three digit sizes and their sprite data become static sources that every
        // AnimationPlayer popup draws from.
        AnimationPlayer.setSources(digitImages, digitData);
        AnimationPlayer.setShadow(numberEntries[6].toImage(), new SpriteData(numberEntries[7]));
        // Frame speeds and gravity are parsed into FixedMath values from text.
        final long[] frameSpeeds = { FixedMath.parse("12"), FixedMath.parse("6.5"), FixedMath.parse("5.5") };
        final long gravity = FixedMath.parse("2.5");
        final short[] alphas = { 255, 255, 100 };
        AnimationPlayer.setFrameSpeeds(frameSpeeds);
        AnimationPlayer.setGravity(gravity);
        AnimationPlayer.setScale(30);
        AnimationPlayer.setFrameAlphas(alphas);
        this.enemyUiImage = numberEntries[8].toImage();
        this.enemyUiSpriteData = new SpriteData(numberEntries[9]);
        // FloatingIcon takes a static sheet, shared by every icon until releaseUiImages clears it.
        FloatingIcon.setSpriteSheet(numberEntries[10].toImage());
        String[] names = { "gameOver.png", "continueGame.png", "blood1.png", "blood2.png" };
        final Atlas[] endEntries = resourceLoader.loadAll(names);
        this.gameOverImage = endEntries[0].toImage();
        this.continueImage = endEntries[1].toImage();
        this.bloodImage = endEntries[2].toImage();
        this.bloodSplashImage = endEntries[3].toImage();
        // The boss UI set is chosen by flag, and the first boss wins if both are set. The
        // statistics panel images load only in this branch, so state 3 relies on a boss stage
        // having been loaded.
        if (this.hasFirstBoss || this.hasSecondBoss) {
            if (this.hasFirstBoss) {
                names = new String[] { "boss1UI.png", "boss1UI.sprite", "boss1Icon.png" };
            }
            else if (this.hasSecondBoss) {
                names = new String[] { "boss2UI.png", "boss2UI.sprite", "boss2Icon.png" };
            }
            final Atlas[] bossEntries = resourceLoader.loadAll(names);
            final Image bossImage = bossEntries[0].toImage();
            final SpriteData bossData = new SpriteData(bossEntries[1]);
            this.bossHpSprite = new Sprite(bossImage, bossData);
            this.bossIconImage = bossEntries[2].toImage();
            final Atlas[] statisticEntries = resourceLoader.loadAll(new String[] { "scoreStatistic.png", "scoreNum.png", "statisticIcon.png", "scoreText.png" });
            this.statisticPanelImage = statisticEntries[0].toImage();
            // The row image is borrowed from MenuManager, not loaded here.
            this.statisticRowImage = MenuManager.getInstance().rowImage;
            this.statisticDigits = TileSheet.split(statisticEntries[1].toImage(), 1, 10);
            this.statisticIcons = TileSheet.split(statisticEntries[2].toImage(), 1, 4);
            this.statisticTexts = TileSheet.split(statisticEntries[3].toImage(), 4, 1);
        }
    }

    /**
     * Nulls every UI reference set by loadUiImages. Popups and floating icons are cleared together
     * with the static sheets assigned to them there.
     */
    private void releaseUiImages() {
        this.hpFullSprite = null;
        this.hpEmptySprite = null;
        this.hpLossSprite = null;
        this.hpGainSprite = null;
        this.hpFlashSprite = null;
        this.milkBorderImage = null;
        this.scoreNumbers = null;
        this.weaponIcons = null;
        this.skillIcons = null;
        this.keyIcons = null;
        this.slotBorderImage = null;
        this.menuArrowImage = null;
        this.buyImage = null;
        this.enemyUiImage = null;
        this.enemyUiSpriteData = null;
        this.popups.removeAllElements();
        AnimationPlayer.release();
        this.floatingIcons.removeAllElements();
        FloatingIcon.clearSpriteSheet();
        this.gameOverImage = null;
        this.continueImage = null;
        this.bloodImage = null;
        this.bloodSplashImage = null;
        this.bossHpSprite = null;
        this.bossIconImage = null;
        this.statisticPanelImage = null;
        this.statisticRowImage = null;
        this.statisticDigits = null;
        this.statisticIcons = null;
        this.statisticTexts = null;
        this.leafImage = null;
        this.leafSpriteData = null;
    }

    /**
     * Per-frame HUD animation; the boss bar is advanced only on stages with a boss.
     */
    private void updateHud() {
        this.updateHudWidgets();
        this.updateLevelTitle();
        if (this.hasBoss()) {
            this.updateBossHp();
        }
    }

    /**
     * Draws the HUD over the world after the camera clip is restored. It draws the stage name and
     * title, the boss bar and marker while the boss is active, the letterbox, the status bar
     * outside state 5, and finally the hurt flash on top.
     */
    private void paintHud(final Graphics graphics) {
        this.paintStageName(graphics);
        this.paintLevelTitle(graphics);
        // When a boss flag is set, startStage has set activeBoss, so the isActive call has a
        // target. The marker offset is 0 for the first boss and -40 for the second.
        if ((this.hasFirstBoss || this.hasSecondBoss) && this.activeBoss.isActive()) {
            this.paintBossHp(graphics);
            this.paintBossMarker(graphics, 20, this.hasFirstBoss ? 0 : -40);
        }
        this.paintLetterbox(graphics);
        // The status bar is skipped in state 5, the shop state.
        if (this.state != 5) {
            this.paintStatusBar(graphics);
        }
        // Drawn last so the red edges cover everything else in the HUD.
        this.paintHurtFlash(graphics);
    }

    /**
     * Advances all HUD widget animations once per call; public so other screens can keep the HUD
     * moving.
     */
    public void updateHudWidgets() {
        this.updateDigitRollers();
        this.updateHpSprites();
        this.updateSkillBorder();
        this.updateSkillSlide();
        this.updateWeaponSlide();
    }

    /**
     * Fixed layout: score panel at (2, 11), HP cells from (13, 41), and the two slots at their
     * public positions.
     */
    public void paintStatusBar(final Graphics graphics) {
        this.paintScorePanel(graphics, 2, 11);
        this.paintHp(graphics, 13, 41);
        this.paintSkillSlot(graphics, this.skillSlotX, this.skillSlotY);
        this.paintWeaponSlot(graphics, this.weaponSlotX, this.weaponSlotY);
    }

    /**
     * Draws the panel border at its top-left corner (anchor 20 is TOP|LEFT) and the score digits
     * 23 right and 9 down from it.
     */
    private void paintScorePanel(final Graphics graphics, final int x, final int y) {
        graphics.drawImage(this.milkBorderImage, x, y, 20);
        this.paintScore(graphics, x + 23, y + 9);
    }

    /**
     * The running border is drawn only while the skill icon is not sliding and the current stat is
     * positive; key icon 1 marks the skill key.
     */
    private void paintSkillSlot(final Graphics graphics, final int x, final int y) {
        graphics.drawImage(this.slotBorderImage, x, y, 20);
        this.paintSkillIcon(graphics, x + 2, y + 2);
        if (this.skillSlideState == 1 && this.player.isCurrentStatPositive()) {
            this.paintSkillBorder(graphics, x, y);
        }
        this.paintKeyIcon(graphics, 1, x, y);
    }

    /**
     * Same layout as the skill slot. The border runs whenever the weapon icon is not sliding, and
     * key icon 0 marks the weapon key.
     */
    private void paintWeaponSlot(final Graphics graphics, final int x, final int y) {
        graphics.drawImage(this.slotBorderImage, x, y, 20);
        this.paintWeaponIcon(graphics, x + 2, y + 2);
        if (this.weaponSlideState == 1) {
            this.paintSkillBorder(graphics, x, y);
        }
        this.paintKeyIcon(graphics, 0, x, y);
    }

    /**
     * The key hint sits 3 pixels left of the slot and 18 below its top.
     */
    private void paintKeyIcon(final Graphics graphics, final int index, final int x, final int y) {
        this.keyIcons.paintTile(graphics, index, 0, x - 3, y + 18, 20);
    }

    /**
     * Anchors 36 (BOTTOM|LEFT) and 40 (BOTTOM|RIGHT) pin the two soft-key images 8 pixels in from
     * the bottom corners.
     */
    private void paintSoftKeys(final Graphics graphics) {
        graphics.drawImage(this.menuArrowImage, 8, GameCanvas.screenHeight - 2, 36);
        graphics.drawImage(this.buyImage, GameCanvas.screenWidth - 8, GameCanvas.screenHeight - 2, 40);
    }

    /**
     * Back to the steady display, which also restarts the full and empty frames.
     */
    private void resetHpState() {
        this.setHpState((byte)1);
    }

    /**
     * Each state selects the frame of the sprite it animates: steady uses frames 3 and 4 for full
     * and empty cells, flash frame 0, loss frame 1 and gain frame 2. The state is stored
     * afterwards.
     */
    private void setHpState(final byte hpState) {
        switch (hpState) {
            case 1: {
                this.hpFullSprite.setFrame(3);
                this.hpEmptySprite.setFrame(4);
                break;
            }
            case 2: {
                this.hpFlashSprite.setFrame(0);
                break;
            }
            case 3: {
                this.hpLossSprite.setFrame(1);
                break;
            }
            case 4: {
                this.hpGainSprite.setFrame(2);
                break;
            }
        }
        this.hpState = hpState;
    }

    /**
     * Advances the sprites the current state draws. A transient state returns to 1 by direct
     * assignment once its sprite reaches its last step, so the steady frames are not reset.
     */
    private void updateHpSprites() {
        switch (this.hpState) {
            case 1: {
                this.hpFullSprite.nextStep();
                this.hpEmptySprite.nextStep();
                break;
            }
            case 2: {
                // The check comes before nextStep, so the last step is still advanced once more in
                // the same call.
                if (this.hpFlashSprite.isLastStep()) {
                    this.hpState = 1;
                }
                this.hpFlashSprite.nextStep();
                break;
            }
            case 3: {
                if (this.hpLossSprite.isLastStep()) {
                    this.hpState = 1;
                }
                this.hpFullSprite.nextStep();
                this.hpLossSprite.nextStep();
                this.hpEmptySprite.nextStep();
                break;
            }
            case 4: {
                if (this.hpGainSprite.isLastStep()) {
                    this.hpState = 1;
                }
                this.hpFullSprite.nextStep();
                this.hpGainSprite.nextStep();
                this.hpEmptySprite.nextStep();
                break;
            }
        }
    }

    /**
     * Draws one cell per HP point up to the maximum, choosing the sprite from hpState and from the
     * player's previous and current values.
     */
    private void paintHp(final Graphics graphics, final int x, final int y) {
        final short displayHp = this.player.getPreviousValue();
        final short hp = this.player.getValue();
        final short maxHp = this.player.getMaxValue();
        // Steady state: cells up to the current HP are full and the rest are empty.
        if (this.hpState == 1) {
            for (int i = 1; i <= hp; ++i) {
                this.paintHpCell(graphics, i, this.hpFullSprite, x, y);
            }
            for (int i = hp + 1; i <= maxHp; ++i) {
                this.paintHpCell(graphics, i, this.hpEmptySprite, x, y);
            }
        }
        else if (this.hpState == 3) {
            // Loss state, traced literally: with previous 3, current 5 and max 8, cells 1 to 3 are
            // full, 4 and 5 use the loss sprite, and 6 to 8 are empty.
            for (int i = 1; i <= displayHp; ++i) {
                this.paintHpCell(graphics, i, this.hpFullSprite, x, y);
            }
            for (int i = displayHp + 1; i <= hp; ++i) {
                this.paintHpCell(graphics, i, this.hpLossSprite, x, y);
            }
            for (int i = hp + 1; i <= maxHp; ++i) {
                this.paintHpCell(graphics, i, this.hpEmptySprite, x, y);
            }
        }
        else if (this.hpState == 4) {
            // Gain state: full up to the current value, gain sprite up to the previous value,
            // empty beyond it.
            for (int i = 1; i <= hp; ++i) {
                this.paintHpCell(graphics, i, this.hpFullSprite, x, y);
            }
            for (int i = hp + 1; i <= displayHp; ++i) {
                this.paintHpCell(graphics, i, this.hpGainSprite, x, y);
            }
            for (int i = displayHp + 1; i <= maxHp; ++i) {
                this.paintHpCell(graphics, i, this.hpEmptySprite, x, y);
            }
        }
        else if (this.hpState == 2) {
            // Flash state: every cell up to the maximum uses the flash sprite.
            for (int i = 1; i <= maxHp; ++i) {
                this.paintHpCell(graphics, i, this.hpFlashSprite, x, y);
            }
        }
    }

    // Cells are laid out four to a row, the second row shifted right.
    private void paintHpCell(final Graphics graphics, final int index, final Sprite sprite, final int x, final int y) {
        // Cells 1 to 4 form row 1. Later cells go in row 2, 11 pixels lower and shifted 6 right;
        // index 6, for example, lands at x + 20, y + 11. Only two rows are laid out, so indexes
        // above 8 extend row 2 to the right.
        final int cellWidth = 14;
        final int rowHeight = 11;
        final int rowShift = 6;
        int row;
        int column;
        if (index <= 4) {
            row = 1;
            column = index;
        }
        else {
            row = 2;
            column = index - 4;
        }
        sprite.drawAt(graphics, x + (column - 1) * cellWidth + (row - 1) * rowShift, y + (row - 1) * rowHeight);
    }

    /**
     * Public hooks that switch the HP display into the loss, gain or flash animation.
     */
    public void showHpLoss() {
        this.setHpState((byte)3);
    }

    public void showHpGain() {
        this.setHpState((byte)4);
    }

    public void showHpFlash() {
        this.setHpState((byte)2);
    }

    /**
     * Starting at 1 makes paintHurtFlash draw it from the next frame on.
     */
    public void startHurtFlash() {
        this.hurtFlashStep = 1;
    }

    /**
     * Ten-step gradient between two reds, drawn inward from every screen edge.
     */
    public void createHurtGradient() {
        final int darkRed = 5111808;
        final int brightRed = 15728640;
        this.hurtGradient = new ColorGradient(10, true);
        this.hurtGradient.setColors(darkRed, brightRed);
    }

    public void stopHurtFlash() {
        this.hurtFlashStep = 0;
    }

    /**
     * Advanced in paint rather than in update. Each drawn frame moves the four gradient bands one
     * pixel further out. With a length of 10, steps 1 to 9 are drawn and the flash then resets to
     * 0.
     */
    private void paintHurtFlash(final Graphics graphics) {
        if (this.hurtFlashStep > 0) {
            final int length = this.hurtGradient.getLength();
            final int topY = -this.hurtFlashStep;
            final int bottomY = GameCanvas.screenHeight - length + this.hurtFlashStep;
            final int leftX = -this.hurtFlashStep;
            final int rightX = GameCanvas.screenWidth - length + this.hurtFlashStep;
            // The flags mirror the top and bottom bands so both fade toward the screen center; the
            // vertical pair does the same on the left and right.
            this.hurtGradient.draw(graphics, 0, topY, GameCanvas.screenWidth, false);
            this.hurtGradient.draw(graphics, 0, bottomY, GameCanvas.screenWidth, true);
            this.hurtGradient.paintVertical(graphics, leftX, 0, GameCanvas.screenHeight, false);
            this.hurtGradient.paintVertical(graphics, rightX, 0, GameCanvas.screenHeight, true);
            ++this.hurtFlashStep;
            if (this.hurtFlashStep >= length) {
                this.hurtFlashStep = 0;
            }
        }
    }

    private void createDigitRollers() {
        // Each roller slides one digit tile height plus a 2-pixel gap, so the old and new digits
        // never overlap.
        final int distance = this.scoreNumbers.getTileHeight() + 2;
        this.changedDigits = new boolean[4];
        this.digitRollers = new SlideAnimation[4];
        // Four rollers match the four digits toDigits keeps.
        for (int i = this.digitRollers.length - 1; i >= 0; --i) {
            this.digitRollers[i] = new SlideAnimation();
            this.digitRollers[i].setSize(9, 10);
            this.digitRollers[i].setOffset(2, 1);
            this.digitRollers[i].setDistance(distance);
            this.digitRollers[i].setSpeed(2);
        }
        // Ends in the steady state, which reads the player's current coins, so the player must
        // already exist.
        this.setScoreState((byte)1);
    }

    /**
     * Rolls the changed digits one at a time in increasing index order; once none remain, the
     * display returns to steady.
     */
    private void updateDigitRollers() {
        if (this.scoreState == 2 || this.scoreState == 3) {
            final SlideAnimation roller = this.digitRollers[this.scoreDigitIndex];
            roller.update();
            if (roller.isFinished()) {
                // Searching from the next index means each changed digit rolls exactly once per
                // change.
                this.scoreDigitIndex = (byte)this.nextChangedDigit(this.scoreDigitIndex + 1);
                if (this.scoreDigitIndex != -1) {
                    this.digitRollers[this.scoreDigitIndex].start();
                }
                else {
                    this.setScoreState((byte)1);
                }
            }
        }
    }

    /**
     * In the steady state every digit is drawn from the current value. While rolling, only the
     * active digit is clipped to its roller box with the old and new tiles; digits already rolled
     * show the new value and the ones still waiting show the old value.
     */
    private void paintScore(final Graphics graphics, final int x, final int y) {
        final int anchor = 20;
        final int row = 0;
        if (this.scoreState == 1) {
            for (int i = 3; i >= 0; --i) {
                final int digitX = x + this.digitOffset(i) + this.digitRollers[i].getX();
                final int digitY = y + this.digitRollers[i].getY();
                final byte digit = this.currentScoreDigits[i];
                this.scoreNumbers.paintTile(graphics, digit, row, digitX, digitY, anchor);
            }
        }
        else if (this.scoreState == 2 || this.scoreState == 3) {
            // The clip is saved first because the roller box narrows it; it is restored right
            // after the two tiles are drawn.
            GraphicsUtil.saveClip(graphics);
            final SlideAnimation roller = this.digitRollers[this.scoreDigitIndex];
            final int rollerX = x + this.digitOffset(this.scoreDigitIndex);
            graphics.setClip(rollerX, y, roller.getWidth(), roller.getHeight());
            final byte oldDigit = this.previousScoreDigits[this.scoreDigitIndex];
            final int oldX = rollerX + roller.getOldX();
            final int oldY = y + roller.getOldY();
            final byte newDigit = this.currentScoreDigits[this.scoreDigitIndex];
            final int newX = rollerX + roller.getNewX();
            final int newY = y + roller.getNewY();
            this.scoreNumbers.paintTile(graphics, oldDigit, row, oldX, oldY, anchor);
            this.scoreNumbers.paintTile(graphics, newDigit, row, newX, newY, anchor);
            GraphicsUtil.restoreClip(graphics);
            for (int i = this.scoreDigitIndex - 1; i >= 0; --i) {
                final int digitX = x + this.digitOffset(i) + this.digitRollers[i].getX();
                final int digitY = y + this.digitRollers[i].getY();
                final byte digit = this.currentScoreDigits[i];
                this.scoreNumbers.paintTile(graphics, digit, row, digitX, digitY, anchor);
            }
            for (int i = this.scoreDigitIndex + 1; i < 4; ++i) {
                final int digitX = x + this.digitOffset(i) + this.digitRollers[i].getX();
                final int digitY = y + this.digitRollers[i].getY();
                final byte digit = this.previousScoreDigits[i];
                this.scoreNumbers.paintTile(graphics, digit, row, digitX, digitY, anchor);
            }
        }
    }

    /**
     * Index 3 is drawn at the panel's left edge. The others sit 12 pixels apart plus 7: index 2 at
     * 19, index 1 at 31 and index 0 at 43.
     */
    private int digitOffset(final int index) {
        final int spacing = 12;
        final int lastIndex = 3;
        int offset;
        if (index == lastIndex) {
            offset = 0;
        }
        else {
            offset = (lastIndex - index) * spacing + 7;
        }
        return offset;
    }

    /**
     * Entry hook first, then store; the rolling hooks need the new coin value already on the
     * player.
     */
    private void setScoreState(final byte scoreState) {
        switch (scoreState) {
            case 1: {
                this.showScore();
                break;
            }
            case 2: {
                this.rollScoreUp();
                break;
            }
            case 3: {
                this.rollScoreDown();
                break;
            }
        }
        this.scoreState = scoreState;
    }

    /**
     * Re-reads the coin digits so the steady display matches the player.
     */
    private void showScore() {
        this.currentScoreDigits = this.toDigits(this.player.getCoins());
    }

    /**
     * Needs at least one changed digit: otherwise nextChangedDigit returns -1, and indexing the
     * rollers with it throws.
     */
    private void rollScoreUp() {
        this.prepareScoreRoll();
        this.scoreDigitIndex = (byte)this.nextChangedDigit(0);
        // Direction 3 is set on every roller for upward rolls and 4 for downward, so each later
        // digit in the sequence rolls the same way.
        this.setRollDirection((byte)3);
        this.digitRollers[this.scoreDigitIndex].start();
    }

    private void rollScoreDown() {
        this.prepareScoreRoll();
        this.scoreDigitIndex = (byte)this.nextChangedDigit(0);
        this.setRollDirection((byte)4);
        this.digitRollers[this.scoreDigitIndex].start();
    }

    /**
     * Compares the previous and current coin counts digit by digit and marks each position that
     * differs.
     */
    private void prepareScoreRoll() {
        this.previousScoreDigits = this.toDigits(this.player.getPreviousCoins());
        this.currentScoreDigits = this.toDigits(this.player.getCoins());
        // The flags are cleared first so marks from an earlier roll do not carry over.
        Utils.fill(this.changedDigits, false);
        for (int i = 0; i < 4; ++i) {
            if (this.currentScoreDigits[i] != this.previousScoreDigits[i]) {
                this.changedDigits[i] = true;
            }
        }
    }

    private void setRollDirection(final byte direction) {
        for (int i = 0; i < this.digitRollers.length; ++i) {
            this.digitRollers[i].setDirection(direction);
        }
    }

    /**
     * Returns the first marked position at or after from, or -1 when none remains.
     */
    private int nextChangedDigit(final int from) {
        for (int i = from; i < 4; ++i) {
            if (this.changedDigits[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only four digits are kept; how the digits are split and ordered depends on Utils.toDigits.
     */
    private byte[] toDigits(final int value) {
        // Positions beyond what Utils.toDigits returns are filled with 0, and anything past the
        // fourth position is ignored.
        final byte[] digits = new byte[4];
        final int[] parts = Utils.toDigits(value);
        for (int i = 0; i < 4; ++i) {
            if (i < parts.length) {
                digits[i] = (byte)parts[i];
            }
            else {
                digits[i] = 0;
            }
        }
        return digits;
    }

    /**
     * Public triggers for the score roll, called after the player's coin count has changed.
     */
    public void scoreIncreased() {
        this.setScoreState((byte)2);
    }

    public void scoreDecreased() {
        this.setScoreState((byte)3);
    }

    /**
     * Each release method takes two switches: one drops the loaded graphics, the other drops the
     * live objects. restartStage passes (false, true) to keep the graphics.
     */
    private void releasePlayer(final boolean releaseImages, final boolean releaseObjects) {
        if (releaseImages) {
            this.playerImage = null;
            this.playerSpriteData = null;
        }
        if (releaseObjects) {
            this.player = null;
        }
    }

    /**
     * Boss graphics and ids go together, because setupBosses indexes the graphics by boss id.
     */
    private void releaseBosses(final boolean releaseImages, final boolean releaseObjects) {
        if (releaseImages) {
            Utils.fillArray(this.bossImages, null);
            Utils.fillArray(this.bossSpriteData, null);
            this.bossIds = null;
        }
        if (releaseObjects) {
            this.firstBoss = null;
            this.secondBoss = null;
            this.activeBoss = null;
        }
    }

    private void releaseEnemies(final boolean releaseImages, final boolean releaseObjects) {
        if (releaseImages) {
            Utils.fillArray(this.enemyImages, null);
            Utils.fillArray(this.enemySpriteData, null);
            this.enemyIds = null;
        }
        if (releaseObjects) {
            this.enemies.removeAllElements();
        }
    }

    private void releaseTraps(final boolean releaseImages, final boolean releaseObjects) {
        if (releaseObjects) {
            this.traps.removeAllElements();
        }
    }

    private void releaseShots(final boolean releaseImages, final boolean releaseObjects) {
        if (releaseImages) {
            Utils.fillArray(this.shotImages, null);
            Utils.fillArray(this.shotSpriteData, null);
            this.shotIds = null;
        }
        if (releaseObjects) {
            this.movers.removeAllElements();
        }
    }

    /**
     * The usesImage flags are dropped with the ids, because loadEntityImages reads both side by
     * side.
     */
    private void releaseEntities(final boolean releaseImages, final boolean releaseObjects) {
        if (releaseImages) {
            Utils.fillArray(this.entityImages, null);
            Utils.fillArray(this.entitySpriteData, null);
            this.entityIds = null;
            this.entityUsesImage = null;
        }
        // Every entity list is emptied so readAllEntities can fill them again from the stage file.
        if (releaseObjects) {
            this.platforms.removeAllElements();
            this.hazards.removeAllElements();
            this.entitiesType6To8.removeAllElements();
            this.chests.removeAllElements();
            this.entitiesType10.removeAllElements();
            this.entitiesType11.removeAllElements();
            this.triggerZones.removeAllElements();
            this.switchBlocks.removeAllElements();
            this.portals.removeAllElements();
            this.entitiesType15.removeAllElements();
            this.checkpoints.removeAllElements();
            this.backProps.removeAllElements();
            this.frontScenery.removeAllElements();
            this.backScenery.removeAllElements();
            this.frontProps.removeAllElements();
            this.backDetails.removeAllElements();
            this.planStarters.removeAllElements();
            this.cameraBounds.removeAllElements();
            this.storyStarters.removeAllElements();
            this.entitiesType24.removeAllElements();
            this.entitiesType25.removeAllElements();
            this.entitiesType26.removeAllElements();
            this.entitiesType27.removeAllElements();
            this.entitiesType28.removeAllElements();
            this.entitiesType29.removeAllElements();
        }
    }

    /**
     * Effect graphics live in Actor's static tables, not in this class.
     */
    private void releaseEffects(final boolean releaseImages, final boolean releaseObjects) {
        if (releaseImages) {
            Actor.clearResources();
        }
        if (releaseObjects) {
            this.effects.removeAllElements();
            this.topEffects.removeAllElements();
        }
    }

    /**
     * Hero and army graphics and their units are released separately, so a restart keeps the
     * graphics for the next summon.
     */
    private void releaseArmy(final boolean releaseImages, final boolean releaseObjects) {
        if (releaseImages) {
            this.heroImage = null;
            this.heroSpriteData = null;
            Utils.fillArray(this.armyImages, null);
            Utils.fillArray(this.armySpriteData, null);
        }
        if (releaseObjects) {
            this.hero = null;
            Utils.fillArray(this.armyUnits, null);
        }
    }

    /**
     * Builds a fresh title layout and renderer for the stage name in the canvas font;
     * showLevelTitle later makes it appear.
     */
    private void createLevelTitle() {
        final String stageName = getStageName(this.chapter, this.stage);
        this.levelTitleState = new TextLayout();
        this.levelTitleRenderer = new TextRenderer(this.levelTitleState);
        this.levelTitleRenderer.setText(stageName, GameCanvas.getFont());
    }

    /**
     * Video stages never show the stage title.
     */
    private void showLevelTitle() {
        if (!this.inVideoStage()) {
            this.levelTitleState.show();
        }
    }

    private void updateLevelTitle() {
        this.levelTitleState.update();
    }

    /**
     * Draws the title centered with an outline, its bottom 4 pixels above MenuManager's banner
     * position (anchor 33).
     */
    private void paintLevelTitle(final Graphics graphics) {
        if (!this.levelTitleState.isVisible()) {
            return;
        }
        GraphicsUtil.setOutlineMode(2);
        GraphicsUtil.setTextColor(16766038);
        GraphicsUtil.setOutlineColor(5913891);
        final int centerX = GameCanvas.halfScreenWidth;
        final int titleY = MenuManager.getInstance().getBannerY(0) - 4;
        this.levelTitleRenderer.paint(graphics, centerX, titleY, 33);
        // The outline mode is reset so later text is not outlined.
        GraphicsUtil.setOutlineMode(0);
    }

    // Points at the boss from the screen edge while it is off screen.
    private void paintBossMarker(final Graphics graphics, final int edge, final int offsetY) {
        // Nothing is drawn while the boss is on screen.
        if (!this.activeBoss.isVisible()) {
            boolean onLeft = true;
            // A boss at or past the camera's right edge is marked on the right. With the camera at
            // x 100 and 240 wide, a boss at 340 is marked at screenWidth minus edge.
            if (this.activeBoss.getX() >= this.camera.getX() + this.camera.getWidth()) {
                onLeft = false;
            }
            final int markerX = onLeft ? edge : (GameCanvas.screenWidth - edge);
            // The marker's height follows the boss, shifted by offsetY and converted to screen
            // space; anchor 3 centers the icon on that point.
            final int markerY = this.camera.toScreenY(this.activeBoss.getY() + offsetY);
            graphics.drawImage(this.bossIconImage, markerX, markerY, 3);
        }
    }

    /**
     * Frame 3 plays the hurt flash and frame 0 the intro; updateBossHp moves both to frame 2 when
     * they end.
     */
    public void flashBossHp() {
        this.bossHpSprite.setFrame(3);
    }

    private void showBossHp() {
        this.bossHpSprite.setFrame(0);
    }

    /**
     * The intro (0) and flash (3) play once and then switch to frame 2; the sprite advances on
     * every call.
     */
    private void updateBossHp() {
        switch (this.bossHpSprite.getFrame()) {
            case 0: {
                if (this.bossHpSprite.isLastStep()) {
                    this.bossHpSprite.setFrame(2);
                    break;
                }
                break;
            }
            case 3: {
                if (this.bossHpSprite.isLastStep()) {
                    this.bossHpSprite.setFrame(2);
                    break;
                }
                break;
            }
        }
        this.bossHpSprite.nextStep();
    }

    /**
     * The panel is centered horizontally, 56 pixels above the bottom. Bar offsets and width depend
     * on the boss: 33, 14 and 106 pixels for the first, 32, 13 and 171 for the second.
     */
    private void paintBossHp(final Graphics graphics) {
        int frame = 0;
        int barX = 0;
        int barY = 0;
        int barWidth = 1;
        if (this.hasFirstBoss) {
            frame = 8;
            barX = 33;
            barY = 14;
            barWidth = 106;
        }
        else if (this.hasSecondBoss) {
            frame = 12;
            barX = 32;
            barY = 13;
            barWidth = 171;
        }
        // The panel width comes from the cell width of that boss's frame, so centering follows the
        // actual art.
        final int frameWidth = this.bossHpSprite.data.getCellWidth(frame);
        final int x = (GameCanvas.screenWidth - frameWidth) / 2;
        final int y = GameCanvas.screenHeight - 56;
        this.bossHpSprite.drawAt(graphics, x, y);
        final int action = this.bossHpSprite.getFrame();
        // The bar is drawn only once the panel has reached frame 2 or is flashing in frame 3,
        // never during the intro.
        if (action == 2 || action == 3) {
            this.paintBossHpBar(graphics, x + barX, y + barY, barWidth, this.activeBoss.isHurt());
        }
    }

    /**
     * Scales the boss's HP to the bar. With 30 of 60 HP and a 106-pixel bar, it is 53 pixels wide.
     * Integer division truncates, and the maximum HP must not be 0. The bar color switches while
     * the boss is hurt.
     */
    private void paintBossHpBar(final Graphics graphics, final int x, final int y, final int maxWidth, final boolean hurt) {
        final int width = this.activeBoss.getValue() * maxWidth / this.activeBoss.getMaxValue();
        graphics.setColor(hurt ? 16759852 : 10518847);
        graphics.fillRect(x, y, width, 6);
    }

    /**
     * Unlike getChapterName, the text table is indexed by the chapter number itself, not chapter
     * minus 1.
     */
    private void openChapterText() {
        MenuManager.getInstance().setText(GameTexts.chapterTexts[this.chapter]);
    }

    /**
     * The text scrolls by -8 each tick. Holding UP makes it -16 and holding DOWN +8. OK starts
     * loading the stage, and the scroll is still applied in that tick.
     */
    private void updateChapterText() {
        int scroll = -8;
        if (GameCanvas.controller.isHeld(Keys.UP)) {
            scroll -= 8;
        }
        else if (GameCanvas.controller.isHeld(Keys.DOWN)) {
            scroll += 16;
        }
        else if (GameCanvas.controller.isPressed(Keys.OK) || MenuManager.getInstance().isTapped(Keys.OK)) {
            this.setState((byte)1);
        }
        MenuManager.getInstance().scrollText(scroll);
    }

    private void paintChapterText(final Graphics graphics) {
        GraphicsUtil.resetClip(graphics);
        MenuManager.getInstance().paintTextBackground(graphics);
        MenuManager.getInstance().paintText(graphics);
        MenuManager.getInstance().drawButton(graphics, (byte)1, (byte)3);
    }

    /**
     * The menu cursor covers the six pause items, with 6 passed as the GridCursor's second
     * argument.
     */
    public void createPauseMenu() {
        this.pauseMenu = new GridCursor(GameController.PAUSE_MENU_ITEMS.length, 6);
    }

    private void enterPause() {
    }

    private void updatePause() {
        if (GameCanvas.controller.isPressed(Keys.DOWN)) {
            this.pauseMenu.moveDown(1);
        }
        else if (GameCanvas.controller.isPressed(Keys.UP)) {
            this.pauseMenu.moveUp(1);
        }
        else if (GameCanvas.controller.isPressed(Keys.OK) || MenuManager.getInstance().isTapped(Keys.OK)) {
            this.selectPauseItem();
        }
    }

    /**
     * Acts on the cursor index: 0 resumes, 1 restarts, 2 opens the inventory in mode 1, 3
     * settings, 4 help, 5 quits.
     */
    private void selectPauseItem() {
        switch (this.pauseMenu.getSelected()) {
            case 0: {
                this.resumeGame();
                break;
            }
            case 1: {
                this.restartFromMenu();
                break;
            }
            case 2: {
                this.openInventory((byte)1);
                break;
            }
            case 3: {
                MenuManager.getInstance().openSettings(true);
                break;
            }
            case 4: {
                MenuManager.getInstance().openHelp(true);
                break;
            }
            case 5: {
                this.quitToMenu();
                break;
            }
        }
    }

    /**
     * Restarts this stage from the save of the stage before it: HP and items as saved there, with
     * score, deaths, combo and coins zeroed. Because the chapter and stage are unchanged,
     * enterStage takes the restart path.
     */
    private void restartFromMenu() {
        final GameState gameState = new GameState();
        gameState.maxHp = this.previousMaxHp(this.chapter, this.stage);
        gameState.hp = this.previousHp(this.chapter, this.stage);
        gameState.items = this.previousItems(this.chapter, this.stage);
        gameState.weapons = this.previousWeapons(this.chapter, this.stage);
        gameState.score = 0;
        gameState.deaths = 0;
        gameState.maxCombo = 0;
        gameState.coins = 0;
        gameState.health = (short)this.previousScore(this.chapter, this.stage);
        // Position and facing are set to -1 instead of a map position, and the checkpoint is
        // cleared.
        gameState.posX = -1;
        gameState.posY = -1;
        gameState.facing = -1;
        gameState.checkpoint = 0;
        this.setLevelState(gameState);
        this.enterStage(this.chapter, this.stage);
    }

    /**
     * Differs from restartFromMenu in two ways: HP is refilled to the maximum and the player keeps
     * the coins held now.
     */
    private void continueFromStart() {
        final GameState gameState = new GameState();
        gameState.maxHp = this.previousMaxHp(this.chapter, this.stage);
        gameState.hp = gameState.maxHp;
        gameState.items = this.previousItems(this.chapter, this.stage);
        gameState.weapons = this.previousWeapons(this.chapter, this.stage);
        gameState.score = 0;
        gameState.deaths = 0;
        gameState.maxCombo = 0;
        gameState.coins = this.player.getCoins();
        gameState.health = (short)this.previousScore(this.chapter, this.stage);
        gameState.posX = -1;
        gameState.posY = -1;
        gameState.facing = -1;
        gameState.checkpoint = 0;
        this.setLevelState(gameState);
        this.enterStage(this.chapter, this.stage);
    }

    /**
     * Restarts from the stored checkpoint state, keeping the current coins.
     */
    private void continueFromCheckpoint() {
        final GameState gameState = new GameState(this.checkpointState);
        gameState.coins = this.player.getCoins();
        this.setLevelState(gameState);
        this.enterStage(this.chapter, this.stage);
        // The player's state and the effect are set after enterStage, because the restart inside
        // it replaces the player and clears effects.
        this.player.setState((byte)32);
        this.addEffectAt((byte)10, this.player.getFacing(), this.player.getX(), this.player.getY());
    }

    /**
     * StageShopScreen learns which mode to open before state 5 makes it the active screen.
     */
    private void openInventory(final byte mode) {
        StageShopScreen.getInstance().setPendingAction(mode);
        this.setState((byte)5);
    }

    public void resumeGame() {
        this.setState((byte)2);
    }

    public void pause() {
        this.setState((byte)4);
    }

    /**
     * Releases the stage first, so the main menu starts with no stage data loaded.
     */
    public void quitToMenu() {
        this.releaseStage();
        MenuManager.getInstance().enterMainMenu();
    }

    /** The picture transitionToScreen shows (Meter's mode 2, screen 5) was dismissed: back to the main menu. */
    public void onDismissed() {
        // The picture was opened through transitionToScreen, kind 1.
        this.quitToMenu();
    }

    private void paintPause(final Graphics graphics) {
        this.paintPauseMenu(graphics);
        MenuManager.getInstance().drawButton(graphics, (byte)1, (byte)1);
    }

    /**
     * updateCamera runs while painting, so clouds and any shake keep moving behind the paused menu
     * even though the world is not updated.
     */
    public void paintPauseMenu(final Graphics graphics) {
        this.updateCamera();
        this.paintPlaying(graphics);
        final MenuManager ui = MenuManager.getInstance();
        ui.paintMenuBackground(graphics);
        ui.paintMenu(graphics, true, this.pauseMenu, GameController.PAUSE_MENU_ITEMS);
    }

    /**
     * One playing tick. Input and the end check run only when isControllable allows them.
     */
    private void updatePlaying() {
        this.updateWorld();
        if (this.isControllable()) {
            this.handleInput();
            this.checkStageEnd();
        }
        this.updateExtras();
    }

    /**
     * Triggers update first, so zones can react before actors and entities move this tick.
     */
    private void updateWorld() {
        this.updateAll(this.triggerZones, true);
        this.updateActors();
        this.updateEntities();
        // Once a portal is in use, the rest of the world stops: enemies, the story and the camera
        // no longer update.
        if (this.isUsingPortal()) {
            return;
        }
        // While a story runs it is ticked in place of the enemies.
        if (this.story.isActive()) {
            this.story.tick();
        }
        else if (!this.player.isTimeStopped()) {
            this.updateAll(this.enemies, true);
        }
        // The camera follows only a live player whose time is not stopped.
        if (this.player.isActive() && !this.player.isTimeStopped()) {
            this.followTarget(this.player);
        }
        this.updateCamera();
    }

    /**
     * Decorative lists always update. Gameplay lists are skipped while time is stopped, and the
     * update stops early if a portal was entered during it. The player's pending move, movers,
     * traps, effects, icons, popups and the HUD come last.
     */
    private void updateEntities() {
        this.updateAll(this.backProps, true);
        this.updateAll(this.frontScenery, true);
        this.updateAll(this.backScenery, true);
        this.updateAll(this.frontProps, true);
        this.updateAll(this.entitiesType27, true);
        if (!this.player.isTimeStopped()) {
            this.updateAll(this.platforms, true);
            this.updateAll(this.hazards, true);
            this.updateAll(this.entitiesType6To8, true);
            this.updateAll(this.chests, true);
            this.updateAll(this.entitiesType10, true);
            this.updateAll(this.switchBlocks, true);
            this.updateAll(this.portals, true);
            this.updateAll(this.entitiesType28, true);
            this.updateAll(this.entitiesType29, true);
            // The portal list has just updated, so a portal entered this tick ends the update
            // here, skipping the HUD and the remaining lists.
            if (this.isUsingPortal()) {
                return;
            }
            this.updateAll(this.entitiesType15, true);
            this.updateAll(this.checkpoints, true);
            this.updateAll(this.backDetails, true);
        }
        this.updateAll(this.entitiesType11, true);
        this.updateAll(this.entitiesType24, true);
        this.updateAll(this.entitiesType25, true);
        this.updateAll(this.entitiesType26, true);
        // The player's move runs after the platform updates, so it works from this tick's platform
        // positions.
        this.player.moveToTarget();
        if (!this.player.isTimeStopped()) {
            this.updateAll(this.movers, true);
            this.updateAll(this.traps, true);
        }
        this.updateEffects();
        this.updateAll(this.topEffects, true);
        this.updateFloatingIcons();
        this.updatePopups();
        this.updateHud();
    }

    // Effect types 18 to 20 stay frozen while time is stopped.
    private void updateEffects() {
        // Walking from the end lets removeElementAt drop an effect without skipping the one after
        // it.
        for (int i = this.effects.size() - 1; i >= 0; --i) {
            final Actor actor = (Actor)this.effects.elementAt(i);
            boolean running = true;
            // Frozen effects skip only their update; they are still removed once finished or
            // removed.
            if (this.player.isTimeStopped()) {
                switch (actor.getType()) {
                    case 18:
                    case 19:
                    case 20: {
                        running = false;
                        break;
                    }
                }
            }
            if (running) {
                actor.update();
            }
            if (actor.isFinished() || actor.isRemoved()) {
                this.effects.removeElementAt(i);
            }
        }
    }

    private boolean isUsingPortal() {
        return this.portalId > 0;
    }

    private void updateExtras() {
    }

    /**
     * Handles the first matching input, in priority order: pause, inventory, weapon switch, skill
     * switch. When none matches, the weapon and skill touch keys are released.
     */
    private void handleInput() {
        if (this.player.isActive()) {
            // Pausing also resets the pause menu cursor to its start.
            if (GameCanvas.controller.isPressed(Keys.PAUSE) || MenuManager.getInstance().isTapped(Keys.OK)) {
                this.setState((byte)4);
                this.pauseMenu.reset();
            }
            else if (GameCanvas.controller.isPressed(Keys.MENU) || MenuManager.getInstance().isTapped(Keys.BACK)) {
                this.openInventory((byte)2);
            }
            else if (GameCanvas.controller.isPressed(Keys.WEAPON) || MenuManager.getInstance().isTapped(300L)) {
                // A switch is ignored while the icon slide is still running, so a change cannot
                // begin mid-slide.
                if (this.isWeaponSlideIdle()) {
                    this.player.nextBinding();
                }
            }
            else if (GameCanvas.controller.isPressed(Keys.SKILL) || MenuManager.getInstance().isTapped(200L)) {
                if (this.isSkillSlideIdle()) {
                    this.player.nextStat();
                }
            }
            else {
                this.clearTouchKeys();
            }
        }
    }

    /**
     * Touch key ids 200 and 300 are the skill and weapon keys tested in handleInput.
     */
    private void clearTouchKeys() {
        MenuManager.getInstance().releaseTouch(200L);
        MenuManager.getInstance().releaseTouch(300L);
    }

    public void openInventoryMenu() {
        this.openInventory((byte)2);
    }

    /**
     * Player state 27 starts the transition to game over.
     */
    private void checkStageEnd() {
        if (this.player.getState() == 27) {
            this.transitionToGameOver();
        }
    }

    /**
     * Advances the map view, any active shake and the parallax layers. Cloud views drift by their
     * own speed factor on every call, whatever the camera does, so calling this from paint methods
     * keeps clouds moving.
     */
    public void updateCamera() {
        this.map.update();
        if (this.screenShake.isActive()) {
            this.screenShake.update();
        }
        if (this.farLayers != null) {
            for (int i = 0; i < this.farLayers.length; ++i) {
                this.farLayers[i].update();
            }
        }
        if (this.cloudLayers != null) {
            for (int i = 0; i < this.cloudLayers.length; ++i) {
                // Cloud i uses speedFactors[i]; there are three factors and three cloud images.
                this.cloudViews[i].moveBy(GameController.speedFactors[i]);
                this.cloudLayers[i].update();
            }
        }
    }

    /**
     * The soft-key hints are drawn only while the player has control.
     */
    public void paintPlaying(final Graphics graphics) {
        this.paintScene(graphics);
        if (this.isControllable()) {
            this.paintSoftKeys(graphics);
        }
        this.paintOverlay(graphics);
    }

    /**
     * The checks are ordered: stopped time or a running story always block control; on video
     * stages only the video flag counts; otherwise play needs state 2 and play phase 1.
     */
    private boolean isControllable() {
        if (this.player.isTimeStopped()) {
            return false;
        }
        if (this.story.isActive()) {
            return false;
        }
        if (this.inVideoStage()) {
            return this.videoControlsEnabled;
        }
        return this.state == 2 && this.playPhase == 1;
    }

    /**
     * Draws the world back to front under the camera clip: background, first boss, back entities,
     * second boss, enemies, traps, top effects, player, movers, effects, front entities, icons,
     * popups, summons and particles. The clip is restored before the HUD, story and flash so they
     * cover the whole screen.
     */
    private void paintScene(final Graphics graphics) {
        GraphicsUtil.saveClip(graphics);
        graphics.setClip(this.camera.getScreenX(), this.camera.getScreenY(), this.camera.getWidth(), this.camera.getHeight());
        this.paintBackground(graphics);
        if (this.firstBoss != null) {
            this.firstBoss.paint(graphics);
        }
        this.paintBackEntities(graphics);
        if (this.secondBoss != null) {
            this.secondBoss.paint(graphics);
        }
        this.paintVisible(graphics, this.enemies, true);
        this.paintVisible(graphics, this.traps, true);
        this.paintVisible(graphics, this.topEffects, false);
        this.player.paint(graphics);
        this.paintAll(graphics, this.movers);
        this.paintVisible(graphics, this.effects, true);
        this.paintFrontEntities(graphics);
        this.paintFloatingIcons(graphics);
        this.paintPopups(graphics);
        this.paintHeroUnit(graphics);
        this.paintArmyUnits(graphics);
        // Feathers use the emitter's own screen position, while leaves and sparks are moved to the
        // camera's origin before drawing.
        this.paintParticles(graphics, this.featherEmitter);
        this.paintWorldParticles(graphics, this.leafEmitter);
        this.paintWorldParticles(graphics, this.sparkEmitter);
        GraphicsUtil.restoreClip(graphics);
        this.paintHud(graphics);
        if (this.story.isActive()) {
            this.story.paint(graphics);
        }
        // The flash goes on top of everything, including the story.
        if (this.flashing) {
            fillScreen(graphics, this.flashColor, this.flashAlpha);
        }
    }

    /**
     * The clip is reset so the sky and parallax layers can cover the whole screen. Dust is drawn
     * after far layers 0, 2 and 4 so each dust band sits between layers; this needs dustEmitters,
     * which createDustEmitters builds.
     */
    private void paintBackground(final Graphics graphics) {
        GraphicsUtil.resetClip(graphics);
        if (this.skyGradient != null) {
            this.skyGradient.draw(graphics, 0, 0, GameCanvas.screenWidth, false);
        }
        if (this.cloudLayers != null) {
            for (int i = 0; i < this.cloudLayers.length; ++i) {
                this.cloudLayers[i].paint(graphics);
            }
        }
        if (this.farLayers != null) {
            for (int i = 0; i < this.farLayers.length; ++i) {
                this.farLayers[i].paint(graphics);
                if (i == 0) {
                    this.paintParticles(graphics, this.dustEmitters[0]);
                }
                else if (i == 2) {
                    this.paintParticles(graphics, this.dustEmitters[1]);
                }
                else if (i == 4) {
                    this.paintParticles(graphics, this.dustEmitters[2]);
                }
            }
        }
        // Tiles are drawn last, over the whole backdrop.
        this.map.paint(graphics);
    }

    private void paintOverlay(final Graphics graphics) {
    }

    /**
     * Draws the stage name at the top center (anchor 17, y 1). Video stages draw the blinking
     * label instead.
     */
    private void paintStageName(final Graphics graphics) {
        if (this.inVideoStage()) {
            this.paintVideoLabel(graphics);
            return;
        }
        final String stageName = getStageName(this.chapter, this.stage);
        graphics.setColor(4434);
        graphics.drawString(stageName, GameCanvas.halfScreenWidth, 1, 17);
    }

    /**
     * Draws equal black bars at the top and bottom, each letterboxHeight tall.
     */
    private void paintLetterbox(final Graphics graphics) {
        if (this.letterboxHeight > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, this.letterboxHeight);
            graphics.fillRect(0, GameCanvas.screenHeight - this.letterboxHeight, GameCanvas.screenWidth, this.letterboxHeight);
        }
    }

    /**
     * Loads the stage's tile sheet with 16 by 16 tiles and the first layer of its map. Parallax
     * images load only for chapter 1 or a first-boss stage, matching the branch in buildMap.
     */
    private void loadMap(final boolean loadTiles, final boolean loadLayout) {
        final ResourceLoader resourceLoader = new ResourceLoader("/r5", false);
        if (loadTiles) {
            this.tileSheet = TileSheet.fromTileSize(resourceLoader.load(this.tileSheetName).toImage(), 16, 16);
        }
        if (loadLayout) {
            this.mapLayer = MapLoader.load(resourceLoader.load(this.mapDataName))[0];
        }
        // Five far layers and three cloud layers, in the index order that buildMap's tables use.
        if (this.chapter == 1 || this.hasFirstBoss) {
            final String[] farNames = { "cloud1_1_1.png", "pyramid1_1_2.png", "desert1_1_2.png", "pyramid1_1_1.png", "desert1_1_1.png" };
            final Atlas[] farEntries = resourceLoader.loadAll(farNames);
            this.farLayerImages = new Image[farNames.length];
            for (int i = 0; i < this.farLayerImages.length; ++i) {
                this.farLayerImages[i] = farEntries[i].toImage();
            }
            final String[] cloudNames = { "cloud1_1_4.png", "cloud1_1_3.png", "cloud1_1_2.png" };
            final Atlas[] cloudEntries = resourceLoader.loadAll(cloudNames);
            this.cloudImages = new Image[cloudNames.length];
            for (int i = 0; i < this.cloudImages.length; ++i) {
                this.cloudImages[i] = cloudEntries[i].toImage();
            }
        }
    }

    /**
     * Gives the map its tiles and background. Outside chapter 1 and first-boss stages it uses the
     * grid background, or none with a second boss. Otherwise it builds the far parallax views as
     * children of the camera, the drifting cloud layers and the sky gradient. The overlay view is
     * added last either way.
     */
    private void buildMap() {
        this.map.setTiles(this.tileSheet, this.mapLayer);
        // This condition is the inverse of loadMap's, so the parallax branch below only runs when
        // its images have been loaded.
        if (this.chapter != 1 && !this.hasFirstBoss) {
            if (this.hasSecondBoss) {
                this.map.setBackground(null);
            }
            else {
                this.map.setBackground(this.gridBackground);
            }
        }
        else {
            this.map.setBackground(null);
            // Each far layer has a top y and a scroll ratio; the first layer, with ratio 6, gets
            // the largest ratio.
            final short[] layerTops = { 96, 138, 152, 118, 187 };
            final short[] scrollRatios = { 6, 3, 3, 2, 2 };
            final int farCount = this.farLayerImages.length;
            this.farLayerViews = new Viewport[farCount];
            this.farLayers = new ParallaxLayer[farCount];
            for (int i = 0; i < farCount; ++i) {
                final Image image = this.farLayerImages[i];
                this.farLayerViews[i] = new Viewport(0, layerTops[i], GameCanvas.screenWidth, image.getHeight());
                this.farLayerViews[i].setScrollRatio(scrollRatios[i]);
                // The views are disabled, and the layers are drawn explicitly by paintBackground.
                this.farLayerViews[i].setEnabled(false);
                this.farLayers[i] = new ParallaxLayer();
                this.farLayers[i].setImageWidth(image.getWidth());
                this.farLayers[i].setImageHeight(image.getHeight());
                // Layers 1 and 3 get their own ten-entry 0/1 arrays, and the rest get {1, 1}.
                short[] pattern;
                if (i == 1) {
                    pattern = new short[] { 0, 1, 0, 0, 0, 0, 1, 0, 0, 0 };
                }
                else if (i == 3) {
                    pattern = new short[] { 0, 1, 0, 0, 1, 0, 0, 1, 0, 0 };
                }
                else {
                    pattern = new short[] { 1, 1 };
                }
                this.farLayers[i].setImage(image, pattern);
                this.farLayers[i].setViewport(this.farLayerViews[i]);
                // As camera children, these views follow the camera at their own scroll ratio.
                this.camera.addChild(this.farLayerViews[i]);
            }
            // Cloud views get fixed tops but are not added to the camera; only updateCamera's
            // moveBy shifts them.
            final short[] cloudTops = { 57, 14, 87 };
            final int cloudCount = this.cloudImages.length;
            this.cloudViews = new Viewport[cloudCount];
            this.cloudLayers = new ParallaxLayer[cloudCount];
            for (int i = 0; i < cloudCount; ++i) {
                final Image image = this.cloudImages[i];
                this.cloudViews[i] = new Viewport(0, cloudTops[i], GameCanvas.screenWidth, image.getHeight());
                this.cloudViews[i].setEnabled(false);
                this.cloudLayers[i] = new ParallaxLayer();
                this.cloudLayers[i].setImageWidth(image.getWidth());
                this.cloudLayers[i].setImageHeight(image.getHeight());
                short[] pattern;
                if (i == 0) {
                    pattern = new short[] { 0, 1, 0, 0, 0, 1, 0, 0, 0, 1 };
                }
                else if (i == 1) {
                    pattern = new short[] { 0, 0, 1, 0, 0, 1, 0, 1, 0, 0 };
                }
                else {
                    pattern = new short[] { 0, 1, 0, 1, 0, 1, 0, 1, 0, 1 };
                }
                this.cloudLayers[i].setImage(image, pattern);
                this.cloudLayers[i].setViewport(this.cloudViews[i]);
            }
            // 128 rows of sky: rows 0 to 44 stay the top color, and rows 45 to 127 blend from the
            // top color to the bottom color.
            this.skyGradient = new ColorGradient(128, true);
            final int skyTop = 5285029;
            final int skyBottom = 12506027;
            this.skyGradient.setRange(0, 44, skyTop, skyTop);
            this.skyGradient.setRange(45, this.skyGradient.getLength() - 1, skyTop, skyBottom);
        }
        // The overlay view covers the whole screen without clipping and starts hidden. It is
        // rebuilt on every buildMap, so restartStage needs the earlier removeChildren.
        this.overlayView = new Viewport(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        this.overlayView.setClipping(false);
        // The panels' own area: while shown (enabled) the view stays on it as the camera moves.
        this.overlayView.setBounds(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        this.hideOverlay();
        this.camera.addChild(this.overlayView);
    }

    /**
     * Removes the camera's child views before dropping the layers, so the camera no longer holds
     * any view from this stage.
     */
    private void releaseMap() {
        this.tileSheet = null;
        this.mapLayer = null;
        this.camera.removeChildren();
        this.farLayerImages = null;
        this.farLayerViews = null;
        this.farLayers = null;
        this.cloudImages = null;
        this.cloudViews = null;
        this.cloudLayers = null;
        this.skyGradient = null;
        this.map.release();
    }

    /**
     * A new player is built on every read, so restarting never carries state over from the old
     * player.
     */
    private void readPlayer(final DataInputStream dataInputStream) throws IOException {
        this.player = new BattleScene();
        this.player.readState(dataInputStream);
    }

    private void loadPlayerImages() {
        final ResourceLoader resourceLoader = new ResourceLoader("/r6", false);
        this.playerImage = resourceLoader.load("player.png").toImage();
        this.playerSpriteData = new SpriteData(resourceLoader.load("player.sprite"));
    }

    /**
     * Binds the loaded player graphics, then loads the player's state from levelState.
     */
    private void setupPlayer() {
        this.player.setSprite(this.playerImage, this.playerSpriteData);
        this.player.loadScene(this.levelState);
    }

    /**
     * Count-prefixed list of boss image ids; loadBossImages loads one pair of files per id.
     */
    private void readBossIds(final DataInputStream dataInputStream) throws IOException {
        final short count = dataInputStream.readShort();
        this.bossIds = new short[count];
        for (int i = 0; i < count; ++i) {
            this.bossIds[i] = dataInputStream.readShort();
        }
    }

    /**
     * Each boss section is a flag followed, when set, by that boss's data.
     */
    private void readBosses(final DataInputStream dataInputStream) throws IOException {
        this.hasFirstBoss = dataInputStream.readBoolean();
        if (this.hasFirstBoss) {
            this.firstBoss = new FirstBoss();
            this.firstBoss.read(dataInputStream);
        }
        this.hasSecondBoss = dataInputStream.readBoolean();
        if (this.hasSecondBoss) {
            this.secondBoss = new Mission();
            this.secondBoss.load(dataInputStream);
        }
    }

    /**
     * Loads /r8/boss<id>.png and .sprite for each listed id.
     */
    private void loadBossImages() {
        this.loadImages("/r8", "boss", this.bossIds, this.bossImages, this.bossSpriteData);
    }

    private void setupBosses() {
        if (this.hasFirstBoss) {
            // The sprite slot is the boss's kind minus 1, so the kind must be one of the ids read
            // by readBossIds.
            final int index = this.firstBoss.data.kind - 1;
            this.firstBoss.setSprite(this.bossImages[index], this.bossSpriteData[index]);
            this.firstBoss.init();
        }
        if (this.hasSecondBoss) {
            final int index = this.secondBoss.level.spriteId - 1;
            this.secondBoss.setSprite(this.bossImages[index], this.bossSpriteData[index]);
            this.secondBoss.reset();
        }
    }

    /**
     * Count-prefixed list of enemy image ids for loadEnemyImages.
     */
    private void readEnemyIds(final DataInputStream dataInputStream) throws IOException {
        final short count = dataInputStream.readShort();
        this.enemyIds = new short[count];
        for (int i = 0; i < count; ++i) {
            this.enemyIds[i] = dataInputStream.readShort();
        }
    }

    /**
     * Count-prefixed enemy records, each loaded into a new CombatUnit appended in file order.
     */
    private void readEnemies(final DataInputStream dataInputStream) throws IOException {
        final short count = dataInputStream.readShort();
        for (int i = 0; i < count; ++i) {
            final CombatUnit enemy = new CombatUnit();
            enemy.load(dataInputStream);
            this.enemies.addElement(enemy);
        }
    }

    private void loadEnemyImages() {
        this.loadImages("/r7", "enemy", this.enemyIds, this.enemyImages, this.enemySpriteData);
    }

    /**
     * Gives each enemy the sprite for its kind and the shared enemy UI animation, then initialises
     * it.
     */
    private void setupEnemies() {
        final int size = this.enemies.size();
        for (int i = 0; i < size; ++i) {
            final CombatUnit enemy = (CombatUnit)this.enemies.elementAt(i);
            final int index = enemy.getKind() - 1;
            // An enemy kind of 0 or less gets no sprite, but it is still initialised.
            if (index >= 0) {
                enemy.setSprite(this.enemyImages[index], this.enemySpriteData[index]);
                enemy.setAnimation(this.enemyUiImage, this.enemyUiSpriteData);
            }
            enemy.init();
        }
    }

    /**
     * Shot graphics come from fixed ids 1 to 6 rather than from the stage file.
     */
    private void loadShotImages() {
        this.shotIds = new short[] { 1, 2, 3, 4, 5, 6 };
        this.loadImages("/r13", "shot", this.shotIds, this.shotImages, this.shotSpriteData);
    }

    /**
     * Fills up to 30 effect slots from /r10. Slots 24 and 25 hold raw images and the rest regular
     * images, and both tables share one sprite data array. Boss-specific slots 16 to 18 and the
     * smoke slot 26 load only for the matching kind of stage.
     */
    private void loadEffectImages() {
        final ResourceLoader resourceLoader = new ResourceLoader("/r10", false);
        final Image[] images = new Image[30];
        final RawImage[] rawImages = new RawImage[30];
        final SpriteData[] spriteData = new SpriteData[30];
        final Atlas[] eatEntries = resourceLoader.loadAll(new String[] { "eatHp.png", "eatHp.sprite", "eatSpeedUp.png", "eatSpeedUp.sprite", "eatAttackUp.png", "eatAttackUp.sprite", "eatCoin.png", "eatCoin.sprite" });
        images[0] = eatEntries[0].toImage();
        spriteData[0] = new SpriteData(eatEntries[1]);
        images[1] = eatEntries[2].toImage();
        spriteData[1] = new SpriteData(eatEntries[3]);
        images[2] = eatEntries[4].toImage();
        spriteData[2] = new SpriteData(eatEntries[5]);
        images[3] = eatEntries[6].toImage();
        spriteData[3] = new SpriteData(eatEntries[7]);
        final Atlas[] useEntries = resourceLoader.loadAll(new String[] { "useSword.png", "useSword.sprite", "useAxe.png", "useAxe.sprite", "useSpear.png", "useSpear.sprite", "useDagger.png", "useDagger.sprite", "useTTKM.png", "useTTKM.sprite", "useTCCW.png", "useTCCW.sprite" });
        images[4] = useEntries[0].toImage();
        spriteData[4] = new SpriteData(useEntries[1]);
        images[5] = useEntries[2].toImage();
        spriteData[5] = new SpriteData(useEntries[3]);
        images[6] = useEntries[4].toImage();
        spriteData[6] = new SpriteData(useEntries[5]);
        images[7] = useEntries[6].toImage();
        spriteData[7] = new SpriteData(useEntries[7]);
        images[8] = useEntries[8].toImage();
        spriteData[8] = new SpriteData(useEntries[9]);
        images[9] = useEntries[10].toImage();
        spriteData[9] = new SpriteData(useEntries[11]);
        final Atlas[] buffEntries = resourceLoader.loadAll(new String[] { "speedUpBuff.png", "speedUpBuff.sprite", "attackUpBuff.png", "attackUpBuff.sprite", "speedUpIcon.png", "speedUpIcon.sprite", "attackUpIcon.png", "attackUpIcon.sprite" });
        images[10] = buffEntries[0].toImage();
        spriteData[10] = new SpriteData(buffEntries[1]);
        images[11] = buffEntries[2].toImage();
        spriteData[11] = new SpriteData(buffEntries[3]);
        images[12] = buffEntries[4].toImage();
        spriteData[12] = new SpriteData(buffEntries[5]);
        images[13] = buffEntries[6].toImage();
        spriteData[13] = new SpriteData(buffEntries[7]);
        final Atlas[] injureEntries = resourceLoader.loadAll(new String[] { "mummyInjure.png", "mummyInjure.sprite", "spiderInjure.png", "spiderInjure.sprite" });
        images[14] = injureEntries[0].toImage();
        spriteData[14] = new SpriteData(injureEntries[1]);
        images[15] = injureEntries[2].toImage();
        spriteData[15] = new SpriteData(injureEntries[3]);
        // Slot 16 is filled only with the first boss, and slots 17 and 18 only with the second.
        if (this.hasFirstBoss) {
            final Atlas[] bossEntries = resourceLoader.loadAll(new String[] { "boss1Injure.png", "boss1Injure.sprite" });
            images[16] = bossEntries[0].toImage();
            spriteData[16] = new SpriteData(bossEntries[1]);
        }
        else if (this.hasSecondBoss) {
            final Atlas[] bossEntries = resourceLoader.loadAll(new String[] { "eBall.png", "eBall.sprite", "lightning.png", "lightning.sprite" });
            images[17] = bossEntries[0].toImage();
            spriteData[17] = new SpriteData(bossEntries[1]);
            images[18] = bossEntries[2].toImage();
            spriteData[18] = new SpriteData(bossEntries[3]);
        }
        final Atlas[] hitEntries = resourceLoader.loadAll(new String[] { "hit.png", "hit.sprite", "explode.png", "explode.sprite", "twoJump.png", "twoJump.sprite", "relive.png", "relive.sprite", "ttkmHalo.png", "ttkmHalo.sprite" });
        images[19] = hitEntries[0].toImage();
        spriteData[19] = new SpriteData(hitEntries[1]);
        images[20] = hitEntries[2].toImage();
        spriteData[20] = new SpriteData(hitEntries[3]);
        images[21] = hitEntries[4].toImage();
        spriteData[21] = new SpriteData(hitEntries[5]);
        images[22] = hitEntries[6].toImage();
        spriteData[22] = new SpriteData(hitEntries[7]);
        images[23] = hitEntries[8].toImage();
        spriteData[23] = new SpriteData(hitEntries[9]);
        final Atlas[] rushEntries = resourceLoader.loadAll(new String[] { "rush.png", "rush.sprite", "rushBrake.png", "rushBrake.sprite" });
        rawImages[24] = rushEntries[0].toRawImage();
        spriteData[24] = new SpriteData(rushEntries[1]);
        rawImages[25] = rushEntries[2].toRawImage();
        spriteData[25] = new SpriteData(rushEntries[3]);
        // Smoke, slot 26, loads only on stages without a boss.
        if (!this.hasFirstBoss && !this.hasSecondBoss) {
            final Atlas[] smokeEntries = resourceLoader.loadAll(new String[] { "smoke.png", "smoke.sprite" });
            images[26] = smokeEntries[0].toImage();
            spriteData[26] = new SpriteData(smokeEntries[1]);
        }
        // The same spriteData array goes to both tables, so each slot's data pairs with whichever
        // image kind that slot has.
        Actor.setImages(images, spriteData);
        Actor.setSprites(rawImages, spriteData);
    }

    /**
     * The hero graphics go in their own fields. Army kinds 0 to 3 go in slots 0 to 3, which
     * createArmyUnit indexes by kind.
     */
    private void loadArmyImages() {
        final ResourceLoader resourceLoader = new ResourceLoader("/r10", false);
        final Atlas[] entries = resourceLoader.loadAll(new String[] { "ttkm.png", "ttkm.sprite", "chariot.png", "chariot.sprite", "footman.png", "footman.sprite", "spearman.png", "spearman.sprite", "bugleman.png", "bugleman.sprite" });
        this.heroImage = entries[0].toImage();
        this.heroSpriteData = new SpriteData(entries[1]);
        this.armyImages[0] = entries[2].toImage();
        this.armySpriteData[0] = new SpriteData(entries[3]);
        this.armyImages[1] = entries[4].toImage();
        this.armySpriteData[1] = new SpriteData(entries[5]);
        this.armyImages[2] = entries[6].toImage();
        this.armySpriteData[2] = new SpriteData(entries[7]);
        this.armyImages[3] = entries[8].toImage();
        this.armySpriteData[3] = new SpriteData(entries[9]);
    }

    /**
     * Must run before createParticles, because the emitters capture these images when they are
     * built.
     */
    public void loadParticleImages() {
        final Atlas[] entries = new ResourceLoader("/r10", false).loadAll(new String[] { "dust.png", "dust.sprite", "feather.png", "feather.sprite", "leaf.png", "leaf.sprite" });
        this.dustImage = entries[0].toRawImage();
        this.dustSpriteData = new SpriteData(entries[1]);
        this.featherImage = entries[2].toRawImage();
        this.featherSpriteData = new SpriteData(entries[3]);
        this.leafImage = entries[4].toImage();
        this.leafSpriteData = new SpriteData(entries[5]);
    }

    /**
     * Type 0 creates nothing and returns null. Other types are built at the given point and go to
     * topEffects or effects according to isTopEffect.
     */
    public Actor addEffectAt(final byte type, final byte variant, final int x, final int y) {
        if (type == 0) {
            return null;
        }
        final Actor actor = Actor.createAt(type, variant, x, y);
        if (this.isTopEffect(type)) {
            this.topEffects.addElement(actor);
        }
        else {
            this.effects.addElement(actor);
        }
        return actor;
    }

    /**
     * Like addEffectAt, but the effect is tied to an entity instead of a fixed point.
     */
    public Actor spawnEffect(final byte type, final byte variant, final Entity entity) {
        if (type == 0) {
            return null;
        }
        final Actor actor = Actor.createTargeted(type, variant, entity);
        if (this.isTopEffect(type)) {
            this.topEffects.addElement(actor);
        }
        else {
            this.effects.addElement(actor);
        }
        return actor;
    }

    /** One step of the effect animations, as each playing frame runs them. */
    public void updateAnimationQueue() {
        // Frozen effect types stay frozen here too, because updateEffects applies the same rule.
        this.updateEffects();
        this.updateAll(this.topEffects, true);
    }

    /**
     * Types 11 to 14, 21 to 23 and 29 go in the top list.
     */
    private boolean isTopEffect(final byte type) {
        return type == 11 || type == 12 || type == 13 || type == 14 || type == 22 || type == 23 || type == 21 || type == 29;
    }

    /**
     * Path effects always join the normal effect list, whatever their type.
     */
    public Actor addTargetEffect(final Entity entity, final int first, final int second, final int third) {
        final Actor actor = Actor.createPath(entity, first, second, third);
        this.effects.addElement(actor);
        return actor;
    }

    /**
     * Damage and knock-back speed are set before the effect joins the list, so its first update
     * already has them.
     */
    public Actor addTimedEffect(final byte type, final Entity entity, final int value, final short damage, final short knockSpeed) {
        final Actor actor = Actor.createChasing(type, entity, value);
        actor.setDamage(damage);
        actor.setKnockSpeed(knockSpeed);
        this.effects.addElement(actor);
        return actor;
    }

    public void addFloatingIcon(final int x, final int y, final int value) {
        this.floatingIcons.addElement(new FloatingIcon(value, x, y));
    }

    /**
     * Walking backward lets expired icons be removed without skipping any.
     */
    private void updateFloatingIcons() {
        for (int i = this.floatingIcons.size() - 1; i >= 0; --i) {
            final FloatingIcon floatingIcon = (FloatingIcon)this.floatingIcons.elementAt(i);
            floatingIcon.tick();
            if (floatingIcon.isExpired()) {
                this.floatingIcons.removeElementAt(i);
            }
        }
    }

    private void paintFloatingIcons(final Graphics graphics) {
        for (int i = this.floatingIcons.size() - 1; i >= 0; --i) {
            ((FloatingIcon)this.floatingIcons.elementAt(i)).draw(graphics);
        }
    }

    /**
     * The popup is returned so the caller can adjust it after creation.
     */
    public AnimationPlayer addPopup(final int x, final int y, final int value, final boolean showShadow) {
        final AnimationPlayer popup = new AnimationPlayer(value, x, y, showShadow);
        this.popups.addElement(popup);
        return popup;
    }

    private void updatePopups() {
        for (int i = this.popups.size() - 1; i >= 0; --i) {
            final AnimationPlayer popup = (AnimationPlayer)this.popups.elementAt(i);
            popup.update();
            if (popup.isFinished()) {
                this.popups.removeElementAt(i);
            }
        }
    }

    private void paintPopups(final Graphics graphics) {
        for (int i = this.popups.size() - 1; i >= 0; --i) {
            ((AnimationPlayer)this.popups.elementAt(i)).draw(graphics);
        }
    }

    /**
     * Fills the static prop arrays for ids 1 to 10; traps and createProp read them.
     */
    public void loadPropImages() {
        this.loadImages("/r11", "prop", new short[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 }, GameController.propImages, GameController.propSpriteData);
    }

    /**
     * Count-prefixed trap records in file order.
     */
    private void readTraps(final DataInputStream dataInputStream) throws IOException {
        final short count = dataInputStream.readShort();
        for (int i = 0; i < count; ++i) {
            final Trap trap = new Trap();
            trap.readState(dataInputStream);
            this.traps.addElement(trap);
        }
    }

    /**
     * imageId 0 means no sprite. Every trap still runs enter.
     */
    private void setupTraps() {
        final int size = this.traps.size();
        for (int i = 0; i < size; ++i) {
            final Trap trap = (Trap)this.traps.elementAt(i);
            final int index = trap.kind.imageId - 1;
            if (index >= 0) {
                trap.setSprite(GameController.propImages[index], GameController.propSpriteData[index]);
            }
            trap.enter();
        }
    }

    /**
     * Spawns a trap during play: sprite from the prop arrays, placed with a direction, given a
     * starting velocity of (0, 12), and added to the traps.
     */
    public Trap addTrap(final int defId, final int x, final int y, final byte direction) {
        final Trap trap = new Trap(defId);
        final int index = trap.kind.imageId - 1;
        if (index >= 0) {
            trap.setSprite(GameController.propImages[index], GameController.propSpriteData[index]);
        }
        trap.init(x, y, direction);
        trap.setVelocity(0, 12);
        this.traps.addElement(trap);
        return trap;
    }

    /**
     * Builds a prop with its sprite but does not add it to the traps list; the caller owns it.
     */
    public static Trap createProp(final int defId) {
        final Trap trap = new Trap(defId);
        final int index = trap.kind.imageId - 1;
        if (index >= 0) {
            trap.setSprite(GameController.propImages[index], GameController.propSpriteData[index]);
        }
        return trap;
    }

    /**
     * Linear scan returning the first trap with that object id, or null.
     */
    public Trap findTrap(final int id) {
        final int size = this.traps.size();
        for (int i = 0; i < size; ++i) {
            final Trap trap = (Trap)this.traps.elementAt(i);
            if (trap.objectId == id) {
                return trap;
            }
        }
        return null;
    }

    /**
     * Reads the entity image ids and then one usesImage flag per id.
     */
    private void readEntityIds(final DataInputStream dataInputStream) throws IOException {
        final short count = dataInputStream.readShort();
        this.entityIds = new short[count];
        for (int i = 0; i < count; ++i) {
            this.entityIds[i] = dataInputStream.readShort();
        }
        // The short between the two lists is read only to stay in step with the stream; its value
        // is not kept.
        dataInputStream.readShort();
        this.entityUsesImage = new boolean[count];
        for (int i = 0; i < count; ++i) {
            this.entityUsesImage[i] = dataInputStream.readBoolean();
        }
    }

    /**
     * Count-prefixed Walker records, loaded and appended in file order.
     */
    private void readEntities(final DataInputStream dataInputStream, final Vector vector) throws IOException {
        final short count = dataInputStream.readShort();
        for (int i = 0; i < count; ++i) {
            final Walker entry = new Walker();
            entry.load(dataInputStream);
            if (!entry.usesImage) {
            }
            vector.addElement(entry);
        }
    }

    /**
     * Like loadImages, but each id's graphic goes to the Image or RawImage table as its usesImage
     * flag says. Ids {3, 7} with flags {true, false} load t3 and t7, filling Image slot 2 and
     * RawImage slot 6.
     */
    private void loadEntityImages() {
        final String folder = "/r9";
        final String prefix = "t";
        final short[] ids = this.entityIds;
        final Image[] images = this.entityImages;
        final RawImage[] rawImages = this.entityRawImages;
        final SpriteData[] spriteData = this.entitySpriteData;
        final int length = ids.length;
        // With no ids, nothing is loaded and no loader is created.
        if (length > 0) {
            final ResourceLoader resourceLoader = new ResourceLoader(folder, false);
            final String[] names = new String[length * 2];
            for (int i = 0; i < length; ++i) {
                names[i * 2] = prefix + ids[i] + ".png";
                names[i * 2 + 1] = prefix + ids[i] + ".sprite";
            }
            final Atlas[] entries = resourceLoader.loadAll(names);
            for (int i = 0; i < length; ++i) {
                final int index = ids[i] - 1;
                // Flag i belongs to id i because readEntityIds read both lists in the same order.
                if (this.entityUsesImage[i]) {
                    images[index] = entries[i * 2].toImage();
                    spriteData[index] = new SpriteData(entries[i * 2 + 1]);
                }
                else {
                    rawImages[index] = entries[i * 2].toRawImage();
                    spriteData[index] = new SpriteData(entries[i * 2 + 1]);
                }
            }
        }
    }

    /**
     * The lists are read in the same order they are stored in the stage file.
     */
    private void readAllEntities(final DataInputStream dataInputStream) throws IOException {
        this.readEntities(dataInputStream, this.platforms);
        this.readEntities(dataInputStream, this.hazards);
        this.readEntities(dataInputStream, this.entitiesType6To8);
        this.readEntities(dataInputStream, this.chests);
        this.readEntities(dataInputStream, this.entitiesType10);
        this.readEntities(dataInputStream, this.entitiesType11);
        this.readEntities(dataInputStream, this.triggerZones);
        this.readEntities(dataInputStream, this.switchBlocks);
        this.readEntities(dataInputStream, this.portals);
        this.readEntities(dataInputStream, this.entitiesType15);
        this.readEntities(dataInputStream, this.checkpoints);
        this.readEntities(dataInputStream, this.backProps);
        this.readEntities(dataInputStream, this.frontScenery);
        this.readEntities(dataInputStream, this.backScenery);
        this.readEntities(dataInputStream, this.frontProps);
        this.readEntities(dataInputStream, this.backDetails);
        this.readEntities(dataInputStream, this.planStarters);
        this.readEntities(dataInputStream, this.cameraBounds);
        this.readEntities(dataInputStream, this.storyStarters);
        this.readEntities(dataInputStream, this.entitiesType24);
        this.readEntities(dataInputStream, this.entitiesType25);
        this.readEntities(dataInputStream, this.entitiesType26);
        this.readEntities(dataInputStream, this.entitiesType27);
        this.readEntities(dataInputStream, this.entitiesType28);
        this.readEntities(dataInputStream, this.entitiesType29);
    }

    /**
     * Sets up the lists in the same order readAllEntities filled them.
     */
    private void setupAllEntities() {
        this.setupEntities(this.platforms);
        this.setupEntities(this.hazards);
        this.setupEntities(this.entitiesType6To8);
        this.setupEntities(this.chests);
        this.setupEntities(this.entitiesType10);
        this.setupEntities(this.entitiesType11);
        this.setupEntities(this.triggerZones);
        this.setupEntities(this.switchBlocks);
        this.setupEntities(this.portals);
        this.setupEntities(this.entitiesType15);
        this.setupEntities(this.checkpoints);
        this.setupEntities(this.backProps);
        this.setupEntities(this.frontScenery);
        this.setupEntities(this.backScenery);
        this.setupEntities(this.frontProps);
        this.setupEntities(this.backDetails);
        this.setupEntities(this.planStarters);
        this.setupEntities(this.cameraBounds);
        this.setupEntities(this.storyStarters);
        this.setupEntities(this.entitiesType24);
        this.setupEntities(this.entitiesType25);
        this.setupEntities(this.entitiesType26);
        this.setupEntities(this.entitiesType27);
        this.setupEntities(this.entitiesType28);
        this.setupEntities(this.entitiesType29);
    }

    /**
     * Binds each entry to the graphic for its group and then runs its action. Entries of group 0
     * or less get no sprite but still run.
     */
    private void setupEntities(final Vector vector) {
        final int size = vector.size();
        for (int i = 0; i < size; ++i) {
            final Walker entry = (Walker)vector.elementAt(i);
            // The group id minus 1 indexes the entity tables filled by loadEntityImages.
            final int index = entry.getGroup() - 1;
            if (index >= 0) {
                if (entry.usesImage) {
                    entry.setSprite(this.entityImages[index], this.entitySpriteData[index]);
                }
                else {
                    entry.setSprite(this.entityRawImages[index], this.entitySpriteData[index]);
                    // Only raw-image sprites take the entry's alpha value.
                    entry.sprite.setAtlasAlpha(entry.alpha);
                }
            }
            entry.runAction();
        }
    }

    /**
     * Back-layer entities in fixed order. Two lists are painted without the visibility check, and
     * checkpoints that are not enabled are drawn here.
     */
    private void paintBackEntities(final Graphics graphics) {
        this.paintVisible(graphics, this.backProps, true);
        this.paintVisible(graphics, this.backScenery, true);
        this.paintVisible(graphics, this.backDetails, true);
        // paintAll draws every entry whether or not it is visible.
        this.paintAll(graphics, this.entitiesType28);
        this.paintVisible(graphics, this.entitiesType25, true);
        this.paintVisible(graphics, this.entitiesType29, true);
        this.paintVisible(graphics, this.entitiesType15, true);
        this.paintVisible(graphics, this.platforms, true);
        this.paintAll(graphics, this.entitiesType6To8);
        this.paintVisible(graphics, this.chests, true);
        this.paintVisible(graphics, this.entitiesType10, true);
        this.paintVisible(graphics, this.switchBlocks, true);
        this.paintVisible(graphics, this.portals, true);
        // Each back checkpoint is painted here, the front ones in the front pass.
        for (int i = 0; i < this.checkpoints.size(); ++i) {
            final Walker checkpoint = (Walker)this.checkpoints.elementAt(i);
            if (!checkpoint.isEnabled() && checkpoint.isVisible()) {
                checkpoint.paint(graphics);
            }
        }
        this.paintVisible(graphics, this.hazards, true);
        this.paintVisible(graphics, this.entitiesType24, true);
        this.paintVisible(graphics, this.entitiesType26, true);
    }

    private void paintFrontEntities(final Graphics graphics) {
        this.paintVisible(graphics, this.frontProps, true);
        this.paintVisible(graphics, this.frontScenery, true);
        // Enabled checkpoints are drawn in front of the player; the rest were drawn in the back
        // pass.
        for (int i = 0; i < this.checkpoints.size(); ++i) {
            final Walker checkpoint = (Walker)this.checkpoints.elementAt(i);
            if (checkpoint.isEnabled() && checkpoint.isVisible()) {
                checkpoint.paint(graphics);
            }
        }
        this.paintVisible(graphics, this.entitiesType11, true);
        this.paintVisible(graphics, this.entitiesType27, true);
    }

    /**
     * Chooses a list by type and searches it for matching type and object id. Types that share a
     * list (1 to 3, 4, 5 and 18, 6 to 8) are told apart by the type check; types with no case
     * return null.
     */
    public Walker findEntity(final byte type, final int id) {
        Walker entry = null;
        switch (type) {
            case 1:
            case 2:
            case 3: {
                entry = this.findEntityIn(this.platforms, type, id);
                break;
            }
            case 4:
            case 5:
            case 18: {
                entry = this.findEntityIn(this.hazards, type, id);
                break;
            }
            case 6:
            case 7:
            case 8: {
                entry = this.findEntityIn(this.entitiesType6To8, type, id);
                break;
            }
            case 9: {
                entry = this.findEntityIn(this.chests, type, id);
                break;
            }
            case 10: {
                entry = this.findEntityIn(this.entitiesType10, type, id);
                break;
            }
            case 11: {
                entry = this.findEntityIn(this.entitiesType11, type, id);
                break;
            }
            case 12: {
                entry = this.findEntityIn(this.triggerZones, type, id);
                break;
            }
            case 13: {
                entry = this.findEntityIn(this.switchBlocks, type, id);
                break;
            }
            case 14: {
                entry = this.findEntityIn(this.portals, type, id);
                break;
            }
            case 15: {
                entry = this.findEntityIn(this.entitiesType15, type, id);
                break;
            }
            case 16: {
                entry = this.findEntityIn(this.checkpoints, type, id);
                break;
            }
            case 21: {
                entry = this.findEntityIn(this.planStarters, type, id);
                break;
            }
            case 22: {
                entry = this.findEntityIn(this.cameraBounds, type, id);
                break;
            }
            case 23: {
                entry = this.findEntityIn(this.storyStarters, type, id);
                break;
            }
            case 24: {
                entry = this.findEntityIn(this.entitiesType24, type, id);
                break;
            }
            case 25: {
                entry = this.findEntityIn(this.entitiesType25, type, id);
                break;
            }
            case 26: {
                entry = this.findEntityIn(this.entitiesType26, type, id);
                break;
            }
            case 27: {
                entry = this.findEntityIn(this.entitiesType27, type, id);
                break;
            }
            case 28: {
                entry = this.findEntityIn(this.entitiesType28, type, id);
                break;
            }
            case 29: {
                entry = this.findEntityIn(this.entitiesType29, type, id);
                break;
            }
        }
        return entry;
    }

    /**
     * Scans from the end, so when two entries match, the later one is returned.
     */
    private Walker findEntityIn(final Vector vector, final byte type, final int id) {
        for (int i = vector.size() - 1; i >= 0; --i) {
            final Walker entry = (Walker)vector.elementAt(i);
            if (entry.getType() == type && entry.objectId == id) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Collects every effect of the type into a new Vector, from the end of the list toward the
     * front.
     */
    private Vector collectEffects(final Vector vector, final byte type) {
        final Vector found = new Vector();
        for (int i = vector.size() - 1; i >= 0; --i) {
            final Actor actor = (Actor)vector.elementAt(i);
            if (actor.getType() == type) {
                found.addElement(actor);
            }
        }
        return found;
    }

    /**
     * Searches the same list that addEffectAt would have put that type in.
     */
    public Vector getEffectsByType(final byte type) {
        Vector found;
        if (this.isTopEffect(type)) {
            found = this.collectEffects(this.topEffects, type);
        }
        else {
            found = this.collectEffects(this.effects, type);
        }
        return found;
    }

    /**
     * Only marks effects as finished; they are removed on the next update pass.
     */
    private void finishEffectsIn(final Vector vector, final byte type) {
        final int size = vector.size();
        for (int i = 0; i < size; ++i) {
            final Actor actor = (Actor)vector.elementAt(i);
            if (actor.getType() == type) {
                actor.setFinished(true);
            }
        }
    }

    /**
     * Uses isTopEffect to pick the list, as addEffectAt did.
     */
    public void finishEffects(final byte type) {
        if (this.isTopEffect(type)) {
            this.finishEffectsIn(this.topEffects, type);
        }
        else {
            this.finishEffectsIn(this.effects, type);
        }
    }

    /**
     * True when any mover has this mode.
     */
    public boolean hasMover(final byte type) {
        final int size = this.movers.size();
        for (int i = 0; i < size; ++i) {
            if (((UnitMoveAction)this.movers.elementAt(i)).getMode() == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks matching movers as finished; updateAll removes them once they report removal.
     */
    public void finishMovers(final byte type) {
        final int size = this.movers.size();
        for (int i = 0; i < size; ++i) {
            final UnitMoveAction unitMover = (UnitMoveAction)this.movers.elementAt(i);
            if (unitMover.getMode() == type) {
                unitMover.setFinished(true);
            }
        }
    }

    /**
     * The opposite of finishMovers: every mover whose mode differs is marked finished.
     */
    public void finishOtherMovers(final byte type) {
        final int size = this.movers.size();
        for (int i = 0; i < size; ++i) {
            final UnitMoveAction unitMover = (UnitMoveAction)this.movers.elementAt(i);
            if (unitMover.getMode() != type) {
                unitMover.setFinished(true);
            }
        }
    }

    /** After the skill strike has hit every target in its area the screen shakes. */
    public void refreshTargets() {
        // Shakes with strength 2 and vibration.
        this.shakeScreen();
    }

    /**
     * Returns the enemies whose bounds overlap the rect, then the active boss if it also overlaps.
     */
    public Vector findTargets(final Rect rect) {
        final Vector targets = new Vector();
        final int size = this.enemies.size();
        for (int i = 0; i < size; ++i) {
            final Entity entity = (CombatUnit)this.enemies.elementAt(i);
            if (entity.getBounds().intersects(rect)) {
                targets.addElement(entity);
            }
        }
        // The boss is checked separately because it is not in the enemies list.
        if (this.activeBoss != null && this.activeBoss.getBounds().intersects(rect)) {
            targets.addElement(this.activeBoss);
        }
        return targets;
    }

    /**
     * Default shake: strength 2 with vibration.
     */
    public void shakeScreen() {
        startShake(this.screenShake, this.camera, 2, true);
    }

    public void shakeScreenWith(final int strength, final boolean vibrate) {
        startShake(this.screenShake, this.camera, strength, vibrate);
    }

    public void stopScreenShake() {
        stopShake(this.screenShake);
    }

    /**
     * Points the shake at the view, sets its strength and starts it. When vibrate is set, the
     * vibration length is the shake's duration times GameCanvas.frameDelay; 10 times 50 gives 500.
     */
    public static void startShake(final ScreenShake shake, final Viewport viewport, final int strength, final boolean vibrate) {
        shake.setViewport(viewport);
        shake.setStrength(strength);
        shake.start();
        if (vibrate) {
            vibrate(ScreenShake.getDuration() * GameCanvas.frameDelay);
        }
    }

    public static void stopShake(final ScreenShake shake) {
        shake.stop();
    }

    /**
     * Vibrates only when the player's saved settings allow it.
     */
    public static void vibrate(final int duration) {
        if (SaveData.getInstance().vibrationOn) {
            Vibrator.getInstance().vibrate(duration);
        }
    }

    /**
     * Horizontal follow runs only after the entity reports it moved on x, and the flag is cleared
     * so the same move is not followed twice. Vertical follow runs every call.
     */
    private void followTarget(final Entity entity) {
        if (entity.movedX) {
            this.followHorizontally(entity);
            entity.movedX = false;
        }
        this.followVertically(entity);
    }

    // Leads the camera ahead of the movement, but keeps the target within the margins.
    private void followHorizontally(final Entity entity) {
        // The camera leads by twice the entity's movement. Moving right, it is pulled back if the
        // entity would sit closer than offsetX to the left edge: camera 0, entity from 85 to 95
        // gives 20, then 15. Moving left, it is limited at leftFacingScreenX the same way.
        final short previousX = entity.getPreviousX();
        final short x = entity.getX();
        final int moved = x - previousX;
        int cameraX = this.camera.getX() + moved * 2;
        if (moved > 0) {
            if (x - cameraX < GameController.offsetX) {
                cameraX = x - GameController.offsetX;
            }
        }
        else if (moved < 0 && x - cameraX > GameController.leftFacingScreenX) {
            cameraX = x - GameController.leftFacingScreenX;
        }
        // The camera scrolls toward the target; centerCamera jumps instead.
        this.camera.scrollToX(cameraX);
    }

    /**
     * Scrolls to the target height from cameraYFor every tick.
     */
    private void followVertically(final Entity entity) {
        this.camera.scrollToY(this.cameraYFor(entity));
    }

    /**
     * Jumps without scrolling, used when a stage starts so the first frame already frames the
     * player.
     */
    private void centerCamera(final Entity entity) {
        final int cameraX = this.cameraXFor(entity);
        final int cameraY = this.cameraYFor(entity);
        this.camera.jumpTo(cameraX, cameraY);
    }

    private int cameraXFor(final Entity entity) {
        // Facing 1 places the target at leftFacingScreenX, otherwise at offsetX.
        final short margin = (entity.getFacing() == 1) ? GameController.leftFacingScreenX : GameController.offsetX;
        // Facing 1 with x 500, a 240-wide screen and offsetX 80 gives a margin of 160 and a camera
        // x of 340.
        return entity.getX() - margin;
    }

    private int cameraYFor(final Entity entity) {
        // With a 320-high screen and offsetY 120 the margin is 200, so an entity at y 600 puts the
        // camera at 400.
        short margin = GameController.standingScreenY;
        // A crouching player uses crouchingScreenY instead of standingScreenY, which moves the
        // camera so more of the area below is shown.
        if (entity.entityType == 1 && this.player.isCrouching()) {
            // The crouch check reads this.player, so it applies to any entity of type 1.
            margin = GameController.crouchingScreenY;
        }
        return entity.getY() - margin;
    }

    /**
     * Loads <prefix><id>.png and .sprite for every id in one batch from the folder, storing each
     * pair at slot id minus 1. Empty ids load nothing, and each id must fit the target arrays.
     */
    private void loadImages(final String folder, final String prefix, final short[] ids, final Image[] images, final SpriteData[] spriteData) {
        final int length = ids.length;
        if (length > 0) {
            final ResourceLoader resourceLoader = new ResourceLoader(folder, false);
            final String[] names = new String[length * 2];
            for (int i = 0; i < length; ++i) {
                names[i * 2] = prefix + ids[i] + ".png";
                names[i * 2 + 1] = prefix + ids[i] + ".sprite";
            }
            final Atlas[] entries = resourceLoader.loadAll(names);
            for (int i = 0; i < length; ++i) {
                final int index = ids[i] - 1;
                images[index] = entries[i * 2].toImage();
                spriteData[index] = new SpriteData(entries[i * 2 + 1]);
            }
        }
    }

    /**
     * Updates each entity and removes any that report removal. In the backward walk a removal only
     * shifts entries already visited; every caller in this class passes true.
     */
    private void updateAll(final Vector vector, final boolean backwards) {
        final int size = vector.size();
        if (backwards) {
            for (int i = size - 1; i >= 0; --i) {
                final Entity entity = (Entity)vector.elementAt(i);
                entity.update();
                if (entity.isRemoved()) {
                    vector.removeElementAt(i);
                }
            }
        }
        else {
            for (int i = 0; i < size; ++i) {
                final Entity entity = (Entity)vector.elementAt(i);
                entity.update();
                if (entity.isRemoved()) {
                    vector.removeElementAt(i);
                }
            }
        }
    }

    /**
     * Paints visible entities only. Walking backward draws later list entries first, so earlier
     * entries end up on top.
     */
    private void paintVisible(final Graphics graphics, final Vector vector, final boolean backwards) {
        final int size = vector.size();
        if (backwards) {
            for (int i = size - 1; i >= 0; --i) {
                final Entity entity = (Entity)vector.elementAt(i);
                if (entity.isVisible()) {
                    entity.paint(graphics);
                }
            }
        }
        else {
            for (int i = 0; i < size; ++i) {
                final Entity entity = (Entity)vector.elementAt(i);
                if (entity.isVisible()) {
                    entity.paint(graphics);
                }
            }
        }
    }

    /**
     * Paints every entry from the end without checking visibility.
     */
    private void paintAll(final Graphics graphics, final Vector vector) {
        for (int i = vector.size() - 1; i >= 0; --i) {
            ((Entity)vector.elementAt(i)).paint(graphics);
        }
    }

    /**
     * Stage list summed by finishChapterOne, which includes stage 4-1.
     */
    private byte[][] chapterOneStages() {
        return new byte[][] { { 1, 1 }, { 1, 2 }, { 1, 3 }, { 4, 1 } };
    }

    /**
     * Stage list summed by finishChapterTwo, which includes 3-1, 3-2 and 5-1.
     */
    private byte[][] chapterTwoStages() {
        return new byte[][] { { 2, 1 }, { 2, 2 }, { 2, 3 }, { 3, 1 }, { 3, 2 }, { 5, 1 } };
    }

    /**
     * Adds up the saved GameState of each listed stage. Kills come from score, combo from
     * maxCombo, coins from coins and the score total from health, where saveProgress stores the
     * coin count.
     */
    private void sumStatistics(final byte[][] stages) {
        this.totalKills = 0;
        this.totalCombo = 0;
        this.totalCoins = 0;
        this.totalScore = 0;
        for (int i = 0; i < stages.length; ++i) {
            final byte chapter = stages[i][0];
            final byte stage = stages[i][1];
            final GameState gameState = SaveData.getInstance().getStageState(chapter, stage);
            this.totalKills += gameState.score;
            this.totalCombo += gameState.maxCombo;
            this.totalCoins += gameState.coins;
            this.totalScore += gameState.health;
        }
    }

    /**
     * Taken in startStage after the active boss is chosen.
     */
    private void countStageTotals() {
        this.enemyCount = this.countEnemies();
        this.enemyHpTotal = this.sumEnemyHp();
        this.coinTotal = this.sumCoins();
    }

    /**
     * The active boss counts as one extra enemy.
     */
    private int countEnemies() {
        int count = this.enemies.size();
        if (this.activeBoss != null) {
            ++count;
        }
        return count;
    }

    private int sumEnemyHp() {
        int total = 0;
        final int size = this.enemies.size();
        for (int i = 0; i < size; ++i) {
            total += ((CombatUnit)this.enemies.elementAt(i)).getMaxValue();
        }
        if (this.activeBoss != null) {
            total += this.activeBoss.getMaxValue();
        }
        return total;
    }

    /**
     * Only traps of type id 4 add coins to the stage total.
     */
    private int sumCoins() {
        int total = 0;
        final int size = this.traps.size();
        for (int i = 0; i < size; ++i) {
            final Trap trap = (Trap)this.traps.elementAt(i);
            if (trap.kind.typeId == 4) {
                total += trap.kind.getCoins();
            }
        }
        return total;
    }

    /**
     * Writes the player's current values into this stage's saved GameState and saves. Items take
     * one entry per stat, and weapons hold the id of each binding's weapon.
     */
    private void saveProgress() {
        // The state comes from SaveData and is changed in place, so save() writes these values.
        final GameState gameState = SaveData.getInstance().getStageState(this.chapter, this.stage);
        gameState.maxHp = this.player.getMaxValue();
        gameState.hp = this.player.getValue();
        final int itemTypeCount = BattleScene.getStatCount();
        gameState.items = new short[itemTypeCount];
        for (int i = 0; i < itemTypeCount; ++i) {
            gameState.items[i] = this.player.getStat(i);
        }
        final int weaponCount = this.player.getBindingCount();
        gameState.weapons = new int[weaponCount];
        for (int i = 0; i < weaponCount; ++i) {
            gameState.weapons[i] = this.player.getBinding(i).weapon.id;
        }
        gameState.score = this.player.getKillCount();
        gameState.deaths = this.player.getDeathCount();
        gameState.maxCombo = this.player.getMaxCombo();
        gameState.coins = this.player.getCoins();
        // health also receives the coin count, narrowed to a short, so values above 32767 wrap.
        gameState.health = (short)this.player.getCoins();
        gameState.enemyCount = this.enemyCount;
        gameState.enemyHpTotal = this.enemyHpTotal;
        gameState.coinTotal = this.coinTotal;
        SaveData.getInstance().save();
    }

    /**
     * Enables the full-screen overlay view and resets its origin to the top-left corner.
     */
    public void showOverlay() {
        this.overlayView.setEnabled(true);
        this.overlayView.setOrigin(0, 0);
    }

    public void hideOverlay() {
        this.overlayView.setEnabled(false);
    }

    /**
     * Saves the current stage, totals chapter one's stages and opens the statistics screen.
     */
    public void finishChapterOne() {
        this.saveProgress();
        this.sumStatistics(this.chapterOneStages());
        this.setState((byte)3);
    }

    public void finishChapterTwo() {
        this.saveProgress();
        this.sumStatistics(this.chapterTwoStages());
        this.setState((byte)3);
    }

    /**
     * Slides the statistics panel in and starts four 5-digit counters: kills, score, combo times
     * 15, and coins. A combo total of 12 counts up to 180.
     */
    private void enterStatistics() {
        this.showOverlay();
        StatusPanel.getInstance().slideInFromTop();
        final int digitCount = 5;
        this.statCounters = new CountUpNumber[4];
        this.statCounters[0] = new CountUpNumber(digitCount);
        this.statCounters[0].setTarget(this.totalKills);
        this.statCounters[1] = new CountUpNumber(digitCount);
        this.statCounters[1].setTarget(this.totalScore);
        this.statCounters[2] = new CountUpNumber(digitCount);
        this.statCounters[2].setTarget(this.totalCombo * 15);
        this.statCounters[3] = new CountUpNumber(digitCount);
        this.statCounters[3].setTarget(this.totalCoins);
        for (int i = 0; i < this.statCounters.length; ++i) {
            this.statCounters[i].start();
        }
    }

    /**
     * Counters advance every tick. Board state 2 slides in, and on arrival gives a small shake
     * without vibration and builds the planner grid. State 1 handles input. State 3 slides out,
     * and on reaching 0 returns to play, hides the overlay, resets the planner and resumes the
     * boss.
     */
    private void updateStatistics() {
        final StatusPanel board = StatusPanel.getInstance();
        final byte phase = board.getMenuState();
        for (int i = 0; i < this.statCounters.length; ++i) {
            this.statCounters[i].update();
        }
        switch (phase) {
            case 1: {
                this.updateStatisticsInput();
                break;
            }
            case 2: {
                board.stepSlideIn(false);
                if (board.getMenuState() == 1) {
                    // Strength 1 with no vibration, a softer shake than shakeScreen.
                    startShake(this.screenShake, this.camera, 1, false);
                    PathPlanner.getInstance().buildGrid();
                    break;
                }
                break;
            }
            case 3: {
                board.stepSlideOut(false);
                if (board.getMenuState() == 0) {
                    this.setState((byte)2);
                    this.hideOverlay();
                    // the statistics' counter grid is let go, so a story they broke into ends play phase 2
                    PathPlanner.getInstance().reset();
                    // Relies on an active boss; entity types 3 and 4 pick which boss class
                    // resumes.
                    if (this.activeBoss.entityType == 3) {
                        ((FirstBoss)this.activeBoss).resume();
                        break;
                    }
                    if (this.activeBoss.entityType == 4) {
                        ((Mission)this.activeBoss).resume();
                    }
                }
                break;
            }
        }
    }

    /**
     * While any counter is still rolling, a key press runs the planner step for the first rolling
     * one and returns, so the same press cannot close the panel. Once all counters are done, OK
     * slides the panel out.
     */
    private void updateStatisticsInput() {
        PathPlanner.getInstance().advanceStep();
        if (GameCanvas.controller.anyKeyPressed()) {
            for (int i = 0; i < this.statCounters.length; ++i) {
                if (this.statCounters[i].isRolling()) {
                    PathPlanner.getInstance().executeStep(i);
                    return;
                }
            }
        }
        if (GameCanvas.controller.isPressed(Keys.OK)) {
            StatusPanel.getInstance().slideOutDown();
        }
    }

    private void paintStatistics(final Graphics graphics) {
        // getInstance returns this object, so this is the same camera update paintPauseMenu
        // performs.
        getInstance().updateCamera();
        this.paintPlaying(graphics);
        this.paintStatisticsPanel(graphics);
        MenuManager.getInstance().drawButton(graphics, (byte)1, (byte)1);
    }

    /**
     * Four rows spaced 40 pixels apart, starting 204 above the board's base y and 52 left of its
     * base x. Row 2 sits at base y minus 124, and its digits are drawn 38 right and 17 down.
     */
    private void paintStatisticsPanel(final Graphics graphics) {
        final StatusPanel board = StatusPanel.getInstance();
        board.layout(this.overlayView);
        final int boardX = board.getBaseX();
        final int boardY = board.getBaseY();
        board.paintAll(graphics);
        board.drawIcon(graphics, this.statisticPanelImage);
        for (int i = 0; i < 4; ++i) {
            final int rowX = boardX - 52;
            final int rowY = boardY - 204 + i * 40;
            graphics.drawImage(this.statisticRowImage, rowX, rowY, 20);
            this.statisticIcons.paintTile(graphics, i, 0, rowX + 6, rowY + 6, 20);
            this.statisticTexts.paintTile(graphics, i, 0, rowX + 42, rowY, 20);
            final int digitsX = rowX + 38;
            final int digitsY = rowY + 17;
            final int[] digits = this.statCounters[i].getDigits();
            this.statisticDigits.drawCells(graphics, digits, digitsX, digitsY, 0, 20);
        }
    }

    private void setCheckpointDialogState(final byte checkpointDialogState) {
        this.checkpointDialogState = checkpointDialogState;
    }

    /**
     * Shows the checkpoint offer and waits in dialog state 1.
     */
    private void openCheckpointDialog() {
        MenuManager.getInstance().setTitle("\u5f53\u60a8\u5371\u96be\u65f6\uff0c\u7075\u77f3\u4f1a\u4fdd\u4f51\u60a8\u56de\u5230\u8fd9\u91cc\u3002\u662f\u5426\u7b7e\u8ba2\u5951\u7ea6\uff1f");
        this.setCheckpointDialogState((byte)1);
    }

    /**
     * The billing answer to the contract: paid opens the slot list to sign it in; not paid shows
     * the failure, and OK goes back to the game.
     */
    public void onContractAnswer(final boolean paid) {
        // State 3 hands the frames to the contract screen; state 2 waits for OK on the failure
        // text.
        if (paid) {
            StageShopScreen.getInstance().startContract((byte)2);
            this.setCheckpointDialogState((byte)3);
        }
        else {
            MenuManager.getInstance().setTitle("\u5f88\u62b1\u6b49\uff0c\u7b7e\u8ba2\u5951\u7ea6\u5931\u8d25\u3002\u8bf7\u68c0\u67e5\u624b\u673a\u540e\u91cd\u8bd5\u3002");
            this.setCheckpointDialogState((byte)2);
        }
    }

    /**
     * State 1: OK shows the waiting text, moves to state 4 and asks the menu callback with (8, 2),
     * whose answer arrives through onContractAnswer; BACK drops the checkpoint and resumes. State
     * 2 resumes on OK, state 3 runs the contract screen, and state 4 takes no input.
     */
    private void updateCheckpointDialog() {
        switch (this.checkpointDialogState) {
            case 1: {
                if (GameCanvas.controller.isPressed(Keys.OK) || MenuManager.getInstance().isTapped(Keys.OK)) {
                    MenuManager.getInstance().setTitle("\u8bf7\u7b49\u5f85\u2026\u2026");
                    this.setCheckpointDialogState((byte)4);
                    MenuManager.getInstance().callback.onSelect(8, 2);
                    break;
                }
                if (GameCanvas.controller.isPressed(Keys.BACK) || MenuManager.getInstance().isTapped(Keys.BACK)) {
                    this.clearCheckpoint();
                    this.resumeGame();
                    break;
                }
                break;
            }
            case 2: {
                if (GameCanvas.controller.isPressed(Keys.OK) || MenuManager.getInstance().isTapped(Keys.OK)) {
                    this.resumeGame();
                    break;
                }
                break;
            }
            case 3: {
                StageShopScreen.getInstance().updateContract();
                break;
            }
        }
    }

    /**
     * Title-bar states draw over the live world, while state 3 lets the contract screen draw
     * everything.
     */
    private void paintCheckpointDialog(final Graphics graphics) {
        switch (this.checkpointDialogState) {
            case 1: {
                this.paintPlaying(graphics);
                MenuManager.getInstance().drawTitleBar(graphics);
                MenuManager.getInstance().drawButton(graphics, (byte)1, (byte)1);
                MenuManager.getInstance().drawButton(graphics, (byte)2, (byte)2);
                break;
            }
            case 2: {
                this.paintPlaying(graphics);
                MenuManager.getInstance().drawTitleBar(graphics);
                MenuManager.getInstance().drawButton(graphics, (byte)1, (byte)1);
                break;
            }
            case 3: {
                StageShopScreen.getInstance().paintContract(graphics);
                break;
            }
            case 4: {
                this.paintPlaying(graphics);
                MenuManager.getInstance().drawTitleBar(graphics);
                break;
            }
        }
    }

    private void setSaveDialogState(final byte saveDialogState) {
        this.saveDialogState = saveDialogState;
    }

    /**
     * Dialog state 1 offers to record the stage before moving to the next one.
     */
    private void openSaveDialog() {
        this.setSaveDialogState((byte)1);
        MenuManager.getInstance().setTitle("\u65b0\u7684\u5192\u9669\u5373\u5c06\u5f00\u59cb\uff0c\u60a8\u51c6\u5907\u597d\u4e86\u5417\uff1f\u8bb0\u5f55\u540e\u53ef\u5feb\u901f\u56de\u5230\u6b64\u5904\u3002");
    }

    /**
     * OK opens the contract slot list in mode 3; BACK skips recording and goes straight to the
     * portal's target stage.
     */
    private void updateSaveDialog() {
        switch (this.saveDialogState) {
            case 1: {
                if (GameCanvas.controller.isPressed(Keys.OK) || MenuManager.getInstance().isTapped(Keys.OK)) {
                    this.setSaveDialogState((byte)3);
                    StageShopScreen.getInstance().startContract((byte)3);
                    break;
                }
                if (GameCanvas.controller.isPressed(Keys.BACK) || MenuManager.getInstance().isTapped(Keys.BACK)) {
                    this.enterPortalStage();
                    break;
                }
                break;
            }
            case 3: {
                StageShopScreen.getInstance().updateContract();
                break;
            }
        }
    }

    /**
     * This dialog resets the clip and draws no world behind it.
     */
    private void paintSaveDialog(final Graphics graphics) {
        switch (this.saveDialogState) {
            case 1: {
                GraphicsUtil.resetClip(graphics);
                // The panel shows the dialog's text (setTitle in openSaveDialog).
                MenuManager.getInstance().drawTitleBar(graphics);
                MenuManager.getInstance().drawButton(graphics, (byte)1, (byte)1);
                MenuManager.getInstance().drawButton(graphics, (byte)2, (byte)2);
                break;
            }
            case 3: {
                StageShopScreen.getInstance().paintContract(graphics);
                break;
            }
        }
    }

    public void gameOver() {
        this.setState((byte)8);
    }

    /**
     * Game over always opens in its single interactive state.
     */
    private void enterGameOver() {
        this.setGameOverState((byte)1);
    }

    private void updateGameOver() {
        switch (this.gameOverState) {
            case 1: {
                this.handleGameOverInput();
                break;
            }
        }
    }

    /**
     * OK moves to state 10 to ask for a paid retry; BACK quits to the main menu.
     */
    private void handleGameOverInput() {
        if (GameCanvas.controller.isPressed(Keys.OK) || MenuManager.getInstance().isTapped(Keys.OK)) {
            this.setState((byte)10);
        }
        else if (GameCanvas.controller.isPressed(Keys.BACK) || MenuManager.getInstance().isTapped(Keys.BACK)) {
            this.quitToMenu();
        }
    }

    private void paintGameOver(final Graphics graphics) {
        switch (this.gameOverState) {
            case 1: {
                GraphicsUtil.fillBackground(graphics, 1778742);
                this.paintGameOverImages(graphics);
                MenuManager.getInstance().drawButton(graphics, (byte)1, (byte)1);
                MenuManager.getInstance().drawButton(graphics, (byte)2, (byte)2);
                break;
            }
        }
    }

    /**
     * Fixed layout: one image at TOP|LEFT (20), one at TOP|RIGHT (24), and two centered at
     * TOP|HCENTER (17).
     */
    private void paintGameOverImages(final Graphics graphics) {
        graphics.drawImage(this.bloodImage, 57, 90, 20);
        graphics.drawImage(this.bloodSplashImage, 186, 120, 24);
        graphics.drawImage(this.gameOverImage, GameCanvas.halfScreenWidth, 101, 17);
        graphics.drawImage(this.continueImage, GameCanvas.halfScreenWidth, 160, 17);
    }

    /**
     * Alpha is a percent from 0 to 100.
     */
    public static void fillScreen(final Graphics graphics, final int color, final int alpha) {
        fillTranslucent(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, color, alpha, true);
    }

    public static void fillTranslucent(final Graphics graphics, final int x, final int y, final int width, final int height, final int color, final int alpha, final boolean unused) {
        // The percent becomes an alpha value and is merged with the color into one value for
        // fillAlpha.
        GraphicsUtil.fillAlpha(graphics, x, y, width, height, ColorUtil.combine(ColorUtil.percentToAlpha(alpha), color));
    }

    /**
     * Keeps the previous phase before switching.
     */
    public void setPlayPhase(final byte playPhase) {
        this.previousPlayPhase = this.playPhase;
        this.playPhase = playPhase;
    }

    public byte getPlayPhase() {
        return this.playPhase;
    }

    /**
     * Starts the story with the given id directly, without going through a step.
     */
    public void startStory(final int storyId) {
        this.story.activate(storyId);
    }

    /**
     * Prepares a step when it starts. Kinds 5, 3, 7, 6 and 8 have setup; the letterbox kinds 1 and
     * 2 need none.
     */
    public void beginStep(final Surface step) {
        switch (step.kind) {
            case 5: {
                this.beginStory(step);
                break;
            }
            case 3: {
                this.beginFlash(step);
                break;
            }
            case 7: {
                this.beginCounter(step);
                break;
            }
            case 6: {
                this.beginWait(step);
                break;
            }
            case 8: {
                this.beginMessage(step);
                break;
            }
        }
    }

    /**
     * Runs one tick of a step and returns true once it is complete. Unknown kinds return false.
     */
    public boolean runStep(final Surface step) {
        boolean done = false;
        switch (step.kind) {
            case 5: {
                done = this.runStory(step);
                break;
            }
            case 1: {
                done = this.runLetterboxIn(step);
                break;
            }
            case 2: {
                done = this.runLetterboxOut(step);
                break;
            }
            case 3: {
                done = this.runFlash(step);
                break;
            }
            case 7: {
                done = this.runCounter(step);
                break;
            }
            case 6: {
                done = this.runWait(step);
                break;
            }
            case 8: {
                done = this.runMessage(step);
                break;
            }
        }
        return done;
    }

    /**
     * Builds a kind-1 step with args {target, speed}.
     */
    public Surface letterboxInStep(final int target, final int speed) {
        final Surface step = new Surface();
        step.kind = 1;
        step.args = new int[2];
        step.args[0] = target;
        step.args[1] = speed;
        return step;
    }

    /**
     * Grows the bars by speed each tick until they reach the target. Target 30 at speed 4 goes 4,
     * 8, and so on up to 28, then clamps to 30 on the eighth tick. The byte field wraps above 127.
     */
    private boolean runLetterboxIn(final Surface step) {
        final int target = step.args[0];
        final int speed = step.args[1];
        this.letterboxHeight += speed;
        if (this.letterboxHeight >= target) {
            this.letterboxHeight = (byte)target;
            return true;
        }
        return false;
    }

    public Surface letterboxOutStep(final int target, final int speed) {
        final Surface step = new Surface();
        step.kind = 2;
        step.args = new int[2];
        step.args[0] = target;
        step.args[1] = speed;
        return step;
    }

    /**
     * Shrinks the bars by speed each tick and clamps at the target, as the inward step does.
     */
    private boolean runLetterboxOut(final Surface step) {
        final int target = step.args[0];
        final int speed = step.args[1];
        this.letterboxHeight -= speed;
        if (this.letterboxHeight <= target) {
            this.letterboxHeight = (byte)target;
            return true;
        }
        return false;
    }

    public Surface flashStep(final int color, final int speed) {
        final Surface step = new Surface();
        step.kind = 3;
        step.args = new int[2];
        step.args[0] = color;
        step.args[1] = speed;
        return step;
    }

    /**
     * The flash starts at zero opacity and is drawn while flashing is true.
     */
    private void beginFlash(final Surface step) {
        this.flashColor = step.args[0];
        this.flashAlpha = 0;
        this.flashing = true;
    }

    /**
     * Raises the flash's percent opacity by speed each tick. At speed 25, frames show 25, 50 and
     * 75; the fourth tick reaches 100, ends the flash and completes the step.
     */
    private boolean runFlash(final Surface step) {
        final int speed = step.args[1];
        this.flashAlpha += speed;
        if (this.flashAlpha >= 100) {
            this.flashAlpha = 100;
            this.flashing = false;
            return true;
        }
        return false;
    }

    public Surface storyStep(final int storyId) {
        final Surface step = new Surface();
        step.kind = 5;
        step.args = new int[1];
        step.args[0] = storyId;
        return step;
    }

    /**
     * Starting the step activates its story.
     */
    private void beginStory(final Surface step) {
        final int storyId = step.args[0];
        this.story.activate(storyId);
    }

    /**
     * Finishes once the story is no longer active, ticking it while it runs.
     */
    private boolean runStory(final Surface step) {
        if (this.story.isActive()) {
            this.story.tick();
        }
        return !this.story.isActive();
    }

    public Surface counterStep(final int counterIndex, final int slot) {
        final Surface step = new Surface();
        step.kind = 7;
        step.args = new int[2];
        step.args[0] = counterIndex;
        step.args[1] = slot;
        return step;
    }

    private void beginCounter(final Surface step) {
    }

    /**
     * Reveals one digit slot on a statistics counter and finishes at once; the counters must
     * exist, as enterStatistics creates them.
     */
    private boolean runCounter(final Surface step) {
        final int counterIndex = step.args[0];
        final int slot = step.args[1];
        this.statCounters[counterIndex].reveal(slot);
        return true;
    }

    public Surface waitStep(final int ticks) {
        final Surface step = new Surface();
        step.kind = 6;
        step.args = new int[1];
        step.args[0] = ticks;
        return step;
    }

    /**
     * Loads the tick count into waitTicks when the wait starts.
     */
    private void beginWait(final Surface step) {
        this.waitTicks = step.args[0];
    }

    /**
     * waitStep(3) completes on the third call; a count of 0 completes on the first.
     */
    private boolean runWait(final Surface step) {
        boolean done = false;
        --this.waitTicks;
        if (this.waitTicks <= 0) {
            done = true;
        }
        return done;
    }

    public Surface messageStep(final byte screen) {
        final Surface step = new Surface();
        step.kind = 8;
        step.args = new int[1];
        step.args[0] = screen;
        return step;
    }

    private void beginMessage(final Surface step) {
    }

    /**
     * Switches MenuManager to the given screen and finishes in the same tick.
     */
    private boolean runMessage(final Surface step) {
        final byte screen = (byte)step.args[0];
        MenuManager.getInstance().setScreen(screen);
        return true;
    }

    public void setVideoControls(final boolean enabled) {
        this.videoControlsEnabled = enabled;
    }

    /**
     * Stages 2-4 and 4-2 are the video stages.
     */
    public boolean isVideoStage(final int chapter, final int stage) {
        if (chapter == 2 && stage == 4) {
            return true;
        }
        if (chapter == 4 && stage == 2) {
            return true;
        }
        return false;
    }

    private boolean inVideoStage() {
        return this.isVideoStage(this.chapter, this.stage);
    }

    /** The video stages are the one mode besides normal play (ToolState picks the music by it). */
    public boolean isAlternateMode() {
        return this.inVideoStage();
    }

    /**
     * The color advances one step per paint. The text's baseline is centered at the screen middle
     * (anchor 65).
     */
    private void paintVideoLabel(final Graphics graphics) {
        graphics.setColor(this.videoLabelColors.next());
        graphics.drawString("\u7cbe\u5f69\u89c6\u9891", GameCanvas.halfScreenWidth, GameCanvas.halfScreenHeight, 65);
    }

    /**
     * Video 1 opens stage 2-4, and any other value opens 4-2.
     */
    public void openStage(final int video, final boolean controlsEnabled) {
        this.setVideoControls(controlsEnabled);
        if (video == 1) {
            this.enterStageFresh(2, 4, !controlsEnabled);
        }
        else {
            this.enterStageFresh(4, 2, !controlsEnabled);
        }
    }

    /**
     * Starts a stage with no carried progress: max HP from SaveData, HP from the header default,
     * all counts zero and no position. Items and weapons are left unset.
     */
    private void enterStageFresh(final int chapter, final int stage, final boolean unused) {
        final GameState gameState = new GameState();
        gameState.maxHp = SaveData.getInstance().maxHp;
        gameState.hp = this.config.defaultHp;
        gameState.health = 0;
        gameState.deaths = 0;
        gameState.maxCombo = 0;
        gameState.coins = 0;
        gameState.score = 0;
        gameState.posX = -1;
        gameState.posY = -1;
        gameState.facing = -1;
        gameState.checkpoint = 0;
        this.setLevelState(gameState);
        this.enterStage((byte)chapter, (byte)stage);
    }

    /**
     * Does nothing while a story runs. In phase 1 the player updates, and the bosses too unless
     * time is stopped. In phase 2 the planner advances, and when it reports done a video stage
     * moves to the ending and any other stage returns to phase 1.
     */
    private void updateActors() {
        final byte playPhase = this.getPlayPhase();
        if (this.story.isActive()) {
            return;
        }
        if (playPhase == 1) {
            this.player.update();
            if (!this.player.isTimeStopped()) {
                if (this.firstBoss != null) {
                    this.firstBoss.update();
                }
                if (this.secondBoss != null) {
                    this.secondBoss.advance();
                }
            }
        }
        else if (playPhase == 2 && PathPlanner.getInstance().advanceStep()) {
            if (this.inVideoStage()) {
                this.setState((byte)11);
            }
            else {
                this.setPlayPhase((byte)1);
            }
        }
    }

    /**
     * True only in ordinary play: state 2, phase 1 and no running story.
     */
    public boolean isPlaying() {
        return this.getState() == 2 && this.getPlayPhase() == 1 && !this.story.isActive();
    }

    /**
     * The ending fills the screen as a 1 by 10 grid at speed 15; once it is full the game returns
     * to the main menu.
     */
    private void enterEnding() {
        this.endTransition = new FillBar(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        this.endTransition.setGridCount(1, 10);
        this.endTransition.setFillMode((byte)0);
        this.endTransition.startAscending(15);
    }

    private void updateEnding() {
        if (this.endTransition.isDone()) {
            this.quitToMenu();
        }
    }

    private void paintEnding(final Graphics graphics) {
        graphics.setColor(0);
        // The bar advances while painting, so it moves only on frames that are drawn.
        this.endTransition.step();
        this.endTransition.paint(graphics);
    }

    /**
     * Each transition records its kind and enters state 13; updateTransition decides what happens
     * when it completes.
     */
    public void transitionToScreen() {
        this.transitionKind = 1;
        this.setState((byte)13);
    }

    public void transitionIn() {
        this.transitionKind = 2;
        this.setState((byte)13);
    }

    public void transitionToPortal() {
        this.transitionKind = 3;
        this.setState((byte)13);
    }

    public void transitionToGameOver() {
        this.transitionKind = 4;
        this.setState((byte)13);
    }

    /**
     * A grid of 24 by 24 cells at speed 10. Kinds 1 and 2 run descending and kinds 3 and 4
     * ascending.
     */
    private void enterTransition() {
        this.transition = new QuadProgress(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        this.transition.setCellSize(24, 24);
        final int speed = 10;
        switch (this.transitionKind) {
            case 1:
            case 2: {
                this.transition.startDescending(speed);
                break;
            }
            case 3:
            case 4: {
                this.transition.startAscending(speed);
                break;
            }
        }
    }

    /**
     * When done, kind 1 switches MenuManager to screen 5 while staying in state 13, kind 2 shows
     * the title and enters play, kind 3 runs enterPortal, and kind 4 opens game over.
     */
    private void updateTransition() {
        if (this.transition.isDone()) {
            switch (this.transitionKind) {
                case 1: {
                    MenuManager.getInstance().setScreen((byte)5);
                    break;
                }
                case 2: {
                    this.showLevelTitle();
                    this.setState((byte)2);
                    break;
                }
                case 3: {
                    this.enterPortal();
                    break;
                }
                case 4: {
                    this.gameOver();
                    break;
                }
            }
        }
    }

    /**
     * Kind 1 draws the menu screen and kind 2 the live world behind the transition. Kinds 3 and 4
     * draw only the transition.
     */
    private void paintTransition(final Graphics graphics) {
        switch (this.transitionKind) {
            case 1: {
                MenuManager.getInstance().paintScreen(graphics);
                break;
            }
            case 2: {
                this.paintPlaying(graphics);
                break;
            }
        }
        graphics.setColor(0);
        GraphicsUtil.setFillColor(Integer.MIN_VALUE);
        // The transition steps while painting, as the ending does.
        this.transition.step();
        this.transition.paint(graphics);
    }

    private void showSavedBanner() {
        this.setState((byte)15);
    }

    /**
     * The banner is created once, centered horizontally, and each showing starts it moving down
     * again.
     */
    private void enterSavedBanner() {
        if (this.savedBanner == null) {
            this.savedBanner = new UnitMover();
            this.savedBanner.setBaseX(GameCanvas.halfScreenWidth);
        }
        this.savedBanner.moveDown();
    }

    /**
     * Sequence by direction: 4 settles on the anchor, and on arrival at 1 the hold starts at 10
     * ticks. Direction 1 counts the hold down, then moves right. Direction 5 settles on the other
     * anchor, and on reaching 0 the portal transition starts.
     */
    private void updateSavedBanner() {
        switch (this.savedBanner.getDirection()) {
            case 1: {
                --this.bannerHold;
                if (this.bannerHold <= 0) {
                    this.savedBanner.moveRight();
                    break;
                }
                break;
            }
            case 4: {
                this.savedBanner.commitAnchor(true);
                if (this.savedBanner.getDirection() == 1) {
                    this.bannerHold = 10;
                    break;
                }
                break;
            }
            case 5: {
                this.savedBanner.commitAlternateAnchor(true);
                if (this.savedBanner.getDirection() == 0) {
                    this.transitionToPortal();
                    break;
                }
                break;
            }
        }
    }

    /**
     * The frame is the text width plus 32 wide and the font height plus 20 tall, with the text
     * vertically centered: a 16-pixel font gives a 36-pixel box with the text 10 pixels below its
     * top.
     */
    private void paintSavedBanner(final Graphics graphics) {
        this.paintPlaying(graphics);
        final String text = "\u5173\u5361\u5df2\u8bb0\u5f55";
        final Font font = graphics.getFont();
        final int centerX = this.savedBanner.getTargetX();
        final int width = font.stringWidth(text) + 32;
        final int x = centerX - width / 2;
        final int fontHeight = font.getHeight();
        final int height = fontHeight + 20;
        final int y = MenuManager.getInstance().getBannerY(height);
        final int textY = y + (height - fontHeight) / 2;
        MenuManager.getInstance().drawFrame(graphics, x, y, width, height);
        GraphicsUtil.drawStringOutline(graphics, text, centerX, textY, 16766038, 5913891, 17);
    }

    /**
     * Creates the hero animation with its graphics, then enters state 12 in hero phase 1.
     */
    public void summonHero() {
        this.hero = new Animation((byte)1, (byte)2);
        this.hero.setSprite(this.heroImage, this.heroSpriteData);
        this.setState((byte)12);
        this.setHeroState((byte)1);
    }

    /**
     * Phase 1 swaps dust for feathers and resets the timer, phase 2 starts the hero animation, and
     * phase 3 starts the white fade from 0.
     */
    public void setHeroState(final byte heroState) {
        switch (heroState) {
            case 1: {
                this.stopDust();
                this.startFeathers();
                this.heroTimer = 0;
                break;
            }
            case 2: {
                this.hero.start();
                break;
            }
            case 3: {
                this.whiteFade = 0;
                break;
            }
        }
        this.heroState = heroState;
    }

    private void updateHero() {
        // The world keeps updating during the summon.
        this.updatePlaying();
        switch (this.heroState) {
            case 1: {
                ++this.heroTimer;
                if (this.heroTimer >= 20) {
                    this.setHeroState((byte)2);
                    break;
                }
                break;
            }
            case 2: {
                this.hero.update();
                break;
            }
            case 3: {
                this.updateWhiteFade();
                break;
            }
        }
    }

    /**
     * Rises by 10 per tick, so the fade is full after 10 ticks and the summon finishes.
     */
    private void updateWhiteFade() {
        this.whiteFade += 10;
        if (this.whiteFade >= 100) {
            this.whiteFade = 100;
            this.finishHero();
        }
    }

    /**
     * Applies the skill hit, returns the player to state 1 and play to state 2, then stops the
     * hero and swaps feathers back for dust.
     */
    public void finishHero() {
        this.player.hitSkillArea();
        this.player.setState((byte)1);
        this.setState((byte)2);
        this.hero.stop();
        this.stopFeathers();
        this.startDust();
    }

    private void paintHero(final Graphics graphics) {
        this.paintPlaying(graphics);
        switch (this.heroState) {
            case 3: {
                fillScreen(graphics, 16777215, this.whiteFade);
                break;
            }
        }
    }

    /**
     * The hero is drawn only while its animation plays.
     */
    private void paintHeroUnit(final Graphics graphics) {
        if (this.hero != null && this.hero.isPlaying()) {
            this.hero.paint(graphics);
        }
    }

    /**
     * Builds the army and enters state 14 with the timer at 0.
     */
    public void summonArmy() {
        this.createArmy();
        this.armyTimer = 0;
        this.setState((byte)14);
    }

    /**
     * Slots 0 to 3 get kinds 0 to 3 in order; the remaining slots get a kind from randomArmyKind.
     */
    private void createArmy() {
        for (int i = 0; i < 4; ++i) {
            this.createArmyUnit(i, i);
        }
        for (int i = 4; i < this.armyUnits.length; ++i) {
            this.createArmyUnit(this.randomArmyKind(), i);
        }
    }

    /**
     * With facing 2, every unit must be more than 50 pixels past the right edge; otherwise every
     * unit must be more than 50 pixels past the left edge. Any unit short of that returns false.
     */
    public boolean isArmyGone(final byte facing) {
        for (int i = 0; i < this.armyUnits.length; ++i) {
            if (facing == 2) {
                if (this.armyUnits[i].getPosX() <= GameCanvas.screenWidth + 50) {
                    return false;
                }
            }
            else if (this.armyUnits[i].getPosX() >= -50) {
                return false;
            }
        }
        return true;
    }

    /**
     * Speed depends on kind: 14 for kind 0, a random value for kinds 1 and 2, and 7 for kind 3.
     * Facing 2 starts units left of the screen: slots 0 and 1 at -50 and -100, slot 2 at -124 and
     * slot 6 at -220. Other facings mirror this past the right edge.
     */
    private void createArmyUnit(final int kind, final int slot) {
        byte speed = 0;
        switch (kind) {
            case 0: {
                speed = 14;
                break;
            }
            case 1: {
                speed = (byte)Utils.randomBetween(10, 12);
                break;
            }
            case 2: {
                speed = (byte)Utils.randomBetween(9, 11);
                break;
            }
            case 3: {
                speed = 7;
                break;
            }
        }
        // Each unit takes the player's facing when created.
        this.armyUnits[slot] = new Animation((byte)2, this.player.getFacing());
        this.armyUnits[slot].setSprite(this.armyImages[kind], this.armySpriteData[kind]);
        this.armyUnits[slot].setSpeed(speed);
        if (slot != 0 && slot != 1) {
            this.armyUnits[slot].setStartX((this.player.getFacing() == 2) ? (-100 - 24 * (slot - 1)) : (GameCanvas.screenWidth + 100 + 24 * (slot - 1)));
        }
        else {
            this.armyUnits[slot].setStartX((this.player.getFacing() == 2) ? (-50 - 50 * slot) : (GameCanvas.screenWidth + 50 + 50 * slot));
        }
        this.armyUnits[slot].start();
    }

    public byte randomArmyKind() {
        return (byte)Utils.randomBetween(1, 4);
    }

    /**
     * Keeps the world running and updates every unit. When all units have left the screen, the
     * skill hit is applied once, the player returns to state 1, play resumes and the units stop.
     */
    private void updateArmy() {
        this.updatePlaying();
        ++this.armyTimer;
        for (int i = 0; i < this.armyUnits.length; ++i) {
            this.armyUnits[i].update();
        }
        if (this.isArmyGone(this.player.getFacing())) {
            this.player.hitSkillArea();
            this.player.setState((byte)1);
            this.setState((byte)2);
            for (int i = 0; i < this.armyUnits.length; ++i) {
                this.armyUnits[i].stop();
            }
        }
    }

    private void paintArmy(final Graphics graphics) {
        this.paintPlaying(graphics);
    }

    private void paintArmyUnits(final Graphics graphics) {
        for (int i = 0; i < this.armyUnits.length; ++i) {
            // Slots are null until the first summon, hence the check.
            if (this.armyUnits[i] != null && this.armyUnits[i].isPlaying()) {
                this.armyUnits[i].paint(graphics);
            }
        }
    }

    private void setGameOverState(final byte gameOverState) {
        this.gameOverState = gameOverState;
    }

    private void setRetryState(final byte retryState) {
        this.retryState = retryState;
    }

    /**
     * Shows the waiting text and asks the menu callback with (12, 2); the answer arrives through
     * onRetryAnswer.
     */
    private void enterRetry() {
        this.setRetryState((byte)1);
        MenuManager.getInstance().setTitle("\u8bf7\u7b49\u5f85\u2026\u2026");
        MenuManager.getInstance().callback.onSelect(12, 2);
    }

    /**
     * The billing answer to the retry: paid continues from the checkpoint, or else from the stage
     * start; not paid offers to ask again or to quit.
     */
    public void onRetryAnswer(final boolean paid) {
        if (paid) {
            if (this.getCheckpoint() == null) {
                this.continueFromStart();
            }
            else {
                this.continueFromCheckpoint();
            }
        }
        else {
            MenuManager.getInstance().setTitle("\u5f88\u62b1\u6b49\uff0c\u7ee7\u7eed\u6e38\u620f\u5931\u8d25\u3002\u8bf7\u68c0\u67e5\u624b\u673a\u540e\u91cd\u8bd5\u3002");
            this.setRetryState((byte)2);
        }
    }

    /**
     * Only state 2 takes input: OK asks again and BACK quits.
     */
    private void updateRetry() {
        switch (this.retryState) {
            case 2: {
                if (GameCanvas.controller.isPressed(Keys.OK) || MenuManager.getInstance().isTapped(Keys.OK)) {
                    this.enterRetry();
                    break;
                }
                if (GameCanvas.controller.isPressed(Keys.BACK) || MenuManager.getInstance().isTapped(Keys.BACK)) {
                    this.quitToMenu();
                    break;
                }
                break;
            }
        }
    }

    /**
     * Both states draw only the title bar over a reset clip; state 2 adds the two buttons.
     */
    private void paintRetry(final Graphics graphics) {
        switch (this.retryState) {
            case 1: {
                GraphicsUtil.resetClip(graphics);
                MenuManager.getInstance().drawTitleBar(graphics);
                break;
            }
            case 2: {
                GraphicsUtil.resetClip(graphics);
                MenuManager.getInstance().drawTitleBar(graphics);
                MenuManager.getInstance().drawButton(graphics, (byte)1, (byte)1);
                MenuManager.getInstance().drawButton(graphics, (byte)2, (byte)2);
                break;
            }
        }
    }

    // Stage played before the given one; a few stages jump to a fixed predecessor.
    public static int[] previousStage(final int chapter, final int stage) {
        // The fixed jumps make the order 1-3, 4-1, 2-1 and 3-2, 5-1, with 2-3 before 3-1.
        if (chapter == 4 && stage == 1) {
            return new int[] { 1, 3 };
        }
        if (chapter == 2 && stage == 1) {
            return new int[] { 4, 1 };
        }
        if (chapter == 5 && stage == 1) {
            return new int[] { 3, 2 };
        }
        if (chapter == 3 && stage == 1) {
            return new int[] { 2, 3 };
        }
        // Otherwise the stage before is the previous stage number, or the last stage of the
        // previous chapter; chapter 1 stage 1 gives (0, 0), meaning none.
        int previousChapter = chapter;
        int previousStage = stage;
        if (--previousStage <= 0) {
            if (--previousChapter <= 0) {
                previousChapter = 0;
                previousStage = 0;
            }
            else {
                previousStage = getStageCount(previousChapter);
            }
        }
        final int[] result = new int[2];
        result[0] = previousChapter;
        result[1] = previousStage;
        return result;
    }

    /**
     * Null when there is no previous stage; otherwise that stage's saved GameState.
     */
    private GameState previousStageState(final int chapter, final int stage) {
        GameState gameState = null;
        final int[] previous = previousStage(chapter, stage);
        if (previous[0] > 0 && previous[1] > 0) {
            gameState = SaveData.getInstance().getStageState(previous[0], previous[1]);
        }
        return gameState;
    }

    /**
     * Falls back to a list holding only the default weapon when there is no save or it has no
     * weapons.
     */
    public int[] previousWeapons(final int chapter, final int stage) {
        final GameState gameState = this.previousStageState(chapter, stage);
        int[] weapons = null;
        if (gameState != null) {
            weapons = gameState.weapons;
        }
        if (weapons == null) {
            weapons = new int[] { Weapon.DEFAULT_ID };
        }
        return weapons;
    }

    public int previousScore(final int chapter, final int stage) {
        final GameState gameState = this.previousStageState(chapter, stage);
        return (gameState != null) ? gameState.health : 0;
    }

    /**
     * A saved max HP of 0 counts as missing and falls back to the header default.
     */
    public short previousMaxHp(final int chapter, final int stage) {
        final GameState gameState = this.previousStageState(chapter, stage);
        short maxHp = (gameState != null) ? gameState.maxHp : this.config.defaultHp;
        if (maxHp == 0) {
            maxHp = this.config.defaultHp;
        }
        return maxHp;
    }

    /**
     * Without saved items, returns a zeroed array with one entry per stat.
     */
    public short[] previousItems(final int chapter, final int stage) {
        final GameState gameState = this.previousStageState(chapter, stage);
        short[] items = null;
        if (gameState != null) {
            items = gameState.items;
        }
        if (items == null) {
            items = new short[BattleScene.getStatCount()];
        }
        return items;
    }

    /**
     * Same fallback as previousMaxHp: a missing save or a saved HP of 0 gives the header default.
     */
    public short previousHp(final int chapter, final int stage) {
        final GameState gameState = this.previousStageState(chapter, stage);
        short hp = (gameState != null) ? gameState.hp : this.config.defaultHp;
        if (hp == 0) {
            hp = this.config.defaultHp;
        }
        return hp;
    }

    /**
     * Records the stage unless it is one of the unrecorded stages or already recorded.
     */
    private void recordStage(final int chapter, final int stage) {
        if (!this.isUnrecordedStage(chapter, stage)) {
            final SaveData saveData = SaveData.getInstance();
            if (!saveData.isRecorded(chapter, stage)) {
                saveData.record(chapter, stage);
            }
        }
    }

    /**
     * Reads the header and then seven count-prefixed tables in fixed order: monsters, skills,
     * items, buffs, weapons, shops, drops.
     */
    public void readTables(final DataInputStream dataInputStream) throws IOException {
        this.config = new LevelHeader();
        this.config.readHeader(dataInputStream);
        final short monsterCount = dataInputStream.readShort();
        this.monsterDefs = new MonsterDef[monsterCount];
        for (int i = 0; i < monsterCount; ++i) {
            this.monsterDefs[i] = new MonsterDef();
            this.monsterDefs[i].read(dataInputStream);
        }
        final short skillCount = dataInputStream.readShort();
        this.skillDefs = new SkillDef[skillCount];
        for (int i = 0; i < skillCount; ++i) {
            this.skillDefs[i] = new SkillDef();
            this.skillDefs[i].read(dataInputStream);
        }
        final short itemCount = dataInputStream.readShort();
        this.itemDefs = new ItemDef[itemCount];
        for (int i = 0; i < itemCount; ++i) {
            this.itemDefs[i] = new ItemDef();
            this.itemDefs[i].read(dataInputStream);
        }
        final short buffCount = dataInputStream.readShort();
        this.buffDefs = new BuffDef[buffCount];
        for (int i = 0; i < buffCount; ++i) {
            this.buffDefs[i] = new BuffDef();
            this.buffDefs[i].read(dataInputStream);
        }
        final short weaponCount = dataInputStream.readShort();
        this.weapons = new Weapon[weaponCount];
        for (int i = 0; i < weaponCount; ++i) {
            this.weapons[i] = new Weapon();
            this.weapons[i].read(dataInputStream);
        }
        final short shopCount = dataInputStream.readShort();
        this.shopDefs = new ShopDef[shopCount];
        for (int i = 0; i < shopCount; ++i) {
            this.shopDefs[i] = new ShopDef();
            this.shopDefs[i].read(dataInputStream);
        }
        final short dropCount = dataInputStream.readShort();
        this.dropDefs = new WeightedTable[dropCount];
        for (int i = 0; i < dropCount; ++i) {
            this.dropDefs[i] = new WeightedTable();
            this.dropDefs[i].read(dataInputStream);
        }
    }

    /**
     * This and the other table finders scan linearly and return the first entry with the id, or
     * null.
     */
    public ItemDef findItemDef(final int id) {
        ItemDef found = null;
        for (int i = 0; i < this.itemDefs.length; ++i) {
            if (this.itemDefs[i].id == id) {
                found = this.itemDefs[i];
                break;
            }
        }
        return found;
    }

    public Weapon findWeapon(final int id) {
        Weapon found = null;
        for (int i = 0; i < this.weapons.length; ++i) {
            if (this.weapons[i].id == id) {
                found = this.weapons[i];
                break;
            }
        }
        return found;
    }

    public BuffDef findBuffDef(final int id) {
        BuffDef found = null;
        for (int i = 0; i < this.buffDefs.length; ++i) {
            if (this.buffDefs[i].id == id) {
                found = this.buffDefs[i];
                break;
            }
        }
        return found;
    }

    public ShopDef findShopDef(final int id) {
        ShopDef found = null;
        for (int i = 0; i < this.shopDefs.length; ++i) {
            if (this.shopDefs[i].id == id) {
                found = this.shopDefs[i];
                break;
            }
        }
        return found;
    }

    public WeightedTable findDropDef(final int id) {
        WeightedTable found = null;
        for (int i = 0; i < this.dropDefs.length; ++i) {
            if (this.dropDefs[i].id == id) {
                found = this.dropDefs[i];
                break;
            }
        }
        return found;
    }

    /**
     * The second boss's definition with this id: resource /r8/level<id>.dat, one LevelDataReader
     * record (its spriteId is the boss image id, /r8/boss<spriteId>.png). Read when the stage is.
     */
    public LevelDataReader findLevelById(final short id) throws IOException {
        // The level is read fresh from its resource on every call; nothing is cached.
        final LevelDataReader level = new LevelDataReader();
        level.load(new DataInputStream(new ByteArrayInputStream(new ResourceLoader("/r8", false).load("level" + id + ".dat").getBytes())));
        return level;
    }

    public MonsterDef findMonsterDef(final int id) {
        MonsterDef found = null;
        for (int i = 0; i < this.monsterDefs.length; ++i) {
            if (this.monsterDefs[i].id == id) {
                found = this.monsterDefs[i];
                break;
            }
        }
        return found;
    }

    public SkillDef findSkillDef(final int id) {
        SkillDef found = null;
        for (int i = 0; i < this.skillDefs.length; ++i) {
            if (this.skillDefs[i].id == id) {
                found = this.skillDefs[i];
                break;
            }
        }
        return found;
    }

    public void addMover(final UnitMoveAction unitMover) {
        this.movers.addElement(unitMover);
    }

    /**
     * Shifts high left by 4 bits and adds low, so (3, 5) gives 53; low must stay within 0 to 15
     * for the two parts to stay apart. packPair does the same.
     */
    public static int packPosition(final int high, final int low) {
        return (high << 4) + low;
    }

    public static int packPair(final int high, final int low) {
        return (high << 4) + low;
    }

    /**
     * The slide box is one weapon icon in size and moves one icon width at speed 2; it starts
     * idle.
     */
    private void createWeaponSlide() {
        this.weaponSlide = new SlideAnimation();
        this.weaponSlide.setSize(this.weaponIcons.getTileWidth(), this.weaponIcons.getTileHeight());
        this.weaponSlide.setOffset(0, 0);
        this.weaponSlide.setDistance(this.weaponIcons.getTileWidth());
        this.weaponSlide.setSpeed(2);
        this.setWeaponSlideState((byte)1);
    }

    public void slideWeapon() {
        this.setWeaponSlideState((byte)2);
    }

    /**
     * State 2 starts the slide in direction 1; state 1 is idle.
     */
    private void setWeaponSlideState(final byte weaponSlideState) {
        switch (weaponSlideState) {
            case 2: {
                this.weaponSlide.setDirection((byte)1);
                this.weaponSlide.start();
                break;
            }
        }
        this.weaponSlideState = weaponSlideState;
    }

    /**
     * Axe, spear and dagger use icons 1 to 3, and any other weapon id uses icon 0.
     */
    private int weaponIconIndex(final int weaponId) {
        int index;
        if (weaponId == Weapon.AXE_ID) {
            index = 1;
        }
        else if (weaponId == Weapon.SPEAR_ID) {
            index = 2;
        }
        else if (weaponId == Weapon.DAGGER_ID) {
            index = 3;
        }
        else {
            index = 0;
        }
        return index;
    }

    /**
     * The slide returns to idle when it finishes.
     */
    private void updateWeaponSlide() {
        if (this.weaponSlideState == 2) {
            this.weaponSlide.update();
            if (this.weaponSlide.isFinished()) {
                this.setWeaponSlideState((byte)1);
            }
        }
    }

    /**
     * When idle, the current weapon's icon is drawn at the slide's rest offset. While sliding, the
     * previous and new icons are drawn at their slide offsets, clipped to the slot box.
     */
    private void paintWeaponIcon(final Graphics graphics, final int x, final int y) {
        if (this.weaponSlideState == 1) {
            final int iconX = x + this.weaponSlide.getX();
            final int iconY = y + this.weaponSlide.getY();
            final int icon = this.weaponIconIndex(this.player.getSelectedKind());
            this.weaponIcons.paintTile(graphics, icon, 0, iconX, iconY, 20);
        }
        else {
            final int oldX = x + this.weaponSlide.getOldX();
            final int oldY = y + this.weaponSlide.getOldY();
            final int newX = x + this.weaponSlide.getNewX();
            final int newY = y + this.weaponSlide.getNewY();
            GraphicsUtil.saveClip(graphics);
            graphics.setClip(x, y, this.weaponSlide.getWidth(), this.weaponSlide.getHeight());
            final int oldIcon = this.weaponIconIndex(this.player.getPreviousKind());
            final int newIcon = this.weaponIconIndex(this.player.getSelectedKind());
            this.weaponIcons.paintTile(graphics, oldIcon, 0, oldX, oldY, 20);
            this.weaponIcons.paintTile(graphics, newIcon, 0, newX, newY, 20);
            GraphicsUtil.restoreClip(graphics);
        }
    }

    private boolean isWeaponSlideIdle() {
        return this.weaponSlideState == 1;
    }

    /**
     * Same setup as the weapon slide, sized to the skill icons.
     */
    private void createSkillSlide() {
        this.skillSlide = new SlideAnimation();
        this.skillSlide.setSize(this.skillIcons.getTileWidth(), this.skillIcons.getTileHeight());
        this.skillSlide.setOffset(0, 0);
        this.skillSlide.setDistance(this.skillIcons.getTileWidth());
        this.skillSlide.setSpeed(2);
        this.setSkillSlideState((byte)1);
    }

    public void slideSkill() {
        this.setSkillSlideState((byte)2);
    }

    private void setSkillSlideState(final byte skillSlideState) {
        switch (skillSlideState) {
            case 2: {
                this.skillSlide.setDirection((byte)1);
                this.skillSlide.start();
                break;
            }
        }
        this.skillSlideState = skillSlideState;
    }

    private void updateSkillSlide() {
        if (this.skillSlideState == 2) {
            this.skillSlide.update();
            if (this.skillSlide.isFinished()) {
                this.setSkillSlideState((byte)1);
            }
        }
    }

    /**
     * The stat slot index is also the icon index. A stat that is not positive gets the translucent
     * overlay on its icon, both when idle and during a slide.
     */
    private void paintSkillIcon(final Graphics graphics, final int x, final int y) {
        if (this.skillSlideState == 1) {
            final int iconX = x + this.skillSlide.getX();
            final int iconY = y + this.skillSlide.getY();
            final int skillId = this.player.getStatSlot();
            this.skillIcons.paintTile(graphics, skillId, 0, iconX, iconY, 20);
            if (!this.player.isStatPositive(skillId)) {
                this.paintSkillCooldown(graphics, x, y);
            }
        }
        else {
            final int oldX = x + this.skillSlide.getOldX();
            final int oldY = y + this.skillSlide.getOldY();
            final int newX = x + this.skillSlide.getNewX();
            final int newY = y + this.skillSlide.getNewY();
            GraphicsUtil.saveClip(graphics);
            graphics.setClip(x, y, this.skillSlide.getWidth(), this.skillSlide.getHeight());
            final int oldSkillId = this.player.getPreviousStatSlot();
            final int newSkillId = this.player.getStatSlot();
            this.skillIcons.paintTile(graphics, oldSkillId, 0, oldX, oldY, 20);
            this.skillIcons.paintTile(graphics, newSkillId, 0, newX, newY, 20);
            if (!this.player.isStatPositive(oldSkillId)) {
                this.paintSkillCooldown(graphics, oldX, oldY);
            }
            if (!this.player.isStatPositive(newSkillId)) {
                this.paintSkillCooldown(graphics, newX, newY);
            }
            GraphicsUtil.restoreClip(graphics);
        }
    }

    /**
     * Covers the slide box with a 70 percent translucent fill.
     */
    private void paintSkillCooldown(final Graphics graphics, final int x, final int y) {
        fillTranslucent(graphics, x, y, this.skillSlide.getWidth(), this.skillSlide.getHeight(), 16777215, 70, false);
    }

    private boolean isSkillSlideIdle() {
        return this.skillSlideState == 1;
    }

    // Colored dots that run around the border of the skill slot.
    private void createSkillBorder() {
        // The dots take their colors from a 22-step gradient between two colors.
        this.skillBorderGradient = new ColorGradient(22, true);
        this.skillBorderGradient.setColors(34047, 16449281);
        // The points trace a 22 by 22 square with each corner cut by one pixel, and the path is
        // sampled every pixel.
        this.skillBorderPath = new PathShape();
        this.skillBorderPath.addPoint(2, 1);
        this.skillBorderPath.addPoint(21, 1);
        this.skillBorderPath.addPoint(21, 2);
        this.skillBorderPath.addPoint(22, 2);
        this.skillBorderPath.addPoint(22, 21);
        this.skillBorderPath.addPoint(21, 21);
        this.skillBorderPath.addPoint(21, 22);
        this.skillBorderPath.addPoint(2, 22);
        this.skillBorderPath.addPoint(2, 21);
        this.skillBorderPath.addPoint(1, 21);
        this.skillBorderPath.addPoint(1, 2);
        this.skillBorderPath.addPoint(2, 2);
        this.skillBorderPath.setStep(1);
        this.skillBorderPath.build();
        // One cursor per gradient step, each starting one position further on, so the dots form a
        // trail with a continuous color ramp, advancing 4 per tick.
        this.skillBorderWalkers = new PathCursor[this.skillBorderGradient.getLength()];
        for (int i = 0; i < this.skillBorderWalkers.length; ++i) {
            this.skillBorderWalkers[i] = this.skillBorderPath.createCursor();
            this.skillBorderWalkers[i].setSpeed(4);
            this.skillBorderWalkers[i].setStart(i);
        }
    }

    /**
     * Each call moves every dot along the path.
     */
    private void updateSkillBorder() {
        for (int i = 0; i < this.skillBorderWalkers.length; ++i) {
            this.skillBorderWalkers[i].advance();
        }
    }

    /**
     * Plots one pixel per cursor, offset by the slot position and colored by that cursor's
     * gradient step.
     */
    private void paintSkillBorder(final Graphics graphics, final int x, final int y) {
        for (int i = 0; i < this.skillBorderWalkers.length; ++i) {
            final int position = this.skillBorderWalkers[i].getPosition();
            final Point point = this.skillBorderPath.getPoint(position);
            graphics.setColor(this.skillBorderGradient.getColor(i));
            GraphicsUtil.plot(graphics, point.x + x, point.y + y);
        }
    }

    /**
     * A 30 by 30 square with cut corners, sampled every 3 pixels. There is one cursor per sampled
     * position, and colors ramp from the first color to the second and back around the loop.
     */
    public void createTouchBorder() {
        this.touchBorderPath = new PathShape();
        this.touchBorderPath.addPoint(2, 1);
        this.touchBorderPath.addPoint(29, 1);
        this.touchBorderPath.addPoint(29, 2);
        this.touchBorderPath.addPoint(30, 2);
        this.touchBorderPath.addPoint(30, 29);
        this.touchBorderPath.addPoint(29, 29);
        this.touchBorderPath.addPoint(29, 30);
        this.touchBorderPath.addPoint(2, 30);
        this.touchBorderPath.addPoint(2, 29);
        this.touchBorderPath.addPoint(1, 29);
        this.touchBorderPath.addPoint(1, 2);
        this.touchBorderPath.addPoint(2, 2);
        this.touchBorderPath.setStep(3);
        this.touchBorderPath.build();
        final int length = this.touchBorderPath.getLength();
        final int blue = 34047;
        final int yellow = 16449281;
        this.touchBorderGradient = new ColorGradient(length, true);
        this.touchBorderGradient.setRange(0, length / 2, blue, yellow);
        this.touchBorderGradient.setRange(length / 2 + 1, length - 1, yellow, blue);
        // With as many cursors as positions, every sampled point of the path is lit.
        this.touchBorderWalkers = new PathCursor[length];
        for (int i = 0; i < this.touchBorderWalkers.length; ++i) {
            this.touchBorderWalkers[i] = this.touchBorderPath.createCursor();
            this.touchBorderWalkers[i].setSpeed(2);
            this.touchBorderWalkers[i].setStart(i);
        }
    }

    public void updateTouchBorder() {
        for (int i = 0; i < this.touchBorderWalkers.length; ++i) {
            this.touchBorderWalkers[i].advance();
        }
    }

    /**
     * Draws a 3 by 3 square at each cursor's point, colored by its index.
     */
    public void paintTouchBorder(final Graphics graphics, final int x, final int y) {
        for (int i = 0; i < this.touchBorderWalkers.length; ++i) {
            final int position = this.touchBorderWalkers[i].getPosition();
            final Point point = this.touchBorderPath.getPoint(position);
            graphics.setColor(this.touchBorderGradient.getColor(i));
            graphics.fillRect(point.x + x, point.y + y, 3, 3);
        }
    }

    /**
     * Builds three dust systems with growing speed and shrinking count and interval, centered
     * across the screen at heights 160, 210 and 260. Each particle gets a random frame within its
     * system's range, a value from 75 to 180 and a step from -5 to 5.
     */
    public void createDustEmitters() {
        this.dustEmitters = new Stage[3];
        final String[] minSpeeds = { "1.0", "1.5", "2.5" };
        final String[] maxSpeeds = { "2.5", "3.0", "6" };
        final int[] minIntervals = { 40, 30, 20 };
        final int[] maxIntervals = { 70, 50, 45 };
        final int[] counts = { 8, 5, 4 };
        final int[] minFrames = { 6, 2, 0 };
        final int[] maxFrames = { 6, 5, 1 };
        final int[] emitterYs = { 160, 210, 260 };
        for (int i = 0; i < 3; ++i) {
            final RectAnimation emitter = new RectAnimation();
            emitter.setPosition(GameCanvas.halfScreenWidth, emitterYs[i]);
            emitter.setAngle(90);
            emitter.setSpread(0);
            emitter.setSpeedRange(FixedMath.parse(minSpeeds[i]), FixedMath.parse(maxSpeeds[i]));
            emitter.setIntervalRange(minIntervals[i], maxIntervals[i]);
            emitter.setCenteredSize(GameCanvas.screenWidth, 60);
            final Sprite[] sprites = new Sprite[7];
            for (int j = 0; j < sprites.length; ++j) {
                sprites[j] = new Sprite(this.dustImage, this.dustSpriteData);
                sprites[j].setFrame(j);
            }
            final SpriteGroup renderer = new SpriteGroup();
            for (int j = 0; j < sprites.length; ++j) {
                renderer.addSprite(sprites[j]);
            }
            final Stage system = new Stage(counts[i]);
            system.setBounceRange(75, 180);
            final int particleCount = system.getSpriteCount();
            final int minFrame = minFrames[i];
            final int maxFrame = maxFrames[i];
            for (int j = 0; j < particleCount; ++j) {
                final app.scene.Sprite particle = system.getSprite(j);
                particle.index = Utils.randomBetween(minFrame, maxFrame + 1);
                particle.value = Utils.randomBetween(75, 180);
                particle.step = Utils.randomBetween(0, 11) - 5;
            }
            system.setEmitter(emitter);
            system.setSpriteRenderer(renderer);
            this.dustEmitters[i] = system;
        }
    }

    /**
     * Starting and stopping apply to all three systems together.
     */
    public void startDust() {
        for (int i = 0; i < this.dustEmitters.length; ++i) {
            this.dustEmitters[i].start();
        }
    }

    public void stopDust() {
        for (int i = 0; i < this.dustEmitters.length; ++i) {
            this.dustEmitters[i].stop();
        }
    }

    /**
     * Particles update while being painted, so they advance only on drawn frames and only while
     * active.
     */
    public void paintParticles(final Graphics graphics, final Stage system) {
        if (system != null && system.isActive()) {
            system.update();
            system.draw(graphics);
        }
    }

    /**
     * Moves the emitter to the camera's origin before drawing, so these particles track the view.
     */
    public void paintWorldParticles(final Graphics graphics, final Stage system) {
        if (system != null && system.isActive()) {
            system.getEmitter().setPosition(this.camera.getX(), this.camera.getY());
            this.paintParticles(graphics, system);
        }
    }

    /**
     * Forty feathers rise from the top of the screen. An attractor with strength -6 acts toward
     * the screen center, and it is the only effect added, so it is effect 0.
     */
    public void createFeatherEmitter() {
        final String minSpeed = "1";
        final String maxSpeed = "5";
        final int minInterval = 30;
        final int maxInterval = 80;
        final int count = 40;
        final String strength = "-6";
        final RectAnimation emitter = new RectAnimation();
        emitter.setPosition(GameCanvas.halfScreenWidth, 0);
        emitter.setAngle(270);
        emitter.setSpread(10);
        emitter.setSpeedRange(FixedMath.parse(minSpeed), FixedMath.parse(maxSpeed));
        emitter.setIntervalRange(minInterval, maxInterval);
        emitter.setCenteredSize(GameCanvas.screenWidth, 64);
        final VelocityEffect attractor = new VelocityEffect();
        attractor.setTarget(GameCanvas.halfScreenWidth, GameCanvas.halfScreenHeight);
        attractor.setSpeedScale(FixedMath.parse(strength));
        final Sprite[] sprites = new Sprite[4];
        for (int i = 0; i < sprites.length; ++i) {
            sprites[i] = new Sprite(this.featherImage, this.featherSpriteData);
            sprites[i].setFrame(i);
        }
        final SpriteGroup renderer = new SpriteGroup();
        for (int i = 0; i < sprites.length; ++i) {
            renderer.addSprite(sprites[i]);
        }
        final Stage system = new Stage(count);
        system.setBounceRange(75, 180);
        final int particleCount = system.getSpriteCount();
        final int minFrame = 0;
        final int spriteCount = renderer.getSpriteCount();
        for (int i = 0; i < particleCount; ++i) {
            final app.scene.Sprite particle = system.getSprite(i);
            particle.index = Utils.randomBetween(minFrame, spriteCount);
            particle.value = Utils.randomBetween(75, 180);
            particle.step = Utils.randomBetween(0, 11) - 5;
        }
        system.setEmitter(emitter);
        system.addEffect(attractor);
        system.setSpriteRenderer(renderer);
        this.featherEmitter = system;
    }

    public void stopFeathers() {
        this.featherEmitter.stop();
    }

    /**
     * Re-enables the attractor and the emitter, which calmFeathers turns off.
     */
    public void startFeathers() {
        this.featherEmitter.start();
        this.featherEmitter.getEffect(0).enable();
        this.featherEmitter.getEmitter().enable();
    }

    /**
     * Stops new feathers and turns off the attractor but leaves the system running, so feathers
     * already shown keep moving.
     */
    public void calmFeathers() {
        this.featherEmitter.getEffect(0).disable();
        this.featherEmitter.getEmitter().disable();
    }

    /**
     * Forty leaves from a 48 by 48 box. The emitter gets no position here; paintWorldParticles
     * sets it each frame. The system does not loop.
     */
    public void createLeafEmitter() {
        final String minSpeed = "3";
        final String maxSpeed = "7";
        final int minInterval = 20;
        final int maxInterval = 40;
        final int count = 40;
        final RectAnimation emitter = new RectAnimation();
        emitter.setAngle(270);
        emitter.setSpread(10);
        emitter.setSpeedRange(FixedMath.parse(minSpeed), FixedMath.parse(maxSpeed));
        emitter.setIntervalRange(minInterval, maxInterval);
        emitter.setCenteredSize(48, 48);
        final Sprite[] sprites = new Sprite[4];
        for (int i = 0; i < sprites.length; ++i) {
            sprites[i] = new Sprite(this.leafImage, this.leafSpriteData);
            sprites[i].setFrame(i);
        }
        final SpriteGroup renderer = new SpriteGroup();
        for (int i = 0; i < sprites.length; ++i) {
            renderer.addSprite(sprites[i]);
        }
        final Stage system = new Stage(count);
        system.setBounceRange(75, 180);
        final int particleCount = system.getSpriteCount();
        final int minFrame = 0;
        final int spriteCount = renderer.getSpriteCount();
        for (int i = 0; i < particleCount; ++i) {
            system.getSprite(i).index = Utils.randomBetween(minFrame, spriteCount);
        }
        system.setEmitter(emitter);
        system.setSpriteRenderer(renderer);
        system.setLooping(false);
        this.leafEmitter = system;
    }

    /**
     * Leaves start with a first-boss stage in startStage and stop in resetParticles.
     */
    private void startLeaves() {
        this.leafEmitter.start();
    }

    private void stopLeaves() {
        this.leafEmitter.stop();
    }

    /**
     * Twenty small shapes, 1 to 3 pixels on each side, emitted from a 20 by 12 rectangle with a
     * single color; the system does not loop.
     */
    public void createSparkEmitter() {
        final String minSpeed = "1.5";
        final String maxSpeed = "5";
        final int minInterval = 8;
        final int maxInterval = 15;
        final int count = 20;
        final RectAnimation emitter = new RectAnimation();
        emitter.setAngle(270);
        emitter.setSpread(10);
        emitter.setSpeedRange(FixedMath.parse(minSpeed), FixedMath.parse(maxSpeed));
        emitter.setIntervalRange(minInterval, maxInterval);
        emitter.setRect(-10, 0, 20, 12);
        emitter.setColors(12172426, 12172426);
        final ShapeDrawable renderer = new ShapeDrawable((byte)1);
        final Stage system = new Stage(count);
        system.setLooping(false);
        final int particleCount = system.getSpriteCount();
        final int minWidth = 1;
        final int maxWidth = 3;
        final int minHeight = 1;
        final int maxHeight = 3;
        for (int i = 0; i < particleCount; ++i) {
            final app.scene.Sprite particle = system.getSprite(i);
            particle.width = Utils.randomBetween(minWidth, maxWidth + 1);
            particle.height = Utils.randomBetween(minHeight, maxHeight + 1);
        }
        system.setEmitter(emitter);
        system.setSpriteRenderer(renderer);
        this.sparkEmitter = system;
    }

    public void stopSparks() {
        this.sparkEmitter.stop();
    }
}
