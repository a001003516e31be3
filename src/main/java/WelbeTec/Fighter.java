/*
 * Drives one on-screen combatant, or an entity linked to one, from byte tables decoded out of
 * packed resources. Loading is incremental: setIndex rewinds the shared step counter, loadStep
 * fills the two static tables, and initStep is then called until it returns true. Side 0 gets a
 * command table for input matching, side 1 gets group and weight tables for automatic action
 * choice, and higher sides get neither. Each tick, tick walks the current action's animation and
 * movement lists and asks chooseNextAction for a follow-up when either list ends. recordInput and
 * findMatch, or advanceMove and pickGroup, start new actions through setAction.
 */
package WelbeTec;

import javax.microedition.lcdui.Graphics;

public class Fighter extends GameRenderer
{
    /**
     * Picks the resource set: most tables sit at their base plus 13 per cellIndex % 9 plus one per
     * cellIndex / 9. On side 1 it also indexes shadowColors, so there it must stay below 9.
     */
    int cellIndex;
    int spriteIndex;
    Fighter opponent;
    /**
     * Second Fighter that moves with this one and is started at endFrame; a currentAction of -1
     * marks it idle.
     */
    Fighter linked;
    /**
     * 0 and 1 take damage in applyHit; 2 or more follows the other branch there and loads neither
     * commands nor groups.
     */
    int playerSide;
    int baseX;
    /**
     * Ground line: tick never lets posY exceed it, and posY below it counts as airborne in
     * checkCondition.
     */
    int baseY;
    int posX;
    int posY;
    int health;
    int facing;
    /**
     * -1 means no action runs; chooseNextAction leaves it there when an action has no successor.
     */
    int currentAction;
    int actionOffset;
    int actionType;
    /**
     * frameTick at which tick starts the linked entity with action byte 8; -1 never matches.
     */
    int endFrame;
    /**
     * These three are table indexes doubled into byte offsets, since each entry is a start and
     * length pair; a stored -1 becomes -2 and -2 becomes -4.
     */
    int frameDataOffset;
    int moveOffset;
    int cancelIndex;
    int power;
    int stance;
    int pendingAction;
    int actionCount;
    int frameX;
    int frameY;
    int frameW;
    int frameH;
    int offsetX;
    int offsetY;
    int hurtBox;
    int attackBox;
    int guardBox;
    int bodyBoxIndex;
    /**
     * Left, top, right and bottom body edges relative to posX and posY, already mirrored;
     * allocated only at the last init step.
     */
    byte[] bodyBox;
    int mirror;
    int moveIndex;
    int moveEnd;
    int stepTimer;
    int velX;
    int velY;
    int frameIndex;
    int frameEnd;
    int frameTimer;
    int frameTick;
    /**
     * Ring of 32 inputs shared by all instances; 0 marks an empty slot and historyPos the newest
     * entry.
     */
    static byte[] inputHistory;
    static int historyPos;
    static int repeatCount;
    /**
     * 16 bytes per frame: 0 source y (unsigned), 1 y offset, 2 width, 3 height, 4 source x, 6 and
     * 7 normal and mirrored x offset, 8 to 11 hurt, attack, guard and body box indexes; stored
     * halved.
     */
    byte[] frameTable;
    /**
     * 16 bytes per action: 0 type, 1 stance, 2 power, 3 trigger condition, 4 repeat condition, 5
     * animation, 6 movement, 7 linked start tick, 8 linked action, 9 next action, 10 and 11
     * actions queued on hit, 12 zero to turn first, 13 damage entry, 14 cancel list, 15 command
     * group or -1.
     */
    byte[] actionTable;
    byte[] poseOffsets;
    byte[] animData;
    byte[] animLinks;
    byte[] moveData;
    byte[] moveLinks;
    byte[] cancelData;
    byte[] cancelLinks;
    static byte[] damageTable;
    /**
     * Rows of 32 bytes, one per first input, each with 8 slots of a key for the next two inputs
     * followed by up to 3 actions; -1 (255) marks unused bytes.
     */
    static byte[] commandTable;
    static byte[] decisionTable;
    byte[] groupData;
    byte[] groupLinks;
    /**
     * 4 bytes per entry: group index, weight, phase; a decision row is 8 entries, 32 bytes.
     */
    byte[] weightTable;
    int weightRow;
    int weightEntry;
    int pickedGroup;
    /**
     * Ticks left before advanceMove takes its next step; moveCursor and moveLimit walk groupLinks
     * two bytes at a time.
     */
    int holdTimer;
    int moveCursor;
    int moveLimit;
    /**
     * 0 skips the weight update, 1 and 2 pick the blendTable pair applyBlend uses; applyHit sets
     * 1, fillHit 2 or 0, pickGroup copies the weight entry's value.
     */
    int phase;
    int distance;
    byte[] blendTable;
    /**
     * Indexed by cellIndex on side 1; the result lands in spriteShadowColor, which every instance
     * draws with.
     */
    static int[] shadowColors = { 4868690, 4868690, 14606079, 11170560, 9718272, 11899986, 7039917, 37888, 4868690 };
    static int spriteShadowColor;
    static int readOffset;
    /**
     * Step counter shared by loadStep and every instance's initStep, so only one loading sequence
     * may run at a time.
     */
    static int initStep;
        
    /**
     * Zeroing initStep, stageIndex and readOffset makes the next loader call start at its first
     * table; needed before each fighter's sequence, since a finished one leaves initStep past the
     * start.
     */
    void setIndex(int index)
    {
        cellIndex = index;
        Fighter.initStep = 0;
        GameRenderer.stageIndex = 0;
        Fighter.readOffset = 0;
        if (playerSide == 1)
            Fighter.spriteShadowColor = Fighter.shadowColors[cellIndex];
    }
        
    // Loads the shared decision tables one step per call; returns true when finished.
    static boolean loadStep()
    {
        // After returning true initStep stays at 2, so setIndex must run before a fighter's
        // initStep.
        switch(Fighter.initStep) {
            case 0:
                Fighter.decisionTable = decodeResource(113);
                break;
            case 1:
                Fighter.damageTable = decodeResource(112);
                break;
            case 2:
                return true;
        }
        Fighter.initStep++;
        return false;
    }
        
    /**
     * releaseData on any instance also clears the static commandTable and inputHistory.
     */
    static void releaseTables()
    {
        decisionTable = null;
        damageTable = null;
        commandTable = null;
    }
        
    /**
     * Ground spot is 48 pixels from screen centre per side step: side 0 at -48, side 1 at +48,
     * side 2 at +144. Sides 0 and 2 use image 6, side 1 image 7. moveCursor starts at -1 so the
     * first advanceMove step passes moveLimit 0 and picks a group.
     */
    Fighter(int playerId, int screenX, int screenY)
    {
        playerSide = playerId;
        baseX = screenX + (GameRenderer.screenWidth >> 1) + (((playerSide << 1) - 1) * 48);
        baseY = screenY - 32;
        spriteIndex = 6 + (playerSide & 0x1);
        moveCursor = -1;
        weightRow = -1;
    }
        
    /**
     * Runs one step per call and returns true once bodyBox is allocated, the last step on every
     * side. Steps 0 to 4 are shared; step 5 sends side 0 to 7 and 8, side 1 to 10, 11 and 12, and
     * other sides to 6. A zero save field 2 makes side 1 skip groups and weights.
     */
    boolean initStep()
    {
        switch(Fighter.initStep) {
            case 0:
                loadAnimTable();
                break;
            case 1:
                loadMoveTable();
                break;
            case 2:
                loadFrameTable();
                break;
            case 3:
                loadActionTable();
                break;
            case 4:
                loadPoseTable();
                break;
            case 5:
                switch(playerSide) {
                    case 0:
                        Fighter.initStep = 7;
                        break;
                    case 1:
                        Fighter.initStep = 10;
                        break;
                    default:
                        Fighter.initStep = 6;
                        break;
                }
                return false;
            case 6:
            case 9:
            case 13:
                bodyBox = new byte[4];
                return true;
            case 7:
            case 10:
                loadCancelTable();
                break;
            case 8:
                loadCommandTable();
                break;
            case 11:
                if (readSaveField(2, 1) == 0) {
                    Fighter.initStep = 6;
                    return false;
                }
                loadGroupTable();
                break;
            case 12:
                loadWeightTable();
                break;
        }
        // Each finished step closes the decoder and rewinds the shared read positions so the next
        // resource is read from its start.
        Fighter.initStep++;
        closeDecoder();
        GameRenderer.stageIndex = 0;
        Fighter.readOffset = 0;
        return false;
    }
        
    void loadAnimTable()
    {
        // animData holds a start and length pair per animation into animLinks, whose pairs are
        // tick count and frame number.
        initDecoder(3 + ((cellIndex % 9) * 13 + cellIndex / 9));
        int i = getHeaderValue(4);
        int j = getHeaderValue(10);
        animData = new byte[i << 1];
        animLinks = new byte[j];
        decodeTable(0, animData, animLinks, i);
    }
        
    void loadMoveTable()
    {
        // Same layout as the animation table, but moveLinks holds triples of tick count, x step
        // and y step.
        initDecoder(11 + ((cellIndex % 9) * 13 + cellIndex / 9));
        int i = getHeaderValue(4);
        int j = getHeaderValue(10);
        moveData = new byte[i << 1];
        moveLinks = new byte[j];
        decodeTable(0, moveData, moveLinks, i);
    }
        
    void loadActionTable()
    {
        initDecoder(1 + ((cellIndex % 9) * 13 + (cellIndex / 9)));
        actionCount = getHeaderValue(4);
        actionTable = new byte[actionCount << 4];
        for (int i = 0; i < actionCount; i++) {
            int j = i << 4;
            // A zero result marks the action as having no command group, so loadCommandTable never
            // files it.
            if (decodeSample(actionTable, j) == 0)
                actionTable[j + 15] = -1;
        }
    }
        
    void loadCancelTable()
    {
        // Keyed by cellIndex % 9 only; cancelLinks holds triples of target action and the tick
        // window bounds.
        initDecoder(0 + ((cellIndex % 9) * 13));
        int i = getHeaderValue(4);
        int j = getHeaderValue(10);
        cancelData = new byte[i << 1];
        cancelLinks = new byte[j];
        decodeTable(0, cancelData, cancelLinks, i);
    }
        
    void loadPoseTable()
    {
        initDecoder(5 + ((cellIndex % 9) * 13 + (cellIndex / 9)));
        int i = getHeaderValue(4);
        poseOffsets = new byte[i << 2];
        byte[] abyte0 = new byte[4];
        int j = 0;
        for (int k = 0; k < i; k++) {
            int l = k << 2;
            if (decodeSample(abyte0, j) > 0) {
                // Each box becomes left, top, right, bottom at full scale: x -8, y -30, width 16,
                // height 30 give -16, -60, 16, 0.
                poseOffsets[l] = (byte)(abyte0[0] << 1);
                poseOffsets[l + 1] = (byte)(abyte0[1] << 1);
                poseOffsets[l + 2] = (byte)(abyte0[0] + abyte0[2] << 1);
                poseOffsets[l + 3] = (byte)(abyte0[1] + abyte0[3] << 1);
            }
        }
    }
        
    void loadWeightTable()
    {
        // Keyed by cellIndex % 9 only; each entry is read straight into its four bytes.
        initDecoder(8 + (cellIndex % 9) * 13);
        int i = getHeaderValue(4);
        weightTable = new byte[i * 4];
        for (int j = 0; j < i; j++)
            decodeSample(weightTable, j << 2);
        
    }
        
    void loadGroupTable()
    {
        initDecoder(7 + (cellIndex % 9) * 13);
        int i = getHeaderValue(4);
        int j = getHeaderValue(10);
        groupData = new byte[i << 1];
        groupLinks = new byte[j];
        decodeTable(Fighter.readOffset, groupData, groupLinks, i);
    }
        
    void loadFrameTable()
    {
        initDecoder(9 + ((cellIndex % 9) * 13 + (cellIndex / 9)));
        int i = getHeaderValue(4);
        frameTable = new byte[i << 4];
        byte[] abyte0 = new byte[10];
        for (int j = 0; j < i; j++) {
            if (decodeSample(abyte0, 0) > 0) {
                int k = j << 4;
                frameTable[k + 0] = abyte0[1];
                frameTable[k + 2] = abyte0[2];
                frameTable[k + 3] = abyte0[3];
                frameTable[k + 1] = abyte0[5];
                frameTable[k + 4] = abyte0[0];
                frameTable[k + 6] = abyte0[4];
                // Mirrored offset is the negated far edge: offset -5 with width 20 spans -5..15,
                // and mirrored drawing uses -15 to span -15..5.
                frameTable[k + 7] = (byte)-(frameTable[k + 6] + frameTable[k + 2]);
                frameTable[k + 8 + 0] = abyte0[6];
                frameTable[k + 8 + 1] = abyte0[7];
                frameTable[k + 8 + 2] = abyte0[8];
                frameTable[k + 8 + 3] = abyte0[9];
            }
        }
    }
        
    void loadCommandTable()
    {
        initDecoder(115);
        int i = getHeaderValue(4);
        commandTable = new byte[490];
        // Every byte starts at -1 so addCommand and matchAt read 255 for unused slots.
        for (int j = 0; j < 490; j++)
            commandTable[j] = -1;
        
        // Save fields 29 to 49 are cleared, then set to 1 for each command record whose fourth
        // byte names one.
        for (int i1 = 0; i1 <= 20; i1++)
            writeSaveField(29 + i1, 1, 0);
        
        inputHistory = new byte[32];
        byte[] abyte0 = new byte[64];
        for (int k = 0; k < i; k++) {
            int j1 = decodeSample(abyte0, 0);
            // Actions are scanned from last to first, so under one key higher-numbered actions
            // take earlier slots and matchAt tries them first. Records are 4 bytes: first input,
            // two follow-ups, optional save field.
            for (int l = actionCount - 1; l >= 0; l--)
                if (actionTable[(l << 4) + 15] == k) {
                    for (int k1 = 0; k1 < j1; k1 += 4) {
                        addCommand(abyte0[k1], abyte0[k1 + 1], abyte0[k1 + 2], l);
                        if (abyte0[k1 + 3] != -1)
                            writeSaveField(29 + abyte0[k1 + 3], 1, 1);
                    }
        
                }
        
        }
    }
        
    /**
     * Files action l under first input i (from 1) and key j*16+k in the row at (i-1)*32; i=3, j=2,
     * k=6 gives row byte 64, key 38. A free slot takes key and action, a slot with that key takes
     * the action in a free byte; with all 8 slots taken nothing is stored.
     */
    void addCommand(int i, int j, int k, int l)
    {
        int i1 = (j << 4) + k;
        int j1 = i - 1 << 5;
        for (int k1 = 0; k1 < 8; k1++) {
            int l1 = commandTable[j1] & 0xff;
            if (l1 == 255) {
                commandTable[j1] = (byte)i1;
                commandTable[j1 + 1] = (byte)l;
                return;
            }
            if (l1 == i1) {
                for (int i2 = 0; i2 < 3; i2++)
                    if (commandTable[j1 + 1 + i2] == -1) {
                        commandTable[j1 + 1 + i2] = (byte)l;
                        return;
                    }
        
            }
            j1 += 4;
        }
    }
        
    /**
     * Splits j into j / 8 added to i and j % 8, capped at 4 and 7: i=2, j=11 gives k=3, l=3, so
     * entry 2 of resource 116, entry 3 of 117, and entry 2 of 114 as blendTable.
     */
    void loadBlend(int i, int j)
    {
        int k = i + (j >> 3);
        int l = j & 0x7;
        if (k > 4) {
            k = 4;
            l = 7;
        }
        applyOffset(116, k - 1);
        applyOffset(117, l);
        blendTable = decodeFrame(114, k - 1);
    }
        
    /**
     * Adds the 8 decoded bytes, cycling, to the weight byte of the first 112 entries, so each
     * 32-byte decision row gets the same per-slot change.
     */
    void applyOffset(int i, int j)
    {
        byte[] abyte0 = decodeFrame(i, j);
        int k = 1;
        for (int l = 0; l < 112; l++) {
            weightTable[k] += abyte0[l % 8];
            k += 4;
        }
        
    }
        
    void releaseData()
    {
        frameTable = null;
        actionTable = null;
        poseOffsets = null;
        commandTable = null;
        inputHistory = null;
        bodyBox = null;
        animData = null;
        animLinks = null;
        moveData = null;
        moveLinks = null;
        opponent = null;
        linked = null;
        cancelData = null;
        cancelLinks = null;
        groupData = null;
        groupLinks = null;
        weightTable = null;
        blendTable = null;
    }
        
    /**
     * Only copies action i's fields; setAction calls it before restarting the animation and
     * movement lists.
     */
    void selectAction(int i)
    {
        actionOffset = i << 4;
        actionType = actionTable[actionOffset];
        power = actionTable[actionOffset + 2];
        endFrame = actionTable[actionOffset + 7];
        stance = actionTable[actionOffset + 1];
        frameDataOffset = actionTable[actionOffset + 5] << 1;
        moveOffset = actionTable[actionOffset + 6] << 1;
        cancelIndex = actionTable[actionOffset + 14] << 1;
    }
        
    void loadFrame()
    {
        frameTimer = animLinks[frameIndex];
        int i = animLinks[frameIndex + 1];
        // Frame numbers of 64 and above are drawn mirrored.
        if (i >= 64) {
            mirror = 1 - facing;
            i -= 64;
        } else {
            mirror = facing;
        }
        // Sizes and offsets are stored halved and doubled here; box indexes times 4 are byte
        // offsets into poseOffsets, so a stored -1 becomes -4.
        int j = i << 4;
        frameY = (frameTable[j] & 0xff) << 1;
        frameX = frameTable[j + 4] << 1;
        offsetY = frameTable[j + 1] << 1;
        frameW = frameTable[j + 2] << 1;
        frameH = frameTable[j + 3] << 1;
        offsetX = frameTable[j + 6 + mirror] << 1;
        int k = frameTable[j + 11] << 2;
        // Rebuilds bodyBox only when the index changes; updateFacing sets -1 to force it after a
        // turn, and a negative index keeps the previous box.
        if (k != bodyBoxIndex) {
            bodyBoxIndex = k;
            if (bodyBoxIndex >= 0)
                getPoseOffset(bodyBoxIndex, bodyBox);
        }
        hurtBox = frameTable[j + 8] << 2;
        attackBox = frameTable[j + 9] << 2;
        guardBox = frameTable[j + 10] << 2;
    }
        
    void loadMove()
    {
        // Triples are tick count, x step, y step; positive x steps move toward +x when facing is 0
        // and toward -x otherwise, both doubled.
        stepTimer = moveLinks[moveIndex];
        if (facing == 0)
            velX = moveLinks[moveIndex + 1] << 1;
        else
            velX = -moveLinks[moveIndex + 1] << 1;
        velY = moveLinks[moveIndex + 2] << 1;
    }
        
    void clampPosition()
    {
        // Keeps the body inside cameraX..cameraX+screenWidth; the left edge wins, so a body wider
        // than the screen ends up aligned left.
        byte byte0 = bodyBox[0];
        if (posX + byte0 - GameRenderer.cameraX < 0)
            posX = GameRenderer.cameraX - byte0;
        else {
            byte0 = bodyBox[2];
            if (posX + byte0 - GameRenderer.cameraX > GameRenderer.screenWidth)
                posX = (GameRenderer.cameraX - byte0) + GameRenderer.screenWidth;
        }
    }
        
    /**
     * Codes 0, 4, 8 and 12 give the hurt, guard, attack and body box offsets; other codes give -1,
     * and a frame without that box gives -4.
     */
    int getBoxValue(int i)
    {
        int j = -1;
        switch(i) {
            case 0:
                j = hurtBox;
                break;
            case 4:
                j = guardBox;
                break;
            case 8:
                j = attackBox;
                break;
            case 12:
                j = bodyBoxIndex;
                break;
        }
        return j;
    }
        
    /**
     * Mirroring swaps and negates the x edges, so -10..20 becomes -20..10; y edges are unchanged.
     */
    void getPoseOffset(int i, byte[] abyte0)
    {
        int i1,j1;
        if (mirror == 0) {
            i1 = poseOffsets[i];
            j1 = poseOffsets[i + 2];
        } else {
            i1 = -poseOffsets[i + 2];
            j1 = -poseOffsets[i];
        }
        abyte0[0] = (byte)i1;
        abyte0[2] = (byte)j1;
        abyte0[1] = poseOffsets[i + 1];
        abyte0[3] = poseOffsets[i + 3];
    }
        
    // Pushes the two fighters apart when their bodies overlap.
    void resolveCollision()
    {
        if (stance == 5 || opponent.stance == 5)
            return;
        // Positive only when this right edge passes the opponent's left edge; stance 5 on either
        // side disables pushing.
        int i = (posX + bodyBox[2]) - (opponent.posX + opponent.bodyBox[0]);
        if (i > 0) {
            int j,k;
            // A stationary fighter takes the whole push; if both move, the faster moves the
            // smaller half: overlap 5 moves this one back 2 and the opponent 3.
            if (velX == 0) {
                j = 0;
                k = -i;
            } else if (opponent.velX == 0) {
                k = 0;
                j = i;
            } else {
                int l = i >> 1;
                int i1 = i - l;
                if (absValue(velX) >= absValue(opponent.velX)) {
                    k = -l;
                    j = i1;
                } else {
                    k = -i1;
                    j = l;
                }
            }
            // The pair is then shifted together so this left edge stays at 0 or more and the
            // opponent's right edge at 208 or less.
            int i2 = posX + bodyBox[0] + k;
            if (i2 < 0) {
                k -= i2;
                j -= i2;
            } else {
                int j2 = (opponent.posX + opponent.bodyBox[2]) - 208;
                int k2 = j + j2;
                if (k2 > 0) {
                    k -= k2;
                    j -= k2;
                }
            }
            moveBy(k);
            opponent.moveBy(j);
        }
    }
        
    /**
     * Carries the linked entity along while it is active, unless its actionType is 7.
     */
    void moveBy(int i)
    {
        posX += i;
        if (linked.currentAction != -1 && linked.actionType != 7)
            linked.posX += i;
    }
        
    /**
     * A queued action starts first, then movement before animation. Timers drop after the checks,
     * so an entry with count 3 set on tick 0 runs ticks 0 to 2 and the next loads on tick 3.
     */
    void tick()
    {
        if (pendingAction != -1) {
            setAction(pendingAction);
            pendingAction = -1;
        }
        if (stepTimer == 0) {
            moveIndex += 3;
            if (moveIndex == moveEnd)
                chooseNextAction();
            else
                loadMove();
        }
        if (frameTimer == 0) {
            frameIndex += 2;
            if (frameIndex == frameEnd)
                chooseNextAction();
            else
                loadFrame();
        }
        posX += velX;
        posY += velY;
        // posY grows downward; baseY is the lowest position allowed.
        if (posY > baseY)
            posY = baseY;
        frameTimer--;
        stepTimer--;
        // On endFrame the linked entity is placed on this fighter, given its facing and target,
        // and started.
        if (frameTick == endFrame) {
            linked.posX = posX;
            linked.posY = posY;
            linked.facing = facing;
            linked.opponent = opponent;
            linked.setAction(actionTable[actionOffset + 8]);
        }
        frameTick++;
    }
        
    // Stores a direction input; directions are mirrored when standing on the right.
    void recordInput(int i)
    {
        int j = inputHistory[historyPos];
        // Same left-edge test as updateFacing; swapping 1 with 5, 2 with 4 and 6 with 8 keeps
        // history relative to the opponent.
        if (posX + bodyBox[0] > opponent.posX + opponent.bodyBox[0])
            switch(i) {
                case 1:
                    i = 5;
                    break;
                case 4:
                    i = 2;
                    break;
                case 2:
                    i = 4;
                    break;
                case 5:
                    i = 1;
                    break;
                case 6:
                    i = 8;
                    break;
                case 8:
                    i = 6;
                    break;
            }
        if (i != j) {
            // A new input moves to the next slot unless the current one holds 0, wrapping at 32.
            if (inputHistory[historyPos] != 0) {
                historyPos++;
                historyPos &= 0x1f;
            }
            repeatCount = 0;
        } else {
            repeatCount++;
            // A held input resets the position after 2 + (power/2)*4 repeats, 2 for power 0 or 1
            // and 6 for 2 or 3, leaving a one-entry history at slot 0.
            if (repeatCount >= 2 + ((power >> 1) << 2))
                historyPos = 0;
        }
        inputHistory[historyPos] = (byte)i;
    }
        
    /**
     * Tries windows ending at the newest entry, longest first: at historyPos 5 it tries 3..5,
     * 4..5, then 5, and stops at the first match. If the newest slot is 0, it returns while
     * repeatCount is nonzero and otherwise ends the windows one slot earlier.
     */
    void findMatch()
    {
        byte byte0 = inputHistory[historyPos];
        int i = 0;
        int j = historyPos + 1;
        int k = -1;
        if (historyPos > 2) {
            i = historyPos - 2;
            j = 3;
        }
        if (byte0 == 0)
            if (repeatCount != 0)
                return;
            else if (i > 0)
                i--;
            else
                j--;
        int l = i;
        int i1 = j;
        while (i1 > 0)  {
            if (matchAt(l, i1))
                return;
            i1--;
            l++;
        }
    }
        
    /**
     * Builds addCommand's key from the next one or two entries, 0 for a single input: history 3,
     * 2, 6 with j=3 looks up row 3 with key 38. In the key's slot it starts the first of up to 3
     * actions checkMove allows; a 255 key ends the row, and a first entry of 0 never matches.
     */
    boolean matchAt(int i, int j)
    {
        byte byte0 = inputHistory[i];
        int k = 0;
        if (j > 1) {
            // Addition binds before the shift, so this is inputHistory[i+1] * 16.
            k = k + inputHistory[i + 1] << 4;
            if (j > 2)
                k += inputHistory[i + 2];
        }
        if (byte0 != 0) {
            int l = (byte0 - 1) << 5;
            for (int j1 = 0; j1 < 8; j1++) {
                int k1 = commandTable[l] & 0xff;
                if (k1 == 255)
                    return false;
                if (k1 == k) {
                    for (int l1 = 0; l1 < 3; l1++) {
                        byte0 = commandTable[l + 1 + l1];
                        if (byte0 == -1)
                            return false;
                        if (checkMove(byte0)) {
                            setAction(byte0);
                            return true;
                        }
                    }
        
                    break;
                }
                l += 4;
            }
        
        }
        return false;
    }
        
    /**
     * Draws up to the last 8 entries as icons 18 pixels apart from x 18, counting the newest only
     * when nonzero and skipping zeros; facing 1 applies recordInput's swaps to turn relative
     * inputs back into screen directions.
     */
    void drawHistory(Graphics g)
    {
        int i = 18;
        int j = historyPos - 8;
        int k = historyPos;
        if (inputHistory[historyPos] != 0) {
            k++;
            j++;
        }
        if (j < 0)
            j = 0;
        for (int l = j; l < k; l++) {
            byte byte0 = inputHistory[l];
            if (byte0 > 0) {
                if (facing == 1)
                    switch(byte0) {
                        case 4:
                            byte0 = 2;
                            break;
                        case 2:
                            byte0 = 4;
                            break;
                        case 6:
                            byte0 = 8;
                            break;
                        case 8:
                            byte0 = 6;
                            break;
                        case 1:
                            byte0 = 5;
                            break;
                        case 5:
                            byte0 = 1;
                            break;
                    }
                GameRenderer.drawIcon(g, 1, i, 15, byte0 - 1);
                i += 18;
            }
        }
        
    }
        
    // Evaluates an action's trigger condition code.
    boolean checkCondition(int i)
    {
        switch(i) {
            case 0:
                return true;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 1:
                // Codes 1 to 10 need the newest input to equal the code.
                if (inputHistory[historyPos] == i)
                    return true;
                break;
            case 24:
            case 25:
                // True only for actions 40 and 41, matching codes 24 and 25.
                if ((currentAction - 40 + 24) == i)
                    return true;
                break;
            case 18:
                // With the linked entity idle, 18 falls through to 14's on-ground test, and 23
                // below to 15's airborne test.
                if (linked.currentAction != -1)
                    break;
            case 14:
                if (posY == baseY)
                    return true;
                break;
            case 23:
                if (linked.currentAction != -1)
                    break;
            case 15:
                if (posY < baseY)
                    return true;
                break;
            case 13:
            case 12:
            case 11:
                // Codes 11 to 13 match power 0 to 2; 22 needs action 23 and power 2.
                if (11 + power == i)
                    return true;
                break;
            case 22:
                if (currentAction != 23)
                    break;
                if (11 + power == 13)
                    return true;
                break;
            case 21:
                // Needs the opponent above this fighter's ground line and power 1.
                if (opponent.posY >= baseY)
                    break;
                if (11 + power == 12)
                    return true;
                break;
            case 17:
                // True while posX lies strictly inside the visible window; otherwise posY moves to
                // screenHeight and the test fails.
                if (posX - GameRenderer.cameraX > 0 && posX - GameRenderer.cameraX < GameRenderer.screenWidth)
                    return true;
                posY = GameRenderer.screenHeight;
                break;
            case 19:
            case 20:
                // True when more than 16 pixels short of the opponent on the facing side;
                // otherwise posX moves to 34 behind the opponent for 19 or 30 past it for 20, and
                // the test fails.
                if (facing == 0) {
                    if (posX + 16 < opponent.posX)
                        return true;
                    posX = opponent.posX - 34 + (i - 19 << 6);
                    break;
                }
                if (posX - 16 > opponent.posX)
                    return true;
                posX = opponent.posX + 34 - (i - 19 << 6);
                break;
        }
        return false;
    }
        
    void chooseNextAction()
    {
        // If the repeat condition holds, the action restarts; otherwise byte 9 is the successor,
        // and -1 stops the fighter.
        byte byte0 = actionTable[actionOffset + 4];
        int i = actionTable[actionOffset + 9];
        if (checkCondition(byte0))
            i = currentAction;
        if (i != -1)
            setAction(i);
        else
            currentAction = -1;
    }
        
    boolean checkMove(int i)
    {
        // Action i must pass its trigger, then the current cancel list decides: -4 refuses all, -2
        // allows anything on side 1 and any other action elsewhere, otherwise the first triple
        // naming i allows it only for frameTick in (start, end]. Unlisted actions are refused; the
        // trigger may move the fighter.
        if (checkCondition(actionTable[(i << 4) + 3]))
            switch(cancelIndex) {
                case -4:
                    return false;
                case -2:
                    if (playerSide == 1 || i != currentAction)
                        return true;
                    break;
                default:
            
                    int j = cancelData[cancelIndex] & 0xff;
                    int k = cancelData[cancelIndex + 1] & 0xff;
                    for (int l = 0; l < k; l += 3)
                        if (cancelLinks[j + l] == i) {
                            byte byte0 = cancelLinks[j + l + 1];
                            byte byte1 = cancelLinks[j + l + 2];
                            if (frameTick > byte0 && frameTick <= byte1)
                                return true;
                            else
                                return false;
                        }
            
                    break;
            }
        return false;
    }
        
    void updateFacing()
    {
        // Faces 1 when this left edge lies right of the opponent's; a change resets bodyBoxIndex
        // so loadFrame rebuilds the mirrored box.
        if (posX + bodyBox[0] > opponent.posX + opponent.bodyBox[0]) {
            if (facing != 1) {
                facing = 1;
                bodyBoxIndex = -1;
            }
        } else if (facing != 0) {
            facing = 0;
            bodyBoxIndex = -1;
        }
    }
        
    /**
     * Fills the record applyHit reads: reaction, stance, damage. Code 2 uses damage column 2,
     * queues byte 11 with reaction 2 and phase 0; code 3 gives reaction 1, others -1 with byte 10,
     * both phase 2. An already pending action is kept, and a damage index of -1 gives zeros.
     * Returns the column's second byte.
     */
    int fillHit(int i, byte[] abyte0)
    {
        phase = 2;
        int j = 0;
        int k = -1;
        int l = -1;
        int i1 = 10;
        switch(i) {
            case 2:
                j = 2;
                i1 = 11;
                l = 2;
                phase = 0;
                break;
            case 3:
                l = 1;
                break;
        }
        if (pendingAction == -1)
            pendingAction = actionTable[actionOffset + i1];
        int j1 = actionTable[actionOffset + 13] << 2;
        byte k1 = 0;
        byte l1 = 0;
        if (j1 >= 0) {
            k1 = damageTable[j1 + j];
            l1 = damageTable[j1 + j + 1];
        }
        abyte0[2] = k1;
        abyte0[0] = (byte)l;
        if (l == 0)
            abyte0[1] = (byte)k;
        else
            abyte0[1] = (byte)stance;
        return l1;
    }
        
    /**
     * Sides 0 and 1 lose the damage, returning 1 when it was nonzero, or 2 with health held at 0
     * and action 12 when it runs out. Otherwise reaction 2 queues 4 + 2*power unless running,
     * reaction 1 queues 8 + power for stance 0 or 11. Side 1 is forced to pick a new group, a
     * linked entity not of type 7 stops, and phase becomes 1.
     */
    int applyHit(byte[] abyte0)
    {
        int i = 0;
        if (playerSide < 2) {
            byte byte0 = abyte0[2];
            if (byte0 != 0) {
                health -= byte0;
                i = 1;
            }
            if (health <= 0) {
                health = 0;
                i = 2;
                setAction(12);
            } else {
                byte byte1 = abyte0[1];
                switch(abyte0[0]) {
                    case 2:
                        pendingAction = 4 + (power << 1);
                        if (currentAction == pendingAction)
                            pendingAction = -1;
                        break;
                    case 1:
                        if (byte1 == 0)
                            pendingAction = 8 + power;
                        else
                            pendingAction = 11;
                        break;
                }
            }
            if (playerSide == 1) {
                holdTimer = 0;
                moveCursor = moveLimit;
            }
            if (linked.actionType != 7)
                linked.currentAction = -1;
            phase = 1;
        } else {
            // Higher sides take no damage and return 0: stance 1 starts byte 11 if set, stance 4
            // turns them, retargets them at the opponent's own opponent and restarts action 0.
            switch(abyte0[1]) {
                case 1:
                    byte byte1 = actionTable[actionOffset + 11];
                    if (byte1 != -1)
                        setAction(byte1);
                    break;
                case 4:
                    facing = 1 - facing;
                    opponent = opponent.opponent;
                    setAction(0);
                    break;
            }
        }
        return i;
    }
        
    /**
     * Restarts both lists from the action's entries and resets frameTick; byte 12 of 0 turns
     * toward the opponent first so loadFrame picks the right mirror. A negative movement index
     * keeps the old movement state.
     */
    void setAction(int i)
    {
        currentAction = i;
        selectAction(i);
        if (actionTable[(i << 4) + 12] == 0)
            updateFacing();
        if (moveOffset >= 0) {
            moveIndex = moveData[moveOffset] & 0xff;
            moveEnd = moveIndex + moveData[moveOffset + 1];
            loadMove();
        }
        frameIndex = animData[frameDataOffset] & 0xff;
        frameEnd = frameIndex + animData[frameDataOffset + 1];
        frameTick = 0;
        loadFrame();
    }
        
    /**
     * Steps through the group's action and hold pairs. When exhausted, a nonzero phase feeds
     * applyBlend before pickGroup starts a new list; a refused action clears phase and forces a
     * new pick next call.
     */
    void advanceMove()
    {
        if (holdTimer <= 0) {
            moveCursor += 2;
            if (moveCursor >= moveLimit) {
                if (phase != 0)
                    applyBlend();
                pickGroup();
            }
            byte byte0 = groupLinks[moveCursor];
            if (!checkMove(byte0)) {
                phase = 0;
                moveCursor = moveLimit;
                return;
            }
            setAction(byte0);
            holdTimer = groupLinks[moveCursor + 1];
        }
        holdTimer--;
    }
        
    void applyBlend()
    {
        // The picked entry gains the first value minus the second, then every row weight gains the
        // second: weight 20 with values 6 and 2 ends at 26, others rise by 2. Reaching 127 caps it
        // and skips the row-wide add.
        int i = phase - 1 << 1;
        byte byte0 = blendTable[i];
        byte byte1 = blendTable[i + 1];
        int j = weightRow + (weightEntry << 2) + 1;
        int k = weightTable[j] + byte0 - byte1;
        if (k >= 127) {
            weightTable[j] = 127;
            return;
        }
        weightTable[j] = (byte)k;
        for (int l = 0; l < 8; l++)
            weightTable[weightRow + (l << 2) + 1] += byte1;
        
    }
        
    /**
     * Measures from the linked entity when it is active with type 7. The distance goes into this
     * object's opponent, so chooseTable expects the fighters to reference each other. Returns
     * power*32 + actionType*4.
     */
    int computeDistanceCode()
    {
        if (linked.currentAction != -1 && linked.actionType == 7) {
            opponent.distance = absValue(linked.posX - opponent.posX);
            return (linked.power << 5) + (linked.actionType << 2);
        }
        opponent.distance = absValue(posX - opponent.posX);
        return (power << 5) + (actionType << 2);
    }
        
    /**
     * Adds a band: 0 beyond 132, 1 from 70 to 132, 2 from 40 to 69, 3 under 40; power 1,
     * actionType 2, distance 50 read entry 42.
     */
    int chooseTable()
    {
        int i = opponent.computeDistanceCode();
        int j;
        if (distance < 70) {
            if (distance < 40)
                j = 3;
            else
                j = 2;
        } else if (distance > 132)
            j = 0;
        else
            j = 1;
        return decisionTable[i + j];
    }
        
    // Picks a weighted random entry from the current decision row.
    void pickGroup()
    {
        weightRow = chooseTable() << 5;
        pickedGroup = -1;
        // Roll 0..127: an animation-frame bit picks the half and randomInt the low six bits.
        int i = ((GameRenderer.animFrame & 0x1) << 6) + (randomInt() & 0x3f);
        int j = 0;
        int k = weightRow;
        // First entry whose running weight total exceeds the roll wins: weights 30 and 40 with
        // roll 50 pick entry 1. If none does, the cursor keeps its old value.
        for (int l = 0; l < 8; l++) {
            j += weightTable[k + 1];
            if (j > i) {
                pickedGroup = weightTable[k];
                weightEntry = l;
                phase = weightTable[k + 2];
                break;
            }
            k += 4;
        }
        
        if (pickedGroup != -1) {
            moveCursor = groupData[pickedGroup << 1] & 0xff;
            moveLimit = moveCursor + groupData[(pickedGroup << 1) + 1];
            holdTimer = 0;
        }
    }
        
    void drawShadow(Graphics g)
    {
        // Sits at y 190 and shrinks with height: 40 pixels up narrows it by 10 and shifts it 5
        // right to stay centred.
        int i = baseY - posY >> 2;
        g.setColor(spriteShadowColor);
        g.fillArc(((posX + 1 + offsetX) - GameRenderer.cameraX) + (i >> 1), 190, frameW - i - 2, 5, 0, 360);
        g.setColor(0);
    }
        
    void drawSprite(Graphics g)
    {
        // Passes mirror*2 as transform, 0 or 2; 2 is the MIDP Sprite.TRANS_MIRROR value.
        drawRegionImage(g, images[spriteIndex], (posX + offsetX) - GameRenderer.cameraX, posY + offsetY, frameX, frameY, frameW, frameH, mirror << 1);
    }
}
