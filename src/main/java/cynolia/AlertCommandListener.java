package cynolia;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

// Continue command of the runtime error alert: goes back to the game canvas.
final class AlertCommandListener implements CommandListener {
    private final MainCanvas canvas;

    AlertCommandListener(MainCanvas canvas) {
        this.canvas = canvas;
    }

    public void commandAction(Command command, Displayable displayable) {
        MainCanvas.alert = null;
        Display.getDisplay(MainCanvas.midlet).setCurrent(canvas);
    }
}
