/*
 * Plays a real arcade round through the emulator: it waits through the versus panel, transition
 * and round title, then checks that each key maps to its action. It shoots the projectile, closes
 * in and lands a punch, and ends with a knockout that scores and opens round two.
 */
package WelbeTec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ArcadeFightTest {

    /** Holds a key for a few ticks; true if the fighter took the action meanwhile. */
    static boolean takes(int keyCode, Fighter fighter, int action) {
        Phone.still();
        MIDP_Main.gameScreen.keyPressed(keyCode);
        boolean taken = false;
        // Each tick is checked because an action may last only a tick or two; the 4 ticks bound
        // how long the key counts as held.
        for (int tick = 0; tick < 4; tick++) {
            Phone.ticks(1);
            taken |= fighter.currentAction == action;
        }
        MIDP_Main.gameScreen.keyReleased(keyCode);
        // Ten idle ticks let the move finish, so the next call starts from a standing fighter.
        Phone.ticks(10);
        return taken;
    }

    @Test
    public void aRoundOpensThePlayerAndTheComputerFightAndAKnockoutWinsIt() {
        Phone.start();
        Phone.pickFighter(5);
        // the phone paints the versus panel once, at the first loading step
        Phone.waitFor("the versus panel", () -> GameCanvas.gameState == 1 && Phone.fight().loadingStep == 1);
        Phone.waitFor("the transition", () -> FightScreen.mode == 9);
        Phone.waitFor("the round title", () -> FightScreen.mode == 2);
        Phone.paint();
        FightScreen fight = Phone.waitMode(0);
        Fighter player = fight.fighters[0], opponent = fight.fighters[1];
        // Seeing the computer leave action 20 shows its own moves are running before still()
        // freezes it again.
        Phone.waitFor("the computer to move", () -> opponent.currentAction != 20);
        Phone.still();

        int x = player.posX;
        assertTrue(takes(Phone.key(Phone.RIGHT), player, 21));
        assertTrue(player.posX > x);
        assertTrue(takes(Phone.key(Phone.LEFT), player, 22));
        assertTrue(takes(Phone.key(Phone.UP), player, 23));
        // Down gives the crouch (26), fire gives 18, and '*' gives 17.
        assertTrue(takes(Phone.key(Phone.DOWN), player, 26));
        assertTrue(takes(Phone.key(Phone.FIRE), player, 18));
        assertTrue(takes('*', player, 17));
        Phone.still();
        // Down, '9', fire, one tick each, is the sequence that throws the projectile, which
        // appears as fighters[2] entering action 0.
        Phone.hold(Phone.key(Phone.DOWN), 1);
        Phone.hold('9', 1);
        Phone.hold(Phone.key(Phone.FIRE), 1);
        Phone.waitFor("the projectile", () -> fight.fighters[2].currentAction == 0);
        Phone.paint();
        // The round clock must already have counted down while the test played.
        assertTrue(fight.timer < 30);

        Phone.pressUntil(Phone.key(Phone.RIGHT), () -> opponent.posX - player.posX < 50);
        // Fire is held until the opponent loses health from 58 and the hit effect starts.
        Phone.pressUntil(Phone.key(Phone.FIRE), () -> opponent.health < 58 && fight.effects[0] > 0);
        assertTrue(FightScreen.score > 0);

        // the knockout scores a punch, then the health and time left count in
        int score = FightScreen.score;
        Phone.winRound();
        Phone.waitFor("the next round", () -> fight.round == 2 && FightScreen.mode == 2);
        assertEquals(1, fight.leftWins);
        // The bound adds the knockout punch, 10 << 2 = 40, and at least 20 << 2 = 80 from the
        // count, so the score must grow by more than 120.
        assertTrue(FightScreen.score > score + (10 << 2) + (20 << 2));
    }
}
