package unnamed;

/**
 * Test MIDlet on J2JStart: logs the hooks GameApp calls back; its first screen is a bare GameEngine
 * (keys latch, no thread). With the JAD property "fail" its start() throws.
 */
public class HookMIDlet extends J2JStart {
    /**
     * It is static so the tests can read it by class name, and it is never cleared here.
     */
    static final StringBuffer log = new StringBuffer();

    protected void start() throws Exception {
        log.append("start ");
        if (getAppProperty("fail") != null) {
            throw new Exception("fail");
        }
        // Presses count only while listening is set, and releases count only in state 5.
        GameEngine.listening = true;
        GameEngine.state = 5;
        GameApp.setScreen(new GameEngine() {
        });
    }

    protected void pause() {
        log.append("pause ");
    }

    protected void resume() {
        log.append("resume ");
    }

    protected void destroy(boolean unconditional) {
        log.append("destroy " + unconditional + " ");
    }
}
