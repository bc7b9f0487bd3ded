package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The board's rules on an 8 x 8 board of known jewels: a swap that makes a run removes it, scores
 * it, clears the marked tile under it and lets the pieces above fall; a swap that makes none slides
 * back; captures and tile owners on a boss level; the opponent's search scores a capture above a
 * plain run and leaves the board as it was. The board runs on the phone's GameScreen, with no
 * level loaded and tiles 0 pixels wide, so pieces land at once.
 */
public class BoardTest {
    static GameScreen game;

    @BeforeClass
    public static void boot() throws Exception {
        Phone.start();
        game = new GameScreen();
        // the board deals new pieces from GameScreen's random source, made by boot load event 1
        Field random = GameScreen.class.getDeclaredField("random");
        random.setAccessible(true);
        // Set only when the constructor left it null, so a source that is already there is kept.
        if (random.get(game) == null) {
            random.set(game, new Random());
        }
        game.tileSize = 0;
    }

    // No run anywhere: neighbours in a row differ, and in a column two apart at most.
    static int base(int col, int row) {
        // Example: (col + 2 * row) % 4 gives row 0 as 1 3 4 5 1 3 4 5, and column 0 as 1 4 1 4.
        // Jewels 0 and 2 never appear, so only the planted pieces can form runs.
        return new int[] {1, 3, 4, 5}[(col + 2 * row) % 4];
    }

    static BitmapFont board(int[][] jewels, int[][] walls, int markedCol, int markedRow, byte[] weights) {
        short[] layout = new short[64];
        for (int c = 0; c < 64; c++) {
            layout[c] = (short) base(c % 8, c / 8);
        }
        for (int i = 0; i < jewels.length; i++) {
            layout[jewels[i][1] * 8 + jewels[i][0]] = (short) jewels[i][2];
        }
        for (int i = 0; i < walls.length; i++) {
            layout[walls[i][1] * 8 + walls[i][0]] = 3 << 3 | 7;
        }
        if (markedCol >= 0) {
            // OR sets bit 3 and keeps the jewel. countTiles counts these tiles under category -1.
            layout[markedRow * 8 + markedCol] |= 1 << 3;
        }
        BitmapFont b = new BitmapFont(game, 8, 8);
        // One weight per jewel kind, six here. Refills are drawn by these weights.
        b.generate(layout, 0, weights, 6);
        b.layout();
        b.startLevel();
        return b;
    }

    static int jewel(BitmapFont b, int col, int row) {
        return BitmapFont.bits(b.cellValue(col, row), 0, 7);
    }

    static int[] count(BitmapFont b, int[] categories) {
        int[] counts = new int[categories.length];
        b.countTiles(categories, counts, null);
        return counts;
    }

    /**
     * Entries are {col, row, jewel}. Swapping (2,6) with (2,7) drops the 0 into row 7 beside (0,7)
     * and (1,7).
     */
    static final int[][] CAPTURE_MOVE = {{0, 7, 0}, {1, 7, 0}, {2, 6, 0}};   // (2,6)<->(2,7): 0 0 0
    static final int[][] PLAIN_MOVE = {{5, 7, 2}, {6, 7, 2}, {7, 6, 2}};     // (7,6)<->(7,7): 2 2 2

    @Test
    public void swapsMatchFallSlideBackAndWin() {
        // The marked tile (1,7) lies under the capture run.
        BitmapFont b = board(CAPTURE_MOVE, new int[0][], 1, 7, new byte[] {100, 100, 100, 100, 100, 100});
        assertEquals("one marked tile", 1, count(b, new int[] {-1})[0]);

        // (4,0)<->(5,0) makes no run: the pieces swap, then slide back, and nothing resolves
        assertTrue(b.trySelect(4, 0));
        assertTrue(b.trySelect(5, 0));
        assertFalse(b.checkMatches(true));
        // With 0-pixel tiles, two updates finish both the swap and the slide back.
        b.update(20, 20);
        b.update(20, 20);
        assertEquals(base(4, 0), jewel(b, 4, 0));
        assertEquals(base(5, 0), jewel(b, 5, 0));
        assertEquals(-1, b.selected[0]);
        assertFalse(b.moving || b.busy || b.checkMatches(true));

        // (2,6)<->(2,7) lines up three 0s on the bottom row
        int points = game.pendingPoints;
        assertTrue(b.trySelect(2, 6));
        assertTrue(b.trySelect(2, 7));
        assertTrue(b.checkMatches(true));
        b.settle(true, true);
        assertTrue(b.resolve(true, false, true, false));
        assertEquals("a run of three scores 3 x 10", points + 30, game.pendingPoints);
        // every column of the run drops by one, a new piece comes in on top
        assertEquals(base(0, 6), jewel(b, 0, 7));
        assertEquals(base(1, 6), jewel(b, 1, 7));
        // (2,7) gets base(2,7) back: the swap lifted it to (2,6), and it falls again once the 0 is
        // removed.
        assertEquals(base(2, 7), jewel(b, 2, 7));
        assertEquals(base(0, 5), jewel(b, 0, 6));
        // The refill on top of column 1 is any of the six kinds, since all weights are equal.
        assertTrue(jewel(b, 1, 0) < 6);
        assertEquals("untouched column", base(3, 7), jewel(b, 3, 7));
        assertFalse(b.step(true));
        // the marked tile under the run is cleared: no marked tile left and the board at rest wins
        assertEquals(0, count(b, new int[] {-1})[0]);
        assertEquals(0, b.remainingMoves());
    }

    @Test
    public void opponentCapturesOwnsTilesAndPicksTheCapture() {
        int[][] jewels = new int[6][];
        System.arraycopy(CAPTURE_MOVE, 0, jewels, 0, 3);
        System.arraycopy(PLAIN_MOVE, 0, jewels, 3, 3);
        // new pieces are all jewel 2; the walls on top keep them from lining up, so nothing cascades
        BitmapFont b = board(jewels, new int[][] {{1, 0}, {6, 0}}, -1, 0, new byte[] {0, 0, 100, 0, 0, 0});
        b.setBoss(0);
        // Only runs of jewel 0 are captures, so the 2s in PLAIN_MOVE make a plain run.
        b.targetJewel = 0;
        b.startLevel();
        int[] before = new int[64];
        for (int c = 0; c < 64; c++) {
            before[c] = b.cellValue(c % 8, c / 8);
        }
        int captures = game.opponentCaptures;

        // Cells are indexed row * 8 + col, so 6 * 8 + 2 is (2,6).
        int capture = score(b, 6 * 8 + 2, 7 * 8 + 2);
        int plain = score(b, 6 * 8 + 7, 7 * 8 + 7);
        assertTrue("scores fit the 100 buckets", capture <= 99 && plain >= 0);
        assertTrue("a capture scores above a plain run: " + capture + " / " + plain, capture > plain);
        for (int c = 0; c < 64; c++) {
            assertEquals("the search leaves the board as it was", before[c], b.cellValue(c % 8, c / 8));
        }
        // The search plays moves without counting captures.
        assertEquals(captures, game.opponentCaptures);

        // the opponent plays the capture: three target jewels and three tiles become its own
        b.selectCell(6 * 8 + 2);
        b.selectCell(7 * 8 + 2);
        assertTrue(b.checkMatches(false));
        b.settle(true, false);
        assertTrue(b.resolve(false, true, true, false));
        assertEquals(captures + 3, game.opponentCaptures);
        int[] owners = count(b, new int[] {0, 1, 2});
        assertEquals(0, owners[0]);
        assertEquals(3, owners[2]);
        // 64 cells, less 2 walls, less the 3 tiles the opponent owns.
        assertEquals("walls are nobody's", 64 - 2 - 3, owners[1]);
        assertFalse("no cascade", b.resolve(false, true, true, false));
    }

    // The opponent's search for one swap, as the run loop plays it (phase 9).
    static int score(BitmapFont b, int from, int to) {
        // saveState comes first. The test then checks that the board and the capture count are
        // back as they were after moveScore.
        b.saveState();
        b.selectCell(from);
        b.selectCell(to);
        b.checkMatches(false);
        if (b.checkMatches(false)) {
            boolean more = b.resolve(false, true, true, false);
            while (more) {
                // step is true while pieces still move. Each time they come to rest, the board
                // settles and resolves again, so cascades count toward the score.
                if (!b.step(false)) {
                    b.settle(true, false);
                    more = b.resolve(false, true, true, false);
                }
            }
        }
        return b.moveScore();
    }
}
