/*
 * Reads the bundled text resources as the game does, checking that each language code has a text
 * file, that packed ids resolve to the expected strings on every page, and that English and French
 * strings hold as many "$digit" placeholders as their callers fill.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

public class TextsTest {

    private static DataInputStream open(String path) {
        return new DataInputStream(TextsTest.class.getResourceAsStream(path));
    }

    // Reads the file as GameScreen.loadText does and resolves the id as getText does.
    private static String text(String code, int id) throws IOException {
        DataInputStream in = open("/text_" + code + ".utf8");
        int pages = in.readUnsignedByte();
        // start[p] counts the strings before page p, as prefix sums of the per-page counts.
        int[] start = new int[pages + 1];
        for (int p = 0; p < pages; p++) {
            start[p + 1] = start[p] + in.readShort();
        }
        // The high 16 bits give the page and the low 16 bits a position counted from the first
        // page; for 131302 the page is 2 and the position 230, so index is 230 minus start[2].
        int page = id >>> 16;
        int index = (id & 0xffff) - start[page];
        assertTrue("id " + id + " off its page", index >= 0 && index < start[page + 1] - start[page]);
        String s = null;
        // Strings are read in order from the file's start, so start[page] + index + 1 reads reach
        // the wanted one.
        for (int k = 0; k <= start[page] + index; k++) {
            s = in.readUTF();
        }
        in.close();
        return s;
    }

    private static int placeholders(String s) {
        int n = 0;
        // Stopping one before the end leaves a trailing '$' uncounted; "$1 of $2" gives 2.
        for (int i = 0; i + 1 < s.length(); i++) {
            if (s.charAt(i) == '$' && Character.isDigit(s.charAt(i + 1))) n++;
        }
        return n;
    }

    @Test
    public void languageTableHoldsTwoCodesAndEachHasATextFile() throws IOException {
        DataInputStream in = open("/langs.utf8");
        short size = in.readShort(); // size of the code table: two chars per language
        assertEquals(4, size);
        for (int i = 0; i < size / 2; i++) {
            assertTrue(in.readUTF().length() > 0);
            // Each entry holds two strings; the second one's first two characters name the text
            // file, which must resolve id 65676.
            String code = in.readUTF().substring(0, 2);
            assertTrue(text(code, 65676).length() > 0);
        }
        in.close();
    }

    @Test
    public void idsMapToTheirScreensOnEveryPage() throws IOException {
        assertEquals("Loading...", text("en", 0));
        assertEquals("Level", text("en", 134));          // last string of page 0
        assertEquals("Main menu", text("en", 65676));    // main menu title
        assertEquals("Continue", text("en", 65682));     // its first item
        assertEquals("JADE", text("en", 65761));         // last default high-score name
        assertEquals("Restart level", text("en", 131302)); // first string of page 2
        assertEquals("Now it is your rival's turn.", text("en", 131370));
        assertTrue(text("en", 131314 + 17).startsWith("The Jewel King"));
    }

    @Test
    public void placeholdersMatchWhatTheCallersPass() throws IOException {
        String[] codes = { "en", "fr" };
        for (int c = 0; c < codes.length; c++) {
            String pause = text(codes[c], 4);            // the pause title joins wrapped lines 0 and 1
            assertEquals(2, placeholders(pause));
            assertTrue(pause.indexOf('\n') > 0);
            assertEquals(2, placeholders(text(codes[c], 95)));
            assertEquals(3, placeholders(text(codes[c], 65679)));
            assertEquals(1, placeholders(text(codes[c], 85)));
            assertEquals(1, placeholders(text(codes[c], 25)));
            for (int id = 34; id < 85; id++) {            // wrapped together with 85's one parameter
                assertEquals(0, placeholders(text(codes[c], id)));
            }
        }
    }
}
