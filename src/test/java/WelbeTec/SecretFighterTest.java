/*
 * Types a key sequence on the title screen and reads save byte 280. A sequence with one RIGHT,
 * ended by '*', leaves the byte at 0. The sequence 7, RIGHT, RIGHT, 9, '*' sets it to 1 after a
 * flash. After the unlock, the select grid starts at cursor 0 instead of 1.
 */
package WelbeTec;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SecretFighterTest {

    /**
     * The character code doubles as the MIDP key code for the star key.
     */
    static final int STAR = '*';

    @Test
    public void theWholeCodeUnlocksTheTopSlotAndAWrongOneDoesNot() {
        Phone.start();
        // a wrong code is dropped by '*'
        Phone.press('7');
        Phone.pressAction(Phone.RIGHT);
        Phone.press('9');
        Phone.press(STAR);
        assertEquals(0, GameRenderer.readSaveField(280, 1));

        Phone.press('7');
        Phone.pressAction(Phone.RIGHT);
        Phone.pressAction(Phone.RIGHT);
        Phone.press('9');
        // Holding the key down through keyPressed lets the test see blinkTimer start; the three
        // ticks after release let the unlock reach the save byte.
        MIDP_Main.gameScreen.keyPressed(STAR);
        Phone.waitFor("the flash", () -> ((GameScreen) Phone.stage()).blinkTimer > 0);
        MIDP_Main.gameScreen.keyReleased(STAR);
        Phone.ticks(3);
        assertEquals(1, GameRenderer.readSaveField(280, 1));

        // the select grid opens on the top slot, and the cursor comes back to it
        Phone.openFromTitle(0, 5);
        Phone.waitScene(20);
        GameScreen select = (GameScreen) Phone.stage();
        assertEquals(0, select.cursor);
        Phone.select(Phone.key(Phone.DOWN));
        assertEquals(1, select.cursor);
        Phone.select(Phone.key(Phone.UP));
        assertEquals(0, select.cursor);
        Phone.paint();
    }
}
