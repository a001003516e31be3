/*
 * Holds the screen state, image slots, text drawing, a bit-packed resource decoder and a
 * bit-addressed save buffer that the game's screens use. initScreen must run before any drawing:
 * it centres the panel, loads the icon sheet into slot 0 and loads the save buffer. Decoding uses
 * static stream state: initDecoder opens a stream and reads a header into info, fieldCodes and
 * recordLengths, decodeSample pulls one record per call, and closeDecoder drops it all, so only
 * one decode can run at a time. The instance hooks prepare, paintLayer, update and handleKey do
 * nothing here.
 */
package WelbeTec;

import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameRenderer {
	/**
	 * Static, so every instance shares one state and frame counter; setState and clearNextScene
	 * reset animFrame to 0.
	 */
	static int state, animFrame, screenWidth, screenHeight, panelX, panelY;
	static int nextScene;

	static Player midiPlayer = null;

	static Random random = new Random();

	/**
	 * Bit reader state: bitBuffer gathers stream bytes and bitsLeft counts its low bits not yet
	 * consumed.
	 */
	static int bitsLeft, bitBuffer;
	static ResourceLoader currentStream;
	/**
	 * info holds mode, code width, data type, fields per record, record count and a record cursor
	 * that is -1 when done; fieldCodes has four bytes per field (width, default, offset, flags);
	 * recordLengths has the repeat count of each record.
	 */
	static byte[] info, fieldCodes, recordLengths;

	static int stageIndex, cameraX;

	/**
	 * Byte length of each string filled by loadStrings; stringData holds all their characters back
	 * to back.
	 */
	byte[] stringLengths;

	byte[] stringData;

	//Draw
	static Image[] images;
	/**
	 * Starts as 300 zero bytes, but loadSave replaces it with stored record 1, so its length
	 * follows the stored record.
	 */
	static byte[] saveData;
	static Font font;
	static int textColor, shadowColor;
	static int flashWidth, flashHeight;
	static boolean bounceButtons, hasLeftButton, hasRightButton;


	static void initScreen(int width, int height) {
		screenWidth = width;
		screenHeight = height;

		images = new Image[11];

		// Centres a 96x64 panel; subtraction binds before the shift, so a width of 176 gives
		// (176-96)>>1 = 40.
		panelX = screenWidth - 96 >> 1;
		panelY = screenHeight - 64 >> 1;
		images[0] = ResourceLoader.loadPackedImage(105);
		
		saveData = new byte[300];
		// The buffer must exist first, because an empty store gets it written as record 1.
		loadSave();

		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

		flashWidth = screenWidth;
		flashHeight = 3;
	}
	
	public int prepare() { return -1; }
	public void paintLayer(Graphics g) {}
	public void paintOverlay(Graphics g) {}
	public void update() {}

	public void handleKey(int key) {}
	public void releaseKey() {}
	
	void setState(int s) {
		state = s;
		animFrame = 0;
	}
	
  static void clearNextScene() {
    nextScene = -1;
    animFrame = 0;
  }

  static void setFrameDelay(int delay) {
    GameCanvas.frameDelay = delay;
  }

	void releaseImages() {
		// Slots 6 to 10 belong to a scene; the method also drops the strings and writes the save
		// buffer.
		for (int i = 6; i < 11; i++) {
			images[i] = null;
		}
		clearStrings();
		storeSave();
	}

	static void setImage(int index, int id) {
		// Ids below 107 come from the packed set and higher ids through loadImage, the same
		// threshold openStream uses.
		if(id < 107) {
			images[index] = ResourceLoader.loadPackedImage(id);
		} else {
			images[index] = ResourceLoader.loadImage(id);
		}
	}

	static void loadHudImages() {
		setImage(5, 124);
		setImage(4, 132);
		setImage(3, 134);
		setImage(2, 135);
	}
	
	static void freeImages() {
		for (int i = 1; i <= 5; i++) {
			images[i] = null;
		}
		System.gc();
	}

	/**
	 * Bit 2 draws the 174x32 top bar from slot 4, bit 4 the 176x176 panel from slot 2, and bit 8
	 * the 138x18 bottom bar from slot 3; loadHudImages must have filled those slots.
	 */
	static void drawHudBars(Graphics g, int bar) {
		if ((bar & 0x2) == 2) {
			drawRegionImage(g, images[4], screenWidth - 174 >> 1, 2, 0, 0, 174, 32, 0);
		}
		if ((bar & 0x4) == 4) {
			drawRegionImage(g, images[2], screenWidth - 176 >> 1, 36, 0, 0, 176, 176, 0);
		}
		if ((bar & 0x8) == 8) {
			drawRegionImage(g, images[3], screenWidth - 138 >> 1, screenHeight - 18 - 1, 0, 0, 138, 18, 0);
		}
	}

	/**
	 * Picks a cell of the slot 0 sheet: type 0 is 20x20 on row 0, type 1 16x16 at y 20, type 2
	 * 8x10 at y 36, type 4 10x10 from x 192 at y 46, others 14x16 from x 176 at y 20.
	 */
	static void drawIcon(Graphics g, int type, int x, int y, int index) {
		int clipX, clipY, clipW, clipH;
		
		switch (type) {
		case 0:
			clipX = index * 20;
			clipY = 0;
			clipW = clipH = 20;
			break;
		case 1:
			clipX = index << 4;
			clipY = 20;
			clipW = clipH = 16;
			
			break;
		case 2:
			clipX = index << 3;
			clipY = 36;
			clipW = 8;
			clipH = 10;
			// Type 2 cells wrap to a second row from index 28: index 30 gives clipX 240-224 = 16
			// at clipY 46.
			if (index >= 28) {
				clipY += 10;
				clipX -= 224;
			}
			break;
		case 4:
			clipX = 192 + index * 10;
			clipY = 46;
			clipW = clipH = 10;
			break;
		default:
			clipX = 176 + index * 14;
			clipY = 20;
			clipW = 14;
			clipH = 16;
		}
		
		drawRegionImage(g, images[0], x, y, clipX, clipY, clipW, clipH, 0);
	}
	
	void drawPortrait(Graphics g, int x, int y, int frameIndex, int opt) {
		// Bit 0 adds a white, black, white frame and is then cleared, so only the remaining bits
		// reach drawRegion as its transform.
		if ((opt & 0x1) == 1) {
			opt -= 1;

			fillRectColor(g, x - 6, y - 6, 46 + 4, 46 + 6, -1);
			fillRectColor(g, x - 4, y - 4, 46, 46 + 2, -16777216);
			fillRectColor(g, x - 2, y - 2, 46 - 4, 46 - 2, -1);
		}
		drawRegionImage(g, images[5], x, y, frameIndex * 38, 0, 38, 40, opt);
	}


	/**
	 * Align 0 pads after the input, 1 puts half the padding before, and any other value puts all
	 * of it before; input longer than maxlen gets no padding and is not cut.
	 */
	static String padString(String input, int maxlen, char padding, int align) {
		int inputLen = input.length();
		StringBuffer builder = new StringBuffer(maxlen);
		int offset = 0;
		
		if (align != 0) {
			int diff = maxlen - inputLen;
			if (align == 1) {
				diff >>= 1;
			}
			while (offset < diff) {
				builder.append(padding);
				offset++;
			}
		}

		builder.append(input);
		offset += inputLen;
		
		while (offset < maxlen) {
			builder.append(padding);
			offset++;
		}
		
		return builder.toString();
	}
	
	String formatNumber(int number, int digits) {
		// Right-aligned zero fill: formatNumber(7, 3) gives "007".
		return padString(number + "", digits, '0', 2);
	}
	
	void drawCenteredText(Graphics g, String text, int y) {
		int len = text.length();
		// Assumes 9 pixels per character, an 8-pixel type 1 glyph plus a 1-pixel gap.
		int x = screenWidth - (len * 9 - 1) >> 1;
		
		fillRectColor(g, x - 3, y - 3, len * 9 - 1 + 3 * 2, 14 + 2, -1);
		// fillRectColor resets the colour to black, so this fill is black inside the white border.
		g.fillRect(x - 2, y - 2, len * 9 - 1 + 2 * 2, 14);
		drawText(g, x, y, -1, text, 1, 0);
	}
	
	/**
	 * Type 0 uses the system font with an outline, type 1 8x10 sheet glyphs and type 2 16x16
	 * cells. Opt bit 1 centres each line between x and maxx, bit 2 right-aligns to maxx, bit 4
	 * draws the flash bar and bit 16 a background strip. A maxx of -1 means the screen width.
	 */
	static void drawText(Graphics g, int x, int y, int maxx, String text, int type, int opt) {
		if (y > screenHeight) {
			return;
		}
		if (maxx == -1) {
			maxx = screenWidth;
		}
		
		char[] chars = text.toCharArray();
		int textLen = text.length();
		boolean newline = false;
		int posx = x;
		int posy = y;

		char[] buffer = new char[64];
		int count = 0;

		int sw, sh, linegap = 2;

		switch (type) {
		default:
			sw = sh = 14;
			break;
		case 1:
			sw = 8;
			sh = 10;
			break;
		case 2:
			sw = sh = 16;
		}
		
		textColor = -16777216;
		shadowColor = 12500735;

		// While below screen width the bar widens fourfold per call, e.g. 11 to 44 to 176; at full
		// width it stays full and the shadow colour changes.
		if ((opt & 0x4) == 4) {
			if (flashWidth >= screenWidth) {
				flashWidth = screenWidth;
				flashHeight = 3;
				shadowColor = -8704;
			} else {
				flashWidth <<= 2;
			}
			textColor = -65536; //0xFFFF 0000
			fillRectColor(g, screenWidth - flashWidth >> 1, y + 2 + (sh >> 1) - flashHeight / 3, flashWidth, flashHeight, -65536);
		}
		if ((opt & 0x10) == 16) {
			fillRectColor(g, x - 1, y - 2, maxx - x, sh + 3, 12500735);
		}

		for (int i = 0; i < textLen; i++) {
			char ch = chars[i];

			// Character code 5 is drawn as code 233.
			if (ch == 5) {
				ch = 233;
			}
			if (ch == '\n') {
				newline = true;
			} else {
				buffer[count++] = ch;

				// The last character ends the line even without a trailing newline, so the final
				// line is drawn.
				if (i == textLen - 1) {
					newline = true;
				}
			}
			
			if (newline) {
				// Lines wholly above the top are skipped but still move posy; drawing stops once
				// posy passes the bottom.
				if (posy + sh > 0) {
					if ((opt & 0x1) == 1) {
						if (type == 0) {
							posx = x + 1 + (maxx - x - font.charsWidth(buffer, 0, count) >> 1);
						} else {
							// Example: type 1, four characters, x 0, maxx 176 gives
							// 0+1+((176-36)>>1) = 71.
							posx = x + 1 + (maxx - x - count * (sw + 1) >> 1);
						}
					}
					if ((opt & 0x2) == 2) {
						// Example: maxx 176, four 8-pixel glyphs gives 177-36 = 141.
						posx = maxx + 1 - count * (sw + 1);
					}
					
					drawGlyphs(g, posx, posy, buffer, count, type);
				}
				
				count = 0;
				newline = false;
				
				posy += sh + linegap;
				if (posy > screenHeight) {
					return;
				}
			}
			
		}
		
		g.setColor(-16777216);
	}
	
	static void drawGlyphs(Graphics g, int x, int y, char[] chars, int num, int type) {
		// The text is drawn at eight 1-pixel offsets in textColor to form an outline, then once in
		// shadowColor on top.
		if (type == 0) {
			g.setColor(textColor);
			g.drawChars(chars, 0, num, x - 1, y - 1, 0);
			g.drawChars(chars, 0, num, x, y - 1, 0);
			g.drawChars(chars, 0, num, x + 1, y - 1, 0);
			g.drawChars(chars, 0, num, x - 1, y, 0);
			g.drawChars(chars, 0, num, x + 1, y, 0);
			g.drawChars(chars, 0, num, x - 1, y + 1, 0);
			g.drawChars(chars, 0, num, x, y + 1, 0);
			g.drawChars(chars, 0, num, x + 1, y + 1, 0);

			g.setColor(shadowColor);
			g.drawChars(chars, 0, num, x, y, 0);

			g.setColor(-16777216);
		} else {
			int cx = x;
			int cy = y;
			int dx, sy;
			
			switch (type) {
			default:
				dx = 8;
				sy = 2;
				break;
			case 2:
				dx = 16;
				sy = 1;
				break;
			}
			
			for (int i = 0; i < num; i++) {
				int ch = chars[i];
				if (ch != 32) {
					// Glyph index is the character code minus '0'; type 1 text uses 8x10 icon
					// cells and type 2 uses 16x16 cells with a 17-pixel step, and spaces only
					// advance.
					drawIcon(g, sy, cx, cy, ch - 48);
				}

				cx += dx + 1;
			}
		}
	}

	/**
	 * Header: 1 bit mode, 3 bits code width minus 1, 3 bits data type, 8 bits field count, then
	 * per field 3 bits width minus 1 and 3 flag bits, with flag 2 adding a signed default and flag
	 * 4 a signed offset, each after a 3-bit size minus 1.
	 */
	static void initDecoder(int index) {
		info = new byte[6];
		openStream(index);

		int mode = readBits(1);
		int codebits = readBits(3) + 1;
		int dataType = readBits(3);
		
		info[0] = (byte) mode;
		info[1] = (byte) codebits;
		info[2] = (byte) dataType;
		
		int num = readBits(8);
		info[3] = (byte) num;
		
		int ext = num << 2;
		fieldCodes = new byte[ext];
		for (int i = 0; i < ext; i += 4) {
			fieldCodes[i + 0] = (byte) (readBits(3) + 1);
			int flags = readBits(3);
			fieldCodes[i + 3] = (byte) flags;
			if ((flags & 0x2) == 2) {
				int size = readBits(3) + 1;
				fieldCodes[i + 1] = (byte) readSigned(size, 1);
			}
			if ((flags & 0x4) == 4) {
				int size = readBits(3) + 1;
				fieldCodes[i + 2] = (byte) readSigned(size, 1);
			}
		}
		
		int count = readBits(8);
		info[4] = (byte) count;
		
		recordLengths = new byte[count];
		// Mode 1 stores one repeat count shared by all records; otherwise each record has its own,
		// each read as codebits wide plus 1.
		if (mode == 1) {
			int delta = readBits(codebits) + 1;
			for (int i = 0; i < count; i++) {
				recordLengths[i] = (byte) delta;
			}
		} else {
			for (int i = 0; i < count; i++) {
				recordLengths[i] = (byte) (readBits(codebits) + 1);
			}
		}
		
		info[5] = 0;
	}
	
	/**
	 * Index 4 is the record count and 10 the total decoded size, repeats summed times fields per
	 * record: repeats 2 and 3 with 4 fields give 20; other indices read info directly.
	 */
	static int getHeaderValue(int index) {
		int count = info[4];
		int total = 0;

		switch (index) {
		case 4:
			return count;
		case 10:
			for (int i = 0; i < count; i++) {
				total += recordLengths[i] & 0xFF;
			}
			return total * info[3];
		}
		return info[index];
	}

	static void closeDecoder() {
		recordLengths = null;
		fieldCodes = null;
		info = null;
		closeStream();
	}

	/**
	 * Returns the bytes this record fills, repeats times fields, or -1 once all records are read.
	 * Type 0 decodes blocks and type 2 runs; other types read no bits but still move the cursor
	 * and report the size.
	 */
	static int decodeSample(byte[] data, int offset) {
		// info[5] holds the current record, -1 once all records are consumed
		int srcPos = info[5];
		if (srcPos == -1) {
			return -1;
		}

		int align = info[3];
		int mode = info[2];
		int idx = recordLengths[srcPos] & 0xFF;

		switch (mode) {
		case 0:
			decodeBlocks(idx, data, offset, align);
			break;
		case 1:
		default:
			break;
		case 2:
			decodeRuns(idx, data, offset, align - 1, fieldCodes);
		}
		
		srcPos++;
		if (srcPos == info[4]) {
			srcPos = -1;
		}
		info[5] = (byte) srcPos;

		return idx * align;
	}

	/**
	 * Writes repeats times align bytes, each field decoded with its own code; returns the end
	 * position.
	 */
	static int decodeBlocks(int repeats, byte[] data, int offset, int align) {
		int dstPos = offset;

		for (int j = 0; j < repeats; j++) {
			for (int i = 0; i < align; i++) {
				int val = decodeValue(i);
				data[dstPos++] = (byte) val;
			}
		}

		return dstPos;
	}

	static int decodeValue(int index) {
		int extIndex = index << 2;
		int val = 0;
		int flags = fieldCodes[extIndex + 3];
		
		// With flag 2, a leading 0 bit selects the stored default and no more bits are read;
		// otherwise width bits are read, signed when flag 1 is set, and the offset is added.
		if ((flags & 0x2) == 2 && readBits(1) == 0) {
			return fieldCodes[extIndex + 1];
		} else {
			val = readSigned(fieldCodes[extIndex], flags & 1) + fieldCodes[extIndex + 2];
			return val;
		}
	}

	static int readSigned(int bits, int type) {
		int bit = readBits(bits);
		
		if (type == 1) {
			int bound = 1 << bits;
			// Values above half the range wrap negative: with 3 bits, raw 5 becomes -3 while raw 4
			// stays 4.
			if (bit > bound >> 1) {
				bit -= bound;
			}
		}
		
		return bit;
	}

	/**
	 * Each run writes a count, read at field 0's width plus 1, then align values from fields 1
	 * onward, so a run takes align+1 bytes.
	 */
	static int decodeRuns(int repeats, byte[] data, int offset, int align, byte[] table) {
		int dstPos = offset;
		byte[] block = new byte[align];
		int count;
		
		for (int j = 0; j < repeats; j++) {
			count = readBits(fieldCodes[0]) + 1;
			for (int i = 0; i < align; i++) {
				block[i] = (byte) decodeValue(i + 1);
			}

			data[dstPos++] = (byte) count;
			for (int i = 0; i < align; i++) {
				data[dstPos++] = block[i];
			}
		}
		
		return dstPos;
	}

	/**
	 * Decodes batch index of size records, storing each record's offset and length as two bytes in
	 * table; the offset continues from the previous entry's offset plus length. Returns true when
	 * the batch starts past the end or records run out.
	 */
	static boolean decodeTable(int index, byte[] table, byte[] data, int size) {
		int start = index * size;
		if (start >= getHeaderValue(4)) {
			return true;
		}

		int offset = 0;
		if (start > 0) {
			int prev = start - 1 << 1;
			offset = (table[prev] & 0xFF) + table[prev + 1];
		}
		for (int i = 0; i < size; i++) {
			int len = decodeSample(data, offset);
			if (len == -1) {
				return true;
			}
			int cur = start + i << 1;
			table[cur] = (byte) offset;
			table[cur + 1] = (byte) len;
			offset += len;
		}
		return false;
	}
	
	/**
	 * Skips the first id records into a 255-byte scratch buffer, then decodes record id into an
	 * array of exactly its size; id must be below the record count.
	 */
	static byte[] decodeFrame(int index, int id) {
		initDecoder(index);

		byte[] srcdata = new byte[255];
		for (int i = 0; i < id; i++) {
			decodeSample(srcdata, 0);
		}

		srcdata = null;
		int len = (recordLengths[id] & 0xFF) * info[3];
		srcdata = new byte[len];

		decodeSample(srcdata, 0);
		closeDecoder();

		return srcdata;
	}

	/**
	 * Decodes every record back to back into one array sized by header value 10.
	 */
	static byte[] decodeResource(int index) {
		initDecoder(index);
		int count = getHeaderValue(4);
		int size = getHeaderValue(10);

		byte[] data = new byte[size];

		int offset = 0;
		for (int i = 0; i < count; i++) {
			offset += decodeSample(data, offset);
		}

		closeDecoder();
		return data;
	}
	

	/**
	 * Each record becomes one string, its length kept in stringLengths.
	 */
	void loadStrings(int id) {
		initDecoder(id);

		int stringCount = getHeaderValue(4);
		int totalLength = getHeaderValue(10);

		stringLengths = new byte[stringCount];
		stringData = new byte[totalLength];

		int offset = 0;

		for (int i = 0; i < stringCount; i++) {
			int len = decodeSample(stringData, offset);
			stringLengths[i] = (byte) len;
			offset += len;
		}

		closeDecoder();
	}

	void clearStrings() {
		stringLengths = null;
		stringData = null;
	}

	/**
	 * Needs loadStrings first; the offset is the sum of all earlier lengths, and each byte becomes
	 * a character from 0 to 255.
	 */
	String getString(int index) {
		int offset = 0;
		for (int i = 0; i < index; i++) {
			offset += stringLengths[i] & 0xFF;
		}
		
		int len = stringLengths[index] & 0xFF;
		StringBuffer sb = new StringBuffer(len);
		
		for (int j = 0; j < len; j++) {
			sb.append((char) (stringData[offset++] & 0xFF));
		}
		
		return sb.toString();
	}
	

	static String decodeString(int index, int id) {
		// new String uses the platform default encoding.
		return new String(decodeFrame(index, id));
	}


	/**
	 * Opens or creates the store named by ResourceLoader.folder; an empty store receives the
	 * current buffer as record 1, otherwise the buffer is replaced by record 1. Store errors are
	 * ignored and leave the buffer as it was.
	 */
	public static void loadSave() {
		try {
			RecordStore rs = RecordStore.openRecordStore(ResourceLoader.folder, true);
			
			try {
				if (rs.getNumRecords() == 0) {
					rs.addRecord(saveData, 0, saveData.length);
				} else {
					saveData = rs.getRecord(1);
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch (RecordStoreException ex) {}
	}

	/**
	 * Writes record 1, or adds it when the store is empty; errors are ignored.
	 */
	public static void storeSave() {
		try {
			RecordStore rs = RecordStore.openRecordStore(ResourceLoader.folder, true);
			
			try {
				if (rs.getNumRecords() == 0) {
					rs.addRecord(saveData, 0, saveData.length);
				} else {
					rs.setRecord(1, saveData, 0, saveData.length);
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch (RecordStoreException ex) {}
	}
	
	/**
	 * Positions and sizes are in bytes: readSaveField(62, 1) returns byte 62 as 0 to 255.
	 */
	static int readSaveField(int pos, int size) {
		return readSaveBits(pos << 3, size << 3);
	}
	
	static void writeSaveField(int pos, int size, int data) {
		writeSaveBits(pos << 3, size << 3, data);
	}
	
	/**
	 * Bits run most significant first inside each byte: position 10, width 3 reads byte 1 with
	 * masks 0x20, 0x10, 0x08.
	 */
	static int readSaveBits(int pos, int width) {
		int response = 0;
		int offset = pos;

		for (int i = 1; i <= width; i++) {
			int idx = offset >> 3;
			int bit = offset - (idx << 3);
			response += ((saveData[idx] >> 8 - (bit + 1) & 0x1) << width - i);
			offset++;
		}
		
		return response;
	}

	/**
	 * Sets or clears each bit in the same most-significant-first order that readSaveBits reads.
	 */
	static void writeSaveBits(int pos, int width, int data) {
		int bit = 0;
		int val = 0;
		int offset = pos;
		
		for (int i = 1; i <= width; i++) {
			int idx = offset >> 3;
			bit = 1 << 8 - (offset - (idx << 3) + 1);
			if ((data & 1 << width - i) > 0) {
				saveData[idx] = (byte) (saveData[idx] | bit);
			} else {
				saveData[idx] = (byte) (saveData[idx] & (0xFF ^ bit));
			}
			offset++;
		}
	}

	public static void openStream(int id) {
		if (id >= 107) {
			currentStream = ResourceLoader.openRecord(id);
		} else {
			currentStream = ResourceLoader.load(id);
		}
		
		// The first int of the stream is discarded before the bit data, and the bit buffer starts
		// empty.
		currentStream.readInt();

		bitBuffer = 0;
		bitsLeft = 0;
	}

	public static void closeStream() {
		currentStream = null;
		bitBuffer = 0;
		bitsLeft = 0;
	}

	public static int readBits(int count) {
		int bits;

		// Adds whole bytes until enough unread bits exist: with none left, count 3 reads one byte,
		// returns its top 3 bits and leaves 5.
		while (true) {
			bits = bitsLeft - count;
			if (bits >= 0) {
				break;
			}
			bitBuffer <<= 8;

			bitBuffer += currentStream.readByte() & 0xFF;
			bitsLeft += 8;
		}

		int shift = bitBuffer >> bits;
		int mask = (1 << count) - 1;
		int response = shift & mask;
		
		bitsLeft -= count;
		
		return response;
	}
	
	void drawFrame(Graphics g, int x, int y, int w, int h) {
		int a = 1, d = 3;

		g.setColor(-16777216);
		// Each layer is two rectangles offset by one pixel, which leaves the corners cut off.
		g.drawRect(x, y + a, w - 1, h - 2 - 1);
		g.drawRect(x + a, y, w - 2 - 1, h - 1);

		g.setColor(-1);
		g.fillRect(x + 2, y + a, w - 4, h - 2);
		g.fillRect(x + a, y + 2, w - 2, h - 4);

		g.setColor(-16777216);
		g.drawRect(x + d, y + a + d, w - 6 - 1, h - 2 - 6 - 1);
		g.drawRect(x + a + d, y + d, w - 2 - 6 - 1, h - 6 - 1);

		g.setColor(-8704);
		g.fillRect(x + 2 + d, y + a + d, w - 4 - 6, h - 2 - 6);
		g.fillRect(x + a + d, y + 2 + d, w - 2 - 6, h - 4 - 6);
	}
	
	/**
	 * Bit 1 shows the left button, bit 2 the right and bit 4 makes them bounce.
	 */
	void setFlags(int flags) {
		bounceButtons = (flags & 0x4) == 4;
		hasLeftButton = (flags & 0x1) == 1;
		hasRightButton = (flags & 0x2) == 2;
	}
	
	void drawButtons(Graphics g) {
		int y = 193;
		if (bounceButtons) {
			// Bouncing lifts the buttons 0 to 3 pixels, repeating every four frames.
			y -= animFrame & 0x3;
		}

		if (hasLeftButton) {
			drawRegionImage(g, images[0], 1, y, 207, 46, 9, 10, 0);
		}
		if (hasRightButton) {
			drawRegionImage(g, images[0], 166, y, 198, 46, 9, 10, 0);
		}
	}

	static void fillRectColor(Graphics g, int x, int y, int w, int h, int color) {
		g.setColor(color);
		g.fillRect(x, y, w, h);
		// Leaves the colour black, which drawCenteredText relies on for its inner fill.
		g.setColor(-16777216);
	}

	int randomInt() {
		return random.nextInt();
	}
	
	int absValue(int i) {
		return Math.abs(i);
	}

	static void drawRegionImage(Graphics g, Image img, int x, int y, int regionX, int regionY, int w, int h, int anchor) {
		// The last parameter is passed as the transform and anchor 0 draws from the top-left
		// corner.
		g.drawRegion(img, regionX, regionY, w, h, anchor, x, y, 0);
	}

	static void playMusic(int sound) {
		// Plays only when save byte 62 equals 1.
		if (readSaveField(62, 1) == 1) {
			ResourceLoader file = ResourceLoader.load(sound);
			try {
				if (midiPlayer != null) {
					midiPlayer.stop();
					midiPlayer.close();
					midiPlayer = null;
				}

				// The resource holds an int length followed by that many MIDI bytes; loop count 1
				// plays it once, and failures are ignored after the old player is released.
				midiPlayer = Manager.createPlayer(new ByteArrayInputStream(file.readBytes(file.readInt())), "audio/midi");
				midiPlayer.prefetch();
				midiPlayer.setLoopCount(1);
				midiPlayer.start();
			} catch (Exception e) {}
		}
	}
}
