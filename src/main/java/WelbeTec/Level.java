/*
 * Builds a nested text menu from packed resources and handles moving through it. Each box is a
 * 16-byte record in cells and each entry an 8-byte record in items. Entries bound to a save field
 * are hidden or marked by its value, fire acts on the selected entry, and the two draw methods
 * render either every open box or only the focused box centred on screen.
 */
package WelbeTec;

import javax.microedition.lcdui.Graphics;

public final class Level extends GameRenderer {
    int cellCount;
    int itemCount;
    /**
     * Per box: 0 open flag, 1 parent, 2-5 x, y, width, height, 6 text mode for drawText, 7 colour,
     * 8 line height, 9 and 10 first and last item, 11 selection, 12 rows that fit, 13 first shown
     * item.
     */
    byte[] cells;
    /**
     * Per item: 0 string id, 1 type, 2 value, 3 save field (255 for none), 4 value compared with
     * it, 5 state (0 shown, 1 marked, 2 hidden).
     */
    byte[] items;
    int cursor;

    /**
     * refreshItems must run before initCell, because initCell skips the items that refreshItems
     * hides; the root box 0 then gets focus.
     */
    Level(int x, int y, int cellsId, int itemsId, int stringsId) {
        loadStrings(stringsId);
        loadCells(x, y, cellsId);
        loadItems(itemsId);
        refreshItems();
        for (int idx = 0; idx < this.cellCount; ++idx) {
            initCell(idx);
        }
        setCurrent(0, true);
    }

    /**
     * Positions are offset by the given origin. The rows that fit are (height - 7) / line height,
     * so height 60 and spacing 12 give 53 / 12 = 4. Values are stored as bytes, so x 200 reads
     * back as -56, and drawItems masks with 0xFF to get 200 again.
     */
    void loadCells(int i, int j, int k) {
        initDecoder(k);
        cellCount = getHeaderValue(4);
        cells = new byte[cellCount << 4];
        stageIndex = 1;
        for (int idx = 0; idx < cellCount; ++idx) {
            decodeSample(cells, idx << 4);
            int cellX = this.getCell(idx, 2) + i;
            int cellY = this.getCell(idx, 3) + j;
            int cellW = this.getCell(idx, 4);
            int cellH = this.getCell(idx, 5);
            int spacing = this.getCell(idx, 8);
            this.setCell(idx, 8, spacing);
            int rows = (cellH - 7) / spacing;
            setCell(idx, 2, cellX);
            setCell(idx, 3, cellY);
            setCell(idx, 4, cellW);
            setCell(idx, 5, cellH);
            setCell(idx, 12, rows);
        }
        closeDecoder();
    }

    void loadItems(int i) {
        initDecoder(i);
        itemCount = this.getHeaderValue(4);
        items = new byte[itemCount << 3];
        stageIndex = 1;
        for (int j = 0; j < itemCount; ++j) {
            decodeSample(items, j << 3);
        }
        closeDecoder();
    }

    public void releaseImages() {
        clearStrings();
        cells = null;
        items = null;
    }

    int getCell(int index, int field) {
        return this.cells[(index << 4) + field];
    }

    void setCell(int index, int field, int value) {
        this.cells[(index << 4) + field] = (byte)value;
    }

    int getItem(int index, int field) {
        return this.items[(index << 3) + field];
    }

    void setItem(int index, int field, int value) {
        this.items[(index << 3) + field] = (byte)value;
    }

    /**
     * Draws each box whose open flag is 1, in index order, listing items from its scroll position
     * (field 13); the clip keeps rows past the bottom inside the frame, and 0x10 marks the
     * selected entry.
     */
    public void drawItems(Graphics g) {
        setFlags(7);
        for (int n = 0; n < this.cellCount; ++n) {
            if (this.getCell(n, 0) != 1) continue;
            int tileX = this.getCell(n, 2) & 0xFF;
            int tileY = this.getCell(n, 3) & 0xFF;
            int tileW = this.getCell(n, 4) & 0xFF;
            int tileH = this.getCell(n, 5) & 0xFF;
            int firstItem = this.getCell(n, 13);
            int lastItem = this.getCell(n, 10);
            int sel = this.getCell(n, 11);
            int pad = this.getCell(n, 6);
            int colour = this.getCell(n, 7);
            int lineHeight = this.getCell(n, 8);
            if (pad != 2) {
                // hidden items shrink the frame from the top
                int ih = 0;
                for (int k = firstItem; k <= lastItem; ++k) {
                    if (this.getItem(k, 5) != 2) continue;
                    ++ih;
                }
                // Example: two hidden items with line height 12 move the top down 24 and shorten
                // the frame by 24; text mode 2 skips this.
                tileY += ih * lineHeight;
                tileH -= ih * lineHeight;
            }
            int left = tileX + 4;
            int right = left + tileW - 7;
            int y = tileY + 8;
            this.drawFrame(g, tileX, tileY, tileW, tileH);
            g.setClip(left, y, tileW - 7, tileH - 14);
            ++y;
            for (int k = firstItem; k <= lastItem; ++k) {
                if (this.getItem(k, 5) == 2) continue;
                int styleV = colour;
                if (k == sel) {
                    styleV |= 0x10;
                }
                drawText(g, left, y, right, getString(this.getItem(k, 0)), pad, styleV);
                y += lineHeight;
            }
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Example: last - first = 3, line height 20, font height 16 and a 320-pixel screen give totalH
     * = 60 + 13 = 73 and y = (320 - 73) >> 1 = 123. The root box is drawn 6 pixels lower, and
     * flags 6 are set instead of 7 while its last entry is selected.
     */
    public void drawTiles(Graphics g) {
        int first = this.getCell(this.cursor, 9);
        int last = this.getCell(this.cursor, 10);
        int sel = this.getCell(this.cursor, 11);
        int lh = this.getCell(this.cursor, 8);
        int totalH = (last - first) * lh + font.getHeight() - 3;
        int y = screenHeight - totalH >> 1;
        int style = this.getCell(this.cursor, 6);
        int colour = this.getCell(this.cursor, 7);
        int drawY = y;
        if (this.cursor == 0) {
            drawY += 6;
        }
        if (this.cursor == 0 && sel == last) {
            this.setFlags(6);
        } else {
            this.setFlags(7);
        }
        for (int i = first; i <= last; ++i) {
            int iflag = this.getItem(i, 5);
            if (iflag == 2) continue;
            int styleV = colour;
            if (i == sel) {
                styleV |= 4;
            }
            if (iflag == 1) {
                drawRegionImage(g, images[0], screenWidth - 16 >> 1, drawY, 224, animFrame % 3 << 4, 16, 16, 0);
            }
            drawText(g, 0, drawY, -1, getString(this.getItem(i, 0)), style, styleV);
            drawY += lh;
        }
    }

    // Returns the nearest visible item in the given direction, or fromIdx if there is none
    int findNeighbor(int tileIdx, int fromIdx, int direction) {
        int result = fromIdx;
        int minItem = this.getCell(tileIdx, 9);
        int maxItem = this.getCell(tileIdx, 10);
        do {
            result += direction;
            if (result < minItem || result > maxItem) {
                return fromIdx;
            }
        } while (this.getItem(result, 5) == 2);
        return result;
    }

    /**
     * Returns the last item shown from the scroll top, walking forward rows - 1 visible items and
     * stopping early at the end of the range. Example: with 4 rows, top 5 and item 6 hidden it
     * walks 5, 7, 8, 9 and returns 9.
     */
    int countSteps(int sel) {
        int steps = this.getCell(sel, 12) - 1;
        int cur = this.getCell(sel, 13);
        int result = cur;
        while (steps > 0) {
            int next = this.findNeighbor(sel, cur, 1);
            if (next == cur) {
                return cur;
            }
            result = next;
            cur = next;
            --steps;
        }
        return result;
    }

    /**
     * Keeps the new selection inside the window: it backs up while the selection lies above the
     * top, then moves forward one visible item at a time until countSteps reaches it.
     */
    void moveCell(int n, int n2) {
        this.setCell(n, 11, n2);
        int pos = this.getCell(n, 13);
        while (n2 < pos) {
            pos = this.findNeighbor(n, pos, -1);
            this.setCell(n, 13, pos);
        }
        int lastVisible = this.countSteps(n);
        while (n2 > lastVisible) {
            pos = this.findNeighbor(n, pos, 1);
            this.setCell(n, 13, pos);
            lastVisible = this.countSteps(n);
        }
    }

    void moveCursor(int dir) {
        int curSel = this.getCell(this.cursor, 11);
        int next = this.findNeighbor(this.cursor, curSel, dir);
        if (next != curSel) {
            flashWidth = 8;
            flashHeight = 1;
            this.moveCell(this.cursor, next);
        }
    }

    /**
     * Key values 1, 6 and 8 are Canvas.UP, DOWN and FIRE; -7 also fires and -6 calls activate.
     */
    int handleMenuKey(int key) {
        switch (key) {
            case -7:
            case 8: {
                return this.fire();
            }
            case -6: {
                return this.activate();
            }
            case 1: {
                this.moveCursor(-1);
                break;
            }
            case 6: {
                this.moveCursor(1);
            }
        }
        return -1;
    }

    /**
     * A sub-box gives focus back to its parent and keeps the parent's selection. At the root,
     * parent -1 sets flags 2 and returns -2; any other parent makes the selection jump to the
     * root's last entry.
     */
    int activate() {
        int target = this.getCell(this.cursor, 1);
        if (this.cursor == 0) {
            if (target == -1) {
                this.setFlags(2);
                return -2;
            }
            int curSel = this.getCell(this.cursor, 11);
            int lastItem = this.getCell(this.cursor, 10);
            if (curSel != lastItem) {
                flashWidth = 8;
                flashHeight = 1;
                this.moveCell(this.cursor, lastItem);
            }
        } else {
            this.setCurrent(target, false);
        }
        return -1;
    }

    /**
     * Searches from one before the range start, so it finds the first visible item; if every item
     * is hidden, both fields get first - 1.
     */
    void initCell(int n) {
        int pos = this.findNeighbor(n, this.getCell(n, 9) - 1, 1);
        this.setCell(n, 11, pos);
        this.setCell(n, 13, pos);
    }

    /**
     * Closes every box, then opens n and each ancestor by following parent links down to box 0.
     * For example, box 3 with parent 1, whose parent is 0, opens 3, 1 and 0.
     */
    void setCurrent(int n, boolean bl) {
        int idx = 0;
        while (idx < this.cellCount) {
            this.setCell(idx, 0, 0);
            ++idx;
        }
        if (bl) {
            this.initCell(n);
        }
        this.setCell(n, 0, 1);
        int parent = n;
        while (parent > 0) {
            parent = this.getCell(parent, 1);
            this.setCell(parent, 0, 1);
        }
        this.cursor = n;
    }

    /**
     * Acts on the selected entry by its type: 0 requests scene data and returns -3, 1 opens box
     * data, 2 acts like activate, 3 writes data to a save field, and 4 returns data.
     */
    int fire() {
        int action;
        int curSel = this.getCell(this.cursor, 11);
        int data = this.getItem(curSel, 2);
        switch (this.getItem(curSel, 1)) {
            case 0: {
                nextScene = data;
                return -3;
            }
            case 1: {
                this.setCurrent(data, true);
                break;
            }
            case 2: {
                return this.activate();
            }
            case 3: {
                action = this.getItem(curSel, 3) & 0xFF;
                // When field 62 reads 1 and this entry writes field 62, the MIDI player is
                // stopped, closed and dropped before the write, ignoring any failure.
                if (readSaveField(62, 1) == 1 && action == 62) {
                    try {
                        midiPlayer.stop();
                        midiPlayer.close();
                        midiPlayer = null;
                    }
                    catch (Exception ex) {}
                }
                writeSaveField(action, 1, data);
                this.refreshItems();
                break;
            }
            case 4: {
                return data;
            }
        }
        return -1;
    }

    /**
     * A type-3 entry is marked (1) when its field equals the item's value and shown (0) otherwise;
     * any other bound entry is shown only on a match and is hidden (2) otherwise. Field 255 reads
     * as -1 without the mask and means no binding, so such entries keep their loaded state.
     */
    void refreshItems() {
        for (int i = 0; i < this.itemCount; ++i) {
            int field = this.getItem(i, 3) & 0xFF;
            if (field == 255) continue;
            int iVal = readSaveField(field, 1);
            int iflag;
            if (this.getItem(i, 1) == 3) {
                iflag = 0;
                if (iVal == this.getItem(i, 4)) {
                    iflag = 1;
                }
            } else {
                iflag = 2;
                if (iVal == this.getItem(i, 4)) {
                    iflag = 0;
                }
            }
            this.setItem(i, 5, iflag);
        }
    }
}
