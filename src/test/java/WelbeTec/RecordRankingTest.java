/*
 * Checks how GameScreen.insertRecord ranks a finished run. Type 1 results go to a table at offset
 * 100 with the highest first. Type 3 times go to a table at offset 136 with the lowest first. Each
 * table keeps three rows: a 4-byte number and then a 1-byte fighter, 6 bytes apart.
 */
package WelbeTec;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RecordRankingTest {

    /**
     * Fakes a finished run by writing the game type to save field 2, the fighter to field 3 and
     * the 4-byte result to field 14.
     */
    static void play(int type, int fighter, int result) {
        GameRenderer.writeSaveField(2, 1, type);
        GameRenderer.writeSaveField(3, 1, fighter);
        GameRenderer.writeSaveField(14, 4, result);
    }

    /**
     * Row r starts at offset + r * 6; for example, row 2 of the time table has its number at 148
     * and its fighter at 152.
     */
    static void assertRow(int offset, int row, int number, int fighter) {
        assertEquals(number, GameRenderer.readSaveField(offset + row * 6, 4));
        assertEquals(fighter, GameRenderer.readSaveField(offset + row * 6 + 4, 1));
    }

    @Test
    public void scoresRankHigherFirstAndTimesLowerFirst() {
        GameRenderer.saveData = new byte[300];
        GameScreen screen = new GameScreen();
        play(1, 2, 500);
        screen.insertRecord(0);
        play(1, 3, 900);
        screen.insertRecord(0);
        play(1, 4, 100);
        screen.insertRecord(0);
        play(1, 5, 50);
        screen.insertRecord(0);
        assertRow(100, 0, 900, 3);
        assertRow(100, 1, 500, 2);
        // The fourth score, 50, ranks below all three rows, so no row holds it.
        assertRow(100, 2, 100, 4);

        for (int row = 0; row < 3; row++) {
            // Every time row is seeded with 3600, the same value a fresh start gives the time
            // table.
            GameRenderer.writeSaveField(136 + row * 6, 4, 3600);
        }
        play(3, 1, 1500);
        screen.insertRecord(0); // game over in time attack files no time
        assertRow(136, 0, 3600, 0);
        screen.insertRecord(1);
        play(3, 4, 900);
        screen.insertRecord(1);
        assertRow(136, 0, 900, 4);
        assertRow(136, 1, 1500, 1);
        // The two filed times move the seeded 3600 rows down, so the row with fighter 0 ends up
        // last.
        assertRow(136, 2, 3600, 0);
    }
}
