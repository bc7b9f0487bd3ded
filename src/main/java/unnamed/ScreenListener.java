package unnamed;

/**
 * The online service's answers. Each request names the listener that gets its answer (the listener adapter,
 * a BitmapFont that queues the calls and replays them on GameScreen in poll, on the game thread). The
 * comments give the service state GameScreen then shows.
 */
public interface ScreenListener {

    /** Sign-in: the player's nickname (state 31). */
    void onNameLoaded(int id, String name);

    /** Sign-in failed: code -40 = no nickname yet, register or play offline (32); any other code 36. */
    void onRequestError(int id, int code);

    /** Nickname accepted: the typed name is the player's, message shown (37). */
    void onNameRegistered(int id, String name, String message);

    /** Nickname refused: text shown, then entry again (35; codes from -39 to 0 show a generic text). */
    void showMessage(int id, String text, int code);

    /** The score table (count, names, scores, rank) for the state the request was sent for (42). */
    void showResultView(int id, BitmapFont resultView, String text, int code);

    /** Rating taken (39). */
    void showBusyScreen(int id, int code);

    /** The players' nicknames (45; 44 when there are none). */
    void setOptions(int id, String[] labels);

    /** A score was stored: nothing is left to send again. */
    void onRequestFinished(int id, int code, String text);

    /** The answer to a sent score, shown in 53 (or the next queued score is sent). */
    void setInputText(int id, int position, String text);

    /** A score could not be sent (52). */
    void showInfoScreen(int code);
}
