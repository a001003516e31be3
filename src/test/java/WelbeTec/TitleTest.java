/*
 * Paints the title screen at two animation frames and samples the pixel 65 below panelY, halfway
 * across the screen. At frame 8 the prompt covers it; at frame 13 it shows the menu background
 * colour, 0x202040. RIGHT_SOFT then opens the main menu, scene 1.
 */
package WelbeTec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class TitleTest {

    static final int MENU_BACKGROUND = 0x202040;

    @Test
    public void thePromptBlinksAndTheRightSoftKeyOpensTheMainMenu() {
        Phone.start();
        int x = GameRenderer.screenWidth / 2, y = GameRenderer.panelY + 60 + 5;
        GameRenderer.animFrame = 8;
        assertNotEquals(MENU_BACKGROUND, Phone.pixel(Phone.paint(), x, y));
        GameRenderer.animFrame = 13;
        assertEquals(MENU_BACKGROUND, Phone.pixel(Phone.paint(), x, y));

        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScene(1);
    }
}
