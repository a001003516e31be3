/*
 * Runs the game's menu and between-fight screens as one state machine keyed on the inherited state
 * value: title with a hidden key-sequence check, menu, record tables, version screen, choice grid,
 * continue countdown, game over, result, bonus text and a resource-copy progress screen. prepare
 * sets a state up once on entry, or for states that only redirect returns the state to go to;
 * update runs the state's per-frame logic and paintLayer draws it. Handlers request a change by
 * setting nextScene. Game progress lives in numbered save fields shared by the choice grid, the
 * slot order, the result screen and the record tables.
 */
package WelbeTec;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameRenderer {

    /**
     * Code of the latest press. Most handlers clear it once used so a press acts once;
     * updateCursor leaves it set, so a held key keeps moving the cursor.
     */
    int keyCode;

    /**
     * 0 right after a press, 1 once update has run, 2 when the key was released before any update
     * ran; phase 2 lets update clear keyCode after using it, so a tap shorter than a frame still
     * reaches one handler.
     */
    int keyPhase;

    /**
     * slot values of the choice grid, reused as data of the result screen
     */
    byte[] choices;

    /**
     * set to 1 while a second pick is being made
     */
    int retried;

    /**
     * Built by createMenu for state 1 only; released and nulled by releaseImages.
     */
    Level menu;

    /**
     * selected slot in the choice grid
     */
    int cursor;

    /**
     * cheat code detector buffer
     */
    int inputCode;

    /**
     * current page of the bonus text
     */
    int page;

    /**
     * show flash white screen upon cheat code confirmation
     */
    int blinkTimer;

    /**
     * Static, so it outlives a screen instance; startNewGame clears it and tickResult sets it once
     * the result has been shown long enough to accept confirm.
     */
    static boolean bonusAwarded;

    /**
     * Called once on entering a state. Clearing keyCode stops a key from the previous screen
     * acting on the new one. States 9-12, 40 and 41 set up nothing and return the state to go to;
     * all others return -1.
     */
    public int prepare() {
        setFrameDelay(50);
        keyCode = 0;
        switch (state) {
        case 0:
            showTitle();
            break;
        case 1:
            createMenu();
            break;
        case 2:
        case 3:
        case 4:
            showPrompt();
            break;
        case 9:
        case 10:
        case 11:
        case 12:
            return startMode(state - 9);
        case 15:
            showLoadScreen();
            break;
        case 20:
            showChoice();
            break;
        case 40:
            playMusic(147);
            return resolveResult();
        case 41:
            playMusic(146);
            return pickNextScreen();
        case 50:
            showStart();
            break;
        case 51:
            playMusic(146);
            showGameOver();
            break;
        case 52:
            playMusic(144);
            startNewGame();
            break;
        case 53:
            showBonus();
            break;
        case 54:
            showProgress();
            break;
        }
        return -1;
    }

    /**
     * Besides the inherited images, drops the menu and the choice bytes, so prepare must rebuild
     * them before the next use.
     */
    public void releaseImages() {
        super.releaseImages();
        if (menu != null) {
            menu.releaseImages();
            menu = null;
        }
        choices = null;
    }

    public void handleKey(int i) {
        keyCode = i;
        keyPhase = 0;
    }

    /**
     * If update already saw the press, the key is cleared now; otherwise it is marked so update
     * clears it after handling it once.
     */
    public void releaseKey() {
        if (keyPhase == 1) {
            keyCode = 0;
        } else
            keyPhase = 2;
    }

    public void update() {
        switch (state) {
        case 0:
            handleTitleInput();
            break;
        case 1:
            updateMenu();
            break;
        case 2:
        case 3:
        case 4:
            tickPrompt();
            break;
        case 15:
            tickLoadScreen();
            break;
        case 20:
            updateCursor();
            break;
        case 50:
            tickStart();
            break;
        case 52:
            tickResult();
            break;
        case 53:
            tickBonus();
            break;
        case 54:
            copyResource();
            break;
        }
        // State 51 has no case here; drawGameOver moves on after 32 frames.
        if (keyPhase == 2)
            keyCode = 0;
        keyPhase = 1;
    }

    public void paintLayer(Graphics graphics) {
        graphics.setFont(font);
        // States below 53 clear to black and draw the bars with 6 for the version screen, 2 for
        // the result screen and 14 for the rest; the bonus and progress states paint their own
        // backgrounds.
        if (state < 53) {
            fillRectColor(graphics, 0, 0, screenWidth, screenHeight, 0xff000000);
            if (state == 15) {
                drawHudBars(graphics, 6);
            } else if (state != 52) {
                drawHudBars(graphics, 14);
            } else
                drawHudBars(graphics, 2);
        }
        switch (state) {
        case 0:
            drawTitle(graphics);
            break;
        case 1:
            drawMenu(graphics);
            break;
        case 2:
        case 3:
        case 4:
            drawRecords(graphics);
            break;
        case 15:
            drawVersion(graphics);
            break;
        case 20:
            drawChoice(graphics);
            break;
        case 50:
            drawStart(graphics);
            break;
        case 51:
            drawGameOver(graphics);
            break;
        case 52:
            drawResult(graphics);
            break;
        case 53:
            drawBonus(graphics);
            break;
        case 54:
            drawProgress(graphics);
            break;
        }
    }

    void showTitle() {
        loadStrings(138);
        loadHudImages();
        setFlags(6);
        playMusic(145);
    }

    void handleTitleInput() {
        switch (keyCode) {
        case -7:
        case 8:
            nextScene = 1;
            break;
        case 42:
            // Key 42 ends a sequence: on a match it sets save field 280, which showChoice,
            // nextCursor, drawBoard and tickResult read, and starts the white flash; the buffer is
            // always reset.
            if (inputCode == 6004) {
                writeSaveField(280, 1, 1);
                keyCode = 0;
                blinkTimer = 5;
                playMusic(143);
            }
            inputCode = 0;
            break;
        default:
            // Only a fresh press, not yet seen by update, shifts the buffer three bits left and
            // adds its key code, so a held key adds one entry.
            if (keyPhase != 1) {
                inputCode <<= 3;
                inputCode += keyCode;
            }
            break;
        }
        keyCode = 0;
    }

    void drawTitle(Graphics graphics) {
        String s = getString(0);
        // The prompt shows on 5 of every 8 frames.
        if ((animFrame & 7) < 5)
            drawCenteredText(graphics, s, panelY + 60);
        // Counts down once per paint; the screen is white on even values, so starting at 5 it
        // flashes on 4 and 2.
        if (blinkTimer > 0) {
            if ((blinkTimer & 1) == 0)
                fillRectColor(graphics, 0, 0, screenWidth, screenHeight, 0xffffffff);
            blinkTimer--;
        }
    }

    void createMenu() {
        menu = new Level(panelX, panelY + 18 - 16, 141, 140, 139);
        // Restores the menu cursor kept in save field 299; updateMenu writes it back once a scene
        // change is requested.
        menu.setCurrent(readSaveField(299, 1), true);
    }

    void updateMenu() {
        menu.handleMenuKey(keyCode);
        keyCode = 0;
        if (nextScene != -1)
            writeSaveField(299, 1, menu.cursor);
    }

    void drawMenu(Graphics graphics) {
        menu.drawTiles(graphics);
    }

    void showLoadScreen() {
        setImage(6, 133);
        setFlags(5);
    }

    void tickLoadScreen() {
        if (keyCode == -6 || keyCode == 8)
            nextScene = 1;
    }

    void drawVersion(Graphics g) {
        // draw version
        int y = (screenHeight - 30) >> 1;
        drawRegionImage(g, images[3], (screenWidth - 138) >> 1, y, 0, 0, 138, 18, 0);
        y += 30;
        drawRegionImage(g, images[6], (screenWidth - 130) >> 1, y, 0, 0, 130, 14, 0);
        // Pairs of label and language tag; the label whose tag appears in the jar URL is used,
        // else the first one, also when the URL property is absent.
        String[] labels = { "Version:", "_(en)", //
                "Version:", "_(fr)", //
                "Version:", "_(de)", //
                "Versione:", "_(it)", //
                "Versi\u00f3n:", "_(es)", //
        };
        String version = MIDP_Main.instance.getAppProperty("MIDlet-Version");
        if (version == null)
            version = "unkown";
        String jarUrl = MIDP_Main.instance.getAppProperty("MIDlet-Jar-URL");
        String prefix = labels[0];
        for (int i = 0; i < 5; i++) {
            if (jarUrl == null) {
                break;
            }
            if (jarUrl.indexOf(labels[2 * i + 1]) != -1) {
                prefix = labels[2 * i];
                break;
            }
        }
        String text = new StringBuffer().append(prefix).append(version).toString();
        Font oldfont = font;
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        int textColor = 0xffffde00;
        int shadowColor = 0xff000000;
        // The text is drawn black at the four diagonal one-pixel offsets and then in yellow on
        // top, giving an outline.
        int x = (screenWidth - font.stringWidth(text)) / 2;
        y += 28;
        g.setFont(font);
        g.setColor(shadowColor);
        g.drawString(text, x - 1, y - 1, 0);
        g.drawString(text, x - 1, y + 1, 0);
        g.drawString(text, x + 1, y + 1, 0);
        g.drawString(text, x + 1, y - 1, 0);
        g.setColor(textColor);
        g.drawString(text, x, y, 0);
        // The local font shadows the field, so the field's font is put back on the Graphics here.
        g.setFont(oldfont);
    }

    void showChoice() {
        choices = decodeResource(142);
        // With field 280 clear the cursor starts on slot 1, since slot 0 cannot be picked; once
        // set it starts on slot 0.
        cursor = 1 - readSaveField(280, 1);
        loadStrings(137);
        setFlags(7);
        retried = 0;
    }

    void updateCursor() {
        // Moves only on even frames, so a held key steps every other frame.
        if ((animFrame & 1) != 0)
            return;
        int dir = 0;
        switch (keyCode) {
        case 1:
            dir = -3;
            break;
        case 2:
            dir = -1;
            break;
        case 5:
            dir = 1;
            break;
        case 6:
            dir = 3;
            break;
        case -7:
        case 8:
            selectSlot();
            break;
        case -6:
            nextScene = 1;
            break;
        }
        if (dir != 0) {
            // Slot 0 sits alone above the middle of the top row, so down from it lands on slot 1
            // instead of 3.
            if (cursor == 0 && dir == 3)
                dir = 1;
            cursor = nextCursor(dir);
        }
    }

    /**
     * Steps from the cursor by dir until a slot is accepted. Slots are 0 on top and 1-6 in two
     * rows of three, so up and down are -3 and +3. Slot 0 is skipped while field 280 is clear, and
     * on the second pick so is any slot whose value equals field 3. Example with field 280 clear:
     * from 2, up gives -1, which becomes 1 - 0 = 1. Past slot 6 the cursor stays put.
     */
    int nextCursor(int dir) {
        int accepted = 0;
        int next = cursor;
        int free = readSaveField(280, 1);
        do {
            next += dir;
            accepted = 1;
            if (next < 0) {
                // Going above the top lands on slot 0 if unlocked, else slot 1, unless that slot
                // holds the value already in field 3.
                next = 1 - free;
                if (choices[next] == readSaveField(3, 1)) {
                    next = cursor;
                }
            }
            if (next >= 7)
                next = cursor;
            if (next == 0 && free == 0)
                accepted = 0;
            if (retried == 1 && choices[next] == readSaveField(3, 1))
                accepted = 0;
        } while (accepted == 0);
        return next;
    }

    void selectSlot() {
        // Stores the value under the cursor in field 3, or in field 4 on the second pick; target
        // keeps the previous field 3 for replaceSlot.
        writeSaveField(1, 1, 0);
        int target = readSaveField(3, 1);
        byte picked = choices[cursor];
        writeSaveField(3 + retried, 1, picked);
        if (readSaveField(2, 1) == 0) {
            // In mode 0 the first pick starts a second one: starting from -1, nextCursor(1) finds
            // the first slot that is allowed and differs from the first pick, and the state stays
            // the same.
            if (retried == 0) {
                retried = 1;
                cursor = -1;
                cursor = nextCursor(1);
                return;
            }
        } else {
            // In other modes, field 18 set by startMode asks for a fresh shuffled order on the
            // first pick; later picks only swap values within the remaining order. Field 4 is then
            // refreshed from that order.
            if (readSaveField(18, 1) == 1) {
                shuffleSlots();
            } else
                replaceSlot(target, picked);
            updateSlot();
        }
        nextScene = 30;
    }

    /**
     * Called as replaceSlot(previous pick, new pick): in order positions from field 19 to 4, each
     * entry equal to the new pick becomes the previous pick, so the pick leaves the upcoming
     * order. Positions before field 19 are left as they are.
     */
    void replaceSlot(int newValue, int oldValue) {
        for (int i = readSaveField(19, 1); i < 5; i++) {
            if (readSaveField(20 + i, 1) == oldValue) {
                writeSaveField(20 + i, 1, newValue);
            }
        }
    }

    void drawChoice(Graphics graphics) {
        drawFrame(graphics, 4, 48, 168, 24);
        drawFrame(graphics, 4, 71, 168, 102);
        // String 14 heads the first pick and 15 the second.
        drawText(graphics, 0, 55, -1, getString(14 + retried), 1, 1);
        drawCard(graphics, choices[cursor], 21, 86);
        drawBoard(graphics, 83, 84);
    }

    /**
     * Draws the card of the selected entry, with a mark if it has already been
     * completed.
     * 
     * @param gm
     * @param selection
     * @param x
     * @param y
     */
    void drawCard(Graphics gm, int selection, int x, int y) {
        drawPortrait(gm, x, y, selection, 1);
        drawText(gm, x - 6, y + 51, -1, getString(selection), 1, 0);
        drawText(gm, x - 6, y + 65, -1, getString(7 + selection), 1, 0);
        // A flag in fields 281-286 per value marks it completed; startNewGame sets it.
        if (readSaveField(281 + selection, 1) == 1)
            drawRegionImage(gm, images[0], x + 33, y + 26, 200, 0, 21, 20, 0);
    }

    void drawSelection(Graphics gm, int select, int x, int y) {
        if (select == cursor) {
            // Four 5-pixel corner squares around the 20-pixel icon, visible on 2 of every 4
            // frames.
            if ((animFrame & 3) < 2) {
                gm.drawRect(x - 3, y - 3, 5, 5);
                gm.drawRect(x - 3 + 20, y - 3, 5, 5);
                gm.drawRect(x - 3, y - 3 + 20, 5, 5);
                gm.drawRect(x - 3 + 20, y - 3 + 20, 5, 5);
            }
        }
    }

    void drawBoard(Graphics gm, int x, int y) {
        // top
        int select = 0;
        int x2 = x + 28;
        int y2 = y;
        int target = choices[select];
        // Value 6 in slot 0 is drawn as icon 7 while field 280 is clear and icon 6 once it is set.
        if (target == 6)
            target = 7 - readSaveField(280, 1);
        drawSelection(gm, select, x2, y2);
        drawIcon(gm, 0, x2, y2, target);
        gm.drawRect(x2 - 1, y2 - 1, 21, 21);
        select++;

        // Two rows of three at a 28-pixel pitch start one row below slot 0, at x rather than x +
        // 28.
        y2 += 28;
        for (int j = 0; j < 2; j++) {
            x2 = x;
            for (int i = 0; i < 3; i++) {
                byte enemy = choices[select];
                drawSelection(gm, select, x2, y2);
                drawIcon(gm, 0, x2, y2, enemy);
                gm.drawRect(x2 - 1, y2 - 1, 21, 21);
                x2 += 28;
                select++;
            }
            y2 += 28;
        }
    }

    /**
     * Advances after a fight. Mode 0 goes back to the choice grid. Field 19 counts positions and
     * is read modulo 6, so position 5 is the last of a round.
     */
    int resolveResult() {
        int result = readSaveField(2, 1);
        int enemiesDefeated = readSaveField(19, 1);
        if (result == 0)
            return 20;
        if ((enemiesDefeated % 6) == 5) {
            // The round ends the run and records the score unless in mode 2 with the count below
            // 128; there a new order is shuffled and the count keeps rising. Example: 125 % 6 = 5
            // continues, 131 % 6 = 5 ends.
            if ((result != 2) || (enemiesDefeated >= 128)) {
                FightScreen.saveScore(result);
                return 52;
            }
            shuffleSlots();
        }
        // Overwrites the 0 written by shuffleSlots: from 5 it writes 6, and 6 % 6 = 0 selects the
        // first entry of the new order.
        writeSaveField(19, 1, enemiesDefeated + 1);
        updateSlot();
        return 30;
    }

    /**
     * Mode 0 returns to the choice grid, mode 2 goes to game over, other modes to the continue
     * countdown.
     */
    int pickNextScreen() {
        switch (readSaveField(2, 1)) {
        default:
            return 50;
        case 0:
            return 20;
        case 2:
            break;
        }
        return 51;
    }

    void showStart() {
        loadStrings(138);
        setFlags(6);
    }

    void tickStart() {
        // At frame 78 the countdown runs out to game over.
        if (animFrame >= 78) {
            nextScene = 51;
        } else
            switch (keyCode) {
            case -7:
            case 8:
                nextScene = 20;
                break;
            default:
                // Any other key skips to the next multiple of 8, one counted step: frame 13
                // becomes 13 + 8 - 5 = 16. From frame 72 skipping stops, so the last step always
                // gets its frames.
                if (keyCode == 0 || animFrame >= 72)
                    break;
                animFrame += 8 - (animFrame & 7);
                break;
            }
    }

    void drawStart(Graphics graphics) {
        int color = 0xff6b6bad;
        // The first pass draws a darker copy one pixel lower, the second the cyan text on top.
        for (int i = 0; i < 2; i++) {
            graphics.setColor(color);
            drawText(graphics, 0, panelY + 24 - i, -1, getString(5), 0, 1);
            graphics.setColor(color);
            // Shows 9 - frame/8: "09" on frames 0-7, down to "00" on frames 72-77.
            drawText(graphics, 0, panelY + 42 - i, -1, new StringBuffer().append("0").append(9 - (animFrame >> 3)).toString(), 0, 1);
            color = 0xff00ffff;
        }
    }

    void showGameOver() {
        setFlags(0);
    }

    void drawGameOver(Graphics graphics) {
        int color = 0xff6b6bad;
        // draw GAME OVER
        for (int i = 0; i < 2; i++) {
            graphics.setColor(color);
            drawText(graphics, 0, panelY + 24 - i, -1, "GAME OVER", 0, 1);
            color = 0xff00ffff;
        }
        // After 32 frames stores the score (not in mode 3) and returns to the title.
        if (animFrame == 32) {
            insertRecord(0);
            nextScene = 0;
        }
    }

    void startNewGame() {
        // Reuses the choice bytes as [0] entries still not completed, [1] the value just picked
        // and [2] the result page.
        choices = new byte[3];
        // result type
        choices[2] = 0;
        choices[1] = (byte) readSaveField(3, 1);
        writeSaveField(281 + choices[1], 1, 1);
        // remaining
        choices[0] = 6;
        // The pick is flagged first, so it is already counted; with three flags set, remaining is
        // 3.
        for (int i = 0; i < 6; i++)
            choices[0] -= readSaveField(281 + i, 1);
        loadStrings(138);
        setImage(8, 98 + choices[1]);
        setImage(6, 125 + choices[1]);
        animFrame = 0;
        bonusAwarded = false;
        setFlags(0);
    }

    void drawResult(Graphics graphics) {
        drawRegionImage(graphics, images[8], -16, 36, 0, 52, 104, 108, 0);
        drawRegionImage(graphics, images[8], 88, 36, 0, 52, 104, 108, 2);
        drawRegionImage(graphics, images[6], 56, 80, 0, 0, 64, 64, 0);
        // text
        int y;
        if (choices[2] != 1) {
            y = 147;
            drawText(graphics, 0, y, -1, getString(1), 1, 1);
        } else
            y = 147;
        String text;
        // While entries remain it shows the count before string 2; otherwise string 3 or, after
        // the first confirm, string 4.
        if (choices[0] > 0) {
            text = new StringBuffer().append(choices[0]).append(" ").toString();
            text = new StringBuffer().append(text).append(getString(2)).toString();
        } else
            text = getString(3 + choices[2]);
        drawText(graphics, 0, y + 17, -1, text, 1, 1);
    }

    void tickResult() {
        // Confirm is ignored until the screen has been up for more than 1000 in units of frames
        // times the frame delay.
        if (!bonusAwarded && animFrame * GameCanvas.frameDelay > 1000) {
            bonusAwarded = true;
            setFlags(6);
        }
        if (bonusAwarded && (keyCode == -7 || keyCode == 8)) {
            keyCode = 0;
            // With every entry done, a confirm goes to the bonus text when on page 1 or when field
            // 280 is set; otherwise it first turns to page 1, which also hides string 1.
            if (choices[0] == 0) {
                if (choices[2] == 1 || readSaveField(280, 1) == 1) {
                    insertRecord(1);
                    nextScene = 53;
                } else if (choices[2] == 0) {
                    choices[2]++;
                }
            } else {
                insertRecord(1);
                nextScene = 0;
            }
        }
    }

    /**
     * mode is state - 9, so 0-3. After zeroing the save span from field 2, it stores the mode in
     * field 2, puts 1 in field 5 for even modes and 2 for odd ones, and sets field 18 so the first
     * pick shuffles.
     */
    int startMode(int mode) {
        writeSaveField(2, 26, 0);
        writeSaveField(2, 1, mode);
        writeSaveField(13, 1, 58);
        writeSaveField(5, 1, 1 + (mode & 1));
        writeSaveField(18, 1, 1);
        return 20;
    }

    /**
     * randomize enemy order
     */
    void shuffleSlots() {
        // Writes the five values other than field 3 into order fields 20-24, cycling upward from a
        // random start and skipping the kept value. Example: start 2, kept 4 gives 3, 5, 0, 1, 2.
        int start = (randomInt() & 0xff) % 6;

        int kept = readSaveField(3, 1);
        for (int i = 0; i < 5; i++) {
            do {
                start++;
                start %= 6;
            } while (start == kept);
            writeSaveField(20 + i, 1, start);
        }
        // Field 25 holds 6 as the sixth entry; position and shuffle request are reset.
        writeSaveField(25, 1, 6);
        writeSaveField(19, 1, 0);
        writeSaveField(18, 1, 0);
    }

    void updateSlot() {
        // Copies the order entry at position field 19 modulo 6 into field 4.
        writeSaveField(4, 1, readSaveField(20 + (readSaveField(19, 1) % 6), 1));
    }

    void showPrompt() {
        setFlags(5);
    }

    void tickPrompt() {
        // Only the back key leaves the records.
        if (keyCode == -6)
            nextScene = 1;
    }

    void drawRecords(Graphics graphics) {
        drawFrame(graphics, 4, 48, 168, 24);
        drawFrame(graphics, 4, 71, 168, 102);
        // States 2-4 show the tables of modes 1-3, each three entries of 6 bytes: a 4-wide number
        // and then a 1-wide icon.
        drawText(graphics, 0, 55, -1, decodeString(139, (1 + state) - 2).toUpperCase(), 1, 1);
        StringBuffer buffer = new StringBuffer(6);
        // draw records
        int x = 21 - 4;
        for (int i = 1; i <= 3; i++) {
            int y = 84 + (i - 1) * (17 + 11);
            drawText(graphics, 46, y + 5, -1, new StringBuffer().append("").append(i).toString(), 1, 0);
            int number = readSaveField(100 + (state - 2) * 18 + (i - 1) * 6, 4);
            int enemyType = readSaveField(100 + (state - 2) * 18 + (i - 1) * 6 + 4, 1);
            buffer.delete(0, 6);
            switch ((state - 2) + 1) {
            case 1:
            case 2:
                buffer.append(formatNumber(number, 6));
                break;
            // The mode 3 table shows number/60 and number%60, then ';': 125 gives formatNumber(2,
            // 2), ':', formatNumber(5, 2), ';'.
            case 3:
                buffer.append(formatNumber(number / 60, 2));
                buffer.append(':');
                buffer.append(formatNumber(number % 60, 2));
                buffer.append(';');
                break;
            }
            drawText(graphics, 84, y + 5, -1, buffer.toString(), 1, 0);
            drawIcon(graphics, 0, x, y, enemyType);
            graphics.setColor(0xffffffff);
            graphics.drawRect(x - 2, y - 2, 23, 23);
            graphics.setColor(0xff000000);
            graphics.drawRect(x - 1, y - 1, 21, 21);
        }
    }

    /**
     * <p>
     * update game records
     * </p>
     * 
     * @param option
     *            1 to record the result also in mode 3
     */
    void insertRecord(int option) {
        // Inserts the value from field 14, with the icon from field 3, into the current mode's
        // three-entry table. It goes in at the first entry it beats or ties, the lower entries
        // shift down and the last drops off; if it beats none, the table is unchanged.
        int mode = readSaveField(2, 1);
        if (mode != 3 || option == 1) {
            int offset = 100 + (mode - 1) * 18;
            int[] numbers = new int[3];
            int[] icons = new int[3];
            for (int i = 0; i < 3; i++) {
                numbers[i] = readSaveField(offset + i * 6, 4);
                icons[i] = readSaveField(offset + i * 6 + 4, 1);
            }
            // Offset 136 is the table of mode 3.
            if (offset == 136) {
                // lower value ranks higher
                for (int i = 0; i < 3; i++) {
                    int number = readSaveField(14, 4);
                    if (number > numbers[i])
                        continue;
                    // Shifts entries i..1 down one; at i = 0, entries 0 and 1 move to 1 and 2.
                    System.arraycopy(numbers, i, numbers, i + 1, 2 - i);
                    numbers[i] = readSaveField(14, 4);
                    System.arraycopy(icons, i, icons, i + 1, 2 - i);
                    icons[i] = readSaveField(3, 1);
                    break;
                }
            } else {
                // higher value ranks higher
                for (int i = 0; i < 3; i++) {
                    int number = readSaveField(14, 4);
                    if (number < numbers[i])
                        continue;
                    System.arraycopy(numbers, i, numbers, i + 1, 2 - i);
                    numbers[i] = readSaveField(14, 4);
                    System.arraycopy(icons, i, icons, i + 1, 2 - i);
                    icons[i] = readSaveField(3, 1);
                    break;
                }
            }
            for (int i = 0; i < 3; i++) {
                writeSaveField(offset + i * 6, 4, numbers[i]);
                writeSaveField(offset + i * 6 + 4, 1, icons[i]);
            }
        }
    }

    void showBonus() {
        loadStrings(136);
        page = 0;
        setFlags(6);
    }

    void tickBonus() {
        // A page turns on confirm or on its own after 32 frames; the frame reset restarts that
        // timer.
        if (keyCode == -7 || keyCode == 8 || animFrame == 32) {
            keyCode = 0;
            animFrame = 0;
            page++;
            // Pages 0-7 are shown; the eighth turn goes back to the title.
            if (page == 8)
                nextScene = 0;
        }
    }

    void drawBonus(Graphics graphics) {
        fillRectColor(graphics, 0, 144, screenWidth, 76, 0xff000000);
        drawText(graphics, 0, 147, -1, getString(page), 1, 1);
    }

    void showProgress() {
        images[6] = ResourceLoader.loadPackedImage(106);
        setFlags(0);
    }

    /**
     * copies the resource of the current frame into the "Resource" record store
     */
    void copyResource() {
        // One resource per frame into record number animFrame; resource 142 is the last and
        // returns to the title.
        int res = 107 + (animFrame - 1);
        // Any failure is ignored and that resource is skipped; the finally closes the store when
        // the copy fails.
        try {
            ResourceLoader resource = ResourceLoader.load(res);
            RecordStore recordStore = RecordStore.openRecordStore("Resource", true);
            try {
                // getRecord throws InvalidRecordIDException when the record is absent, so an
                // existing record is overwritten and a new one is added.
                recordStore.getRecord(animFrame);
                recordStore.setRecord(animFrame, resource.readBytes(resource.length), 0, resource.length);
            } catch (InvalidRecordIDException e) {
                recordStore.addRecord(resource.readBytes(resource.length), 0, resource.length);
            } finally {
                recordStore.closeRecordStore();
            }
        } catch (Exception e) {
        }
        if (res == 142)
            nextScene = 0;
    }

    void drawProgress(Graphics gm) {
        fillRectColor(gm, 0, 0, screenWidth, screenHeight, 0xffffffff);
        drawRegionImage(gm, images[6], 7, 56, 0, 0, 161, 95, 0);
        gm.setColor(0xffff0000);
        gm.drawRoundRect(7, 56 + 110, 161, 10, 4, 4);
        gm.setColor(0x00bebeff);
        // Bar width grows with the frame: at frame 35 it is 35 * 161 / 35 - 2 = 159.
        gm.fillRoundRect(9, 168, animFrame * 161 / 35 - 2, 8, 3, 3);
        gm.setColor(0xff000000);
    }
}
