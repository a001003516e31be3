package WelbeTec;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SaveFieldTest {

    @Test
    public void fieldsKeepTheirValuesAndLeaveTheirNeighboursAlone() {
        GameRenderer.saveData = new byte[300];
        // neighbours are set to 255 first, so a write that spills over would show
        GameRenderer.writeSaveField(13, 1, 255);
        GameRenderer.writeSaveField(15, 1, 255);
        GameRenderer.writeSaveField(14, 1, 0x5A);
        assertEquals(0x5A, GameRenderer.readSaveField(14, 1));
        assertEquals(255, GameRenderer.readSaveField(13, 1));
        assertEquals(255, GameRenderer.readSaveField(15, 1));

        // a wide field is big-endian and clears the bits it no longer holds
        GameRenderer.writeSaveField(136, 4, 0x7FFFFFFF);
        GameRenderer.writeSaveField(136, 4, 3600);
        assertEquals(3600, GameRenderer.readSaveField(136, 4));
        // 3600 is 0x0E10, so the last two of the four bytes hold 0x0E and 0x10
        assertEquals(0x0E, GameRenderer.saveData[138]);
        assertEquals(0x10, GameRenderer.saveData[139]);

        // a one-byte field keeps only the low eight bits
        GameRenderer.writeSaveField(19, 1, 0x1FF);
        assertEquals(255, GameRenderer.readSaveField(19, 1));
        // the ninth bit must not carry into the next byte
        assertEquals(0, GameRenderer.readSaveField(20, 1));
    }
}
