package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements ScreenListener, Runnable {
  private volatile int pauseRequest;
  public volatile boolean running;
  public static final int[] actionKeys = {14, 5};
  public static final int[] leftKeys = {17, 4};
  public static final int[] rightKeys = {18, 6};
  public static final int[] upKeys = {15, 2};
  public static final int[] downKeys = {16, 8};
  private Object lock;
  private static long[] timerStarts;
  private static long[] timerPauses;
  private static BitmapFont commonGraphics;
  private static BitmapFont levelGraphics;
  private static BitmapFont rupertGraphics;
  private static BitmapFont bossGraphics;
  private static BitmapFont interfaceGraphics;
  public static BitmapFont menuGraphics;
  public static BitmapFont menuPointerLeft;
  public static BitmapFont menuPointerRight;
  public static BitmapFont inGameMenuGraphics;
  public static BitmapFont storyGraphics;
  public static BitmapFont softkeyGraphics;
  public static BitmapFont tutorialGraphics;
  private byte[] hintCells;
  private int loadingLabelWidth;
  private Object keyLock;
  private Vector eventQueue;
  private long lastFrameTime;
  private short[] sliders;
  private Thread gameThread;
  private boolean lowerCase;
  private char[][] languageNames;
  private int[] moveScores;
  private byte[] previousKeyStates;
  private BitmapFont particleSprite;
  private int scrollOffset;
  private long menuTime;
  private boolean settingsLoaded;
  private char[] languageCodes;
  private int animationStep;
  private char[][] debugLines;
  private byte[] cacheBytes;
  private boolean hasCatalogUrl;
  private long menuTickTime;
  private byte[] assetBytes;
  private int selectedCell;
  private long pauseStartTime;
  private int[] bonusValues;
  private int eventQueueHead;
  private byte[] keyStates;
  private boolean demoMode;
  private int[] extraTable;
  private boolean multiTapActive;
  private int savedScore;
  private int[][] endSequences;
  private Vector cheatCodes;
  private int cursorX;
  private int[] bonusOrder;
  private int bonusCount;
  private int chainCount;
  private int levelMatches;
  private int totalMatches;
  private int playerShare;
  private int cursorY;
  private int[] slideData;
  private int selectedPower;
  private int powerMode;
  private int caretTimer;
  private byte[] hintMoves;
  private int boardY;
  private int textScroll;
  private int hintIndex;
  private int countdown;
  private int hintFlashCount;
  private int pendingCheat;
  private int activeSlider;
  private int multiTapTimer;
  private int multiTapIndex;
  private int lastTapKey;
  private int storyPage;
  private int frameCounter;
  private int bonusEarned;
  private int boardX;
  private int hintTarget;
  private boolean hintSwapReady;
  private BitmapFont baseFont;
  private boolean moveMade;
  private BitmapFont digitFont;
  private boolean cascadesAllowed;
  private Image splashLogo;
  private int opponentShare;
  private Random random;
  private boolean redrawAll;
  private Graphics bufferGraphics;
  private int phase;
  private short[] tileLayouts;
  private byte[] jewelWeights;
  private byte[] levelData;
  private short[] chapterSizes;
  private boolean powerActive;
  private boolean powerApplied;
  private int bottomBarHeight;
  private int playerLabelX;
  private int playerLabelY;
  private int opponentLabelX;
  private int opponentLabelY;
  private int iconX;
  private int iconY;
  private int timerLabelX;
  private boolean powerCursorShown;
  private int turn;
  private int[] loadQueue;
  private int loadQueueHead;
  private int[] hintPair;
  private int loadQueueSize;
  private boolean playerEnabled;
  private int loadProgress;
  private int[] opponentPanel;
  private boolean boardDirty;
  private boolean panelDirty;
  private int timerLabelY;
  private boolean scoreDirty;
  private char[][] storyLines;
  private int storyScroll;
  private int storyVisibleLines;
  private boolean introShown;
  private int dropState;
  private int dropRow;
  private int endFrame;
  private int endScreen;
  private BitmapFont turnIndicator;
  private BitmapFont turnTransition;
  private BitmapFont powerCursor;
  private BitmapFont[] cellSprites;
  private byte[] bossMoves;
  private boolean timeHintPending;
  private int[][] tutorialCells;
  private int panelWidth;
  private boolean timeWarningPlayed;
  private int[] playerPanel;
  public BitmapFont mainFont;
  public String errorMessage;
  public int viewX;
  public int viewY;
  public byte[] jewelTypes;
  public boolean[] awards;
  public int bonusLevel;
  public int chainLength;
  public int maxChain;
  public boolean powerUsedInLevel;
  public boolean powerUsedEver;
  public int bonusTime;
  public int menuSelection;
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
  public Image splashImage;
  public boolean blinkOn;
  public boolean matchHintShown;
  public boolean turnHintShown;
  public boolean messagePending;
  public boolean vibrationOn;
  public int startCoins;
  public int coins;
  public int languageIndex;
  public char[] progressData;
  public boolean communityReady;
  public BitmapFont communityScreen;
  public ScreenListener communityListener;
  public int operatorCommunity;
  public BitmapFont currentMenu;
  public int currentMenuId;
  public int maxCodeLength;
  public int maxNameLength;
  public char[][] keyLetters;
  public char[] digitKeys;
  public int submitResult;
  public BitmapFont jewelGraphics;
  public int maxLevelReached;
  public int highScore;
  public int screenMode;
  public boolean hudDirty;
  public boolean hintFlashing;
  public boolean bossLevel;
  public int levelFlags;
  public int playerCaptures;
  public int opponentCaptures;
  public Image backBuffer;
  public short[][] bossData;
  public int finalScore;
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
  public int soundVolume;
  public Object soundLock;
  public boolean soundOn;
  public int currentSound;
  public int soundLoops;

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
          if (getState() == 4 && currentMenuId == 5) {
            if (code.equals("#2946")) {
              int level = 0;
              int chapter = chapterOf(currentLevel());
              // Jumps to the first level of the next chapter. In the last chapter it steps back
              // one, so the level stays in range.
              for (int c = 0; c <= chapter; c++) {
                level += levelsInChapter(c);
              }
              maxLevelReached = Math.max(level, maxLevelReached);
              setCurrentLevel(level);
              if (chapter >= chapterSizes.length - 1) {
                level--;
              }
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
              progressData = null;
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
            bonusTime += 9000;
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
      // All game logic below runs under lock, so other threads that take the same lock never see a
      // half-updated frame.
      synchronized (lock) {
        try {
          int state = getState();
          // The queued load events are worked through for at most 100 ms per frame, so the screen
          // keeps repainting while loading.
          if (0 == 0 && loadQueueSize > 0) {
            long loadStart = System.currentTimeMillis();
            do {
              // loadQueue is a ring buffer: loadQueueHead is the next event to run and
              // loadQueueSize counts the events still waiting.
              int eventId = loadQueue[loadQueueHead];
              switch (eventId) {
                case 0:
                  loadStage(0);
                  break;
                // Event 1 sets up the random source, the default options, the cheat code list, the
                // text entry tables and the texts.
                case 1: {
                  random = new Random();
                  setSoundEnabled(false);
                  vibrationOn = true;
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
                  maxNameLength = 15;
                  maxNameLength = 10;
                  initTexts();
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
                  soundLoops = 0;
                  soundVolume = 1;
                  soundLock = new Object();
                  for (int index = 0; index < sounds.length; index += 2) {
                    // Slots with an empty name are never loaded, so their soundData entry stays
                    // null.
                    if (sounds[index] != "") {
                      boolean loaded = soundData[index >> 1] != null;
                      if (!loaded) {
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
                          // A slot is filled only once, and only while soundSlotFree allows it.
                          if (soundSlotFree(slot) && data != null && soundData[slot] == null) {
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
                  splashImage = loadImage("/splash.png");
                  hasCatalogUrl = ((MIDlet) MidletHolder.get()).getAppProperty("UNITYGAMECATALOGURL") != null;
                  // Start value for the countdown that menu 1 decrements on each tick.
                  countdown = 10;
                }
                // falls through
                case 4: {
                  loadStage(1);
                  loadImage("/title.png");
                  // The packs are kept in static fields and loaded only when still null, so
                  // repeating this event does not reload them.
                  if (menuGraphics == null) {
                    menuGraphics = BitmapFont.loadPack("/menu.uspac",
                        "/menubg.png,/menuboard.png,/menuglow.png,/menupointers.png", (short[]) null);
                    if (menuPointerLeft == null) {
                      menuPointerLeft = new BitmapFont(menuGraphics, 0, true);
                    }
                    if (menuPointerRight == null) {
                      menuPointerRight = new BitmapFont(menuGraphics, 0, true);
                    }
                  }
                  if (softkeyGraphics == null) {
                    softkeyGraphics = BitmapFont.loadPack("/skbar.uspac", "/skbar.png,/arrows.png,/loading.png",
                        (short[]) null);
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
                  loadingLabelWidth = mainFont.stringWidth(loadingLabel, 0, loadingLabel.length);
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
                        loadStage(2);
                        bufferGraphics = backBuffer.getGraphics();
                        break;
                      case 7:
                        turn = 0;
                        hintTarget = -1;
                        hudDirty = true;
                        break;
                      case 8:
                        // The board is built as 8 by 8.
                        board = new BitmapFont(this, 8, 8);
                        // draws and discards random values before the target jewel is chosen
                        while (Math.abs(random.nextInt()) % (jewelTypes.length - 1) == 2 && currentLevel() < 11) {
                        }
                        if (tutorialMode() && currentLevel() == 0) {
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
                        resetBoard();
                        break;
                      case 9: {
                        tileSize = commonGraphics.frame(0)[2];
                        bottomBarHeight = levelGraphics.frame(5)[3];
                        int[] playerFrame = interfaceGraphics.frame(4);
                        playerLabelX = playerFrame[0] + (playerFrame[2] >> 1);
                        playerLabelY = playerFrame[1] + (playerFrame[3] - mainFont.fontHeight() >> 1);
                        int[] opponentFrame = interfaceGraphics.frame(5);
                        opponentLabelX = opponentFrame[0] + (opponentFrame[2] >> 1);
                        opponentLabelY = opponentFrame[1] + (opponentFrame[3] - mainFont.fontHeight() >> 1);
                        // The board is centred horizontally in the 352-pixel width. For example, 8
                        // columns of 40 pixels gives 320 pixels and a left edge of 16.
                        int left = 352 - board.columns * tileSize >> 1;
                        // The board sits at the bottom of the 416-pixel height, above the softkey
                        // bar and the bottom bar.
                        int top = 416 - board.rows * tileSize;
                        boardX = left;
                        boardY = top - softkeyBarHeight() - bottomBarHeight;
                        int[] iconFrame = interfaceGraphics.frame(6);
                        iconX = iconFrame[0];
                        iconY = iconFrame[1];
                        int[] timerFrame = interfaceGraphics.frame(7);
                        timerLabelX = timerFrame[0] + (timerFrame[2] >> 1);
                        timerLabelY = timerFrame[1] + (timerFrame[3] - mainFont.fontHeight() >> 1);
                        // Twelve timers, indexed 0..11 by restartTimer, elapsed and resumeTimer.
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
                              (short[]) null);
                        }
                        if (jewelGraphics == null) {
                          jewelGraphics = BitmapFont.loadPack("/jewels.uspac", "/jewels.png,/jewelsselect.png",
                              (short[]) null);
                        }
                        if (interfaceGraphics == null) {
                          interfaceGraphics = BitmapFont.loadPack("/interface.uspac", "/interface.png,/coin.png",
                              (short[]) null);
                        }
                        if (inGameMenuGraphics == null) {
                          inGameMenuGraphics = BitmapFont.loadPack("/menuingame.uspac",
                              "/igmenus.png,/menuglow.png,/menuingameraster.png", (short[]) null);
                        }
                        if (tutorialMode() && tutorialGraphics == null) {
                          tutorialGraphics = BitmapFont.loadPack("/specialcursor.uspac",
                              "/specialcursor.png,/tutorialmessages.png", (short[]) null);
                        }
                        // The boss packs are loaded only on levels that have a boss.
                        if (bossForLevel(currentLevel()) != 0) {
                          if (rupertGraphics == null) {
                            rupertGraphics = BitmapFont.loadPack("/rupert.uspac", "/rupert.png", (short[]) null);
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
                  boolean demo = ((MIDlet) MidletHolder.get()).getAppProperty("UNITYDEMOMODE") != null;
                  int community = -1;
                  demoMode = demo;
                  communityListener = new BitmapFont(false);
                  String operator = ((MIDlet) MidletHolder.get()).getAppProperty("OPERATORCOMMUNITY");
                  if (operator != null && operator.equals("IPC")) {
                    community = 1;
                  }
                  operatorCommunity = community;
                  if (hasCommunity() && communityScreen == null) {
                    communityScreen = new BitmapFont(false, false);
                  }
                  communityReady = true;
                  break;
                }
                case 13:
                  resetBoard();
                  break;
                case 14: {
                  // Settings record layout: a boolean for sound, an int for the language, then a
                  // boolean for vibration. Any read error keeps the defaults.
                  byte[] record = loadRecord("b");
                  if (record != null) {
                    ByteArrayInputStream bytes = new ByteArrayInputStream(record);
                    DataInputStream input = new DataInputStream(bytes);
                    try {
                      try {
                        setSoundEnabled(input.readBoolean());
                        setLanguage(input.readInt());
                        vibrationOn = input.readBoolean();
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
                  selectLabel = softkeyText(0);
                  cancelLabel = softkeyText(4);
                  okLabel = softkeyText(0);
                  continueLabel = softkeyText(0);
                  backLabel = softkeyText(1);
                  returnLabel = softkeyText(1);
                  exitLabel = softkeyText(5);
                  yesLabel = softkeyText(2);
                  noLabel = softkeyText(10);
                  menuLabel = softkeyText(1);
                  softkeyText(8);
                  skipLabel = softkeyText(9);
                  pauseLabel = softkeyText(11);
                  loadingLabel = softkeyText(7);
                  softkeyText(8);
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
                      levelData[base + 0] = (byte) values[0];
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
                    for (int s = 0; s < endSequences.length; s++) {
                      int length = input.readInt();
                      endSequences[s] = new int[length];
                      for (int v = 0; v < length; v++) {
                        endSequences[s][v] = input.readInt();
                      }
                    }
                    bonusValues = new int[input.readInt()];
                    for (int b = 0; b < bonusValues.length; b++) {
                      bonusValues[b] = input.readInt();
                    }
                    extraTable = new int[input.readInt()];
                    for (int v = 0; v < extraTable.length; v++) {
                      extraTable[v] = input.readInt();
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
                    break;
                  } catch (Exception e) {
                    System.out.println("loadData: " + e);
                    e.printStackTrace();
                    break;
                  }
                default:
                  break;
              }
              if (1 == 0) {
                throw new IllegalArgumentException("Unable to load event id = " + loadQueue[loadQueueHead]);
              }
              // Advance the ring index with wraparound. Once the last event has run, the queue
              // array is dropped and loadProgress is reset on a later frame.
              loadQueueHead = (loadQueueHead + 1) % loadQueue.length;
              if (--loadQueueSize <= 0) {
                loadQueueSize = 0;
                loadQueue = null;
                break;
              }
            } while (System.currentTimeMillis() - loadStart < 100);
          } else {
            loadProgress = 0;
          }
          if (hasCommunity() && communityListener instanceof BitmapFont) {
            ((BitmapFont) communityListener).poll(this);
          }
          switch (state) {
            case 0:
              if (splashLogo == null) {
                splashLogo = loadImage("/iplay.png");
              }
              // loadingStatus returns -4096 when there is nothing left to load, and only then does
              // the state move on.
              if (loadingStatus() == -4096) {
                switchState(1);
              }
              gameMode = 2;
              backBuffer = Image.createImage(352, 416);
              break;
            case 1:
            case 2:
            case 9:
              if (loadingStatus() == -4096) {
                if (splashLogo != null) {
                  splashLogo = null;
                }
                switchState(4);
              }
              break;
            case 3:
              if (loadingStatus() == -4096) {
                switchState(5);
              }
              break;
            case 4:
            case 5:
            case 6:
            case 11: {
              long previousMenuTime = menuTime;
              // Menu time advances a fixed 120 ms per frame, matching the frame period, not the
              // wall clock.
              menuTime += (long) 120;
              menuTickTime += (long) 120;
              // Input is ignored on the first menu frame, so a key still down from the previous
              // screen is not acted on.
              if (previousMenuTime > 0) {
                int inputType = currentMenu.inputType();
                if (inputType != 1) {
                  boolean sliderChanged = false;
                  if (activeSlider != -1) {
                    // each slider is 7 shorts: value, step, max, -, limit, horizontal, fast
                    int base = activeSlider * 7;
                    boolean horizontal = sliders[base + 5] == 1;
                    short value = sliders[base + 0];
                    short max = sliders[base + 2];
                    short limit = sliders[base + 4];
                    short step = sliders[base + 1];
                    boolean fast = sliders[base + 6] == 1;
                    short newValue;
                    if (fast) {
                      if (!anyKeyHeld(actionKeys) && !anyKeyHeld(downKeys) && !keyPressed(21)) {
                        newValue = value;
                      } else if (value < limit - step) {
                        newValue = (short) Math.min(value + step, limit - 1);
                      } else {
                        newValue = value;
                      }
                      if (anyKeyHeld(upKeys)) {
                        newValue = (short) Math.max(newValue - step, 0);
                      }
                    } else {
                      int[] increaseKeys;
                      if (horizontal) {
                        increaseKeys = rightKeys;
                      } else {
                        increaseKeys = downKeys;
                      }
                      if (anyKeyHeld(increaseKeys)) {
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
                        if (!anyKeyHeld(decreaseKeys)) {
                          newValue = value;
                        } else {
                          newValue = (short) Math.max(value - 1, 0);
                        }
                      }
                    }
                    sliders[base + 0] = newValue;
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
                    inputChanged();
                  }
                  // Key 10 toggles case. If a letter is still being composed, it is redrawn in the
                  // new case.
                  if (keyPressed(10)) {
                    if (lastTapKey >= 0) {
                      lowerCase = !lowerCase;
                      if (multiTapActive && lastTapKey != -1) {
                        replaceLastLetter(keyLetters[lastTapKey][multiTapIndex]);
                      }
                      multiTapTimer = 1000;
                    }
                  } else if (!keyPressed(15) && !keyPressed(16)) {
                    if (!keyPressed(17)) {
                      for (int key = 0; key < keyLetters.length; key++) {
                        if (keyPressed(0 + key)) {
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
                            inputChanged();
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
                      deleteLetter();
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
                      inputChanged();
                    }
                  }
                } else if (inputType == 8) {
                  if (!multiTapActive && (caretTimer -= 120) < 0) {
                    caretTimer = 500;
                    caretVisible = !caretVisible;
                    inputChanged();
                  }
                  if (!keyPressed(15) && !keyPressed(16)) {
                    if (!keyPressed(17)) {
                      // Digits are appended only below maxCodeLength. Keys 15 and 16 navigate and
                      // key 17 deletes.
                      if (codeInput.length < maxCodeLength) {
                        for (int key = 0; key < digitKeys.length; key++) {
                          if (keyPressed(0 + key)) {
                            char digit = digitKeys[key];
                            char[] grown = new char[codeInput.length + 1];
                            System.arraycopy(codeInput, 0, grown, 0, codeInput.length);
                            grown[codeInput.length] = digit;
                            codeInput = grown;
                            inputChanged();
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
                  if (textInput && keyPressed(16) || !textInput && anyKeyHeld(downKeys) && inputType != 512
                      || inputType == 512 && (keyPressed(18) || keyPressed(6))) {
                    currentMenu.nextItem();
                    // For selection kind 8, the left softkey follows the item: item id -3 shows no
                    // OK label.
                    if (currentMenu.selectedKind() == 8) {
                      if (currentMenu.itemIds()[currentMenu.selectedIndex()] == -3) {
                        currentMenu.setSelectLabel(null, -3);
                      } else {
                        currentMenu.setSelectLabel(okLabel, 9);
                      }
                      leftSoftkey = currentMenu.currentSelectLabel();
                    }
                    moved = true;
                  } else if ((textInput && keyPressed(15)) || (!textInput && anyKeyHeld(upKeys) && inputType != 512)
                      || (inputType == 512 && (keyPressed(17) || keyPressed(4)))) {
                    currentMenu.previousItem();
                    if (currentMenu.selectedKind() == 8) {
                      if (currentMenu.itemIds()[currentMenu.selectedIndex()] != -3) {
                        currentMenu.setSelectLabel(okLabel, 9);
                      } else {
                        currentMenu.setSelectLabel(null, -3);
                      }
                      leftSoftkey = currentMenu.currentSelectLabel();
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
                if (textInput && keyPressed(14) || !textInput && anyKeyHeld(actionKeys)) {
                  menuBack();
                } else if (!keyPressed(21)) {
                  if (keyPressed(22)) {
                    char[] label = rightSoftkey;
                    int action = currentMenu.softkeyAction(label);
                    // Softkey action codes: -3 does nothing, -2 goes back, -1 runs the menu
                    // command, and any other value opens that menu.
                    if (action != -3) {
                      if (action != -2) {
                        if (action == -1) {
                          menuCommand(currentMenu, currentMenuId, label);
                        } else {
                          openMenu(action);
                        }
                      } else {
                        menuBack();
                      }
                    }
                  }
                } else {
                  char[] label = leftSoftkey;
                  int action = currentMenu.softkeyAction(label);
                  if (action != -3) {
                    if (action != -2) {
                      if (action == -1) {
                        menuCommand(currentMenu, currentMenuId, label);
                      } else {
                        openMenu(action);
                      }
                    } else {
                      menuBack();
                    }
                  }
                }
              }
              int timeout = currentMenu.timeout();
              // Timeouts and ticks act only in states 4 and 5.
              if (timeout != -1 && menuTime > timeout) {
                int menuId = currentMenuId;
                int currentState = getState();
                if (currentState == 4 || currentState == 5) {
                  menuTimedOut(menuId);
                }
              }
              int interval = currentMenu.tickInterval();
              if (interval != -1 && menuTickTime > interval) {
                menuTickTime -= (long) interval;
                int menuId = currentMenuId;
                int currentState = getState();
                if (currentState == 4 || currentState == 5) {
                  // Menus 3 and 4 toggle the blink flag on each tick. Menu 1 counts down, then
                  // saves and moves on, or opens menu 29 if a save fails.
                  if (menuId != 3 && menuId != 4) {
                    if (menuId == 1) {
                      countdown--;
                      if (countdown < 0) {
                        if (saveSettings(-1) && saveProgress(-1)) {
                          if (hasCommunity()) {
                            if (pendingMessages(false).length == 0) {
                              openMenuAt(31, 36);
                              communityScreen.show(communityListener);
                            } else {
                              openMenu(31);
                            }
                          } else {
                            openMenu(3);
                          }
                        } else {
                          openMenu(29);
                        }
                      } else {
                        currentMenu.softkeyAction(countdownText());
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
                redrawAll = false;
                screen:
                switch (screenMode) {
                  case 0:
                    if (!keyPressed(21) && !anyKeyHeld(actionKeys)) {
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
                    if (!keyPressed(21) && !anyKeyHeld(actionKeys)) {
                      if (anyKeyHeld(upKeys)) {
                        if (storyScroll > 0) {
                          storyScroll--;
                        }
                      } else if (anyKeyHeld(downKeys)) {
                        // storyScroll stays within 0..lines - visibleLines.
                        if (storyScroll < storyLines.length - storyVisibleLines) {
                          storyScroll++;
                        }
                      } else if (keyPressed(22)) {
                        next = true;
                      }
                    } else if (storyScroll < storyLines.length - storyVisibleLines) {
                      if (storyScroll < storyLines.length - storyVisibleLines) {
                        storyScroll++;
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
                            switchState(nextState);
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
                    bonusLevel = 0;
                    chainCount = 0;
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
                    scoreDirty = true;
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
                        powerSlots[slot] = 0 + slot;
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
                    board.generate(tileLayouts, levelData[level * 8 + 0], jewelWeights, jewelTypes.length);
                    playerShare = 0;
                    opponentShare = 0;
                    cascadesAllowed = true;
                    hudDirty = true;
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
                    if (tutorialMode()) {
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
                    int center = board.cellAt(board.columns >> 1, board.rows >> 1);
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
                    powerCursorShown = false;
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
                    turnIndicator = new BitmapFont(commonGraphics, 5, true);
                    turnIndicator.setLoopMode(1);
                    powerCursor = new BitmapFont(commonGraphics, 8, true);
                    powerCursor.setLoopMode(1);
                    board.startLevel();
                    BitmapFont font = mainFont;
                    int widest = 0;
                    for (int slot = 0; slot < 3; slot++) {
                      char[] name = getText(29 + powerSlots[slot]);
                      int width = mainFont.stringWidth(name, 0, name.length);
                      if (widest < width) {
                        widest = width;
                      }
                    }
                    int iconWidth = interfaceGraphics.frame(8)[2];
                    // The panel width allows for three digit-widths of "9" plus the widest power
                    // name and the icon.
                    char[] digits = Integer.toString(9).toCharArray();
                    int digitWidth = font.stringWidth(digits, 0, digits.length);
                    panelWidth = iconWidth + (digitWidth + ((digitWidth << 1) + widest)) + 0;
                    if (!bossLevel) {
                      playerPanel = interfaceGraphics.frame(1);
                      // 176 is half the 352-pixel width. Frame offsets are relative to the centre,
                      // and vertically to the middle of the area above the board.
                      playerPanel[0] = 176 + playerPanel[0];
                      playerPanel[1] = (boardY - bottomBarHeight >> 1) + playerPanel[1];
                      opponentPanel = interfaceGraphics.frame(2);
                      opponentPanel[0] = 176 + opponentPanel[0];
                      opponentPanel[1] = (boardY - bottomBarHeight >> 1) + opponentPanel[1];
                    } else {
                      playerPanel = interfaceGraphics.frame(0);
                      playerPanel[0] = 176 + playerPanel[0];
                      playerPanel[1] = (boardY - bottomBarHeight >> 1) + playerPanel[1] + (tileSize >> 1);
                      opponentPanel = interfaceGraphics.frame(3);
                      opponentPanel[0] = 176 + opponentPanel[0];
                      opponentPanel[1] = (boardY - bottomBarHeight >> 1) + opponentPanel[1] + (tileSize >> 1);
                    }
                    computeHints();
                    setScreenMode(7);
                    break;
                  }
                  case 5: {
                    if (!keyPressed(21) && !anyKeyHeld(actionKeys)) {
                      break;
                    }
                    resumeTimer(0);
                    if (tutorialMode()) {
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
                    if (tutorialMode() && !turnHintShown && screenMode == 7 && currentLevel() == 0) {
                      showMessage(getText(131369));
                    }
                    break;
                  }
                  case 6:
                    if (!keyPressed(21) && !anyKeyHeld(actionKeys)) {
                      break;
                    }
                    resumeTimer(0);
                    setScreenMode(endScreen);
                    messagePending = false;
                    if (activeTutorial == 10) {
                      int x = cellX(hintCells[0]) + (tileSize >> 1);
                      int y = cellY(hintCells[0]);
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
                          showDialog(getText(93), (char[][]) null);
                        }
                        if (currentLevel() == 12) {
                          showDialog(getText(94), (char[][]) null);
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
                          arguments = (char[][]) null;
                        }
                        showDialog(text, arguments);
                        shown = true;
                      }
                      if (shown) {
                        rightSoftkey = null;
                        setScreenMode(5);
                      }
                      introShown = true;
                    }
                    if (!keyPressed(22)) {
                      // With a limit in minutes m, the warning sound plays after m * 45000 ms
                      // (75%), the level is lost at m * 60000, and the tutorial hint appears after
                      // m * 15000 (25%).
                      if (soundOn && !timeWarningPlayed && elapsed(0) > levelData[currentLevel() * 8 + 2] * 45000
                          && !bossLevel) {
                        if (soundOn) {
                          stopSound();
                          playSound(3, 0);
                        }
                        timeWarningPlayed = true;
                      }
                      if (!bossLevel && elapsed(0) >= levelData[currentLevel() * 8 + 2] * 60000 && phase != 12) {
                        finishLevel(12);
                      }
                      if (tutorialMode() && !bossLevel && elapsed(0) >= levelData[currentLevel() * 8 + 2] * 15000
                          && phase != 12 && timeHintPending && activeTutorial == -1 && startTutorial(4)) {
                        int[] timerFrame = interfaceGraphics.frame(2);
                        int top = (boardY - bottomBarHeight >> 1) - 0;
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
                      if (dropState == 0 && phase != 12
                          && (turn == 0 && playerEnabled || turn == 1 && 0 != 0)
                          && (bossLevel && currentPhase == 0 && !board.busy || !bossLevel)) {
                        boolean up = keyPressed(2) || keyPressed(15);
                        boolean down = keyPressed(8) || keyPressed(16);
                        boolean left = keyPressed(4) || keyPressed(17);
                        boolean right = keyPressed(6) || keyPressed(18);
                        boolean fire = keyPressed(5) || keyPressed(14);
                        if (moveMade) {
                          fire = false;
                        }
                        if (!bossLevel && (currentPhase != 0 || board.busy)) {
                          fire = false;
                        }
                        moveCursor(up, down, left, right, fire);
                      }
                      if (tutorialMode() && elapsed(9) > 5000) {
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
                          if (turn == 0 && playerEnabled || turn == 1 && 0 != 0) {
                            // After 5 s without a move the hint flashes twice, 200 ms apart, and
                            // then the timer restarts.
                            if (elapsed(1) >= 5000 + 200 * hintFlashCount) {
                              if (hintFlashCount == 0 && soundOn) {
                                stopSound();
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
                            if (hintFlashing && elapsed(1) < 5000 + 200 * (hintFlashCount - 1) + 100) {
                              board.highlight(hintPair[0], hintPair[1], 2);
                            }
                            // Key 21 opens the power screen only when the board is idle and no
                            // swap is matching.
                            if (!board.checkMatches(true) && !powerActive) {
                              if (dropState == 0 && !board.busy && !board.isAnimating(board.selection)
                                  && keyPressed(21)) {
                                setScreenMode(14);
                                if (tutorialMode()) {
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
                              if (!powerActive && tutorialMode()) {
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
                          boolean playerTurn = turn == 0 && playerEnabled || turn == 1 && 0 != 0;
                          BitmapFont matchBoard = board;
                          // On boss levels the opponent's own moves settle only part of the board.
                          boolean settleAll = playerTurn || !bossLevel;
                          matchBoard.settle(true, settleAll);
                          if (board.resolve(playerTurn, bossLevel, cascadesAllowed, true)) {
                            setScore(pendingPoints + score);
                            pendingPoints = 0;
                            if (soundOn) {
                              stopSound();
                              playSound(1, 0);
                            }
                            setPhase(3);
                            if (bossLevel) {
                              scoreDirty = true;
                            }
                            totalMatches++;
                            levelMatches++;
                            if (tutorialMode() && board.pendingPower != -1 && !matchHintShown) {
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
                                int bits = board.bits(board.cellAt(cursorX, cursorY), 0, 7);
                                if (board.applyPower(fullEffect) && bits != 7) {
                                  board.addEffect(2, 8, 2);
                                }
                                break;
                              }
                              case 1: {
                                int[] bounds = lineBounds(board.cellAt(cursorX, cursorY));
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
                                  if (board.bits(board.cellAt(x, cursorY), 0, 7) != 7) {
                                    board.addLineEffect(x, cursorY, x, cursorY, 3, 10, 2, frame);
                                  }
                                }
                                for (int y = bounds[1]; y <= bounds[3]; y++) {
                                  int frame = 5;
                                  if (bounds[0] != bounds[2]) {
                                    if (y != bounds[1]) {
                                      if (y == bounds[2]) {
                                        frame = 13;
                                      }
                                    } else {
                                      frame = 7;
                                    }
                                  } else {
                                    frame = 15;
                                  }
                                  if (board.bits(board.cellAt(cursorX, y), 0, 7) != 7) {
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
                            if (tutorialMode()) {
                              if (coins > 0 && startTutorial(6)) {
                                char[] label = (char[]) leftSoftkey;
                                int x = 10 + softkeyFont.stringWidth(label, 0, label.length) / 2;
                                int y = 416 - softkeyBarHeight();
                                addTutorialCaption(tutorialGraphics, 1, 1, x, y, 6, getText(131357));
                                restartTimer(9);
                              } else if (board.hasMoveFor(hintCells, 0) && activeTutorial == -1 && startTutorial(10)) {
                                showTutorialText(131364);
                              } else if (activeTutorial == -1 && startTutorial(3)) {
                                int top = (boardY - bottomBarHeight >> 1) - 0;
                                int x = 176 + timerLabelX;
                                int y = top + timerLabelY + mainFont.fontHeight();
                                addTutorialCaption(tutorialGraphics, 8, 1, x, y, 3, getText(131358));
                                restartTimer(9);
                              }
                            }
                            int[] types = {-1};
                            int[] counts = new int[types.length];
                            board.countJewels(types, counts, null);
                            // A normal level is won when no jewels of type -1 remain and no moves
                            // are left.
                            if (counts[0] == 0 && board.remainingMoves() == 0) {
                              ended = true;
                              finishLevel(11);
                            }
                          } else {
                            switch (levelFlags & 0x4007) {
                              case 1:
                                if (tutorialMode() && playerCaptures > 0 && startTutorial(7)) {
                                  addTutorialCaption(tutorialGraphics, 8, 1, 176 + playerLabelX,
                                      (boardY - bottomBarHeight >> 1) + playerLabelY + baseFont.fontHeight()
                                          + (baseFont.fontHeight() >> 1), 7, getText(131355));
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
                                board.countJewels(types, counts, null);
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
                              stopSound();
                              playSound(10, 0);
                            }
                            break;
                          }
                          setPhase(8);
                          break;
                        case 7:
                          if (elapsed(10) >= 500) {
                            cascadesAllowed = false;
                            setPhase(1);
                            showMessage(getText(131307));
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
                              board.countJewels(types, counts, null);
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
                                    bossPower = 0 + chapterOf(currentLevel());
                                  } else if (bossTurns == 2 && Math.abs(random.nextInt() % 100) < 50) {
                                    bossPowerCount++;
                                    bossPower = 0;
                                  }
                                }
                                startSlide(0, -12, 12, false, 420, 640);
                                startSlide(1, 352, 0, false, 0, 640);
                                turnIndicator = new BitmapFont(commonGraphics, 6, true);
                                turnIndicator.setLoopMode(1);
                                turnTransition = new BitmapFont(commonGraphics, 7, true);
                                turnTransition.setLoopMode(0);
                                restartTimer(7);
                                if (tutorialMode() && !turnHintShown && currentLevel() == 0) {
                                  showMessage(getText(131370));
                                  turnHintShown = true;
                                }
                              } else if (turn == 1) {
                                turn = 0;
                                startSlide(0, 0, 0, false, 0, 640);
                                startSlide(1, 364, 12, false, 420, 640);
                                turnIndicator = new BitmapFont(commonGraphics, 5, true);
                                turnIndicator.setLoopMode(1);
                                turnTransition = new BitmapFont(commonGraphics, 7, true);
                                turnTransition.setLoopMode(0);
                                restartTimer(7);
                              }
                            }
                            moveMade = false;
                          }
                          if (hasPendingAward()) {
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
                                  boolean more = board.resolve(turn == 0 && playerEnabled || turn == 1 && 0 != 0,
                                      bossLevel, cascadesAllowed, false);
                                  while (more) {
                                    if (!board.step(false)) {
                                      board.settle(true, false);
                                      more = board.resolve(turn == 0 && playerEnabled || turn == 1 && 0 != 0,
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
                                  more = board.resolve(turn == 0 && playerEnabled || turn == 1 && 0 != 0,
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
                                board.countJewels(types, counts, null);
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
                          computeHints();
                          break;
                        case 12:
                          // End sequences advance one frame every 200 ms. Past the last one,
                          // awards are checked and the result screen is chosen.
                          if (elapsed(3) > 200) {
                            restartTimer(3);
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
                                  int used = (int) elapsed(0);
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
                                  int used = (int) elapsed(0);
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
                                    board.countJewels(types, counts, null);
                                    int mineCount = counts[0];
                                    int partial = mineCount + counts[1];
                                    int theirsCount = counts[2];
                                    divisor = partial + theirsCount;
                                    mine = mineCount * 100 / divisor;
                                    // In this branch, minePercent is scaled by 360 while theirs
                                    // uses 100, so the 60-point gap compares different scales.
                                    minePercent = mineCount * 360 / divisor;
                                    theirs = theirsCount * 100 / divisor;
                                    theirsScaled = theirsCount * 360;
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
                                    board.countJewels(types, counts, null);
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
                                      powerUsedEver = false;
                                      unlockAward(16);
                                    }
                                  }
                                }
                                if (!award && !hasPendingAward()) {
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
                        int now = (int) elapsed(7);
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
                              slideData[base + 0] = slideData[fromXIndex] + dx;
                              int dy = progress * (slideData[base + 5] - slideData[fromYIndex])
                                  / slideData[durationIndex];
                              slideData[base + 1] = slideData[fromYIndex] + dy;
                            } else {
                              slideData[base + 0] = slideData[base + 4];
                              slideData[base + 1] = slideData[base + 5];
                              // A duration of -1 marks the slide as finished, so it is skipped
                              // afterwards.
                              slideData[durationIndex] = -1;
                            }
                            hudDirty = true;
                          }
                        }
                      }
                      updateAnimations(120);
                      turnIndicator.tick(120);
                      if (turnTransition != null) {
                        if (!turnTransition.finished) {
                          turnTransition.tick(120);
                        } else {
                          turnTransition = null;
                        }
                      }
                      break;
                    }
                    openPauseMenu();
                    break;
                  case 8:
                    if (!keyPressed(21) && !anyKeyHeld(actionKeys)) {
                      break;
                    }
                    // Each confirm adds the last remaining bonus and counts down. At 1, play
                    // resumes.
                    setScore(score + bonusValues[bonusCount - 1]);
                    bonusEarned += bonusValues[bonusCount - 1];
                    restartTimer(4);
                    if (bonusCount <= 1) {
                      bonusCount = 0;
                      resumeTimer(0);
                      setScreenMode(7);
                      restartTimer(7);
                      break;
                    }
                    bonusCount--;
                    hudDirty = true;
                    break;
                  case 9:
                    if (!keyPressed(21) && !anyKeyHeld(actionKeys)) {
                      break;
                    }
                    setScore(score + bonusValues[bonusOrder[bonusCount - 1]]);
                    restartTimer(4);
                    if (bonusCount <= 1) {
                      bonusCount = 0;
                      resumeTimer(0);
                      setScreenMode(endScreen);
                      break;
                    }
                    bonusCount--;
                    hudDirty = true;
                    break;
                  case 10:
                    if (!keyPressed(21) && !anyKeyHeld(actionKeys)) {
                      break;
                    }
                    // Award pages run past awards.length before play resumes.
                    if (awardPage - 1 >= awards.length + 1) {
                      awardPage = 0;
                      resumeTimer(0);
                      setScreenMode(7);
                      break;
                    }
                    awardPage++;
                    break;
                  case 11:
                    refreshBoard();
                    if (!keyPressed(21) && !anyKeyHeld(actionKeys)) {
                      break;
                    }
                    resumeTimer(0);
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
                        int result = finalScore;
                        if (!hasCommunity()) {
                          if (name == null || name.length == 0) {
                            name = "DEFAULT".toCharArray();
                          }
                          submitResult = submitScore(name, result);
                          savedScore = result;
                          if (submitResult != -1) {
                            saveProgress(-1);
                          }
                        } else {
                          savedScore = result;
                        }
                      }
                      // Staying in the same chapter keeps the level graphics. A new chapter drops
                      // them so the next chapter's set is loaded.
                      if (previousChapter == chapter) {
                        int nextState;
                        if (bossForLevel(currentLevel()) == 0) {
                          rupertGraphics = null;
                          bossGraphics = null;
                          setScreenMode(3);
                          if (!isDemo() && hasCommunity() && !communityReady && score != 0) {
                            nextState = 3;
                            switchState(nextState);
                          }
                        } else {
                          bossGraphics = null;
                          if (!hasCommunity() || communityReady || score == 0 || isDemo()) {
                            nextState = 8;
                          } else {
                            nextState = 3;
                          }
                          switchState(nextState);
                        }
                      } else {
                        levelGraphics = null;
                        rupertGraphics = null;
                        bossGraphics = null;
                        setScreenMode(13);
                      }
                    } else {
                      switchState(2);
                    }
                    setScore(0);
                    break;
                  case 12:
                    refreshBoard();
                    if (keyPressed(22)) {
                      resumeTimer(0);
                      switchState(2);
                    }
                    if (!keyPressed(21) && !anyKeyHeld(actionKeys)) {
                      break;
                    }
                    resumeTimer(0);
                    setScreenMode(4);
                    break;
                  case 14: {
                    board.animateCell(hintPair[0], 1, 11, 2048);
                    board.animateCell(hintPair[1], 1, 11, 2048);
                    updateAnimations(120);
                    boolean up = keyPressed(2) || keyPressed(15);
                    boolean down = keyPressed(8) || keyPressed(16);
                    boolean left = keyPressed(4) || keyPressed(17);
                    boolean right = keyPressed(6) || keyPressed(18);
                    boolean fire = keyPressed(5) || keyPressed(14);
                    switch (powerMode) {
                      case 0: {
                        if (bossPower != -1 && elapsed(8) >= 600) {
                          if (selectedPower != -1 && powerSlots[selectedPower] == bossPower) {
                            fire = true;
                          } else {
                            down = true;
                          }
                          restartTimer(8);
                        }
                        // The power menu cycles with up and down. Confirm or fire picks a slot if
                        // the player can afford it; the boss is driven automatically every 600 ms.
                        boolean confirm = keyPressed(21);
                        if (!down) {
                          if (!up) {
                            if (!fire && !confirm || selectedPower == -1) {
                              if (!keyPressed(22)
                                  && (!keyPressed(14) && !confirm && !keyPressed(5) || selectedPower != -1)) {
                                break screen;
                              }
                              board.setPowerCursor(-1, false);
                              leftSoftkey = pauseLabel;
                              setScreenMode(7);
                              break screen;
                            }
                            if (!board.hasSelection() && powerSlots[selectedPower] != 2) {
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
                              hudDirty = true;
                              powerMode = 1;
                              board.resetCursor();
                              powerCursorShown = false;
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
                          int selected = board.cellAt(cursorX, cursorY);
                          // Power 0 cannot fire on a cell whose low bits are 7 unless bits 3 are
                          // set. Power 2 cannot fire on any cell with low bits 7.
                          if (powerSlots[selectedPower] == 0 && board.bits(selected, 0, 7) == 7
                              && board.bits(selected, 3, 24) == 0) {
                            fire = false;
                          }
                          if (powerSlots[selectedPower] == 2 && board.bits(selected, 0, 7) == 7) {
                            fire = false;
                          }
                        }
                        if (bossPower != -1 && elapsed(8) >= 600) {
                          fire = true;
                        }
                        int cell = board.cellAt(cursorX, cursorY);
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
                            stopSound();
                            playSound(13, 0);
                          }
                        } else if (!keyPressed(21)) {
                          if (keyPressed(22)) {
                            board.setPowerCursor(-1, false);
                            setScreenMode(7);
                          }
                        } else {
                          powerMode = 0;
                        }
                        if (bossPower != -1 && elapsed(8) >= 600) {
                          bossPower = -1;
                          restartTimer(8);
                          board.resetCursor();
                          powerCursorShown = false;
                        }
                        break screen;
                      }
                      default:
                        break screen;
                    }
                  }
                  case 15: {
                    if (!keyPressed(21) && !anyKeyHeld(actionKeys)) {
                      break;
                    }
                    resetProgress();
                    playerName = new char[0];
                    saveProgress(-1);
                    switchState(2);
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
              if (loadingStatus() == -4096) {
                switchState(7);
              }
              break;
            case 10:
              if (loadingStatus() == -4096) {
                switchState(4);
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
          releaseImages();
          pauseRequest = 2;
          suspendAudio();
          try {
            wait();
          } catch (Exception e) {
          }
          shiftTimers(pauseStartTime, System.currentTimeMillis() - pauseStartTime);
          pauseStartTime = -1;
        } else if (pauseRequest == 3) {
          releaseImages();
          suspendAudio();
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
    if (MidletHolder.get() != null) {
      ((MIDlet) MidletHolder.get()).notifyDestroyed();
    }
  }
}
