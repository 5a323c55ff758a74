/*
 * Plays an arcade game to its first delivery by placing the taxi, then reads the save record back
 * and checks its eleven ints. It then opens the in-game menu (state 8, subState 4), checks that
 * the clock stops there, changes music and vibration, opens help and resumes. Finally it quits to
 * the main menu, where "Continue" (item 9) restores the ride, and compares that ride with the
 * saved header.
 */
package cynolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import harness.Emulator;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.After;
import org.junit.Test;

/** The in-game menu, quitting, and "Continue" from the game saved at the last drop-off. */
public class PauseSaveTest {
    private final Game game = new Game();

    @After
    public void stop() {
        game.stop();
    }

    @Test
    public void pauseQuitAndContinue() throws Exception {
        game.start().toMainMenu();
        game.choose(1, Emulator.LEFT);
        game.key(Emulator.LEFT);
        game.key(Emulator.FIRE);
        game.waitState(7);
        final Object ride = game.ride();
        // A delivery saves the game; the taxi is put on the customer, then on the destination.
        int customer = game.nearest(1);
        game.placeTaxi(customer, 0, 0);
        // State 2 is also free driving, where getTimeLeft gives -1, so a time left above 1 marks a
        // ride that has started after boarding.
        game.waitFor("riding", () -> game.intCall(ride, "getState") == 2 && game.intCall(ride, "getTimeLeft") > 1);
        int destination = game.intField(ride, "destIndex");
        game.placeTaxi(destination, 0, 0);
        game.waitFor("delivered", () -> game.intCall(ride, "getState") == 2 && game.intCall(ride, "getCompletedCount") == 1);
        // DataInputStream reads big-endian ints. In order they hold mode (2), time limit (3),
        // remaining time (4), money (5), rides (6), deliveries (7), driver (8) and the
        // destination's index (9).
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream((byte[]) game.emu.call("cynolia.GameResources", "readRecord", "cynolia_savegame.dat", Integer.valueOf(1))));
        int[] header = new int[11];
        for (int i = 0; i < header.length; i++) {
            header[i] = saved.readInt();
        }
        assertEquals(8, header[0]);
        assertEquals(4387, header[1]);
        assertEquals("arcade", 0, header[2]);
        assertEquals(game.intCall(ride, "getMoney"), header[5]);
        assertEquals("rides", 1, header[6]);
        assertEquals("deliveries", 1, header[7]);
        assertEquals("fourth driver", 3, header[8]);
        assertEquals("at the destination", destination, header[9]);

        game.key(Emulator.SOFT_RIGHT);
        game.waitState(8);
        assertEquals("in-game menu", 4, game.subState());
        // The remaining time must be the same 500 ms later while the menu is open.
        int time = game.intCall(ride, "getRemainingTime");
        Game.sleep(500);
        assertEquals("the clock stops", time, game.intCall(ride, "getRemainingTime"));
        // settings[3] is read again after the key, so the test relies on the field holding the
        // same array that the menu changes.
        int[] settings = (int[]) game.field("settings");
        game.key(Emulator.DOWN);
        assertEquals(32, game.selectedItem());
        int music = settings[3];
        game.key(Emulator.RIGHT);
        assertNotEquals("music", music, settings[3]);
        // Volume is (4 - music level) * 33; for example level 1 gives 99 and level 4 gives 0.
        assertEquals((4 - settings[3]) * 33, ((Integer) game.emu.get("cynolia.GameController", "soundVolume")).intValue());
        game.key(Emulator.DOWN);
        boolean vibration = ((Boolean) game.emu.call("cynolia.MainCanvas", "isVibrationEnabled")).booleanValue();
        game.key(Emulator.RIGHT);
        assertEquals("vibration", !vibration, ((Boolean) game.emu.call("cynolia.MainCanvas", "isVibrationEnabled")).booleanValue());
        game.choose(41, Emulator.DOWN);
        assertEquals("help", 8, game.subState());
        // Soft-right leaves help and returns to the in-game menu without leaving state 8.
        game.key(Emulator.SOFT_RIGHT);
        assertEquals(8, game.state());
        assertEquals(4, game.subState());
        game.choose(40, Emulator.UP);
        game.waitState(7);
        game.waitFor("the clock runs again", () -> game.intCall(ride, "getRemainingTime") < time);

        // Clear opens the in-game menu just as soft-right does.
        game.key(Emulator.CLEAR);
        game.waitState(8);
        // Item 42, then down and fire on the next choice, lead back to the main menu.
        game.choose(42, Emulator.UP);
        game.key(Emulator.DOWN);
        game.key(Emulator.FIRE);
        game.waitState(3);
        assertEquals("main menu", 0, game.subState());
        assertEquals("continue", 9, game.selectedItem());
        game.key(Emulator.FIRE);
        game.waitState(7);
        assertEquals("arcade again", 0, game.intCall(ride, "getMode"));
        assertEquals(header[3], game.intCall(ride, "getTimeLimit"));
        int left = game.intCall(ride, "getRemainingTime");
        // The clock ran between the save and the quit, so the restored time may be up to 5 s below
        // the saved one but never above it.
        assertTrue(left <= header[4] && left > header[4] - 5000);
        assertEquals("money", header[5], game.intCall(ride, "getMoney"));
        assertEquals(1, game.intCall(ride, "getRideCount"));
        assertEquals(1, game.intCall(ride, "getCompletedCount"));
        assertEquals("driver", 3, game.intCall(game.taxi(), "getMode"));
        // The taxi's posZ matches an object's x and its posX matches the object's y: the two use
        // swapped axes.
        assertEquals("where the last ride ended", game.intCall(game.car(destination), "getX"), game.intCall(game.taxi(), "getPosZ"));
        assertEquals(game.intCall(game.car(destination), "getY"), game.intCall(game.taxi(), "getPosX"));
        assertEquals("the customer stays delivered", -1, game.intCall(game.car(customer), "getType"));
    }
}
