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
 * enemies take damage, die and leave their list; stage 4-1's first boss ends chapter one in the
 * statistics, which OK closes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {
    static final Byte GAME = new Byte((byte)2);
    static Object controller;

    @BeforeClass
    public static void start() throws Exception {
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
        Method enterStage = controller.getClass().getMethod("enterStage", new Class[] {byte.class, byte.class});
        enterStage.invoke(controller, new Object[] {new Byte((byte)chapter), new Byte((byte)stage)});
        assertEquals(new Byte((byte)2), StartTest.waitFor(controller, "loadingPhase", new Byte((byte)2), 20000));
        StartTest.tap(-5);
        assertEquals(GAME, StartTest.waitFor(controller, "state", GAME, 20000));
    }

    @Test
    public void a_anEnemyOfStageOneTwoDiesOfItsDamageAndLeaves() throws Exception {
        enter(1, 2);
        Vector enemies = (Vector)StartTest.field(controller, "enemies");
        assertEquals(2, enemies.size());
        Object enemy = enemies.elementAt(0);
        short hp = ((Short)StartTest.call(enemy, "getValue")).shortValue();
        StartTest.call(enemy, "applySize", 1);
        assertEquals(hp - 1, ((Short)StartTest.call(enemy, "getValue")).shortValue());
        // the hurt state (5), then at no HP the death (6), whose end removes the enemy
        assertEquals(new Byte((byte)5), StartTest.call(enemy, "getElapsedCount"));
        StartTest.call(enemy, "applySize", hp);
        assertEquals(new Byte((byte)6), StartTest.call(enemy, "getElapsedCount"));
        long end = System.currentTimeMillis() + 5000;
        while (enemies.contains(enemy) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse("the dead enemy stayed", enemies.contains(enemy));
    }

    @Test
    public void b_theFirstBossEndsChapterOneInTheStatisticsAndOkCloses() throws Exception {
        enter(4, 1);
        Object boss = StartTest.field(controller, "activeBoss");
        assertEquals("FirstBoss", boss.getClass().getName());
        StartTest.call(boss, "applySize", ((Short)StartTest.call(boss, "getValue")).intValue());
        assertEquals(new Byte((byte)3), StartTest.waitFor(controller, "state", new Byte((byte)3), 2000));
        // the panel slides in (2), then takes OK (1) and slides out back to play
        Object panel = controller.getClass().getClassLoader().loadClass("StatusPanel").getMethod("getInstance", new Class[0]).invoke(null, new Object[0]);
        long end = System.currentTimeMillis() + 5000;
        while (((Byte)StartTest.call(panel, "getMenuState")).byteValue() != 1 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // the four counters roll up one after the other; OK once they stand closes the panel
        Object[] counters = (Object[])StartTest.field(controller, "statCounters");
        end = System.currentTimeMillis() + 20000;
        while (((Boolean)StartTest.call(counters[3], "isTouched")).booleanValue() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        StartTest.tap(-6);
        StartTest.waitFor(controller, "state", GAME, 5000);
        assertEquals(GAME, StartTest.field(controller, "state"));
        assertFalse("the beaten boss is still in the fight", ((Boolean)StartTest.call(boss, "isActive")).booleanValue());
    }
}
