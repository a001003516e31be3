/*
 * Opens main-menu item 3 from the title to reach scene 15, checks the MIDlet-Version that
 * Phone.start loads from the JAD, paints the screen and leaves with the left soft key back to the
 * menu.
 */
package WelbeTec;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AboutTest {

    @Test
    public void theVersionScreenShowsTheMidletVersion() {
        Phone.start();
        Phone.openFromTitle(3);
        Phone.waitScene(15);
        assertEquals("1.0.0", MIDP_Main.instance.getAppProperty("MIDlet-Version"));
        Phone.paint();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScene(1);
    }
}
