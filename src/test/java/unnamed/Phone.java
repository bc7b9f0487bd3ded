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
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LSK = -6, RSK = -7;
    static Object game;

    static Object start(String... properties) throws Exception {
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
        while (game == null) {
            Thread.sleep(50);
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null) {
                game = Display.getDisplay(midlet).getCurrent();
            }
        }
        return game;
    }

    /** Presses and releases a key, a frame apart, and lets the next frames run. */
    static void key(int code) throws Exception {
        call("keyPressed", code);
        Thread.sleep(250);
        call("keyReleased", code);
        Thread.sleep(250);
    }

    static void keys(String typed) throws Exception {
        for (int i = 0; i < typed.length(); i++) {
            key(typed.charAt(i));
        }
    }

    static Object call(String name, int arg) throws Exception {
        Method m = game.getClass().getMethod(name, new Class[] {int.class});
        return m.invoke(game, new Object[] {Integer.valueOf(arg)});
    }

    static Object call(String name) throws Exception {
        Method m = game.getClass().getMethod(name, new Class[0]);
        return m.invoke(game, new Object[0]);
    }

    static Object get(String name) throws Exception {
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

    /** Waits until the int field has the value, up to the given time, and a frame more. */
    static boolean waitFor(String field, int value, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (getInt(field) == value) {
                Thread.sleep(300);
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    static boolean waitForScreen(int value, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (screen() == value) {
                Thread.sleep(300);
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Calls a no-argument method of the current menu (a BitmapFont in the game's class loader). */
    static Object menuCall(String name) throws Exception {
        Object menu = get("currentMenu");
        return menu.getClass().getMethod(name, new Class[0]).invoke(menu, new Object[0]);
    }

    /** Moves the highlight down to the row with the item id, then activates it. */
    static void select(int itemId) throws Exception {
        for (int i = 0; i < 20 && ((Integer) menuCall("getSelectedId")).intValue() != itemId; i++) {
            key(DOWN);
        }
        key(FIRE);
    }

    /** All words the current menu shows: its title and its rows. */
    static String menuText() throws Exception {
        StringBuffer text = new StringBuffer();
        char[][] title = (char[][]) menuCall("getTitle");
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
        waitForScreen(4, 30000);
        key(FIRE);
        waitFor("currentMenuId", 1, 30000);
        key(DOWN);
        key(FIRE);
        return game;
    }

    /** From a fresh start to the main menu: the prompts, then the two splash screens. */
    static Object toMainMenu(String... properties) throws Exception {
        startPastPrompts(properties);
        waitFor("currentMenuId", 3, 30000);
        key(FIRE);
        waitFor("currentMenuId", 4, 30000);
        key(FIRE);
        waitFor("currentMenuId", 5, 30000);
        return game;
    }
}
