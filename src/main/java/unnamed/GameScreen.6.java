package unnamed;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements ScreenListener, Runnable {
    private volatile int pendingAction;
    public volatile boolean running;
    public static final int[] downKeys = { 16, 8 };

    private static long[] expBonus;
    private static long[] deadlines;
    private static BitmapFont commonGraphics;
    private static BitmapFont edgeSprites;
    private static BitmapFont buttonFont2;
    private static BitmapFont bossGraphics;
    public static BitmapFont barSprites;
    public static BitmapFont buttonFont;
    public static BitmapFont cursorSprite;
    public static BitmapFont frameSprites;
    public static BitmapFont footerMenu;
    public static BitmapFont helpMenu;
    private int textIndent;
    private Object attachment;
    private Vector commandQueue;
    private Thread gameThread;
    private boolean lowerCase;
    private char[][] textRows;
    private byte[] assetBytes;
    private BitmapFont drawSurface;
    private int menuOffset;
    private char[] languageCodes;
    private int[] tableBaseIds;
    private int baseLevel;
    private byte[] sessionBytes;
    private char[][][] textTables;
    private byte[] stateBytes;
    private long pauseTime;
    private Vector deferredEntries;
    private BitmapFont pendingMenu;
    private int[] sizeTable;
    private int dialogParam;
    private byte[] assetBytes2;
    private int[] frameTable;
    private int menuSelection;
    private Vector textLines;
    private int frameCounter;
    private int tickCount;
    private int scrollX;
    private int scrollY;
    private int viewWidth;
    private int viewHeight;
    private int[] bonusTable;
    private int keyState;
    private int lastKey;
    private int boardTop;
    private int menuTop;
    private int scoreValue;
    private int waveCount;
    private int scrollOffset;
    private int maxLineLength;
    private int cooldown;
    private int lastAction;
    private int queueCursor;
    private int[] screenStack;
    private int stackTop;
    private BitmapFont defaultFont;
    private Random random;
    private byte[] levelData;
    private short[] indexTable;
    private int footerHeight;
    private int pauseState;
    private boolean active;
    private int[] altRegion;
    private boolean dirtyHeader;
    private boolean boardDirty;
    private char[][] helpLines;
    private int helpScroll;
    private int helpPageLines;
    private BitmapFont helpFont;
    private char[][] dialogLabels;
    private int dialogPadding;
    private BitmapFont[] cellSprites;
    private byte[] cellMarks;
    private int labelIndex;
    private int[] offsets;
    public BitmapFont textFont;
    public String statusText;
    public int nextState;
    public int itemCount;
    public int levelCount;
    public int moveCount;
    public int nextLevel;
    public int optionIndex;
    public int queuedState;
    public int rowIndex;
    public int soundLevel;
    public boolean titleShown;
    public BitmapFont board;
    public char[] okLabel;
    public char[] menuLabel;
    public char[] backLabel;
    public int[] menuItems;
    public boolean animating;
    public boolean bonusFlag;
    public boolean selectionActive;
    public int languageIndex;
    public char[] playerName;
    public boolean messageFlag;
    public BitmapFont dialogView;
    public ScreenListener listener;
    public char[] messageText;
    public int messageType;
    public BitmapFont resultView;
    public String[] labels;
    public int pendingRequest;
    public BitmapFont currentMenu;
    public int currentState;
    public char[] footerText;
    public int menuScroll;
    public int bottomHeight;
    public int focusIndex;
    public boolean waveActive;
    public boolean splitView;
    public int stateTimer;
    public int animFrame;
    public int gameMode;
    public int selectedAchievement;
    public boolean[] achievements;
    public int tileSize;
    public char[] editBuffer;
    public char[] editLabel;
    public boolean started;
    public char[] leftSoftLabel;
    public char[] cachedChars;
    public Player musicPlayer;
    public boolean soundOn;
    public int highScore;

    /**
     * Builds the area between the header and the footer as {x, y, width, height}, always starting
     * at x 0 and 352 wide. In split view the top moves up by half a tile.
     */
    private int[] getContentRegion() {
        int[] region = new int[4];
        region[1] = offsets[1] + offsets[3];
        if (splitView) {
            region[1] -= tileSize >> 1;
        }
        region[0] = 0;
        region[2] = 352;
        region[3] = boardTop - region[1] - footerHeight;
        return region;
    }

    // The upper 16 bits of an id select the table, the lower 16 bits the entry.
    public final char[] getText(int id) {
        if (id >= 0) {
            char[][] table = textTables[id >>> 16];
            int index = (id & 0xffff) - tableBaseIds[id >>> 16];
            if (index >= 0 && index < table.length) {
                return table[index];
            }
        }
        return null;
    }

    public final int drawLines(Graphics g, char[][] lines, int first, int end, BitmapFont font, int x, int y,
            int spacing, int anchor) {
        // An end past the array is clamped to its length, but first is not checked.
        if (end > lines.length) {
            end = lines.length;
        }
        // Worked example: 3 lines, font height 10, spacing 2 give a step of 12 and a height of 3 *
        // 12 - 2 = 34. There is no spacing after the last line.
        int step = font.getHeight() + spacing;
        int totalHeight = (end - first) * step - spacing;
        // 0xd keeps the Graphics LEFT, HCENTER and RIGHT bits and 0x32 keeps TOP, VCENTER and
        // BOTTOM. Each line is drawn TOP-anchored once y has been adjusted for the whole block.
        int horizontal = anchor & 0xd;
        int vertical = anchor & 0x32;
        // Vertical anchor 32 puts the block above y, 2 centres it on y.
        if (vertical != 32) {
            if (vertical == 2) {
                y -= totalHeight >> 1;
            }
        } else {
            y -= totalHeight;
        }
        for (; first < end; first++) {
            font.drawChars(g, lines[first], 0, lines[first].length, x, y, horizontal | 0x10);
            y += step;
        }
        return totalHeight;
    }

    public final void setMenuItems(int[] menuItems) {
        this.menuItems = menuItems;
        this.menuSelection = 0;
        this.menuScroll = 0;
    }

    public final void resetMenuState() {
        deferredEntries = null;
        currentState = 0;
        currentMenu.setSelectedIndex(0);
        currentMenu.setItems((char[][]) null);
        currentMenu.setLeftLabel((char[]) null, -3);
        currentMenu.setRightLabel(null, -3);
        currentMenu.setHeaderId(-1);
        currentMenu.setFooterId(-1);
        currentMenu.reset();
    }

    public final void allocateBuffers() {
        assetBytes2 = new byte[23];
        assetBytes = new byte[23];
        attachment = new Object();
    }

    public final void setScene(final int labelIndex, final boolean bonusFlag) {
        this.labelIndex = labelIndex;
        this.dialogPadding = this.focusIndex;
        this.setState(6);
        this.bonusFlag = bonusFlag;
        this.cachedChars = null;
    }

    private void setWrappedText(final char[] text, final char[][] args) {
        this.dialogLabels = this.wrapText(this.textFont, text, 332, args);
    }

    public final boolean isSelectionActive() {
        if (this.gameMode != 2) {
            return false;
        }

        return this.selectionActive;
    }

    public final int getBaseLevel() {
        int level = (gameMode == 2) ? bottomHeight : baseLevel;
        return level;
    }

    public final int getFrameHeight() {
        return (GameScreen.footerMenu == null) ? this.defaultFont.getHeight() : GameScreen.footerMenu.getFrameBounds(2)[3];
    }

    public final boolean canContinue() {
        // Returns false only when pauseState is 0 and the screen is active.
        if (this.pauseState == 0 && this.active || this.pauseState == 1 && 0 != 0) {
            return false;
        }
        return true;
    }

    /**
     * A hit on the board area marks both the board and the header dirty. A hit on the optional
     * alternate area marks only the header. Anything else changes nothing.
     */
    public final void markRegionDirty(int px, int py, int pw, int ph) {
        if (intersects(px, py, pw, ph, offsets[0], offsets[1], offsets[2], offsets[3])) {
            boardDirty = true;
        } else if (altRegion == null
                || !intersects(px, py, pw, ph, altRegion[0], altRegion[1], altRegion[2], altRegion[3])) {
            return;
        }
        dirtyHeader = true;
    }

    public final int getLayoutY(int index) {
        // bonusTable holds 8 ints per entry: x at offset 0, y at offset 1.
        return this.bonusTable[index * 8 + 1];
    }

    public final int getLayoutX(int index) {
        return this.bonusTable[index * 8 + 0];
    }

    public final int computeRowY(int cell) {
        // The cell index is row-major, so integer division by the column count gives the row.
        return this.boardTop + cell / this.board.columns * this.tileSize;
    }

    public final void showConfirmScreen(int code) {
        changeState(46);
    }

    public final void showErrorScreen(int code) {
        changeState(41);
    }

    public final void showInfoScreen(int code) {
        changeState(52);
    }

    public final void showBusyScreen(int id, int code) {
        changeState(39);
    }

    public final void showResult(int state, int dialogParam) {
        nextState = state;
        this.dialogParam = dialogParam;
        changeState(30);
    }

    public final void onRequestError(int id, int code) {
        // Only code -40 goes to state 32. Every other error goes to state 36 and raises
        // messageFlag.
        if (code != -40) {
            changeState(36);
            messageFlag = true;
            return;
        }
        changeState(32);
    }

    public final void onRequestFinished(int id, int code, String text) {
        pendingRequest = -1;
    }

    public static final DataInputStream openResource(String path) {
        InputStream resourceAsStream = path.getClass().getResourceAsStream(path);
        return new DataInputStream(resourceAsStream);
    }

    public final void resetDialogView() {
        dialogView.release();
        dialogView = new BitmapFont(false, false);
    }

    public final BitmapFont getCellSprite(int index) {
        return cellSprites[index];
    }

    public final char[] getTextRow(int index) {
        return textRows[index];
    }

    public final int getIndexValue(int index) {
        return indexTable[index];
    }

    /**
     * maxLineLength tracks the longest line added so far.
     */
    public final void addTextLine(String line) {
        textLines.addElement(line);
        maxLineLength = Math.max(line.length(), maxLineLength);
    }

    public final void openUrl(String url) {
        try {
            // The application quits only when the platform asks for the request to be handled
            // after exit.
            if (((MIDlet) GameMidlet.getInstance()).platformRequest(url)) {
                quit(false);
            }
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    public final void decrementCooldown() {
        // The cooldown never goes below 0.
        cooldown = Math.max(cooldown - 1, 0);
    }

    private void resetWave() {
        waveActive = false;
        waveCount = 0;
        playEffect(1);
    }

    public GameScreen() {
        this(false);
        statusText = null;
        screenStack = new int[10];
        stackTop = 0;
    }

    public final void clearQueue() {
        commandQueue.removeAllElements();
        queueCursor = 0;
    }

    public final void refreshState() {
        changeState(currentState);
    }

    public final char[][] wrapDialogText(char[] text, char[][] args, int flags, int layout, int mode) {
        int width;
        // Unless flag 4096 is set or mode is -1, the width is 329 less the text indent. Otherwise
        // it starts at 332 and narrows to 150 or 180 when side sprites exist and layout is not 2,
        // 3 or 4.
        if (!hasFlags(4096, flags) && mode != -1) {
            width = 329 - textIndent;
        } else {
            width = 332;
            if ((barSprites != null || cursorSprite != null) && layout != 2 && layout != 3 && layout != 4) {
                // Flag 2 gives the wider 180 width, and layout 1 always does.
                if (hasFlags(2, flags)) {
                    width = 180;
                } else {
                    width = 150;
                }
                if (layout == 1) {
                    width = 180;
                }
            }
        }
        return wrapText(textFont, text, width, args);
    }

    private void drawRegion(Graphics g, int[] region) {
        // The caller's clip is saved and put back so that drawing the board does not change it.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(region[0], region[1], region[2], region[3]);
        drawBoard(g);
        if (splitView) {
            buttonFont2.drawFrame(g, 0, -1, getLayoutX(0), getLayoutY(0));
            bossGraphics.drawFrame(g, 0 + getSideOffset(), -1, getLayoutX(1), getLayoutY(1));
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // Returns the first record of the store, or null if it cannot be read.
    public static byte[] loadRecord(String name) {
        RecordStore store;
        try {
            store = RecordStore.openRecordStore(name, false);
        } catch (Exception e) {
            return null;
        }
        byte[] record;
        try {
            record = store.getRecord(1);
        } catch (Throwable error) {
            try {
                store.closeRecordStore();
            } catch (Exception closeError) {
                return null;
            }
            // A failed close also returns null, even when the error would otherwise be rethrown.
            if (error instanceof Exception) {
                return null;
            }
            throw (Error) error;
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return record;
    }

    // Replaces the store with one holding the given data as its first record.
    public static boolean saveRecord(byte[] data, String name) {
        RecordStore store;
        try {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception e) {
            }
            store = RecordStore.openRecordStore(name, true);
        } catch (Exception e) {
            return false;
        }
        try {
            if (store.getNumRecords() != 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        } catch (Throwable error) {
            try {
                store.closeRecordStore();
            } catch (Exception closeError) {
                return false;
            }
            if (error instanceof Exception) {
                return false;
            }
            throw (Error) error;
        }
        // The result is true only if the close also succeeds. A failed close reports false even
        // after the data was written.
        try {
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    public final void retryRequest() {
        if (pendingRequest != -1) {
            // Calls with no request pending (-1) are ignored.
            dialogView.start(pendingRequest, "", listener);
        }
    }

    public final void setSoundOn(boolean soundOn) {
        this.soundOn = soundOn;
        if (!soundOn) {
            stopMusic();
        }
    }

    /**
     * True only when every bit of mask is set in value. A zero mask is always true.
     */
    public static boolean hasFlags(int mask, int value) {
        if ((mask & value) != mask) {
            return false;
        }
        return true;
    }

    public final void setLanguage(int languageIndex) {
        this.languageIndex = languageIndex;
        // Language codes are two chars per language, so index 3 reads chars 6 and 7. When the
        // index is -1 or there are no codes, the default language is loaded.
        if (languageIndex != -1 && languageCodes != null) {
            BitmapFont.loadLanguage(GameMidlet.getInstance(), new String(languageCodes, 2 * languageIndex, 2));
            return;
        }
        BitmapFont.loadDefaultLanguage(GameMidlet.getInstance());
    }

    public final int getSideOffset() {
        // levelData holds 8 bytes per level. Byte 4 minus one is the offset, clamped so that 0 or
        // negative gives 0.
        int offset = levelData[getBaseLevel() * 8 + 4] - 1;
        if (offset < 0) {
            return 0;
        }
        return offset;
    }

    public final boolean selectAchievement(int selectedAchievement) {
        // -1 clears the selection. Any other index must already be true in achievements, or
        // nothing changes and false is returned.
        if (selectedAchievement != -1 && !achievements[selectedAchievement]) {
            return false;
        }
        // Switching to another entry clears the flag of the previously selected one.
        if (selectedAchievement != this.selectedAchievement && this.selectedAchievement >= 0) {
            achievements[this.selectedAchievement] = false;
        }
        this.selectedAchievement = selectedAchievement;
        board.refresh();
        return true;
    }

    // Deferred entries are stored in pairs: the row texts, then their values.
    public final BitmapFont takePendingMenu() {
        // The pending menu is handed over only once and the field is then cleared. Deferred rows
        // are applied before the menu is returned.
        BitmapFont menu = this.pendingMenu;
        this.pendingMenu = null;
        if (deferredEntries != null) {
            menu.setRowCount(deferredEntries.size() / 2);
            for (int i = 0; i < deferredEntries.size(); i += 2) {
                int[] values = (int[]) deferredEntries.elementAt(i + 1);
                // values[0] goes with the row texts, and values[1] becomes the row value.
                menu.setRow(i / 2, (char[][]) deferredEntries.elementAt(i + 0), values[0]);
                menu.setRowValue(i / 2, values[1]);
            }
            deferredEntries = null;
        }
        return menu;
    }

    public final char[] getPlayerName(boolean shortened) {
        // A null name is replaced by an empty array and kept.
        if (this.playerName == null) {
            this.playerName = new char[0];
        }
        char[] name = this.playerName;
        // Worked example: a 15-char name becomes its first 9 chars plus "...", 12 in all. The
        // stored name is left unchanged.
        if (shortened && name.length > 12) {
            name = new char[12];
            System.arraycopy(this.playerName, 0, name, 0, 12);
            System.arraycopy("...".toCharArray(), 0, name, 12 - "...".length(), "...".length());
        }
        return name;
    }

    private void setupCell(final int cell) {
        // Each check runs only while the board has not handled the cell. Marking the single-cell
        // range is the fallback.
        this.board.checkCell(cell, 1, 20, 1048576);
        if (!this.board.handled) {
            this.board.checkCell(cell, 1, 11, 2048);
        }
        if (!this.board.handled) {
            this.setCellFlag(cell, 3, false);
        }
        if (!this.board.handled) {
            this.board.markRange(cell % this.board.columns, cell / this.board.columns, cell % this.board.columns,
                    cell / this.board.columns);
        }
    }

    public final void showNotify() {
        resume();
    }

    public final void hideNotify() {
        pause();
    }

    public static Image createImage(String path) {
        return loadImage(path);
    }

    public static final DataInputStream openStream(String path) {
        return openResource(path);
    }

    public final Random getRandom() {
        return random;
    }

    public final int currentScreen() {
        // screenStack has 10 slots, so stackTop must stay within 0 to 9.
        return screenStack[stackTop];
    }

    /**
     * The stack must hold at least two entries. The listener gets the old top and then the new
     * top.
     */
    public final int popScreen() {
        onScreenChanged(screenStack[stackTop], screenStack[--stackTop]);
        return screenStack[stackTop];
    }

    public final void replaceScreen(int screen) {
        int previous = screenStack[stackTop];
        // Swaps the top without changing the depth.
        screenStack[stackTop] = screen;
        onScreenChanged(previous, screen);
    }

    public final void pushScreen(int screen) {
        int previous = screenStack[stackTop];
        // Each push adds one level, so at most 9 pushes above the base screen fit.
        stackTop++;
        screenStack[stackTop] = screen;
        onScreenChanged(previous, screen);
    }

    public final void showWaitScreen(int code) {
        changeState(40);
    }

    private void setLastChar(char c) {
        char[] buffer = this.editBuffer;
        // Only the last char of the edit buffer is replaced, upper-cased unless lowerCase is set.
        int last = this.editBuffer.length - 1;
        if (!lowerCase) {
            c = Character.toUpperCase(c);
        }
        buffer[last] = c;
        refreshState();
    }

    public final void showMessage(int id, String text, int messageType) {
        this.messageType = messageType;
        // A null text is shown as empty.
        if (text == null) {
            text = "";
        }
        messageText = text.toCharArray();
        changeState(35);
    }

    public final void setOptions(final int id, final String[] labels) {
        final int state;
        // An empty label list goes to state 44 and leaves the previous labels in place.
        if (labels.length == 0) {
            state = 44;
        } else {
            this.labels = labels;
            state = 45;
        }
        this.changeState(state);
    }

    private final char[][] buildScoreText() {
        char[][] args = new char[1][];
        // The score is passed as the only argument, and the text id depends on soundOn.
        args[0] = Integer.toString(scoreValue).toCharArray();
        int textId;
        if (soundOn) {
            textId = 65673;
        } else {
            textId = 65672;
        }
        return wrapDialogText(getText(textId), args, 1025, 1, -1);
    }

    private void showHelp(char[] text) {
        int rightWidth = 0;
        helpFont = textFont;
        int leftWidth = 0;
        if (frameSprites != null) {
            leftWidth = frameSprites.getFrameBounds(9)[2];
            rightWidth = frameSprites.getFrameBounds(10)[2];
        }
        helpLines = wrapText(helpFont, text, 352 - leftWidth - rightWidth, (char[][]) null);
        helpScroll = 0;
        // Worked example: a font height of 12 gives 140 / 14 = 10 lines per page.
        helpPageLines = 140 / (2 + helpFont.getHeight());
        leftSoftLabel = okLabel;
        cachedChars = backLabel;
    }

    public final synchronized void pause() {
        // -1 marks "not paused", so repeated pauses keep the first pause time.
        if (pauseTime == -1) {
            pauseTime = System.currentTimeMillis();
        }
        try {
            // Failures while stopping music are ignored so that pausing always goes on.
            musicPlayer.stop();
        } catch (Exception e) {
        }
        // A pending action of 2 is never overwritten by the pause request.
        if (running && pendingAction != 2) {
            pendingAction = 1;
        }
    }

    public final synchronized void start() {
        // The game thread is created only once, and only while running. Later calls just resume.
        if (gameThread == null && running) {
            pendingAction = 0;
            gameThread = new Thread(this);
            gameThread.start();
            return;
        }
        resume();
    }

    // Reads an unsigned byte, unsigned short, signed byte or signed short.
    public static final short readValue(DataInputStream stream, int type) {
        try {
            switch (type) {
                case 0:
                    return (short) stream.readUnsignedByte();
                case 1:
                    return (short) stream.readUnsignedShort();
                case 2:
                    return (short) stream.readByte();
                case 3:
                    return stream.readShort();
                default:
                    return 0;
            }
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    public final void showResultView(int id, BitmapFont resultView, String text, int code) {
        this.resultView = resultView;
        changeState(nextState);
    }

    public final void onNameLoaded(int id, String name) {
        playerName = name.toCharArray();
        refreshNameField(-1);
        refreshNameLabel(-1);
        changeState(31);
    }

    public final void showNameError(int id, String name, String message) {
        // On failure the edit buffer becomes the name, and the message is shown in state 37.
        playerName = editBuffer;
        refreshNameField(-1);
        refreshNameLabel(-1);
        messageText = message.toCharArray();
        changeState(37);
        messageFlag = false;
    }

    public final void setPlayerName(String name) {
        // The label is refreshed only when the name actually changes.
        if (name != null && !new String(getPlayerName(false)).equals(name)) {
            playerName = name.toCharArray();
            refreshNameLabel(-1);
        }
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
            boolean flag19, boolean flag20, boolean flag21, boolean flag22) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false);
    }

    public static char[] getKeySymbol(int index) {
        return new char[]{"\u2564\u2565\u2190\u2192\u2563\u2566\u2567\u2191\u2193\u2569\u2568\u2560".charAt(index)};
    }

    public final void postViewEvent(int id, int param, int value, BitmapFont view, int viewValue) {
        postEvent(id, param, value, new Object[]{view, new int[]{viewValue}});
    }

    public final void postEvent(int id, int param, int value, Object data) {
        addEvent(id, 0, param, value, data);
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9) {
        this(false, false, false, false, false, false);
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8) {
        super(false);
        // Each of the flag constructors passes on to another count, and the chain ends here with a
        // full-screen canvas.
        setFullScreenMode(true);
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false);
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false);
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false);
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14) {
        this(false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
            boolean flag19, boolean flag20) {
        this(false, false, false, false, false);
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false);
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15) {
        this(false, false, false, false);
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
            boolean flag19, boolean flag20, boolean flag21) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11) {
        this(false, false, false, false, false, false, false, false, false);
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7) {
        this(false, false, false, false, false, false, false, false);
    }
}
