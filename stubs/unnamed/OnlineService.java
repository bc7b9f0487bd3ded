package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Stand-in for the online score/nickname service, which can't be had. It runs in the game's own process, has no
 * address and no fixed answers: it keeps the nicknames and scores it is sent while the program runs, and works
 * out every answer from them. BitmapFont's service screen calls answer() on a thread of its own; the answer goes
 * to the listener the request came with (the game's listener adapter), which is also how it tells players apart.
 */
public final class OnlineService {

    private static final Hashtable<ScreenListener, String> nicknames = new Hashtable<>();
    private static final Vector<String> names = new Vector<>(); // every score sent, best first
    private static final Vector<Integer> scores = new Vector<>();

    /**
     * Requests (their number is the answer's id): 0 sign in, 1 register the nickname text, 2 score table,
     * 3 rate the game value (10 best), 4 list the players, 5 send the score value.
     */
    static synchronized void answer(int request, int value, String text, ScreenListener player) {
        String name = nicknames.get(player);
        switch (request) {
        case 0:
            if (name == null) {
                player.onRequestError(0, -40);
            } else {
                player.onNameLoaded(0, name);
            }
            break;
        case 1:
            if (text.length() == 0) {
                player.showMessage(1, "Please enter a nickname.", -42);
            } else if (nicknames.contains(text) && !text.equals(name)) {
                player.showMessage(1, "The nickname " + text + " is taken.", -41);
            } else {
                nicknames.put(player, text);
                player.showNameError(1, text, "Welcome, " + text + "!");
            }
            break;
        case 2: {
            BitmapFont table = new BitmapFont();
            table.count = Math.min(10, names.size());
            table.names = new String[table.count];
            table.scores = new int[table.count];
            for (int i = 0; i < table.count; i++) {
                table.names[i] = names.get(i);
                table.scores[i] = scores.get(i);
            }
            // The rank of the player's best score; 0 without a nickname or a score.
            table.rank = names.indexOf(name) + 1;
            player.showResultView(2, table, null, 0);
            break;
        }
        case 3:
            player.showBusyScreen(3, value);
            break;
        case 4:
            player.setOptions(4, nicknames.values().toArray(new String[0]));
            break;
        default: {
            if (name == null) {
                player.showInfoScreen(-40);
                break;
            }
            int place = 0;
            while (place < scores.size() && scores.get(place) >= value) {
                place++;
            }
            names.add(place, name);
            scores.add(place, value);
            player.onRequestFinished(5, 0, null);
            player.setInputText(5, place + 1, "Score " + value + " sent: rank " + (place + 1) + ".");
        }
        }
    }
}
