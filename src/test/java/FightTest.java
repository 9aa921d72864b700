import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Fights on the shipped stages, through the real MIDlet (StartTest's headless driver): stage 1-2's
 * enemies take damage, die and leave their list, and the player's finishing damage counts a kill;
 * stage 4-1's first boss, beaten as its entrance story begins, ends chapter one in the statistics,
 * which OK closes, and play goes on after the story; stage 5-1's second boss (Mission) runs its
 * end chain into chapter two's statistics; a dying enemy of 1-3 drops from its table; 5-1's
 * trigger plays the boss's entrance with its story board, and then a hit skips its finished
 * orbiters; the statistics sum only the chapter's stage records; every stage of the two chapter
 * lists but the last holds an end portal to the next, whose predecessor it is; a touch that goes
 * on hitting the player on the last HP ends in game over.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {
    /**
     * Boxed so that equals() matches the byte state fields read back by reflection.
     */
    static final Byte GAME = new Byte((byte)2);
    /**
     * Shared by all tests. Since the methods run in name order, each test goes on from the game
     * state the one before left.
     */
    static Object controller;

    @BeforeClass
    public static void start() throws Exception {
        // Another test class may already have started the MIDlet in this JVM, and it is started
        // only once.
        if (StartTest.field(new StartTest(), "canvas") == null) {
            StartTest.start();
            new StartTest().a_titleScreenComesUpFromItsImagesAndEndsInTheMainMenu();
        }
        controller = StartTest.controller();
        // a new game: chapter 1's text, then stage 1-1's loading and play
        StartTest.tap(-5);
        assertEquals(new Byte((byte)7), StartTest.waitFor(controller, "state", new Byte((byte)7), 5000));
        StartTest.tap(-6);
        assertEquals(new Byte((byte)2), StartTest.waitFor(controller, "loadingPhase", new Byte((byte)2), 20000));
        StartTest.tap(-5);
        assertEquals(GAME, StartTest.waitFor(controller, "state", GAME, 20000));
    }

    /** Enters a stage as the game does and waits for play. */
    static void enter(int chapter, int stage) throws Exception {
        // enterStage takes two bytes, so the parameter types are the primitive byte class.
        Method enterStage = controller.getClass().getMethod("enterStage", new Class[] {byte.class, byte.class});
        StartTest.held(enterStage, controller, new Object[] {new Byte((byte)chapter), new Byte((byte)stage)});
        assertEquals(new Byte((byte)2), StartTest.waitFor(controller, "loadingPhase", new Byte((byte)2), 20000));
        StartTest.tap(-5);
        assertEquals(GAME, StartTest.waitFor(controller, "state", GAME, 20000));
    }

    @Test
    public void a_anEnemyOfStageOneTwoDiesOfItsDamageAndLeaves() throws Exception {
        enter(1, 2);
        Vector enemies = (Vector)StartTest.field(controller, "enemies");
        // Stage 1-2 starts with two enemies.
        assertEquals(2, enemies.size());
        Object enemy = enemies.elementAt(0);
        short hp = ((Short)StartTest.call(enemy, "getValue")).shortValue();
        StartTest.call(enemy, "takeDamage", 1);
        assertEquals(hp - 1, ((Short)StartTest.call(enemy, "getValue")).shortValue());
        // the hurt state (5), then at no HP the death (6), whose end removes the enemy
        assertEquals(new Byte((byte)5), StartTest.call(enemy, "getState"));
        // The enemy has hp - 1 left, so this is one more than needed.
        StartTest.call(enemy, "takeDamage", hp);
        assertEquals(new Byte((byte)6), StartTest.call(enemy, "getState"));
        // The enemy leaves its list on the game thread when its death ends, so the test polls for
        // up to 5 seconds.
        long end = System.currentTimeMillis() + 5000;
        while (enemies.contains(enemy) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse("the dead enemy stayed", enemies.contains(enemy));
        // the player's own hits on the other enemy (weapon 4's): the damage that finishes it
        // counts a kill
        Object player = StartTest.field(controller, "player");
        // With the first enemy gone, the other is now at index 0.
        Object other = enemies.elementAt(0);
        int kills = StageObjectsTest.number(player, "getKillCount");
        ClassLoader game = player.getClass().getClassLoader();
        // Parameter types come from the game's class loader; the test's own classes of the same
        // names would not match.
        Method hit = player.getClass().getMethod("hitEnemies", new Class[] {game.loadClass("Entity"),
                game.loadClass("app.game.Rect"), int.class, int.class, byte.class, boolean.class});
        // Two identical hits, but the count must rise by one, for the finishing hit alone.
        for (int i = 0; i < 2; ++i) {
            StartTest.held(hit, player, new Object[] {player, StartTest.call(other, "getBounds"),
                    new Integer(6), new Integer(7), new Byte((byte)1), Boolean.TRUE});
        }
        assertEquals(kills + 1, StageObjectsTest.number(player, "getKillCount"));
    }

    @Test
    public void b_theFirstBossEndsChapterOneInTheStatisticsAndOkCloses() throws Exception {
        enter(4, 1);
        Object boss = StartTest.field(controller, "activeBoss");
        assertEquals("FirstBoss", boss.getClass().getName());
        // walking right opens the boss's entrance story (play phase 2); it falls as the story begins
        Object story = StartTest.field(controller, "story");
        // Holds right until the story board waits (state 2), then lets go.
        StartTest.key("keyPressed", -4);
        StartTest.waitFor(story, "state", new Byte((byte)2), 20000);
        StartTest.key("keyReleased", -4);
        assertEquals(new Byte((byte)2), StartTest.field(controller, "playPhase"));
        // Damage equal to the boss's whole remaining value.
        StartTest.call(boss, "takeDamage", ((Short)StartTest.call(boss, "getValue")).intValue());
        // State 3 is the statistics.
        assertEquals(new Byte((byte)3), StartTest.waitFor(controller, "state", new Byte((byte)3), 2000));
        // the panel slides in (2), then takes OK (1) and slides out back to play
        Object panel = controller.getClass().getClassLoader().loadClass("StatusPanel").getMethod("getInstance", new Class[0]).invoke(null, new Object[0]);
        long end = System.currentTimeMillis() + 5000;
        // Polls until the panel reaches menu state 1, ready for OK.
        while (((Byte)StartTest.call(panel, "getMenuState")).byteValue() != 1 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // the four counters roll up one after the other; OK once they stand closes the panel
        Object[] counters = (Object[])StartTest.field(controller, "statCounters");
        end = System.currentTimeMillis() + 20000;
        // counters[3] rolls last, so waiting on it waits for all four.
        while (((Boolean)StartTest.call(counters[3], "isRolling")).booleanValue() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        StartTest.tap(-6);
        StartTest.waitFor(controller, "state", GAME, 5000);
        assertEquals(GAME, StartTest.field(controller, "state"));
        assertFalse("the beaten boss is still in the fight", ((Boolean)StartTest.call(boss, "isActive")).booleanValue());
        // the story closes with the left soft key, and play takes keys again
        end = System.currentTimeMillis() + 15000;
        while (((Boolean)StartTest.call(story, "isActive")).booleanValue() && System.currentTimeMillis() < end) {
            // Taps only while the story waits, so each tap meets a board that can take it.
            if (new Byte((byte)2).equals(StartTest.field(story, "state"))) {
                StartTest.tap(-6);
            }
            Thread.sleep(20);
        }
        assertEquals(new Byte((byte)1), StartTest.waitFor(controller, "playPhase", new Byte((byte)1), 15000));
        Object player = StartTest.field(controller, "player");
        // The position before walking, compared after holding right for a second.
        short x = ((Short)StartTest.call(player, "getX")).shortValue();
        StartTest.press(-4, 1000);
        assertTrue("the player did not walk on", ((Short)StartTest.call(player, "getX")).shortValue() > x);
        // a boss record's HP above a byte's range stands as its cap
        StartTest.call(boss, "setMaxValue", 200);
        StartTest.call(boss, "setValue", 150);
        assertEquals(new Short((short)150), StartTest.call(boss, "getValue"));
    }

    @Test
    public void c_theSecondBossOfStageFiveOneEndsChapterTwoInTheStatistics() throws Exception {
        enter(5, 1);
        Object boss = StartTest.field(controller, "activeBoss");
        assertEquals("Mission", boss.getClass().getName());
        int hp = ((Short)StartTest.call(boss, "getValue")).intValue();
        // hits land once its orbiters are gone; the last runs the end chain (states 13-16)
        long end = System.currentTimeMillis() + 10000;
        // Hits only land once the orbiters are gone, so damage for the whole starting HP is tried
        // every 100 ms. This goes on until the statistics show, for up to 10 seconds.
        while (!new Byte((byte)3).equals(StartTest.field(controller, "state")) && System.currentTimeMillis() < end) {
            if (((Short)StartTest.call(boss, "getValue")).shortValue() > 0) {
                StartTest.call(boss, "takeDamage", hp);
            }
            Thread.sleep(100);
        }
        // Checked after the loop, since a timeout leaves it without failing.
        assertEquals(new Byte((byte)3), StartTest.field(controller, "state"));
    }

    @Test
    public void d_aDyingEnemyDropsWhatItsTableRolls() throws Exception {
        enter(1, 3);
        Vector enemies = (Vector)StartTest.field(controller, "enemies");
        // Drops join the traps list.
        Vector traps = (Vector)StartTest.field(controller, "traps");
        // the first enemy is kind 2, whose table 2 always drops milk or a coin
        Object enemy = enemies.elementAt(0);
        int before = traps.size();
        StartTest.call(enemy, "takeDamage", ((Short)StartTest.call(enemy, "getValue")).intValue());
        long end = System.currentTimeMillis() + 5000;
        while (enemies.contains(enemy) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(before + 1, traps.size());
        // The drop's kind id must be 1 or 2.
        int item = ((Integer)StartTest.field(StartTest.field(traps.lastElement(), "kind"), "id")).intValue();
        assertTrue("dropped item " + item, item == 1 || item == 2);
    }

    @Test
    public void e_theSecondBossEntranceTellsItsStoryPagedAndClosedWithTheLeftSoftKey() throws Exception {
        enter(5, 1);
        Object player = StartTest.field(controller, "player");
        Object story = StartTest.field(controller, "story");
        // stepping on the trigger at columns 30-31 starts the type 21 walker's plan (play phase 2)
        Method setPosition = player.getClass().getMethod("setPosition", new Class[] {int.class, int.class});
        // The centre of column 30 (30 * 16 + 8 = 488), on row 21 (336).
        StartTest.held(setPosition, player, new Object[] {new Integer(30 * 16 + 8), new Integer(21 * 16)});
        assertEquals(new Byte((byte)2), StartTest.waitFor(controller, "playPhase", new Byte((byte)2), 3000));
        // letterbox, the walk, the boss's steps, then the story board slides in and waits (2)
        assertEquals(new Byte((byte)2), StartTest.waitFor(story, "state", new Byte((byte)2), 15000));
        // The letterbox is open by now.
        assertTrue(((Byte)StartTest.field(controller, "letterboxHeight")).byteValue() > 0);
        Object frames = StartTest.field(story, "frameList");
        // The first tap turns to page 1, the second closes the board.
        StartTest.tap(-6);
        StartTest.waitFor(frames, "page", new Integer(1), 2000);
        assertEquals(new Integer(1), StartTest.field(frames, "page"));
        StartTest.tap(-6);
        // the board slides out, the boss stands, the letterbox opens and play goes on
        assertEquals(new Byte((byte)1), StartTest.waitFor(controller, "playPhase", new Byte((byte)1), 15000));
        assertFalse(((Boolean)StartTest.call(story, "isActive")).booleanValue());
        // the boss now has its orbiters; a hit skips those that have finished
        Object boss = StartTest.field(controller, "activeBoss");
        // The boss's timer reads 2 before the hit and 1 after it.
        assertEquals(2, ((Integer)StartTest.call(boss, "getTimer")).intValue());
        // Run through held as one call, so stopping the orbiters and the hit fall in the same
        // frame.
        StartTest.held(FightTest.class.getMethod("hitOnceOrbitersFinish", new Class[] {Object.class}), null, new Object[] {boss});
        assertEquals(1, ((Integer)StartTest.call(boss, "getTimer")).intValue());
    }

    /** Finishes the boss's orbiters and lands a hit in the same frame, while they are still listed. */
    public static void hitOnceOrbitersFinish(Object boss) throws Exception {
        Method byType = controller.getClass().getMethod("getEffectsByType", new Class[] {byte.class});
        // Effects of type 18 are the boss's orbiters.
        Vector orbiters = (Vector)byType.invoke(controller, new Object[] {new Byte((byte)18)});
        for (int i = 0; i < orbiters.size(); ++i) {
            StartTest.call(orbiters.elementAt(i), "stop");
        }
        // Zero damage, so HP does not change and only the hit itself counts.
        StartTest.call(boss, "takeDamage", 0);
    }

    @Test
    public void f_theStatisticsSumTheChapterStagesRecordsOnly() throws Exception {
        ClassLoader loader = controller.getClass().getClassLoader();
        Object save = loader.loadClass("SaveData").getMethod("getInstance", new Class[0]).invoke(null, new Object[0]);
        Method stageState = save.getClass().getMethod("getStageState", new Class[] {int.class, int.class});
        // Stage 2-2 belongs to chapter two, stage 1-2 to chapter one.
        Object twoTwo = stageState.invoke(save, new Object[] {new Integer(2), new Integer(2)});
        Object oneTwo = stageState.invoke(save, new Object[] {new Integer(1), new Integer(2)});
        // Totals are taken before and after, so the check holds whatever the save already records.
        int[] before = chapterTwoTotals();
        // a chapter two stage's kills, combo, coins and score count; a chapter one stage's do not
        add(twoTwo, 4, 3, 50, 700);
        add(oneTwo, 100, 100, 100, 100);
        int[] after = chapterTwoTotals();
        // The records are put back before asserting, so a failed check still leaves the save data
        // as it was.
        add(twoTwo, -4, -3, -50, -700);
        add(oneTwo, -100, -100, -100, -100);
        assertEquals(before[0] + 4, after[0]);
        assertEquals(before[1] + 3, after[1]);
        assertEquals(before[2] + 50, after[2]);
        assertEquals(before[3] + 700, after[3]);
    }

    @Test
    public void g_everyStageOfTheTwoChaptersButTheLastEndsInAPortalToTheNext() throws Exception {
        byte[][] one = (byte[][])StartTest.call(controller, "chapterOneStages");
        byte[][] two = (byte[][])StartTest.call(controller, "chapterTwoStages");
        byte[][] order = new byte[one.length + two.length][];
        System.arraycopy(one, 0, order, 0, one.length);
        System.arraycopy(two, 0, order, one.length, two.length);
        // Stops one short, since the last stage has no next.
        for (int i = 0; i + 1 < order.length; ++i) {
            enter(order[i][0], order[i][1]);
            Vector portals = (Vector)StartTest.field(controller, "portals");
            boolean found = false;
            for (int p = 0; p < portals.size(); ++p) {
                Object portal = portals.elementAt(p);
                // The |= keeps found true once any portal leads to the next stage.
                found |= new Byte(order[i + 1][0]).equals(StartTest.call(portal, "getTargetType"))
                        && new Byte(order[i + 1][1]).equals(StartTest.call(portal, "getTargetKey"));
            }
            assertTrue(order[i][0] + "-" + order[i][1] + " leads to " + order[i + 1][0] + "-" + order[i + 1][1], found);
            // and the next stage takes what the player carried from this one's record
            int[] previous = (int[])controller.getClass().getMethod("previousStage", new Class[] {int.class, int.class})
                    .invoke(null, new Object[] {new Integer(order[i + 1][0]), new Integer(order[i + 1][1])});
            assertEquals(order[i + 1][0] + "-" + order[i + 1][1] + " follows " + order[i][0] + "-" + order[i][1],
                    order[i][0] + "-" + order[i][1], previous[0] + "-" + previous[1]);
        }
    }

    @Test
    public void h_theLastHpTakenByAnEnemysLastingTouchEndsInGameOver() throws Exception {
        enter(1, 2);
        Object player = StartTest.field(controller, "player");
        Object enemy = ((Vector)StartTest.field(controller, "enemies")).elementAt(0);
        // One HP left, so a single touch is fatal.
        StartTest.call(player, "setValue", 1);
        // a shot, then the player stands in the enemy, whose touch hits on every tick it overlaps
        StartTest.tap(-5);
        // Puts the player at the enemy's x, on row 21 (336).
        Method place = controller.getClass().getMethod("placePlayer", new Class[] {int.class, int.class, byte.class});
        StartTest.held(place, controller, new Object[] {new Integer(((Short)StartTest.call(enemy, "getX")).intValue()),
                new Integer(21 * 16), new Byte((byte)2)});
        // the fall (25) runs its course while the touch goes on, then the game is over
        assertEquals(new Byte((byte)27), StartTest.waitFor(player, "state", new Byte((byte)27), 2000));
        assertEquals(new Byte((byte)8), StartTest.waitFor(controller, "state", new Byte((byte)8), 20000));
    }

    static void add(Object state, int kills, int combo, int coins, int score) throws Exception {
        // Adds each amount to the record's field by reflection; negative amounts undo an earlier
        // add.
        Class c = state.getClass();
        c.getField("score").setInt(state, c.getField("score").getInt(state) + kills);
        c.getField("maxCombo").setInt(state, c.getField("maxCombo").getInt(state) + combo);
        c.getField("coins").setInt(state, c.getField("coins").getInt(state) + coins);
        // The field is a short, so the sum is cast back.
        c.getField("health").setShort(state, (short)(c.getField("health").getShort(state) + score));
    }

    /** GameController.sumStatistics over chapterTwoStages(): kills, combo, coins, score. */
    static int[] chapterTwoTotals() throws Exception {
        // getDeclaredMethod with setAccessible reaches these methods even when not public, which
        // getMethod would not.
        Method stages = controller.getClass().getDeclaredMethod("chapterTwoStages", new Class[0]);
        Method sum = controller.getClass().getDeclaredMethod("sumStatistics", new Class[] {byte[][].class});
        stages.setAccessible(true);
        sum.setAccessible(true);
        // sumStatistics stores its totals in controller fields, which are read next.
        StartTest.held(sum, controller, new Object[] {stages.invoke(controller, new Object[0])});
        // In the order kills, combo, coins, score, matching add's parameters.
        String[] names = {"totalKills", "totalCombo", "totalCoins", "totalScore"};
        int[] totals = new int[4];
        for (int i = 0; i < 4; ++i) {
            totals[i] = ((Integer)StartTest.field(controller, names[i])).intValue();
        }
        return totals;
    }
}
