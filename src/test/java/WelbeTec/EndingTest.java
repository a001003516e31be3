/*
 * Drives arcade mode to the final stage with fighters 1 to 5 already marked beaten, so the win
 * shows the ending at scene 52. It then checks the hint that fire shows first, the score saved to
 * field 100, and all 8 pages of the ending text before the title returns.
 */
package WelbeTec;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EndingTest {

    @Test
    public void beatingTheSixthOpponentShowsTheEndingAndOnceAllAreDoneItsText() {
        Phone.start();
        Phone.pickFighter(5);
        Phone.still();
        for (int fighter = 1; fighter <= 5; fighter++) {
            // Save fields 282 to 286 each get 1; field 19 = 5 is the stage that, as FightRulesTest
            // shows, leads to scene 52 on a won match.
            GameRenderer.writeSaveField(281 + fighter, 1, 1);
        }
        GameRenderer.writeSaveField(19, 1, 5);
        Phone.winRound();
        Phone.winRound();
        Phone.waitScene(52);
        GameScreen ending = (GameScreen) Phone.stage();
        assertEquals(0, ending.choices[0]);
        // Beating the last opponent sets field 281 as well, so all six fields are now 1.
        assertEquals(1, GameRenderer.readSaveField(281, 1));
        Phone.paint();
        Phone.waitFor("the ending's keys", () -> GameScreen.bonusAwarded);
        // while the secret fighter is locked, fire first shows the hint
        Phone.press(Phone.key(Phone.FIRE));
        assertEquals(1, ending.choices[2]);
        Phone.paint();
        Phone.press(Phone.key(Phone.FIRE));
        Phone.waitScene(53);
        // The 4-byte field at 100 holds the final score once the text scene opens.
        assertEquals(FightScreen.score, GameRenderer.readSaveField(100, 4));
        GameScreen text = (GameScreen) Phone.stage();
        for (int page = 0; page < 8; page++) {
            assertEquals(page, text.page);
            Phone.paint();
            Phone.press(Phone.key(Phone.FIRE));
        }
        Phone.waitScene(0);
    }
}
