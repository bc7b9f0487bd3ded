package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game: it holds itself for GameScreen and shows one GameScreen.
 */
public final class GameMidlet extends MIDlet {
    private static GameMidlet instance;
    private GameScreen screen;

    public GameMidlet() {
        instance = this;
    }

    public static MIDlet getInstance() {
        return instance;
    }

    protected final void startApp() {
        // startApp runs again after every resume. The screen is made and shown only the first
        // time, and later calls only restart it.
        if (screen == null) {
            screen = new GameScreen();
            Display.getDisplay(this).setCurrent(screen);
        }
        screen.start();
    }

    protected final void pauseApp() {
        screen.pause();
    }

    protected final void destroyApp(boolean unconditional) {
    }
}
