package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import harness.Emulator;

/** The MIDlet framework run by MicroEmulator: J2JStart, GameApp, GameCanvas and GameEngine. */
public class FrameworkTest {

    /**
     * The host's startApp/pauseApp/destroyApp and the canvas's show/hide events reach J2JStart's hooks
     * through GameApp; keys reach the screen only while it is shown; GameApp opens URLs and exits.
     */
    @Test
    public void hostAndCanvasEventsReachTheHooks() throws Exception {
        // HookMIDlet's first screen is a bare GameEngine, so its key state can be read directly
        // through GameEngine.
        Emulator emu = new Emulator().start("unnamed.HookMIDlet");
        try {
            MIDletAccess host = MIDletBridge.getMIDletAccess();
            Display display = Display.getDisplay(emu.midlet());
            Displayable canvas = emu.current();
            // Starting already logs start and one pause, so the full log checked after destroyApp
            // builds on these two entries.
            assertEquals("start pause ", log(emu));
            // 0x10 is the FIRE bit of the key state.
            assertEquals(0x10, fire(emu));
            host.pauseApp();
            // While the host has paused the MIDlet, the press must not reach the screen.
            assertEquals(0, fire(emu));
            host.startApp();
            assertEquals(0x10, fire(emu));
            display.setCurrent(new Form("other"));
            // sync lets the hide event arrive before the canvas is shown again.
            emu.sync();
            display.setCurrent(canvas);
            emu.sync();
            assertEquals(0x10, fire(emu));
            host.destroyApp(true);
            assertEquals("start pause resume pause resume pause destroy true ", log(emu));
            emu.call("unnamed.GameApp", "openUrl", "http://example.com/more");
            assertEquals("http://example.com/more", emu.lastPlatformRequest());
            emu.call("unnamed.GameApp", "exit");
            assertTrue(emu.isDestroyed());
        } finally {
            emu.stop();
        }
    }

    /** A MIDlet whose start() throws is destroyed (the harness then reports that it did not start). */
    @Test
    public void failingStartDestroysTheMidlet() {
        try {
            new Emulator().property("fail", "yes").start("unnamed.HookMIDlet");
            fail();
        } catch (IllegalStateException e) {
            // The harness turns the MIDlet's destroy during start into this exception, and its
            // message names notifyDestroyed.
            assertTrue(e.getMessage(), e.getMessage().contains("notifyDestroyed"));
        }
    }

    private static int keys(Emulator emu) {
        return (Integer) emu.call("unnamed.GameEngine", "readKeyState");
    }

    private static String log(Emulator emu) {
        return emu.get("unnamed.HookMIDlet", "log").toString();
    }

    /** The key state after a FIRE press from a cleared state. */
    private static int fire(Emulator emu) {
        // Bits stay latched until commitKeys, so an earlier press would otherwise show up here.
        emu.set("unnamed.GameEngine", "keyState", 0);
        emu.press(Emulator.FIRE);
        emu.sync();
        int keys = keys(emu);
        // Released after reading, so the next call starts from no held key.
        emu.release(Emulator.FIRE);
        return keys;
    }
}
