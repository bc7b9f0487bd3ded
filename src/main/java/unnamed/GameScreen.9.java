package unnamed;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Main game canvas: drawing, save data and game-state transitions.
 */
public final class GameScreen extends GameCanvas implements ScreenListener, Runnable {
    private volatile int threadState;
    private static long[] unlockTimes;
    private static long[] visitTimes;
    private static BitmapFont commonGraphics;
    private static BitmapFont edgeSprites;
    private static BitmapFont bossGraphics;
    private static BitmapFont barSprites2;
    public static BitmapFont barSprites;
    public static BitmapFont frameSprites;
    public static BitmapFont footerMenu;
    public static BitmapFont helpMenu;
    private Object attachment;
    private boolean dataLoaded;
    private char[] gameCodes;
    private int[] pageOffsets;
    private char[][][] textPages;
    private byte[] cellMarks;
    private boolean levelLoaded;
    private int[] layoutWidths;
    private int cursor;
    private int cursorRow;
    private int colCount;
    private int cursorCol2;
    private int focusIndex3;
    private int subState;
    private int angle;
    private int boardTop;
    private int pendingScore;
    private int animFrame;
    private BitmapFont defaultFont;
    private boolean needsRedraw;
    private Graphics drawTarget;
    private byte[] levelData;
    private int cellSize2;
    private int menuOffsetX;
    private int fadeTime;
    private int value2X;
    private int panX;
    private int labelX;
    private int labelY;
    private int bossOffsetX;
    private int bossOffsetY;
    private boolean dirtyHeader;
    private boolean boardDirty;
    private BitmapFont activeDialog;
    private int dialogX;
    private BitmapFont helpMenu2;
    private byte[] cacheBytes;
    public BitmapFont textFont;
    public byte[] iconIndexes;
    public boolean[] achievedFlags;
    public boolean autoFire;
    public int attack;
    public int buttonIndex;
    public int agility;
    public int errorCount;
    public int bestScore;
    public int rank;
    public int[] columnOrder;
    public BitmapFont board;
    public char[] titleChars;
    public char[] backLabel;
    public BitmapFont backMenu;
    public char[] backLabel2;
    public char[] bodyText2;
    public char[] bodyTextAlt;
    public char[] cancelLabel;
    public char[] footerText;
    public char[] lockedText;
    public char[] cancelLabel2;
    public char[] emptyText;
    public int[] counts;
    public char[][] names;
    public boolean achievementFlag;
    public boolean canScroll;
    public int columnWidth;
    public int bestScore2;
    public int contentTop;
    public int bestScore3;
    public char[] helpChars;
    public BitmapFont cellMenu;
    public int frameIndex;
    public int bottomHeight;
    public int focusIndex;
    public boolean inPass;
    public boolean extraMode;
    public int columnCount;
    public int animFrame2;
    public int percentB;
    public int bonus;
    public int altScore;
    public int gameMode;
    public boolean[] achievements;
    public int tileSize;
    public char[] currentTitle;
    public char[] cachedChars;
    public Object cache;
    public boolean animating;

    public final void drawStatsPanel(Graphics graphics, boolean detailed) {
        final Graphics g = this.drawTarget;

        // The panel's top is centred in the space above the board. Extra mode moves it down by
        // half a tile.
        int y = boardTop - cellSize2 >> 1;
        if(extraMode) y += tileSize >> 1;

        BitmapFont font = defaultFont;

        if(boardDirty || inPass || dirtyHeader) {
            if(inPass) {
                final int[] layout = computeLayoutBounds();

                // The bounds become a clip running from the origin down to the layout's old y.
                // Height takes the former y, and x and y are zeroed.
                layout[3] = layout[1];
                layout[1] = 0;
                layout[0] = 0;

                paintWithClip(g, layout);
            }

            if(detailed) {
                if(boardDirty || inPass) barSprites2.paint(g, 0, -1, 176, y);
                final int a1;
                final int a2;
                final int b1;
                final int b2;
                final int b3;

                // Only when the masked bits equal exactly 1 do the stored frame and percent fields
                // drive the chart. Otherwise the counts come from the board.
                if((columnCount&16391) != 1) {
                    final int[] ids = {0, 1, 2};
                    final int[] values = new int[ids.length];

                    board.collectCounts(ids, values, null);

                    final int first = values[0];
                    final int third = values[2];
                    // The counts are turned into percentages and sweep angles. For example, counts
                    // 30, 10, 60 give a total of 100, b1 = 30%, b2 = 108 degrees, b3 = 60% and a =
                    // 216 degrees. Integer division truncates, so the two wedges may not fill the
                    // disc exactly.
                    a1 = first + values[1] + third;
                    a2 = third*360;
                    b1 = first*100/a1;
                    b2 = first*360/a1;
                    b3 = third*100/a1;
                }
                else {
                    b1 = animFrame2;
                    b3 = percentB;
                    b2 = animFrame2*180/getPieceState();
                    a2 = percentB*180;
                    a1 = getPieceState();
                }

                final int a = a2/a1;

                if((dirtyHeader || inPass || boardDirty)) {
                    // Only the detailed view clears dirtyHeader. The plain view leaves it set, so
                    // the header redraws on every call.
                    dirtyHeader = false;
                    final int[] r = barSprites2.getBounds(3);

                    // Full disc behind the wedges
                    g.setColor(1247767);
                    g.fillArc(176 + r[0] + 1, y + r[1] + 1, r[2] - 2, r[3] - 2, 0, 360);

                    // Draw the wedges
                    g.setColor(16739328);
                    // This wedge starts at 270 - b2 and sweeps b2 degrees, so it ends at 270. The
                    // next wedge starts at -90, which is the same point. The two wedges therefore
                    // meet at that angle and grow in opposite directions.
                    g.fillArc(176 + r[0] + 1 - 0, y + r[1] + 1 - 0, r[2] - 2 + 0, r[3] - 2 + 0, 270 - b2, b2);

                    g.setColor(8173233);
                    g.fillArc(176 + r[0] + 1 - 0, y + r[1] + 1 - 0, r[2] - 2 + 0, r[3] - 2 + 0, -90, a);

                    // Display modes 0 and 1 overlay the active cell's icon, centred on the panel
                    // anchor. Other modes paint the plain sprite instead.
                    if(getDisplayMode() != 1 && getDisplayMode() != 0) {
                        barSprites2.paint(g, 3, -1, 176, y);
                    }
                    else {
                        barSprites2.paint(g, 9, -1, 176, y);

                        final byte s = iconIndexes[board.activeIndex];
                        final int[] coordinates = cellMenu.getBounds(s);
                        cellMenu.paint(g, s, -1, 176 - coordinates[0] - (coordinates[2] >> 1), y - coordinates[1] - (coordinates[3] >> 1));
                    }
                }

                if((boardDirty || inPass)) {
                    final char[] s = Integer.toString(b1).toCharArray();

                    font.drawText(g, s, 0, s.length, 176 + menuOffsetX, y + fadeTime, 3);

                    final char[] s2 = Integer.toString(b3).toCharArray();

                    font.drawText(g, s2, 0, s2.length, 176 + value2X, y + panX, 3);
                }
            }
            else {
                barSprites2.paint(g, 1, -1, 176, y);
                final char[][] s = new char[1][];

                final int panelWidth = barSprites2.getBounds(6)[2];
                s[0] = Integer.toString(bestScore2).toCharArray();

                final int scoreWidth = font.textWidth(s[0], 0, s[0].length);
                final int[] iconBounds = barSprites2.getBounds(8);

                if(isSelectionActive() && 0 != 0) {
                    helpMenu.paint(g, 26, -1, 176 + labelX + (panelWidth >> 1) - ((-scoreWidth - 2) >> 1), y + labelY + textFont.getLineHeight());
                }

                // The score text and icon are centred together in the panel, with a 2-pixel gap
                // between them.
                textFont.drawText(g, s[0], 0, s[0].length, 176 + labelX + (panelWidth >> 1) - ((scoreWidth + iconBounds[2] + 2) >> 1), y + labelY - 8, 4);
                barSprites2.paint(g, 8, -1, 176 + labelX + (panelWidth >> 1) - ((-scoreWidth + iconBounds[2] - 2) >> 1), y + ((-iconBounds[3]) >> 1));

                int b = bonus;
                // Mode 0 leaves the bonus out of the shown total.
                if(gameMode == 0) b = 0;

                int a = altScore;

                // In states 11 and 12 under mode 2, the alternate score is left out. This is
                // because case 11 has already folded it into the bonus.
                if(focusIndex == 12 || focusIndex == 11) {
                    if(gameMode == 2) a = 0;
                }

                s[0] = Integer.toString(a + b).toCharArray();

                textFont.drawText(g, s[0], 0, s[0].length, 176 + bossOffsetX, y + bossOffsetY, 1);
            }

            // boardDirty is cleared only after both views have painted. The values are then
            // redrawn only when the board is next marked dirty.
            boardDirty = false;
        }
    }

    public final void drawFrame(Graphics graphics) {
        graphics.setColor(227, 202, 165);
        graphics.fillRect(0, 0, 352, 416);

        if(frameSprites != null) {
            // The screen is 352 by 416. The frame's lower edge sits the frame height above the
            // bottom.
            final int topHeight = 416 - getFrameHeight();
            final int ox = frameSprites.getBounds(0)[2];
            final int oy = frameSprites.getBounds(0)[3];

            frameSprites.paint(graphics, 9, -1, 0, oy);
            frameSprites.paint(graphics, 10, -1, 352, oy);

            frameSprites.paint(graphics, 7, -1, ox, 0);
            frameSprites.paint(graphics, 8, -1, ox, topHeight);

            frameSprites.paint(graphics, 0, -1, 0, 0);
            frameSprites.paint(graphics, 1, -1, 352, 0);
            frameSprites.paint(graphics, 2, -1, 0, topHeight);
            frameSprites.paint(graphics, 3, -1, 352, topHeight);

            frameSprites.paint(graphics, 5, -1, ox, topHeight - oy);
            frameSprites.paint(graphics, 4, -1, 352 - oy, topHeight - oy);
        }
    }

    public final void drawBackground(Graphics graphics) {
        if(barSprites != null) {
            int footerHeight = 0;

            barSprites.paint(graphics, 0, -1, 0, 0);

            if(footerMenu != null) {
                footerHeight = footerMenu.getBounds(2)[3];
            }

            barSprites.paint(graphics, 1, -1, 0, 416 - footerHeight + 0);
        }
        else {
            graphics.setColor(12945725);
            graphics.fillRect(0, 0, 352, 416 - getFrameHeight());

            graphics.setColor(227, 202, 165);
            graphics.fillRect(15, 15, 322, 386 - getFrameHeight());
        }
    }

    public final void drawHeader(Graphics graphics, char[] text1, char[] text2) {
        final BitmapFont font = backMenu;
        // The text is centred vertically in the footer strip. For example, a frame height of 40
        // and a line height of 16 give 376 + 12 = 388.
        final int textY = 416 - getFrameHeight() + ((getFrameHeight() - font.getLineHeight()) >> 1);
        // The clip is reset to the whole screen so the footer paints regardless of earlier
        // clipping.
        graphics.setClip(0, 0, 352, 416);

        if(peekValue() == 7 && focusIndex == 7) {
            graphics.setColor(227, 202, 165);
            graphics.fillRect(0, 416 - getFrameHeight(), 352, getFrameHeight());

            if(footerMenu != null) {
                footerMenu.paint(graphics, 2, -1, 0, 416);
            }

            drawSoftkeyBar(graphics, 0, 416);
        }
        else {
            graphics.setColor(227, 202, 165);
            graphics.fillRect(0, 416 - getFrameHeight(), 352, getFrameHeight());

            if(footerMenu != null) {
                footerMenu.paint(graphics, 2, -1, 0, 416);
            }
        }

        if(text1 != null) {
            font.drawText(graphics, text1, 0, text1.length, 10, textY, 20);
        }

        if(text2 != null) {
            // The text is right-aligned with a 10-pixel margin, matching the left text's x of 10.
            final int textX = 352 - font.textWidth(text2, 0, text2.length) - 10;
            font.drawText(graphics, text2, 0, text2.length, textX, textY, 20);
        }
    }

    public final boolean saveState(int slot) {
        boolean result = false;

        // Any slot up to 4 passes this check, including negatives, as with saveProgress(-1).
        // Nothing is written until the data has been loaded.
        if(slot <= 4  && dataLoaded) {
            final ByteArrayOutputStream b = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(b);

            try {
                // The write order is the record format. A reader must read the fields in the same
                // order and with the same types.
                out.writeBoolean(animating);
                out.writeInt(contentTop);
                out.writeBoolean(isSelectionActive());

                if(1 != 0) {
                    out.flush();
                    // State goes to record "b" and progress goes to record "a".
                    result = writeRecord(b.toByteArray(), "b");
                }
            }
            catch(Exception ex) {
                // Failed writes leave the state unsaved
            }
            finally {
                try {
                    out.close();
                }
                catch(Exception ex) {}
            }
        }

        return result;
    }

    public final boolean saveProgress(int slot) {
        boolean result = false;

        if(slot <= 4 && levelLoaded) {
            final ByteArrayOutputStream b = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(b);

            try {
                out.writeUTF(new String(emptyText));
                // The entry count is written before the name and count pairs. names must have at
                // least counts.length entries.
                out.writeInt(counts != null ? counts.length : 0);

                for(int k = 0; k < (counts != null ? counts.length : 0); ++k) {
                    out.writeUTF(new String(names[k]));
                    out.writeInt(counts[k]);
                }

                out.writeUTF(new String(getDisplayText(false)));

                out.writeInt(bestScore3);
                out.writeInt(bottomHeight);
                out.writeInt(frameIndex);

                // Neither the columnOrder length nor the flag-array lengths are stored. A reader
                // must know these fixed sizes.
                final int[] order = columnOrder;
                for(int k = 0; k < order.length; ++k) {
                    out.writeInt(order[k]);
                }

                out.writeInt(columnWidth);
                out.writeInt(bonus);

                for(int k = 0; k < achievedFlags.length; ++k) {
                    out.writeBoolean(achievedFlags[k]);
                }

                out.writeInt(attack);
                out.writeInt(buttonIndex);
                out.writeInt(agility);
                out.writeInt(errorCount);
                out.writeInt(bestScore);
                out.writeBoolean(autoFire);

                final boolean[] byteArr = this.achievements;
                final boolean b3 = this.achievementFlag;
                for(int k = 0; k < byteArr.length; ++k) {
                    out.writeBoolean(byteArr[k]);
                }
                out.writeBoolean(b3);

                out.writeBoolean(canScroll);

                if(1 != 0) {
                    out.flush();
                    result = writeRecord(b.toByteArray(), "a");
                }
            }
            catch(Exception ex) {
                // Failed writes leave the progress unsaved
            }
            finally {
                try {
                    out.close();
                }
                catch(Exception ex) {}
            }
        }

        return result;
    }

    /**
     * The file name uses the two-character code at position 2*contentTop in gameCodes, and a
     * contentTop of -1 selects the first pair. If gameCodes is null, the code part is empty. Any
     * read failure is swallowed, so textPages[index] ends up null.
     */
    public final void loadText(int index) {
        final String path = "/text_" + (gameCodes != null ? new String(gameCodes, 2 * (contentTop == -1 ? 0 : contentTop), 2) : "") + ".utf8";
        char[][] arr = null;

        try {
            final DataInputStream in = openResourceStream(path);

            try {
                // The header is an unsigned byte page count followed by one short per page giving
                // that page's string count. pageOffsets holds the running totals. For example,
                // counts 4, 2, 5 give offsets 0, 4, 6, 11, so page 1 is strings 4 and 5.
                final int count = in.readUnsignedByte();
                pageOffsets = new int[count + 1];

                int offset = 0;
                for(int k = 0; k < count; ++k) {
                    offset+=in.readShort();
                    pageOffsets[k + 1] = offset;
                }

                int start = pageOffsets[index];
                int end = pageOffsets[index + 1];
                arr = new char[end-start][];
                int count2 = 0;

                // Strings are stored back to back, so every string before the page must be read
                // and discarded. Only those at or after start are kept.
                for(int k = 0; k < end; ++k) {
                    final String s = in.readUTF();
                    if(s == null) break;
                    if(k >= start) arr[count2++] = s.toCharArray();
                }
            }
            finally {
                in.close();
            }
        }
        catch(Exception ex) {}

        // textPages is sized only once, from the header of the first file loaded. Later loads
        // reuse that size.
        if(textPages == null) textPages = new char[pageOffsets != null ? pageOffsets.length - 1 : 0][][];

        textPages[index] = arr;
    }

    private void setState(int state) {
        final int oldState = focusIndex;
        focusIndex = state;

        // A redraw is requested only when the state actually changes. Each case below still runs
        // on re-entry.
        if(oldState != focusIndex) {
            needsRedraw = true;
        }

        char[] s = null;

        switch(focusIndex) {
            case 0:
            case 5: {
                inPass = true;
                enableSlot(4);
                dialogX = -1;
                setSlot(0);

                if(extraMode) {
                    setSlot(7);
                }
                currentTitle = titleChars;
                cachedChars = null;

                if(!animating) return;
                return;
            }

            case 1: {
                prepareWrap(getCharLine(32));
                return;
            }

            case 2: {
                activeDialog = textFont;

                // The level number is shown starting from 1.
                final int count = getLevelIndex(getBaseLevel()) + 1;
                final char[][] arr = {Integer.toString(count).toCharArray()};
                final char[][] arr2 = formatText(activeDialog, getCharLine(127), 332, arr);

                arr2[0] = (new StringBuffer()).append(new String(arr2[0])).append("\n").append(new String(getCharLine(120 + getLevelIndex(getBaseLevel())))).toString().toCharArray();
                prepareWrap(arr2[0]);
                return;
            }

            case 3: {
                prepareWrap(getCharLine(131314 + getBaseLevel()));
                return;
            }

            case 4: {
                if(animating) {
                    if(getLevelStatus(getBaseLevel()) != 0) {
                        resetLevel();
                        playSound(11, 0);
                    }
                    else {
                        resetLevel();
                        playSound(12, 0);
                    }
                }
                return;
            }

            case 6: {
                setSlot(0);
                inPass = true;
                s = null;
                currentTitle = bodyText2;
                break;
            }

            case 7: {
                // Entering from states 6, 0 or 8 keeps the current page. Any other state resets to
                // page 0.
                if(oldState != 6 && oldState != 0 && oldState != 8) this.setPage(0);

                s = footerText;
                currentTitle = cancelLabel2;
                break;
            }

            case 8:
            case 9:
            case 10: {
                s = null;
                setSlot(0);
                inPass = true;
                disableSlot(4);
                enableSlot(4);
                currentTitle = bodyText2;
                break;
            }

            case 14: {
                subState = 0;
                int k = 0;
                helpMenu2 = null;

                // This finds the first -1 in columnOrder. focusIndex3 becomes the last entry
                // before it, so columnOrder[0] must not be -1.
                for(k = 0; k < columnOrder.length && columnOrder[k] != -1; ++k);

                focusIndex3 = k - 1;
                handleAction(-1, columnOrder[focusIndex3]);
                currentTitle = backLabel2;
                s = backLabel;
                break;
            }

            case 15: {
                s = null;
                prepareWrap(getCharLine(131308));
                currentTitle = lockedText;
                break;
            }

            case 11: {
                inPass = true;
                setSlot(0);
                enableSlot(4);
                final int level = getBaseLevel();

                if(getLevelStatus(level) != 0) {
                    // A completed level scores altScore + (level + 1) * 100 + 7000. For example,
                    // level 2 gives altScore + 7300. Mode 2 adds altScore to the bonus whether or
                    // not the level was completed.
                    addScore(altScore + (level + 1) * 100 + 7000);
                    if(gameMode == 2) bonus+= altScore;
                }
                else {
                    if(gameMode == 2) bonus+= altScore;
                }

                // The level is moved ahead only for the save, so the stored progress names the
                // next level. It is then restored.
                setLevel(level + 1);

                if(gameMode == 2 && frameIndex < getBaseLevel()) {
                    int next = getBaseLevel();
                    // levelData.length / 8 is treated as the level count. next is kept at or below
                    // the last level index.
                    if(next >= levelData.length/8) next--;
                    frameIndex = next;
                }
                saveProgress(-1);
                setLevel(level);
                currentTitle = titleChars;
                cachedChars = null;

                if(animating) {
                    resetLevel();
                    playSound(5, 0);
                }
                return;
            }

            case 12: {
                setSlot(0);
                enableSlot(4);
                currentTitle = bodyText2;
                cachedChars = bodyTextAlt;

                if(animating) {
                    resetLevel();
                    playSound(6, 0);
                }
                return;
            }

            case 13: {
                if(getLevelIndex(getBaseLevel()) != -1) prepareWrap(getCharLine(123 + getLevelIndex(getBaseLevel()) - 1));
                else prepareWrap(getCharLine(125 + animFrame));
                return;
            }

            default:
                return;
        }

        // Only cases that break reach this line and replace cachedChars. Cases that return keep
        // whatever they set, or the old value.
        cachedChars = s;
    }

}
