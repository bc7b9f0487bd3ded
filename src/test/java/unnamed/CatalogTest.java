/*
 * Drives a fresh game to the main menu and opens the more-games item. It checks that confirming it
 * prints the catalogue address to standard output and then returns to menu 5.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

/** More games, with UNITYGAMECATALOGURL set: the item asks, then hands the address to the phone. */
public class CatalogTest {
    @Test
    public void moreGamesOpensTheCatalogue() throws Exception {
        Phone.toMainMenu("jad/catalog.jad");
        Phone.select(5);
        assertEquals(16, Phone.menu());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // Output is captured with autoflush so that the polling check sees the address as soon as
        // it is printed. The finally block restores the console even when the wait times out.
        System.setOut(new PrintStream(out, true));
        try {
            Phone.key(Phone.LSK);
            Phone.until(() -> out.toString().indexOf("http://localhost:8080/") >= 0);
        } finally {
            System.setOut(console);
        }
        assertTrue(out.toString(), out.toString().indexOf("http://localhost:8080/") >= 0);
        assertEquals(5, Phone.menu());
    }
}
