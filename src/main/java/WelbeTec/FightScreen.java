package WelbeTec;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FightScreen extends GameRenderer {
    /**
     * In modes 0 and 15, this holds the move ordinal from handleKey; in other modes, it keeps the
     * raw key code.
     */
    static int pendingKey;

    // Initial camera offset that centres the 208-pixel arena on screen.
    int originX;
    // Cleared on every key press; once set, the held key is sent again each tick.
    boolean keyArmed;

    // The two fighters (0 and 1) and their linked extras (2 and 3).
    Fighter[] fighters;
    // Index of the leftmost and of the rightmost fighter.
    int leftIndex;
    int rightIndex;
    // Camera bookkeeping: the two fighters' starting distance, and their
    // starting screen positions beyond which the camera follows them.
    int gap;
    int scrollMin;
    int scrollMax;

    // Loading step for resources, images and actors.
    int loadingStep = 0;
    // Players' wins, the current round number, and the round timer.
    int round;
    int timer;
    int leftWins;
    int rightWins;

    // Character ordinals read from the save data.
    int leftChoice;
    int rightChoice;
    // Current high-level mode (fight, round result, transition, menus, ...).
    static int mode;

    // Scratch buffers reused every tick by the hit-testing routines.
    byte[] hitBoxA;
    byte[] hitBoxB;
    byte[] hitData;
    // 8x8 table of action-type pairs looked up while resolving collisions.
    byte[] matchTable;
    // Screen-space hit flashes: { ttl, x, y } per effect slot.
    int[] effects;

    // Score shown in the HUD and handed over to the results screen.
    static int score;
    // Elapsed match time for the time-attack mode.
    static int minutes;
    static int seconds;
    // Running round counter for the endurance mode.
    static int roundCount;
    // Selected game mode: 0 practice, 1 scores points, 2 counts rounds, 3 counts time.
    int gameType;

    // Health and the number of rounds needed to take the match.
    int savedHealth;
    int roundsToWin;
    // The computed frame time, and the shift applied to scored points.
    int frameDelay;
    int pointShift;

    // Active popup menu, the practice opponent's action, and the countdown
    // between its repeats.
    Level menu;
    int practiceAction;
    int practiceWait;
    // Last facing seen for player 0 in practice, to detect a side change.
    int lastSide;

    // Move script: start and length of every step, and the step data.
    byte[] scriptSteps;
    byte[] scriptData;
    // Current script step, read position, end position, remaining delay and key.
    int scriptStep;
    int scriptPos;
    int scriptEnd;
    int scriptDelay;
    int scriptKey;
    // Icon layout of the move list.
    byte[] moveList;
    int leadIndex;
    boolean flashing;
    // Round-transition pixel mask and its dissolve block dimensions.
    byte[] transitionData;
    int blockSize;
    int blocksPerRow;
    int transitionStep;

    public void releaseImages() {
        // Fighter data is released before the slots are cleared, and the HUD images are loaded
        // again at the end.
        super.releaseImages();
        fighters[0].releaseData();
        fighters[1].releaseData();
        fighters[2].releaseData();
        fighters[3].releaseData();
        fighters[0] = null;
        fighters[1] = null;
        fighters[2] = null;
        fighters[3] = null;
        Fighter.releaseTables();
        hitBoxA = null;
        hitBoxB = null;
        hitData = null;
        matchTable = null;
        effects = null;
        if (menu != null) {
            menu.releaseImages();
            menu = null;
        }
        GameRenderer.loadHudImages();
    }

    public FightScreen() {
        // Subtraction binds before the shift: a 176-pixel screen gives (208 - 176) / 2 = 16.
        originX = 208 - GameRenderer.screenWidth >> 1;
    }

    public int prepare() {
        // Returns -2 while loading and -1 once startRound has run. Steps 5..8 and 10 repeat until
        // their loader returns true.
        boolean advance = true;
        switch (loadingStep) {
            case 0:
                // Set up data and place the players.
                loadStrings(137);
                GameRenderer.setFrameDelay(50);
                createFighters();
                leftChoice = GameRenderer.readSaveField(3, 1);
                rightChoice = GameRenderer.readSaveField(4, 1);
                gameType = GameRenderer.readSaveField(2, 1);
                leftWins = 0;
                rightWins = 0;
                round = 0;
                fighters[0].setIndex(leftChoice);
                fighters[1].setIndex(rightChoice);
                // The extras use the character ordinal offset by 9.
                fighters[2].setIndex(leftChoice + 9);
                fighters[3].setIndex(rightChoice + 9);
                score = GameRenderer.readSaveField(6, 4);
                minutes = GameRenderer.readSaveField(10, 1);
                seconds = GameRenderer.readSaveField(11, 1);
                savedHealth = GameRenderer.readSaveField(13, 1);
                roundsToWin = GameRenderer.readSaveField(5, 1);
                pointShift = GameRenderer.readSaveField(60, 1);
                roundCount = GameRenderer.readSaveField(19, 1);
                // For example, a stored 10 gives 1000 / 16 = 62 ms per tick.
                frameDelay = 1000 / (GameRenderer.readSaveField(61, 1) + 6);
                break;
            case 1:
                // Load the images that depend on the chosen characters.
                GameRenderer.setImage(6, 91 + leftChoice);
                break;
            case 2:
                GameRenderer.setImage(7, 91 + rightChoice);
                break;
            case 3:
                GameRenderer.setImage(8, 98 + rightChoice);
                break;
            case 4:
                // Prerender the full-width HUD so per-frame updates stay cheap.
                buildHud();
                break;
            case 5:
            case 6:
            case 7:
            case 8:
                // Load the four fighters step by step.
                advance = fighters[loadingStep - 5].initStep();
                break;
            case 9:
                // Load the shared hit-resolution table.
                matchTable = GameRenderer.decodeResource(108);
                break;
            case 10:
                advance = Fighter.loadStep();
                break;
            case 11:
                // Begin the match.
                startRound();
                return -1;
            default:
                break;
        }

        if (advance) {
            loadingStep++;
            // Each new step restarts the fighters' own loading sub-step.
            Fighter.initStep = 0;
        }
        return -2;
    }

    // Pre-renders the full-width HUD (rounds, names, portraits, timer/score)
    // into an off-screen image so it's a single blit each frame.
    void buildHud() {
        GameRenderer.images[10] = Image.createImage(GameRenderer.screenWidth, 48);
        Graphics g = GameRenderer.images[10].getGraphics();
        GameRenderer.fillRectColor(g, 0, 0, GameRenderer.screenWidth, 48, 0xFF000000);

        // Placement of the round markers depends on how many rounds decide the match.
        int x0;
        int sx;
        int step;
        int ty;
        int markWidth;
        if (gameType > 0) {
            // Odd round counts start the markers one pixel further left. Each further marker moves
            // 7 pixels outward on both sides.
            x0 = 7 - (roundsToWin & 1);
            sx = GameRenderer.screenWidth - 14;
            ty = 127;
            markWidth = 7;
            if (roundsToWin == 1) {
                ty = 216;
                markWidth = 8;
            }
            for (int i = 0; i < roundsToWin; i++) {
                step = ty - i * 7;
                GameRenderer.drawRegionImage(g, GameRenderer.images[0], x0, 3, step, 46, markWidth, 8, 0);
                GameRenderer.drawRegionImage(g, GameRenderer.images[0], sx, 3, step, 46, markWidth, 8, 2);
                x0 -= 7;
                sx += 7;
            }
            GameRenderer.drawText(g, 2, 13, GameRenderer.screenWidth, getString(leftChoice), 1, 0);
            GameRenderer.drawText(g, 0, 13, GameRenderer.screenWidth - 2, getString(rightChoice), 1, 2);
            GameRenderer.drawRegionImage(g, GameRenderer.images[0], 2, 25, leftChoice * 20, 0, 20, 20, 0);
            GameRenderer.drawRegionImage(g, GameRenderer.images[0], 154, 25, rightChoice * 20, 0, 20, 20, 2);
            drawScore(g);
        } else {
            drawFrame(g, 0, 12, GameRenderer.screenWidth, 24);
        }
    }

    void drawHudPart(int n) {
        Graphics g = GameRenderer.images[10].getGraphics();
        switch (n) {
            case 0:
                // Timer.
                drawTimer(g);
                return;
            case 1:
            case 2:
                // Score.
                drawScore(g);
                return;
            case 3:
            case 4:
                // Health bars.
                drawHealthBars(g);
                return;
            case 5:
            case 6:
                // Rounds won.
                drawRoundMarker(g, n - 5);
                return;
            case 7:
                // Health-bar frames.
                drawHealthFrames(g);
                return;
            case 8:
                // Recorded inputs.
                drawInputs(g);
                return;
            default:
                return;
        }
    }

    // Creates the two fighters and their linked extras (2 and 3), and pairs
    // the fighters as opponents.
    void createFighters() {
        // Only fighters 0 and 1 are paired as opponents here.
        fighters = new Fighter[4];
        fighters[0] = new Fighter(0, originX, 192);
        fighters[1] = new Fighter(1, originX, 192);
        fighters[2] = new Fighter(2, originX, 192);
        fighters[3] = new Fighter(3, originX, 192);
        fighters[0].linked = fighters[2];
        fighters[1].linked = fighters[3];
        fighters[0].opponent = fighters[1];
        fighters[1].opponent = fighters[0];
    }

    // Allocates the per-match buffers, then starts practice mode or the first round.
    void startRound() {
        loadingStep = 0;
        GameRenderer.setFrameDelay(frameDelay);
        hitBoxA = new byte[4];
        hitBoxB = new byte[4];
        hitData = new byte[3];
        // reserve space for effects
        effects = new int[8];
        // Practice mode skips loadBlend and the round sequence.
        if (gameType == 0) {
            startPractice();
            return;
        }
        fighters[1].loadBlend(pointShift, roundCount);
        beginRound();
    }

    public void paintLayer(Graphics g) {
        g.setColor(0xFF000000);
        int n = 193;
        GameRenderer.fillRectColor(g, 0, n, GameRenderer.screenWidth, GameRenderer.screenHeight - n, 0xff000000);
        // Draw the scrolling background image.
        drawBackground(g);
        if (mode == 1) {
            drawFlash(g);
        }
        // Draw the fighters with the leading one on top; shadows are skipped
        // while the screen flashes.
        if (!flashing) {
            // The leading fighter is drawn last, so it appears on top.
            fighters[1 - leadIndex].drawShadow(g);
            fighters[leadIndex].drawShadow(g);
        }
        fighters[1 - leadIndex].drawSprite(g);
        fighters[leadIndex].drawSprite(g);

        // Draw the linked extras when active.
        if (fighters[2].currentAction != -1) {
            fighters[2].drawSprite(g);
        }
        if (fighters[3].currentAction != -1) {
            fighters[3].drawSprite(g);
        }
        // Draw hits.
        drawEffects(g);
        // Hud part - such as score etc...
        GameRenderer.drawRegionImage(g, GameRenderer.images[10], 0, 0, 0, 0, GameRenderer.screenWidth, 48, 0);

        // Draw the mode-specific overlay.
        switch (mode) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                // The title.
                drawStatus(g);
                break;
            case 8:
                // Draw the current match results.
                drawResults(g);
                break;
            case 9:
            case 10:
                // Draw round change effect.
                drawTransition(g);
                break;

            case 15:
                // Draw the recorded inputs.
                drawHudPart(8);
                break;
            case 16:
            case 17:
                // Draw the move list.
                drawMoveList(g);
                break;

            case 21:
            case 23:
                // Draw the active menu if opened.
                menu.drawItems(g);
                break;
            default:
                break;
        }
    }

    public void paintOverlay(Graphics g) {
        // Draw the versus panel on the first loading step.
        if (loadingStep == 1) {
            GameRenderer.fillRectColor(g, 0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight, 0xff000000);
            GameRenderer.drawHudBars(g, 10);
            drawFrame(g, 4, 48, 168, 24);
            drawFrame(g, 4, 71, 168, 102);
            drawPortrait(g, 21, 86, leftChoice, 1);
            GameRenderer.drawText(g, 15, 137, 0xffffffff, getString(leftChoice), 1, 0);
            drawPortrait(g, 117, 86, rightChoice, 3);
            GameRenderer.drawText(g, 111, 137, 161, getString(rightChoice), 1, 2);
            drawPortrait(g, 69, 86, 9, 0);
            if (gameType != 0) {
                GameRenderer.drawText(g, 0, 154, 0xffffffff, getString(16) + " " + (roundCount + 1), 1, 1);
            }
            GameRenderer.freeImages();
        }
        // Draw resource loading bar
        GameRenderer.fillRectColor(g, 11, 55, loadingStep * 14, 10, 12500735);
    }

    // Marks a round won by the given side with a small cross.
    void drawRoundMarker(Graphics g, int side) {
        int x;
        if (side == 0) {
            // Must be called after the win is counted. The first left win is drawn at x 8, the
            // second at 2. The first right win is drawn at screenWidth - 12, each further one 6
            // pixels to the right.
            x = 14 - leftWins * 6;
        } else {
            x = GameRenderer.screenWidth - 12 + (rightWins - 1) * 6;
        }
        GameRenderer.fillRectColor(g, x + 1, 5, 2, 4, -8704);
        GameRenderer.fillRectColor(g, x, 6, 4, 2, -8704);
    }

    // Blacks out the lost part of both health bars.
    void drawHealthBars(Graphics g) {
        // Full health is 58 pixels. The left bar is blacked from its left end and the right bar
        // from its right end; for example, health 40 blacks 18 pixels.
        GameRenderer.fillRectColor(g, 17, 6, 58 - fighters[0].health, 2, 0xff000000);
        GameRenderer.fillRectColor(g, 101 + fighters[1].health, 6, 58 - fighters[1].health, 2, 0xff000000);
    }

    // Draws the health-bar frames and the bars.
    void drawHealthFrames(Graphics g) {
        GameRenderer.drawRegionImage(g, GameRenderer.images[0], 14, 3, 134, 46, 64, 8, 0);
        GameRenderer.drawRegionImage(g, GameRenderer.images[0], GameRenderer.screenWidth - 78, 3, 134, 46, 64, 8, 2);
        drawHealthBars(g);
    }

    // Draws the round countdown timer.
    void drawTimer(Graphics g) {
        GameRenderer.fillRectColor(g, GameRenderer.screenWidth - 17 >> 1, 13, 17, 10, 0xff000000);
        GameRenderer.drawText(g, 0, 13, GameRenderer.screenWidth - 1, formatNumber(timer, 2), 1, 1);
    }

    // Draws the score-or-time field (time field only in time-attack mode).
    void drawScore(Graphics g) {
        StringBuffer s = new StringBuffer(6);
        switch (gameType) {
            case 1:
                // Score.
                s.append(formatNumber(score, 6));
                break;
            case 2:
                // Endurance.
                s.append(formatNumber(roundCount, 6));
                break;
            case 3:
                // Total time.
                s.append(formatNumber(minutes, 2));
                s.append(':');
                s.append(formatNumber(seconds, 2));
                s.append(';');
                break;
            default:
                break;
        }
        // (screenWidth - 53) / 2 centres the 53-pixel field.
        GameRenderer.fillRectColor(g, GameRenderer.screenWidth - 53 >> 1, 25, 53, 10, 0xff000000);
        GameRenderer.drawText(g, GameRenderer.screenWidth - 53 >> 1, 25, 0xffffffff, s.toString(), 1, 0);
    }

    void drawBackground(Graphics g) {
        // The 104-pixel image is drawn twice, the second time with transform 2, to span the
        // 208-pixel arena.
        GameRenderer.drawRegionImage(g, GameRenderer.images[8], -GameRenderer.cameraX, 48, 0, 4, 104, 156, 0);
        GameRenderer.drawRegionImage(g, GameRenderer.images[8], -GameRenderer.cameraX + 104, 48, 0, 4, 104, 156, 2);
    }

    void drawEffects(Graphics g) {
        for (int i = 0; i < 8; i += 4) {
            int n = effects[i];
            if (n > 0) {
                // The frame row is (3 - ttl) * 16, so ttl 3, 2 and 1 give rows 0, 16 and 32.
                // Subtracting 8 centres the 16-pixel spark on its stored midpoint.
                GameRenderer.drawRegionImage(g, GameRenderer.images[0],
                        effects[i + 1] - GameRenderer.cameraX - 8, effects[i + 2], 224, 3 - n << 4, 16, 16, 0);
            }
        }
    }

    void drawFlash(Graphics g) {
        GameRenderer.writeSaveField(297, 1, 1);
        // The red fill appears on animFrame 0 and 2 only. flashing keeps its last value outside
        // mode 1.
        flashing = GameRenderer.animFrame < 4 && (GameRenderer.animFrame & 1) == 0;
        if (flashing) {
            GameRenderer.fillRectColor(g, 0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight, 0xffff0000);
        }
    }

    // Stores the key and, during a fight or practice, maps it to a move
    // ordinal for player 0; -7 opens the pause menu.
    public void handleKey(int key) {
        keyArmed = false;
        pendingKey = key;
        switch (mode) {
            case 0:
            case 15:
                // Keys map to move ordinals 1..10. Any other key becomes 0, and nothing is
                // recorded.
                switch (pendingKey) {
                    // -7 opens the pause menu (mode 20). The case falls into default, so the key
                    // becomes 0 and is not recorded.
                    case -7:
                        mode = 20;
                        clearStrings();
                        // Fall through: the key itself is discarded.
                    default:
                        pendingKey = 0;
                        break;
                    case 1:
                        pendingKey = 3;
                        break;
                    case 2:
                        pendingKey = 5;
                        break;
                    case 5:
                        pendingKey = 1;
                        break;
                    case 6:
                        pendingKey = 7;
                        break;
                    case 8:
                        pendingKey = 9;
                        break;
                    case 9:
                        pendingKey = 4;
                        break;
                    case 10:
                        pendingKey = 2;
                        break;
                    case 11:
                        pendingKey = 6;
                        break;
                    case 12:
                        pendingKey = 8;
                        break;
                    case 35:
                    case 42:
                        pendingKey = 10;
                        break;
                }
                if (pendingKey != 0) {
                    fighters[0].recordInput(pendingKey);
                }
                break;
            default:
                break;
        }
    }

    // Clears the key on release unless a menu is open.
    public void releaseKey() {
        // In menu modes the key is kept on release, so the menu update still reads it. Otherwise
        // both the key and player 0's input are cleared.
        switch (mode) {
            case 21:
            case 23:
                break;
            default:
                pendingKey = 0;
                fighters[0].recordInput(0);
                break;
        }
    }

    public void update() {
        // A round-end flag left in the save data ends the round.
        if (GameRenderer.readSaveField(297, 1) == 1) {
            // drawFlash writes this field on each paint in mode 1. The update after such a paint
            // therefore sets mode 1 again and clears the field.
            mode = 1;
            GameRenderer.writeSaveField(297, 1, 0);
        }

        // Resolve hits between the fighters and their extras.
        if (mode < 20) {
            // Hits are not resolved in the menu modes (20 and up).
            resolveAllHits();
        }

        switch (mode) {
            case 0:
                // Fight.
                updateFight();
                break;
            case 1:
                // Decide the round result.
                decideRound();
                break;
            case 2:
                finishTitle();
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                updateCountdown();
                break;
            case 8:
                // Count the bonus.
                countBonus();
                break;
            case 9:
            case 10:
                updateTransition();
                break;
            case 15:
                updatePractice();
                break;
            case 16:
            case 17:
                // Scripted move demo.
                updateScript();
                break;
            // Menu modes return before the fighters, camera and effects are updated, so the match
            // stays frozen behind the menu.
            case 20:
            case 22:
                // Open a popup menu.
                openMenu();
                return;
            case 21:
                updatePauseMenu();
                return;
            case 23:
                updateMoveListMenu();
                return;
            case 24:
                resumeFight();
                return;
            default:
                break;
        }

        // Find the left and the right fighter.
        if (fighters[0].posX > fighters[1].posX) {
            rightIndex = 0;
            leftIndex = 1;
        } else {
            rightIndex = 1;
            leftIndex = 0;
        }

        fighters[0].tick();
        fighters[1].tick();
        updateExtras();
        if (scrollCamera()) {
            fighters[0].clampPosition();
            fighters[1].clampPosition();
        }
        // Overlapping region-12 boxes are resolved by the leftmost fighter.
        if (hitTest(0, 12, 1, 12)) {
            fighters[leftIndex].resolveCollision();
        }
        tickEffects();
        updateLead();
    }

    // Puts the fighter with the higher action type on top.
    void updateLead() {
        int a = fighters[0].actionType;
        int b = fighters[1].actionType;
        // The top fighter changes only when one of them is in an action type above 1. On equal
        // types, fighter 0 goes on top.
        if (a > 1 || b > 1) {
            if (a >= b) {
                leadIndex = 0;
            } else {
                leadIndex = 1;
            }
        }
    }

    // Resolves an attacker/defender type pair through the match table and
    // post-checks stances.
    int matchType(int a, int b) {
        // The index is attacker type times 8 plus defender type, so both action types must lie in
        // 0..7 to stay inside the 64-byte table. For example, types 2 and 5 read entry 21.
        int t = matchTable[(fighters[a].actionType << 3) + fighters[b].actionType];
        switch (t) {
            case 2:
                // Results 2 and 6 mirror each other. A stance of 3 on the side being hit raises
                // them to 5 and 9, which resolveHits treats alike after the swap.
                if (fighters[b].stance == 3) {
                    t = 5;
                }
                break;
            case 6:
                if (fighters[a].stance == 3) {
                    t = 9;
                }
                break;
            default:
                break;
        }
        return t;
    }

    // True if fighter atk's `rt` hit region touches fighter dfd's `lt` region.
    boolean hitTest(int atk, int rt, int dfd, int lt) {
        int rn = fighters[atk].getBoxValue(rt);
        // A negative box value means the pose has no such region, and the test fails without
        // reading any box.
        if (rn >= 0) {
            int ln = fighters[dfd].getBoxValue(lt);
            if (ln >= 0) {
                int x1 = fighters[atk].posX;
                int y1 = fighters[atk].posY;
                int x2 = fighters[dfd].posX;
                int y2 = fighters[dfd].posY;
                // hitBoxA and hitBoxB are shared scratch, so their contents hold only until the
                // next hitTest or spawnEffect call.
                fighters[atk].getPoseOffset(rn, hitBoxA);
                fighters[dfd].getPoseOffset(ln, hitBoxB);

                // Boxes are offsets {left, top, right, bottom} from the fighter position. Edges
                // that only touch count as an overlap.
                return x1 + hitBoxA[2] >= x2 + hitBoxB[0]
                        && x1 + hitBoxA[0] <= x2 + hitBoxB[2]
                        && y1 + hitBoxA[3] >= y2 + hitBoxB[1]
                        && y1 + hitBoxA[1] <= y2 + hitBoxB[3];
            }
        }
        return false;
    }

    // Resolves hits between fighters a and b by their action-type pair.
    // Returns true if any hit occurred.
    boolean resolveHits(int a, int b) {
        int type = matchType(a, b);
        boolean hit = false;
        int atk;
        int dfd;

        // A match result of 6 or more means b attacks a. The roles are swapped and 4 is
        // subtracted, so 6..9 reuse cases 2..5; for example, the mirrored stance result 9 becomes
        // 5.
        if (type >= 6) {
            atk = b;
            dfd = a;
            type -= 4;
        } else {
            atk = a;
            dfd = b;
        }

        switch (type) {
            case 1:
                hit = false;
                // Both directions are tested, so both fighters can land kind 3 in the same tick.
                if (hitTest(atk, 8, dfd, 0)) {
                    applyHit(atk, 3, dfd);
                    hit = true;
                }
                if (hitTest(dfd, 8, atk, 0)) {
                    applyHit(dfd, 3, atk);
                    hit = true;
                }
                break;
            case 2:
                if (hitTest(atk, 8, dfd, 0)) {
                    applyHit(atk, 3, dfd);
                    hit = true;
                }
                break;
            case 3:
            case 4:
                // The defender's region 4 is tested before its region 0. When both are touched,
                // the defender applies kind 1 to the attacker and the attacker's kind-3 hit is
                // skipped.
                if (hitTest(atk, 8, dfd, 4)) {
                    applyHit(dfd, 1, atk);
                    hit = true;
                } else if (hitTest(atk, 8, dfd, 0)) {
                    applyHit(atk, 3, dfd);
                    hit = true;
                }
                break;
            case 5:
                // Same priority one level deeper: region 8, then region 4, then region 0. Only the
                // first match is applied.
                if (hitTest(atk, 8, dfd, 8)) {
                    applyHit(atk, 2, dfd);
                    hit = true;
                } else if (hitTest(atk, 8, dfd, 4)) {
                    applyHit(dfd, 1, atk);
                    hit = true;
                } else if (hitTest(atk, 8, dfd, 0)) {
                    applyHit(atk, 3, dfd);
                    hit = true;
                }
                break;
            default:
                break;
        }
        return hit;
    }

    // Fighter index hits target with the given hit kind: scores the hit,
    // updates health, ends the round on a knockout and spawns a hit flash.
    void applyHit(int index, int type, int target) {
        // Points are the fillHit value scaled by 2^pointShift; for example, 5 with a shift of 2
        // gives 20.
        int points = fighters[index].fillHit(type, hitData) << pointShift;
        if (mode != 0) {
            // Outside the fight mode, the third hit byte is cleared before the target sees it.
            hitData[2] = 0;
        }
        int result = fighters[target].applyHit(hitData);
        // Only hits dealt by player 0 or its extra (even index) add to the score, and only in the
        // points mode.
        if (gameType == 1 && (index & 1) == 0) {
            score += points;
            drawHudPart(1);
        }
        if (result > 0) {
            drawHudPart(3);
            // A result of 2 ends the round. Mode 1 with animFrame 0 starts the red flash in
            // drawFlash.
            if (result == 2) {
                mode = 1;
                GameRenderer.animFrame = 0;
            }
        }
        // Sparks are spawned only for indexes 0 and 1, because effects holds exactly two 4-int
        // slots.
        if (type == 3 && index < 2) {
            spawnEffect(index);
        }
    }

    // Allocates a 4-tick spark at fighter n's damage-box midpoint.
    void spawnEffect(int n) {
        int v = fighters[n].getBoxValue(8);
        // The slot base is 0 for fighter 0 and 4 for fighter 1. Any other n would run past the
        // 8-int array.
        int b = n << 2;
        fighters[n].getPoseOffset(v, hitBoxA);
        // applyHit runs before tickEffects in the same update, so the painter first sees 3, then 2
        // and 1.
        effects[b] = 4;
        effects[b + 1] = fighters[n].posX + (hitBoxA[0] + hitBoxA[2] >> 1);
        effects[b + 2] = fighters[n].posY + hitBoxA[1];
    }

    // Resolves hits of the extras first; the fighters' own hit test is
    // skipped once an extra has hit a fighter.
    void resolveAllHits() {
        boolean hit = true;
        boolean flag = true;
        if (fighters[2].currentAction != -1) {
            boolean pending = true;
            // An extra-versus-extra hit skips extra 3's check against its opponent, but not the
            // fighters' own check.
            if (fighters[3].currentAction != -1 && resolveHits(2, 3)) {
                pending = false;
                flag = false;
            }
            // opponent.playerSide is used as the index of the fighter to test against.
            if (pending && resolveHits(2, fighters[2].opponent.playerSide)) {
                hit = false;
            }
        }
        if (flag && fighters[3].currentAction != -1 && resolveHits(3, fighters[3].opponent.playerSide)) {
            hit = false;
        }
        if (hit) {
            resolveHits(0, 1);
        }
    }

    // Advances the two extras by one Fighter tick.
    void updateExtras() {
        if (fighters[2].currentAction != -1) {
            fighters[2].tick();
        }
        if (fighters[3].currentAction != -1) {
            fighters[3].tick();
        }
    }

    // Fight tick: counts the timer down, repeats the held key and runs both fighters.
    void updateFight() {
        // The timer drops once every 16 ticks; at 62 ms per tick, that is about one step per
        // second. In time-attack mode, each step also counts one second of match time.
        if ((GameRenderer.animFrame & 15) == 0) {
            timer--;
            drawHudPart(0);
            if (gameType == 3) {
                seconds++;
                if (seconds >= 60) {
                    minutes++;
                    seconds = 0;
                }
                drawHudPart(2);
            }
            // When the timer reaches 0, the round is handed to decideRound. The rest of this
            // update still moves the fighters.
            if (timer <= 0) {
                mode = 1;
                return;
            }
        }
        // The press itself was already recorded by handleKey, so the first tick after a press
        // skips the repeat. Later ticks re-record the held key.
        if (keyArmed) {
            fighters[0].recordInput(pendingKey);
        }
        keyArmed = true;
        fighters[0].findMatch();
        fighters[1].advanceMove();
    }

    // Repositions the world camera so that both fighters remain visible.
    // Returns true if a fighter touches a screen edge.
    boolean scrollCamera() {
        int left = fighters[leftIndex].posX - GameRenderer.cameraX;
        int right = fighters[rightIndex].posX - GameRenderer.cameraX;
        int margin = left + fighters[leftIndex].bodyBox[0];
        int marginR = right + fighters[rightIndex].bodyBox[2];
        boolean engage = false;
        if (margin <= 0) {
            engage = true;
        }
        boolean exceeds = marginR > GameRenderer.screenWidth - 1;
        boolean soft = true;
        // When both fighters touch opposite edges, the camera stays put and the caller clamps the
        // fighters instead.
        if (engage && exceeds) {
            soft = false;
        }
        if (soft) {
            int delta;
            if (right - left > gap) {
                // Shifts bind after addition and subtraction, so mid is (left + right) / 2 and the
                // camera moves half the remaining offset per tick. For example, mid 100 on a
                // 176-pixel screen (centre 88) moves the camera by 6.
                int mid = left + right >> 1;
                int screenMid = GameRenderer.screenWidth >> 1;
                if (mid != screenMid) {
                    GameRenderer.cameraX += mid - screenMid >> 1;
                }
            } else {
                // Within the starting gap, the camera moves only when a fighter leaves the band
                // between the starting screen positions, and then by exactly the overshoot.
                delta = right - scrollMax;
                if (delta > 0) {
                    GameRenderer.cameraX += delta;
                } else {
                    delta = left - scrollMin;
                    if (delta < 0) {
                        GameRenderer.cameraX += delta;
                    }
                }
            }
            // The camera range is 0..208 - screenWidth, so the view stays inside the 208-pixel
            // arena.
            if (GameRenderer.cameraX < 0) {
                GameRenderer.cameraX = 0;
            } else {
                delta = 208 - GameRenderer.screenWidth;
                if (GameRenderer.cameraX > delta) {
                    GameRenderer.cameraX = delta;
                }
            }
        }
        return engage || exceeds;
    }

    // Counts the hit-flash timers down.
    void tickEffects() {
        for (int i = 0; i < 8; i += 4) {
            if (effects[i] > 0) {
                effects[i]--;
            }
        }
    }

    // Resets both fighters' positions and state to their starting values,
    // and hides the linked extras.
    void resetPositions() {
        GameRenderer.cameraX = originX;
        for (int i = 0; i < 2; i++) {
            fighters[i].posX = fighters[i].baseX;
            fighters[i].posY = fighters[i].baseY;
            fighters[i].facing = i;
            fighters[i].bodyBoxIndex = -1;
            fighters[i].pendingAction = -1;
            fighters[i].linked.posY = GameRenderer.screenHeight;
            fighters[i].linked.currentAction = -1;
            fighters[i].linked.pendingAction = -1;
        }
        fighters[1].health = 58;
        // Player 0 starts every round with savedHealth, and player 1 with the full 58.
        fighters[0].health = savedHealth;
        Fighter.inputHistory[0] = 0;
        Fighter.historyPos = 0;
        fighters[0].setAction(20);
        fighters[1].holdTimer = 0;
        fighters[1].moveCursor = -2;
        fighters[1].moveLimit = 0;
        fighters[1].weightRow = 0;
        fighters[1].setAction(20);
        // The camera band and the gap come from the starting positions, taken relative to originX.
        gap = fighters[1].baseX - fighters[0].baseX;
        scrollMin = fighters[0].baseX - originX;
        scrollMax = fighters[1].baseX - originX;
    }

    // Starts the next round: resets positions and the timer, redraws the HUD
    // and opens with a transition.
    void beginRound() {
        round++;
        pendingKey = 0;
        // Each round's timer starts at 30 steps.
        timer = 30;
        GameRenderer.animFrame = 0;
        resetPositions();
        drawHudPart(0);
        drawHudPart(7);
        startTransition(0);
        GameRenderer.playMusic(148);
    }

    // Round title: after 19 ticks the fight starts.
    void finishTitle() {
        // The fight begins once animFrame reaches 19 after the title.
        if (GameRenderer.animFrame == 19) {
            GameRenderer.animFrame = 0;
            mode = 0;
            pendingKey = 0;
        }
    }

    // Returns 0 if player 0 has more health, 1 if player 1 has, 2 on a tie.
    int compareHealth() {
        int mine = fighters[0].health;
        int theirs = fighters[1].health;
        if (theirs == mine) {
            return 2;
        }
        if (theirs > mine) {
            return 1;
        }
        return 0;
    }

    // Once both fighters are in action 20 or 2, decides the round and picks
    // the result mode.
    void decideRound() {
        int act = fighters[0].currentAction;
        int act2 = fighters[1].currentAction;
        GameRenderer.setFrameDelay(300);
        fighters[0].recordInput(0);
        // Until both fighters settle in action 20 or 2, every call returns early at 300 ms per
        // tick. frameDelay is restored only once the result is set.
        if ((act != 20) && (act != 2)) {
            return;
        }

        if ((act2 != 20) && (act2 != 2)) {
            return;
        }

        boolean leftDown = act == 2;
        boolean rightDown = act2 == 2;
        // The winner takes pose 0, and the loser, or both on a draw, take pose 3. A fighter
        // already in action 2 keeps it.
        int leftPose = 3;
        int rightPose = 3;
        GameRenderer.animFrame = 0;
        int healthLeft = fighters[0].health;
        switch (compareHealth()) {
            case 0: // Player 0 wins.
                mode = 3;
                leftWins++;
                GameRenderer.playMusic(147);
                drawHudPart(5);
                leftPose = 0;
                if (gameType == 2) {
                    // In endurance mode, the remaining timer tops up player 0's health for the
                    // next match, capped at the full 58. For example, 40 health with 25 left gives
                    // 58.
                    savedHealth = healthLeft + timer;
                    if (savedHealth > 58) {
                        savedHealth = 58;
                    }
                }
                break;
            case 1: // Player 1 wins.
                mode = 4;
                rightWins++;
                GameRenderer.playMusic(146);
                drawHudPart(6);
                rightPose = 0;
                break;
            case 2: // Draw.
                if (leftDown) {
                    mode = 6;
                } else {
                    mode = 5;
                }
                break;
            default:
                break;
        }
        if (!leftDown) {
            fighters[0].setAction(leftPose);
        }
        if (!rightDown) {
            fighters[1].setAction(rightPose);
        }
        GameRenderer.setFrameDelay(frameDelay);
        // On a timeout, mode 7 replaces the result mode. Wins, music and markers have already been
        // applied, and updateCountdown later maps 7 to 3, 4 or 5 by health.
        if (timer == 0) {
            mode = 7;
        }
    }

    // Waits 20 ticks after a round result, then moves on.
    void updateCountdown() {
        if (GameRenderer.animFrame >= 20) {
            GameRenderer.animFrame = 0;
            switch (mode) {
                case 3: // Player 0 won: count the bonus.
                    mode = 8;
                    break;
                case 7: // Time ran out: show who has more health.
                    // compareHealth returns 0, 1 or 2, giving modes 3, 4 or 5; a timeout never
                    // leads to mode 6.
                    mode = 3 + compareHealth();
                    break;
                default: // Close the round.
                    startTransition(1);
                    break;
            }
        }
    }

    // Stores the mode's result as the score.
    static void saveScore(int type) {
        switch (type) {
            case 2: // Endurance.
                score = roundCount;
                break;
            case 3: // Time attack.
                score = minutes * 60 + seconds;
                break;
            // Other modes keep the score as it is.
            default:
                break;
        }
        GameRenderer.writeSaveField(14, 4, score);
    }

    // Draws the mode-specific label row between the HUDs.
    void drawStatus(Graphics g) {
        // Mode 2 shows string 18 followed by the round number; modes 3..7 show strings 19..23.
        String s = getString(18 + mode - 2) + (mode == 2 ? " " + round : "");
        drawCenteredText(g, s, GameRenderer.screenHeight - 10 >> 1);
    }

    // Counts the remaining health and time into the score; the key 8 or -7
    // counts it all at once.
    void countBonus() {
        int hp = fighters[0].health;
        if ((hp > 0) || (timer > 0)) {
            // Each unit of health, and then of timer, is worth 2^pointShift. For example, a shift
            // of 1 with 30 health and 10 timer left adds 80.
            int n = 1 << pointShift;
            // Counting one unit per tick starts only once animFrame reaches 8.
            if (GameRenderer.animFrame >= 8) {
                if (hp > 0) {
                    hp--;
                    score += n;
                } else if (timer > 0) {
                    timer--;
                    score += n;
                    if (timer == 0) {
                        // Resetting animFrame on the last timer unit gives an 8-tick pause before
                        // the close below.
                        GameRenderer.animFrame = 0;
                    }
                }
            }

            // In mode 8, pendingKey holds the raw key code, because handleKey maps keys only in
            // modes 0 and 15.
            if (pendingKey == 8 || pendingKey == -7) {
                score += hp * n;
                hp = 0;
                score = score + timer * n;
                timer = 0;
                GameRenderer.animFrame = 0;
            }
            fighters[0].health = hp;
            drawHudPart(3);
            drawHudPart(0);
            drawHudPart(1);
            return;
        }

        // With nothing left to count, a key or 8 ticks close the round.
        if (pendingKey == 8 || pendingKey == -7 || GameRenderer.animFrame >= 8) {
            startTransition(1);
        }
    }

    // Draws the results panel.
    void drawResults(Graphics g) {
        int ww = 96;
        int hh = 72;
        int x = GameRenderer.screenWidth - ww >> 1;
        int y = GameRenderer.screenHeight - hh >> 1;
        drawFrame(g, x, y, ww, hh);
        GameRenderer.drawIcon(g, 3, x + 10, y + 8, 0);
        GameRenderer.drawIcon(g, 3, x + 10, y + 28, 1);
        GameRenderer.drawIcon(g, 3, x + 10, y + 48, 2);
        GameRenderer.drawText(g, x + 28, y + 12, 0xffffffff, formatNumber(fighters[0].health, 6), 1, 0);
        GameRenderer.drawText(g, x + 28, y + 32, 0xffffffff, formatNumber(timer, 6), 1, 0);
        GameRenderer.drawText(g, x + 28, y + 52, 0xffffffff, formatNumber(score, 6), 1, 0);
    }

    // Leaves the menu and resumes the fight, or practice mode.
    void resumeFight() {
        loadStrings(137);
        mode = 0;
        if (gameType == 0) {
            mode = 15;
        }
        pendingKey = 0;
        fighters[0].recordInput(0);
    }

    // Opens the popup menu for mode 20 or 22 and moves to its update mode.
    void openMenu() {
        if (mode == 20) {
            menu = new Level(GameRenderer.screenWidth - 144 >> 1, 64, 120, 119, 118);
        } else {
            menu = new Level(GameRenderer.screenWidth - 144 >> 1, 61, 111, 110, 109);
        }
        // Mode 20 becomes 21 and 22 becomes 23, the modes in which the menu is updated and
        // painted.
        mode++;
        pendingKey = 0;
    }

    // Closes the current popup menu and switches to the given mode.
    void closeMenu(int newMode) {
        menu.releaseImages();
        menu = null;
        mode = newMode;
    }

    // Handles the menu opened from mode 20.
    void updatePauseMenu() {
        int result = menu.handleMenuKey(pendingKey);
        pendingKey = 0;
        // Results -3 and -1 leave the menu unchanged. -2 resumes through mode 24, 0 opens the
        // second menu, and 1 plays the whole script.
        switch (result) {
            case -3:
            case -1:
                return;
            case -2:
                closeMenu(24);
                return;
            case 0:
                closeMenu(22);
                return;
            case 1: // Play the whole move script.
                closeMenu(16);
                startScript(-1);
                return;
            case 4: // Practice opponent actions.
                practiceAction = 20;
                break;
            case 5:
                practiceAction = 26;
                break;
            case 6:
                practiceAction = 23;
                break;
            default:
                break;
        }
        // After a practice action is chosen, the menu stays open with its selection reset.
        menu.setCurrent(0, false);
    }

    // Handles the menu opened from mode 22; in practice mode a chosen entry
    // plays that step of the move script.
    void updateMoveListMenu() {
        int result = menu.handleMenuKey(pendingKey);
        pendingKey = 0;
        if (result == -1) {
            return;
        }
        closeMenu(20);
        // -2 returns to the pause menu without a script, and other choices play a step only in
        // practice mode.
        if (gameType == 0 && result != -2) {
            startScript(result);
        }
    }

    // Starts practice mode: the opponent repeats the chosen action.
    void startPractice() {
        practiceAction = 20;
        practiceWait = 4;
        lastSide = 0;
        resetPositions();
        mode = 15;
        GameRenderer.animFrame = 0;
    }

    // Practice tick: clears the input history on a side change, runs player 0
    // and lets the opponent repeat its action.
    void updatePractice() {
        // startPractice sets animFrame to 0, so the pause menu opens when it reaches 1.
        if (GameRenderer.animFrame == 1) {
            mode = 20;
        }
        int side = fighters[0].facing;
        // A change of facing clears the recorded input history.
        if (lastSide != side) {
            lastSide = side;
            Fighter.inputHistory[0] = 0;
            Fighter.historyPos = 0;
        }

        if (keyArmed) {
            fighters[0].recordInput(pendingKey);
        }
        keyArmed = true;
        fighters[0].findMatch();
        practiceWait--;
        // The opponent repeats practiceAction only after the wait and only when checkMove allows
        // it. The next wait is 4, 8 or 3 ticks for actions 20, 23 or 26.
        if (practiceWait <= 0 && fighters[1].checkMove(practiceAction)) {
            fighters[1].setAction(practiceAction);
            switch (practiceAction) {
                case 20:
                    practiceWait = 4;
                    break;
                case 23:
                    practiceWait = 8;
                    break;
                case 26:
                    practiceWait = 3;
                    break;
                default:
                    break;
            }
        }
    }

    // Plays the move script; in mode 16 all 16 steps are played in turn.
    // Any key ends it.
    void updateScript() {
        if (advanceScript()) {
            if (mode == 16) {
                scriptStep++;
                // Mode 16 plays steps 0..15 and stops after the last one. Mode 17 replays its
                // single step until a key is pressed.
                if (scriptStep == 16) {
                    endScript();
                    return;
                }
            }
            playScriptStep(scriptStep);
        }

        if (pendingKey != 0) {
            endScript();
        }
    }

    // Draws player 0's recorded inputs in the HUD.
    void drawInputs(Graphics g) {
        if (GameRenderer.animFrame != 0 && Fighter.inputHistory[0] == 0) {
            return;
        }
        // Draw window background
        drawFrame(g, 0, 12, GameRenderer.screenWidth, 24);
        fighters[0].drawHistory(g);
    }

    // Loads a move script and plays step n; -1 plays all steps from the first.
    void startScript(int n) {
        int next = 123;
        mode = 17;
        // n = -1 loads resource 122 and plays every step from 0 in mode 16. Any other n loads 123
        // and loops step n in mode 17.
        if (n == -1) {
            next = 122;
            mode = 16;
            n = 0;
        }
        loadScript(next);
        playScriptStep(n);
    }

    // Decodes the script data and the move-list layout.
    void loadScript(int n) {
        GameRenderer.initDecoder(n);
        // Two bytes per step: start offset and length.
        scriptSteps = new byte[GameRenderer.getHeaderValue(4) << 1];
        scriptData = new byte[GameRenderer.getHeaderValue(10)];
        GameRenderer.decodeTable(0, scriptSteps, scriptData, GameRenderer.getHeaderValue(4));
        GameRenderer.closeDecoder();
        moveList = GameRenderer.decodeResource(121);
    }

    // Frees all script resources and returns to the popup menu.
    void endScript() {
        scriptSteps = null;
        scriptData = null;
        moveList = null;
        pendingKey = 0;
        // Return to the menu that started the script: mode 16 came from menu 20, and mode 17 from
        // menu 22.
        if (mode == 16) {
            mode = 20;
        } else {
            mode = 22;
        }
        resetPositions();
    }

    // Sets up a script step: resets both fighters, moves the opponent
    // off-screen and, for some steps, pins the fighters and the camera.
    void playScriptStep(int n) {
        resetPositions();
        // Player 1 is parked above the screen during the demo, and advanceScript keeps it 80
        // pixels right of player 0.
        fighters[1].posY = -200;
        scriptStep = n;
        // The step start is read unsigned; the step length is read signed.
        scriptPos = scriptSteps[n << 1] & 255;
        scriptEnd = scriptPos + scriptSteps[(n << 1) + 1];
        scriptDelay = 0;
        scriptKey = 0;
        // advanceScript moves scriptPos by 2 before its first read, so pairs begin at start + 2,
        // and this reads the key of the first pair. Keys 1, 2 and 8 pin the fighters 60 pixels
        // apart at the left arena edge.
        switch (scriptData[scriptPos + 1 + 2]) {
            case 1:
            case 2:
            case 8:
                fighters[0].posX = 20;
                fighters[1].posX = 80;
                GameRenderer.cameraX = 0;
                break;
            default:
                break;
        }
    }

    // One update tick of the script. When the step's pairs are exhausted,
    // returns true so the update loop moves on to the next step.
    boolean advanceScript() {
        if (scriptDelay == 0) {
            scriptPos += 2;
            if (scriptPos >= scriptEnd) {
                return true;
            }
            // Each pair is (ticks, key), and the key is recorded again on each of those ticks.
            scriptDelay = scriptData[scriptPos];
            scriptKey = scriptData[scriptPos + 1];
        }
        scriptDelay--;
        fighters[0].recordInput(scriptKey);
        fighters[0].findMatch();
        fighters[1].posX = fighters[0].posX + 80;
        return false;
    }

    // Draws the recorded inputs and the 3 x 4 move-icon grid with the
    // current key highlighted.
    void drawMoveList(Graphics g) {
        drawHudPart(8);
        int x = GameRenderer.screenWidth - 76;
        int y = 105;
        drawFrame(g, x, y, 76, 96);
        int cx = x + 10;
        int cy = 0;
        int selected = scriptKey - 1;
        for (int col = 0; col < 3; col++) {
            cy = y + 10;
            for (int row = 0; row < 4; row++) {
                // moveList holds 12 icon ordinals, 4 per column, with -1 for an empty cell.
                // Through selected, script keys 1..10 map to icons 0..9.
                int move = moveList[(col << 2) + row];
                if (move != -1) {
                    if (move == selected) {
                        GameRenderer.fillRectColor(g, cx - 1, cy - 1, 18, 18, 12500735);
                    }
                    GameRenderer.drawIcon(g, 1, cx, cy, move);
                }
                cy += 20;
            }
            cx += 20;
        }
    }

    // Starts the block transition; phase 0 opens a round, 1 closes it.
    void startTransition(int phase) {
        int w = GameRenderer.screenWidth;
        int h = GameRenderer.screenHeight;
        if (w > h) {
            h = w;
        }
        // blockSize is the larger screen side divided by 4, rounded up, and blocksPerRow is
        // blockSize / 9, rounded up. A 176 x 208 screen gives 52 and 6.
        blockSize = h >> 2;
        if ((h & 3) != 0) {
            blockSize += 1;
        }
        blocksPerRow = blockSize / 9;
        if (blockSize % 9 != 0) {
            blocksPerRow += 1;
        }
        transitionData = GameRenderer.decodeFrame(107, phase);
        transitionStep = 0;
        setFlags(0);
        mode = 9 + phase;
        GameRenderer.setFrameDelay(50);
    }

    // After the 16 transition steps, shows the round title, ends the match
    // and saves the result, or begins the next round.
    void updateTransition() {
        // drawTransition advances the step while painting, so this waits for 16 painted steps.
        if (transitionStep == 16) {
            if (mode == 9) {
                GameRenderer.animFrame = 0;
                setFlags(2);
                mode = 2;
                GameRenderer.setFrameDelay(frameDelay);
            } else if (leftWins == roundsToWin) {
                GameRenderer.nextScene = 40;
                GameRenderer.writeSaveField(10, 1, minutes);
                GameRenderer.writeSaveField(11, 1, seconds);
                GameRenderer.writeSaveField(6, 4, score);
                GameRenderer.writeSaveField(14, 4, score);
                GameRenderer.writeSaveField(12, 1, GameRenderer.readSaveField(12, 1) + 1);
                GameRenderer.writeSaveField(13, 1, savedHealth);
            } else if (rightWins == roundsToWin) {
                GameRenderer.nextScene = 41;
                saveScore(gameType);
            } else {
                beginRound();
            }
            pendingKey = 0;
        }
    }

    // Draws one step of the block transition; returns true once it is done.
    boolean drawTransition(Graphics g) {
        if (transitionStep < 16) {
            // There are four bytes per step, one per row of blocks, so 16 steps read 64 bytes.
            // Each row fills the same square in all 4 columns.
            int n = transitionStep << 2;
            for (int i = 0; i < 4; i++) {
                int byteVal = transitionData[n + i];
                if (byteVal > 0) {
                    // The square side is the byte value times blocksPerRow, centred in its block.
                    // With blocksPerRow 6, a value of 9 gives 54, which covers a 52-pixel block.
                    int w = byteVal * blocksPerRow;
                    int pad = blockSize - w >> 1;
                    int rowY = i * blockSize;
                    for (int col = 0; col < 4; col++) {
                        int x = col * blockSize;
                        g.fillRect(x + pad, rowY + pad, w, w);
                    }
                }
            }
            transitionStep++;
            return false;
        }
        // Once all steps are drawn, the mask is dropped; later calls return true without reading
        // it.
        transitionData = null;
        return true;
    }
}
