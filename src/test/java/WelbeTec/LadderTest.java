/*
 * Wins a match in arcade mode and checks that stage 2 begins against slot 21's opponent. It then
 * loses twice: the first loss goes through scene 50 and back to the select grid on fire, the
 * second runs from scene 50 through 51 to the title and saves the score.
 */
package WelbeTec;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LadderTest {

    @Test
    public void aWonMatchGoesOnAndALostOneOffersToContinueUntilGameOver() {
        Phone.start();
        Phone.pickFighter(5);
        Phone.winRound();
        Phone.winRound();
        Phone.waitFor("the second stage", () -> GameRenderer.state == 30 && GameRenderer.readSaveField(19, 1) == 1);
        assertEquals(GameRenderer.readSaveField(21, 1), GameRenderer.readSaveField(4, 1));

        Phone.loseRound();
        Phone.loseRound();
        Phone.waitScene(50);
        Phone.press(Phone.key(Phone.FIRE));
        // Fire on scene 50 leads back to the select grid, and another fire picks a fighter.
        Phone.waitScene(20);
        Phone.select(Phone.key(Phone.FIRE));
        Phone.loseRound();
        Phone.loseRound();
        Phone.waitScene(50);
        // No key is pressed here: the second loss passes through 51 to the title by itself.
        Phone.waitScene(51);
        Phone.waitScene(0);
        assertEquals(FightScreen.score, GameRenderer.readSaveField(100, 4));
    }
}
