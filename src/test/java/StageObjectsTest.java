import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Plays stage 1-1's pickups, shots, weapons, skills, checkpoint and portals in the real MIDlet
 * (headless, as StartTest does; its reflection helpers are reused).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageObjectsTest {
    /**
     * The tests share one running game and run in name order. '_' sorts after the digits, so b2_
     * and b3_ run before b_, and e_ runs after e7_.
     */
    private static Canvas canvas;
    private static Object controller;
    private static Object player;
    private static final Byte PLAYING = new Byte((byte)2);

    @BeforeClass
    public static void start() throws Exception {
        // The canvas field is static in StartTest, so after StartTest has run in the same JVM the
        // emulator is already up and is reused.
        if (StartTest.field(new StartTest(), "canvas") == null) {
            StartTest.start();
        }
        canvas = (Canvas)StartTest.field(new StartTest(), "canvas");
        // a new game from the main menu, after the title if it is still to come (or from where an
        // earlier test left the game)
        long title = System.currentTimeMillis() + 10000;
        // This waits up to 10 s for the title to show, or for the main menu (screen 1) to be up
        // already.
        while (StartTest.field(canvas, "titleScreen") == null && !new Byte((byte)1).equals(StartTest.field(canvas, "screen"))
                && System.currentTimeMillis() < title) {
            Thread.sleep(20);
        }
        StartTest.waitFor(canvas, "titleScreen", null, 20000);
        // (asked for only now: the start-up makes the game's one controller)
        controller = canvas.getClass().getClassLoader().loadClass("GameController")
                .getMethod("getInstance", new Class[0]).invoke(null, new Object[0]);
        // If the main menu does not come within 3 s, the game is taken to be in a stage and is
        // quit to the menu.
        if (!new Byte((byte)1).equals(StartTest.waitFor(canvas, "screen", new Byte((byte)1), 3000))) {
            StartTest.call(controller, "quitToMenu");
        }
        StartTest.waitFor(canvas, "screen", new Byte((byte)1), 5000);
        Thread.sleep(300);
        // The first menu item starts a new game. Chapter text comes first (state 7), the left soft
        // key goes on to the loading, and once loadingPhase is 2 a key starts play.
        StartTest.tap(-5);
        assertEquals(new Byte((byte)7), StartTest.waitFor(controller, "state", new Byte((byte)7), 5000));
        Thread.sleep(500);
        StartTest.tap(-6);
        assertEquals(new Byte((byte)2), StartTest.waitFor(controller, "loadingPhase", new Byte((byte)2), 20000));
        StartTest.tap(-5);
        assertEquals(PLAYING, StartTest.waitFor(controller, "state", PLAYING, 20000));
        player = StartTest.field(controller, "player");
    }

    /**
     * This accepts any Number, because some getters return Short and others Integer.
     */
    static int number(Object owner, String method) throws Exception {
        return ((Number)StartTest.call(owner, method)).intValue();
    }

    static void moveTo(int x, int y) throws Exception {
        Method place = controller.getClass().getMethod("placePlayer", new Class[] {int.class, int.class, byte.class});
        // The call goes through held, so the placement can't land in the middle of a frame.
        StartTest.held(place, controller, new Object[] {new Integer(x), new Integer(y), new Byte((byte)2)});
    }

    @Test
    public void a_theFloorsPickupsEachGiveTheirEffect() throws Exception {
        // a hurt player at the start: milk heals, the HP cap rises, points and weapons come
        StartTest.call(player, "takeDamage", 1);
        int hp = number(player, "getValue");
        int maxHp = number(player, "getMaxValue");
        int milk = number(player, "getCoins");
        int skill1 = ((Number)StartTest.call(player, "getStat", 0)).intValue();
        // walk right onto the first pickups, then step onto the others (x 96 to 384)
        StartTest.press(-4, 1000);
        // There are ten stops, from x 96 to 384 every 32 px, on the floor row 21 * 16 = 336.
        for (int x = 96; x <= 384; x += 32) {
            moveTo(x, 21 * 16);
            Thread.sleep(150);
        }
        Thread.sleep(300);
        assertEquals("every pickup was taken", 0, ((Vector)StartTest.field(controller, "traps")).size());
        // each pickup's effect has played to its end by now and has left the effects list
        Object[] effects = ((Vector)StartTest.field(controller, "effects")).toArray();
        for (int i = 0; i < effects.length; i++) {
            // Every effect still in the list must not be flagged removed.
            assertFalse("an ended effect is dropped", ((Boolean)StartTest.call(effects[i], "isRemoved")).booleanValue());
        }
        assertEquals(maxHp + 1, number(player, "getMaxValue"));
        assertTrue("milk healed", number(player, "getValue") > hp);
        assertEquals("the coin's 10 milk", milk + 10, number(player, "getCoins"));
        // A skill already at its maximum cannot rise, and that case also passes.
        assertTrue("skill point", ((Number)StartTest.call(player, "getStat", 0)).intValue() > skill1
                || skill1 == ((Number)StartTest.call(player, "getMaxStat", 0)).intValue());
        for (int weapon = 2; weapon <= 4; weapon++) {
            Method has = player.getClass().getMethod("hasBinding", new Class[] {int.class});
            assertEquals(Boolean.TRUE, has.invoke(player, new Object[] {new Integer(weapon)}));
        }
        // the speed buff, taken last of the two buffs (action mode 2), lengthens each walk step
        assertEquals(new Byte((byte)2), StartTest.call(player, "getActionMode"));
        // getMoveStep(4) must return more than the base step of 4.
        assertTrue("the speed buff", ((Integer)StartTest.call(player, "getMoveStep", 4)).intValue() > 4);
    }

    @Test
    public void b_theWeaponKeySwitchesWeaponsAndFireShootsTheirShots() throws Exception {
        int count = number(player, "getBindingCount");
        int first = number(player, "getSelectedKind");
        Thread.sleep(1500);
        // Pressing the key once for each weapon should land back on the first weapon.
        for (int i = 0; i < count; i++) {
            int before = number(player, "getSelectedKind");
            // '#' as the emulator window sends it (Shift+3): released as '3', pressed again as a repeat
            StartTest.key(i == 0 ? "keyPressed" : "keyRepeated", Canvas.KEY_POUND);
            Thread.sleep(150);
            StartTest.key("keyReleased", Canvas.KEY_NUM3);
            Thread.sleep(750);
            assertFalse("the weapon changed", before == number(player, "getSelectedKind"));
            // This is the fire key, and a shot shows up as an entry in movers.
            StartTest.tap(-5);
            Thread.sleep(100);
            assertTrue("a shot flies", ((Vector)StartTest.field(controller, "movers")).size() > 0);
        }
        assertEquals("the keys went round all weapons", first, number(player, "getSelectedKind"));
    }

    @Test
    public void b2_aShotFiredFallingThatLandsStandsThePlayerUp() throws Exception {
        // a tile above the floor: the fall (12) takes the fire key as an air shot (31), which lands
        // before it ends
        moveTo(24 * 16, 20 * 16);
        Thread.sleep(100);
        StartTest.press(-5, 60);
        Thread.sleep(1000);
        // The landing puts the player's y on the floor row, 21 * 16.
        assertEquals(336, number(player, "getY"));
        assertEquals("standing, not falling", 1, number(player, "getState"));
    }

    @Test
    public void b3_aFallOffAnEdgeAfterAFlipJumpLandsAndStandsThePlayerUp() throws Exception {
        // Right twice (a dash), Up during it: a flip jump (20)
        StartTest.press(-4, 40);
        Thread.sleep(60);
        StartTest.key("keyPressed", -4);
        Thread.sleep(100);
        StartTest.press(-1, 150);
        StartTest.key("keyReleased", -4);
        long end = System.currentTimeMillis() + 1000;
        // This polls for up to 1 s for state 20.
        while (number(player, "getState") != 20 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("a flip jump", 20, number(player, "getState"));
        Thread.sleep(1500);
        // then a plain fall (12), from a tile above the floor
        moveTo(24 * 16, 20 * 16);
        Thread.sleep(1000);
        assertEquals("standing, not falling", 1, number(player, "getState"));
    }

    @Test
    public void c_theSkillKeyUsesTheChargedSkillTwoWhichSummonsTheArmy() throws Exception {
        // the second skill point pickup selected skill 2 and charged it
        assertEquals(2, number(player, "getStatIndex"));
        StartTest.tap(Canvas.KEY_STAR);
        assertEquals(new Byte((byte)14), StartTest.waitFor(controller, "state", new Byte((byte)14), 2000));
        assertEquals(PLAYING, StartTest.waitFor(controller, "state", PLAYING, 20000));
    }

    @Test
    public void d_aPortalWithinTheStageMovesThePlayer() throws Exception {
        // portal 1 (tiles 60-61, rows 9-12, on the platform the lift reaches) leads past the wall to (1200, 336)
        moveTo(60 * 16 + 8, 13 * 16);
        Thread.sleep(300);
        assertEquals(1200, number(player, "getX"));
    }

    /**
     * This returns the first platform of the given type, or null once none is left, so a broken
     * plank reads as null.
     */
    static Object walker(int type) throws Exception {
        Vector list = (Vector)StartTest.field(controller, "platforms");
        for (int i = 0; i < list.size(); i++) {
            if (number(list.elementAt(i), "getType") == type) {
                return list.elementAt(i);
            }
        }
        return null;
    }

    @Test
    public void e1_thePlankOverThePitCrumblesOnceSteppedOn() throws Exception {
        Object plank = walker(1);
        assertEquals(1, number(plank, "getState"));
        // Tile 29 (x 464) on the floor row is on the plank.
        moveTo(29 * 16, 21 * 16);
        Thread.sleep(300);
        assertEquals("cracking", 2, number(plank, "getState"));
        // it breaks once the player is off it
        moveTo(26 * 16, 21 * 16);
        long end = System.currentTimeMillis() + 5000;
        while (walker(1) != null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("gone", null, walker(1));
    }

    @Test
    public void e2_theLiftCarriesThePlayerUp() throws Exception {
        Object lift = walker(2);
        // wait for the lift at its lowest point (row 21, the gap in the floor), then stand on it
        long end = System.currentTimeMillis() + 10000;
        // Row 21 is y 336. The lift is polled every 10 ms for up to 10 s.
        while (number(lift, "getY") != 21 * 16 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // The player is placed 24 px in from the lift's x, at its top.
        moveTo(number(lift, "getX") + 24, number(lift, "getY"));
        StartTest.press(-4, 60);
        end = System.currentTimeMillis() + 5000;
        // This waits up to 5 s for the lift to leave row 21.
        while (number(lift, "getY") == 21 * 16 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        Thread.sleep(300);
        assertTrue("the lift rose", number(lift, "getY") < 21 * 16);
        // While riding, the player's y matches the lift's.
        assertEquals("the player rode it", number(lift, "getY"), number(player, "getY"));
        // a path step to the point the lift stands on ends at once
        Tween step = Tween.createLine((short)5, (short)5, (short)5, (short)5, (short)3, (short)0);
        step.update();
        assertTrue(step.isFinished());
    }

    static void click(int x, int y) throws Exception {
        // These are Canvas's own methods, as in StartTest.key, so the reflective call is never
        // made on a game class.
        Method down = Canvas.class.getDeclaredMethod("pointerPressed", new Class[] {int.class, int.class});
        Method up = Canvas.class.getDeclaredMethod("pointerReleased", new Class[] {int.class, int.class});
        down.setAccessible(true);
        up.setAccessible(true);
        down.invoke(canvas, new Object[] {new Integer(x), new Integer(y)});
        Thread.sleep(60);
        up.invoke(canvas, new Object[] {new Integer(x), new Integer(y)});
        Thread.sleep(600);
    }

    @Test
    public void e3_theSlotsSwitchOnAClickAndSkillOneSummonsTheHero() throws Exception {
        moveTo(26 * 16, 21 * 16);
        int weapon = number(player, "getSelectedKind");
        // These are screen coordinates: (226, 48) hits the weapon slot and (200, 24) the skill
        // slot.
        click(226, 48);
        assertFalse("the weapon slot switched the weapon", weapon == number(player, "getSelectedKind"));
        assertEquals(2, number(player, "getStatIndex"));
        click(200, 24);
        assertEquals("the skill slot switched to skill 1", 1, number(player, "getStatIndex"));
        StartTest.call(player, "setValueTo", 0);
        StartTest.tap(Canvas.KEY_STAR);
        // State 12 lasts while skill 1's hero is summoned, and play returns within 20 s.
        assertEquals(new Byte((byte)12), StartTest.waitFor(controller, "state", new Byte((byte)12), 2000));
        assertTrue("the hero came", StartTest.field(controller, "hero") != null);
        assertEquals(PLAYING, StartTest.waitFor(controller, "state", PLAYING, 20000));
    }

    @Test
    public void e4_aHitFlashesTheScreensEdges() throws Exception {
        // There is no flash before the hit, and the hit starts the count.
        assertEquals(0, ((Number)StartTest.field(controller, "hurtFlashStep")).intValue());
        StartTest.call(player, "takeDamage", 1);
        assertTrue(((Number)StartTest.field(controller, "hurtFlashStep")).intValue() > 0);
    }

    @Test
    public void e5_theFireKeyOpensTheChestWhichDropsAPickup() throws Exception {
        Vector chests = (Vector)StartTest.field(controller, "chests");
        Vector traps = (Vector)StartTest.field(controller, "traps");
        assertEquals(1, chests.size());
        // This is the pickup count before the chest opens.
        int pickups = traps.size();
        moveTo(33 * 16, 21 * 16);
        Thread.sleep(200);
        StartTest.press(-5, 60);
        // the drop falls at the player's feet (who may take it at once)
        int most = pickups;
        // The count is sampled every 5 ms for about 250 ms and the largest value kept. The drop
        // may be taken at once, so the last size alone could miss it.
        for (int i = 0; i < 50; i++) {
            most = Math.max(most, traps.size());
            Thread.sleep(5);
        }
        assertEquals("opened and gone", 0, chests.size());
        assertEquals("its drop", pickups + 1, most);
    }

    @Test
    public void e6_theSpikesHurtAndKnockBack() throws Exception {
        StartTest.call(player, "resetStats");
        int hp = number(player, "getValue");
        moveTo(40 * 16, 21 * 16);
        Thread.sleep(300);
        assertTrue("hurt", number(player, "getValue") < hp);
        // 40 * 16 - 8 = 632, so the player must end up at least half a tile left of the spikes'
        // tile.
        assertTrue("knocked back off them", number(player, "getX") < 40 * 16 - 8);
        StartTest.call(player, "resetStats");
    }

    @Test
    public void e7_theTriggerBeforeTheSpikesSwitchesThemOff() throws Exception {
        Object spikes = ((Vector)StartTest.field(controller, "hazards")).elementAt(0);
        assertEquals(Boolean.TRUE, StartTest.call(spikes, "isActive"));
        // 35 * 16 + 8 = 568 is the middle of the trigger's tile.
        moveTo(35 * 16 + 8, 21 * 16);
        Thread.sleep(300);
        assertEquals(Boolean.FALSE, StartTest.call(spikes, "isActive"));
        int hp = number(player, "getValue");
        moveTo(40 * 16, 21 * 16);
        Thread.sleep(300);
        assertEquals("the spikes no longer hurt", hp, number(player, "getValue"));
    }

    @Test
    public void e_theCheckpointOpensItsDialog() throws Exception {
        // 37 * 16 + 8 = 600. State 6 is the checkpoint dialog, and -7 closes it back to play.
        moveTo(37 * 16 + 8, 21 * 16);
        assertEquals(new Byte((byte)6), StartTest.waitFor(controller, "state", new Byte((byte)6), 2000));
        assertEquals(1, number(controller, "getCheckpointId"));
        StartTest.tap(-7);
        assertEquals(PLAYING, StartTest.waitFor(controller, "state", PLAYING, 2000));
    }

    @Test
    public void f_thePortalAtTheEndLeadsToStageTwoWithThePlayersState() throws Exception {
        int maxHp = number(player, "getMaxValue");
        // 77 * 16 + 8 = 1240 is the end portal.
        moveTo(77 * 16 + 8, 21 * 16);
        // the "stage recorded" banner, then loading stage 1-2
        assertEquals(new Byte((byte)15), StartTest.waitFor(controller, "state", new Byte((byte)15), 2000));
        // the save dialog: BACK goes on without saving
        assertEquals(new Byte((byte)9), StartTest.waitFor(controller, "state", new Byte((byte)9), 10000));
        StartTest.tap(-7);
        // Stage 2 then loads and waits on a key, as stage 1 did.
        assertEquals(new Byte((byte)2), StartTest.waitFor(controller, "stage", new Byte((byte)2), 20000));
        StartTest.waitFor(controller, "loadingPhase", new Byte((byte)2), 20000);
        StartTest.tap(-5);
        assertEquals(PLAYING, StartTest.waitFor(controller, "state", PLAYING, 20000));
        Object next = StartTest.field(controller, "player");
        // the HP cap and the weapons come along (the milk, kills and combo start again from 0)
        assertEquals(maxHp, number(next, "getMaxValue"));
        assertEquals(0, number(next, "getKillCount"));
        Method has = next.getClass().getMethod("hasBinding", new Class[] {int.class});
        // Weapon 4, picked up in stage 1, is still bound.
        assertEquals(Boolean.TRUE, has.invoke(next, new Object[] {new Integer(4)}));
    }
}
