/*
 * Plays one normal level in quick play across tests that run in name order and share the same
 * game. Each step first calls playing() to close dialogs until the board is at rest, then presses
 * keys as a player would. swapHint makes the move the game's own hint search chose, and
 * OnlineJobsTest also uses it. The last test leaves the level for the main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Quick play of a normal level, chosen from the main menu: moves, powers, hint, pause and the level end. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /**
     * From the main menu, item 1 and then item 0 reach the normal levels list, menu 11. FIRE there
     * starts the level.
     */
    @BeforeClass
    public static void firstNormalLevel() throws Exception {
        Phone.toMainMenu();
        Phone.select(1);
        assertEquals(10, Phone.menu());
        Phone.select(0);
        assertEquals("the normal levels", 11, Phone.menu());
        Phone.key(Phone.FIRE);
        assertTrue("the level loads", Phone.waitForScreen(7));
    }

    /** Closes any dialog over the board until play goes on: the level's dialog has been shown, the board at rest. */
    static void playing() throws Exception {
        // the level's dialog opens on the frame after the pieces have dropped in
        assertTrue("the board at rest", Phone.closeDialogsUntil(() -> Phone.getInt("screenMode") == 7
                && ((Boolean) Phone.get("introShown")).booleanValue() && Phone.getInt("dropState") == 0
                && Phone.getInt("phase") == 0));
    }

    /**
     * Cells are numbered row by row, 8 to a row, so cell 19 is x 3, y 2. Each axis gets at most 20
     * presses, and the assertion catches a cursor that never arrives.
     */
    static void cursorTo(int cell) throws Exception {
        for (int i = 0; i < 20 && Phone.getInt("cursorX") != cell % 8; i++) {
            Phone.key(Phone.getInt("cursorX") < cell % 8 ? Phone.RIGHT : Phone.LEFT);
        }
        for (int i = 0; i < 20 && Phone.getInt("cursorY") != cell / 8; i++) {
            Phone.key(Phone.getInt("cursorY") < cell / 8 ? Phone.DOWN : Phone.UP);
        }
        assertEquals(cell, Phone.getInt("cursorY") * 8 + Phone.getInt("cursorX"));
    }

    /** Plays the swap that the game's own hint search found, once the board is at rest on the player's turn. */
    static void swapHint() throws Exception {
        assertTrue("the board at rest", Phone.until(() -> Phone.getInt("screenMode") == 7
                && Phone.getInt("phase") == 0 && Phone.getInt("dropState") == 0 && Phone.getInt("turn") == 0));
        Object board = Phone.get("board");
        int[] selected = (int[]) board.getClass().getField("selected").get(board);
        // A piece left selected is cleared with one FIRE press, so the next FIRE picks the hint's
        // first cell.
        if (selected[0] != -1) {
            Phone.key(Phone.FIRE);
        }
        int[] hint = (int[]) Phone.get("hintPair");
        int a = hint[0], b = hint[1];
        cursorTo(a);
        Phone.key(Phone.FIRE);
        // The offset of the second cell picks the direction: +1 is right, -1 is left, a larger
        // cell is below and a smaller one above. For example, a 10 and b 18 presses DOWN.
        Phone.key(b == a + 1 ? Phone.RIGHT : b == a - 1 ? Phone.LEFT : b > a ? Phone.DOWN : Phone.UP);
    }

    @Test
    public void a_aSwapThatMakesARunScores() throws Exception {
        playing();
        swapHint();
        assertTrue("points", Phone.until(() -> Phone.getInt("score") > 0));
    }

    @Test
    public void b_theHintShowsAfterFiveIdleSeconds() throws Exception {
        playing();
        assertTrue(Phone.until(() -> ((Boolean) Phone.get("hintFlashing")).booleanValue()));
    }

    @Test
    public void c_aPowerCostsCoins() throws Exception {
        playing();
        int coins = Phone.getInt("coins");
        Phone.keys("#2646");
        // A cheat sequence that adds ten coins. The power's cost is then read from
        // coinsSpentInLevel, not from coins.
        assertTrue("ten coins", Phone.until(() -> Phone.getInt("coins") == coins + 10));
        int spent = Phone.getInt("coinsSpentInLevel");
        Phone.key(Phone.LSK);
        assertEquals("the power panel", 14, Phone.getInt("screenMode"));
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        assertTrue("the power costs 3", Phone.until(() -> Phone.getInt("coinsSpentInLevel") == spent + 3));
    }

    @Test
    public void d_pauseStopsTheClock() throws Exception {
        playing();
        Phone.key(Phone.RSK);
        assertTrue(Phone.waitForScreen(6));
        assertEquals("the pause menu", 47, Phone.menu());
        // Equal elapsed times before and after a 1.5 second sleep show that the clock stands still
        // while the pause menu is open.
        long used = ((Long) Phone.call("elapsedTime", 0)).longValue();
        Thread.sleep(1500);
        assertEquals(used, ((Long) Phone.call("elapsedTime", 0)).longValue());
        Phone.select(0);
        assertTrue(Phone.waitForScreen(7));
    }

    @Test
    public void e_anInterruptionOpensThePauseMenu() throws Exception {
        playing();
        // Calls the notify callbacks directly. pauseRequest reaching 2 is taken as the game thread
        // waiting, and showNotify must then bring up pause menu 47.
        Phone.call("hideNotify");
        assertTrue("the game thread waits", Phone.until(() -> Phone.getInt("pauseRequest") == 2));
        Phone.call("showNotify");
        assertTrue(Phone.waitForScreen(6));
        assertEquals(47, Phone.menu());
        Phone.key(Phone.RSK);
        assertTrue(Phone.waitForScreen(7));
    }

    @Test
    public void f_aLostLevelCanBeRetried() throws Exception {
        playing();
        Phone.keys("#5673");
        // the code's own keys may already make a move ('5' picks a piece, '6' swaps it), and that move loses
        assertTrue(Phone.until(() -> Phone.getInt("phase") == 0 || Phone.getInt("phase") == 12));
        // If phase is back to 0, the cheat's keys made no move, so the hinted swap is played to
        // reach the loss.
        if (Phone.getInt("phase") == 0) {
            swapHint();
        }
        assertTrue("lost", Phone.waitFor("screenMode", 12));
        Phone.key(Phone.FIRE);
        assertTrue("retry", Phone.until(() -> Phone.getInt("screenMode") != 12));
        playing();
    }

    @Test
    public void g_aWonLevelGoesBackToTheMenuInQuickPlay() throws Exception {
        playing();
        Phone.keys("#8946");
        swapHint();
        assertTrue("won", CampaignTest.closeMessages("screenMode", 11));
        Phone.key(Phone.FIRE);
        // In quick play a win returns to main menu 5 and leaves board screen 7.
        assertTrue(Phone.waitFor("currentMenuId", 5));
        assertFalse(Phone.screen() == 7);
    }
}
