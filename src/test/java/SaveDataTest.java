/*
 * Replaces MicroEmulator's bridge with one whose record store manager is a single in-memory store,
 * so records saved by one test are read by the next. The tests run in name order and share the
 * static menu, screen and GameController. a loads from empty, b saves and reloads SaveData and
 * StageProgress, and c saves mission slot 0 and plays it into its stage. d then turns billing to
 * paid and drives three purchase dialogs, waiting each time for the billing thread's answer.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.app.launcher.Launcher;
import org.microemu.util.MemoryRecordStoreManager;

import app.game.Atlas;
import app.game.GameCanvas;
import app.game.ResourceLoader;
import app.game.Sprite;
import engine.core.SpriteData;

/**
 * The record stores (SaveData, StageProgress) through GameState and Utils on an in-memory record
 * store, a saved slot loaded into its stage, and one paid billing answer through each success path.
 * The methods run in name order: c loads stage 1-1, which d's retry continues.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveDataTest {
    /**
     * Every record store the game opens through MIDletBridge lands in this one manager for the
     * whole class.
     */
    private static final MemoryRecordStoreManager STORES = new MemoryRecordStoreManager();
    private static MenuManager menu;
    private static Graphics screen;

    @BeforeClass
    public static void setUp() throws Exception {
        TestDevice.init();
        // Resources resolve against the test classpath, checkPermission gives 1 for any
        // permission, and platformRequest opens nothing.
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public org.microemu.RecordStoreManager getRecordStoreManager() {
                return STORES;
            }

            public Launcher getLauncher() {
                return null;
            }

            public String getAppProperty(String key) {
                return null;
            }

            public InputStream getResourceAsStream(String name) {
                return SaveDataTest.class.getResourceAsStream(name);
            }

            public void notifyDestroyed(MIDletContext context) {
            }

            public void destroyMIDletContext(MIDletContext context) {
            }

            public int checkPermission(String permission) {
                return 1;
            }

            public boolean platformRequest(String url) {
                return false;
            }
        });
    }

    @AfterClass
    public static void tearDown() {
        // Undoes d's answerPaidForTest(true), which was set through a static call and would
        // otherwise outlast this class.
        SmsBilling.answerPaidForTest(false);
    }

    /**
     * getDeclaredField searches only the object's own runtime class, so an inherited field throws
     * NoSuchFieldException.
     */
    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * Press and release at one point, then poll, so the next update sees a tap there.
     */
    static void tap(int x, int y) {
        GameCanvas.pointerHandler.press(x, y);
        GameCanvas.pointerHandler.release(x, y);
        GameCanvas.pointerHandler.poll();
    }

    /** Waits for the billing thread's answer and hands it over as the canvas does each frame. */
    static void awaitAnswer() throws Exception {
        // Polls every 20 ms for up to 10 seconds. update runs even after a timeout, so a missing
        // answer shows up in the assertions that follow.
        long end = System.currentTimeMillis() + 10000;
        while (!((Boolean)field(menu.callback, "answered")).booleanValue() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        menu.callback.update();
    }

    /** Runs the game as the canvas does, tapping on every frame, until it plays (state 2). */
    static void playUntilPlaying() {
        GameController game = GameController.getInstance();
        // Taps the middle of the screen on each of up to 2000 frames to click through intermediate
        // screens; the assert fails if play never starts.
        for (int i = 0; i < 2000 && game.getState() != 2; i++) {
            tap(120, 150);
            game.update();
            game.paint(screen);
        }
        assertEquals(2, game.getState());
    }

    @Test
    public void aEmptyStoreLeavesDefaults() {
        // With nothing stored, loading keeps the defaults: vibration on, chapter 1 not bought, and
        // mission 0 inactive.
        SaveData.getInstance().load();
        StageProgress.getInstance().load();
        assertTrue(SaveData.getInstance().vibrationOn);
        assertFalse(StageProgress.getInstance().isPurchased(1));
        assertFalse(StageProgress.getInstance().getMission(0).isActive());
    }

    @Test
    public void bStoresRoundTrip() {
        SaveData data = SaveData.getInstance();
        data.vibrationOn = false;
        GameState record = data.getStageState(1, 2);
        record.maxHp = 9;
        record.weapons = new int[] {1, 3};
        record.health = 6;
        record.coinTotal = 40;
        data.record(1, 2);
        data.save();
        // These values change after the save, so the asserts below can only pass if load restores
        // the stored values.
        data.vibrationOn = true;
        record.health = 0;
        data.load();
        assertFalse(data.vibrationOn);
        assertTrue(data.isRecorded(1, 2));
        // Fetched again after load, so the asserts read whatever record load left in place.
        record = data.getStageState(1, 2);
        assertEquals(9, record.maxHp);
        assertArrayEquals(new int[] {1, 3}, record.weapons);
        assertEquals(6, record.health);
        assertEquals(40, record.coinTotal);

        GameState slot = StageProgress.getInstance().getMission(2);
        slot.chapter = 2;
        slot.stage = 3;
        slot.checkpoint = 5;
        StageProgress.getInstance().save();
        // Cleared before the reload, so the checks below depend on the stored slot.
        slot.stage = 0;
        StageProgress.getInstance().load();
        assertTrue(StageProgress.getInstance().getMission(2).isActive());
        assertEquals(5, StageProgress.getInstance().getMission(2).checkpoint);
        // Chapter 2 is set back to 0 and saved, so later tests do not find slot 2 as it was set
        // here.
        StageProgress.getInstance().getMission(2).chapter = 0;
        StageProgress.getInstance().save();
    }

    @Test
    public void cSlotLoadsIntoItsStage() throws Exception {
        GameState slot = StageProgress.getInstance().getMission(0);
        slot.maxHp = 8;
        slot.hp = 7;
        slot.weapons = new int[] {1, 2};
        slot.score = 5;
        slot.coins = 33;
        slot.posX = 200;
        slot.posY = 336;
        slot.facing = 2;
        slot.chapter = 1;
        slot.stage = 1;
        StageProgress.getInstance().save();
        // Changed after the save, so the player's hp of 7 below must come from the store.
        slot.hp = 1;

        // Start-up reads the store; "continue" is the contract list in mode 1.
        menu = new MenuManager(null);
        menu.onSetup();
        screen = Image.createImage(240, 320).getGraphics();
        // The tap is at lower left, the spot MenuManagerTest reads as OK; updateContract then acts
        // on it.
        StageShopScreen.getInstance().startContract((byte)1);
        tap(10, 310);
        StageShopScreen.getInstance().updateContract();
        playUntilPlaying();

        BattleScene player = GameController.getInstance().player;
        // Each value comes from slot 0: hp 7 with max 8, two weapons as two bindings, score 5 as
        // the kill count, 33 coins, and x 200.
        assertEquals(7, player.getValue());
        assertEquals(8, player.getMaxValue());
        assertEquals(2, player.getBindingCount());
        assertEquals(5, player.getKillCount());
        assertEquals(33, player.getCoins());
        assertEquals(200, player.getX());
    }

    @Test
    public void dPaidAnswersRunTheSuccessPaths() throws Exception {
        SmsBilling.answerPaidForTest(true);
        GameController game = GameController.getInstance();

        // The checkpoint contract opens the slot list.
        game.setState((byte)6);
        // OK on the checkpoint dialog starts billing; state 4 holds until the answer. After it,
        // the state is 3 and the shop is in contract mode 2.
        tap(10, 310);
        game.update();
        assertEquals(4, ((Byte)field(game, "checkpointDialogState")).byteValue());
        awaitAnswer();
        assertEquals(3, ((Byte)field(game, "checkpointDialogState")).byteValue());
        assertEquals(2, ((Byte)field(StageShopScreen.getInstance(), "contractMode")).byteValue());

        // Game over's OK asks for the retry, which continues the stage with full HP.
        game.player.setValue(1);
        // The number of camera child views before the retry, compared after it.
        int views = ((Vector)field(game.camera, "children")).size();
        // OK at game over starts the retry purchase, which puts the game in state 10 until the
        // answer.
        game.setState((byte)8);
        tap(10, 310);
        game.update();
        assertEquals(10, game.getState());
        awaitAnswer();
        playUntilPlaying();
        // The retry continues the stage with hp back at its maximum.
        assertEquals(game.player.getMaxValue(), game.player.getValue());
        // the stage's parallax and overlay views are there once, as before the retry
        assertEquals(views, ((Vector)field(game.camera, "children")).size());

        // Buying all chapters unlocks and saves them.
        StageShopScreen shop = StageShopScreen.getInstance();
        // The shop's four buttons are built from the buy-button art, loaded through ResourceLoader
        // and SpriteData, before the level selector is set up.
        Atlas[] art = new ResourceLoader("/r12", false).loadAll(new String[] {"buyButton.png", "buyButton.sprite"});
        shop.buttons = new Sprite[4];
        for (int i = 0; i < 4; i++) {
            shop.buttons[i] = new Sprite(art[0].toImage(), new SpriteData(art[1]));
        }
        shop.initLevelSelector();
        shop.refreshAndShow();
        // OK puts the shop in state 5 to wait for billing; after the answer, a second OK brings it
        // to state 2.
        tap(10, 310);
        shop.update();
        assertEquals(5, ((Byte)field(shop, "state")).byteValue());
        awaitAnswer();
        tap(10, 310);
        shop.update();
        assertEquals(2, ((Byte)field(shop, "state")).byteValue());
        // Reloading from the store shows that chapter 3's purchase was saved, not only set in
        // memory.
        StageProgress.getInstance().load();
        assertTrue(StageProgress.getInstance().isPurchased(3));
    }
}
