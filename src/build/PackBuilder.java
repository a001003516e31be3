import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Builds the game's resource pack (Pack.ifo and one chunk r000.pak) from the readable
 * pack description; run by the Maven build, not part of the MIDlet.
 *
 * The description is a list of sections, each headed "= ids kind args":
 *   text              one string per line (Latin-1, "\n" for a line break)
 *   table ALIGN       one record per line, bytes as numbers (-1 is written as 255)
 *   image W H RRGGBB  a blank PNG of one colour
 *   midi              a MIDI file with no notes
 * In a table, ';' ends a record within a line and a line ending in '\' goes on in the next.
 * Lines starting with '#' and the rest of a table line after '#' are comments.
 */
public class PackBuilder {

    /**
     * Ids run from 0 to 148, and every id must be given by some section; otherwise main stops
     * before writing any file.
     */
    static final int COUNT = 149;

    /**
     * A section that names several ids stores the same array under each of them, and a later
     * section replaces the ids an earlier one gave.
     */
    static byte[][] payloads = new byte[COUNT][];

    public static void main(String[] args) throws IOException {
        List<String> lines = Files.readAllLines(new File(args[0]).toPath(), StandardCharsets.UTF_8);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            // Lines before the first header are skipped, and so are the body lines of a section
            // once it has been built.
            if (!line.startsWith("= ")) {
                continue;
            }
            // Leading number tokens are ids and the first other token is the kind. For example, "=
            // 3 4 text" gives ids 3 and 4, with the kind at index 2.
            String[] head = line.substring(2).trim().split("\\s+");
            int kind = 0;
            while (Character.isDigit(head[kind].charAt(0))) {
                kind++;
            }
            // A body runs up to the next header or to the end of the file.
            int end = i + 1;
            while (end < lines.size() && !lines.get(end).startsWith("= ")) {
                end++;
            }
            byte[] payload = build(head, kind, lines.subList(i + 1, end));
            for (int k = 0; k < kind; k++) {
                payloads[Integer.parseInt(head[k])] = payload;
            }
        }
        for (int id = 0; id < COUNT; id++) {
            if (payloads[id] == null) {
                throw new IllegalStateException("resource " + id + " is missing");
            }
        }
        File out = new File(args[1]);
        out.mkdirs();
        writeChunk(new File(out, "r000.pak"));
        DataOutputStream ifo = new DataOutputStream(new FileOutputStream(new File(out, "Pack.ifo")));
        ifo.writeShort(1);
        ifo.writeShort(0);
        ifo.writeByte(COUNT);
        ifo.close();
    }

    static byte[] build(String[] head, int kind, List<String> body) throws IOException {
        String type = head[kind];
        if (type.equals("image")) {
            BufferedImage img = new BufferedImage(Integer.parseInt(head[kind + 1]), Integer.parseInt(head[kind + 2]), BufferedImage.TYPE_INT_RGB);
            // The colour is read as hex, so "FF0000" is 16711680.
            int rgb = Integer.parseInt(head[kind + 3], 16);
            for (int y = 0; y < img.getHeight(); y++) {
                for (int x = 0; x < img.getWidth(); x++) {
                    img.setRGB(x, y, rgb);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // A PNG is stored bare, with no length in front of it, unlike the midi and table
            // kinds.
            ImageIO.write(img, "png", png);
            return png.toByteArray();
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        if (type.equals("midi")) {
            byte[] midi = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                    'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0 };
            // The reader takes an int length first, then that many bytes.
            out.writeInt(midi.length);
            out.write(midi);
            return buf.toByteArray();
        }
        // Text uses one-byte blocks, so any non-empty line makes a valid record.
        int align = type.equals("text") ? 1 : Integer.parseInt(head[kind + 1]);
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        ByteArrayOutputStream lengths = new ByteArrayOutputStream();
        String pending = "";
        for (String line : body) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (type.equals("text")) {
                // Only the two characters backslash and n become a line break. Characters outside
                // Latin-1 are written as '?'.
                addRecord(line.replace("\\n", "\n").getBytes(StandardCharsets.ISO_8859_1), align, records, lengths);
                continue;
            }
            // The leading space keeps the last number of a continued line apart from the first
            // number of the next line.
            pending += " " + line.split("#")[0].trim();
            if (pending.endsWith("\\")) {
                // Only the backslash is removed; the next line's numbers are added after a space.
                pending = pending.substring(0, pending.length() - 1);
                continue;
            }
            // split drops trailing empty strings, so a line ending in ';' adds no empty record.
            for (String rec : pending.split(";")) {
                String[] nums = rec.trim().split("\\s+");
                byte[] record = new byte[nums.length];
                for (int n = 0; n < nums.length; n++) {
                    // Only the low 8 bits are kept, so -1 and 255 give the same byte.
                    record[n] = (byte) Integer.parseInt(nums[n]);
                }
                addRecord(record, align, records, lengths);
            }
            pending = "";
        }
        // Bit stream as GameRenderer.initDecoder reads it: mode 0, code width 8, data type 0,
        // ALIGN unsigned 8-bit fields with no default and no offset, then the record lengths.
        if (lengths.size() >= 128) {
            throw new IllegalStateException(String.join(" ", head) + ": over 127 records");
        }
        BitWriter bits = new BitWriter();
        bits.write(0, 1);
        // Widths are stored as one less, so 7 in three bits stands for 8.
        bits.write(7, 3);
        bits.write(0, 3);
        // ALIGN takes 8 bits here, so it must stay below 256.
        bits.write(align, 8);
        for (int f = 0; f < align; f++) {
            bits.write(7, 3);
            bits.write(0, 3);
        }
        // The record count has 8 bits, and the check above keeps it at 127 or fewer.
        bits.write(lengths.size(), 8);
        // Each length is stored as blocks minus one; a 30-byte record with ALIGN 10 is stored as
        // 2.
        for (byte b : lengths.toByteArray()) {
            bits.write(b & 0xFF, 8);
        }
        for (byte b : records.toByteArray()) {
            bits.write(b & 0xFF, 8);
        }
        // The stream need not end on a byte boundary; toByteArray pads it with zero bits.
        byte[] stream = bits.toByteArray();
        out.writeInt(stream.length);
        out.write(stream);
        return buf.toByteArray();
    }

    static void addRecord(byte[] record, int align, ByteArrayOutputStream records, ByteArrayOutputStream lengths) throws IOException {
        // A record must fill 1 to 256 whole blocks, so that blocks minus one fits in a byte.
        if (record.length == 0 || record.length % align != 0 || record.length / align > 256) {
            throw new IllegalStateException("record of " + record.length + " bytes does not fit blocks of " + align);
        }
        records.write(record);
        lengths.write(record.length / align - 1);
    }

    // Chunk as ResourceLoader reads it: entry count, offsets from the end of the offset
    // table, then per entry int (payload length + 1), one unread byte and the payload.
    static void writeChunk(File file) throws IOException {
        ByteArrayOutputStream entries = new ByteArrayOutputStream();
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(chunk);
        out.writeByte(COUNT);
        for (int id = 0; id < COUNT; id++) {
            // This is checked before each offset is written, so every offset fits in a signed
            // short.
            if (entries.size() > Short.MAX_VALUE) {
                throw new IllegalStateException("chunk is over 32 KiB at resource " + id);
            }
            // Offsets count from the end of the offset table, so the first entry is at 0.
            out.writeShort(entries.size());
            DataOutputStream entry = new DataOutputStream(entries);
            entry.writeInt(payloads[id].length + 1);
            entry.writeByte(0);
            entry.write(payloads[id]);
        }
        // The whole entry area must also stay within 32767 bytes.
        if (entries.size() > Short.MAX_VALUE) {
            throw new IllegalStateException("chunk is over 32 KiB");
        }
        entries.writeTo(out);
        try (FileOutputStream stream = new FileOutputStream(file)) {
            chunk.writeTo(stream);
        }
    }

    /**
     * Packs bits into bytes, most significant bit first.
     */
    static class BitWriter {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int current, used;

        void write(int value, int width) {
            for (int i = width - 1; i >= 0; i--) {
                // For example, write(5, 3) adds the bits 1, 0, 1.
                current = current << 1 | (value >> i & 1);
                if (++used == 8) {
                    bytes.write(current);
                    current = used = 0;
                }
            }
        }

        byte[] toByteArray() {
            if (used > 0) {
                // Pads the last byte with zeros on the right, so a partial 101 becomes 0xA0.
                write(0, 8 - used);
            }
            return bytes.toByteArray();
        }
    }
}
