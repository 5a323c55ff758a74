package unnamed;

import harness.Emulator;
import org.junit.Test;

public class ProbeTest {
    @Test
    public void probe() throws Exception {
        Emulator emu = new Emulator().start("unnamed.HookMIDlet");
        Object p = emu.call("unnamed.MidiPlayer", "load", "res/unnamed/tune.mid", null);
        Object q = emu.call("unnamed.MidiPlayer", "load", "res/unnamed/tune.mid", null);
        System.out.println("midi " + p + " " + q);
        emu.call("unnamed.MidiPlayer", "play", p, false);
        for (int i = 0; i < 40 && emu.get("unnamed.MidiPlayer", "player") == null; i++) Thread.sleep(100);
        Object pl = emu.get("unnamed.MidiPlayer", "player");
        System.out.println("player " + pl + " idx " + emu.get("unnamed.MidiPlayer", "playingIndex") + " looping " + emu.get("unnamed.MidiPlayer", "looping"));
        if (pl != null) System.out.println("state " + ((javax.microedition.media.Player) pl).getState());
        Object font = emu.type("unnamed.BitmapFont").getConstructor(String.class).newInstance("unnamed/font.png");
        System.out.println("font img " + emu.field(font, "image"));
        emu.stop();
    }
}
