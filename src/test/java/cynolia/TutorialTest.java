package cynolia;

import static org.junit.Assert.assertEquals;

import harness.Emulator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** The driving school: its messages in order, the checkpoints and tasks, the last ride back to the menu. */
public class TutorialTest {
    private final Game game = new Game();

    @After
    public void stop() {
        game.stop();
    }

    @Test
    public void checkpointsAndMessagesInOrder() {
        game.start().toMainMenu();
        game.choose(3, Emulator.LEFT);
        final Object ride = game.ride();
        assertEquals("practice mode", 2, game.intCall(ride, "getMode"));
        List<Integer> messages = new ArrayList<Integer>();
        // Two messages come before the first checkpoint. Each is closed with FIRE.
        messages.add(Integer.valueOf(dialog()));
        game.key(Emulator.FIRE);
        messages.add(Integer.valueOf(dialog()));
        game.key(Emulator.FIRE);
        // The school's route takes minutes to drive: the taxi is put on each target in turn.
        while (game.state() != 3) {
            // Each round waits for driving (state 7), puts the taxi on the current target and
            // stops it there, then records the message that follows.
            game.waitState(7);
            int target = game.intField(ride, "destIndex");
            game.placeTaxi(target, 0, 0);
            game.emu.invoke(game.taxi(), "stopMotion");
            messages.add(Integer.valueOf(dialog()));
            // Message 12 opens the boost task. After FIRE and the return to driving, two UP
            // presses must complete it.
            if (messages.get(messages.size() - 1).intValue() == 12) {
                assertEquals("boost task", "Boost Start: 0/1", game.emu.field(ride, "message"));
                game.key(Emulator.FIRE);
                game.waitState(7);
                game.key(Emulator.UP);
                game.key(Emulator.UP);
                assertEquals("task done", "Boost Start: 1/1", game.emu.field(ride, "message"));
                // The boost dialog was already closed by the FIRE above, so the FIRE at the end of
                // the round is skipped.
                continue;
            }
            game.key(Emulator.FIRE);
        }
        // The order is checked as well as the set of messages. 1 and 5 come on the ride back to
        // the menu.
        assertEquals(Arrays.asList(6, 7, 8, 9, 11, 12, 13, 14, 15, 16, 18, 19, 1, 5), messages);
        assertEquals("main menu", 0, game.subState());
    }

    /** Waits for the next message dialog and returns its number. */
    private int dialog() {
        game.waitState(9);
        // The message number is read only once the dialog state is reached, so it belongs to the
        // dialog on screen.
        return game.intField("lastSchoolMessage");
    }
}
