/*
 * Runs each main-menu job against one game that is started once for the whole class. It reads game
 * fields by reflection and settings from the record store. Tests run in name order, so the y and z
 * tests come last, and the z test stops the game. Before each test, back() returns to menu 5.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu's jobs, each from the main menu: awards, high scores, options, help, exit, cheats and the settings record "b". */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    @BeforeClass
    public static void mainMenu() throws Exception {
        Phone.toMainMenu("jad/game.jad");
        assertEquals(5, Phone.menu());
    }

    @Before
    public void atMainMenu() throws Exception {
        back();
    }

    /**
     * Presses the right softkey at most five times and stops as soon as menu 5 shows. If a menu
     * never leads back, the bound ends the loop and the assertion fails. OnlineJobsTest also uses
     * this.
     */
    static void back() throws Exception {
        for (int i = 0; i < 5 && Phone.menu() != 5; i++) {
            Phone.key(Phone.RSK);
        }
        assertEquals(5, Phone.menu());
    }

    /**
     * Passing false means no store is created, so a missing store throws. Only the first record is
     * read.
     */
    static byte[] record(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    @Test
    public void awardsAndStatistics() throws Exception {
        Phone.select(3);
        assertEquals(6, Phone.menu());
        Phone.select(2);
        assertEquals(7, Phone.menu());
        // On a fresh start the statistics page must hold a line that reads just 0.
        assertTrue(Phone.menuText().indexOf("\n0\n") > 0);
        Phone.key(Phone.RSK);
        assertEquals(6, Phone.menu());
        Phone.select(1);
        assertEquals("the award list", 8, Phone.menu());
    }

    @Test
    public void highScores() throws Exception {
        Phone.select(8);
        assertEquals(18, Phone.menu());
        assertTrue(Phone.menuText(), Phone.menuText().indexOf("200000") >= 0);
    }

    @Test
    public void optionsSoundIsSaved() throws Exception {
        Phone.select(4);
        assertEquals(13, Phone.menu());
        boolean before = ((Boolean) Phone.get("soundOn")).booleanValue();
        Phone.select(1);
        assertEquals(!before, ((Boolean) Phone.get("soundOn")).booleanValue());
        // Record "b" starts with the sound flag as a boolean, followed by the language index as an
        // int; 0 is the first language.
        DataInputStream b = new DataInputStream(new ByteArrayInputStream(record("b")));
        assertEquals("sound", !before, b.readBoolean());
        assertEquals("language", 0, b.readInt());
    }

    @Test
    public void helpAndAbout() throws Exception {
        Phone.select(7);
        assertEquals(20, Phone.menu());
        Phone.select(2);
        assertEquals(23, Phone.menu());
        String about = Phone.menuText();
        assertTrue(about, about.indexOf("Match Three") >= 0 && about.indexOf("1.0.0") >= 0);
    }

    @Test
    public void cheatShowsFramesPerSecond() throws Exception {
        Phone.keys("#7377");
        // The cheat is typed on the main menu. The first debug line being set is the only sign of
        // the frames-per-second readout that is checked.
        assertTrue(Phone.until(() -> ((char[][]) Phone.get("debugLines"))[0] != null));
    }

    @Test
    public void yTheLanguageChangeReloadsTheTexts() throws Exception {
        Phone.select(4);
        String english = Phone.menuText();
        Phone.select(0);
        assertEquals(26, Phone.menu());
        Phone.select(1);
        // Waits for the options menu to come back instead of asserting at once. Then it compares
        // that menu's words with the ones captured before the switch.
        assertTrue("back in the options", Phone.waitFor("currentMenuId", 13));
        assertEquals(1, Phone.getInt("languageIndex"));
        assertFalse(english.equals(Phone.menuText()));
    }

    @Test
    public void zExitAsksAndQuits() throws Exception {
        Phone.select(9);
        assertEquals(24, Phone.menu());
        Phone.key(Phone.LSK);
        // Confirming with the left softkey must end the run loop, which shows as the running field
        // turning false.
        assertTrue(Phone.until(() -> !((Boolean) Phone.get("running")).booleanValue()));
    }
}
