/*
 * Sets three options through the menus and checks the save fields and check marks each one
 * changes. It then restarts the game to show the settings are read back, and starts a practice
 * fight to see that they take effect.
 */
package WelbeTec;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest {

    @Test
    public void optionsAreMarkedSurviveARestartAndTakeEffect() {
        Phone.start();
        Phone.openFromTitle(2, 14, 19);
        Level menu = Phone.menu();
        assertEquals(0, GameRenderer.readSaveField(62, 1));
        // Column 5 of an item is its mark: item 19 is marked and item 18 is not, matching field 62
        // = 0.
        assertEquals(1, menu.getItem(19, 5));
        assertEquals(0, menu.getItem(18, 5));
        Phone.press(Phone.LEFT_SOFT);
        Phone.choose(15);
        Phone.choose(23);
        // Item 23 sets field 60 to 3 and moves the mark from 22 to 23; item 25 sets field 61 to 1.
        assertEquals(3, GameRenderer.readSaveField(60, 1));
        assertEquals(1, menu.getItem(23, 5));
        assertEquals(0, menu.getItem(22, 5));
        Phone.press(Phone.LEFT_SOFT);
        Phone.choose(16);
        Phone.choose(25);
        assertEquals(1, GameRenderer.readSaveField(61, 1));
        Phone.paint();

        // leaving the menu stores the settings; the next start reads them
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        Phone.choose(1);
        Phone.choose(10);
        Phone.waitScene(2);
        // A state of -1 and initGame run the start-up again, which must reload the fields stored
        // on leaving the menu.
        GameRenderer.state = -1;
        MIDP_Main.gameScreen.initGame();
        Phone.waitScene(0);
        assertEquals(3, GameRenderer.readSaveField(60, 1));
        assertEquals(1, GameRenderer.readSaveField(61, 1));
        assertEquals(0, GameRenderer.readSaveField(62, 1));

        // a practice fight runs at the slow tick and scores points shifted by the difficulty
        Phone.pickFighter(8);
        Phone.select(Phone.key(Phone.FIRE));
        // waitFor is used instead of waitMode, which would shorten frameDelay before it is
        // checked.
        Phone.waitFor("the practice menu", () -> GameRenderer.state == 30 && FightScreen.mode == 21);
        assertEquals(1000 / 7, GameCanvas.frameDelay);
        // The shift 3 matches the value 3 stored in field 60.
        assertEquals(3, ((FightScreen) Phone.stage()).pointShift);
    }
}
