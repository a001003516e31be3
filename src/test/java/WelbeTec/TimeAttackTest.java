/*
 * In time attack the clock runs across every stage. The test seeds 100000 at 142, lets 2 seconds
 * pass, and jumps stage field 19 to 4. The next new stage has to start from the minutes and
 * seconds kept in fields 10 and 11 and keep counting. After the final wins, scene 52 holds the
 * time in field 14, and FIRE only works once bonusAwarded is set.
 */
package WelbeTec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimeAttackTest {

    @Test
    public void theClockRunsOverTheWholeRunAndItsTimeIsFiledLowerFirst() {
        Phone.start();
        GameRenderer.writeSaveField(142, 4, 100000);
        Phone.pickFighter(7);
        Phone.still();
        Phone.waitFor("the clock", () -> FightScreen.seconds >= 2);
        GameRenderer.writeSaveField(19, 1, 4);
        Phone.winRound();
        Phone.winRound();
        Phone.waitFor("the last stage", () -> GameRenderer.state == 30 && GameRenderer.readSaveField(19, 1) == 5);
        // Field 10 holds minutes and field 11 seconds; for example, 1 and 5 give 65.
        int clock = GameRenderer.readSaveField(10, 1) * 60 + GameRenderer.readSaveField(11, 1);
        assertTrue(clock > 0);
        Phone.waitMode(0);
        assertTrue(FightScreen.minutes * 60 + FightScreen.seconds >= clock);
        Phone.waitFor("the clock to go on", () -> FightScreen.minutes * 60 + FightScreen.seconds > clock);
        Phone.winRound();
        Phone.winRound();
        Phone.waitScene(52);
        int time = GameRenderer.readSaveField(14, 4);
        assertTrue(time > clock);
        Phone.waitFor("the ending's keys", () -> GameScreen.bonusAwarded);
        Phone.press(Phone.key(Phone.FIRE));
        Phone.waitScene(0);
        assertEquals(time, GameRenderer.readSaveField(136, 4));
        // The new, lower time takes the first row, and the 3600 that was there moves to 142,
        // replacing the seeded 100000.
        assertEquals(3600, GameRenderer.readSaveField(142, 4));
    }
}
