package unnamed;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements ScreenListener, Runnable {
    public static final int[] ANCHORS = {16, 8};
    private static long[] timestamps;
    public static BitmapFont barSprites;
    public static BitmapFont leftIndicator;
    public static BitmapFont rightIndicator;
    public static BitmapFont cursorSprite;
    public static BitmapFont scrollSprite;
    public static BitmapFont footerMenu;
    public static BitmapFont backgroundSprite;
    private int pendingState;
    private short[] animationState;
    private int barHeight;
    private long elapsedMs;
    private char[][] wrappedLines;
    private boolean hasHelp;
    private long frameStart;
    private int fontHeight;
    private byte[] cacheBytes;
    private int bottomLimit;
    private int extraMode;
    private int[] cellSizes;
    private int frameIndex;
    private int scrollOffset;
    private int scrollTarget;
    private int scrollStep;
    private int tickCount;
    private int pressedKeys;
    private int repeatCount;
    private int activeSprite;
    private short[] indexTable;
    private boolean confirmPending;
    private byte[] cellMarks;
    public BitmapFont textFont;
    public char[][] infoLines;
    public int skinIndex;
    public boolean[] unlockedItems;
    public int gamesWon;
    public int gamesLost;
    public int bestScore;
    public int bestTime;
    public int totalMoves;
    public boolean needsRepaint;
    public boolean keyLocked;
    public boolean allLevelsUnlocked;
    public boolean allItemsUnlocked;
    public char[] okLabel;
    public char[] backLabel;
    public char[] selectLabel;
    public char[] yesLabel;
    public char[] noLabel;
    public char[] exitLabel;
    public char[] clearLabel;
    public char[] applyLabel;
    public char[] cancelLabel;
    public char[] menuLabel;
    public char[] resumeText;
    public int counter;
    public Image iconImage;
    public boolean menuReady;
    public boolean resumeReady;
    public char[] headerText;
    public boolean bonusShown;
    public BitmapFont popupMenu;
    public char[] messageText;
    public int errorCode;
    public BitmapFont scoreTable;
    public String[] itemNames;
    public int controlScheme;
    public BitmapFont currentMenu;
    public int currentState;
    public int maxLength;
    public char[] helpText;
    public int maxLevel;
    public int headerHeight;
    public int checkIndex;
    public boolean skipDisabled;
    public int gamesPlayed;
    public int returnMode;
    public int modeCount;
    public int activeIndex;
    public char[] bannerChars;
    public char[] inputText;
    public boolean capsLock;
    public char[] currentBody;
    public char[] cachedChars;
    public boolean animating;

    /**
     * Rebuilds the on-screen menu for newState: builds or reuses a scene, sizes its text page,
     * pushes a scroll slot when the screen kind changes, and installs it as currentMenu.
     * currentState is set before any building so the helpers called below see the new state.
     */
    public final void changeState(int newState) {
        final int old = this.currentState;
        this.currentState = newState;
        // Timers are zeroed on every call, including re-entry into the same state, so any delay or
        // time hint set below counts from this call.
        elapsedMs = 0L;
        frameStart = 0L;
        // mode is read once here and again later as peekValue(); the value can change in between,
        // because state 5 calls replaceTop(4) at the end and the helpers may also change it.
        final int mode = peekValue();
        final BitmapFont previous = this.currentMenu;
        BitmapFont scene = null;
        // Modes 1 to 5 use the main scene table, modes 6 and 8 use the in-game table, and mode 11
        // builds only a single text screen. Any other mode leaves scene null, and scene.getFlags()
        // further down would then throw.
        if (mode != 1 && mode != 2 && mode != 3 && mode != 4 && mode != 5) {
            if (mode != 6 && mode != 8) {
                if (mode == 11) {
                    addTextItem(2, 2, null, null, -3, null, -3);
                    addTextPage(2, 0, getCharLine(65671), null, -1);
                    scene = takeDrawSurface();
                }
            } else {
                scene = this.currentMenu;
                switch (newState) {
                case 21:
                case 22:
                    scene = makeFont(newState, old);
                    break;
                case 47: {
                    // paged supplies two numbers for the wrapped template: the group number and
                    // the position inside that group, both counted from one.
                    final char[][] paged = new char[2][];
                    int position = getBaseLevel();
                    final int group = levelOf(getBaseLevel());
                    // Subtracts the sizes of the groups before this one to turn the absolute level
                    // into an index inside its group. For example, if groups hold 5 and 4 levels
                    // and the base level is 7 in group 1, then 7 - 5 = 2, shown as "2,3".
                    for (int i = 0; i < group; i++) {
                        position -= getShortAt(i);
                    }
                    paged[0] = Integer.toString(group + 1).toCharArray();
                    paged[1] = Integer.toString(position + 1).toCharArray();
                    final char[][] lines = wrapText(this.textFont, getCharLine(4), 352, paged);
                    // Merges the first two wrapped lines into one title joined by a newline; lines
                    // must therefore hold at least two entries.
                    lines[0] = new StringBuffer().append(new String(lines[0])).append("\n")
                            .append(new String(lines[1])).toString().toCharArray();
                    addTextItem(47, 1, lines[0], this.selectLabel, -2, backLabel, -1);
                    addTextPage(47, 0, getCharLine(3), null, -1);
                    addTextPage(47, 1, getCharLine(131302), null, 48);
                    // The skip entry is left out while skipping is disabled. Pages still keep
                    // fixed ids, so id 2 is simply missing and the ids after it do not shift.
                    if (!skipDisabled) addTextPage(47, 2, getCharLine(131303), null, 54);
                    addTextPage(47, 3, getCharLine(animating ? 18 : 19), null, -1);
                    addTextPage(47, 4, getCharLine(16), null, 50);
                    addTextPage(47, 5, getCharLine(2), null, 49);
                    scene = takeDrawSurface();
                    break;
                }
                case 48:
                    addTextItem(48, 65538, null, yesLabel, -2, noLabel, 47);
                    addTextPage(48, 0, getCharLine(131305), null, -1);
                    scene = takeDrawSurface();
                    break;
                case 49:
                    addTextItem(49, 65538, null, yesLabel, -2, noLabel, 47);
                    addTextPage(49, 0, getCharLine(27), null, -1);
                    scene = takeDrawSurface();
                    break;
                case 50:
                    scene = makeFont(newState, 47);
                    break;
                case 54:
                    addTextItem(54, 131072, null, null, -3, backLabel, -1);
                    addTextPage(54, 0, getCharLine(27), null, -3);
                    scene = takeDrawSurface();
                    // confirmPending is cleared only after the scene for 54 has been built.
                    confirmPending = false;
                    break;
                default:
                    break;
                }
            }
        } else {
            // The side indicators are optional sprites. They restart only when both of them are
            // loaded.
            if (leftIndicator != null && rightIndicator != null) {
                leftIndicator.active = true;
                rightIndicator.active = true;
                leftIndicator.startAnimation(0, 0, 0, true);
                rightIndicator.startAnimation(1, 0, 0, true);
            }
            buildScenes:
            switch (newState) {
            case 0:
                // Without modes, state 0 builds nothing and keeps the previous scene.
                if (hasModes()) {
                    addTextItem(0, 1, "".toCharArray(), this.selectLabel, -2, null, -3);
                    for (int i = 0; i < activeCount(); i++) {
                        addTextPage(0, i, getStringAt(i), null, -1);
                    }
                    scene = takeDrawSurface();
                    break;
                }
                scene = previous;
                break;
            case 1:
                addTextItem(1, 1025, null, this.selectLabel, -2, null, -3);
                addTextPage(1, 0, getCharLine(5), null, -1);
                addTextPage(1, 1, getCharLine(6), null, -1);
                scene = takeDrawSurface();
                // Content and selection are set after takeDrawSurface, because that call is what
                // produces the scene being changed.
                scene.setContent(buildCountLines());
                scene.setSelection(!animating ? 1 : 0);
                scene.setDelay(1000);
                break;
            case 3:
                addTextItem(3, 36896, null, null, -3, null, -3);
                addTextPage(3, 0, getCharLine(65671), null, -1);
                scene = takeDrawSurface();
                scene.setDelay(600);
                scene.setTimeHint(2000);
                break;
            case 4:
                addTextItem(4, 38976, null, null, -3, null, -3);
                addTextPage(4, 0, getCharLine(65671), null, -1);
                scene = takeDrawSurface();
                scene.setDelay(600);
                scene.setTimeHint(10000);
                break;
            case 5: {
                // refreshHelp runs before the menu is built, which suggests hasHelp and the resume
                // checks below depend on it. No sound plays when returning from state 16.
                if (animating) {
                    refreshHelp();
                    if (old != 16) playSound(0, 0);
                }
                addTextItem(5, 1, getCharLine(65676), this.selectLabel, -2, this.exitLabel, 24);
                iconImage = null;
                // levelOf returning -1 means there is no level in progress, so the saved level
                // text and resumeText are cleared. That makes showResume depend only on
                // hasResume().
                if (levelOf(getBaseLevel()) == -1) {
                    clearLevelText();
                    resumeText = new char[0];
                }
                // The resume entry appears when there is resume text or a resume is available. The
                // entry with id 2 then leads to state 27 rather than doing nothing.
                final boolean showResume = !(resumeText.length == 0 && !hasResume());
                if (showResume) addTextPage(5, 0, getCharLine(65682), null, -1);
                addTextPage(5, 2, getCharLine(65729), null, showResume ? 27 : -1);
                addTextPage(5, 1, getCharLine(65730), null, 10);
                if (!hasResume() && isScrollable() && !bonusShown) {
                    addTextPage(5, 43, getCharLine(65709), null, 43);
                }
                addTextPage(5, 3, getCharLine(65731), null, 6);
                if (hasModes()) {
                    // The return value is ignored, so this call only has an effect if isScrollable
                    // itself changes state.
                    isScrollable();
                }
                addTextPage(5, 4, getCharLine(65681), null, 13);
                if (hasHelp) addTextPage(5, 5, getCharLine(65684), null, 16);
                if (!isScrollable()) addTextPage(5, 8, getCharLine(20), null, 18);
                addTextPage(5, 7, getCharLine(16), null, 20);
                addTextPage(5, 9, getCharLine(17), null, 24);
                scene = takeDrawSurface();
                break;
            }
            case 6:
                addTextItem(6, 1, getCharLine(65731), this.selectLabel, -2, backLabel, 5);
                addTextPage(6, 1, getCharLine(65733), null, 8);
                addTextPage(6, 2, getCharLine(65734), null, 7);
                scene = takeDrawSurface();
                break;
            case 7:
                addTextItem(7, 2, getCharLine(65734), null, -2, backLabel, 6);
                addTextPage(7, 0, new StringBuffer().append(new String(getCharLine(87))).append("\n")
                        .append(gamesPlayed).append("\n").append("\n")
                        .append(new String(getCharLine(88))).append("\n").append(gamesWon).append("\n").append("\n")
                        .append(new String(getCharLine(89))).append("\n").append(gamesLost).append("\n").append("\n")
                        .append(new String(getCharLine(90))).append("\n").append(bestScore).append("\n").append("\n")
                        .append(new String(getCharLine(91))).append("\n").append(bestTime).append("\n").append("\n")
                        .append(new String(getCharLine(92))).append("\n").append(totalMoves).toString().toCharArray(),
                        null, -1);
                scene = takeDrawSurface();
                break;
            case 8: {
                final char[] title = getCharLine(65733);
                // Select is hidden when the first item is locked, which is also where the cursor
                // starts.
                final char[] select = (!unlockedItems[0] && !allItemsUnlocked) ? null : this.selectLabel;
                addTextItem(8, 1, title, select, -2, backLabel, 6);
                // The loop runs over exactly 17 items, so unlockedItems needs at least 17 entries.
                for (int i = 0; i < 17; i++) {
                    final boolean locked = !unlockedItems[i] && !allItemsUnlocked;
                    // locked entries show a placeholder text and cannot be opened
                    addTextPage(8, i, getCharLine(locked ? 104 : 51 + i), null, locked ? -3 : 9);
                }
                scene = takeDrawSurface();
                break;
            }
            case 9:
                // Depends on previous being the item list from state 8. The selected id chooses
                // the title at 51+id and the body at 34+id.
                addTextItem(9, 2, getCharLine(51 + previous.getSelectedId()), null, -3, backLabel, -1);
                addTextPage(9, 0, getCharLine(34 + previous.getSelectedId()), null, -3);
                scene = takeDrawSurface();
                break;
            case 10:
                returnMode = 2;
                addTextItem(10, 1, getCharLine(65746), this.selectLabel, -2, backLabel, 5);
                addTextPage(10, 0, getCharLine(65747), null, 11);
                addTextPage(10, 1, getCharLine(65748), null, 12);
                scene = takeDrawSurface();
                break;
            case 11: {
                addTextItem(11, 1, getCharLine(65747), this.selectLabel, -2, backLabel, 10);
                int count = 0;
                int i = 0;
                // Walks every level in group order while i keeps an absolute level index. A level
                // is listed when it is within reach (at least levels 0 to 2, or up to maxLevel, or
                // all levels when everything is unlocked) and its cell state is 0.
                for (int k = 0; k < indexTable.length; k++) {
                    for (int n = 0; n < getShortAt(k); n++) {
                        if ((i <= Math.max(maxLevel, 2) || allLevelsUnlocked) && cellState(i) == 0) {
                            int rem = i;
                            // Converts the absolute index to a position inside the group, as in
                            // state 47.
                            for (int k2 = 0; k2 < k; k2++) {
                                rem -= getShortAt(k2);
                            }
                            addTextPage(11, i,
                                    new StringBuffer().append(new String(getCharLine(134))).append(" ")
                                    .append(levelOf(i) + 1).append(",").append(rem + 1).toString().toCharArray(),
                                    null, -1);
                            count++;
                        }
                        i++;
                    }
                }
                // When nothing qualifies, the header is re-added with kind 2 and a single message
                // page, in place of an empty list.
                if (count == 0) {
                    addTextItem(11, 2, getCharLine(65747), null, -2, backLabel, 10);
                    addTextPage(11, 0, getCharLine(65749), null, -1);
                }
                scene = takeDrawSurface();
                break;
            }
            case 12: {
                addTextItem(12, 1, getCharLine(65748), this.selectLabel, -2, backLabel, 10);
                int i = 0;
                int count = 0;
                for (int k = 0; k < indexTable.length; k++) {
                    for (int n = 0; n < getShortAt(k); n++) {
                        if (cellState(i) != 0) {
                            // count is incremented even for entries that are hidden, so the text
                            // ids 105+count stay matched to the order of completed levels. The
                            // first completed level is always shown.
                            if (count == 0 || i <= maxLevel || allLevelsUnlocked) {
                                addTextPage(12, i, getCharLine(105 + count), null, -1);
                            }
                            count++;
                        }
                        i++;
                    }
                }
                scene = takeDrawSurface();
                break;
            }
            case 13:
                addTextItem(13, 1, getCharLine(65681), this.selectLabel, -2, backLabel, 5);
                if (hasModes()) addTextPage(13, 0, getCharLine(65678), null, -1);
                addTextPage(13, 1, getCharLine(animating ? 18 : 19), null, -1);
                addTextPage(13, 3, getCharLine(!inChecklist() ? 65751 : 65750), null, -1);
                if (!hasResume()) addTextPage(13, 2, getCharLine(65744), null, 15);
                scene = takeDrawSurface();
                // Keeps the cursor position when the options screen is rebuilt over itself, for
                // example after toggling a setting.
                if (old == 13) scene.setSelection(previous.getSelection());
                break;
            case 14:
            case 25:
                scene = previous;
                break;
            case 15:
                addTextItem(15, 2, null, yesLabel, -2, noLabel, 13);
                addTextPage(15, 0, getCharLine(65745), null, -1);
                scene = takeDrawSurface();
                break;
            case 16:
                addTextItem(16, 65538, null, yesLabel, -1, noLabel, 5);
                addTextPage(16, 0, getCharLine(65674), null, -1);
                scene = takeDrawSurface();
                break;
            case 17:
                returnMode = 2;
                addTextItem(17, 2, null, okLabel, -1, backLabel, 5);
                addTextPage(17, 0, getCharLine(32), null, -1);
                scene = takeDrawSurface();
                break;
            case 18:
                // Rebuilding the same state only updates the left command to reflect pending input
                // and keeps the existing page.
                if (old == newState) {
                    scene = this.currentMenu;
                    if (!hasPendingInput()) {
                        scene.setLeftCommand(null, -2);
                        break;
                    }
                    scene.setLeftCommand(null, -3);
                    break;
                }
                scene = createPage(18, null, -2, backLabel, 5);
                break;
            case 19:
                if (old == newState) {
                    scene = this.currentMenu;
                    if (!hasPendingInput()) {
                        scene.setLeftCommand(null, -2);
                        break;
                    }
                    scene.setLeftCommand(okLabel, -2);
                    break;
                }
                scene = createPage(19, null, -2, null, -3);
                break;
            case 20:
                scene = makeFont(newState, 5);
                break;
            case 21:
            case 22:
                scene = makeFont(newState, old);
                break;
            case 23: {
                final char[][] about = new char[3][];
                // A missing JAD or manifest attribute falls back to placeholder text, so the about
                // page never shows null.
                String name = ((MIDlet) AppHolder.getInstance()).getAppProperty("MIDlet-Name");
                if (name == null) name = "??";
                about[0] = name.toCharArray();
                String version = ((MIDlet) AppHolder.getInstance()).getAppProperty("MIDlet-Version");
                if (version == null) version = "?.?.?";
                about[1] = version.toCharArray();
                String vendor = ((MIDlet) AppHolder.getInstance()).getAppProperty("MIDlet-Vendor");
                if (vendor == null) vendor = "??";
                about[2] = vendor.toCharArray();
                scene = createInfoPage(23, 256, 65680, 65679, about, old);
                break;
            }
            case 24:
                addTextItem(24, 65538, null, yesLabel, -1, noLabel, 5);
                addTextPage(24, 0, getCharLine(1), null, -1);
                scene = takeDrawSurface();
                break;
            case 26:
                addTextItem(26, 1, getCharLine(65678), this.selectLabel, -2, backLabel, 13);
                for (int i = 0; i < activeCount(); i++) {
                    addTextPage(26, i, getStringAt(i), null, -1);
                }
                scene = takeDrawSurface();
                break;
            case 27:
                addTextItem(27, 65538, null, yesLabel, -1, noLabel, 5);
                addTextPage(27, 0, getCharLine(65742), null, -1);
                scene = takeDrawSurface();
                break;
            case 28: {
                char[] text = this.bannerChars;
                // Adds one trailing cursor cell: '*' while caps lock is on, a blank otherwise. The
                // copy leaves bannerChars unchanged.
                if (hasTrailingCursor()) {
                    final char[] cursored = new char[text.length + 1];
                    System.arraycopy(text, 0, cursored, 0, text.length);
                    final int offset = text.length;
                    text = cursored;
                    cursored[offset] = capsLock ? '*' : ' ';
                }
                // With an empty name there is no select command, and the right key goes back. Once
                // a name exists, the right key clears it instead.
                final boolean hasName = this.bannerChars.length != 0;
                addTextItem(28, 4, null, hasName ? this.selectLabel : null, hasName ? -1 : -3,
                        hasName ? this.clearLabel : backLabel, -1);
                addTextPage(28, 0, getCharLine(65675), null, -3);
                addTextPage(28, 1, text, null, -3);
                scene = takeDrawSurface();
                scene.setSelection(1);
                break;
            }
            case 29:
                addTextItem(29, 2, null, okLabel, -2, null, -3);
                addTextPage(29, 0, getCharLine(65677), null, -1);
                scene = takeDrawSurface();
                break;
            default:
                // States 30 and above exist only when isScrollable() is true. Otherwise the
                // previous scene is kept.
                if (isScrollable()) {
                    scene = this.currentMenu;
                    switch (newState) {
                    case 30:
                        addTextItem(30, 2, null, null, -3, extraMode == 0 ? null : cancelLabel,
                                extraMode == 0 ? -3 : -1);
                        addTextPage(30, 0, getCharLine(65716), null, -1);
                        scene = takeDrawSurface();
                        scene.setTimeHint(60000);
                        // The cases that build their own scene leave through the label. The plain
                        // breaks fall through to the single takeDrawSurface after the inner
                        // switch.
                        break buildScenes;
                    case 31:
                        addTextItem(31, 2, getCharLine(65725), okLabel, -2, null, -3);
                        addTextPage(31, 0, getDisplayText(true), null, -1);
                        break;
                    case 32:
                        addTextItem(32, 1, getCharLine(65724), this.selectLabel, -1, null, -3);
                        addTextPage(32, 0, getCharLine(65710), null, -1);
                        addTextPage(32, 1, getCharLine(65726), null, -1);
                        break;
                    case 33:
                    case 34: {
                        char[] text = this.bannerChars;
                        final char[] changedText = this.inputText;
                        final boolean hasChangedText;
                        if (newState != 33) {
                            // The cursored copy made here is never assigned to text, and text
                            // stays bannerChars, so state 34 shows the banner without this cursor.
                            final boolean addCursor = this.inputText.length < maxLength;
                            if (addCursor) {
                                final char[] cursored = new char[changedText.length + 1];
                                final int offset = changedText.length;
                                System.arraycopy(changedText, 0, cursored, 0, changedText.length);
                                cursored[offset] = capsLock ? '*' : ' ';
                            }
                            hasChangedText = this.inputText.length != 0;
                        } else {
                            if (hasTrailingCursor()) {
                                final char[] cursored = new char[text.length + 1];
                                final int offset = text.length;
                                System.arraycopy(text, 0, cursored, 0, text.length);
                                cursored[offset] = capsLock ? '*' : ' ';
                                text = cursored;
                            }
                            hasChangedText = this.bannerChars.length != 0;
                        }
                        final boolean hasName = this.bannerChars.length > 0;
                        final char[] banner = getCharLine(65717);
                        // Kind 4 is used for state 33 and kind 8 for state 34. The selection index
                        // changes to match (1 or 3).
                        addTextItem(newState, newState == 33 ? 4 : 8, banner,
                                hasName ? this.selectLabel : null, hasChangedText ? -1 : -3,
                                hasChangedText ? this.clearLabel : backLabel, -1);
                        addTextPage(newState, 0, getCharLine(65718), null, -3);
                        addTextPage(newState, 1, text, null, -3);
                        scene = takeDrawSurface();
                        scene.setSelection(newState == 33 ? 1 : 3);
                        break buildScenes;
                    }
                    case 35: {
                        char[] text = this.messageText;
                        int target = 33;
                        // Error codes from -39 to 0 show a generic message with no follow-up.
                        // Other codes show messageText and lead to state 33.
                        if (errorCode <= 0 && errorCode > -40) {
                            target = -1;
                            text = getCharLine(65712);
                        }
                        addTextItem(35, 2, null, okLabel, -2, null, -3);
                        addTextPage(35, 0, text, null, target);
                        break;
                    }
                    case 36:
                        addTextItem(36, 2, null, okLabel, -2, null, -3);
                        addTextPage(36, 0, getCharLine(65713), null, -1);
                        break;
                    case 37:
                        addTextItem(37, 2, null, okLabel, -2, null, -3);
                        addTextPage(37, 0, this.messageText, null, -1);
                        break;
                    case 38: {
                        addTextItem(38, 1, getCharLine(65715), this.selectLabel, -2, backLabel, 43);
                        final int lastLine;
                        // Scheme 1 lists only pages 5 to 8 with another text set, while other
                        // schemes list pages 0 to 8. Page 9 is always last.
                        if (controlScheme != 1) {
                            lastLine = 65708;
                            addTextPage(38, 0, getCharLine(65699), null, -1);
                            addTextPage(38, 1, getCharLine(65700), null, -1);
                            addTextPage(38, 2, getCharLine(65701), null, -1);
                            addTextPage(38, 3, getCharLine(65702), null, -1);
                            addTextPage(38, 4, getCharLine(65703), null, -1);
                            addTextPage(38, 5, getCharLine(65704), null, -1);
                            addTextPage(38, 6, getCharLine(65705), null, -1);
                            addTextPage(38, 7, getCharLine(65706), null, -1);
                            addTextPage(38, 8, getCharLine(65707), null, -1);
                        } else {
                            addTextPage(38, 5, getCharLine(65737), null, -1);
                            addTextPage(38, 6, getCharLine(65738), null, -1);
                            addTextPage(38, 7, getCharLine(65739), null, -1);
                            addTextPage(38, 8, getCharLine(65740), null, -1);
                            lastLine = 65741;
                        }
                        addTextPage(38, 9, getCharLine(lastLine), null, -1);
                        break;
                    }
                    case 39: {
                        final char[][] paged = new char[1][];
                        // Maps skinIndex 5 onward onto consecutive text ids starting at 65737, so
                        // skinIndex is expected to be at least 5.
                        paged[0] = getCharLine(65737 + (skinIndex - 5));
                        addTextItem(39, 2, null, applyLabel, -2, backLabel, 38);
                        addTextPage(39, 0, getCharLine(65696), paged, 43);
                        break;
                    }
                    case 40:
                        addTextItem(40, 2, null, okLabel, -2, null, -3);
                        addTextPage(40, 0, getCharLine(65722), null, 43);
                        break;
                    case 41:
                        addTextItem(41, 2, null, okLabel, -2, null, -3);
                        addTextPage(41, 0, getCharLine(65721), null, 43);
                        break;
                    case 42:
                        // On first entry the score list and a wrapped footer are built into
                        // infoLines. When re-entered, only the left command is refreshed.
                        if (old != newState) {
                            addTextItem(42, 8320, getCharLine(20), null, -2, backLabel, 43);
                            if (scoreTable.count != 0) {
                                final int count = scoreTable.count;
                                for (int k = 0; k < count; k++) {
                                    addTextPage(42, k + 1, formatLabel(k + 1, scoreTable.names[k].toCharArray(),
                                            scoreTable.scores[k]), null, -1);
                                }
                            } else {
                                addTextPage(42, 0, getCharLine(65723), null, -1);
                            }
                            char[][] paged;
                            final BitmapFont font;
                            final char[] text;
                            if (scoreTable.rank != 0) {
                                paged = new char[1][];
                                // The rank is substituted into the footer template only when it is
                                // non-zero. A rank of 0 selects the template without a number.
                                paged[0] = new StringBuffer().append("").append(scoreTable.rank).toString().toCharArray();
                                font = this.textFont;
                                text = getCharLine(65727);
                            } else {
                                font = this.textFont;
                                text = getCharLine(65728);
                                paged = null;
                            }
                            infoLines = wrapText(font, text, 352, paged);
                            break;
                        }
                        scene = this.currentMenu;
                        if (hasPendingInput()) {
                            scene.setLeftCommand(null, -3);
                            break buildScenes;
                        }
                        scene.setLeftCommand(null, -2);
                        break buildScenes;
                    case 43:
                        addTextItem(43, 1, getCharLine(65709), this.selectLabel, -2, backLabel, 5);
                        addTextPage(43, 0, getCharLine(65720), null, -1);
                        addTextPage(43, 1, getCharLine(65693), null, -1);
                        break;
                    case 44:
                        addTextItem(44, 2, null, null, -3, backLabel, -2);
                        addTextPage(44, 0, getCharLine(65743), null, 43);
                        break;
                    case 45: {
                        addTextItem(45, 2, getCharLine(65692), null, -3, backLabel, -2);
                        final StringBuffer buffer = new StringBuffer();
                        // Inserting at 0 on an empty buffer is the same as appending. Names follow
                        // a blank line, separated by commas, with a leading space before the
                        // first.
                        buffer.insert(0, getCharLine(65694));
                        buffer.append("\n\n");
                        for (int i = 0; i < itemNames.length; i++) {
                            final String name = itemNames[i];
                            buffer.append(i == 0 ? ' ' : ',');
                            buffer.append(name);
                        }
                        final char[] text = new char[buffer.length()];
                        buffer.getChars(0, buffer.length(), text, 0);
                        addTextPage(45, 0, text, null, 43);
                        break;
                    }
                    case 46:
                        addTextItem(46, 2, null, okLabel, 43, null, -3);
                        addTextPage(46, 0, getCharLine(65695), null, 43);
                        break;
                    case 51:
                        addTextItem(51, 2, null, yesLabel, -1, noLabel, -1);
                        addTextPage(51, 0, getCharLine(65714), null, -1);
                        break;
                    case 52:
                        if (old != newState) {
                            addTextItem(52, 2, null, null, -2, null, -3);
                            addTextPage(52, 0, getCharLine(65697), null, -1);
                            break;
                        }
                        scene = this.currentMenu;
                        if (!hasPendingInput()) {
                            scene.setLeftCommand(null, -2);
                            break buildScenes;
                        }
                        scene.setLeftCommand(okLabel, -2);
                        break buildScenes;
                    case 53:
                        if (old != newState) {
                            addTextItem(53, 2, null, null, -2, null, -3);
                            final char[] text = this.messageText != null ? this.messageText : getCharLine(65698);
                            addTextPage(53, 0, text, null, -1);
                            break;
                        }
                        scene = this.currentMenu;
                        if (hasPendingInput()) {
                            scene.setLeftCommand(okLabel, -2);
                            break buildScenes;
                        }
                        scene.setLeftCommand(null, -2);
                        break buildScenes;
                    default:
                        break buildScenes;
                    }
                    scene = takeDrawSurface();
                    break;
                }
                scene = previous;
                break;
            }
        }
        // At this point scene must be non-null. Every path above assigns it or reuses previous or
        // currentMenu.
        final int flags = scene.getFlags();
        final char[][] lines = scene.getLines();
        int lineCount = 0;
        // Height taken by wrapped header lines, counting one pixel of spacing per line.
        if (lines != null) lineCount = (this.textFont.getLineHeight() + 1) * lines.length;
        // Only in mode 6 are the bar and font metrics taken from cursorSprite, with fixed
        // fallbacks of 15 pixels. They are kept in fields for later frames.
        if (peekValue() == 6) {
            final int bottom;
            if (cursorSprite != null) {
                barHeight = cursorSprite.getRect(5)[3] + cursorSprite.getRect(11)[3] + 120;
                fontHeight = cursorSprite.getRect(3)[3];
                bottom = Math.max(-cursorSprite.getRect(10)[1], cursorSprite.getRect(10)[3]);
            } else {
                barHeight = 416 - getFrameHeight();
                fontHeight = 15;
                bottom = 15;
            }
            bottomLimit = bottom;
        }
        // footerMenu is dereferenced here before its null check on the next lines, so it must
        // already be loaded.
        final int ypadding = footerMenu.getRect(0)[3];
        int heightMin = 416 - getFrameHeight();
        int bottomHeight = 0;
        if (footerMenu != null) bottomHeight = footerMenu.getRect(2)[3];
        if (barSprites != null) heightMin = barSprites.getRect(1)[3];
        int pageHeight;
        // Screens without flag 2 or 256 subtract the header lines from the available space.
        // Flagged screens use a fixed layout of 416 minus the footer, a 20 and 8 pixel margin, and
        // padding.
        if (!hasFlag(2, flags) && !hasFlag(256, flags)) {
            final int space;
            final int margin;
            if (peekValue() == 6) {
                space = barHeight - bottomLimit - fontHeight - lineCount;
                margin = ypadding << 1;
            } else {
                // The 416 and bottomHeight terms cancel, leaving heightMin - 44 - lineCount -
                // 2*ypadding.
                space = 416 - bottomHeight - 7 - (416 - bottomHeight - heightMin + 37) - lineCount
                        - (ypadding << 1);
                margin = 0;
            }
            pageHeight = space - margin;
            // lineCount has already been subtracted in space, so it is reset so that it is not
            // subtracted twice below.
            lineCount = 0;
        } else {
            if (scrollSprite != null) scrollSprite.getRect(0);
            pageHeight = 416 - bottomHeight - 20 - (ypadding << 1) - 0 - 8;
        }
        // round down to a whole number of text lines
        counter = (pageHeight - lineCount) / (this.textFont.getLineHeight() + 1)
                * (this.textFont.getLineHeight() + 1);
        if (scene.getScreenId() != previous.getScreenId()) {
            final int oldKind = previous.getKind();
            // Kinds 0, 1, 4 and 8 never hold a scroll slot. Other kinds release one when left and
            // claim one when entered.
            if (oldKind != 0 && oldKind != 1 && oldKind != 4 && oldKind != 8) decrementHoldCount();
            final int newKind = scene.getKind();
            if (newKind != 0 && newKind != 1 && newKind != 4 && newKind != 8) {
                final int pageHeight2 = counter + 1;
                final int itemCount = scene.getItemCount();
                final int spacing = this.textFont.getLineHeight() + 1;
                // Slots stack up to index 4. Beyond that the last slot is overwritten rather than
                // growing, and animationState needs 35 entries.
                final int screenIndex = Math.min(activeSprite + 1, 4);
                // each animation slot holds 7 values
                final int offset = screenIndex * 7;
                activeSprite = screenIndex;
                if (spacing != 0) {
                    // Stores visible rows and the overflow (items minus rows, which can be
                    // negative), then spacing and item count, and resets scroll position fields 0,
                    // 5 and 6.
                    final short rows = (short) (pageHeight2 / spacing);
                    this.animationState[offset + 1] = rows;
                    this.animationState[offset + 2] = (short) (itemCount - rows);
                } else {
                    this.animationState[offset + 2] = 0;
                    this.animationState[offset + 1] = 0;
                }
                this.animationState[offset + 3] = (short) spacing;
                this.animationState[offset + 4] = (short) itemCount;
                this.animationState[offset + 0] = 0;
                this.animationState[offset + 6] = (short) 0;
                this.animationState[offset + 5] = (short) 0;
            }
        }
        // Entering the main menu forces mode 4 unless it is already mode 4.
        if (newState == 5 && mode != 4) {
            replaceTop(4);
        }
        this.currentMenu = scene;
        currentBody = this.currentMenu.getLeftLabel();
        cachedChars = this.currentMenu.getRightLabel();
        // applyScene runs only on real state changes. Rebuilding the same state keeps its current
        // presentation.
        if (newState != old) applyScene(this.currentMenu, newState);
    }
}
