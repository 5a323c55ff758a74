/*
 * Drives one arcade game to its end in the emulator and follows the results screen (subState 7)
 * through name entry (subState 10) to the high-score table (subState 6). The ride's money and
 * remaining time are set directly, so the clock runs out at once. The score and the three letters
 * must land in row 0 of the records array, no save game may remain, and both must still be there
 * after the emulator is restarted.
 */
package cynolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import harness.Emulator;

import org.junit.After;
import org.junit.Test;

/** Game over, the results count up, a ranking score takes three letters, confirmed with clear as with fire, and stays in the table. */
public class GameOverTest {
    private final Game game = new Game();

    @After
    public void stop() {
        game.stop();
    }

    @Test
    public void resultsNameEntryAndHighScoreTable() throws Exception {
        game.start().toMainMenu();
        game.choose(1, Emulator.LEFT);
        game.key(Emulator.FIRE);
        game.waitState(7);
        // $123.45 earned and the clock run down, which take minutes of play.
        game.emu.invoke(game.ride(), "setMoney", Integer.valueOf(12345));
        game.emu.invoke(game.ride(), "setRemainingTime", Integer.valueOf(300));
        game.waitFor("results", () -> game.state() == 3 && game.subState() == 7);
        game.waitFor("the counters", () -> game.intField("stageIndex") == 3);
        // Fire pressed while the counters still run (stageIndex 3) must not leave the results
        // screen; only at stageIndex 6 does fire open name entry.
        game.key(Emulator.FIRE);
        assertEquals("keys wait for the last counter", 7, game.subState());
        game.waitFor("the rank", () -> game.intField("stageIndex") == 6);
        game.key(Emulator.FIRE);
        assertEquals("name entry", 10, game.subState());

        // Up turns the first letter from A to B, down turns the second to Z, and right moves
        // between letters.
        game.key(Emulator.UP);
        game.key(Emulator.RIGHT);
        game.key(Emulator.DOWN);
        game.key(Emulator.RIGHT);
        game.key(Emulator.UP);
        assertEquals("BZB", name());
        // The expected CZB needs the two left moves to end on the first letter, so right does not
        // move past the third letter.
        game.key(Emulator.RIGHT);
        game.key(Emulator.LEFT);
        game.key(Emulator.LEFT);
        game.key(Emulator.UP);
        assertEquals("CZB", name());
        game.key(Emulator.CLEAR);
        assertEquals("high-score table", 6, game.subState());
        assertEquals("arcade table", 60, game.selectedItem());
        assertEquals(12345, score(0));
        assertEquals("CZB", new String((byte[]) game.field("records"), 4, 3, "US-ASCII"));
        assertTrue("no saved game after game over", !((Boolean) game.emu.call("cynolia.GameResources", "recordExists", "cynolia_savegame.dat")).booleanValue());

        game.stop();
        game.start().toMainMenu();
        assertEquals("kept in settings.dat", 12345, score(0));
        assertEquals("CZB", new String((byte[]) game.field("records"), 4, 3, "US-ASCII"));
    }

    private String name() {
        return (String) game.emu.field(game.field("nameEntry"), "name");
    }

    /**
     * Rows are 8 bytes: a little-endian int score, then the name. The top byte is not masked, so
     * it keeps the sign.
     */
    private int score(int row) {
        byte[] records = (byte[]) game.field("records");
        int at = row * 8;
        return records[at] & 255 | (records[at + 1] & 255) << 8 | (records[at + 2] & 255) << 16 | records[at + 3] << 24;
    }
}
