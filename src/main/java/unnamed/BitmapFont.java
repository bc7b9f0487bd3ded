package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One class for the game's image packs, sprites, fonts, menus, board and online service: GameScreen
 * makes each object for one role, through the constructor or factory of that role.
 */
public class BitmapFont implements ScreenListener {

    // ---- Pack (sprite sheet). packFrames holds 7 shorts per frame: image slot, x, y, width,
    // height, offset x, offset y. packAnims holds (frame, ms) pairs per animation.
    private Image[] packImages;
    private short[] packFrames;
    private short[][] packAnims;

    // ---- Sprite (an animation playing on the pack parent). frame is the pack frame shown,
    // frameIndex its place in the animation; animation is the sprite itself.
    public boolean active;
    public boolean finished;
    public int frame;
    public int frameIndex;
    public BitmapFont animation;
    public BitmapFont parent;
    private int spriteAnimation;
    private int spriteLoop;
    private int spriteTime;

    // ---- Font. The glyph sheets are missing art: each font id stands for a phone font.
    private static Hashtable phoneFonts;
    private Font phoneFont;

    BitmapFont() {}

    // A pack of one frame, the whole image.
    public BitmapFont(String image) {
        packImages = new Image[] {GameScreen.createImage(image)};
        // Slot 0, source at (0, 0), full size, no offset.
        packFrames = new short[] {0, 0, 0, (short) packImages[0].getWidth(), (short) packImages[0].getHeight(), 0, 0};
    }

    public static BitmapFont loadPack(String pack, String images, short[] unused) {
        int count = 1;
        // There is one more name than commas: "a,b,c" gives 3.
        for (int i = images.indexOf(','); i >= 0; i = images.indexOf(',', i + 1)) {
            count++;
        }
        int[] slots = new int[count];
        for (int i = 0; i < count; i++) {
            slots[i] = i;
        }
        // Every slot is loaded, name i into slot i.
        return loadPackImages(pack, images, unused, count, slots);
    }

    // Loads the pack's frames and animations, and only the image slots listed in load. With
    // fewer names than slots, the j-th name is the image of slot load[j]. The stream is opened
    // through this class, not GameScreen.openStream: String.class finds no class-path resource
    // on Java 9 and later outside the emulator.
    public static BitmapFont loadPackImages(String pack, String images, short[] unused, int slots, int[] load) {
        BitmapFont p = new BitmapFont();
        DataInputStream in = new DataInputStream(BitmapFont.class.getResourceAsStream(pack));
        // Seven values per frame, in the order given above the fields.
        p.packFrames = new short[GameScreen.readValue(in, 1) * 7];
        for (int i = 0; i < p.packFrames.length; i++) {
            p.packFrames[i] = GameScreen.readValue(in, 3);
        }
        p.packAnims = new short[GameScreen.readValue(in, 1)][];
        for (int a = 0; a < p.packAnims.length; a++) {
            // Two values per step: the frame, then its milliseconds.
            p.packAnims[a] = new short[GameScreen.readValue(in, 1) * 2];
            for (int i = 0; i < p.packAnims[a].length; i++) {
                p.packAnims[a][i] = GameScreen.readValue(in, 3);
            }
        }
        try {
            in.close();
        } catch (Exception e) {
        }
        Vector imageNames = new Vector();
        int start = 0;
        for (int end; (end = images.indexOf(',', start)) >= 0; start = end + 1) {
            imageNames.addElement(images.substring(start, end));
        }
        imageNames.addElement(images.substring(start));
        p.packImages = new Image[slots];
        for (int j = 0; j < load.length; j++) {
            // For example, names "a,b,c" with 3 slots and load {0, 2} put a and c into slots 0 and
            // 2. Names "x,y" with 4 slots and load {1, 3} put x in slot 1 and y in slot 3. Slots
            // not listed stay null, so their frames cannot be drawn.
            p.packImages[load[j]] = GameScreen.createImage((String) imageNames.elementAt(imageNames.size() == slots ? load[j] : j));
        }
        return p;
    }

    // A new {offsetX, offsetY, width, height} on each call; callers write into it.
    public final int[] frameRect(int index) {
        // Frame i starts at i * 7 in packFrames.
        index *= 7;
        return new int[] {packFrames[index + 5], packFrames[index + 6], packFrames[index + 3], packFrames[index + 4]};
    }

    // Draws the frame with its top-left at (x + offsetX, y + offsetY), inside the caller's clip.
    public final void drawFrame(Graphics g, int index, int flags, int x, int y) {
        short[] f = packFrames;
        index *= 7;
        g.drawRegion(packImages[f[index]], f[index + 1], f[index + 2], f[index + 3], f[index + 4], 0,
                x + f[index + 5], y + f[index + 6], Graphics.TOP | Graphics.LEFT);
    }

    public final void release(int frameIndex) {
    }

    public BitmapFont(BitmapFont pack, int anim, boolean active) {
        parent = pack;
        // A sprite is its own animation; parent is the pack whose frames and timelines it uses.
        animation = this;
        this.active = active;
        // Starts in play-once mode at step 0.
        setAnimation(anim, 0, 0, true);
    }

    // loopMode 0 plays once and then sets finished; any other mode loops. start is the place in
    // the animation to begin at. Callers always pass restart true.
    public final void setAnimation(int anim, int loopMode, int start, boolean restart) {
        spriteAnimation = anim;
        spriteLoop = loopMode;
        spriteTime = 0;
        finished = false;
        frameIndex = start;
        // Each step is a (frame, ms) pair, so the frame of step start sits at start * 2.
        frame = parent.packAnims[anim][start * 2];
    }

    public final void setLoopMode(int mode) {
        spriteLoop = mode;
    }

    // An inactive sprite stays on its frame.
    public final void tick(int ms) {
        if (!active || finished) {
            return;
        }
        short[] timeline = parent.packAnims[spriteAnimation];
        // A long tick can pass several frames: with 100 ms frames and 250 ms, two frames pass and
        // 50 ms carry over. A looping animation needs at least one frame with a positive time, or
        // this loop never ends.
        for (spriteTime += ms; spriteTime >= timeline[frameIndex * 2 + 1]; ) {
            spriteTime -= timeline[frameIndex * 2 + 1];
            if (++frameIndex * 2 == timeline.length) {
                if (spriteLoop == 0) {
                    // Play-once stops on the last frame, not past the end.
                    frameIndex--;
                    finished = true;
                    break;
                }
                frameIndex = 0;
            }
        }
        frame = timeline[frameIndex * 2];
    }

    public final void draw(Graphics g, int x, int y) {
        parent.drawFrame(g, frame, -1, x, y);
    }

    public final void setFrame(int index) {
        frame = index;
    }

    // Records the phone font that stands for each id: 74 medium plain, 73 and 432 (digits and
    // softkeys) large bold, others large plain. The font and glyph files are not read.
    public static void registerFont(int[] ids, String fontFile, String imageFile) {
        if (phoneFonts == null) {
            phoneFonts = new Hashtable();
        }
        for (int i = 0; i < ids.length; i++) {
            int id = ids[i];
            // An id registered twice keeps the later font.
            phoneFonts.put(new Integer(id), Font.getFont(Font.FACE_PROPORTIONAL,
                    id == 73 || id == 432 ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
                    id == 74 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE));
        }
    }

    public BitmapFont(int fontId, boolean flag) {
        // registerFont must have run first, since phoneFonts is made there. An id that was never
        // registered leaves phoneFont null.
        phoneFont = (Font) phoneFonts.get(new Integer(fontId));
    }

    public final int getHeight() {
        return phoneFont.getHeight();
    }

    public final int charsWidth(char[] text, int offset, int length) {
        return phoneFont.charsWidth(text, offset, length);
    }

    // anchor may hold VCENTER (2), which MIDP text drawing refuses, and the style bits 128/256,
    // which the phone font has no use for. A missing horizontal or vertical part means LEFT/TOP.
    public final void drawChars(Graphics g, char[] text, int offset, int length, int x, int y, int anchor) {
        // 0x7d keeps HCENTER, LEFT, RIGHT, TOP, BOTTOM and BASELINE, and drops VCENTER (2) and
        // every bit from 128 up.
        int midpAnchor = anchor & 0x7d;
        if ((anchor & Graphics.VCENTER) != 0) {
            // VCENTER becomes TOP with y raised by half the line height; a font 16 pixels high
            // draws from y - 8.
            y -= phoneFont.getHeight() >> 1;
        }
        // 0x0d is HCENTER | LEFT | RIGHT.
        if ((midpAnchor & 0x0d) == 0) {
            midpAnchor |= Graphics.LEFT;
        }
        // 0x70 is TOP | BOTTOM | BASELINE.
        if ((midpAnchor & 0x70) == 0) {
            midpAnchor |= Graphics.TOP;
        }
        // A glyph sheet has a colour of its own: the phone font draws in black, whatever the colour
        // the caller last filled with.
        int colour = g.getColor();
        g.setColor(0);
        g.setFont(phoneFont);
        g.drawChars(text, offset, length, x, y, midpAnchor);
        // The caller's colour is put back, so its later fills are unchanged.
        g.setColor(colour);
    }


    // ---- menu role: a menu/dialog model that GameScreen builds, draws and drives ----
    // metrics: [0] menu id, [1] flags (type bits | modifier bits 1024..65536), [5] header id, [6] footer id.
    private int[] menuMetrics;
    private char[][] menuTitle;
    private char[] menuLeft, menuRight;
    private int menuLeftAction, menuRightAction;
    private char[][][] menuRows;
    private int[] menuRowIds, menuRowActions;
    private int menuIndex, menuTick, menuTimeout;

    public BitmapFont(boolean unused, boolean unused2, boolean unused3) {
        menuMetrics = new int[7];
        menuTick = -1;
        menuTimeout = -1;
    }

    public final int[] getMetrics() {
        return menuMetrics;
    }

    // Menus: drops the rows, the selection and the timers. Metrics, title and soft keys stay; callers set those.
    public void reset() {
        // In the board role (screen set), reset is the board's reset and the menu fields stay.
        if (screen != null) { boardReset(); return; }
        menuRows = null;
        menuRowIds = null;
        menuRowActions = null;
        menuIndex = 0;
        menuTick = -1;
        menuTimeout = -1;
    }

    public final void setTitle(char[][] lines) {
        menuTitle = lines;
    }

    public final char[][] getTitle() {
        return menuTitle;
    }

    public final void setLeftSoftkey(char[] label, int action) {
        menuLeft = label;
        menuLeftAction = action;
    }

    public final void setRightSoftkey(char[] label, int action) {
        menuRight = label;
        menuRightAction = action;
    }

    public final char[] getLeftLabel() {
        return menuLeft;
    }

    public final char[] getRightLabel() {
        return menuRight;
    }

    // By reference, left first: a hidden (null) left key keeps its action, e.g. (null, -2) = back.
    public final int softkeyAction(char[] label) {
        if (label == menuLeft) {
            return menuLeftAction;
        }
        if (label == menuRight) {
            return menuRightAction;
        }
        // -3 when label is neither key.
        return -3;
    }

    // Always null; nothing reads it back.
    public final void setListener(Object listener) {
    }

    public final void setHeaderId(int id) {
        menuMetrics[5] = id;
    }

    public final void setFooterId(int id) {
        menuMetrics[6] = id;
    }

    public final int getFlags() {
        return menuMetrics[1];
    }

    // The flags without the modifier bits 1024..65536 (0x1FC00).
    public final int getType() {
        return menuMetrics[1] & ~0x1FC00;
    }

    public final int getId() {
        return menuMetrics[0];
    }

    public final void setRowCount(int n) {
        // Drops the old rows; the ids and actions of the new ones start at 0.
        menuRows = new char[n][][];
        menuRowIds = new int[n];
        menuRowActions = new int[n];
    }

    public final void setRow(int row, char[][] lines, int itemId) {
        menuRows[row] = lines;
        menuRowIds[row] = itemId;
    }

    public final void setRowValue(int row, int action) {
        menuRowActions[row] = action;
    }

    public final char[][][] getRows() {
        return menuRows;
    }

    public final int getRowCount() {
        return menuRows == null ? 0 : menuRows.length;
    }

    public final int[] getRowActions() {
        return menuRowActions;
    }

    public final int getSelectedIndex() {
        return menuIndex;
    }

    public final void setSelectedIndex(int index) {
        menuIndex = index;
    }

    public final int getSelectedId() {
        return menuRowIds[menuIndex];
    }

    // Text lines above the selected row (paintList scrolls by this many row pitches).
    public final int getPageCount() {
        int lines = 0;
        for (int i = 0; i < menuIndex; i++) {
            lines += menuRows[i].length;
        }
        return lines;
    }

    // The selection wraps around at both ends.
    public final void nextItem() {
        if (++menuIndex >= getRowCount()) {
            menuIndex = 0;
        }
    }

    public final void previousItem() {
        if (--menuIndex < 0) {
            // With no rows the index ends at -1, so getSelectedId has no row to read.
            menuIndex = getRowCount() - 1;
        }
    }

    public final void setTickInterval(int ms) {
        menuTick = ms;
    }

    public final int getTickInterval() {
        return menuTick;
    }

    public final void setTimeout(int ms) {
        menuTimeout = ms;
    }

    public final int getTimeout() {
        return menuTimeout;
    }


    // ---- Board (the match-3 rules engine, new BitmapFont(screen, 8, 8)). One int per cell,
    // index row * columns + col: bits 0-2 jewel (0-5, 7 none), 3-4 tile (0 floor, 1 marked tile
    // or the player's, 2 the opponent's, 3 wall), 5-6 mark (1 coin, 2 special), 10 entering from
    // above, 11 dirty (GameScreen clears it once drawn), 16-19 edges (1 up, 2 down, 4 left, 8
    // right), 20 power target, 24 tutorial, 25 effect over, 27 drop the cell sprite.
    // Bits 0-2, 5-6 and 10 belong to the piece and travel with it; the others stay with the cell.
    GameScreen screen;
    public int columns, rows;
    public int targetJewel, wildType, pendingPower;
    public boolean busy, powerPending, moving, simulating, ready;
    // selected[0] is the picked cell, selected[1] its swap partner while the swap runs.
    public int[] selected, selection;
    private int[] cells, rowSpeed, effectTicks, savedCells;
    private short[] shifts;
    private byte[] jewelWeights;
    private int jewelKinds, bossIndex, chain, gain, lastCell;
    private boolean swapValid, byPlayer;

    BitmapFont(GameScreen screen, int columns, int rows) {
        this.screen = screen;
        this.columns = columns;
        this.rows = rows;
        cells = new int[columns * rows];
        shifts = new short[columns * rows * 2];
        effectTicks = new int[columns * rows];
        rowSpeed = new int[rows];
        selected = new int[] {-1, -1};
        // selection and selected are the same array.
        selection = selected;
        pendingPower = -1;
        bossIndex = -1;
    }

    public static final int bits(int value, int shift, int mask) {
        return (value & mask) >>> shift;
    }

    public final int getBits(int cell, int shift, int mask) {
        return (cells[cell] & mask) >>> shift;
    }

    public final void setBits(int cell, int value, int shift, int mask) {
        cells[cell] = cells[cell] & ~mask | value << shift & mask;
    }

    public final int cellValue(int col, int row) {
        return cells[row * columns + col];
    }

    public final int cellIndex(int col, int row) {
        return col < 0 || row < 0 || col >= columns || row >= rows ? -1 : row * columns + col;
    }

    public final int leftOf(int c) {
        return cellIndex(c % columns - 1, c / columns);
    }

    public final int rightOf(int c) {
        return cellIndex(c % columns + 1, c / columns);
    }

    public final int upOf(int c) {
        return cellIndex(c % columns, c / columns - 1);
    }

    public final int downOf(int c) {
        return cellIndex(c % columns, c / columns + 1);
    }

    public final int upLeftOf(int c) {
        return cellIndex(c % columns - 1, c / columns - 1);
    }

    public final int upRightOf(int c) {
        return cellIndex(c % columns + 1, c / columns - 1);
    }

    public final int downLeftOf(int c) {
        return cellIndex(c % columns - 1, c / columns + 1);
    }

    public final int downRightOf(int c) {
        return cellIndex(c % columns + 1, c / columns + 1);
    }

    // Direction 0 left, 1 right, 2 up, 3 down.
    private int next(int c, int dir) {
        return dir == 0 ? leftOf(c) : dir == 1 ? rightOf(c) : dir == 2 ? upOf(c) : downOf(c);
    }

    public final boolean isWallCell(int cell) {
        return cell != -1 && (cells[cell] & 0x18) == 0x18;
    }

    // out: left, right, up, down, then up-left, up-right, down-left, down-right (-1 off the board).
    public final void neighbours(int col, int row, byte[] out) {
        int c = cellIndex(col, row);
        for (int dir = 0; dir < 4; dir++) {
            out[dir] = (byte) next(c, dir);
        }
        out[4] = (byte) upLeftOf(c);
        out[5] = (byte) upRightOf(c);
        out[6] = (byte) downLeftOf(c);
        out[7] = (byte) downRightOf(c);
    }

    // The pixel offset of the piece from its cell while it slides.
    public final void getOffset(int col, int row, short[] out) {
        int c = (row * columns + col) * 2;
        out[0] = shifts[c];
        out[1] = shifts[c + 1];
    }

    private boolean still(int c) {
        return shifts[c * 2] == 0 && shifts[c * 2 + 1] == 0;
    }

    private void shift(int c, int dx, int dy) {
        shifts[c * 2] = (short) dx;
        shifts[c * 2 + 1] = (short) dy;
        cells[c] |= 0x800;
    }

    // ---- Level set-up

    // A layout is one short per cell in the cell format (tile << 3 | jewel; jewel 7 = filled at random).
    public final void generate(short[] layouts, int layout, byte[] weights, int types) {
        jewelWeights = weights;
        jewelKinds = types;
        bossIndex = -1;
        for (int c = 0; c < cells.length; c++) {
            // 0x7f keeps jewel, tile and mark (bits 0-6) from the layout. Layout number layout
            // starts at layout * cells.length.
            cells[c] = layouts[layout * cells.length + c] & 0x7f;
        }
        // Cells with layout jewel 7 stay empty here.
        boardReset();
    }

    public final void setBoss(int boss) {
        bossIndex = boss;
    }

    // The opponent's skill in percent: entry 0 of its bossData row.
    public final int skill() {
        return screen.bossData[bossIndex][0];
    }

    // Deals every piece again, with no run and at least one move.
    public final void shuffle() {
        // The deal repeats until it has a move, so the board must be able to hold one or this
        // never ends.
        do {
            for (int c = 0; c < cells.length; c++) {
                if (!isWallCell(c)) {
                    // 0x467 is the piece's bits (jewel 0-2, mark 5-6, entering 10). Jewel 7
                    // empties the cell for fillEmpty.
                    cells[c] = cells[c] & ~0x467 | 7;
                }
            }
            fillEmpty();
        } while (moves(null) == 0);
    }

    public final void animateShuffle() {
        shuffle();
    }

    // Fills every empty floor cell with a weighted random piece that makes no run.
    public final void fillEmpty() {
        for (int c = 0; c < cells.length; c++) {
            if ((cells[c] & 7) == 7 && !isWallCell(c)) {
                do {
                    cells[c] = cells[c] & ~0x467 | newPiece() | 0x800;
                } while (runLength(c) >= 3);
            }
        }
    }

    // One new piece in 32 carries a coin.
    private int newPiece() {
        Random random = screen.getRandom();
        int total = 0;
        for (int t = 0; t < jewelKinds; t++) {
            total += jewelWeights[t];
        }
        // Weighted pick: with weights {3, 1} the total is 4, so rolls 0-2 give jewel 0 and roll 3
        // gives jewel 1. The total must be above zero, or the modulo divides by zero.
        int roll = Math.abs(random.nextInt()) % total;
        int type = 0;
        while (roll >= jewelWeights[type]) {
            roll -= jewelWeights[type++];
        }
        return (random.nextInt() & 31) == 0 ? type | 0x20 : type;
    }

    // Edge bits mark the sides where a floor cell meets a wall or the board's border, and where a
    // wall meets a floor cell.
    public final void layout() {
        for (int c = 0; c < cells.length; c++) {
            int edges = 0;
            for (int dir = 0; dir < 4; dir++) {
                int n = next(c, dir);
                // True when exactly one side is wall or border: a floor cell by a wall or the
                // edge, or a wall by floor. A wall at the board's edge gets no edge there.
                if ((n == -1 || isWallCell(n)) != isWallCell(c)) {
                    // Maps directions onto the edge bits: left 0 to 4, right 1 to 8, up 2 to 1,
                    // down 3 to 2. The shift binds after the minus.
                    edges |= dir < 2 ? 4 << dir : 1 << dir - 2;
                }
            }
            cells[c] = cells[c] & ~0xf0000 | edges << 16 | 0x800;
        }
    }

    public final void startLevel() {
        // The wild type starts as the level's target jewel.
        wildType = targetJewel;
        chain = 0;
        finished = simulating = active = false;
    }

    public final void resetCursor() {
        if (!moving) {
            selected[0] = -1;
        }
    }

    public final void clearCell(int cell) {
        // Clears bits 10, 20, 24 and 25 (entering, power target, tutorial, effect over). Sets 27
        // and 11, so GameScreen drops the cell sprite and redraws.
        cells[cell] = cells[cell] & ~0x3100400 | 0x8000800;
        shift(cell, 0, 0);
        effectTicks[cell] = 0;
    }

    public final void clearEffects() {
        for (int c = 0; c < cells.length; c++) {
            effectTicks[c] = 0;
            cells[c] &= ~0x2000000;
        }
        pendingPower = -1;
        powerPending = false;
    }

    // Puts the board at rest: no selection, swap, slide, power or effect (level start, level end).
    private void boardReset() {
        for (int c = 0; c < cells.length; c++) {
            clearCell(c);
        }
        for (int r = 0; r < rows; r++) {
            rowSpeed[r] = 0;
        }
        clearEffects();
        selected[0] = selected[1] = -1;
        busy = moving = ready = active = finished = simulating = false;
    }

    // End animation frame: the listed cells lose their pieces.
    public final void playSequence(int[] seq) {
        for (int i = 0; i < seq.length; i++) {
            cells[seq[i]] = cells[seq[i]] & ~0x467 | 7 | 0x800;
        }
    }

    // ---- Intro drop: setDropSpeed lifts every row distance / 32 pixels and holds it; startDrop
    // mode 2 lets a row fall, mode 3 makes it hop by speed pixels.

    public final void setDropSpeed(int mode, int distance) {
        for (int c = 0; c < cells.length; c++) {
            rowSpeed[c / columns] = -1;
            // distance 320 lifts every piece 10 pixels (320 >> 5).
            shift(c, 0, -(distance >> 5));
            cells[c] |= 0x400;
        }
    }

    public final void startDrop(int mode, int speed, int row) {
        rowSpeed[row] = speed;
        // Only mode 3 moves the pieces; shift replaces the offset, so the lift is replaced by the
        // hop.
        for (int c = row * columns; mode == 3 && c < (row + 1) * columns; c++) {
            shift(c, 0, -speed);
        }
    }

    public final boolean isDropping(int row) {
        for (int c = row * columns; c < (row + 1) * columns; c++) {
            if (!still(c)) {
                return true;
            }
        }
        return false;
    }

    // Once a frame: pieces slide dx / dy pixels nearer their cells, a finished swap that made no
    // run slides back, effects count down.
    public final void update(int dx, int dy) {
        boolean sliding = slide(dx, dy);
        int a = selected[0], b = selected[1];
        // Runs once both swapped pieces are home. A swap that made no run is exchanged back and
        // ready drops; on the next arrival home the selection clears and moving ends. A swap that
        // made a run stays selected for resolve.
        if (b != -1 && still(a) && still(b)) {
            if (ready && !swapValid) {
                ready = false;
                exchange(a, b);
            } else if (!ready) {
                selected[0] = selected[1] = -1;
                moving = false;
            }
        }
        for (int c = 0; c < cells.length; c++) {
            // Counts down only cells with time left; 0 means no effect.
            if (effectTicks[c] > 0 && --effectTicks[c] == 0) {
                // The effect ran out: sets bits 27 (drop the sprite), 25 (effect over) and 11
                // (dirty).
                cells[c] |= 0xa000800;
            }
        }
        busy = moving || sliding;
    }

    // Moves the pieces of the rows not held; the column above a moving piece is redrawn.
    private boolean slide(int dx, int dy) {
        boolean any = false;
        for (int c = 0; c < cells.length; c++) {
            int speed = rowSpeed[c / columns];
            // A negative speed marks a row held by setDropSpeed; its pieces keep their lift until
            // startDrop.
            if (speed < 0 || still(c)) {
                continue;
            }
            int x = shifts[c * 2], y = shifts[c * 2 + 1];
            // Each offset moves toward 0 without passing it, and the row's speed adds to the fall.
            // For example, y -40 with dy 8 and speed 0 becomes -32.
            shift(c, x > 0 ? Math.max(0, x - dx) : Math.min(0, x + dx), y > 0 ? Math.max(0, y - dy - speed)
                    : Math.min(0, y + dy + speed));
            for (int up = c; up != -1; up = upOf(up)) {
                cells[up] |= 0x800;
            }
            if (leftOf(c) != -1) {
                cells[leftOf(c)] |= 0x800;
            }
            if (rightOf(c) != -1) {
                cells[rightOf(c)] |= 0x800;
            }
            if (still(c)) {
                // Once home, the piece is no longer entering from above.
                cells[c] &= ~0x400;
            } else {
                any = true;
            }
        }
        return any;
    }

    // ---- Runs and moves

    // Same-jewel neighbours in a row from cell toward dir (0 left, 1 right, 2 up, 3 down).
    public final int spaceToward(int cell, int dir) {
        int type = cells[cell] & 7, n = 0;
        for (int c = next(cell, dir); type != 7 && c != -1 && (cells[c] & 7) == type; c = next(c, dir)) {
            n++;
        }
        return n;
    }

    private int runLength(int c) {
        // The longer straight line through c: two alike to the left and one to the right make 4.
        // Jewel 7 always counts 1.
        return Math.max(1 + spaceToward(c, 0) + spaceToward(c, 1), 1 + spaceToward(c, 2) + spaceToward(c, 3));
    }

    private void swapPieces(int a, int b) {
        int piece = cells[a] & 0x467;
        cells[a] = cells[a] & ~0x467 | cells[b] & 0x467;
        cells[b] = cells[b] & ~0x467 | piece;
    }

    private boolean makesRun(int a, int b) {
        if ((cells[a] & 7) == 7 || (cells[b] & 7) == 7) {
            return false;
        }
        // Tries the swap in place and undoes it, so the board is the same afterwards.
        swapPieces(a, b);
        boolean run = runLength(a) >= 3 || runLength(b) >= 3;
        swapPieces(a, b);
        return run;
    }

    // Swaps two pieces; each starts where the other was and slides home.
    private void exchange(int a, int b) {
        // When simulating, the offsets are 0 and the swapped pieces are home at once.
        int cellPixels = simulating ? 0 : screen.tileSize;
        swapPieces(a, b);
        // With 8 columns, a = 9 and b = 10: a is drawn one tile right (where b was) and b one tile
        // left.
        shift(a, (b % columns - a % columns) * cellPixels, (b / columns - a / columns) * cellPixels);
        shift(b, (a % columns - b % columns) * cellPixels, (a / columns - b / columns) * cellPixels);
    }

    // Every swap of neighbours that makes a run, as cell pairs ended by -1; out may be null.
    private int moves(byte[] out) {
        int n = 0;
        for (int c = 0; c < cells.length; c++) {
            // Only right (1) and down (3) are tried, so each pair of neighbours is counted once.
            for (int dir = 1; dir < 4; dir += 2) {
                int d = next(c, dir);
                if (d != -1 && makesRun(c, d)) {
                    if (out != null) {
                        // out needs room for 2n + 1 bytes. Cell indexes go in as bytes, which keep
                        // 0-127 as they are.
                        out[n * 2] = (byte) c;
                        out[n * 2 + 1] = (byte) d;
                    }
                    n++;
                }
            }
        }
        if (out != null) {
            out[n * 2] = -1;
        }
        return n;
    }

    public final boolean findMoves(byte[] out) {
        return moves(out) > 0;
    }

    // The cell nearest to cell, at least from cells away, that is floor and (when movable) can
    // take part in a move.
    public final int nearestMove(int cell, int from, boolean movable) {
        int best = cell, bestDistance = Integer.MAX_VALUE;
        // Distance is counted in steps along rows and columns, and on a tie the lowest index wins.
        // When no cell qualifies, the result is cell itself.
        for (int c = 0; c < cells.length; c++) {
            int d = Math.abs(c % columns - cell % columns) + Math.abs(c / columns - cell / columns);
            boolean canMove = false;
            for (int dir = 0; dir < 4 && movable; dir++) {
                canMove |= next(c, dir) != -1 && makesRun(c, next(c, dir));
            }
            if (d >= from && d < bestDistance && !isWallCell(c) && (canMove || !movable)) {
                best = c;
                bestDistance = d;
            }
        }
        return best;
    }

    // A move (from cell start on) with a cell on a marked tile; its cells go to out[0] and out[1].
    public final boolean hasMoveFor(byte[] out, int start) {
        for (int c = start; c < cells.length; c++) {
            for (int dir = 1; dir < 4; dir += 2) {
                int d = next(c, dir);
                if (d != -1 && makesRun(c, d) && ((cells[c] & 0x18) == 8 || (cells[d] & 0x18) == 8)) {
                    out[0] = (byte) c;
                    out[1] = (byte) d;
                    return true;
                }
            }
        }
        return false;
    }

    // Flashes the hint pair with cell animation anim.
    public final void highlight(int a, int b, int anim) {
        if (screen.getCellSprite(a) == null) {
            screen.setCellSprite(a, anim, false);
        }
        if (screen.getCellSprite(b) == null) {
            screen.setCellSprite(b, anim, false);
        }
    }

    // Tutorial target cells, given as {col, row} pairs; refresh() clears them.
    public final void markCells(int[][] colRow) {
        for (int i = 0; i < colRow.length; i++) {
            // Bit 24 is the tutorial mark and bit 11 makes the cell dirty.
            cells[cellIndex(colRow[i][0], colRow[i][1])] |= 0x1000800;
        }
    }

    public final void refresh() {
        for (int c = 0; c < cells.length; c++) {
            cells[c] = cells[c] & ~0x1000000 | 0x800;
        }
    }

    // ---- A move: pick a piece, then a neighbour; the swap slides, and slides back if it makes
    // no run. A swap that makes one waits for resolve.

    public final boolean isSelectable(int col, int row) {
        int c = cellIndex(col, row);
        return c != -1 && !isWallCell(c);
    }

    public final boolean trySelect(int col, int row) {
        int c = cellIndex(col, row), a = selected[0];
        // No new pick is taken while a swap is running.
        if (moving) {
            return false;
        }
        // The pick is cleared first, so a refused second pick (the same cell, or one not next to
        // it) leaves nothing selected.
        selected[0] = -1;
        if (c == -1 || (cells[c] & 7) == 7) {
            return false;
        }
        if (a == -1) {
            selected[0] = c;
            return true;
        }
        if (c != leftOf(a) && c != rightOf(a) && c != upOf(a) && c != downOf(a)) {
            return false;
        }
        selected[0] = a;
        selected[1] = c;
        moving = ready = busy = true;
        beginMove();
        exchange(a, c);
        // Measured after exchange has swapped the cells, so it sees the pieces in their new
        // places.
        swapValid = runLength(a) >= 3 || runLength(c) >= 3;
        return true;
    }

    public final void selectCell(int cell) {
        trySelect(cell % columns, cell / columns);
    }

    public final void cancelSelection() {
        if (!moving) {
            selected[0] = -1;
        }
    }

    public final boolean isAnimating(int[] cellList) {
        for (int i = 0; i < cellList.length; i++) {
            if (cellList[i] != -1 && !still(cellList[i])) {
                return true;
            }
        }
        return false;
    }

    // True when a swap that makes a run waits to be resolved. The player's swap counts once it
    // has slid home; the opponent's at once, with active set so the caller steps the slide first.
    public final boolean checkMatches(boolean player) {
        byPlayer = player;
        if (!ready || !swapValid) {
            return false;
        }
        if (!still(selected[0]) || !still(selected[1])) {
            if (player) {
                return false;
            }
            active = true;
        }
        return true;
    }

    public final void beginMove() {
        chain = 0;
    }

    // Puts sliding pieces home (snap) and marks the board (all) or the moved cells for redrawing.
    public final void settle(boolean snap, boolean all) {
        for (int c = 0; c < cells.length; c++) {
            if (snap && !still(c)) {
                shift(c, 0, 0);
            }
            if (snap) {
                cells[c] &= ~0x400;
            }
            if (all) {
                cells[c] |= 0x800;
            }
        }
    }

    // Removes every run of three or more and lets the pieces fall; false when there is none.
    // The mover (player or opponent) scores with cascades; boss levels are known from setBoss.
    public final boolean resolve(boolean player, boolean boss, boolean cascades, boolean visual) {
        byPlayer = player;
        int keep = -1;
        if (ready) {
            // Read before the selection is cleared below. The cell where the swap left a run of
            // four or more keeps its piece as a special.
            keep = runLength(selected[0]) >= 4 ? selected[0] : runLength(selected[1]) >= 4 ? selected[1] : -1;
        }
        selected[0] = selected[1] = -1;
        moving = ready = false;
        int[] run = new int[cells.length];
        int longest = 0, at = -1, fire = -1, points = 0;
        for (int c = 0; c < cells.length; c++) {
            // A cell in both a row run and a column run is still removed only once.
            run[c] = runLength(c) >= 3 ? runLength(c) : 0;
            if (run[c] > longest) {
                longest = run[c];
                at = c;
            }
        }
        if (at == -1) {
            return false;
        }
        // beginMove sets chain to 0, so the first resolve after a swap has chain 1.
        chain++;
        for (int c = 0; c < cells.length; c++) {
            if (run[c] == 0) {
                continue;
            }
            // A run of four or more made by the swap leaves a special piece where the swap ended.
            if (c == keep && (cells[c] & 0x60) != 0x40) {
                cells[c] = cells[c] & ~0x60 | 0x840;
                continue;
            }
            if ((cells[c] & 0x60) == 0x40) {
                // When several specials are in runs, all are removed but only the last in cell
                // order fires.
                fire = c;
            }
            removeCell(c, cascades);
            // Each removed cell scores 10 times the chain; a run of three in the second cascade
            // gives 3 × 20 = 60. The kept special scores nothing.
            points += 10 * chain;
        }
        // A special piece in a run fires: its cross is the target of the pending power.
        if (fire != -1) {
            pendingPower = fire;
            powerPending = true;
            markRowSpan(fire / columns, fire % columns - 1, fire % columns + 1);
            markColumnSpan(fire % columns, fire / columns - 1, fire / columns + 1);
        }
        // The player's points and per-level counters: levelBonusTotal = points of cascades
        // (awards 6/7, stat "bonus points"), playerBonus = runs of four or more (award 1),
        // levelWon = a run of five (award 4), levelLost = a chain of five (award 5); finishLevel
        // sums chainLength (cascades) and maxChain (the longest chain) into the statistics.
        if (cascades && player && !finished) {
            screen.pendingPoints += points;
            if (chain > 1) {
                screen.levelBonusTotal += points;
                screen.chainLength++;
            }
            if (longest >= 4) {
                screen.playerBonus++;
            }
            screen.levelWon |= longest >= 5;
            screen.levelLost |= chain >= 5;
            screen.maxChain = Math.max(screen.maxChain, chain);
            if (visual) {
                screen.showCellNumber(at, points, 0);
            }
        }
        collapse(visual);
        return true;
    }

    // Takes the piece off cell c. With claim the mover takes the cell: on normal levels a marked
    // tile is cleared, on boss levels the tile becomes the mover's and a target jewel is a
    // capture; a coin goes to the player (opponentBonus counts the level's coins, award 2).
    private void removeCell(int c, boolean claim) {
        int v = cells[c], type = v & 7, tile = v >> 3 & 3;
        // The piece goes first; v keeps the old value for the checks below.
        cells[c] = v & ~0x467 | 7 | 0x800;
        if (!claim) {
            return;
        }
        // gain is the opponent's search score: 1 per piece, 2 per tile changed, 5 per target jewel
        // captured.
        gain += type != 7 ? 1 : 0;
        // On normal levels a marked tile (1) becomes floor (0) and other tiles stay. On boss
        // levels the tile goes to the mover: 1 for the player, 2 for the opponent. Walls (3) never
        // change.
        int owner = bossIndex < 0 ? (tile == 1 ? 0 : tile) : byPlayer ? 1 : 2;
        if (tile != 3 && owner != tile) {
            cells[c] = cells[c] & ~0x18 | owner << 3;
            gain += 2;
        }
        if (bossIndex >= 0 && type == targetJewel) {
            gain += 5;
            // finished is set while the opponent searches, so its trial moves change no counters.
            if (!finished && byPlayer) {
                screen.playerCaptures++;
            } else if (!finished) {
                screen.opponentCaptures++;
            }
        }
        if ((v & 0x60) == 0x20 && byPlayer && !finished) {
            screen.setCoins(screen.coins + 1);
            screen.opponentBonus++;
            // A coin counts only for the player's moves, outside the search.
            screen.postViewEvent(3, screen.cellX(c), screen.cellY(c), screen.jewelGraphics, screen.jewelTypes[type]);
        }
    }

    // Pieces fall down their column to the next wall or the bottom; new pieces come in at the
    // top of each stretch, entering from above (clipped to their row).
    private void collapse(boolean visual) {
        int cellPixels = visual ? screen.tileSize : 0;
        for (int col = 0; col < columns; col++) {
            int write = rows - 1;
            // Row -1 stands for the top border, so the topmost stretch is refilled just like one
            // under a wall.
            for (int row = rows - 1; row >= -1; row--) {
                int c = row * columns + col;
                if (row == -1 || isWallCell(c)) {
                    // Every cell from write down to just below the wall or top is filled. All of
                    // them get the same lift, so the new pieces come in as one block from above
                    // the stretch; three empty top cells start 3 tiles up.
                    for (int r = write; r > row; r--) {
                        int w = r * columns + col;
                        // Bit 10 (entering) is set only when drawn, so the clipping applies only
                        // to pieces that slide in.
                        cells[w] = cells[w] & ~0x467 | newPiece() | (cellPixels != 0 ? 0x400 : 0);
                        shift(w, 0, (row - write) * cellPixels);
                    }
                    write = row - 1;
                } else if ((cells[c] & 7) != 7) {
                    if (write != row) {
                        int w = write * columns + col;
                        cells[w] = cells[w] & ~0x467 | cells[c] & 0x467;
                        // The moved piece keeps any offset it had and is drawn as far above as it
                        // fell. For example, a piece moving from row 2 to row 5 starts 3 tiles up
                        // and slides home. When not visual, cellPixels is 0 and it lands at once.
                        shift(w, shifts[c * 2], shifts[c * 2 + 1] + (row - write) * cellPixels);
                        // The source is left empty and at rest. write never sits above row, and
                        // here it is below it, so a piece never moves onto itself.
                        cells[c] = cells[c] & ~0x467 | 7;
                        shift(c, 0, 0);
                    }
                    write--;
                }
            }
        }
    }

    // Falling pieces move on; false once all are home (at once when not visual).
    public final boolean step(boolean visual) {
        if (!visual) {
            // Not visual: pieces are put home first, so slide finds nothing moving and this
            // returns false at once.
            settle(true, false);
        }
        // Pieces fall half a tile per call.
        return slide(0, screen.tileSize >> 1);
    }

    // Pieces still moving, and a power not yet fired: 0 when the board is at rest.
    public final int remainingMoves() {
        int n = pendingPower != -1 ? 1 : 0;
        for (int c = 0; c < cells.length; c++) {
            n += still(c) ? 0 : 1;
        }
        return n;
    }

    // ---- Powers: previews mark target cells (bit 20), applyPower / explode take them.

    public final void markRange(int c1, int r1, int c2, int r2) {
        for (int row = r1; row <= r2; row++) {
            for (int col = c1; col <= c2; col++) {
                int c = cellIndex(col, row);
                if (c != -1 && !isWallCell(c)) {
                    // Bit 20 is the power target and bit 11 makes the cell dirty. Walls and cells
                    // off the board are skipped, so a span may run past the edge.
                    cells[c] |= 0x100800;
                }
            }
        }
    }

    public final void markRowSpan(int row, int fromCol, int toCol) {
        markRange(fromCol, row, toCol, row);
    }

    public final void markColumnSpan(int col, int fromRow, int toRow) {
        markRange(col, fromRow, col, toRow);
    }

    // Every piece of the type; with special, every special piece too.
    public final void removeAllOfType(int type, boolean special) {
        for (int c = 0; c < cells.length; c++) {
            if (type != 7 && (cells[c] & 7) == type || special && (cells[c] & 0x60) == 0x40) {
                markRange(c % columns, c / columns, c % columns, c / columns);
            }
        }
    }

    // Clears the power targets of cell (all when -1).
    public final void refresh(int cell, boolean visual) {
        for (int c = 0; c < cells.length; c++) {
            if ((cell == -1 || c == cell) && (cells[c] & 0x100000) != 0) {
                cells[c] = cells[c] & ~0x100000 | (visual ? 0x800 : 0);
            }
        }
    }

    public final void setPowerCursor(int cell, boolean quiet) {
        // quiet clears the targets without marking the cells dirty.
        refresh(cell, !quiet);
    }

    public final boolean hasPowerTargets() {
        for (int c = 0; c < cells.length; c++) {
            if ((cells[c] & 0x100000) != 0) {
                return true;
            }
        }
        return false;
    }

    // Takes every target; full lets the mover claim them (removeCell). A pending power starts its
    // effect on its cell, which sets bit 25 when over.
    public final boolean applyPower(boolean full) {
        boolean hit = false;
        for (int c = 0; c < cells.length; c++) {
            // Every effect-over flag is cleared before the targets go.
            cells[c] &= ~0x2000000;
            if ((cells[c] & 0x100000) != 0) {
                cells[c] &= ~0x100000;
                removeCell(c, full);
                lastCell = c;
                hit = true;
            }
        }
        if (powerPending) {
            powerPending = false;
            effect(pendingPower, 4, 3, false);
        }
        // When not simulating, the pieces fall visibly.
        collapse(!simulating);
        return hit;
    }

    // Takes up to count targets a call; true (and the pieces fall) once none is left.
    public final boolean explode(int count, boolean full) {
        for (int c = 0; c < cells.length && count > 0; c++) {
            if ((cells[c] & 0x100000) != 0) {
                cells[c] &= ~0x100000;
                removeCell(c, full);
                effect(c, 0, 3, false);
                count--;
            }
        }
        // count reached 0: the targets asked for were taken, possibly with more left. A call with
        // count 0 takes none and returns false.
        if (count == 0) {
            return false;
        }
        collapse(!simulating);
        return true;
    }

    // ---- Effects: a cell sprite (GameScreen.setCellSprite, anim of commonlevelgraphics) shown
    // for ticks frames; then bit 27 has GameScreen drop it and bit 25 tells it is over.

    private void effect(int c, int anim, int ticks, boolean loop) {
        if (simulating) {
            cells[c] |= 0x2000000;
            return;
        }
        screen.setCellSprite(c, anim, loop);
        effectTicks[c] = ticks;
    }

    // On the cell the last power took.
    public final void addEffect(int anim, int ticks, int loop) {
        effect(lastCell, anim, ticks, loop != 0);
    }

    // On the cells from (x1, y1) to (x2, y2); frame (the beam piece) has no cell animation.
    public final void addLineEffect(int x1, int y1, int x2, int y2, int anim, int ticks, int loop, int frame) {
        for (int row = y1; row <= y2; row++) {
            for (int col = x1; col <= x2; col++) {
                effect(cellIndex(col, row), anim, ticks, loop != 0);
            }
        }
    }

    // Whether the bits are set on cell, or (cell -1) on any cell, or with all on every cell.
    public final boolean hasEffect(int cell, int shift, int mask, boolean all) {
        if (cell != -1) {
            return getBits(cell, shift, mask) != 0;
        }
        // With all, true only when every cell has a bit set; without it, true when any cell does.
        // One marked cell with all false gives true.
        for (int c = 0; c < cells.length; c++) {
            if ((getBits(c, shift, mask) != 0) != all) {
                return !all;
            }
        }
        return all;
    }

    // Ends the effect of cell (all when -1); the pending power is then done.
    public final void clearEffect(int cell) {
        for (int c = 0; c < cells.length; c++) {
            if (cell == -1 || c == cell) {
                cells[c] &= ~0x2000000;
            }
        }
        if (cell == -1 || cell == pendingPower) {
            pendingPower = -1;
        }
    }

    // ---- Boss levels. Categories: -1 marked tiles (normal levels), 0 the player's tiles,
    // 1 neutral, 2 the opponent's; walls never count.
    public final void countTiles(int[] categories, int[] counts, Object unused) {
        for (int c = 0; c < cells.length; c++) {
            int tile = cells[c] >> 3 & 3;
            for (int k = 0; k < categories.length && tile != 3; k++) {
                int cat = categories[k];
                // Category 0 counts tile 1, category 1 counts tile 0, category 2 counts tile 2,
                // and -1 counts any tile but floor. counts is added to, not cleared.
                if (cat == -1 ? tile != 0 : tile == (cat == 2 ? 2 : 1 - cat)) {
                    counts[k]++;
                }
            }
        }
    }

    // The opponent's search: saveState, play one candidate (the cell data only, no screen field
    // changes), then moveScore scores it 0-99 for the opponent and puts the board back.
    public final void saveState() {
        if (savedCells == null) {
            savedCells = new int[cells.length];
        }
        System.arraycopy(cells, 0, savedCells, 0, cells.length);
        // finished keeps removeCell from touching the screen's counters; simulating keeps effects
        // and slides off the screen.
        finished = simulating = true;
        byPlayer = false;
        gain = 0;
    }

    public final int moveScore() {
        // Restores the cells copied by saveState, which must have run first.
        System.arraycopy(savedCells, 0, cells, 0, cells.length);
        finished = simulating = moving = ready = powerPending = active = busy = false;
        selected[0] = selected[1] = -1;
        pendingPower = -1;
        return Math.min(gain, 99);
    }

    // Targets for the opponent's power: every piece; playerMoves: the pieces on the player's tiles
    // (every piece when there is none).
    public final byte[] computeBossMoves() {
        return pieces(false);
    }

    public final byte[] playerMoves() {
        byte[] mine = pieces(true);
        // Falls back to every piece when no piece sits on one of the player's tiles.
        return mine.length > 0 ? mine : pieces(false);
    }

    private byte[] pieces(boolean mine) {
        byte[] found = new byte[cells.length];
        int n = 0;
        for (int c = 0; c < cells.length; c++) {
            // Tile bits 01 mean the player's tile on boss levels.
            if ((cells[c] & 7) != 7 && (!mine || (cells[c] & 0x18) == 8)) {
                found[n++] = (byte) c;
            }
        }
        byte[] list = new byte[n];
        System.arraycopy(found, 0, list, 0, n);
        return list;
    }

    // ---- Online roles: the service screen new BitmapFont(false, false) sends requests to the online service
    // (OnlineService, a stand-in in stubs/) on a thread of its own; each answer comes to the listener adapter
    // new BitmapFont(false), which queues it and hands it to GameScreen in poll, on the game thread. A score table
    // is a result view, new BitmapFont() made by the service, handed to showResultView.

    /** Score table: count rows of names and scores, best first; the player's rank, 0 = none. */
    public int count;
    public String[] names;
    public int[] scores;
    public int rank;

    /** Listener adapter: the answers not yet handed on, each {int[] {call, int, int}, String, Object}. */
    private Vector answers;

    BitmapFont(boolean adapter) {
        answers = new Vector();
    }

    BitmapFont(boolean unused, boolean unused2) {
    }

    /** Sign in: onNameLoaded, or onRequestError -40 while the player has no nickname. */
    public final void signIn(ScreenListener listener) {
        sendRequest(0, 0, null, listener);
    }

    /** Register the nickname name: onNameRegistered when accepted, showMessage when taken or empty. */
    public final void registerName(String name, Object unused, ScreenListener listener) {
        sendRequest(1, 0, name, listener);
    }

    /** The score table: showResultView. */
    public final void requestScoreTable(String unused, int unused2, ScreenListener listener) {
        sendRequest(2, 0, null, listener);
    }

    /** Rate the game from 10 (best) down to 1: showBusyScreen. */
    public final void rateGame(int rating, Object unused, ScreenListener listener) {
        sendRequest(3, rating, null, listener);
    }

    /** The players' nicknames: setOptions. */
    public final void requestPlayers(ScreenListener listener) {
        sendRequest(4, 0, null, listener);
    }

    /** Send a score: onRequestFinished and setInputText with its rank, or showInfoScreen -40 without a nickname. */
    public final void sendScore(int score, String unused, Object unused2, ScreenListener listener) {
        sendRequest(5, score, null, listener);
    }

    /** Send a score again (GameScreen.retryRequest). */
    public final void resendScore(int score, String unused, ScreenListener listener) {
        sendRequest(5, score, null, listener);
    }

    /** The stand-in answers at once, so a dropped screen has nothing left to cancel. */
    public final void release() {
    }

    private void sendRequest(final int request, final int value, final String text, final ScreenListener l) {
        // Each request gets a thread of its own, and the answer reaches the listener on it; the
        // adapter's queue carries it to the game thread.
        new Thread() {
            public void run() {
                OnlineService.answer(request, value, text, l);
            }
        }.start();
    }

    private void addAnswer(int call, int id, int code, String text, Object data) {
        answers.addElement(new Object[] { new int[] { call, id, code }, text, data });
    }

    public final void onNameLoaded(int id, String name) {
        addAnswer(0, id, 0, name, null);
    }

    public final void onRequestError(int id, int code) {
        addAnswer(1, id, code, null, null);
    }

    public final void onNameRegistered(int id, String name, String message) {
        addAnswer(2, id, 0, name, message);
    }

    public final void showMessage(int id, String text, int code) {
        addAnswer(3, id, code, text, null);
    }

    public final void showResultView(int id, BitmapFont resultView, String text, int code) {
        addAnswer(4, id, code, text, resultView);
    }

    public final void showBusyScreen(int id, int code) {
        addAnswer(5, id, code, null, null);
    }

    public final void setOptions(int id, String[] labels) {
        addAnswer(6, id, 0, null, labels);
    }

    public final void onRequestFinished(int id, int code, String text) {
        addAnswer(7, id, code, text, null);
    }

    public final void setInputText(int id, int position, String text) {
        addAnswer(8, id, position, text, null);
    }

    public final void showInfoScreen(int code) {
        addAnswer(9, 0, code, null, null);
    }

    /** Listener adapter, once a frame on the game thread: hands the queued answers to screen in their order. */
    public final void poll(ScreenListener screen) {
        // Only this method removes answers. Vector's own locking lets the service thread add
        // answers while this runs, and such an answer is handed on in the same call.
        while (answers.size() > 0) {
            Object[] answer = (Object[]) answers.elementAt(0);
            answers.removeElementAt(0);
            int[] numbers = (int[]) answer[0];
            String text = (String) answer[1];
            switch (numbers[0]) {
            case 0:
                screen.onNameLoaded(numbers[1], text);
                break;
            case 1:
                screen.onRequestError(numbers[1], numbers[2]);
                break;
            case 2:
                screen.onNameRegistered(numbers[1], text, (String) answer[2]);
                break;
            case 3:
                screen.showMessage(numbers[1], text, numbers[2]);
                break;
            case 4:
                screen.showResultView(numbers[1], (BitmapFont) answer[2], text, numbers[2]);
                break;
            case 5:
                screen.showBusyScreen(numbers[1], numbers[2]);
                break;
            case 6:
                screen.setOptions(numbers[1], (String[]) answer[2]);
                break;
            case 7:
                screen.onRequestFinished(numbers[1], numbers[2], text);
                break;
            case 8:
                screen.setInputText(numbers[1], numbers[2], text);
                break;
            default:
                // Call 9, showInfoScreen, carries only its code.
                screen.showInfoScreen(numbers[2]);
            }
        }
    }

    /** The service's texts come from the service itself; there is nothing to switch. */
    public static void loadLanguage(Object midlet, String code) {
    }

    public static void loadDefaultLanguage(Object midlet) {
    }
}
