/*
 * Survival keeps health from one match to the next. With health set to 10 and the timer to 20, a
 * won round starts a new FightScreen whose player health equals save field 13 (29, give or take
 * 1), with one round per match. A loss passes through scene 51 back to scene 0 and files 1 in the
 * row at offset 118.
 */
package WelbeTec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

public class SurvivalTest {

    @Test
    public void oneRoundAMatchHealthCarriesOverAndALossFilesTheStages() {
        Phone.start();
        Phone.pickFighter(6);
        FightScreen first = Phone.waitMode(0);
        Phone.still();
        first.fighters[0].health = 10;
        first.timer = 20;
        Phone.winRound();
        Phone.waitFor("the next match", () -> GameRenderer.state == 30 && Phone.fight() != first && FightScreen.mode == 0);
        int carried = GameRenderer.readSaveField(13, 1);
        assertEquals(carried, Phone.fight().fighters[0].health);
        // The third argument is a delta, so any value from 28 to 30 passes.
        assertEquals(29, carried, 1);
        assertEquals(1, FightScreen.roundCount);

        Phone.loseRound();
        Phone.waitScene(51);
        Phone.waitScene(0);
        assertEquals(1, GameRenderer.readSaveField(118, 4));
    }
}
