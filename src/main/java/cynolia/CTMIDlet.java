/*
 * Runs the game's MIDlet lifecycle. The first start loads resources, creates and shows the canvas,
 * and starts the game. Later starts re-show that canvas, and pause asks it to hide. Destroy stops
 * the game and exits. A nonzero error code opens a modal alert whose dismissal exits, while code 0
 * exits at once.
 */
package cynolia;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.CrashReporter;

public class CTMIDlet extends MIDlet implements CommandListener {
    private String errorText = "no error string set";
    private MainCanvas gameCanvas;
    private Display display;
    public static boolean debugMode = false;
    private Alert errorAlert;

    public void startApp() {
        // A null display marks the very first start, and a resume after pause takes the else
        // branch.
        if (display == null) {
            GameResources.init();
            display = Display.getDisplay(this);
            gameCanvas = new MainCanvas(this, display);
            display.setCurrent(gameCanvas);
            gameCanvas.startGame();
        } else if (gameCanvas != null) {
            display = Display.getDisplay(this);
            display.setCurrent(gameCanvas);
            MainCanvas.requestShow();
        }
    }

    public void pauseApp() {
        if (gameCanvas != null) {
            MainCanvas.requestHide();
        }
    }

    public void destroyApp(boolean unconditional) {
        if (gameCanvas != null) {
            MainCanvas.stopGame();
            // Clearing the canvas makes a repeated destroy skip stopGame.
            gameCanvas = null;
        }
        if (debugMode) {
            CrashReporter.report(this);
        }
        notifyDestroyed();
    }

    public final void setErrorText(String text) {
        errorText = text;
    }

    public final void showError(int code) {
        // The alert text includes whatever setErrorText stored last, so that call should come
        // first.
        if (code != 0) {
            errorAlert = new Alert(new StringBuffer("Error (").append(code).append(")").toString(),
                                    new StringBuffer("Reboot your handset then restart the game. Error:").append(code).append(" ").append(errorText).toString(),
                                    null, AlertType.ERROR);
            // -2 is Alert.FOREVER, so the alert stays until dismissed.
            errorAlert.setTimeout(-2);
            errorAlert.setCommandListener(this);
            display.setCurrent(errorAlert);
        } else {
            destroyApp(false);
        }
    }

    public void commandAction(Command cmd, Displayable dsp) {
        // Only dismissing the error alert ends the app.
        if (dsp == errorAlert && cmd == Alert.DISMISS_COMMAND) {
            destroyApp(false);
        }
    }
}
