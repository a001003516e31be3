/*
 * Reads game resources either from pack files bundled under folder or from records of the
 * "Resource" record store. An index maps each global resource number to a pack file and a frame
 * inside it. A pack holds a frame count, a table of frame offsets and the frame data. The loaded
 * pack, its offset table and the read position are static, so all loader instances read one buffer
 * and every load moves the position for all of them.
 */
package WelbeTec;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class ResourceLoader {

    public static String folder;
    private static byte[] data;
    private static String loadedName;
    private static int readPos;
    private static short chunkCount;
    private static short blockSize;
    private static int[] chunkSizes;
    private static short[] frameOffsets;
    private static int frameCount;
    private static int localIndex;
    int length;

    private ResourceLoader() {
    }

    /**
     * A pack is read only when its name differs from the one already loaded; its offset table is
     * decoded then, and the loader is positioned at the requested frame.
     */
    public ResourceLoader(int i) {
        String pakName = chunkName(i);
        if (!pakName.equals(loadedName)) {
            loadedName = pakName;
            readChunk(pakName, this);
            frameOffsets = new short[frameCount];
            for (int j = 0; j < frameCount; j++) {
                frameOffsets[j] = readShort();
            }
        }
        seekFrame(localIndex);
    }

    public void skip(int offset) {
        readPos += offset;
    }

    public int readInt() {
        byte[] buf = readBytes(4);
        return ((buf[0] & 0xFF) << 24) | ((buf[1] & 0xFF) << 16) | ((buf[2] & 0xFF) << 8) | (buf[3] & 0xFF);
    }

    public short readShort() {
        byte[] buf = readBytes(2);
        return (short)(((buf[0] & 0xFF) << 8) | (buf[1] & 0xFF));
    }

    public byte readByte() {
        return data[readPos++];
    }

    public byte[] readBytes(int count) {
        byte[] out = new byte[count];
        System.arraycopy(data, readPos, out, 0, count);
        skip(count);
        return out;
    }

    /**
     * The buffer starts after the count byte, so the offset table takes frameCount * 2 bytes and
     * offsets count from its end. Each frame is a 4-byte length, one skipped byte, then length - 1
     * bytes. Example: 5 frames and offset 100 read the int at 110 to 113, with content from 115.
     */
    private void seekFrame(int i) {
        readPos = frameCount << 1;
        skip(frameOffsets[i]);
        length = readInt() - 1;
        skip(1);
    }

    public static ResourceLoader load(int i) {
        return new ResourceLoader(i);
    }

    /**
     * Record ids start at 1, so resource 107 is record 1. loadedName becomes empty so that the
     * next pack load refills the replaced buffer. Any failure returns null.
     */
    public static ResourceLoader openRecord(int i) {
        try {
            ResourceLoader loader = new ResourceLoader();
            RecordStore rs = RecordStore.openRecordStore("Resource", false);
            data = rs.getRecord(i - 107 + 1);
            loader.length = data.length;
            readPos = 0;
            rs.closeRecordStore();
            loadedName = "";
            return loader;
        }
        catch (Exception e) {
            return null;
        }
    }

    public static Image loadPackedImage(int i) {
        ResourceLoader loader = new ResourceLoader(i);
        return Image.createImage(loader.readBytes(loader.length), 0, loader.length);
    }

    public static Image loadImage(int i) {
        try {
            RecordStore rs = RecordStore.openRecordStore("Resource", false);
            byte[] b = rs.getRecord(i - 107 + 1);
            rs.closeRecordStore();
            return Image.createImage(b, 0, b.length);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Subtracts pack sizes until the index falls inside one; the name is that pack's first global
     * index, padded to three digits. Example: sizes 10 and 8 with index 13 give "r010.pak" and
     * local index 3.
     */
    private static String chunkName(int i) {
        int j = 0;
        for (int k = 0; k < chunkCount && i >= chunkSizes[k]; k++) {
            j += chunkSizes[k];
            i -= chunkSizes[k];
        }
        localIndex = i;
        String s = "";
        s = j < 10 ? "r00" + j + ".pak" : (j < 100 ? "r0" + j + ".pak" : "r" + j + ".pak");
        return s;
    }

    /**
     * Pack.ifo holds two shorts, then one unsigned byte per pack giving its resource count.
     */
    public static void readIndex() {
        try {
            DataInputStream udis = new DataInputStream(new ResourceLoader().getClass().getResourceAsStream("/" + folder + "/Pack.ifo"));
            chunkCount = udis.readShort();
            blockSize = udis.readShort();
            chunkSizes = new int[chunkCount];
            for (int j = 0; j < chunkCount; j++) {
                chunkSizes[j] = udis.readUnsignedByte();
            }
            udis.close();
        }
        catch (IOException ioe) {
        }
    }

    /**
     * The file is opened twice, once to size the buffer from the last frame and once to fill it
     * with everything after the count byte; the extra 4 bytes hold the last frame's length field.
     */
    public static void readChunk(String name, ResourceLoader loader) {
        try {
            DataInputStream udis = new DataInputStream(loader.getClass().getResourceAsStream("/" + folder + "/" + name));
            frameCount = udis.readByte() & 0xFF;
            // The last frame offset plus that frame's length gives the size of the frame data
            short totalDataBytes = 0;
            for (int j = 0; j < frameCount; j++) {
                totalDataBytes = udis.readShort();
            }
            udis.skipBytes(totalDataBytes);
            totalDataBytes += udis.readInt();
            data = new byte[frameCount * 2 + totalDataBytes + 4];
            udis.close();
            udis = new DataInputStream(loader.getClass().getResourceAsStream("/" + folder + "/" + name));
            udis.skipBytes(1);
            udis.readFully(data);
            udis.close();
            readPos = 0;
        }
        catch (IOException ioe) {
        }
    }
}
