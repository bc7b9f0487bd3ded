package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J10, J11, J13, J14, J17, J18, J19: quick play of a normal level, chosen from the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @BeforeClass
    public static void firstNormalLevel() throws Exception {
        Phone.toMainMenu();
        Phone.select(1);
        assertEquals(10, Phone.menu());
        Phone.select(0);
        assertEquals("the normal levels", 11, Phone.menu());
        Phone.key(Phone.FIRE);
        assertTrue("the level loads", Phone.waitForScreen(7, 30000));
        playing();
    }

    /** Closes any dialog over the board until play goes on. */
    static void playing() throws Exception {
        for (int i = 0; i < 60; i++) {
            if (Phone.getInt("screenMode") != 7) {
                Phone.key(Phone.FIRE);
            } else if (Phone.getInt("dropState") != 0) {
                Thread.sleep(300);
            } else {
                // the level's dialog opens on the frame after the pieces have dropped in
                Thread.sleep(600);
                if (Phone.getInt("screenMode") == 7) {
                    break;
                }
            }
        }
        assertEquals(7, Phone.getInt("screenMode"));
        assertTrue("the board at rest", Phone.waitFor("phase", 0, 10000));
    }

    static void cursorTo(int cell) throws Exception {
        for (int i = 0; i < 20 && Phone.getInt("cursorX") != cell % 8; i++) {
            Phone.key(Phone.getInt("cursorX") < cell % 8 ? Phone.RIGHT : Phone.LEFT);
        }
        for (int i = 0; i < 20 && Phone.getInt("cursorY") != cell / 8; i++) {
            Phone.key(Phone.getInt("cursorY") < cell / 8 ? Phone.DOWN : Phone.UP);
        }
        assertEquals(cell, Phone.getInt("cursorY") * 8 + Phone.getInt("cursorX"));
    }

    /** Plays the swap that the game's own hint search found. */
    static void swapHint() throws Exception {
        assertTrue("the board at rest", Phone.waitFor("phase", 0, 15000));
        Object board = Phone.get("board");
        int[] selected = (int[]) board.getClass().getField("selected").get(board);
        if (selected[0] != -1) {
            Phone.key(Phone.FIRE);
        }
        int[] hint = (int[]) Phone.get("hintPair");
        int a = hint[0], b = hint[1];
        cursorTo(a);
        Phone.key(Phone.FIRE);
        Phone.key(b == a + 1 ? Phone.RIGHT : b == a - 1 ? Phone.LEFT : b > a ? Phone.DOWN : Phone.UP);
    }

    @Test
    public void a_aSwapThatMakesARunScores() throws Exception {
        swapHint();
        assertTrue("the board settles", Phone.waitFor("phase", 0, 15000));
        assertTrue("points", Phone.getInt("score") > 0);
    }

    @Test
    public void b_theHintShowsAfterFiveIdleSeconds() throws Exception {
        long end = System.currentTimeMillis() + 9000;
        while (!((Boolean) Phone.get("hintFlashing")).booleanValue() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(((Boolean) Phone.get("hintFlashing")).booleanValue());
    }

    @Test
    public void c_aPowerCostsCoins() throws Exception {
        int coins = Phone.getInt("coins");
        Phone.keys("#2646");
        Thread.sleep(500);
        assertEquals(coins + 10, Phone.getInt("coins"));
        Phone.key(Phone.LSK);
        assertEquals("the power panel", 14, Phone.getInt("screenMode"));
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        assertTrue("the board settles", Phone.waitFor("phase", 0, 15000));
        assertEquals(coins + 10 - 3, Phone.getInt("coins"));
    }

    @Test
    public void d_pauseStopsTheClock() throws Exception {
        Phone.key(Phone.RSK);
        assertEquals(6, Phone.screen());
        assertEquals("the pause menu", 47, Phone.menu());
        long used = ((Long) Phone.call("elapsedTime", 0)).longValue();
        Thread.sleep(1500);
        assertEquals(used, ((Long) Phone.call("elapsedTime", 0)).longValue());
        Phone.select(0);
        assertTrue(Phone.waitForScreen(7, 5000));
    }

    @Test
    public void e_anInterruptionOpensThePauseMenu() throws Exception {
        Phone.call("hideNotify");
        Thread.sleep(800);
        Phone.call("showNotify");
        assertTrue(Phone.waitForScreen(6, 5000));
        assertEquals(47, Phone.menu());
        Phone.key(Phone.RSK);
        assertTrue(Phone.waitForScreen(7, 5000));
        playing();
    }

    @Test
    public void f_aLostLevelCanBeRetried() throws Exception {
        Phone.keys("#5673");
        swapHint();
        assertTrue("lost", Phone.waitFor("screenMode", 12, 15000));
        Phone.key(Phone.FIRE);
        assertTrue("retry", Phone.waitForScreen(7, 30000));
        playing();
    }

    @Test
    public void g_aWonLevelGoesBackToTheMenuInQuickPlay() throws Exception {
        Phone.keys("#8946");
        swapHint();
        assertTrue("won", Phone.waitFor("screenMode", 11, 15000));
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor("currentMenuId", 5, 30000));
        assertFalse(Phone.screen() == 7);
    }
}
