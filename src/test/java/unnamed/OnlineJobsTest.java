package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J5, J25 with OPERATORCOMMUNITY=IPC: sign-in with a nickname at start, then the online score list. */
public class OnlineJobsTest {
    @Test
    public void signInThenScoreList() throws Exception {
        Phone.start("jad/online.jad");
        Phone.waitForScreen(4, 30000);
        Phone.key(Phone.FIRE);
        Phone.waitFor("currentMenuId", 1, 30000);
        Phone.key(Phone.FIRE);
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
}
