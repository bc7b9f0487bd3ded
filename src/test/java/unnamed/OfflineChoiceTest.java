package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J5 with OPERATORCOMMUNITY=IPC: choosing to play offline at the sign-in hides the online menu. */
public class OfflineChoiceTest {
    @Test
    public void playingOfflineHidesTheOnlineMenu() throws Exception {
        Phone.startPastPrompts("jad/online.jad");
        assertTrue(Phone.waitFor("currentMenuId", 32, 10000));
        Phone.select(1);
        for (int i = 0; i < 10 && Phone.menu() != 5; i++) {
            Phone.key(Phone.FIRE);
        }
        assertEquals(5, Phone.menu());
        Thread.sleep(500);
        String items = Phone.menuText();
        assertTrue(items, items.indexOf("New game") >= 0 && items.indexOf("Online") < 0);
    }
}
