package unnamed;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen
extends GameCanvas
implements ScreenListener, Runnable {
    private volatile int pauseRequest;
    public volatile boolean running;
    public static final int[] actionKeys = new int[]{14, 5};
    public static final int[] leftKeys = new int[]{17, 4};
    public static final int[] rightKeys = new int[]{18, 6};
    public static final int[] upKeys = new int[]{15, 2};
    public static final int[] downKeys = new int[]{16, 8};
    private Object paintLock;
    private static long[] timerStarts;
    private static long[] timerPauses;
    private static BitmapFont commonGraphics;
    private static BitmapFont levelGraphics;
    private static BitmapFont playerCharacterGraphics;
    private static BitmapFont bossGraphics;
    private static BitmapFont interfaceGraphics;
    public static BitmapFont menuGraphics;
    public static BitmapFont menuPointerLeft;
    public static BitmapFont menuPointerRight;
    public static BitmapFont inGameMenuGraphics;
    public static BitmapFont storyGraphics;
    public static BitmapFont softkeyGraphics;
    public static BitmapFont tutorialGraphics;
    private byte[] tutorialMoveCells;
    private int loadingLabelWidth;
    private Object keyLock;
    // Pairs of entries: int[] {type, x, y} followed by the effect's data
    private Vector effectQueue;
    private long lastFrameTime;
    private short[] sliders;
    private Thread gameThread;
    private boolean lowerCase;
    private char[][] languageNames;
    private int[] moveScores;
    private byte[] previousKeyStates;
    private BitmapFont particleSprite;
    private int menuBoxHeight;
    private long menuTime;
    private boolean settingsLoaded;
    private char[] languageCodes;
    private int[] textPageOffsets;
    private int selectedLevel;
    private char[][] debugLines;
    private byte[] tileFrames;
    private boolean hasCatalogUrl;
    private long menuTickTime;
    private int menuBoxTopMargin;
    private char[][][] textPages;
    private byte[] markFrames;
    private int menuBoxBottomMargin;
    private long pauseStartTime;
    private Vector pendingMenuRows;
    private boolean progressLoaded;
    private BitmapFont pendingMenu;
    private int[] awardBonusValues;
    private int resultReturnState;
    private byte[] keyStates;
    private boolean demoMode;
    private int[] wallCellFlags;
    private StringBuffer cheatInput;
    private boolean multiTapActive;
    private int savedScore;
    private int[][] endSequences;
    private Vector cheatCodes;
    private int cursorX;
    private int[] newAwardOrder;
    private int popupEffectCount;
    private int newAwardCount;
    private int coinsSpentInLevel;
    private int levelMatches;
    private int totalMatches;
    private int playerShare;
    private int cursorY;
    private int[] slideData;
    private int selectedPower;
    private int powerMode;
    private int caretTimer;
    // Candidate swaps as pairs of cell indexes, terminated by -1
    private byte[] hintMoves;
    private int boardY;
    private int deferredTileCount;
    private int hintIndex;
    private int[] deferredTiles;
    private int menuCountdown;
    private int hintFlashCount;
    private int pendingCheat;
    private int maxCheatLength;
    private int activeSlider;
    private int multiTapTimer;
    private int multiTapIndex;
    private int lastTapKey;
    private int bubbleWidth;
    private int storyPage;
    private int effectCount;
    private int frameCounter;
    private int bonusEarned;
    private int boardX;
    private int hintTarget;
    private int[] screenStack;
    private int screenStackTop;
    private boolean hintSwapReady;
    private BitmapFont baseFont;
    private boolean moveMade;
    private BitmapFont digitFont;
    private boolean cascadesAllowed;
    private Image splashLogo;
    private int returnState;
    private int opponentShare;
    private Random random;
    private boolean needsRedraw;
    private Graphics bufferGraphics;
    private int phase;
    private short[] tileLayouts;
    private byte[] jewelWeights;
    // Eight bytes per level
    private byte[] levelData;
    private short[] chapterSizes;
    private boolean powerActive;
    private boolean powerApplied;
    private byte[] wallFrames;
    private int bottomBarHeight;
    private int playerLabelX;
    private int playerLabelY;
    private int opponentLabelX;
    private int opponentLabelY;
    private int iconX;
    private int iconY;
    private int timerLabelX;
    private boolean cursorLocked;
    private int turn;
    private int[] loadQueue;
    private int loadQueueHead;
    private int[] hintPair;
    private int loadQueueSize;
    private boolean playerEnabled;
    private int loadQueueTotal;
    private int[] opponentPanel;
    private boolean boardDirty;
    private boolean panelDirty;
    private int timerLabelY;
    private boolean opponentPanelDirty;
    private boolean playerPanelDirty;
    private char[][] scrollTextLines;
    private int scrollTextTop;
    private int scrollTextVisibleLines;
    private BitmapFont scrollTextFont;
    private boolean introShown;
    private char[][] messageLines;
    private int dropState;
    private int dropRow;
    private int endFrame;
    private int endScreen;
    private int messageIcon;
    private BitmapFont boardCursor;
    private BitmapFont cursorTransition;
    private BitmapFont powerCursor;
    private BitmapFont[] cellSprites;
    private byte[] bossMoves;
    private boolean timeHintPending;
    private int[][] tutorialCells;
    private int messageTextId;
    private int panelWidth;
    private boolean timeWarningPlayed;
    private int[] playerPanel;
    public BitmapFont mainFont;
    public String errorMessage;
    public char[][] bodyLines;
    public int ratingRow;
    public int requestTarget;
    public boolean clearScreenPending;
    public byte[] jewelTypes;
    public boolean[] awards;
    public int levelBonusTotal;
    public int chainLength;
    public int maxChain;
    public boolean powerUsedInLevel;
    public boolean powerUsedEver;
    public int careerBonusTotal;
    public int careerCoinsSpent;
    public int bestLevelMatches;
    public int careerChainLength;
    public int careerMaxChain;
    public int lossStreak;
    public int playerBonus;
    public int opponentBonus;
    public boolean levelWon;
    public boolean levelLost;
    public boolean showDebugInfo;
    public boolean showSolutions;
    public int awardPage;
    public int[] powerSlots;
    public BitmapFont board;
    public char[] selectLabel;
    public char[] cancelLabel;
    public BitmapFont softkeyFont;
    public char[] okLabel;
    public char[] continueLabel;
    public char[] backLabel;
    public char[] returnLabel;
    public char[] exitLabel;
    public char[] yesLabel;
    public char[] noLabel;
    public char[] menuLabel;
    public char[] skipLabel;
    public char[] pauseLabel;
    public char[] loadingLabel;
    public char[] playerName;
    public int menuListHeight;
    public int[] highScoreValues;
    public char[][] highScoreNames;
    public Image splashImage;
    public Image iconImage;
    public boolean blinkOn;
    public boolean matchHintShown;
    public boolean turnHintShown;
    public boolean sceneBehindMessage;
    public boolean tutorialOn;
    public int startCoins;
    public int coins;
    public int languageIndex;
    public char[] communityName;
    public boolean communityReady;
    public BitmapFont communityView;
    public ScreenListener communityListener;
    public char[] messageText;
    public int messageCode;
    public BitmapFont scoreTable;
    public String[] labels;
    public int communityRequestId;
    public int queuedRequestId;
    public int communityMode;
    public BitmapFont currentMenu;
    public int currentMenuId;
    public int maxCodeLength;
    public int maxNameLength;
    public char[][] keyLetters;
    public char[] digitKeys;
    public int submitResult;
    public BitmapFont jewelGraphics;
    public int maxLevelReached;
    public int careerLevel;
    public int screenMode;
    public boolean redrawAll;
    public boolean hintFlashing;
    public boolean bossLevel;
    public int levelFlags;
    public int playerCaptures;
    public int opponentCaptures;
    public Image backBuffer;
    public short[][] bossData;
    public int careerScore;
    public int pendingPoints;
    public int score;
    public int gameMode;
    public int bossPower;
    public int bossTurns;
    public int bossPowerCount;
    public int activeTutorial;
    public boolean[] tutorialSeen;
    public int tileSize;
    public char[] nameInput;
    public char[] codeInput;
    public boolean caretVisible;
    public char[] leftSoftkey;
    public char[] rightSoftkey;
    public BitmapFont titleFont;
    public byte[][] soundData;
    public String[] soundTypes;
    public Player soundPlayer;
    public int soundLoopCount;
    public Object soundLock;
    public boolean soundOn;
    public int currentSound;
    public int soundPriority;

    public static int multiplyFixed(int a, int b) {
        // Product of two 12-bit fixed-point values, where 4096 means 1.0. The long cast keeps the
        // full 64-bit product before the shift, so large operands don't wrap. Example: 8192 (2.0)
        // times 6144 (1.5) gives 50331648, and shifting right by 12 gives 12288 (3.0).
        return (int)((long)a * (long)b >> 12);
    }

    // 12-bit fixed-point share of the deck already used, or -4096 when nothing was dealt
    private int computeProgress() {
        // A zero total returns the -4096 sentinel, so the division below never divides by zero.
        if (this.loadQueueTotal != 0) {
            // Computes (loadQueueTotal - loadQueueSize) / loadQueueTotal as a 12-bit fraction. Example:
            // total 52 and loadQueueSize 13 give 39/52 = 0.75, which comes out as 3072.
            return (int)(((long)(this.loadQueueTotal - this.loadQueueSize << 12) << 24) / (long)(this.loadQueueTotal << 12) >> 12);
        }
        return -4096;
    }

    /**
     * Handles the change to screen code newScreen (1 to 11) from the state previousScreen. Codes
     * with no matching state fall through and do nothing.
     */
    private void onScreenChanged(int previousScreen, int newScreen) {
        switch (newScreen) {
            // Code 1 releases every resource slot listed here, in this fixed order.
            case 1: {
                this.queueLoadEvent(17);
                this.queueLoadEvent(16);
                this.queueLoadEvent(12);
                this.queueLoadEvent(3);
                this.queueLoadEvent(1);
                this.queueLoadEvent(14);
                this.queueLoadEvent(13);
                this.queueLoadEvent(0);
                this.queueLoadEvent(15);
                this.queueLoadEvent(5);
                this.queueLoadEvent(2);
                this.queueLoadEvent(4);
                return;
            }
            case 2: {
                // In states 6, 7 and 8, gameplay is stopped before the menu state is reset. Every
                // other state only clears the title and cached text.
                if (previousScreen == 6 || previousScreen == 7 || previousScreen == 8) {
                    this.releaseLevelResources();
                    this.resetMenuState();
                }
                this.leftSoftkey = null;
                this.rightSoftkey = null;
                this.queueLoadEvent(4);
                return;
            }
            case 3: {
                if (previousScreen == 6 || previousScreen == 7 || previousScreen == 8) {
                    this.releaseLevelResources();
                    this.resetMenuState();
                }
                this.leftSoftkey = null;
                this.rightSoftkey = null;
                this.loadText(1);
                return;
            }
            case 4: {
                // gameMode is set to 2 before any branch runs, so it changes even when no state
                // matches below.
                this.gameMode = 2;
                if (previousScreen == 5) {
                    this.changeState(5);
                    return;
                }
                if (previousScreen != 2) {
                    if (previousScreen == 1) {
                        // The first operand can never be true, because it needs hasLanguageChoice() to be
                        // both true and false. The index is therefore reset to 0 exactly when
                        // hasLanguageChoice() is false.
                        if (this.hasLanguageChoice() && this.languageIndex == -1 && !this.hasLanguageChoice() || !this.hasLanguageChoice()) {
                            this.setLanguage(0);
                        }
                        // State 0 is entered only when confirmation is possible and languageIndex is
                        // -1. Otherwise the menu falls back to state 1.
                        if (this.hasLanguageChoice() && this.languageIndex == -1) {
                            this.changeState(0);
                            return;
                        }
                        this.changeState(1);
                        return;
                    }
                    if (previousScreen == 9) {
                        this.stopCurrentSound();
                        this.playSound(0, 0);
                        this.changeState(13);
                        return;
                    }
                    if (previousScreen != 10) {
                        if (previousScreen == 11) {
                            this.changeState(this.returnState);
                            return;
                        }
                        break;
                    }
                    this.changeState(1);
                    return;
                }
                // In state 2, the selection is cleared and the sound is played only while
                // soundOn. State 5 is entered either way.
                if (this.soundOn) {
                    this.stopCurrentSound();
                    this.playSound(0, 0);
                }
                this.changeState(5);
                return;
            }
            case 5: {
                // Nothing happens once isDemo() is true. Otherwise, content leads to state 51
                // and no content leads to state 19.
                if (!this.isDemo()) {
                    if (this.hasCommunity()) {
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
                if (previousScreen != 7 && previousScreen != 8) {
                    break;
                }
                if (previousScreen == 7) {
                    this.stopCurrentSound();
                }
                this.changeState(47);
                return;
            }
            case 7: {
                if (previousScreen == 6) {
                    this.setPowerMode(0);
                    this.leftSoftkey = this.pauseLabel;
                    this.rightSoftkey = this.exitLabel;
                    // The shared graphics are loaded in this order, with resetHintTimer() called
                    // between the first and second loads.
                    resumeTimer(0);
                    this.resetHintTimer();
                    resumeTimer(2);
                    resumeTimer(6);
                    resumeTimer(8);
                    resumeTimer(3);
                    return;
                }
                break;
            }
            case 8: {
                // State 6 skips the reset and the resource release, and only clears the panel and
                // titles.
                if (previousScreen != 6) {
                    this.resetMenuState();
                    this.popScrollSlot();
                    // Images are released only when leaving from state 4.
                    if (previousScreen == 4) {
                        this.releaseImages();
                    }
                    this.queueLoadEvent(6);
                    this.queueLoadEvent(7);
                    this.queueLoadEvent(8);
                    this.queueLoadEvent(10);
                    this.queueLoadEvent(9);
                }
                this.setPowerMode(0);
                this.leftSoftkey = null;
                this.rightSoftkey = null;
                return;
            }
            case 9: 
            case 10: {
                this.queueLoadEvent(0);
                this.queueLoadEvent(4);
                this.setPowerMode(0);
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
    private void activateSelectedItem() {
        // -3: option does nothing, -1: handled by the current state, else a target state
        final int action = this.currentMenu.getRowActions()[this.currentMenu.getSelectedIndex()];
        if (action == -3) {
            return;
        }
        if (action != -1) {
            this.changeState(action);
            return;
        }
        final BitmapFont menu = this.currentMenu;
        int currentState = this.currentMenuId;
        final int topScreen = this.currentScreen();
        // The top value of the stack picks the handler. Values 4 and 5 use the main switch further
        // down, 6 uses the switch just below, 11 is popped, and anything else is ignored.
        if (topScreen != 4 && topScreen != 5) {
            if (topScreen == 6) {
                final int selectedValue = menu.getSelectedId();
                switch (currentState) {
                    case 21:
                    case 22: {
                        this.changeState(currentState);
                        return;
                    }
                    case 47: {
                        if (selectedValue == 0) {
                            this.closePauseMenu();
                            return;
                        }
                        if (selectedValue == 3) {
                            // Focus is set to the opposite of the soundOn flag and saved right
                            // away. State 47 is then rebuilt, so the selected row is restored
                            // afterwards. In bossLevel the rebuilt menu is one row shorter, so the
                            // index is moved back by one.
                            this.setSoundEnabled(!this.soundOn);
                            this.saveSettings(-1);
                            if (this.soundOn) {
                                this.stopCurrentSound();
                                this.playSound(0, 0);
                            }
                            this.changeState(47);
                            if (this.bossLevel) {
                                this.currentMenu.setSelectedIndex(selectedValue - 1);
                                return;
                            }
                            this.currentMenu.setSelectedIndex(selectedValue);
                            return;
                        }
                        return;
                    }
                    case 48: {
                        // The value is popped before setScreenMode(4), so the state change acts on the
                        // stack below it.
                        this.popScreen();
                        this.setScreenMode(4);
                        return;
                    }
                    case 49: {
                        // A tip belongs to its level: the one in progress ends when the player quits.
                        this.completeTutorial(this.activeTutorial);
                        this.startTutorial(-1);
                        this.resetMenuState();
                        // The hold count is decremented and the top value popped before
                        // replaceScreen(2) swaps the new top.
                        this.popScrollSlot();
                        this.popScreen();
                        this.replaceScreen(2);
                        return;
                    }
                }
                return;
            }
            if (topScreen == 11) {
                this.popScreen();
            }
            return;
        }
        final int selectedValue = menu.getSelectedId();
        switch (currentState) {
            case 0: {
                if (!this.hasLanguageChoice()) {
                    return;
                }
                this.setLanguage(selectedValue);
                this.saveSettings(-1);
                this.replaceScreen(10);
                return;
            }
            case 1: {
                this.setSoundEnabled(selectedValue == 0);
                // The || short-circuits, so saveSettings() is not attempted when saveProgress()
                // fails. Either failure leads to state 29.
                if (!this.saveProgress(-1) || !this.saveSettings(-1)) {
                    this.changeState(29);
                    return;
                }
                if (!this.hasCommunity()) {
                    this.changeState(3);
                    return;
                }
                // Null or empty display text opens the dialog. Non-empty text goes straight to
                // state 31.
                if (this.getPlayerName(false) != null && this.getPlayerName(false).length != 0) {
                    this.changeState(31);
                    return;
                }
                this.startRequest(31, 36);
                this.communityView.signIn(this.communityListener);
                return;
            }
            case 3:
            case 4: {
                this.menuTimedOut(currentState);
                return;
            }
            case 5: {
                if (selectedValue == 0) {
                    this.gameMode = 2;
                    this.replaceScreen(8);
                    return;
                }
                if (selectedValue == 2) {
                    // Without content, or while a confirm is pending, the flow goes to state 28
                    // instead of starting with the current text.
                    if (!this.hasCommunity() || this.communityReady) {
                        this.changeState(28);
                        return;
                    }
                    this.gameMode = 2;
                    this.playerName = this.getPlayerName(false);
                    this.saveProgress(-1);
                    this.replaceScreen(8);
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
                // The kind-2 page that says no level is listed ignores selection here.
                if (menu.getType() == 2) {
                    return;
                }
                this.gameMode = 0;
                this.setCurrentLevel(selectedValue);
                this.replaceScreen(8);
                return;
            }
            case 12: {
                if (menu.getType() == 2) {
                    return;
                }
                // A negative selected value is ignored, so setCurrentLevel() only gets non-negative
                // pages.
                if (selectedValue < 0) {
                    return;
                }
                this.gameMode = 1;
                this.setCurrentLevel(selectedValue);
                this.replaceScreen(8);
                return;
            }
            case 13: {
                if (this.hasLanguageChoice() && selectedValue == 0) {
                    this.changeState(26);
                    return;
                }
                if (selectedValue == 1) {
                    this.setSoundEnabled(!this.soundOn);
                    this.saveSettings(-1);
                    if (this.soundOn) {
                        this.stopCurrentSound();
                        this.playSound(0, 0);
                    }
                    this.changeState(13);
                    return;
                }
                if (selectedValue != 3) {
                    return;
                }
                // tutorialOn is set to the inverse of isTutorialActive() and then saved.
                this.tutorialOn = !this.isTutorialActive();
                this.saveSettings(-1);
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
                if (this.isScrolledToEnd()) {
                    // savedScore is cleared to -1 before returning to state 5.
                    this.savedScore = -1;
                    this.changeState(5);
                    return;
                }
                this.changeState(currentState);
                return;
            }
            case 26: {
                if (!this.hasLanguageChoice()) {
                    return;
                }
                this.setLanguage(selectedValue);
                this.replaceScreen(9);
                this.saveSettings(-1);
                return;
            }
            case 29: {
                if (!this.hasCommunity()) {
                    this.changeState(3);
                    return;
                }
                // The text is dereferenced without a null check. A zero-length result opens the
                // input dialog.
                if (this.getPlayerName(false).length == 0) {
                    this.startRequest(31, 36);
                    this.communityView.signIn(this.communityListener);
                    return;
                }
                this.changeState(31);
                return;
            }
            default: {
                // These states all need content. Without it, selection does nothing.
                if (!this.hasCommunity()) {
                    return;
                }
                // Cases that end in break map the state to a new value, and changeState() after
                // the switch enters it. Cases that end in return handle the action themselves.
                switch (currentState) {
                    case 31: {
                        currentState = 3;
                        this.communityReady = false;
                        break;
                    }
                    case 32: {
                        if (selectedValue == 0) {
                            currentState = 33;
                            break;
                        }
                        this.changeState(3);
                        // changeState(3) runs before communityReady is set, so state 3 is entered
                        // while the flag still holds its old value.
                        this.communityReady = true;
                        return;
                    }
                    case 35:
                    case 36:
                    case 37: {
                        currentState = 3;
                        break;
                    }
                    case 38: {
                        this.retryRequest();
                        this.ratingRow = selectedValue;
                        // The countdown starts at 10 minus the selection, so selection 0 gives 10
                        // and selection 9 gives 1. retryRequest() runs before the dialog is
                        // shown.
                        this.communityView.rateGame(10 - selectedValue, null, this.communityListener);
                        this.startRequest(38, 40);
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
                            this.retryRequest();
                            this.communityView.requestScoreTable("", 0, this.communityListener);
                            this.startRequest(42, 41);
                            return;
                        }
                        if (selectedValue == 3) {
                            this.retryRequest();
                            this.communityView.requestPlayers(this.communityListener);
                            this.startRequest(3, 43);
                            return;
                        }
                        if (selectedValue == 2) {
                            // The URL is the lobby property followed by the main property.
                            // StringBuffer.append writes "null" for a missing property.
                            final StringBuffer buffer = new StringBuffer();
                            buffer.append(GameMidlet.getInstance().getAppProperty("PCS-Game-Lobby-URI"));
                            buffer.append(GameMidlet.getInstance().getAppProperty("PCS-Game-Main"));
                            this.openUrl(buffer.toString());
                        }
                        return;
                    }
                    case 52:
                    case 53: {
                        if (this.isScrolledToEnd()) {
                            this.releaseImages();
                            this.replaceScreen(8);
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
    public final void onMenuAction(final BitmapFont menu, final int targetState, final Object caption) {
        final int topScreen = this.currentScreen();
        // Outside stack values 4, 5 and 6 the callback is ignored. Under 6, only targets 47 and 54
        // act.
        if (topScreen != 4 && topScreen != 5) {
            if (topScreen == 6) {
                switch (targetState) {
                    case 47: {
                        this.closePauseMenu();
                        return;
                    }
                    case 54: {
                        this.changeState(47);
                        // The cursor is enabled after state 47 is entered, so the state change
                        // does not reset the flag.
                        this.panelDirty = true;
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
                if (caption == this.cancelLabel) {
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
                if (caption == this.continueLabel) {
                    // State and progress are both saved before the platform URL opens, then the
                    // screen returns to state 5.
                    this.saveSettings(-1);
                    this.saveProgress(-1);
                    this.openUrl(GameMidlet.getInstance().getAppProperty("UNITYGAMECATALOGURL"));
                    this.changeState(5);
                    return;
                }
                break;
            }
            case 17: {
                this.replaceScreen(8);
                return;
            }
            case 24: {
                if (caption == this.continueLabel) {
                    this.quit(false);
                    return;
                }
                break;
            }
            case 27: {
                if (caption == this.continueLabel) {
                    // The dialog is cleared and progress saved first. The stored text is used only
                    // when there is content and no confirm is pending.
                    this.resetProgress();
                    this.saveProgress(-1);
                    if (this.hasCommunity() && !this.communityReady) {
                        this.playerName = this.getPlayerName(false);
                        this.replaceScreen(8);
                        return;
                    }
                    this.changeState(28);
                    return;
                }
                if (caption == this.backLabel) {
                    this.changeState(5);
                    return;
                }
                break;
            }
            case 28: {
                if (caption == this.okLabel) {
                    // An empty banner leaves OK with no effect.
                    if (this.nameInput.length > 0) {
                        this.playerName = this.nameInput;
                        this.replaceScreen(8);
                        this.saveProgress(-1);
                        return;
                    }
                    break;
                }
                if (caption == this.yesLabel) {
                    this.deleteNameChar();
                    return;
                }
                if (caption == this.cancelLabel) {
                    this.changeState(5);
                    return;
                }
                break;
            }
            default: {
                // These targets all need content. Without it, the callback does nothing.
                if (!this.hasCommunity()) {
                    break;
                }
                switch (targetState) {
                    case 30: {
                        this.cancelRequest();
                        // Returns to whatever state resultReturnState holds after resetting the content
                        // font.
                        this.changeState(this.resultReturnState);
                        return;
                    }
                    case 31: {
                        this.communityReady = false;
                        this.changeState(3);
                        return;
                    }
                    case 32: {
                        if (caption == this.okLabel) {
                            int nextState;
                            if (menu.getSelectedId() == 0) {
                                nextState = 33;
                            }
                            else {
                                nextState = 3;
                                this.communityReady = true;
                            }
                            this.changeState(nextState);
                            return;
                        }
                        break;
                    }
                    case 33: 
                    case 34: {
                        if (caption == this.okLabel) {
                            this.communityView.registerName(new String(this.nameInput), null, this.communityListener);
                            // The prompt reports back to the same target state it was opened from.
                            this.startRequest(targetState, targetState);
                            return;
                        }
                        if (caption == this.yesLabel) {
                            // Change moves to the next slide from target 34 and goes back from
                            // target 33.
                            if (targetState == 34) {
                                this.deleteDigit();
                                return;
                            }
                            this.deleteNameChar();
                            return;
                        }
                        if (caption == this.cancelLabel) {
                            this.changeState(32);
                            return;
                        }
                        break;
                    }
                    case 38: {
                        if (caption == this.okLabel) {
                            // Same countdown mapping as in activateSelectedItem: 10 minus the selected
                            // row.
                            final int rating = 10 - menu.getSelectedId();
                            this.retryRequest();
                            this.communityView.rateGame(rating, null, this.communityListener);
                            this.startRequest(38, 38);
                            return;
                        }
                        // Any caption other than OK leads to state 43.
                        this.changeState(43);
                        return;
                    }
                    case 51: {
                        if (caption == this.continueLabel) {
                            // The target is set before the list opens, so the list's result is
                            // dispatched to state 52.
                            this.startRequest(51, 52);
                            final int latestScore = this.savedScore;
                            // The first time, communityRequestId takes latestScore and the list opens on
                            // it. Later, the list keeps opening on the stored communityRequestId, and the
                            // newer latestScore is kept in queuedRequestId.
                            if (this.communityRequestId != -1) {
                                this.queuedRequestId = latestScore;
                                this.communityView.sendScore(this.communityRequestId, "", null, this.communityListener);
                                return;
                            }
                            this.communityRequestId = latestScore;
                            this.communityView.sendScore(latestScore, "", null, this.communityListener);
                            return;
                        }
                        // Any caption other than continueLabel releases the images and replaces the
                        // top with state 8.
                        this.releaseImages();
                        this.replaceScreen(8);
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



    /**
     * Rebuilds the on-screen menu for newState: builds or reuses a scene, sizes its text page,
     * pushes a scroll slot when the screen kind changes, and installs it as currentMenu.
     * currentMenuId is set before any building so the helpers called below see the new state.
     */
    public final void changeState(int newState) {
        final int old = this.currentMenuId;
        this.currentMenuId = newState;
        // Timers are zeroed on every call, including re-entry into the same state, so any delay or
        // time hint set below counts from this call.
        menuTime = 0L;
        menuTickTime = 0L;
        // mode is read once here and again later as currentScreen(); the value can change in between,
        // because state 5 calls replaceScreen(4) at the end and the helpers may also change it.
        final int mode = currentScreen();
        final BitmapFont previous = this.currentMenu;
        BitmapFont scene = null;
        // Modes 1 to 5 use the main scene table, modes 6 and 8 use the in-game table, and mode 11
        // builds only a single text screen. Any other mode leaves scene null, and scene.getFlags()
        // further down would then throw.
        if (mode != 1 && mode != 2 && mode != 3 && mode != 4 && mode != 5) {
            if (mode != 6 && mode != 8) {
                if (mode == 11) {
                    beginPendingMenu(2, 2, null, null, -3, null, -3);
                    addPendingMenuRow(2, 0, getText(65671), null, -1);
                    scene = takePendingMenu();
                }
            } else {
                scene = this.currentMenu;
                switch (newState) {
                case 21:
                case 22:
                    scene = buildCommandMenu(newState, old);
                    break;
                case 47: {
                    // params supplies two numbers for the wrapped template: the group number and
                    // the position inside that group, both counted from one.
                    final char[][] params = new char[2][];
                    int position = currentLevel();
                    final int group = chapterOf(currentLevel());
                    // Subtracts the sizes of the groups before this one to turn the absolute level
                    // into an index inside its group. For example, if groups hold 5 and 4 levels
                    // and the base level is 7 in group 1, then 7 - 5 = 2, shown as "2,3".
                    for (int i = 0; i < group; i++) {
                        position -= levelsInChapter(i);
                    }
                    params[0] = Integer.toString(group + 1).toCharArray();
                    params[1] = Integer.toString(position + 1).toCharArray();
                    final char[][] lines = wrapText(this.mainFont, getText(4), 352, params);
                    // Merges the first two wrapped lines into one title joined by a newline; lines
                    // must therefore hold at least two entries.
                    lines[0] = new StringBuffer().append(new String(lines[0])).append("\n")
                            .append(new String(lines[1])).toString().toCharArray();
                    beginPendingMenu(47, 1, lines[0], this.okLabel, -2, cancelLabel, -1);
                    addPendingMenuRow(47, 0, getText(3), null, -1);
                    addPendingMenuRow(47, 1, getText(131302), null, 48);
                    // The skip entry is left out while skipping is disabled. Pages still keep
                    // fixed ids, so id 2 is simply missing and the ids after it do not shift.
                    if (!redrawAll) addPendingMenuRow(47, 2, getText(131303), null, 54);
                    addPendingMenuRow(47, 3, getText(soundOn ? 18 : 19), null, -1);
                    addPendingMenuRow(47, 4, getText(16), null, 50);
                    addPendingMenuRow(47, 5, getText(2), null, 49);
                    scene = takePendingMenu();
                    break;
                }
                case 48:
                    beginPendingMenu(48, 65538, null, continueLabel, -2, backLabel, 47);
                    addPendingMenuRow(48, 0, getText(131305), null, -1);
                    scene = takePendingMenu();
                    break;
                case 49:
                    beginPendingMenu(49, 65538, null, continueLabel, -2, backLabel, 47);
                    addPendingMenuRow(49, 0, getText(27), null, -1);
                    scene = takePendingMenu();
                    break;
                case 50:
                    scene = buildCommandMenu(newState, 47);
                    break;
                case 54:
                    beginPendingMenu(54, 131072, null, null, -3, cancelLabel, -1);
                    addPendingMenuRow(54, 0, getText(27), null, -3);
                    scene = takePendingMenu();
                    // powerActive is cleared only after the scene for 54 has been built.
                    powerActive = false;
                    break;
                default:
                    break;
                }
            }
        } else {
            // The side indicators are optional sprites. They restart only when both of them are
            // loaded.
            if (menuPointerLeft != null && menuPointerRight != null) {
                menuPointerLeft.active = true;
                menuPointerRight.active = true;
                menuPointerLeft.setAnimation(0, 0, 0, true);
                menuPointerRight.setAnimation(1, 0, 0, true);
            }
            buildScenes:
            switch (newState) {
            case 0:
                // Without modes, state 0 builds nothing and keeps the previous scene.
                if (hasLanguageChoice()) {
                    beginPendingMenu(0, 1, "".toCharArray(), this.okLabel, -2, null, -3);
                    for (int i = 0; i < getLanguageCount(); i++) {
                        addPendingMenuRow(0, i, getLanguageName(i), null, -1);
                    }
                    scene = takePendingMenu();
                    break;
                }
                scene = previous;
                break;
            case 1:
                beginPendingMenu(1, 1025, null, this.okLabel, -2, null, -3);
                addPendingMenuRow(1, 0, getText(5), null, -1);
                addPendingMenuRow(1, 1, getText(6), null, -1);
                scene = takePendingMenu();
                // Content and selection are set after takePendingMenu, because that call is what
                // produces the scene being changed.
                scene.setTitle(buildCountdownText());
                scene.setSelectedIndex(!soundOn ? 1 : 0);
                scene.setTickInterval(1000);
                break;
            case 3:
                beginPendingMenu(3, 36896, null, null, -3, null, -3);
                addPendingMenuRow(3, 0, getText(65671), null, -1);
                scene = takePendingMenu();
                scene.setTickInterval(600);
                scene.setTimeout(2000);
                break;
            case 4:
                beginPendingMenu(4, 38976, null, null, -3, null, -3);
                addPendingMenuRow(4, 0, getText(65671), null, -1);
                scene = takePendingMenu();
                scene.setTickInterval(600);
                scene.setTimeout(10000);
                break;
            case 5: {
                // stopCurrentSound runs before the menu is built, which suggests hasCatalogUrl and the resume
                // checks below depend on it. No sound plays when returning from state 16.
                if (soundOn) {
                    stopCurrentSound();
                    if (old != 16) playSound(0, 0);
                }
                beginPendingMenu(5, 1, getText(65676), this.okLabel, -2, this.exitLabel, 24);
                iconImage = null;
                // chapterOf returning -1 means there is no level in progress, so the saved level
                // text and playerName are cleared. That makes showResume depend only on
                // isDemo().
                if (chapterOf(currentLevel()) == -1) {
                    resetProgress();
                    playerName = new char[0];
                }
                // The resume entry appears when there is resume text or a resume is available. The
                // entry with id 2 then leads to state 27 rather than doing nothing.
                final boolean showResume = !(playerName.length == 0 && !isDemo());
                if (showResume) addPendingMenuRow(5, 0, getText(65682), null, -1);
                addPendingMenuRow(5, 2, getText(65729), null, showResume ? 27 : -1);
                addPendingMenuRow(5, 1, getText(65730), null, 10);
                if (!isDemo() && hasCommunity() && !communityReady) {
                    addPendingMenuRow(5, 43, getText(65709), null, 43);
                }
                addPendingMenuRow(5, 3, getText(65731), null, 6);
                if (hasLanguageChoice()) {
                    // The return value is ignored, so this call only has an effect if hasCommunity
                    // itself changes state.
                    hasCommunity();
                }
                addPendingMenuRow(5, 4, getText(65681), null, 13);
                if (hasCatalogUrl) addPendingMenuRow(5, 5, getText(65684), null, 16);
                if (!hasCommunity()) addPendingMenuRow(5, 8, getText(20), null, 18);
                addPendingMenuRow(5, 7, getText(16), null, 20);
                addPendingMenuRow(5, 9, getText(17), null, 24);
                scene = takePendingMenu();
                break;
            }
            case 6:
                beginPendingMenu(6, 1, getText(65731), this.okLabel, -2, cancelLabel, 5);
                addPendingMenuRow(6, 1, getText(65733), null, 8);
                addPendingMenuRow(6, 2, getText(65734), null, 7);
                scene = takePendingMenu();
                break;
            case 7:
                beginPendingMenu(7, 2, getText(65734), null, -2, cancelLabel, 6);
                addPendingMenuRow(7, 0, new StringBuffer().append(new String(getText(87))).append("\n")
                        .append(careerScore).append("\n").append("\n")
                        .append(new String(getText(88))).append("\n").append(careerBonusTotal).append("\n").append("\n")
                        .append(new String(getText(89))).append("\n").append(careerCoinsSpent).append("\n").append("\n")
                        .append(new String(getText(90))).append("\n").append(bestLevelMatches).append("\n").append("\n")
                        .append(new String(getText(91))).append("\n").append(careerChainLength).append("\n").append("\n")
                        .append(new String(getText(92))).append("\n").append(careerMaxChain).toString().toCharArray(),
                        null, -1);
                scene = takePendingMenu();
                break;
            case 8: {
                final char[] title = getText(65733);
                // Select is hidden when the first item is locked, which is also where the cursor
                // starts.
                final char[] select = (!awards[0] && !showSolutions) ? null : this.okLabel;
                beginPendingMenu(8, 1, title, select, -2, cancelLabel, 6);
                // The loop runs over exactly 17 items, so awards needs at least 17 entries.
                for (int i = 0; i < 17; i++) {
                    final boolean locked = !awards[i] && !showSolutions;
                    // locked entries show a placeholder text and cannot be opened
                    addPendingMenuRow(8, i, getText(locked ? 104 : 51 + i), null, locked ? -3 : 9);
                }
                scene = takePendingMenu();
                break;
            }
            case 9:
                // Depends on previous being the item list from state 8. The selected id chooses
                // the title at 51+id and the body at 34+id.
                beginPendingMenu(9, 2, getText(51 + previous.getSelectedId()), null, -3, cancelLabel, -1);
                addPendingMenuRow(9, 0, getText(34 + previous.getSelectedId()), null, -3);
                scene = takePendingMenu();
                break;
            case 10:
                gameMode = 2;
                beginPendingMenu(10, 1, getText(65746), this.okLabel, -2, cancelLabel, 5);
                addPendingMenuRow(10, 0, getText(65747), null, 11);
                addPendingMenuRow(10, 1, getText(65748), null, 12);
                scene = takePendingMenu();
                break;
            case 11: {
                beginPendingMenu(11, 1, getText(65747), this.okLabel, -2, cancelLabel, 10);
                int count = 0;
                int i = 0;
                // Walks every level in group order while i keeps an absolute level index. A level
                // is listed when it is within reach (at least levels 0 to 2, or up to maxLevelReached, or
                // all levels when everything is unlocked) and its cell state is 0.
                for (int k = 0; k < chapterSizes.length; k++) {
                    for (int n = 0; n < levelsInChapter(k); n++) {
                        if ((i <= Math.max(maxLevelReached, 2) || showDebugInfo) && bossForLevel(i) == 0) {
                            int position = i;
                            // Converts the absolute index to a position inside the group, as in
                            // state 47.
                            for (int earlier = 0; earlier < k; earlier++) {
                                position -= levelsInChapter(earlier);
                            }
                            addPendingMenuRow(11, i,
                                    new StringBuffer().append(new String(getText(134))).append(" ")
                                    .append(chapterOf(i) + 1).append(",").append(position + 1).toString().toCharArray(),
                                    null, -1);
                            count++;
                        }
                        i++;
                    }
                }
                // When nothing qualifies, the header is re-added with kind 2 and a single message
                // page, in place of an empty list.
                if (count == 0) {
                    beginPendingMenu(11, 2, getText(65747), null, -2, cancelLabel, 10);
                    addPendingMenuRow(11, 0, getText(65749), null, -1);
                }
                scene = takePendingMenu();
                break;
            }
            case 12: {
                beginPendingMenu(12, 1, getText(65748), this.okLabel, -2, cancelLabel, 10);
                int i = 0;
                int count = 0;
                for (int k = 0; k < chapterSizes.length; k++) {
                    for (int n = 0; n < levelsInChapter(k); n++) {
                        if (bossForLevel(i) != 0) {
                            // count is incremented even for entries that are hidden, so the text
                            // ids 105+count stay matched to the order of completed levels. The
                            // first completed level is always shown.
                            if (count == 0 || i <= maxLevelReached || showDebugInfo) {
                                addPendingMenuRow(12, i, getText(105 + count), null, -1);
                            }
                            count++;
                        }
                        i++;
                    }
                }
                scene = takePendingMenu();
                break;
            }
            case 13:
                beginPendingMenu(13, 1, getText(65681), this.okLabel, -2, cancelLabel, 5);
                if (hasLanguageChoice()) addPendingMenuRow(13, 0, getText(65678), null, -1);
                addPendingMenuRow(13, 1, getText(soundOn ? 18 : 19), null, -1);
                addPendingMenuRow(13, 3, getText(!isTutorialActive() ? 65751 : 65750), null, -1);
                if (!isDemo()) addPendingMenuRow(13, 2, getText(65744), null, 15);
                scene = takePendingMenu();
                // Keeps the cursor position when the options screen is rebuilt over itself, for
                // example after toggling a setting.
                if (old == 13) scene.setSelectedIndex(previous.getSelectedIndex());
                break;
            case 14:
            case 25:
                scene = previous;
                break;
            case 15:
                beginPendingMenu(15, 2, null, continueLabel, -2, backLabel, 13);
                addPendingMenuRow(15, 0, getText(65745), null, -1);
                scene = takePendingMenu();
                break;
            case 16:
                beginPendingMenu(16, 65538, null, continueLabel, -1, backLabel, 5);
                addPendingMenuRow(16, 0, getText(65674), null, -1);
                scene = takePendingMenu();
                break;
            case 17:
                gameMode = 2;
                beginPendingMenu(17, 2, null, selectLabel, -1, cancelLabel, 5);
                addPendingMenuRow(17, 0, getText(32), null, -1);
                scene = takePendingMenu();
                break;
            case 18:
                // Rebuilding the same state only updates the left command to reflect pending input
                // and keeps the existing page.
                if (old == newState) {
                    scene = this.currentMenu;
                    if (!isScrolledToEnd()) {
                        scene.setLeftSoftkey(null, -2);
                        break;
                    }
                    scene.setLeftSoftkey(null, -3);
                    break;
                }
                scene = buildHighScoreMenu(18, null, -2, cancelLabel, 5);
                break;
            case 19:
                if (old == newState) {
                    scene = this.currentMenu;
                    if (!isScrolledToEnd()) {
                        scene.setLeftSoftkey(null, -2);
                        break;
                    }
                    scene.setLeftSoftkey(selectLabel, -2);
                    break;
                }
                scene = buildHighScoreMenu(19, null, -2, null, -3);
                break;
            case 20:
                scene = buildCommandMenu(newState, 5);
                break;
            case 21:
            case 22:
                scene = buildCommandMenu(newState, old);
                break;
            case 23: {
                final char[][] about = new char[3][];
                // A missing JAD or manifest attribute falls back to placeholder text, so the about
                // page never shows null.
                String name = GameMidlet.getInstance().getAppProperty("MIDlet-Name");
                if (name == null) name = "??";
                about[0] = name.toCharArray();
                String version = GameMidlet.getInstance().getAppProperty("MIDlet-Version");
                if (version == null) version = "?.?.?";
                about[1] = version.toCharArray();
                String vendor = GameMidlet.getInstance().getAppProperty("MIDlet-Vendor");
                if (vendor == null) vendor = "??";
                about[2] = vendor.toCharArray();
                scene = buildOptionMenu(23, 256, 65680, 65679, about, old);
                break;
            }
            case 24:
                beginPendingMenu(24, 65538, null, continueLabel, -1, backLabel, 5);
                addPendingMenuRow(24, 0, getText(1), null, -1);
                scene = takePendingMenu();
                break;
            case 26:
                beginPendingMenu(26, 1, getText(65678), this.okLabel, -2, cancelLabel, 13);
                for (int i = 0; i < getLanguageCount(); i++) {
                    addPendingMenuRow(26, i, getLanguageName(i), null, -1);
                }
                scene = takePendingMenu();
                break;
            case 27:
                beginPendingMenu(27, 65538, null, continueLabel, -1, backLabel, 5);
                addPendingMenuRow(27, 0, getText(65742), null, -1);
                scene = takePendingMenu();
                break;
            case 28: {
                char[] text = this.nameInput;
                // Adds one trailing cursor cell: '*' while caps lock is on, a blank otherwise. The
                // copy leaves nameInput unchanged.
                if (showNameCaret()) {
                    final char[] cursored = new char[text.length + 1];
                    System.arraycopy(text, 0, cursored, 0, text.length);
                    final int offset = text.length;
                    text = cursored;
                    cursored[offset] = caretVisible ? '*' : ' ';
                }
                // With an empty name there is no select command, and the right key goes back. Once
                // a name exists, the right key clears it instead.
                final boolean hasName = this.nameInput.length != 0;
                beginPendingMenu(28, 4, null, hasName ? this.okLabel : null, hasName ? -1 : -3,
                        hasName ? this.yesLabel : cancelLabel, -1);
                addPendingMenuRow(28, 0, getText(65675), null, -3);
                addPendingMenuRow(28, 1, text, null, -3);
                scene = takePendingMenu();
                scene.setSelectedIndex(1);
                break;
            }
            case 29:
                beginPendingMenu(29, 2, null, selectLabel, -2, null, -3);
                addPendingMenuRow(29, 0, getText(65677), null, -1);
                scene = takePendingMenu();
                break;
            default:
                // States 30 and above exist only when hasCommunity() is true. Otherwise the
                // previous scene is kept.
                if (hasCommunity()) {
                    scene = this.currentMenu;
                    switch (newState) {
                    case 30:
                        beginPendingMenu(30, 2, null, null, -3, resultReturnState == 0 ? null : menuLabel,
                                resultReturnState == 0 ? -3 : -1);
                        addPendingMenuRow(30, 0, getText(65716), null, -1);
                        scene = takePendingMenu();
                        scene.setTimeout(60000);
                        // The cases that build their own scene leave through the label. The plain
                        // breaks fall through to the single takePendingMenu after the inner
                        // switch.
                        break buildScenes;
                    case 31:
                        beginPendingMenu(31, 2, getText(65725), selectLabel, -2, null, -3);
                        addPendingMenuRow(31, 0, getPlayerName(true), null, -1);
                        break;
                    case 32:
                        beginPendingMenu(32, 1, getText(65724), this.okLabel, -1, null, -3);
                        addPendingMenuRow(32, 0, getText(65710), null, -1);
                        addPendingMenuRow(32, 1, getText(65726), null, -1);
                        break;
                    case 33:
                    case 34: {
                        char[] text = this.nameInput;
                        final char[] code = this.codeInput;
                        final boolean hasInput;
                        if (newState != 33) {
                            // The cursored copy made here is never assigned to text, and text
                            // stays nameInput, so state 34 shows the banner without this cursor.
                            final boolean addCursor = this.codeInput.length < maxCodeLength;
                            if (addCursor) {
                                final char[] cursored = new char[code.length + 1];
                                final int offset = code.length;
                                System.arraycopy(code, 0, cursored, 0, code.length);
                                cursored[offset] = caretVisible ? '*' : ' ';
                            }
                            hasInput = this.codeInput.length != 0;
                        } else {
                            if (showNameCaret()) {
                                final char[] cursored = new char[text.length + 1];
                                final int offset = text.length;
                                System.arraycopy(text, 0, cursored, 0, text.length);
                                cursored[offset] = caretVisible ? '*' : ' ';
                                text = cursored;
                            }
                            hasInput = this.nameInput.length != 0;
                        }
                        final boolean hasName = this.nameInput.length > 0;
                        final char[] banner = getText(65717);
                        // Kind 4 is used for state 33 and kind 8 for state 34. The selection index
                        // changes to match (1 or 3).
                        beginPendingMenu(newState, newState == 33 ? 4 : 8, banner,
                                hasName ? this.okLabel : null, hasInput ? -1 : -3,
                                hasInput ? this.yesLabel : cancelLabel, -1);
                        addPendingMenuRow(newState, 0, getText(65718), null, -3);
                        addPendingMenuRow(newState, 1, text, null, -3);
                        scene = takePendingMenu();
                        scene.setSelectedIndex(newState == 33 ? 1 : 3);
                        break buildScenes;
                    }
                    case 35: {
                        char[] text = this.messageText;
                        int target = 33;
                        // Error codes from -39 to 0 show a generic message with no follow-up.
                        // Other codes show messageText and lead to state 33.
                        if (messageCode <= 0 && messageCode > -40) {
                            target = -1;
                            text = getText(65712);
                        }
                        beginPendingMenu(35, 2, null, selectLabel, -2, null, -3);
                        addPendingMenuRow(35, 0, text, null, target);
                        break;
                    }
                    case 36:
                        beginPendingMenu(36, 2, null, selectLabel, -2, null, -3);
                        addPendingMenuRow(36, 0, getText(65713), null, -1);
                        break;
                    case 37:
                        beginPendingMenu(37, 2, null, selectLabel, -2, null, -3);
                        addPendingMenuRow(37, 0, this.messageText, null, -1);
                        break;
                    case 38: {
                        beginPendingMenu(38, 1, getText(65715), this.okLabel, -2, cancelLabel, 43);
                        final int lastTextId;
                        // Scheme 1 lists only pages 5 to 8 with another text set, while other
                        // schemes list pages 0 to 8. Page 9 is always last.
                        if (communityMode != 1) {
                            lastTextId = 65708;
                            addPendingMenuRow(38, 0, getText(65699), null, -1);
                            addPendingMenuRow(38, 1, getText(65700), null, -1);
                            addPendingMenuRow(38, 2, getText(65701), null, -1);
                            addPendingMenuRow(38, 3, getText(65702), null, -1);
                            addPendingMenuRow(38, 4, getText(65703), null, -1);
                            addPendingMenuRow(38, 5, getText(65704), null, -1);
                            addPendingMenuRow(38, 6, getText(65705), null, -1);
                            addPendingMenuRow(38, 7, getText(65706), null, -1);
                            addPendingMenuRow(38, 8, getText(65707), null, -1);
                        } else {
                            addPendingMenuRow(38, 5, getText(65737), null, -1);
                            addPendingMenuRow(38, 6, getText(65738), null, -1);
                            addPendingMenuRow(38, 7, getText(65739), null, -1);
                            addPendingMenuRow(38, 8, getText(65740), null, -1);
                            lastTextId = 65741;
                        }
                        addPendingMenuRow(38, 9, getText(lastTextId), null, -1);
                        break;
                    }
                    case 39: {
                        final char[][] params = new char[1][];
                        // Maps ratingRow 5 onward onto consecutive text ids starting at 65737, so
                        // ratingRow is expected to be at least 5.
                        params[0] = getText(65737 + (ratingRow - 5));
                        beginPendingMenu(39, 2, null, noLabel, -2, cancelLabel, 38);
                        addPendingMenuRow(39, 0, getText(65696), params, 43);
                        break;
                    }
                    case 40:
                        beginPendingMenu(40, 2, null, selectLabel, -2, null, -3);
                        addPendingMenuRow(40, 0, getText(65722), null, 43);
                        break;
                    case 41:
                        beginPendingMenu(41, 2, null, selectLabel, -2, null, -3);
                        addPendingMenuRow(41, 0, getText(65721), null, 43);
                        break;
                    case 42:
                        // On first entry the score list and a wrapped footer are built into
                        // bodyLines. When re-entered, only the left command is refreshed.
                        if (old != newState) {
                            beginPendingMenu(42, 8320, getText(20), null, -2, cancelLabel, 43);
                            if (scoreTable.count != 0) {
                                final int count = scoreTable.count;
                                for (int k = 0; k < count; k++) {
                                    addPendingMenuRow(42, k + 1, formatRankLine(k + 1, scoreTable.names[k].toCharArray(),
                                            scoreTable.scores[k]), null, -1);
                                }
                            } else {
                                addPendingMenuRow(42, 0, getText(65723), null, -1);
                            }
                            char[][] params;
                            final BitmapFont font;
                            final char[] text;
                            if (scoreTable.rank != 0) {
                                params = new char[1][];
                                // The rank is substituted into the footer template only when it is
                                // non-zero. A rank of 0 selects the template without a number.
                                params[0] = new StringBuffer().append("").append(scoreTable.rank).toString().toCharArray();
                                font = this.mainFont;
                                text = getText(65727);
                            } else {
                                font = this.mainFont;
                                text = getText(65728);
                                params = null;
                            }
                            bodyLines = wrapText(font, text, 352, params);
                            break;
                        }
                        scene = this.currentMenu;
                        if (isScrolledToEnd()) {
                            scene.setLeftSoftkey(null, -3);
                            break buildScenes;
                        }
                        scene.setLeftSoftkey(null, -2);
                        break buildScenes;
                    case 43:
                        beginPendingMenu(43, 1, getText(65709), this.okLabel, -2, cancelLabel, 5);
                        addPendingMenuRow(43, 0, getText(65720), null, -1);
                        addPendingMenuRow(43, 1, getText(65693), null, -1);
                        break;
                    case 44:
                        beginPendingMenu(44, 2, null, null, -3, cancelLabel, -2);
                        addPendingMenuRow(44, 0, getText(65743), null, 43);
                        break;
                    case 45: {
                        beginPendingMenu(45, 2, getText(65692), null, -3, cancelLabel, -2);
                        final StringBuffer buffer = new StringBuffer();
                        // Inserting at 0 on an empty buffer is the same as appending. Names follow
                        // a blank line, separated by commas, with a leading space before the
                        // first.
                        buffer.insert(0, getText(65694));
                        buffer.append("\n\n");
                        for (int i = 0; i < labels.length; i++) {
                            final String name = labels[i];
                            buffer.append(i == 0 ? ' ' : ',');
                            buffer.append(name);
                        }
                        final char[] text = new char[buffer.length()];
                        buffer.getChars(0, buffer.length(), text, 0);
                        addPendingMenuRow(45, 0, text, null, 43);
                        break;
                    }
                    case 46:
                        beginPendingMenu(46, 2, null, selectLabel, 43, null, -3);
                        addPendingMenuRow(46, 0, getText(65695), null, 43);
                        break;
                    case 51:
                        beginPendingMenu(51, 2, null, continueLabel, -1, backLabel, -1);
                        addPendingMenuRow(51, 0, getText(65714), null, -1);
                        break;
                    case 52:
                        if (old != newState) {
                            beginPendingMenu(52, 2, null, null, -2, null, -3);
                            addPendingMenuRow(52, 0, getText(65697), null, -1);
                            break;
                        }
                        scene = this.currentMenu;
                        if (!isScrolledToEnd()) {
                            scene.setLeftSoftkey(null, -2);
                            break buildScenes;
                        }
                        scene.setLeftSoftkey(selectLabel, -2);
                        break buildScenes;
                    case 53:
                        if (old != newState) {
                            beginPendingMenu(53, 2, null, null, -2, null, -3);
                            final char[] text = this.messageText != null ? this.messageText : getText(65698);
                            addPendingMenuRow(53, 0, text, null, -1);
                            break;
                        }
                        scene = this.currentMenu;
                        if (isScrolledToEnd()) {
                            scene.setLeftSoftkey(selectLabel, -2);
                            break buildScenes;
                        }
                        scene.setLeftSoftkey(null, -2);
                        break buildScenes;
                    default:
                        break buildScenes;
                    }
                    scene = takePendingMenu();
                    break;
                }
                scene = previous;
                break;
            }
        }
        // At this point scene must be non-null. Every path above assigns it or reuses previous or
        // currentMenu.
        final int flags = scene.getFlags();
        final char[][] lines = scene.getTitle();
        int titleHeight = 0;
        // Height taken by wrapped header lines, counting one pixel of spacing per line.
        if (lines != null) titleHeight = (this.mainFont.getHeight() + 1) * lines.length;
        // Only in mode 6 are the bar and font metrics taken from inGameMenuGraphics, with fixed
        // fallbacks of 15 pixels. They are kept in fields for later frames.
        if (currentScreen() == 6) {
            final int bottom;
            if (inGameMenuGraphics != null) {
                menuBoxHeight = inGameMenuGraphics.frameRect(5)[3] + inGameMenuGraphics.frameRect(11)[3] + 120;
                menuBoxTopMargin = inGameMenuGraphics.frameRect(3)[3];
                bottom = Math.max(-inGameMenuGraphics.frameRect(10)[1], inGameMenuGraphics.frameRect(10)[3]);
            } else {
                menuBoxHeight = 416 - softkeyBarHeight();
                menuBoxTopMargin = 15;
                bottom = 15;
            }
            menuBoxBottomMargin = bottom;
        }
        // softkeyGraphics is dereferenced here before its null check on the next lines, so it must
        // already be loaded.
        final int ypadding = softkeyGraphics.frameRect(0)[3];
        int barSize = 416 - softkeyBarHeight();
        int bottomHeight = 0;
        if (softkeyGraphics != null) bottomHeight = softkeyGraphics.frameRect(2)[3];
        if (menuGraphics != null) barSize = menuGraphics.frameRect(1)[3];
        int pageHeight;
        // Screens without flag 2 or 256 subtract the header lines from the available space.
        // Flagged screens use a fixed layout of 416 minus the footer, a 20 and 8 pixel margin, and
        // padding.
        if (!hasFlags(2, flags) && !hasFlags(256, flags)) {
            final int space;
            final int margin;
            if (currentScreen() == 6) {
                space = menuBoxHeight - menuBoxBottomMargin - menuBoxTopMargin - titleHeight;
                margin = ypadding << 1;
            } else {
                // The 416 and bottomHeight terms cancel, leaving barSize - 44 - titleHeight -
                // 2*ypadding.
                space = 416 - bottomHeight - 7 - (416 - bottomHeight - barSize + 37) - titleHeight
                        - (ypadding << 1);
                margin = 0;
            }
            pageHeight = space - margin;
            // titleHeight has already been subtracted in space, so it is reset so that it is not
            // subtracted twice below.
            titleHeight = 0;
        } else {
            if (storyGraphics != null) storyGraphics.frameRect(0);
            pageHeight = 416 - bottomHeight - 20 - (ypadding << 1) - 8;
        }
        // round down to a whole number of text lines
        menuListHeight = (pageHeight - titleHeight) / (this.mainFont.getHeight() + 1)
                * (this.mainFont.getHeight() + 1);
        if (scene.getId() != previous.getId()) {
            final int oldKind = previous.getType();
            // Kinds 0, 1, 4 and 8 never hold a scroll slot. Other kinds release one when left and
            // claim one when entered.
            if (oldKind != 0 && oldKind != 1 && oldKind != 4 && oldKind != 8) popScrollSlot();
            final int newKind = scene.getType();
            if (newKind != 0 && newKind != 1 && newKind != 4 && newKind != 8) {
                final int listHeight = menuListHeight + 1;
                final int itemCount = scene.getRowCount();
                final int spacing = this.mainFont.getHeight() + 1;
                // Slots stack up to index 4. Beyond that the last slot is overwritten rather than
                // growing, and sliders needs 35 entries.
                final int slot = Math.min(activeSlider + 1, 4);
                // each animation slot holds 7 values
                final int offset = slot * 7;
                activeSlider = slot;
                if (spacing != 0) {
                    // Stores visible rows and the overflow (items minus rows, which can be
                    // negative), then spacing and item count, and resets scroll position fields 0,
                    // 5 and 6.
                    final short rows = (short) (listHeight / spacing);
                    this.sliders[offset + 1] = rows;
                    this.sliders[offset + 2] = (short) (itemCount - rows);
                } else {
                    this.sliders[offset + 2] = 0;
                    this.sliders[offset + 1] = 0;
                }
                this.sliders[offset + 3] = (short) spacing;
                this.sliders[offset + 4] = (short) itemCount;
                this.sliders[offset] = 0;
                this.sliders[offset + 6] = 0;
                this.sliders[offset + 5] = 0;
            }
        }
        // Entering the main menu forces mode 4 unless it is already mode 4.
        if (newState == 5 && mode != 4) {
            replaceScreen(4);
        }
        this.currentMenu = scene;
        leftSoftkey = this.currentMenu.getLeftLabel();
        rightSoftkey = this.currentMenu.getRightLabel();
        // refreshMenu runs only on real state changes. Rebuilding the same state keeps its current
        // presentation.
        if (newState != old) refreshMenu(this.currentMenu, newState);
    }



    public final void paint(Graphics graphics)
    {
        // All drawing happens while holding paintLock, so the paint pass never overlaps other code that
        // synchronizes on the same object and changes the fields read here.
        synchronized(paintLock)
        {
            try
            {
                // When clearScreenPending is set, this pass only clears the screen to white and then
                // resets the flag, so the white screen lasts for exactly one painted frame.
                if(!clearScreenPending)
                {
                    // The value from currentScreen picks which screen group draws. Unlisted values
                    // draw nothing here, though the name overlay and the HUD lines below still
                    // draw.
                    int screenId = currentScreen();
                    screens:
                    switch(screenId)
                    {
                    case 1:
                    case 2:
                    case 3:
                    case 8:
                    case 9:
                    case 10:
                    {
                        // Screen 1 draws on white with an optional centred background image. Screens
                        // 2, 3 and 8 to 10 use a solid tan fill with footer frame 3 centred on the
                        // screen.
                        if(screenId == 1)
                        {
                            graphics.setColor(0xffffff);
                            graphics.fillRect(0, 0, 352, 416);
                            if(splashLogo != null)
                                graphics.drawImage(splashLogo, 176, 208, 3);
                        } else
                        {
                            graphics.setColor(0xe9cb9a);
                            graphics.fillRect(0, 0, 352, 416);
                            softkeyGraphics.drawFrame(graphics, 3, -1, 176, 208);
                        }
                        int progress = computeProgress();
                        // 0xfffff000 is the marker for no progress. In that case neither the
                        // caption nor the bar is drawn.
                        if(progress != 0xfffff000)
                        {
                            // The caption comes from line 0 and is horizontally centred. It sits
                            // with its bottom left anchor (0x14) just above the bar outline at y
                            // 354.
                            if(screenId != 1)
                            {
                                char caption[] = getText(0);
                                graphics.setColor(0);
                                mainFont.drawChars(graphics, caption, 0, caption.length, 176 - (mainFont.charsWidth(caption, 0, caption.length) >> 1), 353 - mainFont.getHeight(), 0x14);
                            }
                            // progress bar
                            graphics.setColor(0);
                            graphics.drawRect(52, 354, 246, 16);
                            graphics.setColor(0xab0009);
                            // progress is 20.12 fixed point, and 0xf3000 is 243 in that format.
                            // For example, progress 0x800 (one half) gives 0x79800 >> 12 = 121
                            // pixels, and full progress 0x1000 fills all 243 pixels inside the 246
                            // wide outline.
                            graphics.fillRect(54, 356, multiplyFixed(0xf3000, progress) >> 12, 13);
                        }
                        break;
                    }

                    case 4:
                    case 5:
                    case 11:
                    {
                        int rightMargin = 0;
                        BitmapFont menu = currentMenu;
                        int state = currentMenuId;
                        graphics.setClip(0, 0, 352, 416);
                        int type = menu.getType();
                        int flags = menu.getFlags();
                        int bottom = softkeyBarHeight();
                        int leftMargin = 0;
                        if(softkeyGraphics != null)
                        {
                            // With a footer present, the bottom reserve is the height of footer
                            // frame 2 rather than softkeyBarHeight.
                            bottom = softkeyGraphics.frameRect(2)[3];
                            if(storyGraphics != null)
                            {
                                // The left margin is frame 9's width less 20, while the right
                                // margin uses frame 10's full width. This only applies when
                                // storyGraphics exists, so the same frame sizes in case 6 feed a
                                // different left margin there.
                                leftMargin = storyGraphics.frameRect(9)[2] - 20;
                                rightMargin = storyGraphics.frameRect(10)[2];
                            }
                        }
                        // This default bar size is used when menuGraphics is null. Otherwise frame
                        // 1's height replaces it.
                        int barSize = 416 - softkeyBarHeight();
                        if(menuGraphics != null)
                            barSize = menuGraphics.frameRect(1)[3];
                        // softkeyGraphics is read here without a null check, although the lines above
                        // test it. A null footer throws here, and the outer catch then skips the
                        // rest of the screen.
                        int arrowHeight = softkeyGraphics.frameRect(0)[3];
                        boolean atTop;
                        // The arrow flags are inverted so that true means the scroll arrow on that
                        // side is suppressed.
                        if(isScrolledToTop())
                            atTop = false;
                        else
                            atTop = true;
                        boolean atBottom;
                        if(isScrolledToEnd())
                            atBottom = false;
                        else
                            atBottom = true;
                        switch(type)
                        {
                        case 1:
                        case 4:
                        case 8:
                        case 512:
                        {
                            // Flag 32768 suppresses the background, so the menu draws over
                            // whatever is already on screen.
                            if(!hasFlags(32768, flags))
                                drawBackground(graphics);
                            int areaBottom = 416 - bottom;
                            int y = (areaBottom - barSize) + 37;
                            if(menu.getTitle() != null)
                            {
                                graphics.setColor(0);
                                int style;
                                if(hasFlags(1024, flags))
                                    style = 0;
                                else
                                    style = 128;
                                if(state == 1)
                                {
                                    // In state 1 the title moves down 20 pixels, and menuListHeight, the
                                    // list height, is recomputed to fill the space down to 7
                                    // pixels above the bottom reserve. This is a side effect that
                                    // the following cases and frames read.
                                    y += 20;
                                    menuListHeight = (areaBottom - 7) - y;
                                }
                                graphics.setColor(4137734);
                                for(int line = 0; line < menu.getTitle().length; line++)
                                {
                                    mainFont.drawChars(graphics, menu.getTitle()[line], 0, menu.getTitle()[line].length, 176, y, 17 | style);
                                    y += 1 + mainFont.getHeight();
                                }

                            }
                            if(state != 1)
                            {
                                // Outside state 1, half of the space left over after the list and
                                // its two arrow rows is added, which vertically centres the list
                                // below the title.
                                int spare = ((areaBottom - 7) - y) - (menuListHeight + (arrowHeight << 1));
                                y += spare >> 1;
                            } else
                            {
                                // In state 1 the arrows take no space, so the list starts right
                                // below the title.
                                arrowHeight = 0;
                                menuListHeight = (areaBottom - 7) - y;
                            }
                            if(menu.getRows() != null)
                            {
                                int listTop = y + arrowHeight;
                                // The clip limits list painting to menuListHeight pixels. It is not reset
                                // before drawScrollArrows and drawSoftkeyBar, so those draw through this
                                // clip.
                                graphics.setClip(0, listTop, 352, menuListHeight);
                                paintList(graphics, menu, listTop, menuListHeight);
                            }
                            int listHeight = menuListHeight;
                            // This is the average height per row, with 1 pixel of spacing per row
                            // taken off. When it is smaller than a text line, the rows cannot fit
                            // and the tiled frame is drawn. getRowCount must not be 0, or this
                            // integer division throws.
                            if((listHeight - menu.getRowCount() * 1) / menu.getRowCount() < mainFont.getHeight())
                            {
                                // Type 128 never reaches this case, so this test is always true
                                // here and both arrows are always suppressed.
                                if(type != 128)
                                {
                                    atTop = true;
                                    atBottom = true;
                                }
                                drawScrollArrows(graphics, 176, y, arrowHeight, listHeight, atTop, atBottom);
                            }
                            if(hasFlags(8192, flags))
                            {
                                graphics.setColor(0);
                                // Flag 8192 adds body text one line below the end of the list.
                                int bodyY = y + (menuListHeight + 1 + mainFont.getHeight());
                                drawLines(graphics, bodyLines, 0, bodyLines.length, mainFont, 176, bodyY, 1, 0x111);
                            }
                            break;
                        }

                        case 2:
                        case 256:
                        {
                            int y = 10;
                            // Flag 0x10000 selects the full-screen look. It sets the margins to
                            // zero and lays the list out against the bottom bar rather than under
                            // the title.
                            if(hasFlags(0x10000, flags))
                            {
                                rightMargin = 0;
                                leftMargin = 0;
                                drawBackground(graphics);
                            } else
                            {
                                drawStoryBorder(graphics);
                            }
                            graphics.setColor(0);
                            char title[][] = menu.getTitle();
                            if(title != null)
                            {
                                int style;
                                // Style 384 applies unless flag 1024 is set, which draws the title
                                // plainly.
                                if(!hasFlags(1024, flags))
                                    style = 384;
                                else
                                    style = 0;
                                for(int line = 0; line < title.length; line++)
                                {
                                    mainFont.drawChars(graphics, title[line], 0, title[line].length, leftMargin + (352 - leftMargin - rightMargin >> 1), y, 17 | style);
                                    y += 1 + mainFont.getHeight();
                                }

                            }
                            // Only getVisibleRows lines are drawn, and never more than page 0
                            // holds. Drawing starts from the first line given by getScrollPosition.
                            int visibleCount = Math.min(menu.getRows()[0].length, getVisibleRows());
                            int listHeight = menuListHeight;
                            int listY;
                            int offset;
                            if(!hasFlags(0x10000, flags))
                            {
                                // In the framed look, the list is placed half its height below the
                                // title plus one arrow row, and drawLines then adds 4 pixels.
                                listY = y + (listHeight >> 1) + arrowHeight;
                                offset = 4;
                            } else
                            {
                                offset = barSize >> 1;
                                listY = (416 - bottom) - barSize;
                            }
                            int first = getScrollPosition();
                            graphics.setClip(0, y + arrowHeight + 4, 352, listHeight);
                            int lineY = listY + offset;
                            int end = first + visibleCount;
                            if(type != 256)
                            {
                                // Both branches pass the same x, so types 2 and 256 currently
                                // differ only in which branch runs.
                                drawLines(graphics, menu.getRows()[0], first, end, mainFont, leftMargin + (352 - leftMargin - rightMargin >> 1), lineY, 1, 3);
                            } else
                            {
                                drawLines(graphics, menu.getRows()[0], first, end, mainFont, leftMargin + (352 - leftMargin - rightMargin >> 1), lineY, 1, 3);
                            }
                            drawScrollArrows(graphics, leftMargin + (352 - leftMargin - rightMargin >> 1), y + 4, arrowHeight, listHeight, atTop, atBottom);
                            break;
                        }

                        case 16:
                        case 32:
                        {
                            Image splash;
                            if(type == 32)
                            {
                                // The licensor image is loaded again on every paint of type 32,
                                // and the result is kept in splashImage.
                                splashImage = createImage("/licensor.png");
                                splash = splashImage;
                            } else
                            {
                                splash = null;
                            }
                            graphics.setColor(0xffffff);
                            graphics.fillRect(0, 0, 352, 416);
                            if(splash != null)
                                graphics.drawImage(splash, 176, 208, 3);
                            if(blinkOn)
                            {
                                graphics.setColor(0);
                                // The debug text is bottom aligned. Its top is the screen height
                                // minus one text height per line on page 0, and the 1 pixel line
                                // gap is not counted.
                                int top = (416 - mainFont.getHeight() * menu.getRows()[0].length);
                                int first = getScrollPosition();
                                int end = first + getVisibleRows();
                                drawLines(graphics, menu.getRows()[0], first, end, mainFont, 176, top, 1, 0x11);
                            }
                            // Splash screens leave the whole outer switch, so no header is drawn
                            // over them.
                            break screens;
                        }

                        case 64:
                            // The background is drawn and then covered completely by the white
                            // fill that follows, so only the icon and the debug text stay visible.
                            if(!hasFlags(32768, flags))
                                drawBackground(graphics);
                            graphics.setColor(0xffffff);
                            graphics.fillRect(0, 0, 352, 416);
                            graphics.drawImage(iconImage, 176, 208, 3);
                            if(blinkOn)
                            {
                                graphics.setColor(0);
                                int top = (416 - mainFont.getHeight() * menu.getRows()[0].length);
                                int first = getScrollPosition();
                                int end = first + getVisibleRows();
                                for(int line = 0; line < menu.getRows()[0].length; line++)
                                {
                                    int width = mainFont.charsWidth(menu.getRows()[0][line], 0, menu.getRows()[0][line].length);
                                    // In debug mode, each line gets a bar as wide as its text,
                                    // horizontally centred. The bars are placed 1 + text height
                                    // apart.
                                    drawBar(graphics, menuGraphics, width, (352 - width) / 2, top + line * (1 + mainFont.getHeight()), false, false, false);
                                }

                                drawLines(graphics, menu.getRows()[0], first, end, mainFont, 176, top, 1, 0x11);
                            }
                            break screens;

                        case 128:
                        {
                            // The total height of the title, the list and its two arrow rows, used
                            // to spread the free space evenly.
                            int contentHeight = (mainFont.getHeight() + 1) * menu.getTitle().length + menuListHeight + (arrowHeight << 1);
                            int gapCount = 2;
                            if(hasFlags(8192, flags))
                            {
                                contentHeight += bodyLines.length * (mainFont.getHeight() + 1);
                                // The body text adds one more block, so the free space is divided
                                // among one more gap.
                                gapCount = 2 + 1;
                            }
                            // free space split evenly between the blocks
                            int gap = (416 - bottom - contentHeight) / (gapCount + 1);
                            if(!hasFlags(32768, flags))
                                drawStoryBorder(graphics);
                            int y;
                            if(menu.getTitle() != null)
                            {
                                graphics.setColor(0);
                                int style;
                                if(hasFlags(1024, flags))
                                    style = 0;
                                else
                                    style = 128;
                                if(state == 1)
                                {
                                    y = gap + 20;
                                    // Here too state 1 moves the title down 20 pixels and lets
                                    // menuListHeight grow to fill the space down to 7 pixels above the
                                    // bottom reserve.
                                    menuListHeight = (416 - bottom - 7) - y;
                                } else
                                {
                                    y = gap;
                                }
                                graphics.setColor(4137734);
                                for(int line = 0; line < menu.getTitle().length; line++)
                                {
                                    mainFont.drawChars(graphics, menu.getTitle()[line], 0, menu.getTitle()[line].length, 176, y, 17 | style);
                                    y += 1 + mainFont.getHeight();
                                }

                            } else
                            {
                                y = gap;
                            }
                            int listY = y + gap;
                            if(menu.getRows() != null)
                            {
                                int listTop = listY + arrowHeight;
                                graphics.setClip(0, listTop, 352, menuListHeight);
                                paintList(graphics, menu, listTop, menuListHeight);
                            }
                            int listHeight = menuListHeight;
                            if((listHeight - menu.getRowCount() * 1) / menu.getRowCount() < mainFont.getHeight())
                            {
                                // The guard is always false inside case 128, so the arrow flags
                                // from isScrolledToTop and isScrolledToEnd remain in effect.
                                if(type != 128)
                                {
                                    atTop = true;
                                    atBottom = true;
                                }
                                drawScrollArrows(graphics, 176, listY, arrowHeight, listHeight, atTop, atBottom);
                            }
                            if(hasFlags(8192, flags))
                            {
                                graphics.setColor(0);
                                int bodyY = listY + (menuListHeight + 1 + arrowHeight) + gap;
                                drawLines(graphics, bodyLines, 0, bodyLines.length, mainFont, 176, bodyY, 1, 0x111);
                            }
                            break;
                        }

                        default:
                            break screens;
                        }
                        // All menu layouts that do not leave through break screens finish with the
                        // same header.
                        drawSoftkeyBar(graphics, leftSoftkey, rightSoftkey);
                        break;
                    }

                    case 6:
                    {
                        BitmapFont menu = currentMenu;
                        graphics.setClip(0, 0, 352, 416);
                        int type = menu.getType();
                        int flags = menu.getFlags();
                        int leftMargin = 0;
                        int bottom = softkeyBarHeight();
                        int rightMargin = 0;
                        if(storyGraphics != null)
                        {
                            leftMargin = storyGraphics.frameRect(9)[2] - 20;
                            rightMargin = storyGraphics.frameRect(10)[2];
                        }
                        // boxTop vertically centres a box of height menuBoxHeight in the area above
                        // the bottom reserve. Only the debug text of type 64 uses it.
                        int boxTop = (416 - bottom - menuBoxHeight) >> 1;
                        int arrowHeight = softkeyGraphics.frameRect(0)[3];
                        boolean atTop;
                        boolean atBottom;
                        int listHeight;
                        int y;
                        int x;
                        switch(type)
                        {
                        case 1:
                        case 4:
                        case 8:
                        case 128:
                        {
                            int top = (416 - bottom - menuBoxHeight) >> 1;
                            // redrawAll is set before drawScene. The flag is never cleared here, so
                            // other code presumably reads it to tell a dialog over the scene from
                            // a full scene.
                            redrawAll = true;
                            drawScene(graphics);
                            // The box width is the two corner widths plus a 20 pixel middle.
                            // Because it is drawn at left + boxWidth, the right corners extend
                            // past boxWidth.
                            int boxWidth = inGameMenuGraphics.frameRect(3)[2] + inGameMenuGraphics.frameRect(7)[2] + 20;
                            int left = (352 - boxWidth) >> 1;
                            int boxHeight = menuBoxHeight;
                            int topEdge = inGameMenuGraphics.frameRect(3)[3];
                            int bottomEdge = inGameMenuGraphics.frameRect(4)[3];
                            int tileWidth = inGameMenuGraphics.frameRect(8)[2];
                            int tileHeight = inGameMenuGraphics.frameRect(12)[3];
                            // box corners, then the top and bottom edges, then the sides
                            inGameMenuGraphics.drawFrame(graphics, 3, -1, left, top);
                            inGameMenuGraphics.drawFrame(graphics, 7, -1, left + boxWidth, top);
                            inGameMenuGraphics.drawFrame(graphics, 4, -1, left, top + boxHeight);
                            inGameMenuGraphics.drawFrame(graphics, 9, -1, left + boxWidth, top + boxHeight);
                            int cornerWidth = inGameMenuGraphics.frameRect(3)[2];
                            // The top and bottom edge tiles are clipped to the 20 pixel middle.
                            // Enough columns are drawn to cover it: 19 / tileWidth + 1, which is 2
                            // when tiles are 10 wide. A tile width of 0 throws here.
                            graphics.setClip(left + cornerWidth, 0, 20, 416);
                            int columns = (19 / tileWidth) + 1;
                            for(int col = 0; col < columns; col++)
                            {
                                int tileX = left + cornerWidth + tileWidth * col;
                                inGameMenuGraphics.drawFrame(graphics, 8, -1, tileX, top);
                                inGameMenuGraphics.drawFrame(graphics, 10, -1, tileX, top + boxHeight);
                            }

                            graphics.setClip(0, 0, 352, 416);
                            inGameMenuGraphics.drawFrame(graphics, 5, -1, left, top);
                            inGameMenuGraphics.drawFrame(graphics, 11, -1, left, top + boxHeight);
                            inGameMenuGraphics.drawFrame(graphics, 6, -1, left + boxWidth, top);
                            inGameMenuGraphics.drawFrame(graphics, 14, -1, left + boxWidth, top + boxHeight);
                            int cornerHeight = inGameMenuGraphics.frameRect(5)[3];
                            // The side tiles are clipped to a band 120 pixels tall below the
                            // corner, so rows = 119 / tileHeight + 1 covers it. The band does not
                            // follow menuBoxHeight.
                            graphics.setClip(0, top + cornerHeight, 352, 120);
                            int rows = (119 / tileHeight) + 1;
                            for(int row = 0; row < rows; row++)
                            {
                                int tileY = top + cornerHeight + tileHeight * row;
                                inGameMenuGraphics.drawFrame(graphics, 12, -1, left, tileY);
                                inGameMenuGraphics.drawFrame(graphics, 13, -1, left + boxWidth, tileY);
                            }

                            graphics.setClip(0, 0, 352, 416);
                            graphics.setColor(14928549);
                            // The interior fill sits between the top and bottom edge heights, and
                            // it is drawn after the frame pieces, so it covers their inner parts.
                            graphics.fillRect(left, top + topEdge, boxWidth, (boxHeight - bottomEdge) - topEdge);
                            int textY = top + menuBoxTopMargin;
                            if(menu.getTitle() != null)
                            {
                                graphics.setColor(0);
                                int style;
                                if(!hasFlags(1024, flags))
                                    style = 128;
                                else
                                    style = 0;
                                int line = 0;
                                graphics.setColor(4137734);
                                for(; line < menu.getTitle().length; line++)
                                {
                                    mainFont.drawChars(graphics, menu.getTitle()[line], 0, menu.getTitle()[line].length, 176, textY, 17 | style);
                                    textY += 1 + mainFont.getHeight();
                                }

                            }
                            // The list is centred in the space left between the title and the
                            // bottom of the box, after menuBoxBottomMargin, the list and its two arrow
                            // rows are taken off. The shift binds after the subtractions, so the
                            // whole difference is halved.
                            y = textY + (top + menuBoxHeight - textY - menuBoxBottomMargin - menuListHeight - (arrowHeight << 1) >> 1);
                            if(menu.getRows() != null)
                                paintList(graphics, menu, y + arrowHeight, menuListHeight);
                            if(hasFlags(8192, flags))
                            {
                                graphics.setColor(0);
                                y += menuListHeight + 1;
                                drawLines(graphics, bodyLines, 0, bodyLines.length, mainFont, 176, y, 1, 0x111);
                            }
                            listHeight = menuListHeight;
                            // Here the tiled frame is always drawn with both arrows suppressed
                            // whenever the rows do not fit.
                            if((listHeight - menu.getRowCount() * 1) / menu.getRowCount() < mainFont.getHeight())
                            {
                                x = 176;
                                atTop = true;
                                atBottom = true;
                                drawScrollArrows(graphics, x, y, arrowHeight, listHeight, atTop, atBottom);
                            }
                            break;
                        }

                        case 2:
                        case 256:
                        {
                            drawStoryBorder(graphics);
                            graphics.setColor(0);
                            char title[][] = menu.getTitle();
                            int textY = 10;
                            if(title != null)
                            {
                                int style;
                                if(!hasFlags(1024, flags))
                                    style = 384;
                                else
                                    style = 0;
                                for(int line = 0; line < title.length; line++)
                                {
                                    mainFont.drawChars(graphics, title[line], 0, title[line].length, leftMargin + (352 - leftMargin - rightMargin >> 1), textY, 17 | style);
                                    textY += 1 + mainFont.getHeight();
                                }

                            }
                            if(isScrolledToTop())
                                atTop = false;
                            else
                                atTop = true;
                            if(isScrolledToEnd())
                                atBottom = false;
                            else
                                atBottom = true;
                            int visibleCount = Math.min(menu.getRows()[0].length, getVisibleRows());
                            listHeight = menuListHeight;
                            int offset;
                            int listY;
                            if(!hasFlags(0x10000, flags))
                            {
                                offset = 4;
                                // Case 6 uses menuBoxHeight instead of barSize for the full-screen
                                // offset, and keeps the list right below the title.
                                listY = textY + listHeight / 2 + arrowHeight;
                            } else
                            {
                                offset = menuBoxHeight >> 1;
                                listY = textY;
                            }
                            int first = getScrollPosition();
                            int end = first + visibleCount;
                            int lineY = listY + offset;
                            if(type != 256)
                            {
                                drawLines(graphics, menu.getRows()[0], first, end, mainFont, leftMargin + (352 - leftMargin - rightMargin >> 1), lineY, 1, 3);
                            } else
                            {
                                drawLines(graphics, menu.getRows()[0], first, end, mainFont, leftMargin + (352 - leftMargin - rightMargin >> 1), lineY, 1, 3);
                            }
                            y = textY + 4;
                            x = leftMargin + (352 - leftMargin - rightMargin >> 1);
                            drawScrollArrows(graphics, x, y, arrowHeight, listHeight, atTop, atBottom);
                            break;
                        }

                        case 64:
                            if(blinkOn)
                            {
                                graphics.setColor(0);
                                int first = getScrollPosition();
                                int end = first + getVisibleRows();
                                // The precedence gives (416 + boxTop) >> 1, which is halfway
                                // between the box top and the bottom of the screen.
                                drawLines(graphics, menu.getRows()[0], first, end, mainFont, 176, 416 + boxTop >> 1, 1, 0x11);
                            }
                            break screens;

                        // This is the game board drawn as a paused overlay. The scene is drawn
                        // without its timer in extra mode. Then cursor frame 23 is stamped every 2
                        // pixels down the play area to shade it.
                        case 131072:
                            redrawAll = true;
                            drawBoardSurroundings(graphics);
                            drawTiles(graphics, false);
                            drawBackBuffer(graphics);
                            graphics.setClip(0, 0, 352, 416);
                            drawStatsPanel(graphics, bossLevel);
                            if(!bossLevel)
                                drawTimer(graphics);
                            drawMargins(graphics);
                            if(inGameMenuGraphics != null)
                            {
                                for(int lineY = 0; lineY < 416 - softkeyBarHeight(); lineY += 2)
                                    inGameMenuGraphics.drawFrame(graphics, 23, -1, 0, lineY);

                            }
                            break;

                        default:
                            break screens;
                        }
                        drawSoftkeyBar(graphics, leftSoftkey, rightSoftkey);
                        break;
                    }

                    case 7:
                        try
                        {
                            // In case 7 the sub-screen is chosen by screenMode. Exceptions are
                            // caught and logged so a failure in one dialog leaves the frame partly
                            // drawn but does not stop the HUD pass below.
                            int state = screenMode;
                            switch(state)
                            {
                            case 0:
                            case 5:
                                redrawAll = true;
                                drawScene(graphics);
                                drawMessageBox(graphics, messageLines, (int)elapsedTime(4), messageIcon);
                                break;

                            case 1:
                            case 2:
                            case 3:
                            case 13:
                            case 15:
                            {
                                drawStoryBorder(graphics);
                                int y = storyGraphics.frameRect(7)[3];
                                if(state == 3)
                                {
                                    int earlier = 0;
                                    // The level is shown as chapter number plus level within the
                                    // chapter. The sizes of all earlier chapters, read from levelsInChapter,
                                    // are subtracted from the base level, and both numbers become
                                    // 1-based for display.
                                    int chapter = chapterOf(currentLevel());
                                    char params[][] = new char[2][];
                                    params[0] = Integer.toString(chapter + 1).toCharArray();
                                    int levelInChapter = currentLevel();
                                    for(; earlier < chapter; earlier++)
                                    {
                                        levelInChapter -= levelsInChapter(earlier);
                                    }

                                    params[1] = Integer.toString(levelInChapter + 1).toCharArray();
                                    char lines[][] = wrapText(scrollTextFont, getText(103), 332, params);
                                    drawLines(graphics, lines, 0, lines.length, scrollTextFont, 176, y, 2, 0x11);
                                    y += scrollTextFont.getHeight();
                                }
                                int frame = -1;
                                switch(state)
                                {
                                case 1:
                                    // The frame numbers depend on the chapter: state 1 uses 15 +
                                    // chapter, and state 2 uses 12 + chapter. The number of chapters must
                                    // match the frames in storyGraphics.
                                    frame = 15 + chapterOf(currentLevel());
                                    break;

                                case 2:
                                    frame = 12 + chapterOf(currentLevel());
                                    break;

                                case 3:
                                    if(bossType() == 1)
                                    {
                                        frame = 18;
                                        break;
                                    }
                                    // A level with no items falls back to the chapter frame.
                                    // Otherwise frame 19 is drawn. Phase 1 takes precedence over
                                    // both.
                                    if(bossForLevel(currentLevel()) == 0)
                                        frame = 15 + chapterOf(currentLevel());
                                    else
                                        frame = 19;
                                    break;

                                case 13:
                                {
                                    int previousChapter = chapterOf(currentLevel() - 1);
                                    // After the last chapter, frame 21 or 20 is chosen by storyPage.
                                    // Otherwise the frame for the chapter of the previous level is
                                    // shown.
                                    if(previousChapter >= chapterSizes.length - 1)
                                        if(storyPage != 0)
                                            frame = 21;
                                        else
                                            frame = 20;
                                    else
                                        frame = 15 + previousChapter;
                                    break;
                                }

                                default:
                                    break;
                                }
                                if(frame != -1)
                                {
                                    int rect[] = storyGraphics.frameRect(frame);
                                    // The frame is placed by its own y offset, so its top lands at
                                    // y. y then moves below it.
                                    storyGraphics.drawFrame(graphics, frame, -1, 176, y - rect[1]);
                                    y += rect[3];
                                }
                                int rightMargin = 0;
                                int leftMargin = 0;
                                // startY centres the help text vertically between the picture and
                                // the bottom reserve. storyGraphics is dereferenced here, so the
                                // null check that follows cannot help.
                                int startY = y + 2 + ((416 - y - softkeyBarHeight() - storyGraphics.frameRect(8)[3]) >> 1);
                                if(storyGraphics != null)
                                {
                                    leftMargin = storyGraphics.frameRect(9)[2];
                                    rightMargin = storyGraphics.frameRect(10)[2];
                                }
                                // Only scrollTextVisibleLines lines, starting at scrollTextTop, are drawn. The 15
                                // pixel shift left offsets the text within the margins.
                                drawLines(graphics, scrollTextLines, scrollTextTop, scrollTextTop + scrollTextVisibleLines, scrollTextFont, (leftMargin + (352 - leftMargin - rightMargin >> 1)) - 15, startY, 2, 3);
                                // The arrows show only when lines remain above or below the
                                // visible window. Each sits half a window's height from startY.
                                boolean upArrow = scrollTextTop > 0;
                                boolean downArrow = scrollTextTop + scrollTextVisibleLines < scrollTextLines.length;
                                int rowHeight = scrollTextFont.getHeight() + 2;
                                if(upArrow)
                                {
                                    int arrowY = startY - (rowHeight * scrollTextVisibleLines >> 1);
                                    softkeyGraphics.drawFrame(graphics, 0, -1, 176, arrowY);
                                }
                                if(downArrow)
                                {
                                    int arrowY = startY + (rowHeight * scrollTextVisibleLines >> 1);
                                    softkeyGraphics.drawFrame(graphics, 1, -1, 176, arrowY);
                                }
                                drawSoftkeyBar(graphics, leftSoftkey, rightSoftkey);
                                break;
                            }

                            case 6:
                                if(sceneBehindMessage)
                                    drawScene(graphics);
                                drawMessageBox(graphics, wrapText(mainFont, getText(messageTextId), 332, null), (int)elapsedTime(4), -1);
                                break;

                            case 7:
                                drawScene(graphics);
                                drawSoftkeyBar(graphics, leftSoftkey, rightSoftkey);
                                break;

                            case 8:
                            case 9:
                            {
                                // newAwardCount is 1-based in this formula. newAwardCount 0 indexes newAwardOrder at
                                // -1 and throws, and the catch below then logs it.
                                String text = ("" + new String(getText(68 + newAwardOrder[newAwardCount - 1]))) + "\n" + new String(getText(34 + newAwardOrder[newAwardCount - 1])) + "\n" + new String(getText(85));
                                char params[][] = { Integer.toString(awardBonusValues[newAwardOrder[newAwardCount - 1]]).toCharArray() };
                                char[][] lines = wrapText(mainFont, text.toCharArray(), 332, params);
                                drawScene(graphics);
                                drawMessageBox(graphics, lines, (int)elapsedTime(4), 34 + languageIndex);
                                break;
                            }

                            case 10:
                            {
                                char[][] params = null;
                                String text;
                                // awardPage is 1-based. Values past awards switch to a
                                // fixed message with no parameters and no icon (icon -1).
                                if((awardPage - 1) < awards.length)
                                {
                                    String awardText = (new String(getText(68 + (awardPage - 1))) + "\n" + new String(getText(34 + (awardPage - 1))) + "\n");
                                    text = awardText + new String(getText(85));
                                    params = new char[1][];
                                    params[0] = Integer.toString(awardBonusValues[awardPage - 1]).toCharArray();
                                } else
                                {
                                    text = new String(getText(131307));
                                }
                                char[][] lines = wrapText(mainFont, text.toCharArray(), 332, params);
                                drawScene(graphics);
                                int time = (int)elapsedTime(4);
                                int icon;
                                if((awardPage - 1) < awards.length)
                                    icon = 34 + languageIndex;
                                else
                                    icon = -1;
                                drawMessageBox(graphics, lines, time, icon);
                                break;
                            }

                            case 11:
                            case 12:
                            {
                                char[][] params = null;
                                String text;
                                int icon;
                                if(state == 11)
                                {
                                    icon = 44 + languageIndex;
                                    // The score shown is careerScore in mode 2 and score otherwise.
                                    // The extra line 102 appears only in modes 0 and 2.
                                    boolean showExtraLine = gameMode == 2 || gameMode == 0;
                                    int shownScore = careerScore;
                                    if(gameMode != 2)
                                        shownScore = this.score;
                                    params = new char[1][];
                                    params[0] = Integer.toString(shownScore).toCharArray();
                                    text = new String(getText(131308)) + "\n" + new String(getText(131309)) + "\n" + (showExtraLine ? new String(getText(102)) : "");
                                } else
                                {
                                    icon = 39 + languageIndex;
                                    text = new String(getText(131310)) + "\n" + new String(getText(131311));
                                }
                                char[][] lines = wrapText(mainFont, text.toCharArray(), 332, params);
                                drawScene(graphics);
                                drawMessageBox(graphics, lines, (int)elapsedTime(4), icon);
                                break;
                            }

                            case 14:
                                drawScene(graphics);
                                switch(powerMode)
                                {
                                case 0:
                                {
                                    BitmapFont font = mainFont;
                                    char leftLabel[] = leftSoftkey;
                                    drawSoftkeyBar(graphics, leftLabel, rightSoftkey);
                                    int tileHeight = inGameMenuGraphics.frameRect(1)[3];
                                    int leftWidth = inGameMenuGraphics.frameRect(1)[2];
                                    int rightWidth = inGameMenuGraphics.frameRect(2)[2];
                                    // One row per reached chapter. Rows whose powerSlots is -1 stay
                                    // null, and drawLabel is given that null name.
                                    char names[][] = new char[chapterOf(currentLevel()) + 1][];
                                    for(int row = 0; row < names.length; row++)
                                        if(powerSlots[row] != -1)
                                            names[row] = getText(29 + row);

                                    // The panel holds the name rows plus two lines, for the score
                                    // and the back label, and 2 pixels more, and it is anchored
                                    // just above the bottom reserve.
                                    int panelHeight = (names.length + 2) * font.getHeight() + 2;
                                    int panelTop = (416 - softkeyBarHeight()) - panelHeight;
                                    int fillHeight = panelHeight;
                                    graphics.setColor(14928549);
                                    graphics.fillRect(leftWidth, panelTop, panelWidth, fillHeight + softkeyBarHeight());
                                    drawBarRow(graphics, 0, panelTop);
                                    graphics.setClip(0, panelTop, 352, fillHeight + softkeyBarHeight());
                                    // The side tiles are repeated downward from panelTop to the
                                    // bottom of the screen. The clip keeps them inside the panel
                                    // and footer area.
                                    for(; panelTop < 416; panelTop += tileHeight)
                                    {
                                        inGameMenuGraphics.drawFrame(graphics, 1, -1, 0, panelTop);
                                        inGameMenuGraphics.drawFrame(graphics, 2, -1, panelWidth + leftWidth, panelTop);
                                    }

                                    graphics.setClip(0, 0, 352, 416);
                                    int rowY = 416 - softkeyBarHeight();
                                    int rowX = leftWidth;
                                    int rowHeight = font.getHeight();
                                    char label[] = getText(17);
                                    // selectedPower -1 selects the bottom label, and values 0 and up
                                    // select name rows. Rows are drawn upward from just above that
                                    // label.
                                    boolean focus = -1 == selectedPower;
                                    int row = 0;
                                    drawLabel(graphics, rowX, rowY, rowHeight, label, 0, focus, false);
                                    int y = rowY - font.getHeight();
                                    while(row < names.length)
                                    {
                                        int height = font.getHeight();
                                        char name[] = names[row];
                                        int icon = 0;
                                        int x = leftWidth;
                                        // powerSlots values 0 to 2 pick icons 3, 6 and 9. Any
                                        // other value draws no icon.
                                        switch(powerSlots[row])
                                        {
                                        case 0:
                                            icon = 3;
                                            break;

                                        case 1:
                                            icon = 6;
                                            break;

                                        case 2:
                                            icon = 9;
                                            break;

                                        default:
                                            break;
                                        }
                                        boolean selected = row == selectedPower;
                                        row++;
                                        drawLabel(graphics, x, y, height, name, icon, selected, true);
                                        y -= font.getHeight();
                                    }

                                    BitmapFont scoreFont = mainFont;
                                    int capHeight = inGameMenuGraphics.frameRect(20)[3];
                                    char params[][] = { Integer.toString(coins).toCharArray() };
                                    char[][] scoreLines = wrapText(scoreFont, getText(33), 352, params);
                                    int textWidth = scoreFont.charsWidth(scoreLines[0], 0, scoreLines[0].length);
                                    long time = elapsedTime(11);
                                    int bounce = 0;
                                    // For the first second of timer 11, the score jumps by ±2
                                    // pixels every 50 ms.
                                    if(time < 1000L)
                                        if(time % 100L < 50L)
                                            bounce = -2;
                                        else
                                            bounce = 2;
                                    int iconWidth = interfaceGraphics.frameRect(8)[2];
                                    // The icon and the score text are centred together across the
                                    // panel width. Note the inner sums differ in how they combine
                                    // the icon and text widths.
                                    interfaceGraphics.drawFrame(graphics, 8, -1, ((rightWidth + leftWidth + panelWidth) - (iconWidth + textWidth) >> 1), (y + bounce - (scoreFont.getHeight() >> 1)) - (iconWidth >> 1) - (capHeight / 4));
                                    scoreFont.drawChars(graphics, scoreLines[0], 0, scoreLines[0].length, (rightWidth + leftWidth + panelWidth - (textWidth - iconWidth) >> 1), (y - (scoreFont.getHeight() + 1)) - capHeight / 4, 0x14);
                                    graphics.setClip(0, 0, 352, 416);
                                    int backY = 416 - softkeyFont.getHeight();
                                    if(leftLabel != null)
                                        softkeyFont.drawChars(graphics, leftLabel, 0, leftLabel.length, 10, backY, 0x14);
                                    break;
                                }

                                case 1:
                                    drawSoftkeyBar(graphics, leftSoftkey, rightSoftkey);
                                    break;

                                default:
                                    break;
                                }
                                break;

                            default:
                                break;
                            }
                        }
                        catch(Throwable e)
                        {
                            // The log tag is shown as it stands.
                            System.out.println("renderJQ2008Game: " + e + " state = " + screenMode);
                            e.printStackTrace();
                        }
                        break;

                    default:
                        break;
                    }
                }
                else
                {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, 352, 416);
                    clearScreenPending = false;
                }
                // When errorMessage is set, the top half of the screen is cleared to magenta and the
                // name drawn there. The clip limits the full-screen fill to the top 208 pixels.
                if(errorMessage != null)
                {
                    graphics.setClip(0, 0, 352, 208);
                    graphics.setColor(0xff00ff);
                    graphics.fillRect(0, 0, 352, 416);
                    mainFont.drawChars(graphics, errorMessage.toCharArray(), 0, errorMessage.length(), 1, 20, 0);
                }
            }
            catch(Throwable e)
            {
                e.printStackTrace();
            }
            // up to three text lines in the top left corner, each on a magenta strip
            if(debugLines[0] != null || debugLines[2] != null && titleFont != null)
            {
                int i = 0;
                graphics.setClip(0, 0, 352, 416);
                int deltaY = titleFont.getHeight() + 1;
                int startY = 0;
                for(; i < 3; i++)
                {
                    char line[] = debugLines[i];
                    if(line != null)
                    {
                        int width = titleFont.charsWidth(line, 0, line.length);
                        graphics.setColor(0xff00ff);
                        graphics.fillRect(0, startY, width, deltaY);
                        graphics.setColor(0);
                        titleFont.drawChars(graphics, line, 0, line.length, 0, startY, 0x14);
                    }
                    startY += deltaY;
                }

            }
        }
    }


	public final void drawScene(Graphics graphics) {
		if (moveMade) {
			redrawAll = true;
		}
		drawBoardSurroundings(graphics);
		drawTiles(graphics, true);
		drawStatsPanel(graphics, bossLevel);
		drawBackBuffer(graphics);
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		// Pieces that are offset (moving) are drawn after the whole board
		short[] offset = new short[2];
		// Runs only over pieces that drawTiles collected in this frame, so drawTiles must run
		// first and reset deferredTileCount before this loop.
		for (int index = 0; index < deferredTileCount; index++) {
			int cellIndex = deferredTiles[index];
			int row = cellIndex / board.columns;
			int col = cellIndex - row * board.columns;
			int cell = board.cellValue(col, row);
			int piece = BitmapFont.bits(cell, 0, 7);
			if (piece != 7) {
				board.getOffset(col, row, offset);
				byte frame = jewelTypes[piece];
				// The clip is reset to the full 352x416 screen for each deferred piece so an
				// offset sprite can spill past the tile it belongs to; the caller's clip is
				// restored afterwards.
				graphics.setClip(0, 0, 352, 416);
				if (BitmapFont.bits(cell, 10, 1024) != 0) {
					// Rows flagged by bit 10 are clipped from their own top edge down, so a piece
					// sliding in from above stays hidden until it crosses into the row.
					graphics.setClip(0, boardY + row * tileSize, 352, 416);
				}
				jewelGraphics.drawFrame(graphics, frame, -1, boardX + col * tileSize + offset[0],
						boardY + row * tileSize + offset[1]);
				graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			}
		}
		if (!bossLevel) {
			drawTimer(graphics);
		}
		// Cleared only after tiles, overlay and deferred pieces are drawn, so every pass in this
		// frame sees the same full-redraw request.
		redrawAll = false;
		if (board.selected[0] != -1 && !board.moving) {
			int piece = BitmapFont.bits(board.cellValue(cursorX, cursorY), 0, 7);
			short[] cursorOffset = new short[2];
			board.getOffset(cursorX, cursorY, cursorOffset);
			if (piece >= 0 && piece < jewelTypes.length) {
				// Highlighted piece frames sit one block after the normal ones: a piece with frame
				// 2 in a table of 6 entries is drawn with frame 8.
				int frame = jewelTypes[piece] + jewelTypes.length;
				// The highlighted piece is drawn only while it is at rest on its cell, not while
				// sliding.
				if (cursorOffset[0] == 0 && cursorOffset[1] == 0) {
					jewelGraphics.drawFrame(graphics, frame, -1, boardX + cursorX * tileSize + cursorOffset[0],
							boardY + cursorY * tileSize + cursorOffset[1]);
				}
			}
		}
		if (screenMode != 9 && screenMode != 8) {
			int index = 0;
			graphics.setClip(0, 0, 352, 416);
			// Items are stored in pairs: header (type, x, y, ...) followed by its payload
			for (; index < effectQueue.size(); index += 2) {
				int[] header = (int[]) effectQueue.elementAt(index);
				Object payload = effectQueue.elementAt(index + 1);
				switch (header[0]) {
				case 1: {
					BitmapFont font = this.baseFont;
					graphics.setClip(0, 0, 352, 416);
					int[] data = (int[]) payload;
					int x = header[1];
					int y = header[2];
					int amount = data[2];
					// The amount is converted to text and wrapped to the 352-pixel screen width
					// before drawing.
					char[][] lines = wrapText(font, new StringBuffer().append("").append(amount).toString().toCharArray(),
							352, null);
					drawLines(graphics, lines, 0, lines.length, font, x, y, 0, 17);
					break;
				}
				case 2: {
					Object[] parts = (Object[]) payload;
					((BitmapFont) parts[0]).draw(graphics, header[1], header[2]);
					if (parts[1] != null) {
						// The bubble is centred on the item's x and then clamped into the
						// 352-pixel screen; a bubble at x 20 with width 100 starts at 0, not -30.
						int bubbleX = header[1] - bubbleWidth / 2;
						if (bubbleX < 0) {
							bubbleX = 0;
						}
						if (bubbleX + bubbleWidth > 352) {
							bubbleX = 352 - bubbleWidth;
						}
						int bubbleY;
						// Kinds 6 and 10 place the bubble above the item, lifted by frame 24's
						// bottom plus one bubble height; all other kinds place it below.
						if (header[3] != 6 && header[3] != 10) {
							bubbleY = tutorialGraphics.frameRect(24)[3] + tutorialGraphics.frameRect(24)[1] + header[2];
						} else {
							int tailOffset = tutorialGraphics.frameRect(24)[3] + tutorialGraphics.frameRect(24)[1]
									+ tutorialGraphics.frameRect(27)[3];
							bubbleY = header[2] - tailOffset;
						}
						char[] text = (char[]) parts[1];
						int labelWidth = mainFont.charsWidth(text, 0, text.length);
						BitmapFont sprites = tutorialGraphics;
						int leftWidth = sprites.frameRect(27)[2];
						int middleWidth = sprites.frameRect(28)[2];
						int rightWidth = sprites.frameRect(29)[2];
						int bubbleHeight = sprites.frameRect(27)[3];
						sprites.drawFrame(graphics, 27, -1, bubbleX, bubbleY);
						// Middle segments are added until left, middle and right together reach
						// the bubble width, so the last one may overlap the right cap.
						for (int part = 0; leftWidth + part * middleWidth + rightWidth < bubbleWidth; part++) {
							sprites.drawFrame(graphics, 28, -1, bubbleX + leftWidth + part * middleWidth, bubbleY);
						}
						sprites.drawFrame(graphics, 29, -1, bubbleX + bubbleWidth, bubbleY);
						mainFont.drawChars(graphics, text, 0, text.length, bubbleX + (bubbleWidth - labelWidth) / 2,
								bubbleY + (bubbleHeight - mainFont.getHeight()) / 2, 20);
					}
					break;
				}
				case 3: {
					graphics.setClip(0, 0, 352, 416);
					((BitmapFont) ((Object[]) payload)[0])
							.drawFrame(graphics, ((int[]) ((Object[]) payload)[1])[0], -1, header[1], header[2]);
					break;
				}
				default:
					break;
				}
			}
		}
		if (board.selected[0] != -1) {
			short[] cursorOffset = new short[2];
			board.getOffset(cursorX, cursorY, cursorOffset);
			BitmapFont cursor;
			// In state 14, powerMode 1 the alternate cursor is used; the choice is the same whether or
			// not a cell is selected.
			if (screenMode == 14 && powerMode == 1) {
				cursor = this.powerCursor;
			} else {
				cursor = boardCursor;
			}
			cursor.draw(graphics, boardX + cursorX * tileSize, boardY + cursorY * tileSize);
			if (cursorTransition != null && !cursorTransition.finished) {
				cursorTransition.draw(graphics, boardX + cursorX * tileSize, boardY + cursorY * tileSize);
			}
		} else {
			BitmapFont cursor;
			if (screenMode == 14 && powerMode == 1) {
				cursor = this.powerCursor;
			} else {
				cursor = boardCursor;
			}
			cursor.draw(graphics, boardX + cursorX * tileSize, boardY + cursorY * tileSize);
			if (cursorTransition != null && !cursorTransition.finished) {
				cursorTransition.draw(graphics, boardX + cursorX * tileSize, boardY + cursorY * tileSize);
			}
		}
		drawMargins(graphics);
	}

	public final void drawTiles(Graphics graphics, boolean drawPieces) {
		// While overlay effects are still running, pieces are left out so the board behind the
		// overlay shows tiles only.
		if (bossLevel && !slidesDone() && dropState != 0) {
			drawPieces = false;
		}
		// Reset before the scan so drawScene sees only pieces found offset in this pass.
		deferredTileCount = 0;
		if (board != null) {
			int row = 0;
			short[] offset = new short[2];
			while (true) {
				int col = 0;
				if (row >= board.rows) {
					return;
				}
				for (; col < board.columns; col++) {
					int cell = board.cellValue(col, row);
					// Only cells marked dirty are redrawn unless a full redraw is requested
					if (redrawAll || BitmapFont.bits(cell, 11, 2048) == 1) {
						Graphics target = this.bufferGraphics;
						board.setBits(board.cellIndex(col, row), 0, 11, 2048);
						int tileType = BitmapFont.bits(cell, 3, 24);
						if (tileType == 3) {
							int clipX = target.getClipX();
							int clipY = target.getClipY();
							int clipWidth = target.getClipWidth();
							int clipHeight = target.getClipHeight();
							int[] edgeRect = levelGraphics.frameRect(5);
							// Wall cells are clipped to the board plus one edge-sprite height on
							// each side so the wall art may spill just past the board.
							target.setClip(boardX - edgeRect[3], boardY - edgeRect[3], board.columns * tileSize + (edgeRect[3] << 1),
									board.rows * tileSize + (edgeRect[3] << 1));
							int x = boardX + col * tileSize;
							int y = boardY + row * tileSize;
							byte wallFrame = wallFrames[wallShapeAt(x, y) & 0xf];
							levelGraphics.drawFrame(target, wallFrame, -1, x, y);
							// Cell contents are clipped to the tile itself, then the wider clip is
							// set again for the corner pieces, which reach into neighbouring
							// tiles.
							target.setClip(x, y, tileSize, tileSize);
							redrawDecorInRect(target, x, y, tileSize, tileSize);
							target.setClip(boardX - edgeRect[3], boardY - edgeRect[3], board.columns * tileSize + (edgeRect[3] << 1),
									board.rows * tileSize + (edgeRect[3] << 1));
							drawWallCorners(target, col, row, false);
							target.setClip(clipX, clipY, clipWidth, clipHeight);
						} else {
							int index = board.cellIndex(col, row);
							// With highlights on, bit 20 makes a floor cell use the wall tile
							// frame, and so the check below draws no floor edges for it.
							if (cursorLocked && board.getBits(index, 20, 1048576) == 1) {
								tileType = 3;
							}
							if (playerEnabled) {
								// A per-cell sprite, when present, takes the place of the tile
								// frame; frame -1 in tileFrames means draw nothing.
								if (cellSprites[index] == null) {
									if (tileFrames[tileType] != -1) {
										commonGraphics.drawFrame(target, tileFrames[tileType], -1, boardX + col * tileSize,
												boardY + row * tileSize);
									}
								} else {
									cellSprites[index].draw(target, boardX + col * tileSize, boardY + row * tileSize);
								}
							} else if (tileFrames[tileType] != -1) {
								commonGraphics.drawFrame(target, tileFrames[tileType], -1, boardX + col * tileSize,
										boardY + row * tileSize);
							}
						}
						if (drawPieces) {
							int piece = BitmapFont.bits(cell, 0, 7);
							if (piece != 7) {
								board.getOffset(col, row, offset);
								byte frame = jewelTypes[piece];
								// Pieces at rest are drawn now; offset pieces are queued so they
								// can be drawn later over neighbouring tiles.
								if (offset[0] == 0 && offset[1] == 0) {
									jewelGraphics.drawFrame(target, frame, -1, boardX + col * tileSize + offset[0],
											boardY + row * tileSize + offset[1]);
								} else {
									deferredTiles[deferredTileCount] = board.cellIndex(col, row);
									deferredTileCount++;
								}
							}
							// The mark value 1..3 selects markFrames[mark - 1]; 0 means no mark.
							int mark = BitmapFont.bits(cell, 5, 96);
							if (mark != 0) {
								commonGraphics.drawFrame(target, markFrames[mark - 1], -1, boardX + col * tileSize,
										boardY + row * tileSize);
							}
						}
						if (tileType != 3) {
							int index = board.cellIndex(col, row);
							// Bits 16-19 hold edge flags: 1 up, 2 down, 4 left, 8 right.
							int edges = board.getBits(index, 16, 983040);
							int x = boardX + col * tileSize;
							int y = boardY + row * tileSize;
							if (edges != 0) {
								if ((edges & 1) != 0) {
									levelGraphics.drawFrame(target, 5, -1, x, y);
									// Inner corner pieces are added only where the straight edge
									// runs on beside a diagonal wall, not where the next cell is
									// wall as well.
									if (!board.isWallCell(board.upOf(index))) {
										int upLeft = board.upLeftOf(index);
										if (board.isWallCell(upLeft)) {
											levelGraphics.drawFrame(target, 11, -1, x, y);
										}
										int upRight = board.upRightOf(index);
										if (board.isWallCell(upRight)) {
											levelGraphics.drawFrame(target, 12, -1, x + tileSize, y);
										}
									}
								}
								if ((edges & 2) != 0) {
									levelGraphics.drawFrame(target, 6, -1, x, y + tileSize);
									if (!board.isWallCell(board.downOf(index))) {
										int downLeft = board.downLeftOf(index);
										if (board.isWallCell(downLeft)) {
											levelGraphics.drawFrame(target, 9, -1, x, y + tileSize);
										}
										int downRight = board.downRightOf(index);
										if (board.isWallCell(downRight)) {
											levelGraphics.drawFrame(target, 10, -1, x + tileSize, y + tileSize);
										}
									}
								}
								if ((edges & 4) != 0) {
									levelGraphics.drawFrame(target, 8, -1, x, y);
									if (!board.isWallCell(board.leftOf(index))) {
										int downLeft = board.downLeftOf(index);
										if (board.isWallCell(downLeft)) {
											levelGraphics.drawFrame(target, 12, -1, x, y + tileSize);
										}
										int upLeft = board.upLeftOf(index);
										if (board.isWallCell(upLeft)) {
											levelGraphics.drawFrame(target, 10, -1, x, y);
										}
									}
								}
								if ((edges & 8) != 0) {
									levelGraphics.drawFrame(target, 7, -1, x + tileSize, y);
									if (!board.isWallCell(board.rightOf(index))) {
										int downRight = board.downRightOf(index);
										if (board.isWallCell(downRight)) {
											levelGraphics.drawFrame(target, 11, -1, x + tileSize, y + tileSize);
										}
										int upRight = board.upRightOf(index);
										if (board.isWallCell(upRight)) {
											levelGraphics.drawFrame(target, 9, -1, x + tileSize, y);
										}
									}
								}
								// Two edges that meet (up and left for 5, up and right for 9, down
								// and left for 6, down and right for 10) get an outer corner
								// sprite.
								if ((edges & 5) == 5) {
									levelGraphics.drawFrame(target, 1, -1, x, y);
								}
								if ((edges & 9) == 9) {
									levelGraphics.drawFrame(target, 2, -1, x + tileSize, y);
								}
								if ((edges & 6) == 6) {
									levelGraphics.drawFrame(target, 3, -1, x, y + tileSize);
								}
								if ((edges & 0xa) == 10) {
									levelGraphics.drawFrame(target, 4, -1, x + tileSize, y + tileSize);
								}
							}
						}
					}
				}
				row++;
			}
		}
	}

	// x and y are board cells, or screen pixels when pixelCoords is set
	private final void drawWallCorners(Graphics graphics, int x, int y, boolean pixelCoords) {
		int index = -1;
		if (!pixelCoords) {
			index = board.cellIndex(x, y);
		}
		int relX;
		int drawY;
		int relY;
		if (!pixelCoords) {
			relX = x;
			x = boardX + x * this.tileSize;
			drawY = boardY + y * this.tileSize;
			relY = y;
		} else {
			relX = x - boardX;
			relY = y - boardY;
			drawY = y;
		}
		int left;
		if (pixelCoords) {
			// In pixel mode, neighbours are worked out from the offset to boardX/boardY; with
			// tileSize 32 and relX 64, the left neighbour is column 1.
			left = board.cellIndex((relX - this.tileSize) / this.tileSize, relY / this.tileSize);
		} else {
			left = board.leftOf(index);
		}
		int upEdge = 0;
		int leftEdge = 0;
		int rightEdge = 0;
		int downEdge = 0;
		// A neighbour of -1 lies off the board and adds no edge.
		if (left != -1 && (board.getBits(left, 16, 983040) & 8) != 0) {
			leftEdge = 1;
			levelGraphics.drawFrame(graphics, 7, -1, x, drawY);
		}
		int right;
		if (pixelCoords) {
			right = board.cellIndex((relX + this.tileSize) / this.tileSize, relY / this.tileSize);
		} else {
			right = board.rightOf(index);
		}
		if (right != -1 && (board.getBits(right, 16, 983040) & 4) != 0) {
			rightEdge = 1;
			levelGraphics.drawFrame(graphics, 8, -1, x + this.tileSize, drawY);
		}
		int down;
		if (pixelCoords) {
			down = board.cellIndex(relX / this.tileSize, (relY + this.tileSize) / this.tileSize);
		} else {
			down = board.downOf(index);
		}
		if (down != -1 && (board.getBits(down, 16, 983040) & 1) != 0) {
			downEdge = 1;
			levelGraphics.drawFrame(graphics, 5, -1, x, drawY + this.tileSize);
		}
		int up;
		if (pixelCoords) {
			up = board.cellIndex(relX / this.tileSize, (relY - this.tileSize) / this.tileSize);
		} else {
			up = board.upOf(index);
		}
		if (up != -1 && (board.getBits(up, 16, 983040) & 2) != 0) {
			levelGraphics.drawFrame(graphics, 6, -1, x, drawY);
			upEdge = 1;
		}
		// A corner is drawn where two facing edges from neighbours meet at this cell.
		if (leftEdge != 0 && upEdge != 0) {
			levelGraphics.drawFrame(graphics, 9, -1, x, drawY);
		}
		if (upEdge != 0 && rightEdge != 0) {
			levelGraphics.drawFrame(graphics, 10, -1, x + this.tileSize, drawY);
		}
		if (rightEdge != 0 && downEdge != 0) {
			levelGraphics.drawFrame(graphics, 12, -1, x + this.tileSize, drawY + this.tileSize);
		}
		if (downEdge != 0 && leftEdge != 0) {
			levelGraphics.drawFrame(graphics, 11, -1, x, drawY + this.tileSize);
		}
		int upLeft;
		if (pixelCoords) {
			upLeft = board.cellIndex((relX - tileSize) / tileSize, (relY - tileSize) / tileSize);
		} else {
			upLeft = board.upLeftOf(index);
		}
		// Diagonal neighbours count only when they are wall and show both edges pointing toward
		// this cell.
		if (board.isWallCell(upLeft) && (board.getBits(upLeft, 16, 983040) & 0xa) == 10) {
			levelGraphics.drawFrame(graphics, 4, -1, x, drawY);
		}
		int upRight;
		if (pixelCoords) {
			upRight = board.cellIndex((relX + tileSize) / tileSize, (relY - tileSize) / tileSize);
		} else {
			upRight = board.upRightOf(index);
		}
		if (board.isWallCell(upRight) && (board.getBits(upRight, 16, 983040) & 6) == 6) {
			levelGraphics.drawFrame(graphics, 3, -1, x + this.tileSize, drawY);
		}
		int downRight;
		if (pixelCoords) {
			downRight = board.cellIndex((relX + tileSize) / tileSize, (relY + tileSize) / tileSize);
		} else {
			downRight = board.downRightOf(index);
		}
		if (board.isWallCell(downRight) && (board.getBits(downRight, 16, 983040) & 5) == 5) {
			levelGraphics.drawFrame(graphics, 1, -1, x + this.tileSize, drawY + this.tileSize);
		}
		int downLeft;
		if (pixelCoords) {
			downLeft = board.cellIndex((relX - tileSize) / tileSize, (relY + tileSize) / tileSize);
		} else {
			downLeft = board.downLeftOf(index);
		}
		if (board.isWallCell(downLeft) && (board.getBits(downLeft, 16, 983040) & 9) == 9) {
			levelGraphics.drawFrame(graphics, 2, -1, x, drawY + this.tileSize);
		}
	}

	private final void redrawWallRegion(Graphics graphics, int x, int y, int width, int height, boolean all) {
		if (width > 0 && height > 0) {
			int bottom = y + height;
			int clipX = graphics.getClipX();
			int clipY = graphics.getClipY();
			int clipWidth = graphics.getClipWidth();
			int clipHeight = graphics.getClipHeight();
			graphics.setClip(x, y, width, height);
			// Align the start to the tile grid
			int startX = x - (x - (boardX - 2 * tileSize)) % tileSize;
			int cellY = y - (y - boardY + 3 * tileSize) % tileSize;
			int right = x + width;
			for (; cellY < bottom; cellY += tileSize) {
				for (int cellX = startX; cellX < right; cellX += tileSize) {
					int shape = wallShapeAt(cellX, cellY);
					// Bit 0x10 marks a wall cell needing a redraw; when all is false only those
					// cells are drawn, and the bit is cleared as each one is drawn.
					if (shape != -1 && (all || (shape & 0x10) != 0)) {
						int innerClipX = graphics.getClipX();
						int innerClipY = graphics.getClipY();
						int innerClipWidth = graphics.getClipWidth();
						int innerClipHeight = graphics.getClipHeight();
						int clippedX = Math.max(cellX, innerClipX);
						int clippedY = Math.max(cellY, innerClipY);
						// Each tile is clipped to where it overlaps the region, so cell contents
						// never draw outside the area asked for.
						int clippedWidth = Math.min(cellX + tileSize, innerClipX + innerClipWidth) - clippedX;
						int clippedHeight = Math.min(cellY + tileSize, innerClipY + innerClipHeight) - clippedY;
						int flagIndex = cellIndexAt(cellX, cellY);
						if (flagIndex != -1) {
							wallCellFlags[flagIndex] &= ~0x10;
						}
						graphics.setClip(clippedX, clippedY, clippedWidth, clippedHeight);
						levelGraphics.drawFrame(graphics, wallFrames[shape & 0xf], -1, cellX, cellY);
						redrawDecorInRect(graphics, clippedX, clippedY, clippedWidth, clippedHeight);
						drawWallCorners(graphics, cellX, cellY, true);
						graphics.setClip(innerClipX, innerClipY, innerClipWidth, innerClipHeight);
					}
				}
			}
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}

	public final void drawBar(Graphics graphics, BitmapFont bar, int width, int x, int y, boolean animated,
			boolean mirrored, boolean showArrows) {
		if (bar != null) {
			int rightFrame = 17;
			int leftFrame = 15;
			int middleFrame = 16;
			if (bar == menuGraphics) {
				leftFrame = 4;
				rightFrame = 5;
				middleFrame = 6;
			}
			int middleWidth = bar.frameRect(middleFrame)[2];
			bar.drawFrame(graphics, leftFrame, -1, x, y);
			int clipX = graphics.getClipX();
			int clipY = graphics.getClipY();
			int segment = 0;
			int clipHeight = graphics.getClipHeight();
			int clipWidth = graphics.getClipWidth();
			// The middle segments are clipped to the bar width so the last one is cut off and does
			// not run into the right cap.
			graphics.setClip(x, 0, width, 416);
			// With middle width 10 and width 25, segments go at 0, 10 and 20, the last clipped at
			// 25.
			for (; segment * middleWidth < width; segment++) {
				bar.drawFrame(graphics, middleFrame, -1, x + segment * middleWidth, y);
			}
			int endFrame = 17;
			int startFrame = 15;
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			bar.drawFrame(graphics, rightFrame, -1, x + width, y);
			if (bar == menuGraphics) {
				startFrame = 4;
				endFrame = 5;
			}
			int startWidth = bar.frameRect(startFrame)[2];
			int endWidth = bar.frameRect(endFrame)[2];
			int endHeight = bar.frameRect(endFrame)[3];
			int arrowWidth = bar.frameRect(2)[2];
			// Animated arrows are used only until menuPointerLeft finishes; after that the still arrow
			// frames 2 and 3 are drawn.
			if (animated && menuPointerLeft != null && menuPointerRight != null && !menuPointerLeft.finished) {
				// When mirrored, the arrows swap sides and move outward by one arrow width.
				if (mirrored) {
					menuPointerLeft.draw(graphics, x + width + 1 + arrowWidth + endWidth, y + (endHeight >> 1));
					menuPointerRight.draw(graphics, x - 1 - arrowWidth - startWidth, y + (endHeight >> 1));
					return;
				}
				menuPointerLeft.draw(graphics, x - 1 - startWidth, y + (endHeight >> 1));
				menuPointerRight.draw(graphics, x + width + 1 + endWidth, y + (endHeight >> 1));
			} else {
				if (mirrored) {
					bar.drawFrame(graphics, 2, -1, x + width + 1 + arrowWidth + endWidth, y + (endHeight >> 1));
					bar.drawFrame(graphics, 3, -1, x - 1 - arrowWidth - startWidth, y + (endHeight >> 1));
					return;
				}
				if (showArrows) {
					bar.drawFrame(graphics, 2, -1, x - 1 - startWidth, y + (endHeight >> 1));
					bar.drawFrame(graphics, 3, -1, x + width + 1 + endWidth, y + (endHeight >> 1));
					return;
				}
			}
			return;
		}
		// A null bar draws a plain white strip one label line high instead.
		graphics.setColor(16777215);
		graphics.fillRect(x, y, width, mainFont.getHeight());
	}


	private static final int STATE_RESHUFFLE = 7;
	private static final int STATE_GAMEOVER = 12;
	private static final int STATE_RESOLVE = 1;
	private static final int STATE_AWAIT_MOVE = 0;

	private static final int TIMER_RUN = 0;
	private static final int TIMER_RESHUFFLE = 10;
	private static final int TIMER_GAMEOVER = 3;

	private static final int SCREEN_KEY_PRESSED = 1;
	private static final int SCREEN_KEY_RELEASED = 2;

	private static final int FLAG_SAVE = 2;

	private static final byte FLAG_ACTIVE = 1;






	/**
	 * The amount is capped at 99. A drop below the stored coins adds the difference to coinsSpentInLevel
	 * and sets powerUsedInLevel.
	 */
	public final void setCoins(int amount) {
		if(amount > 99) {
			amount = 99;
		}
		if(coins > amount) {
			coinsSpentInLevel += coins - amount;
			powerUsedInLevel = true;
		}
		if(!bossLevel) {
			playerPanelDirty = true;
		}
		coins = amount;
	}

	/**
	 * Each slot takes 8 ints in slideData. Without clear, the current pair at 0..1 is copied to
	 * 2..3, the new kind and value go to 4..5, and extra and limit go to 6..7. With clear, kind
	 * and value go straight to 0..1, and 6..7 become 0 and -1, which slidesDone reads as empty.
	 */
	public final void startSlide(int slot, int kind, int value, boolean clear, int extra, int limit) {
		if(!clear) {
			int base = slot * 8;

			slideData[base + 2] = slideData[base];
			slideData[base + 3] = slideData[base + 1];

			slideData[base + 4] = kind;
			slideData[base + 5] = value;

			slideData[base + 6] = extra;
			slideData[base + 7] = limit;
			return;
		} else {
			int base = slot * 8;

			slideData[base] = kind;
			slideData[base + 1] = value;

			slideData[base + 6] = 0;
			slideData[base + 7] = -1;
			return;
		}
	}

	public final void addTutorialSprite(BitmapFont font, int anim, int loopMode, int x, int y, int id) {
		addTutorialCaption(font, anim, loopMode, x, y, id, null);
	}

	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6) {
		this(false, false, false, false, false, false, false);
	}

	public GameScreen(boolean flag1) {
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false, false, false);
		this.menuBoxHeight = 0;
		this.menuBoxTopMargin = 0;
		this.menuBoxBottomMargin = 0;
	}

	public final void showTutorialText(int textId) {
		showTutorialMessage(textId, false);
	}

	public final void refreshMenu(BitmapFont menu, int menuId) {
		int state = currentScreen();
		if(state == 1 || state == 2 || state == 3 || state == 4 || state == 5) {
			if(menuId == 22 || menuId == 21 || menuId == 23 || menuId == 18 || menuId == 19) {
				changeState(menuId);
				return;
			}
			if(menuId == 42 || menuId == 52 || menuId == 53) {
				changeState(menuId);
				return;
			}
		} else if(state == 6 || state == 8) {
			if(menuId == 22 || menuId == 21) {
				changeState(menuId);
				return;
			}
		}
	}

	public final void refreshBoard() {
		redrawAll = true;
	}

	public final void setPowerMode(int mode) {
		powerMode = mode;
	}

	public final void closePauseMenu() {
		redrawAll = true;
		popScreen();
		char[] rightLabel;
		if(screenMode != 7) {
			if(screenMode != 14) {
				if(screenMode == 6) {
					sceneBehindMessage = true;
				}
				leftSoftkey = selectLabel;
				rightLabel = null;
			} else if(powerMode == 0) {
				leftSoftkey = okLabel;
				rightLabel = cancelLabel;
			} else {
				leftSoftkey = pauseLabel;
				rightLabel = cancelLabel;
			}
		} else {
			leftSoftkey = pauseLabel;
			rightLabel = exitLabel;
		}
		rightSoftkey = rightLabel;
	}

	/**
	 * Mode 2 keeps the value in careerLevel, and every other mode keeps it in selectedLevel.
	 */
	public final void setCurrentLevel(int value) {
		if(gameMode != 2) {
			this.selectedLevel = value;
			return;
		} else {
			this.careerLevel = value;
			return;
		}
	}

	public final void setScore(int score) {
		if(!bossLevel) {
			playerPanelDirty = true;
		}
		this.score = score;
	}

	public final boolean hasCommunity() {
		if(communityMode > 0 && !isDemo()) {
			return true;
		} else {
			return false;
		}
	}

	public void pointerDragged(int x, int y) {
	}

	public final BitmapFont buildHighScoreMenu(int menuId, char[] leftLabel, int leftAction, char[] rightLabel, int rightAction) {
		int style = 128;

		beginPendingMenu(menuId, style, getText(20), leftLabel, leftAction, rightLabel, rightAction);

		int pageCount;
		// At most 10 names are used, stopping at the first null. Pages are numbered from 1.
		for(pageCount = 0; pageCount < 10 && highScoreNames[pageCount] != null; pageCount++) {}

		for(int page = 0; page < pageCount; page++) {
			char[] rankLine = formatRankLine(page + 1, highScoreNames[page], highScoreValues[page]);
			addPendingMenuRow(menuId, page + 1, rankLine, null, -1);
		}

		return takePendingMenu();
	}

	/**
	 * Each timerStarts entry moves by pauseLength. A running timer, whose deadline is non-zero, also
	 * moves. If its start is at or before pauseStart it moves by pauseLength, and otherwise it is set
	 * to pauseStart + pauseLength, so a start stamped after pauseStart is never kept.
	 */
	public final void shiftTimers(long pauseStart, long pauseLength) {
		if(timerStarts != null) {
			for(int i = 0; i < timerStarts.length; i++) {
				timerStarts[i] += pauseLength;
				if(timerPauses[i] != 0L) {
					if(pauseStart >= timerPauses[i]) {
						timerPauses[i] += pauseLength;
					} else {
						timerPauses[i] = pauseStart + pauseLength;
					}
				}
			}
		}
	}

	/**
	 * Stopping adds the time since the start stamp to timerStarts and clears the stamp. A timer that
	 * is already stopped, where the stamp is 0, is left as it is.
	 */
	public static final void resumeTimer(int index) {
		if(timerPauses != null && timerPauses[index] != 0L) {
			long elapsed = System.currentTimeMillis() - timerPauses[index];
			timerStarts[index] += elapsed;
			timerPauses[index] = 0L;
		}
	}

	/**
	 * Starting only stamps a stopped timer, so a repeat call does not move its start.
	 */
	public static final void pauseTimer(int index) {
		if(timerPauses != null && timerPauses[index] == 0L) {
			timerPauses[index] = System.currentTimeMillis();
		}
	}

	private final void drawMessageBox(Graphics graphics, char[][] lines, int progress, int frame) {
		int lineHeight = mainFont.getHeight();
		int length = lines.length;
		// The text block is the line count times the line height, less half a line. It sits above
		// the frame area, lifted by a further 25% of the space left.
		int blockHeight = lineHeight * length - (lineHeight >> 1);
		int bottom = 416 - softkeyBarHeight();
		int top = bottom - ((bottom * 25) / 100) - blockHeight;

		// Progress below 200 draws a growing empty box centred on the block. From 200 on, the
		// frame glides up 10 px over the next 300 units and then stays 20 px above the box.
		if(progress >= 200) {
			if(frame >= 0) {
				int frameY = top - 10 - 10;
				if(progress - 200 < (300)) {
					frameY = (top - 10) - ((10 * (progress - 200)) / (300));
				}
				try {
					commonGraphics.drawFrame(graphics, frame, -1, 176, frameY);
				} catch(Exception e) {
					System.out.println("FAILED TO RENDER FRAME: " + frame);
				}
			}

			drawBox(graphics, 0, top, 352, blockHeight, lines);
			drawSoftkeyBar(graphics, leftSoftkey, rightSoftkey);
		} else {
			int boxHeight = (((progress * (lineHeight * length)) / 200)) - (lineHeight >> 1);
			drawBox(graphics, 0, top + (blockHeight >> 1) - (boxHeight >> 1), 352, boxHeight, null);
			drawSoftkeyBar(graphics, null, null);
		}
	}

	private final void drawBox(Graphics graphics, int x, int y, int width, int height, char[][] lines) {
		graphics.setColor(15322010);
		graphics.fillRect(x, y, width, height);
		inGameMenuGraphics.drawFrame(graphics, 21, -1, x, y);
		int[] bottomBounds = inGameMenuGraphics.frameRect(22);
		inGameMenuGraphics.drawFrame(graphics, 22, -1, x, y + height + bottomBounds[3]);
		if(lines != null) {
			drawLines(graphics, lines, 0, lines.length, baseFont, x + (width >> 1), y + (height >> 1), 0, 3);
		}
	}

	/**
	 * A running timer returns its start stamp minus timerStarts. A stopped timer returns the current
	 * time minus timerStarts. Both arrays must exist, because this method, unlike start and stop,
	 * does not check for null.
	 */
	public static final long elapsedTime(int index) {
		if(timerPauses[index] != 0L) {
			return timerPauses[index] - timerStarts[index];
		} else {
			return System.currentTimeMillis() - timerStarts[index];
		}
	}

	/**
	 * Resets the base to now and leaves the timer marked as stopped.
	 */
	public static final void restartTimer(int index) {
		timerStarts[index] = System.currentTimeMillis();
		timerPauses[index] = 0L;
	}

	public final void drawBarRow(Graphics graphics, int left, int top) {
		int edgeWidth = inGameMenuGraphics.frameRect(18)[2];
		int startX = left + edgeWidth;

		int stepWidth = inGameMenuGraphics.frameRect(20)[2];

		final int endWidth = inGameMenuGraphics.frameRect(1)[2];

		inGameMenuGraphics.drawFrame(graphics, 18, -1, left, top);
		// The fill tiles are clipped to the span between the two end caps, so the last tile cannot
		// overdraw the right cap. The clip is then reset to the full 352x416 screen.
		graphics.setClip(startX, 0, endWidth + panelWidth - edgeWidth, 416);

		for(; startX < endWidth + panelWidth + left; startX += stepWidth) {
			inGameMenuGraphics.drawFrame(graphics, 20, -1, startX, top);
		}

		graphics.setClip(0, 0, 352, 416);
		inGameMenuGraphics.drawFrame(graphics, 19, -1, endWidth + panelWidth + left, top);
	}

	public static void drawScrollArrows(Graphics graphics, int x, int y, int arrowHeight, int listHeight, boolean showUpper, boolean showLower) {
		graphics.setClip(0, 0, 352, 416);

		if(showUpper) {
			softkeyGraphics.drawFrame(graphics, 0, -1, x, y + arrowHeight);
		}

		if(showLower) {
			softkeyGraphics.drawFrame(graphics, 1, -1, x, listHeight + y + arrowHeight);
		}
	}

	public final BitmapFont buildOptionMenu(int menuId, int style, int labelId, int backId, char[][] items, int current) {
		if(current != menuId) {
			char[] label = getText(labelId);
			beginPendingMenu(menuId, style, label, null, -2, cancelLabel, current);
			char[] back = getText(backId);
			addPendingMenuRow(menuId, 0, back, items, -1);
			return takePendingMenu();
		}

		BitmapFont menu = currentMenu;
		if(isScrolledToEnd()) {
			menu.setLeftSoftkey(null, -3);
			return menu;
		}
		menu.setLeftSoftkey(null, -2);
		return menu;
	}

	public final BitmapFont buildCommandMenu(int command, int current) {
		switch(command) {
		case 20:
		case 50:
			beginPendingMenu(command, 1, getText(16), okLabel, -2, cancelLabel, current);
			addPendingMenuRow(command, 0, getText(22), null, 21);
			addPendingMenuRow(command, 1, getText(21), null, 22);
			if(command == 20) {
				addPendingMenuRow(command, 2, getText(65680), null, 23);
			}
			return takePendingMenu();
		case 21:
            return buildOptionMenu(command, 256, 22, 23, null, current);
		case 22:
            // Only the first button is set, and the second stays null.
            char[][] buttons = new char[2][];

            buttons[0] = exitLabel;

            return buildOptionMenu(command, 256, 21, 25, buttons, current);
		default:
			return null;
		}
	}

	public final void keyPressed(int key) {
		// '#' starts a new code sequence. Digits, '*' and '#' are appended while the buffer is
		// shorter than maxCheatLength. A match in cheatCodes stores its index in pendingCheat and ends
		// the sequence, and any other key abandons it.
		if(key == 35) {
			cheatInput = new StringBuffer();
		}

		if(cheatInput != null) {
			// The length check applies only to digits, so '*' and '#' are appended even when the
			// buffer is full.
			if((cheatInput.length() < maxCheatLength && key >= 48 && key <= 57) || key == 42 || key == 35) {
				cheatInput.append((char) key);

				int codeIndex = cheatCodes.indexOf(cheatInput.toString());
				if(codeIndex != -1) {
					cheatInput = null;
					pendingCheat = codeIndex;
				}
			} else {
				cheatInput = null;
			}
		}

		setKeyFlag(key, SCREEN_KEY_PRESSED);
	}

	/**
	 * phase holds the state that was last applied. Only these four states touch the timers or
	 * the board.
	 */
	private final void setPhase(int state) {
		phase = state;
		switch(state) {
		case STATE_AWAIT_MOVE:
			resumeTimer(TIMER_RUN);

			break;
		case STATE_RESOLVE:
			pauseTimer(TIMER_RUN);

			break;
		case STATE_RESHUFFLE:
			restartTimer(TIMER_RESHUFFLE);

			break;
		// The board is cleared and then re-seeded from the first endSequences row, because endFrame
		// is reset to 0 before playSequence.
		case STATE_GAMEOVER:
			board.reset();

			playerEnabled = false;
			restartTimer(TIMER_GAMEOVER);
			endFrame = 0;
			board.playSequence(endSequences[endFrame]);
			break;
		default:
			break;
		}
	}

	/**
	 * If the game is in state 7, sub-state 11 and mode 2, the value is raised by 1 before the
	 * progress and the state are both saved.
	 */
	public final void quit(boolean showBackdrop) {
		running = false;
		resume();
		if(currentScreen() == 7 && screenMode == 11 && gameMode == 2) {
			setCurrentLevel(currentLevel() + 1);
		}
		saveProgress(-1);
		saveSettings(-1);
	}

	public final void setStartCoins(int amount) {
		if(amount > 99) {
			amount = 99;
		}
		this.startCoins = amount;
	}

	/**
	 * In mode 2 the round totals are added into the running totals before state 12 is applied, and
	 * bestLevelMatches keeps the larger value. Code 11 in mode 2 also stores coins as the column
	 * width, capped at 99.
	 */
	private final void finishLevel(int code) {
		redrawAll = true;
		if(gameMode == 2) {
			careerBonusTotal += levelBonusTotal;
			careerCoinsSpent += coinsSpentInLevel;
			careerChainLength += chainLength;
			careerMaxChain += maxChain;
			if(levelMatches > bestLevelMatches) {
				bestLevelMatches = levelMatches;
			}
		}

		if(gameMode == 2 && code == 11) {
			setStartCoins(coins);
		}
		this.endScreen = code;
		setPhase(STATE_GAMEOVER);
	}

	/**
	 * Queue entries come in pairs: an int[] header at an even index and its Object[] payload at
	 * the next index. The payload is removed first so that the header index stays valid. A header
	 * kind of 0 also lowers effectCount.
	 */
	public final void removeEvent(int index) {
		if(index != -1) {
			int[] entry = (int[]) effectQueue.elementAt(index);
			if(entry[0] == 0) {
				effectCount--;
			}
			effectQueue.removeElementAt(index + 1);
			effectQueue.removeElementAt(index);
		}
	}

	public final void completeTutorial(int id) {
		int index = findEventIndex(id);
		if(index >= 0) {
			BitmapFont sprite = (BitmapFont) ((Object[]) effectQueue.elementAt(index + 1))[0];
			// The sprite's frame is released back to its parent before the queue pair is dropped.
			sprite.parent.release(sprite.frameIndex);

			removeEvent(index);
		}
	}

	public final boolean isDemo() {
		if(demoMode) {
			"bce_isUpgraded".length();
			return true;
		}
		return false;
	}

	/**
	 * The grid is 12 cells wide, with its origin 2 tiles left and 3 tiles up from the board
	 * corner. An index outside wallCellFlags gives -1.
	 */
	private int cellIndexAt(int x, int y) {
		int dx = x - (boardX - 2 * tileSize);
		int dy = y - (boardY - 3 * tileSize);

		int index = dx / tileSize + (dy / tileSize) * 12;
		return ((index >= 0 && index < wallCellFlags.length) ? index : -1);
	}

	private int wallShapeAt(int x, int y) {
		int index = cellIndexAt(x, y);
		return ((index != -1) ? wallCellFlags[index] : -1);
	}

	private void showMessageDialog(char[] text) {
		setDialogText(text, null);
		setScreenMode(0);
	}

	public final boolean showNameCaret() {
		if(!multiTapActive && nameInput.length < maxNameLength) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A null languageNames counts as one row.
	 */
	public final boolean hasLanguageChoice() {
		if(languageNames != null && languageNames.length > 1) {
			return true;
		} else {
			return false;
		}
	}

	public final int getLanguageCount() {
		if(languageNames != null) {
			return languageNames.length;
		} else {
			return 1;
		}
	}

	public final boolean isScrolledToTop() {
		if(activeSlider == -1 || sliders[activeSlider * 7] == 0) {
			return true;
		} else {
			return false;
		}
	}

	public final boolean isScrolledToEnd() {
		if(activeSlider != -1) {
			int index = activeSlider * 7;
			if(sliders[index] < sliders[index + 4] - sliders[index + 1]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Removes the last character by copying into an array one shorter. An empty buffer returns
	 * false and changes nothing.
	 */
	public final boolean deleteDigit() {
		if(codeInput.length != 0) {
			char[] shorter = new char[codeInput.length - 1];
			System.arraycopy(codeInput, 0, shorter, 0, codeInput.length - 1);
			codeInput = shorter;
			refreshState();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * As with the input buffer, but the letter cycle and the cursor column are also reset.
	 */
	public final boolean deleteNameChar() {
		if(nameInput.length != 0) {
			char[] shorter = new char[nameInput.length - 1];
			System.arraycopy(nameInput, 0, shorter, 0, nameInput.length - 1);
			nameInput = shorter;
			refreshState();

			multiTapIndex = 0;
			lastTapKey = -1;
			return true;
		} else {
			return false;
		}
	}

	private static boolean isValidSoundId(int value) {
		if(value >= 0) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return (x1 <= x2 + w2 && x1 + w1 >= x2 && y2 + h2 >= y1 && y1 + h1 >= y2);
    }

	public final boolean isTutorialTarget(int zone, int x, int y) {
		if(zone >= 2) {
			return false;
		}

		if((x == tutorialCells[zone][0] && y == tutorialCells[zone][1]) || (x == tutorialCells[zone][2] && y == tutorialCells[zone][3])) {
			return true;
		}

		return false;
	}

	/**
	 * Returns the bucket whose running total first exceeds value. With weights {2,3}, the values
	 * 0..1 give 0, the values 2..4 give 1, and 5 or more give -1.
	 */
	public final int chapterOf(int value) {
		int total = 0;
		for(int i = 0; i < chapterSizes.length; i++) {
			total += chapterSizes[i];
			if(value < total) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Only even positions hold headers, and field 3 is the id. The first match wins, and -1 means
	 * there is no match.
	 */
	public final int findEventIndex(int id) {
		for(int i = 0; i < effectQueue.size(); i += 2) {
			int[] event = (int[]) effectQueue.elementAt(i);
			if(event[3] == id) {
				return i;
			}
		}
		return -1;
	}

	public final int levelTotal() {
		int total = 0;
		for(int i = 0; i < chapterSizes.length; i++) {
			total += chapterSizes[i];
		}
		return total;
	}

	public final boolean anyKeyPressed(int[] values) {
		for(int i = 0; i < values.length; i++) {
			if(isKeyPressed(values[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only slots 0 and 1 are checked. A slot is empty when its limit field holds -1.
	 */
	public final boolean slidesDone() {
		for(int i = 0; i < 2; i++) {
			if(slideData[i * 8 + 7] != -1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Only the first 23 key slots are scanned, and only non-zero entries get the save bit.
	 */
	public final void releaseAllKeys() {
		for(int i = 0; i < 23; i++) {
			if(keyStates[i] != 0) {
				keyStates[i] |= FLAG_SAVE;
			}
		}
	}

	public final void stopCurrentSound() {
		if(soundLock != null) {
			synchronized (soundLock) {
				if(currentSound != -1) {
					stopSound(currentSound);
				}
			}
		}
	}

	/**
	 * The order of achievements is recorded in newAwardOrder, which must have room for every call.
	 */
	private final void unlockAward(int index) {
		awards[index] = true;
		newAwardOrder[newAwardCount] = index;
		newAwardCount++;
	}

	public void pointerPressed(int x, int y) {
	}

	public void pointerReleased(int x, int y) {
	}

	public final void clearTextPage(int page) {
		textPages[page] = null;
	}

	public final void keyReleased(int key) {
		setKeyFlag(key, SCREEN_KEY_RELEASED);
	}

	private void setKeyFlag(int key, int flag) {
		// Digit keys 48..57 map to slots 0..9, '*' to 10 and '#' to 11, and the negative codes to
		// 14..22. Any other key gets -1 and is dropped.
		int index;
		if(key >= 48 && key <= 57) {
			index = key - 48;
		} else {
			switch (key) {
			case -11:
				index = 20;
				break;
			case -8:
				index = 19;
				break;
			case -7:
				index = 22;
				break;
			case -6:
				index = 21;
				break;
			case -5:
				index = 14;
				break;
			case -4:
				index = 18;
				break;
			case -3:
				index = 17;
				break;
			case -2:
				index = 16;
				break;
			case -1:
				index = 15;
				break;
			case 35:
				index = 11;
				break;
			case 42:
				index = 10;
				break;
			default:
				index = -1;
			}
		}

		// Key state is written under the keyLock lock, so keyLock must be non-null before
		// any key event arrives.
		synchronized (keyLock) {
			if(index != -1) {
				byte[] keyFlags = keyStates;
				// A press always overwrites the slot with SCREEN_KEY_PRESSED. A release is ignored
				// for a key with no recorded state, and otherwise ORs in SCREEN_KEY_RELEASED, so a
				// press and release inside one frame leave 3 and neither is lost.
				if(flag != SCREEN_KEY_PRESSED) {
					if(keyFlags[index] == 0) {
						return;
					}
					flag |= keyFlags[index];
				}

				keyFlags[index] = (byte) flag;
			}
		}
	}

	/**
	 * Nothing is added if the id is already queued, so ids stay unique in effectQueue.
	 */
	public final void addTutorialCaption(BitmapFont font, int anim, int loopMode, int x, int y, int id, char[] label) {
		int eventIndex = findEventIndex(id);
		if(eventIndex == -1) {
			BitmapFont sprite = new BitmapFont(font, 0, true);
			sprite.setAnimation(anim, loopMode, 0, true);
			addEvent(2, id, x, y, new Object[]{sprite, label});
		}
	}

	public final void setCellSprite(int index, int anim, boolean looping) {
		cellSprites[index] = new BitmapFont(commonGraphics, anim, true);
		int loopMode = 0, startIndex = 0;
		if(looping) {
			startIndex = 2;
			loopMode = 3;
		}
		cellSprites[index].setAnimation(anim, loopMode, startIndex, true);
	}

	public final boolean isKeyPressed(int value) {
		// bit 27 selects the key flag table instead of the asset table
		boolean checkCurrent = ((value & 134217728) != 0);
		int index = value & -134217729;
		byte[] flags = checkCurrent ? keyStates : previousKeyStates;
		// For a key flag, the same index is first tested unmarked against previousKeyStates; a hit there
		// returns true without touching the key flag.
		if(checkCurrent) {
			if(isKeyPressed(index)) {
				return true;
			}
		}
		// A flag counts only if bit 0 is set and bit 2 is clear.
		boolean result = (flags[index] & FLAG_ACTIVE) != 0 && (flags[index] & 4) == 0;
		// A key flag that reads as set is also marked FLAG_SAVE.
		if(checkCurrent && result) {
			keyStates[index] |= FLAG_SAVE;
		}
		return result;
	}

	/**
	 * A pending value of 1 becomes 3. Any value other than 3 is cleared and waiting threads are
	 * woken. A 3 is left untouched.
	 */
	public final synchronized void resume() {
		if(pauseRequest == 1) {
			pauseRequest = 3;
		} else if(pauseRequest != 3) {
			pauseRequest = 0;
			notifyAll();
		}
	}

	public final void resetProgress() {
		powerUsedEver = false;
		setCurrentLevel(0);
		setCoins(0);
		setStartCoins(0);
		careerScore = 0;
		if(!hasCommunity() || communityReady) {
			playerName = new char[0];
		}
	}

	public final void sizeChanged(int width, int height) {
	}

	public final int bossForLevel(int level) {
		return levelData[level * 8 + 1];
	}

	public final void drawBackBuffer(Graphics g) {
		g.drawImage(backBuffer, 0, 0, 0);	
	}

	private final void drawLevelBackdrop(Graphics graphics) {
		levelGraphics.drawFrame(graphics, 0, -1, 0, boardY + tileSize - levelGraphics.frameRect(0)[3]);
	}

	public final void drawMargins(Graphics graphics) {
		int margin = bottomBarHeight;

		graphics.setClip(0, 0, 352, 416);
		graphics.setColor(0);
		graphics.fillRect(0, 0, boardX - margin, 416);
		int boardWidth = board.columns * tileSize;
		graphics.fillRect(boardX + boardWidth + margin, 0, 352 - (boardX + boardWidth + margin), 416);
	}

	public final void drawBoardSurroundings(Graphics graphics) {
		Graphics target = bufferGraphics;

		final int top = boardY;
		final int height = board.rows * tileSize;

		int boardWidth = board.columns * tileSize;

		if(redrawAll) {
			drawRegion(target, getContentRegion());
			redrawWallRegion(target, 0, boardY - bottomBarHeight, 352, bottomBarHeight, redrawAll);
			redrawWallRegion(target, 0, top, boardX, height, redrawAll);
			redrawWallRegion(target, boardX + boardWidth, top, 352 - (boardX + boardWidth), height, redrawAll);
			redrawWallRegion(target, 0, top + height, 352, 416 - (top + height + softkeyBarHeight()), redrawAll);
		}
	}



    /**
     * Builds the area between the header and the footer as {x, y, width, height}, always starting
     * at x 0 and 352 wide. In split view the top moves up by half a tile.
     */
    private int[] getContentRegion() {
        int[] region = new int[4];
        region[1] = playerPanel[1] + playerPanel[3];
        if (bossLevel) {
            region[1] -= tileSize >> 1;
        }
        region[0] = 0;
        region[2] = 352;
        region[3] = boardY - region[1] - bottomBarHeight;
        return region;
    }

    // The upper 16 bits of an id select the table, the lower 16 bits the entry.
    public final char[] getText(int id) {
        if (id >= 0) {
            char[][] table = textPages[id >>> 16];
            int index = (id & 0xffff) - textPageOffsets[id >>> 16];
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

    public final void setScores(int[] values) {
        this.highScoreValues = values;
        this.savedScore = 0;
        this.submitResult = 0;
    }

    public final void resetMenuState() {
        pendingMenuRows = null;
        currentMenuId = 0;
        currentMenu.setSelectedIndex(0);
        currentMenu.setTitle(null);
        currentMenu.setLeftSoftkey(null, -3);
        currentMenu.setRightSoftkey(null, -3);
        currentMenu.setHeaderId(-1);
        currentMenu.setFooterId(-1);
        currentMenu.reset();
    }

    public final void allocateBuffers() {
        keyStates = new byte[23];
        previousKeyStates = new byte[23];
        keyLock = new Object();
    }

    public final void showTutorialMessage(final int textId, final boolean showScene) {
        this.messageTextId = textId;
        this.endScreen = this.screenMode;
        this.setScreenMode(6);
        this.sceneBehindMessage = showScene;
        this.rightSoftkey = null;
    }

    private void setDialogText(final char[] text, final char[][] args) {
        this.messageLines = this.wrapText(this.mainFont, text, 332, args);
    }

    public final int bossGoal() {
        return levelData[currentLevel() * 8 + 7];
    }

    public final boolean isTutorialActive() {
        if (this.gameMode != 2) {
            return false;
        }

        return this.tutorialOn;
    }

    public final int currentLevel() {
        return (gameMode == 2) ? careerLevel : selectedLevel;
    }

    public final int softkeyBarHeight() {
        return (GameScreen.softkeyGraphics == null) ? this.baseFont.getHeight() : GameScreen.softkeyGraphics.frameRect(2)[3];
    }

    public final boolean canContinue() {
        // Returns false only when turn is 0 and the screen is active.
        if (this.turn == 0 && this.playerEnabled) {
            return false;
        }
        return true;
    }

    /**
     * A hit on the board area marks both the board and the header dirty. A hit on the optional
     * alternate area marks only the header. Anything else changes nothing.
     */
    public final void markRegionDirty(int px, int py, int pw, int ph) {
        if (intersects(px, py, pw, ph, playerPanel[0], playerPanel[1], playerPanel[2], playerPanel[3])) {
            playerPanelDirty = true;
        } else if (opponentPanel == null
                || !intersects(px, py, pw, ph, opponentPanel[0], opponentPanel[1], opponentPanel[2], opponentPanel[3])) {
            return;
        }
        opponentPanelDirty = true;
    }

    public final int getLayoutY(int index) {
        // slideData holds 8 ints per entry: x at offset 0, y at offset 1.
        return this.slideData[index * 8 + 1];
    }

    public final int getLayoutX(int index) {
        return this.slideData[index * 8];
    }

    public final int cellY(int cell) {
        // The cell index is row-major, so integer division by the column count gives the row.
        return this.boardY + cell / this.board.columns * this.tileSize;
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

    public final void startRequest(int state, int resultState) {
        requestTarget = state;
        this.resultReturnState = resultState;
        changeState(30);
    }

    public final void onRequestError(int id, int code) {
        // Only code -40 goes to state 32. Every other error goes to state 36 and raises
        // communityReady.
        if (code != -40) {
            changeState(36);
            communityReady = true;
            return;
        }
        changeState(32);
    }

    public final void onRequestFinished(int id, int code, String text) {
        communityRequestId = -1;
    }

    public static final DataInputStream openResource(String path) {
        return new DataInputStream(path.getClass().getResourceAsStream(path));
    }

    public final void cancelRequest() {
        communityView.release();
        communityView = new BitmapFont(false, false);
    }

    public final BitmapFont getCellSprite(int index) {
        return cellSprites[index];
    }

    public final char[] getLanguageName(int index) {
        return languageNames[index];
    }

    public final int levelsInChapter(int index) {
        return chapterSizes[index];
    }

    /**
     * maxCheatLength tracks the longest line added so far.
     */
    public final void addCheat(String line) {
        cheatCodes.addElement(line);
        maxCheatLength = Math.max(line.length(), maxCheatLength);
    }

    public final void openUrl(String url) {
        try {
            // The application quits only when the platform asks for the request to be handled
            // after exit.
            if (GameMidlet.getInstance().platformRequest(url)) {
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

    public final void popScrollSlot() {
        // The activeSlider never goes below 0.
        activeSlider = Math.max(activeSlider - 1, 0);
    }

    private void resetHintTimer() {
        hintFlashing = false;
        hintFlashCount = 0;
        restartTimer(1);
    }

    public GameScreen() {
        this(false);
        errorMessage = null;
        screenStack = new int[10];
        screenStackTop = 0;
    }

    public final void clearEvents() {
        effectQueue.removeAllElements();
        effectCount = 0;
    }

    public final void refreshState() {
        changeState(currentMenuId);
    }

    public final char[][] wrapDialogText(char[] text, char[][] args, int flags, int layout, int mode) {
        int width;
        // Unless flag 4096 is set or mode is -1, the width is 329 less the text indent. Otherwise
        // it starts at 332 and narrows to 150 or 180 when side sprites exist and layout is not 2,
        // 3 or 4.
        if (!hasFlags(4096, flags) && mode != -1) {
            width = 329 - loadingLabelWidth;
        } else {
            width = 332;
            if ((menuGraphics != null || inGameMenuGraphics != null) && layout != 2 && layout != 3 && layout != 4) {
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
        return wrapText(mainFont, text, width, args);
    }

    private void drawRegion(Graphics g, int[] region) {
        // The caller's clip is saved and put back so that drawing the board does not change it.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(region[0], region[1], region[2], region[3]);
        drawLevelBackdrop(g);
        if (bossLevel) {
            playerCharacterGraphics.drawFrame(g, 0, -1, getLayoutX(0), getLayoutY(0));
            bossGraphics.drawFrame(g, getBossFrameOffset(), -1, getLayoutX(1), getLayoutY(1));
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
        if (communityRequestId != -1) {
            // Calls with no request pending (-1) are ignored.
            communityView.resendScore(communityRequestId, "", communityListener);
        }
    }

    public final void setSoundEnabled(boolean soundOn) {
        this.soundOn = soundOn;
        if (!soundOn) {
            stopCurrentSound();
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

    public final int getBossFrameOffset() {
        // levelData holds 8 bytes per level. Byte 4 minus one is the offset, clamped so that 0 or
        // negative gives 0.
        int offset = levelData[currentLevel() * 8 + 4] - 1;
        if (offset < 0) {
            return 0;
        }
        return offset;
    }

    public final boolean startTutorial(int tutorialIndex) {
        // -1 clears the selection. Any other index must already be true in tutorialSeen, or
        // nothing changes and false is returned.
        if (tutorialIndex != -1 && !tutorialSeen[tutorialIndex]) {
            return false;
        }
        // Switching to another entry clears the flag of the previously selected one.
        if (tutorialIndex != this.activeTutorial && this.activeTutorial >= 0) {
            tutorialSeen[this.activeTutorial] = false;
        }
        this.activeTutorial = tutorialIndex;
        board.refresh();
        return true;
    }

    // Deferred entries are stored in pairs: the row texts, then their values.
    public final BitmapFont takePendingMenu() {
        // The pending menu is handed over only once and the field is then cleared. Deferred rows
        // are applied before the menu is returned.
        BitmapFont menu = this.pendingMenu;
        this.pendingMenu = null;
        if (pendingMenuRows != null) {
            menu.setRowCount(pendingMenuRows.size() / 2);
            for (int i = 0; i < pendingMenuRows.size(); i += 2) {
                int[] values = (int[]) pendingMenuRows.elementAt(i + 1);
                // values[0] goes with the row texts, and values[1] becomes the row value.
                menu.setRow(i / 2, (char[][]) pendingMenuRows.elementAt(i), values[0]);
                menu.setRowValue(i / 2, values[1]);
            }
            pendingMenuRows = null;
        }
        return menu;
    }

    public final char[] getPlayerName(boolean shortened) {
        // A null name is replaced by an empty array and kept.
        if (this.communityName == null) {
            this.communityName = new char[0];
        }
        char[] name = this.communityName;
        // Worked example: a 15-char name becomes its first 9 chars plus "...", 12 in all. The
        // stored name is left unchanged.
        if (shortened && name.length > 12) {
            name = new char[12];
            System.arraycopy(this.communityName, 0, name, 0, 12);
            System.arraycopy("...".toCharArray(), 0, name, 12 - "...".length(), "...".length());
        }
        return name;
    }

    private void markPowerCell(final int cell) {
        // Each check runs only while the board is not trying a move for the opponent. Marking the
        // single-cell range is the fallback.
        this.board.setBits(cell, 1, 20, 1048576);
        if (!this.board.simulating) {
            this.board.setBits(cell, 1, 11, 2048);
        }
        if (!this.board.simulating) {
            this.setCellSprite(cell, 3, false);
        }
        if (!this.board.simulating) {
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
        // screenStack has 10 slots, so screenStackTop must stay within 0 to 9.
        return screenStack[screenStackTop];
    }

    /**
     * The stack must hold at least two entries. The listener gets the old top and then the new
     * top.
     */
    public final int popScreen() {
        onScreenChanged(screenStack[screenStackTop], screenStack[--screenStackTop]);
        return screenStack[screenStackTop];
    }

    public final void replaceScreen(int screen) {
        int previous = screenStack[screenStackTop];
        // Swaps the top without changing the depth.
        screenStack[screenStackTop] = screen;
        onScreenChanged(previous, screen);
    }

    public final void pushScreen(int screen) {
        int previous = screenStack[screenStackTop];
        // Each push adds one level, so at most 9 pushes above the base screen fit.
        screenStackTop++;
        screenStack[screenStackTop] = screen;
        onScreenChanged(previous, screen);
    }

    public final void showWaitScreen(int code) {
        changeState(40);
    }

    private void replaceLastLetter(char c) {
        char[] buffer = this.nameInput;
        // Only the last char of the edit buffer is replaced, upper-cased unless lowerCase is set.
        int last = this.nameInput.length - 1;
        if (!lowerCase) {
            c = Character.toUpperCase(c);
        }
        buffer[last] = c;
        refreshState();
    }

    public final void showMessage(int id, String text, int code) {
        this.messageCode = code;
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

    private final char[][] buildCountdownText() {
        char[][] args = new char[1][];
        // The score is passed as the only argument, and the text id depends on soundOn.
        args[0] = Integer.toString(menuCountdown).toCharArray();
        int textId;
        if (soundOn) {
            textId = 65673;
        } else {
            textId = 65672;
        }
        return wrapDialogText(getText(textId), args, 1025, 1, -1);
    }

    private void showStoryText(char[] text) {
        int rightWidth = 0;
        scrollTextFont = mainFont;
        int leftWidth = 0;
        if (storyGraphics != null) {
            leftWidth = storyGraphics.frameRect(9)[2];
            rightWidth = storyGraphics.frameRect(10)[2];
        }
        scrollTextLines = wrapText(scrollTextFont, text, 352 - leftWidth - rightWidth, null);
        scrollTextTop = 0;
        // Worked example: a font height of 12 gives 140 / 14 = 10 lines per page.
        scrollTextVisibleLines = 140 / (2 + scrollTextFont.getHeight());
        leftSoftkey = okLabel;
        rightSoftkey = backLabel;
    }

    public final synchronized void pause() {
        // -1 marks "not paused", so repeated pauses keep the first pause time.
        if (pauseStartTime == -1) {
            pauseStartTime = System.currentTimeMillis();
        }
        try {
            // Failures while stopping music are ignored so that pausing always goes on.
            soundPlayer.stop();
        } catch (Exception e) {
        }
        // A pending action of 2 is never overwritten by the pause request.
        if (running && pauseRequest != 2) {
            pauseRequest = 1;
        }
    }

    public final synchronized void start() {
        // The game thread is created only once, and only while running. Later calls just resume.
        if (gameThread == null && running) {
            pauseRequest = 0;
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

    // Errors and runtime exceptions pass through; a checked exception is wrapped (CLDC has no cause).
    private static RuntimeException rethrow(Throwable error) {
        if (error instanceof Error) {
            throw (Error) error;
        }
        if (error instanceof RuntimeException) {
            return (RuntimeException) error;
        }
        return new RuntimeException(error.toString());
    }

    public final void showResultView(int id, BitmapFont resultView, String text, int code) {
        this.scoreTable = resultView;
        changeState(requestTarget);
    }

    public final void onNameLoaded(int id, String name) {
        communityName = name.toCharArray();
        saveSettings(-1);
        saveProgress(-1);
        changeState(31);
    }

    public final void onNameRegistered(int id, String name, String message) {
        // Once accepted, the edit buffer becomes the name, and the message is shown in state 37.
        communityName = nameInput;
        saveSettings(-1);
        saveProgress(-1);
        messageText = message.toCharArray();
        changeState(37);
        communityReady = false;
    }

    public final void setPlayerName(String name) {
        // The label is refreshed only when the name actually changes.
        if (name != null && !new String(getPlayerName(false)).equals(name)) {
            communityName = name.toCharArray();
            saveProgress(-1);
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

    public final void postViewEvent(int type, int x, int y, BitmapFont view, int frame) {
        addEffect(type, x, y, new Object[]{view, new int[]{frame}});
    }

    public final void addEffect(int type, int x, int y, Object data) {
        addEvent(type, 0, x, y, data);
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


    /**
     *  Draws the edge control and, in extra mode, the two overlay
     *  sprites, each only where it intersects the given area.
     */
    private final void redrawDecorInRect(final Graphics g, final int x, final int y, final int w, final int h)
    {
        final int[] backdropBounds = GameScreen.levelGraphics.frameRect(0);
        // The control is tested against the box that sits backdropBounds[3] above the bottom of the
        // first tile row.
        if (intersects(x, y, w, h, 0, boardY + tileSize -
            backdropBounds[3], backdropBounds[2], backdropBounds[3])) {
            drawLevelBackdrop(g);
        }
        if (bossLevel) {
            final int[] bossBounds = GameScreen.bossGraphics.frameRect(
                getBossFrameOffset());
            final int bossX = getLayoutX(1) + bossBounds[0];
            final int bossY = getLayoutY(1) + bossBounds[1];
            if (intersects(x, y, w, h, bossX, bossY, bossBounds[2],
                bossBounds[3])) {
                GameScreen.bossGraphics.drawFrame(g, getBossFrameOffset(),
                                             -1, getLayoutX(1),
                                             getLayoutY(1));
            }
            final int[] playerBounds = GameScreen.playerCharacterGraphics.frameRect(0);
            final int playerX = getLayoutX(0) + playerBounds[0];
            final int playerY = getLayoutY(0) + playerBounds[1];
            if (intersects(x, y, w, h, playerX, playerY, playerBounds[2],
                playerBounds[3])) {
                GameScreen.playerCharacterGraphics.drawFrame(g, 0,
                                            -1, getLayoutX(0),
                                            getLayoutY(0));
            }
        }
    }

    public final void openPauseMenu()
    {
        pauseTimer(0);
        pauseTimer(1);
        pauseTimer(2);
        pauseTimer(6);
        pauseTimer(8);
        pauseTimer(3);
        pushScreen(6);
    }

    public GameScreen(boolean flag1, boolean flag2,
                      boolean flag3, boolean flag4,
                      boolean flag5, boolean flag6,
                      boolean flag7, boolean flag8, boolean flag9,
                      boolean flag10, boolean flag11, boolean flag12,
                      boolean flag13, boolean flag14, boolean flag15,
                      boolean flag16, boolean flag17,
                      boolean flag18, boolean flag19,
                      boolean flag20, boolean flag21,
                      boolean flag22, boolean flag23)
    {
        // Every overloaded constructor chains to a shorter one with all flags false, so the
        // boolean arguments are ignored and only each level's own assignments differ.
        this(false, false);
    }

    public GameScreen(boolean flag1, boolean flag2,
                      boolean flag3, boolean flag4,
                      boolean flag5, boolean flag6,
                      boolean flag7, boolean flag8, boolean flag9,
                      boolean flag10, boolean flag11, boolean flag12,
                      boolean flag13, boolean flag14, boolean flag15,
                      boolean flag16, boolean flag17,
                      boolean flag18, boolean flag19,
                      boolean flag20, boolean flag21,
                      boolean flag22, boolean flag23, boolean flag24)
    {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false);
        blinkOn = true;
    }

    public GameScreen(boolean flag1, boolean flag2,
                      boolean flag3, boolean flag4,
                      boolean flag5, boolean flag6,
                      boolean flag7, boolean flag8, boolean flag9,
                      boolean flag10, boolean flag11, boolean flag12)
    {
        this(false, false, false, false, false, false, false, false, false, false, false);
        pauseStartTime = -1;
        pauseRequest = 0;
    }

    public GameScreen(boolean flag1, boolean flag2,
                      boolean flag3, boolean flag4,
                      boolean flag5, boolean flag6,
                      boolean flag7, boolean flag8, boolean flag9,
                      boolean flag10, boolean flag11, boolean flag12,
                      boolean flag13, boolean flag14, boolean flag15,
                      boolean flag16, boolean flag17,
                      boolean flag18, boolean flag19)
    {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false);
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3)
    {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false);
        effectQueue = new Vector();
    }

    /**
     *  Appends a value to the circular history queue, growing the queue
     *  by ten slots when it is full.
     */
    private void queueLoadEvent(int value) {
        // The queue is recreated only when empty, so any values still held are never dropped;
        // loadQueueTotal restarts with it.
        if (loadQueueSize == 0) {
            loadQueue = new int[10];
            loadQueueHead = 0;
            loadQueueTotal = 0;
        }
        final int capacity = loadQueue.length;
        // When full, the live values are copied out in order from the head, wrapping once, so the
        // grown array starts at index 0 and the head resets. For example, with length 10 and head
        // 7, slots 7 to 9 go to 0 to 2 and slots 0 to 6 go to 3 to 9.
        if (loadQueueSize == capacity) {
            final int[] grown = new int[capacity + 10];
            final int tailCount = capacity - loadQueueHead;
            System.arraycopy(loadQueue, loadQueueHead, grown, 0, tailCount);
            System.arraycopy(loadQueue, 0, grown, tailCount, loadQueueHead);
            loadQueue = grown;
            loadQueueHead = 0;
        }
        // The new value goes after the last live one, wrapping modulo the array length; for
        // example, head 7 with 5 values in an array of 10 gives slot 2.
        final int slot = (loadQueueHead + loadQueueSize) % loadQueue.length;
        loadQueue[slot] = value;
        ++loadQueueSize;
        ++loadQueueTotal;
    }

    /**
     *  Creates a new draw surface with the given metrics, optional
     *  wrapped text, text and caption.
     */
    public final void beginPendingMenu(final int id, final int flags, final char[] text, final char[] leftLabel, final int leftAction, final char[] rightLabel, final int rightAction)
    {
        this.pendingMenu = new BitmapFont(false, false, false);
        final int[] metrics = this.pendingMenu.getMetrics();
        metrics[0] = id;
        metrics[1] = flags;
        metrics[5] = -1;
        metrics[6] = -1;

        this.pendingMenu.reset();
        // Lines are wrapped only when text is given; a null text leaves the surface with no lines.
        this.pendingMenu.setTitle((text != null) ? wrapDialogText(text, null, flags, id, -1) : null);
        this.pendingMenu.setLeftSoftkey(leftLabel, leftAction);
        this.pendingMenu.setRightSoftkey(rightLabel, rightAction);
        this.pendingMenu.setListener(null);
    }

    /**
     *  Wraps a text to the draw surface's width and queues the lines
     *  together with their height and position.
     */
    public final void addPendingMenuRow(final int menuId, final int itemId, final char[] text, char[][] args, final int action)
    {
        // Entries are queued in pairs, the lines and then {itemId, action}, so readers must take them
        // two at a time.
        final char[][] textLines = wrapDialogText(text, args, this.pendingMenu.getFlags(), menuId, itemId);
        if (this.pendingMenuRows == null) {
            this.pendingMenuRows = new Vector(2);
        }
        this.pendingMenuRows.addElement(textLines);
        this.pendingMenuRows.addElement(new int[] { itemId, action });
    }

    /**
     *  Queues an event with its data.  Events of type 0 are dropped once
     *  the event count reaches 20.  A type 1 event gets a combo record
     *  holding the given Integer; a type 3 event resets the cells and
     *  plays a sound.
     */
    public final void addEvent(int type, int id, int x, int y, Object data) {
        // Only type 0 events are limited by effectCount; every other type is always queued. Each
        // event adds two elements, the int record and then its data object, so readers must take
        // them in pairs.
        if (type != 0 || effectCount < 20) {
            final int[] event = { type, x, y, id };
            effectQueue.addElement(event);
            switch (type) {
                case 1: {
                    this.popupEffectCount++;
                    // For type 1 the data must be an Integer, or the cast throws
                    // ClassCastException, and it is wrapped in a four-value record before being
                    // queued.
                    data = new int[] { 0, -1, (Integer) data, 10 };
                    break;
                }
                case 3: {
                    this.refreshBoard();
                    this.playSound(15, 0);
                    break;
                }
            }
            effectQueue.addElement(data);
        }
    }

    /**
     *  Applies the effects of the current mode.
     */
    public final void onInterrupted()
    {
        final int mode = currentScreen();
        redrawAll = true;
        switch (mode) {
            case 4: {
                // The state is saved in returnState before state 11 is pushed, so that state 11
                // can return to it later.
                if (this.currentMenuId == 3 || this.currentMenuId == 4 || this.currentMenuId == 1) {
                    returnState = this.currentMenuId;
                    pushScreen(11);
                    break;
                }
                break;
            }
            case 7: {
                redrawAll = true;
                clearScreenPending = true;
                switch (screenMode) {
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
                        this.sceneBehindMessage = true;
                        break;
                    }
                    default: {
                        this.openPauseMenu();
                        break;
                    }
                }
                // The board is only dismissed while it is not ready and while turn is 0 and
                // playerEnabled is set.
                if ((!board.ready) && (this.turn == 0 && playerEnabled)) {
                    board.cancelSelection();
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
    public final void menuTimedOut(final int state)
    {
        switch (state) {
            case 3: {
                splashImage = null;
                changeState(4);
                return;
            }
            
            case 4: {
                if (this.isDemo()) {
                    this.replaceScreen(8);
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
                if (!this.hasCommunity()) {
                    return;
                }
                switch (state) {
                    case 30: {
                        this.cancelRequest();
                        switch (requestTarget) {
                            case 0: {
                                this.showErrorScreen(-1);
                                break;
                            }
                            case 3: {
                                this.showConfirmScreen(-1);
                                break;
                            }
                            case 31: {
                                this.onRequestError(-1, -1);
                                break;
                            }
                            case 33:
                            case 34: {
                                showMessage(-1, null, -1);
                                break;
                            }
                            case 38: {
                                this.showWaitScreen(-1);
                                break;
                            }
                            case 51: {
                                this.showInfoScreen(-1);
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
        showDebugInfo = false;
        maxLevelReached = 0;
        setCurrentLevel(0);
        setCoins(0);
        setStartCoins(0);
        careerScore = 0;
        showSolutions = false;
        highScoreNames = new char[10][];
        setScores(new int[10]);
        // The score table is refilled with ten default entries, scores 200000 down to 20000, in
        // sorted order.
        addHighScore(getText(65752), 200000);
        addHighScore(getText(65753), 180000);
        addHighScore(getText(65754), 160000);
        addHighScore(getText(65755), 140000);
        addHighScore(getText(65756), 120000);
        addHighScore(getText(65757), 100000);
        addHighScore(getText(65758), 80000);
        addHighScore(getText(65759), 60000);
        addHighScore(getText(65760), 40000);
        addHighScore(getText(65761), 20000);
        playerName = new char[0];
        for (int i = 0; i < this.awards.length; i++) {
            this.awards[i] = false;
        }
        playerBonus = 0;
        opponentBonus = 0;
        totalMatches = 0;
        lossStreak = 0;
        this.powerUsedEver = false;
        careerBonusTotal = 0;
        careerCoinsSpent = 0;
        bestLevelMatches = 0;
        careerChainLength = 0;
        careerMaxChain = 0;
        communityRequestId = -1;
        queuedRequestId = -1;
        for (int i = 0; i < this.tutorialSeen.length; i++) {
            this.tutorialSeen[i] = true;
        }
        this.matchHintShown = false;
        this.turnHintShown = false;
    }

    /**
     *  Unlocks the achievements earned in game mode 2 and reports
     *  whether any of them was newly unlocked.
     */
    private final boolean checkUnlocks() {
        boolean unlocked = false;
        // In extra mode nothing is unlocked unless canContinue allows it.
        if (this.bossLevel && !this.canContinue()) {
            return false;
        }
        if (gameMode == 2) {
            if (!this.awards[4] && levelWon) {
                this.unlockAward(4);
                unlocked = true;
            }
            if (!this.awards[5] && levelLost) {
                unlocked = true;
                this.unlockAward(5);
            }
            if (!this.awards[1] && playerBonus >= 15) {
                this.unlockAward(1);
                unlocked = true;
            }
            if (!this.awards[2] && opponentBonus >= 10) {
                unlocked = true;
                this.unlockAward(2);
            }
            if (!this.awards[0] && totalMatches >= 15) {
                unlocked = true;
                this.unlockAward(0);
            }
            // The column counters are reset after each check, so achievement 0 needs 15 columns
            // within a single check.
            totalMatches = 0;
            levelMatches = 0;
            if (!this.awards[6] && careerBonusTotal + levelBonusTotal >= 10000) {
                this.unlockAward(6);
                unlocked = true;
            }
            // Reaching 100000 returns at once, so callers get true and nothing after this check
            // runs.
            if (!this.awards[7] && careerBonusTotal + levelBonusTotal >= 100000) {
                this.unlockAward(7);
                return true;
            }
        }
        return unlocked;
    }

    public GameScreen(boolean flag1, boolean flag2) {
        // The chain ends at GameCanvas; the fields set here are the defaults every other
        // constructor builds on.
        this(false, false,false);
        clearScreenPending = false;
        storyPage = 0;
        activeTutorial = -1;
        timeHintPending = true;
        messageTextId = -1;
        tutorialSeen = new boolean[] {true, true, true, true, true, true, true, true, true, true, true};
        matchHintShown = false;
        turnHintShown = false;
        tutorialMoveCells = new byte[4];
        slideData = new int[0x10];
        markFrames = new byte[] { 3, 4 };
        jewelTypes = new byte[] { 0, 1, 2, 3, 4, 5 };
        tileFrames = new byte[] { 2, 0x00, 0x01, 0x10 };
        hintPair = new int[2];
        powerSlots = new int[] { 0, 1, 2 };
        newAwardOrder = new int[5];
        awards = new boolean[17];
        levelFlags = 8;
        redrawAll = true;
        // There are 121 deferred tiles, which matches an 11 by 11 grid.
        deferredTiles = new int[121];
        playerEnabled = true;
        hintSwapReady = true;
        wallFrames = new byte[] { 13, 14, 15, 16 };
        slideData = new int[0x10];
    }

    /**
     *  Receives entered text.  Without a pending request the text becomes
     *  the hint line and the screen switches to state 53; otherwise the
     *  pending dialog is shown.
     */
    public final void setInputText(final int id, final int position, final String content) {
        // queuedRequestId -1 means no dialog is waiting. Otherwise that value is taken once and
        // cleared before the dialog is shown.
        if (this.queuedRequestId == -1) {
            communityRequestId = -1;
            messageText = null;
            char[] text;
            if (content == null) {
                text = null;
            }
            else {
                text = content.toCharArray();
            }
            messageText = text;
            changeState(53);
            return;
        }
        communityRequestId = this.queuedRequestId;
        this.queuedRequestId = -1;
        (this.communityView).sendScore(communityRequestId, "", null, this.communityListener);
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
    public final int addHighScore(char[] name, int score) {
        int i = 0;
        // The scan walks the table from the top. A matching name is checked before its score, so
        // an existing entry is only ever raised in place, never moved, and its index is returned
        // without the plus one.
        while (i < this.highScoreValues.length) {
            if (this.highScoreNames[i] != null && new String(name).equals(new String(this.highScoreNames[i]))) {
                if (score > this.highScoreValues[i]) {
                    this.highScoreValues[i] = score;
                }
                return i;
            }
            // The new score must beat the entry strictly to go in here, so an equal score ranks
            // below the entry that was already there.
            if (score <= this.highScoreValues[i]) {
                ++i;
                continue;
            }
            // By default the last entry falls off the end. If the same name appears further down,
            // that slot is overwritten by the shift instead, so a name never appears twice.
            int k = this.highScoreValues.length - 1;
            if (this.highScoreNames[i] != null) {
                for (int j = i + 1; j < this.highScoreValues.length; ++j) {
                    if (new String(name).equals(new String(this.highScoreNames[j]))) {
                        k = j;
                        break;
                    }
                }
            }
            // The shift of k - i entries opens slot i and drops whatever was at k. For example,
            // inserting at 2 with k = 9 moves entries 2 to 8 into 3 to 9.
            System.arraycopy(this.highScoreNames, i, this.highScoreNames, i + 1, k - i);
            System.arraycopy(this.highScoreValues, i, this.highScoreValues, i + 1, k - i);
            this.highScoreNames[i] = name;
            this.highScoreValues[i] = score;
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
        boolean afterDollar = false;
        if (params != null && params.length > 0) {
            int pos = 0;
            final int length = text.length;
            if (length > 0) {
                int copyStart = 0;
                final StringBuffer sb = new StringBuffer();
                for (pos = 0; pos < length; ++pos) {
                    final char ch = text[pos];
                    // A pair of $ signs gives one literal $. The first $ only arms the flag, and
                    // the second drops that first $ from the output.
                    if (ch == '$') {
                        if (afterDollar) {
                            final int runLength = pos - copyStart;
                            if (runLength != 0) {
                                sb.append(text, copyStart, runLength);
                            }
                            copyStart = pos + 1;
                        }
                        afterDollar = !afterDollar;
                    }
                    else {
                        // A digit right after a single $ is replaced by params at that digit, so
                        // only $0 to $9 are supported. A digit beyond params.length throws
                        // ArrayIndexOutOfBoundsException.
                        if (afterDollar && ch >= '0' && ch <= '9') {
                            // The minus one leaves the $ sign out of the copied run.
                            final int runLength = pos - 1 - copyStart;
                            if (runLength != 0) {
                                sb.append(text, copyStart, runLength);
                            }
                            copyStart = pos + 1;
                            sb.append(params[ch - '0']);
                        }
                        afterDollar = false;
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
                final char ch = text[i];
                // Newlines and the invisible break characters only mark where a line may break.
                // They never reach the output, except that a soft hyphen turns into '-' when a
                // break happens there.
                if (ch != '\n' && ch != '\u0082' && ch != '\u200b' && ch != '\u00ad') {
                    lineBuffer.append(ch);
                }
                // The last character always counts as a boundary, so the final partial line is
                // always emitted.
                int atBoundary = (ch == ' ' || i == textLength - 1 || ch == '\n') ? 1 : 0;
                if (atBoundary != 0) {
                    int wordLength = lineBuffer.length();
                    // A trailing space is left out of the measured width, so a word can end
                    // exactly at the limit.
                    if (ch == ' ') {
                        --wordLength;
                    }
                    final char[] word = new char[wordLength];
                    if (wordLength != 0) {
                        lineBuffer.getChars(0, wordLength, word, 0);
                    }
                    if (font.charsWidth(word, 0, wordLength) > width) {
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
                                    if (width - font.charsWidth(hyphen, 0, hyphen.length) >= font.charsWidth(word, 0, lineBuffer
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
                                else if (font.charsWidth(word, 0, lineBuffer.length() - tailChars) <= width) {
                                    lineBuffer.delete(lineBuffer.length() - tailChars, lineBuffer.length());
                                    fitted = 1;
                                    i -= j;
                                    break;
                                }
                            }
                            if (fitted == 0) {
                                for (int k = breakIndex; k < lineBuffer.length() - breakBufferPos - 1; ++k) {
                                    if (font.charsWidth(word, 0, k) > width) {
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
                    else if (i == textLength - 1 || ch == '\n') {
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
    public final void paintList(final Graphics g, final BitmapFont menu, final int y, final int height) {
        final BitmapFont textFont = this.mainFont;
        final int lineHeight = textFont.getHeight();
        final int rowPitch = lineHeight + 1;
        // Each row takes lineHeight plus 1 pixel, and the last row needs no gap, hence the + 1.
        // For example, height 99 with line height 9 gives 100 / 10 = 10 visible rows.
        final int visibleRows = (height + 1) / rowPitch;
        final int rowCount = menu.getRowCount();
        final int style = menu.getType();
        final char[][][] cells = menu.getRows();

        final int clipHeight = visibleRows * rowPitch - 1;
        final boolean dynamicStyle = style != 0x80;
        int scrolling = 0;
        int startY;
        if (dynamicStyle) {
            if (rowCount > visibleRows) {
                final int pageCount = menu.getPageCount();
                scrolling = 1;
                // The scroll offset is capped at (rowCount - visibleRows) rows, so the list never
                // scrolls past its last row.
                if (rowPitch * pageCount > height / 2) {
                    final int scrollOffset = rowPitch * (pageCount - visibleRows / 2) + ((cells[menu.getSelectedIndex()].length - 1) * rowPitch << 1);
                    startY = y - ((scrollOffset < (rowCount - visibleRows) * rowPitch) ? scrollOffset : ((rowCount - visibleRows) * rowPitch));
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
            final int animIndex = this.activeSlider * 7;
            startY = y - this.sliders[animIndex] * this.sliders[animIndex + 3];
        }
        int contentHeight;
        if (scrolling != 0) {
            contentHeight = clipHeight;
        }
        else {
            contentHeight = rowCount * rowPitch - 1;
        }
        // Content shorter than the area is centred vertically: half the leftover height goes above
        // it.
        final int topPad = height - contentHeight >> 1;
        // The clip and the centre x of 176 follow a 352 by 416 screen; the method end puts the full clip
        // back.
        g.clipRect(10, y + topPad, 332, clipHeight);
        int blockY = startY + topPad;
        for (int i = 0; i < cells.length; ++i) {
            // Only styles 1, 4 and 8 draw a highlight bar behind the selected entry.
            final boolean highlighted = menu.getSelectedIndex() == i && (style == 1 || style == 4 || style == 8);
            int maxWidth = 0;
            for (int j = 0; j < cells[i].length; ++j) {
                maxWidth = Math.max(maxWidth, textFont.charsWidth(cells[i][j], 0, cells[i][j].length));
            }
            int lineY = blockY;
            g.setColor(0);
            for (int k = 0; k < cells[i].length; ++k) {
                if (highlighted) {
                    if (currentScreen() != 6) {
                        // The bar is as wide as the widest line of the entry and is centred on x =
                        // 176.
                        this.drawBar(g, GameScreen.menuGraphics, maxWidth, 176 - (maxWidth >> 1), lineY, true, false, true);
                    }
                    else {
                        this.drawBar(g, GameScreen.inGameMenuGraphics, maxWidth, 176 - (maxWidth >> 1), lineY, false, false, false);
                    }
                }
                textFont.drawChars(g, cells[i][k], 0, cells[i][k].length, 176, lineY, 17);
                lineY += lineHeight;
            }
            // An entry can span several lines, so blockY moves down by its line count times the
            // row pitch.
            blockY += cells[i].length * rowPitch;
        }
        g.setClip(0, 0, 352, 416);
        g.setColor(0);
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4,
            boolean flag5, boolean flag6, boolean flag7, boolean flag8,
            boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13) {
        this(false, false, false,
                false, false, false,
                false, false, false,
                false);
        pendingCheat = -1;
        maxCheatLength = 0;
        this.cheatCodes = new Vector();
        this.paintLock = new Object();
        this.debugLines = new char[3][];
        allocateBuffers();
        this.addCheat("#7377");
        this.addCheat("#2006");
        this.running = true;
    }

    /**
     *  Switches to phase 1 and releases the shared sprites.
     */
    public final void releaseImages() {
        clearTextPage(1);
        resetMenuState();
        GameScreen.menuGraphics = null;
        GameScreen.menuPointerLeft = null;
        GameScreen.menuPointerRight = null;
        GameScreen.storyGraphics = null;
        // The static sprites are dropped so a garbage collection can free them; they must be
        // loaded again before they are drawn.
        System.gc();
    }

    /**
     *  Switches to phase 2 and releases the cached data and sprites.
     */
    public final void releaseLevelResources() {
        clearTextPage(2);
        hintMoves = null;
        this.board = null;
        GameScreen.commonGraphics = null;
        GameScreen.levelGraphics = null;
        GameScreen.playerCharacterGraphics = null;
        GameScreen.bossGraphics = null;
        GameScreen.interfaceGraphics = null;
        this.jewelGraphics = null;
        GameScreen.storyGraphics = null;
        boardCursor = null;
        this.powerCursor = null;
        this.cursorTransition = null;
        System.gc();
    }

    private final void drawLabel(Graphics graphics, int x, int y, int height, char[] text, int number, boolean withBox, boolean withNumber) {
        BitmapFont font = this.mainFont;
        int textWidth = font.charsWidth(text, 0, text.length);
        char[] digits = Integer.toString(number).toCharArray();
        int extraWidth = 0;
        int digitsWidth = font.charsWidth(digits, 0, digits.length);
        if (withNumber) {
            extraWidth = digitsWidth + (digitsWidth << 1) + interfaceGraphics.frameRect(8)[2];
        }
        if (withBox) {
            drawBar(graphics, inGameMenuGraphics, textWidth + extraWidth, x, y - height, false, false, false);
        }
        font.drawChars(graphics, text, 0, text.length, x, y - height, 20);
        if (withNumber) {
            font.drawChars(graphics, digits, 0, digits.length, x + textWidth + digitsWidth, y - height, 20);
            interfaceGraphics.drawFrame(graphics, 8, -1, x + textWidth + digitsWidth + (digitsWidth << 1), y - (height >> 1) - (interfaceGraphics.frameRect(8)[3] >> 1));
        }
    }

    public final int cellX(int cell) {
        return boardX + cell % board.columns * tileSize;
    }

    public final void showCellNumber(int cell, int value, int offsetY) {
        int col = cell % board.columns;
        int row = cell / board.columns;
        addEffect(1, boardX + col * tileSize + (tileSize >> 1), boardY + row * tileSize + (tileSize >> 1) + offsetY, new Integer(value));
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

    public final int getVisibleRows() {
        return sliders[activeSlider * 7 + 1];
    }

    private final int bossType() {
        return levelData[currentLevel() * 8 + 5];
    }

    public final int getScrollPosition() {
        return sliders[activeSlider * 7];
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
            if (isValidSoundId(id) && id == currentSound && soundPlayer != null) {
                try {
                    soundPlayer.stop();
                } catch (Exception e) {}
            }
            return;
        }
    }

    public final void playSound(int id, int priority) {
        synchronized (soundLock) {
            // A playing sound is only interrupted by one of equal or higher priority
            if (soundPlayer != null && soundPlayer.getState() == 400 && priority < this.soundPriority) {
                return;
            }
            if (soundOn && isValidSoundId(id)) {
                try {
                    // The previous player is always released before a new one is made, so at most
                    // one Player holds audio resources at a time.
                    if (soundPlayer != null) {
                        soundPlayer.deallocate();
                        soundPlayer.close();
                        soundPlayer = null;
                    }
                    if (soundPlayer == null) {
                        soundPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData[id]), soundTypes[id]);
                        soundPlayer.realize();
                        ((VolumeControl) soundPlayer.getControl("VolumeControl")).setLevel(40);
                    }
                    // soundLoopCount applies to this start only and is reset to 1 afterwards, so a
                    // caller wanting repeats must set it just before each call.
                    soundPlayer.setLoopCount(soundLoopCount);
                    soundPlayer.start();
                    soundLoopCount = 1;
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
    public final void loadProgress() {
        byte[] data = loadRecord("a");
        if (data != null) {
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(stream);
            try {
                try {
                    playerName = input.readUTF().toCharArray();
                    int count = input.readInt();
                    // The count comes from the record itself, so highScoreNames and highScoreValues are resized to
                    // whatever was stored.
                    highScoreNames = new char[count][];
                    setScores(new int[count]);
                    for (int i = 0; i < count; i++) {
                        highScoreNames[i] = input.readUTF().toCharArray();
                        highScoreValues[i] = input.readInt();
                    }
                    communityName = input.readUTF().toCharArray();
                    communityRequestId = input.readInt();
                    careerLevel = input.readInt();
                    maxLevelReached = input.readInt();
                    for (int i = 0; i < 3; i++) {
                        powerSlots[i] = input.readInt();
                    }
                    int i = 0;
                    // i is declared before setStartCoins but first used by the loop over the 17
                    // achievement flags that follows.
                    setStartCoins(input.readInt());
                    careerScore = input.readInt();
                    for (; i < 17; i++) {
                        awards[i] = input.readBoolean();
                    }
                    careerBonusTotal = input.readInt();
                    careerCoinsSpent = input.readInt();
                    bestLevelMatches = input.readInt();
                    careerChainLength = input.readInt();
                    careerMaxChain = input.readInt();
                    powerUsedEver = input.readBoolean();
                    // Unlock flags go into a fresh array and replace tutorialSeen only after all
                    // are read, so a truncated record cannot leave that array half written.
                    boolean[] unlocked = new boolean[tutorialSeen.length];
                    for (int j = 0; j < unlocked.length; j++) {
                        unlocked[j] = input.readBoolean();
                    }
                    tutorialSeen = unlocked;
                    matchHintShown = input.readBoolean();
                    turnHintShown = input.readBoolean();
                } finally {
                    input.close();
                }
            } catch (Exception e) {
            }
        }
        // Set even when no record exists or reading failed, so callers can tell the load attempt
        // finished.
        progressLoaded = true;
    }

    /**
     * The queue holds header and data as adjacent elements, so the index advances by 2 and must
     * stay even.
     */
    public final void updateEffects(int delta) {
        for (int index = 0; index < effectQueue.size(); index += 2) {
            boolean remove = false;
            int[] header = (int[]) effectQueue.elementAt(index);
            Object data = effectQueue.elementAt(index + 1);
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
                        if (motion[3] < 0) {
                            remove = true;
                        }
                        break;
                    }
                case 2:
                    {
                        Object[] parts = (Object[]) data;
                        BitmapFont sprite = (BitmapFont) parts[0];
                        sprite.tick(delta);
                        sprite.animation.setFrame(sprite.frame);
                        if (parts[1] != null) {
                            BitmapFont font = this.mainFont;
                            char[] text = (char[]) parts[1];
                            int textWidth = font.charsWidth(text, 0, text.length);
                            // Padding is the width of two "8" glyphs, one on each side of the
                            // text.
                            int digitWidth = font.charsWidth("8".toCharArray(), 0, 1);
                            int width = tutorialGraphics.frameRect(27)[2];
                            int middleWidth = tutorialGraphics.frameRect(28)[2];
                            int step = tutorialGraphics.frameRect(29)[2];
                            tutorialGraphics.frameRect(27);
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
                removeEvent(index);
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
                if (activeTutorial == 1 || activeTutorial == 2 || activeTutorial == 5 || activeTutorial == 8) {
                    if (cellSprites[cell] == null) {
                        cellSprites[cell] = new BitmapFont(commonGraphics, 3, true);
                        cellSprites[cell].setAnimation(3, 1, 0, true);
                    } else {
                        cellSprites[cell].tick(delta);
                    }
                    // Bit 11 (mask 2048) is set on every cell with an active effect so the cell is
                    // treated as changed.
                    board.setBits(cell, 1, 11, 2048);
                }
            } else if (cellSprites[cell] != null) {
                cellSprites[cell].tick(delta);
                if (cellSprites[cell].finished) {
                    cellSprites[cell] = null;
                }
                board.setBits(cell, 1, 11, 2048);
            }
            // Bit 27 clears the effect at once and also resets itself, so it acts as a one-shot
            // request.
            if (board.getBits(cell, 27, 134217728) == 1) {
                board.setBits(cell, 0, 27, 134217728);
                cellSprites[cell] = null;
            }
        }
    }

    // Tries each candidate swap and keeps the first one that forms a match as the hint
    private final void findHint() {
        restartTimer(1);
        // The first pair is the fallback hint when no swap forms a match.
        hintPair[0] = hintMoves[0];
        hintPair[1] = hintMoves[1];
        int found = 0;
        int pair = 0;
        // Low mode bits equal to 1 select the wild-piece search below; any other mode tests every
        // swap for runs of three.
        if ((levelFlags & 0x4007) != 1) {
            // The -1 test comes before the length test, so a hintMoves array without its -1
            // terminator would be read past its end.
            for (; hintMoves[pair] != -1 && pair < hintMoves.length && found == 0; pair += 2) {
                int typeA = board.getBits(hintMoves[pair], 0, 7);
                int typeB = board.getBits(hintMoves[pair + 1], 0, 7);
                // The swap is applied to the board only to probe for matches and is always undone
                // after each pair.
                board.setBits(hintMoves[pair], typeB, 0, 7);
                int best = 0;
                int side = 0;
                board.setBits(hintMoves[pair + 1], typeA, 0, 7);
                for (; side < 2; side++) {
                    // marked is not reset between directions, so the counts add up and best is a
                    // running total rather than a single direction's count.
                    int marked = 0;
                    byte cell = hintMoves[pair + side];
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
                        hintPair[0] = hintMoves[pair];
                        hintPair[1] = hintMoves[pair + 1];
                        found = 1;
                        // This break leaves only the side loop; the swap is still undone below and
                        // found ends the outer loop.
                        break;
                    }
                }
                board.setBits(hintMoves[pair], typeA, 0, 7);
                board.setBits(hintMoves[pair + 1], typeB, 0, 7);
            }
        } else {
            while (hintMoves[pair] != -1 && pair < hintMoves.length && found == 0) {
                int typeA = board.getBits(hintMoves[pair], 0, 7);
                int second = pair + 1;
                int typeB = board.getBits(hintMoves[second], 0, 7);
                board.setBits(hintMoves[pair], typeB, 0, 7);
                board.setBits(hintMoves[second], typeA, 0, 7);
                // A wild piece counts as a hint when its new cell has room for a run of two or
                // more in any direction.
                if (typeA == board.wildType) {
                    for (int dir = 0; dir < 4; dir++) {
                        if (board.spaceToward(hintMoves[second], dir) >= 2) {
                            hintPair[0] = hintMoves[pair];
                            hintPair[1] = hintMoves[second];
                            found = 1;
                        }
                    }
                }
                if (typeB == board.wildType) {
                    for (int dir = 0; dir < 4; dir++) {
                        if (board.spaceToward(hintMoves[pair], dir) >= 2) {
                            hintPair[0] = hintMoves[pair];
                            found = 1;
                            hintPair[1] = hintMoves[second];
                        }
                    }
                }
                board.setBits(hintMoves[pair], typeA, 0, 7);
                pair += 2;
                board.setBits(hintMoves[second], typeB, 0, 7);
            }
        }
        // State 0 is entered whether or not a hint was found.
        setPhase(0);
    }

    private final void previewPower(int source, int mode) {
        // Input stays blocked after modes 0 and 1; only mode 2 on a special cell unblocks it.
        boardDirty = true;
        int cell = board.cellIndex(cursorX, cursorY);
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
            cell = bossMoves[hintIndex];
        }
        switch (mode) {
            case 0:
                markPowerCell(cell);
                return;
            case 1:
                {
                    markPowerCell(cell);
                    int[] bounds = neighbourBounds(cell);
                    // Marks the 3x3 neighbourhood as a row span and a column span, clipped at the
                    // board edges by neighbourBounds.
                    board.markRowSpan(cursorY, bounds[0], bounds[2]);
                    board.markColumnSpan(cursorX, bounds[1], bounds[3]);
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
                    boardDirty = blocked;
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
            if (!board.isSelectable(cursorX, cursorY)) {
                if (cursorLocked) {
                    // Undoes the step; the modulo also brings a -1 row back to 0.
                    cursorY = (cursorY + 1) % board.rows;
                } else {
                    // Unlocked movement wraps and skips unselectable cells. A line with no
                    // selectable cell would loop forever.
                    while (!board.isSelectable(cursorX, cursorY)) {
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
                board.trySelect(cursorX, cursorY);
            }
        }
        if (down) {
            cursorY++;
            if (cursorY >= board.rows && !cursorLocked) {
                cursorY -= board.rows;
            }
            if (!board.isSelectable(cursorX, cursorY)) {
                if (cursorLocked) {
                    cursorY--;
                } else {
                    while (!board.isSelectable(cursorX, cursorY)) {
                        cursorY++;
                        if (cursorY >= board.rows) {
                            cursorY -= board.rows;
                        }
                    }
                }
            } else if (cursorLocked) {
                cursorLocked = false;
                board.trySelect(cursorX, cursorY);
            }
        }
        if (left) {
            cursorX--;
            if (cursorX < 0 && !cursorLocked) {
                cursorX += board.columns;
            }
            if (!board.isSelectable(cursorX, cursorY)) {
                if (cursorLocked) {
                    cursorX++;
                } else {
                    while (!board.isSelectable(cursorX, cursorY)) {
                        cursorX--;
                        if (cursorX < 0) {
                            cursorX += board.columns;
                        }
                    }
                }
            } else if (cursorLocked) {
                cursorLocked = false;
                board.trySelect(cursorX, cursorY);
            }
        }
        if (right) {
            cursorX++;
            if (cursorX >= board.columns && !cursorLocked) {
                cursorX -= board.columns;
            }
            if (!board.isSelectable(cursorX, cursorY)) {
                if (cursorLocked) {
                    cursorX--;
                } else {
                    while (!board.isSelectable(cursorX, cursorY)) {
                        cursorX++;
                        if (cursorX >= board.columns) {
                            cursorX -= board.columns;
                        }
                    }
                }
            } else if (cursorLocked) {
                cursorLocked = false;
                board.trySelect(cursorX, cursorY);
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
                if (board.trySelect(cursorX, cursorY)) {
                    if (soundOn) {
                        stopCurrentSound();
                        playSound(7, 0);
                    }
                    if (isTutorialActive()) {
                        if (activeTutorial != 1) {
                            if (activeTutorial == 5 && isTutorialTarget(currentLevel(), cursorX, cursorY)) {
                                completeTutorial(5);
                                if (startTutorial(8)) {
                                    int level = currentLevel();
                                    int[][] cells = {{tutorialCells[level][2], tutorialCells[level][3]}};
                                    board.markCells(cells);
                                    addTutorialSprite(tutorialGraphics, 5, 1, boardX + tutorialCells[level][2] * tileSize + (tileSize >> 1), boardY + tutorialCells[level][3] * tileSize + tileSize, 8);
                                }
                            }
                        } else if (isTutorialTarget(currentLevel(), cursorX, cursorY)) {
                            completeTutorial(1);
                            if (startTutorial(2)) {
                                int level = currentLevel();
                                int[][] cells = {{tutorialCells[level][2], tutorialCells[level][3]}};
                                board.markCells(cells);
                                addTutorialSprite(tutorialGraphics, 5, 1, boardX + tutorialCells[level][2] * tileSize + (tileSize >> 1), boardY + tutorialCells[level][3] * tileSize + tileSize, 2);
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
            resetHintTimer();
            if (isTutorialActive() && activeTutorial == 0) {
                completeTutorial(0);
                if (startTutorial(1)) {
                    int level = currentLevel();
                    int[][] cells = {{tutorialCells[level][0], tutorialCells[level][1]}};
                    board.markCells(cells);
                    addTutorialSprite(tutorialGraphics, 0, 1, boardX + tutorialCells[level][0] * tileSize + (tileSize >> 1), boardY + tutorialCells[level][1] * tileSize + tileSize, 1);
                }
            }
        }
    }

    public final void drawTimer(Graphics graphics) {
        int y = (boardY - bottomBarHeight) >> 1;
        // The limit is stored in minutes; for example 2 minutes with 30000 ms used gives 30000 *
        // 360 / 120000 = 90 degrees.
        int angle = (int) elapsedTime(0) * 360 / (levelData[currentLevel() * 8 + 2] * 60000);
        // Blink during the last quarter of the time limit
        if ((int) (levelData[currentLevel() * 8 + 2] * 60000 - elapsedTime(0)) < levelData[currentLevel() * 8 + 2] * 15000) {
            int color;
            // Each blink phase lasts 150 ms; past 750 ms the default case restarts timer 2 and
            // falls through to the first colour.
            switch ((int) elapsedTime(2) / 150) {
                default:
                    restartTimer(2);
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
        graphics.fillArc(opponentPanel[0] + 1, opponentPanel[1] + 1, opponentPanel[2] - 2, opponentPanel[3] - 2, 0, 360);
        graphics.setColor(1247767);
        // The elapsed arc is drawn clockwise from the top (90 degrees) over the full disc.
        graphics.fillArc(opponentPanel[0] + 1, opponentPanel[1] + 1, opponentPanel[2] - 2, opponentPanel[3] - 2, 90, -angle);
        interfaceGraphics.drawFrame(graphics, 2, -1, 176, y);
        if (isTutorialActive()) {
            int tipY = y + (opponentPanel[3] >> 1);
            int index = findEventIndex(4);
            if (index != -1) {
                int[] header = (int[]) effectQueue.elementAt(index);
                // The tutorial tip effect is kept pinned beside the timer each frame.
                header[1] = 176;
                header[2] = tipY;
            }
        }
    }


    public final void drawStatsPanel(Graphics graphics, boolean detailed) {
        final Graphics g = this.bufferGraphics;

        // The panel's top is centred in the space above the board. Extra mode moves it down by
        // half a tile.
        int y = boardY - bottomBarHeight >> 1;
        if(bossLevel) y += tileSize >> 1;

        BitmapFont font = baseFont;

        if(playerPanelDirty || redrawAll || opponentPanelDirty) {
            if(redrawAll) {
                final int[] layout = getContentRegion();

                // The bounds become a clip running from the origin down to the layout's old y.
                // Height takes the former y, and x and y are zeroed.
                layout[3] = layout[1];
                layout[1] = 0;
                layout[0] = 0;

                drawRegion(g, layout);
            }

            if(detailed) {
                if(playerPanelDirty || redrawAll) interfaceGraphics.drawFrame(g, 0, -1, 176, y);
                final int total;
                final int opponentSweep;
                final int playerValue;
                final int playerAngle;
                final int opponentValue;

                // Only when the masked bits equal exactly 1 do the stored frame and percent fields
                // drive the chart. Otherwise the counts come from the board.
                if((levelFlags&16391) != 1) {
                    final int[] ids = {0, 1, 2};
                    final int[] values = new int[ids.length];

                    board.countTiles(ids, values, null);

                    final int first = values[0];
                    final int third = values[2];
                    // The counts are turned into percentages and sweep angles. For example, counts
                    // 30, 10, 60 give a total of 100, playerValue = 30%, playerAngle = 108 degrees,
                    // opponentValue = 60% and opponentAngle = 216 degrees. Integer division
                    // truncates, so the two wedges may not fill the disc exactly.
                    total = first + values[1] + third;
                    opponentSweep = third*360;
                    playerValue = first*100/total;
                    playerAngle = first*360/total;
                    opponentValue = third*100/total;
                }
                else {
                    playerValue = playerCaptures;
                    opponentValue = opponentCaptures;
                    playerAngle = playerCaptures*180/bossGoal();
                    opponentSweep = opponentCaptures*180;
                    total = bossGoal();
                }

                final int opponentAngle = opponentSweep/total;

                if((opponentPanelDirty || redrawAll || playerPanelDirty)) {
                    // Only the detailed view clears opponentPanelDirty. The plain view leaves it set, so
                    // the header redraws on every call.
                    opponentPanelDirty = false;
                    final int[] discBounds = interfaceGraphics.frameRect(3);

                    // Full disc behind the wedges
                    g.setColor(1247767);
                    g.fillArc(176 + discBounds[0] + 1, y + discBounds[1] + 1, discBounds[2] - 2, discBounds[3] - 2, 0, 360);

                    // Draw the wedges
                    g.setColor(16739328);
                    // This wedge starts at 270 - playerAngle and sweeps playerAngle degrees, so it
                    // ends at 270. The next wedge starts at -90, which is the same point. The two
                    // wedges therefore meet at that angle and grow in opposite directions.
                    g.fillArc(176 + discBounds[0] + 1, y + discBounds[1] + 1, discBounds[2] - 2, discBounds[3] - 2, 270 - playerAngle, playerAngle);

                    g.setColor(8173233);
                    g.fillArc(176 + discBounds[0] + 1, y + discBounds[1] + 1, discBounds[2] - 2, discBounds[3] - 2, -90, opponentAngle);

                    // Display modes 0 and 1 overlay the active cell's icon, centred on the panel
                    // anchor. Other modes paint the plain sprite instead.
                    if(bossType() != 1 && bossType() != 0) {
                        interfaceGraphics.drawFrame(g, 3, -1, 176, y);
                    }
                    else {
                        interfaceGraphics.drawFrame(g, 9, -1, 176, y);

                        final byte jewelFrame = jewelTypes[board.targetJewel];
                        final int[] coordinates = jewelGraphics.frameRect(jewelFrame);
                        jewelGraphics.drawFrame(g, jewelFrame, -1, 176 - coordinates[0] - (coordinates[2] >> 1), y - coordinates[1] - (coordinates[3] >> 1));
                    }
                }

                if((playerPanelDirty || redrawAll)) {
                    final char[] playerText = Integer.toString(playerValue).toCharArray();

                    font.drawChars(g, playerText, 0, playerText.length, 176 + playerLabelX, y + playerLabelY, 3);

                    final char[] opponentText = Integer.toString(opponentValue).toCharArray();

                    font.drawChars(g, opponentText, 0, opponentText.length, 176 + opponentLabelX, y + opponentLabelY, 3);
                }
            }
            else {
                interfaceGraphics.drawFrame(g, 1, -1, 176, y);
                final char[][] text = new char[1][];

                final int panelWidth = interfaceGraphics.frameRect(6)[2];
                text[0] = Integer.toString(coins).toCharArray();

                final int scoreWidth = font.charsWidth(text[0], 0, text[0].length);
                final int[] iconBounds = interfaceGraphics.frameRect(8);

                // The score text and icon are centred together in the panel, with a 2-pixel gap
                // between them.
                mainFont.drawChars(g, text[0], 0, text[0].length, 176 + iconX + (panelWidth >> 1) - ((scoreWidth + iconBounds[2] + 2) >> 1), y + iconY - 8, 4);
                interfaceGraphics.drawFrame(g, 8, -1, 176 + iconX + (panelWidth >> 1) - ((-scoreWidth + iconBounds[2] - 2) >> 1), y + ((-iconBounds[3]) >> 1));

                int careerPart = careerScore;
                // Mode 0 leaves the careerScore out of the shown total.
                if(gameMode == 0) careerPart = 0;

                int levelPart = score;

                // In states 11 and 12 under mode 2, the alternate score is left out. This is
                // because case 11 has already folded it into the careerScore.
                if(screenMode == 12 || screenMode == 11) {
                    if(gameMode == 2) levelPart = 0;
                }

                text[0] = Integer.toString(levelPart + careerPart).toCharArray();

                mainFont.drawChars(g, text[0], 0, text[0].length, 176 + timerLabelX, y + timerLabelY, 1);
            }

            // playerPanelDirty is cleared only after both views have painted. The values are then
            // redrawn only when the board is next marked dirty.
            playerPanelDirty = false;
        }
    }

    public final void drawStoryBorder(Graphics graphics) {
        graphics.setColor(227, 202, 165);
        graphics.fillRect(0, 0, 352, 416);

        if(storyGraphics != null) {
            // The screen is 352 by 416. The frame's lower edge sits the frame height above the
            // bottom.
            final int bottomY = 416 - softkeyBarHeight();
            final int cornerWidth = storyGraphics.frameRect(0)[2];
            final int cornerHeight = storyGraphics.frameRect(0)[3];

            storyGraphics.drawFrame(graphics, 9, -1, 0, cornerHeight);
            storyGraphics.drawFrame(graphics, 10, -1, 352, cornerHeight);

            storyGraphics.drawFrame(graphics, 7, -1, cornerWidth, 0);
            storyGraphics.drawFrame(graphics, 8, -1, cornerWidth, bottomY);

            storyGraphics.drawFrame(graphics, 0, -1, 0, 0);
            storyGraphics.drawFrame(graphics, 1, -1, 352, 0);
            storyGraphics.drawFrame(graphics, 2, -1, 0, bottomY);
            storyGraphics.drawFrame(graphics, 3, -1, 352, bottomY);

            storyGraphics.drawFrame(graphics, 5, -1, cornerWidth, bottomY - cornerHeight);
            storyGraphics.drawFrame(graphics, 4, -1, 352 - cornerHeight, bottomY - cornerHeight);
        }
    }

    public final void drawBackground(Graphics graphics) {
        if(menuGraphics != null) {
            int footerHeight = 0;

            menuGraphics.drawFrame(graphics, 0, -1, 0, 0);

            if(softkeyGraphics != null) {
                footerHeight = softkeyGraphics.frameRect(2)[3];
            }

            menuGraphics.drawFrame(graphics, 1, -1, 0, 416 - footerHeight);
        }
        else {
            graphics.setColor(12945725);
            graphics.fillRect(0, 0, 352, 416 - softkeyBarHeight());

            graphics.setColor(227, 202, 165);
            graphics.fillRect(15, 15, 322, 386 - softkeyBarHeight());
        }
    }

    public final void drawSoftkeyBar(Graphics graphics, char[] leftText, char[] rightText) {
        final BitmapFont font = softkeyFont;
        // The text is centred vertically in the footer strip. For example, a frame height of 40
        // and a line height of 16 give 376 + 12 = 388.
        final int textY = 416 - softkeyBarHeight() + ((softkeyBarHeight() - font.getHeight()) >> 1);
        // The clip is reset to the whole screen so the footer paints regardless of earlier
        // clipping.
        graphics.setClip(0, 0, 352, 416);

        if(currentScreen() == 7 && screenMode == 7) {
            graphics.setColor(227, 202, 165);
            graphics.fillRect(0, 416 - softkeyBarHeight(), 352, softkeyBarHeight());

            if(softkeyGraphics != null) {
                softkeyGraphics.drawFrame(graphics, 2, -1, 0, 416);
            }

            drawBarRow(graphics, 0, 416);
        }
        else {
            graphics.setColor(227, 202, 165);
            graphics.fillRect(0, 416 - softkeyBarHeight(), 352, softkeyBarHeight());

            if(softkeyGraphics != null) {
                softkeyGraphics.drawFrame(graphics, 2, -1, 0, 416);
            }
        }

        if(leftText != null) {
            font.drawChars(graphics, leftText, 0, leftText.length, 10, textY, 20);
        }

        if(rightText != null) {
            // The text is right-aligned with a 10-pixel margin, matching the left text's x of 10.
            final int textX = 352 - font.charsWidth(rightText, 0, rightText.length) - 10;
            font.drawChars(graphics, rightText, 0, rightText.length, textX, textY, 20);
        }
    }

    public final boolean saveSettings(int slot) {
        boolean result = false;

        // Any slot up to 4 passes this check, including negatives, as with saveProgress(-1).
        // Nothing is written until the data has been loaded.
        if(slot <= 4  && settingsLoaded) {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);

            try {
                // The write order is the record format. A reader must read the fields in the same
                // order and with the same types.
                out.writeBoolean(soundOn);
                out.writeInt(languageIndex);
                out.writeBoolean(isTutorialActive());

                out.flush();
                // State goes to record "b" and progress goes to record "a".
                result = saveRecord(bytes.toByteArray(), "b");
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

        if(slot <= 4 && progressLoaded) {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);

            try {
                out.writeUTF(new String(playerName));
                // The entry count is written before the name and count pairs. highScoreNames must have at
                // least highScoreValues.length entries.
                out.writeInt(highScoreValues != null ? highScoreValues.length : 0);

                for(int k = 0; k < (highScoreValues != null ? highScoreValues.length : 0); ++k) {
                    out.writeUTF(new String(highScoreNames[k]));
                    out.writeInt(highScoreValues[k]);
                }

                out.writeUTF(new String(getPlayerName(false)));

                out.writeInt(communityRequestId);
                out.writeInt(careerLevel);
                out.writeInt(maxLevelReached);

                // Neither the powerSlots length nor the flag-array lengths are stored. A reader
                // must know these fixed sizes.
                final int[] slots = powerSlots;
                for(int k = 0; k < slots.length; ++k) {
                    out.writeInt(slots[k]);
                }

                out.writeInt(startCoins);
                out.writeInt(careerScore);

                for(int k = 0; k < awards.length; ++k) {
                    out.writeBoolean(awards[k]);
                }

                out.writeInt(careerBonusTotal);
                out.writeInt(careerCoinsSpent);
                out.writeInt(bestLevelMatches);
                out.writeInt(careerChainLength);
                out.writeInt(careerMaxChain);
                out.writeBoolean(powerUsedEver);

                final boolean[] seen = this.tutorialSeen;
                final boolean matchHint = this.matchHintShown;
                for(int k = 0; k < seen.length; ++k) {
                    out.writeBoolean(seen[k]);
                }
                out.writeBoolean(matchHint);

                out.writeBoolean(turnHintShown);

                out.flush();
                result = saveRecord(bytes.toByteArray(), "a");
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
     * The file name uses the two-character code at position 2*languageIndex in languageCodes, and a
     * languageIndex of -1 selects the first pair. If languageCodes is null, the code part is empty. Any
     * read failure is swallowed, so textPages[index] ends up null.
     */
    public final void loadText(int index) {
        final String path = "/text_" + (languageCodes != null ? new String(languageCodes, 2 * (languageIndex == -1 ? 0 : languageIndex), 2) : "") + ".utf8";
        char[][] page = null;

        try {
            final DataInputStream in = openStream(path);

            try {
                // The header is an unsigned byte page count followed by one short per page giving
                // that page's string count. textPageOffsets holds the running totals. For example,
                // counts 4, 2, 5 give offsets 0, 4, 6, 11, so page 1 is strings 4 and 5.
                final int count = in.readUnsignedByte();
                textPageOffsets = new int[count + 1];

                int offset = 0;
                for(int k = 0; k < count; ++k) {
                    offset+=in.readShort();
                    textPageOffsets[k + 1] = offset;
                }

                int start = textPageOffsets[index];
                int end = textPageOffsets[index + 1];
                page = new char[end-start][];
                int stored = 0;

                // Strings are stored back to back, so every string before the page must be read
                // and discarded. Only those at or after start are kept.
                for(int k = 0; k < end; ++k) {
                    final String line = in.readUTF();
                    if(line == null) break;
                    if(k >= start) page[stored++] = line.toCharArray();
                }
            }
            finally {
                in.close();
            }
        }
        catch(Exception ex) {}

        // textPages is sized only once, from the header of the first file loaded. Later loads
        // reuse that size.
        if(textPages == null) textPages = new char[textPageOffsets != null ? textPageOffsets.length - 1 : 0][][];

        textPages[index] = page;
    }

    private void setScreenMode(int state) {
        final int oldState = screenMode;
        screenMode = state;

        // A redraw is requested only when the state actually changes. Each case below still runs
        // on re-entry.
        if(oldState != screenMode) {
            needsRedraw = true;
        }

        char[] rightLabel = null;

        switch(screenMode) {
            case 0:
            case 5: {
                redrawAll = true;
                restartTimer(4);
                messageIcon = -1;
                pauseTimer(0);

                if(bossLevel) {
                    pauseTimer(7);
                }
                leftSoftkey = selectLabel;
                rightSoftkey = null;
                return;
            }

            case 1: {
                showStoryText(getText(32));
                return;
            }

            case 2: {
                scrollTextFont = mainFont;

                // The level number is shown starting from 1.
                final int chapterNumber = chapterOf(currentLevel()) + 1;
                final char[][] chapterArgs = {Integer.toString(chapterNumber).toCharArray()};
                final char[][] lines = wrapText(scrollTextFont, getText(127), 332, chapterArgs);

                lines[0] = (new StringBuffer()).append(new String(lines[0])).append("\n").append(new String(getText(120 + chapterOf(currentLevel())))).toString().toCharArray();
                showStoryText(lines[0]);
                return;
            }

            case 3: {
                showStoryText(getText(131314 + currentLevel()));
                return;
            }

            case 4: {
                if(soundOn) {
                    if(bossForLevel(currentLevel()) != 0) {
                        stopCurrentSound();
                        playSound(11, 0);
                    }
                    else {
                        stopCurrentSound();
                        playSound(12, 0);
                    }
                }
                return;
            }

            case 6: {
                pauseTimer(0);
                redrawAll = true;
                rightLabel = null;
                leftSoftkey = continueLabel;
                break;
            }

            case 7: {
                // Entering from states 6, 0 or 8 keeps the current page. Any other state resets to
                // page 0.
                if(oldState != 6 && oldState != 0 && oldState != 8) this.setPowerMode(0);

                rightLabel = exitLabel;
                leftSoftkey = pauseLabel;
                break;
            }

            case 8:
            case 9:
            case 10: {
                rightLabel = null;
                pauseTimer(0);
                redrawAll = true;
                resumeTimer(4);
                restartTimer(4);
                leftSoftkey = continueLabel;
                break;
            }

            case 14: {
                powerMode = 0;
                int k = 0;
                cursorTransition = null;

                // This finds the first -1 in powerSlots. selectedPower becomes the last entry
                // before it, so powerSlots[0] must not be -1.
                for(k = 0; k < powerSlots.length && powerSlots[k] != -1; ++k);

                selectedPower = k - 1;
                previewPower(-1, powerSlots[selectedPower]);
                leftSoftkey = okLabel;
                rightLabel = cancelLabel;
                break;
            }

            case 15: {
                rightLabel = null;
                showStoryText(getText(131308));
                leftSoftkey = noLabel;
                break;
            }

            case 11: {
                redrawAll = true;
                pauseTimer(0);
                restartTimer(4);
                final int level = currentLevel();

                if(bossForLevel(level) != 0) {
                    // A completed level scores score + (level + 1) * 100 + 7000. For example,
                    // level 2 gives score + 7300. Mode 2 adds score to the careerScore whether or
                    // not the level was completed.
                    setScore(score + (level + 1) * 100 + 7000);
                    if(gameMode == 2) careerScore+= score;
                }
                else {
                    if(gameMode == 2) careerScore+= score;
                }

                // The level is moved ahead only for the save, so the stored progress names the
                // next level. It is then restored.
                setCurrentLevel(level + 1);

                if(gameMode == 2 && maxLevelReached < currentLevel()) {
                    int next = currentLevel();
                    // levelData.length / 8 is treated as the level count. next is kept at or below
                    // the last level index.
                    if(next >= levelData.length/8) next--;
                    maxLevelReached = next;
                }
                saveProgress(-1);
                setCurrentLevel(level);
                leftSoftkey = selectLabel;
                rightSoftkey = null;

                if(soundOn) {
                    stopCurrentSound();
                    playSound(5, 0);
                }
                return;
            }

            case 12: {
                pauseTimer(0);
                restartTimer(4);
                leftSoftkey = continueLabel;
                rightSoftkey = backLabel;

                if(soundOn) {
                    stopCurrentSound();
                    playSound(6, 0);
                }
                return;
            }

            case 13: {
                if(chapterOf(currentLevel()) != -1) showStoryText(getText(123 + chapterOf(currentLevel()) - 1));
                else showStoryText(getText(125 + storyPage));
                return;
            }

            default:
                return;
        }

        // Only cases that break reach this line and replace rightSoftkey. Cases that return keep
        // whatever they set, or the old value.
        rightSoftkey = rightLabel;
    }


  private void prepareThread() {
    // The constructor chain has already made the buffers, queues and locks the loop needs.
  }

  public final void run() {
    int framesThisSecond = 0;
    prepareThread();
    lastFrameTime = System.currentTimeMillis();
    long lastFpsCheck = System.currentTimeMillis();
    while (running) {
      if (pendingCheat != -1) {
        if (pendingCheat == 0) {
          char[][] lines = debugLines;
          char[] value;
          if (debugLines[0] == null) {
            value = "N/A".toCharArray();
          } else {
            value = null;
          }
          lines[0] = value;
        } else if (pendingCheat == 1) {
          char[][] lines = debugLines;
          char[][] memoryLines = debugLines;
          char[] value;
          if (debugLines[2] == null) {
            value = "N/A".toCharArray();
          } else {
            value = null;
          }
          memoryLines[1] = value;
          lines[2] = value;
        } else {
          String code = (String) cheatCodes.elementAt(pendingCheat);
          int flags = levelFlags;
          if (currentScreen() == 4 && currentMenuId == 5) {
            if (code.equals("#2946")) {
              int level = 0;
              int chapter = chapterOf(currentLevel());
              // Jumps to the first level of the next chapter. In the last chapter it steps back
              // one, so the level and the highest level reached stay in range.
              for (int c = 0; c <= chapter; c++) {
                level += levelsInChapter(c);
              }
              setCurrentLevel(level);
              if (chapter >= chapterSizes.length - 1) {
                level--;
              }
              maxLevelReached = Math.max(level, maxLevelReached);
              setCurrentLevel(level);
              saveProgress(-1);
            } else if (code.indexOf("#4686") == 0) {
              int level = 0;
              // The code is "#4686", then a chapter digit from 1, then the level number from 1.
              // For example, "#4686103" gives chapter 0 and index 2.
              int chapter = Integer.parseInt(code.substring(5, 6)) - 1;
              int index = Integer.parseInt(code.substring(6)) - 1;
              for (int c = 0; c < chapter; c++) {
                level += levelsInChapter(c);
              }
              setCurrentLevel(level + index);
              saveProgress(-1);
            } else if (code.equals("#3000")) {
              communityName = null;
              saveProgress(-1);
            } else if (code.equals("#6736")) {
              showDebugInfo = !showDebugInfo;
            } else if (code.equals("#2973")) {
              showSolutions = !showSolutions;
            }
          } else if (code.equals("#8946")) {
            flags |= 0x2000;
          } else if (code.equals("#2646")) {
            setCoins(coins + 10);
          } else if (code.equals("#5673")) {
            flags |= 0x1000;
          } else if (code.equals("#8463")) {
            // Moves timer 0 back so that 85% of the level's time limit is already used.
            long offset = 85 * (levelData[currentLevel() * 8 + 2] * 60000) / 100;
            timerStarts[0] = System.currentTimeMillis() - offset;
          } else if (code.indexOf("#7267") == 0) {
            setScore(10000 * Integer.parseInt(code.substring(5)) + score);
          } else if (code.equals("#2335")) {
            careerBonusTotal += 9000;
          } else if (screenMode == 7 && code.equals("#8398")) {
            awardPage = 1;
          }
          levelFlags = flags;
        }
        pendingCheat = -1;
      }
      // keys released last frame are cleared, keys still down are marked as held
      synchronized (keyLock) {
        // Snapshot the key states before ageing them, so code that needs the previous frame can
        // compare against previousKeyStates.
        System.arraycopy(keyStates, 0, previousKeyStates, 0, 23);
        // A key whose state is 7 or 3 is cleared to 0 here; any other non-zero state gets bit 4
        // set, so it reads as held on the following frames.
        for (int key = 0; key < 23; key++) {
          if (keyStates[key] == 7 || keyStates[key] == 3) {
            keyStates[key] = 0;
          } else if (keyStates[key] != 0) {
            keyStates[key] = (byte) (keyStates[key] | 4);
          }
        }
      }
      // All game logic below runs under paintLock, so other threads that take the same lock never see a
      // half-updated frame.
      synchronized (paintLock) {
        try {
          int state = currentScreen();
          // The queued load events are worked through for at most 100 ms per frame, so the screen
          // keeps repainting while loading.
          if (loadQueueSize > 0) {
            long loadStart = System.currentTimeMillis();
            do {
              // loadQueue is a ring buffer: loadQueueHead is the next event to run and
              // loadQueueSize counts the events still waiting.
              int eventId = loadQueue[loadQueueHead];
              switch (eventId) {
                case 0:
                  loadText(0);
                  break;
                // Event 1 sets up the random source, the default options, the cheat code list, the
                // text entry tables and the texts.
                case 1: {
                  random = new Random();
                  setSoundEnabled(false);
                  tutorialOn = true;
                  addCheat("#8946");
                  addCheat("#2946");
                  addCheat("#2646");
                  addCheat("#5673");
                  addCheat("#8463");
                  addCheat("#6736");
                  addCheat("#2973");
                  // Registers "#72671" through "#72679". The run loop multiplies the trailing
                  // digit by 10000 and adds it to the score.
                  for (int n = 1; n < 10; n++) {
                    addCheat("#7267" + Integer.toString(n));
                  }
                  addCheat("#2335");
                  // One jump code per level: chapter number from 1, then the level within the
                  // chapter, zero-padded to two digits. For example, chapter 0, level 3 gives
                  // "#4686103".
                  for (int chapter = 0; chapter < chapterSizes.length; chapter++) {
                    for (int level = 1; level < levelsInChapter(chapter) + 1; level++) {
                      String number;
                      if (level < 10) {
                        number = "0" + Integer.toString(level);
                      } else {
                        number = Integer.toString(level);
                      }
                      addCheat("#4686" + (chapter + 1) + "" + number);
                    }
                  }
                  addCheat("#8398");
                  addCheat("#3000");
                  setLanguage(-1);
                  digitKeys = "0123456789".toCharArray();
                  // Letters per phone key, indexed by key code 0..11. A tap takes the first letter
                  // and repeated taps cycle through the rest; index 10 is null.
                  keyLetters = new char[][]{"0".toCharArray(), "1".toCharArray(),
                      "abc2".toCharArray(), "def3".toCharArray(), "ghi4".toCharArray(),
                      "jkl5".toCharArray(), "mno6".toCharArray(), "pqrs7".toCharArray(),
                      "tuv8".toCharArray(), "wxyz9".toCharArray(), null,
                      "_".toCharArray()};
                  nameInput = new char[0];
                  codeInput = new char[0];
                  lastTapKey = -1;
                  maxCodeLength = 10;
                  maxNameLength = 10;
                  resetState();
                  break;
                }
                case 2: {
                  // pairs of resource name and content type; empty names are skipped
                  String[] sounds = new String[32];
                  sounds[0] = "/menu.mid";
                  sounds[1] = "audio/midi";
                  sounds[2] = "/match.mid";
                  sounds[3] = "audio/midi";
                  sounds[4] = "";
                  sounds[5] = "audio/amr";
                  sounds[6] = "/outoftime.mid";
                  sounds[7] = "audio/midi";
                  sounds[8] = "";
                  sounds[9] = "audio/midi";
                  sounds[10] = "/win.mid";
                  sounds[11] = "audio/midi";
                  sounds[12] = "/lose.mid";
                  sounds[13] = "audio/midi";
                  sounds[14] = "/selection.mid";
                  sounds[15] = "audio/midi";
                  sounds[16] = "/illegal.mid";
                  sounds[17] = "audio/midi";
                  sounds[18] = "/hint.mid";
                  sounds[19] = "audio/midi";
                  sounds[20] = "/nomoves.mid";
                  sounds[21] = "audio/midi";
                  sounds[22] = "/bossintro.mid";
                  sounds[23] = "audio/midi";
                  sounds[24] = "/normalintro.mid";
                  sounds[25] = "audio/midi";
                  sounds[26] = "/powerup.mid";
                  sounds[27] = "audio/midi";
                  sounds[28] = "";
                  sounds[29] = "audio/midi";
                  sounds[30] = "/fallingcoin.mid";
                  sounds[31] = "audio/midi";
                  int count = sounds.length >> 1;
                  soundData = new byte[count][];
                  soundTypes = new String[count];
                  currentSound = -1;
                  soundPriority = 0;
                  soundLoopCount = 1;
                  soundLock = new Object();
                  for (int index = 0; index < sounds.length; index += 2) {
                    // Slots with an empty name are never loaded, so their soundData entry stays
                    // null.
                    if (sounds[index] != "") {
                      if (soundData[index >> 1] == null) {
                        String name = sounds[index];
                        String type = sounds[index + 1];
                        int slot = index >> 1;
                        try {
                          byte[] data = null;
                          try {
                            InputStream stream = openResource(name);
                            try {
                              // Reads the whole stream in 1024-byte chunks and then joins them.
                              // For example, 2500 bytes gives two full chunks plus 452 bytes in
                              // the last one.
                              Vector chunks = new Vector();
                              byte[] chunk = new byte[1024];
                              int filled = 0;
                              int read = 0;
                              do {
                                filled += read;
                                // When a chunk fills up it is stored and a fresh one is started,
                                // so each read only ever fills the space left in the current
                                // chunk.
                                if (filled == 1024) {
                                  chunks.addElement(chunk);
                                  chunk = new byte[1024];
                                  filled = 0;
                                }
                                read = stream.read(chunk, filled, 1024 - filled);
                              } while (read > 0);
                              int fullChunks = chunks.size();
                              // Exact-size result: full chunks times 1024 plus the bytes in the
                              // last partial chunk.
                              byte[] bytes = new byte[fullChunks * 1024 + filled];
                              for (int c = 0; c < fullChunks; c++) {
                                System.arraycopy((byte[]) chunks.elementAt(c), 0, bytes, c * 1024, 1024);
                              }
                              if (filled > 0) {
                                System.arraycopy(chunk, 0, bytes, fullChunks * 1024, filled);
                              }
                              data = bytes;
                            } finally {
                              stream.close();
                            }
                          } catch (Exception e) {
                          }
                          // A slot is filled only once, and only while isValidSoundId allows it.
                          if (isValidSoundId(slot) && data != null && soundData[slot] == null) {
                            soundData[slot] = data;
                            soundTypes[slot] = type;
                          }
                        } catch (Exception e) {
                        }
                      }
                    }
                  }
                  break;
                }
                case 3: {
                  iconImage = loadImage("/splash.png");
                  hasCatalogUrl = GameMidlet.getInstance().getAppProperty("UNITYGAMECATALOGURL") != null;
                  // Start value for the countdown that menu 1 decrements on each tick.
                  menuCountdown = 10;
                }
                // falls through
                case 4: {
                  loadText(1);
                  loadImage("/title.png");
                  // The packs are kept in static fields and loaded only when still null, so
                  // repeating this event does not reload them.
                  if (menuGraphics == null) {
                    menuGraphics = BitmapFont.loadPack("/menu.uspac",
                        "/menubg.png,/menuboard.png,/menuglow.png,/menupointers.png", null);
                    if (menuPointerLeft == null) {
                      menuPointerLeft = new BitmapFont(menuGraphics, 0, true);
                    }
                    if (menuPointerRight == null) {
                      menuPointerRight = new BitmapFont(menuGraphics, 0, true);
                    }
                  }
                  if (softkeyGraphics == null) {
                    softkeyGraphics = BitmapFont.loadPack("/skbar.uspac", "/skbar.png,/arrows.png,/loading.png",
                        null);
                  }
                  if (storyGraphics == null) {
                    int[] images = new int[6];
                    for (int image = 0; image < images.length; image++) {
                      images[image] = image;
                    }
                    storyGraphics = BitmapFont.loadPackImages("/story.uspac",
                        "/storycorners.png,/storydirt1.png,/storyhoriz.png,/storyvert.png,/gamemap.png,/goldenroad.png,/storydrawing1.png,/storydrawing2.png,/storydrawing3.png,/storydrawingmerchant.png,/storydrawingboss.png,/sebastien.png,/storydrawing4.png",
                        null, 13, images);
                  }
                  break;
                }
                case 5:
                  currentMenu = new BitmapFont(false, false, false);
                  loadingLabelWidth = mainFont.charsWidth(loadingLabel, 0, loadingLabel.length);
                  // The pointers start inactive on their first animation frame until the menu
                  // selection moves.
                  if (menuPointerLeft != null && menuPointerRight != null) {
                    menuPointerLeft.active = false;
                    menuPointerRight.active = false;
                    menuPointerLeft.setAnimation(0, 0, 0, true);
                    menuPointerRight.setAnimation(1, 0, 0, true);
                  }
                  activeSlider = -1;
                  // 35 shorts, which is five sliders of seven values each, matching activeSlider *
                  // 7 below.
                  sliders = new short[35];
                  break;
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                  // Any failure while building the level is caught here. Its message is kept in
                  // errorMessage and the queue moves on to the next event.
                  try {
                    switch (eventId) {
                      case 6:
                        loadText(2);
                        bufferGraphics = backBuffer.getGraphics();
                        break;
                      case 7:
                        turn = 0;
                        hintTarget = -1;
                        redrawAll = true;
                        break;
                      case 8:
                        // The board is built as 8 by 8.
                        board = new BitmapFont(this, 8, 8);
                        // draws and discards random values before the target jewel is chosen
                        while (Math.abs(random.nextInt()) % (jewelTypes.length - 1) == 2 && currentLevel() < 11) {
                        }
                        if (isTutorialActive() && currentLevel() == 0) {
                          board.targetJewel = 0;
                        } else {
                          // The target is drawn from every jewel type except the last. Up to level
                          // 11, type 2 is never chosen.
                          board.targetJewel = Math.abs(random.nextInt()) % (jewelTypes.length - 1);
                          if (currentLevel() <= 11) {
                            while (board.targetJewel == 2) {
                              board.targetJewel = Math.abs(random.nextInt()) % (jewelTypes.length - 1);
                            }
                          }
                        }
                        hintMoves = new byte[512];
                        loadProgress();
                        break;
                      case 9: {
                        tileSize = commonGraphics.frameRect(0)[2];
                        bottomBarHeight = levelGraphics.frameRect(5)[3];
                        int[] playerFrame = interfaceGraphics.frameRect(4);
                        playerLabelX = playerFrame[0] + (playerFrame[2] >> 1);
                        playerLabelY = playerFrame[1] + (playerFrame[3] - mainFont.getHeight() >> 1);
                        int[] opponentFrame = interfaceGraphics.frameRect(5);
                        opponentLabelX = opponentFrame[0] + (opponentFrame[2] >> 1);
                        opponentLabelY = opponentFrame[1] + (opponentFrame[3] - mainFont.getHeight() >> 1);
                        // The board is centred horizontally in the 352-pixel width. For example, 8
                        // columns of 40 pixels gives 320 pixels and a left edge of 16.
                        int left = 352 - board.columns * tileSize >> 1;
                        // The board sits at the bottom of the 416-pixel height, above the softkey
                        // bar and the bottom bar.
                        int top = 416 - board.rows * tileSize;
                        boardX = left;
                        boardY = top - softkeyBarHeight() - bottomBarHeight;
                        int[] iconFrame = interfaceGraphics.frameRect(6);
                        iconX = iconFrame[0];
                        iconY = iconFrame[1];
                        int[] timerFrame = interfaceGraphics.frameRect(7);
                        timerLabelX = timerFrame[0] + (timerFrame[2] >> 1);
                        timerLabelY = timerFrame[1] + (timerFrame[3] - mainFont.getHeight() >> 1);
                        // Twelve timers, indexed 0..11 by restartTimer, elapsedTime and resumeTimer.
                        timerStarts = new long[12];
                        timerPauses = new long[12];
                        // Intro screen choice: 1 for the very first level, 2 for the first level
                        // of a chapter, 3 for other campaign levels, and 4 outside gameMode 2.
                        int introScreen;
                        if (gameMode == 2) {
                          if (currentLevel() != 0) {
                            int level = currentLevel();
                            boolean chapterStart = false;
                            if (level < levelTotal()) {
                              int first = 0;
                              for (int c = 0; c < chapterSizes.length; c++) {
                                if (level == first) {
                                  chapterStart = true;
                                  break;
                                }
                                first += chapterSizes[c];
                              }
                            }
                            if (!chapterStart) {
                              introScreen = 3;
                            } else {
                              introScreen = 2;
                            }
                          } else {
                            introScreen = 1;
                          }
                        } else {
                          introScreen = 4;
                        }
                        setScreenMode(introScreen);
                        break;
                      }
                      case 10: {
                        int chapter = chapterOf(currentLevel()) + 1;
                        int[] images;
                        int slot;
                        int image;
                        // Picks which story images to load. Indices 0..5 are always kept, and one
                        // more depends on the chapter and the boss.
                        if (bossType() != 1) {
                          if (bossForLevel(currentLevel()) != 0) {
                            image = 10;
                            images = new int[8];
                            images[0] = 0;
                            images[1] = 1;
                            images[2] = 2;
                            images[3] = 3;
                            images[4] = 4;
                            images[5] = 5;
                            images[6] = 6 + (chapter - 1);
                            slot = 7;
                          } else {
                            images = new int[7];
                            images[0] = 0;
                            images[1] = 1;
                            images[2] = 2;
                            slot = 6;
                            image = 6 + (chapter - 1);
                            images[3] = 3;
                            images[4] = 4;
                            images[5] = 5;
                          }
                        } else {
                          images = new int[8];
                          images[0] = 0;
                          images[1] = 1;
                          images[2] = 2;
                          images[3] = 3;
                          images[4] = 4;
                          images[5] = 5;
                          images[6] = 6 + (chapter - 1);
                          slot = 7;
                          image = 9;
                        }
                        images[slot] = image;
                        // The last level loads a fixed set of nine images in place of the choice
                        // above.
                        if (currentLevel() == levelData.length / 8 - 1) {
                          images = new int[9];
                          images[0] = 0;
                          images[1] = 1;
                          images[2] = 2;
                          images[3] = 3;
                          images[4] = 4;
                          images[5] = 5;
                          images[6] = 10;
                          images[7] = 11;
                          images[8] = 12;
                        }
                        storyGraphics = BitmapFont.loadPackImages("/story.uspac",
                            "/storycorners.png,/storydirt1.png,/storyhoriz.png,/storyvert.png,/gamemap.png,/goldenroad.png,/storydrawing1.png,/storydrawing2.png,/storydrawing3.png,/storydrawingmerchant.png,/storydrawingboss.png,/sebastien.png,/storydrawing4.png",
                            null, 13, images);
                        if (commonGraphics == null) {
                          // Each language has three images: award, lose and win. For example,
                          // languageIndex 1 picks images 5, 6 and 7.
                          int languageImage = languageIndex * 3;
                          commonGraphics = BitmapFont.loadPackImages("/commonlevelgraphics.uspac",
                              "/tiles.png,/cursor.png,/newaward.png,/youlose.png,/youwin.png,/newawardfrench.png,/youlosefrench.png,/youwinfrench.png,/newawarditalian.png,/youloseitalian.png,/youwinitalian.png,/newawardgerman.png,/youlosegerman.png,/youwingerman.png,/newawardspanish.png,/youlosespanish.png,/youwinspanish.png",
                              null, 17, new int[]{0, 1, 2 + languageImage, 3 + languageImage, 4 + languageImage});
                        }
                        if (levelGraphics == null) {
                          levelGraphics = BitmapFont.loadPack("/specificlevelgraphics.uspac",
                              "/background" + chapter + ".png" + "," + "/borders" + chapter + ".png" + ","
                                  + "/bckgtile" + chapter + ".png",
                              null);
                        }
                        if (jewelGraphics == null) {
                          jewelGraphics = BitmapFont.loadPack("/jewels.uspac", "/jewels.png,/jewelsselect.png",
                              null);
                        }
                        if (interfaceGraphics == null) {
                          interfaceGraphics = BitmapFont.loadPack("/interface.uspac", "/interface.png,/coin.png",
                              null);
                        }
                        if (inGameMenuGraphics == null) {
                          inGameMenuGraphics = BitmapFont.loadPack("/menuingame.uspac",
                              "/igmenus.png,/menuglow.png,/menuingameraster.png", null);
                        }
                        if (isTutorialActive() && tutorialGraphics == null) {
                          tutorialGraphics = BitmapFont.loadPack("/specialcursor.uspac",
                              "/specialcursor.png,/tutorialmessages.png", null);
                        }
                        // The boss packs are loaded only on levels that have a boss.
                        if (bossForLevel(currentLevel()) != 0) {
                          if (playerCharacterGraphics == null) {
                            playerCharacterGraphics = BitmapFont.loadPack("/rupert.uspac", "/rupert.png", null);
                          }
                          if (bossGraphics == null) {
                            int[] bossImage = {bossType()};
                            bossGraphics = BitmapFont.loadPackImages("/boss.uspac",
                                "/boss" + (bossImage[0] + 1) + ".png", null, 9, bossImage);
                          }
                        }
                        if (particleSprite == null) {
                          // The particle sprite may fail to load; it then stays null and is
                          // retried on a later load.
                          try {
                            particleSprite = new BitmapFont("/particle.png");
                          } catch (Exception e) {
                          }
                        }
                        break;
                      }
                      default:
                        break;
                    }
                  } catch (Throwable e) {
                    e.printStackTrace();
                    errorMessage = e.getMessage();
                  }
                  break;
                case 11:
                  saveProgress(-1);
                  break;
                case 12: {
                  int community = -1;
                  demoMode = GameMidlet.getInstance().getAppProperty("UNITYDEMOMODE") != null;
                  communityListener = new BitmapFont(false);
                  String operator = GameMidlet.getInstance().getAppProperty("OPERATORCOMMUNITY");
                  if (operator != null && operator.equals("IPC")) {
                    community = 1;
                  }
                  communityMode = community;
                  if (hasCommunity() && communityView == null) {
                    communityView = new BitmapFont(false, false);
                  }
                  communityReady = true;
                  break;
                }
                case 13:
                  loadProgress();
                  break;
                case 14: {
                  // Settings record layout: a boolean for sound, an int for the language, then a
                  // boolean for vibration. Any read error keeps the defaults.
                  byte[] record = loadRecord("b");
                  if (record != null) {
                    ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
                    DataInputStream input = new DataInputStream(byteStream);
                    try {
                      try {
                        setSoundEnabled(input.readBoolean());
                        setLanguage(input.readInt());
                        tutorialOn = input.readBoolean();
                      } finally {
                        input.close();
                      }
                    } catch (Exception e) {
                    }
                  }
                  // Set even when no record exists or reading it fails.
                  settingsLoaded = true;
                  break;
                }
                case 15:
                  selectLabel = getKeySymbol(0);
                  cancelLabel = getKeySymbol(4);
                  okLabel = getKeySymbol(0);
                  continueLabel = getKeySymbol(0);
                  backLabel = getKeySymbol(1);
                  returnLabel = getKeySymbol(1);
                  exitLabel = getKeySymbol(5);
                  yesLabel = getKeySymbol(2);
                  noLabel = getKeySymbol(10);
                  menuLabel = getKeySymbol(1);
                  getKeySymbol(8);
                  skipLabel = getKeySymbol(9);
                  pauseLabel = getKeySymbol(11);
                  loadingLabel = getKeySymbol(7);
                  getKeySymbol(8);
                  break;
                case 16:
                  try {
                    DataInputStream input = openResource("/langs.utf8");
                    try {
                      short size = input.readShort();
                      // The short gives the size of the code table. Every language has two code
                      // characters, so there are size / 2 names.
                      languageNames = new char[size / 2][];
                      languageCodes = new char[size];
                      for (int language = 0; language < languageNames.length; language++) {
                        languageNames[language] = input.readUTF().toCharArray();
                        // Only the first two characters of each code string are kept.
                        System.arraycopy(input.readUTF().toCharArray(), 0, languageCodes, language * 2, 2);
                      }
                    } finally {
                      input.close();
                    }
                  } catch (Exception e) {
                  }
                  BitmapFont.registerFont(new int[]{72}, "/proportionalplainverylarge.font",
                      "/proportionalplainverylarge.png");
                  BitmapFont.registerFont(new int[]{74}, "/basefont.font", "/basefont.png");
                  BitmapFont.registerFont(new int[]{73}, "/digits2.font", "/digits2.png");
                  BitmapFont.registerFont(new int[]{432}, "/skfont.font", "/skfont.png");
                  titleFont = new BitmapFont(72, false);
                  mainFont = new BitmapFont(72, false);
                  baseFont = new BitmapFont(74, false);
                  digitFont = new BitmapFont(73, false);
                  softkeyFont = new BitmapFont(432, false);
                  break;
                case 17:
                  try {
                    DataInputStream input = openResource("/data.bin");
                    // The file starts with 16 ints. The header values used here are: 0 for ints
                    // per level, 1 for the level count, 3 and 4 for the boss table, 6, 7 and 8 for
                    // the tile layouts, 11 for chapters, and 13 for end sequences.
                    int[] header = new int[16];
                    for (int h = 0; h < header.length; h++) {
                      header[h] = input.readInt();
                    }
                    chapterSizes = new short[header[11]];
                    for (int c = 0; c < header[11]; c++) {
                      chapterSizes[c] = (short) input.readInt();
                    }
                    jewelWeights = new byte[jewelTypes.length];
                    // Eight bytes per level. Each stored value is cut to a byte, so only values in
                    // -128..127 survive unchanged. Any ints past the eighth are read and ignored.
                    levelData = new byte[header[1] * 8];
                    for (int level = 0; level < header[1]; level++) {
                      int[] values = new int[header[0]];
                      for (int v = 0; v < header[0]; v++) {
                        values[v] = input.readInt();
                      }
                      int base = level * 8;
                      levelData[base] = (byte) values[0];
                      levelData[base + 1] = (byte) values[1];
                      levelData[base + 2] = (byte) values[2];
                      levelData[base + 3] = (byte) values[3];
                      levelData[base + 4] = (byte) values[4];
                      levelData[base + 5] = (byte) values[5];
                      levelData[base + 6] = (byte) values[6];
                      levelData[base + 7] = (byte) values[7];
                    }
                    bossData = new short[header[4]][header[3]];
                    for (int boss = 0; boss < header[4]; boss++) {
                      for (int v = 0; v < header[3]; v++) {
                        bossData[boss][v] = (short) input.readInt();
                      }
                    }
                    // The tile layout table has header[8] * header[6] * header[7] entries, read in
                    // file order.
                    tileLayouts = new short[header[8] * header[6] * header[7]];
                    for (int t = 0; t < tileLayouts.length; t++) {
                      tileLayouts[t] = (short) input.readInt();
                    }
                    endSequences = new int[header[13]][];
                    for (int sequence = 0; sequence < endSequences.length; sequence++) {
                      int length = input.readInt();
                      endSequences[sequence] = new int[length];
                      for (int v = 0; v < length; v++) {
                        endSequences[sequence][v] = input.readInt();
                      }
                    }
                    awardBonusValues = new int[input.readInt()];
                    for (int b = 0; b < awardBonusValues.length; b++) {
                      awardBonusValues[b] = input.readInt();
                    }
                    wallCellFlags = new int[input.readInt()];
                    for (int v = 0; v < wallCellFlags.length; v++) {
                      wallCellFlags[v] = input.readInt();
                    }
                    // A length-prefixed block that is read past and not kept.
                    int skipped = input.readInt();
                    for (int v = 0; v < skipped; v++) {
                      input.readInt();
                    }
                    // Each tutorial entry is four ints. Index 0 and 1 are used as board column and
                    // row.
                    tutorialCells = new int[input.readInt()][];
                    for (int t = 0; t < tutorialCells.length; t++) {
                      tutorialCells[t] = new int[4];
                      for (int v = 0; v < tutorialCells[t].length; v++) {
                        tutorialCells[t][v] = input.readInt();
                      }
                    }
                    input.close();
                    break;
                  } catch (Exception e) {
                    System.out.println("loadData: " + e);
                    e.printStackTrace();
                    break;
                  }
                default:
                  break;
              }
              // Advance the ring index with wraparound. Once the last event has run, the queue
              // array is dropped and loadQueueTotal is reset on a later frame.
              loadQueueHead = (loadQueueHead + 1) % loadQueue.length;
              if (--loadQueueSize <= 0) {
                loadQueueSize = 0;
                loadQueue = null;
                break;
              }
            } while (System.currentTimeMillis() - loadStart < 100);
          } else {
            loadQueueTotal = 0;
          }
          if (hasCommunity() && communityListener instanceof BitmapFont) {
            ((BitmapFont) communityListener).poll(this);
          }
          switch (state) {
            case 0:
              if (splashLogo == null) {
                splashLogo = loadImage("/iplay.png");
              }
              // computeProgress returns -4096 when there is nothing left to load, and only then does
              // the state move on.
              if (computeProgress() == -4096) {
                replaceScreen(1);
              }
              gameMode = 2;
              backBuffer = Image.createImage(352, 416);
              break;
            case 1:
            case 2:
            case 9:
              if (computeProgress() == -4096) {
                if (splashLogo != null) {
                  splashLogo = null;
                }
                replaceScreen(4);
              }
              break;
            case 3:
              if (computeProgress() == -4096) {
                replaceScreen(5);
              }
              break;
            case 4:
            case 5:
            case 6:
            case 11: {
              long previousMenuTime = menuTime;
              // Menu time advances a fixed 120 ms per frame, matching the frame period, not the
              // wall clock.
              menuTime += 120;
              menuTickTime += 120;
              // Input is ignored on the first menu frame, so a key still down from the previous
              // screen is not acted on.
              if (previousMenuTime > 0) {
                int inputType = currentMenu.getType();
                if (inputType != 1) {
                  boolean sliderChanged = false;
                  if (activeSlider != -1) {
                    // each slider is 7 shorts: value, step, max, -, limit, horizontal, fast
                    int base = activeSlider * 7;
                    boolean horizontal = sliders[base + 5] == 1;
                    short value = sliders[base];
                    short max = sliders[base + 2];
                    short limit = sliders[base + 4];
                    short step = sliders[base + 1];
                    boolean fast = sliders[base + 6] == 1;
                    short newValue;
                    if (fast) {
                      if (!anyKeyPressed(actionKeys) && !anyKeyPressed(downKeys) && !isKeyPressed(21)) {
                        newValue = value;
                      } else if (value < limit - step) {
                        newValue = (short) Math.min(value + step, limit - 1);
                      } else {
                        newValue = value;
                      }
                      if (anyKeyPressed(upKeys)) {
                        newValue = (short) Math.max(newValue - step, 0);
                      }
                    } else {
                      int[] increaseKeys;
                      if (horizontal) {
                        increaseKeys = rightKeys;
                      } else {
                        increaseKeys = downKeys;
                      }
                      if (anyKeyPressed(increaseKeys)) {
                        if (value < max) {
                          newValue = (short) Math.min(value + 1, max);
                        } else {
                          newValue = value;
                        }
                      } else {
                        int[] decreaseKeys;
                        if (!horizontal) {
                          decreaseKeys = upKeys;
                        } else {
                          decreaseKeys = leftKeys;
                        }
                        if (!anyKeyPressed(decreaseKeys)) {
                          newValue = value;
                        } else {
                          newValue = (short) Math.max(value - 1, 0);
                        }
                      }
                    }
                    sliders[base] = newValue;
                    // The menu is rebuilt only when the value really changed.
                    sliderChanged = value != newValue;
                  }
                  if (sliderChanged) {
                    refreshMenu(currentMenu, currentMenuId);
                  }
                }
                boolean textInput = inputType == 4 || inputType == 8;
                if (inputType == 4) {
                  // The caret blinks every 500 ms, but only while no multi-tap letter is being
                  // composed.
                  if (!multiTapActive && (caretTimer -= 120) < 0) {
                    caretTimer = 500;
                    caretVisible = !caretVisible;
                    refreshState();
                  }
                  // Key 10 toggles case. If a letter is still being composed, it is redrawn in the
                  // new case.
                  if (isKeyPressed(10)) {
                    if (lastTapKey >= 0) {
                      lowerCase = !lowerCase;
                      if (multiTapActive && lastTapKey != -1) {
                        replaceLastLetter(keyLetters[lastTapKey][multiTapIndex]);
                      }
                      multiTapTimer = 1000;
                    }
                  } else if (!isKeyPressed(15) && !isKeyPressed(16)) {
                    if (!isKeyPressed(17)) {
                      for (int key = 0; key < keyLetters.length; key++) {
                        if (isKeyPressed(key)) {
                          // Tapping the same key again within the window cycles its letters. For
                          // example, three taps on "abc2" give 'c'.
                          if (lastTapKey == key && keyLetters[key].length > 1) {
                            multiTapIndex = (multiTapIndex + 1) % keyLetters[key].length;
                            replaceLastLetter(keyLetters[key][multiTapIndex]);
                          } else if (nameInput.length < maxNameLength) {
                            lastTapKey = key;
                            multiTapIndex = 0;
                            multiTapActive = true;
                            char letter = keyLetters[key][0];
                            char[] grown = new char[nameInput.length + 1];
                            System.arraycopy(nameInput, 0, grown, 0, nameInput.length);
                            int length = nameInput.length;
                            if (!lowerCase) {
                              letter = Character.toUpperCase(letter);
                            }
                            grown[length] = letter;
                            nameInput = grown;
                            refreshState();
                          }
                          // Keys with a single letter end composition on the next frame. Others
                          // allow 1000 ms for the next tap.
                          if (keyLetters[key].length <= 1) {
                            multiTapTimer = 1;
                          } else {
                            multiTapTimer = 1000;
                          }
                        }
                      }
                    } else {
                      deleteNameChar();
                    }
                  }
                  // When the tap window runs out, the letter is committed and the caret shows at
                  // once.
                  if (multiTapTimer > 0) {
                    multiTapTimer -= 120;
                    if (multiTapTimer <= 0) {
                      multiTapTimer = 0;
                      lastTapKey = -1;
                      caretTimer = 500;
                      caretVisible = true;
                      multiTapIndex = 0;
                      multiTapActive = false;
                      refreshState();
                    }
                  }
                } else if (inputType == 8) {
                  if (!multiTapActive && (caretTimer -= 120) < 0) {
                    caretTimer = 500;
                    caretVisible = !caretVisible;
                    refreshState();
                  }
                  if (!isKeyPressed(15) && !isKeyPressed(16)) {
                    if (!isKeyPressed(17)) {
                      // Digits are appended only below maxCodeLength. Keys 15 and 16 navigate and
                      // key 17 deletes.
                      if (codeInput.length < maxCodeLength) {
                        for (int key = 0; key < digitKeys.length; key++) {
                          if (isKeyPressed(key)) {
                            char digit = digitKeys[key];
                            char[] grown = new char[codeInput.length + 1];
                            System.arraycopy(codeInput, 0, grown, 0, codeInput.length);
                            grown[codeInput.length] = digit;
                            codeInput = grown;
                            refreshState();
                          }
                        }
                      }
                    } else {
                      deleteDigit();
                    }
                  }
                } else {
                  boolean moved = false;
                  // Text input moves only on keys 16 and 15. Other menus use the held down and up
                  // keys. Input type 512 steps on keys 18 and 6, or 17 and 4.
                  if (textInput && isKeyPressed(16) || !textInput && anyKeyPressed(downKeys) && inputType != 512
                      || inputType == 512 && (isKeyPressed(18) || isKeyPressed(6))) {
                    currentMenu.nextItem();
                    // For selection kind 8, the left softkey follows the item: item id -3 shows no
                    // OK label.
                    if (currentMenu.getId() == 8) {
                      if (currentMenu.getRowActions()[currentMenu.getSelectedIndex()] == -3) {
                        currentMenu.setLeftSoftkey(null, -3);
                      } else {
                        currentMenu.setLeftSoftkey(okLabel, 9);
                      }
                      leftSoftkey = currentMenu.getLeftLabel();
                    }
                    moved = true;
                  } else if ((textInput && isKeyPressed(15)) || (!textInput && anyKeyPressed(upKeys) && inputType != 512)
                      || (inputType == 512 && (isKeyPressed(17) || isKeyPressed(4)))) {
                    currentMenu.previousItem();
                    if (currentMenu.getId() == 8) {
                      if (currentMenu.getRowActions()[currentMenu.getSelectedIndex()] != -3) {
                        currentMenu.setLeftSoftkey(okLabel, 9);
                      } else {
                        currentMenu.setLeftSoftkey(null, -3);
                      }
                      leftSoftkey = currentMenu.getLeftLabel();
                    }
                    moved = true;
                  }
                  if (moved && menuPointerLeft != null && menuPointerRight != null) {
                    menuPointerLeft.active = true;
                    menuPointerRight.active = true;
                    menuPointerLeft.setAnimation(0, 0, 0, true);
                    menuPointerRight.setAnimation(1, 0, 0, true);
                  }
                }
                // The action keys (or key 14 in text input) go back. Key 21 runs the left softkey
                // and key 22 the right one.
                if (textInput && isKeyPressed(14) || !textInput && anyKeyPressed(actionKeys)) {
                  activateSelectedItem();
                } else if (!isKeyPressed(21)) {
                  if (isKeyPressed(22)) {
                    char[] label = rightSoftkey;
                    int action = currentMenu.softkeyAction(label);
                    // Softkey action codes: -3 does nothing, -2 goes back, -1 runs the menu
                    // command, and any other value opens that menu.
                    if (action != -3) {
                      if (action != -2) {
                        if (action == -1) {
                          onMenuAction(currentMenu, currentMenuId, label);
                        } else {
                          changeState(action);
                        }
                      } else {
                        activateSelectedItem();
                      }
                    }
                  }
                } else {
                  char[] label = leftSoftkey;
                  int action = currentMenu.softkeyAction(label);
                  if (action != -3) {
                    if (action != -2) {
                      if (action == -1) {
                        onMenuAction(currentMenu, currentMenuId, label);
                      } else {
                        changeState(action);
                      }
                    } else {
                      activateSelectedItem();
                    }
                  }
                }
              }
              int timeout = currentMenu.getTimeout();
              // Timeouts and ticks act only in states 4 and 5.
              if (timeout != -1 && menuTime > timeout) {
                int menuId = currentMenuId;
                int currentState = currentScreen();
                if (currentState == 4 || currentState == 5) {
                  menuTimedOut(menuId);
                }
              }
              int interval = currentMenu.getTickInterval();
              if (interval != -1 && menuTickTime > interval) {
                menuTickTime -= interval;
                int menuId = currentMenuId;
                int currentState = currentScreen();
                if (currentState == 4 || currentState == 5) {
                  // Menus 3 and 4 toggle the blink flag on each tick. Menu 1 counts down, then
                  // saves and moves on, or opens menu 29 if a save fails.
                  if (menuId != 3 && menuId != 4) {
                    if (menuId == 1) {
                      menuCountdown--;
                      if (menuCountdown < 0) {
                        if (saveSettings(-1) && saveProgress(-1)) {
                          if (hasCommunity()) {
                            if (getPlayerName(false).length == 0) {
                              startRequest(31, 36);
                              communityView.signIn(communityListener);
                            } else {
                              changeState(31);
                            }
                          } else {
                            changeState(3);
                          }
                        } else {
                          changeState(29);
                        }
                      } else {
                        currentMenu.setTitle(buildCountdownText());
                      }
                    }
                  } else {
                    blinkOn = !blinkOn;
                  }
                }
              }
              if (menuPointerLeft != null && menuPointerRight != null) {
                if (!menuPointerLeft.finished) {
                  menuPointerLeft.tick(120);
                }
                if (!menuPointerRight.finished) {
                  menuPointerRight.tick(120);
                }
              }
              break;
            }
            case 7:
              try {
                needsRedraw = false;
                screen:
                switch (screenMode) {
                  case 0:
                    if (!isKeyPressed(21) && !anyKeyPressed(actionKeys)) {
                      break;
                    }
                    resumeTimer(0);
                    if (bossLevel) {
                      resumeTimer(7);
                    }
                    setScreenMode(7);
                    break;
                  case 1:
                  case 2:
                  case 3:
                  case 13: {
                    boolean next = false;
                    if (!isKeyPressed(21) && !anyKeyPressed(actionKeys)) {
                      if (anyKeyPressed(upKeys)) {
                        if (scrollTextTop > 0) {
                          scrollTextTop--;
                        }
                      } else if (anyKeyPressed(downKeys)) {
                        // scrollTextTop stays within 0..lines - scrollTextVisibleLines.
                        if (scrollTextTop < scrollTextLines.length - scrollTextVisibleLines) {
                          scrollTextTop++;
                        }
                      } else if (isKeyPressed(22)) {
                        next = true;
                      }
                    } else if (scrollTextTop < scrollTextLines.length - scrollTextVisibleLines) {
                      if (scrollTextTop < scrollTextLines.length - scrollTextVisibleLines) {
                        scrollTextTop++;
                      }
                    } else {
                      next = true;
                    }
                    if (next) {
                      switch (screenMode) {
                        case 1:
                          setScreenMode(2);
                          break;
                        case 2:
                          setScreenMode(3);
                          break;
                        case 3:
                          setScreenMode(4);
                          break;
                        case 13:
                          // Page 0 of screen 13 with no chapter shows a second page before screen
                          // 15.
                          if (storyPage == 0 && chapterOf(currentLevel()) == -1) {
                            storyPage++;
                            setScreenMode(13);
                            break;
                          }
                          if (chapterOf(currentLevel()) != -1) {
                            int nextState;
                            if (hasCommunity() && !communityReady) {
                              nextState = 3;
                            } else {
                              nextState = 8;
                            }
                            replaceScreen(nextState);
                          } else {
                            setScreenMode(15);
                          }
                          storyPage = 0;
                          break;
                        default:
                          break;
                      }
                    }
                    break;
                  }
                  // Screen 4 resets all per-level state and builds a new board, then moves to
                  // screen 7.
                  case 4: {
                    levelWon = false;
                    levelLost = false;
                    for (int cell = 0; cell < board.columns * board.rows; cell++) {
                      board.clearCell(cell);
                    }
                    board.clearEffects();
                    boardDirty = true;
                    panelDirty = true;
                    levelBonusTotal = 0;
                    coinsSpentInLevel = 0;
                    levelMatches = 0;
                    chainLength = 0;
                    maxChain = 0;
                    bossTurns = 0;
                    bossPowerCount = 0;
                    bossPower = -1;
                    bonusEarned = 0;
                    playerBonus = 0;
                    opponentBonus = 0;
                    totalMatches = 0;
                    introShown = false;
                    int coinsAtStart;
                    if (gameMode == 2) {
                      coinsAtStart = startCoins;
                    } else {
                      coinsAtStart = 0;
                    }
                    setCoins(coinsAtStart);
                    powerUsedInLevel = false;
                    opponentPanelDirty = true;
                    timeWarningPlayed = false;
                    powerActive = false;
                    playerCaptures = 0;
                    opponentCaptures = 0;
                    int level = currentLevel();
                    // Power slots unlock by chapter: in chapter 1, slots 0 and 1 hold powers 0 and
                    // 1, and slot 2 is -1, which means empty.
                    for (int slot = 0; slot < 3; slot++) {
                      if (slot > chapterOf(level)) {
                        powerSlots[slot] = -1;
                      } else {
                        powerSlots[slot] = slot;
                      }
                    }
                    for (int type = 0; type < jewelTypes.length; type++) {
                      jewelWeights[type] = 100;
                    }
                    // Up to level 11, jewel type 2 has zero weight. The last type's weight comes
                    // from byte 3 of the level record.
                    if (currentLevel() <= 11) {
                      jewelWeights[2] = 0;
                    }
                    jewelWeights[jewelTypes.length - 1] = levelData[level * 8 + 3];
                    board.generate(tileLayouts, levelData[level * 8], jewelWeights, jewelTypes.length);
                    playerShare = 0;
                    opponentShare = 0;
                    cascadesAllowed = true;
                    redrawAll = true;
                    int boss = bossForLevel(level);
                    bossLevel = boss != 0;
                    playerEnabled = true;
                    turn = 0;
                    if (bossLevel) {
                      if (levelData[currentLevel() * 8 + 6] > 0) {
                        turn = 1;
                        bossTurns++;
                      } else {
                        turn = 0;
                      }
                      startSlide(0, -12, 6, true, 0, 0);
                      startSlide(0, 0, 6, false, 0, 500);
                      startSlide(1, 376, 6, true, 0, 0);
                      startSlide(1, 364, 6, false, 0, 500);
                      restartTimer(7);
                      restartTimer(8);
                      board.setBoss(boss - 1);
                    }
                    // Clears flag 0x2000 and sets flag 8. Boss levels replace the 0x4007 bits with
                    // the boss's rule, taken from bossData entry 4.
                    levelFlags &= ~0x2000;
                    levelFlags |= 8;
                    if (bossLevel) {
                      levelFlags &= ~0x4007;
                      levelFlags |= bossData[boss - 1][4];
                    }
                    int levelNow = currentLevel();
                    boolean fixedLayout;
                    if (isTutorialActive()) {
                      fixedLayout = levelNow < 2;
                    } else {
                      fixedLayout = false;
                    }
                    // The first two tutorial levels keep their generated layout without shuffling.
                    if (!fixedLayout) {
                      board.shuffle();
                    }
                    board.fillEmpty();
                    board.findMoves(hintMoves);
                    moveMade = false;
                    int center = board.cellIndex(board.columns >> 1, board.rows >> 1);
                    int start = board.nearestMove(center, 0, true);
                    cursorX = start % board.columns;
                    cursorY = start / board.columns;
                    restartTimer(0);
                    restartTimer(1);
                    restartTimer(2);
                    restartTimer(6);
                    restartTimer(3);
                    setScore(0);
                    pendingPoints = 0;
                    cursorLocked = false;
                    board.resetCursor();
                    dropState = 2;
                    hintFlashing = false;
                    hintFlashCount = 0;
                    board.clearCell(hintPair[0]);
                    board.clearCell(hintPair[1]);
                    // For a height of 416, rowStep is 84, so the drop speed is 84*5 + 84*15 =
                    // 1680.
                    int rowStep = getHeight() / 5 + 1;
                    board.setDropSpeed(2, rowStep * 5 + rowStep * 3 * 5);
                    dropRow = board.rows - 1;
                    board.startDrop(2, dropState * 5, dropRow);
                    refreshBoard();
                    board.layout();
                    cellSprites = new BitmapFont[board.columns * board.rows];
                    boardCursor = new BitmapFont(commonGraphics, 5, true);
                    boardCursor.setLoopMode(1);
                    powerCursor = new BitmapFont(commonGraphics, 8, true);
                    powerCursor.setLoopMode(1);
                    board.startLevel();
                    BitmapFont font = mainFont;
                    int widest = 0;
                    for (int slot = 0; slot < 3; slot++) {
                      char[] name = getText(29 + powerSlots[slot]);
                      int width = mainFont.charsWidth(name, 0, name.length);
                      if (widest < width) {
                        widest = width;
                      }
                    }
                    int iconWidth = interfaceGraphics.frameRect(8)[2];
                    // The panel width allows for three digit-widths of "9" plus the widest power
                    // name and the icon.
                    char[] digits = Integer.toString(9).toCharArray();
                    int digitWidth = font.charsWidth(digits, 0, digits.length);
                    panelWidth = iconWidth + (digitWidth + ((digitWidth << 1) + widest));
                    if (!bossLevel) {
                      playerPanel = interfaceGraphics.frameRect(1);
                      // 176 is half the 352-pixel width. Frame offsets are relative to the centre,
                      // and vertically to the middle of the area above the board.
                      playerPanel[0] = 176 + playerPanel[0];
                      playerPanel[1] = (boardY - bottomBarHeight >> 1) + playerPanel[1];
                      opponentPanel = interfaceGraphics.frameRect(2);
                      opponentPanel[0] = 176 + opponentPanel[0];
                      opponentPanel[1] = (boardY - bottomBarHeight >> 1) + opponentPanel[1];
                    } else {
                      playerPanel = interfaceGraphics.frameRect(0);
                      playerPanel[0] = 176 + playerPanel[0];
                      playerPanel[1] = (boardY - bottomBarHeight >> 1) + playerPanel[1] + (tileSize >> 1);
                      opponentPanel = interfaceGraphics.frameRect(3);
                      opponentPanel[0] = 176 + opponentPanel[0];
                      opponentPanel[1] = (boardY - bottomBarHeight >> 1) + opponentPanel[1] + (tileSize >> 1);
                    }
                    findHint();
                    setScreenMode(7);
                    break;
                  }
                  case 5: {
                    if (!isKeyPressed(21) && !anyKeyPressed(actionKeys)) {
                      break;
                    }
                    resumeTimer(0);
                    if (isTutorialActive()) {
                      if (currentLevel() != 0) {
                        if (currentLevel() == 1) {
                          if (startTutorial(5)) {
                            int level = currentLevel();
                            int[][] cells = {{tutorialCells[level][0], tutorialCells[level][1]}};
                            board.markCells(cells);
                            addTutorialSprite(tutorialGraphics, 0, 1,
                                boardX + tutorialCells[level][0] * tileSize + (tileSize >> 1),
                                boardY + tutorialCells[level][1] * tileSize + tileSize, 5);
                          }
                        } else if (currentLevel() == 12 && startTutorial(9)) {
                          addTutorialCaption(tutorialGraphics, 8, 1,
                              boardX + tutorialCells[2][0] * tileSize + (tileSize >> 1),
                              boardY + tutorialCells[2][1] * tileSize + tileSize, 9, getText(131360));
                          restartTimer(9);
                        }
                      } else if (startTutorial(0)) {
                        addTutorialSprite(tutorialGraphics, 4, 1, boardX + cursorX * tileSize,
                            boardY + cursorY * tileSize, 0);
                      }
                    }
                    setScreenMode(7);
                    if (turn != 0) {
                      if (turn == 1) {
                        startSlide(0, -12, 12, false, 0, 320);
                        startSlide(1, 352, 0, false, 0, 320);
                      }
                    } else {
                      startSlide(0, 0, 0, false, 0, 320);
                      startSlide(1, 364, 12, false, 0, 320);
                    }
                    restartTimer(7);
                    if (isTutorialActive() && !turnHintShown && screenMode == 7 && currentLevel() == 0) {
                      showMessageDialog(getText(131369));
                    }
                    break;
                  }
                  case 6:
                    if (!isKeyPressed(21) && !anyKeyPressed(actionKeys)) {
                      break;
                    }
                    resumeTimer(0);
                    setScreenMode(endScreen);
                    sceneBehindMessage = false;
                    if (activeTutorial == 10) {
                      int x = cellX(tutorialMoveCells[0]) + (tileSize >> 1);
                      int y = cellY(tutorialMoveCells[0]);
                      addTutorialCaption(tutorialGraphics, 1, 1, x, y, 10, getText(131366));
                      restartTimer(9);
                      updateEffects(120);
                    }
                    break;
                  case 7:
                    if (awardPage > 0) {
                      setScreenMode(10);
                    }
                    // The level intro dialog is shown once, after the first drop has finished.
                    if (!introShown && dropState == 0) {
                      boolean shown = false;
                      if (!bossLevel) {
                        if (currentLevel() == 1) {
                          shown = true;
                          setDialogText(getText(93), null);
                        }
                        if (currentLevel() == 12) {
                          setDialogText(getText(94), null);
                          shown = true;
                        }
                      } else {
                        char[] text;
                        char[][] arguments;
                        if ((levelFlags & 0x4007) == 1) {
                          arguments = new char[2][];
                          arguments[0] = Integer.toString(bossGoal()).toCharArray();
                          arguments[1] = getText(97 + board.targetJewel);
                          text = getText(95);
                        } else {
                          text = getText(96);
                          arguments = null;
                        }
                        setDialogText(text, arguments);
                        shown = true;
                      }
                      if (shown) {
                        rightSoftkey = null;
                        setScreenMode(5);
                      }
                      introShown = true;
                    }
                    if (!isKeyPressed(22)) {
                      // With a limit in minutes m, the warning sound plays after m * 45000 ms
                      // (75%), the level is lost at m * 60000, and the tutorial hint appears after
                      // m * 15000 (25%).
                      if (soundOn && !timeWarningPlayed && elapsedTime(TIMER_RUN) > levelData[currentLevel() * 8 + 2] * 45000
                          && !bossLevel) {
                        if (soundOn) {
                          stopCurrentSound();
                          playSound(3, 0);
                        }
                        timeWarningPlayed = true;
                      }
                      if (!bossLevel && elapsedTime(TIMER_RUN) >= levelData[currentLevel() * 8 + 2] * 60000 && phase != STATE_GAMEOVER) {
                        finishLevel(12);
                      }
                      if (isTutorialActive() && !bossLevel && elapsedTime(TIMER_RUN) >= levelData[currentLevel() * 8 + 2] * 15000
                          && phase != STATE_GAMEOVER && timeHintPending && activeTutorial == -1 && startTutorial(4)) {
                        int[] timerFrame = interfaceGraphics.frameRect(2);
                        int top = boardY - bottomBarHeight >> 1;
                        addTutorialCaption(tutorialGraphics, 8, 1, 176, top + (timerFrame[3] >> 1), 4,
                            getText(131359));
                        restartTimer(9);
                        timeHintPending = false;
                      }
                      board.update(20, 20);
                      int currentPhase = phase;
                      // The player moves only on their own turn after the drop. On boss levels the
                      // phase must also be 0 with the board idle; elsewhere, fire is blocked while
                      // busy.
                      if (dropState == 0 && phase != STATE_GAMEOVER
                          && (turn == 0 && playerEnabled)
                          && (bossLevel && currentPhase == 0 && !board.busy || !bossLevel)) {
                        boolean up = isKeyPressed(2) || isKeyPressed(15);
                        boolean down = isKeyPressed(8) || isKeyPressed(16);
                        boolean left = isKeyPressed(4) || isKeyPressed(17);
                        boolean right = isKeyPressed(6) || isKeyPressed(18);
                        boolean fire = isKeyPressed(5) || isKeyPressed(14);
                        if (moveMade) {
                          fire = false;
                        }
                        if (!bossLevel && (currentPhase != 0 || board.busy)) {
                          fire = false;
                        }
                        moveCursor(up, down, left, right, fire);
                      }
                      if (isTutorialActive() && elapsedTime(9) > 5000) {
                        switch (activeTutorial) {
                          case 3:
                            completeTutorial(3);
                            startTutorial(-1);
                            break;
                          case 7:
                            completeTutorial(7);
                            startTutorial(-1);
                            break;
                          case 9:
                            completeTutorial(9);
                            startTutorial(-1);
                            break;
                          case 6:
                            completeTutorial(6);
                            startTutorial(-1);
                            break;
                          case 4:
                            completeTutorial(4);
                            startTutorial(-1);
                            break;
                          case 10:
                            completeTutorial(10);
                            startTutorial(-1);
                            break;
                          default:
                            break;
                        }
                      }
                      switch (currentPhase) {
                        case 0: {
                          int nextPhase;
                          if (turn == 0 && playerEnabled) {
                            // After 5 s without a move the hint flashes twice, 200 ms apart, and
                            // then the timer restarts.
                            if (elapsedTime(1) >= 5000 + 200 * hintFlashCount) {
                              if (hintFlashCount == 0 && soundOn) {
                                stopCurrentSound();
                                playSound(9, 0);
                              }
                              boolean flash;
                              if (hintFlashCount >= 2) {
                                restartTimer(1);
                                hintFlashCount = 0;
                                flash = false;
                              } else {
                                flash = true;
                                hintFlashCount++;
                              }
                              hintFlashing = flash;
                            }
                            if (hintFlashing && elapsedTime(1) < 5000 + 200 * (hintFlashCount - 1) + 100) {
                              board.highlight(hintPair[0], hintPair[1], 2);
                            }
                            // Key 21 opens the power screen only when the board is idle and no
                            // swap is matching.
                            if (!board.checkMatches(true) && !powerActive) {
                              if (dropState == 0 && !board.busy && !board.isAnimating(board.selection)
                                  && isKeyPressed(21)) {
                                setScreenMode(14);
                                if (isTutorialActive()) {
                                  if (activeTutorial != 6) {
                                    if (tutorialSeen[6]) {
                                      tutorialSeen[6] = false;
                                      showTutorialText(131351);
                                    }
                                  } else {
                                    completeTutorial(6);
                                    startTutorial(-1);
                                    showTutorialMessage(131352, true);
                                  }
                                }
                              }
                            } else {
                              if (!powerActive && isTutorialActive()) {
                                switch (activeTutorial) {
                                  case 2:
                                    completeTutorial(2);
                                    startTutorial(-1);
                                    break;
                                  case 1:
                                    completeTutorial(1);
                                    startTutorial(-1);
                                    break;
                                  case 8:
                                    completeTutorial(8);
                                    startTutorial(-1);
                                    break;
                                  case 5:
                                    completeTutorial(5);
                                    startTutorial(-1);
                                    break;
                                  default:
                                    break;
                                }
                              }
                              moveMade = true;
                              if (!powerActive) {
                                nextPhase = 1;
                              } else {
                                nextPhase = 3;
                              }
                              setPhase(nextPhase);
                            }
                          } else if (!moveMade && !powerActive) {
                            // Any other turn hands control to the opponent's move search in phase
                            // 9.
                            setPhase(9);
                          } else if (board.checkMatches(false) || powerActive) {
                            moveMade = true;
                            if (!board.active) {
                              if (powerActive) {
                                nextPhase = 3;
                              } else {
                                nextPhase = 1;
                              }
                            } else {
                              nextPhase = 4;
                              board.active = false;
                            }
                            setPhase(nextPhase);
                          }
                          if (!moveMade && !board.busy) {
                            break;
                          }
                          restartTimer(1);
                          hintFlashing = false;
                          break;
                        }
                        case 1: {
                          boolean playerTurn = turn == 0 && playerEnabled;
                          // On boss levels the opponent's own moves settle only part of the board.
                          board.settle(true, playerTurn || !bossLevel);
                          if (board.resolve(playerTurn, bossLevel, cascadesAllowed, true)) {
                            setScore(pendingPoints + score);
                            pendingPoints = 0;
                            if (soundOn) {
                              stopCurrentSound();
                              playSound(1, 0);
                            }
                            setPhase(3);
                            if (bossLevel) {
                              opponentPanelDirty = true;
                            }
                            totalMatches++;
                            levelMatches++;
                            if (isTutorialActive() && board.pendingPower != -1 && !matchHintShown) {
                              showTutorialText(131354);
                              matchHintShown = true;
                            }
                            break;
                          }
                          if (board.active) {
                            board.active = false;
                            setPhase(4);
                            break;
                          }
                          setPhase(5);
                          break;
                        }
                        case 3:
                          // A chosen power is applied once. Case 2 may take several frames; until
                          // explode reports done, the phase does not advance.
                          if (powerActive && !powerApplied) {
                            boolean done = true;
                            boolean fullEffect = !(bossLevel && (bossType() == 1 || bossType() == 0));
                            switch (powerSlots[selectedPower]) {
                              case 0: {
                                int bits = board.getBits(board.cellIndex(cursorX, cursorY), 0, 7);
                                if (board.applyPower(fullEffect) && bits != 7) {
                                  board.addEffect(2, 8, 2);
                                }
                                break;
                              }
                              case 1: {
                                int[] bounds = neighbourBounds(board.cellIndex(cursorX, cursorY));
                                for (int x = bounds[0]; x <= bounds[2]; x++) {
                                  int frame = 10;
                                  if (bounds[0] != bounds[2]) {
                                    if (x != bounds[0]) {
                                      if (x == bounds[2]) {
                                        frame = 14;
                                      }
                                    } else {
                                      frame = 11;
                                    }
                                  } else {
                                    frame = 15;
                                  }
                                  if (board.getBits(board.cellIndex(x, cursorY), 0, 7) != 7) {
                                    board.addLineEffect(x, cursorY, x, cursorY, 3, 10, 2, frame);
                                  }
                                }
                                for (int y = bounds[1]; y <= bounds[3]; y++) {
                                  int frame = 5;
                                  if (bounds[1] != bounds[3]) {
                                    if (y != bounds[1]) {
                                      if (y == bounds[3]) {
                                        frame = 13;
                                      }
                                    } else {
                                      frame = 7;
                                    }
                                  } else {
                                    frame = 15;
                                  }
                                  if (board.getBits(board.cellIndex(cursorX, y), 0, 7) != 7) {
                                    board.addLineEffect(cursorX, y, cursorX, y, 3, 10, 2, frame);
                                  }
                                }
                                board.applyPower(fullEffect);
                                break;
                              }
                              case 2:
                                done = board.explode(5, fullEffect);
                                break;
                              default:
                                break;
                            }
                            if (!done) {
                              break;
                            }
                            powerApplied = true;
                          } else {
                            if (board.pendingPower != -1) {
                              if (board.powerPending) {
                                board.applyPower(false);
                              }
                              // A pending match power waits until effect 25 is seen, then clears
                              // it and continues falling.
                              if (board.hasEffect(-1, 25, 33554432, false)) {
                                board.clearEffect(-1);
                                setPhase(4);
                              }
                              break;
                            }
                            if (board.powerPending) {
                              board.applyPower(false);
                            }
                          }
                          setPhase(4);
                          break;
                        case 4:
                          if (!board.step(true)) {
                            setPhase(1);
                          }
                          break;
                        case 5: {
                          boolean ended = false;
                          if (!bossLevel) {
                            if (isTutorialActive()) {
                              if (coins > 0 && startTutorial(6)) {
                                char[] label = leftSoftkey;
                                int x = 10 + softkeyFont.charsWidth(label, 0, label.length) / 2;
                                int y = 416 - softkeyBarHeight();
                                addTutorialCaption(tutorialGraphics, 1, 1, x, y, 6, getText(131357));
                                restartTimer(9);
                              } else if (board.hasMoveFor(tutorialMoveCells, 0) && activeTutorial == -1 && startTutorial(10)) {
                                showTutorialText(131364);
                              } else if (activeTutorial == -1 && startTutorial(3)) {
                                int top = boardY - bottomBarHeight >> 1;
                                int x = 176 + timerLabelX;
                                int y = top + timerLabelY + mainFont.getHeight();
                                addTutorialCaption(tutorialGraphics, 8, 1, x, y, 3, getText(131358));
                                restartTimer(9);
                              }
                            }
                            int[] types = {-1};
                            int[] counts = new int[types.length];
                            board.countTiles(types, counts, null);
                            // A normal level is won when no jewels of type -1 remain and no moves
                            // are left.
                            if (counts[0] == 0 && board.remainingMoves() == 0) {
                              ended = true;
                              finishLevel(11);
                            }
                          } else {
                            switch (levelFlags & 0x4007) {
                              case 1:
                                if (isTutorialActive() && playerCaptures > 0 && startTutorial(7)) {
                                  addTutorialCaption(tutorialGraphics, 8, 1, 176 + playerLabelX,
                                      (boardY - bottomBarHeight >> 1) + playerLabelY + baseFont.getHeight()
                                          + (baseFont.getHeight() >> 1), 7, getText(131355));
                                  restartTimer(9);
                                }
                                if (playerCaptures < bossGoal()) {
                                  if (opponentCaptures >= bossGoal()) {
                                    ended = true;
                                    finishLevel(12);
                                  }
                                  break;
                                }
                                ended = true;
                                finishLevel(11);
                                break;
                              case 4: {
                                int[] types = {0, 1, 2};
                                int[] counts = new int[types.length];
                                board.countTiles(types, counts, null);
                                int mine = counts[0];
                                int neutral = counts[1];
                                int theirs = counts[2];
                                // Boss share rule: whoever owns at least 70% of the counted jewels
                                // ends the level; the player is checked first.
                                int minePercent = 100 * mine / (mine + theirs + neutral);
                                int theirsPercent = 100 * theirs / (mine + theirs + neutral);
                                if (minePercent < 70) {
                                  if (theirsPercent >= 70) {
                                    ended = true;
                                    finishLevel(12);
                                  }
                                  break;
                                }
                                ended = true;
                                finishLevel(11);
                                break;
                              }
                              default:
                                break;
                            }
                          }
                          // The 0x2000 and 0x1000 flags force a win or a loss once, and are then
                          // cleared.
                          if ((levelFlags & 0x2000) != 0) {
                            levelFlags &= ~0x2000;
                            ended = true;
                            finishLevel(11);
                          }
                          if ((levelFlags & 0x1000) != 0) {
                            ended = true;
                            levelFlags &= ~0x1000;
                            finishLevel(12);
                          }
                          if (!ended) {
                            setPhase(6);
                          }
                          break;
                        }
                        case 6:
                          cascadesAllowed = true;
                          // With no moves left the board reshuffles in phase 7 for 500 ms, then
                          // resolves with cascades off.
                          if (!board.findMoves(hintMoves)) {
                            setPhase(7);
                            if (soundOn) {
                              stopCurrentSound();
                              playSound(10, 0);
                            }
                            break;
                          }
                          setPhase(8);
                          break;
                        case 7:
                          if (elapsedTime(10) >= 500) {
                            cascadesAllowed = false;
                            setPhase(1);
                            showMessageDialog(getText(131307));
                            break;
                          }
                          board.animateShuffle();
                          break;
                        case 8:
                          cascadesAllowed = true;
                          if (moveMade) {
                            if (bossLevel) {
                              int[] types = {0, 1, 2};
                              int[] counts = new int[types.length];
                              board.countTiles(types, counts, null);
                              int mine = counts[0];
                              int neutral = counts[1];
                              int theirs = counts[2];
                              // Each turn's shares of owned jewels build up playerShare and
                              // opponentShare.
                              int minePercent = mine * 100 / (theirs + (mine + neutral));
                              int theirsPercent = theirs * 100 / (theirs + (mine + neutral));
                              playerShare += minePercent;
                              opponentShare += theirsPercent;
                              if (turn == 0) {
                                turn = 1;
                                if (playerEnabled && bossType() != 1 && bossType() != 0) {
                                  bossTurns++;
                                  // The boss gains a power when the player leads by 30 points or
                                  // more (at most once), or with a 50% chance on its second turn.
                                  if (theirsPercent < minePercent && minePercent - theirsPercent >= 30
                                      && bossPowerCount < 2) {
                                    bossPowerCount += 2;
                                    bossPower = chapterOf(currentLevel());
                                  } else if (bossTurns == 2 && Math.abs(random.nextInt() % 100) < 50) {
                                    bossPowerCount++;
                                    bossPower = 0;
                                  }
                                }
                                startSlide(0, -12, 12, false, 420, 640);
                                startSlide(1, 352, 0, false, 0, 640);
                                boardCursor = new BitmapFont(commonGraphics, 6, true);
                                boardCursor.setLoopMode(1);
                                cursorTransition = new BitmapFont(commonGraphics, 7, true);
                                cursorTransition.setLoopMode(0);
                                restartTimer(7);
                                if (isTutorialActive() && !turnHintShown && currentLevel() == 0) {
                                  showMessageDialog(getText(131370));
                                  turnHintShown = true;
                                }
                              } else if (turn == 1) {
                                turn = 0;
                                startSlide(0, 0, 0, false, 0, 640);
                                startSlide(1, 364, 12, false, 420, 640);
                                boardCursor = new BitmapFont(commonGraphics, 5, true);
                                boardCursor.setLoopMode(1);
                                cursorTransition = new BitmapFont(commonGraphics, 7, true);
                                cursorTransition.setLoopMode(0);
                                restartTimer(7);
                              }
                            }
                            moveMade = false;
                          }
                          if (checkUnlocks()) {
                            setScreenMode(8);
                          }
                          setPhase(11);
                          powerActive = false;
                          break;
                        case 9:
                          // the opponent rates every possible move, then picks one by skill
                          if (introShown) {
                            // The first pass only counts the moves and allocates the scores.
                            // Scoring starts on the next frame.
                            if (moveScores == null) {
                              if (bossPower == -1) {
                                int count = 0;
                                // hintMoves holds pairs of cells ended by -1. For example, 6 bytes
                                // before the -1 means 3 moves.
                                for (int index = 0; index < hintMoves.length && hintMoves[index] != -1; index += 2) {
                                  count++;
                                }
                                moveScores = new int[count];
                                hintIndex = 0;
                                break;
                              }
                              bossMoves = board.computeBossMoves();
                              moveScores = new int[bossMoves.length];
                              hintIndex = 0;
                              break;
                            }
                            while (hintIndex < moveScores.length) {
                              if (bossPower == -1) {
                                // Each candidate is played on a saved board state with cascades,
                                // and its score is then read back.
                                board.saveState();
                                board.selectCell(hintMoves[hintIndex << 1]);
                                board.selectCell(hintMoves[(hintIndex << 1) + 1]);
                                board.checkMatches(false);
                                if (board.checkMatches(false)) {
                                  boolean more = board.resolve(turn == 0 && playerEnabled,
                                      bossLevel, cascadesAllowed, false);
                                  while (more) {
                                    if (!board.step(false)) {
                                      board.settle(true, false);
                                      more = board.resolve(turn == 0 && playerEnabled,
                                          bossLevel, cascadesAllowed, false);
                                    }
                                  }
                                }
                                moveScores[hintIndex] = board.moveScore();
                                hintIndex++;
                                continue;
                              }
                              boolean more = true;
                              board.saveState();
                              previewPower(-1, bossPower);
                              board.beginMove();
                              board.applyPower(true);
                              while (more) {
                                if (!board.step(false)) {
                                  board.settle(true, false);
                                  more = board.resolve(turn == 0 && playerEnabled,
                                      bossLevel, cascadesAllowed, false);
                                }
                              }
                              moveScores[hintIndex] = board.moveScore();
                              hintIndex++;
                            }
                            // Counting sort by score, which puts moves in ascending score order.
                            // Scores must lie in 0..99.
                            int[] scoreCounts = new int[100];
                            byte[] sorted = new byte[200];
                            for (int index = 0; index < moveScores.length; index++) {
                              scoreCounts[moveScores[index]]++;
                              if (bossPower == -1) {
                                sorted[moveScores[index] << 1] = hintMoves[index << 1];
                                sorted[(moveScores[index] << 1) + 1] = hintMoves[(index << 1) + 1];
                              } else {
                                sorted[moveScores[index]] = bossMoves[index];
                              }
                            }
                            int position = 0;
                            for (int value = 0; value < 100; value++) {
                              if (scoreCounts[value] != 0) {
                                for (int c = 0; c < scoreCounts[value]; c++) {
                                  if (bossPower == -1) {
                                    moveScores[position >> 1] = value;
                                    hintMoves[position] = sorted[value << 1];
                                    hintMoves[position + 1] = sorted[(value << 1) + 1];
                                    position += 2;
                                  } else {
                                    moveScores[position] = value;
                                    bossMoves[position] = sorted[value];
                                    position++;
                                  }
                                }
                              }
                            }
                            if (bossPower != -1) {
                              hintMoves[position] = -1;
                            }
                            if (bossPower == -1) {
                              // Pick by skill: skill 50 with 11 moves gives 50*10/100 = 5, and
                              // shifting left gives byte index 10 in hintMoves.
                              hintTarget = board.skill() * (moveScores.length - 1) / 100 << 1;
                              if ((levelFlags & 0x4007) == 1) {
                                int firstScoring = 0;
                                while (true) {
                                  if (firstScoring >= moveScores.length) {
                                    firstScoring = -1;
                                    break;
                                  }
                                  if (moveScores[firstScoring] != 0) {
                                    break;
                                  }
                                  firstScoring++;
                                }
                                // In capture mode, a roll above 100 - skill maps into the moves
                                // from the first scoring one upward; otherwise the lowest-scored
                                // move is taken.
                                int roll = Math.abs(random.nextInt()) % 100;
                                if (roll > 100 - board.skill() && firstScoring >= 0) {
                                  hintTarget = (roll - (100 - board.skill())) * (moveScores.length - firstScoring)
                                      / board.skill() + firstScoring << 1;
                                } else {
                                  hintTarget = 0;
                                }
                              }
                            } else if (bossTurns != 2) {
                              if (bossPower != 0) {
                                int[] types = {2, 0};
                                int[] counts = new int[types.length];
                                board.countTiles(types, counts, null);
                                // Boss power target: the difference between type 2 and type 0
                                // counts, scaled by moves / 23 and capped at the last move.
                                hintTarget = Math.abs(counts[0] - counts[1]) * moveScores.length / 23;
                                if (hintTarget >= moveScores.length) {
                                  hintTarget = moveScores.length - 1;
                                }
                              } else {
                                hintTarget = moveScores.length - 1;
                              }
                            } else {
                              byte[] playerMoves = board.playerMoves();
                              hintTarget = Math.abs(random.nextInt()) % playerMoves.length;
                              bossMoves[hintTarget] = playerMoves[hintTarget];
                            }
                            hintSwapReady = false;
                            moveScores = null;
                            setPhase(10);
                          }
                          break;
                        case 10: {
                          // the opponent walks the cursor to its chosen cell and swaps
                          byte[] moves;
                          if (bossPower != -1) {
                            moves = bossMoves;
                          } else {
                            moves = hintMoves;
                          }
                          byte targetCell = moves[hintTarget];
                          // A negative entry marks the end of the list, so target cell 0 is used
                          // and the target is reset.
                          if (targetCell < 0) {
                            targetCell = 0;
                            hintTarget = -1;
                          }
                          byte swapCell = -1;
                          if (bossPower == -1) {
                            swapCell = hintMoves[hintTarget + 1];
                          }
                          // The opponent cursor moves one cell per frame, columns first and then
                          // rows. If moveCursor overshoots or fails, the cursor is set one step
                          // toward the target.
                          int targetX = targetCell % board.columns;
                          int targetY = targetCell / board.columns;
                          if (targetX < cursorX) {
                            int previousX = cursorX;
                            moveCursor(false, false, true, false, false);
                            if (cursorX <= previousX && cursorX >= targetX) {
                              break;
                            }
                            cursorX = previousX - 1;
                            break;
                          }
                          if (targetX > cursorX) {
                            int previousX = cursorX;
                            moveCursor(false, false, false, true, false);
                            if (cursorX >= previousX && cursorX <= targetX) {
                              break;
                            }
                            cursorX = previousX + 1;
                            break;
                          }
                          if (targetY < cursorY) {
                            int previousY = cursorY;
                            moveCursor(true, false, false, false, false);
                            if (cursorY <= previousY && cursorY >= targetY) {
                              break;
                            }
                            cursorY = previousY - 1;
                            break;
                          }
                          if (targetY > cursorY) {
                            int previousY = cursorY;
                            moveCursor(false, true, false, false, false);
                            if (cursorY >= previousY && cursorY <= targetY) {
                              break;
                            }
                            cursorY = previousY + 1;
                            break;
                          }
                          // Next frame after the pick, it moves onto whichever of the four
                          // neighbours is the swap cell. The neighbour order is left, right, up,
                          // down.
                          if (hintSwapReady) {
                            byte[] around = new byte[8];
                            board.neighbours(cursorX, cursorY, around);
                            if (around[0] == swapCell) {
                              moveCursor(false, false, true, false, false);
                            }
                            if (around[1] == swapCell) {
                              moveCursor(false, false, false, true, false);
                            }
                            if (around[2] == swapCell) {
                              moveCursor(true, false, false, false, false);
                            }
                            if (around[3] == swapCell) {
                              moveCursor(false, true, false, false, false);
                            }
                            board.checkMatches(false);
                            moveMade = true;
                            hintTarget = -1;
                            setPhase(0);
                            break;
                          }
                          // A boss power goes to the power screen instead of making a swap.
                          if (bossPower != -1) {
                            moveMade = true;
                            hintTarget = -1;
                            setPhase(0);
                            setScreenMode(14);
                            restartTimer(8);
                            break;
                          }
                          moveCursor(false, false, false, false, true);
                          hintSwapReady = true;
                          break;
                        }
                        case 11:
                          findHint();
                          break;
                        case 12:
                          // End sequences advance one frame every 200 ms. Past the last one,
                          // awards are checked and the result screen is chosen.
                          if (elapsedTime(TIMER_GAMEOVER) > 200) {
                            restartTimer(TIMER_GAMEOVER);
                            endFrame++;
                            if (endFrame >= endSequences.length) {
                              boolean won = endScreen == 11;
                              boolean award = false;
                              if (gameMode == 2) {
                                if (won) {
                                  lossStreak = 0;
                                } else {
                                  lossStreak = lossStreak + 1;
                                }
                                if (!awards[3] && score - bonusEarned >= 10000) {
                                  unlockAward(3);
                                  award = true;
                                }
                                if (!awards[8] && won) {
                                  int level = currentLevel();
                                  if (chapterOf(level) != chapterOf(level + 1)) {
                                    unlockAward(8);
                                    award = true;
                                  }
                                }
                                if (!awards[9] && won && !bossLevel) {
                                  int used = (int) elapsedTime(TIMER_RUN);
                                  int limit = levelData[currentLevel() * 8 + 2] * 60000;
                                  // More than 80% of the time left earns award 9. For example,
                                  // with a 120000 ms limit and 20000 ms used, (100000*100)/120000
                                  // gives 83.
                                  if ((limit - used) * 100 / limit > 80) {
                                    unlockAward(9);
                                    award = true;
                                  }
                                }
                                if (!awards[14] && won && !bossLevel) {
                                  int used = (int) elapsedTime(TIMER_RUN);
                                  int limit = levelData[currentLevel() * 8 + 2] * 60000;
                                  if ((limit - used) * 100 / limit < 5) {
                                    unlockAward(14);
                                    award = true;
                                  }
                                }
                                // Award 13 needs a third loss in a row, because lossStreak must
                                // exceed 2.
                                if (!awards[13] && !won && lossStreak > 2) {
                                  unlockAward(13);
                                  award = true;
                                }
                                if (!awards[10] && bossLevel) {
                                  int mine;
                                  int theirs;
                                  int minePercent;
                                  int theirsScaled;
                                  int divisor;
                                  if ((levelFlags & 0x4007) != 1) {
                                    int[] types = {0, 1, 2};
                                    int[] counts = new int[types.length];
                                    board.countTiles(types, counts, null);
                                    int mineCount = counts[0];
                                    int mineAndNeutral = mineCount + counts[1];
                                    int theirsCount = counts[2];
                                    divisor = mineAndNeutral + theirsCount;
                                    mine = mineCount * 100 / divisor;
                                    minePercent = mineCount * 100 / divisor;
                                    theirs = theirsCount * 100 / divisor;
                                    theirsScaled = theirsCount * 100;
                                  } else {
                                    mine = playerCaptures;
                                    theirs = opponentCaptures;
                                    minePercent = playerCaptures * 100 / bossGoal();
                                    theirsScaled = opponentCaptures * 100;
                                    divisor = bossGoal();
                                  }
                                  int theirsPercent = theirsScaled / divisor;
                                  if (mine > theirs && minePercent - theirsPercent >= 60) {
                                    unlockAward(10);
                                    award = true;
                                  }
                                }
                                if (!awards[15] && bossLevel) {
                                  int mine;
                                  int theirs;
                                  int minePercent;
                                  int theirsScaled;
                                  int divisor;
                                  if ((levelFlags & 0x4007) != 1) {
                                    int[] types = {0, 1, 2};
                                    int[] counts = new int[types.length];
                                    board.countTiles(types, counts, null);
                                    mine = counts[0];
                                    int neutral = counts[1];
                                    theirs = counts[2];
                                    divisor = mine + neutral + theirs;
                                    theirsScaled = theirs * 100;
                                    minePercent = mine * 100 / (mine + neutral + theirs);
                                  } else {
                                    mine = playerCaptures;
                                    theirs = opponentCaptures;
                                    minePercent = playerCaptures * 100 / bossGoal();
                                    theirsScaled = opponentCaptures * 100;
                                    divisor = bossGoal();
                                  }
                                  int theirsPercent = theirsScaled / divisor;
                                  if (theirs > mine && theirsPercent - minePercent >= 60) {
                                    award = true;
                                    unlockAward(15);
                                  }
                                }
                                if (!awards[11] && won) {
                                  // position == count only when the current level is the last one
                                  // with byte 1 equal to zero.
                                  int position = 0;
                                  int count = 0;
                                  for (int level = 0; level < levelTotal(); level++) {
                                    if (levelData[level * 8 + 1] == 0) {
                                      count++;
                                      if (currentLevel() == level) {
                                        position = count;
                                      }
                                    }
                                  }
                                  if (position == count) {
                                    unlockAward(11);
                                    award = true;
                                  }
                                }
                                if ((!awards[12] || !awards[16]) && won) {
                                  int position = 0;
                                  int count = 0;
                                  for (int level = 0; level < levelTotal(); level++) {
                                    if (levelData[level * 8 + 1] > 0) {
                                      count++;
                                      if (currentLevel() == level) {
                                        position = count;
                                      }
                                    }
                                  }
                                  if (position == count) {
                                    if (!awards[12]) {
                                      unlockAward(12);
                                      award = true;
                                    }
                                    if (!awards[16] && !powerUsedEver && !powerUsedInLevel) {
                                      award = true;
                                      unlockAward(16);
                                    }
                                  }
                                }
                                if (!award && !checkUnlocks()) {
                                  award = false;
                                } else {
                                  award = true;
                                }
                              }
                              int nextScreen;
                              if (award) {
                                nextScreen = 9;
                              } else {
                                nextScreen = endScreen;
                              }
                              setScreenMode(nextScreen);
                              break;
                            }
                            board.playSequence(endSequences[endFrame]);
                            if (endFrame == endSequences.length - 1) {
                              board.powerPending = false;
                            }
                          }
                          break;
                        default:
                          break;
                      }
                      updateEffects(120);
                      // Drop state machine: 2 drops the row in, then -1 drops it out, then moves
                      // up one row; 0 means the drop is done. On boss levels it waits for the
                      // slides to end.
                      if (dropState != 0 && (!bossLevel || bossLevel && slidesDone())) {
                        restartTimer(1);
                        if (dropState <= 0) {
                          if (dropState <= -1) {
                            if (!board.isDropping(dropRow)) {
                              dropRow--;
                              if (dropRow < 0) {
                                dropState = 0;
                              } else {
                                dropState = 2;
                                board.startDrop(2, dropState * 5, dropRow);
                              }
                            }
                          } else {
                            dropState--;
                            board.startDrop(3, -dropState * 5, dropRow);
                          }
                        } else if (!board.isDropping(dropRow)) {
                          dropState = -1;
                          board.startDrop(3, -dropState * 5, dropRow);
                        }
                      }
                      if (bossLevel) {
                        // each slide is 8 ints: x, y, fromX, fromY, toX, toY, start, duration
                        int now = (int) elapsedTime(7);
                        for (int slide = 0; slide < 2; slide++) {
                          int base = slide * 8;
                          int durationIndex = base + 7;
                          if (slideData[durationIndex] != -1) {
                            int startIndex = base + 6;
                            if (now < slideData[startIndex] + slideData[durationIndex]) {
                              if (now - slideData[startIndex] <= 0) {
                                continue;
                              }
                              int fromYIndex = base + 3;
                              int fromXIndex = base + 2;
                              int progress = now - slideData[startIndex];
                              int dx = progress * (slideData[base + 4] - slideData[fromXIndex])
                                  / slideData[durationIndex];
                              slideData[base] = slideData[fromXIndex] + dx;
                              int dy = progress * (slideData[base + 5] - slideData[fromYIndex])
                                  / slideData[durationIndex];
                              slideData[base + 1] = slideData[fromYIndex] + dy;
                            } else {
                              slideData[base] = slideData[base + 4];
                              slideData[base + 1] = slideData[base + 5];
                              // A duration of -1 marks the slide as finished, so it is skipped
                              // afterwards.
                              slideData[durationIndex] = -1;
                            }
                            redrawAll = true;
                          }
                        }
                      }
                      updateCellEffects(120);
                      boardCursor.tick(120);
                      if (cursorTransition != null) {
                        if (!cursorTransition.finished) {
                          cursorTransition.tick(120);
                        } else {
                          cursorTransition = null;
                        }
                      }
                      break;
                    }
                    openPauseMenu();
                    break;
                  case 8:
                    if (!isKeyPressed(21) && !anyKeyPressed(actionKeys)) {
                      break;
                    }
                    // Each confirm adds the last remaining bonus and counts down. At 1, play
                    // resumes.
                    setScore(score + awardBonusValues[newAwardCount - 1]);
                    bonusEarned += awardBonusValues[newAwardCount - 1];
                    restartTimer(4);
                    if (newAwardCount <= 1) {
                      newAwardCount = 0;
                      resumeTimer(TIMER_RUN);
                      setScreenMode(7);
                      restartTimer(7);
                      break;
                    }
                    newAwardCount--;
                    redrawAll = true;
                    break;
                  case 9:
                    if (!isKeyPressed(21) && !anyKeyPressed(actionKeys)) {
                      break;
                    }
                    setScore(score + awardBonusValues[newAwardOrder[newAwardCount - 1]]);
                    restartTimer(4);
                    if (newAwardCount <= 1) {
                      newAwardCount = 0;
                      resumeTimer(TIMER_RUN);
                      setScreenMode(endScreen);
                      break;
                    }
                    newAwardCount--;
                    redrawAll = true;
                    break;
                  case 10:
                    if (!isKeyPressed(21) && !anyKeyPressed(actionKeys)) {
                      break;
                    }
                    // Award pages run past awards.length before play resumes.
                    if (awardPage - 1 >= awards.length + 1) {
                      awardPage = 0;
                      resumeTimer(TIMER_RUN);
                      setScreenMode(7);
                      break;
                    }
                    awardPage++;
                    break;
                  case 11:
                    refreshBoard();
                    if (!isKeyPressed(21) && !anyKeyPressed(actionKeys)) {
                      break;
                    }
                    resumeTimer(TIMER_RUN);
                    if (gameMode == 2) {
                      setCurrentLevel(currentLevel() + 1);
                      if (!powerUsedEver && powerUsedInLevel) {
                        powerUsedEver = true;
                      }
                      int chapter = chapterOf(currentLevel());
                      int previousChapter = chapterOf(currentLevel() - 1);
                      // A score is submitted once per win: directly without a community, or only
                      // kept in savedScore while the community is not ready.
                      if (!isDemo() && score != 0 && (hasCommunity() && !communityReady || !hasCommunity())) {
                        char[] name = playerName;
                        int finalScore = careerScore;
                        if (!hasCommunity()) {
                          if (name == null || name.length == 0) {
                            name = "DEFAULT".toCharArray();
                          }
                          submitResult = addHighScore(name, finalScore);
                          savedScore = finalScore;
                          if (submitResult != -1) {
                            saveProgress(-1);
                          }
                        } else {
                          savedScore = finalScore;
                        }
                      }
                      // Staying in the same chapter keeps the level graphics. A new chapter drops
                      // them so the next chapter's set is loaded.
                      if (previousChapter == chapter) {
                        int nextState;
                        if (bossForLevel(currentLevel()) == 0) {
                          playerCharacterGraphics = null;
                          bossGraphics = null;
                          setScreenMode(3);
                          if (!isDemo() && hasCommunity() && !communityReady && score != 0) {
                            nextState = 3;
                            replaceScreen(nextState);
                          }
                        } else {
                          bossGraphics = null;
                          if (!hasCommunity() || communityReady || score == 0 || isDemo()) {
                            nextState = 8;
                          } else {
                            nextState = 3;
                          }
                          replaceScreen(nextState);
                        }
                      } else {
                        levelGraphics = null;
                        playerCharacterGraphics = null;
                        bossGraphics = null;
                        setScreenMode(13);
                      }
                    } else {
                      replaceScreen(2);
                    }
                    setScore(0);
                    break;
                  case 12:
                    refreshBoard();
                    if (isKeyPressed(22)) {
                      resumeTimer(TIMER_RUN);
                      replaceScreen(2);
                    }
                    if (!isKeyPressed(21) && !anyKeyPressed(actionKeys)) {
                      break;
                    }
                    resumeTimer(TIMER_RUN);
                    setScreenMode(4);
                    break;
                  case 14: {
                    board.setBits(hintPair[0], 1, 11, 2048);
                    board.setBits(hintPair[1], 1, 11, 2048);
                    updateCellEffects(120);
                    boolean up = isKeyPressed(2) || isKeyPressed(15);
                    boolean down = isKeyPressed(8) || isKeyPressed(16);
                    boolean left = isKeyPressed(4) || isKeyPressed(17);
                    boolean right = isKeyPressed(6) || isKeyPressed(18);
                    boolean fire = isKeyPressed(5) || isKeyPressed(14);
                    switch (powerMode) {
                      case 0: {
                        if (bossPower != -1 && elapsedTime(8) >= 600) {
                          if (selectedPower != -1 && powerSlots[selectedPower] == bossPower) {
                            fire = true;
                          } else {
                            down = true;
                          }
                          restartTimer(8);
                        }
                        // The power menu cycles with up and down. Confirm or fire picks a slot if
                        // the player can afford it; the boss is driven automatically every 600 ms.
                        boolean confirm = isKeyPressed(21);
                        if (!down) {
                          if (!up) {
                            if (!fire && !confirm || selectedPower == -1) {
                              if (!isKeyPressed(22)
                                  && (!isKeyPressed(14) && !confirm && !isKeyPressed(5) || selectedPower != -1)) {
                                break screen;
                              }
                              board.setPowerCursor(-1, false);
                              leftSoftkey = pauseLabel;
                              setScreenMode(7);
                              break screen;
                            }
                            if (!board.hasPowerTargets() && powerSlots[selectedPower] != 2) {
                              break screen;
                            }
                            boolean affordable = false;
                            if (bossPower == -1) {
                              // Power costs in coins are 3, 6 and 9 for slots 0, 1 and 2. Boss
                              // powers are free.
                              if (selectedPower == 0 && coins >= 3) {
                                affordable = true;
                              } else if (selectedPower == 1 && coins >= 6) {
                                affordable = true;
                              } else if (selectedPower == 2 && coins >= 9) {
                                affordable = true;
                              } else {
                                restartTimer(11);
                              }
                            } else {
                              affordable = true;
                            }
                            if (affordable) {
                              redrawAll = true;
                              powerMode = 1;
                              board.resetCursor();
                              cursorLocked = false;
                              leftSoftkey = pauseLabel;
                              rightSoftkey = cancelLabel;
                            }
                            break screen;
                          }
                          // step forward to the next filled slot, wrapping through "none"
                          selectedPower++;
                          boolean wrap = selectedPower >= 3;
                          while (true) {
                            if (wrap) {
                              selectedPower = -1;
                              wrap = false;
                              continue;
                            }
                            if (selectedPower == -1 || powerSlots[selectedPower] != -1) {
                              break;
                            }
                            selectedPower++;
                            wrap = selectedPower >= 3;
                          }
                          int power;
                          if (selectedPower != -1) {
                            power = powerSlots[selectedPower];
                          } else {
                            power = selectedPower;
                          }
                          previewPower(-1, power);
                          break screen;
                        }
                        // step back to the previous filled slot, wrapping to the last one
                        selectedPower--;
                        boolean inRange = selectedPower >= -1;
                        while (true) {
                          if (inRange) {
                            if (selectedPower != -1 && powerSlots[selectedPower] == -1) {
                              selectedPower--;
                              inRange = selectedPower >= -1;
                              continue;
                            }
                            int power;
                            if (selectedPower != -1) {
                              power = powerSlots[selectedPower];
                            } else {
                              power = selectedPower;
                            }
                            previewPower(-1, power);
                            break screen;
                          }
                          selectedPower = 2;
                          inRange = true;
                        }
                      }
                      case 1: {
                        if (fire) {
                          int cursorCell = board.cellIndex(cursorX, cursorY);
                          // Power 0 cannot fire on a cell whose low bits are 7 unless bits 3 are
                          // set. Power 2 cannot fire on any cell with low bits 7.
                          if (powerSlots[selectedPower] == 0 && board.getBits(cursorCell, 0, 7) == 7
                              && board.getBits(cursorCell, 3, 24) == 0) {
                            fire = false;
                          }
                          if (powerSlots[selectedPower] == 2 && board.getBits(cursorCell, 0, 7) == 7) {
                            fire = false;
                          }
                        }
                        if (bossPower != -1 && elapsedTime(8) >= 600) {
                          fire = true;
                        }
                        int cell = board.cellIndex(cursorX, cursorY);
                        moveCursor(up, down, left, right, false);
                        powerCursor.tick(120);
                        if (up || down || left || right) {
                          previewPower(cell, powerSlots[selectedPower]);
                        }
                        if (fire) {
                          if (bossPower == -1) {
                            if (selectedPower != 0) {
                              if (selectedPower != 1) {
                                if (selectedPower == 2) {
                                  setCoins(coins - 9);
                                }
                              } else {
                                setCoins(coins - 6);
                              }
                            } else {
                              setCoins(coins - 3);
                            }
                          }
                          powerActive = true;
                          board.beginMove();
                          setScreenMode(7);
                          if (powerSlots[selectedPower] == 2) {
                            restartTimer(6);
                          }
                          powerApplied = false;
                          if (soundOn) {
                            stopCurrentSound();
                            playSound(13, 0);
                          }
                        } else if (!isKeyPressed(21)) {
                          if (isKeyPressed(22)) {
                            board.setPowerCursor(-1, false);
                            setScreenMode(7);
                          }
                        } else {
                          powerMode = 0;
                        }
                        if (bossPower != -1 && elapsedTime(8) >= 600) {
                          bossPower = -1;
                          restartTimer(8);
                          board.resetCursor();
                          cursorLocked = false;
                        }
                        break screen;
                      }
                      default:
                        break screen;
                    }
                  }
                  case 15: {
                    if (!isKeyPressed(21) && !anyKeyPressed(actionKeys)) {
                      break;
                    }
                    resetProgress();
                    playerName = new char[0];
                    saveProgress(-1);
                    replaceScreen(2);
                    break;
                  }
                  default:
                    break;
                }
              } catch (Throwable e) {
                System.out.println("preRenderJQ2008Game: " + e.toString());
                e.printStackTrace();
              }
              break;
            case 8:
              if (computeProgress() == -4096) {
                replaceScreen(7);
              }
              break;
            case 10:
              if (computeProgress() == -4096) {
                replaceScreen(4);
              }
              break;
            default:
              break;
          }
        } catch (Throwable e) {
          e.printStackTrace();
        }
        System.currentTimeMillis();
      }
      framesThisSecond++;
      repaint();
      serviceRepaints();
      frameCounter++;
      boolean firstWait;
      // pauseRequest 1 frees images and audio and waits until notified. 3 frees them without
      // waiting. In both cases the timers are shifted by the time spent paused.
      synchronized (this) {
        if (pauseRequest == 1) {
          releaseAllKeys();
          pauseRequest = 2;
          onInterrupted();
          try {
            wait();
          } catch (Exception e) {
          }
          shiftTimers(pauseStartTime, System.currentTimeMillis() - pauseStartTime);
          pauseStartTime = -1;
        } else if (pauseRequest == 3) {
          releaseAllKeys();
          onInterrupted();
          shiftTimers(pauseStartTime, System.currentTimeMillis() - pauseStartTime);
          pauseStartTime = -1;
          pauseRequest = 0;
        }
        firstWait = true;
      }
      // keeps a frame period of 120 ms, sleeping at least once per frame
      while (true) {
        long now = System.currentTimeMillis();
        int delay = (int) (120 - (now - lastFrameTime));
        if (firstWait) {
          delay = Math.max(1, delay);
          firstWait = false;
        }
        if (delay <= 0) {
          lastFrameTime = now;
          char[][] lines = debugLines;
          // Frame count and memory are written to the debug lines only while those lines are
          // switched on by the cheats.
          if (now - lastFpsCheck > 1000) {
            if (lines[0] != null) {
              lines[0] = Integer.toString(framesThisSecond).toCharArray();
            }
            framesThisSecond = 0;
            lastFpsCheck = now;
          }
          if (lines[2] != null) {
            lines[2] = Integer.toString((int) Runtime.getRuntime().totalMemory()).toCharArray();
            lines[1] = Integer.toString((int) Runtime.getRuntime().freeMemory()).toCharArray();
          }
          break;
        }
        try {
          Thread.sleep(delay);
        } catch (Exception e) {
        }
      }
    }
    // Leaving the loop ends the application.
    if (GameMidlet.getInstance() != null) {
      GameMidlet.getInstance().notifyDestroyed();
    }
  }
}
