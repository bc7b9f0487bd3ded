package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The online sign-in, with OPERATORCOMMUNITY=IPC: choosing to play offline at the sign-in hides the online menu. */
public class OfflineChoiceTest {
    @Test
    public void playingOfflineHidesTheOnlineMenu() throws Exception {
        Phone.startPastPrompts("jad/online.jad");
        // Menu 32 is the register-or-play-offline choice, shown while there is no nickname.
        assertTrue(Phone.waitFor("currentMenuId", 32));
        Phone.select(1);
        assertTrue(Phone.fireUntil(() -> Phone.menu() == 5));
        String items = Phone.menuText();
        // The online item is missing from the main menu rows.
        assertTrue(items, items.indexOf("New game") >= 0 && items.indexOf("Online") < 0);
    }
}
