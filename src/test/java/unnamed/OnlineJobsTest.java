/*
 * Two steps share one game and run in name order. a_ starts the game and registers a nickname. b_
 * goes back to the main menu of that same signed-in game, wins the tutorial duel and sends the
 * score.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The online jobs, with OPERATORCOMMUNITY=IPC: sign-in with a nickname, the score list, a won level's score sent. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineJobsTest {
    @Test
    public void a_signInThenScoreListAndRating() throws Exception {
        Phone.startPastPrompts("jad/online.jad");
        assertTrue("no nickname yet: register or play offline", Phone.waitFor("currentMenuId", 32));
        Phone.select(0);
        assertEquals("nickname entry", 33, Phone.menu());
        // Multi-tap input: one press of 2, then two presses of 6, twice. Each letter is committed
        // by waiting out the tap window, which gives the three letters checked below.
        Phone.keys("2");
        Phone.letterCommitted();
        Phone.keys("66");
        Phone.letterCommitted();
        Phone.keys("66");
        Phone.letterCommitted();
        Phone.key(Phone.LSK);
        assertTrue("nickname accepted", Phone.waitFor("currentMenuId", 37));
        assertEquals("ANN", new String((char[]) Phone.get("communityName")));
        // FIRE goes through whatever follows the acceptance until the main menu is current.
        assertTrue(Phone.fireUntil(() -> Phone.menu() == 5));
        Phone.select(43);
        assertEquals("online menu", 43, Phone.menu());
        Phone.select(0);
        assertTrue("the online score list", Phone.waitFor("currentMenuId", 42));
        Phone.key(Phone.RSK);
        assertTrue(Phone.waitFor("currentMenuId", 43));
        Phone.select(1);
        assertEquals("the ratings", 38, Phone.menu());
        Phone.key(Phone.FIRE);
        assertTrue("rated", Phone.waitFor("currentMenuId", 39));
        assertTrue(Phone.menuText(), Phone.menuText().indexOf("Your rating: 5 stars") >= 0);
    }

    @Test
    public void b_aWonLevelsScoreIsSentAndListed() throws Exception {
        MenuJobsTest.back();
        Phone.select(2);
        assertTrue(Phone.waitForScreen(7));
        assertTrue("the duel's rule", CampaignTest.closeMessages("screenMode", 5));
        // Cheat sequences typed on the board. PlayTest types #8946 before the hinted swap that
        // wins its level.
        Phone.keys("#72671");
        Phone.keys("#8946");
        // FIRE goes through the duel's messages until play mode 7 shows tutorial step 2; the swap
        // is made there.
        assertTrue("the tutorial's move",
                Phone.fireUntil(() -> Phone.getInt("screenMode") == 7 && Phone.getInt("activeTutorial") == 2));
        PlayTest.swapHint();
        assertTrue("won", CampaignTest.closeMessages("screenMode", 11));
        Phone.key(Phone.FIRE);
        // FIRE moves past the win, and the game then asks whether to send the score.
        assertTrue("send the score?", Phone.waitFor("currentMenuId", 51));
        Phone.key(Phone.LSK);
        assertTrue("sent, with its rank", Phone.waitFor("currentMenuId", 53));
        assertTrue(Phone.menuText(), Phone.menuText().indexOf("rank 1") >= 0);
    }
}
