package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J15, J17, J28: the jump code to the last level, a territory duel where the boss moves first, won, then the ending. */
public class CampaignEndTest {
    @Test
    public void theLastLevelWonEndsTheCampaign() throws Exception {
        Phone.toMainMenu();
        Phone.select(2);
        Phone.keys("2");
        Thread.sleep(1200);
        Phone.key(Phone.LSK);
        assertTrue(Phone.waitForScreen(7, 30000));
        PlayTest.playing();
        Phone.key(Phone.RSK);
        assertEquals(47, Phone.menu());
        Phone.select(5);
        Phone.key(Phone.LSK);
        assertTrue("the main menu", Phone.waitFor("currentMenuId", 5, 30000));
        Phone.keys("#4686306");
        Thread.sleep(500);
        assertEquals(17, ((Integer) Phone.call("currentLevel")).intValue());
        Phone.select(0);
        assertTrue(Phone.waitForScreen(7, 30000));
        for (int i = 0; i < 40 && Phone.getInt("screenMode") != 5; i++) {
            Phone.key(Phone.FIRE);
        }
        assertEquals("territory rule", 4, Phone.getInt("levelFlags") & 0x4007);
        assertEquals("the boss moves first", 1, Phone.getInt("turn"));
        Phone.keys("#8946");
        boolean won = false, ending = false;
        for (int i = 0; i < 200 && Phone.getInt("screenMode") != 15; i++) {
            int mode = Phone.getInt("screenMode");
            won |= mode == 11;
            ending |= mode == 13;
            if (mode == 7 && Phone.getInt("turn") == 0 && Phone.getInt("phase") == 0) {
                PlayTest.swapHint();
            } else if (mode != 7) {
                Phone.key(Phone.FIRE);
            }
            Thread.sleep(200);
        }
        assertTrue("won, then the ending pages", won && ending);
        assertEquals("the campaign's end", 15, Phone.getInt("screenMode"));
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor("currentMenuId", 5, 30000));
        assertEquals("the campaign starts over", 0, ((Integer) Phone.call("currentLevel")).intValue());
    }
}
