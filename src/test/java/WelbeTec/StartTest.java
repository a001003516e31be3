/*
 * On a first start, the game copies 36 records into the "Resource" record store, and record 36
 * must match packed resource 142. Resetting the state to -1 and calling initGame again must reach
 * scene 0 with save field 60 set.
 */
package WelbeTec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {

    @Test
    public void firstRunCopiesTheResourcesAndLaterRunsGoStraightToTheTitle() throws Exception {
        Phone.start();
        RecordStore copied = RecordStore.openRecordStore("Resource", false);
        assertEquals(36, copied.getNumRecords());
        ResourceLoader packed = ResourceLoader.load(142);
        // ISO-8859-1 turns every byte into exactly one character, so equal strings mean equal
        // bytes.
        assertEquals(new String(packed.readBytes(packed.length), "ISO-8859-1"), new String(copied.getRecord(36), "ISO-8859-1"));
        copied.closeRecordStore();
        Phone.paint();

        // the next start finds the saved settings and skips the copy
        GameRenderer.state = -1;
        MIDP_Main.gameScreen.initGame();
        Phone.waitScene(0);
        assertNotEquals(0, GameRenderer.readSaveField(60, 1));
    }
}
