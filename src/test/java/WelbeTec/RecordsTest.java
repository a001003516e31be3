/*
 * Opens the three record screens from the main menu (picks 10, 11 and 12 show scenes 2, 3 and 4)
 * and paints each one. After a fresh start, every row of the time table at offset 136 must hold
 * 3600.
 */
package WelbeTec;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RecordsTest {

    @Test
    public void theThreeRecordTablesShowAndTimeAttackStartsAtAnHour() {
        Phone.start();
        Phone.openFromTitle(1, 10);
        Phone.waitScene(2);
        Phone.paint();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScene(1);
        Phone.choose(11);
        Phone.waitScene(3);
        Phone.paint();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScene(1);
        Phone.choose(12);
        Phone.waitScene(4);
        Phone.paint();
        for (int row = 0; row < 3; row++) {
            assertEquals(3600, GameRenderer.readSaveField(136 + row * 6, 4));
        }
    }
}
