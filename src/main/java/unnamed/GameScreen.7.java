package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements ScreenListener, Runnable
{
    private volatile int frameCounter;
    public volatile boolean running;
    private Object lock;
    private static long[] timers;
    private static long[] timerDurations;
    private static BitmapFont commonGraphics;
    private static BitmapFont edgeSprites;
    private static BitmapFont buttonFont2;
    private static BitmapFont bossGraphics;
    private static BitmapFont barSprites2;
    public static BitmapFont barSprites;
    public static BitmapFont leftBar;
    public static BitmapFont buttonFont;
    public static BitmapFont cursorSprite;
    public static BitmapFont frameSprites;
    private byte[] saveBuffer;
    private Vector commandQueue;
    private short[] animationState;
    private char[][] labelChars;
    private byte[] animFrameBytes;
    private byte[] cellMarks;
    private long startTime;
    private Vector deferredEntries;
    private BitmapFont drawSurface;
    private int[] layoutValues;
    private int[] layoutOffsets;
    private Vector commandQueue2;
    private int[] cellSizes;
    private int combo;
    private int rowIndex;
    private int colIndex;
    private int columnCount2;
    private int colCount;
    private int[] bonusTable;
    private int pageIndex;
    private int scrollPos;
    private byte[] cacheData;
    private int boardTop;
    private int[] deferredTiles;
    private int jumpHeight;
    private int gravity;
    private int activeSprite;
    private int animFrame;
    private int eventCount;
    private boolean isReady;
    private int returnState;
    private byte[] bonusIds;
    private boolean cursorLocked;
    private int pauseState;
    private int[] eventQueue;
    private int eventQueueHead;
    private int[] cardDeck;
    private int deckSize;
    private boolean active;
    private int historyTotal;
    private BitmapFont boardSprite;
    private BitmapFont helpMenu2;
    private BitmapFont aboutMenu;
    private byte[] rawBytes;
    private boolean cacheReady;
    private int labelIndex;
    public BitmapFont textFont;
    public int focusCol;
    public boolean gameOver;
    public byte[] iconIndexes;
    public boolean[] achievedFlags;
    public int bonusTotal;
    public boolean isPaused;
    public boolean autoFire;
    public int attack;
    public int buttonIndex;
    public int agility;
    public int errorCount;
    public int bestScore;
    public int commandIndex;
    public int rowsCleared;
    public int bonusPoints;
    public boolean hasKey;
    public boolean endFlag;
    public boolean isDead;
    public boolean isFlashing;
    public int[] columnOrder;
    public BitmapFont board;
    public char[] nameChars;
    public char[] emptyText;
    public int roundNumber;
    public int[] counts;
    public char[][] names;
    public Image licensorImage;
    public Image iconImage;
    public boolean initialized;
    public boolean achievementFlag;
    public boolean canScroll;
    public boolean bonusFlag;
    public int menuSelection;
    public BitmapFont bufferFont;
    public ScreenListener listener;
    public char[] hintLine;
    public int bestScore3;
    public int pendingValue;
    public int currentState;
    public char[] inputChars;
    public int hudOffset;
    public BitmapFont cellMenu;
    public int frameIndex;
    public int focusIndex;
    public boolean inPass;
    public boolean extraMode;
    public int columnCount;
    public int bonus;
    public int gameMode;
    public int activeIndex;
    public boolean[] achievements;
    public int tileSize;
    public boolean quickMode;

    /**
     *  Draws the edge control and, in extra mode, the two overlay
     *  sprites, each only where it intersects the given area.
     */
    private final void drawControls(final Graphics g, final int scrollX, final int scrollY, final int w, final int h)
    {
        final int[] controlBounds = GameScreen.edgeSprites.getBounds(0);
        // The control is tested against the box that sits controlBounds[3] above the bottom of the
        // first tile row.
        if (hitTest(scrollX, scrollY, w, h, 0, boardTop + tileSize -
            controlBounds[3], controlBounds[2], controlBounds[3])) {
            drawOverlay(g);
        }
        if (extraMode) {
            final int[] powerUpBounds = GameScreen.bossGraphics.getBounds(0 +
                getFrameOffset());
            final int powerUpX = getLayoutX(1) + powerUpBounds[0];
            final int powerUpY = getLayoutY(1) + powerUpBounds[1];
            if (hitTest(scrollX, scrollY, w, h, powerUpX, powerUpY, powerUpBounds[2],
                powerUpBounds[3])) {
                GameScreen.bossGraphics.draw(g, 0 + getFrameOffset(),
                                             -1, getLayoutX(1),
                                             getLayoutY(1));
            }
            final int[] moveDialogBounds = GameScreen.buttonFont2.getBounds(0);
            final int moveDialogX = getLayoutX(0) + moveDialogBounds[0];
            final int moveDialogY = getLayoutY(0) + moveDialogBounds[1];
            if (hitTest(scrollX, scrollY, w, h, moveDialogX, moveDialogY, moveDialogBounds[2],
                moveDialogBounds[3])) {
                GameScreen.buttonFont2.draw(g, 0,
                                            -1, getLayoutX(0),
                                            getLayoutY(0));
            }
        }
    }

    public final void resetHud()
    {
        clearSlot(0);
        clearSlot(1);
        clearSlot(2);
        clearSlot(6);
        clearSlot(8);
        clearSlot(3);
        pushValue(6);
    }

    public GameScreen(boolean statusBar, boolean allowHold,
                      boolean allowButtons, boolean allowFire,
                      boolean allowMenuFlip, boolean allowLetters,
                      boolean sequenceLetters, boolean allowMenuFire, boolean allowKeyboard,
                      boolean allowDrawType, boolean allowSoundOff, boolean allowSoundHelp,
                      boolean allowListBack, boolean allowVibration, boolean allowGames,
                      boolean allowListSel, boolean autoFireInList,
                      boolean measureStringBack, boolean showLicense,
                      boolean allowAltJustifierMenus, boolean allowInputNumbers,
                      boolean allowInputText, boolean allowAllInputModes)
    {
        // Every overloaded constructor chains to a shorter one with all flags false, so the
        // boolean arguments are ignored and only each level's own assignments differ.
        this(false, false);
    }

    public GameScreen(boolean statusBar, boolean allowHold,
                      boolean allowButtons, boolean allowFire,
                      boolean allowMenuFlip, boolean allowLetters,
                      boolean sequenceLetters, boolean allowMenuFire, boolean allowKeyboard,
                      boolean allowDrawType, boolean allowSoundOff, boolean allowSoundHelp,
                      boolean allowListBack, boolean allowVibration, boolean allowGames,
                      boolean allowListSel, boolean autoFireInList,
                      boolean measureStringBack, boolean showLicense,
                      boolean allowAltJustifierMenus, boolean allowInputNumbers,
                      boolean allowInputText, boolean allowAllInputModes, boolean touchMenus)
    {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false);
        initialized = true;
    }

    public GameScreen(boolean statusBar, boolean allowHold,
                      boolean allowButtons, boolean allowFire,
                      boolean allowMenuFlip, boolean allowLetters,
                      boolean sequenceLetters, boolean allowMenuFire, boolean allowKeyboard,
                      boolean allowDrawType, boolean allowSoundOff, boolean allowSoundHelp)
    {
        this(false, false, false, false, false, false, false, false, false, false, false);
        startTime = -1;
        frameCounter = 0;
    }

    public GameScreen(boolean statusBar, boolean allowHold,
                      boolean allowButtons, boolean allowFire,
                      boolean allowMenuFlip, boolean allowLetters,
                      boolean sequenceLetters, boolean allowMenuFire, boolean allowKeyboard,
                      boolean allowDrawType, boolean allowSoundOff, boolean allowSoundHelp,
                      boolean allowListBack, boolean allowVibration, boolean allowGames,
                      boolean allowListSel, boolean autoFireInList,
                      boolean measureStringBack, boolean showLicense)
    {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false);
    }

    public GameScreen(boolean statusBar, boolean allowHold, boolean allowButtons)
    {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false);
        commandQueue = new Vector();
    }

    /**
     *  Appends a value to the circular history queue, growing the queue
     *  by ten slots when it is full.
     */
    private void pushHistory(int p) {
        // The queue is recreated only when empty, so any values still held are never dropped;
        // historyTotal restarts with it.
        if (deckSize == 0) {
            eventQueue = new int[10];
            eventQueueHead = 0;
            historyTotal = 0;
        }
        final int m = eventQueue.length;
        // When full, the live values are copied out in order from the head, wrapping once, so the
        // grown array starts at index 0 and the head resets. For example, with length 10 and head
        // 7, slots 7 to 9 go to 0 to 2 and slots 0 to 6 go to 3 to 9.
        if (deckSize == m) {
            final int[] newEventQueue = new int[m + 10];
            final int n = m - eventQueueHead;
            System.arraycopy(eventQueue, eventQueueHead, newEventQueue, 0, n);
            System.arraycopy(eventQueue, 0, newEventQueue, n, eventQueueHead);
            eventQueue = newEventQueue;
            eventQueueHead = 0;
        }
        // The new value goes after the last live one, wrapping modulo the array length; for
        // example, head 7 with 5 values in an array of 10 gives slot 2.
        final int k = (eventQueueHead + deckSize) % eventQueue.length;
        eventQueue[k] = p;
        ++deckSize;
        ++historyTotal;
    }

    /**
     *  Creates a new draw surface with the given metrics, optional
     *  wrapped text, text and caption.
     */
    public final void addTextItem(final int name, final int r, final char[] text, final char[] punfixable, final int punfixableSubkeys, final char[] table, final int caretChar)
    {
        this.drawSurface = new BitmapFont(false, false, false);
        final int[] wH2 = this.drawSurface.getMetrics();
        wH2[0] = name;
        wH2[1] = r;
        wH2[5] = -1;
        wH2[6] = -1;

        this.drawSurface.reset();
        // Lines are wrapped only when text is given; a null text leaves the surface with no lines.
        this.drawSurface.setLines((text != null) ? layoutText(text, (char[][])null, r, name, -1) : (char[][])null);
        this.drawSurface.setText(punfixable, punfixableSubkeys);
        this.drawSurface.setCaption(table, caretChar);
        this.drawSurface.setListener(null);
    }

    /**
     *  Wraps a text to the draw surface's width and queues the lines
     *  together with their height and position.
     */
    public final void addTextPage(final int width, final int height, final char[] text, char[][] punfixable, final int y)
    {
        if (punfixable == null) {
            punfixable = (char[][])null;
        }
        // Entries are queued in pairs, the lines and then {height, y}, so readers must take them
        // two at a time.
        final char[][] textLines = layoutText(text, punfixable, this.drawSurface.getViewportWidth(), width, height);
        if (this.deferredEntries == null) {
            this.deferredEntries = new Vector(2);
        }
        this.deferredEntries.addElement(textLines);
        this.deferredEntries.addElement(new int[] { height, y });
    }

    /**
     *  Queues an event with its data.  Events of type 0 are dropped once
     *  the event count reaches 20.  A type 1 event gets a combo record
     *  holding the given Integer; a type 3 event resets the cells and
     *  plays a sound.
     */
    public final void triggerList(int verticalAlignment, int horizontalAlignment, int fontOffset, int columnWidth, Object fontId) {
        // Only type 0 events are limited by eventCount; every other type is always queued. Each
        // event adds two elements, the int record and then its data object, so readers must take
        // them in pairs.
        if (verticalAlignment != 0 || eventCount < 20) {
            final int[] event = { verticalAlignment, fontOffset, columnWidth, horizontalAlignment };
            commandQueue.addElement(event);
            switch (verticalAlignment) {
                case 1: {
                    this.combo++;
                    // For type 1 the data must be an Integer, or the cast throws
                    // ClassCastException, and it is wrapped in a four-value record before being
                    // queued.
                    fontId = new int[] { 0, -1, (Integer) fontId, 10 };
                    break;
                }
                case 3: {
                    this.resetCells();
                    this.playSound(15, 0);
                    break;
                }
            }
            commandQueue.addElement(fontId);
        }
    }

    /**
     *  Applies the effects of the current mode.
     */
    public final void updateState()
    {
        final int mode = peekValue();
        inPass = true;
        switch (mode) {
            case 4: {
                // The state is saved in returnState before state 11 is pushed, so that state 11
                // can return to it later.
                if (this.currentState == 3 || this.currentState == 4 || this.currentState == 1) {
                    returnState = this.currentState;
                    pushValue(11);
                    break;
                }
                break;
            }
            case 7: {
                inPass = true;
                gameOver = true;
                switch (focusIndex) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 5:
                    case 8:
                    case 9:
                    case 11:
                    case 12:
                    case 13:
                    case 15: {
                        break;
                    }
                    case 6: {
                        this.bonusFlag = true;
                        break;
                    }
                    default: {
                        this.resetHud();
                        break;
                    }
                }
                // The board is only dismissed while it is not ready and while pauseState is 0 and
                // active is set; the pauseState 1 branch can never be true.
                if ((!board.ready) && (this.pauseState == 0 && active || this.pauseState == 1 && false)) {
                    board.dismiss();
                    cursorLocked = false;
                    break;
                }
                break;
            }
        }
    }

    /**
     *  Handles a command.
     */
    public final void handleKey(final int keyCode)
    {
        switch (keyCode) {
            case 3: {
                licensorImage = null;
                changeState(4);
                return;
            }
            
            case 4: {
                if (this.isBonusActive()) {
                    this.replaceTop(8);
                }
                else {
                    changeState(5);
                }
                iconImage = null;
                return;
            }
            
            case 25: {
                break;
            }

            default: {
                // Any command other than 3, 4 and 25 is ignored unless the screen can scroll.
                if (!this.isScrollable()) {
                    return;
                }
                switch (keyCode) {
                    case 30: {
                        this.resetContentFont();
                        switch (focusCol) {
                            case 0: {
                                this.dispatchLeftKey(-1);
                                break;
                            }
                            case 3: {
                                this.dispatchRightKey(-1);
                                break;
                            }
                            case 31: {
                                this.dispatchKeyOrFallback(-1, -1);
                                break;
                            }
                            case 33:
                            case 34: {
                                setMessage(-1, (String) null, -1);
                                break;
                            }
                            case 38: {
                                this.dispatchUpKey(-1);
                                break;
                            }
                            case 51: {
                                this.dispatchSelectKey(-1);
                                break;
                            }
                            default: {
                                return;
                            }
                        }
                        break;
                    }
                    default: {
                        return;
                    }
                }
                break;
            }
        }
    }

    /**
     *  Reset everything in the view to default values.
     */
    public final void resetState()
    {
        isDead = false;
        frameIndex = 0;
        setAngle(0);
        setBoardTop(0);
        setColumnWidth(0);
        bonus = 0;
        isFlashing = false;
        names = new char[10][];
        setOffsets(new int[10]);
        // The score table is refilled with ten default entries, scores 200000 down to 20000, in
        // sorted order.
        recordWord(getCharLine(65752), 200000);
        recordWord(getCharLine(65753), 180000);
        recordWord(getCharLine(65754), 160000);
        recordWord(getCharLine(65755), 140000);
        recordWord(getCharLine(65756), 120000);
        recordWord(getCharLine(65757), 100000);
        recordWord(getCharLine(65758), 80000);
        recordWord(getCharLine(65759), 60000);
        recordWord(getCharLine(65760), 40000);
        recordWord(getCharLine(65761), 20000);
        emptyText = new char[0];
        for (int i = 0; i < this.achievedFlags.length; i++) {
            this.achievedFlags[i] = false;
        }
        rowsCleared = 0;
        bonusPoints = 0;
        colCount = 0;
        commandIndex = 0;
        this.autoFire = false;
        attack = 0;
        buttonIndex = 0;
        agility = 0;
        errorCount = 0;
        bestScore = 0;
        bestScore3 = -1;
        pendingValue = -1;
        for (int i = 0; i < this.achievements.length; i++) {
            this.achievements[i] = true;
        }
        this.achievementFlag = false;
        this.canScroll = false;
    }

    /**
     *  Unlocks the achievements earned in game mode 2 and reports
     *  whether any of them was newly unlocked.
     */
    private final boolean checkUnlocks() {
        boolean needsRedraw = false;
        // In extra mode nothing is unlocked unless canContinue allows it.
        if (this.extraMode && !this.canContinue()) {
            return false;
        }
        if (gameMode == 2) {
            if (!this.achievedFlags[4] && hasKey) {
                this.unlockAchievement(4);
                needsRedraw = true;
            }
            if (!this.achievedFlags[5] && endFlag) {
                needsRedraw = true;
                this.unlockAchievement(5);
            }
            if (!this.achievedFlags[1] && rowsCleared >= 15) {
                this.unlockAchievement(1);
                needsRedraw = true;
            }
            if (!this.achievedFlags[2] && bonusPoints >= 10) {
                needsRedraw = true;
                this.unlockAchievement(2);
            }
            if (!this.achievedFlags[0] && colCount >= 15) {
                needsRedraw = true;
                this.unlockAchievement(0);
            }
            // The column counters are reset after each check, so achievement 0 needs 15 columns
            // within a single check.
            colCount = 0;
            columnCount2 = 0;
            if (!this.achievedFlags[6] && attack + bonusTotal >= 10000) {
                this.unlockAchievement(6);
                needsRedraw = true;
            }
            // Reaching 100000 returns at once, so callers get true and nothing after this check
            // runs.
            if (!this.achievedFlags[7] && attack + bonusTotal >= 100000) {
                this.unlockAchievement(7);
                return true;
            }
        }
        return needsRedraw;
    }

    public GameScreen(boolean statusBar, boolean allowHold) {
        // The chain ends at GameCanvas; the fields set here are the defaults every other
        // constructor builds on.
        this(false, false,false);
        gameOver = false;
        animFrame = 0;
        activeIndex = -1;
        cacheReady = true;
        labelIndex = -1;
        achievements = new boolean[] {true, true, true, true, true, true, true, true, true, true, true};
        achievementFlag = false;
        canScroll = false;
        saveBuffer = new byte[4];
        bonusTable = new int[0x10];
        cellMarks = new byte[] { 3, 4 };
        iconIndexes = new byte[] { 0, 1, 2, 3, 4, 5 };
        animFrameBytes = new byte[] { 2, 0x00, 0x01, 0x10 };
        cardDeck = new int[2];
        columnOrder = new int[] { 0, 1, 2 };
        cellSizes = new int[5];
        achievedFlags = new boolean[17];
        columnCount = 8;
        inPass = true;
        // There are 121 deferred tiles, which matches an 11 by 11 grid.
        deferredTiles = new int[121];
        active = true;
        isReady = true;
        bonusIds = new byte[] { 13, 14, 15, 16 };
        bonusTable = new int[0x10];
    }

    /**
     *  Receives entered text.  Without a pending request the text becomes
     *  the hint line and the screen switches to state 53; otherwise the
     *  pending dialog is shown.
     */
    public final void setInputText(final int returnId, final int userId, final String content) {
        // pendingValue -1 means no dialog is waiting. Otherwise that value is taken once and
        // cleared before the dialog is shown.
        if (this.pendingValue == -1) {
            bestScore3 = -1;
            hintLine = null;
            char[] debugLine;
            if (content == null) {
                debugLine = null;
            }
            else {
                debugLine = content.toCharArray();
            }
            hintLine = debugLine;
            changeState(53);
            return;
        }
        bestScore3 = this.pendingValue;
        this.pendingValue = -1;
        (this.bufferFont).showDialog(bestScore3, "", null, this.listener);
    }

    /**
     *  Records a score for a name in the score table, which is kept
     *  sorted by score.
     *
     *  @param  name
     *          The name to record.
     *  @param  score
     *          The score to record.
     *  @return int
     *          The index of an existing entry for the name, one past the
     *          index of a newly inserted entry, or -1 if the score did not
     *          make it into the table.
     */
    public final int recordWord(char[] name, int score) {
        int i = 0;
        // The scan walks the table from the top. A matching name is checked before its score, so
        // an existing entry is only ever raised in place, never moved, and its index is returned
        // without the plus one.
        while (i < this.counts.length) {
            if (this.names[i] != null && new String(name).equals(new String(this.names[i]))) {
                if (score > this.counts[i]) {
                    this.counts[i] = score;
                }
                return i;
            }
            // The new score must beat the entry strictly to go in here, so an equal score ranks
            // below the entry that was already there.
            if (score <= this.counts[i]) {
                ++i;
                continue;
            }
            // By default the last entry falls off the end. If the same name appears further down,
            // that slot is overwritten by the shift instead, so a name never appears twice.
            int k = this.counts.length - 1;
            if (this.names[i] != null) {
                for (int j = i + 1; j < this.counts.length; ++j) {
                    if (new String(name).equals(new String(this.names[j]))) {
                        k = j;
                        break;
                    }
                }
            }
            // The shift of k - i entries opens slot i and drops whatever was at k. For example,
            // inserting at 2 with k = 9 moves entries 2 to 8 into 3 to 9.
            System.arraycopy(this.names, i, this.names, i + 1, k - i);
            System.arraycopy(this.counts, i, this.counts, i + 1, k - i);
            this.names[i] = name;
            this.counts[i] = score;
            // This is one past the index, so a new entry at index 0 returns 1. A caller must tell
            // this apart from the zero based index returned for an existing name.
            return i + 1;
        }
        return -1;
    }

    /**
     *  Replaces the $n placeholders in the text with the given parameters
     *  ($$ gives a single $) and splits the result into lines no wider
     *  than {@code width}, breaking at spaces, newlines and soft hyphens.
     */
    public static char[][] wrapText(BitmapFont font, char[] text, int width, char[][] params) {
        boolean isNested = false;
        if (params != null && params.length > 0) {
            int pos = 0;
            final int length = text.length;
            if (length > 0) {
                int copyStart = 0;
                final StringBuffer sb = new StringBuffer();
                for (pos = 0; pos < length; ++pos) {
                    final char literal = text[pos];
                    // A pair of $ signs gives one literal $. The first $ only arms the flag, and
                    // the second drops that first $ from the output.
                    if (literal == '$') {
                        if (isNested) {
                            final int runLength = pos - copyStart;
                            if (runLength != 0) {
                                sb.append(text, copyStart, runLength);
                            }
                            copyStart = pos + 1;
                        }
                        isNested = !isNested;
                    }
                    else {
                        // A digit right after a single $ is replaced by params at that digit, so
                        // only $0 to $9 are supported. A digit beyond params.length throws
                        // ArrayIndexOutOfBoundsException.
                        if (isNested && literal >= '0' && literal <= '9') {
                            // The minus one leaves the $ sign out of the copied run.
                            final int runLength = pos - 1 - copyStart;
                            if (runLength != 0) {
                                sb.append(text, copyStart, runLength);
                            }
                            copyStart = pos + 1;
                            sb.append(params[literal - '0']);
                        }
                        isNested = false;
                    }
                }
                // If copyStart is still 0, no placeholder or $$ was found and the original array
                // is kept unchanged.
                if (copyStart != 0) {
                    final int tailLength = pos - copyStart;
                    if (tailLength != 0) {
                        sb.append(text, copyStart, tailLength);
                    }
                    text = new char[sb.length()];
                    sb.getChars(0, sb.length(), text, 0);
                }
            }
        }
        final int textLength = text.length;
        final Vector vector = new Vector();
        // Empty text still yields one empty line, so callers always get at least one line.
        if (textLength == 0) {
            vector.addElement(text);
        }
        else {
            boolean emitLine = false;
            int breakBufferPos = 0;
            int lineStart = 0;
            int breakIndex = 0;
            StringBuffer lineBuffer = new StringBuffer();
            for (int i = 0; i < textLength; ++i) {
                final char literal = text[i];
                // Newlines and the invisible break characters only mark where a line may break.
                // They never reach the output, except that a soft hyphen turns into '-' when a
                // break happens there.
                if (literal != '\n' && literal != '\u0082' && literal != '\u200b' && literal != '\u00ad') {
                    lineBuffer.append(literal);
                }
                // The last character always counts as a boundary, so the final partial line is
                // always emitted.
                int atBoundary = (literal == ' ' || i == textLength - 1 || literal == '\n') ? 1 : 0;
                if (atBoundary != 0) {
                    int wordLength = lineBuffer.length();
                    // A trailing space is left out of the measured width, so a word can end
                    // exactly at the limit.
                    if (literal == ' ') {
                        --wordLength;
                    }
                    final char[] word = new char[wordLength];
                    if (wordLength != 0) {
                        lineBuffer.getChars(0, wordLength, word, 0);
                    }
                    if (font.measure(word, 0, wordLength) > width) {
                        // A breakIndex of 0 means this line has no earlier space to fall back on,
                        // so the overlong word is split by walking backwards to the last soft
                        // hyphen or character that still fits.
                        if (breakIndex == 0) {
                            int fitted = 0;
                            int tailChars = 0;
                            for (int j = 0; j < i - lineStart - breakIndex; ++j) {
                                if (text[i - j] != '\u0082' && text[i - j] != '\u200b' && text[i - j] != '\u00ad') {
                                    ++tailChars;
                                }
                                else if (text[i - j] == '\u00ad') {
                                    final char[] hyphen = { '-' };
                                    // A break at a soft hyphen is only taken if the text before it
                                    // plus a '-' fits in the width.
                                    if (width - font.measure(hyphen, 0, hyphen.length) >= font.measure(word, 0, lineBuffer
                                        .length() - tailChars)) {
                                        lineBuffer.delete(lineBuffer.length() - tailChars, lineBuffer.length());
                                        lineBuffer.append('-');
                                        // Moving i back makes the characters after the break get
                                        // scanned again as the start of the next line.
                                        i -= j;
                                        fitted = 1;
                                        break;
                                    }
                                }
                                else if (font.measure(word, 0, lineBuffer.length() - tailChars) <= width) {
                                    lineBuffer.delete(lineBuffer.length() - tailChars, lineBuffer.length());
                                    fitted = 1;
                                    i -= j;
                                    break;
                                }
                            }
                            if (fitted == 0) {
                                for (int k = breakIndex; k < lineBuffer.length() - breakBufferPos - 1; ++k) {
                                    if (font.measure(word, 0, k) > width) {
                                        lineBuffer.delete(k - 1, i - lineStart + 1);
                                        i = lineStart + (k - 1) - 1;
                                    }
                                }
                            }
                        }
                        else {
                            // With an earlier space available, the line is cut back to that space
                            // and the scan resumes right after it.
                            lineBuffer.delete(breakBufferPos, lineBuffer.length());
                            i = breakIndex;
                        }
                        emitLine = true;
                    }
                    else if (i == textLength - 1 || literal == '\n') {
                        emitLine = true;
                    }
                    else {
                        // This space fits, so it is remembered as the fallback break point for a
                        // later overlong word.
                        emitLine = false;
                        breakBufferPos = lineBuffer.length() - 1;
                        breakIndex = i;
                    }
                }
                if (emitLine) {
                    final int lineLength = lineBuffer.length();
                    final char[] line = new char[lineLength];
                    if (lineLength != 0) {
                        lineBuffer.getChars(0, lineLength, line, 0);
                    }
                    emitLine = false;
                    breakBufferPos = 0;
                    breakIndex = 0;
                    // Breaking state is cleared for each line, and the next line begins after the
                    // last character consumed.
                    lineStart = i + 1;
                    lineBuffer = new StringBuffer();
                    vector.addElement(line);
                }
            }
        }
        final int size = vector.size();
        final char[][] lines = new char[size][];
        for (int idx = 0; idx < size; ++idx) {
            lines[idx] = (char[]) vector.elementAt(idx);
        }
        return lines;
    }

    /**
     *  Draws the entries of a list centred on the screen, scrolled to
     *  keep the selected entry in view, with a bar behind the selected
     *  entry.
     */
    public final void paintList(final Graphics g, final BitmapFont font, final int y, final int height) {
        final BitmapFont textFont = this.textFont;
        final int lineHeight = textFont.getLineHeight();
        final int frameItemHeight = lineHeight + 1;
        // Each row takes lineHeight plus 1 pixel, and the last row needs no gap, hence the + 1.
        // For example, height 99 with line height 9 gives 100 / 10 = 10 visible rows.
        final int visibleRows = (height + 1) / frameItemHeight;
        final int rowCount = font.getRowCount();
        final int style = font.getStyle();
        final char[][][] cells = font.getCells();

        final int clipHeight = visibleRows * frameItemHeight - 1;
        final boolean dynamicStyle = style != 0x80;
        int scrolling = 0;
        int startY;
        if (dynamicStyle) {
            if (rowCount > visibleRows) {
                final int pageCount = font.getPageCount();
                scrolling = 1;
                // The scroll offset is capped at (rowCount - visibleRows) rows, so the list never
                // scrolls past its last row.
                if (frameItemHeight * pageCount > height / 2) {
                    final int scrollOffset = frameItemHeight * (pageCount - visibleRows / 2) + ((cells[font.getSelected()].length - 1) * frameItemHeight << 1);
                    startY = y - ((scrollOffset < (rowCount - visibleRows) * frameItemHeight) ? scrollOffset : ((rowCount - visibleRows) * frameItemHeight));
                }
                else {
                    startY = y;
                }
            }
            else {
                startY = y;
            }
        }
        else {
            // Style 0x80 always scrolls, taking its offset from the active sprite's 7-short
            // animation record, fields 0 and 3.
            scrolling = 1;
            final int animIndex = this.activeSprite * 7;
            startY = y - this.animationState[animIndex + 0] * this.animationState[animIndex + 3];
        }
        int contentHeight;
        if (scrolling != 0) {
            contentHeight = clipHeight;
        }
        else {
            contentHeight = rowCount * frameItemHeight - 1;
        }
        // Content shorter than the area is centred vertically: half the leftover height goes above
        // it.
        final int topPad = height - contentHeight >> 1;
        // The clip and the centre x of 176 follow a 352 by 416 screen; line 852 puts the full clip
        // back.
        g.clipRect(10, y + topPad, 332, clipHeight);
        int blockY = startY + topPad;
        for (int i = 0; i < cells.length; ++i) {
            // Only styles 1, 4 and 8 draw a highlight bar behind the selected entry.
            final boolean highlighted = font.getSelected() == i && (style == 1 || style == 4 || style == 8);
            int max = 0;
            for (int j = 0; j < cells[i].length; ++j) {
                max = Math.max(max, textFont.measure(cells[i][j], 0, cells[i][j].length));
            }
            int lineY = blockY;
            g.setColor(0);
            for (int k = 0; k < cells[i].length; ++k) {
                if (highlighted) {
                    if (peekValue() != 6) {
                        // The bar is as wide as the widest line of the entry and is centred on x =
                        // 176.
                        this.drawScrollBar(g, GameScreen.barSprites, max, 176 - (max >> 1), lineY, true, false, true);
                    }
                    else {
                        this.drawScrollBar(g, GameScreen.cursorSprite, max, 176 - (max >> 1), lineY, false, false, false);
                    }
                }
                textFont.drawString(g, cells[i][k], 0, cells[i][k].length, 176, lineY, 17);
                lineY += lineHeight;
            }
            // An entry can span several lines, so blockY moves down by its line count times the
            // row pitch.
            blockY += cells[i].length * frameItemHeight;
        }
        g.setClip(0, 0, 352, 416);
        g.setColor(0);
    }

    public GameScreen(boolean statusBar, boolean allowHold, boolean allowButtons, boolean allowFire,
            boolean allowMenuFlip, boolean allowLetters, boolean sequenceLetters, boolean allowMenuFire,
            boolean allowKeyboard, boolean allowDrawType, boolean allowSoundOff, boolean allowSoundHelp,
            boolean allowListBack) {
        this(false, false, false,
                false, false, false,
                false, false, false,
                false);
        jumpHeight = -1;
        gravity = 0;
        this.commandQueue2 = new Vector();
        this.lock = new Object();
        this.labelChars = new char[3][];
        allocateBuffers();
        this.addLabel("#7377");
        this.addLabel("#2006");
        this.running = true;
    }

    /**
     *  Switches to phase 1 and releases the shared sprites.
     */
    public final void releaseImages() {
        setPhase(1);
        resetMenuState();
        GameScreen.barSprites = null;
        GameScreen.leftBar = null;
        GameScreen.buttonFont = null;
        GameScreen.frameSprites = null;
        // The static sprites are dropped so a garbage collection can free them; they must be
        // loaded again before they are drawn.
        System.gc();
    }

    /**
     *  Switches to phase 2 and releases the cached data and sprites.
     */
    public final void releaseAllImages() {
        setPhase(2);
        cacheData = null;
        this.board = null;
        GameScreen.commonGraphics = null;
        GameScreen.edgeSprites = null;
        GameScreen.buttonFont2 = null;
        GameScreen.bossGraphics = null;
        GameScreen.barSprites2 = null;
        this.cellMenu = null;
        GameScreen.frameSprites = null;
        boardSprite = null;
        this.aboutMenu = null;
        this.helpMenu2 = null;
        System.gc();
    }
}
