/*
 * Walks the fighter select grid. RIGHT and LEFT move the cursor by 1, DOWN and UP by 3 (1 to 2 to
 * 5 to 4 to 1). Holding UP on the top row leaves the cursor where it is. Practice, main menu pick
 * 8, needs two picks: the first FIRE stores fighter 0 in field 3 and moves the cursor to 2, and
 * the second starts the fight (state 30) and stores 1 in field 4.
 */
package WelbeTec;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SelectTest {

    @Test
    public void theCursorWalksTheGridAndPracticePicksTwoDifferentFighters() {
        Phone.start();
        Phone.openFromTitle(0, 5);
        Phone.waitScene(20);
        GameScreen select = (GameScreen) Phone.stage();
        assertEquals(1, select.cursor);
        Phone.select(Phone.key(Phone.RIGHT));
        assertEquals(2, select.cursor);
        Phone.select(Phone.key(Phone.DOWN));
        assertEquals(5, select.cursor);
        Phone.select(Phone.key(Phone.LEFT));
        assertEquals(4, select.cursor);
        Phone.select(Phone.key(Phone.UP));
        assertEquals(1, select.cursor);
        // Four held UP presses from cursor 1 would each go past the top row, so the cursor must
        // stay at 1.
        Phone.hold(Phone.key(Phone.UP), 4);
        assertEquals(1, select.cursor);
        Phone.paint();
        Phone.select(Phone.LEFT_SOFT);
        Phone.waitScene(1);

        Phone.choose(8);
        Phone.waitScene(20);
        select = (GameScreen) Phone.stage();
        Phone.select(Phone.key(Phone.FIRE));
        assertEquals(0, GameRenderer.readSaveField(3, 1));
        assertEquals(2, select.cursor);
        Phone.hold(Phone.key(Phone.LEFT), 4);
        assertEquals(2, select.cursor);
        Phone.select(Phone.key(Phone.FIRE));
        Phone.waitFor("the fight", () -> GameRenderer.state == 30);
        assertEquals(1, GameRenderer.readSaveField(4, 1));
    }
}
