/*
 * Checks the main menu's highlight, opening a cell and going back with the left soft key or a back
 * item. It also checks that leaving a scene opened from a submenu returns to the cell it came
 * from.
 */
package WelbeTec;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest {

    @Test
    public void theMenuMovesOpensGoesBackAndReopensOnTheLastSubmenu() {
        Phone.start();
        Phone.pressAction(Phone.FIRE);
        Phone.waitScene(1);
        Level menu = Phone.menu();
        assertEquals(0, Phone.highlighted(menu));
        Phone.pressAction(Phone.DOWN);
        assertEquals(1, Phone.highlighted(menu));
        Phone.pressAction(Phone.UP);
        Phone.pressAction(Phone.UP);
        // The second UP leaves the highlight at 0, so the list does not wrap past its top.
        assertEquals(0, Phone.highlighted(menu));

        // Firing item 0 opens cell 1; the left soft key returns to cell 0.
        Phone.pressAction(Phone.FIRE);
        assertEquals(1, menu.cursor);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(0, menu.cursor);
        Phone.choose(1);
        // Item 13 in cell 1 goes back to cell 0, as the left soft key does.
        Phone.choose(13);
        assertEquals(0, menu.cursor);
        // back at the top goes to Exit
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(0, menu.cursor);
        assertEquals(4, Phone.highlighted(menu));
        Phone.paint();

        Phone.choose(1);
        Phone.choose(11);
        // Item 11 opens scene 3; coming back puts the menu on cell 2, not on the top cell.
        Phone.waitScene(3);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScene(1);
        assertEquals(2, Phone.menu().cursor);
    }
}
