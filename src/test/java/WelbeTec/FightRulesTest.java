/*
 * Checks fight rules by calling FightScreen directly instead of through the game loop, with the
 * real tables loaded from the pack. The class setup stops the loop, writes the save fields a fight
 * starts from and runs prepare until loading ends. Each test starts with standApart, and run
 * advances the frame counter and calls update once per tick, so results can be traced tick by
 * tick.
 */
package WelbeTec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules a fight rests on, with the real tables, one tick at a time. */
public class FightRulesTest {
    static FightScreen fight;
    static Fighter player, opponent;

    @BeforeClass
    public static void load() {
        Phone.start();
        // The loop is stopped and given 300 ms to notice, so only this class calls update and
        // nothing runs at the same time.
        GameCanvas.running = false;
        Phone.sleep(300);
        GameRenderer.writeSaveField(2, 1, 1);
        GameRenderer.writeSaveField(5, 1, 2);
        // Field 13 = 58 is the starting health that the asserts below count down from.
        GameRenderer.writeSaveField(13, 1, 58);
        GameRenderer.writeSaveField(4, 1, 1);
        fight = new FightScreen();
        // prepare returns -2 while loading steps remain; the loop runs all of them on this thread.
        while (fight.prepare() == -2) {
        }
        player = fight.fighters[0];
        opponent = fight.fighters[1];
    }

    @Before
    public void standApart() {
        // Positions 90 and 130 put the fighters 40 apart, the gap Phone.winRound also punches
        // from, and the single tick applies them.
        fight.resetPositions();
        FightScreen.mode = 0;
        fight.timer = 30;
        player.posX = 90;
        opponent.posX = 130;
        run(1);
    }

    static void run(int ticks) {
        for (int i = 0; i < ticks; i++) {
            // The game loop is stopped, so the frame counter that timed actions read is advanced
            // here by hand.
            GameRenderer.animFrame++;
            opponent.holdTimer = 1000; // the computer fighter, woken by every hit, stays still
            fight.update();
        }
    }

    /** Holds a key for some ticks, then lets go of it. */
    static void key(int gameAction, int ticks) {
        // handleKey takes a Canvas game action, or 12 for the '9' key as below.
        fight.handleKey(gameAction);
        run(ticks);
        fight.releaseKey();
    }

    @Test
    public void inputSequencesBecomeActions() {
        key(Canvas.FIRE, 1);
        assertEquals(18, player.currentAction);
        run(6);
        // Down held 3 ticks crouches (26); fire while crouched gives 16 instead of the standing
        // punch 18.
        key(Canvas.DOWN, 3);
        assertEquals(26, player.currentAction);
        key(Canvas.FIRE, 1);
        assertEquals(16, player.currentAction);
        run(8);
        // down, down-forward ('9'), fire throws the projectile, which flies off
        key(Canvas.DOWN, 1);
        key(12, 1);
        key(Canvas.FIRE, 1);
        assertEquals(19, player.currentAction);
        run(3);
        assertEquals(0, fight.fighters[2].currentAction);
        int x = fight.fighters[2].posX;
        run(1);
        assertTrue(fight.fighters[2].posX > x);
        run(30);
        standApart();
        // a key let go of for more than two ticks starts a new sequence
        key(Canvas.DOWN, 1);
        // Three idle ticks break the down-then-fire sequence, so fire gives the plain punch 18
        // again.
        run(3);
        key(Canvas.FIRE, 1);
        assertEquals(18, player.currentAction);
        run(6);
        key(Canvas.UP, 2);
        assertEquals(23, player.currentAction);
        // Up jumps: action 23 lifts posY above baseY, and fire in the air gives 15.
        assertTrue(player.posY < player.baseY);
        key(Canvas.FIRE, 1);
        assertEquals(15, player.currentAction);
    }

    @Test
    public void hitsGuardsAndClashesFollowTheHitTable() {
        int score = FightScreen.score;
        player.setAction(18);
        run(3);
        // A standing punch at 40 apart takes 5 health, 58 to 53, puts the opponent in action 8 and
        // scores 10 << 2.
        assertEquals(58 - 5, opponent.health);
        assertEquals(8, opponent.currentAction);
        assertEquals(score + (10 << 2), FightScreen.score);
        assertTrue(fight.effects[0] > 0);

        standApart();
        // An opponent moving back (22) guards: no damage, action 5. Two punches at once clash:
        // neither loses health and the opponent goes to action 4.
        opponent.setAction(22);
        player.setAction(18);
        run(3);
        assertEquals(58, opponent.health);
        assertEquals(5, opponent.currentAction);

        standApart();
        opponent.setAction(18);
        player.setAction(18);
        run(3);
        assertEquals(58, opponent.health);
        assertEquals(58, player.health);
        assertEquals(4, opponent.currentAction);

        // the projectile flies over a crouching opponent and knocks a standing one down
        standApart();
        player.setAction(19);
        for (int tick = 0; tick < 7; tick++) {
            // The crouch is set again every tick so that the opponent stays down for all 7 ticks
            // while the projectile passes.
            opponent.setAction(26);
            run(1);
        }
        assertTrue(fight.fighters[2].posX > opponent.posX);
        assertEquals(58, opponent.health);
        standApart();
        player.setAction(19);
        run(6);
        // The projectile hits a standing opponent for 8, 58 to 50, and knocks it down to action
        // 11.
        assertEquals(58 - 8, opponent.health);
        assertEquals(11, opponent.currentAction);
    }

    @Test
    public void theRoundIsDecidedOnceBothStandOrLie() {
        // Each row holds player health, opponent health, both actions and the expected mode: more
        // health wins (3 or 4), equal health gives 5, and both at 0 in action 2 give 6.
        int[][] cases = { { 40, 30, 20, 20, 3 }, { 30, 40, 20, 20, 4 }, { 30, 30, 20, 20, 5 }, { 0, 0, 2, 2, 6 } };
        for (int[] c : cases) {
            standApart();
            player.health = c[0];
            opponent.health = c[1];
            player.setAction(c[2]);
            opponent.setAction(c[3]);
            FightScreen.mode = 1;
            fight.decideRound();
            assertEquals(c[4], FightScreen.mode);
        }
        standApart();
        // While the opponent is still in the hit action 8 the round stays undecided in mode 1;
        // with the timer at 0 it goes to 7.
        opponent.setAction(8);
        FightScreen.mode = 1;
        fight.decideRound();
        assertEquals(1, FightScreen.mode);
        standApart();
        fight.timer = 0;
        FightScreen.mode = 1;
        fight.decideRound();
        assertEquals(7, FightScreen.mode);
    }

    @Test
    public void theComputerPicksByWeightAndLearns() {
        player.setAction(26);
        // The player crouching 30 away makes the opponent choose table 9; standing 150 away gives
        // table 0.
        opponent.posX = player.posX + 30;
        assertEquals(9, opponent.chooseTable());
        player.setAction(20);
        player.posX = opponent.posX - 150;
        assertEquals(0, opponent.chooseTable());

        // row 0 with nearly all its weight on the throw
        for (int entry = 0; entry < 8; entry++) {
            // Weights sit at index 1 of each 4-byte entry, so entry e's weight is at 4e + 1.
            opponent.weightTable[(entry << 2) + 1] = 0;
        }
        opponent.weightTable[6 * 4 + 1] = 127;
        opponent.weightTable[7 * 4 + 1] = 9;
        opponent.pickGroup();
        assertEquals(6, opponent.pickedGroup);
        opponent.holdTimer = 0;
        // Stepping the cursor back 2 and clearing the hold makes advanceMove start the picked
        // group, whose move here is the throw, 19.
        opponent.moveCursor -= 2;
        opponent.advanceMove();
        assertEquals(19, opponent.currentAction);

        // being hit while in a group lowers that entry's weight
        opponent.phase = 1;
        opponent.moveCursor = opponent.moveLimit;
        opponent.holdTimer = 0;
        opponent.advanceMove();
        // A hit during group 6 moves weight from entry 6 to entry 7: 127 - 7 = 120 and 9 + 1 = 10.
        assertEquals(127 - 7, opponent.weightTable[6 * 4 + 1]);
        assertEquals(9 + 1, opponent.weightTable[7 * 4 + 1]);
    }

    @Test
    public void theLadderShufflesAndGoesOn() {
        GameScreen screen = new GameScreen();
        GameRenderer.writeSaveField(3, 1, 2);
        // With field 3 = 2, the slots 20 to 24 must hold 0, 1, 3, 4 and 5 once each, mask 0x3B,
        // leaving out 2; slot 25 gets 6.
        screen.shuffleSlots();
        int seen = 0;
        for (int slot = 0; slot < 5; slot++) {
            seen |= 1 << GameRenderer.readSaveField(20 + slot, 1);
        }
        assertEquals(0x3B, seen);
        assertEquals(6, GameRenderer.readSaveField(25, 1));

        GameRenderer.writeSaveField(2, 1, 1);
        // A result of 1 in field 2 wins the match: the next fight (30) starts, stage field 19 goes
        // to 1 and the opponent field 4 takes slot 21.
        assertEquals(30, screen.resolveResult());
        assertEquals(1, GameRenderer.readSaveField(19, 1));
        assertEquals(GameRenderer.readSaveField(21, 1), GameRenderer.readSaveField(4, 1));
        GameRenderer.writeSaveField(19, 1, 5);
        // A win at stage 5 leads to scene 52 instead, and the next screen is then 50.
        assertEquals(52, screen.resolveResult());
        assertEquals(50, screen.pickNextScreen());

        // survival runs on past the sixth opponent; a loss there is game over
        GameRenderer.writeSaveField(2, 1, 2);
        assertEquals(30, screen.resolveResult());
        assertEquals(6, GameRenderer.readSaveField(19, 1));
        assertEquals(51, screen.pickNextScreen());
        GameRenderer.writeSaveField(2, 1, 0);
        assertEquals(20, screen.resolveResult());
        assertEquals(20, screen.pickNextScreen());
    }
}
