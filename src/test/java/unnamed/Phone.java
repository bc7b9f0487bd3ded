package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game as the phone does: MicroEmulator headless (record stores in memory, a 352 x 416
 * device) loads and runs GameMidlet with its own MIDlet class loader, and keys go in through the
 * canvas key callbacks with the phone's key codes. The game's classes live in that loader, so the
 * game is reached by reflection. Each test class runs in a JVM of its own (see pom.xml).
 */
final class Phone {
    /**
     * These are negative codes for navigation and soft keys. Digits and '#' go in as their
     * character codes through keys().
     */
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LSK = -6, RSK = -7;
    /**
     * Set once per JVM. A second start would see it non-null and return the game already found.
     */
    static Object game;

    static Object start(String... properties) throws Exception {
        // Each property file takes a pair of entries, plus four fixed entries. For example, one
        // file gives 6 entries with the MIDlet class last.
        String[] args = new String[properties.length * 2 + 4];
        for (int i = 0; i < properties.length; i++) {
            args[2 * i] = "--propertiesjad";
            args[2 * i + 1] = properties[i];
        }
        args[args.length - 4] = "--resizableDevice";
        args[args.length - 3] = "352";
        args[args.length - 2] = "416";
        args[args.length - 1] = "unnamed.GameMidlet";
        Headless.main(args);
        // This waits with no time bound until the MIDlet's current displayable, the game canvas,
        // exists.
        while (game == null) {
            Thread.sleep(50);
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null) {
                game = Display.getDisplay(midlet).getCurrent();
            }
        }
        return game;
    }

    /** How long a step waits for the game's own state: long enough for a busy machine. */
    static final long BOUND = 60000;

    /** A state of the game that a step waits for. */
    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Presses and releases a key a frame of the game's apart, and waits until a later frame has handled it. A menu
     * ignores input on its first frame, so on a menu screen the key waits until that frame has run.
     */
    static void key(int code) throws Exception {
        until(() -> {
            int screen = screen();
            // && binds tighter than ||. On screens 4, 5, 6 and 11 the key waits for menuTime > 0,
            // meaning the menu's first frame has run.
            return screen != 4 && screen != 5 && screen != 6 && screen != 11 || getInt("menuTime") > 0;
        });
        call("keyPressed", code);
        // Press and release are a frame apart, and two frames follow the release, so a frame after
        // it has handled the key.
        frames(1);
        call("keyReleased", code);
        // key() ignores until's result, so a key sent on a stuck game just goes in after BOUND.
        frames(2);
    }

    /** Waits until the game has run n frames more (the run loop counts them), or has stopped. */
    static void frames(int n) throws Exception {
        // The target is fixed before waiting. A stopped game also ends the wait, so an exit does
        // not cost BOUND.
        int end = getInt("frameCounter") + n;
        until(() -> getInt("frameCounter") >= end || !((Boolean) get("running")).booleanValue());
    }

    /** Waits until the condition holds, up to BOUND. */
    static boolean until(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + BOUND;
        // This returns false on time-out rather than throwing, so callers assert the result.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }

    /** Waits until the letter being typed by multi-tap is committed: the game's tap window has run out. */
    static void letterCommitted() throws Exception {
        until(() -> !((Boolean) get("multiTapActive")).booleanValue());
    }

    static void keys(String typed) throws Exception {
        for (int i = 0; i < typed.length(); i++) {
            key(typed.charAt(i));
        }
    }

    static Object call(String name, int arg) throws Exception {
        // getMethod finds public methods only.
        Method m = game.getClass().getMethod(name, new Class[] {int.class});
        return m.invoke(game, new Object[] {Integer.valueOf(arg)});
    }

    static Object call(String name) throws Exception {
        Method m = game.getClass().getMethod(name, new Class[0]);
        return m.invoke(game, new Object[0]);
    }

    static Object get(String name) throws Exception {
        // getDeclaredField looks only at the game's own class, not its superclasses. setAccessible
        // lets private fields be read.
        Field f = game.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(game);
    }

    static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static int screen() throws Exception {
        return ((Integer) call("currentScreen")).intValue();
    }

    static int menu() throws Exception {
        return getInt("currentMenuId");
    }

    static int level() throws Exception {
        return ((Integer) call("currentLevel")).intValue();
    }

    /** Waits until the int field has the value, up to BOUND, and lets the frame that set it end. */
    static boolean waitFor(String field, int value) throws Exception {
        boolean reached = until(() -> getInt(field) == value);
        // The frame that set the value is let finish before the test reads other state.
        frames(1);
        return reached;
    }

    static boolean waitForScreen(int value) throws Exception {
        boolean reached = until(() -> screen() == value);
        frames(1);
        return reached;
    }

    /** Presses FIRE until the condition holds (through pages, dialogs or tutorial steps), and lets that frame end. */
    static boolean fireUntil(Condition done) throws Exception {
        boolean reached = until(() -> {
            // The condition is checked before each press, so no FIRE goes in once it holds.
            if (done.holds()) {
                return true;
            }
            key(FIRE);
            return false;
        });
        frames(1);
        return reached;
    }

    /** Closes the dialogs over the board (FIRE wherever the screen mode is not play) until the condition holds. */
    static boolean closeDialogsUntil(Condition done) throws Exception {
        return until(() -> {
            if (done.holds()) {
                return true;
            }
            // In play mode, 7, nothing is pressed, so no move is made on the board.
            if (getInt("screenMode") != 7) {
                key(FIRE);
            }
            return false;
        });
    }

    /** Calls a no-argument method of the current menu (a BitmapFont in the game's class loader). */
    static Object menuCall(String name) throws Exception {
        Object menu = get("currentMenu");
        return menu.getClass().getMethod(name, new Class[0]).invoke(menu, new Object[0]);
    }

    /** Moves the highlight down to the row with the item id, then activates it. */
    static void select(int itemId) throws Exception {
        // After at most 20 DOWN presses, FIRE activates whatever row is highlighted, even if the
        // id was not found.
        for (int i = 0; i < 20 && ((Integer) menuCall("getSelectedId")).intValue() != itemId; i++) {
            key(DOWN);
        }
        key(FIRE);
    }

    /** All words the current menu shows: its title and its rows. */
    static String menuText() throws Exception {
        StringBuffer text = new StringBuffer();
        char[][] title = (char[][]) menuCall("getTitle");
        // A null title or null row adds no text.
        for (int i = 0; title != null && i < title.length; i++) {
            text.append(title[i]).append('\n');
        }
        char[][][] rows = (char[][][]) menuCall("getRows");
        for (int r = 0; rows != null && r < rows.length; r++) {
            for (int i = 0; rows[r] != null && i < rows[r].length; i++) {
                text.append(rows[r][i]).append('\n');
            }
        }
        return text.toString();
    }

    /** From a fresh start past the first-start prompts: the first language, and the sound off. */
    static Object startPastPrompts(String... properties) throws Exception {
        start(properties);
        // FIRE on screen 4 takes the first language. On menu 1, DOWN then FIRE takes the second
        // item, sound off.
        waitForScreen(4);
        key(FIRE);
        waitFor("currentMenuId", 1);
        key(DOWN);
        key(FIRE);
        return game;
    }

    /** From a fresh start to the main menu: the prompts, then the two splash screens. */
    static Object toMainMenu(String... properties) throws Exception {
        startPastPrompts(properties);
        // Menus 3 and 4 are the two splash screens, and 5 is the main menu.
        waitFor("currentMenuId", 3);
        key(FIRE);
        waitFor("currentMenuId", 4);
        key(FIRE);
        waitFor("currentMenuId", 5);
        return game;
    }
}
