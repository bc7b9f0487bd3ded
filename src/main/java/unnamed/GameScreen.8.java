package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements ScreenListener, Runnable {
    public static final int[] MARGINS = {14, 5};
    private Object lock;
    private static long[] timerStarts;
    private static long[] timerPauses;
    private static BitmapFont commonGraphics;
    private static BitmapFont edgeSprites;
    private static BitmapFont barSprites2;
    public static BitmapFont cursorSprite;
    public static BitmapFont helpMenu;
    // Pairs of entries: int[] {type, x, y} followed by the effect's data
    private Vector commandQueue;
    private short[] stageTable;
    private int gridWidth;
    private int pendingAction;
    private byte[] cellTypes;
    private byte[] cellStates;
    private boolean levelLoaded;
    private int[] scoreSteps;
    private int[] comboSteps;
    private int cursorCol;
    private int moveCount;
    private int lineCount;
    private int cursorY;
    private int dropSpeed;
    private int pauseTicks;
    // Candidate swaps as pairs of cell indexes, terminated by -1
    private byte[] swapPairs;
    private int boardTop;
    private int iconIndex;
    private int stageIndex;
    private int bubbleWidth;
    private int boardLeft;
    // Eight bytes per level
    private byte[] levelData;
    private int timerHeight;
    private boolean cursorLocked;
    private int[] hintCells;
    private int[] timerRect;
    private boolean inputBlocked;
    private BitmapFont[] cellEffects;
    private byte[] iconIndexes;
    private int[][] tutorialCells;
    public BitmapFont textFont;
    public int menuIndex;
    public boolean paused;
    public byte[] recordBytes;
    public boolean[] achievedFlags;
    public int selectedItem;
    public boolean tutorialDone;
    public int attack;
    public int buttonIndex;
    public int agility;
    public int errorCount;
    public int bestScore;
    public int[] columnOrder;
    public BitmapFont board;
    public char[] playerName;
    public int rankPosition;
    public int[] counts;
    public char[][] names;
    public boolean introSeen;
    public boolean helpSeen;
    public char[] bodyText;
    public String[] menuLabels;
    public int bestScore3;
    public char[] statusText;
    public int frameIndex;
    public int bottomHeight;
    public int hintCount;
    public int modeFlags;
    public int comboCount;
    public int bonus;
    public int tutorialStep;
    public boolean[] unlockedItems;
    public int cellSize;
    public byte[][] soundData;
    public String[] soundTypes;
    public Player player;
    public int loopCount;
    public Object soundLock;
    public boolean soundEnabled;
    public int currentSound;
    public int soundPriority;

    private final void drawLabel(Graphics graphics, int x, int y, int height, char[] text, int number, boolean withBox, boolean withNumber) {
        BitmapFont font = this.textFont;
        int textWidth = font.charsWidth(text, 0, text.length);
        char[] digits = Integer.toString(number).toCharArray();
        int extraWidth = 0;
        int digitsWidth = font.charsWidth(digits, 0, digits.length);
        if (withNumber) {
            extraWidth = digitsWidth + (digitsWidth << 1) + barSprites2.frameRect(8)[2];
        }
        if (withBox) {
            drawBox(graphics, cursorSprite, textWidth + extraWidth, x, y - height, false, false, false);
        }
        font.drawChars(graphics, text, 0, text.length, x, y - height, 20);
        if (withNumber) {
            font.drawChars(graphics, digits, 0, digits.length, x + textWidth + digitsWidth, y - height, 20);
            barSprites2.drawFrame(graphics, 8, -1, x + textWidth + digitsWidth + (digitsWidth << 1), y - (height >> 1) - (barSprites2.frameRect(8)[3] >> 1));
        }
    }

    public final int cellX(int cell) {
        return boardLeft + cell % board.columns * cellSize;
    }

    public final void showCellNumber(int cell, int value, int offsetY) {
        int col = cell % board.columns;
        int row = cell / board.columns;
        addEffect(1, boardLeft + col * cellSize + (cellSize >> 1), boardTop + row * cellSize + (cellSize >> 1) + offsetY, new Integer(value));
    }

    // Returns {minCol, minRow, maxCol, maxRow} of the cells around the given one
    private int[] neighbourBounds(int cell) {
        int col = cell % board.columns;
        int row = cell / board.columns;
        int minCol = Math.max(col - 1, 0);
        int maxCol = Math.min(col + 1, board.columns - 1);
        int minRow = Math.max(row - 1, 0);
        int maxRow = Math.min(row + 1, board.rows - 1);
        return new int[]{minCol, minRow, maxCol, maxRow};
    }

    public final int getStageLimit() {
        return stageTable[stageIndex * 7 + 1];
    }

    private final int getLevelMode() {
        return levelData[getLevel() * 8 + 5];
    }

    public final int getStageBase() {
        int index = stageIndex * 7 + 0;
        return stageTable[index];
    }

    public final char[] formatRankLine(int rank, char[] name, int score) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(rank);
        buffer.append(getText(65736));
        buffer.append(" ");
        StringBuffer nameBuffer = new StringBuffer();
        if (name.length > 6) {
            nameBuffer.append(name, 0, 6);
            nameBuffer.append(getText(24));
        } else if (name.length > 0) {
            nameBuffer.append(name, 0, name.length);
        }
        buffer.append(nameBuffer.toString().toCharArray());
        buffer.append(" ");
        buffer.append(getText(65735));
        buffer.append(" ");
        buffer.append(score);
        return buffer.toString().toCharArray();
    }

    public final void stopSound(int id) {
        synchronized (soundLock) {
            // Only the sound recorded as current is stopped, so stopping an id that has since been
            // replaced by another sound does nothing.
            if (isSoundAvailable(id) && id == currentSound && player != null) {
                try {
                    player.stop();
                } catch (Exception e) {}
            }
            return;
        }
    }

    public final void playSound(int id, int priority) {
        synchronized (soundLock) {
            // A playing sound is only interrupted by one of equal or higher priority
            if (player != null && player.getState() == 400 && priority < this.soundPriority) {
                return;
            }
            if (soundEnabled && isSoundAvailable(id)) {
                try {
                    // The previous player is always released before a new one is made, so at most
                    // one Player holds audio resources at a time.
                    if (player != null) {
                        player.deallocate();
                        player.close();
                        player = null;
                    }
                    if (player == null) {
                        player = Manager.createPlayer(new ByteArrayInputStream(soundData[id]), soundTypes[id]);
                        player.realize();
                        ((VolumeControl) player.getControl("VolumeControl")).setLevel(40);
                    }
                    // loopCount applies to this start only and is reset to 1 afterwards, so a
                    // caller wanting repeats must set it just before each call.
                    player.setLoopCount(loopCount);
                    player.start();
                    loopCount = 1;
                    this.currentSound = id;
                    this.soundPriority = priority;
                } catch (Exception e) {}
            }
            return;
        }
    }

    /**
     * Fields are read in a fixed order that must match the writer exactly; reordering or adding a
     * field here without the writer shifts every later value.
     */
    public final void loadSave() {
        byte[] data = loadRecord("a");
        if (data != null) {
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(stream);
            try {
                try {
                    playerName = input.readUTF().toCharArray();
                    int count = input.readInt();
                    // The count comes from the record itself, so names and counts are resized to
                    // whatever was stored.
                    names = new char[count][];
                    setCounts(new int[count]);
                    for (int i = 0; i < count; i++) {
                        names[i] = input.readUTF().toCharArray();
                        counts[i] = input.readInt();
                    }
                    bodyText = input.readUTF().toCharArray();
                    bestScore3 = input.readInt();
                    bottomHeight = input.readInt();
                    frameIndex = input.readInt();
                    for (int i = 0; i < 3; i++) {
                        int value = input.readInt();
                        columnOrder[i] = value;
                    }
                    int i = 0;
                    // i is declared before setLevel but first used by the loop over the 17
                    // achievement flags that follows.
                    setLevel(input.readInt());
                    bonus = input.readInt();
                    for (; i < 17; i++) {
                        achievedFlags[i] = input.readBoolean();
                    }
                    attack = input.readInt();
                    buttonIndex = input.readInt();
                    agility = input.readInt();
                    errorCount = input.readInt();
                    bestScore = input.readInt();
                    tutorialDone = input.readBoolean();
                    // Unlock flags go into a fresh array and replace unlockedItems only after all
                    // are read, so a truncated record cannot leave that array half written.
                    boolean[] unlocked = new boolean[unlockedItems.length];
                    for (int j = 0; j < unlocked.length; j++) {
                        unlocked[j] = input.readBoolean();
                    }
                    unlockedItems = unlocked;
                    introSeen = input.readBoolean();
                    helpSeen = input.readBoolean();
                } finally {
                    input.close();
                }
            } catch (Exception e) {
            }
        }
        // Set even when no record exists or reading failed, so callers can tell the load attempt
        // finished.
        levelLoaded = true;
    }

    /**
     * The queue holds header and data as adjacent elements, so the index advances by 2 and must
     * stay even.
     */
    public final void updateEffects(int delta) {
        for (int index = 0; index < commandQueue.size(); index += 2) {
            boolean remove = false;
            int[] header = (int[]) commandQueue.elementAt(index);
            Object data = commandQueue.elementAt(index + 1);
            switch (header[0]) {
                case 1:
                    {
                        // Moving effect: {dx, dy, ?, remaining steps}
                        int[] motion = (int[]) data;
                        header[1] += motion[0];
                        header[2] += motion[1];
                        // With a remaining count of n the effect moves n + 1 times before removal,
                        // because it is dropped only once the count goes below zero.
                        motion[3]--;
                        remove = false;
                        if (motion[3] < 0) {
                            remove = true;
                        }
                        break;
                    }
                case 2:
                    {
                        Object[] parts = (Object[]) data;
                        BitmapFont sprite = (BitmapFont) parts[0];
                        sprite.update(delta);
                        sprite.animation.setFrame(sprite.frame);
                        if (parts[1] != null) {
                            BitmapFont font = this.textFont;
                            char[] text = (char[]) parts[1];
                            int textWidth = font.charsWidth(text, 0, text.length);
                            // Padding is the width of two "8" glyphs, one on each side of the
                            // text.
                            int digitWidth = font.charsWidth("8".toCharArray(), 0, 1);
                            int width = helpMenu.frameRect(27)[2];
                            int middleWidth = helpMenu.frameRect(28)[2];
                            int step = helpMenu.frameRect(29)[2];
                            helpMenu.frameRect(27);
                            // Grow the bubble piece by piece until the text fits
                            while (true) {
                                width += step;
                                if (width >= textWidth + (digitWidth << 1)) {
                                    break;
                                }
                                step = middleWidth;
                            }
                            bubbleWidth = width;
                        }
                        break;
                    }
                case 3:
                    // Falls 5 pixels per update and is removed once its y reaches the screen
                    // height.
                    if (header[2] < getHeight()) {
                        header[2] += 5;
                        break;
                    }
                    remove = true;
                    break;
                default:
                    break;
            }
            if (remove) {
                removeEffect(index);
                // Stepping back 2 makes the loop revisit the same index, which now holds the pair
                // that slid down after removal.
                index -= 2;
            }
        }
    }

    private final void updateCellEffects(int delta) {
        int cellCount = board.columns * board.rows;
        for (int cell = 0; cell < cellCount; cell++) {
            // During the tutorial, marked cells keep a looping effect only on steps 1, 2, 5 and 8;
            // on other steps they are left alone.
            if (isTutorialActive() && board.getBits(cell, 24, 16777216) == 1) {
                if (tutorialStep == 1 || tutorialStep == 2 || tutorialStep == 5 || tutorialStep == 8) {
                    if (cellEffects[cell] == null) {
                        cellEffects[cell] = new BitmapFont(commonGraphics, 3, true);
                        cellEffects[cell].setAnimation(3, 1, 0, true);
                    } else {
                        cellEffects[cell].update(delta);
                    }
                    // Bit 11 (mask 2048) is set on every cell with an active effect so the cell is
                    // treated as changed.
                    board.setBits(cell, 1, 11, 2048);
                }
            } else if (cellEffects[cell] != null) {
                cellEffects[cell].update(delta);
                if (cellEffects[cell].finished) {
                    cellEffects[cell] = null;
                }
                board.setBits(cell, 1, 11, 2048);
            }
            // Bit 27 clears the effect at once and also resets itself, so it acts as a one-shot
            // request.
            if (board.getBits(cell, 27, 134217728) == 1) {
                board.setBits(cell, 0, 27, 134217728);
                cellEffects[cell] = null;
            }
        }
    }

    // Tries each candidate swap and keeps the first one that forms a match as the hint
    private final void findHint() {
        resetTimer(1);
        // The first pair is the fallback hint when no swap forms a match.
        hintCells[0] = swapPairs[0];
        hintCells[1] = swapPairs[1];
        int found = 0;
        int pair = 0;
        // Low mode bits equal to 1 select the wild-piece search below; any other mode tests every
        // swap for runs of three.
        if ((modeFlags & 0x4007) != 1) {
            // The -1 test comes before the length test, so a swapPairs array without its -1
            // terminator would be read past its end.
            for (; swapPairs[pair] != -1 && pair < swapPairs.length && found == 0; pair += 2) {
                int typeA = board.getBits(swapPairs[pair], 0, 7);
                int typeB = board.getBits(swapPairs[pair + 1], 0, 7);
                // The swap is applied to the board only to probe for matches and is always undone
                // after each pair.
                board.setBits(swapPairs[pair], typeB, 0, 7);
                int best = 0;
                int side = 0;
                board.setBits(swapPairs[pair + 1], typeA, 0, 7);
                for (; side < 2; side++) {
                    // marked is not reset between directions, so the counts add up and best is a
                    // running total rather than a single direction's count.
                    int marked = 0;
                    byte cell = swapPairs[pair + side];
                    if (board.spaceToward(cell, 0) >= 2) {
                        for (int k = 0; k < 3; k++) {
                            if (board.getBits(cell - k, 3, 24) != 0) {
                                marked++;
                            }
                        }
                        if (marked > best) {
                            best = marked;
                        }
                    }
                    int current;
                    if (board.spaceToward(cell, 1) >= 2) {
                        for (int k = 0; k < 3; k++) {
                            if (board.getBits(cell + k, 3, 24) != 0) {
                                marked++;
                            }
                        }
                        if (marked <= best) {
                            current = best;
                        } else {
                            current = marked;
                        }
                    } else {
                        current = best;
                    }
                    if (board.spaceToward(cell, 2) >= 2) {
                        for (int k = 0; k < 3; k++) {
                            if (board.getBits(cell - board.columns * k, 3, 24) != 0) {
                                marked++;
                            }
                        }
                        if (marked <= current) {
                            best = current;
                        } else {
                            best = marked;
                        }
                    } else {
                        best = current;
                    }
                    if (board.spaceToward(cell, 3) >= 2) {
                        for (int k = 0; k < 3; k++) {
                            if (board.getBits(cell + board.columns * k, 3, 24) != 0) {
                                marked++;
                            }
                        }
                        if (marked > best) {
                            best = marked;
                        }
                    }
                    // Tests the horizontal run of three centred on the cell, which needs one free
                    // cell on each side.
                    if (board.spaceToward(cell, 0) >= 1 && board.spaceToward(cell, 1) >= 1) {
                        for (int k = 0; k < 3; k++) {
                            if (board.getBits(cell + k - 1, 3, 24) != 0) {
                                marked++;
                            }
                        }
                        if (marked > best) {
                            best = marked;
                        }
                    }
                    if (board.spaceToward(cell, 3) >= 1 && board.spaceToward(cell, 2) >= 1) {
                        for (int k = 0; k < 3; k++) {
                            if (board.getBits(cell + board.columns * (k - 1), 3, 24) != 0) {
                                marked++;
                            }
                            if (marked > best) {
                                best = marked;
                            }
                        }
                    }
                    if (best > 0) {
                        hintCells[0] = swapPairs[pair];
                        hintCells[1] = swapPairs[pair + 1];
                        found = 1;
                        // This break leaves only the side loop; the swap is still undone below and
                        // found ends the outer loop.
                        break;
                    }
                }
                board.setBits(swapPairs[pair], typeA, 0, 7);
                board.setBits(swapPairs[pair + 1], typeB, 0, 7);
            }
        } else {
            while (swapPairs[pair] != -1 && pair < swapPairs.length && found == 0) {
                int typeA = board.getBits(swapPairs[pair], 0, 7);
                int second = pair + 1;
                int typeB = board.getBits(swapPairs[second], 0, 7);
                board.setBits(swapPairs[pair], typeB, 0, 7);
                board.setBits(swapPairs[second], typeA, 0, 7);
                // A wild piece counts as a hint when its new cell has room for a run of two or
                // more in any direction.
                if (typeA == board.wildType) {
                    for (int dir = 0; dir < 4; dir++) {
                        if (board.spaceToward(swapPairs[second], dir) >= 2) {
                            hintCells[0] = swapPairs[pair];
                            hintCells[1] = swapPairs[second];
                            found = 1;
                        }
                    }
                }
                if (typeB == board.wildType) {
                    for (int dir = 0; dir < 4; dir++) {
                        if (board.spaceToward(swapPairs[pair], dir) >= 2) {
                            hintCells[0] = swapPairs[pair];
                            found = 1;
                            hintCells[1] = swapPairs[second];
                        }
                    }
                }
                board.setBits(swapPairs[pair], typeA, 0, 7);
                pair += 2;
                board.setBits(swapPairs[second], typeB, 0, 7);
            }
        }
        // State 0 is entered whether or not a hint was found.
        setState(0);
    }

    private final void handleCellAction(int source, int mode) {
        // Input stays blocked after modes 0 and 1; only mode 2 on a special cell unblocks it.
        inputBlocked = true;
        int cell = board.cellAt(cursorCol, cursorY);
        boolean special;
        if (board.getBits(cell, 5, 96) != 2) {
            special = false;
        } else {
            special = true;
        }
        BitmapFont grid = board;
        boolean notFinished;
        if (board.finished) {
            notFinished = false;
        } else {
            notFinished = true;
        }
        grid.refresh(-1, notFinished);
        if (board.finished) {
            // Once the board is finished, the target comes from the icon list instead of the
            // cursor.
            cell = iconIndexes[iconIndex];
        }
        switch (mode) {
            case 0:
                selectCell(cell);
                return;
            case 1:
                {
                    selectCell(cell);
                    int[] bounds = neighbourBounds(cell);
                    // Marks the 3x3 neighbourhood as a row span and a column span, clipped at the
                    // board edges by neighbourBounds.
                    board.markRowSpan(cursorY, bounds[0], bounds[2]);
                    board.markColumnSpan(cursorCol, bounds[1], bounds[3]);
                    break;
                }
            case 2:
                {
                    board.removeAllOfType(board.getBits(cell, 0, 7), special);
                    boolean blocked;
                    if (special) {
                        blocked = false;
                    } else {
                        blocked = true;
                    }
                    inputBlocked = blocked;
                    return;
                }
            default:
                break;
        }
    }

    private final void moveCursor(boolean up, boolean down, boolean left, boolean right, boolean fire) {
        if (up) {
            cursorY--;
            // While locked, moving off the board is not wrapped and the move is undone below.
            if (cursorY < 0 && !cursorLocked) {
                cursorY += board.rows;
            }
            if (!board.isSelectable(cursorCol, cursorY)) {
                if (cursorLocked) {
                    // Undoes the step; the modulo also brings a -1 row back to 0.
                    cursorY = (cursorY + 1) % board.rows;
                } else {
                    // Unlocked movement wraps and skips unselectable cells. A line with no
                    // selectable cell would loop forever.
                    while (!board.isSelectable(cursorCol, cursorY)) {
                        cursorY--;
                        if (cursorY < 0) {
                            cursorY += board.rows;
                        }
                    }
                }
            } else if (cursorLocked) {
                cursorLocked = false;
                // Reaching a selectable cell while locked ends the lock and tries the selection
                // there.
                board.trySelect(cursorCol, cursorY);
            }
        }
        if (down) {
            cursorY++;
            if (cursorY >= board.rows && !cursorLocked) {
                cursorY -= board.rows;
            }
            if (!board.isSelectable(cursorCol, cursorY)) {
                if (cursorLocked) {
                    cursorY--;
                } else {
                    while (!board.isSelectable(cursorCol, cursorY)) {
                        cursorY++;
                        if (cursorY >= board.rows) {
                            cursorY -= board.rows;
                        }
                    }
                }
            } else if (cursorLocked) {
                cursorLocked = false;
                board.trySelect(cursorCol, cursorY);
            }
        }
        if (left) {
            cursorCol--;
            if (cursorCol < 0 && !cursorLocked) {
                cursorCol += board.columns;
            }
            if (!board.isSelectable(cursorCol, cursorY)) {
                if (cursorLocked) {
                    cursorCol++;
                } else {
                    while (!board.isSelectable(cursorCol, cursorY)) {
                        cursorCol--;
                        if (cursorCol < 0) {
                            cursorCol += board.columns;
                        }
                    }
                }
            } else if (cursorLocked) {
                cursorLocked = false;
                board.trySelect(cursorCol, cursorY);
            }
        }
        if (right) {
            cursorCol++;
            if (cursorCol >= board.columns && !cursorLocked) {
                cursorCol -= board.columns;
            }
            if (!board.isSelectable(cursorCol, cursorY)) {
                if (cursorLocked) {
                    cursorCol--;
                } else {
                    while (!board.isSelectable(cursorCol, cursorY)) {
                        cursorCol++;
                        if (cursorCol >= board.columns) {
                            cursorCol -= board.columns;
                        }
                    }
                }
            } else if (cursorLocked) {
                cursorLocked = false;
                board.trySelect(cursorCol, cursorY);
            }
        }
        int firePressed;
        // Fire counts only when no direction is pressed in the same call.
        if (fire && !up && !down && !left && !right) {
            firePressed = 1;
        } else {
            firePressed = 0;
        }
        if (firePressed != 0) {
            if (!cursorLocked) {
                if (board.trySelect(cursorCol, cursorY)) {
                    if (soundEnabled) {
                        stopAllSounds();
                        playSound(7, 0);
                    }
                    if (isTutorialActive()) {
                        BitmapFont tipSprite;
                        int tipX;
                        int tipY;
                        int tipStep;
                        if (tutorialStep != 1) {
                            if (tutorialStep == 5 && isTargetCell(getLevel(), cursorCol, cursorY)) {
                                completeTutorialStep(5);
                                if (enterTutorialStep(8)) {
                                    int level = getLevel();
                                    int[][] cells = {{tutorialCells[level][2], tutorialCells[level][3]}};
                                    board.highlightCells(cells);
                                    tipSprite = helpMenu;
                                    tipX = boardLeft + tutorialCells[level][2] * cellSize + (cellSize >> 1);
                                    tipY = boardTop + tutorialCells[level][3] * cellSize + cellSize;
                                    tipStep = 8;
                                    showTip(tipSprite, 5, 1, tipX, tipY, tipStep);
                                }
                            }
                        } else if (isTargetCell(getLevel(), cursorCol, cursorY)) {
                            completeTutorialStep(1);
                            if (enterTutorialStep(2)) {
                                int level = getLevel();
                                int[][] cells = {{tutorialCells[level][2], tutorialCells[level][3]}};
                                board.highlightCells(cells);
                                tipSprite = helpMenu;
                                tipX = boardLeft + tutorialCells[level][2] * cellSize + (cellSize >> 1);
                                tipY = boardTop + tutorialCells[level][3] * cellSize + cellSize;
                                tipStep = 2;
                                showTip(tipSprite, 5, 1, tipX, tipY, tipStep);
                            }
                        }
                    }
                } else {
                    // A failed selection flips the lock here and is flipped again below, so the
                    // lock state is unchanged overall.
                    boolean locked;
                    if (!cursorLocked) {
                        locked = true;
                    } else {
                        locked = false;
                    }
                    cursorLocked = locked;
                }
            } else {
                board.cancelSelection();
            }
            // A successful selection or a cancel flips the lock state.
            boolean locked;
            if (!cursorLocked) {
                locked = true;
            } else {
                locked = false;
            }
            cursorLocked = locked;
        }
        if (up || down || left || right || firePressed != 0) {
            onCursorMoved();
            if (isTutorialActive() && tutorialStep == 0) {
                completeTutorialStep(0);
                if (enterTutorialStep(1)) {
                    int level = getLevel();
                    int[][] cells = {{tutorialCells[level][0], tutorialCells[level][1]}};
                    board.highlightCells(cells);
                    showTip(helpMenu, 0, 1, boardLeft + tutorialCells[level][0] * cellSize + (cellSize >> 1), boardTop + tutorialCells[level][1] * cellSize + cellSize, 1);
                }
            }
        }
    }

    public final void drawTimer(Graphics graphics) {
        int y = (boardTop - timerHeight) >> 1;
        // The limit is stored in minutes; for example 2 minutes with 30000 ms used gives 30000 *
        // 360 / 120000 = 90 degrees.
        int angle = (int) getTimer(0) * 360 / (levelData[getLevel() * 8 + 2] * 60000);
        // Blink during the last quarter of the time limit
        if ((int) (levelData[getLevel() * 8 + 2] * 60000 - getTimer(0)) < levelData[getLevel() * 8 + 2] * 15000) {
            int color;
            // Each blink phase lasts 150 ms; past 750 ms the default case restarts timer 2 and
            // falls through to the first colour.
            switch ((int) getTimer(2) / 150) {
                default:
                    resetTimer(2);
                case 0:
                case 4:
                    color = 11403264;
                    break;
                case 1:
                    color = 15794690;
                    break;
                case 2:
                    color = 16777215;
                    break;
                case 3:
                    color = 15794690;
                    break;
            }
            graphics.setColor(color);
        } else {
            graphics.setColor(15794690);
        }
        graphics.fillArc(timerRect[0] + 1, timerRect[1] + 1, timerRect[2] - 2, timerRect[3] - 2, 0, 360);
        graphics.setColor(1247767);
        // The elapsed arc is drawn clockwise from the top (90 degrees) over the full disc.
        graphics.fillArc(timerRect[0] + 1, timerRect[1] + 1, timerRect[2] - 2, timerRect[3] - 2, 90, -angle);
        barSprites2.drawFrame(graphics, 2, -1, 176, y);
        if (isTutorialActive()) {
            int tipY = y + (timerRect[3] >> 1);
            int index = findEffect(4);
            if (index != -1) {
                int[] header = (int[]) commandQueue.elementAt(index);
                // The tutorial tip effect is kept pinned beside the timer each frame.
                header[1] = 176;
                header[2] = tipY;
            }
        }
    }
}
