/*
 * Unit checks of BitmapFont used as a menu: selection that wraps at both ends, the scroll count
 * derived from row line counts, and softkey labels mapped to actions.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest {

    /**
     * Row i gets lineCounts[i] empty lines and item id 10 + i, so row 2 has id 12.
     */
    private static BitmapFont menu(int[] lineCounts) {
        BitmapFont m = new BitmapFont(false, false, false);
        m.setRowCount(lineCounts.length);
        for (int i = 0; i < lineCounts.length; i++) {
            m.setRow(i, new char[lineCounts[i]][], 10 + i);
        }
        return m;
    }

    @Test
    public void selectionWrapsAtBothEndsAndScrollsByLinesAbove() {
        BitmapFont m = menu(new int[] { 1, 2, 1 });
        m.previousItem();
        // Moving up from row 0 wraps to the last row; moving down from there wraps back to row 0,
        // which has no lines above it.
        assertEquals(2, m.getSelectedIndex());
        assertEquals(12, m.getSelectedId());
        assertEquals(3, m.getPageCount()); // lines of rows 0 and 1
        m.nextItem();
        assertEquals(0, m.getSelectedIndex());
        assertEquals(0, m.getPageCount());
    }

    @Test
    public void softkeyActionMatchesLabelsByReference() {
        BitmapFont m = new BitmapFont(false, false, false);
        char[] ok = "OK".toCharArray();
        char[] back = "Back".toCharArray();
        m.setLeftSoftkey(ok, -1);
        m.setRightSoftkey(back, 5);
        assertEquals(-1, m.softkeyAction(ok));
        assertEquals(5, m.softkeyAction(back));
        // A char array that is equal to "OK" but a different object matches neither softkey, so
        // the result is -3.
        assertEquals(-3, m.softkeyAction("OK".toCharArray()));
        m.setLeftSoftkey(null, -2); // hidden left key still goes back
        assertEquals(-2, m.softkeyAction(null));
    }
}
