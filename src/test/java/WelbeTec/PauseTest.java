/*
 * Pauses a practice fight with the right soft key and by hiding the canvas, and checks the pause
 * menu. The test uses its music item, resumes, opens and closes a submenu, and leaves to the main
 * menu.
 */
package WelbeTec;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest {

    @Test
    public void theRightSoftKeyOrHidingPausesAFightWithItsMenu() {
        Phone.start();
        Phone.pickFighter(5);
        Phone.still();
        Phone.press(Phone.RIGHT_SOFT);
        Level menu = Phone.waitMode(21).menu;
        assertEquals(2, menu.getItem(2, 5)); // practice's demo is hidden
        Phone.paint();
        // Item 5 sets field 62 to 0; item 0 resumes the fight.
        Phone.choose(5);
        assertEquals(0, GameRenderer.readSaveField(62, 1));
        Phone.choose(0);
        Phone.waitMode(0);

        MIDP_Main.gameScreen.hideNotify();
        // Hiding puts the fight in mode 20; showing it again brings up the pause menu (21).
        assertEquals(20, FightScreen.mode);
        MIDP_Main.gameScreen.showNotify();
        Phone.waitMode(21);
        Phone.choose(1);
        // Item 1 opens mode 23, the left soft key returns to 21, and item 6 leaves to scene 1.
        Phone.waitMode(23);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitMode(21);
        Phone.choose(6);
        Phone.waitScene(1);
    }
}
