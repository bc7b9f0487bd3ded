package unnamed;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameScreen
extends GameCanvas
implements ScreenListener, Runnable {
    private volatile int pendingAction;
    public volatile boolean running;
    public static final int[] actionKeys = new int[]{14, 5};
    public static final int[] sizesB = new int[]{17, 4};
    public static final int[] leftKeys = new int[]{18, 6};
    public static final int[] rightKeys = new int[]{15, 2};
    public static final int[] downKeys = new int[]{16, 8};
    private Object lock;
    private static long[] expBonus;
    private static long[] deadlines;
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
    public static BitmapFont footerMenu;
    public static BitmapFont helpMenu;
    private byte[] saveBuffer;
    private int flagBits;
    private Object attachment;
    private Vector commandQueue;
    private long lastFrameTime;
    private short[] animationState;
    private Thread gameThread;
    private boolean renderDirty;
    private char[][] labelRows;
    private int[] boardTileOrder;
    private byte[] assetBytes;
    private BitmapFont menuCurrent;
    private int barHeight;
    private long frameStart;
    private boolean dataLoaded;
    private char[] gameCodes;
    private int[] pageOffsets;
    private int baseLevel;
    private char[][] hudTextLines;
    private byte[] animFrameBytes;
    private boolean hasHelp;
    private long elapsedMs;
    private int fontHeight;
    private char[][][] textPages;
    private byte[] cellMarks;
    private int bottomLimit;
    private long animTime;
    private Vector deferredEntries;
    private boolean levelLoaded;
    private BitmapFont drawSurface;
    private int[] layoutWidths;
    private int extraParam;
    private byte[] assetBytes2;
    private boolean demoMode;
    private int[] colOffsets;
    private StringBuffer logBuffer;
    private boolean isFullscreen;
    private int lastAction;
    private int[][] gridCells;
    private Vector eventQueue;
    private int cursorCol;
    private int[] cellSizes;
    private int combo;
    private int cursor;
    private int cursorRow;
    private int columnCount2;
    private int cursorY;
    private int focusIndex3;
    private int subState;
    private int[] rowOffsets;
    private int angle;
    private int tickCount;
    private int stepCount;
    private byte[] cacheData;
    private int boardTop;
    private int pendingScore;
    private int targetState;
    private int[] slotValues;
    private int selectedCell;
    private int displayValue;
    private int comboCount;
    private int jumpHeight;
    private int gravity;
    private int activeSprite;
    private int ammoCount;
    private int letterCycleIndex;
    private int healthPoints;
    private int cursorX;
    private int animFrame;
    private int frameCounter;
    private int eventCount;
    private int focusIndex2;
    private int selectedIndex;
    private int[] slotOrder;
    private int slotCount;
    private boolean isLoaded;
    private BitmapFont defaultFont;
    private boolean isOver;
    private BitmapFont digitFont;
    private boolean backgroundReady;
    private Image backgroundImage;
    private int returnState;
    private int hintTimer;
    private Random random;
    private boolean needsRedraw;
    private Graphics drawTarget;
    private int bgColor;
    private short[] spriteIds;
    private byte[] levelTimers;
    private byte[] levelData;
    private short[] indexTable;
    private boolean hasAudio;
    private boolean hasVibration;
    private byte[] bonusIds;
    private int cellSize2;
    private int menuOffsetX;
    private int fadeTime;
    private int value2X;
    private int panX;
    private int labelX;
    private int labelY;
    private int bossOffsetX;
    private boolean cursorLocked;
    private int pauseState;
    private int[] cardValues;
    private int cardDeckHead;
    private int[] cardDeck;
    private int deckSize;
    private boolean active;
    private int historyTotal;
    private int[] altRegion;
    private boolean historyEnabled;
    private boolean cursorEnabled;
    private int bossOffsetY;
    private boolean dirtyHeader;
    private boolean boardDirty;
    private char[][] helpLines;
    private int lineIndex;
    private int lineHeight;
    private BitmapFont activeDialog;
    private boolean dialogOpen;
    private char[][] dialogLabels;
    private int dialogX;
    private int dialogY;
    private int dialogWidth;
    private int dialogHeight;
    private int dialogPadding;
    private BitmapFont boardSprite;
    private BitmapFont helpMenu2;
    private BitmapFont aboutMenu;
    private BitmapFont[] cellSprites;
    private byte[] cacheBytes;
    private boolean cacheReady;
    private int[][] cellCoords;
    private int labelIndex;
    private int fieldWidth;
    private boolean matrixDirty;
    private int[] offsets;
    public BitmapFont textFont;
    public String appName;
    public char[][] bodyLines;
    public int focusRow;
    public int focusCol;
    public boolean gameOver;
    public byte[] iconIndexes;
    public boolean[] achievedFlags;
    public int bonusTotal;
    public int eventTotalA;
    public int eventTotalB;
    public boolean puzzleWon;
    public boolean autoFire;
    public int attack;
    public int buttonIndex;
    public int agility;
    public int errorCount;
    public int bestScore;
    public int commandIndex;
    public int bonusFactor;
    public int bonusPoints;
    public boolean hasKey;
    public boolean endFlag;
    public boolean isDead;
    public boolean isFlashing;
    public int flashTimer;
    public int[] columnOrder;
    public BitmapFont board;
    public char[] titleChars;
    public char[] backLabel;
    public BitmapFont backMenu;
    public char[] okLabel;
    public char[] bodyText2;
    public char[] bodyTextAlt;
    public char[] cancelLabel;
    public char[] footerText;
    public char[] changeLabel;
    public char[] lockedText;
    public char[] codeLabel;
    public char[] labelChars;
    public char[] cancelLabel2;
    public char[] resumeLabel;
    public char[] emptyText;
    public int counter;
    public int[] counts;
    public char[][] names;
    public Image licensorImage;
    public Image iconImage;
    public boolean debugMode;
    public boolean achievementFlag;
    public boolean canScroll;
    public boolean bonusFlag;
    public boolean isDirty;
    public int columnWidth;
    public int bestScore2;
    public int contentTop;
    public char[] bodyText;
    public boolean confirmPending;
    public BitmapFont bufferFont;
    public ScreenListener listener;
    public char[] hintLine;
    public int fadeOffset;
    public BitmapFont detailMenu;
    public String[] labels;
    public int bestScore3;
    public int pendingValue;
    public int communityMode;
    public BitmapFont currentMenu;
    public int currentState;
    public int maxLength;
    public int maxTicks;
    public char[][] letterGroups;
    public char[] helpChars;
    public int cellSize;
    public BitmapFont cellMenu;
    public int frameIndex;
    public int bottomHeight;
    public int focusIndex;
    public boolean inPass;
    public boolean isLooping;
    public boolean extraMode;
    public int columnCount;
    public int animFrame2;
    public int percentB;
    public Image backBuffer;
    public short[][] levelGrid;
    public int bonus;
    public int levelHeight;
    public int altScore;
    public int gameMode;
    public int modeIndex;
    public int modeCount;
    public int modeFlags;
    public int activeIndex;
    public boolean[] achievements;
    public int tileSize;
    public char[] bannerChars;
    public char[] inputBuffer;
    public boolean capsLock;
    public char[] currentTitle;
    public char[] cachedChars;
    public BitmapFont infoFont;
    public byte[][] byteRows;
    public String[] musicNames;
    public Player audioPlayer;
    public int loopCount;
    public Object cache;
    public boolean animating;
    public int currentSound;
    public int currentVolume;

    public static int multiplyFixed(int a, int b) {
        // Product of two 12-bit fixed-point values, where 4096 means 1.0. The long cast keeps the
        // full 64-bit product before the shift, so large operands don't wrap. Example: 8192 (2.0)
        // times 6144 (1.5) gives 50331648, and shifting right by 12 gives 12288 (3.0).
        return (int)((long)a * (long)b >> 12);
    }

    // 12-bit fixed-point share of the deck already used, or -4096 when nothing was dealt
    private int computeProgress() {
        // A zero total returns the -4096 sentinel, so the division below never divides by zero.
        if (this.historyTotal != 0) {
            // Computes (historyTotal - deckSize) / historyTotal as a 12-bit fraction. Example:
            // total 52 and deckSize 13 give 39/52 = 0.75, which comes out as 3072.
            int intermediate = (int)(((long)(this.historyTotal - this.deckSize << 12) << 24) / (long)(this.historyTotal << 12) >> 12);
            if (0 != 0) {
                if (0 == 0) {
                    return 0 + multiplyFixed(4096 - 0, intermediate);
                }
                return 0;
            }
            return intermediate;
        }
        return -4096;
    }

    /**
     * Handles menu key codes 1 to 11 for the given menu state. Codes with no matching state fall
     * through and do nothing.
     */
    private void handleMenuKey(int menuState, int keyCode) {
        switch (keyCode) {
            // Code 1 releases every resource slot listed here, in this fixed order.
            case 1: {
                this.releaseResource(17);
                this.releaseResource(16);
                this.releaseResource(12);
                this.releaseResource(3);
                this.releaseResource(1);
                this.releaseResource(14);
                this.releaseResource(13);
                this.releaseResource(0);
                this.releaseResource(15);
                this.releaseResource(5);
                this.releaseResource(2);
                this.releaseResource(4);
                return;
            }
            case 2: {
                // In states 6, 7 and 8, gameplay is stopped before the menu state is reset. Every
                // other state only clears the title and cached text.
                if (menuState == 6 || menuState == 7 || menuState == 8) {
                    this.stopGameplay();
                    this.resetMenuState();
                }
                this.currentTitle = null;
                this.cachedChars = null;
                this.releaseResource(4);
                return;
            }
            case 3: {
                if (menuState == 6 || menuState == 7 || menuState == 8) {
                    this.stopGameplay();
                    this.resetMenuState();
                }
                this.currentTitle = null;
                this.cachedChars = null;
                this.enterScreen(1);
                return;
            }
            case 4: {
                // gameMode is set to 2 before any branch runs, so it changes even when no state
                // matches below.
                this.gameMode = 2;
                if (menuState == 5) {
                    this.changeState(5);
                    return;
                }
                if (menuState != 2) {
                    if (menuState == 1) {
                        // The first operand can never be true, because it needs canConfirm() to be
                        // both true and false. The index is therefore reset to 0 exactly when
                        // canConfirm() is false.
                        if (this.canConfirm() && this.contentTop == -1 && !this.canConfirm() || !this.canConfirm()) {
                            this.setSelectedIndex(0);
                        }
                        // State 0 is entered only when confirmation is possible and contentTop is
                        // -1. Otherwise the menu falls back to state 1.
                        if (this.canConfirm() && this.contentTop == -1) {
                            this.changeState(0);
                            return;
                        }
                        this.changeState(1);
                        return;
                    }
                    if (menuState == 9) {
                        this.clearSelection();
                        this.playSound(0, 0);
                        this.changeState(13);
                        return;
                    }
                    if (menuState != 10) {
                        if (menuState == 11) {
                            this.changeState(this.returnState);
                            return;
                        }
                        break;
                    }
                    this.changeState(1);
                    return;
                }
                // In state 2, the selection is cleared and the sound is played only while
                // animating. State 5 is entered either way.
                if (this.animating) {
                    this.clearSelection();
                    this.playSound(0, 0);
                }
                this.changeState(5);
                return;
            }
            case 5: {
                // Nothing happens once isActivated() is true. Otherwise, content leads to state 51
                // and no content leads to state 19.
                if (!this.isActivated()) {
                    if (this.hasContent()) {
                        this.changeState(51);
                        return;
                    }
                    this.changeState(19);
                }
                break;
            }
            case 6: {
                // Only states 7 and 8 react to code 6, and only state 7 clears the selection
                // first.
                if (menuState != 7 && menuState != 8) {
                    break;
                }
                if (menuState == 7) {
                    this.clearSelection();
                }
                this.changeState(47);
                return;
            }
            case 7: {
                if (menuState == 6) {
                    this.setPanel(0);
                    this.currentTitle = this.cancelLabel2;
                    this.cachedChars = this.footerText;
                    // The shared graphics are loaded in this order, with prepareBoard() called
                    // between the first and second loads.
                    loadSharedGraphic(0);
                    this.prepareBoard();
                    loadSharedGraphic(2);
                    loadSharedGraphic(6);
                    loadSharedGraphic(8);
                    loadSharedGraphic(3);
                    return;
                }
                break;
            }
            case 8: {
                // State 6 skips the reset and the resource release, and only clears the panel and
                // titles.
                if (menuState != 6) {
                    this.resetMenuState();
                    this.decrementHoldCount();
                    // Images are released only when leaving from state 4.
                    if (menuState == 4) {
                        this.releaseImages();
                    }
                    this.releaseResource(6);
                    this.releaseResource(7);
                    this.releaseResource(8);
                    this.releaseResource(10);
                    this.releaseResource(9);
                }
                this.setPanel(0);
                this.currentTitle = null;
                this.cachedChars = null;
                return;
            }
            case 9: 
            case 10: {
                this.releaseResource(0);
                this.releaseResource(4);
                this.setPanel(0);
                return;
            }
            case 11: {
                this.changeState(2);
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Runs the selected option of currentMenu. Its option value decides whether the option is
     * ignored, jumps straight to a state, or is handled by the state logic below.
     */
    private void processInput() {
        // -3: option does nothing, -1: handled by the current state, else a target state
        final int action = this.currentMenu.getOptionValues()[this.currentMenu.getSelectedIndex()];
        if (action == -3) {
            return;
        }
        if (action != -1) {
            this.changeState(action);
            return;
        }
        final BitmapFont menu = this.currentMenu;
        int currentState = this.currentState;
        final int peekValue = this.peekValue();
        // The top value of the stack picks the handler. Values 4 and 5 use the main switch further
        // down, 6 uses the switch just below, 11 is popped, and anything else is ignored.
        if (peekValue != 4 && peekValue != 5) {
            if (peekValue == 6) {
                final int selectedValue = menu.getSelectedValue();
                switch (currentState) {
                    case 21:
                    case 22: {
                        this.changeState(currentState);
                        return;
                    }
                    case 47: {
                        if (selectedValue == 0) {
                            this.restartLevel();
                            return;
                        }
                        if (selectedValue == 3) {
                            // Focus is set to the opposite of the animating flag and saved right
                            // away. State 47 is then rebuilt, so the selected row is restored
                            // afterwards. In extraMode the rebuilt menu is one row shorter, so the
                            // index is moved back by one.
                            this.setHasFocus(!this.animating);
                            this.saveState(-1);
                            if (this.animating) {
                                this.clearSelection();
                                this.playSound(0, 0);
                            }
                            this.changeState(47);
                            if (this.extraMode) {
                                this.currentMenu.setSelectedValue(selectedValue - 1);
                                return;
                            }
                            this.currentMenu.setSelectedValue(selectedValue);
                            return;
                        }
                        return;
                    }
                    case 48: {
                        // The value is popped before setState(4), so the state change acts on the
                        // stack below it.
                        this.popValue();
                        this.setState(4);
                        return;
                    }
                    case 49: {
                        this.resetMenuState();
                        // The hold count is decremented and the top value popped before
                        // replaceTop(2) swaps the new top.
                        this.decrementHoldCount();
                        this.popValue();
                        this.replaceTop(2);
                        return;
                    }
                }
                return;
            }
            if (peekValue == 11) {
                this.popValue();
            }
            return;
        }
        final int selectedValue = menu.getSelectedValue();
        switch (currentState) {
            case 0: {
                if (!this.canConfirm()) {
                    return;
                }
                this.setSelectedIndex(selectedValue);
                this.saveState(-1);
                this.replaceTop(10);
                return;
            }
            case 1: {
                this.setHasFocus(selectedValue == 0);
                // The || short-circuits, so saveState() is not attempted when saveProgress()
                // fails. Either failure leads to state 29.
                if (!this.saveProgress(-1) || !this.saveState(-1)) {
                    this.changeState(29);
                    return;
                }
                if (!this.hasContent()) {
                    this.changeState(3);
                    return;
                }
                // Null or empty display text opens the dialog. Non-empty text goes straight to
                // state 31.
                if (this.getDisplayText(false) != null && this.getDisplayText(false).length != 0) {
                    this.changeState(31);
                    return;
                }
                this.setTargetAndDispatch(31, 36);
                this.bufferFont.showDialog(this.listener);
                return;
            }
            case 3:
            case 4: {
                this.handleKey(currentState);
                return;
            }
            case 5: {
                if (selectedValue == 0) {
                    this.gameMode = 2;
                    this.replaceTop(8);
                    return;
                }
                if (selectedValue == 2) {
                    // Without content, or while a confirm is pending, the flow goes to state 28
                    // instead of starting with the current text.
                    if (!this.hasContent() || this.confirmPending) {
                        this.changeState(28);
                        return;
                    }
                    this.gameMode = 2;
                    this.emptyText = this.getDisplayText(false);
                    this.saveProgress(-1);
                    this.replaceTop(8);
                    return;
                }
                if (selectedValue != 1) {
                    return;
                }
                this.changeState(10);
                return;
            }
            case 6: {
                this.changeState(6);
                return;
            }
            case 8: {
                this.changeState(8);
                return;
            }
            case 11: {
                // A menu with exactly two options ignores selection here.
                if (menu.getOptionCount() == 2) {
                    return;
                }
                this.gameMode = 0;
                this.selectPage(selectedValue);
                this.replaceTop(8);
                return;
            }
            case 12: {
                if (menu.getOptionCount() == 2) {
                    return;
                }
                // A negative selected value is ignored, so selectPage() only gets non-negative
                // pages.
                if (selectedValue < 0) {
                    return;
                }
                this.gameMode = 1;
                this.selectPage(selectedValue);
                this.replaceTop(8);
                return;
            }
            case 13: {
                if (this.canConfirm() && selectedValue == 0) {
                    this.changeState(26);
                    return;
                }
                if (selectedValue == 1) {
                    this.setHasFocus(!this.animating);
                    this.saveState(-1);
                    if (this.animating) {
                        this.clearSelection();
                        this.playSound(0, 0);
                    }
                    this.changeState(13);
                    return;
                }
                if (selectedValue != 3) {
                    return;
                }
                // isDirty is set to the inverse of isSelectionActive() and then saved.
                this.isDirty = !this.isSelectionActive();
                this.saveState(-1);
                this.changeState(13);
                return;
            }
            case 15: {
                this.resetState();
                // The state is reset before saving, so the cleared values are what gets stored.
                this.saveProgress(-1);
                this.changeState(5);
                return;
            }
            case 18:
            case 21:
            case 22:
            case 23: {
                this.changeState(currentState);
                return;
            }
            case 19: {
                if (this.hasUnlocks()) {
                    // lastAction is cleared to -1 before returning to state 5.
                    this.lastAction = -1;
                    this.changeState(5);
                    return;
                }
                this.changeState(currentState);
                return;
            }
            case 26: {
                if (!this.canConfirm()) {
                    return;
                }
                this.setSelectedIndex(selectedValue);
                this.replaceTop(9);
                this.saveState(-1);
                return;
            }
            case 29: {
                if (!this.hasContent()) {
                    this.changeState(3);
                    return;
                }
                // The text is dereferenced without a null check. A zero-length result opens the
                // input dialog.
                if (this.getDisplayText(false).length == 0) {
                    this.setTargetAndDispatch(31, 36);
                    this.bufferFont.showDialog(this.listener);
                    return;
                }
                this.changeState(31);
                return;
            }
            default: {
                // These states all need content. Without it, selection does nothing.
                if (!this.hasContent()) {
                    return;
                }
                // Cases that end in break map the state to a new value, and changeState() after
                // the switch enters it. Cases that end in return handle the action themselves.
                switch (currentState) {
                    case 31: {
                        currentState = 3;
                        this.confirmPending = false;
                        break;
                    }
                    case 32: {
                        if (selectedValue == 0) {
                            currentState = 33;
                            break;
                        }
                        this.changeState(3);
                        // changeState(3) runs before confirmPending is set, so state 3 is entered
                        // while the flag still holds its old value.
                        this.confirmPending = true;
                        return;
                    }
                    case 35:
                    case 36:
                    case 37: {
                        currentState = 3;
                        break;
                    }
                    case 38: {
                        this.flushPendingCommand();
                        this.focusRow = selectedValue;
                        // The countdown starts at 10 minus the selection, so selection 0 gives 10
                        // and selection 9 gives 1. flushPendingCommand() runs before the dialog is
                        // shown.
                        this.bufferFont.showCountdown(10 - selectedValue, null, this.listener);
                        this.setTargetAndDispatch(38, 40);
                        return;
                    }
                    case 42: {
                        break;
                    }
                    case 43: {
                        if (selectedValue == 1) {
                            currentState = 38;
                            break;
                        }
                        if (selectedValue == 0) {
                            this.flushPendingCommand();
                            this.bufferFont.showInputPrompt("", 0, this.listener);
                            this.setTargetAndDispatch(42, 41);
                            return;
                        }
                        if (selectedValue == 3) {
                            this.flushPendingCommand();
                            this.bufferFont.showConfirm(this.listener);
                            this.setTargetAndDispatch(3, 43);
                            return;
                        }
                        if (selectedValue == 2) {
                            // The URL is the lobby property followed by the main property.
                            // StringBuffer.append writes "null" for a missing property.
                            final StringBuffer buffer = new StringBuffer();
                            buffer.append(((MIDlet)MidletHolder.getMidlet()).getAppProperty("PCS-Game-Lobby-URI"));
                            buffer.append(((MIDlet)MidletHolder.getMidlet()).getAppProperty("PCS-Game-Main"));
                            this.openPlatformUrl(buffer.toString());
                        }
                        return;
                    }
                    case 52:
                    case 53: {
                        if (this.hasUnlocks()) {
                            this.releaseImages();
                            this.replaceTop(8);
                            return;
                        }
                        break;
                    }
                    default: {
                        return;
                    }
                }
                this.changeState(currentState);
                return;
            }
        }
    }

    /**
     * Called when a dialog or menu finishes. Captions are compared by reference, so only the exact
     * label arrays held by this screen match. An equal copy does not.
     */
    public final void onMenuAction(final BitmapFont menuFont, final int targetState, final Object caption) {
        final int peekValue = this.peekValue();
        // Outside stack values 4, 5 and 6 the callback is ignored. Under 6, only targets 47 and 54
        // act.
        if (peekValue != 4 && peekValue != 5) {
            if (peekValue == 6) {
                switch (targetState) {
                    case 47: {
                        this.restartLevel();
                        return;
                    }
                    case 54: {
                        this.changeState(47);
                        // The cursor is enabled after state 47 is entered, so the state change
                        // does not reset the flag.
                        this.cursorEnabled = true;
                        return;
                    }
                    default: {
                        break;
                    }
                }
            }
            return;
        }
        switch (targetState) {
            case 9: {
                if (caption == this.backLabel) {
                    this.changeState(8);
                    return;
                }
                break;
            }
            case 14: {
                this.changeState(13);
                return;
            }
            case 16: {
                if (caption == this.bodyText2) {
                    // State and progress are both saved before the platform URL opens, then the
                    // screen returns to state 5.
                    this.saveState(-1);
                    this.saveProgress(-1);
                    this.openPlatformUrl(((MIDlet)MidletHolder.getMidlet()).getAppProperty("UNITYGAMECATALOGURL"));
                    this.changeState(5);
                    return;
                }
                break;
            }
            case 17: {
                this.replaceTop(8);
                return;
            }
            case 24: {
                if (caption == this.bodyText2) {
                    this.applyToggle(false);
                    return;
                }
                break;
            }
            case 27: {
                if (caption == this.bodyText2) {
                    // The dialog is cleared and progress saved first. The stored text is used only
                    // when there is content and no confirm is pending.
                    this.clearDialog();
                    this.saveProgress(-1);
                    if (this.hasContent() && !this.confirmPending) {
                        this.emptyText = this.getDisplayText(false);
                        this.replaceTop(8);
                        return;
                    }
                    this.changeState(28);
                    return;
                }
                if (caption == this.bodyTextAlt) {
                    this.changeState(5);
                    return;
                }
                break;
            }
            case 28: {
                if (caption == this.okLabel) {
                    // An empty banner leaves OK with no effect.
                    if (this.bannerChars.length > 0) {
                        this.emptyText = this.bannerChars;
                        this.replaceTop(8);
                        this.saveProgress(-1);
                        return;
                    }
                    break;
                }
                if (caption == this.changeLabel) {
                    this.goBack();
                    return;
                }
                if (caption == this.backLabel) {
                    this.changeState(5);
                    return;
                }
                break;
            }
            default: {
                // These targets all need content. Without it, the callback does nothing.
                if (!this.hasContent()) {
                    break;
                }
                switch (targetState) {
                    case 30: {
                        this.resetContentFont();
                        // Returns to whatever state extraParam holds after resetting the content
                        // font.
                        this.changeState(this.extraParam);
                        return;
                    }
                    case 31: {
                        this.confirmPending = false;
                        this.changeState(3);
                        return;
                    }
                    case 32: {
                        if (caption == this.okLabel) {
                            int n;
                            if (menuFont.getSelectedValue() == 0) {
                                n = 33;
                            }
                            else {
                                n = 3;
                                this.confirmPending = true;
                            }
                            this.changeState(n);
                            return;
                        }
                        break;
                    }
                    case 33: 
                    case 34: {
                        if (caption == this.okLabel) {
                            this.bufferFont.showTextPrompt(new String(this.bannerChars), null, this.listener);
                            // The prompt reports back to the same target state it was opened from.
                            this.setTargetAndDispatch(targetState, targetState);
                            return;
                        }
                        if (caption == this.changeLabel) {
                            // Change moves to the next slide from target 34 and goes back from
                            // target 33.
                            if (targetState == 34) {
                                this.advanceSlide();
                                return;
                            }
                            this.goBack();
                            return;
                        }
                        if (caption == this.backLabel) {
                            this.changeState(32);
                            return;
                        }
                        break;
                    }
                    case 38: {
                        if (caption == this.okLabel) {
                            // Same countdown mapping as in processInput: 10 minus the selected
                            // row.
                            final int n2 = 10 - menuFont.getSelectedValue();
                            this.flushPendingCommand();
                            this.bufferFont.showCountdown(n2, null, this.listener);
                            this.setTargetAndDispatch(38, 38);
                            return;
                        }
                        // Any caption other than OK leads to state 43.
                        this.changeState(43);
                        return;
                    }
                    case 51: {
                        if (caption == this.bodyText2) {
                            // The target is set before the list opens, so the list's result is
                            // dispatched to state 52.
                            this.setTargetAndDispatch(51, 52);
                            final int lastAction = this.lastAction;
                            // The first time, bestScore3 takes lastAction and the list opens on
                            // it. Later, the list keeps opening on the stored bestScore3, and the
                            // newer lastAction is kept in pendingValue.
                            if (this.bestScore3 != -1) {
                                this.pendingValue = lastAction;
                                this.bufferFont.showList(this.bestScore3, "", null, this.listener);
                                return;
                            }
                            this.bestScore3 = lastAction;
                            this.bufferFont.showList(lastAction, "", null, this.listener);
                            return;
                        }
                        // Any caption other than bodyText2 releases the images and replaces the
                        // top with state 8.
                        this.releaseImages();
                        this.replaceTop(8);
                        return;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
        }
    }

}
