/*
 * Loads the shipped pack, image and font resources through BitmapFont on a headless MicroEmulator
 * device. It checks frame geometry, frame drawing under a clip, animation ticking and glyph
 * drawing by sampling pixels of off-screen images. device() must run first, because Image and Font
 * need the device and a current MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Packs, sprites and fonts of BitmapFont, on the shipped placeholder resources. */
public class PackTest {

    /**
     * Image and Font need a MicroEmulator device, and Image.createImage(String) reads through the
     * current MIDlet's class, so a device is set up headless (as MicroEmulator's Headless does)
     * and a MIDlet is made on this thread.
     */
    @BeforeClass
    public static void device() throws Exception {
        final DisplayComponent display = new NoUiDisplayComponent();
        final InputMethod input = new J2SEInputMethod();
        final FontManager fonts = new J2SEFontManager();
        // A one-element array lets the context return a display that is created after the context,
        // since J2SEDeviceDisplay needs the context in its constructor.
        final DeviceDisplay[] deviceDisplay = new DeviceDisplay[1];
        EmulatorContext context = new EmulatorContext() {
            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay[0]; }
            public FontManager getDeviceFontManager() { return fonts; }
            public java.io.InputStream getResourceAsStream(String name) { return PackTest.class.getResourceAsStream(name); }
            // Platform requests are refused; no test in this class opens an address.
            public boolean platformRequest(String url) { return false; }
        };
        deviceDisplay[0] = new J2SEDeviceDisplay(context);
        DeviceFactory.setDevice(DeviceImpl.create(context, PackTest.class.getClassLoader(),
                DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        // The MIDlet is only constructed and never started, and its lifecycle methods do nothing.
        new MIDlet() {
            protected void startApp() {}
            protected void pauseApp() {}
            protected void destroyApp(boolean unconditional) {}
        };
    }

    private static BitmapFont menu() {
        return BitmapFont.loadPack("/menu.uspac", "/menubg.png,/menuboard.png,/menuglow.png,/menupointers.png", null);
    }

    @Test
    public void frameRectIsFreshAndDrawFrameKeepsOffsetAndClip() {
        BitmapFont softkeys = BitmapFont.loadPack("/skbar.uspac", "/skbar.png,/arrows.png,/loading.png", null);
        // Index 3 is read as the frame's height. The check below expects index 1 to be minus that
        // height, which places frame 2 above its anchor.
        int[] bar = softkeys.frameRect(2);
        int height = bar[3];
        // Each call returns a new array, so writing 999 into one result must not change the next
        // one.
        assertNotSame(bar, softkeys.frameRect(2));
        bar[1] = 999;
        assertEquals(-height, softkeys.frameRect(2)[1]);

        Image image = Image.createImage(352, 416);
        Graphics g = image.getGraphics();
        g.setColor(0xffffff);
        g.fillRect(0, 0, 352, 416);
        g.setClip(0, 0, 100, 416);
        // Drawn at y 416 with a clip 100 wide. The row just above the bar, 416 - height - 1, stays
        // white. The bottom row at x 50 is covered, and x 150 stays white.
        softkeys.drawFrame(g, 2, -1, 0, 416);   // the softkey bar hangs above its anchor
        assertTrue(white(image, 50, 416 - height - 1));
        assertFalse(white(image, 50, 415));
        assertTrue(white(image, 150, 415));     // outside the clip
    }

    @Test
    public void playOnceEndsAndLoopKeepsGoing() {
        BitmapFont pointer = new BitmapFont(menu(), 0, true);
        int first = pointer.frame;
        int ticks = 0;
        // Ticks of 120 run until the animation finishes, capped at 100 ticks so an animation that
        // never ends fails instead of hanging. A further tick of 1000 must not move it off its
        // last frame.
        while (!pointer.finished && ticks < 100) {
            pointer.tick(120);
            ticks++;
        }
        assertTrue(pointer.finished);
        int last = pointer.frame;
        pointer.tick(1000);
        assertEquals(last, pointer.frame);

        // After this call the animation starts again at its first frame. Ticked 50 times, it must
        // come round to that frame again without finishing.
        pointer.setAnimation(0, 1, 0, true);
        assertEquals(first, pointer.frame);
        boolean wrapped = false;
        for (int i = 0; i < 50; i++) {
            pointer.tick(120);
            wrapped |= pointer.frame == first;
        }
        assertFalse(pointer.finished);
        assertTrue(wrapped);
    }

    @Test
    public void softkeyGlyphsAreMeasuredAndDrawn() {
        // Registers the font description and its image under id 432, the id the constructor below
        // asks for.
        BitmapFont.registerFont(new int[] {432}, "/skfont.font", "/skfont.png");
        BitmapFont font = new BitmapFont(432, false);
        char[] glyph = GameScreen.getKeySymbol(0);
        assertTrue(font.charsWidth(glyph, 0, 1) > 0);
        Image image = Image.createImage(40, 40);
        Graphics g = image.getGraphics();
        g.setColor(0xffffff);
        g.fillRect(0, 0, 40, 40);
        g.setColor(0);
        font.drawChars(g, glyph, 0, 1, 20, 20, Graphics.HCENTER | Graphics.VCENTER | 128);
        // Counts the non-white pixels over the whole 40 x 40 image. More than three means the
        // glyph left visible marks.
        int dark = 0;
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 40; x++) {
                dark += white(image, x, y) ? 0 : 1;
            }
        }
        assertTrue(dark > 3);
    }

    /**
     * Reads one pixel and ignores alpha, so only 0xffffff counts as white.
     */
    private static boolean white(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return (pixel[0] & 0xffffff) == 0xffffff;
    }
}
