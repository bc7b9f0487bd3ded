/*
 * Drives a first start through the phone helpers: chooses the second language, checks it reaches
 * languageIndex and the stored record "b", then presses fire past the sound prompt and both
 * splashes to the main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import org.junit.Test;

/** The start: the game starts, asks for the language and the sound, shows the splashes and the main menu. */
public class StartTest {
    @Test
    public void startsToTheMainMenu() throws Exception {
        Phone.start();
        assertTrue("menus after loading", Phone.waitForScreen(4));
        assertEquals("language menu at first start", 0, Phone.menu());
        // Moving down once before fire selects index 1.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertTrue("sound prompt", Phone.waitFor("currentMenuId", 1));
        assertEquals(1, Phone.getInt("languageIndex"));
        DataInputStream b = new DataInputStream(new ByteArrayInputStream(MenuJobsTest.record("b")));
        // The record's leading boolean is skipped, so the int after it is read.
        b.readBoolean();
        assertEquals("the choice is kept for the next start", 1, b.readInt());
        Phone.key(Phone.FIRE);
        assertTrue("licensor splash", Phone.waitFor("currentMenuId", 3));
        Phone.key(Phone.FIRE);
        assertTrue("title splash", Phone.waitFor("currentMenuId", 4));
        Phone.key(Phone.FIRE);
        assertTrue("main menu", Phone.waitFor("currentMenuId", 5));
    }
}
