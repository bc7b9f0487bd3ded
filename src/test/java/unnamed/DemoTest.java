package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Demo mode, with UNITYDEMOMODE set: after the title splash the demo goes straight into a level. */
public class DemoTest {
    @Test
    public void theDemoPlaysALevelAfterTheSplash() throws Exception {
        Phone.startPastPrompts("jad/demo.jad");
        // Menus 3 and 4 are the two splash screens that toMainMenu also steps through.
        Phone.waitFor("currentMenuId", 3);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor("currentMenuId", 4));
        Phone.key(Phone.FIRE);
        // A normal start would reach the main menu here instead of screen 7.
        assertTrue("a level instead of the main menu", Phone.waitForScreen(7));
        assertEquals(false, ((Boolean) Phone.call("hasCommunity")).booleanValue());
    }
}
