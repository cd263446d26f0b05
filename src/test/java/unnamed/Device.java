/*
 * Starts MicroEmulator headless, once per JVM, with its record store kept in memory, and makes
 * GameMidlet the current MIDlet. Every setUp call then resets the game's static input, menu and
 * load settings and rebuilds the game, so each test begins from the same state. The remaining
 * helpers drive the game one frame at a time: they run frames until a screen is reached, press a
 * key for one frame, or paint a frame into an image for drawing checks.
 */
package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: a headless J2SEDevice set up in-process, as MicroEmulator's Headless does, and the
 * game built and stepped as GameMidlet does.
 */
final class Device
{
    /**
     * Guards the one-time emulator setup; the method is synchronized so two callers cannot build
     * it twice.
     */
    private static boolean ready;

    static synchronized void setUp()
    {
        if (!Device.ready)
        {
            final EmulatorContext context = new EmulatorContext()
            {
                private final DisplayComponent component = new NoUiDisplayComponent();
                private final InputMethod input = new J2SEInputMethod();
                private final DeviceDisplay display = new J2SEDeviceDisplay(this);
                private final FontManager fonts = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() { return this.component; }
                public InputMethod getDeviceInputMethod() { return this.input; }
                public DeviceDisplay getDeviceDisplay() { return this.display; }
                public FontManager getDeviceFontManager() { return this.fonts; }
                // Resources come from the test classpath, where the game's data files are found.
                public InputStream getResourceAsStream(final String name) { return Device.class.getResourceAsStream(name); }
                public boolean platformRequest(final String url) { return false; }
            };
            // The "--rms memory" option keeps record stores in memory instead of writing them to
            // disk.
            new Common(context).initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory"})),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            final MIDletContext midlet = new MIDletContext();
            // Binds the MIDlet context to the calling thread, so MIDlet lookups made on this
            // thread find the game.
            MIDletBridge.setThreadMIDletContext(midlet);
            MIDletBridge.setCurrentMIDlet(new GameMidlet());
            Device.ready = true;
        }
        // Static fields outlive a test, so they are reset on every call, not only the first.
        KeyInput.clearKeys();
        KeyInput.paused = false;
        KeyInput.music = null;
        KeyInput.soundSetting = 0;
        GameState.menuIndex = 0;
        // menuIndex 0 with loadMode 0 makes TransitionThread start a new game rather than read the
        // save.
        GameState.loadMode = 0;
        GameMidlet.init();
    }

    // Runs frames until the state is reached; fails after limit frames.
    static void stepUntil(final int screen, final int limit)
    {
        for (int i = 0; i < limit; ++i)
        {
            // The check runs before each step, so reaching the screen costs no further frame; with
            // limit 0 the loop is skipped and it fails at once.
            if (GameState.screen == screen)
            {
                return;
            }
            GameMidlet.step();
        }
        throw new AssertionError("screen " + GameState.screen + " instead of " + screen);
    }

    static void steps(final int n)
    {
        for (int i = 0; i < n; ++i)
        {
            GameMidlet.step();
        }
    }

    // Presses a key (a MIDP key code), runs one frame with it held, then releases it.
    static void press(final int keyCode)
    {
        // The key is held for exactly one step, so each call moves a menu cursor by at most one
        // frame's worth of input.
        GameState.canvas.keyPressed(keyCode);
        GameMidlet.step();
        GameState.canvas.keyReleased(keyCode);
    }

    // Paints one frame into an off-screen image and returns it.
    static Image paint()
    {
        // 176 by 208 is the screen size; Portrait also mirrors against 176.
        final Image image = Image.createImage(176, 208);
        final Graphics g = image.getGraphics();
        GameState.canvas.paint(g);
        return image;
    }
}
