/*
 * Reads the pack that PackBuilder writes, through ResourceLoader and GameRenderer's decoder. It
 * checks whole and per-record decoding, a table whose offsets chain, the minimum sizes of the PNG
 * images and the MIDI header of each music resource.
 */
package WelbeTec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The pack reader on the built pack. */
public class PackTest {

    @BeforeClass
    public static void readIndex() {
        // The index is read once for all tests from the folder the build writes the pack to.
        ResourceLoader.folder = "WelbeTec";
        ResourceLoader.readIndex();
    }

    @Test
    public void recordsDecodeWholeOneByOneAndLinked() {
        byte[] frames = GameRenderer.decodeResource(9);
        assertEquals(100, frames.length);
        byte[] third = new byte[10];
        System.arraycopy(frames, 30, third, 0, 10);
        // Resource 9 holds 100 bytes in records of 10, so record 3 is bytes 30 to 39.
        assertArrayEquals(third, GameRenderer.decodeFrame(9, 3));
        assertEquals(-1, GameRenderer.decodeFrame(1, 20)[14]); // -1 is stored as 255

        // a linked table: each record's offset follows the one before it
        GameRenderer.initDecoder(3);
        // Header value 4 gives the record count and value 10 the data size; offsets holds an
        // unsigned offset and a length per record.
        int count = GameRenderer.getHeaderValue(4);
        byte[] offsets = new byte[count << 1];
        byte[] data = new byte[GameRenderer.getHeaderValue(10)];
        GameRenderer.decodeTable(0, offsets, data, count);
        GameRenderer.closeDecoder();
        for (int i = 1; i < count; i++) {
            // Each offset is the one before plus its length, e.g. offset 10 with length 6 makes
            // the next offset 16; the last offset plus its length must equal the data size.
            assertEquals((offsets[2 * i - 2] & 0xFF) + offsets[2 * i - 1], offsets[2 * i] & 0xFF);
        }
        assertEquals(data.length, (offsets[2 * count - 2] & 0xFF) + offsets[2 * count - 1]);
    }

    @Test
    public void artIsAtLeastTheSizeTheCodeCutsAndMusicIsMidiThatPlaysOrFailsQuietly() {
        // Each row holds first id, last id, minimum width and minimum height.
        int[][] sizes = { { 91, 97, 80, 64 }, { 98, 104, 104, 160 }, { 105, 105, 240, 56 }, { 106, 106, 161, 95 },
                { 124, 124, 380, 40 }, { 125, 131, 64, 64 }, { 132, 132, 174, 32 }, { 133, 133, 130, 14 },
                { 134, 134, 138, 18 }, { 135, 135, 176, 176 } };
        for (int[] size : sizes) {
            for (int id = size[0]; id <= size[1]; id++) {
                ResourceLoader png = ResourceLoader.load(id);
                byte[] head = png.readBytes(24);
                assertEquals("PNG " + id, 'P', head[1]);
                // PNG stores width and height big-endian at bytes 16 and 20; only their low two
                // bytes are read.
                int width = (head[18] & 0xFF) << 8 | head[19] & 0xFF, height = (head[22] & 0xFF) << 8 | head[23] & 0xFF;
                assertTrue("size of " + id, width >= size[2] && height >= size[3]);
            }
        }
        // This class never starts the MIDlet, so save data is made here before field 62 is
        // written.
        GameRenderer.saveData = new byte[300];
        GameRenderer.writeSaveField(62, 1, 1);
        for (int id = 143; id <= 148; id++) {
            ResourceLoader music = ResourceLoader.load(id);
            // Each payload starts with its length as an int, as PackBuilder writes it, followed by
            // the MIDI file.
            assertEquals("MThd", new String(music.readBytes(music.readInt()), 0, 4));
            // no audio device here: the player fails to open and playMusic's catch takes it
            GameRenderer.playMusic(id);
        }
    }
}
