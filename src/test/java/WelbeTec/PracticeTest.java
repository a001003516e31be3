/*
 * Plays a practice session through the simulated phone and checks that it never touches the score
 * table. A hit from 40 units away leaves the opponent at health 58. Menu picks 3, 8 and 0 make the
 * opponent crouch. The move list plays a kick in mode 17 until LEFT_SOFT backs out to mode 23 and
 * then 21. Pick 2 runs a demo up to script step 15. Pick 6 leaves for scene 1 with save field 100
 * still 0.
 */
package WelbeTec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class PracticeTest {

    @Test
    public void practiceOpensItsMenuSetsTheOpponentPlaysMovesAndHurtsNobody() {
        Phone.start();
        Phone.pickFighter(8);
        Phone.select(Phone.key(Phone.FIRE));
        // Mode 21 is the menu state that every RIGHT_SOFT press and every finished demo below
        // comes back to.
        FightScreen fight = Phone.waitMode(21);
        Fighter player = fight.fighters[0], opponent = fight.fighters[1];
        Phone.choose(0);
        Phone.waitMode(15);
        player.posX = opponent.posX - 40;
        // The key goes down through keyPressed and is only released after the hit has been checked
        // and painted, so it is held for the whole check.
        MIDP_Main.gameScreen.keyPressed(Phone.key(Phone.FIRE));
        Phone.waitFor("the hit", () -> opponent.currentAction == 8);
        assertEquals(58, opponent.health);
        assertEquals(9, Fighter.inputHistory[0]);
        Phone.paint();
        MIDP_Main.gameScreen.keyReleased(Phone.key(Phone.FIRE));

        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMode(21);
        Phone.choose(3);
        Phone.choose(8);
        Phone.choose(0);
        // Picks 3, 8 and 0 are nested menu choices, and action 26 is the crouch they set.
        Phone.waitFor("the opponent to crouch", () -> opponent.currentAction == 26);

        // the move list holds the fighter's moves and plays the one picked
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMode(21);
        Phone.choose(1);
        Phone.waitMode(23);
        // Only the first seven rows are checked, and none of them may hold 2 in column 5.
        for (int move = 0; move < 7; move++) {
            assertNotEquals(2, Phone.menu().getItem(move, 5));
        }
        Phone.paint();
        Phone.choose(1);
        Phone.waitFor("the kick", () -> FightScreen.mode == 17 && player.currentAction == 17);
        Phone.paint();
        // the move repeats until a key ends it
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitMode(23);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitMode(21);
        Phone.choose(2);
        // Mode 16 is the demo; once its step reaches 15 the fight returns to mode 21.
        Phone.waitFor("the demo's last step", () -> FightScreen.mode == 16 && fight.scriptStep == 15);
        Phone.waitMode(21);
        Phone.choose(6);
        Phone.waitScene(1);
        // Offset 100 is the first row of the score table filled in by insertRecord, so a 0 there
        // means practice filed no result.
        assertEquals(0, GameRenderer.readSaveField(100, 4));
    }
}
