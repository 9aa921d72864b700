/*
 * Checks that GameState's two binary layouts round-trip through DataOutputStream and
 * DataInputStream over an in-memory byte array. Each test fills one record, writes it with one
 * layout, reads it into a new GameState with the matching reader, and checks that no bytes are
 * left over. It then compares the shared fields and the layout's own fields. The base layout
 * carries position, facing, chapter, stage and checkpoint, and the extended layout carries the
 * enemy and coin totals instead. Fields outside a layout read back as the new object's zero.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * The save record: each layout reads back what it wrote, field for field, and uses up its bytes.
 */
public class GameStateTest {
    /**
     * Every field gets its own non-zero value, so two fields swapped in the layout would fail a
     * comparison. Score 100000 is past a short's range and deaths is negative, so a field written
     * too narrow or unsigned would not survive the trip.
     */
    private static GameState filled() {
        GameState state = new GameState();
        state.maxHp = 12;
        state.hp = 7;
        // The two arrays have different lengths (2 and 3), so each one's length must be read back
        // correctly.
        state.items = new short[] { 3, 4 };
        state.weapons = new int[] { 1, 5, 9 };
        state.score = 100000;
        state.maxCombo = 21;
        state.health = 300;
        state.deaths = -2;
        state.coins = 4567;
        state.posX = 640;
        state.posY = 200;
        state.facing = 2;
        state.chapter = 3;
        state.stage = 4;
        state.checkpoint = 16;
        state.enemyCount = 11;
        state.enemyHpTotal = 22;
        state.coinTotal = 33;
        return state;
    }

    /**
     * Covers only the fields both layouts carry; assertArrayEquals compares array length and every
     * element.
     */
    private static void assertCommonFields(GameState expected, GameState actual) {
        assertEquals(expected.maxHp, actual.maxHp);
        assertEquals(expected.hp, actual.hp);
        assertArrayEquals(expected.items, actual.items);
        assertArrayEquals(expected.weapons, actual.weapons);
        assertEquals(expected.score, actual.score);
        assertEquals(expected.maxCombo, actual.maxCombo);
        assertEquals(expected.health, actual.health);
        assertEquals(expected.deaths, actual.deaths);
        assertEquals(expected.coins, actual.coins);
    }

    @Test
    public void baseLayoutRoundTrip() throws IOException {
        GameState saved = filled();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        saved.write(new DataOutputStream(bytes));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        GameState loaded = new GameState();
        loaded.read(in);
        // ByteArrayInputStream reports exactly the bytes left, so 0 shows the reader took
        // everything the writer wrote and nothing more.
        assertEquals(0, in.available());
        assertCommonFields(saved, loaded);
        assertEquals(saved.posX, loaded.posX);
        assertEquals(saved.posY, loaded.posY);
        assertEquals(saved.facing, loaded.facing);
        assertEquals(saved.chapter, loaded.chapter);
        assertEquals(saved.stage, loaded.stage);
        assertEquals(saved.checkpoint, loaded.checkpoint);
        // The bonus values are not in this layout.
        assertEquals(0, loaded.enemyCount);
    }

    @Test
    public void extendedLayoutRoundTrip() throws IOException {
        GameState saved = filled();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // writeExtended is paired with readExtended; the base test pairs write with read.
        saved.writeExtended(new DataOutputStream(bytes));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        GameState loaded = new GameState();
        loaded.readExtended(in);
        // The same zero-bytes-left check, here for the extended layout.
        assertEquals(0, in.available());
        assertCommonFields(saved, loaded);
        assertEquals(saved.enemyCount, loaded.enemyCount);
        assertEquals(saved.enemyHpTotal, loaded.enemyHpTotal);
        assertEquals(saved.coinTotal, loaded.coinTotal);
        // The position and chapter are not in this layout.
        assertEquals(0, loaded.posX);
        assertEquals(0, loaded.chapter);
    }
}
