/*
 * Plays a timed game from the main menu and checks its clock. The test picks the time limit and
 * driver, starts the ride, and checks that the mode and the ten-minute limit are right and that
 * the clock counts down. It then shortens the remaining time so the ride ends, and checks that the
 * taxi stays stopped under throttle, the results screen appears, and the limit is unchanged.
 */
package cynolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import harness.Emulator;

import org.junit.After;
import org.junit.Test;

/** The timed game plays until its time limit runs out. */
public class TimedTest {
    private final Game game = new Game();

    /**
     * Runs after each test, including failing ones, so the game is always stopped.
     */
    @After
    public void stop() {
        game.stop();
    }

    @Test
    public void tenMinutesThenTimeUp() {
        game.start().toMainMenu();
        game.choose(2, Emulator.LEFT);
        assertEquals("time limits", 2, game.subState());
        game.choose(22, Emulator.DOWN);
        assertEquals("driver select", 1, game.subState());
        game.key(Emulator.FIRE);
        game.waitState(7);
        final Object ride = game.ride();
        assertEquals("timed game", 1, game.intCall(ride, "getMode"));
        assertEquals(600000, game.intCall(ride, "getTimeLimit"));
        int time = game.intCall(ride, "getRemainingTime");
        // The range allows up to ten seconds to pass between the ride starting and this read.
        assertTrue(time > 590000 && time <= 600000);
        game.waitFor("the clock runs", () -> game.intCall(ride, "getRemainingTime") < time);

        // Ten minutes are cut to a third of a second.
        game.emu.invoke(ride, "setRemainingTime", Integer.valueOf(300));
        game.waitFor("time up", () -> game.intCall(ride, "getState") == 7);
        assertEquals("the taxi stops", 0, game.intCall(game.taxi(), "getSpeed"));
        // Holding UP after time is up shows that the throttle no longer moves the taxi.
        game.emu.hold(Emulator.UP, 300);
        assertEquals("and stays", 0, game.intCall(game.taxi(), "getSpeed"));
        game.waitFor("results", () -> game.state() == 3 && game.subState() == 7);
        assertEquals(600000, game.intCall(ride, "getTimeLimit"));
    }
}
