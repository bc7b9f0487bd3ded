/*
 * Drives the phone through a new campaign, quits it to the main menu, types a code that makes
 * level 17 current and plays that territory duel until screen mode 15. The play loop records every
 * screen mode it passes, so the test can check that modes 11 and 13 were shown on the way. Closing
 * the last screen must lead back to the main menu with the campaign reset to level 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The campaign end: the jump code to the last level, a territory duel where the boss moves first, won, then the ending. */
public class CampaignEndTest {
    @Test
    public void theLastLevelWonEndsTheCampaign() throws Exception {
        // Starts a new campaign from main menu item 2 with a one-letter name, confirmed by the
        // left soft key.
        Phone.toMainMenu();
        Phone.select(2);
        Phone.keys("2");
        Phone.letterCommitted();
        Phone.key(Phone.LSK);
        assertTrue(Phone.waitForScreen(7));
        PlayTest.playing();
        // The right soft key opens menu 47; item 5 there, then the left soft key, leads back to
        // the main menu.
        Phone.key(Phone.RSK);
        assertEquals(47, Phone.menu());
        Phone.select(5);
        Phone.key(Phone.LSK);
        assertTrue("the main menu", Phone.waitFor("currentMenuId", 5));
        Phone.keys("#4686306");
        assertTrue("the last level", Phone.until(() -> Phone.level() == 17));
        Phone.select(0);
        assertTrue(Phone.waitForScreen(7));
        assertTrue("the level's rule", CampaignTest.closeMessages("screenMode", 5));
        assertEquals("level 0's tip ended when the player quit", -1, Phone.getInt("activeTutorial"));
        // Of the bits in mask 0x4007, only bit value 4 may be set.
        assertEquals("territory rule", 4, Phone.getInt("levelFlags") & 0x4007);
        assertEquals("the boss moves first", 1, Phone.getInt("turn"));
        Phone.keys("#8946");
        // Indexed by screenMode, so it holds modes 0 to 15.
        boolean[] seen = new boolean[16];
        assertTrue("the campaign's end", Phone.until(() -> {
            int mode = Phone.getInt("screenMode");
            seen[mode] = true;
            if (mode == 15) {
                return true;
            }
            // The hinted swap is played only on the player's turn at phase 0; during the boss's
            // turn or a running phase on the board, the loop just polls again.
            if (mode == 7 && Phone.getInt("turn") == 0 && Phone.getInt("phase") == 0) {
                PlayTest.swapHint();
            } else if (mode != 7) {
                Phone.key(Phone.FIRE);
            }
            return false;
        }));
        assertTrue("won, then the ending pages", seen[11] && seen[13]);
        // This closes the last screen.
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor("currentMenuId", 5));
        assertEquals("the campaign starts over", 0, Phone.level());
    }
}
