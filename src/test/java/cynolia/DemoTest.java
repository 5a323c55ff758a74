/*
 * Runs the demo build, enabled by the app properties passed to start, and checks its limits. The
 * first run shortens the play time and expects the demo-over screen, where only the left soft key
 * calls the buy address. The loop then restarts the game three times and expects the demo-over
 * screen only on the fourth start, so the count of starts must survive stop and start.
 */
package cynolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import harness.Emulator;

import org.junit.After;
import org.junit.Test;

/** The demo build stops after 120 s of play and on its fourth start, and offers the full game. */
public class DemoTest {
    private static final String URL = "http://buy.example/cynolia";
    private final Game game = new Game();

    @After
    public void stop() {
        game.stop();
    }

    @Test
    public void demoOverAfterPlayTimeAndOnTheFourthStart() {
        game.start("Demomode", "wap", "Demomode-Url", URL).toMainMenu();
        assertFalse("no timed game in the demo", hasItem(2));
        game.choose(1, Emulator.LEFT);
        game.waitState(7);
        // The demo allows 120 s of play; all but a second have gone.
        game.emu.setField(game.controller(), "demoTimeLeft", Integer.valueOf(1000));
        game.waitState(11);
        assertEquals("demo-over screen", 11, game.subState());
        assertNull(game.emu.lastPlatformRequest());
        game.key(Emulator.FIRE);
        // Neither FIRE nor the right soft key may leave state 11.
        game.key(Emulator.SOFT_RIGHT);
        assertEquals("no way back into the game", 11, game.state());
        game.key(Emulator.SOFT_LEFT);
        assertEquals("buy", URL, game.emu.lastPlatformRequest());

        for (int start = 2; start <= 4; start++) {
            game.stop();
            game.start("Demomode", "wap", "Demomode-Url", URL).waitState(0);
            // Right soft key on the sound prompt turns sound off; two FIREs on the start screen
            // start the worker and then the game.
            game.prompt(Emulator.SOFT_RIGHT);
            game.waitState(101);
            game.prompt(Emulator.FIRE);
            game.prompt(Emulator.FIRE);
            game.waitFor("menu or demo over", () -> game.state() == 2 && game.intField("introFrame") > 10 || game.state() == 11);
            // Starts 2 and 3 reach the menu intro (introFrame past 10); only start 4 gives state
            // 11.
            assertEquals("start " + start, start == 4, game.state() == 11);
        }
    }

    /**
     * Menu items are 7 ints each in itemData, with the item id at offset 1; only the first
     * itemCount entries are live.
     */
    private boolean hasItem(int id) {
        Object menu = game.field("menu");
        int[] items = (int[]) game.emu.field(menu, "itemData");
        for (int i = 0; i < game.intField(menu, "itemCount"); i++) {
            if (items[i * 7 + 1] == id) {
                return true;
            }
        }
        return false;
    }
}
