/*
 * Drives the BitmapFont online service directly, without the emulator. Each request posts an
 * answer to the adapter passed in. answers() polls that adapter into a ScreenListener that appends
 * one tagged entry per callback to a buffer. Comparing the buffer text checks both the kind and
 * the order of the answers.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The online stand-in's answers as they reach a ScreenListener through the listener adapter's poll. */
public class OnlineTest {

    /**
     * The listener appends to this buffer and answers() clears it. Every entry ends in ';' so the
     * entries can be counted.
     */
    private final StringBuffer got = new StringBuffer();
    /**
     * All requests of one test go to this one service, so names registered earlier in the test are
     * known to later requests.
     */
    private final BitmapFont service = new BitmapFont(false, false);

    private final ScreenListener screen = new ScreenListener() {
        public void onNameLoaded(int id, String name) { got.append("name " + name + ";"); }
        public void onRequestError(int id, int code) { got.append("error " + code + ";"); }
        public void onNameRegistered(int id, String name, String message) { got.append("accepted " + name + ";"); }
        public void showMessage(int id, String text, int type) { got.append("refused " + type + ";"); }
        public void showResultView(int id, BitmapFont t, String text, int code) {
            got.append("table " + t.count + " rank " + t.rank + ":");
            for (int i = 0; i < t.count; i++) got.append(" " + t.names[i] + "=" + t.scores[i]);
            got.append(";");
        }
        public void showBusyScreen(int id, int code) { got.append("rated " + code + ";"); }
        public void setOptions(int id, String[] labels) { got.append("players " + labels.length + ";"); }
        public void onRequestFinished(int id, int code, String text) { got.append("stored;"); }
        public void setInputText(int id, int rank, String text) { got.append("rank " + rank + ";"); }
        public void showInfoScreen(int code) { got.append("unsent " + code + ";"); }
    };

    /** Polls the adapter, as the game thread does each frame, until it has handed on count answers. */
    private String answers(BitmapFont adapter, int count) throws InterruptedException {
        got.setLength(0);
        long end = System.currentTimeMillis() + Phone.BOUND;
        // A split with limit -1 keeps the trailing empty piece, so n answers give n + 1 pieces.
        // With count 2, "stored;rank 1;" gives 3 pieces and the loop stops. After BOUND, whatever
        // has arrived is returned.
        while (System.currentTimeMillis() < end && got.toString().split(";", -1).length <= count) {
            Thread.sleep(5);
            adapter.poll(screen);
        }
        return got.toString();
    }

    @Test
    public void nicknames() throws InterruptedException {
        BitmapFont anna = new BitmapFont(false), other = new BitmapFont(false);
        service.signIn(anna);
        // Signing in before any name is registered answers with error -40.
        assertEquals("error -40;", answers(anna, 1));
        service.registerName("", null, anna);
        assertEquals("refused -42;", answers(anna, 1));
        service.registerName("Anna", null, anna);
        assertEquals("accepted Anna;", answers(anna, 1));
        service.registerName("Anna", null, other);
        // A taken name is refused to another adapter with -41, while the empty name above was
        // refused with -42.
        assertEquals("refused -41;", answers(other, 1));
        service.signIn(anna);
        assertEquals("name Anna;", answers(anna, 1));
    }

    @Test
    public void scoresPlacedWithRank() throws InterruptedException {
        BitmapFont bob = new BitmapFont(false), cy = new BitmapFont(false), nobody = new BitmapFont(false);
        service.registerName("Bob", null, bob);
        service.registerName("Cy", null, cy);
        answers(bob, 1);
        answers(cy, 1);
        service.sendScore(500, "", null, bob);
        assertEquals("stored;rank 1;", answers(bob, 2));
        service.sendScore(900, "", null, cy);
        assertEquals("stored;rank 1;", answers(cy, 2));
        // A resent 700 ranks 2, below 900. A send from an adapter with no name is not stored and
        // answers -40.
        service.resendScore(700, "", bob);
        assertEquals("stored;rank 2;", answers(bob, 2));
        service.sendScore(800, "", null, nobody);
        assertEquals("unsent -40;", answers(nobody, 1));
        service.requestScoreTable("", 0, bob);
        // All three scores are listed, highest first. Bob's rank comes from his best entry, and an
        // adapter with no name sees the same table with rank 0.
        assertEquals("table 3 rank 2: Cy=900 Bob=700 Bob=500;", answers(bob, 1));
        service.requestScoreTable("", 0, nobody);
        assertEquals("table 3 rank 0: Cy=900 Bob=700 Bob=500;", answers(nobody, 1));
    }
}
