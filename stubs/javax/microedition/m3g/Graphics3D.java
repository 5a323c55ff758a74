// Stand-in for the JSR-184 (javax.microedition.m3g) API: plain stand-in, draws nothing.
package javax.microedition.m3g;

// Binds, renders and releases without drawing anything.
public final class Graphics3D {

    private static Graphics3D instance;

    private Object target;

    private Graphics3D() {
    }

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        this.target = target;
    }

    public void setViewport(int x, int y, int width, int height) {
    }

    public void render(World world) {
    }

    public void releaseTarget() {
        target = null;
    }
}
