package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J5, J25, J26 with OPERATORCOMMUNITY=IPC: sign-in with a nickname, the score list, a won level's score sent. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineJobsTest {
    @Test
    public void a_signInThenScoreList() throws Exception {
        Phone.startPastPrompts("jad/online.jad");
        assertTrue("no nickname yet: register or play offline", Phone.waitFor("currentMenuId", 32, 10000));
        Phone.select(0);
        assertEquals("nickname entry", 33, Phone.menu());
        Phone.keys("2");
        Thread.sleep(1200);
        Phone.keys("66");
        Thread.sleep(1200);
        Phone.keys("66");
        Thread.sleep(1200);
        Phone.key(Phone.LSK);
        assertTrue("nickname taken", Phone.waitFor("currentMenuId", 37, 10000));
        assertEquals("ANN", new String((char[]) Phone.get("communityName")));
        Phone.key(Phone.FIRE);
        for (int i = 0; i < 40 && Phone.menu() != 5; i++) {
            Phone.key(Phone.FIRE);
        }
        assertEquals(5, Phone.menu());
        Phone.select(43);
        assertEquals("online menu", 43, Phone.menu());
        Phone.select(0);
        assertTrue("the online score list", Phone.waitFor("currentMenuId", 42, 10000));
    }

    @Test
    public void b_aWonLevelsScoreIsSentAndListed() throws Exception {
        Phone.key(Phone.RSK);
        Phone.key(Phone.RSK);
        assertTrue(Phone.waitFor("currentMenuId", 5, 10000));
        Phone.select(2);
        assertTrue(Phone.waitForScreen(7, 30000));
        for (int i = 0; i < 40 && Phone.getInt("screenMode") != 5; i++) {
            Phone.key(Phone.FIRE);
        }
        Phone.keys("#72671");
        Phone.keys("#8946");
        for (int i = 0; i < 20 && (Phone.getInt("screenMode") != 7 || Phone.getInt("activeTutorial") != 2); i++) {
            Phone.key(Phone.FIRE);
        }
        PlayTest.swapHint();
        assertTrue("won", CampaignTest.closeMessages("screenMode", 11));
        Phone.key(Phone.FIRE);
        assertTrue("send the score?", Phone.waitFor("currentMenuId", 51, 30000));
        Phone.key(Phone.LSK);
        assertTrue("sent, with its rank", Phone.waitFor("currentMenuId", 53, 10000));
        assertTrue(Phone.menuText(), Phone.menuText().indexOf("rank 1") >= 0);
    }
}
