package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements ScreenListener, Runnable {

	private static final int STATE_EXIT_CONFIRMATION = 7;
	private static final int STATE_GAMEOVER = 12;
	private static final int STATE_RUNNING = 1;
	private static final int STATE_SUSPENDED = 0;

	private static final int TIMER_RUN = 0;
	private static final int TIMER_EXIT_CONFIRMATION = 10;
	private static final int TIMER_GAMEOVER = 3;

	private static final int SCREEN_KEY_PRESSED = 1;
	private static final int SCREEN_KEY_RELEASED = 2;

	private static final int FLAG_SAVE = 2;

	private static final byte FLAG_ACTIVE = 1;

	private volatile int pendingAction;
	public volatile boolean running;

	private static long[] expBonus;
	private static long[] deadlines;

	private static BitmapFont commonGraphics;
	private static BitmapFont edgeSprites;
	private static BitmapFont bossGraphics;
	public static BitmapFont cursorSprite;
	public static BitmapFont uiElements;
	public static BitmapFont barSprites;
	public static BitmapFont frameSprites;
	public static BitmapFont footerMenu;
	public static BitmapFont helpMenu;

	private byte[] rawBytes;
	private Object attachment;
	private Vector commandQueue;
	private short[] animationState;
	private char[][] labelRows;
	private byte[] assetBytes;
	private int barHeight;
	private int baseLevel;
	private char[][] bodyLines;
	private byte[] cacheBytes;
	private int fontHeight;
	private char[][][] textPages;
	private byte[] saveBuffer;
	private int bottomLimit;
	private int[] layoutWidths;
	private byte[] assetBytes2;
	private boolean demoMode;
	private int[] colOffsets;
	private StringBuffer logBuffer;
	private boolean isFullscreen;
	private int[][] gridCells;
	private Vector commandQueue2;
	private int[] cellSizes;
	private int cursor;
	private int angle2;
	private int columnCount2;
	private int layoutX;
	private int layoutY;
	private int[] bonusTable;
	private int optionPage;
	private int layoutW;
	private int boardTop;
	private int fieldHeight;
	private int jumpHeight;
	private int gravity;
	private int activeSprite;
	private int letterCycleIndex;
	private int cursorX;
	private int cursorY;
	private int eventCount;
	private int animFrame3;
	private BitmapFont defaultFont;
	private Graphics drawTarget;
	private int bgColor;
	private byte[] levelData;
	private short[] indexTable;
	private int cellSize2;
	private boolean boardActive;
	private boolean boardDirty;
	private int cursorCol2;
	private int dialogPadding;
	private BitmapFont[] cellSprites;
	private byte[] flagBytes;
	private int[][] cellCoords;
	private int fieldWidth;

	public BitmapFont textFont;
	public boolean endFlag;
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
	public int columnCount;
	public boolean hasKey;
	public boolean canScroll;
	public int flashTimer;
	public BitmapFont board;
	public char[] helpChars;
	public char[] backLabel;
	public char[] backLabel2;
	public char[] footerText;
	public char[] cancelLabel2;
	public char[] emptyText;
	public int counter;
	public int[] counts;
	public char[][] names;
	public boolean bonusFlag;
	public boolean gameOver;
	public int columnWidth;
	public int bestScore2;
	public char[] inputChars;
	public boolean confirmPending;
	public char[] bodyText;
	public int maxLength;
	public int communityMode;
	public BitmapFont currentMenu;
	public int focusIndex;
	public int dialogHeight;
	public int maxTicks;
	public char[] titleChars;
	public int bottomHeight;
	public int subState;
	public boolean inPass;
	public boolean extraMode;
	public int activeIndex;
	public Image backBuffer;
	public int bonus;
	public int altScore;
	public int gameMode;
	public int fadeOffset;
	public int pendingScore;
	public int tileSize;
	public char[] bannerChars;
	public char[] inputBuffer;
	public boolean autoAdvance;
	public char[] currentTitle;
	public char[] cachedChars;
	public Object cache2;
	public int currentSound;

	/**
	 * The level is capped at 99. A drop below the stored bestScore2 adds the difference to angle2
	 * and sets puzzleWon.
	 */
	public final void setLevel(int level) {
		if(level > 99) {
			level = 99;
		}
		if(bestScore2 > level) {
			angle2 += bestScore2 - level;
			puzzleWon = true;
		}
		if(!extraMode) {
			boardDirty = true;
		}
		bestScore2 = level;
	}

	/**
	 * Each slot takes 8 ints in bonusTable. Without clear, the current pair at 0..1 is copied to
	 * 2..3, the new kind and value go to 4..5, and extra and limit go to 6..7. With clear, kind
	 * and value go straight to 0..1, and 6..7 become 0 and -1, which allSlotsEmpty reads as empty.
	 */
	public final void setSlotEntry(int slot, int kind, int value, boolean clear, int extra, int limit) {
		if(!clear) {
			int base = slot * 8;

			bonusTable[base + 2] = bonusTable[base + 0];
			bonusTable[base + 3] = bonusTable[base + 1];

			bonusTable[base + 4] = kind;
			bonusTable[base + 5] = value;

			bonusTable[base + 6] = extra;
			bonusTable[base + 7] = limit;
			return;
		} else {
			int base = slot * 8;

			bonusTable[base + 0] = kind;
			bonusTable[base + 1] = value;

			bonusTable[base + 6] = 0;
			bonusTable[base + 7] = -1;
			return;
		}
	}

	public final void addEventNoText(BitmapFont font, int x, int y, int width, int height, int id) {
		addLabeledEvent(font, x, y, width, height, id, null);
	}

	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6) {
		this(false, false, false, false, false, false, false);
	}

	public GameScreen(boolean flag1) {
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false, false, false);
		this.barHeight = 0;
		this.fontHeight = 0;
		this.bottomLimit = 0;
	}

	public final void switchTo(int scene) {
		switchTo(scene, false);
	}

	public final void handleKeyForState(BitmapFont font, int scene) {
		int state = peekValue();
		if(state == 1 || state == 2 || state == 3 || state == 4 || state == 5) {
			if(scene == 22 || scene == 21 || scene == 23 || scene == 18 || scene == 19) {
				changeState(scene);
				return;
			}
			if(scene == 42 || scene == 52 || scene == 53) {
				changeState(scene);
				return;
			}
		} else if(state == 6 || state == 8) {
			if(scene == 22 || scene == 21) {
				changeState(scene);
				return;
			}
		}
	}

	public final void prepareHeader() {
		inPass = true;
		popValue();
		char[] cancel;
		if(subState != 7) {
			if(subState != 14) {
				if(subState == 6) {
					gameOver = true;
				}
				currentTitle = helpChars;
				cancel = null;
			} else if(optionPage == 0) {
				currentTitle = backLabel2;
				cancel = backLabel;
			} else {
				currentTitle = cancelLabel2;
				cancel = backLabel;
			}
		} else {
			currentTitle = cancelLabel2;
			cancel = footerText;
		}
		cachedChars = cancel;
	}

	/**
	 * Mode 2 keeps the value in bottomHeight, and every other mode keeps it in baseLevel.
	 */
	public final void setValue(int value) {
		if(gameMode != 2) {
			this.baseLevel = value;
			return;
		} else {
			this.bottomHeight = value;
			return;
		}
	}

	public final void setAltScore(int score) {
		if(!extraMode) {
			boardDirty = true;
		}
		altScore = score;
	}

	public final boolean isCommunityActive() {
		if(communityMode > 0 && !isUpgraded()) {
			return true;
		} else {
			return false;
		}
	}

	public void pointerDragged(int x, int y) {
	}

	public final BitmapFont buildTitledMenu(int menuId, char[] label, int labelStyle, char[] extra, int extraStyle) {
		int left = 128;

		addTextItem(menuId, left, getCharLine(20), label, labelStyle, extra, extraStyle);

		int pageCount;
		// At most 10 names are used, stopping at the first null. Pages are numbered from 1.
		for(pageCount = 0; pageCount < 10 && names[pageCount] != null; pageCount++) {}

		for(int page = 0; page < pageCount; page++) {
			char[] displayName = formatLabel(page + 1, names[page], counts[page]);
			addTextPage(menuId, page + 1, displayName, (char[][]) null, -1);
		}

		return takeDrawSurface();
	}

	/**
	 * Each expBonus entry moves by expChange. A running timer, whose deadline is non-zero, also
	 * moves. If its start is at or before timeLast it moves by expChange, and otherwise it is set
	 * to timeLast + expChange, so a start stamped after timeLast is never kept.
	 */
	public final void advanceTimers(long timeLast, long expChange) {
		if(expBonus != null) {
			for(int i = 0; i < expBonus.length; i++) {
				expBonus[i] += expChange;
				if(deadlines[i] != 0L) {
					if(timeLast >= deadlines[i]) {
						deadlines[i] += expChange;
					} else {
						deadlines[i] = timeLast + expChange;
					}
				}
			}
		}
	}

	/**
	 * Stopping adds the time since the start stamp to expBonus and clears the stamp. A timer that
	 * is already stopped, where the stamp is 0, is left as it is.
	 */
	public static final void stopTimer(int index) {
		if(deadlines != null && deadlines[index] != 0L) {
			long elapsed = System.currentTimeMillis() - deadlines[index];
			expBonus[index] += elapsed;
			deadlines[index] = 0L;
		}
	}

	/**
	 * Starting only stamps a stopped timer, so a repeat call does not move its start.
	 */
	public static final void startTimer(int index) {
		if(deadlines != null && deadlines[index] == 0L) {
			deadlines[index] = System.currentTimeMillis();
		}
	}

	private final void drawPanel(Graphics graphics, char[][] lines, int progress, int frame) {
		int lineHeight = textFont.getLineHeight();
		int length = lines.length;
		// The text block is the line count times the line height, less half a line. It sits above
		// the frame area, lifted by a further 25% of the space left.
		int blockHeight = lineHeight * length - (lineHeight >> 1);
		int bottom = 416 - getFrameHeight();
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
			drawHeader(graphics, currentTitle, cachedChars);
		} else {
			int barLen = (((progress * (lineHeight * length)) / 200)) - (lineHeight >> 1);
			drawBox(graphics, 0, top + (blockHeight >> 1) - (barLen >> 1), 352, barLen, (char[][]) null);
			drawHeader(graphics, null, null);
		}
	}

	private final void drawBox(Graphics graphics, int x, int y, int width, int height, char[][] lines) {
		graphics.setColor(15322010);
		graphics.fillRect(x, y, width, height);
		barSprites.getFrameBounds(21);
		barSprites.drawFrame(graphics, 21, -1, x, y);
		int[] bottomBounds = barSprites.getFrameBounds(22);
		barSprites.drawFrame(graphics, 22, -1, x, y + height + bottomBounds[3]);
		if(lines != null) {
			drawLines(graphics, lines, 0, lines.length, defaultFont, x + (width >> 1), y + (height >> 1), 0, 3);
		}
	}

	/**
	 * A running timer returns its start stamp minus expBonus. A stopped timer returns the current
	 * time minus expBonus. Both arrays must exist, because this method, unlike start and stop,
	 * does not check for null.
	 */
	public static final long elapsedTime(int index) {
		if(deadlines[index] != 0L) {
			return deadlines[index] - expBonus[index];
		} else {
			return System.currentTimeMillis() - expBonus[index];
		}
	}

	/**
	 * Resets the base to now and leaves the timer marked as stopped.
	 */
	public static final void resetTimer(int index) {
		expBonus[index] = System.currentTimeMillis();
		deadlines[index] = 0L;
	}

	public final void drawBarRow(Graphics graphics, int left, int top) {
		int edgeWidth = barSprites.getFrameBounds(18)[2];
		int startX = left + edgeWidth;

		int stepWidth = barSprites.getFrameBounds(20)[2];

		final int endWidth = barSprites.getFrameBounds(1)[2];

		barSprites.drawFrame(graphics, 18, -1, left, top);
		// The fill tiles are clipped to the span between the two end caps, so the last tile cannot
		// overdraw the right cap. The clip is then reset to the full 352x416 screen.
		graphics.setClip(startX, 0, endWidth + fieldWidth - edgeWidth, 416);

		for(; startX < endWidth + fieldWidth + left; startX += stepWidth) {
			barSprites.drawFrame(graphics, 20, -1, startX, top);
		}

		graphics.setClip(0, 0, 352, 416);
		barSprites.drawFrame(graphics, 19, -1, endWidth + fieldWidth + left, top);
	}

	public static void drawEdgeSprites(Graphics graphics, int x, int spriteIndex, int left, int right, boolean useLeft, boolean useRight) {
		graphics.setClip(0, 0, 352, 416);

		if(useLeft) {
			footerMenu.drawFrame(graphics, 0, -1, x, spriteIndex + left);
		}

		if(useRight) {
			footerMenu.drawFrame(graphics, 1, -1, x, 0 + right + spriteIndex + left);
		}
	}

	public final BitmapFont buildOptionMenu(int menuId, int style, int labelId, int backId, char[][] items, int current) {
		if(current != menuId) {
			char[] label = getCharLine(labelId);
			addTextItem(menuId, style, label, (char[]) null, -2, backLabel, current);
			char[] back = getCharLine(backId);
			addTextPage(menuId, 0, back, items, -1);
			return takeDrawSurface();
		}

		BitmapFont menu = currentMenu;
		if(isActiveWithinBounds()) {
			menu.setLabel((char[]) null, -3);
			return menu;
		}
		menu.setLabel((char[]) null, -2);
		return menu;
	}

	public final BitmapFont buildCommandMenu(int command, int current) {
		switch(command) {
		case 20:
		case 50:
			addTextItem(command, 1, getCharLine(16), backLabel2, -2, backLabel, current);
			addTextPage(command, 0, getCharLine(22), (char[][]) null, 21);
			addTextPage(command, 1, getCharLine(21), (char[][]) null, 22);
			if(command == 20) {
				addTextPage(command, 2, getCharLine(65680), (char[][]) null, 23);
			}
			return takeDrawSurface();
		case 21:
            return buildOptionMenu(command, 256, 22, 23, (char[][]) null, current);
		case 22:
            // Only the first button is set, and the second stays null.
            char[] ok = footerText;
            char[][] okButtons = new char[2][];

            okButtons[0] = ok;

            return buildOptionMenu(command, 256, 21, 25, okButtons, current);
		default:
			return null;
		}
	}

	public final void keyPressed(int key) {
		// '#' starts a new code sequence. Digits, '*' and '#' are appended while the buffer is
		// shorter than gravity. A match in commandQueue2 stores its index in jumpHeight and ends
		// the sequence, and any other key abandons it.
		if(key == 35) {
			logBuffer = new StringBuffer();
		}

		if(logBuffer != null) {
			// The length check applies only to digits, so '*' and '#' are appended even when the
			// buffer is full.
			if((logBuffer.length() < gravity && key >= 48 && key <= 57) || key == 42 || key == 35) {
				logBuffer.append((char) key);

				int indexOf = commandQueue2.indexOf(logBuffer.toString());
				if(indexOf != -1) {
					logBuffer = null;
					jumpHeight = indexOf;
				}
			} else {
				logBuffer = null;
			}
		}

		System.currentTimeMillis();

		setKeyFlag(key, SCREEN_KEY_PRESSED);
	}

	/**
	 * bgColor holds the state that was last applied. Only these four states touch the timers or
	 * the board.
	 */
	private final void applyState(int state) {
		bgColor = state;
		switch(state) {
		case STATE_SUSPENDED:
			stopTimer(TIMER_RUN);

			break;
		case STATE_RUNNING:
			startTimer(TIMER_RUN);

			break;
		case STATE_EXIT_CONFIRMATION:
			resetTimer(TIMER_EXIT_CONFIRMATION);

			break;
		// The board is cleared and then re-seeded from the first gridCells row, because cursorCol2
		// is reset to 0 before setCells.
		case STATE_GAMEOVER:
			board.reset();

			boardActive = false;
			resetTimer(TIMER_GAMEOVER);
			cursorCol2 = 0;
			board.setCells(gridCells[cursorCol2]);
			break;
		default:
			break;
		}
	}

	/**
	 * If the game is in state 7, sub-state 11 and mode 2, the value is raised by 1 before the
	 * progress and the state are both saved.
	 */
	public final void suspendRendering(boolean showBackdrop) {
		running = false;
		resume();
		if(peekValue() == 7 && subState == 11 && gameMode == 2) {
			setValue(getValue() + 1);
		}
		saveProgress(-1);
		saveState(-1);
	}

	public final void setColumnWidth(int height) {
		if(height > 99) {
			height = 99;
		}
		this.columnWidth = height;
	}

	/**
	 * In mode 2 the round totals are added into the running totals before state 12 is applied, and
	 * agility keeps the larger value. Code 11 in mode 2 also stores bestScore2 as the column
	 * width, capped at 99.
	 */
	private final void finishRound(int code) {
		inPass = true;
		if(gameMode == 2) {
			attack += bonusTotal;
			buttonIndex += angle2;
			errorCount += eventTotalA;
			bestScore += eventTotalB;
			if(columnCount2 > agility) {
				agility = columnCount2;
			}
		}

		if(gameMode == 2 && code == 11) {
			setColumnWidth(bestScore2);
		}
		this.dialogPadding = code;
		applyState(12);
	}

	/**
	 * Queue entries come in pairs: an int[] header at an even index and its Object[] payload at
	 * the next index. The payload is removed first so that the header index stays valid. A header
	 * kind of 0 also lowers eventCount.
	 */
	public final void removeEntry(int index) {
		if(index != -1) {
			int[] entry = (int[]) commandQueue.elementAt(index);
			if(entry[0] == 0) {
				eventCount--;
			}
			commandQueue.removeElementAt(index + 1);
			commandQueue.removeElementAt(index);
		}
	}

	public final void cancelEvent(int id) {
		int index = findEventIndex(id);
		if(index >= 0) {
			commandQueue.elementAt(index);

			Object p = ((Object[]) commandQueue.elementAt(index + 1))[0];

			BitmapFont f = ((BitmapFont) p);
			// The sprite's frame is released back to its parent before the queue pair is dropped.
			f.parent.release(f.frameIndex);

			removeEntry(index);
		}
	}

	public final boolean isUpgraded() {
		if(demoMode) {
			"bce_isUpgraded".length();
			return true;
		}
		return false;
	}

	/**
	 * The grid is 12 cells wide, with its origin 2 tiles left and 3 tiles up from the board
	 * corner. An index outside colOffsets gives -1.
	 */
	private int cellIndexAt(int x, int y) {
		int dx = x - (animFrame3 - 2 * tileSize);
		int dy = y - (boardTop - 3 * tileSize);

		int index = dx / tileSize + (dy / tileSize) * 12;
		return ((index >= 0 && index < colOffsets.length) ? index : -1);
	}

	private int cellValueAt(int x, int y) {
		int index = cellIndexAt(x, y);
		return ((index != -1) ? colOffsets[index] : -1);
	}

	private void setTextAndReset(char[] text) {
		setWrappedText(text, null);
		setState(0);
	}

	public final boolean isCommunityAvailable() {
		if(!isFullscreen && bannerChars.length < maxTicks) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A null labelRows counts as one row.
	 */
	public final boolean hasMultipleLabelRows() {
		if(labelRows != null && labelRows.length > 1) {
			return true;
		} else {
			return false;
		}
	}

	public final int getLabelRowCount() {
		if(labelRows != null) {
			return labelRows.length;
		} else {
			return 1;
		}
	}

	public final boolean isSlotFree() {
		if(activeSprite == -1 || animationState[activeSprite * 7 + 0] == 0) {
			return true;
		} else {
			return false;
		}
	}

	public final boolean isActiveWithinBounds() {
		if(activeSprite != -1) {
			int index = activeSprite * 7;
			if(animationState[index + 0] < animationState[index + 4] - animationState[index + 1]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Removes the last character by copying into an array one shorter. An empty buffer returns
	 * false and changes nothing.
	 */
	public final boolean deleteInputChar() {
		if(inputBuffer.length != 0) {
			char[] shorter = new char[inputBuffer.length - 1];
			System.arraycopy(inputBuffer, 0, shorter, 0, inputBuffer.length - 1);
			inputBuffer = shorter;
			dispatchPending();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * As with the input buffer, but the letter cycle and the cursor column are also reset.
	 */
	public final boolean deleteTitleChar() {
		if(bannerChars.length != 0) {
			char[] shorter = new char[bannerChars.length - 1];
			System.arraycopy(bannerChars, 0, shorter, 0, bannerChars.length - 1);
			bannerChars = shorter;
			dispatchPending();

			letterCycleIndex = 0;
			cursorX = -1;
			return true;
		} else {
			return false;
		}
	}

	private static boolean isNonNegative(int value) {
		if(value >= 0) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return (x1 <= x2 + w2 && x1 + w1 >= x2 && y2 + h2 >= y1 && y1 + h1 >= y2);
    }

	public final boolean isHitZone(int zone, int x, int y) {
		if(zone >= 2) {
			return false;
		}

		if((x == cellCoords[zone][0] && y == cellCoords[zone][1]) || (x == cellCoords[zone][2] && y == cellCoords[zone][3])) {
			return true;
		}

		return false;
	}

	/**
	 * Returns the bucket whose running total first exceeds value. With weights {2,3}, the values
	 * 0..1 give 0, the values 2..4 give 1, and 5 or more give -1.
	 */
	public final int indexForValue(int value) {
		int total = 0;
		for(int i = 0; i < indexTable.length; i++) {
			total += indexTable[i];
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
		for(int i = 0; i < commandQueue.size(); i += 2) {
			int[] event = (int[]) commandQueue.elementAt(i);
			if(event[3] == id) {
				return i;
			}
		}
		return -1;
	}

	public final int totalWeight() {
		int total = 0;
		for(int i = 0; i < indexTable.length; i++) {
			total += indexTable[i];
		}
		return total;
	}

	public final boolean anyFlagged(int[] values) {
		for(int i = 0; i < values.length; i++) {
			if(isFlagged(values[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only slots 0 and 1 are checked. A slot is empty when its limit field holds -1.
	 */
	public final boolean allSlotsEmpty() {
		for(int i = 0; i < 2; i++) {
			if(bonusTable[i * 8 + 7] != -1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Only the first 23 key slots are scanned, and only non-zero entries get the save bit.
	 */
	public final void markNonZeroEntries() {
		for(int i = 0; i < 23; i++) {
			if(assetBytes2[i] != 0) {
				assetBytes2[i] |= FLAG_SAVE;
			}
		}
	}

	public final void stopCurrentSound() {
		if(cache2 != null) {
			synchronized (cache2) {
				if(currentSound != -1) {
					stopSound(currentSound);
				}
			}
		}
	}

	/**
	 * The order of achievements is recorded in cellSizes, which must have room for every call.
	 */
	private final void markAchieved(int index) {
		achievedFlags[index] = true;
		cellSizes[cursor] = index;
		cursor++;
	}

	public void pointerPressed(int x, int y) {
	}

	public void pointerReleased(int x, int y) {
	}

	public final void clearTextPage(int page) {
		textPages[page] = (char[][]) null;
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

		// Key state is written under the attachment lock, so attachment must be non-null before
		// any key event arrives.
		synchronized (attachment) {
			if(index != -1) {
				byte[] keyFlags = assetBytes2;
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
	 * Nothing is added if the id is already queued, so ids stay unique in commandQueue.
	 */
	public final void addLabeledEvent(BitmapFont font, int x, int y, int width, int height, int id, char[] label) {
		int eventIndex = findEventIndex(id);
		if(eventIndex == -1) {
			BitmapFont sprite = new BitmapFont(font, 0, true);
			sprite.setup(x, y, 0, true);
			addEvent(2, id, width, height, new Object[]{sprite, label});
		}
	}

	public final void setCellSprite(int index, int id, boolean bordered) {
		cellSprites[index] = new BitmapFont(commonGraphics, id, true);
		int yOffset = 0, xOffset = 0;
		if(bordered) {
			xOffset = 2;
			yOffset = 3;
		}
		cellSprites[index].setup(id, yOffset, xOffset, true);
	}

	public final boolean isFlagged(int value) {
		// bit 27 selects the key flag table instead of the asset table
		boolean local = ((value & 134217728) != 0);
		int index = value & -134217729;
		byte[] flags = local ? assetBytes2 : assetBytes;
		// For a key flag, the same index is first tested unmarked against assetBytes; a hit there
		// returns true without touching the key flag.
		if(local) {
			if(isFlagged(index)) {
				return true;
			}
		}
		// A flag counts only if bit 0 is set and bit 2 is clear.
		boolean result = (flags[index] & FLAG_ACTIVE) != 0 && (flags[index] & 4) == 0;
		// A key flag that reads as set is also marked FLAG_SAVE.
		if(local && result) {
			assetBytes2[index] |= FLAG_SAVE;
		}
		return result;
	}

	/**
	 * A pending value of 1 becomes 3. Any value other than 3 is cleared and waiting threads are
	 * woken. A 3 is left untouched.
	 */
	public final synchronized void resume() {
		if(pendingAction == 1) {
			pendingAction = 3;
		} else if(pendingAction != 3) {
			pendingAction = 0;
			notifyAll();
		}
	}

	public final void resetRound() {
		autoFire = false;
		setValue(0);
		setLevel(0);
		setColumnWidth(0);
		bonus = 0;
		if(!isCommunityActive() || confirmPending) {
			emptyText = new char[0];
		}
	}

	public final void sizeChanged(int arg0, int arg1) {
	}

	public final int getLevelField(int level) {
		return levelData[level * 8 + 1];
	}

	public final void drawBackBuffer(Graphics g) {
		g.drawImage(backBuffer, 0, 0, 0);	
	}

	private final void drawStatusBar(Graphics graphics) {
		edgeSprites.drawFrame(graphics, 0, -1, 0, boardTop + tileSize - edgeSprites.getFrameBounds(0)[3] + 0);
	}

	public final void drawMargins(Graphics graphics) {
		int size = cellSize2;

		graphics.setClip(0, 0, 352, 416);
		graphics.setColor(0);
		graphics.fillRect(0, 0, animFrame3 - size, 416);
		int offset = board.columns * tileSize;
		graphics.fillRect(animFrame3 + offset + size, 0, 352 - (animFrame3 + offset + size), 416);
	}

	public final void drawPlayfield(Graphics graphics) {
		Graphics target = drawTarget;

		final int top = boardTop;
		final int height = board.rows * tileSize;

		int side = board.columns * tileSize;

		if(inPass) {
			if(inPass) {
				paintWithClip(target, computeLayoutBounds());
			}
			drawTileRegion(target, 0, boardTop - cellSize2, 352, cellSize2, inPass);
			drawTileRegion(target, 0, top, animFrame3, height, inPass);
			drawTileRegion(target, animFrame3 + side, top, 352 - (animFrame3 + side), height, inPass);
			drawTileRegion(target, 0, top + height, 352, 416 - (top + height + getFrameHeight()), inPass);
		}
	}

}
