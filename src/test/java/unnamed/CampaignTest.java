/*
 * Each method continues the same game on the shared Phone, and the methods run in name order, a to
 * e. So a method run alone starts from the wrong screen. Together they cover the whole level:
 * typing a name by multi-tap, paging through the story, following the tutorial to the first move
 * and watching the boss reply. Then the level is won, its saved record is read back, and the
 * campaign is quit and continued from the main menu at level 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Random;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new campaign, its first level (a tutorial duel) won, then continued. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest {
    @BeforeClass
    public static void mainMenu() throws Exception {
        Phone.toMainMenu();
        // The duel's refills and the boss's choices are random: with a fixed seed neither side's
        // cascade in c reaches the capture goal, which would end the duel before the boss's turn.
        Field random = Phone.game.getClass().getDeclaredField("random");
        random.setAccessible(true);
        random.set(Phone.game, new Random(1));
    }

    @Test
    public void a_theNameIsTypedByMultiTapThenTheStoryPlays() throws Exception {
        Phone.select(2);
        assertEquals("name entry", 28, Phone.menu());
        // Each letterCommitted waits until the multi-tap letter is taken before the next key; '*'
        // before the second wait makes the typed name read "Ho", as asserted.
        Phone.keys("44");
        Phone.letterCommitted();
        Phone.keys("666");
        Phone.key('*');
        Phone.letterCommitted();
        Phone.key(Phone.LSK);
        assertEquals("Ho", new String((char[]) Phone.get("playerName")));
        assertTrue(Phone.waitForScreen(7));
        // The story pages are screen modes 1 to 3, each closed by fire.
        for (int mode = 1; mode <= 3; mode++) {
            assertTrue("story page " + mode, Phone.waitFor("screenMode", mode));
            Phone.key(Phone.FIRE);
        }
    }

    @Test
    public void b_theTutorialPointsAtTheFirstMove() throws Exception {
        assertTrue("the duel's rule", Phone.waitFor("screenMode", 5));
        Phone.key(Phone.FIRE);
        // Fire is pressed until tutorial 2 is active; the inner assert fails if the board is
        // showing while no tutorial is active.
        assertTrue("the arrow on the swap's second cell", Phone.fireUntil(() -> {
            if (Phone.getInt("activeTutorial") == 2) {
                return true;
            }
            assertTrue(Phone.getInt("activeTutorial") >= 0 || Phone.getInt("screenMode") != 7);
            return false;
        }));
    }

    @Test
    public void c_theBossMovesAfterThePlayer() throws Exception {
        assertEquals("the tutorial's move", 2, Phone.getInt("activeTutorial"));
        PlayTest.swapHint();
        // The player's swap must capture before the turn passes to the boss, and the boss's turn
        // must end with the turn back at 0.
        assertTrue("the boss's turn", closeMessages("turn", 1));
        assertTrue("captures", Phone.getInt("playerCaptures") > 0);
        assertTrue("the player's turn again", closeMessages("turn", 0));
    }

    /** Closes dialogs over the board until the field has the value. */
    static boolean closeMessages(String field, int value) throws Exception {
        // Dialogs over the board are closed until the condition holds; the result is false if it
        // never does.
        return Phone.closeDialogsUntil(() -> Phone.getInt(field) == value);
    }

    @Test
    public void d_aWonLevelIsSavedAndScored() throws Exception {
        assertEquals("the first level", 0, Phone.level());
        // After two typed codes, the hinted swap is played and dialogs are closed until the won
        // screen, mode 11.
        Phone.keys("#72679");
        Phone.keys("#8946");
        PlayTest.swapHint();
        assertTrue("won", closeMessages("screenMode", 11));
        Phone.key(Phone.FIRE);
        assertTrue("the next level", Phone.until(() -> Phone.level() == 1));
        // Record "a" holds, in order: the name, a score count, name and score pairs, one more
        // string and int, then the campaign level.
        DataInputStream a = new DataInputStream(new ByteArrayInputStream(MenuJobsTest.record("a")));
        assertEquals("Ho", a.readUTF());
        boolean listed = false;
        for (int n = a.readInt(); n > 0; n--) {
            // The non-short-circuit & makes readInt run for every entry, which keeps the stream in
            // step with the record.
            listed |= a.readUTF().equals("Ho") & a.readInt() >= 90000;
        }
        assertTrue("in the high scores", listed);
        a.readUTF();
        a.readInt();
        assertEquals("campaign level", 1, a.readInt());
    }

    @Test
    public void e_theCampaignContinuesFromTheMainMenu() throws Exception {
        assertEquals("the next level", 1, Phone.level());
        PlayTest.playing();
        Phone.key(Phone.RSK);
        assertEquals(47, Phone.menu());
        // Item 5 opens menu 49; its left soft key quits to the main menu, and item 0 there resumes
        // at the saved level.
        Phone.select(5);
        assertEquals(49, Phone.menu());
        Phone.key(Phone.LSK);
        assertTrue(Phone.waitFor("currentMenuId", 5));
        Phone.select(0);
        assertTrue(Phone.waitForScreen(7));
        assertEquals(1, Phone.level());
    }
}
