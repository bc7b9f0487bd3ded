package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Stand-in for the online score/nickname service, which can't be had. It runs in the game's own process, has no
 * address and no fixed answers: it keeps the nicknames and scores it is sent in a record store of its own
 * ("online"), so they last between starts as a server's data does, and works out every answer from them.
 * BitmapFont's service screen calls answer() on a thread of its own; the answer goes to the listener the request
 * came with (the game's listener adapter), which is also how it tells players apart. A listener it has not met
 * since the program started is this phone's player, known by the nickname last registered on the phone.
 */
public final class OnlineService {

    private static final Hashtable players = new Hashtable(); // listener -> its nickname
    private static final Vector nicknames = new Vector(); // every nickname registered
    private static final Vector names = new Vector(); // every score sent, best first
    private static final Vector scores = new Vector();
    private static String phoneName = ""; // the nickname last registered on this phone
    private static final String phonePlayer = load();

    /** Reads the record store; returns the phone's nickname from the earlier starts, or null. */
    private static String load() {
        byte[] record = GameScreen.loadRecord("online");
        if (record == null) {
            return null;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            phoneName = in.readUTF();
            for (int n = in.readInt(); n > 0; n--) {
                nicknames.addElement(in.readUTF());
            }
            for (int n = in.readInt(); n > 0; n--) {
                names.addElement(in.readUTF());
                scores.addElement(new Integer(in.readInt()));
            }
        } catch (IOException e) {
        }
        return phoneName.length() == 0 ? null : phoneName;
    }

    private static void save() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeUTF(phoneName);
            out.writeInt(nicknames.size());
            for (int i = 0; i < nicknames.size(); i++) {
                out.writeUTF((String) nicknames.elementAt(i));
            }
            out.writeInt(names.size());
            for (int i = 0; i < names.size(); i++) {
                out.writeUTF((String) names.elementAt(i));
                out.writeInt(((Integer) scores.elementAt(i)).intValue());
            }
        } catch (IOException e) {
        }
        GameScreen.saveRecord(bytes.toByteArray(), "online");
    }

    /**
     * Requests (their number is the answer's id): 0 sign in, 1 register the nickname text, 2 score table,
     * 3 rate the game value (10 best), 4 list the players, 5 send the score value.
     */
    static synchronized void answer(int request, int value, String text, ScreenListener player) {
        String name = players.containsKey(player) ? (String) players.get(player) : phonePlayer;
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
                nicknames.removeElement(name);
                nicknames.addElement(text);
                players.put(player, text);
                phoneName = text;
                save();
                player.onNameRegistered(1, text, "Welcome, " + text + "!");
            }
            break;
        case 2: {
            BitmapFont table = new BitmapFont();
            table.count = Math.min(10, names.size());
            table.names = new String[table.count];
            table.scores = new int[table.count];
            for (int i = 0; i < table.count; i++) {
                table.names[i] = (String) names.elementAt(i);
                table.scores[i] = ((Integer) scores.elementAt(i)).intValue();
            }
            // The rank of the player's best score; 0 without a nickname or a score.
            table.rank = names.indexOf(name) + 1;
            player.showResultView(2, table, null, 0);
            break;
        }
        case 3:
            player.showBusyScreen(3, value);
            break;
        case 4: {
            String[] all = new String[nicknames.size()];
            nicknames.copyInto(all);
            player.setOptions(4, all);
            break;
        }
        default: {
            if (name == null) {
                player.showInfoScreen(-40);
                break;
            }
            int place = 0;
            while (place < scores.size() && ((Integer) scores.elementAt(place)).intValue() >= value) {
                place++;
            }
            names.insertElementAt(name, place);
            scores.insertElementAt(new Integer(value), place);
            save();
            player.onRequestFinished(5, 0, null);
            player.setInputText(5, place + 1, "Score " + value + " sent: rank " + (place + 1) + ".");
        }
        }
    }
}
