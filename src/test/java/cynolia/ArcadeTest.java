/*
 * Drives the arcade game from the main menu through the emulator: it picks the second driver,
 * waits through the camera swing-in, then checks driving, braking, double-tap moves, the ride
 * clock and the HUD. The taxi and ride objects are read back by reflection after state 7 is
 * reached, and each check polls or holds keys in real time. Only one test, so one Game and
 * emulator per run, stopped after it.
 */
package cynolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import harness.Emulator;

import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Test;

/** The arcade game from the main menu: a driver, the camera, the driving keys and the HUD. */
public class ArcadeTest {
    private final Game game = new Game();

    @After
    public void stop() {
        game.stop();
    }

    @Test
    public void chooseADriverThenDrive() {
        game.start().toMainMenu();
        game.choose(1, Emulator.LEFT);
        // Item 1 chosen with LEFT opens sub-state 1, where RIGHT changes the driver before FIRE
        // confirms.
        assertEquals("driver select", 1, game.subState());
        // The taxi model is taken before RIGHT so the later assertNotSame proves the driver change
        // swapped the model.
        Object firstModel = game.emu.invoke(game.field("scene"), "getTaxiNode");
        game.key(Emulator.RIGHT);
        game.key(Emulator.FIRE);
        game.waitState(6);
        // Between state 6 and 7 the camera mode is 1; once play starts it must be back to 0.
        assertEquals("the camera swings in", 1, game.intField("cameraMode"));
        game.waitState(7);
        final Object taxi = game.taxi();
        Object ride = game.ride();
        assertEquals("second driver", 1, game.intCall(taxi, "getMode"));
        assertNotSame("the second driver's taxi model", firstModel, game.emu.invoke(game.field("scene"), "getTaxiNode"));
        assertEquals(0, game.intCall(ride, "getMode"));
        assertEquals(0, game.intField("cameraMode"));
        int time = game.intCall(ride, "getRemainingTime");
        int x = game.intCall(taxi, "getPosZ");

        game.emu.hold(Emulator.UP, 800);
        assertTrue("up accelerates", game.intCall(taxi, "getSpeed") > 0);
        // The 16384 margin makes sure the car moved well beyond rounding, not just a tick.
        assertTrue("the taxi moves ahead (east at 190 degrees)", game.intCall(taxi, "getPosZ") > x + 16384);
        int heading = game.intCall(taxi, "getBaseAngle");
        game.emu.hold(Emulator.LEFT, 300);
        assertTrue("left turns left", game.intCall(taxi, "getBaseAngle") > heading);
        heading = game.intCall(taxi, "getBaseAngle");
        game.emu.hold(Emulator.RIGHT, 300);
        assertTrue("right turns right", game.intCall(taxi, "getBaseAngle") < heading);
        game.emu.press(Emulator.DOWN);
        game.waitFor("brake lights", () -> (Boolean) game.emu.invoke(game.emu.invoke(game.field("scene"), "getBrakeLightsNode"), "isRenderingEnabled"));
        game.waitFor("reversing", () -> game.intCall(taxi, "getSpeed") < 0);
        game.emu.release(Emulator.DOWN);

        // Stopping first so each double tap starts from rest; each is a tap (key) followed by a
        // hold (press), and the state checked must appear while the key is still down.
        game.emu.invoke(taxi, "stopMotion");
        game.key(Emulator.UP);
        game.emu.press(Emulator.UP);
        game.waitFor("double up starts with a boost", () -> game.intField(taxi, "boostTimer") > 0);
        Game.sleep(500);
        game.emu.release(Emulator.UP);
        game.key(Emulator.LEFT);
        game.emu.press(Emulator.LEFT);
        game.waitFor("double left jumps", () -> (Boolean) game.emu.invoke(taxi, "isJumping"));
        game.emu.release(Emulator.LEFT);
        game.key(Emulator.DOWN);
        game.emu.press(Emulator.DOWN);
        game.waitFor("double down slides", () -> game.intField(taxi, "state") == 6);
        game.emu.release(Emulator.DOWN);

        assertTrue("the clock runs", game.intCall(ride, "getRemainingTime") < time);
        assertTrue("the HUD clock is drawn in yellow", yellowPixels(game.emu.screenshot(), 0, 0, 40, 14) > 10);
        // The game canvas must still be current, so no alert or other screen took over during the
        // drive.
        assertSame(game.emu.get("cynolia.MainCanvas", "instance"), game.emu.current());
    }

    /**
     * Counts pixels exactly pure yellow, with alpha masked off, in the rectangle from (x0, y0);
     * the HUD check asks for more than 10 in the 40 by 14 top-left corner.
     */
    static int yellowPixels(BufferedImage image, int x0, int y0, int width, int height) {
        int count = 0;
        for (int y = y0; y < y0 + height; y++) {
            for (int x = x0; x < x0 + width; x++) {
                if ((image.getRGB(x, y) & 0xFFFFFF) == 0xFFFF00) {
                    count++;
                }
            }
        }
        return count;
    }
}
