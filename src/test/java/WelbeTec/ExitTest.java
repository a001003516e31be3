/*
 * Main-menu item 4 ends the MIDlet, which shows when MicroEmulator no longer has a context for it.
 */
package WelbeTec;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void theExitItemEndsTheMidlet() {
        Phone.start();
        Phone.openFromTitle(4);
        Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(MIDP_Main.instance) == null);
    }
}
